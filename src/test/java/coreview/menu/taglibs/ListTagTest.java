package coreview.menu.taglibs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.http.WebTestApp;

import coreview.menu.bean.MenuMgrBean;
import coreview.menu.entity.WebSiteMenu;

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
		assertEquals(List.of("Home first", "Board last selected child"), items(top));

		top.setPageContext(page);
		top.doStartTag();
		top.doAfterBody();
		ListTag child = new ListTag();
		child.setPageContext(page);
		child.setParent(top);
		child.setDepth(1);
		assertEquals(List.of("View first selected", "Admin last"), items(child));

		child.setPageContext(page);
		child.doStartTag();
		child.doAfterBody();
		NotAccessibleTag notAccessible = new NotAccessibleTag();
		notAccessible.setPageContext(page);
		notAccessible.setParent(child);
		assertEquals(BodyTag.EVAL_BODY_BUFFERED, notAccessible.doStartTag());
		assertEquals(200, resp.getStatus());

		child.setPageContext(page);
		child.doStartTag();
		notAccessible.setParent(child);
		assertEquals(Tag.SKIP_BODY, notAccessible.doStartTag());
	}
}
