/*
 * Prints details of the HTTP session of the request stored in the thread session under
 * "ID:request". "info" prints the id, creation time and max inactive interval. "list" prints every
 * attribute name with its value.
 */
package corelogic.servlet.command.cmd;

import fenlevex.service.session.ThreadSession;
import fenlevex.util.DateTime;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionCmd extends FrameworkCommand  {

	private String mode = null;
	
	@Override
	public void setOptions(String[] options) {
		super.setOptions(options);
		// options is dereferenced here, so it must be non-null; with no options, mode stays null
		// and nothing is printed.
		if ( options.length > 0 ) {
			mode = options[0];
		}
	}

	@Override
	public void println(String msg) {
		// Modes other than "list" and "info" print nothing.
		if ( "list".equals(mode)) {
			listSession();
			return;
		} else if ("info".equals(mode)) {
			info();
			return;
		}
	}
	
	private void info() {
		HttpServletRequest req = (HttpServletRequest) ThreadSession.getInstance().getAttribute("ID:request");
		// With no request bound to the current thread, the command prints nothing.
		if ( req == null ) return;
		// HttpServletRequest.getSession() creates a session if none exists, so info always has one
		// to report.
		HttpSession session = req.getSession();
		
		nextCommand.println("id" + COL_DELIMITER + session.getId());
		nextCommand.println("creationTime" + COL_DELIMITER + DateTime.getString(session.getCreationTime(),"yyyy/MM/dd HH:mm:ss"));
		nextCommand.println("maxInactiveInterval" + COL_DELIMITER + session.getMaxInactiveInterval());
	}

	private void listSession(){
		HttpServletRequest req = (HttpServletRequest) ThreadSession.getInstance().getAttribute("ID:request");
		if ( req == null ) return;
		
		HttpSession session = req.getSession();
		
		Enumeration attributeNames = session.getAttributeNames();
		while ( attributeNames.hasMoreElements() ) {
			String key = (String) attributeNames.nextElement();
			// The value is joined by string concatenation, so its toString is shown, and a null
			// attribute value prints as "null".
			nextCommand.println(key + COL_DELIMITER + session.getAttribute(key));
		}
		
	}
	
}
