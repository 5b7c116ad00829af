/*
 * Represents one node of a slash-separated path of connection, schema, table and column as a
 * string map of display attributes, with its depth stored as type. listChild reads the next level
 * down: connection names from configuration, or schemas, tables or columns from JDBC
 * DatabaseMetaData through ConnectionManager, opening and closing a connection for each database
 * level. Each child gets name, codeName and label entries from the configured NamingTemplate, and
 * column children also carry size, type, nullability and key flags.
 */
package fenlevex.db.meta;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.db.ConnectionManager;
import fenlevex.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbmsMeta extends HashMap<String, String> {
	private static final long serialVersionUID = 1515499792411555766L;
	/**
	 * Placeholder schema segment used when a connection reports no schemas; the schema and table
	 * branches turn it back into a wildcard or null.
	 */
	public static final String UNDEFINED_SCHEME = "default_scheme";
	public static final int UNDEDEFINED = -1;
	public static final int CONNECTION = 0;
	public static final int SCHEMA = 1;
	public static final int TABLE = 2;
	public static final int COLUMN = 3;

	private int type;
	private String path;
	private String[] items;
	private String name;

	public DbmsMeta() {
		type = UNDEDEFINED;
	}

	/**
	 * コンストラクター
	 *
	 * @param path
	 *            パス
	 */
	public DbmsMeta(String path) {
		this.path = path;
		// Example: "db1/PUBLIC/ORDERS" gives three items, type 3 - 1 = 2 (TABLE), name ORDERS, and
		// entries CONNECTION=db1, SCHEMA=PUBLIC, TABLE=ORDERS.
		items = StringUtil.split(path, "/");
		if (items != null && items.length > 0) {
			name = items[items.length - 1];
		} else {
			name = path;
		}
		if (items != null) {
			type = items.length - 1;
		}
		put("name", name);
		NamingTemplate nt = NamingTemplateFactory.getInstance().getNamingTemplate();
		put("codeName", nt.getJavaCodeName(name));
		put("label", nt.getLabel(name));

		// A missing path level throws on the index and is skipped, so a connection-level node has
		// no SCHEMA or TABLE entry.
		try {
			put("CONNECTION", items[0]);
		} catch (Exception e) {
			// パスが存在しない場合
		}
		try {
			put("SCHEMA", items[1]);
		} catch (Exception e) {
			// パスが存在しない場合
		}
		try {
			put("TABLE", items[2]);
		} catch (Exception e) {
			// パスが存在しない場合
		}
	}

	@Override
	public String put(String key, String value) {
		return super.put(key, value);
	}

	/**
	 * パスの一部を取得
	 *
	 * @param type
	 *            種類
	 * @return 名前
	 */
	public String getName(int type) {
		// Indexes the split path by level, returning null for a level past the end.
		try {
			return items[type];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * タイプ
	 *
	 * @return int
	 */
	public int getType() {
		return type;
	}

	/**
	 * 名前
	 *
	 * @return 名前
	 */
	public String getName() {
		return name;
	}

	public String getKeyPath() {
		return path;
	}

	/**
	 * 子DBの一覧を取得
	 *
	 * @return 子DBの一覧を取得
	 */
	public List<DbmsMeta> listChild() throws SQLException {
		List<DbmsMeta> result = new ArrayList<DbmsMeta>();

		Connection conn;
		ResultSet rsAll;
		DatabaseMetaData dmd;

		switch (type) {
		case UNDEDEFINED: // step.接続名一覧取得
			// Children of the root are the comma-separated connection names from the names value
			// of the dbConnectionList config.
			Config conf = Configuration.lookup("/resource/corelogic/dbConnectionList");
			String names = conf.getString("names", "");
			String[] nameArray = StringUtil.split(names, ",");
			for (String conName : nameArray) {
				result.add(new DbmsMeta(conName));
			}
			break;
		case CONNECTION: // step.スキーマ一覧取得
			conn = null;
			rsAll = null;
			try {
				conn = ConnectionManager.getConnection(name);
				dmd = conn.getMetaData();
				rsAll = dmd.getSchemas();
				while (rsAll.next()) {
					String schm = rsAll.getString("TABLE_SCHEM");
					String fullPath = name + "/" + schm;
					DbmsMeta tbl = new DbmsMeta(fullPath);
					result.add(tbl);
				}
			} finally {
				if (rsAll != null) {
					rsAll.close();
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			}
			// A driver that lists no schemas still yields one child, path/default_scheme, so the
			// tree can descend to tables.
			if (result.size() == 0) {
				String fullPath = path + "/" + UNDEFINED_SCHEME;
				DbmsMeta tbl = new DbmsMeta(fullPath);
				result.add(tbl);
			}
			break;

		case SCHEMA: // step.テーブル一覧取得
			conn = null;
			rsAll = null;
			try {
				conn = ConnectionManager.getConnection(this.getName(CONNECTION));
				String catalog = null;
				String collectionName = getName(SCHEMA);
				// "%" is a JDBC search pattern, so the placeholder schema lists tables from every
				// schema.
				if (UNDEFINED_SCHEME.equals(collectionName)) {
					collectionName = "%";
				}
				String table = "%";
				String[] types = { "TABLE" };
				dmd = conn.getMetaData();
				rsAll = dmd.getTables(catalog, collectionName, table, types);
				while (rsAll.next()) {
					String tblNm = rsAll.getString("TABLE_NAME");
					// Table names holding '$' after the first character are skipped, e.g. BIN$X1;
					// a name starting with '$' is kept.
					if (tblNm.indexOf('$') > 0) {
						continue;
					}
					String fullPath = path + "/" + tblNm;
					DbmsMeta tbl = new DbmsMeta(fullPath);
					result.add(tbl);
				}
			} finally {
				if (rsAll != null) {
					rsAll.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
			break;
		case TABLE: // step.フィールド一覧取得
			{
				ResultSet rs = null;
				ResultSet prs = null;
				conn = null;
				Map<String, String> pkMap = new HashMap<String, String>();
				Map<String, String> fkMap = new HashMap<String, String>();
				try {
					conn = ConnectionManager.getConnection(getName(CONNECTION));
					dmd = conn.getMetaData();
					String scheme = getName(SCHEMA);
					// A null schema tells the metadata calls not to narrow the search by schema.
					if (UNDEFINED_SCHEME.equals(scheme)) {
						scheme = null;
					}
					// 主キー一覧
					prs = dmd.getPrimaryKeys(null, scheme, getName(TABLE));
					while (prs.next()) {
						String pkName = prs.getString("COLUMN_NAME");
						// Only key presence matters; values stay null and are tested with
						// containsKey.
						pkMap.put(pkName, null);
					}
					prs.close();
					// 外部キー一覧(参照先テーブル.カラム)
					prs = dmd.getImportedKeys(conn.getCatalog(), scheme, getName(TABLE));
					while (prs.next()) {
						String fkName = prs.getString("FKCOLUMN_NAME");
						// The reference is stored as table.column, e.g. CUSTOMER.ID; a column with
						// several imported keys keeps the last one read.
						String refPKName = prs.getString("PKTABLE_NAME") + "." + prs.getString("PKCOLUMN_NAME");
						fkMap.put(fkName, refPKName);
					}
					rs = dmd.getColumns(null, scheme, getName(TABLE), null);
					while (rs.next()) {
						String label = rs.getString("COLUMN_NAME");
						int size = rs.getInt("COLUMN_SIZE");
						String typeNm = rs.getString("TYPE_NAME");
						String isNullable = rs.getString("IS_NULLABLE");
						String remarks = rs.getString("REMARKS");
						String fullPath = path + "/" + label;
						DbmsMeta tbl = new DbmsMeta(fullPath);
						tbl.put("dbSize", String.valueOf(size));
						// String.valueOf turns a null type name into the text "null".
						tbl.put("dbTypeNm", String.valueOf(typeNm));
						tbl.put("dbIsNullable", isNullable.trim());
						if (pkMap.containsKey(label)) {
							tbl.put("dbPk", "YES");
						} else {
							tbl.put("dbPk", "NO");
						}
						if (fkMap.containsKey(label)) {
							tbl.put("dbFk", "YES");
							tbl.put("ref_Pk", fkMap.get(label));
						} else {
							tbl.put("dbFk", "NO");
						}
						if (remarks != null) {
							tbl.put("dbRemarks", remarks);
						}
						result.add(tbl);
					}
				} finally {
					// Close failures are ignored so the connection below is still closed.
					try {
						if (rs != null) {
							rs.close();
						}
						if (prs != null) {
							prs.close();
						}
					} catch (Exception sqle) {
					}
					if (conn != null) {
						conn.close();
					}
				}
				break;
			}
		// A column node, or any other type, has no children and returns an empty list.
		default:
			break;
		}

		return result;
	}
}
