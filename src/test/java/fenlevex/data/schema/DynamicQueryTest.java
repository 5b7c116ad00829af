/*
 * Builds a WHERE clause with DynamicQuery from input values and checks that each placeholder
 * becomes a question mark, with its value added in the same order.
 */
package fenlevex.data.schema;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.data.DataSet;

import org.junit.jupiter.api.Test;

class DynamicQueryTest
{
	@Test
	void placeholdersBecomeParametersInTheirOrder()
	{
		DataSet input = new DataSet();
		input.put("name", "O'Brien");
		input.put("id", "7");
		DynamicQuery q = new DynamicQuery(input);
		q.prefix("WHERE");
		q.check("name").and(" name = ${name}");
		// Clauses whose check or equals condition fails, here on the missing key none, are left
		// out of both SQL and parameters.
		q.check("none").and(" x = ${none}");
		q.equals("none", "y").and(" y = ${none}");
		q.appendAnd(" id = ${id} OR name = ${name}");

		// The first kept clause takes the prefix instead of AND, and appendAnd keeps its own
		// leading space, giving the double space.
		assertEquals("WHERE name = ? AND  id = ? OR name = ?", q.toString());
		assertArrayEquals(new Object[] { "O'Brien", "7", "O'Brien" }, q.getParameters());
	}
}
