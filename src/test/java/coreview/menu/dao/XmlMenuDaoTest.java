/*
 * Tests how XmlMenuDao parses a sitemap into a WebSiteMenu and how requests are matched to menu
 * items. One test writes a small sitemap to a temporary directory and uses the context path /app.
 * The other reads the default sitemap through getWebSiteMenu() and checks layout, command class,
 * params and parent links.
 */
package coreview.menu.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import fenlevex.http.WebTestApp;

import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;
import coreview.sample.SampleCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class XmlMenuDaoTest
{
	@BeforeAll
	static void start()
	{
		WebTestApp.start();
	}

	/**
	 * Builds a GET request with the given URI and raw query string; query may be null.
	 */
	private static MockHttpServletRequest request(String uri, String query)
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
		req.setQueryString(query);
		return req;
	}

	@Test
	void requestFindsItsMenuByUrlQueryOrContentDir() throws Exception
	{
		File dir = Files.createTempDirectory("sitemap").toFile();
		Files.write(new File(dir, "s.xml").toPath(), ("<site-menu name='t'>"
				+ "<topmenu id='a' name='A'><url>/a.jsp</url><another-url>/a.do?x=1</another-url></topmenu>"
				+ "<topmenu id='b' name='B'><url>/b.jsp</url><content-dir>/b/</content-dir></topmenu>"
				+ "</site-menu>").getBytes(StandardCharsets.UTF_8));
		XmlMenuDao dao = new XmlMenuDao();
		dao.setContextPath("/app");
		WebSiteMenu site = dao.getWebSiteMenu(dir.getPath(), "s.xml");

		// With /app stripped, the cases run as follows. a.do?x=1 hits menu a through its
		// another-url, which includes the query. a.jsp with an unrelated query still hits a by its
		// url. b/list.jsp falls under b's content-dir /b/. a.do?x=2 matches nothing and gives an
		// item without a URL rather than null.
		assertEquals("a", site.getMenu(request("/app/a.do", "x=1"), false).getIndexKey());
		assertEquals("a", site.getMenu(request("/app/a.jsp", "y=2"), false).getIndexKey());
		assertEquals("b", site.getMenu(request("/app/b/list.jsp", null), false).getIndexKey());
		assertFalse(site.getMenu(request("/app/a.do", "x=2"), false).hasUrl());
	}

	@Test
	void shippedSitemapMenuSettings()
	{
		XmlMenuDao dao = new XmlMenuDao();
		WebSiteMenu site = dao.getWebSiteMenu();
		MenuItem board = site.getMenuById("board");
		// view is found by its URL and is expected to be a child of board at depth 1. getMenuList
		// holds just the two top menus.
		MenuItem view = site.getMenu("/board/view.jsp");

		assertEquals("sub", board.getLayout().getName());
		assertSame(SampleCommand.class, board.getCommandClass());
		assertEquals("true", board.getParam("compact"));
		assertEquals("Sample board", board.getParam("title"));
		assertSame(board, view.getParent());
		assertEquals(1, view.getDepth());
		assertEquals(2, site.getMenuList().size());
	}
}
