/*
 * Turns servlet session callbacks into framework events. These cover creation, destruction,
 * binding, activation and attribute changes. Each callback puts the servlet event into a new
 * EventObject under the key "cf.df". It then raises that object through the CoreApplication event
 * manager, using a fixed event name for each callback. Listeners tell the callbacks apart only by
 * that name.
 */
package fenlevex.http;

import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;

import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class FrameworkSessionListener implements HttpSessionListener
									  , HttpSessionAttributeListener
									  , HttpSessionBindingListener
									  , HttpSessionActivationListener
									  , Serializable
{
	private static final long serialVersionUID = 1L;
	
	public void sessionCreated(HttpSessionEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		
		// Creation events are dropped when no CoreApplication instance exists yet.
		CoreApplication app =  CoreApplication.getInstance();
		if (app != null)
			app.getFrameworkEventManager().raiseEvent("cf:webuserSessionCreate", eventSrc);
	}

	/**
	 * Copies every attribute of the ending session into the event by name, so listeners can still
	 * read the session's values. "cf.df" is put last, so it replaces any attribute with that name.
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		EventObject eventSrc = new EventObject();
		HttpSession s= event.getSession();
		
		for (Enumeration e = s.getAttributeNames();e.hasMoreElements();) {
			String key = e.nextElement().toString();
			eventSrc.put(key, s.getAttribute(key));
		}
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionDestory", eventSrc);
	}

	/**
	 * The container calls valueBound and valueUnbound only when an instance of this class is
	 * itself added to or removed from a session.
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionValuebind", eventSrc);
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionValueunbind", eventSrc);
	}

	/**
	 * Activation and passivation are signalled for session attributes when the container moves or
	 * stores a session; Serializable lets this object travel with it.
	 */
	public void sessionDidActivate(HttpSessionEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionDidActivate", eventSrc);		
	}

	public void sessionWillPassivate(HttpSessionEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionWillPassivate", eventSrc);
	}

	/**
	 * Attribute events fire for any attribute change in any session.
	 */
	public void attributeAdded(HttpSessionBindingEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionAttributeAdd", eventSrc);
		

	}

	public void attributeRemoved(HttpSessionBindingEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionAttributeRemove", eventSrc);
	}

	public void attributeReplaced(HttpSessionBindingEvent event) {
		EventObject eventSrc = new EventObject();
		eventSrc.put("cf.df", event);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:webuserSessionAttributeReplace", eventSrc);
	}	
}
