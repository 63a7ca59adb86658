/*
 * Persists hold rows through ReplicablePersister. When a deletion action arrives for the
 * hold-relationships property, it queues its own delete of this hold's HoldRelationship rows on
 * the shared statement list instead of using the superclass action. A flag records this so
 * postExecuteChange reads that extra result after the superclass results.
 */
package com.fentanix.engine.persist;

import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.metadatacache.PropertyInfo;

//
//	Holds Table
//
public class HoldPersister extends ReplicablePersister {
    /**
     * True once a HoldRelationship delete has been queued for the current object.
     */
    boolean deleteHRs = false;

    @Override
    public void reset() {
        // Cleared for each object so a later hold does not read a result that was never queued.
        deleteHRs = false;
    }

    @Override
    protected void doDeletionAction(EngineObjectImpl obj, PropertyInfo propInfo) {

        // Only the hold-relationships property gets this handling; every other property uses the
        // superclass deletion action.
        if (propInfo.getPrimaryId().equals(Constants.Prop_CmHoldRelationships)) {
            DBContext dbContext = getDBContext();
            DBStatementDelete sqlDelete = new DBStatementDelete(dbContext);
            sqlDelete.setTableName("HoldRelationship");
            sqlDelete.appendWhereClauseWithBinding("hold_id = ?", obj.getObjectId());
            stmtList.addStatement(sqlDelete);
            deleteHRs = true;
        } else {
            super.doDeletionAction(obj, propInfo);
        }

    }

    @Override
    protected void postExecuteChange() {
        super.postExecuteChange();
        // The extra result is read after the superclass results, matching when the statement was
        // added to stmtList.
        if (deleteHRs) {
            stmtList.getNextResult();
        }
    }

}
