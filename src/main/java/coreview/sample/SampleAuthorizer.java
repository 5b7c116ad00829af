package coreview.sample;

import fenlevex.security.WebAuthorizer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 샘플 사이트맵의 메뉴 authorizer. 컨테이너 로그인 사용자만 허용한다.
 * 화면 요청(UIFilter)을 거부할 때는 403 을 보내고, 메뉴 목록(ListTag)에서는 결과만 돌려준다.
 */
public class SampleAuthorizer implements WebAuthorizer
{
	public boolean authorize(HttpServletRequest req, HttpServletResponse resp, Object extraValue) throws IOException
	{
		if (req.getUserPrincipal() != null) return true;

		if ("UIFilter".equals(req.getAttribute("CALLER_CLASS_NAME"))) resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}
}
