/*
 * Turns a rendered HTML response into its final text in two phases that share state only through
 * request attributes. enable picks either an XSL name or the configured DOM processors whose
 * filter matches the URI, and stores that choice on the request. transform parses the bytes with
 * JTidy or DocBuilder, runs the stored processors over the DOM, and applies the XSL if one was
 * chosen. enable must therefore run first on the same request.
 */
package coreview.transform.impl;

import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;
import fenlevex.xml.DocBuilder;

import coreview.menu.entity.MenuItem;
import coreview.transform.HtmlDomProcessor;
import coreview.transform.TransformService;
import coreview.xslt.TransformerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xml.sax.SAXException;

public class HtmlTransformService implements TransformService {
	/**
	 * Request attribute keys that carry the choices made in enable over to transform.
	 */
	private final static String KEY = "cv.transform.DOM";
	private final static String XSL_KEY = "cv.transform.XSL";

	private boolean useTidy = true;
	private List<HtmlDomProcessor> processList = new ArrayList<HtmlDomProcessor>();

	public void setUseTidy(boolean useTidy) {
		this.useTidy = useTidy;
	}

	public void setHtmlDomProcessorList(List<HtmlDomProcessor> list) {
		this.processList = list;
	}

	public boolean enable(HttpServletRequest request, String xslName) {
		MenuItem menu = (MenuItem) request.getAttribute("coreview.menu");
		String xslParam = (String) request.getAttribute("coreview.xsl");
		// The coreview.xsl request attribute wins. Next comes a non-blank xsl parameter from the
		// menu, and the passed name is used last.
		if (xslParam != null) {
			xslName = xslParam;
		} else if (menu != null) {
			String menuXsl = menu.getParentParam("xsl");
			if (StringUtil.hasText(menuXsl)) {
				xslName = menuXsl;
			}
		}
		// When an XSL applies, processors are not looked up, so transform runs only the XSLT step.
		if (xslName != null) {
			request.setAttribute(XSL_KEY, xslName);
			return true;
		}

		// Matching processors are kept in list order. With no match, false is returned and no
		// attributes are set.
		String uri = request.getRequestURI();
		List<HtmlDomProcessor> customProcessList = new ArrayList<HtmlDomProcessor>();
		for (HtmlDomProcessor process : this.processList) {
			if (process.isFiltering(uri, menu)) {
				customProcessList.add(process);
			}
		}
		if (customProcessList.size() > 0) {
			request.setAttribute(KEY, customProcessList);
			return true;
		}
		return false;
	}

	private Document getDocument(HttpServletRequest request, byte[] cntBytes, String encoding) throws IOException, SAXException {
		Document doc = null;
		String content = new String(cntBytes, encoding);
		// Tidy is set to emit XML and to show warnings, so the listener collects them. The
		// listener, holding the decoded text, is placed on the request for later processors.
		if (useTidy) {
			MsgListen msg = new MsgListen();
			msg.setOriginalContent(content);
			Tidy tidy = new Tidy();
			tidy.setTrimEmptyElements(false);
			tidy.setXmlTags(true);
			tidy.setXmlOut(true);
			tidy.setQuiet(true);
			tidy.setShowWarnings(true);
			tidy.setInputEncoding(encoding);
			tidy.setOutputEncoding(encoding);
			tidy.setMessageListener(msg);
			doc = tidy.parseDOM(new ByteArrayInputStream(cntBytes), null);
			// the tidy messages are read later by WACheckDomProcessor
			request.setAttribute(MsgListen.KEY, msg);
		} else {
			doc = DocBuilder.getDocument(new ByteArrayInputStream(cntBytes), encoding);
		}
		return doc;
	}

	/**
	 * Returns null as soon as any processor returns false, and the processors after it are
	 * skipped.
	 */
	public String transform(ServletContext ctx, HttpServletRequest request, HttpServletResponse resp, MenuItem menu, String xslName, byte[] cntBytes, String encoding) throws ServletException {
		String result = null;
		// An XSL name chosen in enable overrides the passed name.
		if (request.getAttribute(XSL_KEY) != null) {
			xslName = (String) request.getAttribute(XSL_KEY);
		}
		try {
			Document doc = getDocument(request, cntBytes, encoding);
			XmlDataSet xds = new XmlDataSet(doc);
			@SuppressWarnings("unchecked")
			List<HtmlDomProcessor> customProcessList = (List<HtmlDomProcessor>) request.getAttribute(KEY);
			boolean isProcessing = false;
			if (customProcessList != null) {
				for (HtmlDomProcessor process : customProcessList) {
					if (process.process(request, resp, xds) == false) {
						return null;
					}
					isProcessing = true;
				}
			}
			// The DOM is taken back from the data set, so the XSLT sees the processors' changes.
			if (isProcessing) {
				// build XML -> Document //
				result = xds.toString();
				doc = xds.getDocument();
			}

			// The XSLT output is decoded with the given encoding, or with the platform default
			// when the encoding is null, and returned at once.
			if (xslName != null && xslName.length() > 0) {
				boolean isCache = true;
				// xslt transform
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DOMSource source = new DOMSource(doc);
				TransformerHelper.trans(ctx, xslName, source, baos, isCache);
				byte[] xformBytes = baos.toByteArray();

				if (encoding != null) {
					result = new String(xformBytes, encoding);
				} else {
					result = new String(xformBytes);
				}
				return result;
			}
			// Without an XSL, result is non-null only when a processor ran. In that case it is
			// replaced by the decoded original bytes; when nothing ran, null is returned.
			if (result != null) {
				if (encoding != null) {
					result = new String(cntBytes, encoding);
				} else {
					result = new String(cntBytes);
				}
			}
		} catch (UnsupportedEncodingException uee) {
			// UnsupportedEncodingException is caught before IOException, its superclass, so the
			// encoding name reaches the message. Every failure leaves as a ServletException.
			throw new ServletException("UnsupportedEncodingException" + ":" + encoding, uee);
		} catch (IOException ioe) {
			throw new ServletException("IOException" + ":" + encoding, ioe);
		} catch (Exception e) {
			throw new ServletException("Exception", e);
		}
		return result;
	}
}
