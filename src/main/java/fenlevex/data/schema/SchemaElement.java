package fenlevex.data.schema;

public interface SchemaElement {

    /**
     * retrieve the attribute of an element.
     */
    String getProperty(String propertyName);
}
