package fenlevex.pool.cache;

public interface CacheManager {
	/**
	 * cache manager 기본 설정을 한다.
	 * @param cacheName cacheManager의 이름
	 * @param maxObjectsCount 허용하는 최대 인서트 개수
	 * @param cacheExpireTime 하나의 캐쉬정보가 expired될 때 까지의 시간 (miliseconds)
	 */
	public void setInfo(String cacheName, int maxObjectsCount, long cacheExpireTime);
	
	/**
	 * @param key 추가할 캐쉬객체의 key
	 * @param vo 추가할 객체
	 */
	public void insert(Object key, Object vo);
	
	/**
	 * @param key 불러올 캐쉬객체의 key
	 * @return key에 해당된 객체
	 */
	public Object call(Object key);
	
	/**
	 * @return 현재 캐시내에 있는 객체들의 개수를 리턴
	 */
	public int size();
	
	/**
	 * 현재 캐시에 저장된 모든 데이터를 지운다.
	 */
	public void reset();
	
	/**
	 * @return cacheManager의 이름
	 */
	public String getName();
	
	/**
	 * cacheManager를 생성한다.
	 * @param cacheCategoryName cache manager의 그룹 이름 (하나의 그룹을 이루어야할 캐쉬 매니저들의 그룹 이름)
	 */
	public void createCache(String cacheCategoryName);
}
