package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

/**
 The ChoiceList persister provides the database persist functionality
 for a CVL PE class.

 */
public class CVLPersister extends ReplicablePersister
{
    /**
     * This counts the statements added during preExecuteChange. postExecuteChange consumes exactly
     * that many results.
     */
    private int tableStmts = 0;
    /**
     * This is the DataType cached by prepareChanges. It stays 0 when the property is absent, and
     * the element persisters receive that value.
     */
    private int dataType = 0;

    /**
     * Free resources associated with this object.
     */
    public void reset()
    {
        // Free object descriptor resources.
        tableStmts = 0;
        dataType = 0;
        super.reset();
    }

    /**
     Set the InstalledByAddOn property based on current sandbox.
     */
    protected void initializeNewObject(Create ca)
    {
        ExecutionValues ev = CallState.getCallContext().getExecutionValues();
        Id installingAddOnId = ev.getInstallingAddOnId();

        // The property is set only while an add-on is being installed. Otherwise InstalledByAddOn
        // is left untouched.
        if (installingAddOnId != null)
        {
            // Initialize InstalledByAddOn.
            ObjectReferenceBase orb = new GlobalIdentity("AddOn", installingAddOnId);
            this.obj.getProperties().putObjectValue("InstalledByAddOn", orb);
        }

        // Base initialization runs after the property is set, so it already sees InstalledByAddOn.
        super.initializeNewObject(ca);
    }

    /**
     * {@inheritDoc}
     */
    protected void prepareChanges(int protectionLevel, boolean checkSecurity)
    {
        super.prepareChanges(protectionLevel, checkSecurity);

        // Keep the datatype for later use by the element persisters;
        // on CREATE it must be integer (6) or string (8).
        Property propDataType = obj.getProperties().get("DataType");
        // On create, DataType must be 6 or 8. On update any value is cached without a check.
        if (propDataType != null)
        {
            dataType = propDataType.getInteger32Value();

            if (this.executeChangeOp.equals(ExecuteChangeOperation.CREATE))
            {
                if( (dataType != 6) &&
                    (dataType != 8))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                                     ExceptionContext.PERSIST_CVL_INCOMPATIBLE_DATA_TYPE, null);
                }//if( (dataType != 6) && (dataType != 8))
            }//if (this.executeChangeOp.equals(ExecuteChangeOperation.CREATE))
        }//if (propDataType != null)
    }

    /**
     * Do our CVL-specific preparation for a change.
     */
    protected void preExecuteChange()
    {
        // Call the superclass for base processing.
        super.preExecuteChange();

        // Only statements added after this point are counted into tableStmts.
        int currentStmts = stmtList.size();
        CVLElementPersister elementPersister = null;

        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE) ||
            executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
        {
            // ======================================================================================
            // The parent-child relationship between CVL and Choice is implemented like:
            //      -->  Note:  In order for the Choice records to know their relationship to the parent,
            //                  CvlElementPersister.getTopObjectId() returns this's getObjectId()
            // ======================================================================================
            elementPersister = new CVLElementPersister(this, this.dataType);
            // The element persisters receive the dataType cached in prepareChanges, so that method
            // must run before this one.
            elementPersister.preChangeDependentList(Constants.Prop_ChoiceValues);
            if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
            {
                // Only updates bump the epoch. A CVL being created cannot yet be referenced by a
                // PropertyDefinition.
                conditionallyUpdateMetadataEpoch();
            }
        }//if CREATE or UPDATE
        else if (executeChangeOp.equals(ExecuteChangeOperation.DELETE))
        {
            // Refuse the delete if any PropertyDefinition or GlobalPropertyDef
            // row references this CVL through cvl_id.
            DBInBindingList inBinding;

            // Build the inBinding.
            inBinding = new DBInBindingList();
            // The same single-id binding is used for both reference checks below.
            inBinding.add(obj.getObjectId());

            // Do the deed.
            if (checkExists("PropertyDefinition", "cvl_id = ?", inBinding))
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null,
                                                 ExceptionContext.PERSIST_CVL_PROP_DEFINITION_REFERENCES, null);
            }//if (checkExists("PropertyDefinition", "cvl_id = ?", inBinding))

            if (checkExists("GlobalPropertyDef", "cvl_id = ?", inBinding))
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null,
                                                 ExceptionContext.PERSIST_CVL_PROP_TEMPLATE_REFERENCES, null);
            }//if (checkExists("GlobalPropertyDef", "cvl_id = ?", inBinding))

            //
            // Delete dependent LocalizedString rows in a single SQL.
            //

            StringBuffer localizedStringsSql = new StringBuffer();

            // Select the LocalizedString rows...
            localizedStringsSql.append("DELETE FROM ");
            // This LocalizedString delete is added before the CvlElement delete. Its subquery
            // finds the element rows by parent_cvl_id, so they must still exist when it runs.
            DBStatement sql = stmtList.createStatement();
            // Append table name.
            localizedStringsSql.append(sql.getQualifiedDBObjectName("LocalizedString"));

            // Append the WHERE clause.
            localizedStringsSql.append(" WHERE parent_id IN (SELECT object_id FROM ");
            localizedStringsSql.append(sql.getQualifiedDBObjectName("CvlElement"));
            localizedStringsSql.append(" WHERE parent_cvl_id = ?)");

            // Do the deed
            sql.addFormatSQL(localizedStringsSql.toString(), null);
            // The one binding fills the parent_cvl_id placeholder in the subquery.
            sql.addInBinding(obj.getObjectId());

            //
            // Delete dependent CvlElements rows in a single SQL.
            //
            deleteDependentFromTable("CvlElement",
                                     obj.getObjectId(),
                                     null,
                                     "parent_cvl_id");
        }//else if (this.executeChangeOp.equals(ExecuteChangeOperation.DELETE))

        // Capture number of statements created.
        this.tableStmts = stmtList.size() - currentStmts;
    }

    /**
     * Consume results for our table-related operation.
     */
    protected void postExecuteChange()
    {
        // Call base class and then do our specific consuming of results.
        super.postExecuteChange();

        // The base results are consumed first, then one result per counted statement. A wrong
        // tableStmts would leave results unread or read past this persister's statements.
        int i = 0;
        // Consume unneeded ResultSets and update counts for our table statements.
        for (i = 0; i < this.tableStmts; i++)
        {
            stmtList.getNextResult();
        }//for (i = 0; i < this.tableStmts; i++)
    }


    /**
     * Determine action to take in response to an exception.
     *
     * We override so we can check for duplicate displayName key
     * in the Cvl table.
     *
     * @param ex original exception
     */
    protected void handleException(EngineRuntimeException ex)
    {
        // Only create and update are checked for a name collision. Every exception still reaches
        // the base handler unless performConfirmation throws first.
        if (this.executeChangeOp == ExecuteChangeOperation.UPDATE ||
            this.executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            performConfirmation(ex);
        }

        // Go to base class for rest of error handling.
        super.handleException(ex);
    }

    /**
     * If there is a  duplicate displayName, throw an E_NOT_UNIQUE exception
     * with the context and the parameters relevant to the failing transaction.
     */
    private void performConfirmation(EngineRuntimeException ex)
    {
        if (ex != null)
        {
            // Only DB_NOT_UNIQUE is remapped, and only when another Cvl row really has the same
            // display name. Otherwise the original exception goes on to the base handler.
            if (ex.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE))
            {
                // There was a failure on insert or update; query for a duplicate name
                String displayName = obj.getProperties().getStringValue("DisplayName");
                if (nameCollision(displayName))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                                                     ExceptionContext.E_NAME_NOT_UNIQUE, new Object[] {displayName});
                }//if (nameCollision(displayName))
            }//if(ex.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE))
        }//if(ex != null)
    }

    /**
     * Is the new property value going to violate uniqueness in CVL table?
     */
    private boolean nameCollision(String displayName)
    {
        if (displayName == null)
        {
            return false; // Null is always unique!
        }
        DBInBindingList inBinding = new DBInBindingList();
        inBinding.add(displayName);
        // This CVL's own row is excluded, so an update that keeps its name does not collide with
        // itself.
        inBinding.add(obj.getObjectId());
        return (checkExists("Cvl",
                            "display_name = ? AND object_id <> ?",
                            inBinding));
    }


    private void conditionallyUpdateMetadataEpoch()
    {
        // If any PropertyDefinition row references this CVL through cvl_id, bump the
        // MetadataEpoch so that the next metadata retrieval fetches our updates.

        // So build our InBinding...
        DBInBindingList cvlId = new DBInBindingList();
        cvlId.add(obj.getObjectId());

        if (checkExists("PropertyDefinition", "cvl_id = ?", cvlId))
        {
            // Let MetadataDefinitionPersister "assert the epoch" so that (currently cached) sessions
            // know to reload their ClassDefinitions.
            //
            ObjectStoreCache.prepareForCacheChange(this.getObjectStoreId());
            // The object store cache is prepared before the epoch update is queued with the other
            // statements.
            MetadataDefinitionPersister.updateEpoch(stmtList, false);
        }//if (checkExists("PropertyDefinition", "cvl_id = ?", cvlId))
    }

}
