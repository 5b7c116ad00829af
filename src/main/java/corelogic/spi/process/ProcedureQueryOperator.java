/*
 * Calls a stored procedure through a JDBC CallableStatement and fills an output DataSet from the
 * result. The SQL text is first expanded with input and then output values. OUT parameters are
 * then registered from the "param.index" property of output blocks and fields. Input values are
 * bound and the call is executed, repeating while setValue returns true and isLoopQuery is set.
 * Results are read from OUT parameters when no output field names are configured, otherwise from
 * the result set of executeQuery. Statements and result sets are closed in finally.
 */
package corelogic.spi.process;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.SchemaElement;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * STORE PROCEDURE를 호출하기 위한 쿼리 오퍼레이터
 * 
 *
 */
@SuppressWarnings("unused")
public class ProcedureQueryOperator extends QueryOperator {
	private final static String SP_INDEX = "param.index";
	private final static String SP_COLUMN_NM = "param.column";
	private final static String ORACLE_CHECK_PROPERTY = "procedure.isOracleDB";

	/**
	 * Used in place of Types.REF as the cursor OUT parameter type when isOracleDB returns true.
	 */
	private final static int ORACLE_CURSOR_TYPE = -10; // Oracle JDBC 커서 타입

	public ProcedureQueryOperator() {
		super();
	}

	public ProcedureQueryOperator(String dbEncoding) {
		super(dbEncoding);
	}

	/**
	 * A missing or non-numeric "param.index" yields 0, and callers treat 0 or a negative value as
	 * not being a parameter.
	 */
	private int getParameterIndex(SchemaElement f) {
		String paramIndex = f.getProperty(SP_INDEX);

		try {
			return Integer.parseInt(paramIndex);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Maps field type codes to java.sql.Types for scalar OUT parameters. Codes 30, 40 and 60 match
	 * the int, long and double codes of the field parser, and unknown codes register as VARCHAR.
	 */
	private int getDBType(Field f) {
		switch (f.getType()) {
			case 13:
				return java.sql.Types.DATE;

			case 14:
				return java.sql.Types.TIME;

			case 30:         // INT
				return java.sql.Types.INTEGER;

			case 40:         // LONG
				return java.sql.Types.BIGINT;

			case 50:
				return java.sql.Types.REAL;

			case 60:         // DOUBLE
				return java.sql.Types.DOUBLE;

			default:      // 문자열
				return java.sql.Types.VARCHAR;
		}
	}

	/**
	 * The value is looked up in the schema attribute, then the processor property, then the driver
	 * metadata. The metadata result is stored on the schema as "true" or "", so later calls skip
	 * it. Any stored value other than "true" means not Oracle.
	 */
	private boolean isOracleDB(Connection conn, IOSchema schema) throws SQLException {
		Object result = schema.getAttribute(ORACLE_CHECK_PROPERTY);

		if (result == null) {
			result = schema.getProcessor().getProperty(ORACLE_CHECK_PROPERTY);
		}

		if (result == null) {
			DatabaseMetaData metadata = conn.getMetaData();
			String driverName = metadata.getDriverName();

			// The match is a case-insensitive substring match, so a driver name like "Oracle JDBC
			// Driver" counts.
			if (driverName.toLowerCase().indexOf("oracle") >= 0) {
				schema.setAttribute(ORACLE_CHECK_PROPERTY, "true");

				return true;
			} else {
				schema.setAttribute(ORACLE_CHECK_PROPERTY, "");

				return false;
			}
		} else if ("true".equals(result)) {
			return true;
		}

		return false;
	}

	/**
	 * QUERY쿼리를 수행한다.
	 * @param conn DB 연결
	 * @param schema 쿼리 스키마 객체
	 * @param input 입력 데이터
	 * @param output 출력 데이터
	 * @return 갱신 건수
	 */
	@Override
	public int execute(Connection conn, IOSchema schema, DataSet input, DataSet output)
		throws SQLException {
		int updateNum = 0;
		CallableStatement pstmt = null;
		ResultSet rset = null;
		ResultSet rs = null;
		int sqlErrorCode = 0;
		String qId = null;

		boolean isLogPrint = Logger.sql.isPrintMode();

		// SQL logging is turned off for this call when the input property "skip.sqlLog" is "true".
		if (isLogPrint) {
			if ("true".equals(input.getProperty("skip.sqlLog"))) {
				isLogPrint = false;
			}
		}

		if (isLogPrint) {
			qId = "TR:" + schema.getName() + " ID:" + this.getName();
		}

		try {
			// Input values replace placeholders first, then output values fill whatever
			// placeholders remain.
			String sqlQuery = replaceSQL(getSqlQuery(), input);
			sqlQuery = replaceSQL(sqlQuery, output);

			if (isLogPrint) {
				Logger.sql.println(qId + "\n" + sqlQuery);
			}

			pstmt = conn.prepareCall(this.inputString(sqlQuery));

			Block[] blocks = schema.getOutputBlocks();

			for (Block block : blocks) {
				// A block with a positive index is one cursor OUT parameter. Otherwise each of its
				// fields with a positive index is registered as a scalar OUT parameter, with
				// f.getSize() passed as the scale.
				int paramIdx = this.getParameterIndex(block);

				if (paramIdx > 0) {
					if (isOracleDB(conn, schema)) {
						pstmt.registerOutParameter(paramIdx, ProcedureQueryOperator.ORACLE_CURSOR_TYPE);
					} else {
						pstmt.registerOutParameter(paramIdx, java.sql.Types.REF);
					}
				} else {
					Field[] fields = block.getFields();

					for (Field f : fields) {
						paramIdx = this.getParameterIndex(f);

						if (paramIdx > 0) {
							pstmt.registerOutParameter(paramIdx, getDBType(f), f.getSize());
						}
					}
				}
			}

			String[] inputFieldNames = getIntputFieldNames();
			boolean isLoop = true;

			// Each pass binds input row i, and setValue's return decides whether another pass
			// runs. Non-loop queries stop after the first pass.
			for (int i = 0; isLoop; i++) {
				isLoop = setValue(conn, pstmt, input, output, inputFieldNames, i, schema);

				String[] outputFieldName = getOutputFieldNames();

				if ((outputFieldName == null) || (outputFieldName.length == 0)) {
					pstmt.execute();

					int maxrowNum = getMaxRows();

					// A max-rows value of 0 or less means no row limit.
					if (maxrowNum < 1) { // 제한 없음
						maxrowNum = Integer.MAX_VALUE;
					}

					for (Block block : blocks) {
						int paramIdx = this.getParameterIndex(block);
						Field[] fields = block.getFields();

						if (paramIdx > 0) {
							// Cursor row p goes to output row p. Columns are matched by the
							// "param.column" name when set, or else by position, so the third
							// field reads column 3.
							rs = (ResultSet) pstmt.getObject(paramIdx);

							for (int p = 0; rs.next() && (p < maxrowNum); p++) {
								for (int k = 0; k < fields.length; k++) {
									Field f = fields[k];
									int type = f.getType();
									String dbColumnNm = f.getProperty(SP_COLUMN_NM);

									Object val = null;

									if (StringUtil.hasText(dbColumnNm)) {
										val = getValue(rs, type, dbColumnNm);
									} else {
										val = getValue(rs, type, k + 1);
									}

									output.put(f.getName(), val, p);
								}
							}
						} else {
							for (Field f : fields) {
								int seq = this.getParameterIndex(f);

								if (seq > 0) {
									// Scalar OUT values are stored without a row index.
									output.put(f.getName(), pstmt.getObject(seq));
								}
							}
						}
					}
				} else {
					// Limits are applied only when positive, leaving driver defaults otherwise.
					if (getMaxRows() > 0) {
						pstmt.setMaxRows(getMaxRows());
					}

					if (getFetchSize() > 0) {
						pstmt.setFetchSize(getFetchSize());
					}

					rset = pstmt.executeQuery();
					fetchResultSet(rset, output);
				}

				if (!isLoopQuery()) {
					break;
				}
			}

			return updateNum;
		} catch (SQLException sql) {
			// A SQLException is logged with its vendor error code and rethrown unchanged; other
			// exceptions become a SQLException carrying only their message.
			sqlErrorCode = sql.getErrorCode();

			if (isLogPrint) {
				Logger.sql.println(qId + " SQL ERROR:" + sqlErrorCode);
			}

			Logger.err.println(qId + " SQL ERROR:" + sqlErrorCode);
			throw sql;
		} catch (Exception e) {
			if (isLogPrint) {
				Logger.sql.println(qId + " SQL ERROR " + e.toString());
			}

			Logger.err.println(qId + " SQL ERROR", e);
			throw new SQLException(e.getMessage());
		} finally {
			// Close errors are swallowed so every remaining close still runs.
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (SQLException sqle) {
			}

			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException sqle) {
			}

			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqe) {
			}
		}
	} // the end of method
}
