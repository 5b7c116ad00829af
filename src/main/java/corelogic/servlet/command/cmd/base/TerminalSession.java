package corelogic.servlet.command.cmd.base;

/**
 * <pre>
 * 클래스 명 : TerminalSession
 * 설명    : 명령어를 수행하는 사용자 요청의 SESSION 정보에 대한 인터페이스 정의
 * </pre>
 */
public interface TerminalSession {
	
	public void setAttribute(String key, Object value);
	public Object getAttribute(String key);
	public void removeAttribute(String key);
}
