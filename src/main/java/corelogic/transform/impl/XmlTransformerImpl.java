/*
 * Writes the output blocks of a DataSet as XML, one element per row, with field values as child
 * elements or as attributes depending on xmlType. Every overload funnels into the four-argument
 * transform. That method can write the XML declaration and stylesheet instruction, then opens the
 * root, loops over blocks and rows, and closes the root. When localName is set, it prefixes the
 * root, block and child element names and also becomes the prefix in the namespace declaration.
 * Values pass through escapeXml, and the default root name is dataset.
 */
package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;

import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;
import corelogic.transform.XmlTransformer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

/**
 * 출력 블록의 데이터를 XML 로 변환한다.
 * <p>
 * {@literal <root><block><field>값</field>...</block>...</root>} (요소 중심) 또는
 * {@literal <root><block field="값"/>...</root>} (속성 중심) 모양으로 출력한다.
 */
public class XmlTransformerImpl extends TransformerBase implements XmlTransformer
{
	private int xmlType = XML_ELEMENT_CENTRIC;
	private URL stylesheet;
	private String localName;
	private String namespace;

	public void setXmlType(int xmlType)
	{
		this.xmlType = xmlType;
	}

	public void setStylesheet(URL stylesheet)
	{
		this.stylesheet = stylesheet;
	}

	public void setLocalName(String localName)
	{
		this.localName = localName;
	}

	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	public String getContentType()
	{
		return "text/xml; charset=" + getDefaultEncoding();
	}

	public int transform(DataSet ds, Writer writer) throws IOException, TransformerException
	{
		// Overriding the writer path means the base class's OutputStream overload reaches XML
		// output here, under root name dataset, instead of looping back into transform(ds,
		// OutputStream).
		return transform("dataset", ds, writer);
	}

	public int transform(String rootName, DataSet ds, OutputStream outputStream) throws IOException, TransformerException
	{
		Writer writer = new OutputStreamWriter(outputStream, getDefaultEncoding());
		int result = transform(rootName, ds, writer);
		writer.flush();
		return result;
	}

	public int transform(String rootName, DataSet ds, Writer writer) throws IOException, TransformerException
	{
		return transform(rootName, ds, writer, true);
	}

	/**
	 * 주어진 writer 에 XML 변환 출력한다.
	 *
	 * @param rootName root 이름
	 * @param ds 데이터셋
	 * @param writer 출력 writer
	 * @param isPrintDeclaration XML 선언(과 stylesheet) 출력 여부
	 * @return 출력한 블록 행의 건수
	 */
	public int transform(String rootName, DataSet ds, Writer writer, boolean isPrintDeclaration) throws IOException, TransformerException
	{
		if (isPrintDeclaration)
		{
			writer.write("<?xml version=\"1.0\" encoding=\"" + getDefaultEncoding() + "\"?>\n");
			if (stylesheet != null)
			{
				writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"" + escapeXml(stylesheet.toString()) + "\"?>\n");
			}
		}

		writer.write("<" + getQName(rootName));
		if (namespace != null)
		{
			// With localName x and namespace urn:a this writes xmlns:x="urn:a"; without localName
			// the namespace becomes the default one.
			writer.write(" xmlns" + (localName == null ? "" : ":" + localName) + "=\"" + escapeXml(namespace) + "\"");
		}
		writer.write(">");

		int count = 0;
		Block[] blocks = ds.getIOSchema().getOutputBlocks();
		for (Block block : blocks)
		{
			Field[] fields = block.getFields();
			if (fields.length == 0)
			{
				continue;
			}
			String blockName = getQName(block.getName());
			// A block's row count comes from its first field only, so every field of the block is
			// read for that many rows.
			int rowCount = ds.getCount(fields[0].getName());
			for (int j = 0; j < rowCount; j++)
			{
				writer.write("<" + blockName);
				if (xmlType == XML_ATTRIBUTE_CENTRIC)
				{
					// In attribute mode the raw field name is the attribute name, with no prefix.
					for (Field field : fields)
					{
						writer.write(" " + field.getName() + "=\"" + escapeXml(ds.getText(field.getName(), j)) + "\"");
					}
					writer.write("/>");
				}
				else
				{
					writer.write(">");
					for (Field field : fields)
					{
						String fieldName = getQName(field.getName());
						writer.write("<" + fieldName + ">" + escapeXml(ds.getText(field.getName(), j)) + "</" + fieldName + ">");
					}
					writer.write("</" + blockName + ">");
				}
				// count sums rows across all blocks, so blocks with 3 and 2 rows return 5.
				count++;
			}
		}

		writer.write("</" + getQName(rootName) + ">");
		writer.flush();
		return count;
	}

	private String getQName(String name)
	{
		return localName == null ? name : localName + ":" + name;
	}

	// 값의 마크업 특수문자를 엔티티로 바꾼다.
	private static String escapeXml(String text)
	{
		if (text == null)
		{
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
