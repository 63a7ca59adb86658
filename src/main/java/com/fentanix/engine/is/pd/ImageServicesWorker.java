package com.fentanix.engine.is.pd;

import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.is.ImageServicesReferral;
import com.fentanix.engine.is.fntypes.FN_IS_DocIdAndMode;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.ssi.SSI_PD;
import com.fentanix.engine.is.ssi.util.SSI_ConnectionParameters;
import com.fentanix.engine.replication.provider.RepositoryErrorException;
import com.fentanix.engine.util.Logger;

/**
 * What the push and pull workers of the IS replication provider share: the object store and IS
 * system they work between, the busy flag the provider uses to hand out workers, and the IS
 * session, opened on first use and kept until close.
 */
public abstract class ImageServicesWorker
{
    private static Logger logger = Logger.getLogger(ImageServicesWorker.class, SubSystem.Replication);

    protected ObjectStore m_objStore;
    protected int m_workerIndex;
    protected SSI_ConnectionParameters m_connectParams;
    protected IMFixedContentDevice m_fcd;
    protected ImageServicesRepository m_repository;
    protected ImageServicesConfig m_isConfig;

    private boolean m_busy = false;
    private SSI_PD m_session = null;

    /**
     * Reads the IS document number and catalog mode from the referral of a document whose
     * content is on the IS system.
     * 
     * @return the number and mode, or null when the referral cannot be read
     */
    public static FN_IS_DocIdAndMode getDocIdAndMode(byte[] referralBlob)
    {
        try
        {
            ImageServicesReferral referral = new ImageServicesReferral(referralBlob);
            return new FN_IS_DocIdAndMode(referral.getDocNum(), referral.getMode());
        }
        catch (RuntimeException e)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Unreadable Image Services referral: " + e);
            }
            return null;
        }
    }

    protected void initializeWorker(ObjectStore os, int workerIndex, SSI_ConnectionParameters connectParams,
            IMFixedContentDevice fcd, ImageServicesRepository repository, ImageServicesConfig isConfig)
    {
        m_objStore = os;
        m_workerIndex = workerIndex;
        m_connectParams = connectParams;
        m_fcd = fcd;
        m_repository = repository;
        m_isConfig = isConfig;
    }

    public synchronized boolean isBusy()
    {
        return m_busy;
    }

    public synchronized void setBusy()
    {
        m_busy = true;
    }

    public synchronized void clearBusy()
    {
        m_busy = false;
    }

    /**
     * Logs the IS session off unless the worker is busy.
     * 
     * @return true when the worker is closed, false when it is busy and must be closed later
     */
    public synchronized boolean close()
    {
        if (m_busy)
        {
            return false;
        }
        if (m_session != null)
        {
            m_session.logoff();
            m_session = null;
        }
        return true;
    }

    /**
     * @return the worker's IS session, logged on at first use
     * @throws RepositoryErrorException (scope 3) when the IS system cannot be reached
     */
    protected synchronized SSI_PD getSession()
    {
        if (m_session == null)
        {
            SSI_PD session = new SSI_PD();
            try
            {
                session.logon(m_connectParams);
            }
            catch (SSI_Exception se)
            {
                if (se.isImsUnavailable())
                {
                    throw new RepositoryErrorException(3, se, ExceptionCode.IS_CONNECT_ERROR,
                        new Object[] { m_connectParams.isNCHName });
                }
                throw new EngineRuntimeException(se, ExceptionCode.IS_SSI_LOGON_ERROR,
                    new Object[] { m_connectParams.isNCHName });
            }
            m_session = session;
        }
        return m_session;
    }

    /**
     * Reports that the IS document operations a transfer needs are not available here.
     */
    protected RepositoryErrorException transferNotAvailable()
    {
        return new RepositoryErrorException(3, ExceptionCode.IS_CONNECT_ERROR,
            new Object[] { m_connectParams.isNCHName });
    }
}
