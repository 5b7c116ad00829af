/*
 * Static shortcut that gets a connection from the factory held by the CoreApplication singleton;
 * the private constructor keeps the class from being instantiated.
 */
package fenlevex.data.cci;

import fenlevex.CoreApplication;
import fenlevex.data.ResourceException;

public class DefaultConnectionFactory
{
	private DefaultConnectionFactory()
	{
		
	}
	
	public static Connection getConnection() throws ResourceException
	{
		return CoreApplication.getInstance().getConnectionFactory().getConnection();	
	}	
}
