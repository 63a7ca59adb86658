/*
 * Adds a uniqueness check to sweep persistence. After a policy controlled sweep is created, it
 * resolves the sweep target's root class and queries the Sweep table for policy controlled sweeps
 * on that class, failing with E_NOT_UNIQUE when more than one is found. postExecuteChange drives
 * the check, and checkForDuplicateAndThrow runs the query, closing the statement whether it
 * returns or throws.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.util.Logger;

/**
 * The persister for the PolicyControlledSweep base class.
 */
public class PolicyControlledSweepPersister extends SweepPersister
{
    private static final Logger logger = Logger.getLogger(PolicyControlledSweepPersister.class, SubSystem.Engine);

    protected void postExecuteChange()
    {
        super.postExecuteChange();
        
        // Only creation is checked. Updates and deletes pass straight through after the base class
        // work.
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            // Throw an exception if we try to create a new PolicyControlledSweep for the class and root class
            // combination
            Property sweepTargetProp = obj.getDirtyPropertyWithValueSet( "SweepTarget" );
            Id sweepTargetId = null;
            
            sweepTargetId = sweepTargetProp.getIdValue();            

            ClassInfo sweepTargetCi = getOSCache().getClassInfo(sweepTargetId);
            // The id compared against sweep_target_id is the root class of the target rather than
            // the target class itself.
            ClassInfo rootClassInfo = getOSCache().getSweepTargetRootClass(sweepTargetCi);
            
            checkForDuplicateAndThrow(rootClassInfo.getClassId());
         }
    }

    /**
     * Throws if more than one PolicyControlledSweep exists for the given sweep target.
     * @param sweepTargetId the sweep target class id
     */
    private void checkForDuplicateAndThrow(Id sweepTargetId)
    {
        DBStatementSelect sql = new DBStatementSelect(getDBContext());

        try
        {
            sql.addToSelectList("object_id");
            
            sql.setFromClause(sql.getQualifiedDBObjectName("Sweep"));
            sql.appendWhereClauseWithBinding("sweep_target_id = ?", sweepTargetId);
            sql.appendWhereClauseWithBinding("object_class_id = ?", Constants.Class_CmPolicyControlledSweep);
            
            // Because this runs after the change has executed, the sweep just created is expected
            // to match once. Counting stops at the second row: a first row is tolerated, and a
            // second row throws at once without reading further.
            int count = 0;
            DBResult res = sql.execute();
            while (res.nextRow())
            {
                count++;
                if (count > 1) {
                    logger.error("An attempt to create a duplicate Policy Controlled Sweep for the same root class was detected.");
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null);
                }
            }
        }
        finally
        {
            // Runs on both normal completion and the thrown E_NOT_UNIQUE, so the statement is
            // released either way.
            sql.close();
        }
    }
}
