package com.fentanix.engine.is.pd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.is.fntypes.FN_IS_INX_IndexDesc;
import com.fentanix.engine.is.fntypes.SSI_EM_DocClassGUIDs;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.ssi.SSI_EM;
import com.fentanix.engine.is.ssi.util.SSI_ConnectionParameters;
import com.fentanix.engine.replication.provider.RepositoryErrorException;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The document classes of an IS system and their properties, read through an administrative
 * session and shared by the replication provider and its workers. Readers bracket their use
 * with beginUse and endUse; beginUse reads the configuration first when it was never read or
 * setRefreshNeeded was called since.
 */
public class ImageServicesConfig
{
    private static Logger logger = Logger.getLogger(ImageServicesConfig.class, SubSystem.Replication);

    private final SSI_ConnectionParameters m_connectParams;

    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    private volatile boolean m_refreshNeeded = true;

    /** Document class names, sorted */
    private ArrayList<String> m_classNames = new ArrayList<String>();

    /** IS id of each document class */
    private HashMap<String, Integer> m_classIds = new HashMap<String, Integer>();

    /** Default domain and object store of each document class */
    private HashMap<String, SSI_EM_DocClassGUIDs> m_classGUIDs = new HashMap<String, SSI_EM_DocClassGUIDs>();

    /** Property names of each document class, in the order of the class */
    private HashMap<String, ArrayList<String>> m_classProps = new HashMap<String, ArrayList<String>>();

    /** Description of each property, by name */
    private HashMap<String, FN_IS_INX_IndexDesc> m_indexDescs = new HashMap<String, FN_IS_INX_IndexDesc>();

    public ImageServicesConfig(SSI_ConnectionParameters connectParams)
    {
        m_connectParams = connectParams;
    }

    /**
     * Makes the next beginUse read the configuration again.
     */
    public void setRefreshNeeded()
    {
        m_refreshNeeded = true;
    }

    /**
     * Starts a use of the configuration, reading it first if needed; endUse must follow.
     * 
     * @throws RepositoryErrorException (scope 3) when the IS system cannot be reached
     */
    public void beginUse()
    {
        if (m_refreshNeeded)
        {
            m_lock.writeLock().lock();
            try
            {
                if (m_refreshNeeded)
                {
                    load();
                    m_refreshNeeded = false;
                }
                // Downgrade: the read lock is taken before the write lock is let go.
                m_lock.readLock().lock();
            }
            finally
            {
                m_lock.writeLock().unlock();
            }
            return;
        }
        m_lock.readLock().lock();
    }

    /**
     * Ends a use started by beginUse.
     */
    public void endUse()
    {
        m_lock.readLock().unlock();
    }

    /**
     * @return the names of the IS document classes, sorted
     */
    public ArrayList<String> getISDocClassList()
    {
        return m_classNames;
    }

    /**
     * @return the IS id of the document class, or -1 when the IS system has no such class
     */
    public int isClassNameToId(String className)
    {
        Integer id = m_classIds.get(className);
        return (id == null) ? -1 : id.intValue();
    }

    /**
     * @return the property names of the document class; empty for an unknown class
     */
    public ArrayList<String> getISDocClassPropList(String className)
    {
        ArrayList<String> props = m_classProps.get(className);
        return (props == null) ? new ArrayList<String>() : props;
    }

    /**
     * @return the default domain and object store of the document class, or null
     */
    public SSI_EM_DocClassGUIDs getISDocClassGUIDs(String className)
    {
        return m_classGUIDs.get(className);
    }

    /**
     * @return the description of the property, or null for an unknown property
     */
    public FN_IS_INX_IndexDesc getIndexDesc(String propertyName)
    {
        return m_indexDescs.get(propertyName);
    }

    /**
     * Reads the configuration through an administrative session; the caller holds the write lock.
     */
    private void load()
    {
        ArrayList<String> classNames = new ArrayList<String>();
        HashMap<String, Integer> classIds = new HashMap<String, Integer>();
        HashMap<String, SSI_EM_DocClassGUIDs> classGUIDs = new HashMap<String, SSI_EM_DocClassGUIDs>();
        HashMap<String, ArrayList<String>> classProps = new HashMap<String, ArrayList<String>>();
        HashMap<String, FN_IS_INX_IndexDesc> indexDescs = new HashMap<String, FN_IS_INX_IndexDesc>();

        SSI_EM em = new SSI_EM();
        try
        {
            em.logon(m_connectParams.isNCHName, m_connectParams.userName, m_connectParams.password,
                m_connectParams.tempFileDir, m_connectParams.javaVirtualMachine,
                m_connectParams.fixedContentDeviceId);
            try
            {
                List<SSI_EM_DocClassGUIDs> guids = em.getAllDocClassGUIDs();
                for (Iterator<SSI_EM_DocClassGUIDs> it = guids.iterator(); it.hasNext();)
                {
                    SSI_EM_DocClassGUIDs g = it.next();
                    String name = g.getDocClassName();
                    classNames.add(name);
                    classGUIDs.put(name, g);
                    classIds.put(name, Integer.valueOf(em.getDocClassId(name)));

                    ArrayList<String> props = new ArrayList<String>();
                    List<FN_IS_INX_IndexDesc> descs = em.getPropertiesOfDocClass(name, 0);
                    for (Iterator<FN_IS_INX_IndexDesc> itd = descs.iterator(); itd.hasNext();)
                    {
                        FN_IS_INX_IndexDesc desc = itd.next();
                        String propName = desc.getIndexName().getString().trim();
                        props.add(propName);
                        indexDescs.put(propName, desc);
                    }
                    classProps.put(name, props);
                }
            }
            finally
            {
                em.logoff();
            }
        }
        catch (SSI_Exception se)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Reading the configuration of " + m_connectParams.isNCHName + " failed: " + se);
            }
            if (se.isImsUnavailable())
            {
                throw new RepositoryErrorException(3, se, ExceptionCode.IS_CONNECT_ERROR,
                    new Object[] { m_connectParams.isNCHName });
            }
            throw new EngineRuntimeException(se, ExceptionCode.IS_CONNECT_ERROR,
                new Object[] { m_connectParams.isNCHName });
        }

        Collections.sort(classNames);
        m_classNames = classNames;
        m_classIds = classIds;
        m_classGUIDs = classGUIDs;
        m_classProps = classProps;
        m_indexDescs = indexDescs;
    }
}
