/*
 * Runs one application for the whole class. Besides the shipped listeners, it has a
 * WebpageErrorEventListener writing to the "warn" log and a process delay cutline of 300. Each
 * test raises events, or runs tracers, and then polls a log file through log(id), which flushes
 * the writer before reading. Unique nanoTime markers, or the log length taken beforehand, keep
 * text from earlier tests from matching.
 */
package fenlevex.service.event.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.log.SessionTracer;
import fenlevex.security.impl.FenlevexSecurityWrapperRequest;
import fenlevex.service.ServicesTestApp;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEvent;
import fenlevex.service.performance.PerformanceMonitor;
import fenlevex.service.performance.TransactionStatistics;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The listeners of the shipped services-beans.xml, plus a WebpageErrorEventListener with logId "warn".
 */
class EventListenersTest
{
	/**
	 * Shared by every test and stopped once in stop().
	 */
	private static CoreApplication app;

	@BeforeAll
	static void start() throws Exception
	{
		// Only cf:webuserWebpageError events go to the extra listener, and the config sets
		// time-cutline="300" for bldProcessDelay.
		app = ServicesTestApp.start(ServicesTestApp.home(),
				"<bean id=\"errorToWarn\" class=\"fenlevex.service.event.listener.WebpageErrorEventListener\">"
						+ "<property name=\"eventScopes\" value=\"cf:webuserWebpageError\"/>"
						+ "<property name=\"logId\" value=\"warn\"/>"
						+ "<property name=\"frameworkEventManager\" ref=\"fenlevex.eventManager\"/></bean>",
				"<framework-event><bldProcessDelay time-cutline=\"300\"/></framework-event>");
	}

	@AfterAll
	static void stop()
	{
		ServicesTestApp.stop();
	}

	@Test
	void theDefaultListenerLogsLifecycleEvents() throws Exception
	{
		// Only text written after this offset counts, so an earlier reload line cannot match.
		int from = log("debug").length();
		app.getFrameworkEventManager().raiseEvent(FrameworkEvent.FRAMEWORK_CONFIG_RELOAD, null);
		ServicesTestApp.waitFor(() -> log("debug").substring(from).contains("[cf:frameworkConfigReload]"), "the debug line");
	}

	@Test
	void aSessionOverMaxTpsPerUserIsMarkedOverloadedAndCountsForTheMonitor() throws Exception
	{
		((PerformanceCheckListener) app.getBean("fenlevex.listener.performanceCheck")).setMaxTpsPerUser(2);
		MockHttpSession session = new MockHttpSession();
		// The first access creates the session statistics, which must exist before the burst is
		// counted.
		app.getFrameworkEventManager().raiseEvent(FrameworkEvent.WEBUSER_WEBPAGE_ACCESS, accessEvent(session, "http://localhost/tps"));
		ServicesTestApp.waitFor(() -> session.getAttribute("TransactionStatistics") != null, "the session statistics");
		// 14 more accesses make 15 in all with the first.
		for (int i = 0; i < 14; i++)
		{
			app.getFrameworkEventManager().raiseEvent(FrameworkEvent.WEBUSER_WEBPAGE_ACCESS, accessEvent(session, "http://localhost/tps"));
		}
		// 15 accesses in 5 s are 3 per second
		ServicesTestApp.waitFor(() -> ((TransactionStatistics) session.getAttribute("TransactionStatistics")).isOverLoad(), "overload");
		// The same accesses must also have been counted by the webpage monitor.
		assertTrue(PerformanceMonitor.getInstance(PerformanceMonitor.WEBPAGE).getTransactionStatistics().getTPS() > 0);
	}

	@Test
	void aSpanOverTheCutlineIsLoggedAsProcessDelay() throws Exception
	{
		String fast = "fast-" + System.nanoTime();
		String slow = "slow-" + System.nanoTime();
		SessionTracer tracer = SessionTracer.getInstance(this, fast);
		tracer.start();
		tracer.end();
		tracer = SessionTracer.getInstance(this, slow);
		tracer.start();
		// 400 ms is over the 300 cutline, so only this span should be logged.
		Thread.sleep(400);
		tracer.end();
		ServicesTestApp.waitFor(() -> log("monitor").contains(slow), "the delay line");
		// Checked only after the slow line has appeared.
		assertFalse(log("monitor").contains(fast));
	}

	@Test
	void aPageAccessIsLoggedToTheUserLog() throws Exception
	{
		String url = "http://localhost/page-" + System.nanoTime() + ".jsp";
		app.getFrameworkEventManager().raiseEvent(FrameworkEvent.WEBUSER_WEBPAGE_ACCESS, accessEvent(new MockHttpSession(), url));
		ServicesTestApp.waitFor(() -> log("user").contains(url), "the access line");
		// The line holds the remote address, NO_MENU, the url and the bldList value.
		assertTrue(log("user").contains(" 127.0.0.1 NO_MENU " + url + " sample/hello"), log("user"));
	}

	@Test
	void aPageErrorIsDumpedToTheMonitorLogAndToTheLogIdWriter() throws Exception
	{
		String uri = "/error-" + System.nanoTime() + ".jsp";
		// A POST with one parameter and a session attribute, both expected in the dump.
		MockHttpServletRequest req = new MockHttpServletRequest("POST", uri);
		req.addParameter("q", "v1");
		req.getSession().setAttribute("userId", "u1");
		EventObject event = new EventObject();
		event.setRequest(new FenlevexSecurityWrapperRequest(req));
		event.setException(new IllegalStateException("broken page"));
		app.getFrameworkEventManager().raiseEvent(FrameworkEvent.WEBUSER_WEBPAGE_ERROR, event);
		// Both the monitor log and the "warn" log must hold the uri.
		ServicesTestApp.waitFor(() -> log("monitor").contains(uri) && log("warn").contains(uri), "the error dumps");
		String text = log("monitor");
		// Only text from the uri onward is checked, so lines of other tests are ignored.
		String dump = text.substring(text.indexOf(uri));
		assertTrue(dump.contains("q [v1]") && dump.contains("*SESSION:userId [u1]") && dump.contains("broken page"), dump);
	}

	/**
	 * Builds a page access event with a url, bldList "sample/hello", the session and a wrapped
	 * request from 127.0.0.1.
	 */
	private static EventObject accessEvent(HttpSession session, String url)
	{
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/page.jsp");
		req.setRemoteAddr("127.0.0.1");
		EventObject event = new EventObject();
		event.put("url", url);
		event.put("bldList", "sample/hello");
		event.setSession(session);
		event.setRequest(new FenlevexSecurityWrapperRequest(req));
		return event;
	}

	private static String log(String id)
	{
		// The log file is flushed before it is read; a missing file reads as "".
		return ServicesTestApp.read(ServicesTestApp.logFile(id));
	}
}
