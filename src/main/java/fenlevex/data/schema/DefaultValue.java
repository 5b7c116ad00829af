/*
 * Parses a parameter string once, then yields a value for an input DataSet and an index.
 */
package fenlevex.data.schema;

import fenlevex.data.DataSet;

public interface DefaultValue
{
	public void parse(String param) ;
	
	public Object getValue(DataSet dsInput, int i) ;
}
