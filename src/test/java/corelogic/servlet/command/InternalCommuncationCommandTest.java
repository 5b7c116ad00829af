/*
 * Drives the admin terminal end to end: one GateControlServlet, initialised on a mock context over
 * src/main/webapp, receives POST requests to /corelogic/terminal, and each test checks the HTML
 * fragment written back for the command line in the cmd parameter. Command lines can chain stages
 * with "|", so grep and wc filter or count the rows of the stage before them. Every request that
 * goes through send shares one static session, so its id stays the same across tests. The
 * application and servlet are built once in boot, before any test runs.
 */
package corelogic.servlet.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;

import corelogic.servlet.GateControlServlet;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The admin terminal (/corelogic/terminal) through GateControlServlet, its admin authorizer and the real cmd classes.
 */
public class InternalCommuncationCommandTest
{
	/**
	 * Mock context, servlet and session are static and set once in boot, then shared by every
	 * test.
	 */
	private static MockServletContext ctx;
	private static GateControlServlet servlet;
	private static MockHttpSession session;

	@BeforeAll
	static void boot() throws Exception
	{
		// The application is started before the servlet's init runs, and fileIsShown later reads
		// its BLD_ROOT_DIRECTORY attribute through CoreApplication.getInstance.
		WebTestApp.start();
		ctx = new MockServletContext("file:src/main/webapp");
		servlet = new GateControlServlet();
		servlet.init(new MockServletConfig(ctx, "GateControlServlet"));
		session = new MockHttpSession(ctx);
	}

	// /corelogic<pathInfo> from http://localhost (the admin authorizer lets loopback localhost in)
	private static MockHttpServletResponse send(String host, String pathInfo, String... params) throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest(ctx, "POST", "/corelogic" + pathInfo);
		req.setServletPath("/corelogic");
		req.setPathInfo(pathInfo);
		req.setServerName(host);
		// A loopback remote address together with the given host name is what passes the admin
		// check for the run and send calls.
		req.setRemoteAddr("127.0.0.1");
		req.setSession(session);
		// The varargs are read as name/value pairs, so ("cmd", "system info") adds one parameter;
		// an odd count fails with ArrayIndexOutOfBoundsException at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
		{
			req.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		return resp;
	}

	private static String run(String line) throws Exception
	{
		return send("localhost", "/terminal", "cmd", line).getContentAsString();
	}

	@Test
	void pageHasTheCommandLine() throws Exception
	{
		// With no cmd parameter the reply is the terminal page itself, holding the q function and
		// the command input.
		String page = send("localhost", "/terminal").getContentAsString();
		assertTrue(page.contains("function q(line)") && page.contains("name='cmd'"), page);
	}

	@Test
	void nonAdminIsRefused() throws Exception
	{
		MockHttpServletRequest req = new MockHttpServletRequest(ctx, "POST", "/corelogic/terminal");
		req.setPathInfo("/terminal");
		req.setServerName("127.0.0.1");
		req.setRemoteAddr("127.0.0.1");
		req.addParameter("cmd", "system info");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		assertEquals(403, resp.getStatus());
		assertFalse(resp.getContentAsString().contains("Available processors"));
	}

	@Test
	void unknownCommandSaysSo() throws Exception
	{
		// When a later stage is unknown, the reply is only its not-found message and the output of
		// system info is dropped.
		assertEquals("foo : command not found<br/>", run("system info | foo bar"));
	}

	@Test
	void fileIsShown() throws Exception
	{
		// The file path is passed as parameter f rather than cmd, and the reply shows the XML of
		// the echo BLD.
		File f = new File(CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY"), "gateway/echo.xml");
		assertTrue(send("localhost", "/terminal", "f", f.getPath()).getContentAsString().contains("<transaction>"));
	}

	@Test
	void bean() throws Exception
	{
		assertTrue(run("bean list").contains("<tr><td>corelogic.httpCommandManager</td><td>corelogic.servlet.CommandManager</td>"));
		// bean call invokes getCommand("terminal") on the named bean and prints the returned
		// object after value=.
		assertTrue(run("bean call corelogic.httpCommandManager getCommand terminal").contains("value=corelogic.servlet.command.InternalCommuncationCommand@"));
	}

	@Test
	void bld() throws Exception
	{
		String list = run("bld list gateway");
		// The gateway argument filters the list by id, so sample BLDs are left out.
		assertTrue(list.contains("<td>gateway/echo</td>") && !list.contains("sample/hello"), list);
		// echo run with no name input prints hello null.
		assertTrue(run("bld run gateway/echo json").contains("hello null"));
		// Generated JSP source comes back HTML-escaped, so its quotes appear as &quot;.
		assertTrue(run("bld gen gateway/echo jsp").contains("interact.execute(&quot;gateway/echo&quot;"));
	}

	@Test
	void db() throws Exception
	{
		assertTrue(run("db list").startsWith("<tr><td>name</td><td>currentSize</td>"));
	}

	@Test
	void threaddumpThroughGrep() throws Exception
	{
		// Only lines containing Thread[main] pass the grep, so other threads such as Reference
		// Handler are gone.
		String out = run("threaddump | grep Thread[main]");
		assertTrue(out.startsWith("#1 Thread[main]") && !out.contains("Reference Handler"), out);
	}

	@Test
	void grepOnAColumnTakesALineWithoutThatColumnAsNoMatch() throws Exception
	{
		// With -c:2 grep looks at column 2 only, and a row lacking that column counts as no match;
		// -v inverts this, so such rows, including the processors row, are kept.
		assertEquals("", run("system info | grep -c:2 Java"));
		assertTrue(run("system info | grep -v -c:2 Java").contains("<tr><td>Available processors (cores)</td>"));
	}

	@Test
	void grepHelp() throws Exception
	{
		assertTrue(run("grep --help").contains("grep -v"));
	}

	@Test
	void wcCountsTheLines() throws Exception
	{
		// Splitting on <tr> gives one piece more than the rows, so 5 rows give 6 pieces; wc must
		// then answer "5 [xml]<br/>".
		int rows = run("bld list").split("<tr>").length - 1;
		assertEquals(rows + " [xml]<br/>", run("bld list | wc xml"));
	}

	@Test
	void logShowsTheLinesOfALaterRequest() throws Exception
	{
		// Nothing is logged before the echo request, and the log is then polled up to 20 times 100
		// ms apart, about 2 s in all, with every reply appended so a line seen in any poll counts.
		assertEquals("", run("log -mode:*"));
		send("localhost", "/process/gateway/echo.json", "name", "kim");
		String out = "";
		for (int i = 0; i < 20 && !out.contains("hello kim"); i++)
		{
			Thread.sleep(100);
			out += run("log -mode:*");
		}
		assertTrue(out.contains("<td>corelogic.adapter.LocalInteraction</td>") && out.contains("hello kim"), out);
	}

	@Test
	void runCallsTheMethod() throws Exception
	{
		// run takes class#method, calls it, and prints what it printed ("z") followed by the
		// completion line.
		assertEquals("z<br/>process complete.<br/>", run("run corelogic.servlet.command.cmd.RunCmd#test"));
	}

	@Test
	void sample() throws Exception
	{
		assertTrue(run("sample bld").contains("&lt;transaction name=&quot;price&quot;&gt;"));
	}

	@Test
	void serviceStopAndStart() throws Exception
	{
		assertTrue(run("service list").contains("q(\"service stop performanceMonitor\")"));
		// Stop is followed by start so performanceMonitor ends in the RUNNING state it had before.
		assertEquals("performanceMonitor STOPPED<br/>", run("service stop performanceMonitor"));
		assertEquals("performanceMonitor RUNNING<br/>", run("service start performanceMonitor"));
	}

	@Test
	void sessionInfo() throws Exception
	{
		// The first row of session info is the id of the shared session set on every request.
		assertTrue(run("session info").startsWith("<tr><td>id</td><td>" + session.getId() + "</td></tr>"));
	}

	@Test
	void system() throws Exception
	{
		assertTrue(run("system info").contains("<tr><td>Available processors (cores)</td>"));
		assertTrue(run("system startlog").contains("&lt;f:CoreApplication&gt;"));
	}

	@Test
	void web() throws Exception
	{
		assertTrue(run("web testurl /index.jsp").contains("<tr><td>MENU basic info</td><td>id=home"));
		assertTrue(run("web element base").startsWith("<tr><td>base</td>"));
	}
}
