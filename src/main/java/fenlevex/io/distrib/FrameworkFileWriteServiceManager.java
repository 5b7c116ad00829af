/*
 * Holds one process-wide file write service, created on the first getInstance call under the class
 * lock. The service is the bean named fenlevex.frameworkFileWriteService; if that lookup or the
 * cast throws, the plain local writer is used instead.
 */
package fenlevex.io.distrib;

import fenlevex.CoreApplication;

public class FrameworkFileWriteServiceManager {

	private static FrameworkFileWriteServiceManager instance;
	private FrameworkFileWriteService frameworkFileWriteService;

	private FrameworkFileWriteServiceManager() {

		try {
			frameworkFileWriteService = (FrameworkFileWriteService) CoreApplication.getInstance().getBean("fenlevex.frameworkFileWriteService");
		} catch (Exception e) {
			frameworkFileWriteService = new DefaultFrameworkFileWriteService();
		}
	}

	public synchronized static FrameworkFileWriteServiceManager getInstance() {
		if (instance == null) {
			instance = new FrameworkFileWriteServiceManager();
		}
		return instance;
	}

	public FrameworkFileWriteService getFrameworkFileWriteService() {
		return frameworkFileWriteService;
	}
}
