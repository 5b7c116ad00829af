/*
 * Writes JSP source that runs a transaction code on the server and renders its results in plain
 * HTML tables. The generated header reads the request into an input DataSet and calls
 * interact.execute only when the action parameter equals "true". The form posts back to the same
 * page with ?action=true, so the first load shows an empty form and each submit runs the code.
 * Input tables come from every input block of the IOSchema, and each output block becomes a table
 * whose rows are written by a scriptlet loop over the output DataSet.
 */
package corelogic.transform.sourcecode.impl;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import corelogic.spi.management.BLContextFactory;
import corelogic.transform.sourcecode.SourceCodeGenerator;

import java.io.PrintWriter;
import java.util.Properties;

public class JspSourceGenerator implements SourceCodeGenerator {

	/**
	 * Closes each generated scriptlet or expression.
	 */
	private static final String END = "%>";
	public void generate(String trcode, PrintWriter writer, Properties props, String realPath) {

		String tbl_in_classNm = "";
		String tbl_classNm = "";
		
		if( props != null ) {
			tbl_in_classNm = props.getProperty("className");
			if( tbl_in_classNm == null) {
				tbl_in_classNm = "";
			}
		}
		
		writer.println("<%@ page contentType=\"text/html; charset=utf-8\" %>");
		writer.println("<%@ page import=\"fenlevex.data.*,fenlevex.http.*\" %>");
		writer.println("<jsp:useBean id=\"interact\"  class=\"fenlevex.data.InteractionBean\" scope=\"request\" />");
		
		writer.println("<%");
		writer.println("DataSet input = interact.getDataSet(request);");
		writer.println("DataSet output = new DataSet();");
		writer.println("");
		writer.println("if(\"true\".equals(input.getText(\"action\"))) {");
		// toJavaStringContent makes the code safe as the body of a Java string literal inside the
		// scriptlet.
		writer.println("  interact.execute(\""+ toJavaStringContent(trcode) + "\",input, output);");
		writer.println("}");
		writer.println(END);
		writer.println("");
		writer.println("<html>");
		writer.println("<head>");
		writer.println("</head>");
		writer.println("<body>");
		
		
		try {
			
			// The action=true query parameter is the flag the generated header checks before
			// executing.
			writer.println("<form action='?action=true' method='post'>");
			// Input area
			BLContextFactory mgr = BLContextFactory.getInstance();
			
			IOSchema schema = mgr.getIOSchema(trcode);
			
			Block[] blocks = schema.getInputBlocks();
			
			for(int i = 0; i < blocks.length; i++) {
				
				Field[] fields = blocks[i].getFields();
				
				// The className property is inserted verbatim as attribute text, after border='1'.
				writer.println("<table border='1' " + tbl_in_classNm + ">");
				
				for(int j = 0; j < fields.length; j++) {
					String name = fields[j].getName();
					
					String label = fields[j].getLabel();
					
					if( label == null) {
						label = name;
					}
					
					Object val = fields[j].getDefaultValue();
					if( val == null ) {
						val = "";
					}
			
					writer.println("<tr>");
					writer.println("  <th>" + label + "</th>");
					writer.println("  <td><input type='text'  name='" + name + "' value=''/></td>");
					writer.println("</tr>");
				}
				
				writer.println("</table>");
			}

			writer.println("<input type='submit' value='execute'/>");
			writer.println("</form>");
			writer.println("");
			
			
			//Output area
			writer.println("");
			
			blocks = schema.getOutputBlocks();
		
			for(int i = 0; i < blocks.length; i++  ) {
				
				writer.println("<table border='1' " + tbl_classNm + ">");
				
				writer.println("<thead>");
				writer.println("<tr>");
				
				Field[] fields = blocks[i].getFields();
				String firstName = null;
				for(int j = 0; j < fields.length; j++) {
					String name = fields[j].getName();
					if( firstName == null) {
						firstName = name;
					}
					
					String label = fields[j].getLabel();
					
					if( label == null) {
						label = name;
					}
					
					writer.println("\t<th>" + label + "</th>");
				}
				writer.println("</tr>");
				writer.println("</thead>");
				writer.println("");
				writer.println("<tbody>");
				
				// The row count comes from the first field's count, so every column is read with
				// the same index up to that count. The i in the generated loop is a JSP variable,
				// separate from this Java loop.
				writer.println("<% for(int i=0;i<output.getCount(\"" + firstName + "\");i++) { " + END);
				writer.println("<tr>");
				for(int j = 0; j < fields.length; j++) {
					String name = fields[j].getName(); 
					// Each cell prints output.getText for the field name at row i.
					writer.println("\t<td><%=output.getText(\"" + name + "\",i)" + END + "</td>");
				}
				writer.println("</tr>");
				writer.println("<% }" + END);
				writer.println("</tbody>");
				
				writer.println("</table>");
			
			}
			writer.println("</body>");
			
		} catch (Exception e) {
			e.printStackTrace(writer);
		}
	}

	private static String toJavaStringContent(String s) {
		if( s == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '%': sb.append("\\u0025"); break;
				default:
					if( c < 0x20 ) {
						sb.append('\\').append(Integer.toOctalString(c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
