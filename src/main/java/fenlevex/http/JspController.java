/*
 * Base class for JSP pages that act as controllers. init stores the config and runs the JSP init
 * hooks. On each request, service runs the page's _jspService, then takes a command from the cmd
 * parameter or the default name. It calls the matching methodMap entry with (request, response,
 * ViewMeta). The view then decides whether to forward, redirect, write a message or skip
 * templating. The doBefore, onError and doAfter hooks wrap the call.
 */
package fenlevex.http;

import fenlevex.data.InteractionBean;
import fenlevex.log.Logger;
import fenlevex.util.ReflectUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * JSP 페이지를 컨트롤러로 사용하기 위한 추상클래스이며,
 * cmd 파라미터로 지정된 메소드를 실행한 뒤 뷰 페이지로 이동한다.
 */
public abstract class JspController extends WebController implements HttpJspPage 
{
	private static final long serialVersionUID = 922827225072237871L;		
	private static final String LOG_ID = "<f:JspController> ";
	
	private ServletConfig config;
	private final int DEFAULT_BUFFER_SIZE = 8192; // 8K
	
	/**
	 * config must be set first because getServletConfig returns it. Then come jspInit, the
	 * generated _jspInit called by reflection (failures ignored), initializeBean, and finally the
	 * controllerInit hook for subclasses.
	 */
	public final void init(ServletConfig config) throws ServletException {
		this.config = config;
		
		jspInit();

		try {
			ReflectUtil.invoke(this, "_jspInit",null);
		} catch (Exception e) {}
		
		initializeBean();
		
		controllerInit(config);
	}
	
	protected void controllerInit(ServletConfig config) throws ServletException {}
	
	public final ServletConfig getServletConfig() {
	    return config;
	}
	
	public String getServletInfo()  {
	    return "A Superclass for an fenleVex JSP Controller";
	}
	
	public void destroy() { 
		jspDestroy(); 
	}
	
	protected String getMethodName( ServletRequest request, ServletResponse response ) {
		String methodName =request.getParameter("cmd");
		if (methodName == null)
			return getDefaultMethodName();	
		
		return methodName;
	}

	/**
	 * Reads only an application-scope attribute.
	 */
	protected String getParam( String var ) {
		return (String) getServletContext().getAttribute(var);
	}
	
	/**
	 * findAttribute searches the page, request, session and application scopes in turn, which
	 * needs a PageContext from JspFactory.
	 */
	protected String getParam( String var, ServletRequest request, ServletResponse response  ) {
		PageContext pc = JspFactory.getDefaultFactory().getPageContext(		
		 		  this,		
		 		  request,
		 		  response,
		 		  null,
		 		  true,
		 		  DEFAULT_BUFFER_SIZE,
		 		  true);
		return (String)pc.findAttribute(var);
	}
	
	// Interface public method
	public abstract void _jspService(HttpServletRequest request, HttpServletResponse response) 
								throws ServletException, IOException;
	
	public void service(ServletRequest request, ServletResponse response) 
					throws ServletException, IOException {	
		doService(request,response);
	}
	
	/**
	 * Commands must accept (request, response, ViewMeta); an unknown name or any failure becomes a
	 * ServletException.
	 */
	protected void invokeMethod(String methodName, ServletRequest req, ServletResponse resp, ViewMeta view) throws ServletException {
		Method m = methodMap.get(methodName);
		if ( m == null ) throw new ServletException(methodName + " method is not exist") ;							
		try {
			m.invoke(this, new Object[] { req, resp, view });
		} catch (Exception e) {
			throw new ServletException(e);
		} 	
	}
	
	@SuppressWarnings("unused")
	protected final  void doService(ServletRequest request, ServletResponse response) 
			throws ServletException, IOException {
		// The interaction bean and servlet name are reset for each request.
		interact = new InteractionBean();
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
	
		thisServletName = req.getRequestURI();
				
		// The page body runs before the command, so its output is written first.
		_jspService(req,resp); // extention point 
		
		String methodName = getMethodName(request, response);
		
		// With no cmd and no default name, only the page body is served.
		if (methodName == null) return;
		
		Logger.debug.println(LOG_ID + "process cmd:"+ methodName);
		PageContext pc = JspFactory.getDefaultFactory().getPageContext(
			 		  this,
			 		  request,
			 		  response,
			 		  null,
			 		  true,
			 		  DEFAULT_BUFFER_SIZE,
			 		  true);
		ViewMeta view = new ViewMeta( pc, req, resp );
		
		try {
			if (! doBefore(req, resp, methodName) ) // extention point.
				return;

			Method m = methodMap.get(methodName);
			if (m == null) {
				// An unknown "index" command ends quietly, and doAfter still runs. Any other
				// unknown name throws; the outer catch hands it to onError.
				if ("index".equals(methodName))
					return;
				throw new ServletException(methodName + " method is not exist") ;			
			}
			
			try { 	
				m.invoke(this, new Object[] { req, resp, view });
			} catch (InvocationTargetException ite) {
				// onError sees the command's own exception. If onError returns false, the
				// exception is rethrown into the outer catch, which calls onError again.
				boolean isErrProcess = onError(req, resp, methodName, ite.getTargetException()); 
				if (! isErrProcess)
					throw ite.getTargetException();
			}
			
			// A disabled view marks the request to bypass the template and shows nothing.
			if (! view.isEnable() ) {
				req.setAttribute("templet-bypass","true");
				return;
			}
			
			// An explicit view page wins. Otherwise the view name is looked up as a servlet init
			// parameter, for example name "list" with init-param list=/WEB-INF/list.jsp.
			String viewPage = view.getViewPage(); 
			if (viewPage == null) {
				String viewName = view.getViewName();
				if (viewName != null)
					viewPage = config.getInitParameter(viewName);
			}

			presentViewPage( req, resp, view, viewPage);
	    } catch (ServletException se) {
	    	boolean isErrProcess = onError(req, resp, methodName, se); 
			if (! isErrProcess)
				throw se;

	    } catch (IOException ie) {
	    	boolean isErrProcess = onError(req, resp, methodName, ie); 
			if (! isErrProcess)
				throw ie;
		} catch (Throwable e) {
			boolean isErrProcess=onError(req, resp, methodName, e); 
			if (! isErrProcess) throw new ServletException(e.toString());
		} finally {
			// doAfter runs on every exit after the command name is known, including a false
			// doBefore and handled errors.
			doAfter(req, resp, methodName);
		} // try
	}

	/**
	 * With a page, DISPATCH forwards and REDIRECT redirects; any other view method does nothing.
	 * Without a page, the view message is written if one exists, and the bypass mark is set when
	 * templating is off.
	 */
	protected void presentViewPage(HttpServletRequest req, HttpServletResponse resp, ViewMeta view, String viewPage ) throws IOException, ServletException {
		if (viewPage != null) { 
			if ( view.getViewMethod() == ViewMeta.DISPATCH ) { // forward
				if (! view.isProcessTemplate() ) {
					req.setAttribute(ViewMeta.KEYNAME_BYPASS_TEMPLATE_INSTANCE,"true");
					req.setAttribute("templet-bypass","true");					
				}
				
				// A relative page is placed under the request's directory; for example,
				// "/ctx/board/list.jsp" with "view.jsp" gives "/board/view.jsp".
				if (viewPage.indexOf('/') != 0)
					viewPage = getBaseDirectory(req) + "/" + viewPage;

				getServletContext().getRequestDispatcher(viewPage).forward(req, resp);
			} else if ( view.getViewMethod() == ViewMeta.REDIRECT ) { // redirect
				resp.sendRedirect(viewPage);
			}				
		} else {
			if (! view.isProcessTemplate()) {
				if ( view.getMessage() != null)
					resp.getWriter().print(view.getMessage());
				
				req.setAttribute("templet-bypass","true");
			} else {
				if ( view.getMessage() != null)
					resp.getWriter().print(view.getMessage());
			}
		}		
	}

	/**
	 * Returns the part of the URI between the context path and the last '/'. For example,
	 * "/ctx/board/list.jsp" under "/ctx" gives "/board". When the last '/' is not past the context
	 * path, everything after the context path is returned.
	 */
	protected String getBaseDirectory(HttpServletRequest req) {
		String fullPath = req.getRequestURI();
		int stx = req.getContextPath().length();
		int etx = fullPath.lastIndexOf('/');
		if (etx <= stx ) etx=fullPath.length();
		
		return fullPath.substring(stx, etx);		
	}
	
	// Interface method
	public void jspDestroy() {;;;}

	public void jspInit() {;;;}
}
