package coreview.menu.dao;

import fenlevex.log.Logger;

/**
 * 메뉴 DAO 의 기본 클래스.
 */
public abstract class MenuDaoBase implements MenuDao
{
	/**
	 * WebsiteManagementService 가 변경을 감지해 사이트맵을 다시 읽은 뒤 호출한다.
	 */
	public void afterReloadByWebsiteManager()
	{
		Logger.info.println("<v:MenuDaoBase> sitemap reloaded:" + getSourceInfo());
	}
}
