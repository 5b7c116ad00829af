/*
 * Connection for the java adapter whose one working operation hands out interactions; each
 * createInteraction call builds a new InteractionImpl bound to this connection.
 */
package corelogic.adapter.java;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

import corelogic.adapter.AbstractConnection;

public class ConnectionImpl extends AbstractConnection implements Connection
{
    ConnectionImpl(){}
    public void beginTransaction() throws ResourceException
    {
    }

    public void rollbackTransaction() throws ResourceException
    {
        
    }

    public void close() throws ResourceException
    {
        
    }

    public void commitTransaction() throws ResourceException
    {
        
    }

    public Interaction createInteraction() throws ResourceException
    {
	    // Each call yields a fresh interaction, and getConnection on it returns this same
	    // instance.
	    return new InteractionImpl(this);
    }
}
