package corelogic.spi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.DataSet;
import fenlevex.db.DbTestApp;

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

		assertEquals(3, found.getCount("bldId"));
		assertEquals("sample/dbms/itemInsert", found.getText("bldId", 1));
		assertEquals("INSERT", found.getText("crudInfo", 1).trim());
		assertEquals("dbms", found.getText("type", 1));

		query.put("sqlInfo", "");
		assertTrue(mgr.search(query).findValueIndex("bldId", "sample/hello") >= 0);
	}
}
