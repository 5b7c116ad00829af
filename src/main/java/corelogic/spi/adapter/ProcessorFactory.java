package corelogic.spi.adapter;

import fenlevex.data.schema.Processor;

import corelogic.spi.management.IOSchemaContext;

/**
 * <pre>
 * 클래스 명  : ProcessorFactory
 * Description : 리소스 어댑터에 대한 Processor 를 생성하는 팩토리
 * </pre>
 */
public interface ProcessorFactory {
	
	/**
	 * <pre>
	 * 설명      : 주어진 adapter 와 context 에 대한 Processor 를 반환한다.
	 * </pre>
	 * @param adapter ResourceAdapter
	 * @param context IOSchemaContext
	 * @return Processor
	 */
	public Processor getProcessor(ResourceAdapter adapter, IOSchemaContext context)throws Exception;
	
}
