/*
 * Checks the LayoutManager singleton against the layout profile that WebTestApp.start loads. It
 * covers two lookups: the device name chosen from the User-Agent header, and layouts found by name
 * together with their per-device templates. The app is started once for the class, so both tests
 * read the same loaded profile.
 */
package coreview.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.http.WebTestApp;

import coreview.layout.entity.Layout;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * On the shipped layout-profile.xml.
 */
class LayoutManagerTest
{
	@BeforeAll
	static void start()
	{
		WebTestApp.start();
	}

	@Test
	void deviceByUserAgentElseTheDefaultDevice()
	{
		// An iPhone User-Agent is expected to match the mobile device entry. A request with no
		// User-Agent header falls back to pc, the default device.
		MockHttpServletRequest mobile = new MockHttpServletRequest();
		mobile.addHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)");

		assertEquals("mobile", LayoutManager.getInstance().getDeviceName(mobile));
		assertEquals("pc", LayoutManager.getInstance().getDeviceName(new MockHttpServletRequest()));
	}

	@Test
	void layoutsWithTheirDeviceTemplates()
	{
		// getTemplate() with no argument gives the template of the default device;
		// getTemplate(device) gives the one set for that device.
		Layout main = LayoutManager.getInstance().getDefaultLayout();

		assertEquals("main", main.getName());
		assertEquals("/layout/main/tmpl.jsp", main.getTemplate());
		assertEquals("/layout/main/m.jsp", main.getTemplate("mobile"));
		assertEquals("/layout/sub/tmpl.jsp", LayoutManager.getInstance().getLayout("sub").getTemplate());
	}
}
