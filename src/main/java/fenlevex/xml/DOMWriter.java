/*
 * Serialises a DOM tree to XML text by dispatching on node type in printNode, with printElement
 * recursing into children one depth level deeper. Output goes to a given Writer or, with the
 * stream constructor, to an OutputStreamWriter made in print with xmlEncoding, the same name
 * written in the declaration. The setters' fields are read when print runs. escape treats
 * attribute values and text content differently.
 */
package fenlevex.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prints a DOM node as XML text. A Document starts with the XML declaration (unless canonical);
 * any other node is printed without one. With newlines set, elements that hold child elements put
 * each child on its own indented line.
 */
public class DOMWriter
{
	private static final String LINE_SEPARATOR = "\n";

	private Writer out;
	private OutputStream os;
	/**
	 * Only the Writer constructors set this; the stream constructor leaves it false, so a Document
	 * printed to a stream gets a declaration.
	 */
	private boolean canonical;
	private boolean newlines = false;
	private String indent = "\t";
	/**
	 * Trimming applies to text node values only, not to attributes, CDATA or comments.
	 */
	private boolean trim = false;
	private String xmlEncoding = "utf-8";

	/**
	 * Prints no XML declaration: the callers put their own in front.
	 */
	public DOMWriter(Writer out)
	{
		this(out, true);
	}

	/**
	 * @param canonical true prints no XML declaration
	 */
	public DOMWriter(Writer out, boolean canonical)
	{
		this.out = out;
		this.canonical = canonical;
	}

	/**
	 * The text is written in the XML encoding (utf-8 unless set).
	 */
	public DOMWriter(OutputStream os)
	{
		this.os = os;
	}

	public void setNewlines(boolean newlines)
	{
		this.newlines = newlines;
	}

	public void setIndent(String indent)
	{
		this.indent = indent;
	}

	public void setTrim(boolean trim)
	{
		this.trim = trim;
	}

	public void setXmlEncoding(String xmlEncoding)
	{
		this.xmlEncoding = xmlEncoding;
	}

	public void print(Node node)
	{
		try
		{
			if (os != null)
			{
				// A new writer wraps the stream on each print call; an unknown encoding name
				// raises UnsupportedEncodingException, which is rethrown as the RuntimeException
				// below.
				out = new OutputStreamWriter(os, xmlEncoding);
			}
			printNode(node, 0);
			out.flush();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void printNode(Node node, int depth) throws IOException
	{
		switch (node.getNodeType())
		{
			case Node.DOCUMENT_NODE:
				if (!canonical)
				{
					out.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + LINE_SEPARATOR);
				}
				// Document children start at depth 0; with newlines set, each top-level node, such
				// as a doctype and the root, ends with a line break.
				printChildren(node.getChildNodes(), 0);
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
				printChildren(node.getChildNodes(), depth);
				break;
			case Node.DOCUMENT_TYPE_NODE:
				printDocType((DocumentType) node);
				break;
			case Node.ELEMENT_NODE:
				printElement(node, depth);
				break;
			case Node.TEXT_NODE:
				String text = trim ? node.getNodeValue().trim() : node.getNodeValue();
				out.write(escape(text, false));
				break;
			case Node.CDATA_SECTION_NODE:
				out.write("<![CDATA[" + node.getNodeValue() + "]]>");
				break;
			case Node.COMMENT_NODE:
				out.write("<!--" + node.getNodeValue() + "-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				out.write("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
				break;
			case Node.ENTITY_REFERENCE_NODE:
				out.write("&" + node.getNodeName() + ";");
				break;
			default:
				break;
		}
	}

	private void printChildren(NodeList children, int depth) throws IOException
	{
		for (int i = 0; i < children.getLength(); i++)
		{
			printNode(children.item(i), depth);
			if (newlines)
			{
				out.write(LINE_SEPARATOR);
			}
		}
	}

	private void printDocType(DocumentType docType) throws IOException
	{
		out.write("<!DOCTYPE " + docType.getName());
		if (docType.getPublicId() != null)
		{
			out.write(" PUBLIC \"" + docType.getPublicId() + "\" \"" + docType.getSystemId() + "\"");
		}
		else if (docType.getSystemId() != null)
		{
			out.write(" SYSTEM \"" + docType.getSystemId() + "\"");
		}
		out.write(">");
	}

	private void printElement(Node node, int depth) throws IOException
	{
		String name = node.getNodeName();
		out.write("<" + name);
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node attr = attrs.item(i);
			out.write(" " + attr.getNodeName() + "=\"" + escape(attr.getNodeValue(), true) + "\"");
		}
		NodeList children = node.getChildNodes();
		// A childless element is self-closed, so <a></a> from the parser prints as <a/>.
		if (children.getLength() == 0)
		{
			out.write("/>");
			return;
		}
		out.write(">");
		// Block layout applies only when some child is an element; text-only elements stay on one
		// line, e.g. <b>hi</b>.
		boolean block = newlines && hasChildElement(children);
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (block)
			{
				// Whitespace-only text between elements is dropped in block layout, so existing
				// indentation is replaced rather than doubled.
				if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
				{
					continue;
				}
				out.write(LINE_SEPARATOR);
				writeIndent(depth + 1);
			}
			printNode(child, depth + 1);
		}
		// For <a><b/></a> with a tab indent at depth 0 this gives "<a>", newline, tab, "<b/>",
		// newline, "</a>".
		if (block)
		{
			out.write(LINE_SEPARATOR);
			writeIndent(depth);
		}
		out.write("</" + name + ">");
	}

	private boolean hasChildElement(NodeList children)
	{
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				return true;
			}
		}
		return false;
	}

	private void writeIndent(int depth) throws IOException
	{
		// A null indent keeps the line breaks but adds no leading indentation.
		if (indent == null)
		{
			return;
		}
		for (int i = 0; i < depth; i++)
		{
			out.write(indent);
		}
	}

	private static String escape(String s, boolean isAttribute)
	{
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '"':
					// Quotes and whitespace are escaped only inside attribute values, where a
					// quote would end the value and parsers would normalise the whitespace to
					// spaces.
					buf.append(isAttribute ? "&quot;" : "\"");
					break;
				case '\n':
					buf.append(isAttribute ? "&#10;" : "\n");
					break;
				case '\r':
					buf.append(isAttribute ? "&#13;" : "\r");
					break;
				case '\t':
					buf.append(isAttribute ? "&#9;" : "\t");
					break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}
}
