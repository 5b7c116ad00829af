/*
 * Keeps one connection per adapter id and at most one open transaction for local BLD runs.
 * beginTransaction takes the application's TransactionManager and starts it. commitTransaction and
 * rollbackTransaction end that transaction and clear it, so getTransactionManager returns null
 * again. If no transaction is open, both do nothing. close closes every stored adapter connection
 * and empties the map.
 */
package corelogic.adapter;

import fenlevex.CoreApplication;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;
import fenlevex.service.transaction.TransactionManager;
import fenlevex.util.CollectionFactory;

import java.util.Map;

/**
 * 로컬 BLD 실행용 Connection. 어댑터별 Connection 을 보관하고,
 * beginTransaction 으로 시작한 트랜잭션을 LocalInteraction 에 제공한다.
 */
public class LocalConnection extends AbstractConnection
{
	private ConnectionSpec connSpec;
	/**
	 * Non-null only between beginTransaction and the next commitTransaction or
	 * rollbackTransaction.
	 */
	private TransactionManager txManager;
	/**
	 * Putting a second connection under an id that is already present replaces the earlier one,
	 * and the earlier one is not closed.
	 */
	private Map<String, Connection> connMap = CollectionFactory.getDefaultMap();

	public LocalConnection()
	{
	}

	public LocalConnection(ConnectionSpec connSpec)
	{
		this.connSpec = connSpec;
	}

	public ConnectionSpec getConnectionSpec()
	{
		return connSpec;
	}

	/**
	 * beginTransaction 으로 시작된 트랜잭션. 없으면 null.
	 */
	public TransactionManager getTransactionManager()
	{
		return txManager;
	}

	public Connection getConnectionImpl(String id)
	{
		return connMap.get(id);
	}

	public void setConnectionImpl(String id, Connection conn)
	{
		connMap.put(id, conn);
	}

	public Interaction createInteraction() throws ResourceException
	{
		return new LocalInteraction(this);
	}

	public void beginTransaction() throws ResourceException
	{
		// The manager is fetched again on every begin, so the field holds whatever manager the
		// application returns at that moment.
		txManager = CoreApplication.getInstance().getTransactionManager();
		txManager.begin();
	}

	public void commitTransaction() throws ResourceException
	{
		if(txManager == null) return;

		txManager.commit();
		// Clearing the field makes a repeated commit or rollback a no-op.
		txManager = null;
	}

	public void rollbackTransaction() throws ResourceException
	{
		if(txManager == null) return;

		txManager.rollback();
		txManager = null;
	}

	public void close() throws ResourceException
	{
		for(Connection conn : connMap.values())
		{
			conn.close();
		}
		// After clear, getConnectionImpl returns null for every id until connections are set
		// again.
		connMap.clear();
	}
}
