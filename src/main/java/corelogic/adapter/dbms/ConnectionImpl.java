package corelogic.adapter.dbms;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.db.ConnectionManager;
import fenlevex.util.StringUtil;

import corelogic.adapter.AbstractConnection;

import java.sql.SQLException;

/**
 * datasource 의 JDBC Connection 을 ConnectionManager 에서 얻는다.
 * 쓰레드의 JDBC 트랜잭션(transaction-type rollback)이 있으면 ConnectionManager 가 그 트랜잭션의 Connection 을 준다.
 */
public class ConnectionImpl extends AbstractConnection implements Connection
{
	private String datasource;

	ConnectionImpl(String datasource)
	{
		this.datasource = datasource;
	}

	/**
	 * @return datasource 가 없으면 기본 datasource 의 Connection
	 */
	java.sql.Connection getJdbcConnection() throws SQLException
	{
		if(!StringUtil.hasText(datasource)) return ConnectionManager.getConnection();
		return ConnectionManager.getConnection(datasource);
	}

	public void beginTransaction() throws ResourceException
	{
	}

	public void rollbackTransaction() throws ResourceException
	{
	}

	public void commitTransaction() throws ResourceException
	{
	}

	public void close() throws ResourceException
	{
	}

	public Interaction createInteraction() throws ResourceException
	{
		return new InteractionImpl(this);
	}
}
