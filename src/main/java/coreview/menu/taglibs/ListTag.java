/*
 * Renders its body once per visible menu item and exposes itself in page scope as "coreview.list",
 * so that EL and the nested conditional tags can read the current item. doStartTag takes the item
 * list from the site menu at the configured depth or, when nested inside a shallower ListTag, from
 * the children of that ancestor's current item. doAfterBody then advances seq to the next item
 * that is visible on the current device. All iterations append to one buffered body, which
 * doEndTag writes out once.
 */
package coreview.menu.taglibs;

import fenlevex.security.WebAuthorizer;

import coreview.layout.LayoutManager;
import coreview.menu.MenuContext;
import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ListTag extends BodyTagSupport implements MenuContext
{
	private static final long serialVersionUID = 1273581952637503306L;

	// configur parameter
	private boolean hasContent = false;
	/**
	 * Nesting level; this tag walks its ancestor's children only when this value exceeds the
	 * ancestor's depth.
	 */
	private int depth = 0;
	/**
	 * Index into menuList of the current item held in selMenu.
	 */
	private int seq = 0;
	private String userRoleName;

	// run time
	private transient BodyContent innerBodyContent;

	private WebSiteMenu siteMenu;
	private MenuItem pageMenu;
	private MenuItem selMenu;
	private List menuList;
	private transient HttpServletRequest httpRequest;

	public ListTag()
	{
	}

	public void setDepth(int depth)
	{
		this.depth = depth;
	}

	public int getDepth()
	{
		return depth;
	}

	public String getUserRoleName()
	{
		return userRoleName;
	}

	public void setUserRoleName(String roleName)
	{
		userRoleName = roleName;
	}

	public boolean isSelected()
	{
		if(selMenu == null)
		{
			return false;
		}

		return selMenu.isOffspring(pageMenu);
	}

	public boolean hasChild()
	{
		try
		{
			if(selMenu.getChildMenuItems().size() <= 0)
			{
				return false;
			}

			return true;
		}
		catch(NullPointerException npe)
		{
			return false;
		}
	}

	public boolean isFirst()
	{
		if(seq == 0) return true;
		return false;
	}

	public boolean isLast()
	{
		if(selMenu == null)
		{
			return true;
		}

		try
		{
			// Past the end of the list, get throws and the catch answers true; with three items
			// and seq 2, get(3) fails.
			return (menuList.get(seq + 1) == null);
		}
		catch(Exception e)
		{
			return true;
		}
	}

	public boolean isAccessible() throws IOException, SecurityException
	{
		httpRequest = (HttpServletRequest)pageContext.getRequest();
		WebAuthorizer webAuth = selMenu.getWebAuthorizer();
		if(webAuth != null)
		{
			// The attribute is present only while authorize runs for this menu item.
			httpRequest.setAttribute("CALLER_CLASS_NAME","ListTag");
			boolean authOk = webAuth.authorize(httpRequest,(HttpServletResponse)pageContext.getResponse(),selMenu);
			httpRequest.removeAttribute("CALLER_CLASS_NAME");
			return authOk;
		}
		return true;
	}

	public MenuItem getMenuItem()
	{
		return selMenu;
	}

	@Override
	public void setBodyContent(BodyContent bodyContent)
	{
		this.innerBodyContent = bodyContent;
	}

	@Override
	public void setPageContext(PageContext pageContext) {
		// Clears the iteration state before the container reuses this instance on a page.
		initValue();
		super.setPageContext(pageContext);
	}


	@Override
	public int doStartTag() throws JspException
	{
		hasContent = false;
		pageContext.setAttribute("coreview.list", this);	// ${pageScope['coreview.list'].menuItem.name}

		String deviceName = (String)pageContext.getAttribute("coreview.device.name");

		try
		{
			if(deviceName == null)
			{
				// The device name is computed once per page and cached in page scope for every
				// ListTag on it.
				deviceName = LayoutManager.getInstance().getDeviceName((HttpServletRequest)pageContext.getRequest());
				pageContext.setAttribute("coreview.device.name", deviceName);
			}

			siteMenu = (WebSiteMenu)pageContext.findAttribute("coreview.site");
			pageMenu = (MenuItem)pageContext.findAttribute("coreview.menu");

			ListTag listTag = (ListTag)findAncestorWithClass(this, ListTag.class);
			if( (listTag != null) && (listTag.getDepth() < getDepth()) )
			{
				// 상위 폼 메뉴를 분석 menuItem-> getChildMenuItems 처리
				menuList = listTag.getMenuItem().getChildMenuItems();
				if(menuList == null)
				{
					return SKIP_BODY;
				}
				selMenu = (MenuItem)menuList.get(seq);
				// Skips items that are hidden or not meant for this device; if the list runs out,
				// get throws and the catch below ends with SKIP_BODY.
				while((selMenu.isVisiable() && selMenu.checkDevice(deviceName)) == false)
				{
					seq++;
					selMenu = (MenuItem)menuList.get(seq);
				}
				return EVAL_BODY_BUFFERED;
			}
			else if(depth >= 0)
			{
				// Root 에서 시작하는 SiteMenuDom 처리
				// 권한레벨에 따라서 사용자에게 해당 되는 메뉴만 가져온다.
				if(userRoleName == null)
				{
					menuList = siteMenu.getMenuList(depth,pageMenu);
				}
				else
				{
					menuList = siteMenu.getMenuList(depth,pageMenu,userRoleName);
				}
				// An empty or null list also lands in the catch below, so the tag renders nothing.
				selMenu = (MenuItem)menuList.get(seq);
				while((selMenu.isVisiable() && selMenu.checkDevice(deviceName)) == false)
				{
					seq++;
					selMenu = (MenuItem)menuList.get(seq);
				}
				return EVAL_BODY_BUFFERED;
			}
		}
		catch(Exception e)
		{
			// no operation
		}

		selMenu = null;
		return SKIP_BODY;				
	}

	public int doAfterBody() throws JspException
	{
		seq++;
		hasContent = true;
		// Republished because a nested ListTag in the body replaced the "coreview.list" attribute
		// with itself.
		pageContext.setAttribute("coreview.list", this);
		String deviceName = (String)pageContext.getAttribute("coreview.device.name");
		try
		{
			while(true)
			{
				// Example: for items A, hidden B and C, the body runs for seq 0 and seq 2; seq 3
				// throws, which ends the loop and resets the state.
				selMenu = (MenuItem)menuList.get(seq);
				if(selMenu.isVisiable() && selMenu.checkDevice(deviceName))
				{
					return EVAL_BODY_BUFFERED;
				}
				seq++;
			}
		}
		catch(IndexOutOfBoundsException ioe)
		{
			// 배열을 끝을 읽으면 초기화를 수행한다.
			initValue();
		}
		catch(Exception e)
		{
			// no operation
		}
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException
	{
		try
		{
			// hasContent is true only if the body ran at least once; every iteration appended to
			// the same buffer, so it is written once here.
			if(hasContent)
			{
				if(innerBodyContent != null)
				{
					innerBodyContent.writeOut(innerBodyContent.getEnclosingWriter());
				}
			}
		}
		catch(IOException e)
		{
			throw new JspException("Error: " + e.getMessage());
		}

	    return EVAL_PAGE;
	}

	@Override
	public void release()
	{
		super.release();
	}

	private void initValue()
	{
		seq = 0;
		pageMenu = null;
		selMenu = null;
	}
}
