/*
 * Passes a DataSet from a producing thread to a consumer: the producer raises the start flag, a
 * consumer calling getResultDataSet waits up to 30 seconds, and setResultDataSet stores the
 * result, clears the flag and wakes any waiters.
 */
package fenlevex.data.schema;

import fenlevex.data.DataSet;

import java.util.concurrent.atomic.AtomicBoolean;

public class DataSetBroker
{
	private DataSet result = null ;
	
	private AtomicBoolean isProcessingDataStart = new AtomicBoolean(false);
	
	public void setDataProcessStartFlag()
	{
		isProcessingDataStart.set(true);
	}
	
	public synchronized void setResultDataSet(DataSet ds)
	{		
		result = ds ;
		isProcessingDataStart.set(false);
		notifyAll();
	}
	
	
	public synchronized DataSet getResultDataSet()
	{
		// With the flag down, null comes back at once, even when a result was stored before this
		// call.
		if (isProcessingDataStart.get())
		{
			try
			{
				this.wait(30000);
			} 
			catch (InterruptedException ie)
			{
				return null;
			}
			
			return result ;
		}
		else
		{
			return null;
		}
	}
	
}
