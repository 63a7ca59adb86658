package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.AddOnRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Persister class for AddOn and UpgradeAddOn objects. The add-on is a GCD object
 * in the domain's AddOns collection; its import data and import scripts are
 * large texts kept in the add-on's row of the FNGCD_ADDON table.
 */
public class AddOnPersister extends BaseGCDPersister {

    private static final String ADDON_TABLE = "FNGCD_ADDON";

    /** The large texts set in this change, by column; null when the column is not changed. */
    private String importData;
    private String preImportScript;
    private String postImportScript;
    private boolean importDataSet;
    private boolean preImportScriptSet;
    private boolean postImportScriptSet;

    public void reset() {
        super.reset();
        importData = null;
        preImportScript = null;
        postImportScript = null;
        importDataSet = false;
        preImportScriptSet = false;
        postImportScriptSet = false;
    }

    /**
     * @return whether the GCD object is an upgrade add-on
     */
    public static boolean isUpgradeAddOn(GCDObject addOn) {
        return GCDObjectType.UPGRADE_ADDON.equals(addOn.getObjectType());
    }

    /**
     * Retrieves the GCD property map for add-ons.
     */
    protected Map getGCDPropertyMap() {
        return AddOnRetriever.GCDProperties;
    }

    /**
     * Retrieves the ObjectType that corresponds to this class.
     */
    protected GCDObjectType getContainingCollectionType() {
        return GCDObjectType.ADDONS;
    }

    /**
     * Initialize the new object depending on the parameters defined in the CA object.
     *
     * @param ca the CA object containing the information for the new object
     */
    protected void initializeNewObject(Create ca) {
        super.initializeNewObject(ca);
        // The display name must be unique among the add-ons.
        gcdObj.setFlags(16L);
        if ("UpgradeAddOn".equals(classInfo.getSymbolicClassName()))
            gcdObj.setObjectType(GCDObjectType.UPGRADE_ADDON);
        else
            gcdObj.setObjectType(GCDObjectType.ADDON);
    }

    /**
     * The import data and scripts are not GCD attributes: they are kept for the
     * FNGCD_ADDON row.
     */
    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop) {
        String name = prop.getPropertyName();
        if ("ImportData".equals(name)) {
            importData = contentToString(prop);
            importDataSet = true;
        }
        else if ("PreImportScript".equals(name)) {
            preImportScript = contentToString(prop);
            preImportScriptSet = true;
        }
        else if ("PostImportScript".equals(name)) {
            postImportScript = contentToString(prop);
            postImportScriptSet = true;
        }
        else {
            super.updateProperty(gcdObj, prop);
        }
    }

    /**
     * The import data and scripts were taken into this persister by updateProperty; they are not
     * GCD attributes, so they leave the bag before the properties are verified.
     */
    protected void sweepBag() {
        obj.getProperties().removeFromCache("ImportData");
        obj.getProperties().removeFromCache("PreImportScript");
        obj.getProperties().removeFromCache("PostImportScript");
        super.sweepBag();
    }

    /**
     * Reads a content property value (stream, bytes or text) as UTF-8 text.
     */
    private static String contentToString(PropertyImpl prop) {
        Object value = prop.getObjectValue();
        if (value == null || value instanceof String)
            return (String) value;
        if (value instanceof byte[])
            return new String((byte[]) value, Charsets.getUTF8Encoding());
        if (value instanceof InputStream) {
            InputStream in = (InputStream) value;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                    out.write(buffer, 0, n);
                return new String(out.toByteArray(), Charsets.getUTF8Encoding());
            }
            catch (IOException ioe) {
                throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException ioe) {
                    // nothing more to do
                }
            }
        }
        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { prop.getPropertyName() });
    }

    /**
     * Adds the add-on to the GCD and its row to FNGCD_ADDON.
     */
    protected void executeCreate() {
        super.executeCreate();

        DBStatementInsert insert = new DBStatementInsert(getDBContext());
        insert.setTableName(ADDON_TABLE);
        insert.addInsertValue("object_id", gcdObj.getId());
        // A value the add-on does not have (no caller name before the domain is available, no
        // scripts) is left out: its column stays null, as a null value cannot be bound.
        insertIfSet(insert, "creator", gcdObj.getStringValue(GCDAttributeId.CREATED_BY, 0));
        insertIfSet(insert, "create_date", gcdObj.getDateValue(GCDAttributeId.TIME_CREATED, 0));
        insertIfSet(insert, "modify_user", gcdObj.getStringValue(GCDAttributeId.MODIFIED_BY, 0));
        insertIfSet(insert, "modify_date", gcdObj.getDateValue(GCDAttributeId.TIME_MODIFIED, 0));
        insertIfSet(insert, "xml_manifest", importData);
        insertIfSet(insert, "pre_import_script", preImportScript);
        insertIfSet(insert, "post_import_script", postImportScript);
        stmtList.addStatement(insert);
    }

    /**
     * Replaces the add-on in the GCD and updates its row with the texts set.
     */
    protected void executeUpdate() {
        super.executeUpdate();

        DBStatementUpdate update = new DBStatementUpdate(getDBContext());
        update.setTableName(ADDON_TABLE);
        setValue(update, "modify_user", gcdObj.getStringValue(GCDAttributeId.MODIFIED_BY, 0));
        setValue(update, "modify_date", gcdObj.getDateValue(GCDAttributeId.TIME_MODIFIED, 0));
        if (importDataSet)
            setValue(update, "xml_manifest", importData);
        if (preImportScriptSet)
            setValue(update, "pre_import_script", preImportScript);
        if (postImportScriptSet)
            setValue(update, "post_import_script", postImportScript);
        update.appendWhereClauseWithBinding("object_id = ?", gcdObj.getId());
        stmtList.addStatement(update);
    }

    /**
     * Takes the result of the FNGCD_ADDON statement, checking the row it changed, so that the
     * statement list is at its end when the base class checks it.
     */
    protected void postExecuteChange() {
        super.postExecuteChange();
        if (stmtList != null && stmtList.size() > 0)
            stmtList.checkNextResult();
    }

    private static void insertIfSet(DBStatementInsert insert, String column, Object value) {
        if (value != null)
            insert.addInsertValue(column, value);
    }

    /** Sets a column, or makes it null: a null value cannot be bound. */
    private static void setValue(DBStatementUpdate update, String column, Object value) {
        if (value == null)
            update.addInsertOrUpdateExpr(column, "NULL");
        else
            update.addInsertOrUpdateValue(column, value);
    }

    /**
     * Deletes the add-on from the GCD and its row from FNGCD_ADDON.
     */
    protected void executeDelete() {
        super.executeDelete();

        DBStatementDelete delete = new DBStatementDelete(getDBContext());
        delete.setTableName(ADDON_TABLE);
        delete.appendWhereClauseWithBinding("object_id = ?", obj.getObjectId());
        stmtList.addStatement(delete);
    }
}
