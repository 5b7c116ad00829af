/*
 * Makes setHeader and addHeader refuse any header value that contains a carriage return or line
 * feed, throwing IllegalArgumentException before the wrapped response sees the header. In pass
 * mode it logs a warning and lets the header through.
 */
package fenlevex.security.impl;

import fenlevex.log.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 응답 헤더 값에 줄바꿈(CR/LF)이 들어가는 것(response splitting)을 막는 response wrapper.
 * passMode 이면 거부하지 않고 로그만 남긴다.
 */
public class FenlevexSecurityWrapperResponse extends HttpServletResponseWrapper
{
	private static final String LOG_ID = "<f:FenlevexSecurityWrapperResponse> ";

	private boolean passMode = false;

	public FenlevexSecurityWrapperResponse(HttpServletResponse resp)
	{
		super(resp);
	}

	public void setPassMode(boolean passMode)
	{
		this.passMode = passMode;
	}

	@Override
	public void setHeader(String name, String value)
	{
		checkHeader(name, value);
		super.setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value)
	{
		checkHeader(name, value);
		super.addHeader(name, value);
	}

	private void checkHeader(String name, String value)
	{
		// Null values pass. Only the value is scanned: "x\r\nSet-Cookie: y" is refused because it
		// holds CR and LF.
		if (value == null || (value.indexOf('\r') < 0 && value.indexOf('\n') < 0))
		{
			return;
		}
		if (!passMode)
		{
			Logger.warn.println(LOG_ID + "refused header [" + name + "]");
			throw new IllegalArgumentException("refused header [" + name + "]");
		}
		Logger.warn.println(LOG_ID + "(pass mode) unsafe header [" + name + "]");
	}
}
