/*
 * Writes a self-contained HTML page that runs a transaction code through Ajax instead of a full
 * page reload. The page loads the cjux style sheet and scripts and builds an HtmlGrid bound to the
 * table with id tbl1 when it loads. Its input form is built from the first input block of the
 * code's IOSchema, and one header-only table is built for each output block. On submit, the form
 * is serialized and posted to the process URL, and the returned rows replace the grid body.
 */
package corelogic.transform.sourcecode.impl;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import corelogic.spi.management.BLContextFactory;
import corelogic.transform.sourcecode.SourceCodeGenerator;

import java.io.PrintWriter;
import java.util.Properties;

public class AjaxSourceGenerator implements SourceCodeGenerator {

	/**
	 * The contextName parameter is the web context prefix put in front of every script, style and
	 * action URL, so an empty string gives root-relative paths.
	 */
	public void generate(String trcode, PrintWriter writer, Properties props, String contextName) {

		
		String tbl_in_classNm = "";
		String tbl_classNm = "";
		
		if( props != null ) {
			// The className property is pasted as raw text inside the input table's opening tag,
			// so it must be a whole attribute such as class='x', not a bare class name.
			tbl_in_classNm = props.getProperty("className");
			if( tbl_in_classNm == null) {
				tbl_in_classNm = "";
			}
		}
		
		writer.println("<html>");
		writer.println("<head>");
		writer.println("<link rel='StyleSheet' type='text/css' href='" + contextName + "/fenlevex/webponent/css/cjux.css' />");
		writer.println("<script type='text/javascript' src='" + contextName + "/fenlevex/webponent/jslib/prototype.js'></script>");
		writer.println("<script type='text/javascript' src='" + contextName + "/fenlevex/webponent/jslib/cjux.js'></script>");		
		writer.println("<script type=\"text/javascript\">//<![CDATA[");
		writer.println("Event.observe(window, 'load', init.bind(this));");
		writer.println("var grid;");
		writer.println("function init() {");
		writer.println("\tgrid = new webponent.HtmlGrid('tbl1', '100%', '300px');");
		writer.println("}");
		writer.println("function send() {");
		writer.println("\tvar f=$('excform'); ");
		// send() posts the serialized form to the form's action URL through the grid and returns
		// false, which stops the browser's normal submit and page navigation.
		writer.println("    grid.updateBody(f.action,{ parameters: f.serialize(), asynchronous:true} );\t  ");
		writer.println("return false;}");
		writer.println("//]]></script>");		
		writer.println("</head>");
		writer.println("<body>");
		
		
		try {
			
			// The transaction code is HTML-escaped because it is placed inside a single-quoted
			// attribute, and data-only=true is sent with every request to the process URL.
			writer.println("<form id='excform' action='" + contextName + "/corelogic/process/"+ escapeHtml(trcode) + ".xhtml?data-only=true' method='post' onSubmit='return send()'>");
			// Input area
			BLContextFactory mgr = BLContextFactory.getInstance();
			
			IOSchema schema = mgr.getIOSchema(trcode);
			
			Block[] blocks = schema.getInputBlocks();
			
			// The i < 1 bound means only the first input block gets fields, so any further input
			// blocks are never rendered.
			for(int i = 0; i < blocks.length && i < 1; i++) {
				
				Field[] fields = blocks[i].getFields();
				
				writer.println("<div>");
				writer.println("<table  " + tbl_in_classNm + ">");
				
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
					// Each input is named after the field, so serialize() sends name=value pairs
					// keyed by the schema's field names.
					writer.println("  <td><input type='text'  name='" + name + "' value=''/></td>");
					writer.println("</tr>");
				}
				
				writer.println("</table>");
				writer.println("</div>");
			}
			
			writer.println("<input type='submit' value='execute'/>");
			writer.println("</form>");
			writer.println("");
			
			
			//Output area
			writer.println("");
			
			blocks = schema.getOutputBlocks();
		
			for(int i = 0; i < blocks.length; i++  ) {
				
				// The id tbl1 is the one init() hands to HtmlGrid, which is how updateBody finds
				// the table to fill.
				writer.println("<table id='tbl1'   " + tbl_classNm + ">");
				
				Field[] fields = blocks[i].getFields();
	
				writer.println("<colgroup>");
				// One empty col element per field keeps the column count equal to the number of
				// header cells.
				for(int j = 0; j < fields.length; j++) {
					writer.println("<col>");
				}
				writer.println("</colgroup>");	
				
				writer.println("<thead>");
				writer.println("<tr>");
				
				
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
					
					String typeForOdering = "";
					
					// 10: string field, 30: int field
					if( fields[j].getType() == 10 ) {
						// Only these two types get a class on the header cell, and any other type
						// code gets none.
						typeForOdering = " class=\"stringType\"";
					} else if( fields[j].getType() == 30 ) {
						typeForOdering = " class=\"intType\""; 
					}
					
					writer.println("<th scope=\"col\"" + typeForOdering + ">" + label +"</th>");
				}
				writer.println("</tr>");
				writer.println("</thead>");
				
				// The body is left empty here, and rows arrive only when send() runs.
				writer.println("<tbody><!-- data area --></tbody>");
				writer.println("</table>");
			
			}
			writer.println("</body>");
			
		} catch (Exception e) {
			e.printStackTrace(writer);
		}
		
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a'b&c becomes a&#39;b&amp;c, and
	 * null stays null.
	 */
	private static String escapeHtml(String s) {
		if( s == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
