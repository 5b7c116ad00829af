/*
 * Runs XPath queries on DOM nodes through Jaxen. Namespace prefixes registered with addNamespace
 * are applied to every expression. Bad expressions surface as IllegalArgumentException from both
 * query methods.
 */
package fenlevex.xml.impl;

import fenlevex.xml.XPathHelper;

import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;

public  class JaxenXPathHelper extends XPathHelper{
	/**
	 * Created on the first addNamespace; while null, queries run without any prefix mappings.
	 */
	private SimpleNamespaceContext nsContext ;
	/**
	 * 注册命名空间前缀
	 * @param prefix 前缀
	 * @param namespace 命名空间URI
	 */
	public void addNamespace(String prefix,String namespace){
		// Lazy creation means a helper that never registers a prefix never builds a context.
		if(nsContext == null)
			nsContext = new SimpleNamespaceContext();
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
     * 按xpath取得第一个匹配的节点
     * @param node  起始节点
     * @param xpath  xpath表达式
     * @return 匹配的节点
     */
	public Node selectSingleNode(Node node, String xpath) throws IllegalArgumentException{
		try{
			// Each call compiles a fresh DOMXPath, so no compiled state is shared between queries.
			DOMXPath xp = new DOMXPath(xpath);
			if(nsContext != null)
	             xp.setNamespaceContext(nsContext);
			return (Node)xp.selectSingleNode(node);				
		}catch(JaxenException je){
			// Parse or evaluation errors are wrapped rather than turned into null, unlike
			// NormalXPathHelper, which returns null here.
			throw new IllegalArgumentException(je);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see fenlevex.xml.XPathHelper#findNodeList(org.w3c.dom.Node, java.lang.String)
	 */
	public List<Node> findNodeList(Node node, String xpath){
		try{
			DOMXPath xp = new DOMXPath(xpath);
			if(nsContext != null)
	             xp.setNamespaceContext(nsContext);
			// Returns Jaxen's list directly, so the element type is not checked when it is read.
			return xp.selectNodes(node);
		}catch(JaxenException je){
			throw new IllegalArgumentException(je);
		}
	}

}
