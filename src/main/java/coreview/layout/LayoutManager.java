/*
 * Keeps one shared set of layouts and device definitions loaded from a LayoutDao, and answers
 * lookups by layout name, template and request. The first getInstance call creates the instance
 * and forces a load; later calls reload only when asked. reload fills fresh collections and swaps
 * them in afterward, so a failed load leaves the previous data in place. The DAO is resolved
 * lazily from the application bean coreview.layoutDao, falling back to XmlFileDao.
 */
package coreview.layout;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import coreview.layout.dao.LayoutDao;
import coreview.layout.dao.XmlFileDao;
import coreview.layout.entity.Layout;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 레이아웃 프로파일의 레이아웃과 디바이스를 관리한다.
 */
public class LayoutManager
{
	private static final String LOG_ID = "<v:LayoutManager> ";

	private static LayoutManager instance;

	private LayoutDao layoutDao;
	private Map<String, Layout> layoutStore = CollectionFactory.getDefaultMap();
	private List<Map<String, String>> deviceList = CollectionFactory.getDefaultList();

	public static LayoutManager getInstance()
	{
		return getInstance(false);
	}

	public static synchronized LayoutManager getInstance(boolean isReload)
	{
		if (instance == null)
		{
			instance = new LayoutManager();
			isReload = true;
		}

		if (isReload)
		{
			try
			{
				instance.reload();
			}
			catch (Exception e)
			{
				// A load failure is only logged, so getInstance still returns the instance, with
				// empty layouts after a failed first load.
				Logger.err.println(LOG_ID + "layout load fail. " + instance.getLayoutDao().getSourceInfo(), e);
			}
		}
		return instance;
	}

	public static void clear()
	{
		instance = null;
	}

	/**
	 * 빈 coreview.layoutDao, 없으면 XmlFileDao
	 */
	public LayoutDao getLayoutDao()
	{
		if (layoutDao == null)
		{
			try
			{
				layoutDao = (LayoutDao) CoreApplication.getInstance().getBean("coreview.layoutDao");
			}
			catch (Exception e)
			{
				// Any failure while looking up the bean, not just its absence, selects the XML
				// file DAO.
				layoutDao = new XmlFileDao();
			}
		}
		return layoutDao;
	}

	public void reload() throws Exception
	{
		Map<String, Layout> store = CollectionFactory.getDefaultMap();
		List<Map<String, String>> devices = CollectionFactory.getDefaultList();
		getLayoutDao().load(store, devices);

		layoutStore = store;
		deviceList = devices;
		Logger.info.println(LOG_ID + "load layout:" + store.keySet() + " device:" + devices.size() + " from " + layoutDao.getSourceInfo());
	}

	public Layout getLayout(String name)
	{
		return layoutStore.get(name);
	}

	/**
	 * 레이아웃 프로파일의 (디바이스별 포함) 템플릿인지.
	 */
	public boolean isTemplate(String template)
	{
		for (Layout layout : layoutStore.values())
		{
			if (layout.hasTemplate(template)) return true;
		}
		return false;
	}

	public Layout getDefaultLayout()
	{
		return getLayout(getLayoutDao().getDefaultLayoutName());
	}

	/**
	 * 디바이스 정의 순서대로 domain 이 요청 서버명과 같거나 reg-exp 가 User-Agent 에 나타나는 첫 디바이스.
	 * 없으면 기본 디바이스명(그것도 없으면 *).
	 */
	public String getDeviceName(HttpServletRequest req)
	{
		String userAgent = req.getHeader("User-Agent");
		for (Map<String, String> device : deviceList)
		{
			String domain = device.get("domain");
			String regExp = device.get("reg-exp");
			if (domain != null && domain.equals(req.getServerName())) return device.get("name");
			// Within each device the domain is checked before reg-exp, and the pattern is compiled
			// on every call; the first device matching either test wins.
			if (regExp != null && userAgent != null && Pattern.compile(regExp).matcher(userAgent).find()) return device.get("name");
		}

		String defaultDevice = getLayoutDao().getDefaultDeviceName();
		if (StringUtil.hasLength(defaultDevice)) return defaultDevice;
		return Layout.DEVICE_DEFAULT;
	}
}
