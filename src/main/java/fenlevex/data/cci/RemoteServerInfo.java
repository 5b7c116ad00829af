/*
 * ConnectionSpec built on Properties that starts with just the given URL under SERVER_URL and
 * always reports no transaction support.
 */
package fenlevex.data.cci;

import java.util.Properties;

public class RemoteServerInfo extends Properties implements ConnectionSpec
{
	private static final long serialVersionUID = 4521860443542815256L;

	public RemoteServerInfo(String url)
	{
		super.setProperty(ConnectionSpec.SERVER_URL, url);
	}
	public boolean isTransactionSupport()
	{
		return false;
	}

}
