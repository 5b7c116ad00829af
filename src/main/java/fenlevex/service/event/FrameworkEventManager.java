package fenlevex.service.event;

import java.util.Map;

public interface FrameworkEventManager
{
    /**
     *
     * @param eventListenerMap Map
     */
    public void setEventListenerMap(Map<String, FrameworkEventListener> eventListenerMap);

    /**
     *
     * @param eventListener FrameworkEventListener
     */
    public void registFrameworkEventListener(FrameworkEventListener eventListener);

    /**
     *
     * @param eventListener FrameworkEventListener
     */
    public void unregistFrameworkEventListener(FrameworkEventListener eventListener);

    /**
     * event 발생.
     *
     * @param name String
     * @param event EventObject
     */
    public void raiseEvent(String name, EventObject event);

    /**
     * event listener가 등록되어 있는지 확인.
     *
     * @param scope String
     * @return boolean
     */
    public boolean existEventListener(String scope);
}
