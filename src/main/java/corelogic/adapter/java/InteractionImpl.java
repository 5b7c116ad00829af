/*
 * Runs a request by asking the IOSchema for its processor and letting it fill the output from the
 * input. Any failure other than ResourceException is wrapped in one, so callers see a single
 * checked exception type.
 */
package corelogic.adapter.java;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;

import corelogic.adapter.AbstractInteraction;

public class InteractionImpl extends AbstractInteraction implements Interaction 
{
    private ConnectionImpl conn;
    
    InteractionImpl(ConnectionImpl conn)
    {
        this.conn = conn;
    }
    
    protected void execute(String trcode, DataSet input, DataSet output,IOSchema schema) throws ResourceException
    {
        // The cast sits outside the try, so a schema yielding another Processor type throws an
        // unwrapped ClassCastException.
        JavaProcessor prss = (JavaProcessor)schema.createProcessor();
        try
        {
        	prss.execute(input,output);
        }catch(ResourceException re)
        {
        	throw re;
        }catch(Exception e)
        {
            throw new ResourceException(e);
        }
    }
    
    public Connection getConnection()
    {
        return conn;
    }

    public void close() throws ResourceException
    {

    }
}
