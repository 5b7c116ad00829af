package corelogic.adapter.dbms;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

/**
 * dbms 어댑터: processor-info type="dbms" datasource="풀 이름" 인 BLD 의 &lt;sql&gt; 쿼리를 실행한다.
 */
public class ResourceAdapterImpl extends AbstractResourceAdapter
	implements ResourceAdapter
{
	public ResourceAdapterImpl()
	{
		name = "dbms";
	}

	public void start()
	{
		Logger.info.println("<l:adapter> Dbms adapter start");
	}

	public void stop()
	{
		Logger.info.println("<l:adapter> Dbms adapter stop");
	}
}
