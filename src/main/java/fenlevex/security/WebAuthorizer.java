package fenlevex.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 웹 요청의 접근 권한을 확인한다.
 */
public interface WebAuthorizer
{
	/**
	 * 요청의 접근을 허용하는지 확인한다. 허용하지 않으면 응답(로그인 페이지 등)을 직접 쓴다.
	 *
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 * @param extraValue 대상 (command 이름, IOSchema, MenuItem 또는 null)
	 * @return 허용 여부
	 * @throws IOException 응답 출력 오류
	 */
	public boolean authorize(HttpServletRequest req, HttpServletResponse resp, Object extraValue) throws IOException;
}
