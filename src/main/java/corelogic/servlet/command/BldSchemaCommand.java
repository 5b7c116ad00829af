/*
 * Writes the description of a bld, taken from its BusinessLogicContext, through a schema
 * transformer looked up as an application bean. The response type picks the bean; for example,
 * "/schema/orders.xml" uses "schemaTransform.xml". The request, the response and the "mode"
 * parameter reach the transformer in an attribute map.
 */
package corelogic.servlet.command;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.ResourceException;
import fenlevex.util.CollectionFactory;

import corelogic.servlet.HttpServletCommand;
import corelogic.spi.management.BLContextFactory;
import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.schema.SchemaTransformer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the schema of a bld through a schema transformer.
 */
public class BldSchemaCommand extends AbstractBldCommand
    implements HttpServletCommand {

  public void init(ServletConfig config) throws ServletException {
  }

  protected boolean isAllowEmptyPath() {
    return false;
  }

  public void service(String bldName, String responseTypeName,
                      HttpServletRequest req, HttpServletResponse resp,
                      String encoding)
      throws ServletException, IOException {

    BusinessLogicContext schema = null;
    try {
      schema = BLContextFactory.getInstance()
                               .getBusinessLogicContext(bldName);
    } catch (ResourceException re) {
      // An unknown bld gets the text BLD_NOT_FOUND: plus its name, and status 404.
      resp.getWriter().print("BLD_NOT_FOUND:" + bldName);
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    SchemaTransformer tf = (SchemaTransformer) CoreApplication.getInstance()
          .getBean("schemaTransform." + responseTypeName);
    // The output uses the configured target encoding, not the encoding derived from the request
    // Content-Type.
    String enc = Configuration.getInstance().getTargetEncoding();

    resp.setCharacterEncoding(enc);

    Map attrMap = CollectionFactory.getDefaultMap();
    attrMap.put("HTTP_REQUEST",req);
    attrMap.put("HTTP_RESPONSE",resp);
    attrMap.put("mode",req.getParameter("mode"));

    resp.setContentType(tf.getContentType());
    tf.transform(schema, resp.getWriter(),attrMap);

  }
}
