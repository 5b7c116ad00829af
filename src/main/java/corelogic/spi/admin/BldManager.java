package corelogic.spi.admin;

import fenlevex.data.DataSet;

/**
 * <pre>
 * 클래스 명  : BldManager
 * Description : 비즈니스로직 문서(BLD) 정보의 리프레시 및 검색을 위한 인터페이스
 * </pre>
 */
public interface BldManager {
	
	/**
	 * <pre>
	 * 설명     : 단일 비즈니스로직 문서에 대한 DB 리프레시를 수행한다.
	 * </pre>
	 * @param bldId
	 * @return boolean
	 */
    public boolean refresh(String bldId);
    
	/**
	 * <pre>
	 * 설명     : BLD root 디렉토리 아래의 모든 BLD 문서에 대한 리프레시를 수행한다.
	 * </pre>
	 * @return boolean
	 */    
    public boolean refreshAll();    
	
	/**
	 * <pre>
	 * 설명     : BLD 정보에 대한 검색을 처리한다.
	 * </pre>
	 * @return DataSet
	 */
    public DataSet search(DataSet queryDs);
}
