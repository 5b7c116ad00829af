/*
 * Exercises DataSet as a map from key to rows of values. The tests cover row counts per key, null
 * gaps, null versus exception on missing rows, schema defaults, cloning and value indexes. They
 * also cover JSON output with and without an IOSchema, deep search in nested sets, serialization
 * and the list view. Each test builds its own DataSet, so no state is shared.
 */
package fenlevex.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class DataSetTest
{
	/**
	 * Builds a string field of width 10 that differs only in name and default value, so a schema
	 * fits on one line.
	 */
	private static Field field(String name, String def)
	{
		return new Field(name, "string", 10, 0, def, null, 0, 10);
	}

	@Test
	void eachKeyHoldsItsOwnRows()
	{
		DataSet ds = new DataSet();
		ds.put("a", "a0");
		ds.add("a", "a1");
		// Putting at row 2 grows key b to three rows, with rows 0 and 1 left null. The largest row
		// count over all keys is then 3.
		ds.put("b", "b2", 2);

		assertEquals(2, ds.getCount("a"));
		assertEquals(3, ds.getCount("b"));
		assertEquals(3, ds.getMaxDataSize());
		assertEquals("a1", ds.getText("a", 1));
		assertNull(ds.get("b", 1));
		assertEquals("b2", ds.get("b", 2));
	}

	@Test
	void missingRowThrowsButMissingTextIsNull()
	{
		DataSet ds = new DataSet();
		ds.put("a", "x");

		// get indexes the row directly and throws past the end, while getText returns null. getInt
		// falls back to the given default 7 for an unknown key.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ds.get("a", 1));
		assertNull(ds.getText("a", 1));
		assertNull(ds.get("none"));
		assertEquals(7, ds.getInt("none", 0, 7));
	}

	@Test
	void fixNullReadsTheSchemaDefaultOfAMissingValue()
	{
		IOSchema schema = new IOSchema("t", null, new Block[] { new Block("o", 1, new Field[] { field("msg", "hello") }) });
		DataSet ds = new DataSet();
		// With the schema set, the missing msg value reads as the field default hello until
		// unfixNull turns that off.
		ds.setIOSchema(schema, 1);

		assertEquals("hello", ds.getText("msg"));
		ds.unfixNull();
		assertNull(ds.getText("msg"));
	}

	@Test
	void cloneHasItsOwnRows()
	{
		DataSet ds = new DataSet();
		ds.put("a", "1");
		// The copy gets its own rows: put and add on it leave the original with one row holding 1.
		DataSet copy = (DataSet) ds.clone();
		copy.put("a", "2");
		copy.add("a", "3");

		assertEquals("1", ds.getText("a"));
		assertEquals(1, ds.getCount("a"));
	}

	@Test
	void findValueIndexFollowsTheData()
	{
		DataSet ds = new DataSet();
		ds.add("pid", "ROOT");
		ds.add("pid", "m1");
		ds.add("pid", "m1");
		// Once the index is built, lookups give the first matching row, all matching rows, or -1.
		// A later add of m2 is still found at row 3, so the index tracks rows added afterwards.
		ds.makeKeyIndex("pid");

		assertEquals(0, ds.findValueIndex("pid", "ROOT"));
		assertArrayEquals(new int[] { 1, 2 }, ds.findValueIndexArray("pid", "m1"));
		assertEquals(-1, ds.findValueIndex("pid", "m2"));

		ds.add("pid", "m2");
		assertEquals(3, ds.findValueIndex("pid", "m2"));
	}

	@Test
	void jsonWithoutSchemaGivesOneValueOrAnArrayPerKey() throws Exception
	{
		DataSet ds = new DataSet();
		ds.put("name", "x");
		ds.add("tag", "a");
		ds.add("tag", "b");
		StringWriter w = new StringWriter();
		ds.toJSON(w);

		// Without a schema, a key with one row prints as a single value and a key with several
		// rows prints as an array, in insertion order.
		assertEquals("{\"name\":\"x\",\"tag\":[\"a\",\"b\"]}", w.toString());
	}

	@Test
	void jsonWithSchemaFollowsTheBlocks() throws Exception
	{
		Block single = new Block("head", 1, new Field[] { field("title", null), field("secret", null) });
		Block rows = new Block("list", 0, new Field[] { field("id", null), field("nm", null) });
		IOSchema schema = new IOSchema("t", null, new Block[] { single, rows });
		DataSet ds = new DataSet();
		ds.put("title", "T");
		ds.add("id", "1");
		ds.add("id", "2");
		ds.add("nm", "one");
		ds.put("secret", "s");
		ds.put("other", "o");
		// Block head has 1 row and is written as plain fields, while list has 0 and is written as
		// an array of row objects. The filter drops secret, and keys outside the schema, such as
		// other, are not written. The shorter nm column prints null in row 1.
		ds.setIOSchema(schema, 1);
		StringWriter w = new StringWriter();
		ds.toJSON(w, (id, row, f) -> !"secret".equals(f.getName()));

		assertEquals("{\"title\":\"T\",\"list\":[{\"id\":\"1\",\"nm\":\"one\"},{\"id\":\"2\",\"nm\":null}]}", w.toString());
	}

	@Test
	void deepSearchFindsKeysOfNestedDataSets()
	{
		DataSet items = new DataSet();
		items.add("a", "1");
		items.add("a", "2");
		DataSet ds = new DataSet();
		ds.put("items", items);

		assertEquals(0, ds.getCount("a"));
		// Until deep search is on, keys of the DataSet nested under items are not seen.
		ds.setDeepSearch(true);
		assertEquals(2, ds.getCount("a"));
		assertEquals("2", ds.getText("a", 1));
	}

	@Test
	void serializesWithoutItsSchema() throws Exception
	{
		DataSet ds = new DataSet();
		ds.put("a", "1");
		ds.setProperty("p", "v");
		// The schema must be gone after serialization, while values and properties must remain.
		ds.setIOSchema(new IOSchema("t", null, null), 0);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new ObjectOutputStream(bos).writeObject(ds);
		DataSet back = (DataSet) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();

		assertEquals("1", back.getText("a"));
		assertEquals("v", back.getProperty("p"));
		assertNull(back.getIOSchema());
	}

	@Test
	void listViewIsEmptyOnlyWithoutRows()
	{
		DataSet ds = new DataSet();
		// toList is empty for a new DataSet and has one entry per row once a key has a row.
		assertTrue(ds.toList().isEmpty());
		ds.add("a", "1");

		assertEquals(1, ds.toList().size());
		assertFalse(ds.toList().isEmpty());
	}
}
