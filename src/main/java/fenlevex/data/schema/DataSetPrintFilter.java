/*
 * Decides, for each schema, row and field, whether a value passes when a DataSet is printed.
 */
package fenlevex.data.schema;

import fenlevex.data.DataSet;

public interface DataSetPrintFilter
{
	public boolean pass(String schemaId, DataSet dsRow, Field f);
}
