package fenlevex.security.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 보안 request wrapper 의 기반 클래스. 감싼 원본 요청을 돌려준다.
 */
public class FenlevexSecurityWrapperRequest extends HttpServletRequestWrapper
{
	public FenlevexSecurityWrapperRequest(HttpServletRequest req)
	{
		super(req);
	}

	public HttpServletRequest getHttpServletRequest()
	{
		return (HttpServletRequest) getRequest();
	}
}
