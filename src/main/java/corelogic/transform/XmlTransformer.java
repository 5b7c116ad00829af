package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;

/**
 *
 * XMLTransformer
 *
 */
public interface XmlTransformer extends Transformer {
    /**
     * 요소 중심
     */
    final public static int XML_ELEMENT_CENTRIC = 0;
    /**
     * 속성 중심
     */
    final public static int XML_ATTRIBUTE_CENTRIC = 1;

    /**
     * XML 타입을 입력한다. 생성되는 XML 의 모양을 결정한다.
     *
     * @param xmlType XML 타입(XML_ELEMENT_CENTRIC, XML_ATTRIBUTE_CENTRIC)
     */
    public void setXmlType(int xmlType);

    /**
     * 생성되는 XML 을 가공할 stylesheet URL 을 지정한다.
     *
     * @param stylesheet Stylesheet URL
     */
    public void setStylesheet(URL stylesheet);

    /**
     * 생성되는 XML 의 local name 을 부여한다.
     *
     * @param localName element local name
     */
    public void setLocalName(String localName);

    /**
     * 생성되는 XML 의 네임스페이스를 부여한다.
     *
     * @param namespace 네임스페이스
     */
    public void setNamespace(String namespace);

    /**
     * 주어진 출력스트림에 XML 변환 출력한다.
     *
     * @param rootName root 이름
     * @param dataSet 데이터셋
     * @param outputStream 출력 스트림
     * @return 출력 성공한 데이터셋의 건수
     * @throws IOException IO 에러
     * @throws TransformerException transform 에러
     */
    public int transform(String rootName, DataSet dataSet, OutputStream outputStream)
        throws IOException, TransformerException;

    /**
     * 주어진 writer 에 XML 변환 출력한다.
     *
     * @param rootName root 이름
     * @param dataSet 데이터셋
     * @param writer 출력 스트림
     * @return 출력 성공한 데이터셋의 건수
     * @throws IOException IO 에러
     * @throws TransformerException transform 에러
     */
    public int transform(String rootName, DataSet dataSet, java.io.Writer writer)
        throws IOException, TransformerException;

}
