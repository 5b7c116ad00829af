package corelogic.spi.adapter;

import fenlevex.data.cci.ConnectionFactory;

import corelogic.spi.management.AdapterManagementService;

/**
 * <pre>
 * 클래스 명  : ResourceAdapter
 * Description : ResourceAdapter Architecture 구현에 대한 base 인터페이스
 * </pre>
 */
public interface ResourceAdapter {
	
	/**
	 * <pre>
	 * 설명     : 리소스 어댑터에 대한 이름값을 리턴한다. processor 클래스명과는 무관함
	 * </pre>
	 * @return String
	 */
	public String getName();
	
	/**
	 * <pre>
	 * 설명     : 리소스 어댑터를 시작한다.
	 * </pre>
	 */
	public void start();
	
	/**
	 * <pre>
	 * 설명     : 리소스 어댑터를 중지한다.
	 * </pre>
	 */
	public void stop();	
	
	/**
	 * <pre>
	 * 설명     : 리소스 adapter 에 설정된 connection factory 를 리턴한다.
	 * </pre>
	 * @return ConnectionFactory
	 */
	public ConnectionFactory getConnectionFactory();

	/**
	 * <pre>
	 * 설명     : 리소스 addapter 에 설정된 processor factory 를 리턴한다.
	 * </pre>
	 * @return ProcessorFactory
	 */
	public ProcessorFactory getProcessorFactory();	
	
	/**
	 * <pre>
	 * 설명     : 리소스의 형태와 사용기법에 대하 속성값을 지정하는 값으로 프로세서 클래스명을 지정하고, 이를 통해 클래스로딩 처리
	 * </pre>
	 * @return String
	 */
	public String getProcessorClassName();
	
	/**
	 * <pre>
	 * 설명      : 관리 서비스를 지정하여 adapter 를 등록한다.
	 * </pre>
	 * @param svc AdapterManagementService
	 */
	public void setManagementService(AdapterManagementService svc);
}
