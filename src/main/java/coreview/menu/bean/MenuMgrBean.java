package coreview.menu.bean;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;

import coreview.menu.dao.MenuDao;
import coreview.menu.dao.XmlMenuDao;
import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 사이트맵 정보를 로딩하고 관리하는 Bean
 * 
 *
 */
public class MenuMgrBean {

	private static final String LOG_ID = "<t:MenuMgrBean> ";

    public static final String KEY = "site_menu";
    
    private Map<String, WebSiteMenu> siteMenuMap = CollectionFactory.getDefaultMap();

    private MenuItem defaultMenu = new MenuItem("default", "");
    private WebSiteMenu siteMenu;

	// 기본 사용자 정의 디비 저장형태를 사용할 수 없을 경우를 위한 xml 방식 default 메뉴 데이터
    @Deprecated
    public static String DEFAULT = "sitemap.xml";
    private String sourceInfo = DEFAULT;

    private MenuDao menuDao;

    private static MenuMgrBean instance;

    public MenuDao getMenuDao() {
		if (menuDao == null) {
			try {
				menuDao = (MenuDao) CoreApplication.getInstance().getBean("coreview.menuDao");
			} catch (Exception ex) {
				menuDao = new XmlMenuDao();
			}
			sourceInfo = menuDao.getSourceInfo();
			DEFAULT = sourceInfo;
		}
		return menuDao;
	}
    
    /**
     * 메뉴정보를 가져오기 위한, Dao 설정
     * @param menuDao
     */
    public void setMenuDao(MenuDao menuDao) {
        this.menuDao = menuDao;
        this.sourceInfo = menuDao.getSourceInfo();
        DEFAULT = sourceInfo;
    }
    
    /**
     * Anchore menu 정보를 로딩 한다.
     */
    public void loadSitemap() {
        siteMenu = getWebSiteMenu(getMenuDao().getSourceInfo(), true);
    }
    
    /**
     * sitemap 재로딩을 수행한다.
     */
    public void reloadSitemap() {
	
    	loadSitemap();
    }

    /**
     * Anchore menu 관리 클래스의 인스턴스 객체를 가져 온다
     * @return
     */
    public static MenuMgrBean getInstance() {
    	return getInstance(false);
    }

    @Deprecated
    public static MenuMgrBean getInstance(HttpServletRequest request) {
		return getInstance(false);
    }
    
    public static MenuMgrBean getInstance(boolean isReload) {
        if (instance == null) {
        	try {
        		instance = (MenuMgrBean) CoreApplication.getInstance().getBean("coreview.menuMgr");
        	} catch( Exception e ) {
        		Logger.warn.println(LOG_ID+"\nDefault setting after bean init failure");
        		instance = new MenuMgrBean();
        	}
    	
            instance.loadSitemap();

            return instance;
        }

        if(isReload) instance.loadSitemap();
        return instance;
    }

	public static void clear() {
		instance = null;
	}

	/**
	 * URL 로 메뉴를 조회 한다.
	 * @return MenuItem
	 */
    public MenuItem getMenuItem(String url) {
    
    	return getMenuItem(sourceInfo, url);
    }

	/**
	 * Site map id 로 메뉴를 조회 한다.
	 * @param id
	 * @return
	 */
	public MenuItem getMenuItemById(String id) {
		
		WebSiteMenu siteMenu = siteMenuMap.get(sourceInfo);
		return siteMenu.getMenuById(id);
	}	

    /**
     * 지정한 사이트맵에서 URL 로 메뉴를 조회 한다.
     * @return MenuItem
     */
    MenuItem getMenuItem(String srcName, String url) {
        WebSiteMenu siteMenu = siteMenuMap.get(srcName);
        
        return siteMenu.getMenu(url);
    }

    /**
     * 사이트맵 정보를 가져오며, 필요시는 다시 리로딩을 수행할 수도 있다.
     * @param srcName 사이트맵 저장장소 설정 변수
     * @param isReload 리로딩 여부
     * @return
     */
    public WebSiteMenu getWebSiteMenu(String srcName, boolean isReload) {

    	String documentRoot = CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT");
        String contextPath = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");

        WebSiteMenu siteMenu = siteMenuMap.get(srcName);

        if (siteMenu == null || isReload) {
            Logger.debug.println(LOG_ID+"setup documentRoot:" + documentRoot + " contextPath:" + contextPath + " isReload:" + isReload);
        	
        	MenuDao dao = getMenuDao();

        	Logger.info.println(LOG_ID+"Menu DAO class : "+dao.getClass().getName());
        	
        	dao.setSourceInfo(srcName);
        	dao.setContextPath(contextPath);
        	
        	siteMenu = dao.getWebSiteMenu();
        	
            siteMenuMap.put(srcName, siteMenu);
            siteMenu.setPublishMenuItemList(dao.getPublishMenuList());
        }
        
        return siteMenu;
    }

    /**
     * 기본 사이트맵 정보를 가져온다.
     * @return 사이트맵 엔티티
     */
    public WebSiteMenu getWebSiteMenu() {
        
        return siteMenu;
    }

    /**
     * 모든 메뉴 정보를 가져 온다.
     * @return 메뉴 목록
     */
    public List getAllMenuList() {
        return siteMenu.getMenuList();
    }

}
