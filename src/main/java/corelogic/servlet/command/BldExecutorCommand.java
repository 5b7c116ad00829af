/*
 * Runs a bld named in the request path and writes its output through the transformer named by the
 * response type. The request first needs the bld's IO schema, or it gets a 404. Access then comes
 * from the schema's HTTP flag, a request-scoped authorizer or a matching session-key header, or
 * the request gets a 403. Input comes from the transformer when it can read requests, else from
 * the request parameters. Execution errors go through the transformer when it can render them, and
 * the output charset follows Accept-Charset.
 */
package corelogic.servlet.command;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.IOSchema;
import fenlevex.security.WebAuthorizer;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;

import corelogic.adapter.LocalInteraction;
import corelogic.servlet.HttpServletCommand;
import corelogic.spi.management.BLContextFactory;
import corelogic.transform.ErrorTransformer;
import corelogic.transform.HttpRequestTransformer;
import corelogic.transform.Transformer;
import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerFactory;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Executes a bld over HTTP and writes the result through the requested transformer.
 */
public class BldExecutorCommand extends AbstractBldCommand implements HttpServletCommand {

  /**
   * Encrypted form of the fixed text "cfSessionKey". It is computed on the first request that
   * finds a master key and is then shared by every instance. A request header carrying this value
   * grants access.
   */
  private static String sessionKey = null;

  private TransformerFactory tf;
  /**
   * Replaced on each request by service. getDataSet reads whatever instance the field holds at
   * that moment.
   */
  private InteractionBean interact = new InteractionBean();

  public void init(ServletConfig config) throws ServletException {

    tf = TransformerFactory.getInstance();
    interact = new InteractionBean();
    // not the admin login for the whole command: service() checks each bld (http-access, else the authorizer)
    setWebAuthorizer((rq, rs, target) -> true);
  }

  /**
   * Without a bld name nothing is executed and no status is set.
   */
  protected boolean isAllowEmptyPath() {
    return false;
  }

  public void service(String bldName, String responseTypeName,
      HttpServletRequest req, HttpServletResponse resp, String encoding)
      throws ServletException, IOException {

    IOSchema schema = null;
    try {
      LocalInteraction.checkExternalBld(bldName);
      schema = BLContextFactory.getInstance().getIOSchema(bldName);
    } catch (ResourceException re) {
      resp.getWriter().print("BLD_NOT_FOUND:" + bldName);
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    boolean isAccessable = false;
    boolean isAdminCall = false;

    // corelogic.admin console call
    String referer = req.getHeader("Referer");
    // An admin-console referer does not grant access. It only marks the output with the
    // fenlevex.admin-call property further down.
    if (StringUtil.hasLength(referer) && referer.indexOf("/apps/admin") >= 0) {
      isAdminCall = true;
    }

    WebAuthorizer auth = (WebAuthorizer) req.getAttribute("corelogic.httpWebAuthorizer");
    // Access is checked in order: the schema's HTTP flag, then an authorizer placed in the request
    // attribute. The session-key header below can still open a request that both refused.
    if (schema.isEnableHttpAccess()) {
      isAccessable = true;

    } else if (auth != null && auth.authorize(req, resp, schema)) {
        isAccessable = true;
    }

    String masterKey = CoreApplication.getInstance()
                                      .getAttributeText("FENLEVEX_ENC_KEY");
    if (StringUtil.hasLength(masterKey)) {
      if (sessionKey == null) {
        sessionKey = SecurityUtil.encrypt("cfSessionKey");
      }

      String cf = req.getHeader("cfSessionKey");
      // A missing header gives null, which never equals the key.
      if (sessionKey.equals(cf)) {
        isAccessable = true;
      }
    }

    if (!isAccessable) {
      resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    Transformer t = tf.getTransformer(responseTypeName);
    DataSet input = null;

    try {
      // If the transformer is not an HttpRequestTransformer, the cast throws and the input is
      // built from the request parameters instead.
      HttpRequestTransformer requestTf = (HttpRequestTransformer) t;
      input = requestTf.transform(bldName, req, resp);
    } catch (ClassCastException cce) {
    }

    if (input == null) {
      input = getDataSet(req);
    }

    // the request input (e.g. _callback of jsonp) for the transformer
    if (t instanceof TransformerBase) {
      ((TransformerBase) t).setInputDataSet(input);
    }

    interact = new InteractionBean();

    DataSet output = null;
    try {
      output = interact.execute(bldName, input);
    } catch (ResourceException e) {
      try {
        // Only transformers that can render errors write them here; otherwise the
        // ResourceException propagates to the caller.
        ErrorTransformer errTf = (ErrorTransformer) t;
        errTf.transform(e, resp.getOutputStream());
      } catch (ClassCastException cce) {
        throw e;
      }
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    // The response charset ignores the encoding argument. It is euc-kr unless Accept-Charset
    // mentions utf-8 in any letter case, so "UTF-8;q=0.7,*" selects utf-8.
    String defaultEncoding = "euc-kr";
    String acceptChar = req.getHeader("Accept-Charset");
    if (StringUtil.hasLength(acceptChar)) {
      acceptChar = acceptChar.toLowerCase();
      if (acceptChar.indexOf("utf-8") >= 0) {
        defaultEncoding = "utf-8";
      }
    }

    t.setDefaultEncoding(defaultEncoding);
    resp.setCharacterEncoding(defaultEncoding);
    resp.setContentType(t.getContentType());

    // These request flags are copied onto the output properties only when present, for the
    // transformer to read.
    String dataOnly = req.getParameter("data-only");
    if (dataOnly != null) {
      output.setProperty("data-only", dataOnly);
    }
    String isEmptyMsg = req.getParameter("isEmptyMsg");
    if (isEmptyMsg != null) {
      output.setProperty("isEmptyMsg", isEmptyMsg);
    }

    if (isAdminCall) {
      output.setProperty("fenlevex.admin-call", "true");
    }

    // the stream mode writes to the byte stream, otherwise to the character writer
    if (t.getMode() == Transformer.MODE_STREAM) {
      t.transform(output, resp.getOutputStream());
    } else {
      t.transform(output, resp.getWriter());
    }

  }

  /**
   * Builds the input from the request through the interaction bean and records the HTTP method,
   * upper-cased, as http.method, so "post" is stored as "POST".
   */
  protected DataSet getDataSet(HttpServletRequest req) {
    DataSet input = interact.getDataSet(req);

    String method = req.getMethod();
    if (StringUtil.hasLength(method)) {
      input.setProperty("http.method", method.toUpperCase());
    }

    return input;
  }

}
