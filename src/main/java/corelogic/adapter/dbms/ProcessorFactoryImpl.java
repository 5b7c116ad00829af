/*
 * Returns the script-compiled processor when one was given, and otherwise a new DbmsProcessor on
 * each call.
 */
package corelogic.adapter.dbms;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

public class ProcessorFactoryImpl extends AbstractProcessorFactory
{
	protected Processor getProcessor(IOSchemaContext ctx, Processor process)
			throws Exception
	{
		if(process != null) return process;
		return new DbmsProcessor();
	}
}
