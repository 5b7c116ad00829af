/*
 * Checks DbmsBldManager on the database booted once by DbTestApp: refreshAll indexes the BLD
 * files, search filters them by a word found in their SQL, and optimze reports the CRUD kind of a
 * single statement.
 */
package corelogic.spi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.DataSet;
import fenlevex.db.DbTestApp;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Indexes a copy of the shipped BLDs through system/bld/{delete,insert,list}. */
class DbmsBldManagerTest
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

	@Test
	void refreshAllIndexesTheBldFilesAndSearchFindsThemBySqlWord() throws Exception
	{
		DbmsBldManager mgr = new DbmsBldManager();
		assertTrue(mgr.refreshAll());

		DataSet query = new DataSet();
		query.put("sqlInfo", "fx_sample_item");
		DataSet found = mgr.search(query);

		// Three indexed BLDs mention fx_sample_item, and the one at row 1 is the dbms insert;
		// crudInfo is trimmed before comparing.
		assertEquals(3, found.getCount("bldId"));
		assertEquals("sample/dbms/itemInsert", found.getText("bldId", 1));
		assertEquals("INSERT", found.getText("crudInfo", 1).trim());
		assertEquals("dbms", found.getText("type", 1));

		// An empty sqlInfo filters nothing, so sample/hello shows up in the results too.
		query.put("sqlInfo", "");
		assertTrue(mgr.search(query).findValueIndex("bldId", "sample/hello") >= 0);
	}

	@Test
	void crudTypeIsTheStatementsOwnNotThatOfASubquery()
	{
		DbmsBldManager mgr = new DbmsBldManager();
		Set<String> keys = new HashSet<String>();
		Set<String> types = new HashSet<String>();

		// Each statement carries a nested SELECT, yet the result is the outer statement's verb;
		// the last shows FOR UPDATE does not turn a SELECT into an UPDATE, and keys and types are
		// reused across the calls.
		assertEquals("INSERT", mgr.optimze("INSERT INTO item (id, name)\nSELECT id, name FROM old_item", keys, types));
		assertEquals("UPDATE", mgr.optimze("UPDATE item SET name = 'x' WHERE id IN ( SELECT id FROM old_item )", keys, types));
		assertEquals("DELETE", mgr.optimze("DELETE FROM item WHERE id IN ( SELECT id FROM old_item )", keys, types));
		assertEquals("SELECT", mgr.optimze("SELECT id FROM item FOR UPDATE", keys, types));
	}
}
