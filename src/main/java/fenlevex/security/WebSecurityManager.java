/*
 * Declares the web security operations: wrapping a request and response, decoding HTML text,
 * checking file names, encrypting and decrypting, and validating HTML up to a length. Encryption,
 * decryption and HTML validation report failure with SecurityException.
 */
package fenlevex.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 웹 요청/응답에 보안 wrapper 를 씌우고 검증/암호화 기능을 제공한다.
 * bean id : fenlevex.webSecurityManager
 */
public interface WebSecurityManager
{
	public HttpServletRequest getSecurityRequest(HttpServletRequest req, HttpServletResponse resp);

	public HttpServletResponse getSecurityResponse(HttpServletRequest req, HttpServletResponse resp);

	public String decodeForHTML(String txt);

	public boolean isValidFileName(String inputFileName);

	public String encrypt(String input) throws SecurityException;

	public String decrypt(String input) throws SecurityException;

	public String getValidSafeHTML(String text, int maxLength, boolean allowNull) throws SecurityException;
}
