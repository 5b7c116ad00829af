package fenlevex.service.event;

public interface FrameworkEvent
{

    /**
     *  - web server가 기동되는 시점..
     */
    public final static String SERVER_START = "cf:serverStart";

    /**
     *  - shutdown 될 때..
     */
    public final static String SERVER_STOPPING = "cf:serverStopping";

    /**
     *  - login 시 발생
     */
    public final static String WEBUSER_LOGIN = "cf:webuserLogin";

    /**
     *  - logout 시 발생
     */
    public final static String WEBUSER_LOGOUT = "cf:webuserLogout";

    public final static String SERVER_BIZ_OVERLOAD = "cf:serverBizOverload";

    /**
     * - webuser session이 만들어 질 때..
     */
    public final static String WEBUSER_SESSION_CREATE = "cf:webuserSessionCreate";

    /**
     * - webuser session이 소멸될 때..
     */
    public final static String WEBUSER_SESSION_DESTORY = "cf:webuserSessionDestory";

    /**
     * - webuser session에 attribute가 추가될 때..
     */
    public final static String WEBUSER_SESSION_ATTR_ADD = "cf:webuserSessionAttributeAdd";

    public final static String WEBUSER_SESSION_ATTR_REPLACE = "cf:webuserSessionAttributeReplace";

    /**
     * - webuser session의  attribute가 삭제될 때..
     */
    public final static String WEBUSER_SESSION_ATTR_REMOVE = "cf:webuserSessionAttributeRemove";

    /**
     * - webuser가 web page를 접근하다가 에러 발생시
     */
    public final static String WEBUSER_WEBPAGE_ERROR = "cf:webuserWebpageError";

    /**
     * - 지연시간을 피드백 받기 위한 event
     */
    public final static String WEBUSER_PROCESS_DELAY = "cf:webuserProcessDelay";

    /**
     * - webuser가 web page를 접근할 때
     */
    public final static String WEBUSER_WEBPAGE_ACCESS = "cf:webuserWebpageAccess";

    /**
     * - webuser session에 value가 bind될 때..
     */
    public final static String WEBUSER_SESSION_VALUEBIND = "cf:webuserSessionValuebind";

    public final static String WEBUSER_SESSION_VALUEUNBIND = "cf:webuserSessionValueunbind";

    public final static String WEBUSER_SESSION_DID_ACTIVATE = "cf:webuserSessionDidActivate";

    public final static String WEBUSER_SESSION_WILL_PASSIVATE = "cf:webuserSessionWillPassivate";

    /**
     * - corelogic 처리 시 발생
     */
    public final static String CORELOGIC_PROCESS_BLD = "cf:corelogicBldProcess";

    public final static String CORELOGIC_PROCESS_BLD_SUCCESS = "cf:corelogicBldProcessSuccess";

    /**
     * - corelogic 처리시 error가 나면 발생
     */
    public final static String CORELOGIC_PROCESS_BLD_FAIL = "cf:corelogicBldProcessFail";

    /**
     * - bld가 local framework에 load 될 때..
     */
    public final static String CORELOGIC_LOAD_BLD = "cf:corelogicLoadBld";

    /**
     * - cluster server 상태 변화
     */
    public final static String CLUSTERING_STATUS_CHANGE = "cf:clusteringStatusChange";

    /**
     * - for cluster server
     */
    public final static String CLUSTERING_EVENT_MSG = "cf:clusteringEventMsg";

    public final static String ELEMENT_CHANGE = "cf:elementChanged";

    public final static String FRAMEWORK_CONFIG_RELOAD = "cf:frameworkConfigReload";
}
