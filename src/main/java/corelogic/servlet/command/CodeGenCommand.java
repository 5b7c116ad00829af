/*
 * Generates source code for a bld with a generator bean chosen by the response type, such as
 * "corelogic.sourceGenerator.java" for a ".java" request. The code is written as plain text in the
 * encoding derived from the request Content-Type, with the request parameters passed on as
 * properties.
 */
package corelogic.servlet.command;

import fenlevex.CoreApplication;

import corelogic.servlet.HttpServletCommand;
import corelogic.transform.sourcecode.SourceCodeGenerator;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates source code for a bld.
 */
public class CodeGenCommand extends AbstractBldCommand
    implements HttpServletCommand {

  /**
   * The inherited isAllowEmptyPath returns true, so bldName may be null here.
   */
  public void service(String bldName, String responseTypeName,
                      HttpServletRequest req, HttpServletResponse resp,
                      String encoding)
      throws ServletException, IOException {

    resp.setCharacterEncoding(encoding);
    resp.setContentType("text/plain; charset=" + encoding);

    SourceCodeGenerator codeGen = (SourceCodeGenerator)
                                  CoreApplication.getInstance()
                                  .getBean("corelogic.sourceGenerator." +
                                           responseTypeName);

    Properties props = new Properties();

    for (Enumeration fieldNames = req.getParameterNames();
         fieldNames.hasMoreElements(); ) {

      String paramName = (String) fieldNames.nextElement();
      String[] values = req.getParameterValues(paramName);

      if (values == null) {
        continue;
      }

      // getParameter gives only the first value, so a parameter sent twice keeps just its first
      // value.
      props.setProperty(paramName, req.getParameter(paramName));
    }

    codeGen.generate(bldName, resp.getWriter(), props, req.getContextPath());

  }

}
