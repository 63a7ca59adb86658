package com.fentanix.engine.persist;

import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.SecurityTemplateImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.dbpersist.DBInBindingList;

import java.util.ArrayList;

/**
 * Persister class for the SecurityPolicy object.
 */
public class SecurityPolicyPersister extends ReplicablePersister {

    /**
	 * @see com.fentanix.engine.persist.ReplicablePersister#reset()
	 */
    public void reset() {
        tableStmts = 0;
        deletedRecords = null;
        super.reset();
    }

    /**
	 * @see com.fentanix.engine.persist.ReplicablePersister#preExecuteChange()
	 */
    protected void preExecuteChange() {
        super.preExecuteChange();

        // The count is taken after the superclass step, so tableStmts holds only the statements
        // this method queues.
        int currentStmts = stmtList.size();
        deletedRecords = new ArrayList();

        // Set up a child persister for the table rows for this object.
        SecurityTemplatePersister templatePersister = new SecurityTemplatePersister(this);
        // This runs for every operation and before the delete branch, so the template row
        // statements are queued and included in the count.
        templatePersister.preChangeDependentList(Constants.Prop_SecurityTemplates);

        if (executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
            DBInBindingList inBinding = new DBInBindingList();
            inBinding.add(obj.getObjectId());
            // Deletion is refused while any document, folder or generic object still references
            // this policy. The checks stop at the first table that has a reference.
            if(checkExists("DocVersion", "security_policy_id = ?", inBinding)) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null,
                        ExceptionContext.SECURITY_POLICY_DOC_REFERENCES, null);
            }
            if(checkExists("Container", "security_policy_id = ?", inBinding)) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null,
                        ExceptionContext.SECURITY_POLICY_FOLDER_REFERENCES, null);
            }
            if(checkExists("Generic", "security_policy_id = ?", inBinding)) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null,
                        ExceptionContext.SECURITY_POLICY_GENERIC_REFERENCES, null);
            }

            // Template rows are removed only after all three reference checks have passed.
            deleteDependentFromTable("SecurityTemplate", obj.getObjectId(), null, "parent_id");
        }

        tableStmts = stmtList.size() - currentStmts;
    }

    /**
	 * @see com.fentanix.engine.persist.ReplicablePersister#postExecuteChange()
	 */
    protected void postExecuteChange() {
        super.postExecuteChange();

        // Consumes exactly one result for each statement that preExecuteChange queued.
        for (int i = 0; i < tableStmts; i++) {
            stmtList.getNextResult();
        }
    }

    /**
     * Retrieves the prior security ID of a security template for further processing.
     * 
     * @param ordinal
     *            the position in list of the corresponding property.
     * @return the original security ID of the security template, or null if there is none.
     */
    protected Id getTemplateSecurityId(int ordinal) {
        // Without a preloaded object there is no prior template list to read from.
        if (preloadedObject == null) {
            return null;
        }

        SecurityTemplateList stl = ((SecurityPolicy) preloadedObject).get_SecurityTemplates();

        // An ordinal outside the list, including a negative one, returns null instead of throwing.
        if (ordinal >= 0 && ordinal < stl.size()) {
            SecurityTemplateImpl st = (SecurityTemplateImpl) stl.get(ordinal);

            return st.getOriginalSecurityId();
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    /** The number of SQL statements added while preparing the change. */
    private int tableStmts;

    /** The deleted records. */
    protected ArrayList deletedRecords;
}
