/*
 * Servlet filter that captures each request's page body and wraps it in a layout template chosen
 * from the matching menu item. `init` reads settings from filter init parameters, falling back to
 * the `/resource/coreview` config, and looks up optional beans. `doFilter` then applies the
 * request encoding and the security wrappers, checks load, resolves routing and exclusions, and
 * either passes the request straight on or captures the body in a `ByteArrayServletResponse`. A
 * captured body may be XSLT-transformed and is forwarded to the template JSP under
 * `coreview.body`. Request attributes act as signals so that later passes through the filter skip
 * layout. Per-thread `ThreadSession` data is set at the start and cleared in `finally`.
 */
package coreview.layout.filter;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.beans.BeanNotFoundException;
import fenlevex.http.ViewTemplateEngine;
import fenlevex.log.Logger;
import fenlevex.log.SessionTracer;
import fenlevex.security.WebAuthorizer;
import fenlevex.security.WebSecurityManager;
import fenlevex.service.event.EventObject;
import fenlevex.service.performance.TransactionStatistics;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.JSONUtil;
import fenlevex.util.StringUtil;
import fenlevex.util.URLUtil;

import coreview.control.Command;
import coreview.control.ICommand;
import coreview.layout.LayoutManager;
import coreview.layout.entity.Layout;
import coreview.menu.MenuContext;
import coreview.menu.bean.MenuMgrBean;
import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;
import coreview.route.UrlRouteService;
import coreview.transform.TransformService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * coreView 사용을 위한 레이아웃 관리 및 이벤트 관리 '필터'.
 */
public class UIFilter implements Filter, MenuContext {
	private static final String LOG_ID = "<t:UIFilter> " ;

	/**
	 * Read as a request parameter to pick a layout by name, and used as a request attribute that
	 * carries the final template path, or a layout name set by the body module.
	 */
	public static final String TEMPLET_NAME = "templet";
	public static final String LAYOUT_OBJECT = "coreview.layout";
	/**
	 * Present as a parameter or attribute, this turns off layout for the request; the filter sets
	 * it itself before forwarding to the template or error page.
	 */
	public static final String BYPASS_TEMPLET = "templet-bypass";
	public static final String XSL_FILEPATH = "coreview.xsl";

	/* 레이아웃을 자동 처리를 4개의 분기 path 중 한군데서만 bypass 하기 위한 key 값 */
	public static final String KEY_TEMPLET_BYPASS_INNER =  "cv.bypass:" + Math.random();

	/* 레이아웃 자동 처리를 모듈 단위로 bypass 하기 위한 key 값. */
	public static final String KEY_TEMPLET_BYPASS_INSTANCE =  fenlevex.http.ViewMeta.KEYNAME_BYPASS_TEMPLATE_INSTANCE;

	/**
	 * Marker attribute whose value equals its key; it is set on every request that reaches menu
	 * resolution.
	 */
	private final static String CHECKED = "UIFilter.check";

	/* 1. 기본은 현재 시스템의 Encoding 에 준하여 처리한다.
	2. 초기화 파라메터에 의해서 별도 Encoding 을 지정할 수 있다.
	3. 'bypass' 라고 설정하면 request 원본 Encoding 값을 유지한다.
	 */
	private String defaultCharEncoding = Configuration.getInstance().getTargetEncoding();
	/**
	 * Copied when the instance is built, before `init` runs, so `init` changing
	 * `defaultCharEncoding` (including nulling it for "bypass") leaves this value untouched unless
	 * `filter-characterEncoding` is given.
	 */
	private String filterCharEncoding = defaultCharEncoding;

	private FilterConfig filterConfig;
	private LayoutManager layoutMgr;
	private ServletContext ctx;

	/* 유저명이 저장된 세션키 값. */
	private String userIdSessionName = null;
	/**
	 * Never null after `init`; an empty array means no URL is excluded.
	 */
	private String[] excludeDirs;
	private boolean compactHtml = false;
	private UrlRouteService urlRouteService;
	/**
	 * When set, exceptions in `doFilter` are rendered through this page instead of being rethrown.
	 */
	private String errDispathPage;

	private String contextPath = null;
	/**
	 * True only when the container's non-root context path differs from the configured
	 * `WEB_CONTEXT_NAME`; it is passed to menu lookup.
	 */
	private boolean contextPathSkip = false;

	/**
	 * Stays null when the bean is absent, and then no request is transformed.
	 */
	private TransformService transformSvc = null;

	// 메뉴 선택 키.
	private String menuIdKeyname = null;

	// 공통 처리 Command
	private ICommand commonCmd;

	public static final String META_WEB_ELEMENTS =  "cf:web-element";

	public void setFilterConfig(FilterConfig filterConfig)
	throws ServletException {
		// Delegates to `init`, so calling this reruns the whole initialization.
		init(filterConfig);
	}

	/**
	 * The filter init parameter wins; a missing or empty value falls back to the
	 * `/resource/coreview` config, so the result may still be null or empty.
	 */
	public String getParameter(FilterConfig filterConf, String name)  {
		String val = filterConf.getInitParameter(name);
		if (val == null || val.length() ==0) {
			try {
				Config conf = Configuration.lookup("/resource/coreview");
				val = conf.getString(name);
			} catch(Exception e) {
			}
		}
		return val;
	}

	/**
	 * Leaves `commonCmd` null when no class is configured or it cannot be loaded, built or cast;
	 * the error is only logged.
	 */
	private void initCommand(FilterConfig filterConf) {
		String cmdClassNm = getParameter(filterConf, "command");
		if (cmdClassNm == null) return;

		try {
			// The class needs an accessible no-argument constructor, and one shared instance
			// serves all requests.
			commonCmd =  (ICommand) Class.forName(cmdClassNm).newInstance();
			Logger.info.println(LOG_ID + "Command initialized:" + cmdClassNm);
		} catch (Exception e) {
			Logger.err.println(LOG_ID + "Command init error", e);
		}
	}

	public void init(FilterConfig filterConf) throws ServletException {
		Logger.debug.println(LOG_ID + "coreVIEW Filter init.");

		this.filterConfig = filterConf;
		this.ctx = filterConf.getServletContext();

		String charEncoding = getParameter(filterConf, "request-characterEncoding");
		// A null encoding makes `doFilter` skip `setCharacterEncoding`, keeping the container's
		// own value.
		if ("bypass".equals(charEncoding)) defaultCharEncoding = null;
		else if (charEncoding != null && charEncoding.length() > 0) defaultCharEncoding = charEncoding;

		// setting filter char encoding
		String filterEncoding = getParameter(filterConf, "filter-characterEncoding");
		if (filterEncoding != null && filterEncoding.length() > 0) filterCharEncoding = filterEncoding;

		this.menuIdKeyname = getParameter(filterConf, "menu-id-keyname");
		if (StringUtil.hasLength(this.menuIdKeyname)) {
			Logger.info.println(LOG_ID + "menu-id-keyname:" + this.menuIdKeyname);
		} else {
			// Empty is normalized to null, so `doFilter` only needs a null check.
			menuIdKeyname = null;
		}

		// Exclude url dir
		String param = getParameter(filterConf, "exclude-dir");
		Logger.info.println(LOG_ID + "exclude-dir:" + param);
		if (StringUtil.hasLength(param)) {
			// Entries are URI prefixes placed after the context path; for example, "/static" with
			// context "/app" excludes "/app/static/a.js" and also "/app/staticx".
			excludeDirs = StringUtil.split(param, ",");
		} else {
			excludeDirs = new String[0];
		}

		initCommand(filterConf);

		userIdSessionName = getParameter(filterConf, "userid-session-name") ;
		// Empty is normalized to null.
		if (userIdSessionName != null && userIdSessionName.length() == 0) userIdSessionName = null;

		if ("true".equals(getParameter(filterConf, "compact-html"))) {
			compactHtml = true;
			Logger.info.println(LOG_ID + "compactHTML:true") ;
		}
		else Logger.info.println(LOG_ID + "compactHTML:false") ;

		try {
			errDispathPage = getParameter(filterConf, "error-page") ;
			if (StringUtil.hasLength(errDispathPage)) {
				// Also published as an application attribute, so other components can find the
				// error page.
				CoreApplication.getInstance().setAttribute("coreview.error-page", errDispathPage);
				Logger.info.println(LOG_ID + "set error dispath page:" + errDispathPage);
			}
		} catch(Exception ioe) {
		}

		layoutMgr = LayoutManager.getInstance();

		Logger.info.println(LOG_ID + "layout DAO:" + layoutMgr.getClass().getName() );

		// The routing bean is optional; a null service means no request is rerouted.
		try{
			urlRouteService =
				(UrlRouteService)CoreApplication.getInstance().getBean("coreview.urlRouteService");
		} catch(Exception be){
		}

		String contextPathConfig = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
		contextPath = filterConf.getServletContext().getContextPath();
		// A root context reports "" (length 0), so only a real path like "/shop" takes this
		// branch; otherwise `contextPath` is forced to "" and URI stripping is skipped.
		if (contextPath != null && contextPath.length() > 1) {
			if (!contextPathConfig.equals(contextPath)) {
				contextPathSkip = true;
			}
		} else {
			contextPath = "";
		}

		try {
			// Only a missing bean is tolerated here; other exceptions propagate out of `init`.
			transformSvc = (TransformService) CoreApplication.getInstance().getBean("coreview.filter.transform");
		} catch(BeanNotFoundException bnfe) {}

		Logger.sys.println(LOG_ID + "coreVIEW Filter init complete. contextPath:[" + contextPath + "]");
	}

	// ThreadSession 에 저장된 사용 업무 목록.
	private String getUseBldList() {
		ThreadSession session = ThreadSession.getInstance();
		// `removeAttribute` consumes the list, so only the first call per request sees it; for
		// example, [A, B] gives "A,B" and a later call gives "NO-BLD".
		List useBldList = (List) session.removeAttribute("useBldList");
		if (useBldList == null) return "NO-BLD";

		StringBuffer buf = new StringBuffer();
		for (int i=0; i< useBldList.size(); i++) {
			if (i > 0) buf.append(",");
			buf.append(useBldList.get(i));
		}

		return buf.toString();
	}

	private void routeUrl(String routeUrl, HttpServletRequest req,
		HttpServletResponse resp) throws ServletException, IOException {
		// The path is resolved from the context root, not relative to the current request.
		RequestDispatcher dispather = ctx.getRequestDispatcher(routeUrl);

		dispather.forward(req, resp);
	}

	/**
	 * Filter method.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException  {
		Logger.dummy.println(LOG_ID + "UI filtering.");

		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse resp = (HttpServletResponse)response;
		// This must run before anything reads a parameter, or the container ignores it.
		if (defaultCharEncoding != null) req.setCharacterEncoding(defaultCharEncoding);

		HttpSession session = req.getSession();

		// event object build.
		EventObject eventObj = new EventObject();
		eventObj.setSession(session);
		Logger.dummy.println(new Logger.JsonView(req, 2));
		Logger.dummy.println(new Logger.JsonView(req, 1));

		CoreApplication coreApp = CoreApplication.getInstance();
		WebSecurityManager wsm = coreApp.getWebSecurityManager();

		HttpServletRequest secureReq		= wsm.getSecurityRequest(req, resp);
		HttpServletResponse secureResp	= wsm.getSecurityResponse(req, resp);
		// The request is always replaced by the secured one, but the response only when the
		// security manager marked the request with `secure.request`.
		req = secureReq;
		if (req.getAttribute("secure.request") != null) {
			resp = secureResp;
		}
		eventObj.setRequest(req);

		ThreadSession thSession = ThreadSession.getInstance();
		// Downstream code reads these per-thread values; they are cleared in the final `finally`.
		thSession.setAttribute("ID:clientIp", req.getRemoteAddr());
		thSession.setAttribute("ID:request", req);
		thSession.setAttribute("ID:session", session);

		SessionTracer tracer = null;

		String requestUri = req.getRequestURI();	// URI 파싱 유의.  with contextpath
		String deviceNm = layoutMgr.getDeviceName(req);
		String routeUrl = null;
		String tmplJsp = null;
		String xslName = null;

		try {
			TransactionStatistics ts =
				(TransactionStatistics) session.getAttribute("TransactionStatistics");

			// Throwing here goes through the `ServletException` catch, so an overloaded session
			// gets the error event and the error page.
			if (ts != null && ts.isOverLoad()) {
				throw new ServletException("1~2분뒤에 다시 요청하세요. 이상 요청 징후 감지 " + ts.getTPS());
			}

			if (urlRouteService != null) {
				String inputUrl = null;
				if (StringUtil.hasLength(this.contextPath)) {
					int l = this.contextPath.length();
					// Strips the context path, so "/app/a/b.do" becomes "/a/b.do" for route
					// matching.
					inputUrl = requestUri.substring(l); // pure url only
				}
				else {
					inputUrl = requestUri;
				}

				routeUrl = urlRouteService.getRoutingUrl(inputUrl, req, resp);
			}

			// Excluded URIs go straight down the chain, even when a route was found.
			if (isExclude(requestUri, contextPath)) {
				chain.doFilter(req, resp);
				return;
			}

			// 레이아웃 설정을 bypass 하기 위한 플래그 값 처리.
			if (request.getParameter(BYPASS_TEMPLET) == null &&
				request.getParameter(KEY_TEMPLET_BYPASS_INNER) == null &&
				request.getAttribute(KEY_TEMPLET_BYPASS_INNER) == null &&
				request.getAttribute(BYPASS_TEMPLET) == null) {

				// Reached only when neither bypass key appears as a request parameter or
				// attribute, which means full layout processing.
				Logger.dummy.println(new Logger.JsonView(req, 0));

				//  Standard MVC Pattern 처리

				MenuItem menu = null;
				// An explicit menu id parameter takes priority; matching by request URL is the
				// fallback, and also wins when its menu has an authorizer the chosen menu does not share.
				MenuMgrBean mgr = MenuMgrBean.getInstance(false);
				WebSiteMenu site = mgr.getWebSiteMenu();

				if (menuIdKeyname != null) {
					menu = site.getMenuById(req.getParameter(menuIdKeyname));
				}

				MenuItem urlMenu = site.getMenu(req, contextPathSkip);
				if (menu == null || (urlMenu.getAuthorizer() != null && urlMenu.getAuthorizer().equals(menu.getAuthorizer()) == false)) {
					menu = urlMenu;
				}

				String requestFullURL = URLUtil.getFullUrl(req).toString();
				request.setAttribute(UIFilter.CHECKED, UIFilter.CHECKED);
				request.setAttribute("coreview.site", site);

				eventObj.put("url", requestFullURL);
				eventObj.put("menuitem", menu);

				// Only menu items with a URL choose a layout; otherwise `tmplJsp` and `xslName`
				// stay null.
				if (menu.hasUrl()) {
					request.setAttribute("coreview.menu", menu);
					Layout layout = menu.getLayout();

					if (layout == null) {
						layout = layoutMgr.getDefaultLayout();
						// The `IOException` lands in the catch below, so a missing default layout
						// is shown through the error page.
						if (layout == null) throw new IOException("default layout이 존재하지 않습니다");
					}

					// A device-specific template falls back to the generic one, but the device XSL
					// path has no fallback.
					if (layout.isMultiDevice()) {
						tmplJsp = layout.getTemplate(deviceNm);
						if (tmplJsp == null)  tmplJsp = layout.getTemplate();
					 	xslName = layout.getXslFilepath(deviceNm);
					}
					else {
						tmplJsp = layout.getTemplate();
						xslName = layout.getXslFilepath();
					}
				}

				boolean isTransform = false;
				if (this.transformSvc != null) isTransform = this.transformSvc.enable(req, xslName);

				// The `templet` parameter replaces only the template path, not the XSL; an unknown
				// layout name is ignored.
				String userLayoutName = request.getParameter(TEMPLET_NAME);	// request parameter
				if (userLayoutName != null) {
					Layout lay = layoutMgr.getLayout(userLayoutName);
					if (lay != null) {
						tmplJsp = lay.getTemplate();
					}
				}

				// With no template and no transform, the body is served unwrapped; the inner
				// bypass attribute makes any later pass of this request through the filter take
				// the bypass branch.
				if (tmplJsp == null && isTransform == false) {
					request.removeAttribute("site_menu");
					request.setAttribute(KEY_TEMPLET_BYPASS_INNER, "");

					tracer = SessionTracer.getInstance(this, requestFullURL);
					tracer.start();

					try {
						if (routeUrl != null) routeUrl(routeUrl, req, resp);
						else chain.doFilter(req, resp);
					} finally {
						// In `finally`, so the tracer ends and the access event fires even if the
						// body throws.
						tracer.end();
						tracer = null;

						eventObj.put("bldList", getUseBldList());
						coreApp.getFrameworkEventManager().raiseEvent("cf:webuserWebpageAccess", eventObj);
					}

					return;
				}

				try {
					// 공통 Command 처리.
					if (commonCmd != null) {
						// The common command may write the response or set `UIFilter.process.stop`
						// to "true" to end processing; `commonCmd.postTask` still runs in the
						// outer `finally`.
						commonCmd.preTask(req, resp);
						if (resp.isCommitted()) return;

						if ("true".equals(req.getAttribute("UIFilter.process.stop"))) return;	// signal check
					}
				} catch(Exception ee){
					// Unlike the menu command below, a failing common preTask is logged and
					// processing continues.
					Logger.warn.println(LOG_ID + "common command pretask error", ee);
				}

				// 멀티 레이아웃 지원.(최종 레이아웃 정보 설정)
				if (tmplJsp != null) {
					request.setAttribute(TEMPLET_NAME, tmplJsp);
					// `TEMPLET_DIR` is the context path plus the template's directory; for
					// example, "/layout/main/tmpl.jsp" with "/app" gives "/app/layout/main".
					request.setAttribute("TEMPLET_DIR", contextPath + tmplJsp.substring(0, tmplJsp.lastIndexOf('/')));
					// request path
				}

				//************************
				//   Command PreTask
				//************************
				// user authorization
					WebAuthorizer webAuthorizer = menu.getWebAuthorizer();
					// Authorization runs after the layout is chosen but before the menu command;
					// `CALLER_CLASS_NAME` exists only during the call, and failure or a committed
					// response ends processing with an access event.
					if (webAuthorizer != null) {
						req.setAttribute("CALLER_CLASS_NAME", "UIFilter");
						boolean authOk = webAuthorizer.authorize(req, resp, menu);
						req.removeAttribute("CALLER_CLASS_NAME");
	
						// 권한 없음 표시.
						if (authOk == false || response.isCommitted() == true) {	// 권한처리는 error 처리없이 중단함.
							Logger.dummy.println("auth fail : " + webAuthorizer.getClass().getName());
							coreApp.getFrameworkEventManager().raiseEvent("cf:webuserWebpageAccess", eventObj);
							return;	// 처리 stop.
						}
					}

					// A fresh command instance per request, or null when the menu has no command
					// class or it cannot be instantiated.
					Command cmd = getItemCommandInstance(menu);
					try {
						if (cmd != null) {
							// A committed response or an exception in the menu command's preTask
							// stops processing, so nothing is rendered.
							cmd.preTask( req, resp);
							if (resp.isCommitted()) {
								Logger.dummy.println("response committed");
								return;	// 처리 stop.
							}
						}
					} catch(Exception ee){
						Logger.warn.println(LOG_ID + "command[" + cmd.getClass().getName() +  "] pretask error", ee);
						return;
					}

					//************************
					//   View Rendering
					//************************
					tracer = SessionTracer.getInstance(this, requestFullURL);
					tracer.start();

					// Captures the whole body in memory so it can be decoded, transformed and
					// embedded in the template.
					ByteArrayServletResponse respWrap = new ByteArrayServletResponse(resp, false, this.filterCharEncoding);
					// Marks the request so that body dispatches reaching this filter are not
					// wrapped a second time.
					request.setAttribute(KEY_TEMPLET_BYPASS_INNER, "");	// 템플릿 bypass for Wrapper
					String result = null;
					try {
						if (routeUrl != null) routeUrl(routeUrl, req, respWrap);
						else {
							// A `templateEngine` menu parameter names a bean that renders `requestUri`
							// in place of the rest of the chain.
							String templateEngineId = menu.getParam("templateEngine");
							if (templateEngineId != null) {
								ViewTemplateEngine viewEngine = (ViewTemplateEngine)
								   CoreApplication.getInstance().getBean(templateEngineId);
								viewEngine.process(requestUri, req, respWrap, this.ctx);
							}
							else {
								// chaining body resource flow.
								chain.doFilter( req, respWrap );
							}
						}
					} finally {
						eventObj.put("bldList", getUseBldList());
						coreApp.getFrameworkEventManager().raiseEvent("cf:webuserWebpageAccess", eventObj);
					}

					// A body that reset its response ends processing with nothing more written.
					if (respWrap.isResetResponse()) {
						if (tracer != null) tracer.end();
						tracer = null;
						return;
					}

					if (respWrap.isRedirectMode()) {
						Logger.debug.println(LOG_ID + "redirect url");
						// For a redirect, the wrapper's state is copied to the real response and
						// no layout is applied.
						respWrap.copy(resp);
						if (tracer != null) tracer.end();
						tracer = null;
						return;
					}

					respWrap.flushBuffer();

					// The body can opt out of layout during rendering by setting either attribute;
					// otherwise `BYPASS_TEMPLET` is set here so the template forward is not laid
					// out again.
					if (request.getAttribute(BYPASS_TEMPLET) == null && request.getAttribute(KEY_TEMPLET_BYPASS_INSTANCE) == null) {	// 레이아웃 적용 분기.
						request.setAttribute(BYPASS_TEMPLET, "");

						if (isTransform) {
							// XSLT 적용.
							result = transformSvc.transform(this.ctx, req, resp, menu, xslName, respWrap.toByteArray(), this.filterCharEncoding);
						}
						else {
							if (this.filterCharEncoding != null) result = new String(respWrap.toByteArray(),  this.filterCharEncoding);
							else result = respWrap.toString();
						}

						// A null transform result ends the request with nothing written by this
						// filter.
						if (result == null) return;

						try {
							// `resetBuffer` fails once the response is committed, and then nothing
							// more can be written.
							response.resetBuffer();		// response 버퍼 초기화
						} catch(Exception ee){
							return;
						}

						// A layout name the body module placed in this attribute takes priority;
						// it is resolved again per device, and an unknown name raises
						// `IOException`. The template path set above is left as it is.
						if (request.getAttribute(TEMPLET_NAME) != null && !request.getAttribute(TEMPLET_NAME).equals(tmplJsp)) {		// 멀티 레이아웃 선택 처리 지원.  모듈에서 최우선 변경함.
							String layoutName = request.getAttribute(TEMPLET_NAME).toString();
							Layout lay = layoutMgr.getLayout(layoutName);
							if (lay == null) throw new IOException(layoutName + " layout이 존재하지 않습니다");

							if (lay.isMultiDevice()) {
								tmplJsp = lay.getTemplate(deviceNm);
								if (tmplJsp == null) tmplJsp = lay.getTemplate();
							} else {
								tmplJsp = lay.getTemplate();
							}

							request.setAttribute(TEMPLET_NAME, tmplJsp);
							request.setAttribute("TEMPLET_DIR", contextPath + tmplJsp.substring(0, tmplJsp.lastIndexOf('/')));
						}

						// Without a template (transform only), the wrapper's headers are copied
						// and the result is written directly.
						if (tmplJsp == null) {
							respWrap.copy(resp);
							resp.getWriter().print(result);
						}
						else {
							RequestDispatcher rd = req.getRequestDispatcher( tmplJsp );

							// The template reads the body from `coreview.body`, and `cf:` meta
							// tags in the body become request attributes it can use.
							request.setAttribute("coreview.body", result);
								processMetaTag(result, request);

							// A menu `compact` parameter of "true" or "false" overrides the
							// filter-wide `compact-html` setting.
							boolean isCompact = compactHtml;
							if ("false".equals(menu.getParam("compact"))) isCompact = false;
							else if ("true".equals(menu.getParam("compact"))) isCompact = true;

							try {
								// Clears any length the body set, since the template output
								// differs in size; a failure here is ignored.
								response.setContentLength(-1);
							} catch(Exception e){
							}

							if (isCompact) {
								HttpServletResponse compactResp = new HtmlCompactServletResponse(resp);
								rd.forward(request, compactResp);
							} else {
								// When request encoding is "bypass", `defaultCharEncoding` is null
								// here.
								response.setCharacterEncoding(defaultCharEncoding);
								rd.forward(request, response);
							}

							Logger.debug.println(LOG_ID + "[" + tmplJsp + "] " + requestUri);
						}

						//************************
						//   Command PostTask
						//************************
						try {
							// The menu command's postTask runs only on the layout path; its errors
							// are logged, not thrown.
							if (cmd != null) cmd.postTask(req, resp);
						} catch(Exception ee){
							Logger.warn.println(LOG_ID + "command[" + cmd.getClass().getName() +  "] posttask error", ee);
						}

						if (tracer != null) tracer.end();
						tracer = null;
						return;
					}
					else {
						// This is the path where the body opted out of layout: the captured bytes
						// are decoded and written unchanged, with the body's content type.
						Logger.debug.println(LOG_ID + "onProcess bypass");

						if (respWrap.getContentType() != null) {
							response.setContentType(respWrap.getContentType());
						}

						if (this.filterCharEncoding != null) {
							result = new String(respWrap.toByteArray(),  this.filterCharEncoding);
						}
						else {
							result =  respWrap.toString();
						}

						respWrap.copy(resp);
						response.getWriter().print(result);
						return;
					}
				} else {
					// 레이아웃만 생략되는 요청도 메뉴 권한 처리는 동일하게 적용.
					if (request.getAttribute(KEY_TEMPLET_BYPASS_INNER) == null &&
						request.getAttribute(BYPASS_TEMPLET) == null) {
						// A bypass asked for by request parameter still gets menu authorization;
						// bypasses marked by attributes this filter set skip it, since that
						// request was already checked.
						WebSiteMenu bypassSite = MenuMgrBean.getInstance(false).getWebSiteMenu();
						MenuItem bypassMenu = null;
						if (menuIdKeyname != null) {
							bypassMenu = bypassSite.getMenuById(req.getParameter(menuIdKeyname));
						}
						MenuItem urlMenu = bypassSite.getMenu(req, contextPathSkip);
						if (bypassMenu == null || (urlMenu.getAuthorizer() != null && urlMenu.getAuthorizer().equals(bypassMenu.getAuthorizer()) == false)) {
							bypassMenu = urlMenu;
						}

						// No matching menu means no authorization step.
						WebAuthorizer bypassAuthorizer = (bypassMenu != null) ? bypassMenu.getWebAuthorizer() : null;
						if (bypassAuthorizer != null) {
							req.setAttribute("CALLER_CLASS_NAME", "UIFilter");
							boolean authOk = bypassAuthorizer.authorize(req, resp, bypassMenu);
							req.removeAttribute("CALLER_CLASS_NAME");

							if (authOk == false || response.isCommitted() == true) {
								Logger.dummy.println("auth fail : " + bypassAuthorizer.getClass().getName());
								coreApp.getFrameworkEventManager().raiseEvent("cf:webuserWebpageAccess", eventObj);
								return;
							}
						}
					}

					// The bypass path forwards or chains without capturing the output.
					if (routeUrl != null) {
						routeUrl(routeUrl, req, resp);
					} else {
						// chaining body resource flow.
						chain.doFilter(req, resp);
					}
				}
		} catch(IOException ioe) {
			Logger.err.println(LOG_ID + "IOException:" + requestUri, ioe);
			eventObj.setException(ioe);
			coreApp.getFrameworkEventManager().raiseEvent("cf:webuserWebpageError", eventObj);

			// `tmplJsp` lets the error page be wrapped in the same template; when no error page
			// handles the exception, it is rethrown.
			if (dispathErroPage(req, response, ioe, tmplJsp) == false) throw ioe;
		} catch(ServletException se) {
			Logger.err.println(LOG_ID + "ServletException:" + requestUri, se);
			eventObj.setException(se);
			coreApp.getFrameworkEventManager().raiseEvent("cf:webuserWebpageError", eventObj);

			if (dispathErroPage(req, response, se, tmplJsp) == false) throw se;
		} catch(Exception ee){
			Logger.err.println(LOG_ID + "Exception:" + requestUri, ee);
			eventObj.setException(ee);
			coreApp.getFrameworkEventManager().raiseEvent("cf:webuserWebpageError", eventObj);

			// Checked exceptions other than IO and servlet ones are wrapped in `ServletException`.
			if (dispathErroPage(req, response, ee, tmplJsp) == false) throw new ServletException(ee);
		} finally {
			try {
				// Runs after every exit path, early returns included, and its errors are
				// swallowed.
				if (commonCmd != null) commonCmd.postTask( req, resp);
			} catch(Exception ee){

			}

			if (tracer != null) tracer.end();
			// Clears the per-thread attributes so a pooled thread does not carry them into the
			// next request.
			thSession.clear();
		}
	}
	/**
	 * Destroy method.
	 */
	public void destroy()  { }

	public FilterConfig getFilterConfig() {
		return this.filterConfig;
	}

	// 필터링 제외 URL.
	private boolean isExclude(String uri, String contextPath) {
		for (int i=0; i<excludeDirs.length; i++) {

			// Prefix match at index 0 of the full URI, context path included.
			if (uri.indexOf(contextPath + excludeDirs[i]) == 0) {
				Logger.dummy.println("exclude:" + uri);
				return true;
			}
		}
		return false;
	}

	private Command getItemCommandInstance(MenuItem menu) {
		Class clss = menu.getCommandClass();
		if (clss != null ) {
			try {
				// Needs an accessible no-argument constructor; construction failures yield null
				// instead of an error.
				return (Command) clss.newInstance();
			} catch (InstantiationException e) {
				return null;
			} catch (IllegalAccessException e) {
				return null;
			}
		}

		return null;
	}

	// 오류 처리 페이지 분기.
	private boolean dispathErroPage(HttpServletRequest request, ServletResponse response, Exception err, String templetPage){
		// Returning false tells `doFilter` to rethrow the original exception.
		if (errDispathPage == null || err == null) return false;
		String userAgent = request.getHeader("User-Agent");
		// A User-Agent with "fenlevex" after its first character gets true without any page
		// written, so the exception is not rethrown.
		if (StringUtil.hasLength(userAgent) && userAgent.indexOf("fenlevex") > 0) return true;

		try {
			request.setAttribute("exception", err);
			// Makes the error page render without layout when it passes through the filter.
			request.setAttribute(BYPASS_TEMPLET, "true");

			if (templetPage != null) {
				// 멀티 레이아웃 지원.
				if (request.getAttribute(TEMPLET_NAME) != null && !request.getAttribute(TEMPLET_NAME).equals(templetPage)) {		// 멀티 레이아웃 선택 처리 지원.  모듈에서 최우선 변경함.
					String layoutName = request.getAttribute(TEMPLET_NAME).toString();
					Layout layout = layoutMgr.getLayout(layoutName);
					if (layout == null) throw new IOException(layoutName + " layout이 존재하지 않습니다");

					if (layout.isMultiDevice() ) {
						String deviceNm = layoutMgr.getDeviceName(request);
						templetPage = layout.getTemplate(deviceNm);
						if (templetPage == null) templetPage = layout.getTemplate();
					}
					else {
						templetPage = layout.getTemplate();
					}
				}

				// error page load
				ByteArrayServletResponse respWrap = new ByteArrayServletResponse((HttpServletResponse)response, false, this.filterCharEncoding);

				RequestDispatcher rd = request.getRequestDispatcher(errDispathPage);	// error message page
				// The error page output is captured first so it can be embedded as the template
				// body.
				rd.forward(request, respWrap);

				String result = null;
				if (respWrap.getContentType() != null) {
					response.setContentType(respWrap.getContentType());
				}

				if (this.filterCharEncoding != null) {
					result = new String(respWrap.toByteArray(),  this.filterCharEncoding);
				}
				else {
					result =  respWrap.toString();
				}

				request.setAttribute("coreview.body", result);
					processMetaTag(result, request);

				rd = request.getRequestDispatcher(templetPage);	// templet page
				// The template is included into the real response with the error output as
				// `coreview.body`.
				rd.include(request, response);

				return true;
			}
			else {
				RequestDispatcher rd = request.getRequestDispatcher(errDispathPage);
				rd.forward(request, response);
				return true;
			}
		} catch(UnsupportedEncodingException ue) {
			// Dispatch failures are logged and fall through to false, so the caller rethrows the
			// original exception.
			Logger.warn.println("에러 페이지 출력중 오류. [" + ue.toString() + "]");
		} catch(ServletException se) {
			Logger.warn.println("에러 페이지 출력중 오류. [" + se.toString() + "]");
		} catch(IOException ie) {
			Logger.warn.println("에러 페이지 출력중 오류. [" + ie.toString() + "]");
		}

		return false;
	}

	static private class HttpServletRequestJsonView {
		private HttpServletRequest req;
		public HttpServletRequestJsonView(HttpServletRequest req) {
			this.req = req;
		}

		/**
		 * The JSON is built only when `toString` is called, for example when a log line is
		 * written.
		 */
		public String toString() { return JSONUtil.getJSONText(req); }
	}

	// <meta name="cf:..." ...> 태그의 두 속성값을 request attribute 로 설정.
	private void processMetaTag(String content, ServletRequest request) {
		// For `<meta name="cf:title" content="Home">` the quotes around `cf:title` give the key
		// and the next quoted value gives "Home", so the attribute key keeps its "cf:" prefix.
		int start = content.indexOf("<meta");
		int end = 0;

		// The loop runs only while `start` is above 0, and each search resumes after the last
		// closing quote.
		while (start > 0) {
			// check cf property tag open
			int nameAttrIdx = content.indexOf("name=\"cf:", start + 5);	// cf:web-content
			if (nameAttrIdx > 0) {
				// 중요 : 아래 탭 스트링 매핑 오류 주의 바람.
				int keyOpen = content.indexOf("\"",  nameAttrIdx +  1);
				int keyClose = content.indexOf("\"", keyOpen + 1);
				if (keyClose < 0) break;

				// The value is the next quoted string after the name, so the name must come first
				// with no other quoted attribute between.
				int valueOpen = content.indexOf("\"", keyClose +  1);
				if (valueOpen < 0) break;

				end = content.indexOf("\"", valueOpen +  1);
				if (end < 0) break;

				String key = content.substring(keyOpen + 1, keyClose);
				String val = content.substring(valueOpen + 1, end);

				request.setAttribute(key, val);
			}
			else break;

			start = content.indexOf("<meta", end);
		}
	}
}
