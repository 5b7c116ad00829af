/*
 * Holds one HashMap per thread in a static ThreadLocal, created on each thread's first get.
 */
package fenlevex.service.session;

import java.util.HashMap;
import java.util.Map;

public class ThreadSessionMap {

	private static ThreadLocal threadLocal = new ThreadLocal() { // thread
																	// local
																	// static
																	// variable
		// override
		protected synchronized Object initialValue() {
			return new HashMap();
		}
	};

	public Map getMap() {
		return (Map) threadLocal.get();
	}
}
