/*
 * Loads an XML configuration file into an XmlDataSet and copies its /config/properties entries and
 * its included property files into CoreApplication attributes. Each property value may first be
 * decrypted, transformed by reflection, replaced by command output, or overridden by a system
 * property. A single static instance is kept: init must run before getInstance, lookup or
 * getConfigPath, which otherwise throw ConfigurationException. As a Selector, runSelectJob
 * compares the summed modification times of the main and included files and reloads on any change,
 * clearing the cached Config lookups.
 */
package fenlevex;

import fenlevex.data.XmlDataSet;
import fenlevex.io.SmartFile;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.event.EventObject;
import fenlevex.util.ReflectUtil;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;
import fenlevex.xml.XmlConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML형식의 설정파일을 로딩하고 CoreApplication에 속성값을 설정한다.
 */
public final class Configuration implements Selector {
	/**
	 * XPath root that every property, include and prefix lookup is resolved under.
	 */
	private final static String ROOT_ELEMENT = "/config";
	private String configDirPath;
	private String configFilePath;
	private String workDirPath;
	/**
	 * True only when the work home differs from the config home; getConfigFile then tries the work
	 * directory first.
	 */
	private boolean isSetupWorkDir = false;
	private XmlDataSet xds;
	/**
	 * Caches one Config per prefix; load clears it so lookups after a reload build new XmlConfig
	 * objects.
	 */
	private Map<String, Config> configMap = new ConcurrentHashMap<String, Config>();
	private long configLoadTime;
	/**
	 * Sum of lastModified over configFileList at load time, compared by runSelectJob to detect
	 * changes.
	 */
	private long configModifiedTime;
	private String defaultTargetEncoding = "utf-8";
	private CoreApplication coreApp;
	/**
	 * The main file plus every include file that existed at load time, all of which take part in
	 * change detection.
	 */
	private List<File> configFileList = new ArrayList<File>();
	private static Configuration instance;

	/**
	 * Leaves coreApp null, so load skips the home directories and the includes, and loadProperties
	 * sets no attributes.
	 */
	private Configuration(String configFilePath) throws IOException, SAXException {
		load(configFilePath);
	}

	/**
	 * Reads the file path from the FENLEVEX_CONFIG_FILE attribute and rewraps parse errors with
	 * their line and column.
	 */
	private Configuration(CoreApplication core) throws IOException, SAXException {
		this.coreApp = core;
		String configFilePath = core.getAttributeText("FENLEVEX_CONFIG_FILE");
		try {
			load(configFilePath);
		} catch (IOException ioe) {
			throw ioe;
		} catch (SAXParseException se) {
			// Only SAXParseException is rewrapped; other SAXExceptions and IOExceptions propagate
			// unchanged.
			System.err.println("FATAL CONFIG : " + configFilePath);
			throw new SAXException("FATAL CONFIG FILE ERROR :" +se.getMessage() +"[line:"+se.getLineNumber()+" column:"+se.getColumnNumber()+"]" );
		}
	}

	/**
	 * Replaces any existing instance without synchronization; the last init wins.
	 */
	static Configuration init(String configFilePath) throws IOException,  SAXException{
		instance = new Configuration(configFilePath);
		return instance;
	}

	static Configuration init(CoreApplication core) throws IOException,  SAXException {
		instance = new Configuration(core);
		return instance;
	}

	static void close() {
		instance = null;
	}

	public static Configuration getInstance(){
		if (instance == null) {
			throw new ConfigurationException("Configuration is not initialized");
		}
		return instance;
	}

	/**
	 * Steps run in a fixed order: resolve directories, parse, read the encoding, load properties,
	 * load includes, then record times.
	 */
	private void load(String configFilePath) throws IOException,  SAXException{
		this.configFilePath = configFilePath;
		File f = new File(this.configFilePath);
		try{
			// A null coreApp raises NullPointerException here, which is caught and leaves the
			// directory paths unset.
			configDirPath = coreApp.getAttributeText("FENLEVEX_CONFIG_HOME");
			workDirPath = coreApp.getAttributeText("FENLEVEX_WORK_HOME");
			if (!StringUtil.hasLength(workDirPath))
				workDirPath = configDirPath;
			if (!configDirPath.equals(workDirPath))
				isSetupWorkDir = true;
		}catch(NullPointerException npe){
		}
		// The canonical path is kept so that a reload in runSelectJob reopens the same file.
		this.configFilePath = f.getCanonicalPath();
		xds = new XmlDataSet("file://" + this.configFilePath);
		// Both collections are rebuilt on every load so removed includes and stale lookups do not
		// survive a reload.
		configFileList.clear();
		configFileList.add(f);
		configMap.clear();
		// default-encoding
		String targetEncode = xds.getText("//property[@name='target.encoding']/@value");
		if (StringUtil.hasLength(targetEncode)) {
			this.defaultTargetEncoding = targetEncode;
		}
		// Properties are set before the includes, so an include key with the same name overwrites
		// the attribute.
		loadProperties(xds);
		// XPath positions are 1-based, so i runs from 1 to the count inclusive. Without coreApp there
		// is no FENLEVEX_CONFIG_HOME to resolve them against, nor attributes to set.
		for (int i = 1; coreApp != null && i <= xds.getCount(ROOT_ELEMENT + "/include"); i++) {
			String baseXpath = ROOT_ELEMENT + "/include[" + i + "]/";
			String includeFile = xds.getText(baseXpath + "@file");
			String fileType = xds.getText(baseXpath + "@type");
			// When the named system property holds a path, it replaces the include's file
			// attribute.
			String propertyName = xds.getText(baseXpath + "@systemPropertyName");
			if(StringUtil.hasLength(propertyName)){
				String propertyFilePath = System.getProperty(propertyName);
				if(StringUtil.hasLength(propertyFilePath)){
					includeFile = propertyFilePath;
				}
			}
			// The include path is always joined to FENLEVEX_CONFIG_HOME with "/", e.g.
			// "/app/conf" and "db.properties" give "/app/conf/db.properties".
			String fullPath = coreApp.getAttributeText("FENLEVEX_CONFIG_HOME") + "/" + includeFile;
			File incFile = new File(fullPath);
			// Missing include files are skipped silently and are not watched for changes.
			if(incFile.exists()){
				configFileList.add(incFile);
				//open file
				if (!"xml".equals(fileType)) {
					FileInputStream inStream = new FileInputStream(fullPath);
					try {
						Properties props = new Properties();
						// A file name containing ".xml" after its first character is read in the
						// XML properties format, anything else as key=value text.
						if (includeFile.toLowerCase().indexOf(".xml") > 0) {
							props.loadFromXML(inStream);
						} else {
							props.load(inStream);
						}
						Enumeration<Object> e = props.keys();
						while (e.hasMoreElements()) {
							String key = (String) e.nextElement();
							coreApp.setAttribute(key, props.getProperty(key));
						}
					} finally {
						StreamUtil.closeStream(inStream);
					}
				}
			}
		}
		// Recorded only after a successful load, so a failed reload keeps the old sum and is
		// retried on the next run.
		configModifiedTime = checkConfigModifiedTime();
		configLoadTime = System.currentTimeMillis();
	}

	/**
	 * Adds lastModified of every tracked file, e.g. 1000 + 2000 = 3000; a change to any file
	 * normally changes the sum.
	 */
	private long checkConfigModifiedTime(){
		long modifiedTime = 0;
		for(File f:configFileList){
			modifiedTime = modifiedTime + f.lastModified();
		}
		return modifiedTime;
	}

	private void loadProperties(XmlDataSet xds){
		for (int i = 1; i <= xds.getCount(ROOT_ELEMENT + "/properties/property"); i++) {
			String baseXpath = ROOT_ELEMENT + "/properties/property[" + i + "]/";
			String name = xds.getText(baseXpath + "@name");
			String value = xds.getText(baseXpath + "@value");
			// Only the exact text "true" enables decryption.
			boolean isEncrypt = "true".equals(xds.getText(baseXpath + "@encrypt"));
			String originVal = null;
			if(isEncrypt){
				originVal = value;
				value = SecurityUtil.decrypt(value);
			}
			// "Class#method" format; when @classInfo is empty @class is used, and the text must
			// contain "#" or items[1] fails.
			String classMethodInfo = xds.getText(baseXpath + "@classInfo");
			if(!StringUtil.hasLength(classMethodInfo)){
				classMethodInfo = xds.getText(baseXpath + "@class");
			}
			if(StringUtil.hasLength(classMethodInfo)){
				String[] items = StringUtil.split(classMethodInfo,"#");
				String classNm = items[0];
				String methodNm = items[1];
				try {
					// The method receives the current value as a single String; on failure the
					// error is logged and the value stays unchanged.
					Object result = ReflectUtil.invoke(classNm, methodNm, new String[]{value});
					value = result.toString();
				} catch (Exception e) {
					Logger.err.println("properties load error:" +classMethodInfo, e);
				}
			}
			
			// The command is split on spaces and run without a shell; stdout and stderr are merged
			// and the first non-empty line becomes the value.
			String cmdTxt = xds.getText(baseXpath + "@cmd");
			if(StringUtil.hasLength(cmdTxt)){
				BufferedReader br = null;
				try {
					String[] cmdArry = StringUtil.split(cmdTxt," ");
					ProcessBuilder pb = new ProcessBuilder(cmdArry);
					pb.redirectErrorStream(true);
					Process process = pb.start();
					InputStream is = process.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					br = new BufferedReader(isr);
					String line;
				    while ((line = br.readLine()) != null) {
				    	if(StringUtil.hasLength(line)){
				    		value = line;
				    		break;
				    	}
				    }
				    // The process is destroyed after the first non-empty line, or after its output
				    // ends when no such line appears.
				    process.destroy();
				} catch (Exception e) {
					Logger.err.println("properties load error:" +cmdTxt+" command error", e);
				}finally{
					if(br!=null){
						StreamUtil.closeStream(br);
					}
				}
			}
			
			
			// Every public method named items[1] is invoked on a new instance made by the no-arg
			// constructor; the last match's result wins. Skipped when @class already served as the
			// @classInfo fallback above, so the value is transformed once.
			String classMeta = xds.getText(baseXpath + "@class");
			if(StringUtil.hasLength(classMeta) && !classMeta.equals(classMethodInfo)){
				String[] items = StringUtil.split(classMeta,"#");
				try {
					Class c = Class.forName(items[0]);
				    Method[] ms = c.getMethods();
				    for(Method m:ms){
				    	if(m.getName().equals(items[1])){
					    	Object v = m.invoke(c.newInstance(), new String[]{value});
					    	value = v.toString();
				    	}
				    }
				} catch (Exception e) {
					Logger.err.println("properties load error:" +classMeta + " class error", e);
				}
			}
			
		    // A non-empty system property with the same name overrides every value computed above.
		    String systemPropertyValue = System.getProperty(name);//getProperty
			if(StringUtil.hasLength(systemPropertyValue)) value = systemPropertyValue;
			if(coreApp!=null){
			    coreApp.setAttribute(name, value);
			    if(originVal!=null){
			    	// The encrypted text is kept under name + "_ORG_VALUE_" next to the decrypted
			    	// value.
			    	coreApp.setAttribute(name+"_ORG_VALUE_", originVal);
			    }
			}
		}

		// An optional external key=value file whose path a system property named by
		// systemPropertyName can replace.
		String externalPropertyFile  = xds.getText(ROOT_ELEMENT + "/properties/@file");
		String propertyName = xds.getText(ROOT_ELEMENT + "/properties/@systemPropertyName");
		if(StringUtil.hasLength(propertyName)){
			String propertyFilePath = System.getProperty(propertyName);
			if(StringUtil.hasLength(propertyFilePath)){
				externalPropertyFile = propertyFilePath;
			}
		}
		// A leading "/" keeps the path as is, a leading "." appends it directly to configDirPath,
		// and anything else joins it with "/", e.g. "test/joke.xml" with "/app/conf" gives
		// "/app/conf/test/joke.xml".
		if (StringUtil.hasText(externalPropertyFile)) {
			//  ".test/joke.xml"  "test/joke.xml"
			if(externalPropertyFile.indexOf(".")==0){
				externalPropertyFile = configDirPath + externalPropertyFile;
			}else if(externalPropertyFile.indexOf("/")==0){
			}else{
				externalPropertyFile = configDirPath + "/" + externalPropertyFile;
			}
			InputStream is = null;
			Properties props = new Properties();
			try {
				is = new FileInputStream(externalPropertyFile);
				// Always read in key=value format; an IOException is logged, not thrown, so the
				// load continues.
				props.load(is);
				// properties to App
				Enumeration keys = props.keys();
				while(keys.hasMoreElements()){
					String name = keys.nextElement().toString();
					String value = props.getProperty(name);
					String systemPropertyValue = System.getProperty(name);//getProperty
					if(StringUtil.hasLength(systemPropertyValue)) value = systemPropertyValue;
			    	if(coreApp!=null) coreApp.setAttribute(name, value);
				}
				Logger.info.println("external property Load : " + externalPropertyFile);
			} catch (IOException e) {
				Logger.err.println("external property Load failed : " + externalPropertyFile);
			}finally{
				if(is!=null){
					StreamUtil.closeStream(is);
				}
			}
		}
	}

	/*
	 * reload configuration file
	 */
	public long runSelectJob() throws InterruptedException {
		// Returns 2000 when nothing changed or the reload succeeded, and 6000 when the reload
		// threw.
		if (this.configModifiedTime != this.checkConfigModifiedTime()) {
			Logger.sys.println("fenlevex.Configuration reload " + configFilePath);
			try {
				this.load(this.configFilePath);
				try{
					// notice framework config reload
					EventObject e = new EventObject();
					// Listeners receive "cf:frameworkConfigReload" only after a successful reload;
					// failures while raising the event are ignored.
					CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:frameworkConfigReload", e);
				}catch(Exception ee){
				}
			} catch (Exception e) {
				Logger.sys.println("fenlevex.Configuration file syntax error " + configFilePath, e);
				return 6000;
			}
		}
		return 2000;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public String getConfigDirPath() {
		return this.configDirPath;
	}

	/**
	 * With a separate work directory, an existing file there shadows the config directory;
	 * otherwise the config directory's file is returned even if it does not exist.
	 */
	public SmartFile getConfigFile(String filename) {
		SmartFile f = null;
		if (isSetupWorkDir) {
			f = new SmartFile(workDirPath, filename);
			if (f.exists())
				return f;
		}
		f = new SmartFile(configDirPath, filename);
		return f;
	}

	public String getWorkDirPath() {
		return workDirPath;
	}

	public long getConfigLoadTime() {
		return configLoadTime;
	}

	/**
	 * Reads only the main file's current time, unlike the summed field used for reload detection.
	 */
	public long getConfigModifiedTime() {
		File f = new File(this.configFilePath);
		return f.lastModified();
	}

	public String getTargetEncoding() {
		return defaultTargetEncoding;
	}

	public static String getConfigPath() {
		if (instance == null) {
			throw new ConfigurationException("Configuration is not initialized");
		}
		return instance.getConfigDirPath();
	}

	public static Config lookup(String prefix) {
		if (instance == null) {
			throw new ConfigurationException("Configuration is not initialized");
		}
		return instance.lookupXpath(prefix);
	}

	/**
	 * Creates an XmlConfig for the prefix on first use and returns the cached one afterwards until
	 * the next load.
	 */
	private Config lookupXpath(String prefix) {
		Config conf = configMap.get(prefix);
		if (conf == null) {
			conf = new XmlConfig(this, prefix);
			configMap.put(prefix, conf);
		}
		return conf;
	}

	// prefix 경로 아래 자식 요소 이름 목록
	public List<String> getChildString(String prefix){
		List<String> result = new ArrayList<String>();
	    try{
			Node n = xds.getSearchNodeList(ROOT_ELEMENT+prefix).item(0);
			NodeList child = n.getChildNodes();
			int m = child.getLength();
			for(int i=0;i<m;i++){
				Node ch = child.item(i);
				if(ch.getNodeType() == Node.ELEMENT_NODE){
					result.add(ch.getNodeName());
				}
			}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return result;
	}

	/**
	 * Returns the first DOM node matching "/config" + prefix, or null when the search throws.
	 */
	public Object getConfigObject(String prefix){
	    try{
			return xds.getSearchNodeList(ROOT_ELEMENT+prefix).item(0);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Replaces each ${name} with that CoreApplication attribute and rescans from the start, e.g.
	 * "${LOG_HOME}/app.log" with LOG_HOME "/var/log" gives "/var/log/app.log".
	 */
	public static String getSystemValue(String value)
	{
		if(value!=null){
			int p, s;
			s = value.indexOf("${");
			while(s >= 0){
				p = value.indexOf('}', s);
				String propertyName = value.substring(s+2,p);
				value = StringUtil.replaceStr(value, "${"+ propertyName + "}", CoreApplication.getInstance().getAttributeText(propertyName));
				s = value.indexOf("${");
			}
		}
		return value;
	}

}
