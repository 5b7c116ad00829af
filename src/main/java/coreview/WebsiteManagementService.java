/*
 * Manages the layout and sitemap singletons as a service and, when autoreload is on, watches their
 * source timestamps through the selector pool. start() builds both managers, marks the service
 * RUNNING, records baseline modification times and registers this object as a selector. Each
 * runSelectJob call reloads the layout or the sitemap when its timestamp has grown and returns the
 * delay in milliseconds before the next check. stop() clears both managers, and after that
 * runSelectJob returns -1.
 */
package coreview;

import fenlevex.CoreApplication;
import fenlevex.pool.Selector;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;
import fenlevex.service.plugin.PluginManager;

import coreview.layout.LayoutManager;
import coreview.layout.dao.LayoutDaoBase;
import coreview.menu.bean.MenuMgrBean;
import coreview.menu.dao.MenuDaoBase;

import java.net.URL;

public class WebsiteManagementService extends AbstractService implements Selector, CoreService {

	private boolean autoreload = true;
	private long lastSitemapChanged = -1;
	private long lastLayoutChanged = -1;
	/**
	 * Seconds between checks, so the default of 5 gives a 5000 ms delay.
	 */
	private long reloadCheckTimeSec = 5;  
	
	public void setReloadCheckTimeSec(long reloadCheckTimeSec) {
		// Values of 1 or less are ignored and the previous interval is kept.
		if( reloadCheckTimeSec > 1) 
			this.reloadCheckTimeSec = reloadCheckTimeSec;
	}

	public void setAutoreload(boolean autoreload) {
		this.autoreload = autoreload;
	}

	public void setLastSitemapChanged(long lastSitemapChanged) {
		this.lastSitemapChanged = lastSitemapChanged;
	}
	
	public void setLastLayoutChanged(long lastLayoutChanged) {
		this.lastLayoutChanged = lastLayoutChanged;
	}	
	
	
	@Override
	public void start() throws Exception { 
		status = AbstractService.STARTING;
		LayoutManager.getInstance(false);
		MenuMgrBean.getInstance(false);
		status = AbstractService.RUNNING;
		
		if(autoreload) {
			// The sitemap baseline is the menu DAO's time plus the latest modified time of every
			// plugin sitemap.xml that exists, which is the same sum runSelectJob computes.
			setLastSitemapChanged(MenuMgrBean.getInstance(false).getMenuDao().getLastModified());
			
			String[] packageNames = PluginManager.getPluginPackageNameArray();
			
			for(String packageName : packageNames) {
				URL u = PluginManager.getResource("/" + packageName + "/resource/sitemap.xml");
				if( u != null ) {
					setLastSitemapChanged(lastSitemapChanged + PluginManager.getLatestModifiedTime(u));
				}
			}
			setLastLayoutChanged(LayoutManager.getInstance().getLayoutDao().getLastModified());
			
			CoreApplication.getInstance().getSelectorPool().addSelector(this); 
		}
	}
	
	@Override
	public void stop()  throws Exception {
		status = AbstractService.STOPPING;
		LayoutManager.clear();
		MenuMgrBean.clear();
		status = AbstractService.STOPPED;
	}

	public long runSelectJob() throws InterruptedException {
	
		if( status != AbstractService.RUNNING )
			return -1;
		
		boolean isLayoutChanged = false;
		LayoutManager layoutMgr = LayoutManager.getInstance();
		long checkTime = layoutMgr.getLayoutDao().getLastModified();
	
		if( lastLayoutChanged < checkTime ) {
			try {
			
				layoutMgr.reload();
				// The stored time is updated only after reload succeeds, so a failed reload is
				// tried again on the next check.
				setLastLayoutChanged(checkTime);
				isLayoutChanged = true;
				
				LayoutDaoBase layoutDao = (LayoutDaoBase)layoutMgr.getLayoutDao();
				layoutDao.afterReloadByWebsiteManager();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		MenuMgrBean menuMgr = MenuMgrBean.getInstance(); 
		
		checkTime = menuMgr.getMenuDao().getLastModified();
		String[] packageNames = PluginManager.getPluginPackageNameArray();
			
		for(String packageName : packageNames) {
			URL u = PluginManager.getResource("/" + packageName + "/resource/sitemap.xml");
			if( u != null ) {
				// Summing the times means a newer file anywhere raises the total. For example, a
				// menu time of 1000 and one plugin time of 2000 give 3000, and if the plugin file
				// becomes 2500 the total becomes 3500.
				checkTime += PluginManager.getLatestModifiedTime(u);
			}
		}
		
		// A layout reload forces a sitemap reload even when no sitemap time has changed.
		if( isLayoutChanged || lastSitemapChanged < checkTime ) {
						
			try {
				menuMgr.reloadSitemap();
				setLastSitemapChanged(checkTime);
			
				MenuDaoBase menuDao = (MenuDaoBase)menuMgr.getMenuDao();
				menuDao.afterReloadByWebsiteManager();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Converts the interval in seconds to the millisecond delay the selector waits.
		return 1000 * reloadCheckTimeSec;
	}
}
