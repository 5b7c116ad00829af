/*
 * Checks that TextZip.compress and decompress round-trip space-separated path lists, and that
 * digest stores text under the work directory as a file named by its return value, which undigest
 * reads back. The digest test needs a started CoreApplication so Configuration can supply the work
 * directory.
 */
package fenlevex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextZipTest
{
	@Test
	void decompressRestoresPathsSharingDirectories()
	{
		// every path starts with "/", so the empty first segment repeats too
		String paths = "/lib/jquery/jquery.js /lib/jquery/ui/theme.css /web/css/default/master.css /WEB-APP/chart/column.js";

		// Shared segments such as "lib" and "jquery" must be restored in order and in full.
		assertEquals(paths, TextZip.decompress(TextZip.compress(paths)));
	}

	@Test
	void decompressKeepsLookupIndexesAboveNineApart()
	{
		StringBuffer paths = new StringBuffer();
		// Twelve directories, d0 to d11, each named twice, give more than ten distinct repeated
		// segments.
		for (int i = 0; i < 12; i++)
		{
			paths.append(" d" + i + "/x.js d" + i + "/y.js");
		}
		// trim drops the leading space that the first append adds.
		String text = paths.toString().trim();

		assertEquals(text, TextZip.decompress(TextZip.compress(text)));
	}

	@Test
	void undigestReadsTheTextStoredUnderTheWorkDirectory(@TempDir Path home) throws Exception
	{
		// A minimal config: the beans location and a logger date format.
		Files.writeString(home.resolve("config.xml"), "<config><beans><configLocation>./beans.xml</configLocation></beans>"
				+ "<logger dateFormat=\"yyyyMMdd HHmmssSSS\"/></config>");
		Files.writeString(home.resolve("beans.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\"/>");
		CoreApplication app = CoreApplication.getInstance(home.resolve("config.xml").toString());
		// startup must come before digest, since the work directory path comes from Configuration.
		app.startup();
		try
		{
			// The returned name is also the file name under workDir/_work/textzip.
			String name = TextZip.digest("/lib/a.js /lib/b.js");

			assertTrue(Files.exists(Path.of(fenlevex.Configuration.getInstance().getWorkDirPath(), "_work/textzip", name)));
			assertEquals("/lib/a.js /lib/b.js", TextZip.undigest(name));
		}
		finally
		{
			app.shutdown();
		}
	}
}
