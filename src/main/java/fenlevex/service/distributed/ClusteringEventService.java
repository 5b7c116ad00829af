package fenlevex.service.distributed;

import fenlevex.service.event.EventObject;

import java.io.IOException;

/**
 * sends a framework event (cf:clusteringEventMsg) to the other servers of a cluster.
 * optional bean "fenlevex.clusteringEventService".
 */
public interface ClusteringEventService
{
	void send(EventObject eventSource) throws IOException;
}
