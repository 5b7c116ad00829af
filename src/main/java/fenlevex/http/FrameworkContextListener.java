/*
 * Starts and stops the framework along with the web application. On start it resolves the config
 * file path, gets the CoreApplication instance for it, stores the document root, context path and
 * start event as attributes, then calls startup. On stop it calls shutdown and logs whether it
 * worked.
 */
package fenlevex.http;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FrameworkContextListener implements  ServletContextListener {
	private final static String LOG_ID = "<f:FrameworkContextListener> ";
	
	public FrameworkContextListener() {
		
	}

	public void contextInitialized(ServletContextEvent sce) {
		// WEB 도큐먼트 루트
		log("\n\n");
		ServletContext ctx = sce.getServletContext();
		String documentRoot = ctx.getRealPath("/");
		
		String configPath = getFrameworkConfigPath( ctx );
		CoreApplication app = CoreApplication.getInstance(configPath);

		app.setAttribute("WEB_DOCUMENT_ROOT", documentRoot);
		app.setAttribute("WEB_CONTEXT_NAME", "");
		app.setAttribute("SERVLET_CONTEXT_EVENT", sce);
		String contextName="";
		
		try {
			contextName = ctx.getContextPath();
			// A root context path is "", so the empty default stays; "/shop" (length 5) replaces
			// it.
			if (contextName != null && contextName.length() > 1) {
				app.setAttribute("WEB_CONTEXT_NAME", contextName);
			}
		} catch (NoSuchMethodError nsme) { // 컨테이너가 getContextPath()를 지원하지 않는 경우
			System.out.println("WEB_CONTEXT_NAME property manually setup please");
		}
		// The attributes are set before startup, so they are present when it runs.
		app.startup();
		
		String displayNm = sce.getServletContext().getServletContextName();
		Logger.sys.println(LOG_ID + "started [" +
					displayNm + "]" + 
					" path:'"+ contextName + "'"+	
					" WAS:"+ ctx.getServerInfo()	
					);
		log("\n");
	}

	public void contextDestroyed(ServletContextEvent sce) {
		String nm = sce.getServletContext().getServletContextName();
		Logger.sys.println(LOG_ID + "destroy webContextName: "	+ nm + 
					" version:" + CoreApplication.getInstance().getMajorVersion() + 
					"." + CoreApplication.getInstance().getMinorVersion());
		// A failed shutdown is logged and printed, not rethrown; the banner in finally prints
		// either way.
		try {
			CoreApplication.getInstance().shutdown();
			log("fenleVex ["+nm+"] stopped working normally.");
		} catch (Exception e) {
			log("fenleVex ["+nm+"] STOP:fail");
			e.printStackTrace();
		} finally { 
			log("         __          __      __                  \n" +
				"   _____/ /_  __  __/ /_____/ /___ _      ______ \n" +
				"  / ___/ __ \\/ / / / __/ __  / __ \\ | /| / / __ \\\n" +
				" (__  ) / / / /_/ / /_/ /_/ / /_/ / |/ |/ / / / /\n" +
				"/____/_/ /_/\\__,_/\\__/\\__,_/\\____/|__/|__/_/ /_/ \n" +
				"                                                 ");
			log(""); 
		}
	}
	
	/**
	 * Looks for the path in the FENLEVEX_CONFIG_FILE system property first, then in the context
	 * init parameter of that name, then falls back to "./fenlevex/config.xml". A path starting
	 * with '.' is resolved under WEB-INF of the document root.
	 */
	private String getFrameworkConfigPath(ServletContext ctx) {
		
		String path = System.getProperty("FENLEVEX_CONFIG_FILE");
		if (! StringUtil.hasText(path) ) {
			path = ctx.getInitParameter("FENLEVEX_CONFIG_FILE");
		}
		log("[init:Find fenleVex config] web.xml[parameter]:"+path);

		if (path == null || path.trim().length() == 0) 
			path = "./fenlevex/config.xml";

		
		if (path.indexOf('.') == 0 ) {
			String root = ctx.getRealPath("/");
			// A separator is added only if root ends in neither '\' nor '/'. For example,
			// "/srv/app" with "./fenlevex/config.xml" gives
			// "/srv/app/WEB-INF/fenlevex/config.xml".
			if (root.length() != root.lastIndexOf('\\') +1 && root.length() != root.lastIndexOf('/') +1) {
				root = root +"/";
			}

			path = root + "WEB-INF"+ path.substring(1);
		}
		log("[init:Find fenleVex config] PATH:"+ path );
		return path;	
	}
	
	/**
	 * Writes to standard output rather than Logger; subclasses may override it.
	 */
	protected void log(String log) {
		System.out.println(log);
	}
}
