/*
 * Reads the layout profile file from the directory named by the FENLEVEX_CONFIG_HOME attribute and
 * turns it into device maps and Layout objects. load parses the file, hands the document to
 * processXmlDoc, then keeps it. processXmlDoc also records the default device and layout names
 * that the getters return; those stay null before the first load.
 */
package coreview.layout.dao;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.util.CollectionFactory;
import fenlevex.xml.XMLReferer;

import coreview.layout.entity.Layout;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 설정 홈의 레이아웃 프로파일 XML 파일(기본 layout-profile.xml)을 읽는다.
 */
public class XmlFileDao extends LayoutDaoBase
{
	private String sourceInfo = "layout-profile.xml";
	private String defaultLayoutName;
	private String defaultDeviceName;
	private XmlDataSet layoutXmlDataSet;

	public XmlFileDao()
	{
	}

	public void setSourceInfo(String sourceInfo)
	{
		this.sourceInfo = sourceInfo;
	}

	public String getSourceInfo()
	{
		return sourceInfo;
	}

	public String getDefaultLayoutName()
	{
		return defaultLayoutName;
	}

	public String getDefaultDeviceName()
	{
		return defaultDeviceName;
	}

	public void setLayoutXmlDataSet(XmlDataSet xds)
	{
		this.layoutXmlDataSet = xds;
	}

	public long getLastModified()
	{
		return getFile().lastModified();
	}

	public void load(Map layoutStore, List deviceList) throws Exception
	{
		XmlDataSet xds = new XmlDataSet(getFile());
		processXmlDoc(xds, layoutStore, deviceList);
		setLayoutXmlDataSet(xds);
	}

	/**
	 * /layout-profile/portal 의 devices 와 layouts 를 읽는다.
	 * template-page 의 text 가 JSP 경로, @device 가 디바이스명(없으면 *), @xsl 이 XSL 경로이다.
	 */
	public void processXmlDoc(XmlDataSet xds, Map layoutStore, List deviceList)
	{
		XMLReferer ref = new XMLReferer(xds);
		defaultDeviceName = ref.lookup("/layout-profile/portal/devices").getString("default-device-name");
		ref.lookup("/layout-profile/portal/devices/device");
		while (ref.next())
		{
			Map<String, String> device = CollectionFactory.getDefaultMap();
			device.put("name", ref.getString("name"));
			device.put("domain", ref.getString("domain"));
			device.put("reg-exp", ref.getString("reg-exp"));
			deviceList.add(device);
		}

		defaultLayoutName = ref.lookup("/layout-profile/portal/layouts").getString("default");
		ref.lookup("/layout-profile/portal/layouts/layout");
		while (ref.next())
		{
			Layout layout = new Layout(ref.getString("name"));
			// mark saves the cursor on the current layout so the nested template-page lookup can
			// iterate, and reset returns to it to continue the layout loop.
			ref.mark();
			ref.lookup("template-page");
			while (ref.next())
			{
				String device = ref.getString("device");
				// Template text is trimmed of surrounding whitespace and paired with the xsl
				// attribute under the same device key.
				layout.setTemplate(device, ref.getText().trim());
				layout.setXslFilepath(device, ref.getString("xsl"));
			}
			ref.reset();
			// A layout with the same name as an earlier one replaces it in the store.
			layoutStore.put(layout.getName(), layout);
		}
	}

	private File getFile()
	{
		return new File(CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME"), getSourceInfo());
	}
}
