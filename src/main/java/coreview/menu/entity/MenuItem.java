package coreview.menu.entity;

import fenlevex.CoreApplication;
import fenlevex.security.WebAuthorizer;
import fenlevex.util.CollectionFactory;

import coreview.layout.entity.Layout;

import java.util.List;
import java.util.Map;

/**
 * 사이트맵의 메뉴 하나(topmenu, child/menu).
 */
public class MenuItem
{
	private String indexKey;
	private String name;
	private String url;
	private String deviceRegx;
	private String authorizer;
	private Layout layout;
	private Class commandClass;
	private MenuItem parent;
	private List<MenuItem> childMenuItems = CollectionFactory.getDefaultList();
	private Map<String, String> params = CollectionFactory.getDefaultMap();

	/**
	 * @param indexKey 메뉴 id
	 * @param url 메뉴 url (context path 제외)
	 */
	public MenuItem(String indexKey, String url)
	{
		this.indexKey = indexKey;
		this.url = url;
	}

	public String getIndexKey()
	{
		return indexKey;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean hasUrl()
	{
		return url != null && url.length() > 0;
	}

	public void setDeviceRegx(String deviceRegx)
	{
		this.deviceRegx = deviceRegx;
	}

	/**
	 * @param authorizer WebAuthorizer 빈 id
	 */
	public void setAuthorizer(String authorizer)
	{
		this.authorizer = authorizer;
	}

	public String getAuthorizer()
	{
		return authorizer;
	}

	/**
	 * @return 메뉴의 WebAuthorizer 빈, 지정이 없으면 null
	 */
	public WebAuthorizer getWebAuthorizer()
	{
		if (authorizer == null) return null;
		return (WebAuthorizer) CoreApplication.getInstance().getBean(authorizer);
	}

	public Layout getLayout()
	{
		return layout;
	}

	public void setLayout(Layout layout)
	{
		this.layout = layout;
	}

	public Class getCommandClass()
	{
		return commandClass;
	}

	public void setCommandClass(Class commandClass)
	{
		this.commandClass = commandClass;
	}

	public MenuItem getParent()
	{
		return parent;
	}

	/**
	 * @return 최상위 메뉴는 0
	 */
	public int getDepth()
	{
		if (parent == null) return 0;
		return parent.getDepth() + 1;
	}

	public List<MenuItem> getChildMenuItems()
	{
		return childMenuItems;
	}

	public void addChildMenuItem(MenuItem child)
	{
		child.parent = this;
		childMenuItems.add(child);
	}

	public void setParam(String key, String value)
	{
		params.put(key, value);
	}

	public String getParam(String key)
	{
		return params.get(key);
	}

	/**
	 * 이 메뉴에 없으면 상위 메뉴에서 찾는다.
	 */
	public String getParentParam(String key)
	{
		String val = getParam(key);
		if (val == null && parent != null) return parent.getParentParam(key);
		return val;
	}

	/**
	 * @return menu 가 이 메뉴 자신이거나 하위 메뉴이면 true
	 */
	public boolean isOffspring(MenuItem menu)
	{
		for (MenuItem m = menu; m != null; m = m.parent)
		{
			if (m == this) return true;
		}
		return false;
	}

	/**
	 * @return deviceRegx 가 없거나 디바이스명이 일치하면 true
	 */
	public boolean checkDevice(String deviceName)
	{
		if (deviceRegx == null) return true;
		return deviceName != null && deviceName.matches(deviceRegx);
	}

	/**
	 * @return visual 이 false 가 아니면 true
	 */
	public boolean isVisiable()
	{
		return !"false".equals(getParam("visual"));
	}

	public String toString()
	{
		return "id=" + indexKey + ", name=" + name + ", url=" + url + ", depth=" + getDepth();
	}
}
