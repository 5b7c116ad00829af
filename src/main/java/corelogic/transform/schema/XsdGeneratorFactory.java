package corelogic.transform.schema;

public class XsdGeneratorFactory {
    private XsdGeneratorFactory() {

    }

    public static XsdGenerator newXsdGenerator() {
        return new XsdGeneratorImpl();
    }
}
