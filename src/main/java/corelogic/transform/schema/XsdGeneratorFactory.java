/*
 * Returns a new XsdGeneratorImpl on each call and cannot itself be instantiated.
 */
package corelogic.transform.schema;

import corelogic.transform.schema.impl.XsdGeneratorImpl;

public class XsdGeneratorFactory {
    private XsdGeneratorFactory() {

    }

    public static XsdGenerator newXsdGenerator() {
        return new XsdGeneratorImpl();
    }
}
