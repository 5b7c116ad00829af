package fenlevex.service;

import fenlevex.CoreApplication;

public interface Service
{

    //STATUS
    public static final int STOPPED = 0;
    public static final int STARTING = 1;
    public static final int RUNNING = 2;
    public static final int STOPPING = 3;
    public static final int PAUSING = 4;
    public static final int PAUSED = 5;
    public static final int RESUMING = 6;

    /**
     * service 시작.
     *
     * @throws Exception
     */
    public void start() throws Exception;

    /**
     * service 중지.
     *
     * @throws Exception
     */
    public void stop() throws Exception;

    /**
     * @return int
     */
    public int getState();

    public String getStatusText();

    public String getInstanceID();

    /**
     * 서비스 명.
     *
     * @return String
     */
    public String getName();

    /**
     *
     * @param mgr ServiceManager
     */
    public void setServiceManager(ServiceManager mgr);

    /**
     *
     * @param coreApp CoreApplication
     */
    public void setCoreApplication(CoreApplication coreApp);

}
