package fenlevex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XmlDataSetTest
{
	@Test
	void inheritedGetTextReadsAnXpath() throws Exception
	{
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<a><b id=\"7\">x</b><b>y</b></a>"));

		assertEquals("7", xds.getText("/a/b/@id"));
		assertEquals("x", xds.getText("/a/b"));
	}

	@Test
	void inheritedPutSetsOrCreatesTheNode() throws Exception
	{
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<a><b>x</b></a>"));
		xds.put("/a/b", "changed");
		xds.put("/a/c", "new");

		assertEquals("changed", xds.getText("/a/b"));
		assertEquals("new", xds.getText("/a/c"));
	}
}
