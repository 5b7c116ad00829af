/*
 * Pass-through implementation of both WebSecurityManager and WebSecurityEncoder. Requests and
 * responses come back unwrapped, encryption returns its input unchanged, and every file name is
 * accepted. Only the two HTML encoders alter text.
 */
package fenlevex.security.impl;

import fenlevex.security.WebSecurityEncoder;
import fenlevex.security.WebSecurityManager;
import fenlevex.util.HtmlUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DummySecurityManager implements WebSecurityManager,WebSecurityEncoder{

    public HttpServletRequest getSecurityRequest(HttpServletRequest req,
            HttpServletResponse resp) {
        // No wrapper, so parameters reach the application exactly as the container supplied them.
        return req;
    }

    public HttpServletResponse getSecurityResponse( HttpServletRequest req,
            HttpServletResponse resp) {
        return resp;
    }

    public String decodeForHTML(String txt) {
        return txt;
    }

    public boolean isValidFileName(String inputFileName) {
        return true;
    }

    public String encrypt(String input) throws fenlevex.security.SecurityException{
        return input;
    }

    public String decrypt(String input) throws fenlevex.security.SecurityException{
        return input;
    }
    
    public String getValidSafeHTML(String text, int maxLength, boolean allowNull) throws fenlevex.security.SecurityException{
        return text;
    }

    /**
     * Element and attribute encoding both go through the same HtmlUtil.translateText call.
     */
    public String encodeForHTML(String value) {
        return HtmlUtil.translateText(value);
    }

    public String encodeForHTMLAttribute(String value) {
        return HtmlUtil.translateText(value);
    }

    public String encodeForJavaScript(String value) {
        return value;
    }

    public String encodeForCSS(String value) {
        return value;
    }

    public String encodeForURL(String value) {
        return value;
    }
}
