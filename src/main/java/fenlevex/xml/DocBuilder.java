/*
 * Hands out DOM parsers from two shared factories, one namespace-aware and one not, and parses
 * URIs, files and streams with them. The public overloads without a flag use the namespace-aware
 * factory. Only the File and InputStream overloads with a boolean can pick the plain one. Each
 * call builds a fresh DocumentBuilder, so callers share no parser state.
 */
package fenlevex.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into DOM documents. Parsing is namespace-aware unless asked otherwise, because
 * callers query with prefixed XPath and read Node.getLocalName().
 */
public class DocBuilder
{
	/**
	 * Both factories are built once when the class loads and are read afterwards only through
	 * getDocumentBuilder.
	 */
	private static final DocumentBuilderFactory nsFactory = newFactory(true);
	private static final DocumentBuilderFactory plainFactory = newFactory(false);

	private DocBuilder()
	{
	}

	private static DocumentBuilderFactory newFactory(boolean namespaceAware)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory;
	}

	/**
	 * DocumentBuilderFactory is not required to be thread-safe, so builders are made under the
	 * class lock. A configuration failure is rethrown unchecked, so callers see only SAXException
	 * or IOException.
	 */
	private static synchronized DocumentBuilder getDocumentBuilder(boolean namespaceAware)
	{
		try
		{
			return (namespaceAware ? nsFactory : plainFactory).newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return a new namespace-aware builder
	 */
	public static DocumentBuilder getDocumentBuilder()
	{
		return getDocumentBuilder(true);
	}

	public static Document getDocument(String uri) throws SAXException, IOException
	{
		return getDocumentBuilder().parse(uri);
	}

	public static Document getDocument(File file) throws SAXException, IOException
	{
		return getDocument(file, true);
	}

	public static Document getDocument(File file, boolean namespaceAware) throws SAXException, IOException
	{
		return getDocumentBuilder(namespaceAware).parse(file);
	}

	public static Document getDocument(InputStream is) throws SAXException, IOException
	{
		return getDocument(is, true);
	}

	public static Document getDocument(InputStream is, boolean namespaceAware) throws SAXException, IOException
	{
		return getDocumentBuilder(namespaceAware).parse(is);
	}

	/**
	 * @param encoding encoding of the stream, overriding the XML declaration
	 */
	public static Document getDocument(InputStream is, String encoding) throws SAXException, IOException
	{
		// The encoding set on the InputSource takes precedence over the one declared in the
		// document's XML declaration.
		InputSource source = new InputSource(is);
		source.setEncoding(encoding);
		return getDocumentBuilder().parse(source);
	}
}
