/*
 * Checks that XmlDataSet reads, sets and creates values by XPath keys on a buffer of XML text,
 * including attributes, text nodes and keys under a default prefix.
 */
package fenlevex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XmlDataSetTest
{
	@Test
	void inheritedGetTextReadsAnXpath() throws Exception
	{
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<a><b id=\"7\">x</b><b>y</b></a>"));

		// With two b elements, the path yields the first match: id 7 and text x.
		assertEquals("7", xds.getText("/a/b/@id"));
		assertEquals("x", xds.getText("/a/b"));
	}

	@Test
	void inheritedPutSetsOrCreatesTheNode() throws Exception
	{
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<a><b>x</b></a>"));
		xds.put("/a/b", "changed");
		// put on a path with no node creates it, here c under a.
		xds.put("/a/c", "new");

		assertEquals("changed", xds.getText("/a/b"));
		assertEquals("new", xds.getText("/a/c"));
	}

	@Test
	void putReplacesTheCdataTextMadeByAdd() throws Exception
	{
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<a/>"));
		xds.add("/a/b/text()", "old");
		xds.put("/a/b/text()", "new");

		assertEquals("new", xds.getText("/a/b/text()"));
	}

	@Test
	void relativeAttributeGoesOnTheLastAddedElementUnderAPrefix() throws Exception
	{
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<a><b/></a>"));
		// After the prefix /a/b is set, the element added as /c is read back as /c. The relative
		// @id key attaches to it as the last added element.
		xds.setDefaultPrefixKeyName("/a/b");
		xds.add("/c", "x");
		xds.add("@id", "7");

		assertEquals("7", xds.getText("/c/@id"));
	}

	@Test
	void bufferTextIsReadAsTheCharactersItHolds() throws Exception
	{
		// The declaration names ISO-8859-1, but the buffer already holds characters, which are
		// read as they are, so the non-Latin character survives.
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9 \uac00</a>"));

		assertEquals("caf\u00e9 \uac00", xds.getText("/a"));
	}
}
