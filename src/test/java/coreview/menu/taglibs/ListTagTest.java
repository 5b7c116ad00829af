/*
 * Exercises ListTag over the default sitemap and a temporary one by driving the tag lifecycle by
 * hand. doStartTag is called first, then doAfterBody until it stops returning EVAL_BODY_BUFFERED,
 * and the current item and its markers are read at each step. Nested lists are built by placing a
 * parent ListTag on an item and giving a child tag depth 1. NotAccessibleTag is then checked
 * against the child's current item. The site and current menu travel as request attributes, and
 * the device name as a page-context attribute.
 */
package coreview.menu.taglibs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.http.WebTestApp;

import coreview.menu.bean.MenuMgrBean;
import coreview.menu.dao.XmlMenuDao;
import coreview.menu.entity.WebSiteMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Menu lists of the shipped sitemap on the page of menu "board-view".
 */
class ListTagTest
{
	// name and markers of each item: first, last, selected, child
	private static List<String> items(ListTag list) throws Exception
	{
		// Each EVAL_BODY_BUFFERED means the tag now sits on one more item; any other return value
		// ends the list.
		List<String> result = new ArrayList<String>();
		int next = list.doStartTag();
		while (next == BodyTag.EVAL_BODY_BUFFERED)
		{
			result.add(list.getMenuItem().getName() + (list.isFirst() ? " first" : "") + (list.isLast() ? " last" : "")
					+ (list.isSelected() ? " selected" : "") + (list.hasChild() ? " child" : ""));
			next = list.doAfterBody();
		}
		return result;
	}

	@Test
	void itemsWithTheirMarkersAndNotAccessibleChild() throws Exception
	{
		WebTestApp.start();
		WebSiteMenu site = MenuMgrBean.getInstance().getWebSiteMenu();
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setAttribute("coreview.site", site);
		req.setAttribute("coreview.menu", site.getMenuById("board-view"));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		MockPageContext page = new MockPageContext(new MockServletContext(), req, resp);
		page.setAttribute("coreview.device.name", "pc");

		ListTag top = new ListTag();
		top.setPageContext(page);
		// The current menu board-view sits under Board, so Board is marked selected and as having
		// children, while Home is not.
		assertEquals(List.of("Home first", "Board last selected child"), items(top));

		// setPageContext again before reuse, then one doStartTag and one doAfterBody, leaves top
		// on its second item, Board, which the child list reads as its parent.
		top.setPageContext(page);
		top.doStartTag();
		top.doAfterBody();
		ListTag child = new ListTag();
		child.setPageContext(page);
		child.setParent(top);
		child.setDepth(1);
		// Among Board's children, View is selected because it is the current menu, and Admin is
		// last.
		assertEquals(List.of("View first selected", "Admin last"), items(child));

		// The same steps move child to Admin, its second item. Admin is the menu refused in the
		// filter tests, and for it NotAccessibleTag evaluates its body while the status stays 200.
		child.setPageContext(page);
		child.doStartTag();
		child.doAfterBody();
		NotAccessibleTag notAccessible = new NotAccessibleTag();
		notAccessible.setPageContext(page);
		notAccessible.setParent(child);
		assertEquals(BodyTag.EVAL_BODY_BUFFERED, notAccessible.doStartTag());
		assertEquals(200, resp.getStatus());

		// Restarting child puts it back on View, which is accessible, so the tag skips its body.
		child.setPageContext(page);
		child.doStartTag();
		notAccessible.setParent(child);
		assertEquals(Tag.SKIP_BODY, notAccessible.doStartTag());
	}

	@Test
	void hiddenFirstMenusAreLeftOut() throws Exception
	{
		WebTestApp.start();
		// The temporary sitemap hides top menu A and child C with visual false, and the current
		// menu is D. The lists are therefore expected to show only B and D.
		File dir = Files.createTempDirectory("sitemap").toFile();
		Files.write(new File(dir, "s.xml").toPath(), ("<site-menu name='t'>"
				+ "<topmenu id='a' name='A'><url>/a.jsp</url><visual>false</visual></topmenu>"
				+ "<topmenu id='b' name='B'><url>/b.jsp</url><child>"
				+ "<menu id='c' name='C'><url>/c.jsp</url><visual>false</visual></menu>"
				+ "<menu id='d' name='D'><url>/d.jsp</url></menu></child></topmenu>"
				+ "</site-menu>").getBytes(StandardCharsets.UTF_8));
		WebSiteMenu site = new XmlMenuDao().getWebSiteMenu(dir.getPath(), "s.xml");
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setAttribute("coreview.site", site);
		req.setAttribute("coreview.menu", site.getMenuById("d"));
		MockPageContext page = new MockPageContext(new MockServletContext(), req, new MockHttpServletResponse());
		page.setAttribute("coreview.device.name", "pc");

		ListTag top = new ListTag();
		top.setPageContext(page);
		assertEquals(List.of("B"), items(top).stream().map(i -> i.split(" ")[0]).toList());

		// Only doStartTag this time: with A hidden, the first item of top is already B, whose
		// children the child list shows.
		top.setPageContext(page);
		top.doStartTag();
		ListTag child = new ListTag();
		child.setPageContext(page);
		child.setParent(top);
		child.setDepth(1);
		assertEquals(List.of("D"), items(child).stream().map(i -> i.split(" ")[0]).toList());
	}
}
