package fenlevex.http.validate;

import fenlevex.util.HtmlUtil;

/**
 * 요청 값에 들어있는 HTML 특수문자를 entity 로 바꾸어 스크립트로 해석되지 않게 한다.
 */
public class HtmlSanitizer
{
	public static String sanitize(String value)
	{
		return HtmlUtil.translateText(value);
	}
}
