/*
 * Checks that WebsiteManagementService picks up edits to sitemap.xml and layout-profile.xml.
 * Copies of the shipped files go into a temp dir, and FENLEVEX_CONFIG_HOME is pointed there. With
 * autoreload off, each explicit runSelectJob after an edit must rebuild the menus and layouts. The
 * attribute is restored and the service stopped afterwards.
 */
package coreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import fenlevex.CoreApplication;
import fenlevex.http.WebTestApp;

import coreview.layout.LayoutManager;
import coreview.menu.bean.MenuMgrBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class WebsiteManagementServiceTest
{
	// replaces text in a config file and makes it newer
	private static void edit(File f, String from, String to) throws Exception
	{
		// The old time plus 10 s is set after writing, so the file is newer than the stamp
		// recorded by the service.
		long time = f.lastModified();
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Files.write(f.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		f.setLastModified(time + 10000);
	}

	@Test
	void editedSitemapAndLayoutProfileAreReloaded() throws Exception
	{
		CoreApplication app = WebTestApp.start();
		String home = app.getAttributeText("FENLEVEX_CONFIG_HOME");
		File dir = Files.createTempDirectory("coreview").toFile();
		File sitemap = new File(dir, "sitemap.xml");
		File profile = new File(dir, "layout-profile.xml");
		Files.copy(new File(home, "sitemap.xml").toPath(), sitemap.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(home, "layout-profile.xml").toPath(), profile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		WebsiteManagementService svc = new WebsiteManagementService();
		// No automatic reload, so only the runSelectJob calls below reload anything.
		svc.setAutoreload(false);
		app.setAttribute("FENLEVEX_CONFIG_HOME", dir.getPath());
		try
		{
			svc.start();
			// The current stamps are recorded as already loaded, so only the later edits count as
			// changes.
			svc.setLastSitemapChanged(sitemap.lastModified());
			svc.setLastLayoutChanged(profile.lastModified());

			edit(sitemap, "name=\"Board\"", "name=\"Notice\"");
			svc.runSelectJob();
			// The sitemap edit renames the board menu item from Board to Notice.
			assertEquals("Notice", MenuMgrBean.getInstance().getMenuItemById("board").getName());

			edit(profile, "/layout/sub/tmpl.jsp", "/layout/sub/new.jsp");
			svc.runSelectJob();
			assertEquals("/layout/sub/new.jsp", LayoutManager.getInstance().getLayout("sub").getTemplate());
			// After the layout reload, the board menu item must point to the very same new layout
			// object, not an older copy.
			assertSame(LayoutManager.getInstance().getLayout("sub"), MenuMgrBean.getInstance().getMenuItemById("board").getLayout());
		}
		finally
		{
			// Restored in finally so later tests see the shipped config home even if an assertion
			// fails.
			app.setAttribute("FENLEVEX_CONFIG_HOME", home);
			svc.stop();
		}
	}
}
