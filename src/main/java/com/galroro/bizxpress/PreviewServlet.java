/*
 * Serves two jobs chosen by the first segment of the request path: rendering submitted or fetched
 * HTML inside a site template, and receiving a serialized sitemap or layout XML document to store
 * locally. service applies an optional client-IP prefix allow list before either job runs.
 * transfer replaces the menu or layout source only when its digest differs from the current one,
 * then replies with a serialized status string. preview resolves a template from an explicit path,
 * a menu id or a menu URL and forwards to it with the content as a request attribute.
 */
package com.galroro.bizxpress;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.io.SmartFile;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.util.HtmlUtil;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;

import coreview.layout.LayoutManager;
import coreview.layout.dao.LayoutDao;
import coreview.layout.dao.XmlDbDao;
import coreview.layout.dao.XmlFileDao;
import coreview.layout.entity.Layout;
import coreview.menu.bean.MenuMgrBean;
import coreview.menu.dao.MenuDao;
import coreview.menu.dao.XmlDbMenuDao;
import coreview.menu.dao.XmlMenuDao;
import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXParseException;

public class PreviewServlet extends HttpServlet {
	private static final String LOG_ID = "<DocumentPreviewServlet> : ";
	/**
	 * Read once when the class loads; used for request and response text and for the XML
	 * declaration written to files.
	 */
	private static final String ENCODING = Configuration.getInstance().getTargetEncoding();
	/**
	 * Base directory joined with a file-backed DAO's source info to locate the XML file that
	 * transfer rewrites.
	 */
	private static final String CF_HOME = CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME");
	/**
	 * Null when the allowedIp init parameter is absent or blank, which service treats as allowing
	 * every address.
	 */
	private String[] allowedIps;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String allowedIp = getServletConfig().getInitParameter("allowedIp");
		if (StringUtil.hasText(allowedIp)) {
			allowedIps = allowedIp.replaceAll(" ", "").split(",");
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setCharacterEncoding(ENCODING);
		// The request encoding has to be set before the first getParameter call, or parameters in
		// preview and transfer are decoded with the container default.
		req.setCharacterEncoding(ENCODING);

		boolean isAllowed = true;
		String remoteAddr = req.getRemoteAddr();
		if (allowedIps != null) {
			isAllowed = false;

			// Each entry is matched as an address prefix: "*" alone admits any client, and
			// "10.1.*" is cut to "10.1." so it admits 10.1.2.3.
			for (String ip : allowedIps) {
				int maskIndex = ip.indexOf("*");
				if (maskIndex == 0) {
					isAllowed = true;
					break;
				} else if (maskIndex > 0) {
					ip = ip.substring(0, maskIndex);
				}
				if (remoteAddr.startsWith(ip)) {
					isAllowed = true;
					break;
				}
			}
		}

		String job = "preview";
		String pathInfo = req.getPathInfo();
		if (pathInfo != null) {
			job = pathInfo.substring(1); // first path segment selects the job
			// For path info "/transfer/x" the job is "transfer"; a bare "/" yields an empty job,
			// which matches neither branch below.
			job = job.split("/")[0];
		}

		// The job is escaped with HtmlUtil before being echoed in the 401 body, but it is logged
		// as received.
		if (isAllowed == false) {
			Logger.info.println(LOG_ID + "요청이 허용되지 않은 접속입니다. : [IP:" + remoteAddr + "][JOB:" + job + "]");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.getWriter().print("<p>요청이 허용되지 않은 접속입니다.</p> : [IP:" + remoteAddr + "][JOB:" + HtmlUtil.translate(job) + "]");
			return;
		}

		if ("preview".equals(job)) {
			preview(req, resp);
		} else if ("transfer".equals(job)) {
			transfer(req, resp);
		} else {
			// An unknown job is only logged; the response is left with no body and the container's
			// default status.
			Logger.info.println(LOG_ID + "요청이 허용되지 않은 접속입니다. : [IP:" + remoteAddr + "][JOB:" + job + "]");
		}
	}

	private void transfer(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setCharacterEncoding("UTF-8");

		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		String msg = "success";
		try {
			// The request body must hold exactly one Java-serialized String; resolveClass admits
			// only java.lang.String and every proxy class is refused, so any other object ends in
			// the generic catch with an error message.
			ois = new ObjectInputStream(req.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (String.class.getName().equals(desc.getName())) {
						return super.resolveClass(desc);
					}
					throw new InvalidClassException(desc.getName(), "unexpected class in transfer stream");
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy", "unexpected class in transfer stream");
				}
			};
			String input = (String) ois.readObject();

			String type = req.getParameter("TYPE");
			String siteId = req.getParameter("SITE_ID");
			String modifiedTime = req.getParameter("MOD_TIME");
			// The XML is parsed from input.getBytes(), which uses the platform default charset
			// rather than ENCODING.
			XmlDataSet xds = new XmlDataSet(new ByteArrayInputStream(input.getBytes()), false);
			if ("sitemap".equals(type)) {
				MenuDao dao = MenuMgrBean.getInstance().getMenuDao();
				String sourceInfo = dao.getSourceInfo();
				if (dao instanceof XmlDbMenuDao) {
					// A DB-backed source only accepts data whose SITE_ID equals its own source
					// info; a missing SITE_ID throws here and is reported through the generic
					// catch.
					if (siteId.equals(sourceInfo)) {
						// Both sides are digested from their toString form, so an unchanged
						// sitemap causes no write, and last-modified is set only when a change is
						// stored.
						String receivedHash = SecurityUtil.digest(xds.toString());
						String currentHash = SecurityUtil.digest(XmlDbMenuDao.getXmlDataSet(siteId).toString());

						Logger.debug.println(LOG_ID + "SITEMAP HASH:[xdsReceivedHash:" + receivedHash + "][xdsMyHash:" + currentHash + "]");
						if (receivedHash.equals(currentHash) == false) {
							if (StringUtil.hasLength(modifiedTime)) {
								xds.setProperty("last-modified", modifiedTime);
							}
							XmlDbMenuDao.setXmlDataSet(siteId, xds);
							Logger.debug.println(LOG_ID + "XmlDbMenuDao CHANE SITEMAP![modifiedTime : " + modifiedTime + "]");
						} else {
							Logger.debug.println(LOG_ID + "XmlDbMenuDao NO CHANE SITEMAP![modifiedTime : " + modifiedTime + "]");
						}
					} else {
						msg = "해당 사이트의 SITEMAP SITE_ID[" + sourceInfo + "]와 전달된 SITEMAP SITE_ID[" + siteId + "]정보가 같지 않습니다.";
					}
				} else if (dao instanceof XmlMenuDao) {
					// File-backed sources ignore SITE_ID and MOD_TIME; the file is rewritten with
					// an XML declaration naming ENCODING whenever the digests differ.
					String fileName = CF_HOME + "/" + dao.getSourceInfo();
					String receivedHash = SecurityUtil.digest(xds.toString());
					String currentHash = SecurityUtil.digest(new XmlDataSet(new File(fileName)).toString());
					if (receivedHash.equals(currentHash) == false) {
						SmartFile sf = new SmartFile(fileName);
						sf.setContent("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>\n" + xds.toString());
						sf.close();

						Logger.debug.println(LOG_ID + "XmlMenuDao CHANE SITEMAP![modifiedTime : " + modifiedTime + "]");
					} else {
						Logger.debug.println(LOG_ID + "XmlMenuDao NO CHANE SITEMAP![modifiedTime : " + modifiedTime + "]");
					}
				}
			} else if ("layout".equals(type)) {
				LayoutDao dao = LayoutManager.getInstance().getLayoutDao();
				String sourceInfo = dao.getSourceInfo();
				if (dao instanceof XmlDbDao) {
					if (siteId.equals(sourceInfo)) {
						String receivedHash = SecurityUtil.digest(xds.toString());
						String currentHash = SecurityUtil.digest(XmlDbDao.getXmlDataSet(siteId).toString());
						Logger.debug.println(LOG_ID + "LAYOUT HASH:[xdsReceivedHash:" + receivedHash + "][xdsMyHash:" + currentHash + "]");
						if (receivedHash.equals(currentHash) == false) {
							if (StringUtil.hasLength(modifiedTime)) {
								xds.setProperty("last-modified", modifiedTime);
							}
							XmlDbDao.setXmlDataSet(siteId, xds);
							Logger.debug.println(LOG_ID + "XmlDbDao CHANE LAYOUT![modifiedTime : " + modifiedTime + "]");
						} else {
							Logger.debug.println(LOG_ID + "XmlDbDao NO CHANE LAYOUT![modifiedTime : " + modifiedTime + "]");
						}
					} else {
						msg = "해당 사이트의 LAYOUT SITE_ID[" + sourceInfo + "]와 전달된 LAYOUT SITE_ID[" + siteId + "]정보가 같지 않습니다.";
					}
				} else if (dao instanceof XmlFileDao) {
					String fileName = CF_HOME + "/" + dao.getSourceInfo();
					String receivedHash = SecurityUtil.digest(xds.toString());
					String currentHash = SecurityUtil.digest(new XmlDataSet(new File(fileName)).toString());
					if (receivedHash.equals(currentHash) == false) {
						SmartFile sf = new SmartFile(fileName);
						sf.setContent("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>\n" + xds.toString());
						sf.close();

						Logger.debug.println(LOG_ID + "XmlFileDao CHANE LAYOUT![modifiedTime : " + modifiedTime + "]");
					} else {
						Logger.debug.println(LOG_ID + "XmlFileDao NO CHANE LAYOUT![modifiedTime : " + modifiedTime + "]");
					}
				}
			} else {
				msg = "unknown type[" + type + "]";
			}
		} catch (MalformedURLException ex) {
			msg = "MalformedURL [" + req.getParameter("TYPE") + "]문서가 올바르지 않습니다.";
		} catch (SAXParseException ex) {
			msg = "SAXParse [" + req.getParameter("TYPE") + "]문서가 올바르지 않습니다.";
		} catch (Exception ex) {
			ex.printStackTrace();
			msg = StringUtil.hasText(ex.getMessage()) ? ex.getMessage() : ex.toString();
		} finally {
			try {
				// The reply is always a serialized String, "success" or an error text, so the
				// sender reads it with an ObjectInputStream; a failure while writing it is
				// ignored.
				oos = new ObjectOutputStream(resp.getOutputStream());
				oos.writeObject(msg);
				oos.flush();
			} catch (Exception ex) {
			}
			StreamUtil.closeStream(ois);
			StreamUtil.closeStream(oos);

			if (StringUtil.hasLength(msg)) {
				Logger.debug.println(LOG_ID + msg);
			}
		}
	}

	// renders the given content inside the menu's (or the given) template
	private void preview(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Cross-origin headers let pages on other origins request previews.
		resp.addHeader("Access-Control-Allow-Origin", "*");
		resp.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
		resp.addHeader("Access-Control-Allow-Credentials", "true"); //cookie 공유여부를 허용함
		resp.addHeader("X-XSS-Protection", "0"); //브라우저 XSS 필터 해제

		String previewContent = req.getParameter("PREVIEW_CONTENT");
		String previewUrl = req.getParameter("PREVIEW_URL");
		String templetJsp = req.getParameter("TEMPLET_JSP");
		String documentPath = req.getParameter("DOCUMENT_PATH");
		String menuUrl = req.getParameter("MENU_URL");
		String deviceNm = req.getParameter("DEVICE");
		String menuId = req.getParameter("MENU_ID");
		Logger.debug.println(
			  LOG_ID + req.getRemoteAddr()
					+ "[DEVICE:" + deviceNm + "] "
					+ "[DOCUMENT_PATH:" + documentPath + "] "
					+ "[PREVIEW_URL:" + previewUrl + "] "
					+ "[TEMPLET_JSP:" + templetJsp + "] "
					+ "[MENU_URL:" + menuUrl + "] "
					+ "[MENU_ID:" + menuId + "] "
					+ ""
		);

		// At least one content source and one template source must be supplied, and an explicit
		// TEMPLET_JSP must be a template known to LayoutManager.
		if (StringUtil.hasLength(previewContent) == false && StringUtil.hasLength(previewUrl) == false) {
			resp.getWriter().print("<h3>[PREVIEW_CONTENT], [PREVIEW_URL] 파라미터중 하나는 필수값입니다.</h3>");
			return;
		}

		if (StringUtil.hasLength(templetJsp) == false && StringUtil.hasLength(menuUrl) == false && StringUtil.hasLength(menuId) == false) {
			resp.getWriter().print("<h3>[TEMPLET_JSP], [MENU_URL], [MENU_ID] 파라미터중 하나는 필수값입니다.</h3>");
			return;
		}

		if (StringUtil.hasLength(templetJsp) && LayoutManager.getInstance().isTemplate(templetJsp) == false) {
			resp.getWriter().print("<h3>[TEMPLET_JSP] 파라미터는 레이아웃 프로파일의 템플릿만 허용합니다.</h3>");
			return;
		}

		if (StringUtil.hasLength(previewUrl)) {
			// 이 사이트(요청과 같은 scheme, host, port)의 문서만 가져온다.
			URL siteUrl = new URL(req.getRequestURL().toString());
			URL url = new URL(siteUrl, previewUrl);
			if (url.getProtocol().equals(siteUrl.getProtocol()) == false || siteUrl.getAuthority().equalsIgnoreCase(url.getAuthority()) == false) {
				resp.getWriter().print("<h3>[PREVIEW_URL] 파라미터는 이 사이트의 주소만 허용합니다.</h3>");
				return;
			}
			InputStream is = url.openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamUtil.copy(is, baos);
			// The fetched bytes are decoded with the platform default charset, while inline
			// PREVIEW_CONTENT is URL-decoded with ENCODING.
			previewContent = baos.toString();
			StreamUtil.closeStream(baos);
			StreamUtil.closeStream(is);
		} else {
			previewContent = URLDecoder.decode(previewContent, ENCODING);
		}

		// Markers are placed after the opening and closing head tags so the template can locate
		// the document's head section; documents written with other tag casing get no markers.
		previewContent = previewContent.replace("<head>", "<head><!-- head:start -->");
		previewContent = previewContent.replace("</head>", "</head><!-- head:end -->");

		MenuMgrBean mgr = MenuMgrBean.getInstance(false);
		WebSiteMenu site = mgr.getWebSiteMenu();
		MenuItem menu = null;
		// An explicit template skips the menu lookup, leaving menu null; otherwise MENU_ID is
		// tried first and MENU_URL is the fallback.
		if (StringUtil.hasLength(templetJsp) == false) {
			if (StringUtil.hasLength(menuId)) {
				menu = site.getMenuById(menuId);
			}

			if (menu == null && StringUtil.hasLength(menuUrl)) {
				menu = site.getMenu(req, menuUrl, menuUrl);
			}

			if (menu != null) {
				Layout layout = menu.getLayout();
				LayoutManager layoutMgr = LayoutManager.getInstance();
				// A menu without its own layout uses the site default layout; if neither exists
				// the request fails with an IOException.
				if (layout == null) {
					layout = layoutMgr.getDefaultLayout();
					if (layout == null) {
						throw new IOException("default layout이 존재하지 않습니다");
					}
				}

				// For multi-device layouts the DEVICE parameter wins over the device LayoutManager
				// detects from the request, and the general template is used when that device has
				// none.
				if (layout.isMultiDevice()) {
					if (StringUtil.hasLength(deviceNm) == false) {
						deviceNm = layoutMgr.getDeviceName(req);
					}
					templetJsp = layout.getTemplate(deviceNm);

					if (templetJsp == null) {
						templetJsp = layout.getTemplate();
					}
				} else {
					templetJsp = layout.getTemplate();
				}
			}
		}

		// Reached with a null template when no menu matched the given MENU_ID or MENU_URL.
		if (templetJsp == null) {
			resp.getWriter().print("<h3>[MENU_ID], [MENU_URL] 에 해당하는 메뉴의 템플릿이 없습니다.</h3>");
			return;
		}

		// The site, the matched menu (possibly null) and the body HTML are passed to the template
		// as request attributes before forwarding.
		req.setAttribute("coreview.site", site);
		req.setAttribute("coreview.menu", menu);

		RequestDispatcher rd = req.getRequestDispatcher(templetJsp);
		req.setAttribute("coreview.body", previewContent);
		rd.forward(req, resp);
	}
}
