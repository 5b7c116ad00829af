package coreview.layout.dao;

import java.util.List;
import java.util.Map;

/**
 * 레이아웃 프로파일(레이아웃, 디바이스) 엑세스를 추상화 하기 위한 Interface
 */
public interface LayoutDao
{
	/**
	 * 레이아웃 데이터 저장 장소 식별자 (파일명 또는 SITE_ID)
	 */
	public String getSourceInfo();

	/**
	 * 레이아웃 프로파일의 최종 변경 시간
	 */
	public long getLastModified();

	/**
	 * 레이아웃 프로파일을 읽는다.
	 * @param layoutStore 레이아웃명 별 Layout 을 채운다.
	 * @param deviceList 디바이스 정의(name, domain, reg-exp 맵)를 순서대로 채운다.
	 */
	public void load(Map layoutStore, List deviceList) throws Exception;

	/**
	 * @return 기본 레이아웃명 (layouts@default)
	 */
	public String getDefaultLayoutName();

	/**
	 * @return 기본 디바이스명 (devices@default-device-name)
	 */
	public String getDefaultDeviceName();
}
