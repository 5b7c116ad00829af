/*
 * Hands out connections, either with default settings or shaped by a given ConnectionSpec.
 */
package fenlevex.data.cci;

import fenlevex.data.ResourceException;

public interface ConnectionFactory
{
	public Connection getConnection() throws ResourceException ;
	
	public Connection getConnection(ConnectionSpec spec) throws ResourceException ;

}
