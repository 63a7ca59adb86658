package com.fentanix.engine.content.replication;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpFailure;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpSuccess;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.comm.StorageDeviceCommOp;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A ReplicaWriterRemote will create content on one or more storage devices by invoking a single object store operation
 * on another site in the domain
 */
public class ReplicaWriterRemote extends ReplicaWriter {
    private static final Logger logger = Logger.getLogger(ReplicaWriterRemote.class, SubSystem.ContentStorage);
    private static final String clsnm = "ReplicaWriterRemote.";

    /**
     * A list of all the connectors to assign writes to, all from the same site and object store
     */
    private List<ExtConnector> connectors = null;
    /**
     * After each execution, contains the result of the remote upload for each storage device.
     */
    private List<UploadResultEntry> results = Collections.synchronizedList(new LinkedList<UploadResultEntry>());
    /**
     * The sublist of items from results that were uploaded successfully
     */
    private List<UploadResultEntry> successfulResults = Collections.synchronizedList(new LinkedList<UploadResultEntry>());
    /**
     * The sublist of items from results that failed upload
     */
    private List<UploadResultEntry> failedResults = Collections.synchronizedList(new LinkedList<UploadResultEntry>());
    /**
     * ID of the site on which to perform the remote upload.
     */
    private Id siteId = null;
    /**
     * ID of the storage devices to replicate to. Generated from the connectors list.
     */
    private Id[] storgeDeviceIds = null;
    /**
     * A human-readable, semicolon-separated list of the target storage devices for logging purposes
     */
    private String storageDevices = null;

    /**
     * The implicit super() is the no-arg constructor, which acquires nothing, so the permit is
     * taken here exactly once. connectors must be non-null. An empty list builds no results, and
     * execute then fails on reading element 0.
     */
    public ReplicaWriterRemote(Redirector redirector, Id siteId, List<ExtConnector> connectors, InputStream content, Id contentId,
                               long hashSequence, Boolean asyncReplication, Long contentSize, Boolean validateContent,
                               ContentSignatureInfo signatureInfo, Boolean validateSignature, Semaphore semaphore) {
        // Don't call super constructor
        this.redirector = redirector;
        this.siteId = siteId;
        this.connectors = connectors;
        this.content = content;
        this.contentId = contentId;
        this.hashSequence = hashSequence;
        this.asyncReplication = asyncReplication;
        this.contentSize = contentSize;
        this.validateContent = (validateContent != null) ? validateContent : Boolean.FALSE;
        this.signatureInfo = signatureInfo;
        this.validateSignature = validateSignature;
        localWriterId = writerId.incrementAndGet();

        this.workerSemaphore = semaphore;

        // Build a list of results, a human-readable String of storage device IDs, and a
        // separate array of device IDs for messaging.
        storgeDeviceIds = new Id[connectors.size()];
        StringBuffer connectorList = new StringBuffer();
        int i = 0;
        for (ExtConnector conn : connectors) {
            results.add(new UploadResultEntry(conn));
            if (i > 0) {
                connectorList.append("; ");
            }
            connectorList.append(conn.getConnectorId());
            storgeDeviceIds[i++] = conn.getConnectorId();
        }
        storageDevices = connectorList.toString();

        // Try to acquire a semaphore for the parent Storage Area to ensure that no one storage area can consume
        // more than its prescribed share of writer threads.
        try {
            // Same 5000 ms wait as the single-device writer. On failure the message carries the
            // joined device list, and no permit is held.
            boolean acquired = workerSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
            if (!acquired) {
                EngineRuntimeException ere = new EngineRuntimeException(
                        ExceptionCode.CONTENT_ASA_WRITER_SEMAPHORE_FAILED, null,
                        ExceptionContext.CONTENT_ASA_ITEM_CONTEXT,
                        new Object[]{redirector.getStorageAreaId(), storageDevices, contentId,
                                Long.valueOf(hashSequence)});
                throw ere;
            }

        } catch (InterruptedException e) {
            EngineRuntimeException ere = new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_ASA_WRITER_SEMAPHORE_FAILED, null,
                    ExceptionContext.CONTENT_ASA_ITEM_CONTEXT,
                    new Object[]{redirector.getStorageAreaId(), storageDevices, contentId,
                            Long.valueOf(hashSequence)});
            throw ere;
        }
    }

    @Override
    protected void execute(Id id, String name) {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(this.toString() + " thread starting");
        }

        boolean pipeException = false;
        boolean flushStreamAfterFailure = false;

        try {
            // Assume all connectors share a site and object store
            ExtConnector conn = connectors.get(0);
            String siteURL = conn.getStorageDeviceSiteURL();
            Id objectStoreId = conn.getObjectStoreId();

            if (lg) {
                logger.traceDetail(getName() + " attempting to create content [" + contentId + "] in remote site [" +
                        IdToNameCache.getSiteName(siteId) + "] for storage device(s): " + storageDevices);
            }

            StorageDeviceCommOp comm = new StorageDeviceCommOp(siteURL, siteId, objectStoreId);

            // signatureInfo is not forwarded, and the remote site receives a null signature.
            byte[] signature = null;    // no signature is sent

            // Do a remote create call to write the content to all targets.
            StorageDeviceContentOpResponse responses = comm.createContent(redirector.getStorageAreaId(),
                    storgeDeviceIds, contentId, hashSequence, content, asyncReplication, contentSize,
                    validateContent, signature, validateSignature);

            // Record the response for each storage device in its result entry. A failure is marked as such
            // and gets an Exception set into it.
            for (UploadResultEntry result : results) {
                Id storageDeviceId = result.getConnector().getConnectorId();
                StorageDeviceOpResponse sdResponse = responses.getResponse(storageDeviceId);

                // No response was received for this storage device
                if (sdResponse == null) {
                    // A device absent from the response is recorded as failed with its own
                    // exception, and the other devices are still processed.
                    EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.COMM_NO_RESPONSE_RECEIVED_FOR_DEVICE_CONTENT_CREATE, new Object[]{contentId, storageDeviceId});
                    logger.warn(getName() + " :" + ert.getLocalizedMessage());
                    result.setEx(ert);
                    failedResults.add(result);
                } else {
                    // Classify response as success or failure.
                    if (sdResponse instanceof StorageDeviceOpSuccess) {
                        result.setStatus(UploadResultEntry.Status.SUCCESS);
                        String externalIdentity = ((StorageDeviceOpSuccess) sdResponse).getExternalIdentity();
                        if (externalIdentity != null) {
                            result.setExternalIdentity(externalIdentity);
                        }
                        successfulResults.add(result);
                    } else {
                        logger.warn(getName() + " received remote create content failure for " + sdResponse);
                        result.setStatus(UploadResultEntry.Status.FAILED);
                        EngineRuntimeException ert = ((StorageDeviceOpFailure) sdResponse).getEx();
                        // A failure that carries no exception gets a generic one that includes the
                        // response text.
                        if (ert == null) {
                            ert = new EngineRuntimeException(ExceptionCode.COMM_UNKNOWN_RESPONSE_RECEIVED_FOR_DEVICE_CONTENT_CREATE, new Object[]{contentId, storageDeviceId, sdResponse.toString()});
                        }
                        result.setEx(ert);
                        // No offline processing here
                        failedResults.add(result);
                    }
                }
            }
        } catch (Throwable t) {
            logger.error(this.toString() + " failed", t);

            boolean preexistingContent = false;
            EngineRuntimeException ee = null;

            if (t instanceof EngineRuntimeException) {
                ee = (EngineRuntimeException) t;
                if ((ee.getExceptionCode() == ExceptionCode.CONTENT_PIPE_CLOSED) ||
                        (ee.getExceptionCode() == ExceptionCode.CONTENT_PIPE_TIMEOUT)) {
                    pipeException = true;
                } else if (ee.getExceptionCode() == ExceptionCode.CONTENT_ASA_OBJECT_EXISTS) {
                    preexistingContent = true;
                }
            } else {
                ee = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            // Save exception on results list, but only for results still marked as STARTING
            for (UploadResultEntry result : results) {
                if (result.getStatus() == UploadResultEntry.Status.STARTING) {
                    result.setEx(ee);
                    failedResults.add(result);
                }
            }

            // Save the storage device for offline tracking if there was any kind of exception
            // other than an input stream exception.
            if (!pipeException) {
                // Indicate that we should consume input stream after releasing the Semaphore
                flushStreamAfterFailure = true;

                // Track the device for offline only if it wasn't an existing content exception
                // In that case, we know the storage device is still up and available.
                if (!preexistingContent) {
                    // The single remote call failed as a whole, so every target device is tracked
                    // offline, not just one.
                    for (ExtConnector conn : connectors) {
                        ConnectivityTask.trackOfflineReplica(conn.getObjectStoreId(), conn.getConnectorId(),
                                20);
                    }
                }
            }
        } finally {
            // The permit is released before draining, as in the single-device writer.
            releaseSemaphore();
        }

        // Drain whatever is left in the stream unless the pipe itself failed.
        if (!pipeException) {
            // Drain to EOF unless the pipe failed. After success, leftover bytes mean the remote
            // site stopped reading early.
            long numConsumed = consumeStream();
            if (numConsumed > 0) {
                if (flushStreamAfterFailure) {
                    if (lg) {
                        logger.traceDetail(this.toString() + " threw away " + numConsumed + " bytes from " +
                                "input stream after write failure");
                    }
                } else {
                    logger.warn(this.toString() + " threw away " + numConsumed + " bytes from " +
                            "input stream after remote site finished uploading the content.");
                }
            }
        }
    }

    @Override
    public boolean setHungThread() {
        // Do offline processing and decrement writer count for all connectors
        for (ExtConnector conn : connectors) {
            ConnectivityTask.trackOfflineReplica(conn.getObjectStoreId(), conn.getConnectorId(),
                    20);
        }

        EngineRuntimeException ert = new EngineRuntimeException(
                ExceptionCode.COMM_CREATE_CONTENT_HUNG_THREAD, new Object[]{contentId,
                IdToNameCache.getSiteName(siteId)});
        for (UploadResultEntry result : results) {
            if (result.getStatus() == UploadResultEntry.Status.STARTING) {
                result.setEx(ert);
                failedResults.add(result);
            }
        }
        releaseSemaphore();
        // Returns the previous flag, so true means the writer was already marked hung.
        return hungThread.getAndSet(true);
    }

    @Override
    public int getNumSuceeded() {
        // Counts devices that succeeded, which may be fewer than the connectors when some failed.
        return successfulResults.size();
    }

    @Override
    public List<UploadResultEntry> getResults() {
        List returnList = new LinkedList<UploadResultEntry>();
        // The copy is made under the list's lock, so callers get a snapshot that later adds cannot
        // change.
        synchronized (results) {
            returnList.addAll(results);
        }
        return returnList;
    }

    @Override
    public List<UploadResultEntry> getSuccessfulResults() {
        List returnList = new LinkedList<UploadResultEntry>();
        synchronized (successfulResults) {
            returnList.addAll(successfulResults);
        }
        return returnList;
    }

    @Override
    public boolean writeComplete() {
        // We're complete only if none of the results are still in STARTING
        synchronized (results) {
            // With no connectors there is nothing STARTING, so the write counts as complete at
            // once.
            for (UploadResultEntry result : results) {
                if (result.getStatus() == UploadResultEntry.Status.STARTING) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean writeFailed() {
        // True as soon as any device failed, even if others succeeded, so this and writeComplete
        // can both be true.
        if (failedResults.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuffer sdStatus = new StringBuffer();
        // A synchronized list must be locked by hand for iteration. Otherwise a concurrent add
        // could break the loop.
        synchronized (results) {
            int i = 0;
            for (UploadResultEntry result : results) {
                if (i++ > 0) {
                    sdStatus.append(", ");
                }
                sdStatus.append("[");
                sdStatus.append(result.getConnector().getConnectorId());
                sdStatus.append("]=");
                sdStatus.append(result.getStatus().name());
            }
        }
        return ReplicaWriterRemote.class.getSimpleName() + "." + localWriterId + ", contentId=" + contentId +
                ", status=" + sdStatus.toString();
    }

    /**
     * Return the name of this writer instance
     */
    protected String getName() {
        return ReplicaWriterRemote.class.getSimpleName() + "." + localWriterId;
    }

    @Override
    protected String getName(Id id, String name) {
        return getName();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
