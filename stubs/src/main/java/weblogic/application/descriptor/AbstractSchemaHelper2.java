/*
 * Stand-in for the application server's base class of the second form of bean schema helpers.
 * Plain stand-in: the server's descriptor reader is not rebuilt.
 */
package weblogic.application.descriptor;

/**
 * The answers for the properties a subclass does not know: no index, no element name, no nested
 * bean.
 */
public abstract class AbstractSchemaHelper2 implements SchemaHelper {

    public int getPropertyIndex(String elementName) {
        return -1;
    }

    /** Null: a property the subclass does not know holds no nested bean. */
    public SchemaHelper getSchemaHelper(int propIndex) {
        return null;
    }

    public String getElementName(int propIndex) {
        return null;
    }

    public boolean isBean(int propIndex) {
        return false;
    }
}
