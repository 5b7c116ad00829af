/*
 * Starts five Recorder services chained by dependencies and checks that shutdown stops them in the
 * exact reverse of their start order.
 */
package fenlevex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceManagerTest
{
	/**
	 * Every Recorder appends to this list, and the single test expects it to start empty.
	 */
	static final List<String> LOG = new ArrayList<String>();

	public static class Recorder extends AbstractService implements CoreService
	{
		public void start()
		{
			// Besides logging, start sets the status to RUNNING.
			status = AbstractService.RUNNING;
			LOG.add("start " + getName());
		}

		public void stop()
		{
			LOG.add("stop " + getName());
		}
	}

	@Test
	void servicesStopInTheReverseOfTheirStartOrder() throws Exception
	{
		// a chain s1 <- s2 <- ... <- s5: stopping in the map order would hit the reverse start order by chance only
		StringBuffer beans = new StringBuffer();
		for (int i = 1; i <= 5; i++)
		{
			// For i = 3 this gives bean s3, named s3, depending on s2 and holding a reference to
			// the service manager.
			beans.append("<bean id=\"s" + i + "\" class=\"" + Recorder.class.getName() + "\"><property name=\"name\" value=\"s" + i + "\"/>"
					+ (i > 1 ? "<property name=\"dependencyServiceIds\" value=\"s" + (i - 1) + "\"/>" : "")
					+ "<property name=\"serviceManager\" ref=\"fenlevex.serviceManager\"/></bean>");
		}
		ServicesTestApp.start(ServicesTestApp.home(), beans.toString(), "");
		ServicesTestApp.stop();
		// The expected order is s1 to s5 on start, then s5 back to s1 on stop.
		assertEquals("[start s1, start s2, start s3, start s4, start s5, stop s5, stop s4, stop s3, stop s2, stop s1]", LOG.toString());
	}
}
