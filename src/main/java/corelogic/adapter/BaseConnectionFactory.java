/*
 * Chooses between a LocalConnection and an HttpObjectConnection for each request. The server URL
 * set on the factory is used as a fallback. A URL in the ConnectionSpec overrides the factory URL.
 */
package corelogic.adapter;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.log.Logger;

/**
 * 连接工厂的实现。可以local BLD 和 Remote BLD两种方式， 由bldServerUrl和ConnectionSpec参数同时决定
 *
 */
public class BaseConnectionFactory implements ConnectionFactory {
	private static final String LOG_ID = "<l:BaseConnectionFactory> ";
	/**
	 * Stays null unless setBldServerUrl gets a non-blank value; while null, connections are local
	 * unless the spec names a server.
	 */
	private String bldServerUrl = null;
	private static final long serialVersionUID = 1L;

	public BaseConnectionFactory(){
    
	}
	
	public void setBldServerUrl(String bldServerUrl){
		// Null or all-whitespace values are ignored, so once a URL is set it cannot be cleared
		// again through this method.
		if(bldServerUrl != null && bldServerUrl.trim().length()>0){
			this.bldServerUrl = bldServerUrl;
			Logger.info.println(LOG_ID +"Execute Local BLD Server:" + this.bldServerUrl);
		}
	}
	
	
	public Connection getConnection()throws ResourceException{		
		// With no factory URL the connection is local; otherwise every connection goes over HTTP
		// to that URL.
		if(bldServerUrl == null)		
		    return new LocalConnection();
		else
			return new HttpObjectConnection(bldServerUrl);		
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.data.cci.ConnectionFactory#getConnection(fenlevex.data.cci.ConnectionSpec)
	 */
	public Connection getConnection(ConnectionSpec spec)throws ResourceException{		
		// Order of choice: spec URL present gives HTTP with the spec; otherwise no factory URL
		// gives local with the spec; otherwise HTTP to the factory URL, without the spec.
		String url = spec.getProperty("corelogic.server.url");
		if(url != null)
			return new HttpObjectConnection(spec);
		else  if(bldServerUrl == null)
			return new LocalConnection(spec);	
		else
			return new HttpObjectConnection(bldServerUrl);
	}

	
}
