package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 인터페이스를 구현하고 service name 이 transform.xxx 로 시작되게 해 놓으면
 * Transformer 팩토리에서 getTransformer 로 가져갈 수 있다.
 *
 */
public interface HttpRequestTransformer {
    /**
     * request 를 DataSet 으로 변환한다.
     * @param bldName 비지니스 로직 매니저 이름
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @return DataSet
     * @throws IOException IO 에러
     * @throws TransformerException transform 에러
     */
    public DataSet transform(String bldName, HttpServletRequest req, HttpServletResponse resp) throws IOException, TransformerException;
}
