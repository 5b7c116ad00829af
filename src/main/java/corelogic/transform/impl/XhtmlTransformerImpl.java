/*
 * Renders the output blocks of a DataSet as HTML tables, one table per block, one row per record
 * and one cell per field, in the default encoding. transform reads two DataSet properties.
 * "data-only" drops the XML declaration, the html and body wrapper and the table tags, so only
 * rows are written. "isEmptyMsg" adds a single message row to a block that has no records. Header,
 * body and footer are written in that order, and the writer is then flushed.
 */
package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;

import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * DataSet의 데이터를 HTML 테이블 형태로 변환한다.
 */
public class XhtmlTransformerImpl extends TransformerBase {
	private static final String NEW_LINE = "\n";

	public XhtmlTransformerImpl() {
	}

	public String getContentType() {
		return "text/html; charset=" + getDefaultEncoding();		
	}

	public int transform(DataSet ds, OutputStream out)
			throws TransformerException {

		boolean isDataOnly = false;
		if ("true".equals(ds.getProperty("data-only"))) {
			isDataOnly = true;
		}
		
		boolean isEmptyMsg = false;
		if("true".equals(ds.getProperty("isEmptyMsg"))){
			isEmptyMsg = true;
		}

		try {
			// The writer is flushed at the end but never closed, so the caller's stream stays
			// open.
			OutputStreamWriter writer = new OutputStreamWriter(out,
					getDefaultEncoding());

			if (!isDataOnly) {
				writerHeader(ds, writer);
			}
			writerBody(ds, writer, isDataOnly, isEmptyMsg);
			
			if (!isDataOnly) {
				writerFooter(ds, writer);
			}

			writer.flush();

		} catch (IOException ioe) {
			throw new TransformerException("xhtml transform error", ioe);
		}

		return 0;
	}

	protected void writerHeader(DataSet ds, Writer writer) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"" + getDefaultEncoding()
				+ "\"?>");
		writer.write(NEW_LINE);
		writer.write("<html>");
		writer.write("<body>");
	}

	protected void writerBody(DataSet ds, Writer writer, boolean isDataOnly, boolean isEmptyMsg)
			throws IOException {
		Block[] blocks = ds.getIOSchema().getOutputBlocks();

		for (int i = 0; i < blocks.length; i++) {
			if (!isDataOnly) {
				writer.write("<table>");
			}

			Field[] fields = blocks[i].getFields();
			if (fields.length > 0) {
				String firstKeyName = fields[0].getName();
				// As in the tab-split output, the row count is taken from the first field, and
				// every other field is read at the same row indexes.
				int dataCount = ds.getCount(firstKeyName);

				for (int k = 0; k < dataCount; k++) {
					writer.write("<tr>");

					for (int p = 0; p < fields.length; p++) {
						writer.write("<td>");

						String txt = ds.getText(fields[p].getName(), k);
						// A null or empty value becomes a non-breaking space so the cell still
						// renders; any other text is escaped before it is written.
						if (txt == null || txt.length() == 0)
							txt = "&nbsp;";
						else
							txt = escapeXml(txt);
						writer.write(txt);

						writer.write("</td>");
					}

					writer.write("</tr>");
				}
				
				// This row is written even in data-only mode; colspan is the field count, so a
				// 4-field block gets one cell spanning 4 columns.
				if(dataCount == 0 && isEmptyMsg){
					writer.write("<tr>");
					writer.write(
							"<td colspan=\"" + fields.length + "\">");
					writer.write("조회된 내용이 없습니다.");
					writer.write("</td>");
					writer.write("</tr>");
				}	

				if (!isDataOnly) {
					writer.write("</table>");
				}
			}
		}
	}

	protected void writerFooter(DataSet ds, Writer writer) throws IOException {
		writer.write("</body>");
		writer.write("</html>");
	}

	// 셀 텍스트의 마크업 특수문자를 엔티티로 바꾼다.
	private static String escapeXml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			// Apostrophes pass through unchanged; for example, a<b & 'c' becomes a&lt;b &amp; 'c'.
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

}
