/*
 * Declares a connection that creates interactions and closes, can hold a base connection it wraps,
 * and carries begin, rollback and commit calls for local transactions.
 */
package fenlevex.data.cci;

import fenlevex.data.ResourceException;

public interface Connection extends LocalTransaction
{
	public Interaction createInteraction() throws ResourceException ;
	
	public void close() throws ResourceException;
	
	public Connection getBaseConnection();
	
	public void setBaseConnection(Connection connection);

	public void beginTransaction() throws ResourceException;

	public void rollbackTransaction() throws ResourceException;

	public void commitTransaction() throws ResourceException;
}
