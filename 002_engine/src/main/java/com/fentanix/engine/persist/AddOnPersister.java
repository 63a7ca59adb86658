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
        insert.addInsertValue("creator", gcdObj.getStringValue(GCDAttributeId.CREATED_BY, 0));
        insert.addInsertValue("create_date", gcdObj.getDateValue(GCDAttributeId.TIME_CREATED, 0));
        insert.addInsertValue("modify_user", gcdObj.getStringValue(GCDAttributeId.MODIFIED_BY, 0));
        insert.addInsertValue("modify_date", gcdObj.getDateValue(GCDAttributeId.TIME_MODIFIED, 0));
        insert.addInsertValue("xml_manifest", importData);
        insert.addInsertValue("pre_import_script", preImportScript);
        insert.addInsertValue("post_import_script", postImportScript);
        stmtList.addStatement(insert);
    }

    /**
     * Replaces the add-on in the GCD and updates its row with the texts set.
     */
    protected void executeUpdate() {
        super.executeUpdate();

        DBStatementUpdate update = new DBStatementUpdate(getDBContext());
        update.setTableName(ADDON_TABLE);
        update.addInsertOrUpdateValue("modify_user", gcdObj.getStringValue(GCDAttributeId.MODIFIED_BY, 0));
        update.addInsertOrUpdateValue("modify_date", gcdObj.getDateValue(GCDAttributeId.TIME_MODIFIED, 0));
        if (importDataSet)
            update.addInsertOrUpdateValue("xml_manifest", importData);
        if (preImportScriptSet)
            update.addInsertOrUpdateValue("pre_import_script", preImportScript);
        if (postImportScriptSet)
            update.addInsertOrUpdateValue("post_import_script", postImportScript);
        update.appendWhereClauseWithBinding("object_id = ?", gcdObj.getId());
        stmtList.addStatement(update);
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
