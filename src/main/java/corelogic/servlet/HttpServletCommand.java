/*
 * Contract for gate commands: init runs once at servlet start and service runs for each authorized
 * request. A null from getWebAithorizer falls back to the servlet-wide authorizer.
 */
package corelogic.servlet;

import fenlevex.security.WebAuthorizer;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpServletCommand {
    public void init(ServletConfig config) throws ServletException;

    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
    
    public WebAuthorizer getWebAithorizer();
}
