/*
 * Registers a recording bean under the id fenlevex.clusteringEventService, raises a clustering
 * event through the framework event manager and expects that bean to receive the same event.
 */
package fenlevex.service.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.CoreApplication;
import fenlevex.service.ServicesTestApp;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEvent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ClusteringEventServiceTest
{
	/**
	 * Capacity 10; add throws if the queue is full.
	 */
	static final BlockingQueue<EventObject> SENT = new ArrayBlockingQueue<EventObject>(10);

	/** bean fenlevex.clusteringEventService */
	public static class Recorder implements ClusteringEventService
	{
		public void send(EventObject event)
		{
			SENT.add(event);
		}
	}

	@Test
	void clusteringEventsGoToTheClusteringEventServiceBean() throws Exception
	{
		// The bean is added through the extra beans.xml, with no extra config elements.
		CoreApplication app = ServicesTestApp.start(ServicesTestApp.home(),
				"<bean id=\"fenlevex.clusteringEventService\" class=\"" + Recorder.class.getName() + "\"/>", "");
		try
		{
			EventObject event = new EventObject("to the cluster");
			app.getFrameworkEventManager().raiseEvent(FrameworkEvent.CLUSTERING_EVENT_MSG, event);
			// poll waits up to 10 s; if it times out, the null result fails the test with a
			// NullPointerException.
			assertEquals("to the cluster", SENT.poll(10, TimeUnit.SECONDS).get(EventObject.DEFAULT_KEY));
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}
}
