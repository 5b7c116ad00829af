/*
 * Runs one stored query. It first substitutes ${} values from input and then from output, and
 * prepares the statement. If output field names exist, it binds the first input row, runs the
 * query and fetches the rows into output. Otherwise it binds and runs executeUpdate once for each
 * row index until setValue reports no more rows, then returns the summed update count. The result
 * set and the statement are always closed, and errors from closing them are ignored.
 */
package corelogic.spi.process;

import fenlevex.data.DataSet;
import fenlevex.data.schema.IOSchema;
import fenlevex.log.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SELECT/INSERT/UPDATE/DELETE 쿼리 오퍼레이터.
 * 출력 필드(getProperty)가 있으면 조회하여 출력 필드에 행 단위로 넣고,
 * 없으면 입력 행마다 바인드하여 실행한다.
 */
public class SqlQueryOperator extends QueryOperator
{
	public SqlQueryOperator()
	{
		super();
	}

	public SqlQueryOperator(String dbEncoding)
	{
		super(dbEncoding);
	}

	/**
	 * @return 조회 건수 또는 갱신 건수
	 */
	public int execute(Connection conn, IOSchema schema, DataSet input, DataSet output) throws SQLException
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String qId = "TR:" + schema.getName() + " ID:" + getName();
		// SQL is logged only when the sql logger is in print mode and the input property
		// skip.sqlLog is not "true".
		boolean isLogPrint = Logger.sql.isPrintMode() && !"true".equals(input.getProperty("skip.sqlLog"));

		try
		{
			String sqlQuery = replaceSQL(getSqlQuery(), input);
			// Input is substituted first, so a key present in both takes the input value, and
			// output fills any keys still left.
			sqlQuery = replaceSQL(sqlQuery, output);

			if(isLogPrint) Logger.sql.println(qId + "\n" + sqlQuery);

			pstmt = conn.prepareStatement(inputString(sqlQuery));
			String[] inputFieldNames = getIntputFieldNames();

			if(getOutputFieldNames().length > 0)
			{
				// A select binds only the first row (index 0) of each input field.
				setValue(conn, pstmt, input, output, inputFieldNames, 0, schema);

				if(getMaxRows() > 0) pstmt.setMaxRows(getMaxRows());
				if(getFetchSize() > 0) pstmt.setFetchSize(getFetchSize());

				rset = pstmt.executeQuery();
				return fetchResultSet(rset, output);
			}

			int updateNum = 0;
			boolean isLoop = true;
			// The loop always runs at least once. With no input names, setValue returns false and
			// a single update is executed; with 3 input rows the update runs 3 times.
			for(int i = 0; isLoop; i++)
			{
				isLoop = setValue(conn, pstmt, input, output, inputFieldNames, i, schema);
				updateNum += pstmt.executeUpdate();
			}
			return updateNum;
		}
		catch(SQLException sqle)
		{
			if(isLogPrint) Logger.sql.println(qId + " SQL ERROR:" + sqle.getErrorCode());

			Logger.err.println(qId + " SQL ERROR:" + sqle.getErrorCode() + " " + sqle.getMessage());
			// The error code is logged and the same exception is rethrown unchanged.
			throw sqle;
		}
		finally
		{
			try
			{
				if(rset != null) rset.close();
			}
			catch(SQLException sqle)
			{
			}

			try
			{
				if(pstmt != null) pstmt.close();
			}
			catch(SQLException sqle)
			{
			}
		}
	}
}
