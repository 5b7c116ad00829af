/*
 * Final stage of a command chain: turns each line into HTML and writes it to the given
 * PrintWriter.
 */
package corelogic.servlet.command.cmd;

import fenlevex.util.HtmlUtil;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.io.PrintWriter;

/**
 * 문자열을 받아서 stream 으로 출력.
 */
public class HttpPrintCmd extends FrameworkCommand {

	private PrintWriter pw;
	
	public HttpPrintCmd(PrintWriter pw) {
		super();
		this.pw = pw;
	}

	@Override
	public void println(String msg) {
		
		if(msg == null) {
			return;
		}
		// Lines already starting with "<" count as markup and skip HtmlUtil.translateText.
		if(msg.indexOf("<") != 0) {
			msg = HtmlUtil.translateText(msg);
		}
		boolean isTableRow = false;
		// A line containing COL_DELIMITER becomes a table row with one cell per column, given
		// class 'mark' when it starts with ROW_STRONG; other lines end with <br/>.
		if(msg.indexOf(COL_DELIMITER) >= 0) {
			isTableRow = true;
			if(msg.indexOf(ROW_STRONG) == 0) {
				msg = StringUtil.replaceStr(msg, ROW_STRONG, "");
				msg = "<tr class='mark'><td>" + StringUtil.replaceStr(msg, COL_DELIMITER, "</td><td>") + "</td></tr>";
			} else {
				msg = "<tr><td>" + StringUtil.replaceStr(msg, COL_DELIMITER, "</td><td>") + "</td></tr>";
			}
		} else {
			if(msg.indexOf(ROW_STRONG) == 0) {
				msg = StringUtil.replaceStr(msg, ROW_STRONG, "<span class='mark'>") + "</span>";
			}
		}
		if(isTableRow) {
			pw.print(msg);
		} else {
			pw.print(msg + "<br/>");
		}
	}
	
	
}
