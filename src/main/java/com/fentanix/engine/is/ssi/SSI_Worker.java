package com.fentanix.engine.is.ssi;

import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.ssi.util.SSI_ConnectionParameters;

/**
 * A session with an IS system as the replication provider uses it.
 */
public interface SSI_Worker
{
    /**
     * Logs on with the given parameters.
     */
    void logon(SSI_ConnectionParameters connectParams) throws SSI_Exception;

    /**
     * Logs off; failures are only logged.
     */
    void logoff();

    /**
     * @return the IS release level as four numbers
     */
    long[] getSoftwareVersion() throws SSI_Exception;

    /**
     * @return whether the IS system exports annotations
     */
    boolean getExportAnnotationsFlag() throws SSI_Exception;

    /**
     * @return whether the IS system applies security to annotations
     */
    boolean get_AnnotationSecurityFlag() throws SSI_Exception;

    /**
     * Tells the IS system about a change of the object store's replication group membership.
     * 
     * @param objectStoreGuid id of the object store
     * @param action the group operation
     * @return the IS system's answer
     */
    FN_IS_ErrorTuple replicationGroupAction(String objectStoreGuid, int action) throws SSI_Exception;

    /**
     * @return whether the IS system allows the document to be deleted
     */
    boolean docIsDeleteAble(long docNumber) throws SSI_Exception;
}
