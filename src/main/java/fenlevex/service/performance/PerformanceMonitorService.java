/*
 * Starts and stops monitoring. start enables session tracing and then the performance monitor, and
 * stop disables them in reverse order. Status moves through starting and running, or stopping and
 * stopped, around each step.
 */
package fenlevex.service.performance;

import fenlevex.log.SessionTracer;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;

public class PerformanceMonitorService extends AbstractService implements CoreService {
    public void start() throws Exception {
        status=AbstractService.STARTING;
        SessionTracer.enable();
        PerformanceMonitor.enable();
        status=AbstractService.RUNNING;
        
    }

    public void stop() throws Exception {
        status=AbstractService.STOPPING;
        PerformanceMonitor.disable();
        SessionTracer.disable();
        status=AbstractService.STOPPED;
    }

}
