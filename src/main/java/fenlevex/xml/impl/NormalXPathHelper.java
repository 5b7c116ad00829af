/*
 * Runs XPath queries on DOM nodes with the JDK javax.xml.xpath API. Prefix-to-URI pairs are held
 * in a Properties-backed NamespaceContext, which is attached to the instance's XPath before each
 * query. selectSingleNode answers null on a bad expression, while findNodeList throws.
 */
package fenlevex.xml.impl;

import fenlevex.xml.XPathHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  class NormalXPathHelper extends XPathHelper{
	/**
	 * One factory per class; each helper instance gets its own XPath object from it.
	 */
	private static XPathFactory factory = XPathFactory.newInstance();
	private XPath xpath = factory.newXPath();
	private XpathNamespaceContext nsContext; 
	/**
	 * Minimal NamespaceContext that supports prefix lookup only; the reverse lookups are not
	 * supported.
	 */
	private static class XpathNamespaceContext implements NamespaceContext{
		private Properties properties = new Properties();
		public void addNamespace(String prefix,String namespace){
			properties.setProperty(prefix, namespace);
		}
		
		public String translateNamespacePrefixToUri(String prefix){
			return properties.getProperty(prefix);
		}

		/* (non-Javadoc)
		 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
		 */
		public String getNamespaceURI(String prefix) {
			// A null prefix is rejected as the NamespaceContext contract requires; an unregistered
			// prefix yields an empty URI rather than null.
			if (prefix == null) throw new NullPointerException("Null prefix");
			else{				
				String ns = properties.getProperty(prefix);
				if(ns != null)
					return ns;		
				return "";
			}
		}

		/* (non-Javadoc)
		 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
		 */
		public String getPrefix(String uri) {
			// Throws for any URI, so an XPath engine that needs reverse lookup fails with
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
		 */
		public Iterator getPrefixes(String uri) {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * 注册命名空间前缀
	 * @param prefix 前缀
	 * @param namespace 命名空间URI
	 */
	public void addNamespace(String prefix,String namespace){
		if(nsContext == null)
			nsContext = new XpathNamespaceContext();
		nsContext.addNamespace(prefix, namespace);		
	}
	
	/**
	 * 根据前缀取得命名空间URI
	 * @param prefix  前缀
	 * @return  命名空间URI，未注册时为null
	 */
	public String translateNamespacePrefixToUri(String prefix){
		if(nsContext != null)
			return nsContext.translateNamespacePrefixToUri(prefix);
		return null;
	}

	/**
     * 按xpath取得第一个匹配的节点，无匹配或表达式错误时返回null
     * @param node  起始节点
     * @param xpath  xpath表达式
     * @return 匹配的节点
     */
	public Node selectSingleNode(Node node, String xpath)throws IllegalArgumentException {
		// The context is set again on every call so prefixes added after construction take effect.
		if(nsContext != null)
             this.xpath.setNamespaceContext(nsContext);
		try {
			XPathExpression ex = this.xpath.compile(xpath);
			NodeList nodes = (NodeList) ex.evaluate(node, XPathConstants.NODESET);
			if (nodes == null || nodes.getLength() == 0)
				return null;
			return nodes.item(0);
		} catch (XPathExpressionException xe) {
			// An invalid or unevaluable expression gives the same null as a query with no match,
			// so callers cannot tell the two apart.
			return null;
		}

	}
	
	/* (non-Javadoc)
	 * @see fenlevex.xml.XPathHelper#findNodeList(org.w3c.dom.Node, java.lang.String)
	 */
	public List<Node> findNodeList(Node node, String xpath){
		if(nsContext != null)
             this.xpath.setNamespaceContext(nsContext);
		try {
			XPathExpression ex = this.xpath.compile(xpath);
			NodeList nodes = (NodeList) ex.evaluate(node, XPathConstants.NODESET);
			List<Node> list = new ArrayList<Node>();
			// No matches give an empty list, never null.
			if (nodes == null)
				return list;
			int size = nodes.getLength();
			for(int i=0;i<size;i++)
				list.add(nodes.item(i));
			
			return list;
		} catch (XPathExpressionException xe) {
			// Only the expression text is kept in the message; the underlying
			// XPathExpressionException is not attached.
			throw new IllegalArgumentException("xPath error:" + xpath);
		}
	}
}
