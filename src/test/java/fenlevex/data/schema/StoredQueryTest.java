/*
 * Checks that setSqlQuery turns :name binds into question marks and records their names in order,
 * while the :MI inside a quoted literal stays as it is.
 */
package fenlevex.data.schema;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StoredQueryTest
{
	@Test
	void bindNamesOutsideQuotesBecomeParameters()
	{
		StoredQuery q = new StoredQuery();
		q.setSqlQuery("SELECT a FROM t WHERE id=:id AND d=TO_CHAR(x,'HH:MI') AND c=:code");

		assertEquals("SELECT a FROM t WHERE id=? AND d=TO_CHAR(x,'HH:MI') AND c=?", q.getSqlQuery());
		assertArrayEquals(new String[] { "id", "code" }, q.getIntputFieldNames());
	}
}
