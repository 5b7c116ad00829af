/*
 * Starts the BLD test app with performance monitoring on, passes a timed event naming sample/hello
 * to a new BldProcessEventListener, and expects the BLD monitor's TPS to become positive.
 * Monitoring is disabled before the app stops.
 */
package fenlevex.service.event.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.service.event.EventObject;
import fenlevex.service.performance.PerformanceMonitor;

import corelogic.spi.management.BldTestApp;

import org.junit.jupiter.api.Test;

class BldProcessEventListenerTest
{
	@Test
	void countsTheBldNamedByLocalInteractionEvent() throws Exception
	{
		BldTestApp.start(null, "");
		PerformanceMonitor.enable();
		try
		{
			// let the monitor's first check (on the selector pool) create its statistics first
			PerformanceMonitor.getInstance(PerformanceMonitor.BLD);
			// Waits 300 ms after the monitor is first requested.
			Thread.sleep(300);
			EventObject event = new EventObject("sample/hello");
			// The event gets its time stamp before it is passed to the listener.
			event.setEventTime();
			new BldProcessEventListener().raiseEvent("cf:corelogicBldProcess", event);

			// A TPS above zero shows the event was counted for the BLD monitor.
			assertTrue(PerformanceMonitor.getInstance(PerformanceMonitor.BLD).getTransactionStatistics().getTPS() > 0);
		}
		finally
		{
			PerformanceMonitor.disable();
			BldTestApp.stop();
		}
	}
}
