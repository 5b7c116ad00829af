/*
 * Keeps a stack of pooled JDBC connections for one URL and property set, creating an initial batch
 * in init and growing by a configured increment up to a maximum when getConnection finds the stack
 * empty. Callers take connections from getConnection and hand them back with putConnection, which
 * pushes onto the stack and wakes one waiting caller. totalPoolConnNum counts live connections,
 * pooled or handed out, and both getConnection and the health job rebuild the pool through init
 * when it reaches zero. When a test table is configured, the pool registers itself as a selector,
 * and runSelectJob probes one connection and sweeps dead ones.
 */
package fenlevex.db.jdbc;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DB管理
 */
class ConnectionPool extends Stack<CacheConnection> implements Selector {
	/**
	 * Shared by every pool instance: once stopExecute clears it, each pool's runSelectJob returns
	 * -1 instead of the refresh value.
	 */
	private static boolean isExecute = true;
	private static final long serialVersionUID = 1L;
	/**
	 * 等待超时判定间隔
	 */
	private static final int WAIT_TIMEGAP = 50;

	private String LOG_ID;

	/**
	 * 全体接続数
	 */
	private AtomicInteger totalPoolConnNum = new AtomicInteger(0);

	/**
	 * 接続待ち数
	 */
	private int waitConnNum;

	/** リリース・コネクション数 */
	private int releaseConnNum = 0;

	private transient PoolConfig dbPoolConfig;

	private String url;

	/**
	 * Connection properties given at construction; each connect gets a clone of them, and their
	 * toString text forms part of the pooling key.
	 */
	private Properties info;

	// 接続確認用SQL
	private String TEST_QUERY;

	/**
	 * 属性からセットを複製する。
	 *
	 * @param oldProps
	 *            copy元セット
	 * @return セット
	 */
	private static Properties getNewProps(Properties oldProps) {
		// Properties.clone is a shallow Hashtable copy, so puts into the copy do not reach the
		// stored original.
		return (Properties) oldProps.clone();
	}

	/**
	 * コンストラクタ
	 */
	public ConnectionPool(String url, Properties info, PoolConfig conf) throws SQLException {
		super();
		this.LOG_ID = "[JDBC Pool:" + conf.getPoolName() + "] ";
		this.url = url;
		this.dbPoolConfig = conf;
		this.info = info;
		// init runs before the constructor returns, so a failing first connection makes
		// construction throw.
		init();
	}

	/**
	 * 初期化
	 *
	 */
	public synchronized void init() throws SQLException {
		// All counters are reset before the old connections are closed, so any connection still
		// handed out is no longer counted after a re-init.
		waitConnNum = 0;
		totalPoolConnNum.set(0);
		releaseConnNum = 0;
		TEST_QUERY = "SELECT * FROM " + dbPoolConfig.getTestTableName();
		CacheConnection con;
		// 前稼動接続を切断
		for (int prePoolSize = size(), j = 0; j < prePoolSize; j++) {
			con = this.remove(0);
			try {
				if ((con != null) && (!con.isClosed())) {
					con.closeConnection();
				}
			} catch (SQLException e) {
			}
		}
		this.ensureCapacity(dbPoolConfig.getMaxSize());
		Logger.debug.println(LOG_ID + "* url:" + this.url);
		// Fills until the count reaches initSize; a failed connect logs the properties and
		// rethrows, leaving the connections pushed so far pooled and counted.
		while (totalPoolConnNum.get() < dbPoolConfig.getInitSize()) {
			Properties p = getNewProps(info);
			Connection c = null;
			try {
				c = DriverManager.getConnection(this.url, p);
			} catch (SQLException sqle) {
				Logger.debug.println(LOG_ID + "info:" + p);
				throw sqle;
			}
			setTransactionIsolation(c, dbPoolConfig.getTransaction());

			String key = getPoolingKey(url, info);
			CacheConnection cc = new CacheConnection(key, c, dbPoolConfig.getPoolName());
			// 接続情報をPoolに保存
			push(cc);
			totalPoolConnNum.addAndGet(1);
		}
		Logger.info.println(LOG_ID + size() + " connection created.");

		// テスト用テーブルが指定されている場合、接続監視ジョブを登録
		if (dbPoolConfig.getTestTableName() != null && dbPoolConfig.getTestTableName().length() > 0) {
			// The interval argument is 60 * 1000 = 60000; with no test table configured, no health
			// job is registered.
			CoreApplication.getInstance().getSelectorPool().addSelector(this, 60 * 1000L);
		}
	}

	/**
	 * The key is the URL followed by the properties' toString text, so the same URL with different
	 * properties gives a different key.
	 */
	static String getPoolingKey(String url, Properties info) {
		return url + info.toString();
	}

	/**
	 * データベース態更新ジョブ
	 */
	public long runSelectJob() throws InterruptedException {
		// A refreshMin below 1 turns the job off: -1 is returned without probing.
		if (dbPoolConfig.getRefreshMin() < 1) {
			return -1;
		}

		// step.接続Pool上の活性確認(SQL実行)
		CacheConnection conn = getFirstConnection();
		if (conn != null && isConnectionLive(conn)) {
			// 正常状態の場合
			putConnection(conn);
			Logger.info.println(LOG_ID + "status:normal size:" + totalPoolConnNum);
		} else {
			// step.異常状態の場合、無効なコネクションを削除
			if (conn != null) {
				putConnection(conn); // 確認したコネクションもPoolに戻して確認対象にする
			}
			// The sweep tests every pooled connection, not only the probed one; connections that
			// are handed out are not checked.
			clearDeadConnection();
			// If the sweep removed everything, init rebuilds the pool; a failing reconnect is only
			// printed, so the job still returns its usual value.
			if (totalPoolConnNum.get() == 0) {
				// step.コネクション情報が再取得
				try {
					init();
				} catch (SQLException sqe) {
					sqe.printStackTrace();
				}
			}
		}

		if (isExecute) {
			return dbPoolConfig.getRefreshMin();
		}
		return -1;
	}

	/**
	 * 接続生存確認
	 *
	 * @param conn
	 * @return true：正常状態 false:異常状態
	 */
	private boolean isConnectionLive(Connection conn) {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// A row limit of 1 keeps the SELECT * probe from fetching the whole test table.
			stmt.setMaxRows(1);
			stmt.execute(TEST_QUERY);

			return true;
		} catch (SQLException se) {
			String msg = se.getMessage();
			// Only an error whose message contains "close" in any case, e.g. "Connection is
			// closed", marks the connection dead; other failures, such as an error in the test
			// query, are logged as warnings and count as live.
			if (msg != null && msg.toLowerCase().indexOf("close") >= 0) {
				Logger.err.println(this.LOG_ID + "check SQLError " + se.getMessage());
				return false;
			} else {
				Logger.warn.println(this.LOG_ID + "check SQLError " + TEST_QUERY + " " + se.getMessage());
				return true;
			}
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * コネクション情報削除
	 */
	private synchronized void clearDeadConnection() {
		Logger.info.println(this.LOG_ID + "clearDeadConnection size:" + size());
		int poolSize = size();
		// Removes from the front and appends live ones at the back, so after poolSize steps each
		// entry has been tested once and survivors keep their order.
		for (int j = 0; j < poolSize; j++) {
			CacheConnection con = this.remove(0);
			if (!isConnectionLive(con)) {
				// 異常状態の場合
				try {
					if (!con.isClosed()) {
						con.closeConnection();
					}
				} catch (Exception e) {
				}
			} else {
				this.addElement(con);
			}
		}
		// size() - poolSize is minus the number closed: 5 pooled with 2 dead lowers the total by
		// 2.
		this.totalPoolConnNum.addAndGet(size() - poolSize);
		Logger.info.println(this.LOG_ID + "clearDeadConnection complete. size:" + size());
	}

	/**
	 * データベースの全コネクションをクリアする。
	 */
	public synchronized void clearConnections() {
		// Each popped connection goes through abandonConnection, which lowers the total; errors
		// are swallowed so the loop still empties the stack.
		while (!empty()) {
			try {
				CacheConnection conn = pop();
				abandonConnection(conn);
			} catch (Exception e) {
			}
		}
		// Reset to zero afterwards, which also drops handed-out connections from the count.
		totalPoolConnNum.set(0);
	}

	/**
	 * 監視ジョブを停止する
	 */
	public static void stopExecute() {
		isExecute = false;
	}

	/**
	 * コネクション破棄
	 *
	 * @param c
	 *            Connection
	 */
	public synchronized void abandonConnection(CacheConnection c) throws SQLException {
		// The count drops before closing, so it stays lowered even if closeConnection throws.
		totalPoolConnNum.addAndGet(-1);
		c.closeConnection();
	}

	/**
	 * トランザクション指定
	 *
	 * @param conn
	 * @param transInfo：未指定、ＲＲ、ＲＣ、ＲＵ、ＳＥのいずれか
	 */
	private void setTransactionIsolation(Connection conn, String transInfo) throws SQLException {
		// Names are matched exactly; null or any other value leaves the driver's default
		// isolation.
		if ("TRANSACTION_NONE".equals(transInfo)) {
			conn.setTransactionIsolation(Connection.TRANSACTION_NONE);
		} else if ("TRANSACTION_READ_COMMITTED".equals(transInfo)) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} else if ("TRANSACTION_READ_UNCOMMITTED".equals(transInfo)) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		} else if ("TRANSACTION_REPEATABLE_READ".equals(transInfo)) {
			conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		} else if ("TRANSACTION_SERIALIZABLE".equals(transInfo)) {
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
	}

	/**
	 * 先頭からConnectionを取得する。
	 *
	 * @return CacheConnection
	 */
	private synchronized CacheConnection getFirstConnection() {
		try {
			// On an empty stack elementAt throws ArrayIndexOutOfBoundsException, which becomes a
			// null return.
			CacheConnection conn = this.elementAt(0);
			this.removeElementAt(0);
			// releaseConnNum rises for each connection taken out and putConnection lowers it
			// again.
			releaseConnNum++;
			return conn;
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * リリースjConnection
	 *
	 * @param c
	 *            Connection
	 */
	public synchronized void putConnection(CacheConnection c) {
		// Notifies a single waiter only when getConnection has registered one in waitConnNum; the
		// woken waiter retries pop.
		this.push(c);
		releaseConnNum--;
		if (waitConnNum > 0) {
			this.notify();
		}
	}

	/**
	 * Poolから接続を取得する
	 */
	public synchronized Connection getConnection(String url, Properties info) throws SQLException {
		try {
			// A zero count, e.g. after clearConnections or a sweep that dropped everything,
			// triggers a full init before any take.
			if (totalPoolConnNum.get() == 0) { // 0接続
				init(); // 初始化
			}
			CacheConnection c = null;
			String key = getPoolingKey(url, info);
			if (!this.empty()) { // Poolから接続を取得
				c = pop();
				releaseConnNum++;
				c.markGetConnection();
				return c;
			} else { // Poolが空の場合
				// Each step reserves a slot in the counter before connecting and undoes it on
				// failure or when over the maximum. Example: max 10, total 8, increment 5 creates
				// two connections (9, 10); the third step reaches 11, is undone and breaks.
				if (totalPoolConnNum.get() < dbPoolConfig.getMaxSize()) { // 接続数がMAXpoolより小さい場合
					Connection newCon = null;
					CacheConnection cc = null;
					for (int j = 0; j < dbPoolConfig.getIncrement(); j++) { // 再接続
						totalPoolConnNum.addAndGet(1);
						if (totalPoolConnNum.get() <= dbPoolConfig.getMaxSize()) {
							try {
								newCon = DriverManager.getConnection(url, getNewProps(info));
							} catch (SQLException sqle) {
								totalPoolConnNum.addAndGet(-1);
								throw sqle;
							}
							setTransactionIsolation(newCon, dbPoolConfig.getTransaction());
							Logger.info.println(this.LOG_ID + "create new connection. " + totalPoolConnNum);
							cc = new CacheConnection(key, newCon, dbPoolConfig.getPoolName());
							push(cc);
						} else {
							totalPoolConnNum.addAndGet(-1);
							break;
						}
					}
				}
			}
			waitConnNum++; // 待ち人数
			// Polls in 50 ms steps: a timeout of 3000 gives 60 polls; a timeout under 50 gives 0,
			// so the loop is skipped and the timeout below is thrown unless the first pop
			// succeeded.
			int waitCount = dbPoolConfig.getTimeout() / WAIT_TIMEGAP;
			int i = 0;
			try {
				c = pop();
			} catch (EmptyStackException ese) {
				c = null;
			}
			while (c == null && (i < waitCount)) {
				try {
					wait(WAIT_TIMEGAP);
				} catch (InterruptedException e) {
				}
				try {
					c = pop();
					break;
				} catch (EmptyStackException ese1) {
					c = null;
					// On the last allowed poll the waiter count is lowered here, because the throw
					// skips the decrement after the loop.
					if (i == (waitCount - 1)) { // タイムアウトを設定
						waitConnNum--;
						throw new SQLException("ConnectionPool getConnection timeout. " + waitCount);
					}
					i++;
				}
			}
			waitConnNum--;
			if (c == null) {
				throw new SQLException("[ConnectionPool] getConnection timeout. " + waitCount);
			} else {
				releaseConnNum++;
				c.markGetConnection();
				return c;
			}
		} catch (Error e) {
			throw e;
		}
	}

	/**
	 * @see Stack#push(Object)
	 */
	@Override
	public CacheConnection push(CacheConnection item) {
		// Null items are dropped and null is returned, so the stack never holds null.
		if (item == null) {
			return null;
		}
		return super.push(item);
	}

}
