package fenlevex.pool.cache;

import java.io.Serializable;

public class CacheObject implements Serializable{
	private static final long serialVersionUID = -918692465064437835L;
	
	private long createTime;
	private Object storeObj;
	private long expireTime;
	private int hitCount = 0;
	
	public CacheObject(Object obj, long expire_timeGap){
		storeObj = obj;
		createTime = System.currentTimeMillis();
		expireTime = createTime + expire_timeGap;
	}
	
	/**
	 * 현재 캐쉬객체가 expire된 객체이면 true를 return.
	 */
	public boolean isExpired(){
		if(createTime < expireTime && expireTime < System.currentTimeMillis()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 실제 캐쉬된 객체를 return.
	 */
	public Object getObject(){
		hitCount++;
		return storeObj;
	}
	
	/**
	 * 해당 캐쉬된 객체가 불러진 total count.
	 */
	public int getHitCount(){
		return hitCount;
	}
}
