package fenlevex.service.event;

public interface FrameworkEventListener
{

    public final static String ALL_EVENT_CATCH = "*";

    /**
     * getEventScopes
     * @return String
     */
    public String getEventScopes();

    /**
     * set EventScopes
     * @param eventScopes String
     */
    public void setEventScopes(String eventScopes);

    /**
     * set Framework Event Manager
     * @param manager FrameworkEventManager
     */
    public void setFrameworkEventManager(FrameworkEventManager manager);

    /**
     * raiseEvent
     * @param scope String
     * @param event EventObject
     */
    public void raiseEvent(String scope, EventObject event);

}
