/*
 * Finds a transformer by asking CoreApplication for the bean named "transform." plus the id, so id
 * "json" looks up "transform.json". A null lookup raises TransformerException naming the id.
 */
package corelogic.transform;

import fenlevex.CoreApplication;

/**
 *
 * TransformerFactory에서 CoreApplication 의 Bean 을 리턴한다.
 *
 */
public class TransformerFactoryImpl extends TransformerFactory {

    private CoreApplication app = CoreApplication.getInstance();

    @Override
    public Transformer getTransformer(String id) throws TransformerException {

        Transformer transformer = (Transformer)app.getBean("transform." + id);
        if(transformer != null){
            return transformer;
        }
        throw new TransformerException("Transfomer가 존재하지 않습니다. " + id);
    }
}
