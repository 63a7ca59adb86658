package com.fentanix.engine.is.pd;

import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.engine.is.ssi.util.SSI_ConnectionParameters;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;

/**
 * Pulls changes of the IS system into one object store (inbound replication), and names IS
 * documents and annotations as external identities.
 * <p>
 * Stand-in: reading the IS change log needs IS operations that this build's IS client does not
 * carry (see FN_IS_RPC_INX_Service). The worker logs on, which reports an unreachable IS system as
 * such, and otherwise answers that the IS system is not available.
 */
public class PullWorker extends ImageServicesWorker
{
    private int m_batchSize;
    private boolean m_annotationsSupported;
    private boolean m_bidiSupported;
    private boolean m_minIS412;

    public PullWorker()
    {
    }

    public void initialize(ObjectStore os, int workerIndex, SSI_ConnectionParameters connectParams,
            IMFixedContentDevice fcd, ImageServicesRepository repository, ImageServicesConfig isConfig,
            int batchSize, boolean annotationsSupported, boolean bidiSupported, boolean minIS412)
    {
        initializeWorker(os, workerIndex, connectParams, fcd, repository, isConfig);
        m_batchSize = batchSize;
        m_annotationsSupported = annotationsSupported;
        m_bidiSupported = bidiSupported;
        m_minIS412 = minIS412;
    }

    /**
     * Pulls one batch of IS changes into the object store.
     * 
     * @return true when more changes may be waiting
     */
    public boolean pullWork(ObjectStore destObjStore, ReplicationGroupContext groupCtx)
    {
        getSession();
        throw transferNotAvailable();
    }

    /**
     * @return the external identity of an IS document: its document number in decimal, the form
     *         the replication provider reads back as the document number
     */
    public String createExtId(long docNumber)
    {
        return Long.toString(docNumber);
    }

    /**
     * @return the external identity of an IS annotation: document number and page number in
     *         decimal, then the two halves of the annotation id as 16 hexadecimal digits, separated
     *         by dots, e.g. "4711.1.A000270C70000000"
     */
    public String createAnnotExtId(long docNumber, int pageNumber, long annotIdHi, long annotIdLow)
    {
        return docNumber + "." + pageNumber + "." + String.format("%08X%08X", annotIdHi & 0xFFFFFFFFL,
            annotIdLow & 0xFFFFFFFFL);
    }
}
