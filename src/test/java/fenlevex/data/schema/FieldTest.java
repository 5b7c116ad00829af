/*
 * Parses a Field property string into properties and BLD parameters, and reads missing values
 * through schema defaults, both plain text and evaluated expressions.
 */
package fenlevex.data.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fenlevex.data.DataSet;

import org.junit.jupiter.api.Test;

class FieldTest
{
	@Test
	void bldUrlPropertyGivesChildBldAndParameters()
	{
		Field f = new Field("child", "string", 10, 0, null, null, 0, 10);
		// Properties are split at semicolons. The bld url value splits at ? into the child BLD and
		// its parameters, where :cd names a field to read and ko is a literal value.
		f.setPropertyStr("bld url=child/list?code=:cd&lang=ko;param.index=2");

		assertEquals("child/list", f.getProperty("bld url"));
		assertEquals("2", f.getProperty("param.index"));
		assertEquals(2, f.getParameterSize());
		assertEquals("code", f.getParameter(0).getName());
		assertNull(f.getParameter(0).getVal());
		assertEquals("cd", f.getParameter(0).getFieldName());
		assertEquals("ko", f.getParameter(1).getVal());
	}

	@Test
	void missingValueReadsAsTextOrJavaDefault()
	{
		Field text = new Field("name", "string", 10, 0, "world", null, 0, 10);
		Field java = new Field("no", "string", 10, 0, "Util.sequence(this.seq, 5)", null, 0, 10);
		Field size = new Field("len", "string", 10, 0, "Util.sizeOfTextValue(this.dataset, 'memo')", null, 0, 10);
		DataSet input = new DataSet();
		input.setIOSchema(new IOSchema("t", new Block[] { new Block("in", 1, new Field[] { text, java, size }) }, null), 0);

		assertEquals("world", input.getText("name"));
		// The expression default is evaluated per row: a sequence starting from 5 gives 7 at row
		// 2.
		assertEquals("7", input.getText("no", 2));
		// sizeOfTextValue gives 0 while memo is missing and 3 once it holds abc, so the default is
		// worked out again on each read.
		assertEquals("0", input.getText("len"));
		input.put("memo", "abc");
		assertEquals("3", input.getText("len"));
	}
}
