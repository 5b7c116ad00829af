package corelogic.spi.adapter;

import fenlevex.data.cci.ConnectionFactory;

import corelogic.spi.management.AdapterManagementService;

/**
 * <pre>
 * 클래스 명  : AbstractResourceAdapter
 * Description : ResourceAdapter 의  Default Impl 구현체
 *
 * </pre>
 */
public abstract class AbstractResourceAdapter implements ResourceAdapter {

	protected String name;
	protected String processorClassName;
	protected String connectionFactoryClassName;
	protected String processorFactoryClassName;
	protected ConnectionFactory connectionFactory;
	protected ProcessorFactory processorFactory;
	
	public AbstractResourceAdapter() {

	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	public abstract void start();

	public abstract void stop();

	@Override
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
	
	@Override
	public ProcessorFactory getProcessorFactory() {
		return processorFactory;
	}

	/**
	 * <pre>
	 * 설명     :  resource adapter 의 프로세서 클래스 명에 대한 definition 정보값 할당처리
	 * </pre>
	 * @param processorClassName
	 */
	public void setProcessorClassName(String processorClassName) {
		this.processorClassName = processorClassName;
	}

	/**
	 * <pre>
	 * 설명     : adapter 에 지정될 connectionFactory 구체 클래스명을 지정하고, 해당 클래스의 인스턴스를 생성하여 할당한다.
	 * </pre>
	 * @param connectionFactoryClassName
	 */
	public void setConnectionFactoryClassName(String connectionFactoryClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
	
		this.connectionFactoryClassName = connectionFactoryClassName;
		this.connectionFactory = 
				(ConnectionFactory)Class.forName(connectionFactoryClassName).newInstance();
	}	
	
	/**
	 * <pre>
	 * 설명     : 언급된 ProcessorFactory 클래스명에 대응하는 ProcessorFactory 를 생성하여
	 *           현재의 adapter 에 할당한다.
	 * </pre>
	 * @param processorFactoryClassName String
	 */
	public void setProcessorFactoryClassName(String processorFactoryClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		
		this.processorFactoryClassName = processorFactoryClassName;
		this.processorFactory = 
			(ProcessorFactory)Class.forName(processorFactoryClassName).newInstance();
	}	

	/**
	 * <pre>
	 * 설명     :  connectionFactory 를 직접 할당한다.
	 * </pre>
	 * @param connectionFactory ConnectionFactory
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	/**
	 * <pre>
	 * 설명     :  프로세서 클래스명을 반환한다.
	 * </pre>
	 * @return String
	 */
	public String getProcessorClassName() {
		return this.processorClassName;
	}
	
	/**
	 * <pre>
	 * 설명      : 관리 서비스에 현재 adapter 를 등록한다.
	 * </pre>
	 * @param svc AdapterManagementService
	 */
	public void setManagementService(AdapterManagementService svc) {
		svc.regist(this);
	}		
}
