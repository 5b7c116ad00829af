/*
 * Checks that the first loadSitemap of a new MenuMgrBean reads the sitemap named by the static
 * DEFAULT field. The field is restored in finally because it is shared by every other test in the
 * JVM.
 */
package coreview.menu.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.http.WebTestApp;

import org.junit.jupiter.api.Test;

class MenuMgrBeanTest
{
	@Test
	void firstLoadReadsTheSourceOfTheDao()
	{
		WebTestApp.start();
		String saved = MenuMgrBean.DEFAULT;
		MenuMgrBean.DEFAULT = "other-sitemap.xml";
		try
		{
			MenuMgrBean mgr = new MenuMgrBean();
			mgr.loadSitemap();

			assertEquals("/board/list.jsp", mgr.getMenuItemById("board").getUrl());
		}
		finally
		{
			MenuMgrBean.DEFAULT = saved;
		}
	}
}
