/*
 * Loads a site menu tree from the sitemap file in the config home and from each plugin's
 * resource/sitemap.xml. getWebSiteMenu parses the file, resets the instance collections and runs
 * processXmlDoc. Its recursive processMenu builds MenuItem trees and registers each item in the
 * URL map, id map, content-dir list and publish list. Plugin sitemaps are then processed into the
 * same collections, and their top menus are appended to the site menu's list. Each load replaces
 * what the getters return.
 */
package coreview.menu.dao;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.service.plugin.PluginManager;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import coreview.layout.LayoutManager;
import coreview.layout.entity.Layout;
import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 설정 홈의 사이트맵 XML 파일(기본 sitemap.xml)과 플러그인의 resource/sitemap.xml 을 읽는다.
 */
public class XmlMenuDao extends MenuDaoBase
{
	private static final String LOG_ID = "<v:XmlMenuDao> ";

	// param 으로 저장하는 메뉴 하위 element
	private static final String[] PARAM_ELEMENTS = { "base-url", "content-dir", "auth", "visual", "active", "css", "xsl", "hold", "memo" };

	private String sourceInfo = "sitemap.xml";
	private String contextPath = "";
	private Map layoutMap;
	private XmlDataSet siteXmlDataSet;

	private Map menuMap = CollectionFactory.getDefaultMap();
	private Map menuMapForIndex = CollectionFactory.getDefaultMap();
	private List contentDirList = CollectionFactory.getDefaultList();
	private List publishMenuList = CollectionFactory.getDefaultList();

	public XmlMenuDao()
	{
	}

	public void setSourceInfo(String name)
	{
		this.sourceInfo = name;
	}

	public String getSourceInfo()
	{
		return sourceInfo;
	}

	public void setContextPath(String value)
	{
		this.contextPath = (value == null) ? "" : value;
	}

	/**
	 * @param layoutMap 레이아웃명 별 Layout. 없으면 LayoutManager 에서 찾는다.
	 */
	public void setLayoutMap(Map layoutMap)
	{
		this.layoutMap = layoutMap;
	}

	public void setSiteXmlDataSet(XmlDataSet xds)
	{
		this.siteXmlDataSet = xds;
	}

	public Map getMenuMap()
	{
		return menuMap;
	}

	public Map getMenuMapForIndex()
	{
		return menuMapForIndex;
	}

	public List getContentDirList()
	{
		return contentDirList;
	}

	public List getPublishMenuList()
	{
		return publishMenuList;
	}

	public long getLastModified()
	{
		return new File(getConfigHome(), getSourceInfo()).lastModified();
	}

	public WebSiteMenu getWebSiteMenu()
	{
		return getWebSiteMenu(getConfigHome(), getSourceInfo());
	}

	/**
	 * @return 읽기에 실패하면 null
	 */
	public WebSiteMenu getWebSiteMenu(String dir, String filename)
	{
		Logger.info.println(LOG_ID + "load menu file:" + dir + " name:" + filename);
		try
		{
			// The file is parsed before the collections are reset, so a file that cannot be parsed
			// leaves the previous results in place; later failures are logged and return null with
			// the collections partly filled.
			XmlDataSet xds = new XmlDataSet(new File(dir, filename));
			menuMap = CollectionFactory.getDefaultMap();
			menuMapForIndex = CollectionFactory.getDefaultMap();
			contentDirList = CollectionFactory.getDefaultList();
			publishMenuList = CollectionFactory.getDefaultList();

			Map<String, Object> processMap = processXmlDoc(xds);
			String siteName = (String) processMap.get("siteName");

			setSiteXmlDataSet(xds);
			WebSiteMenu siteMenu = new WebSiteMenu(siteName, (List) processMap.get("menuList"), menuMap, menuMapForIndex, contentDirList);
			siteMenu.setParam("name", siteName);
			siteMenu.setParam("domain", (String) processMap.get("domain"));
			// Plugin items go into the same collections that were handed to the WebSiteMenu
			// constructor, after the main file's items.
			processPluginSitemap(siteMenu);
			return siteMenu;
		}
		catch (Exception e)
		{
			Logger.err.println(LOG_ID + "load menu file[" + filename + "] fail.", e);
		}
		return null;
	}

	/**
	 * 플러그인의 resource/sitemap.xml 메뉴를 최상위 메뉴 뒤에 붙인다.
	 */
	public void processPluginSitemap(WebSiteMenu siteMenu) throws Exception
	{
		String[] packageNames = PluginManager.getPluginPackageNameArray();
		for (String packageName : packageNames)
		{
			URL u = PluginManager.getResource("/" + packageName + "/resource/sitemap.xml");
			// Plugins without a sitemap resource are skipped. The stream is closed in finally even
			// when parsing fails, and the exception propagates to getWebSiteMenu.
			if (u == null) continue;

			InputStream is = u.openStream();
			try
			{
				Map<String, Object> processMap = processXmlDoc(new XmlDataSet(is));
				siteMenu.getMenuList().addAll((List) processMap.get("menuList"));
				Logger.info.println(LOG_ID + "plugin sitemap:" + u);
			}
			finally
			{
				StreamUtil.closeStream(is);
			}
		}
	}

	/**
	 * 사이트맵 문서를 읽어 메뉴 맵과 content-dir 목록을 채운다.
	 * @return siteName, domain, menuList(최상위 메뉴)
	 */
	public Map<String, Object> processXmlDoc(XmlDataSet xds) throws Exception
	{
		XMLReferer ref = new XMLReferer(xds);
		ref.lookup("/site-menu");
		Map<String, Object> result = CollectionFactory.getDefaultMap();
		result.put("siteName", ref.getString("name"));
		result.put("domain", ref.getString("domain"));
		// Only the exact string true enables passing a parent's authorizer down to children that
		// declare none.
		boolean authorizerPropagation = "true".equals(ref.getString("authorizerIdPropagation"));

		List menuList = CollectionFactory.getDefaultList();
		ref.lookup("/site-menu/topmenu");
		// Top menus use the key prefix M and are added to menuList because they have no parent.
		processMenu(ref, null, menuList, "M", authorizerPropagation);
		result.put("menuList", menuList);

		return result;
	}

	private void processMenu(XMLReferer ref, MenuItem parent, List menuList, String parentKey, boolean authorizerPropagation) throws Exception
	{
		int index = 0;
		while (ref.next())
		{
			String id = ref.getString("id");
			// index counts every sibling, including those with their own id. So an id-less third
			// top menu gets M plus 2 filled to two digits, for example M02, and its id-less second
			// child gets M0201.
			if (!StringUtil.hasLength(id)) id = parentKey + StringUtil.fillZero(String.valueOf(index), 2);
			index++;

			MenuItem menu = new MenuItem(id, getText(ref, "url"));
			menu.setName(ref.getString("name"));
			menu.setDeviceRegx(ref.getString("deviceRegx"));
			menu.setAuthorizer(ref.getString("authorizer"));
			if (menu.getAuthorizer() == null && authorizerPropagation && parent != null)
			{
				// The parent's authorizer may itself have been inherited, so one value flows down
				// through several levels.
				menu.setAuthorizer(parent.getAuthorizer());
			}

			for (String elementName : PARAM_ELEMENTS)
			{
				String text = getText(ref, elementName);
				if (text != null) menu.setParam(elementName, text);
			}

			ref.mark();
			ref.lookup("param");
			while (ref.next())
			{
				String value = ref.getString("value");
				if (value == null) value = ref.getText();
				menu.setParam(ref.getString("name"), value);
			}
			ref.reset();

			String layoutName = getText(ref, "layout");
			if (layoutName != null)
			{
				// An unknown layout name is logged and still set, leaving the menu's layout null.
				Layout layout = (Layout) ((layoutMap != null) ? layoutMap.get(layoutName) : LayoutManager.getInstance().getLayout(layoutName));
				if (layout == null) Logger.warn.println(LOG_ID + "menu[" + id + "] unknown layout:" + layoutName);
				menu.setLayout(layout);
			}

			String commandClass = getText(ref, "command-class");
			if (commandClass != null)
			{
				try
				{
					menu.setCommandClass(Class.forName(commandClass));
				}
				catch (ClassNotFoundException e)
				{
					Logger.err.println(LOG_ID + "menu[" + id + "] command-class not found:" + commandClass);
				}
			}

			String sourceUrl = getText(ref, "publish/source-url");
			if (sourceUrl != null)
			{
				menu.setParam("source-url", sourceUrl);
				menu.setParam("time-gap", getText(ref, "publish/time-gap"));
				menu.setParam("min-page-size", getText(ref, "publish/min-page-size"));
				// A menu counts as published only when publish/source-url exists; time-gap and
				// min-page-size may be null.
				publishMenuList.add(menu);
			}

			// URL, another-url and content-dir keys all share menuMap and are prefixed with
			// contextPath; a later item with the same key replaces the earlier one.
			if (menu.hasUrl()) menuMap.put(contextPath + menu.getUrl(), menu);
			ref.mark();
			ref.lookup("another-url");
			while (ref.next())
			{
				menuMap.put(contextPath + ref.getText().trim(), menu);
			}
			ref.reset();

			String contentDir = menu.getParam("content-dir");
			if (contentDir != null)
			{
				contentDirList.add(contextPath + contentDir);
				menuMap.put(contextPath + contentDir, menu);
			}
			// Items are indexed by id, including generated ids, so duplicate ids keep the last
			// item.
			menuMapForIndex.put(id, menu);

			if (parent == null) menuList.add(menu);
			else parent.addChildMenuItem(menu);

			ref.mark();
			ref.lookup("child/menu");
			// Children pass null for menuList because they attach to their parent, and the item's
			// id becomes the prefix for generated child ids. mark and reset restore the cursor so
			// the sibling loop continues.
			processMenu(ref, menu, null, id, authorizerPropagation);
			ref.reset();
		}
	}

	// 하위 element 의 text (앞뒤 공백 제거), 없으면 null
	private String getText(XMLReferer ref, String xpath)
	{
		String text = ref.find(xpath).getText();
		if (text == null) return null;
		return text.trim();
	}

	private String getConfigHome()
	{
		return CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME");
	}
}
