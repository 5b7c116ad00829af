/*
 * Checks each parameter value before it is handed out, whether it is read through getParameter,
 * getParameterValues or getParameterMap. Values come back unchanged. A failing value throws
 * IllegalArgumentException, or in pass mode is only logged.
 */
package fenlevex.security.impl;

import fenlevex.log.Logger;

import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.errors.ValidationException;

/**
 * 요청 파라미터 값을 ESAPI validator(HTTPParameterValue)로 검사하는 request wrapper.
 * 이름이 skip 패턴에 맞는 파라미터와 ViewMeta.skipValidateRequest() 가 표시한 요청은 검사하지 않는다.
 * passMode 이면 거부하지 않고 로그만 남긴다.
 */
public class FenlevexSecurityRequest extends FenlevexSecurityWrapperRequest
{
	private static final String LOG_ID = "<f:FenlevexSecurityRequest> ";

	/**
	 * Matched with find, so the pattern may hit any part of the name; when it is null, every name
	 * is checked.
	 */
	private Pattern skipParamNamePattern;

	private boolean passMode = false;

	public FenlevexSecurityRequest(HttpServletRequest req, Pattern skipParamNamePattern)
	{
		super(req);
		this.skipParamNamePattern = skipParamNamePattern;
	}

	public void setPassMode(boolean passMode)
	{
		this.passMode = passMode;
	}

	@Override
	public String getParameter(String name)
	{
		return checkValue(name, super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name)
	{
		String[] values = super.getParameterValues(name);
		if (values != null)
		{
			for (String value : values)
			{
				// All values are checked before the array is returned, so one bad value among
				// several refuses the whole call.
				checkValue(name, value);
			}
		}
		return values;
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		Map<String, String[]> map = super.getParameterMap();
		for (Map.Entry<String, String[]> entry : map.entrySet())
		{
			for (String value : entry.getValue())
			{
				checkValue(entry.getKey(), value);
			}
		}
		return map;
	}

	private String checkValue(String name, String value)
	{
		// Null values skip the check, and so does every parameter while the request carries the
		// "__CF:CHK_XSS" attribute, whatever its value.
		if (value == null || getAttribute("__CF:CHK_XSS") != null)
		{
			return value;
		}
		if (skipParamNamePattern != null && skipParamNamePattern.matcher(name).find())
		{
			return value;
		}
		try
		{
			// Runs with no length limit and allows null. The canonical value it returns is
			// dropped, so callers always get the raw value.
			ESAPI.validator().getValidInput(name, value, "HTTPParameterValue", Integer.MAX_VALUE, true);
		}
		catch (ValidationException | IntrusionException e)
		{
			if (!passMode)
			{
				Logger.warn.println(LOG_ID + "refused parameter [" + name + "] " + getRequestURI());
				throw new IllegalArgumentException("refused parameter [" + name + "]");
			}
			Logger.warn.println(LOG_ID + "(pass mode) unsafe parameter [" + name + "] " + getRequestURI());
		}
		return value;
	}
}
