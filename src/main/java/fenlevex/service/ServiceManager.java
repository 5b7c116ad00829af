/*
 * Keeps the registered services and starts and stops them as a group.
 * startService(CoreApplication) first starts every CoreService, recursing depth-first into the
 * beans named as its dependencies and recording each start in startOrder, and then starts the
 * other services. stopService stops the other services first and waits on the selector pool. It
 * then stops the core services in reverse of startOrder and empties both collections, so a
 * dependency stops after the services that needed it.
 */
package fenlevex.service;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ServiceManager
{
    /**
     * Keyed by getInstanceID(), not by the plain name.
     */
    private Map<String, Service> serviceMap = new HashMap<>();
    /**
     * Core services in the order they actually started; the stop step walks it in reverse.
     */
    private List<CoreService> startOrder = new ArrayList<CoreService>();

    /**
     * @param svc Service
     */
    public void addService(Service svc)
    {
        serviceMap.put(svc.getInstanceID(), svc);
        Logger.info.println("<f:ServiceManager> REGISTRATION : " + svc.getName());
    }

    public Service getService(String name)
    {
        // The argument must be an instance ID such as cacheService[1234]; a plain name finds
        // nothing and returns null.
        return serviceMap.get(name);
    }

    public Service[] getServiceArray()
    {
        Collection<Service> svcs = serviceMap.values();
        return svcs.toArray(new Service[svcs.size()]);
    }

    /**
     *
     * @return List
     */
    private List<CoreService> getCoreServiceList()
    {
        List<CoreService> list = new ArrayList<CoreService>();
        Collection<Service> c = serviceMap.values();
        Service[] srcs = c.toArray(new Service[c.size()]);
        for (Service svc : srcs)
        {
            try
            {
                // A service that is not a CoreService fails this cast and is skipped silently; the
                // list follows HashMap order.
                CoreService cSvc = (CoreService) svc;
                list.add(cSvc);
            }
            catch (Exception e)
            {
            }
        }
        return list;
    }

    /**
     * CoreService가 아닌 서비스 목록.
     *
     * @return List
     */
    private List<Service> getNormalServiceList()
    {
        List<Service> list = new ArrayList<Service>();
        Collection<Service> c = serviceMap.values();
        Service[] srcs = c.toArray(new Service[c.size()]);
        for (Service svc : srcs)
        {
            try
            {
                ((CoreService) svc).getState();
            }
            catch (Exception e)
            {
                // Reached only when the cast fails, so this collects exactly the services that are
                // not CoreService.
                list.add(svc);
            }
        }
        return list;
    }


    /**
     * Dependency를 고려하여 Service를 시작한다.
     *
     * @param coreApp CoreApplication
     * @param svc CoreService
     */
    private void startService(CoreApplication coreApp, CoreService svc) throws Exception
    {
        // Dependencies are resolved as beans from the application by id, not from this manager's
        // map. They must not form a cycle, since each call recurses into them before anything
        // starts.
        String[] serviceIds = svc.getDependencyServiceIdArray(); //의존성이 있는 서비스
        for (String serviceId : serviceIds)
        {
            CoreService dependencySvc = (CoreService) CoreApplication.getInstance().getBean(serviceId);
            if (dependencySvc.getState() != CoreService.RUNNING)
                startService(coreApp, dependencySvc); //dependency 서비스 기동
        }
        // Only RUNNING counts as started, so a service whose start() leaves it at STARTING is
        // started again each time it is reached.
        if (svc.getState() != CoreService.RUNNING)
        {
            svc.setCoreApplication(coreApp);
            svc.start(); //service started
            startOrder.add(svc);
            Logger.info.println("<f:ServiceManager> START : " + svc.getName());
        }
    }

    /**
     * Service 시작.
     *
     * @param coreApp CoreApplication
     */
    public void startService(CoreApplication coreApp) throws Exception
    {
        List<CoreService> coreServices = getCoreServiceList(); //core service
        for (CoreService svc : coreServices)
        {
            // An exception from any start propagates and leaves the remaining services unstarted.
            startService(coreApp, svc);
        }
        Logger.info.println("<f:ServiceManager> running CoreService :" + coreServices.size());
        List<Service> userServices = getNormalServiceList(); //user service
        for (Service svc : userServices)
        {
            // Non-core services get no setCoreApplication call here and are not recorded in
            // startOrder.
            svc.start();
        }
        if (userServices.size() > 0)
            Logger.sys.println("<f:ServiceManager> running Service(UserService) :" + userServices.size());
    }

    /**
     * shutdown시 Service 중지.
     *
     * @param coreApp CoreApplication
     */
    public void stopService(CoreApplication coreApp)
    {
        List<Service> userServices = getNormalServiceList(); //user service
        // Stops in reverse of the list's HashMap order; each failure is printed and the loop goes
        // on.
        for (int i = userServices.size() - 1; i >= 0; i--)
        {
            try
            {
                Service svc = userServices.get(i);
                svc.stop(); //service stop
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        // Waits on the selector pool, with the argument 10000, after the non-core services stop
        // and before any core service is stopped.
        coreApp.getSelectorPool().waitingJob(10000);
        List<CoreService> coreServices = startOrder; //coreservice, in start order
        for (int i = coreServices.size() - 1; i >= 0; i--)
        {
            try
            {
                Service svc = coreServices.get(i);
                svc.stop(); //service stop
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Clearing both collections leaves the manager empty, so services must register again
        // before another start.
        serviceMap.clear();
        startOrder.clear();
    }

    private static final class AsyncServiceStarter implements Callable<Object>
    {

        private Service service;

        private AsyncServiceStarter(Service service)
        {
            this.service = service;
        }

        public Object call() throws Exception
        {
            service.start();
            return "";
        }
    }
}
