/*
 * Serves the admin terminal in one of three modes, chosen by request parameter. Parameter f
 * streams a file, a missing cmd returns the HTML page, and cmd runs a command line. A command line
 * is split on '|' and built right to left into a chain of FrameworkCommand objects. Each segment's
 * first word is resolved to a class by reflection, and the remaining words become its options. The
 * last command in the chain feeds an HttpPrintCmd that writes to the response. Every command
 * shares one TerminalSession that wraps the HTTP session and exposes the client address and the
 * raw request.
 */
package corelogic.servlet.command;

import fenlevex.Configuration;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.security.WebAuthorizer;

import corelogic.servlet.HttpServletCommand;
import corelogic.servlet.command.cmd.HttpPrintCmd;
import corelogic.servlet.command.cmd.base.FrameworkCommand;
import corelogic.servlet.command.cmd.base.HttpTerminalSession;
import corelogic.servlet.command.cmd.base.TerminalSession;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 관리자 터미널 ({@literal /corelogic/terminal}).
 * <BR/>파라미터가 없으면 터미널 화면, cmd={명령줄} 이면 명령 수행 결과, f={파일 경로} 이면 해당 파일 내용을 보여줌.
 * <BR/>명령줄은 '|' 로 이어지며 각 명령은 corelogic.servlet.command.cmd.{Name}Cmd 가 처리함.
 * <BR/>사용예) threaddump | grep main
 */
public class InternalCommuncationCommand implements HttpServletCommand
{
	private static final String LOG_ID = "<l:terminal> ";
	/**
	 * Command names resolve inside this package; for example, "grep" becomes
	 * corelogic.servlet.command.cmd.GrepCmd.
	 */
	private static final String CMD_PACKAGE = "corelogic.servlet.command.cmd.";

	/**
	 * The page posts each typed line as cmd and appends the reply inside a table element. It
	 * re-posts any line starting with "log" once per second until the next line is submitted. The
	 * $.ajax shim sends a GET and shows the reply as plain text.
	 */
	private static final String PAGE = "<html><head><title>fenlevex terminal</title>\n"
		+ "<style>body{font-family:monospace;} #out{white-space:pre-wrap;} .cmd{color:#06c;} .mark{color:#c00;font-weight:bold;} td{padding:0 8px;vertical-align:top;}</style>\n"
		+ "<script>\n"
		+ "var timer = null;\n"
		+ "var $ = { ajax: function(o) { send('GET', o.url, null, true); } };\n"
		+ "function q(line) {\n"
		+ "  clearInterval(timer);\n"
		+ "  var d = document.createElement('div'); d.className = 'cmd'; d.textContent = '> ' + line; document.getElementById('out').appendChild(d);\n"
		+ "  send('POST', location.pathname, 'cmd=' + encodeURIComponent(line), false);\n"
		+ "  if (line.indexOf('log') == 0) timer = setInterval(function() { send('POST', location.pathname, 'cmd=' + encodeURIComponent(line), false); }, 1000);\n"
		+ "}\n"
		+ "function send(method, url, body, plain) {\n"
		+ "  var x = new XMLHttpRequest();\n"
		+ "  x.open(method, url, true);\n"
		+ "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
		+ "  x.onload = function() {\n"
		+ "    var d = document.createElement(plain ? 'pre' : 'div');\n"
		+ "    if (plain) d.textContent = x.responseText; else d.innerHTML = '<table>' + x.responseText + '</table>';\n"
		+ "    document.getElementById('out').appendChild(d);\n"
		+ "    window.scrollTo(0, document.body.scrollHeight);\n"
		+ "  };\n"
		+ "  x.send(body);\n"
		+ "}\n"
		+ "</script></head>\n"
		+ "<body><div id='out'></div>\n"
		+ "<form onsubmit='q(this.cmd.value); this.cmd.value=\"\"; return false;'>&gt; <input type='text' name='cmd' size='100' autofocus='autofocus'/></form>\n"
		+ "</body></html>";

	private WebAuthorizer webAuthorizer;

	public void init(ServletConfig config) throws ServletException
	{
	}

	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// The configured encoding is used for the page, for command output and for file output.
		String encoding = Configuration.getInstance().getTargetEncoding();

		// f is checked first, so it wins when both f and cmd are present.
		String file = req.getParameter("f");
		if (file != null)
		{
			printFile(file, resp, encoding);
			return;
		}

		resp.setContentType("text/html; charset=" + encoding);
		PrintWriter pw = resp.getWriter();
		String line = req.getParameter("cmd");
		// Only a missing cmd returns the page. An empty cmd goes to createPipeline, which returns
		// null, so nothing is printed.
		if (line == null)
		{
			pw.print(PAGE);
			return;
		}

		TerminalSession session = new HttpTerminalSession(req.getSession());
		session.setAttribute("clientIp", req.getRemoteAddr());
		session.setAttribute("http.request", req);

		FrameworkCommand printer = new HttpPrintCmd(pw);
		try
		{
			FrameworkCommand head = createPipeline(line, session, printer);
			if (head != null)
			{
				// Starts the chain: the first command receives one empty line and then end(), and
				// output reaches the browser through the printer at the tail.
				head.println("");
				head.end();
			}
		}
		catch (Exception e)
		{
			Logger.err.println(LOG_ID + line + " error", e);
			printer.println(line + " : " + e);
		}
		pw.flush();
	}

	/**
	 * "threaddump | grep main" 을 ThreaddumpCmd -> GrepCmd -> printer 로 연결한다.
	 * @return 첫 명령, 없는 명령이 있으면 그 사실을 printer 에 출력하고 null
	 */
	private FrameworkCommand createPipeline(String line, TerminalSession session, FrameworkCommand printer)
	{
		if (line.trim().length() == 0)
		{
			return null;
		}
		// For example, "threaddump | grep main" splits into "threaddump " and " grep main".
		String[] items = line.split("\\|");
		FrameworkCommand next = printer;
		// The chain is built from the last segment backwards, so each command gets its
		// already-built successor. For example, GrepCmd gets options ["main"] and the printer as
		// next, and ThreaddumpCmd then gets GrepCmd as next.
		for (int i = items.length - 1; i >= 0; i--)
		{
			// "  grep   main " becomes ["grep", "main"] after trim and whitespace split.
			String[] words = items[i].trim().split("\\s+");
			FrameworkCommand cmd = createCommand(words[0]);
			if (cmd == null)
			{
				// The message goes straight to the printer, and none of the commands already built
				// are run.
				printer.println(words[0] + " : command not found");
				return null;
			}
			// The words after the name; a bare "threaddump" gives an empty array.
			String[] options = new String[words.length - 1];
			System.arraycopy(words, 1, options, 0, options.length);
			cmd.setTerminalSession(session);
			cmd.setOptions(options);
			cmd.setNextFrameworkCommand(next);
			next = cmd;
		}
		return next;
	}

	private FrameworkCommand createCommand(String name)
	{
		// An empty segment, such as the middle of "a || b", yields an empty name and is reported
		// as not found.
		if (name.length() == 0)
		{
			return null;
		}
		try
		{
			// Only the first letter is upper-cased: "threaddump" becomes ThreaddumpCmd and
			// "threadDump" becomes ThreadDumpCmd. The class needs a no-argument constructor.
			Class<?> c = Class.forName(CMD_PACKAGE + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Cmd");
			return (FrameworkCommand) c.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			// A missing class, a missing or inaccessible constructor, or a constructor that throws
			// are all treated as "command not found".
			return null;
		}
	}

	private void printFile(String path, HttpServletResponse resp, String encoding) throws IOException
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(path);
			// The content type is set only after the file opens, so a missing file gets a 404 with
			// the path as its message instead.
			resp.setContentType("text/plain; charset=" + encoding);
			StreamUtil.copy(in, resp.getOutputStream());
		}
		catch (FileNotFoundException e)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
		}
		finally
		{
			StreamUtil.closeStream(in);
		}
	}

	public void setWebAuthorizer(WebAuthorizer webAuthorizer)
	{
		this.webAuthorizer = webAuthorizer;
	}

	public WebAuthorizer getWebAithorizer()
	{
		return this.webAuthorizer;
	}
}
