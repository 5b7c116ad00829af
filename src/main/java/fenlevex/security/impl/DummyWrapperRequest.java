package fenlevex.security.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 원본 요청에 모든 호출을 그대로 위임하는 request wrapper.
 * 일부 메소드만 바꾸고자 할 때 상속해서 사용한다.
 */
public class DummyWrapperRequest extends HttpServletRequestWrapper
{
	public DummyWrapperRequest(HttpServletRequest req)
	{
		super(req);
	}
}
