/*
 * Invokes one method by name on a fixed target with fixed arguments through ReflectUtil, either at
 * once or by queuing itself in the application's selector pool, whose call to runSelectJob
 * performs the same invocation. Invocation errors are logged, not rethrown.
 */
package corelogic.schedule;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.util.ReflectUtil;

public class ScheduleJobRunner implements Selector {
	private Object instance;
	private String methodName;
	private final Object[] params;

	public ScheduleJobRunner(Object instance, String methodName, Object[] params) {
		this.instance = instance;
		this.methodName = methodName;
		// The arguments are copied, so later changes to the caller's array don't reach the job; a
		// null array throws NullPointerException.
		this.params = new Object[params.length];
		System.arraycopy(params, 0, this.params, 0, params.length);
	}

	public void invoke(boolean isAsync) {
		if (isAsync) {
			CoreApplication.getInstance().getSelectorPool().addSelector(this);
		} else {
			executeJob();
		}
	}

	private void executeJob() {
		try {
			ReflectUtil.invoke(instance, methodName, params);
		} catch (Exception e) {
			Logger.err.println("method invoke error"
					+ instance.getClass().getName(), e);
		}
	}

	public long runSelectJob() throws InterruptedException {
		executeJob();
		return -1;
	}
}
