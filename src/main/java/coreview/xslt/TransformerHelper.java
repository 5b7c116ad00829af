/*
 * Applies an XSL stylesheet found in the web application's resources to a source and writes the
 * result to the output stream. When caching is requested, the compiled Templates are kept in a
 * static map keyed by the XSL path and reused by later calls.
 */
package coreview.xslt;

import fenlevex.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * 웹 경로의 XSL 로 XSLT 변환을 한다. 컴파일된 XSL 은 경로별로 캐시한다.
 */
public class TransformerHelper
{
	private static Map<String, Templates> templatesMap = new ConcurrentHashMap<String, Templates>();


	public static void trans(ServletContext ctx, String xslPath, Source source, OutputStream out, boolean cache) throws IOException, TransformerException
	{
		// With cache off, the map is neither read nor written, so the stylesheet is recompiled on
		// every call.
		Templates templates = cache ? templatesMap.get(xslPath) : null;
		if (templates == null)
		{
			URL url = ctx.getResource(xslPath);
			if (url == null)
			{
				throw new IOException("xsl not found: " + xslPath);
			}
			templates = TransformerFactory.newInstance().newTemplates(new StreamSource(url.toString()));
			if (cache)
			{
				templatesMap.put(xslPath, templates);
			}
			Logger.debug.println("<v:TransformerHelper> load xsl " + xslPath);
		}
		templates.newTransformer().transform(source, new StreamResult(out));
	}
}
