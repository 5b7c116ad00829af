/*
 * Collects JTidy messages for one parse. messageReceived writes each message as HTML into a buffer
 * that toString returns. For non-summary messages it also records a "LEVEL line column" entry.
 * getMsgs, getLines and getColumns split those entries into position-aligned lists, so index i in
 * each refers to the same message.
 */
package coreview.transform.impl;

import fenlevex.util.CollectionFactory;
import fenlevex.util.HtmlUtil;

import java.util.List;

import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;

public final class MsgListen implements TidyMessageListener {
	public static final String KEY = "cv.msg.dom.listen";

	/**
	 * Entries of the form "LEVEL line column", one per located message, in arrival order.
	 */
	private List lineColumn = CollectionFactory.getDefaultList();
	private StringBuffer buf = new StringBuffer();
	private String originalContent;

	public String getOriginalContent() {
		return originalContent;
	}

	public void setOriginalContent(String originalContent) {
		this.originalContent = originalContent;
	}

	public void messageReceived(TidyMessage message) {
		// Messages with error code 1 are dropped entirely.
		if (message.getErrorCode() == 1) {
			return;
		}
		String msg = message.getMessage();
		if (msg.indexOf("unknown attribute \"data-") >= 0) {
			// data-* attributes are accepted
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(message.getLevel() + " ");
		// The level is compared as its text plus a space, and the same sb later becomes the entry.
		// WARNING at 12:5 gives "WARNING " and then "WARNING 12 5".
		if ("WARNING ".equals(sb.toString())) {
			buf.append("<pre class=\"warn\">[");
			buf.append(message.getLevel());
			buf.append("]");
		} else if ("ERROR ".equals(sb.toString())) {
			buf.append("<pre class=\"err space\">[");
			buf.append(message.getLevel());
			buf.append("]");
		} else {
			buf.append("<pre>[");
			buf.append(message.getLevel());
			buf.append("]");
		}

		// Summary messages get no line anchor and no entry, so the three lists leave them out.
		if (message.getLevel() != TidyMessage.Level.SUMMARY) {
			int line = message.getLine();
			int column = message.getColumn();
			buf.append("</pre>");

			buf.append(" [<span class=\"from\" data-target=\"line" + line + "\">").append(line);
			buf.append(":").append(column);
			buf.append("</span>]");
			buf.append("<pre>");
			// entry format: "LEVEL line column"
			sb.append(line + " ");
			sb.append(column);
			lineColumn.add(sb.toString());
		}
		buf.append(" ");
		// The message text goes through HtmlUtil.translate before it is put into the markup.
		buf.append(HtmlUtil.translate(msg)).append("</pre>\n");
	}

	@Override
	public String toString() {
		return buf.toString();
	}

	public List getLines() {
		List list = CollectionFactory.getDefaultList();
		for (int i = 0; i < lineColumn.size(); i++) {
			String info = (String) lineColumn.get(i);
			// Index 1 of a split entry is the line, so "ERROR 12 5" yields "12"; values stay
			// strings.
			list.add(info.split(" ")[1]);
		}
		return list;
	}

	public List getColumns() {
		List list = CollectionFactory.getDefaultList();
		for (int i = 0; i < lineColumn.size(); i++) {
			String info = (String) lineColumn.get(i);
			list.add(info.split(" ")[2]);
		}
		return list;
	}

	public List getMsgs() {
		List list = CollectionFactory.getDefaultList();
		for (int i = 0; i < lineColumn.size(); i++) {
			String info = (String) lineColumn.get(i);
			list.add(info.split(" ")[0]);
		}
		return list;
	}
}
