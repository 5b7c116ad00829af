package corelogic.servlet.command.cmd.base;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * <pre>
 * 클래스 명 : HttpTerminalSession
 * 설명    : HTTP Session 기반의 터미널 session 기능 처리
 * </pre>
 */
public class HttpTerminalSession implements TerminalSession {
	private HttpSession session;

	public HttpTerminalSession(HttpSession session) {
		this.session = session;
	}

	@Override
	public void setAttribute(String key, Object value) {
		session.setAttribute(key, new AttributeValue(value));
	}

	@Override
	public Object getAttribute(String key) {
		AttributeValue val = (AttributeValue) session.getAttribute(key);
		if (val != null) {
			return val.getValueObject();
		}
		return val;
	}

	@Override
	public void removeAttribute(String key) {
		session.removeAttribute(key);
	}
	
	/**
	 * <pre>
	 * 클래스명   : AttributeValue
	 * 설명      : session 에 저장되는 값을 감싸는 Wrapper 객체. 값은 transient 로 직렬화되지 않는다.
	 * </pre>
	 */
	private static final class AttributeValue implements Serializable {  
       private static final long serialVersionUID = 2702910956827229698L;
		private transient Object value;
		private AttributeValue(Object value) {
			this.value = value;
		}
		
		private Object getValueObject() {
			return this.value;
		}
	}	
	
	
}
