/*
 * Contract for building XSD text from an IOSchema; the namespace and prefix are set before
 * generate is called.
 */
package corelogic.transform.schema;

import fenlevex.data.schema.IOSchema;

import corelogic.transform.TransformerException;

/**
 * IOSchema정보로 부터 XSD 정보를 생성하는 역할을 담당한다.
 */
public interface XsdGenerator {
    public void setTargetNamespace(String targetNamespace);

    public void setLocalName(String localName);

    /**
     * WsdlSchemaTransformer passes 0 for the request XSD and 1 for the response XSD.
     */
    String generate(IOSchema ioschema, int type, String loopXpathExpression)
            throws TransformerException;

    void appendXsdText(String xsdText);

    String getXsdText() throws TransformerException;
}
