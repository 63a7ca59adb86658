/*
 * Stand-in for the application server's schema helper of configuration beans. Plain stand-in:
 * the server's descriptor reader is not rebuilt.
 */
package weblogic.application.descriptor;

/**
 * Maps the XML element names of a bean to its property indexes and back.
 */
public interface SchemaHelper {

    /** The index of the property of an element name, or -1 if there is none. */
    int getPropertyIndex(String elementName);

    /** The schema helper of the nested bean a property holds, or null if it holds none. */
    SchemaHelper getSchemaHelper(int propIndex);

    /** The name of the bean's root element. */
    String getRootElementName();

    /** The element name of a property, or null if there is no property of that index. */
    String getElementName(int propIndex);

    /** True if the property holds a nested bean. */
    boolean isBean(int propIndex);
}
