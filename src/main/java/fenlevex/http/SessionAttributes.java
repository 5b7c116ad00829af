/*
 * Wraps an HttpSession and copies its attributes into _attrs once, at construction. Both
 * setAttribute forms write to the session and to _attrs, and getAttribute reads the live session.
 */
package fenlevex.http;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 * HttpSession 의 속성을 제공하는 HttpAttributes.
 */
public class SessionAttributes extends HttpAttributes
{
	private HttpSession session;

	public SessionAttributes(HttpSession session)
	{
		this.session = session;
		// This is a one-time snapshot: attributes changed on the session elsewhere later are not
		// seen in _attrs.
		Enumeration<String> names = session.getAttributeNames();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			_attrs.put(name, session.getAttribute(name));
		}
	}

	public void setAttribute(String key, Object obj)
	{
		session.setAttribute(key, obj);
		_attrs.put(key, obj);
	}

	public void setAttribute(String key, Object obj, boolean addFlag)
	{
		session.setAttribute(key, obj);
		// The session always gets the plain value; only _attrs tells add apart from put.
		if (addFlag)
		{
			_attrs.add(key, obj);
		}
		else
		{
			_attrs.put(key, obj);
		}
	}

	public Object getAttribute(String key)
	{
		return session.getAttribute(key);
	}

	public HttpSession getHttpSession()
	{
		return session;
	}

	public HttpAttributes getSessionAttributes()
	{
		// Returns itself, since this object already holds the session's attributes.
		return this;
	}
}
