package fenlevex.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 로그인 페이지를 출력하는 WebAuthorizer 의 기본 클래스
 */
public abstract class AbstractWebAuthorizer implements WebAuthorizer
{
	/**
	 * 로그인 페이지를 출력한다.
	 *
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 * @param redirectUrl 로그인 후 이동할 URL
	 * @throws IOException 출력 오류
	 */
	protected abstract void processLoginPage(HttpServletRequest req, HttpServletResponse resp, String redirectUrl) throws IOException;
}
