/*
 * Prints one of three fixed template texts, chosen by the first option. "jspx" gives a JSPX
 * controller page, "jstl" gives a JSP form and result table, and "bld" gives an XML transaction
 * definition. Any other value prints only a newline.
 */
package corelogic.servlet.command.cmd;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

public class SampleCmd extends FrameworkCommand  {

	@Override
	public void println(String msg) {
		// options[0] is read without checks, so the command needs at least one option.
		String mode = this.options[0];
		String result = "";
		if ( "jspx".equals(mode)) {
			result = jspx();
		} else if ( "jstl".equals(mode)) {
			result = jstl();
		} else if ( "bld".equals(mode)) {
			result = bld();
		} 
		
		// The leading newline separates the template from whatever the pipeline printed before it.
		nextCommand.println("\n" + result);
	}
	
	/**
	 * Returns JSPX source whose declared methods list, view, preUpdate and update call business
	 * logic under "samples/..." and set the view name. list is the default method, and update
	 * redirects to the list page.
	 */
	private String jspx() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" xmlns:c=\"http://java.sun.com/jsp/jstl/core\" version=\"2.0\">\n<jsp:directive.page import=\"fenlevex.util.Hexa\"/>\n <jsp:directive.page contentType=\"text/html; charset=EUC-KR\" pageEncoding=\"UTF-8\" />\n <jsp:directive.page extends=\"fenlevex.http.JspxController\" />\n <jsp:directive.page import=\"java.io.*\" />\n <jsp:directive.page import=\"fenlevex.http.*,fenlevex.data.*\" />\n \n <c:set scope=\"request\" var=\"viewpage.prefix\" value=\"./view/\" />\n <c:set scope=\"request\" var=\"viewpage.postfix\" value=\".jsp\" />\n <jsp:declaration><![CDATA[//\n\n\tprotected String getDefaultMethodName() {\n\t\treturn \"list\";\n\t}\n\n\tpublic void list(ViewMeta view) throws IOException {\n\t\tDataSet input = view.getInputDataSet();\n\t\tDataSet output = executeBL(\"samples/list\", input);\n\t\tview.setAttribute(\"output\", output.toList());\n\t\tview.setViewName(\"list\");\n\t}\n\n\t/**\n\t * view\n\t */\n\tpublic void view(ViewMeta view) throws IOException {\n\n\t\tDataSet input = view.getInputDataSet();\n\t\tDataSet output = executeBL(\"samples/view\", input);\n\t\tview.setAttribute(\"output\", output);\n\t\tview.setViewName(\"view\");\n\t}\n\n\n\t/**\n\t * preUpdate\n\t */\n\tpublic void preUpdate(ViewMeta view) throws IOException {\n\t\tview(view);\n\t\tview.setViewName(\"update\");\n\t}\n\n\t/**\n\t * update\n\t */\n\tpublic void update(ViewMeta view) throws IOException {\n\t\tDataSet input = view.getInputDataSet();\n\t\texecuteBL(\"samples/update\", input);\n\t\tview.setViewPage(URL_LIST);\n\t\tview.setViewMethod(ViewMeta.REDIRECT);\n\t}\n\n\t//]]></jsp:declaration>\n</jsp:root>"; 
	}
	
	/**
	 * Returns an XML transaction whose dbms processor runs one SELECT filtered by :jcode. It has a
	 * one-field input block for jcode with a default value, and an output block listing the
	 * selected columns.
	 */
	private String bld(){
		return "<?xml version=\"1.0\" encoding=\"EUC-KR\"?>\n\n<transaction name=\"price\">\n\n  <info>\n    <name>\uD604\uC7AC\uAC00 \uC8FC\uC2DD\uC815\uBCF4</name>\n    <http-access>false</http-access>\n  </info>\n\n\n  <processor-info type=\"dbms\" datasource=\"stockdev\">\n    <transaction-type></transaction-type>\n    <sql id=\"query1\" max-rows=\"\">\n      <query>SELECT jcode, last_upd_time, last_upd_dt, price, dabi, price_pre,\n        price_high, price_low, price_last\n        FROM tb_st_crnt WHERE jcode=:jcode</query>\n      <mapping>\n        <setProperty></setProperty>\n        <getProperty>jcode, last_upd_time, last_upd_dt, price, dabi, price_pre,\n          price_high, price_low, price_last</getProperty>\n      </mapping>\n    </sql>\n  </processor-info>\n\n  <input>\n    <block name=\"arg\" repeat=\"1\">\n      <field name=\"jcode\" size=\"\" type=\"string\" default=\"005930\"></field>\n    </block>\n  </input>\n\n  <output>\n    <block name=\"ppp\" repeat=\"1\">\n      <field name=\"jcode\" size=\"\" type=\"string\"></field>\n      <field name=\"last_upd_time\" size=\"\" type=\"string\"></field>\n      <field name=\"last_upd_dt\" size=\"\" type=\"string\"></field>\n      <field name=\"price\" size=\"\" type=\"string\"></field>\n      <field name=\"dabi\" size=\"\" type=\"string\"></field>\n      <field name=\"price_pre\" size=\"\" type=\"string\"></field>\n      <field name=\"price_high\" size=\"\" type=\"string\"></field>\n      <field name=\"price_low\" size=\"\" type=\"string\"></field>\n      <field name=\"price_last\" size=\"\" type=\"string\"></field>\n    </block>\n  </output>\n\n</transaction>"; 
		
	}
	
	/**
	 * Returns a JSP page with a form that posts jcode to "?cmd=execute", and a table that iterates
	 * ${output}, showing five fields per entity under escaped header labels.
	 */
	private String jstl(){
		return "<%@ page language=\"java\" contentType=\"text/html; charset=utf-8\" pageEncoding=\"utf-8\"%>\n<%@ taglib prefix=\"c\" uri=\"http://java.sun.com/jsp/jstl/core\"%>\n<html>\n<head>\n</head>\n<body>\n<form action='?cmd=execute' method='post'>\n<table border='1' >\n<tr>\n  <th>jcode</th>\n  <td><input type='text'  name='jcode' value=''/></td>\n</tr>\n</table>\n<input type='submit' value='execute'/>\n</form>\n\n\n<table border='1' >\n<thead>\n<tr>\n\t<th>\uC885\uBAA9\uCF54\uB4DC</th>\n\t<th>\uC2DC\uAC04</th>\n\t<th>\uC77C\uC790</th>\n\t<th>\uAC00\uACA9</th>\n\t<th>\uB300\uBE44</th>\n\n</tr>\n</thead>\n\n<tbody>\n<c:forEach var=\"entity\" items=\"${output}\">\n<tr>\n\t<td>${entity.jcode}</td>\n\t<td>${entity.last_upd_time}</td>\n\t<td>${entity.last_upd_dt}</td>\n\t<td>${entity.price}</td>\n\t<td>${entity.dabi}</td>\n</tr>\n</c:forEach>\n</tbody>\n</table>\n</body>"; 
	}

}
