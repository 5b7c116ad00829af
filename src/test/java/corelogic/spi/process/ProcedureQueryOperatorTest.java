/*
 * Runs ProcedureQueryOperator over proxy-built JDBC objects: the connection's prepareCall returns
 * a CallableStatement whose getObject hands back a real Derby in-memory result set, as a REF
 * cursor out parameter would arrive. The test checks that an output field is filled from the
 * cursor column named by its param.column property.
 */
package corelogic.spi.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class ProcedureQueryOperatorTest
{
	/** a stub whose method of the given name returns result; other methods return null, false or 0 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, String method, Object result)
	{
		// The proxy ignores arguments: any method with the given name returns result, boolean
		// methods return false, other primitive methods return 0, and void or object methods
		// return null.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, args) ->
		{
			if (m.getName().equals(method)) return result;
			if (m.getReturnType() == boolean.class) return false;
			return m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? 0 : null;
		});
	}

	@Test
	void cursorFieldIsReadFromTheColumnNamedByParamColumn() throws Exception
	{
		// a cursor out parameter (block param.index) as drivers with REF cursors return it
		Connection derby = DriverManager.getConnection("jdbc:derby:memory:h9procedure;create=true");
		// One row with two columns, COL_A = 'a' and COL_B = 'b'.
		ResultSet cursor = derby.createStatement().executeQuery("SELECT 'a' AS COL_A, 'b' AS COL_B FROM SYSIBM.SYSDUMMY1");
		Connection conn = stub(Connection.class, "prepareCall", stub(CallableStatement.class, "getObject", cursor));

		Field second = new Field("second", "string", 10, 0, null, null, 0, 10);
		// param.column=COL_B picks the second column, so the field gets b rather than a.
		second.setPropertyStr("param.column=COL_B");
		Block out = new Block("cursor", "*", new Field[] { second });
		// param.index=1 ties the cursor block to the first ? of {call P(?)}.
		out.setPropertyStr("param.index=1");
		IOSchema schema = new IOSchema("p", null, new Block[] { out });
		schema.setAttribute("procedure.isOracleDB", "false");

		ProcedureQueryOperator op = new ProcedureQueryOperator();
		op.setSqlQuery("{call P(?)}");
		DataSet output = new DataSet();
		op.execute(conn, schema, new DataSet(), output);

		assertEquals("b", output.getText("second"));
		derby.close();
	}
}
