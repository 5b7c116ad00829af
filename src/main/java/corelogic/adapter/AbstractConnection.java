/*
 * Base for connections that keeps a wrapped base connection and leaves transactions, closing and
 * interaction creation to subclasses. The base connection is reached only through its getter and
 * setter.
 */
package corelogic.adapter;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

/**
 * 封装默认Connection的行为：对于单纯的Local连接,事务只局限于本地资源
 * 对于Remote或者分布式事务,则交与具体的实现去完成，但是最终在实现本接口，对本地资源产生影响。
 * 
 */
public abstract class AbstractConnection implements Connection{
    //实际的连接对象
    private Connection baseConn;
   
    abstract public void beginTransaction()throws ResourceException;
    abstract public void rollbackTransaction()throws ResourceException;
    abstract public void commitTransaction()throws ResourceException;
    abstract public void close()throws ResourceException;
    abstract public Interaction createInteraction() throws ResourceException;

    
   public Connection getBaseConnection(){
	   return baseConn;
   }
   
   /**
    * Stores the value as given, without checks; getBaseConnection returns null until this has been
    * called.
    */
   public void setBaseConnection(Connection baseConn){
	   this.baseConn = baseConn;
   }
}
