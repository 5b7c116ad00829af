/*
 * Checks the metadata browser on the shipped Derby pool named main. A slash-separated path of
 * connection, schema and table picks a node, its children are listed, and each child's properties
 * are read by key. The framework is started once before all tests and stopped after them.
 */
package fenlevex.db.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.db.DbTestApp;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Browses the shipped Derby pool main; names come from the shipped WEB-INF/fenlevex/db/naming.csv. */
class DbmsMetaTest
{
	@BeforeAll
	static void start() throws Exception
	{
		DbTestApp.start();
	}

	@AfterAll
	static void stop()
	{
		DbTestApp.stop();
	}

	/**
	 * Returns the first entry whose name equals the given one; a missing name fails the test and
	 * shows the whole list.
	 */
	private static DbmsMeta find(List<DbmsMeta> list, String name)
	{
		for (DbmsMeta meta : list)
		{
			if (name.equals(meta.getName())) return meta;
		}
		throw new AssertionError(name + " not in " + list);
	}

	@Test
	void listsConnectionsSchemasTablesAndColumns() throws Exception
	{
		// The root node, built with no path, is expected to have exactly two children.
		assertEquals(2, new DbmsMeta().listChild().size());
		find(new DbmsMeta("main").listChild(), "APP");

		DbmsMeta table = find(new DbmsMeta("main/APP").listChild(), "FX_BLD");
		// FX_BLD is expected to carry the code name fxBld, and its column BLD_ID the code name
		// bldId, a label and dbPk YES for a key column.
		assertEquals("fxBld", table.get("codeName"));

		DbmsMeta column = find(table.listChild(), "BLD_ID");
		assertEquals("bldId", column.get("codeName"));
		assertEquals("BLD id", column.get("label"));
		assertEquals("YES", column.get("dbPk"));
		assertTrue(column.get("dbTypeNm").startsWith("VARCHAR"));
	}
}
