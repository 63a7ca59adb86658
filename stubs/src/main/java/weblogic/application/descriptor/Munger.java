/*
 * Stand-in for the application server's descriptor reader ("munger"), here only the home of its
 * schema helper interface. Plain stand-in: the server's descriptor reader is not rebuilt.
 */
package weblogic.application.descriptor;

/**
 * Reads configuration descriptors from XML.
 */
public interface Munger {

    /**
     * Maps the XML element names of a bean to its property indexes.
     */
    interface SchemaHelper {

        /** The index of the property of an element name, or -1 if there is none. */
        int getPropertyIndex(String elementName);

        /** True if the property holds an array. */
        boolean isArray(int propIndex);

        /** True if the property holds a nested bean. */
        boolean isBean(int propIndex);

        /** The schema helper of the nested bean a property holds, or null if it holds none. */
        SchemaHelper getSchemaHelper(int propIndex);
    }
}
