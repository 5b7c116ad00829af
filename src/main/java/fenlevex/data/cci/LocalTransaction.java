/*
 * Declares begin, rollback and commit calls for a transaction kept local to one connection.
 */
package fenlevex.data.cci;

import fenlevex.data.ResourceException;

public interface LocalTransaction
{
	public void beginTransaction() throws ResourceException;

	public void rollbackTransaction() throws ResourceException;

	public void commitTransaction() throws ResourceException;
}
