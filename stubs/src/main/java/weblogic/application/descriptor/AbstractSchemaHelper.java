/*
 * Stand-in for the application server's base class of bean schema helpers. Plain stand-in: the
 * server's descriptor reader is not rebuilt.
 */
package weblogic.application.descriptor;

/**
 * The answers for the properties a subclass does not know: no index, no array, no nested bean.
 */
public abstract class AbstractSchemaHelper {

    public int getPropertyIndex(String elementName) {
        return -1;
    }

    public boolean isArray(int propIndex) {
        return false;
    }

    public boolean isBean(int propIndex) {
        return false;
    }

    /** Null: a property the subclass does not know holds no nested bean. */
    public Munger.SchemaHelper getSchemaHelper(int propIndex) {
        return null;
    }
}
