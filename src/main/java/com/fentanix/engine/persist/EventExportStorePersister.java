/*
 * Persists event export store objects in the GCD. It maps three public property names to GCD
 * attribute ids and leaves all other properties to the base class. Before the base pre-change
 * step, it keeps SourceObjectStore and the source database properties consistent. After the base
 * verification, it rejects a store that would share a database connection, schema and exporter
 * type with another store. It also rejects a store that lacks the source values its exporter type
 * requires.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.EventExportStoreRetriever;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Specifically EventExportStore changes of type update, delete create etc.
 * 
 */
public class EventExportStorePersister extends BaseGCDPersister
{
    /** Reset this persister for another iteration
     * 
     */
    public void reset()
    {
        super.reset();
    }
 
    /**
     * @return The GCD property map for this class
     */
    protected Map getGCDPropertyMap()
    {
        // Returns the same static map the retriever uses, so persisting and retrieving share one
        // name-to-attribute mapping.
        return EventExportStoreRetriever.GCDProperties;
    }

    /**
     * @return The type of containing collection for this object
     */
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.EVENT_EXPORT_STORES;
    }

    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#initializeNewObject(com.fentanix.api.action.Create)
     */
    protected void initializeNewObject(Create ca)
    {
        super.initializeNewObject(ca);

        // The object type and flag value are set on the GCD object after the base class has
        // initialized it for the create action.
        gcdObj.setObjectType(GCDObjectType.EVENT_EXPORT_STORE);
        gcdObj.setFlags(16L);
    }

    /**
     * This method maps the property from Public API name to internal gcd name
     * and update it in the given gcd object.
     */
    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
    {
        // Names are compared exactly. Each of the three matched names is stored as an Id value
        // under its own attribute, and any other name falls through to the base mapping.
        if (prop.getPropertyName().equals("DatabaseConnection"))
        {
            gcdObj.putIdValue(GCDAttributeId.DATABASE_CONNECTION, prop.getIdValue());
        }
        else if (prop.getPropertyName().equals("SourceDatabaseConnection"))
        {
            gcdObj.putIdValue(GCDAttributeId.PE_DB_CONNECTION, prop.getIdValue());
        }
        else if (prop.getPropertyName().equals("SourceObjectStore"))
        {
            gcdObj.putIdValue(GCDAttributeId.OBJECT_STORE, prop.getIdValue());
        }
        else
        {
            super.updateProperty(gcdObj, prop);
        }
    }

    /** When the SourceObjectStore property is given a value, the
     * SourceDatabaseConnection and SourceDatabaseSchemaName are cleared.
     * On update, an already set source object store cannot be changed, and
     * while one is set the source database properties cannot be changed.
     */
    protected void preExecuteChange()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE ||
                executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            Property osProp = obj.getDirtyProperty("SourceObjectStore");
            if (osProp != null)
            {
                // Giving SourceObjectStore any value clears both source database properties.
                // Marking it dirty with no value leaves them as they are.
                if (!osProp.getState().equals(PropertyState.NO_VALUE))
                {
                    obj.getProperties().putValue("SourceDatabaseConnection", (EngineObject)null);
                    obj.getProperties().putValue("SourceDatabaseSchemaName", (String)null);
                }
                if (executeChangeOp == ExecuteChangeOperation.UPDATE)
                {
                    // The stored OBJECT_STORE attribute at index 0 is compared with the new id. A
                    // store with none stored may take one, and setting the same id again passes,
                    // but a different id is rejected.
                    Id newOsId = osProp.getIdValue();
                    Id curOsId = gcdObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
                    if (curOsId != null && !curOsId.equals(newOsId))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                                ExceptionContext.PERSIST_OBJECT_STORE_CANNOT_BE_CHANGED, null);
                    }
                }
                
            }
            // Applies when SourceObjectStore is not dirty. While a source object store is
            // stored, any dirty SourceDatabaseConnection or SourceDatabaseSchemaName rejects the
            // update.
            if (executeChangeOp == ExecuteChangeOperation.UPDATE)
            {
                // osProp == null limits this check to updates that leave SourceObjectStore alone.
                // That includes the case where the step above has just written the source database
                // properties.
                Id curOsId = gcdObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
                if (curOsId != null && osProp == null)
                {
                    Property prop = obj.getDirtyProperty("SourceDatabaseConnection");
                    if (prop != null)
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                                ExceptionContext.PERSIST_READONLY_PROPERTY, 
                                new Object[]{"SourceDatabaseConnection"});
                    }
                    prop = obj.getDirtyProperty("SourceDatabaseSchemaName");
                    if (prop != null)
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                                ExceptionContext.PERSIST_READONLY_PROPERTY, 
                                new Object[]{"SourceDatabaseSchemaName"});
                    }
                }
            }
        }
        super.preExecuteChange();
    }

    /**
     *  Ensure that no other ExportStore of the same exporter type uses the same
     *  database connection and schema, and that the ExportStore has either a
     *  SourceObjectStore, or a (SourceDatabaseConnection AND SourceDatabaseSchemaName pair) value.
     *
     * @see com.fentanix.engine.persist.BaseGCDPersister#verifyProperties()
     */
    protected void verifyProperties()
    {
        // Base verification runs first, and both checks below apply only to create and update.
        super.verifyProperties();
        if (executeChangeOp == ExecuteChangeOperation.CREATE ||
                executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            PropertyImpl dbcProp = (PropertyImpl) obj.getPropertyWithValueSet("DatabaseConnection");
            if (dbcProp != null)
            {
                // The uniqueness scan covers every event export store in collection 0L except this
                // object, matched by id. A store conflicts only when its connection id matches,
                // its schema name matches ignoring case, and its exporter type is the same. For
                // example, two stores on one connection with schemas "SALES" and "sales" and
                // exporter type 1 both are rejected with E_NOT_UNIQUE, but with types 1 and 2 they
                // are allowed.
                Id dbcId = new Id(dbcProp.getObjectReference().getObjectIdentity());
                List<GCDObject> irs = GCD.getCollectionByType(0L, GCDObjectType.EVENT_EXPORT_STORE);
                Iterator<GCDObject> iter = irs.iterator();
                while (iter.hasNext())
                {
                    GCDObject eeStore = iter.next();
                    if (!obj.getObjectId().equals(eeStore.getId()))
                    {
                        if (dbcId.equals(eeStore.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0)))
                        {
                            // The candidate is reloaded through GCDHelper. If it cannot be loaded,
                            // it is skipped and does not fail the check.
                            GCDObject eeStoreObj = GCDHelper.getObjectNoError(eeStore.getId());
                            if (eeStoreObj != null)
                            {
                                String thisDBSchema = obj.getProperties().getStringValue("DatabaseSchemaName");
                                String thatDBSchema = eeStoreObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
                                if (thisDBSchema.equalsIgnoreCase(thatDBSchema))
                                {
                                    Integer thisExporterType = obj.getProperties().getInteger32Value("ExporterType");
                                    // A stored store without the exporter type attribute is
                                    // treated as type 0.
                                    Integer thatExporterType = eeStoreObj.getValue(GCDAttributeId.EVENT_EXPORTER_TYPE, Integer.valueOf(0));
                                    if (thisExporterType.intValue() == thatExporterType.intValue())
                                    {
                                        throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                                                ExceptionContext.PERSIST_EVENT_EXPORT_STORE_NOT_UNIQUE, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Integer exporterType = obj.getProperties().getInteger32Value("ExporterType");
            // Exporter type 2 needs a SourceObjectStore value. Type 1 accepts either a
            // SourceObjectStore or both SourceDatabaseConnection and SourceDatabaseSchemaName. Any
            // other type has no source requirement. For example, type 1 with a connection but no
            // schema and no object store is rejected.
            if (exporterType.intValue() == 2)
            {
                PropertyImpl osProp = (PropertyImpl) obj.getPropertyWithValueSet("SourceObjectStore");
                if (osProp == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                            ExceptionContext.PERSIST_EVENT_EXPORT_STORE_MUST_HAVE_OS, null);
                }
            }
            else if (exporterType.intValue() == 1)
            {
                PropertyImpl osProp = (PropertyImpl) obj.getPropertyWithValueSet("SourceObjectStore");
                PropertyImpl peDbConn = (PropertyImpl) obj.getPropertyWithValueSet("SourceDatabaseConnection");
                PropertyImpl peDbSchema = (PropertyImpl) obj.getPropertyWithValueSet("SourceDatabaseSchemaName");
                if (osProp == null && (peDbConn == null || peDbSchema == null))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                            ExceptionContext.PERSIST_EVENT_EXPORT_STORE_MUST_HAVE_OS_OR_PEDB, null);
                }
            }
        }
    }
}
