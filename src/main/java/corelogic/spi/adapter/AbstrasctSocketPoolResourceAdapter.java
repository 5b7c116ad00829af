/*
 * Resource adapter that adds a server URL string, stored exactly as given without parsing, to the
 * inherited name, class names and factories.
 */
package corelogic.spi.adapter;

public class AbstrasctSocketPoolResourceAdapter extends AbstractResourceAdapter {

	private String serverUrls;
	
	public AbstrasctSocketPoolResourceAdapter() {
		
	}
	
	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	public String getServerUrls() {
		return serverUrls;
	}

	public void setServerUrls(String serverUrls) {
		this.serverUrls = serverUrls;
	}

}
