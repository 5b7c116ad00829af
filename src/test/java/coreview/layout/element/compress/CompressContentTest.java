/*
 * Tests CompressContent, which turns the tag lines of an element group into compress-mode HTML.
 * Lines whose file it can resolve are replaced by a URL under /corelogic/comp/, and other lines
 * pass through unchanged. The suite builds its own minimal CoreApplication in a temporary
 * directory, with a config that turns lazy loading of compressed scripts on. It sets the document
 * root to src/main/webapp and the context name to empty, and shuts the app down after all tests.
 */
package coreview.layout.element.compress;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tag lines of an element group in compress mode, with lazy loading of the js bundle.
 */
class CompressContentTest
{
	/**
	 * Static, so every test in the class shares it; JUnit deletes the directory after the class
	 * finishes.
	 */
	@TempDir
	static Path home;

	private static CoreApplication app;

	@BeforeAll
	static void start() throws Exception
	{
		// beans.xml is an empty Spring beans file, so startup has a configLocation to load. The
		// compress element with isLazyLoading=true is why the js test expects a loader script
		// instead of a plain script tag.
		Files.writeString(home.resolve("config.xml"), "<config><beans><configLocation>./beans.xml</configLocation></beans>"
				+ "<web-element><compress isLazyLoading=\"true\"/></web-element><logger dateFormat=\"yyyyMMdd HHmmssSSS\"/></config>");
		Files.writeString(home.resolve("beans.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\"/>");
		app = CoreApplication.getInstance(home.resolve("config.xml").toString());
		app.startup();
		// Set after startup so the attributes are there when getHtmlTag resolves file paths. The
		// empty context name is why the expected URLs start at /corelogic with no prefix.
		app.setAttribute("WEB_DOCUMENT_ROOT", new File("src/main/webapp").getAbsolutePath());
		app.setAttribute("WEB_CONTEXT_NAME", "");
	}

	@AfterAll
	static void stop()
	{
		app.shutdown();
	}

	@Test
	void linesWithoutTheFileAttributeAreKeptAsTheyAre()
	{
		CompressContent css = new CompressContent("css");
		// The style block has no href or src, so it is expected to be copied verbatim while the
		// link line is rewritten.
		css.setTagInfo("<link rel=\"stylesheet\" type=\"text/css\" href=\"/common/css/site.css\" />\n<style type=\"text/css\">\n#menu {float:left;}\n</style>\n");
		String html = css.getHtmlTag();

		assertTrue(html.contains("href=\"/corelogic/comp/"), html);
		assertTrue(html.contains("<style type=\"text/css\">\n#menu {float:left;}\n</style>\n"), html);
	}

	@Test
	void lazyLoadedBundleKeepsTheScriptsItCannotCompress()
	{
		CompressContent js = new CompressContent("js");
		// The second script is expected not to be compressible. Its tag must therefore survive
		// untouched, next to the loader code that sets s.src to the compress URL.
		js.setTagInfo("<script type=\"text/javascript\" src=\"/common/js/site.js\"></script>\n<script type=\"text/javascript\" src=\"/common/js/none.js\"></script>\n");
		String html = js.getHtmlTag();

		assertTrue(html.contains("s.src = '/corelogic/comp/"), html);
		assertTrue(html.contains("<script type=\"text/javascript\" src=\"/common/js/none.js\"></script>"), html);
	}
}
