/*
 * Builds a registry of beans from XML definition files. The constructor copies the paths and calls
 * load, which parses every file in parallel on the application executor. load then turns each
 * /d:beans/d:bean element into a BeanMeta keyed by its id, fills its properties through
 * setBeanInfo and creates every singleton up front. Property values of the form #{...} are
 * computed once, at load time, by the small integer evaluator eval. The getBean methods, getType
 * and close all work on one objectMap, which is also handed to every BeanMeta and to each
 * reference ValueInfo; objectFileMap separately records which canonical file each id came from.
 */
package fenlevex.beans;

import fenlevex.CoreApplication;
import fenlevex.beans.manager.BeanMeta;
import fenlevex.beans.manager.ValueInfo;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The BeanFactory implementation by BeanMeta class by managing the dependencies
 * between classes.
 *
 */
public class DefaultBeanFactory implements BeanFactory {

	/**
	 * Keyed by bean id. A later definition with the same id, in the same file or a later one,
	 * replaces the earlier entry, and close empties the map.
	 */
	private Map<String, BeanMeta> objectMap = CollectionFactory.getDefaultMap();

	/**
	 * Filled for every bean element read, even one whose class then fails to load, and left
	 * untouched by close.
	 */
	private Map<String, String> objectFileMap = CollectionFactory.getDefaultMap();//Hold the location of the file that defines the bean.

	private final String[] configLocations;

	/**
	 * The bean definition file path is passed to the argument and initialized.
	 *
	 * @param configLocations bean definition file path
	 * @throws IOException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 */
	public DefaultBeanFactory(String[] configLocations) throws IOException, SAXException, XPathExpressionException {
		// Copied so that later changes to the caller's array do not change what load reads; a null
		// array fails here with a NullPointerException.
		this.configLocations = new String[configLocations.length];
		System.arraycopy(configLocations, 0, this.configLocations, 0, configLocations.length);
		load();
	}

	public static void setBeanInfo(BeanMeta meta, Node selNode, XmlDataSet xds, Map<String, BeanMeta> objectMap) throws ClassNotFoundException {
		String className = xds.getNodeValue(selNode, "@class");

		// set property value
		NodeList propertyNl = xds.getSearchNodeList(selNode, "d:property");

		for (int k=0; k< propertyNl.getLength(); k++) {
			//set property value
			Node propertyNode = propertyNl.item(k);

			String propertyName = xds.getNodeValue(propertyNode,"@name");
			String propertyValue = xds.getNodeValue(propertyNode,"@value");
			String propertyValueRef = xds.getNodeValue(propertyNode,"@ref");

			ValueInfo v = null;

			if(propertyValue != null) {
				//process calc
				propertyValue = processCalc(propertyValue);
				v = new ValueInfo(propertyValue);
			}
			else if(propertyValueRef != null) {
				v  = new ValueInfo(propertyValueRef, objectMap);
			}
			else {//get Map Value
				// Created lazily on the first entry, so a property with no d:map/d:entry leaves v
				// null. Entries with neither @value nor @value-ref are dropped, and entry values
				// are not passed through processCalc.
				Map<String, ValueInfo>valueMap = null;

				//Check whether the value is a map
				NodeList valueNl = xds.getSearchNodeList(propertyNode, "d:map/d:entry");
				for (int j=0; j< valueNl.getLength(); j++ ) {
					if(j == 0) {
						valueMap = CollectionFactory.getDefaultMap();
					}

					Node entityNode = valueNl.item(j);

					String entryKey = xds.getNodeValue(entityNode,"@key");
					String entryValue = xds.getNodeValue(entityNode,"@value");
					String entryRef = xds.getNodeValue(entityNode,"@value-ref");

					ValueInfo cv = null;

					if(entryValue != null) {
						cv = new ValueInfo(entryValue);
					}
					else if(entryRef != null) {
						cv = new ValueInfo(entryRef, objectMap);
					}

					if(cv != null){
						valueMap.put(entryKey, cv);
					}
				}

				if(valueMap != null){
					v = new ValueInfo(valueMap);
				}

				//Check whether the value is an array
				valueNl = xds.getSearchNodeList(propertyNode, "d:list/*");

				// Created lazily, as the map is. Only children named ref, bean or value produce an
				// element; any other child element is skipped.
				List valueList = null;

				for (int j=0; j< valueNl.getLength(); j++ ) {
					if(j == 0) {
						valueList = CollectionFactory.getDefaultList();
					}

					String elementName = valueNl.item(j).getLocalName();

					ValueInfo cv = null;
					Node entityNode = valueNl.item(j);

					if("ref".equals(elementName)) {
						String entryRef = xds.getNodeValue(entityNode,"@bean");
						if(entryRef != null) {
							cv = new ValueInfo(entryRef, objectMap);
						}
					}
					else if("bean".equals(elementName)) {
						// built-in classes
						String classNm = xds.getNodeValue(entityNode,"@class");

						// An inner bean takes only plain @value properties, each run through
						// processCalc and gathered into a Properties object; a @ref on an inner
						// property is not read.
						NodeList innerPropertyNl = xds.getSearchNodeList(entityNode, "d:property");

						// collect settings.
						Properties beanProperties = new Properties();

						for(int k2 =0; k2 <innerPropertyNl.getLength(); k2++) {
							//set property value
							Node innerPropertyNode = innerPropertyNl.item(k2);

							String innerPropertyName = xds.getNodeValue(innerPropertyNode,"@name");
							String innerPropertyValue = xds.getNodeValue(innerPropertyNode,"@value");

							if(innerPropertyValue != null) {
								beanProperties.setProperty(innerPropertyName, processCalc(innerPropertyValue));
							}
						}

						if(classNm != null) {
							cv = new ValueInfo(Class.forName(classNm), beanProperties);
						}
					}
					else if("value".equals(elementName)) {

						String value = xds.getNodeValue(entityNode,"text()");

						if(className != null) {
							cv = new ValueInfo(value);
						}
					}

					if(cv != null) {
						valueList.add(cv);
					}
				}

				if(valueList != null){
					v = new ValueInfo(valueList);
				}
			}

			if(v != null) {
				meta.setProperty(propertyName,v);
			}
		}
	}

	/**
	 * Evaluates a value only when it contains "#{", and treats the whole value as the wrapper:
	 * "#{60*5}" loses its first two and last characters, "60*5" is evaluated and "300" is
	 * returned. Any failure returns the value unchanged, for example text outside the braces
	 * ("x#{1}" hands "{1" to eval) or a division by zero.
	 */
	private static String processCalc(String param) {
		if(param == null) {
			return null;
		}

		if(param.indexOf("#{") <0 ) {
			return param;
		}

		try{
			String calParam = param.substring(2,param.length()-1);
			return String.valueOf(eval(calParam));
		}
		catch(Exception e) {
			return param;
		}
	}

	/**
	 * Implements simple mathematical calculations.
	 */
	public static int eval(final String str) {
		// Recursive descent in which + and - bind looser than * and /, so "2+3*4" gives 14. All
		// arithmetic is int: "7/2" gives 3, overflow wraps, and a number containing '.', such as
		// "1.5", makes Integer.parseInt throw.
		return new Object() {
			// pos is the index of ch. Once pos passes the end, ch is -1, which matches no
			// character the parser tests for.
			int pos = -1, ch;

			void nextChar() {
				ch = (++pos < str.length()) ? str.charAt(pos) : -1;
			}

			boolean eat(int charToEat) {
				while (ch == ' ') {
					nextChar();
				}
				if (ch == charToEat) {
					nextChar();
					return true;
				}
				return false;
			}

			int parse() {
				nextChar();
				int x = parseExpression();
				// Rejects leftover input: "3 4" throws after reading 3 instead of returning 3.
				if (pos < str.length()) {
					throw new RuntimeException("Unexpected: " + (char) ch);
				}
				return x;
			}

			// Grammar:
			// expression = term | expression `+` term | expression `-` term
			// term = factor | term `*` factor | term `/` factor
			// factor = `+` factor | `-` factor | `(` expression `)`
			//        | number

			int parseExpression() {
				int x = parseTerm();
				for (;;) {
					if (eat('+')) {
						x += parseTerm(); // addition
					} else if (eat('-')) {
						x -= parseTerm(); // subtraction
					} else {
						return x;
					}
				}
			}

			int parseTerm() {
				int x = parseFactor();
				for (;;) {
					if (eat('*')) {
						x *= parseFactor(); // multiplication
					} else if (eat('/')) {
						x /= parseFactor(); // division
					} else {
						return x;
					}
				}
			}

			int parseFactor() {
				if (eat('+')) {
					return parseFactor(); // unary plus
				}
				if (eat('-')) {
					return -parseFactor(); // unary minus
				}

				int x;
				// The eat calls above have already skipped any spaces, so the substring from
				// startPos holds only the digit run.
				int startPos = this.pos;
				if (eat('(')) {
					x = parseExpression();
					eat(')');
				} else if ((ch >= '0' && ch <= '9') || ch == '.') {
					while ((ch >= '0' && ch <= '9') || ch == '.') {
						nextChar();
					}
					x = Integer.parseInt(str.substring(startPos, this.pos));
				} else {
					throw new RuntimeException("Unexpected: " + (char) ch);
				}

				return x;
			}
		}.parse();
	}

	/**
	 * Files are parsed concurrently, but results are handled in configLocations order, so when two
	 * files define the same id the later file's definition wins. Any parse or execution failure
	 * aborts the whole load as an IOException. A bean whose class is missing is logged and
	 * skipped. If the failure comes instead from an inner bean in setBeanInfo, the meta is already
	 * registered.
	 */
	public void load() throws IOException,SAXException, XPathExpressionException {

		List<Future<XmlDataSet>> fList = CollectionFactory.getDefaultList();

		for (String configPath : configLocations) {
			AsyncXmlDataSet axds = new AsyncXmlDataSet(configPath);
			fList.add(CoreApplication.getInstance().getExecutorService().submit(axds));
		}

		final String NL = System.getProperty("line.separator");

		StringBuffer buf = new StringBuffer();

		for (Future<XmlDataSet> f : fList) {
			XmlDataSet xds = null;

			try {
				xds = f.get();
			}
			catch(Exception ee) {
				throw new IOException(ee.toString());
			}

			buf.append("\n\tfile://").append(xds.getProperty("filePath"));

			// The XPath expressions below use these d and c prefixes.
			xds.setProperty("xmlns:d", "http://www.springframework.org/schema/beans");
			xds.setProperty("xmlns:c", "http://www.cyber-i.com/xml/fenlevex/beans");

			// File-level flag: when /d:beans/c:bean-info/@reloadable is "true", every bean in that
			// file is built from its id and file path instead of from a loaded class.
			boolean isReloadable = false;

			if("true".equals(xds.getText("/d:beans/c:bean-info/@reloadable"))) {
				isReloadable = true;
			}

			NodeList nl  = xds.getSearchNodeList("/d:beans/d:bean");

			for (int i=0; i< nl.getLength(); i++) {
				Node selNode = nl.item(i);

				String beanId = xds.getNodeValue(selNode,"@id");
				String className = xds.getNodeValue(selNode,"@class");
				String scope = xds.getNodeValue(selNode,"@scope");

				objectFileMap.put(beanId, xds.getProperty("filePath"));

				// Any scope other than "prototype", including none, counts as a singleton.
				boolean isSingleton = true;
				if("prototype".equals(scope)) {
					isSingleton = false;
				}

				String beanIdTxt = StringUtil.fillSpace(beanId, 40, true);
				buf.append(NL).append("\t\t#").append(beanIdTxt).append(" ").append(className);

				if(isSingleton) {
					buf.append(" [singleton]");
				}

				try{
					BeanMeta meta = null;

					if(isReloadable) {
						meta = new BeanMeta(beanId, xds.getProperty("filePath"), objectMap);
					}
					else {
						meta = new BeanMeta(beanId, Class.forName(className), isSingleton, objectMap);
					}

					// Registered before setBeanInfo runs, so the meta stays in the map even if
					// filling its properties then throws.
					objectMap.put(beanId, meta);

					setBeanInfo(meta, selNode, xds, objectMap);
				}
				catch(ClassNotFoundException cnfe) {
					Logger.err.println("load class error[ClassNotFoundException]:" + className);
				}
				catch(Error err) {
					Logger.err.println("load class error:" + className, err);
				}
			}
		}

		Logger.debug.println("<f:DefaultBeanFactory> bean-information" +buf.toString());

		// Runs only after every file is registered. A failure creating one singleton is logged,
		// and the remaining singletons are still created.
		Set<String> s = objectMap.keySet();

		String[] beanIds = s.toArray(new String[s.size()]);

		for(String beanId: beanIds) {
			BeanMeta beanMeta = objectMap.get(beanId);

			if(beanMeta.isSingleton()) {
				try{
					beanMeta.getObject();
				}
				catch(Exception e) {
					Logger.err.println("<f:DefaultBeanFactory> get object error. id:"+beanId , e);
				}
			}
		}
	}

	/**
	 * An unknown id raises BeanNotFoundException. Any failure from BeanMeta.getObject is wrapped
	 * in BeansException.
	 */
	public Object getBean(String name) throws BeansException {
		BeanMeta meta = objectMap.get(name);

		if(meta == null) {
			throw new BeanNotFoundException(name + " beanInfo not found");
		}

		try {
			return meta.getObject();
		}
		catch(Exception e) {
			throw new BeansException(e);
		}
	}


	/**
	 * Unlike getBean(String), an unknown id here raises a plain BeansException rather than
	 * BeanNotFoundException.
	 */
	public Object getBean(String name, Class requiredType) throws BeansException {
		BeanMeta meta = objectMap.get(name);

		if(meta == null) {
			throw new BeansException(name + " beanInfo not found");
		}

		try {
			return meta.getObject();
		}
		catch(Exception e) {
			throw new BeansException(e);
		}
	}


	/**
	 * As in the two-argument form, an unknown id raises a plain BeansException.
	 */
	public Object getBean(String name, Object[] args) throws BeansException {
		BeanMeta meta = objectMap.get(name);

		if(meta == null) {
			throw new BeansException(name + " beanInfo not found");
		}

		try {
			return meta.getObject();
		}
		catch(Exception e) {
			throw new BeansException(e);
		}
	}


	/**
	 * Includes beans whose singleton failed to build during load, because they stay registered.
	 */
	public String[] getBeanDefinitionNames() {
		Set<String> keys = objectMap.keySet();
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Only the bean map is cleared. After that, getBean fails and getType returns null for every
	 * id, while getBeanDefinitionFilePath still answers.
	 */
	public void close() {
		objectMap.clear();
	}


	/**
	 * Returns null for an unknown id.
	 */
	public Class getType(String name) {

		BeanMeta meta = objectMap.get(name);

		if(meta == null) {
			return null;
		}
		else {
			return meta.getBeanClass();
		}
	}

	/**
	 * Returns the canonical path stored by AsyncXmlDataSet, or null for an unknown id.
	 */
	public String getBeanDefinitionFilePath(String name) {
		return objectFileMap.get(name);
	}

	/**
	 * Callable run on the executor. It parses one file and stores its canonical path as the
	 * "filePath" property, which load reads for log lines, objectFileMap and reloadable beans.
	 * Failures are logged with the path as given and rethrown, reaching load through Future.get.
	 */
	private static class AsyncXmlDataSet  implements Callable<XmlDataSet> {
		private String filePath;

		private AsyncXmlDataSet(String filePath) {
			this.filePath = filePath;
		}

		public XmlDataSet call() throws Exception {
			File f = new File(filePath);

			try {
				XmlDataSet xds = new XmlDataSet(f);
				xds.setProperty("filePath", f.getCanonicalPath());
				return xds;
			}
			catch(Exception e) {
				Logger.err.println("<f:DefaultBeanFactory> load Bean XML ERROR:" + filePath);
				throw e;
			}
		}
	}
}
