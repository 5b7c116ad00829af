/*
 * Tests JspxController and JspController, whose pages dispatch to a method named by the cmd
 * parameter. A JspFactory installed as the default builds Spring mock page contexts, so the page's
 * _jspService can run and set the view prefix and postfix that turn a view name into a forward
 * path. The validator is held in a static field, so tests that set it depend on the reset after
 * each test. The last test also clears the static default view meta factory by reflection.
 */
package fenlevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.DataSet;
import fenlevex.service.validation.DataValidationService;

import java.lang.reflect.Field;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;

class JspxControllerTest
{
	/** what the JSP engine makes of a page that extends JspxController */
	public static class Page extends JspxController
	{
		/**
		 * These two attributes resolve view names: prefix /WEB-INF/sample/ plus view list plus
		 * postfix .jsp gives /WEB-INF/sample/list.jsp.
		 */
		public void _jspService(HttpServletRequest req, HttpServletResponse resp)
		{
			req.setAttribute("viewpage.prefix", "/WEB-INF/sample/");
			req.setAttribute("viewpage.postfix", ".jsp");
		}

		/**
		 * Runs for cmd=hello; the attribute it sets is expected on the request afterwards.
		 */
		public void hello(ViewMeta view)
		{
			view.setAttribute("msg", "hi");
			view.setViewName("list");
		}
	}

	static Page page;

	@BeforeAll
	static void init() throws Exception
	{
		WebTestApp.start();
		// Installed process-wide before the page is initialised, so any page context requested
		// later is a mock built from the servlet's own config.
		JspFactory.setDefaultFactory(new JspFactory()
		{
			public PageContext getPageContext(Servlet s, ServletRequest req, ServletResponse resp, String err,
					boolean session, int buf, boolean flush)
			{
				return new MockPageContext(s.getServletConfig().getServletContext(), (HttpServletRequest) req,
						(HttpServletResponse) resp, s.getServletConfig());
			}

			public void releasePageContext(PageContext pc)
			{
			}

			public JspEngineInfo getEngineInfo()
			{
				return null;
			}

			public JspApplicationContext getJspApplicationContext(ServletContext ctx)
			{
				return null;
			}
		});
		page = new Page();
		page.init(new MockServletConfig("sample.jspx"));
	}

	@AfterEach
	void noValidator()
	{
		// Clears the static validator so a test that set it does not affect the next one.
		WebController.validator = null;
	}

	@Test
	void cmdMethodRunsAndForwardsToView() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/jspx/sample.jspx");
		req.addParameter("cmd", "hello");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		page.service(req, resp);
		assertEquals("hi", req.getAttribute("msg"));
		assertEquals("/WEB-INF/sample/list.jsp", resp.getForwardedUrl());
	}

	@Test
	void validateByJSWritesTheFormRules() throws Exception
	{
		// The validator bean is looked up through the page and stored in the static field, where
		// validateByJS is expected to find it.
		WebController.validator = (DataValidationService) page.getBean("coreview.validator");
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/jspx/sample.jspx");
		req.addParameter("cmd", "validateByJS");
		req.addParameter("form", "search");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		page.service(req, resp);
		assertTrue(resp.getContentType().startsWith("text/javascript"));
		// The script declares the search form's rules as JSON keyed by field name, with the
		// running platform's line separator between statements; on failure the whole body is
		// shown.
		assertTrue(resp.getContentAsString().contains("new Array();" + System.lineSeparator() + "validationFormJSON[\"search\"]={\"keyword\":{\"required\":true,"
				+ "\"maxLength\":20,\"pattern\":\"^[a-z]+$\",\"message\":\"keyword: 1 to 20 small letters\"}};"), resp.getContentAsString());
	}

	@Test
	void jspControllerPageValidatesFromItsFirstRequest() throws Exception
	{
		// as on a start where no other controller has run yet
		WebController.validator = null;
		// Clearing the private static factory makes the JspController initialise as if no other
		// controller had started before it.
		Field factory = WebController.class.getDeclaredField("defaultViewMetaFactory");
		factory.setAccessible(true);
		factory.set(null, null);
		JspController jsp = new JspController()
		{
			public void _jspService(HttpServletRequest req, HttpServletResponse resp)
			{
			}
		};
		jsp.init(new MockServletConfig("page.jsp"));
		// An empty DataSet lacks the required keyword, so validation must already work on the
		// first request and throw.
		assertThrows(ValidationException.class, () -> jsp.validate("search", new DataSet()));
	}
}
