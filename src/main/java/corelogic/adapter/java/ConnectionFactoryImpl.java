/*
 * Hands out a new java-adapter ConnectionImpl on every call.
 */
package corelogic.adapter.java;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

/**
 * java 어댑터의 ConnectionFactory.
 */
public class ConnectionFactoryImpl implements ConnectionFactory
{
	public Connection getConnection() throws ResourceException
	{
		return new ConnectionImpl();
	}

	/**
	 * The spec is not read, so both overloads give the same kind of connection.
	 */
	public Connection getConnection(ConnectionSpec spec) throws ResourceException
	{
		return new ConnectionImpl();
	}
}
