/*
 * Processor whose executeAll does nothing, leaving the output unchanged.
 */
package corelogic.adapter.java;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;

public class JavaProcessor extends Processor {

    protected void executeAll(DataSet input, DataSet output) throws Exception 
    {
    }

}
