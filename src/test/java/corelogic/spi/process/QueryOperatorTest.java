/*
 * Checks QueryOperator's helpers against Derby in memory through an anonymous subclass. Its
 * execute chains replaceSQL, inputString, setValue and fetchResultSet. From input table=t and id=2
 * it must fill ${table}, bind :id, and fetch the matching row's name into the output.
 */
package corelogic.spi.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class QueryOperatorTest
{
	@Test
	void bindsInputFieldsAndFetchesOutputFields() throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:derby:memory:queryOperatorTest;create=true");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE t (id INT, name VARCHAR(10))");
		st.execute("INSERT INTO t VALUES (1, 'a'), (2, 'b')");

		IOSchema schema = new IOSchema("q",
				new Block[] { new Block("in", 1, new Field[] { new Field("id", "int", 30, 0, "0", null, 0, 10) }) },
				new Block[] { new Block("out", 1, new Field[] { new Field("name", "string", 10, 0, null, null, 0, 10) }) });
		QueryOperator op = new QueryOperator()
		{
			public int execute(Connection c, IOSchema s, DataSet in, DataSet out) throws SQLException
			{
				// replaceSQL puts t in place of ${table} from the input, and the text after
				// inputString must be one Derby can prepare with :id as a bound parameter.
				PreparedStatement ps = c.prepareStatement(inputString(replaceSQL(getSqlQuery(), in)));
				// Binds the input fields named by getIntputFieldNames, starting from position 0,
				// with the schema's field types.
				setValue(c, ps, in, out, getIntputFieldNames(), 0, s);
				return fetchResultSet(ps.executeQuery(), out);
			}
		};
		op.setSqlQuery("SELECT name FROM ${table} WHERE id=:id");
		op.setOutputFieldNames(new String[] { "name" });

		DataSet input = new DataSet();
		input.put("id", "2");
		input.put("table", "t");
		DataSet output = new DataSet();
		output.setIOSchema(schema, 1);

		// id 2 matches only the row (2, 'b'), so one row is fetched and name is b.
		assertEquals(1, op.execute(conn, schema, input, output));
		assertEquals("b", output.getText("name"));
		conn.close();
	}
}
