/*
 * Boots the whole web application from a temporary copy of src/main/webapp, through
 * FrameworkContextListener and GateControlServlet. The tests then call the servlet with mock
 * requests for each output format, for the ioschema, codegen, check and info paths, and for login.
 * A loopback HttpServer on a free port turns real HTTP requests into mock requests for the same
 * servlet, so remote .obj calls and the external-service path make real round trips. Its handler
 * rewrites /ext/ to /gateway/, so gateway/echo serves the external BLD ext/echo. The copied
 * docRoot and the servlet, listener and server built once in boot are shared by every test.
 */
package corelogic.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.http.FrameworkContextListener;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;
import fenlevex.security.impl.DefaultFrameworkAdminAuthorizer;
import fenlevex.util.SecurityUtil;
import fenlevex.util.TextZip;

import corelogic.adapter.BaseConnectionFactory;
import corelogic.spi.management.BLContextFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpServer;

/**
 * The /corelogic gateway on a copy of the shipped web application (src/main/webapp),
 * through the real listener, servlet, beans and BLDs, with mock requests.
 * A loopback HTTP server in front of the same servlet serves the remote (.obj) and external-service calls;
 * it stands for another server on which the external BLD "ext/echo" is "gateway/echo".
 */
public class GateControlServletTest
{
	/**
	 * One directory serves the whole class, since the listener and servlet are booted once on it.
	 */
	@TempDir
	static Path docRoot;
	private static MockServletContext servletContext;
	private static FrameworkContextListener listener;
	private static GateControlServlet servlet;
	private static HttpServer server;
	private static int port;

	@BeforeAll
	static void boot() throws Exception
	{
		// Port 0 lets the system pick a free port. It is bound before the copy because config.xml
		// needs the port number.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		port = server.getAddress().getPort();

		// Everything is copied so that tests can change config.xml and add BLDs without touching
		// the source tree. Files.walk yields each directory before its contents, so
		// createDirectories runs before the files in it are copied.
		Path src = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(src))
		{
			for (Path p : (Iterable<Path>) files::iterator)
			{
				Path target = docRoot.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.copy(p, target);
				}
			}
		}
		Path config = docRoot.resolve("WEB-INF/fenlevex/config.xml");
		// The external service points at the loopback server with secure key k. The ext/echo tests
		// show that filterExpress ext/ selects which BLD names go there.
		String ext = "<external-service serverUrl=\"http://localhost:" + port + "/corelogic\" filterExpress=\"ext/\" secureKey=\"k\"/>";
		String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		// The element goes into an existing corelogic section, or else a new resource/corelogic
		// section is appended before </config>.
		if (text.contains("<corelogic>"))
		{
			text = text.replace("<corelogic>", "<corelogic>" + ext);
		}
		else
		{
			text = text.replace("</config>", "<resource><corelogic>" + ext + "</corelogic></resource></config>");
		}
		Files.write(config, text.getBytes(StandardCharsets.UTF_8));

		// FileSystemResourceLoader makes the file: base path resolve on disk.
		servletContext = new MockServletContext("file:" + docRoot, new FileSystemResourceLoader());
		listener = new FrameworkContextListener();
		// The listener initialises the application on this context before the servlet is
		// initialised on it.
		listener.contextInitialized(new ServletContextEvent(servletContext));
		servlet = new GateControlServlet();
		servlet.init(new MockServletConfig(servletContext, "GateControlServlet"));

		server.createContext("/corelogic", exchange ->
		{
			URI uri = exchange.getRequestURI();
			// Stands in for another server: a request for ext/echo there runs here as
			// gateway/echo.
			String path = uri.getPath().replace("/ext/", "/gateway/");
			MockHttpServletRequest req = request(exchange.getRequestMethod(), path.substring("/corelogic".length()));
			req.setServerPort(port);
			if (uri.getRawQuery() != null)
			{
				for (String pair : uri.getRawQuery().split("&"))
				{
					String[] kv = pair.split("=", 2);
					// Only the value is URL-decoded, and a key without = gets an empty value.
					req.addParameter(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
				}
			}
			for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
			{
				// Only the first value of each header is copied.
				req.addHeader(h.getKey(), h.getValue().get(0));
			}
			req.setContent(exchange.getRequestBody().readAllBytes());
			MockHttpServletResponse resp = new MockHttpServletResponse();
			try
			{
				servlet.service(req, resp);
			}
			catch (Exception e)
			{
				// An exception from the servlet becomes a 500, so the remote caller gets a status.
				resp.setStatus(500);
			}
			byte[] body = resp.getContentAsByteArray();
			// -1 tells HttpServer there is no body; otherwise the exact length is sent.
			exchange.sendResponseHeaders(resp.getStatus(), body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
	}

	@AfterAll
	static void shutdown()
	{
		// Each part is checked for null since boot may fail before all of them are built. The
		// server stops first so that no request reaches a destroyed servlet.
		if (server != null)
		{
			server.stop(0);
		}
		if (servlet != null)
		{
			servlet.destroy();
		}
		if (listener != null)
		{
			listener.contextDestroyed(new ServletContextEvent(servletContext));
		}
	}

	// GET/POST /corelogic<pathInfo> from http://localhost, peer 127.0.0.1
	private static MockHttpServletRequest request(String method, String pathInfo)
	{
		// A null pathInfo addresses /corelogic itself, as the info page test does.
		MockHttpServletRequest req = new MockHttpServletRequest(servletContext, method, "/corelogic" + (pathInfo == null ? "" : pathInfo));
		req.setServletPath("/corelogic");
		req.setPathInfo(pathInfo);
		req.setServerName("localhost");
		// Loopback peer and server name localhost. Tests that need other treatment override the
		// server name or the port.
		req.setRemoteAddr("127.0.0.1");
		return req;
	}

	private static MockHttpServletResponse service(MockHttpServletRequest req) throws Exception
	{
		MockHttpServletResponse resp = new MockHttpServletResponse();
		servlet.service(req, resp);
		return resp;
	}

	private static MockHttpServletResponse get(String pathInfo, String... params) throws Exception
	{
		MockHttpServletRequest req = request("GET", pathInfo);
		for (int i = 0; i < params.length; i += 2)
		{
			req.addParameter(params[i], params[i + 1]);
		}
		return service(req);
	}

	@Test
	void jsonGivesTheOutput() throws Exception
	{
		// The echo BLD returns the name, and msg as hello plus the name.
		MockHttpServletResponse resp = get("/process/gateway/echo.json", "name", "kim");
		assertEquals(200, resp.getStatus());
		assertTrue(resp.getContentAsString().contains("hello kim"), resp.getContentAsString());
	}

	@Test
	void jsonpWrapsTheJsonInTheRequestedCallback() throws Exception
	{
		// _callback names the function that wraps the JSON.
		String body = get("/process/gateway/echo.jsonp", "name", "kim", "_callback", "f").getContentAsString();
		assertTrue(body.startsWith("f(") && body.endsWith(");") && body.contains("hello kim"), body);
	}

	@Test
	void csvJoinsTheFieldsWithCommas() throws Exception
	{
		assertEquals("kim,hello kim", get("/process/gateway/echo.csv", "name", "kim").getContentAsString().trim());
	}

	@Test
	void csvQuotesAValueThatHoldsACommaOrAQuote() throws Exception
	{
		// A value holding a comma or a quote is wrapped in quotes, with inner quotes doubled.
		assertEquals("\"Kim, Ann\",\"hello Kim, Ann\"", get("/process/gateway/echo.csv", "name", "Kim, Ann").getContentAsString().trim());
		assertEquals("\"a \"\"b\"\"\",\"hello a \"\"b\"\"\"", get("/process/gateway/echo.csv", "name", "a \"b\"").getContentAsString().trim());
	}

	@Test
	void tsvJoinsTheFieldsWithTabsAndNothingAfter() throws Exception
	{
		assertEquals("kim\thello kim", get("/process/gateway/echo.tsv", "name", "kim").getContentAsString().trim());
	}

	@Test
	void csvAndTsvPutEachRowOfEachBlockOnItsOwnLine() throws Exception
	{
		assertEquals("hello Ann\nhello Bob\n2", get("/process/sample/hello.csv", "name", "Ann", "name", "Bob").getContentAsString().trim());
		assertEquals("hello Ann\nhello Bob\n2", get("/process/sample/hello.tsv", "name", "Ann", "name", "Bob").getContentAsString().trim());
	}

	@Test
	void xhtmlGivesTableRows() throws Exception
	{
		// data-only returns just the table rows, and both values are HTML-escaped.
		String body = get("/process/gateway/echo.xhtml", "name", "<kim>", "data-only", "true").getContentAsString();
		assertEquals("<tr><td>&lt;kim&gt;</td><td>hello &lt;kim&gt;</td></tr>", body);
	}

	@Test
	void xmlGivesBlocksOfFieldElements() throws Exception
	{
		MockHttpServletResponse resp = get("/process/gateway/echo.xml", "name", "kim");
		assertTrue(resp.getContentType().startsWith("text/xml"));
		assertTrue(resp.getContentAsString().contains("<dataset><out><name>kim</name><msg>hello kim</msg></out></dataset>"), resp.getContentAsString());
	}

	@Test
	void soapEnvelopeInAndOut() throws Exception
	{
		// The SOAP namespace is the BLD's target namespace, read from its context so that the
		// envelope matches.
		String ns = BLContextFactory.getInstance().getBusinessLogicContext("gateway/echo").getTargetNamespace();
		MockHttpServletRequest req = request("POST", "/process/gateway/echo.soap");
		req.setContentType("text/xml; charset=utf-8");
		req.setContent(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q0=\"" + ns + "\">"
			+ "<soap:Body><q0:getDataSet><q0:dataset><q0:in><q0:name>kim</q0:name></q0:in></q0:dataset></q0:getDataSet></soap:Body>"
			+ "</soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		String body = service(req).getContentAsString();
		// The answer puts the dataset in the default namespace, with the output blocks inside a
		// result element.
		assertTrue(body.contains("<soap:Body><dataset xmlns=\"" + ns + "\"><result><out><name>kim</name><msg>hello kim</msg></out></result></dataset>"), body);
	}

	@Test
	void objReadsAndWritesSerializedDataSets() throws Exception
	{
		// The .obj format takes and returns a Java-serialized DataSet.
		DataSet input = new DataSet();
		input.put("name", "kim");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos))
		{
			oos.writeObject(input);
		}
		MockHttpServletRequest req = request("POST", "/process/gateway/echo.obj");
		req.setContent(bos.toByteArray());
		MockHttpServletResponse resp = service(req);
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(resp.getContentAsByteArray())))
		{
			assertEquals("hello kim", ((DataSet) ois.readObject()).getText("msg"));
		}
	}

	@Test
	void objSendsTheErrorOfAFailedBld() throws Exception
	{
		// a BLD whose script fails, only in this copy of the web application
		Files.write(docRoot.resolve("WEB-INF/bld/gateway/fail.xml"), ("<transaction><info><http-access>true</http-access></info>"
			+ "<processor-info type=\"java\"><script language=\"java\">throw new Exception(\"boom\");</script></processor-info>"
			+ "<input><block name=\"in\"><field name=\"name\" type=\"string\"/></block></input>"
			+ "<output><block name=\"out\"><field name=\"msg\" type=\"string\"/></block></output></transaction>").getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos))
		{
			oos.writeObject(new DataSet());
		}
		// On failure the .obj answer is the serialized ResourceException instead of a DataSet.
		MockHttpServletRequest req = request("POST", "/process/gateway/fail.obj");
		req.setContent(bos.toByteArray());
		MockHttpServletResponse resp = service(req);
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(resp.getContentAsByteArray())))
		{
			assertInstanceOf(ResourceException.class, ois.readObject());
		}
		// run from another program, the error reaches its caller
		BaseConnectionFactory factory = new BaseConnectionFactory();
		// Through the loopback server, the remote connection turns that object back into a thrown
		// ResourceException carrying the script's message.
		factory.setBldServerUrl("http://localhost:" + port);
		assertTrue(assertThrows(ResourceException.class, () -> factory.getConnection().createInteraction().execute("gateway/fail", new DataSet()))
			.getMessage().contains("boom"));
	}

	@Test
	void unknownBldIsNotFound() throws Exception
	{
		MockHttpServletResponse resp = get("/process/gateway/none.json");
		assertEquals(404, resp.getStatus());
		// An unknown BLD gives 404 with BLD_NOT_FOUND and its name as text.
		assertEquals("BLD_NOT_FOUND:gateway/none", resp.getContentAsString());
	}

	@Test
	void publicBldAndBundlesRunWithoutLoginButTheTerminalNeedsIt() throws Exception
	{
		MockHttpServletRequest req = request("GET", "/process/gateway/echo.json");
		req.setServerName("127.0.0.1");
		req.addParameter("name", "kim");
		MockHttpServletResponse resp = service(req);
		assertEquals(200, resp.getStatus());
		assertEquals("{\"name\":\"kim\",\"msg\":\"hello kim\"}", resp.getContentAsString());

		// The bundle's path is the digest of the CSS path it serves.
		MockHttpServletRequest comp = request("GET", "/comp/" + TextZip.digest("/common/css/site.css") + ".css");
		comp.setServerName("127.0.0.1");
		comp.addParameter("c", "c");
		resp = service(comp);
		assertEquals(200, resp.getStatus());
		assertTrue(resp.getContentAsString().contains("#content"), resp.getContentAsString());

		MockHttpServletRequest terminal = request("GET", "/terminal");
		terminal.setServerName("127.0.0.1");
		assertEquals(403, service(terminal).getStatus());
	}

	@Test
	void privateBldNeedsTheAdminLoginAndLogoutEndsIt() throws Exception
	{
		MockHttpSession session = new MockHttpSession(servletContext);
		MockHttpServletRequest req = request("GET", "/process/gateway/private.json");
		req.setServerName("127.0.0.1");
		req.addParameter("name", "kim");
		req.setSession(session);
		// Without a login the private BLD is refused with 403.
		assertEquals(403, service(req).getStatus());

		MockHttpServletRequest login = request("POST", "/process/gateway/private.json");
		login.setServerName("127.0.0.1");
		login.setSession(session);
		login.addParameter("adminId", "admin");
		login.addParameter("adminPwd", "admin");
		// The login post with admin credentials redirects to this target with a query appended,
		// and stores the id in the session.
		login.addParameter("redirect", "/corelogic/process/gateway/private.json");
		String idBeforeLogin = session.getId();
		MockHttpServletResponse loggedIn = service(login);
		assertTrue(loggedIn.getRedirectedUrl().startsWith("/corelogic/process/gateway/private.json?"));
		assertEquals("admin", session.getAttribute("fenlevex.adminId"));
		// A changed session id shows that the session was renewed at login.
		assertNotEquals(idBeforeLogin, session.getId());

		MockHttpServletRequest again = request("GET", "/process/gateway/private.json");
		again.setServerName("127.0.0.1");
		again.addParameter("name", "kim");
		again.setSession(session);
		MockHttpServletResponse ok = service(again);
		assertEquals(200, ok.getStatus());
		assertTrue(ok.getContentAsString().contains("hello kim"));

		MockHttpServletRequest logout = request("GET", "/process/gateway/private.json");
		logout.setServerName("127.0.0.1");
		logout.addParameter("logout", "true");
		logout.setSession(session);
		// logout=true invalidates the whole session.
		service(logout);
		assertTrue(session.isInvalid());
	}

	@Test
	void storedDigestPasswordIsMatchedByThePasswordOnly() throws Exception
	{
		DefaultFrameworkAdminAuthorizer authorizer = new DefaultFrameworkAdminAuthorizer();
		// The stored password is the digest of s3cret. The loop expects the plain password to log
		// in with 302 and the digest itself to be refused with 403.
		authorizer.setUserinfoMap(Map.of("admin", SecurityUtil.digest("s3cret")));
		for (String pwd : new String[] { SecurityUtil.digest("s3cret"), "s3cret" })
		{
			MockHttpServletRequest login = request("POST", "/process/gateway/private.json");
			login.setServerName("127.0.0.1");
			login.addParameter("adminId", "admin");
			login.addParameter("adminPwd", pwd);
			login.addParameter("redirect", "/corelogic");
			MockHttpServletResponse resp = new MockHttpServletResponse();
			// The authorizer is called directly, with null as its third argument, so the servlet
			// plays no part.
			authorizer.authorize(login, resp, null);
			assertEquals(pwd.equals("s3cret") ? 302 : 403, resp.getStatus(), pwd);
		}
	}

	@Test
	void ioschemaXmlHidesTheScript() throws Exception
	{
		String body = get("/ioschema/gateway/echo.xml").getContentAsString();
		assertTrue(body.contains("<transaction>") && body.contains("name=\"msg\""), body);
		// The published schema must not include the script.
		assertFalse(body.contains("<script"), body);
	}

	@Test
	void ioschemaWsdlPointsAtTheSoapAddress() throws Exception
	{
		String body = get("/ioschema/gateway/echo.wsdl").getContentAsString();
		assertTrue(body.contains("location=\"http://localhost/corelogic/process/gateway/echo.soap\""), body);
		assertTrue(body.contains("<xs:element name=\"getDataSet\">") && body.contains("<xs:element name=\"msg\" type=\"xs:string\""), body);
		// No ${ text may remain in the WSDL.
		assertFalse(body.contains("${"), body);
	}

	@Test
	void ioschemaWsdlGivesEachRequestItsOwnAddress() throws Exception
	{
		assertTrue(get("/ioschema/gateway/echo.wsdl").getContentAsString().contains("location=\"http://localhost/corelogic/process/gateway/echo.soap\""));
		MockHttpServletRequest req = request("GET", "/ioschema/gateway/echo.wsdl");
		// The address follows each request's port. The earlier default request has no port in its
		// address.
		req.setServerPort(8102);
		String body = service(req).getContentAsString();
		assertTrue(body.contains("location=\"http://localhost:8102/corelogic/process/gateway/echo.soap\""), body);
	}

	@Test
	void ioschemaBldLeavesOutAnEmptyBlockProperty() throws Exception
	{
		// Property a is empty and b is 1, so the assertion checks that only b appears in the BLD's
		// JSON description.
		Files.write(docRoot.resolve("WEB-INF/bld/gateway/props.xml"), ("<transaction><processor-info type=\"java\"/>"
			+ "<input><block name=\"in\" properties=\"a=;b=1\"><field name=\"name\" type=\"string\"/></block></input>"
			+ "<output><block name=\"out\"><field name=\"msg\" type=\"string\"/></block></output></transaction>").getBytes(StandardCharsets.UTF_8));
		String body = get("/ioschema/gateway/props.bld").getContentAsString();
		assertTrue(body.contains("\"properties\":{\"b\":\"1\"},\"fields\""), body);
	}

	@Test
	void ioschemaJsonDescribesTheOutputFieldsOrWithModeInputTheInputFields() throws Exception
	{
		String body = get("/ioschema/gateway/echo.json").getContentAsString();
		assertTrue(body.startsWith("{\"type\":\"object\"") && body.contains("\"msg\""), body);
		// mode=input switches the schema to the input block, so name is present and msg is not.
		String input = get("/ioschema/gateway/echo.json", "mode", "input").getContentAsString();
		assertTrue(input.contains("\"name\"") && !input.contains("\"msg\""), input);
	}

	@Test
	void codegenNamesTheFields() throws Exception
	{
		String jsp = get("/codegen/gateway/echo.jsp").getContentAsString();
		assertTrue(jsp.contains("interact.execute(\"gateway/echo\"") && jsp.contains("name"), jsp);
		String ajax = get("/codegen/gateway/echo.ajax").getContentAsString();
		// The generated Ajax code calls the xhtml data-only URL and names the name field.
		assertTrue(ajax.contains("/corelogic/process/gateway/echo.xhtml?data-only=true") && ajax.contains("name='name'") && ajax.contains("Message"), ajax);
	}

	@Test
	void infoPageFromLoopback() throws Exception
	{
		// A GET on /corelogic itself from loopback answers in XML with the framework's name.
		MockHttpServletResponse resp = service(request("GET", null));
		assertTrue(resp.getContentType().startsWith("text/xml"));
		assertTrue(resp.getContentAsString().contains("<name>FenleVex</name>"), resp.getContentAsString());
	}

	@Test
	void checkAnswersTheBldFileTime() throws Exception
	{
		File f = docRoot.resolve("WEB-INF/bld/gateway/echo.xml").toFile();
		// check returns the BLD file's modification time, in milliseconds, as text.
		assertEquals(String.valueOf(f.lastModified()), get("/check/gateway/echo.xml").getContentAsString());
	}

	@Test
	void remoteRunThroughObjWithBldServerUrl() throws Exception
	{
		BaseConnectionFactory factory = new BaseConnectionFactory();
		// A BLD server URL makes the connection run the BLD remotely over the loopback server, in
		// the .obj format checked above.
		factory.setBldServerUrl("http://localhost:" + port);
		DataSet input = new DataSet();
		input.put("name", "kim");
		DataSet output = factory.getConnection().createInteraction().execute("gateway/echo", input);
		assertEquals("hello kim", output.getText("msg"));
	}

	@Test
	void externalServiceBldIsCheckedDownloadedAndRunThere() throws Exception
	{
		DataSet input = new DataSet();
		input.put("name", "kim");
		// The assertions show that ext/echo is fetched from the external server and saved under
		// WEB-INF/bld/ext, with the remote file's time and without its script. It is then run on
		// the external server.
		DataSet output = new InteractionBean().execute("ext/echo", input);
		assertEquals("hello kim", output.getText("msg"));
		File downloaded = docRoot.resolve("WEB-INF/bld/ext/echo.xml").toFile();
		assertTrue(downloaded.exists());
		assertEquals(docRoot.resolve("WEB-INF/bld/gateway/echo.xml").toFile().lastModified(), downloaded.lastModified());
		assertFalse(new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8).contains("<script"));
	}

	@Test
	void aGatheredAnswerAndAnExternalBldRunIntoTheCallersOutputRaiseTheSuccessEvent() throws Exception
	{
		List<String> events = new CopyOnWriteArrayList<String>();
		AbstractFrameworkEventListener listener = new AbstractFrameworkEventListener()
		{
			public void raiseEvent(String name, EventObject event)
			{
				// Each event is recorded as the BLD name from cf.df, a space and the event name.
				events.add(event.get("cf.df") + " " + name);
			}
		};
		// Only the success and fail events of BLD processing reach this listener.
		listener.setEventScopes("cf:corelogicBldProcessSuccess,cf:corelogicBldProcessFail");
		FrameworkEventManager em = CoreApplication.getInstance().getFrameworkEventManager();
		em.registFrameworkEventListener(listener);
		try
		{
			DataSet input = new DataSet();
			input.put("name", "kim");
			DataSet output = new DataSet();
			// This overload fills the caller's output DataSet, which the assertion then reads.
			new InteractionBean().execute("ext/echo", input, output);
			assertEquals("hello kim", output.getText("msg"));

			// identical requests while one runs wait for its answer
			Files.write(docRoot.resolve("WEB-INF/bld/gateway/slow.xml"), ("<transaction><processor-info type=\"java\">"
				+ "<property name=\"gettering.request\" value=\"true\"/>"
				+ "<script language=\"java\">Thread.sleep(1000); output.put(\"msg\", \"slow \" + input.getText(\"name\"));</script></processor-info>"
				+ "<input><block name=\"in\"><field name=\"name\" type=\"string\"/></block></input>"
				+ "<output><block name=\"out\"><field name=\"msg\" type=\"string\"/></block></output></transaction>").getBytes(StandardCharsets.UTF_8));
			// A first run with empty input. Its success is one of the three gateway/slow events
			// counted below.
			new InteractionBean().execute("gateway/slow", new DataSet());
			Thread first = new Thread(() ->
			{
				try
				{
					// ResourceException is checked, so the runnable rethrows it unchecked.
					new InteractionBean().execute("gateway/slow", input);
				}
				catch (ResourceException e)
				{
					throw new RuntimeException(e);
				}
			});
			first.start();
			// 300 ms puts the second request inside the first one's 1000 ms sleep, with the same
			// input. Because of gettering.request, it waits for the first one's answer.
			Thread.sleep(300);
			assertEquals("slow kim", new InteractionBean().execute("gateway/slow", input).getText("msg"));
			first.join();

			// Polls up to 50 times, 100 ms apart, until four events are seen: one for ext/echo and
			// three for gateway/slow.
			for (int i = 0; i < 50 && events.stream().filter(e -> e.startsWith("ext/echo ") || e.startsWith("gateway/slow ")).count() < 4; i++)
			{
				Thread.sleep(100);
			}
			// substring(9) strips the nine characters of ext/echo and its space.
			assertEquals(List.of("cf:corelogicBldProcessSuccess"), events.stream().filter(e -> e.startsWith("ext/echo ")).map(e -> e.substring(9)).toList());
			// The waiting request raises its own success event, making three.
			assertEquals(3, events.stream().filter(e -> e.equals("gateway/slow cf:corelogicBldProcessSuccess")).count(), events.toString());

			// a failed gathered run lets the next identical request run at once
			Files.write(docRoot.resolve("WEB-INF/bld/gateway/slowfail.xml"), new String(Files.readAllBytes(docRoot.resolve("WEB-INF/bld/gateway/slow.xml")), StandardCharsets.UTF_8)
				.replace("Thread.sleep(1000);", "if (true) throw new RuntimeException(\"down\");").getBytes(StandardCharsets.UTF_8));
			assertThrows(ResourceException.class, () -> new InteractionBean().execute("gateway/slowfail", input));
			long start = System.currentTimeMillis();
			assertThrows(ResourceException.class, () -> new InteractionBean().execute("gateway/slowfail", input));
			// The second failure must come within 10 s, so it must not be waiting on the failed
			// run.
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
		finally
		{
			// The listener is removed even when an assertion fails, since the event manager
			// belongs to the shared application.
			em.unregistFrameworkEventListener(listener);
		}
	}
}
