package coreview.menu.entity;

import fenlevex.util.CollectionFactory;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 사이트맵 전체. url, content-dir, id 로 메뉴를 찾는다.
 */
public class WebSiteMenu
{
	private String siteName;
	private List menuList;
	private Map menuMap;
	private Map menuMapForIndex;
	private List contentDirList;
	private List publishMenuItemList;
	private Map<String, String> params = CollectionFactory.getDefaultMap();

	// 사이트맵에 없는 페이지
	private MenuItem noMenu = new MenuItem("", null);

	/**
	 * @param menuList 최상위 메뉴 목록
	 * @param menuMap url(context path 포함) 과 content-dir 별 메뉴
	 * @param menuMapForIndex id 별 메뉴
	 * @param contentDirList content-dir(context path 포함) 목록
	 */
	public WebSiteMenu(String siteName, List menuList, Map menuMap, Map menuMapForIndex, List contentDirList)
	{
		this.siteName = siteName;
		this.menuList = menuList;
		this.menuMap = menuMap;
		this.menuMapForIndex = menuMapForIndex;
		this.contentDirList = contentDirList;
	}

	public String getSiteName()
	{
		return siteName;
	}

	public void setParam(String key, String value)
	{
		params.put(key, value);
	}

	public String getParam(String key)
	{
		return params.get(key);
	}

	public void setPublishMenuItemList(List publishMenuItemList)
	{
		this.publishMenuItemList = publishMenuItemList;
	}

	public MenuItem getMenuById(String id)
	{
		if (id == null) return null;
		return (MenuItem) menuMapForIndex.get(id);
	}

	public MenuItem getMenu(String url)
	{
		return (MenuItem) menuMap.get(url);
	}

	/**
	 * 요청 URI 로 메뉴를 찾는다. 없으면 url 이 없는 메뉴를 돌려준다.
	 * @param contextPathSkip 컨테이너의 context path 를 떼고 찾는다.
	 */
	public MenuItem getMenu(HttpServletRequest req, boolean contextPathSkip)
	{
		String uri = req.getRequestURI();
		if (contextPathSkip) uri = uri.substring(req.getContextPath().length());

		String query = req.getQueryString();
		return getMenu(req, uri, (query == null) ? uri : uri + "?" + query);
	}

	/**
	 * url(쿼리 포함), uri, content-dir 순으로 메뉴를 찾는다. 없으면 url 이 없는 메뉴를 돌려준다.
	 */
	public MenuItem getMenu(HttpServletRequest req, String uri, String url)
	{
		MenuItem menu = (MenuItem) menuMap.get(url);
		if (menu == null) menu = (MenuItem) menuMap.get(uri);
		for (int i = 0; menu == null && i < contentDirList.size(); i++)
		{
			String dir = (String) contentDirList.get(i);
			if (uri.startsWith(dir)) menu = (MenuItem) menuMap.get(dir);
		}

		if (menu == null) return noMenu;
		return menu;
	}

	public List getMenuList()
	{
		return menuList;
	}

	/**
	 * @param depth 0 이면 최상위 메뉴, n 이면 page 메뉴의 depth n-1 상위 메뉴의 하위 메뉴
	 * @param page 현재 페이지 메뉴
	 */
	public List getMenuList(int depth, MenuItem page)
	{
		if (depth == 0) return menuList;

		MenuItem menu = page;
		while (menu != null && menu.getDepth() > depth - 1)
		{
			menu = menu.getParent();
		}
		if (menu == null || menu.getDepth() != depth - 1) return CollectionFactory.getDefaultList();

		return menu.getChildMenuItems();
	}

	/**
	 * auth(콤마 구분 역할명)가 없거나 role 을 포함하는 메뉴만 돌려준다.
	 */
	public List getMenuList(int depth, MenuItem page, String role)
	{
		List result = CollectionFactory.getDefaultList();
		List list = getMenuList(depth, page);
		for (int i = 0; i < list.size(); i++)
		{
			MenuItem menu = (MenuItem) list.get(i);
			String auth = menu.getParam("auth");
			if (auth == null || ("," + auth + ",").indexOf("," + role + ",") >= 0) result.add(menu);
		}
		return result;
	}
}
