/*
 * Facade that picks an XPath implementation once, when the class loads: a static probe for the
 * Jaxen DOM class selects JaxenXPathHelper, otherwise NormalXPathHelper is used. getInstance wraps
 * the chosen implementation, and each instance method forwards to it.
 */
package fenlevex.xml;

import fenlevex.xml.impl.JaxenXPathHelper;
import fenlevex.xml.impl.NormalXPathHelper;

import java.util.List;

import org.w3c.dom.Node;

public class XPathHelper  
  {
    private static boolean useJaxen = false;
    private XPathHelper instance;

    static
    {
      try
      {
        // Only the class's presence matters; when Jaxen is absent, loading fails with
        // ClassNotFoundException.
        Class.forName("org.jaxen.dom.DOMXPath");
        useJaxen = true;
      } catch (ClassNotFoundException e) {
        useJaxen = false;
        System.out.println("xpath library:java");
      }
    }

    /**
     * Leaves instance null; only objects built by getInstance have a delegate.
     */
    protected XPathHelper()
    {
    }

    private XPathHelper(XPathHelper instance)
    {
      this.instance = instance;
    }

    public static XPathHelper getInstance() {
      if (useJaxen) return new XPathHelper(new JaxenXPathHelper());
      return new XPathHelper(new NormalXPathHelper());
    }

    public void addNamespace(String prefix, String namespace) {
      this.instance.addNamespace(prefix, namespace);
    }

    public String translateNamespacePrefixToUri(String prefix) {
      return this.instance.translateNamespacePrefixToUri(prefix);
    }

    public Node selectSingleNode(Node node, String xpath)
      throws IllegalArgumentException
    {
      return this.instance.selectSingleNode(node, xpath);
    }

	public List<Node> findNodeList(Node node, String xpath) {
		return this.instance.findNodeList(node, xpath);
	}
}
