/*
 * Stores a site's layout profile as parent-linked element rows in a database and rebuilds it as an
 * XML data set. getXmlDataSet queries all rows for a site, finds the device root (ROOT_DV) and
 * layout root (ROOT_LO), and writes their children in ELEMENT_SEQ order under
 * /layout-profile/portal. setXmlDataSet walks the same XML paths the other way, packing a root row
 * plus one row per child into a single input DataSet sent to one transform interaction.
 * getLastModified reads the timestamp kept in the layout root row's JSON, and the instance methods
 * pass getSourceInfo as the site id.
 */
package coreview.layout.dao;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.util.XmlJsonUtil;
import fenlevex.util.json.JSONArray;
import fenlevex.util.json.JSONObject;
import fenlevex.xml.XMLReferer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Layout DAO that reads and writes the layout profile from the database.
 */
public class XmlDbDao extends XmlFileDao {
	/**
	 * Prefix for debug log lines.
	 */
	private static final String LOG_ID = "<t:XmlDbDao> ";
	
	public XmlDbDao() {
		super();
	}
	
	@Override
	public long getLastModified() {
		// A failed lookup is printed, not thrown, so callers get 0, the same value returned when
		// the site has no layout root row.
		long lastModified = 0;
		try {
			lastModified = getLastModified(getSourceInfo());
		} catch (ResourceException re) {
			re.printStackTrace();
		}

		return lastModified;
	}

	@Override
	public void load(Map layoutStore, List deviceList) throws Exception {
		String sourceInfo = getSourceInfo();
		XmlDataSet layoutXml = getXmlDataSet(sourceInfo);
		// If processing throws, setLayoutXmlDataSet is not reached.
		processXmlDoc(layoutXml, layoutStore, deviceList);
		setLayoutXmlDataSet(layoutXml);
	}
	
	/** Utility Methods */
	public static XmlDataSet getXmlDataSet(String siteId) throws ResourceException {
		InteractionBean ib = new InteractionBean();
		DataSet input = new DataSet();
		input.put("SITE_ID", siteId);
		
		// Returns every element row of the site, both device and layout trees, in one data set.
		DataSet output = ib.execute("system/sitemap/layoutSelect", input);
		XmlDataSet xds = new XmlDataSet();

		/** index initialize */
		output.makeKeyIndex("ELEMENT_PID");
		
		String xpath = "";
		// -1 means the site has no device root row; the section is skipped and the result has no
		// devices node.
		int rootIdx = output.findValueIndex("ELEMENT_PID", "ROOT_DV");
		if (rootIdx != -1) {
			xpath = "/layout-profile/portal/devices";

			//후에 값을 set 하기 위함
			xds.add(xpath, null);

			/** default device, last modified setting */
			JSONObject elemJson = new JSONObject(output.getText("JSON", rootIdx));
			XmlJsonUtil.setValueIfExist(
					xds, xpath+"/@default-device-name",
					elemJson, "default-device-name");
			XmlJsonUtil.setValueIfExist(
					xds, xpath+"/@last-modified",
					elemJson, "last-modified");

			String rootId = output.getText("ELEMENT_ID", rootIdx);
			int[] childIdxs = output.findValueIndexArray("ELEMENT_PID", rootId);
			// Keyed by ELEMENT_SEQ, so two children sharing a sequence collapse to the last row
			// read.
			Map map = getChildTreeMap(childIdxs, output); //순서 지키기 위해
			
			Iterator<Integer> iter = map.keySet().iterator();
			while(iter.hasNext()) {
				int seq = iter.next();
				int targetIdx = (int) map.get(seq);
				elemJson = new JSONObject(output.getText("JSON", targetIdx));
				elemJson.put("name", output.getText("ELEMENT_NM", targetIdx));
				// XPath positions are 1-based, so a device with ELEMENT_SEQ 0 becomes device[1];
				// the name from ELEMENT_NM replaces any name stored in the JSON.
				XmlJsonUtil.jsonToXml(xds, xpath+"/device", elemJson, seq+1);
			}
		}			

		rootIdx = output.findValueIndex("ELEMENT_PID", "ROOT_LO");
		if (rootIdx != -1) {
			xpath = "/layout-profile/portal/layouts";

			//후에 값을 set 하기 위함
			xds.add(xpath, null);

			/** default layout, last modified setting */
			JSONObject elemJson = new JSONObject(output.getText("JSON", rootIdx));
			XmlJsonUtil.setValueIfExist(
					xds, xpath+"/@default",
					elemJson, "default");
			XmlJsonUtil.setValueIfExist(
					xds, xpath+"/@last-modified",
					elemJson, "last-modified");

			String rootId = output.getText("ELEMENT_ID", rootIdx);
			int[] childIdxs = output.findValueIndexArray("ELEMENT_PID", rootId);
			Map map = getChildTreeMap(childIdxs, output); //순서 지키기 위해
			
			Iterator<Integer> iter = map.keySet().iterator();
			while(iter.hasNext()) {
				int seq = iter.next();
				int targetIdx = (int) map.get(seq);
				elemJson = new JSONObject(output.getText("JSON", targetIdx));
				elemJson.put("name", output.getText("ELEMENT_NM", targetIdx));
				// Each layout is appended and then addressed as layout[seq+1], which lines up only
				// when sequences run 0, 1, 2 without gaps, as transform writes them.
				xds.add(xpath+"/layout", null); //child
				String childXpath = xpath+"/layout"+"["+(seq+1)+"]";
				XmlJsonUtil.setValueIfExist(
						xds, childXpath+"/@name",
						output.getText("ELEMENT_NM", targetIdx));

				// Each template-page object becomes template-page[i+1] under its layout.
				JSONArray arr = elemJson.getJSONArray("template-page");
				int ic = arr.length();
				for (int i = 0; i < ic; i++) {
					XmlJsonUtil.jsonToXml(
							xds, childXpath+"/template-page",
							arr.getJSONObject(i), i+1);
				}
			}
		}

		Logger.debug.println(LOG_ID+" generated layout XmlDataSet from database");
		return xds;
	}
	
	
	/** Utility Methods */
	public static void setXmlDataSet(String siteId, XmlDataSet layoutXmlDs) throws ResourceException {
		// A last-modified property on the XML overrides the current time, and the same value is
		// written to both root rows; a non-numeric value throws NumberFormatException.
		long currentTimeMillis =  System.currentTimeMillis();
		String modifiedTimeProp = layoutXmlDs.getProperty("last-modified");
		if(StringUtil.hasLength(modifiedTimeProp)) currentTimeMillis = Long.valueOf(modifiedTimeProp);
		
		Set<String> idDuplSet = new HashSet<String>();

		Logger.debug.println(LOG_ID+"start import layout from xml");
		/** transform xml layouts and devices into element rows */
		XMLReferer xmlDoc = new XMLReferer(layoutXmlDs);
		
		// One DataSet collects every row; each add call appends a value to that column, so all
		// eight columns must be added for every row to keep them aligned.
		DataSet input = new DataSet();
		// LO
		String elementType = "layout";
		JSONObject layoutJson = new JSONObject();
		
		// The cursor is moved to the layouts node so its attribute can be read.
		xmlDoc.lookup("/layout-profile/portal/layouts");
		XmlJsonUtil.setValueIfExist(
				layoutJson, "default", xmlDoc.getString("default"));
		XmlJsonUtil.setValueIfExist(
				layoutJson, "last-modified", String.valueOf(currentTimeMillis));
		
		input.add("SITE_ID", siteId);
		input.add("ELEMENT_TP", elementType);
		input.add("ELEMENT_ID", "LO");
		input.add("ELEMENT_PID", "ROOT_LO");
		input.add("ELEMENT_SEQ", "0");
		input.add("ELEMENT_NM", elementType);
		input.add("ELEMENT_TEXT", "");
		input.add("JSON", layoutJson.toString());
		
		// Looked up relative to the layouts node, selecting its layout children for transform to
		// iterate.
		xmlDoc.lookup(elementType);
		transform(siteId, elementType, input, xmlDoc, "LO", idDuplSet);
		
		// DV
		elementType = "device";

		JSONObject deviceJson = new JSONObject();
		xmlDoc.lookup("/layout-profile/portal/devices");
		XmlJsonUtil.setValueIfExist(
				deviceJson, "default-device-name", xmlDoc.getString("default-device-name"));
		XmlJsonUtil.setValueIfExist(
				deviceJson, "last-modified", String.valueOf(currentTimeMillis));

		input.add("SITE_ID", siteId);
		input.add("ELEMENT_TP", elementType);
		input.add("ELEMENT_ID", "DV");
		input.add("ELEMENT_PID", "ROOT_DV");
		input.add("ELEMENT_SEQ", "0");
		input.add("ELEMENT_NM", elementType);
		input.add("ELEMENT_TEXT", "");
		input.add("JSON", deviceJson.toString());

		// Devices use an absolute path because the cursor is still inside the layouts tree.
		xmlDoc.lookup("/layout-profile/portal/devices/"+elementType);
		transform(siteId, elementType, input, xmlDoc, "DV", idDuplSet);

		InteractionBean ib = new InteractionBean();
		// A single call sends the root and child rows of both trees together.
		DataSet output = ib.execute("system/sitemap/layoutTransform", input);
		
		Logger.debug.println(LOG_ID+"success import layout from xml\n"+output);
	}
	

	/**
	 * Reads only the layout root row, so the device root's last-modified value is never consulted
	 * here.
	 */
	public static long getLastModified(String siteId) throws ResourceException {
		DataSet input  = new DataSet();
		// Suppresses debug and SQL logging for this call.
		input.setProperty("skip.debugLog", "true"); 
		input.setProperty("skip.sqlLog", "true");
		input.put("sqlId", "selectByParentID");
		input.put("SITE_ID", siteId);
		input.put("ELEMENT_TP", "layout");
		input.put("ELEMENT_PID", "ROOT_LO");
		
		InteractionBean ib = new InteractionBean();
		DataSet output = ib.execute("system/sitemap/layoutSelect", input);
		
		// Only the first row's JSON is read; getLong throws if the key is absent.
		if (output.getCount("JSON") > 0) {
			JSONObject layoutJson = new JSONObject(output.getText("JSON"));
			return layoutJson.getLong("last-modified");
		} else { // no site
			return 0;
		}
	}

	/**
	 * Maps ELEMENT_SEQ to row index, sorted by ELEMENT_SEQ.
	 *   @param idxs
	 *   @param ds
	 *   @return Map<Integer,Integer>
	 */
	private static Map<Integer,Integer> getChildTreeMap(int[] idxs, DataSet ds) {
		// TreeMap iterates in ascending sequence, giving document order to the loops above.
		Map<Integer,Integer> map = new TreeMap<Integer, Integer>();
		int ic = idxs.length;
		for (int i = 0; i < ic; i++) {
			int idx = idxs[i];
			map.put(ds.getInt("ELEMENT_SEQ", idx), idx);
		}
		
		return map;
	}
	
	/**
	 * Adds one element row to the input for each node found by the current lookup.
	 *   @param siteId
	 *   @param elementTp
	 *   @param input
	 *   @param xmlDoc
	 *   @param parentId
	 *   @param idDuplSet
	 */
	private static void transform(String siteId, String elementTp, DataSet input, XMLReferer xmlDoc, String parentId, Set<String> idDuplSet) {
		int index = 0;
		while (xmlDoc.next()) {
			JSONObject json = new JSONObject();
			// The id is the parent id plus the zero-filled index, e.g. the third device gets DV02.
			String id = parentId + StringUtil.fillZero(String.valueOf(index), 2);
			String name = xmlDoc.getString("name");

			// The cursor position is saved before reading child nodes and restored after, so the
			// next() loop continues from the current element.
			xmlDoc.mark();
			//layout
			if ("layout".equals(elementTp)) {
				XmlJsonUtil.extractToJson(xmlDoc, "template-page", json, true);
			//device
			} else if ("device".equals(elementTp)) {
				XmlJsonUtil.setValueIfExist(json, "domain", xmlDoc.getString("domain"));
				XmlJsonUtil.setValueIfExist(json, "reg-exp", xmlDoc.getString("reg-exp"));
			}
			xmlDoc.reset();
			
			input.add("SITE_ID", siteId);
			input.add("ELEMENT_TP", elementTp);
			input.add("ELEMENT_ID", id);
			input.add("ELEMENT_PID", parentId);
			// The sequence equals the element's position among its siblings, which getXmlDataSet
			// turns back into index seq+1.
			input.add("ELEMENT_SEQ", index);
			input.add("ELEMENT_NM", name);
			input.add("ELEMENT_TEXT", "");
			input.add("JSON", json.toString());
			index++;
		}
	}
}
