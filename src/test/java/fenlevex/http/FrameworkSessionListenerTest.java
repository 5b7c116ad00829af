/*
 * Checks that creating and destroying an HTTP session through FrameworkSessionListener raises the
 * two matching framework events, and that the destroy event still carries the session's
 * attributes. A listener subscribed to both names records each event by name and counts down a
 * latch. The test waits on that latch for up to ten seconds instead of assuming the events arrive
 * before the calls return. The listener is unregistered in finally so later tests do not receive
 * its events.
 */
package fenlevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class FrameworkSessionListenerTest
{
	@Test
	void sessionCreateAndEndRaiseEvents() throws Exception
	{
		CoreApplication app = WebTestApp.start();
		Map<String, EventObject> seen = new ConcurrentHashMap<String, EventObject>();
		CountDownLatch latch = new CountDownLatch(2);
		AbstractFrameworkEventListener listener = new AbstractFrameworkEventListener()
		{
			public void raiseEvent(String eventName, EventObject eventSource)
			{
				seen.put(eventName, eventSource);
				latch.countDown();
			}
		};
		// Event names are comma separated and must match the raised names exactly as spelled,
		// including Destory.
		listener.setEventScopes("cf:webuserSessionCreate,cf:webuserSessionDestory");
		listener.setFrameworkEventManager(app.getFrameworkEventManager());
		try
		{
			MockHttpSession session = new MockHttpSession();
			session.setAttribute("userId", "u1");
			FrameworkSessionListener sessionListener = new FrameworkSessionListener();
			sessionListener.sessionCreated(new HttpSessionEvent(session));
			sessionListener.sessionDestroyed(new HttpSessionEvent(session));
			// On timeout the message lists the event names that did arrive.
			assertTrue(latch.await(10, TimeUnit.SECONDS), seen.keySet().toString());
			assertEquals("u1", seen.get("cf:webuserSessionDestory").get("userId"));
		}
		finally
		{
			app.getFrameworkEventManager().unregistFrameworkEventListener(listener);
		}
	}
}
