/*
 * Prints a DOM element with DOMWriter, puts an XML declaration in front, and parses the result
 * back. The test checks that "<", "&" and quotes in the attribute and the text survive the
 * escaping unchanged.
 */
package fenlevex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DOMWriterTest
{
	@Test
	void printedElementParsesBackBehindAnOwnDeclaration() throws Exception
	{
		Document doc = DocBuilder.getDocumentBuilder().newDocument();
		Element e = doc.createElement("field");
		// The attribute holds every character that must be escaped inside a double-quoted
		// attribute.
		e.setAttribute("expr", "a<b & \"c\"");
		e.appendChild(doc.createTextNode("x < y && z"));

		StringWriter w = new StringWriter();
		new DOMWriter(w).print(e);
		// XmlDataSet(Node) puts its own declaration in front of the printed node
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + w;
		// The bytes are UTF-8 to match the encoding named in the declaration.
		Element parsed = DocBuilder.getDocument(new ByteArrayInputStream(xml.getBytes("utf-8"))).getDocumentElement();

		assertEquals("a<b & \"c\"", parsed.getAttribute("expr"));
		assertEquals("x < y && z", parsed.getTextContent());
	}
}
