/*
 * Keeps a name-keyed registry of resource adapters and drives their lifecycle as a service.
 * Adapters are added with regist; start then initializes the shared BLContextFactory with this
 * service and starts each registered adapter, while stop stops them, empties the registry and
 * closes the factory. Lookups by name throw a RuntimeException when nothing is registered under
 * that name.
 */
package corelogic.spi.management;

import fenlevex.data.cci.ConnectionFactory;
import fenlevex.log.Logger;
import fenlevex.service.AbstractService;
import fenlevex.service.BusinessLogicService;
import fenlevex.util.CollectionFactory;

import corelogic.spi.adapter.ResourceAdapter;

import java.util.Collection;
import java.util.Map;

public class AdapterManagementService extends AbstractService implements BusinessLogicService {
	/**
	 * Keyed by each adapter's getName value, so only one adapter can be held per name.
	 */
	private Map<String, ResourceAdapter> adapterMap =CollectionFactory.getDefaultMap();
	
	@Override
	public String getName() {
		return "businessLogicService";
	}
	
	public void regist(ResourceAdapter adapter) {
		// A second adapter with a name already in use is refused rather than replacing the first
		// one.
		if(adapterMap.get(adapter.getName()) != null) {
			throw new RuntimeException(adapter.getName() +" adapter is exist already");
		}
		
		adapterMap.put(adapter.getName(), adapter);
		Logger.info.println("<l:AdapterManagementService> REGISTRATION : " +adapter.getName());
	}

	public ResourceAdapter getResourceAdapter(String name) {
		ResourceAdapter adapter =adapterMap.get(name);
		if(adapter==null)
			throw new RuntimeException(name +" adapter is not exist");
		return adapter;
	}

	public ConnectionFactory getConnectionFactory(String name) {
		ResourceAdapter adapter =adapterMap.get(name);
		if(adapter==null)
			throw new RuntimeException(name +" adapter is not exist");
		return adapter.getConnectionFactory();
	}	
	
	public ResourceAdapter[] getResourceAdapterArray() {
		Collection<ResourceAdapter> rac =adapterMap.values();
		return rac.toArray(new ResourceAdapter[rac.size()]);		
	}
	
	@Override
	public void start() throws Exception {
		// starting
		status =AbstractService.STARTING;
		BLContextFactory mgr =BLContextFactory.getInstance();
		// The context factory is initialized before any adapter starts, and it receives this
		// service.
		mgr.initialize(this);
		
		Collection<ResourceAdapter> c =adapterMap.values();
		ResourceAdapter[] adapters =c.toArray(new ResourceAdapter[c.size()]);
		
		Logger.info.println("<l:AdapterManagementService> regist adapter count " +adapters.length);
		for(ResourceAdapter adapter: adapters) {
			Logger.info.println("<l:AdapterManagementService> START : " +adapter.getName());
			try {
				adapter.start();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// started
		status =AbstractService.RUNNING;
	}

	@Override
	public void stop() throws Exception {
		// shutting down
		status =AbstractService.STOPPING;
		
		Collection<ResourceAdapter> c =adapterMap.values();
		ResourceAdapter[] adapters =c.toArray(new ResourceAdapter[c.size()]);
		
		for(ResourceAdapter adapter: adapters) {
			try {
				adapter.stop();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Cleared only after every adapter has been stopped, so a later start finds no adapters
		// until they are registered again.
		adapterMap.clear();
		BLContextFactory.getInstance().close();
		// shut down
		status =AbstractService.STOPPED;
	}
}
