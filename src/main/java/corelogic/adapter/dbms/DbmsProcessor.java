/*
 * Wraps each stored query in a QueryOperator once, when the query array is set, choosing a
 * procedure operator or a plain SQL operator from the query text. executeAll then runs the
 * operators in array order on the JDBC connection given to setConnection, so setConnection must be
 * called before execution.
 */
package corelogic.adapter.dbms;

import fenlevex.data.DataSet;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.data.schema.StoredQuery;

import corelogic.spi.process.ProcedureQueryOperator;
import corelogic.spi.process.QueryOperator;
import corelogic.spi.process.SqlQueryOperator;

import java.sql.Connection;

/**
 * BLD 의 &lt;sql&gt; 쿼리들을 순서대로 실행한다. CALL 로 시작하는 쿼리는 저장 프로시저로 호출한다.
 */
public class DbmsProcessor extends Processor
{
	private Connection conn;

	public void setConnection(Connection conn)
	{
		this.conn = conn;
	}

	/**
	 * 쿼리마다 QueryOperator 를 만들어 보관한다.
	 */
	public void setStoredQueryArray(StoredQuery[] queries)
	{
		StoredQuery[] operators = new StoredQuery[queries.length];
		for(int i = 0; i < queries.length; i++)
		{
			// For example, "  call p(?)" becomes "CALL P(?)" and "{call p}" starts with "{", so
			// both get a ProcedureQueryOperator; "select ..." gets a SqlQueryOperator. The
			// operator keeps the original, untrimmed text.
			String sql = queries[i].getSqlQuery().trim().toUpperCase();
			QueryOperator op = (sql.startsWith("CALL") || sql.startsWith("{")) ? new ProcedureQueryOperator() : new SqlQueryOperator();

			op.setName(queries[i].getName());
			op.setSqlQuery(queries[i].getSqlQuery());
			op.setInputFieldNames(queries[i].getIntputFieldNames());
			op.setOutputFieldNames(queries[i].getOutputFieldNames());
			op.setMaxRows(queries[i].getMaxRows());
			operators[i] = op;
		}
		super.setStoredQueryArray(operators);
	}

	protected void executeAll(DataSet input, DataSet output) throws Exception
	{
		IOSchema schema = input.getIOSchema();
		// Every operator writes into the same output, so a later query can bind or substitute
		// values that an earlier query wrote there.
		for(StoredQuery query : getStoredQueryArray())
		{
			((QueryOperator)query).execute(conn, schema, input, output);
		}
	}
}
