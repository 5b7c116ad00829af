/*
 * Moves data between XML, read through an XMLReferer or written by xpath into an XmlDataSet, and
 * JSON objects. extractToJson turns each node matched by an xpath into a JSON object of its
 * attributes plus a "text" key. jsonToXml walks a JSON tree recursively and writes its keys back
 * as attributes, child elements or element text. The setValueIfExist overloads skip empty strings
 * and empty JSON containers.
 */
package fenlevex.util;

import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.json.JSONArray;
import fenlevex.util.json.JSONObject;
import fenlevex.xml.XMLReferer;

import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@SuppressWarnings("unchecked")
public class XmlJsonUtil {

	public static void setValueIfExist(XmlDataSet xds, String xpath, String sValue){
		if( StringUtil.hasLength(sValue) ) {
			xds.put(xpath, sValue);
		}
	}

	public static void setValueIfExist(XmlDataSet xds, String xpath, JSONObject jon, String sKey) {
		if( jon.has(sKey) ) {
			setValueIfExist(xds, xpath, jon.optString(sKey));
		}
	}

	/**
	 * Null values and empty JSONObject or JSONArray values leave jon unchanged; jon is returned
	 * either way.
	 */
	public static JSONObject setValueIfExist(JSONObject jon, String key, Object jso){
		if( jso != null ) {
			if (jso instanceof JSONObject && ((JSONObject) jso).length() == 0) {
				return jon;
			} else if (jso instanceof JSONArray && ((JSONArray) jso).length() == 0) {
				return jon;
			}
			jon.put(key, jso);
		}
		return jon;
	}

	public static void extractToJson(XMLReferer xmlDoc, String xpath, JSONObject obj){
		extractToJson(xmlDoc, xpath, obj, false);
	}

	public static void extractToJson(XMLReferer xmlDoc, String xpath, JSONObject obj, boolean alwaysArray) {
		// mark is paired with reset at the end, around the lookup and iteration that move the
		// reader.
		xmlDoc.mark();
		Node node;
		xmlDoc.lookup(xpath);
		String nodeName = "";
		JSONArray array = new JSONArray();
		while (xmlDoc.next()) {
			node = xmlDoc.getNode();
			// Only the last matched node's name becomes the key in obj.
			nodeName = node.getNodeName();
			JSONObject element = new JSONObject();
			NamedNodeMap nodeMap = node.getAttributes();
			if( nodeMap != null ) {
				Attr attribute;
				int ic = nodeMap.getLength();
				for (int i = 0; i < ic; i++) {
					attribute = (Attr) nodeMap.item(i);
					setValueIfExist(element, attribute.getName(), attribute.getValue());
				}
			}
			// Element nodes have a null value, so the text is taken from the first child,
			// preferring a CDATA section that directly follows a text node; a node with no
			// children throws, and that is swallowed, leaving no "text" key.
			String resultTxt = node.getNodeValue();
			try {
				if (resultTxt == null) {
					Node textNode = node.getChildNodes().item(0);
					if( textNode.getNodeType() == Node.TEXT_NODE ) {
						Node nextSb = textNode.getNextSibling();
						if (nextSb != null && nextSb.getNodeType() == Node.CDATA_SECTION_NODE) {
							resultTxt = nextSb.getNodeValue();
						} else {
							resultTxt = textNode.getNodeValue();
						}
					}else if( textNode.getNodeType() == Node.CDATA_SECTION_NODE ) {
						resultTxt = textNode.getNodeValue();
					}
				}
			}catch(Exception ex){/* no items */}
			if (StringUtil.hasLength(resultTxt)) {
				resultTxt = resultTxt.trim();
				setValueIfExist(element, "text", resultTxt);
			}
			array.put(element);
		}
		// One match is stored as an object and several as an array, unless alwaysArray forces the
		// array; e.g. two item matches give {"item":[{...},{...}]}.
		if(alwaysArray) {
			setValueIfExist(obj, nodeName, array);
		}else if( array.length() == 1 ){
			setValueIfExist(obj, nodeName, array.getJSONObject(0));
		}else if( array.length() > 1 ){
			setValueIfExist(obj, nodeName, array);
		}
		xmlDoc.reset();
	}

	public static void jsonToXml(XmlDataSet xds, String xpath, Object childObject, int seq) {
		try {
			if (childObject instanceof JSONObject) {
				xds.add(xpath, null);
				// seq is the 1-based array position, so the second entry for /a/b writes under
				// /a/b[2]; seq 0 adds no index.
				String seqXpath = ( seq > 0 ) ? xpath + "[" + seq + "]" : xpath;
				JSONObject childJson = (JSONObject) childObject;
				Iterator<String> attrIter = childJson.keys();
				while (attrIter.hasNext()) {
					String attrName = attrIter.next();
					Object attrValue = childJson.get(attrName);
					if (attrValue instanceof JSONObject || attrValue instanceof JSONArray) {
						// Attr에서 Element가 나옴.
						// Element Data. recurver call.
						jsonToXml(xds, seqXpath + "/" + attrName, attrValue, 0);
					}else {
						// The "text" key becomes the element's own content, matching what
						// extractToJson produces.
						if( "text".equals(attrName) ) {
							setValueIfExist(xds, seqXpath, String.valueOf(attrValue));
						}else{
							setValueIfExist(xds, seqXpath + "/@" + attrName, String.valueOf(attrValue));
						}
					}
				}
			} else if (childObject instanceof JSONArray) {
				JSONArray childArray = (JSONArray) childObject;
				int ic = childArray.length();
				for( int i = 0; i<ic; i++ ){
					// Each array entry must be a JSONObject, otherwise getJSONObject throws, which
					// is logged and rethrown.
					jsonToXml(xds, xpath, childArray.getJSONObject(i), i + 1);
				}
			}
		}catch(Exception ex){
			Logger.err.println("[xpath:" + xpath + "] [seq:" + seq + "]");
			throw new RuntimeException(ex);
		}
	}

}
