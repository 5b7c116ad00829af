package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 *
 * Transformer
 *
 */
public interface Transformer {

    /**
     * mode: writer
     */
    public static final int MODE_WRITER = 0;

    /**
     * mode: stream
     */
    public static final int MODE_STREAM = 1;

    /**
     * Transforemr 의 출력 스트림 모드를 반환한다.
     *
     * @return 출력 모드
     */
    public int getMode();

    /**
     * 기본 인코딩을 재설정한다.
     *
     * @param encoding 기본 인코딩
     */
    public void setDefaultEncoding(String encoding);

    /**
     * 주어진 정보로 Transform을 수행한다.
     *
     * @param outputStream 출력 스트림
     * @return 출력 성공한 데이터셋의 건수
     * @param ds source
     * @throws IOException IO 에러
     * @throws TransformerException transform 에러
     */
    public int transform(DataSet ds, OutputStream outputStream)
        throws IOException, TransformerException;

    /**
     * 주어진 정보로 Transform을 수행한다.
     *
     * @param writer 출력 writer
     * @return 출력 성공한 데이터셋의 건수
     * @param ds
     * @throws IOException
     * @throws TransformerException
     */
    public int transform(DataSet ds, Writer writer)
        throws IOException, TransformerException;

    /**
     * 기본 생성 Content type 을 반환한다.
     * @return content type
     */
    public String getContentType();

}
