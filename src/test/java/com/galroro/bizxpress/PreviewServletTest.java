/*
 * Drives PreviewServlet directly with Spring mock requests, after WebTestApp.start and an init
 * with allowedIp 127.0.0.1. Preview requests carry content or a URL plus a menu or a template.
 * Each preview test checks either the forwarded template and the body attribute, or a message
 * naming the rejected parameter in brackets. Transfer requests send a Java-serialized sitemap
 * string and read back a serialized String answer. The sitemap tests swap the DAO of the
 * MenuMgrBean singleton and restore it in finally.
 */
package com.galroro.bizxpress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;

import coreview.menu.bean.MenuMgrBean;
import coreview.menu.dao.MenuDao;
import coreview.menu.dao.XmlDbMenuDao;
import coreview.menu.dao.XmlMenuDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * PreviewServlet with allowedIp 127.0.0.1 on the shipped sitemap and layout profile.
 */
class PreviewServletTest
{
	/**
	 * A one-menu sitemap. The transfer tests read back its menu id n, its url /n.jsp and its
	 * authorizerIdPropagation attribute.
	 */
	private static final String NEW_SITEMAP = "<site-menu name=\"New Site\" authorizerIdPropagation=\"true\"><topmenu id=\"n\" name=\"N\"><url>/n.jsp</url></topmenu></site-menu>";

	private static PreviewServlet servlet;

	@BeforeAll
	static void start() throws Exception
	{
		WebTestApp.start();
		MockServletConfig conf = new MockServletConfig(new MockServletContext("file:src/main/webapp"));
		conf.addInitParameter("allowedIp", "127.0.0.1");
		servlet = new PreviewServlet();
		servlet.init(conf);
	}

	@Test
	void postedHtmlIsForwardedToTheTemplateOfTheMenu() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/bizxpress/preview");
		req.setPathInfo("/preview");
		// The content is URL-encoded here, so the assertion below shows the servlet decoding it
		// before inserting the head:start and head:end markers.
		req.addParameter("PREVIEW_CONTENT", URLEncoder.encode("<html><head><title>P</title></head><body>draft</body></html>", "utf-8"));
		req.addParameter("MENU_ID", "board");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);

		// The request is forwarded to the board menu's template, and the processed page is left in
		// the coreview.body attribute.
		assertEquals("/layout/sub/tmpl.jsp", resp.getForwardedUrl());
		assertEquals("<html><head><!-- head:start --><title>P</title></head><!-- head:end --><body>draft</body></html>", req.getAttribute("coreview.body"));
	}

	private static MockHttpServletResponse preview(String... params) throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/bizxpress/preview");
		req.setPathInfo("/preview");
		// Parameters come as name, value pairs; an odd count makes params[i + 1] throw.
		for (int i = 0; i < params.length; i += 2) req.addParameter(params[i], params[i + 1]);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		return resp;
	}

	@Test
	void previewUrlIsFetchedOnlyFromThisSite(@TempDir Path dir) throws Exception
	{
		Path page = Files.writeString(dir.resolve("page.html"), "<html><body>draft</body></html>");
		// A file: URI to a temporary page stands for a source outside this site. The servlet is
		// expected to answer with a message instead of forwarding.
		MockHttpServletResponse resp = preview("PREVIEW_URL", page.toUri().toString(), "MENU_ID", "board");

		assertNull(resp.getForwardedUrl());
		assertTrue(resp.getContentAsString().contains("[PREVIEW_URL]"), resp.getContentAsString());
	}

	@Test
	void templateMustBeOneOfTheLayoutProfile() throws Exception
	{
		// A template listed in the layout profile is forwarded to as given, while /board/admin.jsp
		// is refused with a [TEMPLET_JSP] message.
		assertEquals("/layout/main/m.jsp", preview("PREVIEW_CONTENT", "draft", "TEMPLET_JSP", "/layout/main/m.jsp").getForwardedUrl());
		MockHttpServletResponse resp = preview("PREVIEW_CONTENT", "draft", "TEMPLET_JSP", "/board/admin.jsp");
		assertNull(resp.getForwardedUrl());
		assertTrue(resp.getContentAsString().contains("[TEMPLET_JSP]"), resp.getContentAsString());
	}

	@Test
	void unknownMenuIdGetsAMessage() throws Exception
	{
		MockHttpServletResponse resp = preview("PREVIEW_CONTENT", "draft", "MENU_ID", "none");

		assertNull(resp.getForwardedUrl());
		assertTrue(resp.getContentAsString().contains("[MENU_ID]"), resp.getContentAsString());
	}

	private static String transfer(String xml, String... params) throws Exception
	{
		// The body is the sitemap written with ObjectOutputStream. The response is read back with
		// ObjectInputStream as a String, which is success when the transfer worked.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(body);
		oos.writeObject(xml);
		oos.close();
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/bizxpress/transfer");
		req.setPathInfo("/transfer");
		for (int i = 0; i < params.length; i += 2) req.addParameter(params[i], params[i + 1]);
		req.setContent(body.toByteArray());
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		return (String) new ObjectInputStream(new ByteArrayInputStream(resp.getContentAsByteArray())).readObject();
	}

	@Test
	void transferredSitemapReplacesTheFile(@TempDir Path dir) throws Exception
	{
		Path cfHome = Paths.get(CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME"));
		Path sitemap = dir.resolve("sitemap.xml");
		Files.copy(cfHome.resolve("sitemap.xml"), sitemap);
		XmlMenuDao dao = new XmlMenuDao();
		// setSourceInfo takes a path relative to the config home, so the DAO writes to the
		// temporary copy and not to the shipped sitemap.xml.
		dao.setSourceInfo(cfHome.toAbsolutePath().relativize(sitemap.toAbsolutePath()).toString());
		MenuMgrBean mgr = MenuMgrBean.getInstance();
		// MenuMgrBean is a singleton shared by all tests, so the previous DAO is kept and put back
		// in finally, even when an assertion fails.
		MenuDao old = mgr.getMenuDao();
		mgr.setMenuDao(dao);
		try
		{
			assertEquals("success", transfer(NEW_SITEMAP, "TYPE", "sitemap"));
			assertTrue(new String(Files.readAllBytes(sitemap), StandardCharsets.UTF_8).contains("name=\"New Site\""));
			// A fresh XmlMenuDao reading the same file shows that the change reached the file.
			assertEquals("/n.jsp", new XmlMenuDao().getWebSiteMenu(cfHome.toString(), dao.getSourceInfo()).getMenuById("n").getUrl());
		}
		finally
		{
			mgr.setMenuDao(old);
		}
	}

	@Test
	void transferredSitemapReplacesTheDbRowsOfTheSite() throws Exception
	{
		XmlDbMenuDao dao = new XmlDbMenuDao();
		dao.setSourceInfo("preview-test");
		MenuMgrBean mgr = MenuMgrBean.getInstance();
		MenuDao old = mgr.getMenuDao();
		mgr.setMenuDao(dao);
		try
		{
			// SITE_ID picks the database rows. MOD_TIME, in epoch milliseconds, becomes the DAO's
			// last-modified time checked below.
			assertEquals("success", transfer(NEW_SITEMAP, "TYPE", "sitemap", "SITE_ID", "preview-test", "MOD_TIME", "1700000000000"));
			assertEquals("/n.jsp", dao.getWebSiteMenu().getMenuById("n").getUrl());
			assertEquals(1700000000000L, dao.getLastModified());
			assertEquals("true", XmlDbMenuDao.getXmlDataSet("preview-test").getText("/site-menu/@authorizerIdPropagation"));
		}
		finally
		{
			mgr.setMenuDao(old);
		}
	}

	@Test
	void addressNotAllowedGets401() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/bizxpress/transfer");
		req.setPathInfo("/transfer");
		req.setRemoteAddr("192.0.2.10");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);

		assertEquals(401, resp.getStatus());
		assertNull(resp.getForwardedUrl());
	}

	@Test
	void deniedPathIsShownAsText() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/bizxpress/a<b>b</b>");
		req.setPathInfo("/a<b>b</b>");
		req.setRemoteAddr("192.0.2.10");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);

		// The expected text holds the path HTML-escaped inside the JOB message, so the markup is
		// shown as text and not rendered.
		assertTrue(resp.getContentAsString().contains("[JOB:a&lt;b&gt;b&lt;]"), resp.getContentAsString());
	}
}
