/*
 * Verifies that ElementManagerServiceImpl, with fingerprinting on, refreshes the digest it appends
 * to an included file after that file changes. WEB_DOCUMENT_ROOT points at the temporary root only
 * around the constructor, so the service resolves /js/a.js there. The root is restored straight
 * afterwards, so the shared app keeps its original value for other tests.
 */
package coreview.layout.element.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;
import fenlevex.io.SmartFile;
import fenlevex.util.SecurityUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElementManagerServiceImplTest
{
	@Test
	void changedFileIncludedWithAQueryGetsItsNewDigest(@TempDir Path root) throws Exception
	{
		CoreApplication app = WebTestApp.start();
		String docRoot = app.getAttributeText("WEB_DOCUMENT_ROOT");
		File js = Files.createDirectories(root.resolve("js")).resolve("a.js").toFile();
		Files.writeString(js.toPath(), "var a = 1;");
		Path xml = root.resolve("elements.xml");
		// The include already carries a query. The digest is therefore expected to be appended
		// with & as s=<md5>, after v=1.
		Files.writeString(xml, "<web-elements fingerprint=\"true\"><element name=\"a\"><include type=\"js\">/js/a.js?v=1</include></element></web-elements>");
		app.setAttribute("WEB_DOCUMENT_ROOT", root.toString());
		ElementManagerServiceImpl svc = new ElementManagerServiceImpl();
		app.setAttribute("WEB_DOCUMENT_ROOT", docRoot);
		svc.setFilepath(xml.toString());
		svc.start();
		try
		{
			Files.writeString(js.toPath(), "var a = 2;");
			// The modification time is pushed ten seconds ahead so the change is seen even where
			// file timestamps are coarse. runSelectJob is then called directly on a
			// CheckFileSelector of this service so the rescan happens at once.
			js.setLastModified(js.lastModified() + 10000);
			svc.new CheckFileSelector().runSelectJob();

			String md5 = SecurityUtil.digest(new SmartFile(js.getPath()).getContent());
			assertTrue(svc.getWebElement("a").getContent().contains("/js/a.js?v=1&s=" + md5 + "\""), svc.getWebElement("a").getContent());
		}
		finally
		{
			// Stopped in finally so the service is shut down even when the assertion fails.
			svc.stop();
		}
	}
}
