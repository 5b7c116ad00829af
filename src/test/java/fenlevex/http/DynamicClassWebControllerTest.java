/*
 * Drives DynamicClassWebController with mock servlet requests. The class and method to call are
 * named either in the path info, as class then method, or in the _class and _method parameters.
 * One test expects the named method to run and forward to a view page. Another expects a plain
 * class never to be instantiated and a throwing doBefore to stop the action, both with
 * ServletException. The last expects an unknown class to give 404.
 */
package fenlevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

class DynamicClassWebControllerTest
{
	@Test
	void classNamedInPathIsCalled() throws Exception
	{
		WebTestApp.start();
		DynamicClassWebController controller = new DynamicClassWebController();
		controller.init(new MockServletConfig("dynamic"));
		// The path info names the class, then the method after a slash; the servlet path is set
		// apart so only the path info is parsed.
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/dynamic/fenlevex.http.sampleAction/list");
		req.setServletPath("/dynamic");
		req.setPathInfo("/fenlevex.http.sampleAction/list");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.service(req, resp);
		assertEquals("/WEB-INF/sample/list.jsp", resp.getForwardedUrl());
		assertEquals(3, ((List) req.getAttribute("output")).size());
	}

	public static class Plain
	{
		/**
		 * Counts constructor calls for the whole JVM, so the test can prove the controller never
		 * created this class.
		 */
		static int created;

		public Plain()
		{
			created++;
		}

		public void show(Object view)
		{
		}
	}

	public static class Guarded
	{
		/**
		 * Set only if list runs, so it stays false when the doBefore before it throws.
		 */
		static boolean listed;

		public void doBefore(HttpServletRequest req, HttpServletResponse resp, String method)
		{
			throw new IllegalStateException("not allowed");
		}

		public void list(ViewMeta view)
		{
			listed = true;
		}
	}

	/**
	 * Starts the framework, initialises a fresh controller and sends one GET naming class and
	 * method by parameter; any exception from service reaches the caller.
	 */
	static MockHttpServletResponse call(String className, String method) throws Exception
	{
		WebTestApp.start();
		DynamicClassWebController controller = new DynamicClassWebController();
		controller.init(new MockServletConfig("dynamic"));
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/dynamic");
		req.setServletPath("/dynamic");
		req.addParameter("_class", className);
		req.addParameter("_method", method);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.service(req, resp);
		return resp;
	}

	@Test
	void onlyControllerClassesAreCreatedAndAFailingDoBeforeStopsTheAction()
	{
		// Plain has a public no-argument constructor, yet the call must fail before it runs,
		// leaving the count at zero.
		assertThrows(ServletException.class, () -> call("fenlevex.http.DynamicClassWebControllerTest$Plain", "show"));
		assertEquals(0, Plain.created);
		assertThrows(ServletException.class, () -> call("fenlevex.http.DynamicClassWebControllerTest$Guarded", "list"));
		assertFalse(Guarded.listed);
	}

	@Test
	void unknownClassIsNotFound() throws Exception
	{
		// A class name that resolves to nothing is answered with status 404 rather than an
		// exception.
		assertEquals(404, call("fenlevex.http.noSuchAction", "list").getStatus());
	}
}
