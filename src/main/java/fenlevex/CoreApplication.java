/*
 * Bootstraps the framework as a process-wide singleton. getInstance(String) only resolves and
 * stores the config path; startup() then reads the config directory and work directory and builds
 * Configuration, the logger, the selector pool and the bean config path list. After that it
 * creates the thread pool, bean factory, JTA context, event and security managers, and finally the
 * services. shutdown() undoes these steps in roughly reverse order and clears the static instance.
 * All steps share the attributes map and the isStartup/isStartError flags, and most getters return
 * null until startup has reached the step that fills them.
 */
package fenlevex;

import fenlevex.beans.BeanFactory;
import fenlevex.beans.BeanNotFoundException;
import fenlevex.beans.DefaultBeanFactory;
import fenlevex.beans.SpringBeanFactory;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.log.LoggerFactory;
import fenlevex.pool.SelectorPool;
import fenlevex.security.WebSecurityManager;
import fenlevex.security.impl.DummySecurityManager;
import fenlevex.service.Service;
import fenlevex.service.ServiceManager;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventListener;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.event.FrameworkEventManagerImpl;
import fenlevex.service.transaction.JdbcTransactionManager;
import fenlevex.service.transaction.JtaTransactionManager;
import fenlevex.service.transaction.TransactionManager;
import fenlevex.util.CollectionFactory;
import fenlevex.util.DateTime;
import fenlevex.util.FileUtil;
import fenlevex.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Application's Main
 *
 */
public final class CoreApplication {

	/** Config file path (System property) */
	public static final String FENLEVEX_CONFIG_FILE = "FENLEVEX_CONFIG_FILE";

	/** Config home directory (System property) */
	public static final String FENLEVEX_CONFIG_HOME = "FENLEVEX_CONFIG_HOME";

	/** Web site (System property) */
	public static final String WEB_DOCUMENT_ROOT = "WEB_DOCUMENT_ROOT";

	/** Web site (System property) */
	public static final String WEB_CONTEXT_NAME = "WEB_CONTEXT_NAME";

	/** Servlet Context eventn (End of Initialize or End of Destory) */
	public static final String SERVLET_CONTEXT_EVENT = "SERVLET_CONTEXT_EVENT";

	/** build root (System property) */
	public static final String BLD_ROOT_DIRECTORY = "BLD_ROOT_DIRECTORY";

	/** End of Loading Time (System property) */
	public static final String FRAMEWORK_LOADTIME = "FRAMEWORK_LOADTIME";

	/** Web application home directories */
	public static final String WEBAPP_HOME_DIRS = "WEBAPP_HOME_DIRS";

	/** fenleVex Work directory (System property) */
	public static final String FENLEVEX_WORK_HOME = "FENLEVEX_WORK_HOME";

	/** config file name */
	public static final String DEFAULT_CONFIG_NAME = "config.xml";
	
	private static final String LOG_LINE = "------------------------------------------------------------------------";

	/** Singleton instance of CoreApplication */
	private static CoreApplication instance;

	/** Configuration file path */
	private String configPath;

	/** Bean Factory */
	private BeanFactory beanFactory;

	/** build version (major) */
	private String majorVersion = "5.0";

	/** build versio (minor) eq build number */
	private String minorVersion = "0";

	/** Connection factory */
	private ConnectionFactory connectFactory;

	/** service manager */
	private ServiceManager serviceManager;

	/** global attribute */
	private Map<String, Object> attributes = CollectionFactory.getDefaultMap();

	/** target file path of BeanFactory */
	private String[] beanConfigPaths;

	/** application state flag */
	private boolean isStartup = false;

	/** application state flag */
	private boolean isStartError = false;

	/** Default selector pool */
	private SelectorPool selectorPool;

	/** event manager */
	private FrameworkEventManager eventManager;

	/** web security manager */
	private WebSecurityManager webSecurityManager;

	/** ExecutorService */
	private ExecutorService executorService = null;
	
	/** Application Server Context */
	private InitialContext j2eeInitialContext = null;

	/** logger svc */
	private StartLogCollectEventManager startLogCollectEventMgr;

	/** logger svc */
	private StartLogCollectEventManager startingLogCollectEventMgr;
	
	/** initial outputstream */
	private PrintStream initSystemOut;
	
	/** initial errstream */
	private PrintStream initSystemErr;

	/**
	 * constructor.
	 *
	 * @throws IOException
	 *             configuration-file read error
	 */
	private CoreApplication() throws IOException {
		// Passing null makes initConfig(String) take the path from system properties, falling back
		// to config.xml under user.dir.
		this(null);
	}

	/**
	 * constructor.
	 *
	 * @param configPath
	 *            path of configration file
	 * @throws IOException
	 *             configuration-file read error
	 */
	private CoreApplication(String configPath) throws IOException {
		// Only records the path; the file is not opened here, so a missing config file is reported
		// later by startup() as a FileNotFoundException wrapped in RuntimeException.
		initConfig(configPath);
	}

	/**
	 * @return app's default selectorpool
	 */
	public SelectorPool getSelectorPool() {
		// Null until startup() has run initConfig(); same object as getDefaultSelectorPool().
		return selectorPool;
	}

	/**
	 * @return app's running status
	 */
	public boolean isRunning() {
		// True only after startup() finished its whole try block and until shutdown() begins; the
		// console loop in main polls this.
		return isStartup;
	}

	/**
	 * application startup with.
	 * <ol>
	 * <li>start logger</li>
	 * <li>start bean and service configuration</li>
	 * </ol>
	 */
	public void startup() {
		if (isStartup) {
			Logger.sys.println("<f:CoreApplication> is already running");
			return;
		}
		// The streams in use at startup are saved so shutdown() can restore them, even after a
		// failed start.
		this.initSystemOut = System.out;
		this.initSystemErr = System.err;
		
		// Exposed through getStartupLogCollectEventManager only while startup runs; the finally
		// block hands it over to startLogCollectEventMgr.
		startingLogCollectEventMgr = new StartLogCollectEventManager();
		// Clears a lock set by lockingAttributeValue, so WEB_DOCUMENT_ROOT and WEB_CONTEXT_NAME
		// are writable again during this start.
		attributeLock = false;
		try {
			// Must come first: it starts Configuration and the logger and fills beanConfigPaths,
			// which initBeanManager reads.
			initConfig();

			// If core.threadPoolNum is absent or not a plain integer, the pool gets 10 threads;
			// for example "abc" or " 12" both give 10.
			int threadPoolNum = getAttributeNumber("core.threadPoolNum", 10);
			executorService = Executors.newFixedThreadPool(threadPoolNum);
			Logger.info.println("<f:CoreApplication> setup newFixedThreadPool:" + threadPoolNum);

			// The bean factory has to exist before startService, which looks up the connection
			// factory and service manager as beans.
			initBeanManager();

			startService();
			
			setAttribute(FRAMEWORK_LOADTIME, DateTime.getTimeStampString());

			// Builds the property dump in two passes: keys equal to their upper-case form (such as
			// FENLEVEX_CONFIG_HOME) come first, then all others. Companion keys containing
			// "_ORG_VALUE_" after position 0 are skipped. A key is masked as --encrypt-- when it
			// starts with "encrypt." or when key+"_ORG_VALUE_" exists; for example, if
			// "db.pw_ORG_VALUE_" is present, "db.pw" prints '--encrypt--'.
			Set<String> keys = attributes.keySet();
			StringBuffer buf = new StringBuffer();

			for (String key : keys) {
				if (key.indexOf("_ORG_VALUE_") > 0) {
					continue;
				}
				Object val = attributes.get(key);
				Object orgVal = attributes.get(key + "_ORG_VALUE_");
				if (key.indexOf("encrypt.") == 0) {
					val = "--encrypt--";
				} else if (orgVal != null) {
					val = "--encrypt--";
				}
				// Keys with no letters also equal their upper-case form, so they land in this
				// first group.
				if (key.equals(key.toUpperCase())) {
					buf.append(System.getProperty("line.separator")).append("\t")
							.append(StringUtil.fillSpace(key, 30, true));
					buf.append("='").append(val).append("'");
				}
			}
			for (String key : keys) {
				if (key.indexOf("_ORG_VALUE_") > 0) {
					continue;
				}
				Object val = attributes.get(key);
				Object orgVal = attributes.get(key + "_ORG_VALUE_");
				if (key.indexOf("encrypt.") == 0) {
					val = "--encrypt--";
				} else if (orgVal != null) {
					val = "--encrypt--";
				}
				// Inverse test of the first pass, so each non-companion key is printed exactly
				// once.
				if (!key.equals(key.toUpperCase())) {
					buf.append(System.getProperty("line.separator")).append("\t")
							.append(StringUtil.fillSpace(key, 30, true));
					buf.append("='").append(val).append("'");
				}
			}

			Logger.info.println("FRAMEWORK STATIC PROPERTIES" + buf.toString());
			Logger.debug.println(LOG_LINE);
			Logger.sys.println("fenleVex[Framework] startup. Version:" + getVersionInfo());
			Logger.debug.println(LOG_LINE);
			// Set only after every step succeeded; any exception leaves it false, and the finally
			// block then marks isStartError so shutdown() still cleans up.
			isStartup = true;
			// Raised after isStartup is true, so listeners already see the application as running.
			eventManager.raiseEvent("cf:serverStart", null);
			LoggerFactory.startAutoFlushService();
		} catch (FileNotFoundException fe) {
			throw new RuntimeException(fe);
		} catch (ExecutionException ee) {
			// The wrapped cause, not the ExecutionException itself, is printed and rethrown.
			ee.getCause().printStackTrace();
			throw new RuntimeException(ee.getCause());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.err.println("<f:CoreApplication> startup error. " + e.getMessage());
			throw new RuntimeException(e);
		} finally {
			// Runs on success and failure alike, so the messages collected during this start stay
			// readable through getStartLogStringArray.
			startLogCollectEventMgr = startingLogCollectEventMgr;
			startingLogCollectEventMgr = null;
			if (!isStartup) {
				isStartError = true;
			}
		}
	}

	/**
	 * getting configPath from System Property (FENLEVEX_CONFIG_FILE,FENLEVEX_CONFIG_HOME)
	 * 
	 * @param useUserDir If Cannot find system propery, whether check user.dir system property
	 * @return path of configration file, default is "config.xml" under user.dir
	 */
	public static String getSystemPropertyConfig(boolean useUserDir) {
		// Precedence: FENLEVEX_CONFIG_FILE as given, else FENLEVEX_CONFIG_HOME plus "/config.xml"
		// (for example /opt/app gives /opt/app/config.xml), else user.dir plus "/config.xml" only
		// when useUserDir is true; otherwise null.
		String configPath = System.getProperty(FENLEVEX_CONFIG_FILE);
		if (configPath == null) {
			configPath = System.getProperty(FENLEVEX_CONFIG_HOME);
			if (configPath != null) {
				configPath = configPath + "/" + DEFAULT_CONFIG_NAME;
			}
		}
		if (configPath == null) {
			if (useUserDir) {
				// default
				configPath = System.getProperty("user.dir") + "/" + DEFAULT_CONFIG_NAME;
			}
		}
		return configPath;
	}

	/**
	 * initialize configuration file.
	 *
	 * @param aConfigPath
	 *            path of configration file, default is taken from system properties or "config.xml" under user.dir
	 * @throws IOException
	 *             configuration-file read error
	 */
	private void initConfig(String aConfigPath) throws IOException {
		String configPath = aConfigPath;
		if (configPath == null) {
			configPath = getSystemPropertyConfig(true);
		}
		this.configPath = configPath;
	}

	/**
	 * An absent or empty FENLEVEX_WORK_HOME property sends initConfig() down the branch where the
	 * config directory doubles as the work home.
	 */
	private String getWorkingDirectoryPath() {
		return System.getProperty(FENLEVEX_WORK_HOME);
	}

	/**
	 * initialize configuration file.
	 *
	 * @throws IOException
	 *             configuration-file read error
	 * @throws SAXException
	 */
	private void initConfig() throws IOException, SAXException {
		SmartFile f = new SmartFile(configPath);
		// The path resolved at construction must exist; a missing file stops startup here.
		if (!f.exists()) {
			throw new FileNotFoundException(configPath);
		}
		try {
			// With a non-empty build.version the minor version is its last dotted segment plus "-"
			// plus build.timestamp, so "5.0.123" with timestamp T gives "123-T" and getVersionInfo
			// "5.0.123-T". Otherwise build.number is used. A missing bundle or key only logs a
			// warning and leaves minorVersion as it was.
			ResourceBundle rb = ResourceBundle.getBundle("fenlevex.build");
			String buildVersion = rb.getString("build.version");
			if (StringUtil.hasLength(buildVersion)) {
				int lastPoint = buildVersion.lastIndexOf(".");
				minorVersion = buildVersion.substring(lastPoint + 1) + "-" + rb.getString("build.timestamp");

			} else {
				minorVersion = rb.getString("build.number");
			}
		} catch (MissingResourceException e) {
			Logger.warn.println(e.getMessage());
		}
		
		// With a work home, a config.xml inside it wins for the FENLEVEX_CONFIG_FILE attribute.
		// The configPath field keeps the original file, which getBeanConfigPaths resolves against.
		String workingDir = getWorkingDirectoryPath();
		if (StringUtil.hasLength(workingDir)) {
			setAttribute(FENLEVEX_WORK_HOME, workingDir);
			Logger.sys.println("<f:CoreApplication> FENLEVEX_WORK_HOME:" + workingDir);
			File wf = new File(workingDir, "config.xml");
			if (wf.exists()) {
				setAttribute(FENLEVEX_CONFIG_FILE, wf.getCanonicalPath());
			} else {
				setAttribute(FENLEVEX_CONFIG_FILE, f.getCanonicalPath());
			}
			Logger.sys.println("<f:CoreApplication> FENLEVEX_CONFIG_FILE:" + getAttributeText(FENLEVEX_CONFIG_FILE));
			// file copy
			SmartFile workDir = new SmartFile(f.getParentFile() + "/_work");
			SmartFile newWorkdir = new SmartFile(workingDir + "/_work");
			if (!newWorkdir.exists()) {
				if (workDir.exists()) {
					FileUtil.copyFolder(workDir, newWorkdir);
				} else {
					newWorkdir.mkdirs();
				}
			}
			// file copy
			SmartFile replaceDir = new SmartFile(workingDir + "/_replace");
			// On every start the contents of _replace are copied over WEB_DOCUMENT_ROOT, which
			// nothing in this class sets, so it must have been set with setAttribute before
			// startup.
			if (replaceDir.exists()) {
				String documentRoot = getAttributeText(WEB_DOCUMENT_ROOT);
				SmartFile webDir = new SmartFile(documentRoot);
				FileUtil.copyFolder(replaceDir, webDir);
				Logger.sys.println("<f:CoreApplication> copy resource. FROM:" + replaceDir);
				Logger.sys.println("<f:CoreApplication> copy resource. TO:" + webDir);
			}
		} else {
			// Without a work home, the config file's own directory serves as the work home.
			setAttribute(FENLEVEX_CONFIG_FILE, f.getCanonicalPath());
			setAttribute(FENLEVEX_WORK_HOME, f.getParentFile().getCanonicalPath());
		}
		// Always the directory of the originally resolved config file, even when a work-home
		// config.xml is in use.
		setAttribute(FENLEVEX_CONFIG_HOME, f.getParentFile().getCanonicalPath());
		// Configuration is initialised only after the path attributes above are in place. The
		// logger is then started from it and it is registered with the new selector pool.
		Configuration configuration = Configuration.init(this);
		selectorPool = new SelectorPool("coreSelectorPool", 8, 16);
		LoggerFactory.startup(configuration);
		selectorPool.addSelector(configuration);
		Logger.info.println("<f:CoreApplication> fenleVex Version:" + getVersionInfo());

		java.net.URL classUrl = getClass().getResource("/fenlevex/CoreApplication.class");
		if (classUrl != null) {
			Logger.info.println("<f:CoreApplication> fenleVex jar:" + classUrl.getFile());
		}
		// backup config
		String configFilePath = getAttributeText(FENLEVEX_CONFIG_FILE);
		SmartFile configFile = new SmartFile(configFilePath);
		String modifiedDateTxt = DateTime.getString(configFile.lastModified(), "yyyy-MM-dd HH:mm:ss");
		Logger.sys.println(
				"<f:CoreApplication> fenleVex config : " + configFilePath + " " + modifiedDateTxt + " size:" + configFile.length());
		String workTmpDir = Configuration.getInstance().getWorkDirPath() + "/_work";
		File workTmpDirFile = new File(workTmpDir);
		if (workTmpDirFile.exists()) {
			SmartFile sf = new SmartFile(workTmpDir + "/config_backup");
			sf.mkdirs();
			SmartFile backupConfigFile = new SmartFile(
					workTmpDir + "/config_backup/config.xml." + DateTime.getString(configFile.lastModified(), "yyyyMMddHHmmss"));
			if (!backupConfigFile.exists()) {
				configFile.copy(backupConfigFile);
				Logger.info.println("<f:CoreApplication> fenleVex config backup : " + backupConfigFile.getAbsolutePath());
			} else {
				Logger.info.println("<f:CoreApplication> fenleVex config backup[skip] : " + backupConfigFile.getAbsolutePath());
			}
		}

		Logger.debug.println("<f:CoreApplication> starting ...........................................  ");
		System.out.println();

		// Computed here but consumed by initBeanManager, which is why startup() calls initConfig()
		// first.
		beanConfigPaths = getBeanConfigPaths(configuration, configPath);
	}

	/**
	 * initialize beans and ServiceApplication.
	 *
	 * @throws XPathExpressionException
	 *             config-node find error
	 * @throws IOException
	 *             configuration-file read error
	 * @throws SAXException
	 */
	private void initBeanManager() throws XPathExpressionException, IOException, SAXException {

		// Only an exact match on the SpringBeanFactory class name selects it; any other value,
		// including an unknown class name, gets DefaultBeanFactory.
		String factoryClassName = Configuration.lookup("/beans").getString("factoryClass", DefaultBeanFactory.class.getName());
		if (SpringBeanFactory.class.getName().equals(factoryClassName)) {
			Logger.info.println("<f:CoreApplication> setup beanFactory:" + factoryClassName);
			beanFactory = new SpringBeanFactory(beanConfigPaths);
		} else {
			Logger.info.println("<f:CoreApplication> setup beanFactory:" + DefaultBeanFactory.class.getName());
			beanFactory = new DefaultBeanFactory(beanConfigPaths);
		}
		try {
			// Probes for JTA. Any exception, including a missing /j2ee node, a naming failure or a
			// failed cast, leaves j2eeInitialContext null, and getTransactionManager then returns
			// JdbcTransactionManager.
			Config conf = Configuration.lookup("/j2ee");
			String initialContext = conf.getString("initialContext");
			String providerURL = conf.getString("providerURL");
			Properties ctxProps = new Properties();
			ctxProps.put(Context.INITIAL_CONTEXT_FACTORY, initialContext);
			ctxProps.put(Context.PROVIDER_URL, providerURL);

			InitialContext ctx = new InitialContext(ctxProps);
			UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
			// The context is kept only when a UserTransaction was found, and shutdown() closes
			// only a kept context.
			if (ut != null) {
				this.j2eeInitialContext = ctx;
				Logger.sys.println("<f:CoreApplication> support JTA : true");
			}
		} catch (Exception e) {
			this.j2eeInitialContext = null;
			Logger.info.println("<f:CoreApplication> support JTA:false -> Using Basic JdbcTransaction.");
		}

		try {
			// Both managers are optional beans; any failure, not just a missing bean, falls back
			// to the built-in implementation.
			eventManager = (FrameworkEventManager) beanFactory.getBean("fenlevex.eventManager");
		} catch (Exception e) {
			eventManager = new FrameworkEventManagerImpl();
		}

		try {
			webSecurityManager = (WebSecurityManager) beanFactory.getBean("fenlevex.webSecurityManager");
		} catch (Exception e) {
			webSecurityManager = new DummySecurityManager();
		}
		Logger.info.println("<f:CoreApplication> initBeanManager - COMPLETE");
	}

	/**
	 * @return path of beans.xml
	 * @throws IOException
	 *             configuration-file read error
	 */
	private String[] getBeanConfigPaths(Configuration conf, String baseConfigPath) throws IOException {
		// Starts from the comma-separated /beans/configLocation text and appends every
		// _resource/bean-info.xml found one level below docRoot/WEB-APP and below docRoot itself.
		// The directories where one is found are collected into the list already stored under
		// WEBAPP_HOME_DIRS.
		StringBuffer path = new StringBuffer(Configuration.lookup("/beans/configLocation").getText());
		// add location from web application define xml.
		String docRoot = getAttributeText(WEB_DOCUMENT_ROOT);
		if (StringUtil.hasLength(docRoot)) {
			List<String> webappHomeDirs = new ArrayList<String>();
			setAttribute(WEBAPP_HOME_DIRS, webappHomeDirs);
			String webAppPath = docRoot + "/WEB-APP";
			File webAppDir = new File(webAppPath);
			if (webAppDir.exists()) {
				File[] files = webAppDir.listFiles();
				for (File webappPath : files) {
					String beanPath = webappPath.getAbsolutePath() + "/_resource/bean-info.xml";
					File beanInfoFile = new File(beanPath);
					if (beanInfoFile.exists()) {
						path.append(",").append(beanPath);
						webappHomeDirs.add(webappPath.getAbsolutePath());
					}
				}
			}

			webAppPath = docRoot;
			webAppDir = new File(webAppPath);
			if (webAppDir.exists()) {
				File[] files = webAppDir.listFiles();
				for (File webappPath : files) {
					String beanPath = webappPath.getAbsolutePath() + "/_resource/bean-info.xml";
					File beanInfoFile = new File(beanPath);
					if (beanInfoFile.exists()) {
						path.append(",").append(beanPath);
						webappHomeDirs.add(webappPath.getAbsolutePath());
					}
				}
			}
		}

		String[] paths = StringUtil.split(path.toString(), ",");
		File f = new File(baseConfigPath);
		f = f.getParentFile();
		List<String> configPathList = new ArrayList<String>();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < paths.length; i++) {
			String file = paths[i].trim();
			if (file == null || file.length() == 0) {
				continue;
			}
			int sp = file.indexOf('*');
			int ep = file.lastIndexOf('/');
			if (sp > 0) {
				String typeName = file.substring(sp + 1);
				file = file.substring(0, ep);
				if (file.indexOf(".") == 0) {
					file = f.getAbsolutePath() + "/" + file;
				}
				File dir = new File(file);
				if (!dir.exists()) {
					Logger.warn.println("<f:CoreApplication> bean config path [NOT FOUND] " + file);
				} else {
					File[] childFiles = dir.listFiles();
					for (File child : childFiles) {
						String fn = child.getName();
						int typeIndex = fn.indexOf(typeName);
						int typeEnd = typeIndex + typeName.length();
						// The suffix test uses the first occurrence of typeName, so a name
						// containing the suffix twice fails the end-of-name check.
						if (fn.indexOf(typeName) > 0 && typeEnd == fn.length()) {
							// skip check
							if (fn.indexOf("skip") < 0) {
								configPathList.add(child.getAbsolutePath());
								buf.append("\t").append(child.getCanonicalPath())
										.append(System.getProperty("line.separator"));
							}
						}
					}
				}
			} else {
				if (file.indexOf(".") == 0) {
					file = f.getAbsolutePath() + "/" + file;
				}
				// Plain entries are added without checking that the file exists.
				configPathList.add(file);
				buf.append("\t").append(file).append(System.getProperty("line.separator"));
			}
		}
		return configPathList.toArray(new String[configPathList.size()]);
	}

	/**
	 * @return singleton instance (throws IllegalArgumentException if it has not been initialized).
	 */
	public static CoreApplication getInstance() {
		// Only getInstance(String) creates the instance, and shutdown() clears it, so this throws
		// before the first creation and after any shutdown.
		if (instance == null) {
			// cannot use default, so throw exception.
			throw new IllegalArgumentException("CoreApplication is not initialized");
		}
		return instance;
	}

	/**
	 * @param configFilePath
	 *            path of configration file, default is "config.xml"
	 * @return singleton instance. if has not been initialized, uses config.xml.
	 */
	public static synchronized CoreApplication getInstance(String configFilePath) {
		// The first successful call fixes the config path; later paths are ignored while an
		// instance exists. If construction fails, the message is logged as a warning and null is
		// returned.
		try {
			if (instance == null) {
				instance = new CoreApplication(configFilePath);
			}
		} catch (Exception e) {
			Logger.warn.println(e.getMessage());
		}
		return instance;
	}

	/**
	 * Return the bean instance that uniquely identified by its name.
	 * 
	 * @param objectId  name of the bean to retrieve
	 * @return component instance
	 */
	public Object getBean(String objectId) {
		// beanFactory is null until startup() has reached initBeanManager.
		return beanFactory.getBean(objectId);
	}

	/**
	 * @return This method return a reference to a collection of Strings.
	 */
	public String[] getBeanDefinitionNames() {
		return beanFactory.getBeanDefinitionNames();
	}

	/**
	 * @return This method return beanFactory
	 */
	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	/**
	 * @return is windows
	 */
	public static boolean isWindowsOs() {
		if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * @return frameworklibrary
	 */
	public static String getFrameworkLibraryPath() {
		return getJarPath("fenlevex.Configuration");
	}

	/**
	 * @return path of the jar or directory that contains the given class
	 */
	public static String getJarPath(String className) {
		// Turns the class name into a resource path and trims the URL path down to the jar or
		// classes directory. For example, "file:/opt/lib/core.jar!/fenlevex/Configuration.class"
		// loses "file:" (keeping the slash) and everything from '!', giving /opt/lib/core.jar. On
		// Windows the leading slash of "/C:/lib/core.jar" is dropped as well. For a classes
		// directory, "/opt/classes/fenlevex/Configuration.class" is cut before the class path,
		// giving /opt/classes.
		String baseClassName = StringUtil.replaceStr(className, ".", "/") + ".class";
		URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(baseClassName);
		if (resourceUrl == null) {
			return null;
		}
		String jarPath = resourceUrl.getPath();
		int p = jarPath.indexOf("file:/");
		if (p >= 0) {
			jarPath = jarPath.substring(p + 5);
		}
		p = jarPath.indexOf('!');
		if (p >= 0) {
			jarPath = jarPath.substring(0, p);
		}
		int precutIdx = 0;
		try {
			if (CoreApplication.isWindowsOs()) {
				precutIdx = 1;
			}
		} catch (Exception ee) {
		}
		jarPath = jarPath.substring(precutIdx);
		int sp = jarPath.indexOf(baseClassName);
		if (sp > 0) {
			jarPath = jarPath.substring(0, sp - 1);
		}
		return jarPath;
	}

	/**
	 * @return Configuration.major version value
	 */
	public String getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @return Configuration.minor version value
	 */
	public String getMinorVersion() {
		return minorVersion;
	}

	/**
	 * @return fenleVex Version
	 */
	public String getVersionInfo() {
		// For example, majorVersion "5.0" and minorVersion "0" give "5.0.0".
		return majorVersion + "." + minorVersion;
	}

	/**
	 * @return Connection factory
	 */
	public ConnectionFactory getConnectionFactory() {
		return connectFactory;
	}

	/**
	 * @return Default selector pool
	 */
	public SelectorPool getDefaultSelectorPool() {
		return selectorPool;
	}

	/**
	 * @return Return Service Manager
	 */
	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * servic start
	 *
	 * @throws Exception
	 */
	private void startService() throws Exception {

		try {
			// Only BeanNotFoundException is tolerated; any other failure creating these beans
			// propagates out of startup().
			connectFactory = (ConnectionFactory) getBean("corelogic.connectionFactory");
		} catch (BeanNotFoundException bnfe) {
			Logger.warn.println("<f:CoreApplication> ConnectionFactory does not support");
		}

		try {
			// The service manager is given this instance, so services can reach the attributes and
			// beans already set up; without the bean, serviceManager stays null.
			serviceManager = (ServiceManager) beanFactory.getBean("fenlevex.serviceManager");
			serviceManager.startService(this);
			Logger.sys.println("<f:CoreApplication> startService - COMPLETE");

		} catch (BeanNotFoundException bnfe) {
			Logger.warn.println("<f:CoreApplication> ServiceManager does not support");
		}
	}

	/**
	 * sysLog if has not been initialized, out `system_out`
	 * 
	 * @param msg
	 */
	private static void systemLog(String msg) {
		// Used on shutdown paths, which may run when the logger was never started.
		if (Logger.sys == null) {
			System.out.println(msg);
		} else {
			Logger.sys.println(msg);
		}
	}

	/**
	 * application shutdown. 1.raise stopping event 2.stop services 3.close bean factory and selector pool 4.close logger and configuration
	 */
	public void shutdown() {

		// Runs after a successful start or a failed one; only an instance that never reached
		// startup() is skipped.
		if (!isStartup && !isStartError) {
			systemLog("<f:CoreApplication> fenlevex already shutdown");
			return;
		}
		isStartup = false;
		
		systemLog("fenleVex[Framework] stopping.");
		try {
			if (eventManager != null) {
				// Listeners hear cf:serverStopping before any service is stopped or the bean
				// factory is closed.
				eventManager.raiseEvent("cf:serverStopping", null);
			}

			// A RuntimeException from stopService is swallowed silently and a checked one is only
			// logged; either way the beans, pool, logger and configuration still get closed.
			try {
				if (serviceManager != null) {
					serviceManager.stopService(this);
				}
			} catch (RuntimeException re) {
				// ignored
			} catch (Exception e) {
				systemLog("<f:CoreApplication> " + e.getMessage());
			}
			if (beanFactory != null) {
				beanFactory.close();
			}
			if (selectorPool != null) {
				selectorPool.stopWaitingJob(10 * 1000);
			}
			LoggerFactory.close();
			Configuration.close();
			// After this, getAttribute on this object returns null for every key.
			attributes.clear();

			// ExecutorService shutdown
			if (executorService != null) {
				// shutdownNow attempts to interrupt running tasks and discards queued ones instead
				// of waiting for them.
				executorService.shutdownNow();
			}
			
			if (j2eeInitialContext != null) {
				try {
					j2eeInitialContext.close();
				} catch (NamingException ne) {
					ne.printStackTrace();
				}
				systemLog("<f:CoreApplication> j2eeInitialContext close.");
			}
		} finally {
			// Clearing the singleton lets a later getInstance(String) build a fresh instance, and
			// the streams saved by startup() are put back even if cleanup failed.
			instance = null;
			System.setOut(initSystemOut);
			System.setErr(initSystemErr);
			systemLog("fenleVex [CoreApplication] shutdown.");
		}
	}

	/**
	 * @return Transaction manager. NOT JTA is JdbcTransactionManager.
	 */
	public TransactionManager getTransactionManager() {
		// A new manager is built on each call. JTA is used when the JTA probe kept a context; a
		// NamingException from it falls back to JDBC.
		if (j2eeInitialContext != null) {
			try {
				return new JtaTransactionManager(j2eeInitialContext);
			} catch (NamingException ne) {
				Logger.warn.println("<f:CoreApplication> " + ne.getMessage());
			}
		}
		return new JdbcTransactionManager();
	}

	/**
	 * Guards only WEB_DOCUMENT_ROOT and WEB_CONTEXT_NAME; set by lockingAttributeValue and cleared
	 * again at the start of startup().
	 */
	private boolean attributeLock = false;
	/**
	 * lockedAttributeValue
	 */
	public void lockingAttributeValue() {
		this.attributeLock = true;
	}

	/**
	 * set attribute of coreFramework
	 *
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public void setAttribute(String key, Object value) {
		// With the lock set, only the two web keys are rejected; every other key can still be
		// overwritten.
		if (attributeLock) {
			if (WEB_DOCUMENT_ROOT.equals(key)
					|| WEB_CONTEXT_NAME.equals(key)) {
				throw new IllegalArgumentException("cannot change attribute value : " + key);
			}
		}
		attributes.put(key, value);
	}

	/**
	 * getting attribute of coreFramework
	 *
	 * @param key
	 *            key
	 * @return getting attribute of framework
	 */
	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * getting attribute of coreFramework.
	 *
	 * @param key
	 *            key
	 * @return getting attribute of framework
	 */
	public String getAttributeText(String key) {
		// Any stored object is rendered with toString, so non-string values such as the
		// WEBAPP_HOME_DIRS list come back as their text form.
		Object val = attributes.get(key);
		if (val == null) {
			return null;
		}
		return val.toString();
	}

	/**
	 * getting attribute of coreFramework.
	 *
	 * @param key
	 *            key
	 * @return getting attribute of framework
	 */
	public int getAttributeNumber(String key, int defaultValue) {
		try {
			// parseInt does not trim and rejects null, so a missing key, " 12" or "1.5" all return
			// defaultValue.
			return Integer.parseInt(getAttributeText(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * @return java.util.Set.toArray(java.lang.Object[])
	 */
	public String[] getAttributeKeyArray() {
		// The array is a snapshot; later setAttribute calls do not change it.
		Set<String> s = attributes.keySet();
		return s.toArray(new String[s.size()]);
	}

	/**
	 * @return coreFrameworkEventManager
	 */
	public FrameworkEventManager getFrameworkEventManager() {
		return eventManager;
	}

	/**
	 * @return webSecurityManager
	 */
	public WebSecurityManager getWebSecurityManager() {
		return webSecurityManager;
	}

	/**
	 * @return ExecutorService
	 */
	public ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * application's startup (call get singleton instance and startup).
	 *
	 * @param args
	 *            argument
	 * @throws IOException
	 *             main config file error
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		// Passing null resolves the config from system properties or user.dir, as
		// getSystemPropertyConfig(true) does.
		CoreApplication app = CoreApplication.getInstance(null);
		app.startup();

		// Relies on startup() having created a service manager.
		Service[] svcs = app.getServiceManager().getServiceArray();
		StringBuffer bf = new StringBuffer();
		for (Service svc : svcs) {
			String className = svc.getClass().getName();
			String svcName = svc.getName();
			bf.append(System.getProperty("line.separator"))
					.append(" [" + svc.getStatusText() + "]\tclass=\"" + className + "\"  name=\"" + svcName + "\"");
		}
		Logger.sys.println("fenleVex Service status" + bf);
		// Only the "console" argument enters the command loop; without it main returns after
		// printing the service status.
		if ("console".equals(StringUtil.getArrayValue(args, 0))) {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			boolean isFirst = true;
			while (app.isRunning()) {
				// Checking available() first lets the loop recheck isRunning every 100 ms instead
				// of blocking in readLine while no input is waiting.
				if (System.in.available() > 0) {
					if (isFirst) {
						Logger.info.println(LOG_LINE);
						Logger.info.println("    fenleVex Command Consol");
						Logger.info.println(LOG_LINE);
						Logger.info.print(">");
						isFirst = false;
					}
					String cmd = br.readLine();
					// Recognises help, version, config and exit; any other input only prints a new
					// prompt.
					if ("help".equals(cmd)) {
						Logger.info.println("command: version ");
						Logger.info.println("command: help ");
					} else if ("version".equals(cmd)) {
						Logger.info.println("fenleVex " + app.getVersionInfo());
					} else if ("config".equals(cmd)) {
						Logger.info.println("FENLEVEX_CONFIG_HOME:" + Configuration.getInstance().getConfigDirPath());
						Logger.info.println("FENLEVEX_CONFIG:" + Configuration.getInstance().getConfigFilePath());
					} else if ("exit".equals(cmd)) {
						// Leaving the loop, whether by exit or because isRunning turned false,
						// always ends in shutdown().
						break;
					}
					Logger.info.print(">");
				} else {
					Thread.sleep(100);
				}
			}
			app.shutdown();
			return;
		}
	}

	/**
	 * @return CollectEventManager
	 */
	public FrameworkEventManager getStartupLogCollectEventManager() {
		// Non-null only while startup() is running; afterwards the collected messages move to
		// startLogCollectEventMgr.
		return startingLogCollectEventMgr;
	}
	
	/**
	 * @return List
	 */
	public List<String> getStartLogStringArray() {
		// startLogCollectEventMgr is null until some startup() call has reached its finally block;
		// the returned list is the live buffer, not a copy.
		return startLogCollectEventMgr.toStringArray();
	}	
	
	/**
	 * Event manager that keeps the messages raised during startup: each raiseEvent appends the
	 * "cf.df" entry of the event source and drops the event name. The listener methods do nothing.
	 */
	private final class StartLogCollectEventManager implements FrameworkEventManager {
		private List<String> logBuf = new ArrayList<String>();
 
		public void setEventListenerMap(Map<String, FrameworkEventListener> eventListenerMap) {
			
		}
		public void registFrameworkEventListener(FrameworkEventListener eventListener) {
		
		}
		public void unregistFrameworkEventListener(FrameworkEventListener eventListener) {
		
		}
		public void raiseEvent(String eventName, EventObject eventSource) {
			String msg = (String) eventSource.get("cf.df");
			logBuf.add(msg);
		}
		public boolean existEventListener(String scope) {
			// Reports a listener for every scope, so checks for listeners always pass while this
			// manager is in use.
			return true;
		}

		public List<String> toStringArray() {
			// Returns the internal buffer itself, so callers see and can change the stored
			// messages.
			return logBuf;

		}
		
	}
}
