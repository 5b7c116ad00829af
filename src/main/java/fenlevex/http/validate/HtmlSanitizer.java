package fenlevex.http.validate;

/**
 * 요청 값에 들어있는 HTML 특수문자를 entity 로 바꾸어 스크립트로 해석되지 않게 한다.
 */
public class HtmlSanitizer
{
	public static String sanitize(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder buf = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				case '\'':
					buf.append("&#39;");
					break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}
}
