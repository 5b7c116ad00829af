/*
 * Runs a transaction code by looking up its IOSchema in the shared BLContextFactory and binding
 * that schema to the input and output DataSets. It then passes the call to the subclass hook. The
 * two-argument execute builds the output from the schema and goes through the three-argument
 * execute, so the hook always sees DataSets that already carry the schema.
 */
package corelogic.adapter;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;

import corelogic.spi.management.BLContextFactory;

/**
 * 交易实现
 * 
 */
public abstract class AbstractInteraction implements Interaction{
	    /**
	     * Taken from BLContextFactory.getInstance() once, at construction; every execute call
	     * reads schemas through it.
	     */
	    private BLContextFactory bl_factory; 
	    
	    public AbstractInteraction (){	   
	    	bl_factory = BLContextFactory.getInstance();
	    }

	    /**
	     * Creates an empty output from the schema and fills it in place. The schema is looked up
	     * again inside the three-argument execute.
	     */
	    public DataSet execute(String trcode, DataSet input)throws ResourceException{
		    IOSchema schema = bl_factory.getIOSchema(trcode);
		    
		    DataSet output =  schema.getOutputDataSetInstance();		    
			
			this.execute(trcode,input, output);
			
			return output;
	    }

	    protected BLContextFactory getBLContextFactory(){
	    	return bl_factory;
	    }
	    
		public void execute(String trcode, DataSet input, DataSet output)throws ResourceException{
			//获得trcode对应的交易
			IOSchema schema = bl_factory.getIOSchema(trcode);
			
			// The output is bound with 1 and the input with 0, before the subclass hook runs.
			output.setIOSchema(schema,1);
			input.setIOSchema(schema,0);
			
			execute( trcode,  input,  output,  schema);
		}
		
		protected abstract void execute(String trcode, DataSet input, DataSet output, IOSchema schema)throws ResourceException ;
		
		public abstract Connection getConnection();		
}
