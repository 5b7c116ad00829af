/*
 * Unit tests for the util helpers. They cover SecurityUtil encryption and digest, JSON writing and
 * parsing into DataSet, BeanUtil string conversion, ReflectUtil overload choice, unzip, StringUtil
 * splitting, cutting and replacing, URL copying, and JSON-to-XML conversion. The nested Target
 * bean is the shared object for the reflection tests, and its private fields are read directly by
 * the enclosing test class.
 */
package fenlevex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.DataSet;
import fenlevex.data.XmlDataSet;
import fenlevex.util.json.JSONObject;
import fenlevex.util.json.JSONParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
	/**
	 * Setters of int, boolean, long and Map types exercise BeanUtil conversion; the two doBefore
	 * overloads exercise ReflectUtil's choice by argument.
	 */
	public static class Target
	{
		private int port;
		private boolean recordDb;
		private long reloadCheckTime;
		private Map<String, String> userinfoMap;

		public void setPort(int port)
		{
			this.port = port;
		}

		public void setRecordDb(boolean recordDb)
		{
			this.recordDb = recordDb;
		}

		public void setReloadCheckTime(long reloadCheckTime)
		{
			this.reloadCheckTime = reloadCheckTime;
		}

		public void setUserinfoMap(Map<String, String> userinfoMap)
		{
			this.userinfoMap = userinfoMap;
		}

		/**
		 * Chosen for ("a", 1): the boxed Integer 1 has to match the int parameter.
		 */
		public String doBefore(String name, int n)
		{
			return "text";
		}

		/**
		 * Chosen for a single Integer; a plain Object matches neither overload.
		 */
		public String doBefore(Integer n)
		{
			return "number";
		}
	}

	@Test
	void encryptDecryptRoundTrip()
	{
		String cipher = SecurityUtil.encrypt("cfSessionKey");
		assertNotEquals("cfSessionKey", cipher);
		// Encrypting the same text twice gives the same cipher, so encrypt is deterministic.
		assertEquals(cipher, SecurityUtil.encrypt("cfSessionKey"));
		assertEquals("cfSessionKey", SecurityUtil.decrypt(cipher));
	}

	@Test
	void digestIsMd5Hex()
	{
		// The expected value is 32 lowercase hex digits, the MD5 of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtil.digest("abc"));
	}

	@Test
	void jsonTextEscapesAndNests()
	{
		DataSet ds = new DataSet();
		ds.put("k", "v");
		// LinkedHashMap keeps insertion order, so the expected JSON keys come out in a fixed
		// order.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("s", "a\"b\\c\n");
		map.put("n", 1);
		map.put("l", Arrays.asList(true, null));
		map.put("ds", ds);
		// The quote, backslash and newline are escaped, null is written bare, and the DataSet
		// nests as an object.
		assertEquals("{\"s\":\"a\\\"b\\\\c\\n\",\"n\":1,\"l\":[true,null],\"ds\":{\"k\":\"v\"}}",
			JSONUtil.getJSONText(map));
	}

	@Test
	void printJsonWritesNullText() throws Exception
	{
		StringWriter w = new StringWriter();
		// The third argument is written raw in place of each null element, here as an empty JSON
		// string.
		JSONUtil.printJSON(new String[] { "x", null }, w, "\"\"");
		assertEquals("[\"x\",\"\"]", w.toString());
	}

	@Test
	void parserReadsDataSetJson() throws Exception
	{
		DataSet src = new DataSet();
		src.put("id", "a\"1");
		// Two values added under "tag" must come back as a count of 2, with "y" at index 1.
		src.add("tag", "x");
		src.add("tag", "y");
		StringWriter w = new StringWriter();
		src.toJSON(w);
		DataSet ds = new JSONParser().parse(new StringReader(w.toString()));
		assertEquals("a\"1", ds.getText("id"));
		assertEquals(2, ds.getCount("tag"));
		assertEquals("y", ds.getText("tag", 1));
	}

	@Test
	void parserReadsRepeatingBlockAsRows() throws Exception
	{
		DataSet ds = new JSONParser().parse(new StringReader(
			"{\"n\":12.50,\"rows\":[{\"f\":\"x\"},{\"f\":\"y\"}],\"obj\":{\"b\":true}}"));
		// Deep search lets getText and getCount find "f" inside the rows array and "b" inside the
		// nested object; "12.50" keeps its written form.
		ds.setDeepSearch(true);
		assertEquals("12.50", ds.getText("n"));
		assertEquals(2, ds.getCount("f"));
		assertEquals("y", ds.getText("f", 1));
		assertEquals("true", ds.getText("b"));
	}

	@Test
	void parserRejectsMalformedJson()
	{
		// The value after the colon is missing.
		assertThrows(IllegalArgumentException.class,
			() -> new JSONParser().parse(new StringReader("{\"a\":}")));
	}

	@Test
	void jsonObjectParsesAndPrints()
	{
		JSONObject json = new JSONObject("{\"last-modified\":\"1234\",\"menu\":{\"order\":2}}");
		// getLong converts the quoted "1234", optString turns the number 2 into "2", and toString
		// keeps key order and quoting.
		assertEquals(1234L, json.getLong("last-modified"));
		assertEquals("2", json.getJSONObject("menu").optString("order"));
		assertEquals("{\"last-modified\":\"1234\",\"menu\":{\"order\":2}}", json.toString());
	}

	@Test
	void setBeanPropertyConvertsStrings() throws Exception
	{
		Target t = new Target();
		Map<String, String> users = new HashMap<String, String>();
		// Each string is converted by the setter's parameter type, "9999" to int and "1000" to
		// long; the map is passed as the object itself, as assertSame shows.
		BeanUtil.setBeanProperty(t, "port", "9999");
		BeanUtil.setBeanProperty(t, "recordDb", "true");
		BeanUtil.setBeanProperty(t, "reloadCheckTime", "1000");
		BeanUtil.setBeanProperty(t, "userinfoMap", users);
		assertEquals(9999, t.port);
		assertTrue(t.recordDb);
		assertEquals(1000L, t.reloadCheckTime);
		assertSame(users, t.userinfoMap);
	}

	@Test
	void invokeChoosesMethodByArguments() throws Exception
	{
		assertEquals("text", ReflectUtil.invoke(new Target(), "doBefore", new Object[] { "a", 1 }));
		assertEquals("number", ReflectUtil.invoke(new Target(), "doBefore", new Object[] { 1 }));
	}

	@Test
	void invokeWithoutMatchingMethodThrowsIllegalAccess()
	{
		// No overload takes a plain Object, and the failure surfaces as IllegalAccessException.
		assertThrows(IllegalAccessException.class,
			() -> ReflectUtil.invoke(new Target(), "doBefore", new Object[] { new Object() }));
	}

	@Test
	void unzipKeepsEntryPaths(@TempDir Path dir) throws Exception
	{
		File zip = dir.resolve("p.jar").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("com/acme/A.txt"));
			out.write("a".getBytes(StandardCharsets.UTF_8));
		}
		// The directory x does not exist yet; unzip must create it and the com/acme path within
		// it.
		FileUtil.unzip(zip, dir.resolve("x").toString());
		assertEquals("a", new String(Files.readAllBytes(dir.resolve("x/com/acme/A.txt")), StandardCharsets.UTF_8));
	}

	@Test
	void splitKeepsMarkedBlocksWhole()
	{
		// Marked blocks lose their markers but keep their separators, empty fields stay, markers
		// may be several characters, and spaces inside a block are kept when a space is the
		// separator.
		assertArrayEquals(new String[] { "a", "b,c", "d" }, StringUtil.split("a,'b,c',d", ",", "'"));
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split("a,b", ",", "'"));
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtil.split("a,,b", ",", "'"));
		assertArrayEquals(new String[] { "a", "b,c", "d" }, StringUtil.split("a,##b,c##,##d##", ",", "##"));
		assertArrayEquals(new String[] { "a b ", "c", " d" }, StringUtil.split("'a b ' c ' d'", " ", "'"));
	}

	@Test
	void fixSizeCutsToTheByteWidth()
	{
		// The width counts bytes, and each Korean character takes two: width 4 fits "가나", and
		// width 5 fits "가나" plus one space of padding, since "다" would need 6.
		assertEquals("abcd", StringUtil.fixSize("abcdef", 4));
		assertEquals("가나", StringUtil.fixSize("가나다", 4));
		assertEquals("가나 ", StringUtil.fixSize("가나다", 5));
	}

	@Test
	void replaceRecursiveEnds()
	{
		// The replacement repeats on its own output: "aab" becomes "ab", then "b". A replacement
		// that contains its target, as "-" to "--" does, still ends after one pass.
		assertEquals("b", StringUtil.replaceRecursive("aab", "ab", "b"));
		assertEquals("a--b", StringUtil.replaceRecursive("a-b", "-", "--"));
	}

	@Test
	void toPropertiesKeepsKoreanText()
	{
		// Pairs are separated by ";" and keys and values in Korean are kept as is.
		assertEquals("값", StringUtil.toProperties("이름=값;b=2").getProperty("이름"));
	}

	@Test
	void copyURLToFileIfModifyFetchesAMissingFile(@TempDir Path dir) throws Exception
	{
		// a source that sends no last-modified time
		URL url = new URL(null, "test:/a.js", new URLStreamHandler()
		{
			protected URLConnection openConnection(URL u)
			{
				return new URLConnection(u)
				{
					public void connect()
					{
					}

					public InputStream getInputStream()
					{
						return new ByteArrayInputStream("var a;".getBytes(StandardCharsets.UTF_8));
					}
				};
			}
		});
		// The target file is missing, so the copy must happen even without a modification time.
		URLUtil.copyURLToFileIfModify(url, dir.resolve("a.js").toFile());
		assertEquals("var a;", Files.readString(dir.resolve("a.js")));
	}

	@Test
	void jsonToXmlWritesArraysOfObjectsAsIndexedElements() throws Exception
	{
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<menu/>"));
		JSONObject json = new JSONObject("{\"publish\":{\"source-url\":[{\"text\":\"a\"},{\"text\":\"b\"}]},"
			+ "\"param\":[{\"name\":\"p\",\"sub\":{\"v\":\"1\"}},{\"name\":\"q\",\"sub\":{\"v\":\"2\"}}]}");
		// An array of objects becomes repeated elements, read as source-url[1] and [2] with
		// 1-based XPath indexes. Nested object fields such as sub/v become attributes, read as @v.
		XmlJsonUtil.jsonToXml(xds, "/menu/publish", json.get("publish"), 0);
		XmlJsonUtil.jsonToXml(xds, "/menu/param", json.get("param"), 0);

		assertEquals("b", xds.getText("/menu/publish/source-url[2]"));
		assertEquals("1", xds.getText("/menu/param[1]/sub/@v"));
		assertEquals("2", xds.getText("/menu/param[2]/sub/@v"));
	}
}
