package coreview.menu.dao;

import coreview.menu.entity.WebSiteMenu;

import java.util.List;

/**
 * 사이트 메뉴정보 엑세스를 추상화 하기 위한 Interface
 * 
 *
 */
public interface MenuDao {

	/**
	 * 메뉴 데이터 저장 장소 식별자 설정
	 * @param name
	 */
	public void setSourceInfo(String name);
	
	/**
	 * 메뉴 데이터 저장 장소 식별자 조회
	 * @return
	 */
	public String getSourceInfo();

	/**
	 * 모든 메뉴 정보를 가져 온다
	 * @return
	 */
	public WebSiteMenu getWebSiteMenu();
	
	/**
	 * 호출권한에 따라 호출가능한 메뉴 Array List를 가져 온다
	 * @return
	 */
	public List getPublishMenuList();
	
	/**
	 * 경로설정
	 * @param value
	 */
	public void setContextPath( String value );
	
	/**
	 * 지정한 메뉴정보의 최종 업데이트 시간을 조회한다.
	 * @return
	 */
	public long getLastModified();

}
