/*
 * Gives code a per-thread attribute store. getInstance returns a new object on each call, but
 * every instance reads and writes the calling thread's single map from ThreadSessionMap. A value
 * set through one instance is therefore visible to other instances on the same thread, and to none
 * on other threads.
 */
package fenlevex.service.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThreadSession {

	public static final String ID_USER_LOG = "ID:ul";
	public static final String ID_JDBC_TRANSACTION = "ID:jdbcTxManager";
	public static final String ID_TRANSACTION_MODE = "ID:TransactionMode";
	public static final String ID_LOGGLING = "ID:logging";
	public static final String ID_CLIENT_IP = "ID:clientIp";
	public static final String ID_REQUEST = "ID:request";
	public static final String ID_SESSION = "ID:session";

	private Long threadId;
	private Map attributeMap;

	public static ThreadSession getInstance() {
		return new ThreadSession();
	}

	private ThreadSession() {
		// The id and the map both belong to the constructing thread, so an instance handed to
		// another thread still uses the first thread's map.
		threadId = Thread.currentThread().getId();
		ThreadSessionMap tsMap = new ThreadSessionMap();
		attributeMap = tsMap.getMap();
	}

	public Object getIdObject() {
		return threadId;
	}

	public void setAttribute(Object key, Object value) {
		attributeMap.put(key, value);
	}

	/**
	 * Collects values under key in a List created on first use. A key that already holds a
	 * non-List value fails with ClassCastException.
	 */
	public void addAttribute(Object key, Object value) {
		List list = (List) attributeMap.get(key);
		if (list == null) {
			list = new ArrayList();
			attributeMap.put(key, list);
		}
		list.add(value);
	}

	public Object getAttribute(Object key) {
		return attributeMap.get(key);
	}

	public Object removeAttribute(Object key) {
		return attributeMap.remove(key);
	}

	/**
	 * Empties the map for every instance on this thread.
	 */
	public void clear() {
		attributeMap.clear();
	}
}
