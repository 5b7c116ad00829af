package corelogic.transform.schema;

import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.TransformerException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * 스키마 정보를 다양한 형태 및 용도의 텍스트 포맷으로 변환하는 역할을 담당한다.<br/>
 * 현재는 XML,WSDL,JSON 포맷으로의 스키마 생성이 가능하다.<br/>
 */
public interface SchemaTransformer {
    public static String HTTP_REQUEST = "HTTP_REQUEST";
    public static String HTTP_RESPONSE = "HTTP_RESPONSE";

    /**
     * 요청된 포맷의 스키마를 작성한다.
     * 
     * @param source
     *            BusinessLogicContext 객체
     * @param writer
     *            스키마를 반환할 writer 객체
     * @param attributeMap
     *            변환 옵션
     */
    public int transform(BusinessLogicContext source, Writer writer,
            Map attributeMap) throws IOException, TransformerException;

    public String getContentType();

}
