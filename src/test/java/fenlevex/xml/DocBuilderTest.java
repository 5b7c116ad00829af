/*
 * Checks that DocBuilder.getDocument parses with namespaces turned on, so the root element carries
 * its default namespace URI and a local name.
 */
package fenlevex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class DocBuilderTest
{
	@Test
	void parsesNamespaceAwareByDefault() throws Exception
	{
		// DefaultBeanFactory reads beans files by namespace (/d:beans/d:bean) and local names
		String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\"><bean/></beans>";
		// Under a parser without namespace support, getLocalName would return null and
		// getNamespaceURI would not give the beans namespace.
		Element root = DocBuilder.getDocument(new ByteArrayInputStream(xml.getBytes("utf-8"))).getDocumentElement();

		assertEquals("http://www.springframework.org/schema/beans", root.getNamespaceURI());
		assertEquals("beans", root.getLocalName());
	}
}
