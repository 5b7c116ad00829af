/*
 * Tracks the JDBC connections of one thread's transaction and ends them together. begin must come
 * first: it records the ThreadSession and registers the first manager on the thread as root under
 * ID_JDBC_TRANSACTION. Later managers on that thread keep a reference to the root and forward
 * connection calls to it. Only the root's commit or rollback acts: it unregisters itself, commits
 * or rolls back each connection, closes them if asked, and clears its collections.
 */
package fenlevex.service.transaction;

import fenlevex.log.Logger;
import fenlevex.service.ServiceException;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.CollectionFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JdbcTransactionManager implements TransactionManager {

	/**
	 * Connections in registration order, one per new datasource name. Commit, rollback and close
	 * iterate over it.
	 */
	private List<Connection> connectionList;
	private Map<String, Connection> connectionMap;
	private boolean needConnectionClose;
	private ThreadSession ts;
	private boolean isRootTransaction;
	private JdbcTransactionManager rootTransactionManager;

	public JdbcTransactionManager() {
		connectionList = new ArrayList<Connection>(5);
		connectionMap = CollectionFactory.getDefaultMap();
		needConnectionClose = false;
		isRootTransaction = false;
	}

	public void begin() {
		Logger.dummy.println("TX[JDBC] BEGIN");
		ts = ThreadSession.getInstance();
		// Set by every begin, nested or not, and removed only when the root finishes.
		ts.setAttribute(ThreadSession.ID_TRANSACTION_MODE, true); // Flag On
		rootTransactionManager = (JdbcTransactionManager) ts.getAttribute(ThreadSession.ID_JDBC_TRANSACTION);
		if (rootTransactionManager == null) {// no nested
			ts.setAttribute(ThreadSession.ID_JDBC_TRANSACTION, this);
			isRootTransaction = true;
		}
	}

	public void connectionCloseNeed(boolean isNeed) {
		if (isRootTransaction) {
			needConnectionClose = isNeed;
		} else {
			rootTransactionManager.connectionCloseNeed(isNeed);
		}
	}

	public boolean existTransactionConnection(Connection conn) {
		if (isRootTransaction) {
			for (Connection c : connectionList) {
				// Matches by identity, not equals.
				if (conn == c) {
					return true;
				}
			}
			return false;
		}
		return rootTransactionManager.existTransactionConnection(conn);
	}

	private void closeConnection() {
		// Also drops root status, so a later commit or rollback on this instance returns at once.
		ThreadSession.getInstance().removeAttribute(ThreadSession.ID_TRANSACTION_MODE); // Flag
																						// Off
		isRootTransaction = false;

		// Connections are closed only if connectionCloseNeed(true) reached the root. Otherwise
		// they are just forgotten, and both collections are cleared either way.
		if (needConnectionClose) {
			for (Connection connection : connectionList) {
				if (connection == null) {
					continue;
				}
				try {
					connection.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
			}
		}

		connectionMap.clear();
		connectionList.clear();
	}

	public void setConnection(String datasourceName, Connection conn) {
		if (isRootTransaction) {
			// put returns the prior connection for the name, and the list grows only when the name
			// was new.
			Connection preConn = connectionMap.put(datasourceName, conn);
			if (preConn == null) {
				connectionList.add(conn);
			}
		} else {
			rootTransactionManager.setConnection(datasourceName, conn);
		}
	}

	public Connection getConnection(String datasourceName) {
		// On the root this is null, so the root reads its own map; a nested manager asks the root.
		if (rootTransactionManager != null) {
			return rootTransactionManager.getConnection(datasourceName);
		}
		return connectionMap.get(datasourceName);
	}

	public void rollback() {
		if (isRootTransaction == false) {
			return;
		}
		Logger.dummy.println("TX[JDBC] ROLLBACK " + isRootTransaction);
		ts.removeAttribute(ThreadSession.ID_JDBC_TRANSACTION);
		int seq = 0;
		// A failing connection is logged and the rest are still rolled back. seq counts null
		// entries too, so the second entry of three logs as "2/3".
		for (Connection connection : connectionList) {
			++seq;
			if (connection == null) {
				continue;
			}
			try {
				connection.rollback();
			} catch (SQLException sqle) {
				Logger.warn.println(
						"TX[JDBC] rollback warning " + seq + "/" + connectionList.size() + " " + sqle.toString());
			}
		}

		closeConnection();
	}

	public void commit() {
		if (isRootTransaction == false) {
			return;
		}
		Logger.dummy.println("TX[JDBC] COMMIT " + isRootTransaction);
		ts.removeAttribute(ThreadSession.ID_JDBC_TRANSACTION);
		for (Connection connection : connectionList) {
			if (connection == null) {
				continue;
			}
			try {
				// Connections in auto-commit mode are skipped. The first SQLException is rethrown
				// as ServiceException, which stops the loop and skips closeConnection. The root
				// registration is already removed, but the collections stay filled.
				if (connection.getAutoCommit() == false) {
					connection.commit();
				}
			} catch (SQLException sqle) {
				throw new ServiceException(sqle);
			}
		}

		closeConnection();
	}
}
