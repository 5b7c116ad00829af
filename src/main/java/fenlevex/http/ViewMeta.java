/*
 * Holds one request's view decisions for a controller: dispatch or redirect, target page, view
 * name, template, view engine, JSON output settings and a message. It also exposes the request
 * data. Input is bound lazily into a DataSet, or rebuilt by getHttpAttributes. URI path segments
 * are split once and cached. setViewName turns a name into a full page path when a prefix is
 * known, and otherwise only records the name.
 */
package fenlevex.http;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.schema.DataSetPrintFilter;
import fenlevex.http.multipart.MultipartProcessor;
import fenlevex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

public class ViewMeta {
    /**
     * Both keys get a random suffix when the class loads, so they differ from each other and
     * between runs; other code must use these constants, not literal strings.
     */
    public final static String KEYNAME_BYPASS_TEMPLATE_INNER    = "cv.bypass:" + Math.random();
    public final static String KEYNAME_BYPASS_TEMPLATE_INSTANCE = "cv.bypass:" + Math.random();
    
    public final static int REDIRECT = 0;
    public final static int DISPATCH = 1;

    private String viewPage;
    /**
     * Starts as DISPATCH; setRedirectUrl switches to REDIRECT.
     */
    private int viewMethod = DISPATCH;
    private String viewName;
    private String message;
    private boolean processTemplate = true;
    private String templateName;
    private boolean enableFlag = true;
    private PageContext pageContext;
    private ServletContext servletContext;
    private HttpServletRequest request;
    private HttpServletResponse response;

    private List<String> keyList;
    /**
     * Filled on the first getPathParameter(int) call and reused afterwards; pathInfoStartIdx
     * becomes 1 when a web context name is configured, so the first URI segment is skipped.
     */
    private String[] pathInfos = null;
    private int pathInfoStartIdx = 0;
    private DataSet input = null;
    private DataSetPrintFilter printFilter;

    private String viewEngineId;

    public ViewMeta() {
    }

    public ViewMeta(PageContext pageContext, HttpServletRequest request, HttpServletResponse response) {
        this.pageContext = pageContext;
        this.request = request;
        this.response = response;
    }

    public ViewMeta(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
        this.servletContext = servletContext;
        this.request = request;
        this.response = response;
    }

    public int getViewMethod() { return viewMethod; }
    public void setViewMethod(int viewMethod) { this.viewMethod = viewMethod; }

    public DataSet getInputDataSet() {
        // Binds the request only once per ViewMeta; later calls return the same DataSet until
        // getHttpAttributes replaces it.
        if (input != null) {
            return input;
        }
        input = new DataSet();
        WebController.bind(request, input);
        return input;
    }

    public HttpAttributes getHttpAttributes(MultipartProcessor multipartProcessor) throws IOException {
        return getHttpAttributes(multipartProcessor, null, true);
    }

    public HttpAttributes getHttpAttributes(MultipartProcessor multipartProcessor, Properties props) throws IOException {
        return getHttpAttributes(multipartProcessor, props, true);
    }

    public HttpAttributes getHttpAttributes(MultipartProcessor multipartProcessor, Properties props, boolean checkFormData) throws IOException {
        // Always replaces input with a new DataSet, so a DataSet obtained earlier from
        // getInputDataSet is not the one returned afterwards.
        input = new DataSet();
        HttpAttributes attr = HttpAttributes.getInstance(request, checkFormData);
        // Every property is copied onto the attributes before the multipart processor is bound and
        // process fills input.
        if (props != null) {
            Iterator i = props.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next().toString();
                String val = props.getProperty(key);
                attr.setProperty(key, val);
            }
        }
        attr.bindMultipartProcessor(multipartProcessor);
        attr.process(input);
        return attr;
    }

    public String getRequestParameter(String key) {
        return request.getParameter(key);
    }

    public String getPathParameter(int depth) {
        if (pathInfos == null) {
            String pathInfo = request.getRequestURI();
            // Example with WEB_CONTEXT_NAME set: "/app/orders/15" becomes "app/orders/15", splits
            // to [app, orders, 15], and depth 0 returns "orders". A depth past the end throws
            // ArrayIndexOutOfBoundsException.
            if (pathInfo.indexOf("/") == 0) { pathInfo = pathInfo.substring(1); }
            String ctxNm = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
            if (StringUtil.hasLength(ctxNm)) { pathInfoStartIdx = 1; }
            pathInfos = StringUtil.split(pathInfo, "/");
        }
        return pathInfos[depth + pathInfoStartIdx];
    }

    public String getPathParameter(String id) {
        // Reads a request attribute, not the URI, so it returns null unless something stored a
        // value under id.
        return (String)request.getAttribute(id);
    }

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public void setAttribute(String key, Object val) {
        // Every key is appended, duplicates included, and the list is stored again on each call,
        // so the "fenlevex.object.keyList" attribute holds every key set through this object.
        if (keyList == null) {
            keyList = new ArrayList<String>();
        }
        keyList.add(key);
        request.setAttribute(key, val);
        request.setAttribute("fenlevex.object.keyList", keyList);
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public void setViewPageId(String id) {
        // findAttribute searches the page, request, session and application scopes in turn. The
        // servlet context is used only when no page context was given.
        if (pageContext != null)    { viewPage = (String)pageContext.findAttribute(id); }
        else if (servletContext != null) { viewPage = (String)servletContext.getAttribute(id); }
        else { throw new RuntimeException("pageContext or servletContext is null"); }
    }

    public void setRedirectUrl(String url){
        this.viewMethod = REDIRECT;
        this.viewPage = url;
        // A redirect clears any chosen view engine id.
        this.viewEngineId = null;
    }

    public String getViewName() {
        return viewName;
    }

    private boolean isJsonMode = false;
    private String prefixText;
    private String postfixText;
    public void printJSON() {
        // Leaves any earlier prefix and postfix text unchanged; the two-argument form replaces
        // them.
        isJsonMode = true;
    }
    public void printJSON(String prefixText, String postfixText) {
        isJsonMode = true;
        this.prefixText = prefixText;
        this.postfixText = postfixText;
    }
    public String getPrefixText() {
        return prefixText;
    }
    public String getPostfixText() {
        return postfixText;
    }
    public void printJSON(DataSetPrintFilter filter) {
        printFilter = filter;
        printJSON();
    }
    public boolean isJSONMode() {
        return isJsonMode;
    }

    public DataSetPrintFilter getDataSetPrintFilter() {
        return printFilter;
    }

    private String viewNamePrefix = null;
    private String viewNamePostfix = null;
    public void setViewNamePrefix(String prefix) {
        viewNamePrefix = prefix;
    }
    public void setViewNamePostfix(String postfix) {
        viewNamePostfix = postfix;
    }
    private String getViewNamePrefix() {
        // A prefix set on this object wins over the "viewpage.prefix" request attribute; the
        // postfix lookup below follows the same rule.
        if (viewNamePrefix == null) {
            return (String)request.getAttribute("viewpage.prefix");
        }
        return viewNamePrefix;
    }
    private String getViewNamePostfix() {
        if (viewNamePostfix == null) {
            return (String)request.getAttribute("viewpage.postfix");
        }
        return viewNamePostfix;
    }
    public void setViewName(String viewName) {
        // With prefix "/WEB-INF/view/" and postfix ".jsp", "list" sets viewPage to
        // "/WEB-INF/view/list.jsp" and leaves viewName unchanged. Without a request or a prefix,
        // only viewName is stored, and any postfix is ignored.
        StringBuffer buf = new StringBuffer();
        if (request != null) {
            String prefix = getViewNamePrefix();
            if (prefix != null) {
                buf.append(prefix);
                buf.append(viewName);
                String postfix = getViewNamePostfix();
                if (postfix != null) {
                    buf.append(postfix);
                }
                viewPage = buf.toString();
                return;
            }
        }
        this.viewName = viewName;
    }

    public void processTemplate(boolean process) {
        processTemplate = process;
    }
    public boolean isProcessTemplate() {
        return processTemplate;
    }
    public void setTemplateName(String name) {
        templateName = name;
    }
    public String getTemplateName() {
        return templateName;
    }

    public void enable() {
        enableFlag = true;
    }
    public void disable() {
        enableFlag = false;
    }
    public boolean isEnable() {
        return enableFlag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PrintWriter getWriter() throws IOException {
        return response.getWriter();
    }

    public String getUriPath(String innerBldRootPath) {
        // Maps the web path to a file system path and returns it as a file: URI string.
        String path = request.getRealPath(innerBldRootPath);
        File f = new File(path);
        return f.toURI().toString();
    }

    public void skipValidateRequest() {
        // Only records the flag "T" on the request; any effect depends on code that reads
        // "__CF:CHK_XSS".
        request.setAttribute("__CF:CHK_XSS", "T");
    }

    public String getViewEngineId() {
        return viewEngineId;
    }

    public void setViewEngineId(String viewEngineId) {
        this.viewEngineId = viewEngineId;
    }

    public ViewTemplateEngine getViewTemplateEngine() {
        // Looks up the bean by the stored id on every call, so the result follows the latest
        // setViewEngineId.
        return (ViewTemplateEngine)CoreApplication.getInstance().getBean(viewEngineId);
    }

}
