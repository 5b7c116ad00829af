/*
 * Connection to a remote server that only holds the server URL and an optional ConnectionSpec. Its
 * transaction and close methods do nothing. Its interactions post requests over HTTP to that URL.
 */
package corelogic.adapter;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;

public class HttpObjectConnection extends AbstractConnection {
	private ConnectionSpec connSpec;
	/**
	 * Replaced by either constructor; the default is seen only if a constructor is given null-free
	 * input it never checks.
	 */
	private String bldServerUrl = "http://localhost";

	public HttpObjectConnection(String bldServerUrl) {
		this.bldServerUrl = bldServerUrl;
	}

	public HttpObjectConnection(ConnectionSpec connSpec) {
		this.connSpec = connSpec;
		// Fails fast with IllegalArgumentException when the spec lacks the server URL property, so
		// no connection exists without a target.
		String url = connSpec.getProperty("corelogic.server.url");
		if (url == null)
			throw new IllegalArgumentException(
					"remote corelogic server url is not defined");
		this.bldServerUrl = url;
	}

	String getBldServerUrl() {
		return bldServerUrl;
	}

	public ConnectionSpec getConnectionSpec() {
		return connSpec;
	}

	/**
	 * Holds no socket or stream, so there is nothing to release; HTTP resources live only within
	 * each execute call.
	 */
	public void close() throws ResourceException {
	}

	public Interaction createInteraction() throws ResourceException {
		return new HttpObjectInteraction(this);
	}

	public void beginTransaction() throws ResourceException {
	}

	public void commitTransaction() throws ResourceException {
	}

	public void rollbackTransaction() throws ResourceException {
	}

	public void endTransaction() throws ResourceException {
	}

}
