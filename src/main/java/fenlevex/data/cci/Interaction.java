/*
 * Runs named operations over a connection with an input DataSet, either returning a result DataSet
 * or filling an output DataSet the caller supplies.
 */
package fenlevex.data.cci;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

public interface Interaction
{
	public Connection getConnection();
		
	public DataSet execute(String operationId, DataSet input) throws ResourceException;
	
	public void execute(String operationId, DataSet input, DataSet output) throws ResourceException;
	
	public void close() throws ResourceException;
}
