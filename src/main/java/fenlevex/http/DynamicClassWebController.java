/*
 * Handles POSTs by loading a plugin class named in the request and calling one of its methods with
 * a ViewMeta. Class and method come from the _class and _method parameters, or from the path
 * segments when _class is blank. A new instance is created per request. An optional doBefore hook
 * may stop the call; otherwise the method fills the view and presentViewPage shows it. doAfter
 * runs in finally whenever an instance exists.
 */
package fenlevex.http;

import fenlevex.log.Logger;
import fenlevex.service.plugin.PluginManager;
import fenlevex.util.ReflectUtil;
import fenlevex.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicClassWebController extends WebController {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String pathInfo = req.getPathInfo();
		String [] items = StringUtil.split(pathInfo,"/");
		Logger.debug.println(pathInfo);
		Logger.debug.println(items.length);
		
		String className =req.getParameter("_class");
	    String methodName =req.getParameter("_method");
	    
		// With no _class, the first non-blank segment names the class, minus any ".class" suffix,
		// and each later segment overwrites methodName, so the last one wins. For example,
		// "/a.b.foo.class/list" gives class "a.b.foo" and method "list".
		if (!StringUtil.hasLength(className)) {
			for (String item : items) {
				if (StringUtil.hasText(item)) {
					if (className != null) {
						methodName = item;
					} else {
						int dotIdx=item.indexOf(".class");
						if (dotIdx >0 )
							className = item.substring(0,dotIdx);
						else 
							className=item;
					}
				}
			}
		}
		
		// Upper-cases the first letter of the simple name. For "a.b.foo", dotIndex is 3 and the
		// letter at 4 becomes "F", giving "a.b.Foo"; with no dot, dotIndex is -1 and the first
		// letter is changed.
		int dotIndex = className.lastIndexOf(".");
		String clsNmFirstChar = className.substring(dotIndex+1,dotIndex+2).toUpperCase();
		className = className.substring(0, dotIndex+1) + clsNmFirstChar  + className.substring(dotIndex + 2);
		
		Logger.debug.println(className + " : "+ methodName);
		ViewMeta view = null;
		Object  instance = null;
		try {
			Class<?> clazz = PluginManager.getClass(className);
			Logger.debug.println( clazz.getName() );
			
			view = getViewMetaFactory().createViewMeta( getServletConfig().getServletContext(), req, resp);
			String dir = getDirectoryName(className);

			String viewPath = PluginManager.getRelativePluginRootDirectory();	
			// Views resolve under the plugin root plus the package path, for example "<root>/a/b/"
			// for a.b.Foo.
			view.setViewNamePrefix( viewPath + "/" + dir + "/"  );

			Logger.debug.println("dir=" + dir);
			// only a controller class, one with a public <methodName>(ViewMeta), is created and called
			clazz.getMethod(methodName, ViewMeta.class);
			instance = clazz.newInstance();
			// If doBefore returns false, no view is shown, but finally still calls doAfter because
			// the instance exists.
			boolean result = invokeControllerMethod(instance, "doBefore",req, resp, methodName, view, null);
			if (!result) return ;

			ReflectUtil.invoke(instance, methodName, new Object[]{view});
			presentViewPage( req, resp, view, view.getViewPage());
		} catch (IllegalAccessException iae) {
			throw new ServletException(iae.getMessage());
		} catch (InstantiationException ie) {
			throw new ServletException(ie.getMessage());
		} catch (InvocationTargetException ite) {
			throw new ServletException(ite.getMessage());
		} catch (NoSuchMethodException nsme) {
			throw new ServletException(nsme.getMessage());
		} catch (ClassNotFoundException cnfe) {
			// An unknown class gives 404; instance is still null, so doAfter is skipped.
			cnfe.printStackTrace();
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} finally {
			if (instance != null)
			try {
				invokeControllerMethod(instance, "doAfter",req, resp, methodName, view, null);
			} catch (InvocationTargetException ite) {
				throw new ServletException(ite.getCause());
			}
		}
	}
	
	/**
	 * First calls the hook with (request, response, target method name). If ReflectUtil raises
	 * IllegalAccessException, it retries with (view); a non-null error is appended to either form.
	 * If both forms fail that way, the result counts as success. Only a Boolean false result
	 * returns false; null or true returns true.
	 */
	private boolean invokeControllerMethod(Object instance, String methodName, HttpServletRequest req, HttpServletResponse resp, String invokeMethodName, ViewMeta view, Throwable error) throws InvocationTargetException {
		Object result=null;
		try {
			try {
				if (error != null )
					result =ReflectUtil.invoke(instance, methodName, new Object [] {req, resp, invokeMethodName, error});
				else
					result = ReflectUtil.invoke(instance, methodName, new Object [] {req, resp, invokeMethodName});
				if (result !=null && (Boolean)result == false) {
					return false;
				}
				return true;
			} catch (IllegalAccessException ie) { // 그 다음 다른 시그네쳐로 시도
				try {
					if (error != null )
						result =ReflectUtil.invoke(instance, methodName, new Object [] {view, error});
					else
						result = ReflectUtil.invoke(instance, methodName, new Object [] {view });
					if (result !=null && (Boolean)result == false) {
						return false;
					}
					return true;
				} catch (IllegalAccessException ie2) {
					return true;
				}
			}
		} catch (InvocationTargetException ite) {
			throw ite;
		}
	}
	/**
	 * Turns the package part into a path, for example "a.b.Foo" gives "a/b".
	 */
	private String getDirectoryName(String className) {
		int lastIdx  =  className.lastIndexOf(".");
		String dir = className.substring(0,lastIdx);
		return StringUtil.replaceStr(dir, ".", "/");
	}
}
