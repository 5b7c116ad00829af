package corelogic.transform;

import java.util.Map;

/**
 *
 * TransformerFactory
 *
 */
public abstract class TransformerFactory {

    /**
     * 싱글톤 인스턴스
     */
    private static TransformerFactory instance;
    /**
     * Transformer 테이블
     */
    private Map tables;

    /**
     * 생성자
     */
    protected TransformerFactory(){
    }

    /**
     * TransformerFactory의 싱글톤 인스틴스를 반환한다.
     * @return TransformerFactory
     */
    public static synchronized TransformerFactory getInstance(){
        if( instance == null ){
            instance = new TransformerFactoryImpl();
        }
        return instance;
    }

    /**
     * 주어진 출력명의 Transformer 인스턴스를 반환한다.
     * @param outputName 출력 정의명
     * @return Transformer 인스턴스
     * @throws TransformerException 정보를 가져오는 중에 발생한 오류
     */
    public abstract Transformer getTransformer(String outputName) throws TransformerException;

    /**
     * Transformer 테이블을 설정한다.
     * @param tables Transformer 테이블
     */
    public void setTransformerMap(Map tables){
        this.tables = tables;
    }

    /**
     * Transformer 테이블을 반환한다.
     * @return Transformer Map
     */
    public Map getTransformerMap(){
        return this.tables;
    }

}
