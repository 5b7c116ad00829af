/*
 * Round-trips the layout profile through XmlDbDao. The profile is read into an XmlDataSet and
 * registered under a source key. A new dao is pointed at the same key with setSourceInfo and loads
 * the profile into layout and device collections the caller supplies. The default layout name and
 * the last-modified value are then read back from the dao. Registering under the key has to come
 * before load.
 */
package coreview.layout.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.http.WebTestApp;

import coreview.layout.entity.Layout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The shipped layout profile written to and read back from Derby (BLDs system/sitemap/layout*).
 */
class XmlDbDaoTest
{
	@Test
	void layoutProfileRoundTripsThroughTheDatabase() throws Exception
	{
		WebTestApp.start();
		XmlDataSet profile = new XmlDataSet(new File(CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME"), "layout-profile.xml"));
		// last-modified is stored as text holding epoch milliseconds. getLastModified is expected
		// to hand it back parsed as the long 1700000000000.
		profile.setProperty("last-modified", "1700000000000");
		XmlDbDao.setXmlDataSet("layout-test", profile);

		XmlDbDao dao = new XmlDbDao();
		dao.setSourceInfo("layout-test");
		Map<String, Layout> layouts = new HashMap<String, Layout>();
		List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
		// load fills the two collections passed in rather than returning new ones. devices.get(0)
		// is expected to be the mobile entry, carrying its reg-exp pattern.
		dao.load(layouts, devices);

		assertEquals("main", dao.getDefaultLayoutName());
		assertEquals("/layout/main/m.jsp", layouts.get("main").getTemplate("mobile"));
		assertEquals("/layout/sub/tmpl.jsp", layouts.get("sub").getTemplate());
		assertEquals("(iPhone|Android)", devices.get(0).get("reg-exp"));
		assertEquals(1700000000000L, dao.getLastModified());
	}
}
