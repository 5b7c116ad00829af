/*
 * Serves one request by creating the schema's processor, which must be a DbmsProcessor. It takes a
 * fresh JDBC connection from the owning ConnectionImpl, gives it to the processor, runs it, and
 * always closes the connection afterwards. Failures other than ResourceException are wrapped with
 * the transaction code in front.
 */
package corelogic.adapter.dbms;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;
import fenlevex.log.Logger;

import corelogic.adapter.AbstractInteraction;

import java.sql.SQLException;

public class InteractionImpl extends AbstractInteraction implements Interaction
{
	private ConnectionImpl conn;

	InteractionImpl(ConnectionImpl conn)
	{
		this.conn = conn;
	}

	/**
	 * 요청마다 JDBC Connection 을 얻어 처리기를 실행하고 닫는다.
	 * 트랜잭션 중이면 닫기는 트랜잭션이 끝날 때로 미뤄진다(JdbcConnection.close).
	 */
	protected void execute(String trcode, DataSet input, DataSet output, IOSchema schema) throws ResourceException
	{
		DbmsProcessor prss = (DbmsProcessor)schema.createProcessor();
		java.sql.Connection jdbcConn = null;
		try
		{
			jdbcConn = conn.getJdbcConnection();
			prss.setConnection(jdbcConn);
			prss.execute(input, output);
		}
		catch(ResourceException re)
		{
			// A ResourceException is rethrown as it is, so it is not wrapped a second time.
			throw re;
		}
		catch(Exception e)
		{
			// For example, trcode "T100" and message "timeout" give "T100 timeout", with the cause
			// kept.
			throw new ResourceException(trcode + " " + e.getMessage(), e);
		}
		finally
		{
			if(jdbcConn != null)
			{
				try
				{
					// A failed close is only logged, so it never replaces the result or the
					// exception from the try block.
					jdbcConn.close();
				}
				catch(SQLException sqle)
				{
					Logger.warn.println("<f:InteractionImpl> close failed. " + trcode, sqle);
				}
			}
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
