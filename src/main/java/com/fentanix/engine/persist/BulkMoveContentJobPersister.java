package com.fentanix.engine.persist;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.security.SecurityDescriptor;

import java.util.Iterator;

/**
 <code>BulkMoveContentJobPersister</code> derives from <code>SweepJobPersister</code>
 to provide job-specific persister support.
 */
public class BulkMoveContentJobPersister extends SweepJobPersister 
{

    /**{@inheritDoc}
     */
    @Override
    protected void preExecuteChange()
    {

        // The base checks run first, so the storage-policy and retention checks below only see a
        // change the base class has already accepted.
        super.preExecuteChange();

        // Check if there are any of the open storage areas in the storage policy
        if (ExecuteChangeOperation.CREATE == executeChangeOp)
        {
            // On create the StoragePolicy may not be among the pending properties. It is then
            // fetched from the server, so the open-area check always has a policy to examine.
            Property spProp = obj.getProperties().find("StoragePolicy");
            if (spProp == null)
            {
                spProp = ((IndependentObject)obj).fetchProperty("StoragePolicy", null);
            }

            // A job whose policy has no OPEN storage area is rejected at creation, and the error
            // carries the policy's identity. This check does not run on updates.
            if (!hasOpenStorageArea(spProp.getEngineObjectValue()))
            {
                // If not throw constraint violation exception
                throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_NO_OPEN_STORAGE_AREAS,
                       new Object[]{((PropertyEngineObject)spProp).getObjectReference().getObjectIdentity()});
            }
        }

        // If the CopyRetainedContent property is being set to true and security checking
        // is enabled, the object store must grant the retention-modify access right.
        Property p = obj.getProperties().find("CopyRetainedContent");
        // Only a dirty true value triggers the check. Setting the property to false, or leaving it
        // unchanged, needs no extra right.
        if ( p != null &&
             p.isDirty() &&
             p.getBooleanValue() &&
             CallState.getCallContext().isSecurityCheckingEnabled())
        {
            // The right is checked against the object store's security descriptor, not the job's
            // own.
            SecurityDescriptor objectStoreSD = getOSSecDesc();
            if (!objectStoreSD.isAccessGranted(536870912))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED,
                                                    null,
                                                    ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED,
                                                    null);
            }
        }
    }

    /**{@inheritDoc}
     */
    @Override
    protected void validateSweepTarget(ClassInfo ci)
    {
        // For BulkMoveContentJob - The sweep target ClassInfo should be a subclass of the
        // document or annotation class
        ClassInfo rootClassInfo = getOSCache().getSweepTargetRootClass(ci);
        String symbolicName = rootClassInfo.getSymbolicClassName();
        // The comparison is exact and case-sensitive on the symbolic name of the target's root
        // class. The error reports the target's display name and the job's class name.
        if (!symbolicName.equals("Document") && !symbolicName.equals("Annotation"))
        {
            // throw constraint violation exception
            throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_INVALID_BULK_CONTENT_MOVE_SWEEP_TARGET,
                                              new Object[] {ci.getEffectiveDisplayName().text,obj.getClassName()});
        }
    }

    /**
     * Checks if there are any open storage areas in the given storage policy instance
     *
     * @param eo
     *        An instance of storge policy to check
     *
     * @return <code>true</code> if there are open storage areas, <code>false</code> otherwise
     */
    private boolean hasOpenStorageArea(EngineObject eo)
    {
        // An empty storage-area set leaves this false, so a policy with no areas counts as having
        // no open area.
        boolean hasOpenSA = false;

        // Iterate through all the storage areas in stoagePolicy and return true if there is any one which is OPEN
        StorageAreaSet saSet = ((StoragePolicy)eo).get_StorageAreas();
        Iterator iter = saSet.iterator();
        while(iter.hasNext())
        {
            StorageAreaImpl sa = (StorageAreaImpl)iter.next();
            // The loop stops at the first OPEN area. The status of the remaining areas does not
            // matter.
            if (sa.get_ResourceStatus() == ResourceStatus.OPEN)
            {
                hasOpenSA = true;
                break;
            }
        }

        return hasOpenSA;
    }

}
