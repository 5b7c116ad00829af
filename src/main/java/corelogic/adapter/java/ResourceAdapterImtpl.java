/*
 * Registers the adapter under the name "java"; start and stop only write a log line and hold no
 * resources.
 */
package corelogic.adapter.java;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

public class ResourceAdapterImtpl extends AbstractResourceAdapter 
	implements ResourceAdapter{

	public ResourceAdapterImtpl(){
		name = "java";
	}
	public void start() 
	{
		Logger.info.println("<l:adapter> Java adapter start");
	}

	public void stop() 
	{
		Logger.info.println("<l:adapter> Java adapter stop");		
	}
}
