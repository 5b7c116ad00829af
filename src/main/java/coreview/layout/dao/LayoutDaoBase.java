package coreview.layout.dao;

import fenlevex.log.Logger;

/**
 * 레이아웃 DAO 의 기본 클래스.
 */
public abstract class LayoutDaoBase implements LayoutDao
{
	/**
	 * WebsiteManagementService 가 변경을 감지해 레이아웃을 다시 읽은 뒤 호출한다.
	 */
	public void afterReloadByWebsiteManager()
	{
		Logger.info.println("<v:LayoutDaoBase> layout profile reloaded:" + getSourceInfo());
	}
}
