/*
 * Describes a connection as string properties plus a transaction-support flag, with SERVER_URL as
 * the key for the server address.
 */
package fenlevex.data.cci;

import java.util.Enumeration;

public interface ConnectionSpec
{
	public static final String SERVER_URL = "corelogic.server.url";
	
	public String getProperty(String key);
	
	public boolean isTransactionSupport();
	
	@SuppressWarnings("rawtypes")
	public Enumeration keys();
}
