/*
 * Replaces a page with a diagnostic view when JTidy reported located problems. It reads the
 * MsgListen that HtmlTransformService put on the request. It numbers each line of the original
 * page text in a table and styles the lines that have a message by that message's level. It then
 * writes the message list and the table as a full HTML page to the response, which makes the
 * transform return null.
 */
package coreview.transform.impl;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.util.HtmlUtil;

import coreview.transform.AbstractHtmlDomProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WACheckDomProcessor extends AbstractHtmlDomProcessor {

	/**
	 * Writes a source view with the tidy messages to the response when
	 * tidy reported problems.
	 *
	 * @return true if there was nothing to report, false if the report was written
	 */
	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse resp, XmlDataSet html) throws IOException {
		MsgListen msg = (MsgListen) request.getAttribute(MsgListen.KEY);
		// The listener is only present when the page was parsed with Tidy, so this processor needs
		// useTidy on.
		if (msg == null) {
			throw new RuntimeException("use JTIDY");
		}

		String orginalText = msg.getOriginalContent();
		BufferedReader br = new BufferedReader(new StringReader(orginalText));
		List lines = msg.getLines();
		List messages = msg.getMsgs();
		// With no located messages there is nothing to show, and processing continues normally.
		if (lines.size() == 0) {
			return true;
		}
		int lineNumber = 0;
		StringBuffer sourceTable = new StringBuffer();
		sourceTable.append("<table>");
		// ready() on a StringReader stays true at the end of the text, so the loop ends on the
		// null check below.
		while (br.ready()) {

			String line = br.readLine();
			lineNumber++;

			if (line == null) {
				break;
			}
			if (lineNumber > 5000) {
				break;
			}

			sourceTable.append("<tr id=\"line" + lineNumber + "\">");
			sourceTable.append("<th>");
			sourceTable.append("<pre>");
			sourceTable.append(lineNumber);
			sourceTable.append("</pre>");
			sourceTable.append("</th>");
			sourceTable.append("<td>");
			if (lines.contains(String.valueOf(lineNumber))) {
				int idx = lines.indexOf(String.valueOf(lineNumber));
				String level = (String) messages.get(idx);

				if ("WARNING".equals(level)) {
					line = "<pre class=\"warn\">" + HtmlUtil.translate(line) + "</pre>";
				} else if ("ERROR".equals(level)) {
					line = "<pre class=\"err\">" + HtmlUtil.translate(line) + "</pre>";
				} else {
					line = "<pre>" + HtmlUtil.translate(line) + "</pre>";
				}

			} else {
				// line code view
				line = "<pre>" + HtmlUtil.translate(line) + "</pre>";
			}
			sourceTable.append(line);
			sourceTable.append("</td>");
			sourceTable.append("</tr>");
		}
		sourceTable.append("</table>");

		br.close();

		// The message markup from MsgListen heads the page, and its spans point at the table rows
		// through their "line" ids.
		String checkMsg = HtmlUtil.translateNewline(msg.toString());
		// The stylesheet and scripts load from an admin view folder under the configured web
		// context name.
		String viewDir = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME") + "/WEB-APP/admin/view";
		String htmlTxt = new StringBuilder().append("<html><head>")
				.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"").append(viewDir).append("/css/codeview.css\" media=\"all\">")
				.append("<script src=\"").append(viewDir).append("/js/jquery-1.6.2.min.js\"></script>")
				.append("<script src=\"").append(viewDir).append("/js/codeview.js\"></script>").append("</head>")
				.append("<body>").append("<div id=\"goToTop\">TOP</div>").append(checkMsg).append("<hr/>")
				.append(sourceTable.toString()).append("</body>").append("</html>").toString();

		resp.getWriter().print(htmlTxt);

		return false;
	}
}
