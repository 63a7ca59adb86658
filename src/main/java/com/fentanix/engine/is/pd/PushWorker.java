package com.fentanix.engine.is.pd;

import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.engine.is.ssi.util.SSI_ConnectionParameters;
import com.fentanix.engine.replication.provider.ReplicationWorkItem;

/**
 * Pushes journaled changes of one object store to the IS system (outbound replication).
 * <p>
 * Stand-in: storing, changing and deleting IS documents needs IS document operations that this
 * build's IS client does not carry (see FN_IS_RPC_DOC_Service). The worker logs on, which reports
 * an unreachable IS system as such, and otherwise answers that the IS system is not available,
 * so the journal entries stay queued.
 */
public class PushWorker extends ImageServicesWorker
{
    /** Key, in the journal data, of the flag that the document is a candidate for in-place update */
    public static final Short JDKEY_INPLACE = Short.valueOf((short)1001);

    private boolean m_bidiSupported;
    private boolean m_exportAnnotations;

    public PushWorker()
    {
    }

    public void initialize(ObjectStore os, int workerIndex, SSI_ConnectionParameters connectParams,
            IMFixedContentDevice fcd, ImageServicesRepository repository, ImageServicesConfig isConfig,
            boolean bidiSupported, boolean exportAnnotations)
    {
        initializeWorker(os, workerIndex, connectParams, fcd, repository, isConfig);
        m_bidiSupported = bidiSupported;
        m_exportAnnotations = exportAnnotations;
    }

    /**
     * Pushes the work items to the IS system.
     * 
     * @param annotationSecurity whether annotation security is pushed too
     * @return one result per item, as ReplicationProvider.pushWork describes
     */
    public Object[] pushWork(ObjectStore srcObjStore, ReplicationWorkItem[] workItems, boolean annotationSecurity)
    {
        getSession();
        throw transferNotAvailable();
    }
}
