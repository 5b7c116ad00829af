package fenlevex.service.performance;

import fenlevex.log.SessionTracer;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;

public class PerformanceMonitorService extends AbstractService implements CoreService {
    public void start() throws Exception {
        status=1;
        SessionTracer.enable();
        PerformanceMonitor.enable();
        status=2;
        
    }

    public void stop() throws Exception {
        status=3;
        PerformanceMonitor.disable();
        SessionTracer.disable();
        status=0;
    }

}
