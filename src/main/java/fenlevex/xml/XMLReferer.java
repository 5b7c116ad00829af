/*
 * Cursor over an XML document held in an XmlDataSet. lookup evaluates an XPath and positions on
 * the first match, next steps through the match list, and getString and getText read an attribute
 * or the text content of the current node. find returns a new referer on a match relative to the
 * current node, sharing the same data set. mark and reset save and restore the cursor state on a
 * stack, so nested traversals can return to an outer position, and missing values come back as a
 * configurable null value.
 */
package fenlevex.xml;

import fenlevex.data.XmlDataSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLReferer 
  {
		private XmlDataSet xds;
	    private int currentIndex = -1;
	    private NodeList currentNodeList;
	    private Node currentNode;
	    /**
	     * Returned by getString and getText when nothing is found; it stays null unless
	     * setNullValue is called.
	     */
	    private String nullValue = null;
	    /**
	     * Stack of NodeInfo snapshots; mark pushes and reset pops in LIFO order.
	     */
	    private LinkedList markList = new LinkedList();

	    /**
	     * Used by find to make a referer on one node with no match list, so next returns false on
	     * it.
	     */
	    private XMLReferer(XmlDataSet xds, Node currentNode) {
	      this.xds = xds;
	      this.currentNode = currentNode;
	    }

	    public XMLReferer(XmlDataSet xds) {
	      this.xds = xds;
	    }

	    public XMLReferer(Document doc) {
	      this.xds = new XmlDataSet(doc);
	    }

	    public XMLReferer(File file) throws IOException, SAXException {
	      this.xds = new XmlDataSet(file);
	    }

	    public XMLReferer(File file, boolean setNamespaceAware)
	      throws IOException, SAXException
	    {
	      this.xds = new XmlDataSet(file, setNamespaceAware);
	    }

	    public XMLReferer(String dirPath, String fileName)
	      throws IOException, SAXException
	    {
	      File file = new File(dirPath, fileName);
	      this.xds = new XmlDataSet(file);
	    }

	    public Node getNode() {
	      return this.currentNode;
	    }

	    public void setNullValue(String value)
	    {
	      this.nullValue = value;
	    }

	    /**
	     * Returns the first text or CDATA child; a text child directly followed by CDATA yields
	     * the CDATA, so text just before a CDATA section is passed over.
	     */
	    private Node getTextNode(Node node) {
	      if (node == null) return null;
	      Node child = node.getFirstChild();
	      while (child != null)
	      {
	        if (child.getNodeType() == Node.TEXT_NODE)
	        {
	          Node nextSibling = child.getNextSibling();
	          if ((nextSibling != null) && (nextSibling.getNodeType() == Node.CDATA_SECTION_NODE)) return nextSibling;
	          return child;
	        }if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
	          return child;
	        }
	        child = child.getNextSibling();
	      }

	      return null;
	    }

	    public Document getDocument() {
	      return this.xds.getDocument();
	    }

	    public XMLReferer lookup(String xpath)
	    {
	      this.currentNodeList = null;
	      // Index -1 makes the first next() move to item 0, so lookup followed by a next loop
	      // visits every match, including the first.
	      this.currentIndex = -1;
	      // A path not starting with '/' is searched relative to the current node when there is
	      // one; otherwise the whole data set is searched.
	      if ((xpath.indexOf('/') != 0) && (this.currentNode != null)) {
	        this.currentNodeList = this.xds.getSearchNodeList(this.currentNode, xpath);
	        this.currentNode = this.currentNodeList.item(0);
	      } else {
	        this.currentNodeList = this.xds.getSearchNodeList(xpath);
	        this.currentNode = this.currentNodeList.item(0);
	      }
	      return this;
	    }

	    public boolean next() {
	      if (this.currentNodeList != null) {
	        int size = this.currentNodeList.getLength();
	        if (size == 0) return false;
	        size--;
	        // Advances only while an item remains; with three matches the index goes 0, 1, 2 and
	        // the fourth call returns false.
	        if (this.currentIndex < size) {
	          this.currentIndex += 1;
	          this.currentNode = this.currentNodeList.item(this.currentIndex);
	          return true;
	        }
	        return false;
	      }
	      return false;
	    }

	    public XMLReferer find(String xpath) {
	      Node foundNode = null;
	      try {
	        // The './' prefix makes the path relative to the current node; any exception leaves
	        // foundNode null, giving a referer with no node.
	        foundNode = this.xds.getSearchNode(this.currentNode, "./" + xpath);
	      }
	      catch (Exception e)
	      {
	      }
	      return new XMLReferer(this.xds, foundNode);
	    }

	    /**
	     * Maps attribute names to values, or returns null when reading fails, for example when
	     * there is no current node.
	     */
	    public Map getAttributeMap() {
	      try {
	        NamedNodeMap atts = getNode().getAttributes();
	        Map map = new HashMap();
	        for (int i = 0; i < atts.getLength(); i++) {
	          Node att = atts.item(i);
	          map.put(att.getNodeName(), att.getNodeValue());
	        }
	        return map;
	      } catch (Exception ex) {
	      }
	      return null;
	    }

	    public String getString(String attributeName)
	    {
	      if (this.currentNode != null) {
	        try {
	          // Reads the attribute through an '@name' XPath step on the current node.
	          String val = this.xds.getNodeValue(this.currentNode, "@" + attributeName);
	          if (val != null) return val;
	        } catch (Exception e) {
	        }
	      }
	      return this.nullValue;
	    }

	    public String getText() {
	      Node node = getTextNode(this.currentNode);
	      if (node != null) {
	        String val = node.getNodeValue();
	        if (val != null) return val;
	      }
	      return this.nullValue;
	    }

	    public void mark()
	    {
	      NodeInfo info = new NodeInfo(this.currentNodeList, this.currentIndex, this.currentNode);
	      this.markList.addLast(info);
	    }

	    public void reset() {
	      // Calling reset more often than mark throws, because LinkedList.removeLast fails on an
	      // empty list.
	      NodeInfo info = (NodeInfo)this.markList.removeLast();
	      this.currentIndex = info.currentIndex;
	      this.currentNodeList = info.currentNodeList;
	      this.currentNode = info.currentNode;
	    }

	    /**
	     * Snapshot of the cursor's match list, index and node, taken by mark.
	     */
	    private static class NodeInfo
	    {
	      private int currentIndex = -1;
	      private NodeList currentNodeList;
	      private Node currentNode;

	      private NodeInfo(NodeList currentNodeList, int currentIndex, Node currentNode)
	      {
	        this.currentNodeList = currentNodeList;
	        this.currentIndex = currentIndex;
	        this.currentNode = currentNode;
	      }


	  }
  }
