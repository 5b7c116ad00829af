/*
 * Base class for JSP pages that act as controllers and whose commands take only a ViewMeta. Each
 * request may be wrapped through getRequestResponseBasket first. The page body runs, then the cmd
 * parameter or the default name picks a methodMap entry. Unknown names go to notFoundMethod. Known
 * ones get a view-aware doBefore before the call, and errors go to onError. The view then
 * forwards, redirects or writes a message through presentViewPage, and doAfter runs in finally.
 */
package fenlevex.http;

import fenlevex.CoreApplication;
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
public abstract class JspxController extends WebController implements HttpJspPage 
{
	private static final long serialVersionUID = -4854937338645926381L;	
	private final static String LOG_ID = "<f:JspxController> ";
	
	private ServletConfig config;
	private final int DEFAULT_BUFFER_SIZE = 8192; // 8K
	
	/**
	 * Runs the same order as the other JSP base: config, jspInit, the reflective _jspInit with
	 * errors ignored, initializeBean, then controllerInit.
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
	protected void controllerInit(ServletConfig config) throws ServletException {
		
	}	
	public final ServletConfig getServletConfig() {
	    return config;
	}	
	public String getServletInfo()  {
	    return "A Superclass for an fenleVex JSP Controller";
	}
	
	/**
	 * After jspDestroy, the generated _jspDestroy is called by reflection and any failure is
	 * ignored.
	 */
	public void destroy() { 
		jspDestroy();
		try {
			ReflectUtil.invoke(this, "_jspDestroy",null);
		} catch (Exception e) {}		
	}
	
	protected String getMethodName( ServletRequest request, ServletResponse response ) {
		String methodName =request.getParameter("cmd");
		if (methodName == null)
			return getDefaultMethodName();		
		return methodName;
	}
	protected String getParam( String var ) {
		return (String) getServletContext().getAttribute(var);
	}
	
	/**
	 * This lookup uses a 32000-byte page buffer, while doService uses DEFAULT_BUFFER_SIZE.
	 */
	protected String getParam( String var, ServletRequest request, ServletResponse response  ) {	
		PageContext pc = JspFactory.getDefaultFactory(
			).getPageContext(		
	 		  this,		
	 		  request,
	 		  response,
	 		  null,
	 		  true,
	 		  32000,
	 		  true);
		return (String)pc.findAttribute(var);
	}
	
	// Interface public method
	public abstract void _jspService(HttpServletRequest request, HttpServletResponse response) 
								throws ServletException, IOException;
	
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {	
		doService(request,response);
	}
	
	/**
	 * If an override returns normally, doService goes on to present the view as for a found
	 * command.
	 */
	protected void notFoundMethod( ViewMeta view, String methodName ) throws ServletException, IOException {
		throw new ServletException(methodName + " method is not exist") ;	
	}
	
	/**
	 * Unwraps InvocationTargetException, so onError and callers get the command's own exception.
	 */
	protected void invokeMethod( Method m, ViewMeta view ) throws Throwable{

		try { 	
			m.invoke(this, new Object[] { view });
		} catch (InvocationTargetException ite) {
			throw ite.getTargetException();
		}
	}
	
	/**
	 * ServletRequest를 핸들러에게 넘겨주기 전에 사용할 request 와 response를 선정하기 위해
	 * 사용하는 서비스. 별도의 proxy request/response 를 사용하고자 할때 사용한다.
	 */
	protected RequestResponseBasket getRequestResponseBasket( ServletRequest request, ServletResponse response ) throws IOException, ServletException {
		return new RequestResponseBasket( request, response ) ;
	}
	
	/**
	 * Runs only for a found command, after the boolean doBefore and right before the command.
	 */
	protected void doBefore(HttpServletRequest req, HttpServletResponse resp, ViewMeta view) throws ServletException, IOException {/* default action nothing */}	
	
	protected final void  doService(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		interact = new InteractionBean();
		
		// The basket's request and response feed _jspService, the hooks and the view.
		// getMethodName and the PageContext still use the original objects.
		RequestResponseBasket basket = getRequestResponseBasket( request, response ) ;
		
		HttpServletRequest req = (HttpServletRequest) basket.getServletRequest();
		HttpServletResponse resp = (HttpServletResponse) basket.getServletResponse();
					
		thisServletName = req.getRequestURI();
				
		_jspService(req,resp); // extention point 
		
		String methodName = getMethodName(request, response);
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
		ViewMeta view =  getViewMetaFactory().createViewMeta( pc, req, resp );
		
		
		try {
			if (! doBefore(req, resp, methodName) ) // extention point.
				return;

			Method m = methodMap.get(methodName);
			
			if( m == null) {
				notFoundMethod(view, methodName);
			} else {
				try {
					doBefore(req, resp, view );// extention point.
					invokeMethod(m, view);
				} catch(Throwable e) {
					boolean isErrProcess = onError(req, resp, methodName, e); 
					if (! isErrProcess)
						throw e;
				}
			}
			
			if (! view.isEnable() ) {
				req.setAttribute("templet-bypass","true");
				return;
			}
			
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
			boolean isErrProcess= onError(req, resp, methodName, e); 
			// Any other throwable is wrapped with itself as the cause.
			if (! isErrProcess) throw new ServletException(e);
		} finally {
			doAfter(req, resp, methodName);
		} // try
	}
	
	public void jspDestroy() {}
	public void jspInit() {}
	
	/**
	 * Holds the pair chosen by getRequestResponseBasket; an override may return wrapped objects
	 * here.
	 */
	protected class RequestResponseBasket {
		private ServletRequest request;
		private ServletResponse response;
		
		public RequestResponseBasket( ServletRequest request, ServletResponse response ) {
			this.request = request;
			this.response = response;
		}
		public ServletRequest getServletRequest() {
			return request;
		}
		public ServletResponse getServletResponse() {
			return response;
		}
	}
	
	/**
	 * Looks the bean up in the CoreApplication instance by its id.
	 */
	protected Object getBean( String beanId ) {
		return CoreApplication.getInstance().getBean(beanId);
	}
}
