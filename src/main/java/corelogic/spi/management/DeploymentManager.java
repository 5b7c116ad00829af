/*
 * Deprecated lookup facade that hands adapter lookups to the AdapterManagementService bean named
 * corelogic.adapterService.
 */
package corelogic.spi.management;

import fenlevex.CoreApplication;

import corelogic.spi.adapter.ResourceAdapter;

@Deprecated
public class DeploymentManager {
	private AdapterManagementService service =
		(AdapterManagementService)CoreApplication.getInstance().getBean("corelogic.adapterService");

	private DeploymentManager() {
	}
	
	/**
	 * Each call builds a new instance, and each instance fetches the bean again.
	 */
	public static DeploymentManager getInstance() {
		return new DeploymentManager();
	}
	
	public ResourceAdapter getResourceAdapter(String name) {
		return service.getResourceAdapter(name);
	}
}
