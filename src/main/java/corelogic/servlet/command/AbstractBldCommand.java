/*
 * Turns the servlet path info into a bld name and a response type, picks the request encoding, and
 * passes all three to the subclass's abstract service method. Subclasses use isAllowEmptyPath to
 * decide whether a request without a bld name is dropped. They may also hold a WebAuthorizer set
 * through the setter.
 */
package corelogic.servlet.command;

import fenlevex.Configuration;
import fenlevex.log.Logger;
import fenlevex.security.WebAuthorizer;
import fenlevex.util.StringUtil;

import corelogic.servlet.HttpServletCommand;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base command that splits the request path into a bld name and a response type
 * and resolves the request encoding.
 */
public abstract class AbstractBldCommand implements HttpServletCommand {

  private WebAuthorizer webAuthorizer;

  public void init(ServletConfig config) throws ServletException {
  }

  /**
   * By default, requests without a bld name go through with a null name. Subclasses that need a
   * name return false, so such a request ends with no response written.
   */
  protected boolean isAllowEmptyPath() {
    return true;
  }

  public void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    // ready for URI elements
    String path = req.getPathInfo();

    // Drops the leading '/'. The first remaining '/' then separates the command segment from the
    // bld, and the last '.' separates the response type. For example, "/exec/orders.json" gives
    // bldName "orders" and type "json", "/exec/a.b.xml" gives "a.b" and "xml", and "/exec/orders"
    // gives "orders" with a null type.
    path = path.substring(1);

    int sp = path.indexOf('/');
    int ep = path.lastIndexOf('.');

    String bldName = null;
    String responseTypeName = null;

    try {
      // If there is no '/' after the first character, both names stay null. A '.' that comes
      // before the '/' makes substring throw; that exception is swallowed and also leaves both
      // null.
      if (sp > 0) {
        if (ep < 0) {
          bldName = path.substring(sp + 1);
        } else {
          bldName = path.substring(sp + 1, ep);
          responseTypeName = path.substring(ep + 1);
        }
      }
    } catch (StringIndexOutOfBoundsException se) {
      // don't care
    }
    if (!isAllowEmptyPath() && !StringUtil.hasLength(bldName)) {
      return;
    }

    String encoding = Configuration.getInstance().getTargetEncoding();
    String contentType = req.getContentType();
    try {
      // Takes the text after the first '=' of the Content-Type, so "text/xml; charset=\"utf-8\""
      // becomes UTF-8 after upper-casing and quote removal. A missing header or a type with no '='
      // throws, and the encoding falls back to the configured target encoding.
      encoding = StringUtil.split(contentType, "=")[1].toUpperCase(Locale.ENGLISH);
      encoding = StringUtil.replaceStr(encoding, "\"", "");
    } catch (Exception e) {
      encoding = Configuration.getInstance().getTargetEncoding();
    }

    if (bldName != null) {
      Logger.debug.println(bldName + "[" + responseTypeName + "] - " + encoding);
    }

    service(bldName, responseTypeName, req, resp, encoding);
  }

  /**
   *
   * @param bldName             bld name
   * @param responseTypeName    response type name
   * @param resp                HttpServletResponse
   * @param req                 HttpServletRequest
   * @throws ServletException   ServletException
   * @throws IOException        IOException
   */
  public abstract void service(String bldName, String responseTypeName,
                               HttpServletRequest req, HttpServletResponse resp,
                               String encoding)
      throws ServletException, IOException;

  public void setWebAuthorizer(WebAuthorizer webAuthorizer) {
    this.webAuthorizer = webAuthorizer;
  }

  public WebAuthorizer getWebAithorizer() {
    return this.webAuthorizer;
  }
}
