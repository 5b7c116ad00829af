package fenlevex.security;

/**
 * 출력 위치(HTML, 속성, JavaScript, CSS, URL)에 맞게 값을 encoding 한다.
 */
public interface WebSecurityEncoder
{
	public String encodeForHTML(String value);

	public String encodeForHTMLAttribute(String value);

	public String encodeForJavaScript(String value);

	public String encodeForCSS(String value);

	public String encodeForURL(String value);
}
