/*
 * Routes each request to a public method of the runtime servlet class whose name comes from the
 * first path segment, calling it by reflection with the request, the response and a ViewMeta. It
 * then forwards, redirects or marks the template as bypassed, according to what that method set on
 * the ViewMeta. A name-to-Method map built in the constructor resolves the call, and the doBefore,
 * onError and doAfter hooks surround it. Static bind helpers copy request parameters into a
 * DataSet or a JavaBean, optionally sanitizing them. presentViewPage and printJson render a page
 * or write the request attributes as JSON, gzipped when the client accepts it.
 */
package fenlevex.http;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.DataSetPrintFilter;
import fenlevex.http.validate.HtmlSanitizer;
import fenlevex.log.Logger;
import fenlevex.service.validation.DataValidationService;
import fenlevex.util.CollectionFactory;
import fenlevex.util.JSONUtil;
import fenlevex.util.StringUtil;

import coreview.layout.filter.ByteArrayServletResponse;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebController extends HttpServlet{
    private static final String LOG_ID="<f:WebController> ";
    private static final long serialVersionUID  = 123542345234L;
    /**
     * Keyed by method name from getClass().getMethods(), which includes inherited public methods;
     * put overwrites, so for overloaded names only the last one returned survives. doPost always
     * invokes the entry with three arguments (req, resp, view).
     */
    protected Map<String,Method> methodMap = CollectionFactory.getDefaultMap();
    private ServletConfig config;
    /**
     * Read from the "jsp.directory" init parameter and prepended to a path info containing ".jsp"
     * to form the view page.
     */
    private String jspDirectory;
    protected String thisServletName="";
    /**
     * Replaced by a fresh InteractionBean at the start of every doPost; both executeBL overloads
     * delegate to whichever bean was set last.
     */
    protected transient InteractionBean interact;
    /**
     * Static, so one instance is shared by every WebController; it stays null when the bean lookup
     * fails, which makes validate a no-op and validateByJS throw.
     */
    protected static DataValidationService validator;
    private static ViewMetaFactory defaultViewMetaFactory;
    /**
     * When non-null it takes precedence over defaultViewMetaFactory in getViewMetaFactory.
     */
    protected static ViewMetaFactory viewMetaFactory;
    
    private ServletContext servletContext;

    public WebController() {
        // Runs in the constructor so getClass() is the concrete subclass and its handler methods
        // are registered before any request arrives.
        initReflectInfo();
    }
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.config = config;
        this.jspDirectory = config.getInitParameter("jsp.directory");
        thisServletName = config.getServletName();
        // config is assigned before initializeBean, and doPost later reads it for the servlet
        // context and init parameters, so init must complete before requests are served.
        initializeBean();
    }
    
    protected ViewMetaFactory getViewMetaFactory(){
        return (viewMetaFactory!=null)?viewMetaFactory:defaultViewMetaFactory;
    }
    
    /**
     * Lets callers replace the context used for request dispatching; doPost still builds the
     * ViewMeta from config.getServletContext().
     */
    public void setServletContext(ServletContext ctx){
        this.servletContext = ctx;
    }

    @Override
    public ServletContext getServletContext() {
        return (servletContext!=null)?servletContext:super.getServletContext();
    }

    
    protected void setViewMetaFactory(ViewMetaFactory vf){
    	viewMetaFactory = vf;
    }
    
    /**
     * Both lookups run only while defaultViewMetaFactory is null. A failed factory lookup installs
     * a plain ViewMetaFactory, so after the first init the block is skipped for every later
     * servlet and a missing validator is not looked up again.
     */
    protected void initializeBean(){
        if (defaultViewMetaFactory==null){
            try {
                validator = (DataValidationService)CoreApplication.
                                getInstance().getBean("coreview.validator");                
                Logger.info.println(LOG_ID+"validator:"
                +validator.getClass().getName());
            } catch(Exception e){
                Logger.warn.println(LOG_ID+"no BeanConfiguration "+
                    "for Validator [#coreview.validator]");
            }
            try {
                defaultViewMetaFactory = (ViewMetaFactory)CoreApplication.
                                getInstance().getBean("fenlevex.viewMetaFactory");
                Logger.info.println(LOG_ID+"viewMetaFactory:"
                						+defaultViewMetaFactory.getClass().getName());
            } catch(Exception e){
                Logger.warn.println(LOG_ID+"no BeanConfiguration "+
                    "for ViewMetaFactory [#fenlevex.viewMetaFactory]");
                defaultViewMetaFactory = new ViewMetaFactory();
            }            
        }
    }
    
    protected void initReflectInfo(){
        Method[] methods =  getClass().getMethods();
        for (int i=0;i< methods.length;i++){
           methodMap.put(methods[i].getName(), methods[i]) ;
        }
    }    
    /**
     * Passes input and output to the InteractionBean created for the current request; the overload
     * below returns the result as a DataSet instead.
     */
    public void executeBL(String bldName,Object input,Object output) 
        throws ResourceException{
            interact.execute(bldName,input,output);
    }
    public DataSet executeBL(String bldName,Object input) 
        throws ResourceException{
            return interact.execute(bldName,input);
    }    
    /**
     * Without a configured validator this returns normally, so every model passes.
     */
    public void validate(String formName,Object model) 
            throws ValidationException{
	    if (validator!=null){
	        validator.validate(formName, model);
	    }
    }    
    
    /**
     * GET requests take exactly the same dispatch path as POST.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }
    
    /**
     * Used when path info is null or shorter than two characters, e.g. no path or just "/".
     */
    protected String getDefaultMethodName(){
        return "index";
    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        interact = new InteractionBean();
        String pathInfo = req.getPathInfo();
        // This class never returns null here, but an overriding getMethodName may, and the request
        // then fails immediately.
        String methodName =getMethodName(req,resp);
        if (methodName==null){
            throw new ServletException("url path is not correct");
        }
        Logger.debug.println(LOG_ID+"process cmd:"+methodName);        
        ViewMeta view = getViewMetaFactory().createViewMeta(
        								config.getServletContext(),req,resp);
        // For "/list.jsp" the view page becomes jspDirectory + "/list.jsp", while getMethodName
        // still resolves the handler "list".
        if (pathInfo!=null&&pathInfo.indexOf(".jsp")>0){
        	view.setViewPage(jspDirectory+pathInfo);
        }
        try {
            // A false result ends the request without calling the handler; the finally block still
            // runs doAfter.
            if (!doBefore(req,resp,methodName))   
                return;

            Method m = methodMap.get(methodName);
            if (m==null){
                throw new ServletException(methodName+" method is not exist");
            }
            try {
                // Handlers must take (HttpServletRequest, HttpServletResponse, ViewMeta); a method
                // with another signature makes invoke throw IllegalArgumentException, which
                // reaches the Throwable handler below.
                m.invoke(this, new Object[]{req,resp,view});                
            } catch (InvocationTargetException ite){
                // The handler's own exception is unwrapped and offered to onError. If it is not
                // handled, it is rethrown into the outer catch blocks, so onError is called a
                // second time with the same exception.
                boolean isErrProcess = onError(req,resp,methodName, 
                										ite.getTargetException());
                if (!isErrProcess){
                    throw ite.getTargetException();
                } 
            }
            
            // An explicit view page wins; otherwise the view name is looked up as a servlet init
            // parameter, e.g. name "list" with init-param list=/WEB-INF/list.jsp.
            String viewPage = view.getViewPage();
            if (viewPage==null){
                String viewName = view.getViewName();
                if (viewName!=null){
                    viewPage = config.getInitParameter(viewName);
                }
            }
            
            // A disabled view stops here even when a page was resolved, leaving only what the
            // handler wrote to the response.
            if (!view.isEnable()){
                req.setAttribute("templet-bypass","true");
                return;
            }
            if (viewPage!=null){
                // Only DISPATCH and REDIRECT produce output; any other view method leaves the
                // resolved page unused.
                if (view.getViewMethod()==ViewMeta.DISPATCH){ // forward
                    if (!view.isProcessTemplate()){
                        req.setAttribute(ViewMeta.KEYNAME_BYPASS_TEMPLATE_INSTANCE,
                                "true");                    
                    }
                    getServletContext().getRequestDispatcher(viewPage)
                                            .forward(req, resp);
                } else if (view.getViewMethod()==ViewMeta.REDIRECT){ // redirect
                    resp.sendRedirect(viewPage);
                }
            } else {
                // With no page, the request only records whether the template should be skipped.
                if (!view.isProcessTemplate()){
                    req.setAttribute(ViewMeta.KEYNAME_BYPASS_TEMPLATE_INSTANCE,
                            "true");
                }                
            }
        } catch (ServletException se){
            boolean isErrProcess = onError(req,resp,methodName,se);
            if (!isErrProcess){
                throw se;
            }
        } catch (IOException ie){
            boolean isErrProcess = onError(req,resp,methodName,ie);
            if (!isErrProcess){
                throw ie;
            }            
        } catch (Throwable e){ 
            boolean isErrProcess = onError(req,resp,methodName,e);
            if (!isErrProcess){
                throw new ServletException(e.toString());
            }
        } finally {
            // Runs on every exit path, including the early return from doBefore and a disabled
            // view; an exception thrown here replaces any exception already propagating.
            doAfter(req,resp,methodName);
        }        
    }
    
    /**
     * Returns false if processing by custom
    */
    protected boolean doBefore(HttpServletRequest req,HttpServletResponse resp,
                String methodName) throws ServletException, IOException{
        return true;
    }
    
    protected void doAfter(HttpServletRequest req,HttpServletResponse resp,
            String methodName) throws ServletException, IOException{
        
    }
    
    /**
     * Returning true swallows the exception and lets the request complete; the default false makes
     * every error propagate.
     */
    protected boolean onError(HttpServletRequest req,HttpServletResponse resp,
                            String methodName,Throwable e) 
                throws ServletException, IOException{
        return false;
    }

    /**
     * Strips the leading character and cuts at the first dot after it: "/save.do" gives "save",
     * and "/.x" keeps ".x" because the dot is at index 0. "/a/b" gives "a/b", which matches no
     * method, so doPost throws.
     */
    protected String getMethodName(HttpServletRequest req,HttpServletResponse resp){
        String pathInfo = req.getPathInfo();
        if (pathInfo!=null&&pathInfo.length()>=2){
            String methodName = pathInfo.substring(1);
            int p = methodName.indexOf('.');
            if (p>0)
                methodName = methodName.substring(0,p);
            return methodName;            
        }
        return getDefaultMethodName();
    }
    
    /**
     * Same as the three-argument bind with sanitizing turned off.
     */
    public static void bind(ServletRequest req, Object model)
    		throws IllegalArgumentException {
    	bind(req, model, false);
    }
    
    /**
     * DataSets receive every parameter; for other objects, reflection failures are rethrown as
     * IllegalArgumentException carrying only the original toString.
     */
    public static void bind(ServletRequest req, Object model,boolean checkXSS) 
    	throws IllegalArgumentException {
        if (model==null) return;
        if (model instanceof DataSet){
            DataSet ds = (DataSet)model;
            bindDataset(req,ds,null, checkXSS);
        } else {
            try {
                bindObjectByFilter(req,model,null,checkXSS);
            } catch(Exception e){
                throw new IllegalArgumentException(e.toString());
            }                
        }
    }
    
    /**
     * Equivalent to bind(req, model, true): every value passes through HtmlSanitizer first.
     */
    public static void bindAfterCheck(ServletRequest req, Object model)
    		throws IllegalArgumentException {
        if (model==null) return;
        if (model instanceof DataSet){
            DataSet ds = (DataSet)model;
            bindDataset(req,ds,null,true);
        } else {
            try {
                bindObjectByFilter(req,model,null,true);
            } catch(Exception e){
                throw new IllegalArgumentException(e.toString());
            }                
        }
    }
    
    /**
     * Only parameters starting with prefix are used, unsanitized. DataSet keys have the prefix
     * removed, and bean property p is read from parameter prefix+p.
     */
    public static void bindByFilter(ServletRequest req, Object model
    								,String prefix)
    		throws IllegalArgumentException {
        if (model==null) return;
        if (model instanceof DataSet){
            DataSet ds = (DataSet)model;
            bindDataset(req,ds,prefix,false);
        } else {
            try {
                bindObjectByFilter(req,model,prefix,false);
            } catch(Exception e){
                throw new IllegalArgumentException(e.toString());
            }
        }
    }
    
    /**
     * For a DataSet each value goes to index 0..n-1. When the parameter is absent, getParameter
     * also returns null, so null is stored at index 0.
     */
    public static void bind(ServletRequest req,Object model
    						, String propertyName )
    		throws IllegalArgumentException {
        if (model==null) return;
        if (model instanceof DataSet){
            DataSet ds = (DataSet)model;
            String[] values =  req.getParameterValues(propertyName);
            if (values==null){
                values = new String[]{ req.getParameter(propertyName) };
            }
            for (int i=0;i<values.length;i++){
                ds.put(propertyName,values[i],i);
            }
        } else {
        	try {
        		bindObject(req,model,propertyName);
            } catch(Exception e){
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    //-- private methods -----
    private static void bindDataset(ServletRequest req,DataSet ds,
            String prefix, boolean checkXss){
        // Each value keeps its position, e.g. "a=1&a=2" gives put("a","1",0) and put("a","2",1).
        // With prefix "user.", "user.name" is stored as "name" and non-matching parameters are
        // skipped.
        Enumeration fieldNames =  req.getParameterNames();
        while ( fieldNames.hasMoreElements() ) {
            String paramName = (String) fieldNames.nextElement();
            String[] values =  req.getParameterValues(paramName);
            if (values==null){
                continue;
            }
            for (int i=0;i<values.length;i++){
	            Object paramValue = null;
	            if (checkXss){
	            	paramValue = HtmlSanitizer.sanitize(values[i]);
	            } else {
	            	paramValue = values[i];
	            }
	            if (prefix==null){
	                ds.put(paramName,paramValue,i);
	            } else {
	                if ( paramName.indexOf(prefix) ==0 ){
	                    ds.put(paramName.substring(prefix.length()),paramValue,i);
	                }
	            }
            }
        }        
    }

    private static void bindObjectByFilter(ServletRequest req,Object model
    						,String prefix,boolean chkXss)
    		throws IntrospectionException,IllegalAccessException
    				,InvocationTargetException {

    	// Only properties with a setter are considered, and only a parameter with exactly one
    	// value is applied; missing or repeated parameters leave the property unchanged.
    	BeanInfo info = Introspector.getBeanInfo(model.getClass());
    	PropertyDescriptor[] props = info.getPropertyDescriptors();
        for (int i=0;i<props.length;i++){
            Method m = props[i].getWriteMethod();
            if (m!=null){
                String paramName = props[i].getName();
                // A null prefix becomes "" so the lookup uses the plain property name.
                if ( prefix ==null ){
                    prefix = "";
                }
                String[] values =  
                    req.getParameterValues(prefix+paramName);
                if (values!=null&&values.length==1){
                    if (chkXss){
                    	setValue(model,m,HtmlSanitizer.sanitize(values[0]));
                        
                    } else {
                    	setValue(model,m,values[0]);
                    }
                }
            }
        }     	
    }
    
    private static void bindObject(ServletRequest req,Object model	
    							, String propertyName)
    	throws IntrospectionException,IllegalAccessException
    	    			,InvocationTargetException {

    	// Stops at the first writable property with this name that has parameter values, setting
    	// it only when there is exactly one value.
    	BeanInfo info = Introspector.getBeanInfo(model.getClass());
    	PropertyDescriptor[] props = info.getPropertyDescriptors();
        for (int i=0;i<props.length;i++){
            Method m = props[i].getWriteMethod();
            if (m!=null){
                String paramName = props[i].getName();
                if ( paramName.equals(propertyName) ){
                    String[] values =  req.getParameterValues(paramName);
                    if (values!=null){
                    	if (values.length==1){
                    		setValue(model,m,values[0]);
                        }
                    	return;
                    }
                }
            }
        }     	
    }
    
    /**
     * Tries the raw value first; invoke reports an argument type mismatch as
     * IllegalArgumentException. Strings are then converted by parameter type, e.g. "42" for an int
     * setter becomes Integer 42, which invoke unboxes. A non-numeric string throws
     * NumberFormatException. An unmatched type leaves setValue null, so the second invoke fails
     * again for primitive parameters.
     */
    private static void setValue(Object bean,Method m,Object val) 
    	throws InvocationTargetException ,IllegalAccessException{
    	try {
    		m.invoke(bean,new Object[]{val});
    	} catch (IllegalArgumentException iae){
    		Object setValue = null;
    		Class paramType = m.getParameterTypes()[0];
    		if (paramType == val.getClass()){
        		setValue = val;
        	} else if (paramType==int.class||paramType==Integer.class){
        		setValue = Integer.valueOf(val.toString());
        	} else if (paramType==float.class||paramType==Float.class){
        		setValue = Float.valueOf(val.toString());
        	} else if (paramType==double.class||paramType==Double.class){
        		setValue = Double.valueOf(val.toString());
        	} else if (paramType==long.class||paramType==Long.class){
        		setValue = Long.valueOf(val.toString());
        	} else if (paramType==String.class){
        		setValue = val.toString();
        	}
    		m.invoke(bean,new Object[]{setValue});
    	}
    }

    /**
     * Sends the servlet's log calls to the debug logger, tagged with the servlet name captured in
     * init.
     */
    public void log(String message, Throwable t)
    {
        Logger.debug.println("["+thisServletName+"] "+message,t);
    }
    public void log(String msg)
    {
        Logger.debug.println("["+thisServletName+"] "+msg);
    }

    /**
     * Resets the response, dropping any buffered output, then writes a script that declares
     * validationFormJSON followed by whatever the validator generates for the form named by the
     * "form" parameter.
     */
    public void validateByJS(ViewMeta view) throws IOException{
	    if (validator==null){
	        throw new IOException("validator is not exist");
	    }
	    HttpServletResponse response = view.getHttpServletResponse();
	    response.reset();
	    response.setContentType("text/javascript");
	    response.setCharacterEncoding("UTF-8"); 
	    String formNm = view.getRequestParameter("form");
	    
	    PrintWriter pw = view.getHttpServletResponse().getWriter();
	    pw.println("var validationFormJSON=new Array();");
	    validator.generateJS(formNm, pw);
    }
    
	protected String getBaseDirectory(HttpServletRequest req){
		String fullPath = req.getRequestURL().toString();
		int z = fullPath.indexOf("//");
		z = fullPath.indexOf("/",z+3);
		fullPath = fullPath.substring(z);
	    int stx = req.getContextPath().length();
	    int etx = fullPath.lastIndexOf('/');         
	    if (etx <=stx){
	        etx = fullPath.length();
	    }
	    return fullPath.substring(stx,etx);
	}
	
	protected void presentViewPage(HttpServletRequest req,
				HttpServletResponse resp,ViewMeta view,String viewPage)
						throws IOException, ServletException {
	    // In JSON mode without a page, the response is only the JSON dump of the request
	    // attributes.
	    if (view.isJSONMode()&&viewPage==null){
	    	printJson(req, resp, view);
	        return;
	    }
	    if (viewPage!=null){
	        
	        if (view.getViewMethod()==ViewMeta.DISPATCH){ // forward
	            // Both bypass attributes are set; otherwise a non-empty template name is passed on
	            // as the "templet" attribute.
	            if (!view.isProcessTemplate() || view.isJSONMode()){
	                req.setAttribute(ViewMeta.KEYNAME_BYPASS_TEMPLATE_INSTANCE,
	                        "true");
	                req.setAttribute("templet-bypass","true");
	            } else {
	            	if (StringUtil.hasText(view.getTemplateName())){
	            		req.setAttribute("templet",
	            								view.getTemplateName());	            		
	            	}
	            }
	            
	            // A relative page is resolved against the request's directory, e.g. "edit.jsp" on
	            // "/app/admin/user/list" becomes "/admin/user/edit.jsp".
	            if (viewPage.indexOf('/')!=0){
	            	viewPage = getBaseDirectory(req)+"/"+viewPage;
	            }
	            
                Logger.debug.println(LOG_ID+"view:"+viewPage);
	            // A template engine renders view.getViewPage() rather than the resolved viewPage,
	            // and no dispatch follows.
	            if (view.getViewEngineId()!=null){
	                ViewTemplateEngine engine =view.getViewTemplateEngine();
	                engine.process(view.getViewPage(),req,resp,
	                						getServletContext());
	                return;
	            }
	            
	            RequestDispatcher rd = getServletContext()
	                                    .getRequestDispatcher(viewPage);
	            ByteArrayServletResponse respWrap = null;
	            // In JSON mode the forwarded output is captured in memory, reusing the response
	            // when it is already a ByteArrayServletResponse, so it can be embedded as
	            // CONTENT_BODY.
	            if (view.isJSONMode()){
	                if ( resp instanceof ByteArrayServletResponse){
	                    respWrap = (ByteArrayServletResponse)resp;
	                } else {
	                    String enc = Configuration.getInstance().getTargetEncoding();
	                    respWrap = new ByteArrayServletResponse(resp,false,enc);
	                }
                    rd.forward(req, respWrap);
	            } else {
	                rd.forward(req, resp);
	            }
	            if (respWrap!=null){
	                req.setAttribute("CONTENT_BODY",respWrap.toString());
	                printJson(req, resp, view);
	                return;
	            }
	        } else if (view.getViewMethod()==ViewMeta.REDIRECT){ // redirect
	            resp.sendRedirect(viewPage);
	        }
	    } else {
	        // With no page, the message is printed either way; the bypass attribute is added only
	        // when the template is not processed.
	        if (!view.isProcessTemplate()){
	                if (view.getMessage() !=null)
	                    resp.getWriter().print(view.getMessage());
	                req.setAttribute("templet-bypass","true");
	        } else {
	            if (view.getMessage() !=null)
	                resp.getWriter().print(view.getMessage());
	        }
	    }
	}
	
	@SuppressWarnings("unchecked")
	protected void printJson(HttpServletRequest req, HttpServletResponse resp
								, ViewMeta view) throws IOException{
	    DataSetPrintFilter printFilter = view.getDataSetPrintFilter();
	    // reset clears headers and any buffered body, so earlier output is discarded; it throws
	    // IllegalStateException once the response is committed.
	    resp.reset();
	    resp.setCharacterEncoding("UTF-8"); 
	    resp.setContentType("application/json");
	    req.setAttribute(ViewMeta.KEYNAME_BYPASS_TEMPLATE_INSTANCE,
	                        "true");
        req.setAttribute("templet-bypass","true");
        boolean supportsGzip = false;
        String encoding = req.getHeader("Accept-Encoding");
        // Any Accept-Encoding containing "gzip", in any case, selects compressed output through
        // the raw output stream.
        if ((encoding != null)&&(encoding.toLowerCase(
                        Locale.ENGLISH).indexOf("gzip") > -1)) {
            supportsGzip = true;
        }
        PrintWriter pw = null;
        GZIPOutputStream gzipOut=null;
        if (supportsGzip){
            ServletOutputStream sos = resp.getOutputStream();
            gzipOut = new GZIPOutputStream(sos);
            pw = new PrintWriter(new OutputStreamWriter(gzipOut, "UTF-8"));
            resp.setHeader("Content-Encoding", "gzip"); 
        } else {
            pw = resp.getWriter();
        }


        if (view.getPrefixText()!=null)
            pw.print(view.getPrefixText());
        
        Enumeration<String> enu = req.getAttributeNames();
        boolean printComma = false;
        pw.print("{");
        while (enu.hasMoreElements()){
            String key = enu.nextElement();
            Object result = req.getAttribute(key);
            // Skips names containing ':', '.', '-' or "TEMPLET_", which excludes "templet-bypass"
            // and dotted container attributes but keeps CONTENT_BODY.
            if (key.indexOf(":")>=0||key.indexOf(".")>=0 
            		||key.indexOf("-")>=0||key.indexOf("TEMPLET_")>=0){
                continue;
            } else {
                // The comma goes before every emitted entry except the first, giving
                // {"a":1,"b":2}.
                if (printComma) {
                    pw.print(",");
                } else {
                    printComma=true;
                }
                pw.print(getJsonText(key));
                pw.print(":");
                if (result instanceof DataSet){
                    DataSet ds = (DataSet)result;
                    // DataSets serialize themselves through the view's print filter; any other
                    // value goes through JSONUtil with the literal "\"\"" as its third argument.
                    ds.toJSON(pw, printFilter);
                } else {
                    JSONUtil.printJSON(result,pw,"\"\"");
                }
            }
        }
        pw.print("}");
        if (view.getPostfixText()!=null)
            pw.print(view.getPostfixText());
        pw.flush();
        // finish writes the gzip trailer without closing the servlet stream, and it must run
        // before flushBuffer for the client to receive a complete archive.
        if (gzipOut!=null){
            gzipOut.finish();
            gzipOut.flush();
        }
        resp.flushBuffer();
        
	}
	
	/**
	 * Wraps the value's toString in double quotes, e.g. key total becomes "total".
	 */
	protected String getJsonText(Object val){
		return "\""+val.toString()+"\"";
	}
}
