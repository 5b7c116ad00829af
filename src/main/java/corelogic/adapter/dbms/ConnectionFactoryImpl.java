package corelogic.adapter.dbms;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

/**
 * dbms 어댑터의 ConnectionFactory. spec 의 datasource(BLD 의 datasource 또는 입력의 dbms.datasource)를 쓴다.
 */
public class ConnectionFactoryImpl implements ConnectionFactory
{
	public Connection getConnection() throws ResourceException
	{
		return new ConnectionImpl(null);
	}

	public Connection getConnection(ConnectionSpec spec) throws ResourceException
	{
		return new ConnectionImpl(spec.getProperty("datasource"));
	}
}
