package fenlevex.data;

import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;
import fenlevex.xml.DocBuilder;
import fenlevex.xml.XPathHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The XmlDataSet provides the DataSet interface to access to the XML data.
 * The keys are XPath expressions that are evaluated against the wrapped
 * XML document, optionally surrounded by a default prefix and postfix.<br>
 * <br>
 * For instance, "//field1/sf3/subtree1/text()" selects the text of the
 * matched node.
 *
 */
public class XmlDataSet extends DataSet {
	private static final String XML_PI = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	private static final long serialVersionUID = -9193637698168444765L;
	private transient Document doc;
	private XPathHelper xpathHelper = XPathHelper.getInstance();
	private String preXpathExpression;
	private String defaultPrefix ="";
	private String defaultPostfix ="";
	private Element preElement;

	/**
	 * Default constructor
	 */
	public XmlDataSet() {
		DocumentBuilder builder = DocBuilder.getDocumentBuilder();
		doc= builder.newDocument();
	}

	/**
	 * Check if the node is instance of document or not then creates XmlDataSet
	 * by using this node. If it is Document then make this object point the
	 * document instance by itself. Create byteArrayInputStream with the node
	 * receiving. From the stream it will be transformed to Document instance
	 * then referencing to the document
	 *
	 * @param node
	 *            instance of org.w3c.dom.Node
	 * @throws SAXException
	 *             SAX XML parsing error
	 * @throws IOException
	 *             IO Operation error
	 */
	public XmlDataSet(Node node) throws SAXException, IOException {
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			doc = (Document) node;
		} else {
			StringWriter sw = new StringWriter();
			DOMWriter dw = new DOMWriter(sw);
			dw.print(node);
			ByteArrayInputStream bs = new ByteArrayInputStream((XML_PI + sw.toString()).getBytes("utf-8"));
			doc = DocBuilder.getDocument(bs);
		}
	}

	/**
	 * Creates a new XmlDataSet object from the string buffer.
	 *
	 * @param buf
	 *            the XML string buffer
	 * @throws SAXException
	 *             SAX XML parsing error
	 * @throws IOException
	 *             IO Operation error
	 */
	public XmlDataSet(StringBuffer buf) throws SAXException, IOException {
		ByteArrayInputStream bs = new ByteArrayInputStream(buf.toString().getBytes("utf-8"));
		doc = DocBuilder.getDocument(bs, "utf-8");
	}

	/**
	 * Constructor with DOM Document.
	 *
	 * @param doc
	 *            the XML document
	 */
	public XmlDataSet(Document doc) {
		this.doc = doc;
	}

	/**
	 * Constructor with the XML source location given as a URL.
	 *
	 * @param url
	 *            the source of the XML that based on the URL
	 * @throws SAXException
	 *             xml parsing error
	 * @throws IOException
	 *             io error
	 */
	public XmlDataSet(String url) throws SAXException, IOException {
		this.doc = DocBuilder.getDocument(url);
	}

	/**
	 * Constructor with the XML file location to the file path.
	 *
	 * @param xmlFile the source of the XML
	 * @throws SAXException xml parsing error
	 * @throws IOException io error
	 */
	public XmlDataSet(File xmlFile) throws SAXException, IOException {
		doc = DocBuilder.getDocument(xmlFile);
	}

	/**
	 * Constructor with the namespace awareness parameter.
	 *
	 * @param xmlFile the source of the XML
	 * @param setNamespaceAware Namespace awareness
	 * @throws SAXException xml parsing error
	 * @throws IOException io error
	 */
	public XmlDataSet(File xmlFile, boolean setNamespaceAware) throws SAXException, IOException {
		doc = DocBuilder.getDocument(xmlFile, setNamespaceAware);
	}

	/**
	 * Constructor with the XML source based on the InputStream.
	 *
	 * @param is source input stream
	 * @throws SAXException xml parsing error
	 * @throws IOException io error
	 */
	public XmlDataSet(InputStream is) throws SAXException, IOException {
		doc = DocBuilder.getDocument(is);
	}

	/**
	 * Constructor with the source input stream and awareness parameter.
	 *
	 * @param is the source input stream
	 * @param setNamespaceAware Namespace awareness
	 * @throws SAXException xml parsing error
	 * @throws IOException io error
	 */
	public XmlDataSet(InputStream is, boolean setNamespaceAware) throws SAXException, IOException {
		doc = DocBuilder.getDocument(is, setNamespaceAware);
	}

	/**
	 * Sets the XML document
	 *
	 * @param doc
	 *            xml document
	 */
	public void setDocument(Document doc) {
		this.doc = doc;
	}

	/**
	 * Sets the properties to the xml data set to initiate the properties that
	 * may be related the namespace for the XML document
	 *
	 */
	public void setProperties(Properties props) {
		super.setProperties(props);
		initialize(props);
	}

	/**
	 * Sets property values to the xml data set. If the key is has "xmlns:" then
	 * add this prefix with the val parameter to the name space holder
	 *
	 */
	public void setProperty(String key, String val) {
		super.setProperty(key, val);
		if (key.indexOf("xmlns:") == 0) {
			String ns = key.substring(6);
			xpathHelper.addNamespace(ns, val);
		}
	}

	/**
	 * Retrieve the property values from the properties, if the key is starting
	 * with "xmlns:" then retrieve the name space holder
	 *
	 * @param properties
	 *            properties
	 */
	private void initialize(Properties properties) {
		if (getProperties() != null) {
			xpathHelper = XPathHelper.getInstance();
			Enumeration e = getProperties().keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.indexOf("xmlns:") == 0) {
					String ns = key.substring(6);
					xpathHelper.addNamespace(ns, getProperties().getProperty(key));
				}
			}
		}
	}

	/**
	 * Find the list of nodes using the xpath selection
	 *
	 * @param node
	 *            the current node
	 * @param xpath
	 *            xpath expression
	 * @return a list of nodes
	 */
	private List findNodeList(Node node, String xpath) {
		return xpathHelper.findNodeList(node, xpath);
	}

	/**
	 * find the node using the xpath selection
	 *
	 * @param node
	 *            the current node
	 * @param xpath
	 *            XPath expression
	 * @return the first matched node
	 */
	private Node findNode(Node node, String xpath) {
		return xpathHelper.selectSingleNode(node, xpath);
	}

	/**
	 * Sets a default prefix key name into default prefix. It is useful to
	 * represent the start node name when access the multiple column This method
	 * can be useful when the xpath expression is not around the text node or
	 * when use the DataSet as a DataColumn thorugh the RowData object that
	 * wrapping the DataSet Note: The end "/" is not necessary for this
	 * parameter.
	 *
	 * @param prefix
	 *            prefix value
	 *
	 */
	public void setDefaultPrefixKeyName(String prefix) {
		if (StringUtil.hasLength(prefix)) {
			defaultPrefix = prefix;
		}
	}
	
	/**
	 * Sets a default postfix key name into the defaultPostfix. It is appended
	 * to every key when the xpath expression is built.
	 *
	 * @param postfix
	 *            postfix value
	 *
	 */
	public void setDefaultPostKeyName(String postfix) {
		if (StringUtil.hasLength(postfix)) {
			defaultPostfix = postfix;
		}
	}


	/**
	 * Clear the default prefix key name into the empty string <br>
	 * So if you want to change the current column indicator, you must call this
	 * method to clear the column
	 *
	 */
	public void clearDefaultPrefixKeyName() {
		defaultPrefix = "";
	}

	/**
	 * Add a node with a null value. Add() is a convenience method of add(key,
	 * null)
	 *
	 * @param key
	 * @see #add( Object key, Object val )
	 */
	public synchronized void add(Object key) {
		add(key, null);
	}



	/**
	 * Adds the value at the end of the existing vector of the specified key.
	 * The key can be the XPath or the prefix key name combined with document keys
	 * for example, XmlDataSet binds the ws.returnKey like a dataColumn key
	 * name. so the ws.returnKey is supported by the specified prefix key name<br>
	 *
	 * @param key
	 *            the key or xpath expresiion
	 * @param val
	 *            value to be added
	 * @return the created element, or the parent element
	 */
	public synchronized Object add(Object key, Object val) {
		Object returnResult = null;

		setPreXpathExpression(null);

		String itemXpath = key.toString();
		boolean isRelativeMode = false;

		if (itemXpath.indexOf("@") == 0){  // relative xpath
			isRelativeMode = true;
		}
		String expression = defaultPrefix+itemXpath+defaultPostfix;

		// find the ending position of "/"
		String parentPath = null;
		String childInfo = null;
		int lp = expression.lastIndexOf('/');
		Element parentElement = null;

		if (isRelativeMode) {
			childInfo = itemXpath;
			parentElement = preElement;
		} else {
			if ( lp < 0 ) {
				throw new IllegalArgumentException( " xpath is not valid "+expression );
			}
			parentPath = expression.substring(0, lp);
			childInfo = expression.substring(lp + 1);
        }
		try {
			boolean isCDATA =false;
			if ("text()".equals(childInfo)) {
				isCDATA = true;
				lp = parentPath.lastIndexOf('/');
				childInfo = parentPath.substring(lp+1);
				parentPath = parentPath.substring(0, lp);
			}

			if ( lp > 0 && !isRelativeMode) {
				List nodes = findNodeList(doc, parentPath);
				if (nodes.size() == 0) {
					add(parentPath, null);
				}
				nodes = findNodeList(doc, parentPath);
				parentElement = (Element) nodes.get(0);
			}
			String type = childInfo.substring(0, 1);

			if ("@".equals(type)) {
				// if attribute, set the attribute value
				String attrName = childInfo.substring(1);
				if (val != null)
					parentElement.setAttribute(attrName, val.toString());
			} else { // otherwise create a new element

				int nsIdx = childInfo.indexOf(':');
				String nsPrefix = null;
				String elementNm = null;
				Element element = null;
				if (nsIdx > 0) {
					nsPrefix = childInfo.substring(0, nsIdx);
					elementNm = childInfo.substring(nsIdx + 1);
					String namespaceURI = xpathHelper.translateNamespacePrefixToUri(nsPrefix);

					element = doc.createElementNS(namespaceURI, elementNm);

				} else {
					elementNm = childInfo;
					element = doc.createElement(elementNm);
				}
				preElement = element;

				if ( val != null ) {
					if ( !isCDATA) {
						element.appendChild(doc.createTextNode(val.toString()));
					}else {
						element.appendChild(doc.createCDATASection(val.toString()));						
					}
					
				}
				if (parentElement != null) {
					parentElement.appendChild(element);
				} else {
					// It may be the root node
					if (getProperties() != null) {
						Enumeration enumer = getProperties().keys();
						while (enumer.hasMoreElements()) {
							String nsKey = enumer.nextElement().toString();
							if (nsKey.indexOf("xmlns:") == 0) {
								element.setAttribute(nsKey, getProperties().getProperty(nsKey));
							}
						}
					}
					doc.appendChild(element);
				}
				returnResult = element;
			}
		} catch (IndexOutOfBoundsException iobe) {
		}catch (NullPointerException npe) {
		}catch (ClassCastException ce) {
		}
		
		if (returnResult != null) {
			return returnResult;
		}

		return parentElement;
	}

	/**
	 * Get the NodeList from the document. The xpath is based on the XPath
	 * expression.
	 *
	 * @param xpath xpath xpath expression
	 * @return nodes multiple nodes the matched nodes
	 *
	 */
	public NodeList getSearchNodeList(String xpath) {

		List result = this.findNodeList(doc, xpath);

		NodeList nodes = new DummyNodeList(result);

		setPreXpathExpression(xpath);

		return nodes;
	}

	/**
	 * Returns the single node that based on the xpath expression
	 *
	 * @param node
	 *            the node to search from
	 * @param xpath
	 *            xpath expression
	 * @return node a single node that based on xpath expression
	 */
	public Node getSearchNode(Node node, String xpath) {
		Node n = null;
		try {
			n = this.findNode(node, xpath);

		} catch (IllegalArgumentException je) {
			Logger.warn.println( je.toString());
			return null;
		}
		return n;
	}

	/**
	 * Returns the single node that based on the xpath expression
	 *
	 * @param xpath
	 *            xpath expression
	 * @return node a single node that based on xpath expression
	 */
	public Node getSearchNode(String xpath) {
		Node n = null;
		try {
			n = this.findNode(doc, xpath);
		} catch (IllegalArgumentException je) {
			Logger.warn.println( je.toString());
			return null;
		}
		return n;
	}

	/**
	 * Get the NodeList from the document. The xpath is based on the XPath
	 * expression.
	 *
	 * @param aSelNode
	 *            the selected node. if null is the case then selected document's node
	 * @param xpath
	 *            XPath expression
	 * @return NodeList that contains the multiple nodes
	 */
	public NodeList getSearchNodeList(Node aSelNode, String xpath) {

		Node selNode = aSelNode;
		if (selNode == null)
			selNode = doc;

		List result = this.findNodeList(selNode, xpath);

		NodeList nodes = new DummyNodeList(result);

		setPreXpathExpression(xpath);

		return nodes;
	}

	/**
	 * Get the node value from the xpath from the specified root node
	 * @param node the root node
	 * @param xpath the xpath expression
	 * @return the string value
	 */
	public String getNodeValue(Node node, String xpath) {
		List result = this.findNodeList(node, xpath);
		NodeList nodes = new DummyNodeList(result);

		if (nodes.getLength() == 0)
			return null;
		Node selNode = nodes.item(0);
		String resultTxt = selNode.getNodeValue();
		if (resultTxt == null) {
			Node textNode = selNode.getChildNodes().item(0);
			if ( textNode == null ) {
				return null;
			}
			if (textNode.getNodeType() == Node.TEXT_NODE) {
				return textNode.getNodeValue();
			}
		}
		return resultTxt;
	}

	/**
	 * Gets the node by using item( seq ) method of nodeList of the given key.
	 *
	 * @param key xpath
	 * @param seq position index
	 * @return the object value
	 */
	public Object getValue(Object key, int seq) {
		String expression = defaultPrefix + key.toString()+defaultPostfix;
		try {
			NodeList nodes = getSearchNodeList(expression);
			Node selNode = nodes.item(seq);
			String resultTxt = selNode.getNodeValue();
			if (resultTxt != null) {
				if ( !expression.endsWith("text()")) {
					return resultTxt;
				}else if ( StringUtil.hasLength(resultTxt.trim()) ) {
					return resultTxt;
				}else {
					Node nextSb = selNode.getNextSibling();
					if ( nextSb != null && nextSb.getNodeType() == Node.CDATA_SECTION_NODE) {
						return nextSb.getNodeValue();
					}
					return resultTxt;
				}
			} else {
				Node textNode = selNode.getChildNodes().item(0);
				if ( textNode == null ) {
					return "";
				}
				if (textNode.getNodeType() == Node.TEXT_NODE) {
					Node nextSb = textNode.getNextSibling();
					if ( nextSb != null && nextSb.getNodeType() == Node.CDATA_SECTION_NODE) {
						return nextSb.getNodeValue();
					}
					return textNode.getNodeValue();
				} else if (textNode.getNodeType() == Node.CDATA_SECTION_NODE) {
					return textNode.getNodeValue();
				}
			}
		} catch (IndexOutOfBoundsException iobe) {
		}catch (NullPointerException npe) {
		}
		return getNullStr();
	}

	/**
	 * Count the number of nodes of the given key.
	 *
	 * @param key xpath
	 * @return the count of nodes
	 *
	 */
	public int getCount(Object key) {
		if ( key == null ) return 0;
		String expression = defaultPrefix + key.toString()+defaultPostfix;
		try {
			NodeList nodes = getSearchNodeList(expression);
			return nodes.getLength();
		} catch (IndexOutOfBoundsException iobe) {
		}catch (NullPointerException npe) {
		}
		return 0;

	}

	/**
	 * Get the string of the node value. This method is the same logic of getValue(key);
	 *
	 * @param key xpath
	 * @return the node value as a string
	 *
	 */
	public String getText(Object key, int seq) {
		Object result = getValue(key, seq);
		try {
			return result.toString();
		}catch (NullPointerException e) {
			return getNullStr();
		}
	}

	/**
	 * Puts the key and the value
	 *
	 * @param key
	 *            the xpath
	 * @param val
	 *            the value
	 * @return return
	 */
	public Object put(Object key, Object val, int seq) {
		
		setPreXpathExpression(null);
		try {
			String expression = defaultPrefix+key.toString()+defaultPostfix;
			if ( expression.endsWith("text()")) {
				expression = expression.substring(0, expression.length()-7);
			}
			List result = this.findNodeList(doc, expression );
			NodeList nodes = new DummyNodeList(result);
			if ( nodes.getLength() == seq ) {
				add(key,val);
				return val;
			}
			
			Node node = nodes.item(seq);
			if (node == null) {
				return val;
			}

			int nodeTyp = node.getNodeType();
			switch (nodeTyp) {
			case Node.ATTRIBUTE_NODE: // set the attribute node value
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				node.setNodeValue(val.toString());
				break;
			case Node.ELEMENT_NODE:
				// if possible locate the text node to set the data.
				NodeList children = node.getChildNodes();
				if (children.getLength() == 0) {
					node.appendChild(doc.createTextNode(val.toString()));
				} else {
					for (int i = 0; i < children.getLength(); i++) {
						Node child = children.item(i);
						if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
							child.setNodeValue(val.toString());
							break;
						}
					}
				}
				break;
			}

		} catch (IndexOutOfBoundsException iobe) {
			return null;
		} catch (NullPointerException npe) {
			return null;
		}
		return val;
	}

	/**
	 * Remove the node and its children nodes of the specified xpath or simply
	 * key<br>
	 *
	 * For instance,
	 *
	 * <pre>
	 * XmlDataSet xds = new XmlDataSet( srcDoc );
	 * xds.remove(&quot;//node1&quot;);
	 * xds.add(&quot;//node2/node2-1&quot;, &quot;abc&quot;);
	 * xds.remove(&quot;//node2/node2-1&quot;);
	 * 			&lt;node1&gt;
	 * 				&lt;node2&gt;
	 * 					&lt;node2-1&gt;abc&lt;/node2-1&gt;
	 *  			&lt;/node2&gt;
	 * 			&lt;/node1&gt;
	 * 	will be
	 * 			&lt;node1&gt;
	 * 				&lt;node2&gt;
	 * 				&lt;/node2&gt;
	 * 			&lt;/node1&gt;
	 *
	 * </pre>
	 *
	 * @param key
	 *            xpath expression
	 * @return always null
	 *
	 */
	public Object remove(Object key) {
		
		setPreXpathExpression(null);
		
		String expression = defaultPrefix+key.toString()+defaultPostfix;

		// find the ending position of "/"
		int lp = expression.lastIndexOf('/');
		String parentPath = expression.substring(0, lp);
		String childInfo = expression.substring(lp + 1);
		try {
			String type = childInfo.substring(0, 1);
			if ("@".equals(type)) {
				List result = this.findNodeList(doc, parentPath );
				NodeList nodes = new DummyNodeList(result);
				int count = nodes.getLength();
				String attrName = childInfo.substring(1);
				for (int i = 0; i < count; i++) {
					Element parentElement = (Element) nodes.item(i);
					parentElement.removeAttribute(attrName);
				}
			} else { // otherwise remove the matched nodes
				List result = this.findNodeList(doc, expression );
				NodeList nodes = new DummyNodeList(result);
				int count = nodes.getLength();
				for( int i = 0; i < count; i ++ ) {
					Node selNode = nodes.item(i);
					if (null != selNode) {
						selNode.getParentNode().removeChild(selNode);
					}
				}
			}

		} catch (IndexOutOfBoundsException iobe) {
		}catch (NullPointerException e) {
		}
		return null;
	}

	/**
	 * Remove the node and its children nodes of the specified xpath or simply
	 * key. Only the node at the given position is removed
	 *
	 * For instance, <pre>
	 * XmlDataSet xds = new XmlDataSet( srcDoc );
	 * xds.remove( "//node1" );
	 * xds.add( "//node2/node2-1", "abc" );
	 * xds.remove( "//node2/node2-1");
	 * 			<node1>
	 * 				<node2>
	 * 					<node2-1>abc</node2-1>
	 *  			</node2>
	 * 			</node1>
	 * 	will be
	 * 			<node1>
	 * 				<node2>
	 * 				</node2>
	 * 			</node1>
	 * </pre >
	 *
	 * @param key xpath expression
	 * @param seq position index
	 * @return always null
	 *
	 */
	public Object remove(Object key, int seq) {
		
		setPreXpathExpression(null);
		
		String expression = defaultPrefix+key.toString()+defaultPostfix;

		// find the ending position of "/"
		int lp = expression.lastIndexOf('/');
		String parentPath = expression.substring(0, lp);
		String childInfo = expression.substring(lp + 1);
		try {
			String type = childInfo.substring(0, 1);
			if ("@".equals(type)) {
				List result = this.findNodeList(doc, parentPath );
				NodeList nodes = new DummyNodeList(result);
				Element parentElement = (Element) nodes.item(seq);
				String attrName = childInfo.substring(1);
				parentElement.removeAttribute(attrName);
			} else { // otherwise remove the matched node
				List result = this.findNodeList(doc, expression );
				NodeList nodes = new DummyNodeList(result);
				
				Node selNode = nodes.item(seq);
				if (null != selNode) {
					selNode.getParentNode().removeChild(selNode);
				}
			}

		} catch (IndexOutOfBoundsException iobe) {
		}catch (NullPointerException e) {
		}
		return null;
	}


	/**
	 * Checks if the object contains the key or not. The key can be the xpath as
	 * a full specified expression
	 *
	 * @param key
	 *            xpath
	 * @return Returns true \ fasle
	 *
	 */
	public boolean containsKey(Object key) {
		try {
			String expression = key.toString();
			List result = this.findNodeList(doc, expression);
			NodeList nodes = new DummyNodeList(result);
			if (nodes.item(0) == null)
				return false;
			else
				return true;
		}catch (NullPointerException e) {
		}
		return false;
	}

	/**
	 * Checks if the object contains the value or not. The xmlDataContainer is
	 * only based on the Key not on the value
	 *
	 * @param value the value to be verified
	 * @return return always false
	 *
	 */
	public boolean containsValue(Object value) {
		return false;
	}

	/**
	 * Simple Nodelist implementation class
	 *
	 */
	public static class DummyNodeList implements NodeList {
		private List nodes;

		public DummyNodeList(List nodes) {
			this.nodes = nodes;
		}

		/**
		 * Return the list length
		 */
		public int getLength() {
			return nodes.size();
		}

		/**
		 * return the item by position
		 */
		public Node item(int index) {
			try {
				return (Node) nodes.get(index);
			}catch (IndexOutOfBoundsException ie) {
				return null;
			}
		}
	}

	/**
	 * Returns org.w3c.dom.Document instance for implementing DataRow
	 *
	 * @return Returns org.w3c.dom.Document
	 *
	 */
	public Document getDocument() {
		return doc;
	}

	/**
	 * Returns the XML document string presentation as it is
	 *
	 */
	public String toString() {
		StringWriter w = new StringWriter();
		DOMWriter writer = new DOMWriter(w);
		writer.setNewlines(true);
		writer.print(doc);
		return w.toString();
	}

	/**
	 * Get xml string
	 *
	 * @param newLine
	 *            if you want newline after each element
	 * @param indent
	 *            indent string
	 * @param trim
	 *            trim
	 * @return String xml string
	 */
	public String toString(boolean newLine, String indent, boolean trim) {
		StringWriter w = new StringWriter();
		DOMWriter writer = new DOMWriter(w);
		writer.setNewlines(newLine);
		writer.setIndent(indent);
		writer.setTrim(trim);
		writer.print(doc);
		return w.toString();
	}

	/**
	 * Returns the pre expression keys
	 * @return the preXpathExpression
	 */
	public String getPreXpathExpression() {
		return preXpathExpression;
	}

	/**
	 * Sets the pre expression keys
	 * @param preXpathExpression the preXpathExpression to set
	 */
	public void setPreXpathExpression(String preXpathExpression) {
		this.preXpathExpression = preXpathExpression;
	}

	/**
	 * Test method
	 *
	 * @param args the optional arguments
	 * @throws Exception io / error
	 */
	public static void main2(String[] args) throws Exception {
		File f = new File("d:/tmp/test.xml");
		XmlDataSet xds = new XmlDataSet(f);
		System.out.println(xds);
		xds.setProperty("xmlns:ds", "corelogic/process/service/ga_product_List");
		Object x = xds.get("//ds:calcdate");
		System.out.println(x);
	}

	/**
	 * Test method
	 *
	 * @param args the optional arguments
	 * @throws Exception io / error
	 */
	public static void main(String[] args) throws Exception {
		XmlDataSet xds = new XmlDataSet("file:///d:/tmp/soap.xml");
		xds.setProperty("xmlns:ds", "corelogic/process/service/calculate4ex");
		System.out.println(">> "+xds.getText("//ds:substandard_grade"));
		System.out.println(xds.getLong("//ds:substandard_grade"));
	}

}
