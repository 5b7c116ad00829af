package fenlevex.http;

import fenlevex.CoreApplication;

import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockServletContext;

/**
 * Starts the framework the way the container does (FrameworkContextListener on src/main/webapp),
 * once per JVM.
 */
public class WebTestApp
{
	public static CoreApplication start()
	{
		MockServletContext ctx = new MockServletContext("file:src/main/webapp");
		new FrameworkContextListener().contextInitialized(new ServletContextEvent(ctx));
		return CoreApplication.getInstance();
	}
}
