package corelogic.spi;

import fenlevex.data.ResourceException;
import fenlevex.xml.XMLReferer;

import corelogic.spi.management.BusinessLogicContext;

/**
 * <pre>
 * 클래스 명  : BldLoadListener
 * Description : 비즈니스로직 로딩과정에서의 이벤트를 받기 위한 인터페이스
 * </pre>
 */
public interface BldLoadListener {

	public void onBeforeLoad(String bldId, XMLReferer xref, long timestamps) throws ResourceException;

	public void onLoadComplete(BusinessLogicContext context, XMLReferer xref);
}
