/*
 * Keeps a singleton cache of BusinessLogicContext keyed by BLD id. initialize must run first: it
 * sets the adapter service, empties the cache, reads the settings and collects the BldLoadListener
 * beans. getBusinessLogicContext returns a cached entry while the file's modification time still
 * matches. Otherwise it passes this factory and the file path to
 * BusinessLogicContext.getBusinessLogicContext, which loads the file and can reach the listeners
 * and the adapter service through this factory.
 */
package corelogic.spi.management;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.beans.BeanFactory;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.IOSchema;
import fenlevex.log.Logger;
import fenlevex.xml.XMLReferer;

import corelogic.spi.BldLoadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLD 파일(${BLD_ROOT_DIRECTORY}/{bldId}.xml)을 로드하여 BusinessLogicContext 로 보관한다.
 * 파일이 바뀌면 다음 요청에서 다시 로드한다.
 */
public class BLContextFactory
{
	private static final String LOG_ID = "<f:BLContextFactory> ";
	private static BLContextFactory instance = new BLContextFactory();

	/**
	 * The map is concurrent so request threads can read it without locking; an unknown id gives
	 * null.
	 */
	private Map<String, BusinessLogicContext> tables = new ConcurrentHashMap<String, BusinessLogicContext>();
	private List<BldLoadListener> loadListeners = new ArrayList<BldLoadListener>();
	private AdapterManagementService adapterService;
	/**
	 * These defaults apply until initialize reads the configuration.
	 */
	private int maxConcurrentRequest = Integer.MAX_VALUE;
	private boolean checkResourceAdapter = true;

	private BLContextFactory()
	{
	}

	public static BLContextFactory getInstance()
	{
		return instance;
	}

	/**
	 * 어댑터 관리 서비스를 설정하고, BldLoadListener 타입의 bean 을 로드 리스너로 등록한다.
	 * 설정: /resource/corelogic/ioSchema@maxConcurrentRequest, @checkResourceAdapter
	 */
	public void initialize(AdapterManagementService svc)
	{
		this.adapterService = svc;
		tables.clear();

		Config conf = Configuration.lookup("/resource/corelogic/ioSchema");
		// Absent settings fall back to Integer.MAX_VALUE and true.
		maxConcurrentRequest = conf.getInt("maxConcurrentRequest", Integer.MAX_VALUE);
		checkResourceAdapter = conf.getBoolean("checkResourceAdapter", true);

		List<BldLoadListener> listeners = new ArrayList<BldLoadListener>();
		BeanFactory beanFactory = CoreApplication.getInstance().getBeanFactory();
		for(String id : beanFactory.getBeanDefinitionNames())
		{
			// Beans whose type cannot be determined come back as null and are skipped.
			Class type = beanFactory.getType(id);
			if(type != null && BldLoadListener.class.isAssignableFrom(type))
			{
				listeners.add((BldLoadListener)beanFactory.getBean(id));
				Logger.info.println(LOG_ID + "load listener : " + id);
			}
		}
		// The listener list is replaced rather than appended to, so a second initialize does not
		// register listeners twice.
		loadListeners = listeners;
	}

	public void close()
	{
		tables.clear();
	}

	/**
	 * BLD 정보를 반환한다. 처음이거나 파일이 바뀐 경우 파일에서 로드한다.
	 */
	public BusinessLogicContext getBusinessLogicContext(String bldId) throws ResourceException
	{
		BusinessLogicContext blctx = tables.get(bldId);

		// For example, a stored time of 1000 against a file time of 2000 forces a reload. A
		// deleted file reports 0 and also forces a load attempt.
		if(blctx != null && blctx.getIOSchemaFile().lastModified() == blctx.getModifyTime())
		{
			return blctx;
		}

		String bldRoot = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
		// For example, id "order/list" maps to <BLD_ROOT_DIRECTORY>/order/list.xml.
		File file = new File(bldRoot, bldId + ".xml");

		// "reload" is logged only when an earlier copy was cached.
		if(blctx != null) Logger.info.println(LOG_ID + "reload " + bldId);

		return BusinessLogicContext.getBusinessLogicContext(this, file.getAbsolutePath(), bldId);
	}

	public IOSchema getIOSchema(String bldId) throws ResourceException
	{
		return getBusinessLogicContext(bldId).getIOSchema();
	}

	public void callBldLoadListenerBeforeLoadMethod(String bldId, XMLReferer xmlDoc, long lastModifyTime) throws ResourceException
	{
		// Listeners run in bean-definition order; an exception from one stops the rest and
		// propagates to the loader.
		for(BldLoadListener listener : loadListeners)
		{
			listener.onBeforeLoad(bldId, xmlDoc, lastModifyTime);
		}
	}

	public Map<String, BusinessLogicContext> getTables()
	{
		return tables;
	}

	public AdapterManagementService getAdapterManagementService()
	{
		return adapterService;
	}

	public int getMaxConcurrentRequest()
	{
		return maxConcurrentRequest;
	}

	public boolean isCheckResourceAdapter()
	{
		return checkResourceAdapter;
	}
}
