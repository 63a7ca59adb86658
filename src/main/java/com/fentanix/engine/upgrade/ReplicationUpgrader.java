package com.fentanix.engine.upgrade;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.collection.ExternalRepositorySet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.queueitem.AsyncUpgradeQueueItemHandler;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object store upgrade phase that moves content federated from Image Services
 * onto replication: every fixed storage area of the object store on an Image
 * Services device is tied to the device's Image Services repository and to a
 * replication group, and an asynchronous upgrade is queued that gives the
 * documents and annotations in those areas their external identities. The
 * areas are handed to the asynchronous upgrade as serialized tuples.
 */
public class ReplicationUpgrader extends ObjectStoreUpgrader
{
    /**
     * The fixed storage areas of one Image Services device, with the repository
     * and the replication group their content is moved to.
     */
    public static class Tuple
    {
        public Id fcdId;
        public Id isrId;
        public Id rgId;
        public ArrayList<Id> fsaIds;
    }

    /** The asynchronous upgrade type of the replication upgrade. */
    private static final int REPLICATION_ASYNC_UPGRADE = 4;

    /**
     * Constructor.
     *
     * @param targetId the Id of the object store to upgrade.
     * @param startPhase starting phase.
     * @param ut the UpgraderTask object that runs this upgrade
     */
    public ReplicationUpgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase, ut);
    }

    @Override
    protected void initEndPhase()
    {
        setEndPhase(UpgraderRegistry.UpgradeAddOnPhase);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode)
    {
        logStart(retryCount, lastExceptionCode);

        ArrayList<Tuple> tuples = buildTuples();
        if (tuples.size() > 0)
        {
            logger.info("Queuing the replication upgrade of " + tuples.size() + " Image Services device(s).");
            AsyncUpgradeQueueItemHandler.queueNextChunk(REPLICATION_ASYNC_UPGRADE, getTargetId(),
                    "Document", Id.ZERO_ID, serializeTuples(tuples));
        }

        updateNextPhase();

        logEnd();
    }

    /**
     * Groups the fixed storage areas of the object store on Image Services devices
     * by device, each with its device's repository and a replication group.
     */
    private ArrayList<Tuple> buildTuples()
    {
        Map<Id, Tuple> byDevice = new LinkedHashMap<Id, Tuple>();
        Map<Id, ImageServicesRepository> repositories = getImageServicesRepositories();

        Iterator iter = ContentStorage.getContentAreaList(getTargetId()).iterator();
        while (iter.hasNext())
        {
            BaseContentArea ca = (BaseContentArea) iter.next();
            Id fcdId = ca.getFixedContentDeviceId();
            if (fcdId == null || !repositories.containsKey(fcdId))
                continue;

            Tuple tuple = byDevice.get(fcdId);
            if (tuple == null)
            {
                ImageServicesRepository isr = repositories.get(fcdId);
                tuple = new Tuple();
                tuple.fcdId = fcdId;
                tuple.isrId = isr.get_Id();
                tuple.rgId = createReplicationGroup(isr);
                tuple.fsaIds = new ArrayList<Id>();
                byDevice.put(fcdId, tuple);
            }
            tuple.fsaIds.add(ca.getStorageAreaId());
        }
        return new ArrayList<Tuple>(byDevice.values());
    }

    /**
     * @return the domain's Image Services repositories, by the id of their device
     */
    private Map<Id, ImageServicesRepository> getImageServicesRepositories()
    {
        Map<Id, ImageServicesRepository> result = new HashMap<Id, ImageServicesRepository>();
        DomainImpl domain = CallState.getCallContext().getDomain();
        domain.fetchProperty("ExternalRepositories", null);
        ExternalRepositorySet ers = domain.get_ExternalRepositories();
        if (ers == null)
            return result;
        Iterator i = ers.iterator();
        while (i.hasNext())
        {
            Object er = i.next();
            if (er instanceof ImageServicesRepository)
            {
                ImageServicesRepository isr = (ImageServicesRepository) er;
                FixedContentDevice fcd = isr.get_FixedContentDevice();
                if (fcd instanceof IMFixedContentDevice)
                    result.put(fcd.get_Id(), isr);
            }
        }
        return result;
    }

    /**
     * Creates the replication group the content of a repository is moved to.
     *
     * @return the id of the new group
     */
    private Id createReplicationGroup(ImageServicesRepository isr)
    {
        DomainImpl domain = CallState.getCallContext().getDomain();
        ReplicationGroup rg = Factory.ReplicationGroup.createInstance(domain, null);
        rg.set_DisplayName("rg" + isr.get_DisplayName());
        logger.info("Creating ReplicationGroup " + rg.get_DisplayName() + "...");
        rg.save(RefreshMode.REFRESH);
        return rg.get_Id();
    }

    //---------------------------------------------------------------------
    // Tuples

    /**
     * The serial form: the tuple count, then per tuple the device, repository and
     * group ids (16 bytes each), the count of storage areas and their ids.
     */
    public static byte[] serializeTuples(ArrayList<Tuple> tuples)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(tuples.size());
            for (Tuple tuple : tuples)
            {
                out.write(tuple.fcdId.getBytes());
                out.write(tuple.isrId.getBytes());
                out.write(tuple.rgId.getBytes());
                out.writeInt(tuple.fsaIds.size());
                for (Id fsaId : tuple.fsaIds)
                    out.write(fsaId.getBytes());
            }
            out.close();
            return baos.toByteArray();
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Reads tuples from the form written by serializeTuples.
     *
     * @return the tuples, empty for null or empty data
     */
    public static ArrayList<Tuple> deserializeTuples(byte[] data)
    {
        ArrayList<Tuple> tuples = new ArrayList<Tuple>();
        if (data == null || data.length == 0)
            return tuples;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                Tuple tuple = new Tuple();
                tuple.fcdId = readId(in);
                tuple.isrId = readId(in);
                tuple.rgId = readId(in);
                int fsaCount = in.readInt();
                tuple.fsaIds = new ArrayList<Id>(fsaCount);
                for (int j = 0; j < fsaCount; j++)
                    tuple.fsaIds.add(readId(in));
                tuples.add(tuple);
            }
            return tuples;
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    private static Id readId(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[16];
        in.readFully(bytes);
        return new Id(bytes);
    }

    /**
     * @return the tuples as text, for tracing
     */
    public static String printTuples(ArrayList<Tuple> tuples)
    {
        StringBuilder sb = new StringBuilder("Replication upgrade tuples:");
        if (tuples == null)
            return sb.append(" none").toString();
        for (Tuple tuple : tuples)
        {
            sb.append(" [fcd=").append(tuple.fcdId)
              .append(", isr=").append(tuple.isrId)
              .append(", rg=").append(tuple.rgId)
              .append(", fsas=").append(tuple.fsaIds).append(']');
        }
        return sb.toString();
    }

    //---------------------------------------------------------------------
    // Cleanup of the objects replaced by replication

    public static void deletePropertyTemplate(ObjectStore objectStore, Id id, Logger logger)
    {
        deleteObject("PropertyTemplate", objectStore, id, logger);
    }

    public static void deleteSubscription(ObjectStore objectStore, Id id, Logger logger)
    {
        deleteObject("Subscription", objectStore, id, logger);
    }

    public static void deleteEventAction(ObjectStore objectStore, Id id, Logger logger)
    {
        deleteObject("EventAction", objectStore, id, logger);
    }

    /**
     * Deletes the object; an object that does not exist is only logged.
     */
    private static void deleteObject(String className, ObjectStore objectStore, Id id, Logger logger)
    {
        try
        {
            IndependentlyPersistableObject obj =
                (IndependentlyPersistableObject) EngineObjectFactory.getInstance(className, id, (ObjectStoreImpl) objectStore);
            obj.delete();
            obj.save(RefreshMode.NO_REFRESH);
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Deleted " + className + " " + id);
        }
        catch (EngineRuntimeException ere)
        {
            if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
                throw ere;
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(className + " " + id + " not found; nothing to delete.");
        }
    }
}
