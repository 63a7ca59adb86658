/*
 * Routes content operations for one storage area to its replica storage devices. For each
 * connector it either acts directly through the connector or asks the server at the device's site
 * through StorageDeviceCommOp. A connector counts as remote only when it is not site-local, has a
 * site URL and server communication is enabled; remote failures can fall back to direct access
 * when local-site fallback is enabled. Uploads read the input once and fan each block out to one
 * UploadStream per local replica and one per remote site, then wait on a shared semaphore and
 * progress snapshots before merging results. Delete and validate group replicas by site, make one
 * remote call per site, and merge per-connector result arrays into one result object.
 */
package com.fentanix.engine.content.replication;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.ContentElementInfoData;
import com.fentanix.apiimpl.util.BufferedBlock;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.comm.StorageDeviceCommOp;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Instance state is set only in the constructor and no method changes it, so the public operations
 * do not depend on each other's call order.
 */
public class Redirector
{
    private static final Logger logger = Logger.getLogger(Redirector.class,SubSystem.ContentStorage);

    /**
     * Prefix for trace messages so each one names the method that issued it.
     */
    private static final String clsnm = "Redirector.";

    /**
     * Size in bytes of the read buffer that uploadContent fills and turns into blocks; 262144 is
     * the fallback handed to the configuration lookup in the constructor, and this value is also
     * the divisor when the per-stream block capacity is derived.
     */
    private int contentBufferSize = 262144;
    private Id storageAreaId = null;
    /**
     * Both timeouts are passed to every UploadStream, and writeTimeoutMs is also the limit for
     * each attempt to collect all worker permits in uploadContent; the one-argument constructor
     * sets both to 0.
     */
    private long readTimeoutMs = 0;
    private long writeTimeoutMs = 0;
    /**
     * When false, every connector is handled directly, even one that is not site-local, because
     * each remote branch requires this flag.
     */
    private boolean serverCommunicationEnabled = true;
    /**
     * When false, a failed remote call in createReplica, testReplica and openContent is rethrown
     * at once, and deleteContent and validateContent skip their per-connector retry pass.
     */
    private boolean localSiteFallbackEnabled = true;

    public Redirector(Id storageAreaId)
    {
        // Delegates with zero read and write timeouts.
        this(storageAreaId, 0L, 0L);
    }

    public Redirector(Id storageAreaId, long readTimeoutMs, long writeTimeoutMs)
    {
        this.storageAreaId = storageAreaId;
        this.readTimeoutMs = readTimeoutMs;
        this.writeTimeoutMs = writeTimeoutMs;
        // Configuration overrides the field defaults once, at construction; no other method reads
        // the configuration again.
        contentBufferSize = ConfigValueLookup.getValueAsInt("Advanced.UploadSyncWriteBufferSize", contentBufferSize);
        serverCommunicationEnabled = ConfigValueLookup.getValueAsBoolean("ServerComm.Enabled", serverCommunicationEnabled);
        localSiteFallbackEnabled = ConfigValueLookup.getValueAsBoolean("ServerComm.EnableLocalSiteFallback", localSiteFallbackEnabled);

        if( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail(clsnm + "constructor, contentBufferSize=" + contentBufferSize + ", readTimeoutMs=" + this.readTimeoutMs + ", writeTimeoutMs=" + this.writeTimeoutMs + ", serverCommunicationEnabled=" + serverCommunicationEnabled + ", localSiteFallbackEnabled=" + localSiteFallbackEnabled);
        }
    }

    public Id getStorageAreaId()
    {
        return storageAreaId;
    }

    /**
     * Creates the replica for the given phase either at the device's remote site or directly
     * through the connector. On a remote failure with fallback enabled it runs
     * connector.testReplica(true) and then creates locally; if either step throws, the original
     * remote exception is rethrown, so the caller sees the remote cause rather than the local one.
     */
    public void createReplica(ExtConnector connector, int phase)
    {
        boolean lg = logger.isDetailTraceEnabled();

        // The connector id serves as the display name, and it is resolved to a readable name only
        // when detail tracing is on, so the lookup is skipped otherwise.
        String connName = connector.getConnectorId().toString();
        if( lg )
        {
            connName = IdToNameCache.getStorageDeviceName( connector.getObjectStoreId(), connector.getConnectorId() );
            logger.traceDetail(clsnm + "createReplica, storageDevice=" + connName);
        }

        // The same three-part test appears in testReplica, openContent and testConnectivity: a
        // site-local connector, one without a site URL, or any connector while server
        // communication is off takes the direct branch below.
        if( !connector.isSiteLocal() && connector.getStorageDeviceSiteURL() != null && serverCommunicationEnabled )
        {
            try
            {
                StorageDeviceCommOp comm = new StorageDeviceCommOp(connector.getStorageDeviceSiteURL(), connector.getSiteId(), connector.getObjectStoreId());
                if( lg )
                    logger.traceDetail("Invoking phase " + phase + " create replica at remote site " + IdToNameCache.getSiteName(connector.getSiteId()) + " for " + connName);
                comm.createReplica(phase, (EngineObjectImpl)connector.getStorageDevice(),connector.getConnectorId());
            }
            catch(EngineRuntimeException ert)
            {
                if( !localSiteFallbackEnabled )
                {
                    throw ert;
                }

                try
                {
                    if( lg )
                        logger.traceDetail("Phase " + phase + " create replica at remote site " + IdToNameCache.getSiteName(connector.getSiteId()) + " failed for " + connName + ".  Attempting to create locally.");
                    // If this direct test throws, the local create is never attempted and the
                    // catch below rethrows the remote exception.
                    connector.testReplica(true);
                    connector.createReplica(phase);
                }
                catch(Exception ert2)
                {
                    if( lg )
                        logger.traceDetail("After failure to create storage device " + connName + " at remote site " + IdToNameCache.getSiteName(connector.getSiteId()) + ", attempt to create it locally also failed: " + ert2);
                    throw ert;
                }
            }
        }
        else
        {
            if( lg )
                logger.traceDetail("phase " + phase + " create replica locally for " + connName);
            connector.createReplica(phase);
        }
    }

    /**
     * Verifies access to the replica's storage device, remotely through validateReplicaAccess or
     * directly through connector.testReplica(true), and asserts that the outcome is true. A remote
     * exception with fallback enabled is retried directly, while a direct result of false is not
     * thrown here but is left to the final assertion.
     */
    public void testReplica(ExtConnector connector)
    {
        boolean lg = logger.isDetailTraceEnabled();

        String connName = connector.getConnectorId().toString();
        if( lg )
        {
            connName = IdToNameCache.getStorageDeviceName( connector.getObjectStoreId(), connector.getConnectorId() );
            logger.traceDetail(clsnm + "testReplica, storageDevice=" + connName);
        }

        boolean status = true;
        if( !connector.isSiteLocal() && connector.getStorageDeviceSiteURL() != null && serverCommunicationEnabled )
        {
            try
            {
                StorageDeviceCommOp comm = new StorageDeviceCommOp(connector.getStorageDeviceSiteURL(), connector.getSiteId(), connector.getObjectStoreId());
                if( lg )
                    logger.traceDetail("Validate that storage device " + connName + " can be accessed at site " + IdToNameCache.getSiteName(connector.getSiteId()));
                comm.validateReplicaAccess( (EngineObjectImpl)connector.getStorageDevice() );
                // Reaching this line means validateReplicaAccess returned without throwing, which
                // is the only success signal the remote call gives.
                status = true;
            }
            catch(EngineRuntimeException ert)
            {
                if( !localSiteFallbackEnabled )
                {
                    throw ert;
                }

                try
                {
                    status = connector.testReplica(true);
                }
                catch(Exception ert2)
                {
                    if( lg )
                        logger.traceDetail("After failure to validate access to storage device " + connName + " at remote site " + IdToNameCache.getSiteName(connector.getSiteId()) + ", attempt to validate it locally also failed: " + ert2);
                    throw ert;
                }
            }
        }
        else
        {
            if( lg )
                logger.traceDetail("Validate local access to storage device " + connName);
            status = connector.testReplica(true);
        }

        // status can be false only when a direct testReplica returned false, and that case is
        // handled solely by this assertion.
        ExtUtil._assert( status, "status == true" );
    }

    /**
     * Writes new content to at least requiredReplicas and at most desiredReplicas of the primary
     * connectors. It returns a two-element array holding the bytes written and the connectors that
     * succeeded. It throws if too few connectors exist, if too few are usable, or if too few
     * finish the write, and in the last case it names the successes and failures.
     */
    public Object[] createContent(ExtConnector[] primary, int requiredReplicas, int desiredReplicas, InputStream s, Id contentId, long hashSequence, Id batchId)
    {
        boolean lg = logger.isDetailTraceEnabled();
        ConnectivityTask.verboseTracingEnabled();

        if( lg ) logger.traceDetail(clsnm + "createContent, storageAreaId=" + storageAreaId + ", contentId=" + contentId + ", hashSequence=" + hashSequence + ", requiredReplicas=" + requiredReplicas + ", desiredReplicas=" + desiredReplicas);

        ExtUtil._assert( requiredReplicas > 0, "requiredReplicas > 0" );
        ExtUtil._assert( desiredReplicas >= requiredReplicas, "desiredReplicas >= requiredReplicas" );

        // A null primary array counts as zero connectors, so with requiredReplicas of at least 1
        // it is rejected just below, before primary is dereferenced.
        int max = 0;
        if( primary != null )
            max += primary.length;

        // Example: 2 primaries with requiredReplicas 3 fail here before any reachability check.
        if( requiredReplicas > max )
        {
            // not enough primary
            EngineRuntimeException ere = new EngineRuntimeException(ExceptionCode.CONTENT_ASA_NOT_ENOUGH_REPLICAS, new Object[] { Integer.valueOf(max), Integer.valueOf(requiredReplicas)}, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[]{storageAreaId, Id.ZERO_ID, contentId, hashSequence});
            throw ere;
        }

        // Reachable connectors are packed at the front of targets in their original order, so the
        // desiredReplicas cut below keeps reachable ones first.
        ExtConnector targets[] = new ExtConnector[max];
        int actual = 0;
        int unreachable = 0;
        for( int i=0; i<primary.length; i++ )
        {
            if( primary[i].replicaReachable() )
                targets[actual++] = primary[i];
            else
                unreachable += 1;
        }

        // If the reachable connectors alone cannot meet the requirement but some were unreachable,
        // every primary connector is used, in original order. Example: 4 primaries with 1
        // reachable and requiredReplicas 2 gives actual 1, so targets becomes all 4 and actual
        // becomes 4.
        if( requiredReplicas > actual && unreachable > 0 )
        {
            if( lg )
                logger.traceDetail("not enough replicas (need " + requiredReplicas + ", found " + actual + ") but there are (" + unreachable + ") unreachable replicas, will use unreachable replicas");
            targets = new ExtConnector[max];
            actual = 0;
            for( int i=0; i<primary.length; i++ )
            {
                targets[actual++] = primary[i];
            }
        }

        // After the fallback above, actual equals the primary count, which already passed the
        // first check, so this throws only when no connector was unreachable and too few were
        // reachable.
        if( requiredReplicas > actual )
        {
            // not enough primary
            EngineRuntimeException ere = new EngineRuntimeException(ExceptionCode.CONTENT_ASA_NOT_ENOUGH_REPLICAS, new Object[] { Integer.valueOf(actual), Integer.valueOf(requiredReplicas)}, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[]{storageAreaId, Id.ZERO_ID, contentId, hashSequence});
            throw ere;
        }

        // Only the first actual entries of targets are uploaded to. Continuing the example with
        // desiredReplicas 3, actual drops from 4 to 3 and the fourth primary is left out.
        if( actual > desiredReplicas )
            actual = desiredReplicas;

        if( lg )
        {
            logger.traceDetail("created set of " + actual + " connectors for upload");
            for( int i=0; i<actual; i++ )
                logger.traceDetail(i + " " + targets[i].toString());
        }

        // write the content to the replicas
        UploadResult result = uploadContent(targets, actual, s, contentId, hashSequence, batchId, Boolean.FALSE, null, Boolean.FALSE, null, null, requiredReplicas );

        // at this point, we need to be able to determine that the correct number wrote
        int replicasWritten = result.getNumSucceeded();

        // Builds comma-separated lists of the succeeded connector ids and of the failed ids with
        // their exception text, where a failed entry without an exception is shown as a timeout.
        // Both lists go into the exception. Example: requiredReplicas 2 with one success and two
        // failures reports 1 of 2 written.
        if( requiredReplicas > replicasWritten )
        {
            StringBuffer sr = new StringBuffer();
            StringBuffer fr = new StringBuffer();

            if( result.getSucessfulReplicas() != null )
            {
                for( int r=0; r<result.getSucessfulReplicas().size(); r++)
                {
                    if(r > 0 )
                        sr.append(", ");
                    sr.append( result.getSucessfulReplicas().get(r).getConnectorId() );
                }
            }

            if( result.getFailedReplicas() != null )
            {
                for( int r=0; r<result.getFailedReplicas().size(); r++)
                {
                    UploadResultEntry e = result.getFailedReplicas().get(r);

                    EngineRuntimeException ere = e.getEx();

                    if( r > 0 )
                        fr.append(", ");
                    fr.append( e.getConnector().getConnectorId() + " : " + (ere==null? "timeout" : ere.toString()) );
                }
            }

            if( lg )
                logger.traceDetail( "Not enough replicas written, required=" + requiredReplicas + ", NumSucceeded=" + result.getNumSucceeded() + ", NumFailed=" + result.getNumFailed() + ", successful replicas: " + sr.toString() + ", failed replicas: " + fr.toString() + ", storageAreaId=" + storageAreaId + ", contentId=" + contentId );

            EngineRuntimeException ere = new EngineRuntimeException( ExceptionCode.CONTENT_ASA_NOT_ENOUGH_REPLICAS_WRITTEN, new Object[] { Integer.valueOf(replicasWritten), Integer.valueOf(requiredReplicas)}, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT_WITH_CAUSE, new Object[]{storageAreaId, Id.ZERO_ID, contentId, hashSequence, sr.toString(), fr.toString()});
            throw ere;
        }

        // Index 0 holds the byte count read from the input and handed to the streams. Index 1
        // holds only the connectors that succeeded, which can be fewer than actual but not fewer
        // than requiredReplicas.
        ExtConnector rw[] = result.getSucessfulReplicas().toArray(new ExtConnector[0]);

        Object[] o = new Object[2];
        o[0] = result.getBytesWritten();
        o[1] = rw;
        return o;
    }

    /**
     * Creates content directly through one connector, with no remote routing. The connector
     * returns [size, exists]; content that already exists is logged as an error and thrown as an
     * object-exists failure.
     */
    public void createContentLocally(ExtConnector conn, InputStream content, Id contentId, long hashSequence)
    {
        Object[] rsvp = conn.createContent(content, contentId, hashSequence);

        long size = ((Long)rsvp[0]).longValue();
        boolean exists = ((Boolean)rsvp[1]).booleanValue();

        if( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail("createContent completed, size=" + size + ", exists=" + exists);
        }

        if( exists )
        {
            logger.error("create content failed due to unexpected pre-existing content for contentId=" + contentId + " in storage device " + conn.getConnectorId());
            throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_OBJECT_EXISTS, new Object[] { conn.getConnectorId(), contentId});
        }
    }

    /**
     * Reads the content once and sends every block to each upload stream, then waits for the
     * streams to finish. Only the first actual connectors are used, and connectors[0] supplies the
     * object store id, so the array must not be empty. Returns the merged per-replica results and
     * the byte count; when uploadBatchId is set, the batch expire time is checked before every
     * block is sent and on every wait pass.
     */
    public UploadResult uploadContent(
        ExtConnector[] connectors,
        int actual,
        InputStream content,
        Id contentId,
        long hashSequence,
        Id uploadBatchId,
        Boolean asyncReplication,
        Long contentSize,
        Boolean validateContent,
        ContentSignatureInfo signatureInfo,
        Boolean validateSignature,
        int requiredReplicas)
    {
        boolean lg = logger.isDetailTraceEnabled();
        boolean verbose = ConnectivityTask.verboseTracingEnabled();
        long startTm = System.currentTimeMillis();

        ReplicasBySite replicasBySite = new ReplicasBySite( connectors, actual, serverCommunicationEnabled );
        List<ExtConnector> localReplicas = replicasBySite.getLocalReplicas();
        HashMap<Id, List<ExtConnector>> remoteReplicas = replicasBySite.getRemoteReplicasBySite();
        // All replicas of one remote site share one stream, so numUploadStreams counts streams,
        // not connectors: two local replicas plus three replicas in one remote site give 3
        // streams. The semaphore starts with one permit per stream.
        int numUploadStreams = localReplicas.size() + remoteReplicas.size();
        Semaphore workerSemaphore = new Semaphore( numUploadStreams );
        Id objectStoreId = connectors[0].getObjectStoreId();
        long bytesWritten = 0L;
        UploadStream[] streams = null;
        byte[] data = new byte[contentBufferSize];

        int pipeBufferSize = ContentConfigHelper.getIntValue(GCDAttributeId.MAXIMUM_UPLOAD_BUFFER_SIZE, 2048);
        // Block capacity per stream is the ceiling of the pipe buffer size times 1024 divided by
        // contentBufferSize. With the fallback 2048 and a 262144-byte buffer, (2048*1024 - 1) /
        // 262144 = 7, and adding 1 gives 8 blocks.
        int capacity = (( pipeBufferSize * 1024 - 1 ) / contentBufferSize ) + 1;

        while (true)
        {
            // read from the source input stream
            int size = 0;
            try
            {
                // read returns -1 at end of input, and that value becomes the final block below;
                // an IOException ends the whole upload as a bad-input failure.
                size = content.read(data);
                if( verbose )
                    logger.traceDetail("Redirector.uploadContent " + contentId + ": read " + size + " bytes from input stream" );
            }
            catch (IOException e)
            {
                EngineRuntimeException ere =
                    new EngineRuntimeException( e, ExceptionCode.CONTENT_ASA_DOC_CREATE_FAILED_BAD_INPUT, null, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[] { storageAreaId, Id.ZERO_ID, contentId, hashSequence } );
                throw ere;
            }

            // Once the current time reaches the batch expire time, the upload stops with a timeout
            // that reports whole seconds since the method began, so 95400 ms reports 95.
            if( uploadBatchId != null )
            {
                long expireTime = ConnectivityTask.getDocumentUploadExpireTime( objectStoreId, uploadBatchId );
                if (System.currentTimeMillis() >= expireTime)
                {
                    if( logger.isModerateTraceEnabled() )
                        logger.traceDetail("Redirector.createContent content upload expired for  contentId: " + contentId );

                    long elpSeconds = (System.currentTimeMillis() - startTm) / 1000L;

                    throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_UPLOAD_TIMEOUT, new Object[] { Long.valueOf(elpSeconds), contentId, storageAreaId });
                }
            }

            // Streams are created after the first read and expiry check succeed, so a failure
            // there leaves no streams to wait for. Local streams fill the first slots, followed by
            // one stream per remote site in key-set order.
            if( streams == null )
            {
                streams = new UploadStream[numUploadStreams];
                int i = 0;
                for( ExtConnector conn : localReplicas )
                {
                    streams[i++] = new UploadStream( this, conn, contentId, hashSequence, asyncReplication, contentSize, validateContent, signatureInfo, validateSignature, workerSemaphore, readTimeoutMs, writeTimeoutMs, capacity );
                }

                if( remoteReplicas.size() > 0 )
                {
                    Set<Id> siteIds = remoteReplicas.keySet();
                    for( Id siteId : siteIds )
                    {
                        List<ExtConnector> conns = remoteReplicas.get(siteId);
                        streams[i++] = new UploadStream( this, siteId, conns, contentId, hashSequence, asyncReplication, contentSize, validateContent, signatureInfo, validateSignature, workerSemaphore, readTimeoutMs, writeTimeoutMs, capacity );
                    }
                }
            }

            // write to the output stream
            boolean last = size<0;
            // A negative size marks the last block, and it is still sent to every stream so each
            // one receives the end of input before the loop exits.
            BufferedBlock block = UploadStream.allocate( data, size, last );

            for(int i=0; i<streams.length; i++)
            {
                streams[i].send(block);
            }

            // Only non-negative sizes are added, so bytesWritten counts bytes read from the input
            // and handed to the streams, not bytes confirmed by the replicas.
            if( size<0 )
                break;

            bytesWritten += (long)size;
        }

        // Records each stream's remaining block count as the baseline that later progress checks
        // compare against.
        UploadProgress[] uploadProgress = new UploadProgress[streams.length];
        for(int i=0; i<streams.length; i++)
        {
            uploadProgress[i] = new UploadProgress( streams[i] );
            if( lg && verbose )
                logger.traceDetail("stream[" + i +"] status=" + uploadProgress[i].status + ", remaining blocks=" + uploadProgress[i].remainingBlocks);
        }

        // Each pass checks batch expiry and then tries to take all permits within writeTimeoutMs.
        // If that fails, streams that drained blocks since the last check keep the loop going
        // unless enough streams are already done. Otherwise every still-running stream is forced
        // into the hung state and the loop ends.
        while( true )
        {
            if( uploadBatchId != null )
            {
                long expireTime = ConnectivityTask.getDocumentUploadExpireTime( objectStoreId, uploadBatchId );
                if (System.currentTimeMillis() >= expireTime)
                {
                    if( logger.isModerateTraceEnabled() )
                        logger.traceDetail("Redirector.createContent content upload expired for  contentId: " + contentId + " [waiting for semaphores]");

                    long elpSeconds = (System.currentTimeMillis() - startTm) / 1000L;

                    throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_UPLOAD_TIMEOUT, new Object[] { Long.valueOf(elpSeconds), contentId, storageAreaId });
                }
            }

            try
            {
                if( lg )
                    logger.traceDetail("about to wait on " + numUploadStreams + " worker semaphores, " + writeTimeoutMs + " milliseconds");

                long startWaitTm = System.currentTimeMillis();
                // The attempt succeeds only when all numUploadStreams permits are available
                // together within writeTimeoutMs milliseconds; the permits it takes are not
                // released here.
                boolean acquired = workerSemaphore.tryAcquire(numUploadStreams, writeTimeoutMs, TimeUnit.MILLISECONDS);

                if( !acquired )
                {
                    int progressingWriters = 0;
                    int completedWriters = 0;

                    // Failed and NoProgress count toward neither total. Example: 3 streams and
                    // requiredReplicas 2, with one done, one that drained a block and one stalled,
                    // gives completed 1 and progressing 1, so the loop waits again.
                    for(int i=0; i<streams.length; i++)
                    {
                        int progress = uploadProgress[i].doneOrMakingProgress(streams[i]);
                        if(progress == UploadProgress.MakingProgress )
                            progressingWriters += 1;
                        else if(progress == UploadProgress.Done )
                            completedWriters += 1;
                    }

                    // The count of completed streams is compared with requiredReplicas even though
                    // one remote-site stream can cover several connectors. Continuing the example,
                    // once two streams are done the third is forced to hung without further
                    // waiting.
                    if( completedWriters >= requiredReplicas )
                    {
                        if( lg )
                            logger.traceDetail(completedWriters + " completed writers, enough writers have successfully completed to exit the upload loop");
                    }
                    else if( progressingWriters > 0 )
                    {
                        if( lg )
                            logger.traceDetail(progressingWriters + " progressingWriters, continue");
                        continue;
                    }

                    if( lg )
                        logger.traceDetail("failed to acquire the full set of semaphores, will force any threads that are still running into the hung thread state");

                    int forcedCount = 0;
                    for(int i=0; i<streams.length; i++)
                    {
                        boolean forced = streams[i].forceHungThread();
                        if( forced )
                            forcedCount += 1;
                    }

                    if( lg )
                        logger.traceDetail("forced " + forcedCount + " threads to the hung state");

                    if( forcedCount > 0 )
                    {
                        // Leftover threads are only traced when enough streams completed, and are
                        // logged as an error otherwise.
                        if( completedWriters >= requiredReplicas )
                        {
                            logger.traceDetail("Redirector.uploadContent detected " + forcedCount + " non-responsive" + " writer threads after waiting " + (System.currentTimeMillis()-startWaitTm) + " milliseconds, contentId=" + contentId);
                        }
                        else
                        {
                            logger.error("Redirector.uploadContent detected " + forcedCount + " non-responsive" + " writer threads after waiting " + (System.currentTimeMillis()-startWaitTm) + " milliseconds, contentId=" + contentId);
                        }
                    }
                }
                else
                {
                    if( lg )
                        logger.traceDetail("acquired all worker semaphores");
                }
            }
            catch (InterruptedException e)
            {
                // Interruption while waiting for permits ends the upload with a semaphore failure
                // that wraps the InterruptedException.
                EngineRuntimeException ere =
                    new EngineRuntimeException( e, ExceptionCode.CONTENT_ASA_REDIRECTOR_SEMAPHORE_FAILED, null, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[] { storageAreaId, Id.ZERO_ID, contentId, hashSequence } );
                throw ere;
            }

            // Reached after all permits were taken or after the hung-thread pass; only the
            // progress case above loops again.
            break;
        }

        // now, check each of the results; no stream may still be running (status 2)
        for( int i=0; i<streams.length; i++ )
        {
            // The assertion requires that no stream still reports status 2 after the wait, whether
            // it finished on its own or was forced above.
            ExtUtil._assert( streams[i].getStatus() != 2, "streams[i].getStatus() != Status_Running" );
        }

        if( lg )
            logger.traceDetail( "all replica writers have completed" );

        // Results are merged from every stream in array order, and the caller decides from the
        // counts whether enough replicas succeeded.
        UploadResult result = new UploadResult();
        result.setBytesWritten(bytesWritten);
        for( UploadStream stream : streams )
        {
            result.addResults( stream.getResults() );
        }

        if( lg )
            logger.traceDetail("Upload results for contentId=" + contentId + ": " + result.toString() );

        return result;
    }

    /**
     * Tracks the progress of one stream for the wait loop in uploadContent. It keeps the last seen
     * remaining block count so that a drain between checks can be detected; the status field is
     * read only by the trace in uploadContent.
     */
    private class UploadProgress
    {
        protected static final int Done = 1;
        protected static final int MakingProgress = 2;
        protected static final int NoProgress = 3;
        protected static final int Failed = 4;

        private int remainingBlocks = -1;
        private int status = -1;

        protected UploadProgress( UploadStream s )
        {
            remainingBlocks = s.getRemainingBlocks();
            status = s.getStatus();
        }

        // reports whether the stream is done, failed, or has drained blocks since the last check
        protected int doneOrMakingProgress( UploadStream s )
        {
            // Stream status 3 maps to Done and 4 maps to Failed; any other status is judged by
            // whether the remaining blocks fell. The baseline moves only on a drop: a change from
            // 5 to 3 reports MakingProgress and stores 3, and a later 3 reports NoProgress.
            int v = s.getStatus();
            if( v == 3 )
                return UploadProgress.Done;
            if( v == 4 )
                return UploadProgress.Failed;

            int rb = s.getRemainingBlocks();
            if( rb < remainingBlocks )
            {
                remainingBlocks = rb;
                return UploadProgress.MakingProgress;
            }
            return UploadProgress.NoProgress;
        }
    }

    /**
     * Validates all connectors with no identities and keeps those whose first result element is
     * nonzero. A connector with no result or an empty result array is dropped, as is one that
     * validated with status 0. Both validateSignature and contentSize are unboxed, so neither may
     * be null.
     */
    public List<ExtConnector> adjustForPreviousReplication(ExtConnector[] connectors, Id contentId, long hashSequence, Long contentSize, ContentSignatureInfo signatureInfo, Boolean validateSignature)
    {
        // returns the replicas whose existing content does not validate and so still need the upload
        ValidateContentResult vcResult = validateContent(connectors, contentId, hashSequence, contentSize, signatureInfo, validateSignature.booleanValue(), null);

        List<ExtConnector> replicasForUpload = new LinkedList<ExtConnector>();

        for( ExtConnector connector : connectors )
        {
            Object[] rsvp = vcResult.getResult(connector.getConnectorId());
            if( rsvp != null && rsvp.length > 0 )
            {
                Integer status = (Integer)rsvp[0];
                if( status.intValue() != 0 )
                    replicasForUpload.add( connector );
            }
        }

        return replicasForUpload;
    }

    /**
     * Copies content to all given connectors with asynchronous replication on and a requirement of
     * one replica, then fails if any replica failed. On success it returns, per connector id, the
     * external identity reported by that replica; a successful replica with no identity is left
     * out of the map.
     */
    public HashMap<Id,String> replicateContent(Id objectStoreId, ExtConnector[] connectors, InputStream s, Id contentId, long hashSequence, long contentSize, boolean validateContent, ContentSignatureInfo signatureInfo, boolean validateSignature)
    {
        boolean lg = logger.isDetailTraceEnabled();

        if( lg )
        {
            StringBuffer replicaIds = new StringBuffer();
            boolean first = true;
            for( ExtConnector conn : connectors )
            {
                if( first )
                    first = false;
                else
                    replicaIds.append(",");
                replicaIds.append(conn.getConnectorId());
            }

            logger.traceDetail(clsnm + "replicateContent, replicaIds=[" + replicaIds.toString() + "], contentId=" + contentId + ", hashSequence=" + hashSequence + ", contentSize=" + contentSize);
        }

        HashMap<Id,String> replicaToIdentity = new HashMap<Id,String>();

        // A requirement of 1 only shortens the upload wait loop; the per-entry check below still
        // turns any single failure into a replication failure.
        int requiredReplicas = 1;
        UploadResult result = uploadContent(connectors, connectors.length, s, contentId, hashSequence, null, Boolean.TRUE, Long.valueOf(contentSize), validateContent, signatureInfo, Boolean.valueOf(validateSignature), requiredReplicas );

        StringBuffer failureStr = null;

        for( UploadResultEntry entry : result.getAllResults() )
        {
            if( entry.getStatus() == UploadResultEntry.Status.SUCCESS )
            {
                String externalIdentity = entry.getExternalIdentity();
                if( externalIdentity != null )
                {
                    Id replicaId = entry.getConnector().getConnectorId();
                    replicaToIdentity.put( replicaId, externalIdentity );
                }
            }
            else
            {
                // Failures are joined with "; " into one message, such as "Replica [A] failure:
                // ...; Replica [B] failure: ...".
                if( failureStr == null )
                    failureStr = new StringBuffer();
                else
                    failureStr.append("; ");
                failureStr.append("Replica [");
                failureStr.append(entry.getConnector().getConnectorId());
                failureStr.append("] failure: ");
                failureStr.append(entry.getEx());
            }
        }

        if( failureStr != null )
            throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_REPLICATION_FAILED, new Object[] {failureStr} );

        return replicaToIdentity;
    }

    /**
     * Writes one replica directly through the connector and returns the identity it reports, or
     * null. Existing content with the expected size and, when requested, a matching signature is
     * kept; any other existing content is recreated. The final size must equal contentSize, and
     * when validateContent is set the replica is validated again before returning.
     */
    public String replicateContentLocally(ExtConnector connector, InputStream s, Id contentId, long hashSequence, long contentSize, boolean validateContent, ContentSignatureInfo signatureInfo, boolean validateSignature)
    {
        boolean lg = logger.isDetailTraceEnabled();

        Object[] rsvp = null;
        try
        {
            // The first attempt passes a last flag of false, while the recreate below passes true.
            // The returned array is [size, exists] with an optional identity at index 2, and a
            // connector exception marks the replica offline before it propagates.
            rsvp = connector.createContent(s, contentId, hashSequence, true, false );
        }
        catch(EngineRuntimeException e)
        {
            ConnectivityTask.trackOfflineReplica( connector.getObjectStoreId(), connector.getConnectorId(), 10 );
            throw e;
        }

        long size = ((Long)rsvp[0]).longValue();
        boolean exists = ((Boolean)rsvp[1]).booleanValue();
        String identity = null;
        if( rsvp.length > 2 )
            identity = (String)rsvp[2];

        if( lg )
        {
            logger.traceDetail("createContent returned size=" + size + ", exists=" + exists + ", identity" + identity);
        }

        if( exists )
        {
            boolean deleteAndRecreate = false;
            // A size mismatch alone forces recreation, and the signature is compared only when the
            // sizes match, signature data exists and validateSignature is set. Example: an
            // expected 1000 bytes against an existing 998 recreates without reading the existing
            // content.
            if( size != contentSize )
            {
                deleteAndRecreate = true;
                if( lg )
                {
                    logger.traceDetail("the target content already exists with a different size [" + size + "] expected [" + contentSize + "] will delete and recreate");
                }
            }
            else if( signatureInfo != null && signatureInfo.getSignature() != null && validateSignature )
            {
                InputStream exS = connector.openContent( contentId, hashSequence, contentSize, identity );

                try
                {
                    boolean valid = BaseContentArea.validateSignature(contentId, exS, signatureInfo);
                    if( !valid )
                    {
                        deleteAndRecreate = true;
                        if( lg )
                            logger.traceDetail("the traget content exists with a different signature, the content will be deleted and recreated");
                    }
                }
                catch(IOException e)
                {
                    throw new EngineRuntimeException( e, ExceptionCode.CONTENT_ASA_REPLICATION_VALIDATION_FAILED, new Object[]{"InputStream", e.getLocalizedMessage()}, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[]{storageAreaId, connector.getConnectorId(), contentId, hashSequence} );
                }
            }

            if( deleteAndRecreate )
            {
                // delete the existing content and recreate it...
                rsvp = connector.createContent(s, contentId, hashSequence, true, true );

                size = ((Long)rsvp[0]).longValue();
                exists = ((Boolean)rsvp[1]).booleanValue();
                identity = null;
                if( rsvp.length > 2 )
                    identity = (String)rsvp[2];

                // The recreated item must not report itself as pre-existing.
                ExtUtil._assert(exists==false, "exists == false");

                if( lg )
                    logger.traceDetail("content re-created, contentId=" + contentId + ", identity=" + identity );
            }
        }

        // Applies to both fresh and kept content: contentSize 1000 with a reported size of 998
        // throws an invalid-size error that carries both values.
        if( size != contentSize )
        {
            throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_REPLICATION_INVALID_SIZE, new Object[]{Long.valueOf(contentSize), Long.valueOf(size)}, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[]{storageAreaId, connector.getConnectorId(), contentId, hashSequence});
        }

        if( validateContent )
        {
            // The full check uses the size and identity just obtained, and a nonzero status throws
            // with the optional message from index 2.
            rsvp = validateContentLocally(connector, contentId, hashSequence, size, signatureInfo, validateSignature, identity);
            int status = ((Integer)rsvp[0]).intValue();
            if( status != 0 )
            {
                // the content did not validate
                String msgtxt = "";
                if( rsvp.length>2 && rsvp[2] != null && rsvp[2] instanceof String )
                    msgtxt = (String)rsvp[2];
                throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_REPLICATION_VALIDATION_FAILED, new Object[]{status, msgtxt}, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[]{storageAreaId, connector.getConnectorId(), contentId, hashSequence});
            }
        }

        return identity;
    }

    /**
     * Opens a content stream from one replica, through the server at its site when the connector
     * counts as remote and directly otherwise. If a length-1 array is supplied, index 0 records
     * which route was chosen. It is set before the read, so a remote attempt that falls back to
     * direct access still reports false.
     */
    public InputStream openContent(ExtConnector connector, Id contentId, long hashSequence, long contentSize, String identity, ObjectReferenceBase objRef, Integer elementSeqNo, ContentElementInfoData ceiData, Boolean[] contentFromLocalSite)
    {
        boolean lg = logger.isDetailTraceEnabled();

        InputStream content = null;

	    // detect if the content was obtained from the local site...
	    if( contentFromLocalSite != null && contentFromLocalSite.length == 1 )
	    {
	        if( !connector.isSiteLocal() && connector.getStorageDeviceSiteURL() != null && serverCommunicationEnabled )
	            contentFromLocalSite[0] = false;
	        else
                contentFromLocalSite[0] = true;
	    }

        if( !connector.isSiteLocal() && connector.getStorageDeviceSiteURL() != null && serverCommunicationEnabled )
        {
            // the connector is on a remote site
            if( lg ) logger.traceDetail("Attempting to retrieve content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(connector.getSiteId()) + "] for storage device " + IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connector.getConnectorId()));

            EngineRuntimeException savedEx = null;

            try
            {
                StorageDeviceCommOp comm = new StorageDeviceCommOp(connector.getStorageDeviceSiteURL(), connector.getSiteId(), connector.getObjectStoreId());
                // The remote call also receives the object reference, element sequence number and
                // element info, which the direct path does not use.
                content = comm.retrieveContent(objRef, elementSeqNo, storageAreaId, connector.getConnectorId(), contentId, hashSequence, identity, contentSize, ceiData );
            }
            catch(EngineRuntimeException ert)
            {
                if( !localSiteFallbackEnabled )
                {
                    throw ert;
                }

                // make sure that the storageDevice is local before trying the retrieve locally
                boolean localSite = connector.testReplica(false);
                if( !localSite )
                {
                    throw ert;
                }

                try
                {
                    if( lg )
                        logger.traceDetail("Failed to retrieve content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(connector.getSiteId()) + "] for storage device " + IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connector.getConnectorId()) + ".  Attempting to retrieve it from local site.");

                    content = openContentLocally(connector, storageAreaId, contentId, hashSequence, contentSize, identity );
                }
                catch(Exception ert2)
                {
                    if( lg )
                        logger.traceDetail("After failure to retrieve content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(connector.getSiteId()) + "] for storage device " + IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connector.getConnectorId()) + ", attempt to retrieve it locally also failed: " + ert2);
                    throw ert;
                }
            }
        }
        else
        {
            // the connector is local
            if( lg )
                logger.traceDetail("Attempting to retrieve content [" + contentId + "] in local site for storage device " + IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connector.getConnectorId()) );
            content = openContentLocally(connector, storageAreaId, contentId, hashSequence, contentSize, identity );
        }

        return content;
    }

    /**
     * Static, so it uses the storage area id passed in rather than this instance's. Any Throwable
     * from the connector is wrapped as content-not-found. The replica is marked offline unless the
     * connector itself reported not-found, so a missing item does not count against the device.
     */
    public static InputStream openContentLocally(ExtConnector connector, Id saId, Id contentId, long hashSequence, long contentSize, String identity)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if( lg )
        {
            logger.traceDetail(clsnm + "openContent, contentId=" + contentId + ", hashSequence=" + hashSequence + ", replica=" + IdToNameCache.getStorageDeviceName( connector.getObjectStoreId(), connector.getConnectorId() ) );
        }

        try
        {
            return connector.openContent(contentId, hashSequence, contentSize, identity);
        }
        catch(Throwable t)
        {
            //Check if the content was not found. In such a case we do not need to mark the connector as unavailable.
            boolean contentNotFound = false;
            if( t instanceof EngineRuntimeException )
            {
                EngineRuntimeException e = (EngineRuntimeException)t;
                if( e.getExceptionCode().equals(ExceptionCode.CONTENT_CA_VALIDATION_FAILED_NOT_FOUND) )
                {
                    contentNotFound = true;
                    if( lg )
                        logger.traceDetail(clsnm + "storage handler reported content not found, contentId=" + contentId );
                }
            }

            if( !contentNotFound)
            {
                ConnectivityTask.trackOfflineReplica( connector.getObjectStoreId(), connector.getConnectorId(), 10 );
            }

            EngineRuntimeException ere =
                    new EngineRuntimeException( t, ExceptionCode.CONTENT_ASA_CONTENT_NOT_FOUND, null, ExceptionContext.CONTENT_ASA_ITEM_CONTEXT, new Object[]{saId, connector.getConnectorId(), contentId, hashSequence} );
            throw ere;
        }
    }

    /**
     * Deletes content from every connector: local replicas one by one, remote replicas with one
     * call per site. With fallback enabled, each remote entry with status Delete_Content_Failed is
     * retried directly and is replaced only if the direct attempt did not also fail. All results
     * are keyed by connector id in one DeleteContentResult.
     */
    public DeleteContentResult deleteContent(ExtConnector[] connectors, Id contentId, long hashSequence, int deleteMethod, boolean backout, Map<Id, String> identities)
    {
        ReplicasBySite replicasBySite = new ReplicasBySite( connectors, connectors.length, serverCommunicationEnabled );
        DeleteContentResult results = new DeleteContentResult( contentId );

        List<ExtConnector> localReplicas = replicasBySite.getLocalReplicas();
        // Local replicas are handled before remote sites, and an empty group adds nothing.
        if( localReplicas != null && localReplicas.size() > 0 )
        {
            // delete the local replicas
            DeleteContentResult localResults = deleteContentLocally( replicasBySite.getLocalReplicas(), contentId, hashSequence, deleteMethod, backout, identities );
            if( localResults != null && localResults.size() > 0 )
                results.addResults(localResults);
        }

        HashMap<Id, List<ExtConnector>> remoteReplicas = replicasBySite.getRemoteReplicasBySite();
        if( remoteReplicas != null )
        {
            // delete the remote replicas
            Set<Id> siteIds = remoteReplicas.keySet();
            for( Id siteId : siteIds )
            {
                DeleteContentResult remoteResults = null;

                List<ExtConnector> replicasInSite = remoteReplicas.get(siteId);

                if( replicasInSite != null && replicasInSite.size() > 0 )
                {
                    // delete the remote replicas in this particular site
                    remoteResults = deleteContentRemotely( replicasInSite, contentId, hashSequence, deleteMethod, backout, identities );
                    // This pass runs on results that deleteContentRemotely already produced, which
                    // can themselves come from its own direct fallback after a failed site call.
                    if( localSiteFallbackEnabled )
                    {
                        for( ExtConnector conn : replicasInSite )
                        {
                            Object[] result = remoteResults.getResult( conn.getConnectorId() );
                            if( result != null )
                            {
                                if( DeleteContentResult.Delete_Content_Failed == ((Integer)result[0]).intValue() )
                                {
                                    // the delete failed, so try to delete it locally
                                    String identity = identities == null ? null : identities.get( conn.getConnectorId() );
                                    Object[] rsvp = deleteContentLocally( conn, contentId, hashSequence, deleteMethod, backout, identity );
                                    if( rsvp != null )
                                    {
                                        if( DeleteContentResult.Delete_Content_Failed == ((Integer)rsvp[0]).intValue() )
                                        {
                                            // local delete also failed
                                            if( logger.isDetailTraceEnabled() )
                                            {
                                                String failure = "";
                                                // deleteContentLocally builds a two-element array on
                                                // every return, so index 1 holds the error text.
                                                if( rsvp.length == 2 )
                                                    failure = (String)rsvp[1];
                                                logger.traceDetail("After failure to delete content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(siteId) + "] for storage device " + IdToNameCache.getStorageDeviceName(conn.getObjectStoreId(), conn.getConnectorId()) + ", attempt to delete it locally also failed: " + failure);
                                            }
                                        }
                                        else
                                        {
                                            // local delete succeeded, replace result
                                            remoteResults.addResult( conn.getConnectorId(), rsvp );
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if( remoteResults != null && remoteResults.size() > 0 )
                        results.addResults(remoteResults);
                }
            }
        }

        return results;
    }

    /**
     * Sends one delete for all listed connectors to the site of the first connector, so the list
     * must hold connectors of a single site, as grouped by ReplicasBySite. Returns null for a null
     * or empty list. If the site call throws, each connector is retried directly whatever
     * localSiteFallbackEnabled says, and it gets a failure entry when it cannot be tested locally
     * or when the retry throws.
     */
    private DeleteContentResult deleteContentRemotely(List<ExtConnector>remoteReplicas, Id contentId, long hashSequence, int deleteMethod, boolean backout, Map<Id, String> identities)
    {
        if( remoteReplicas == null || remoteReplicas.size() == 0 )
            return null;

        boolean lg = logger.isDetailTraceEnabled();

        String typtx = backout ? "back-out" : "delete";

        DeleteContentResult result = new DeleteContentResult( contentId );

        ExtConnector firstConn = remoteReplicas.get(0);
        Id siteId = firstConn.getSiteId();
        String siteURL = firstConn.getStorageDeviceSiteURL();
        Id objectStoreId = firstConn.getObjectStoreId();

        Id[] storageDeviceIds = new Id[remoteReplicas.size()];

        int i = 0;
        for( ExtConnector connector : remoteReplicas )
        {
            storageDeviceIds[i++] = connector.getConnectorId();
        }

        try
        {
            StorageDeviceCommOp comm = new StorageDeviceCommOp( siteURL, siteId, objectStoreId );

            DeleteContentResult dcResult = comm.deleteContent( storageAreaId, storageDeviceIds, contentId, hashSequence, deleteMethod, backout, identities );
            result.addResults(dcResult);
        }
        catch( EngineRuntimeException ert )
        {
            for( ExtConnector connector : remoteReplicas )
            {
                Id connectorId = connector.getConnectorId();

                // make sure that the storageDevice in the remote are is still acessible from this site before trying the delete locally
                boolean localSite = connector.testReplica(false);
                if( !localSite )
                {
                    result.addFailureResult( connectorId, ert.getLocalizedMessage() );
                    continue;
                }

                try
                {
                    if( lg )
                        logger.traceDetail("Failed to " + typtx + " content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(connector.getSiteId()) + "] for storage device " + IdToNameCache.getStorageDeviceName(objectStoreId, connectorId) + ".  Attempting to " + typtx + " from local site.");

                    String identity = null;
                    if( identities != null )
                        identity = identities.get( connectorId );

                    // attempt to do the operation locally
                    Object[] status = deleteContentLocally( connector, contentId, hashSequence, deleteMethod, backout, identity );
                    result.addResult( connectorId, status );
                }
                catch(Exception ert2)
                {
                    // can't determine whether the content exists, track the local failure
                    if( lg )
                        logger.traceDetail("After failure to " + typtx + " content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(connector.getSiteId()) + "] for storage device " + IdToNameCache.getStorageDeviceName(objectStoreId,connectorId) + ", attempt to " + typtx + " it locally also failed: " + ert2);
                    // The failure text carries both causes, the local one first and then the
                    // remote one.
                    result.addFailureResult( connectorId, "Local failure: " + ert2.getLocalizedMessage() + "; Remote failure: " + ert.getLocalizedMessage() );
                }
            }
        }

        return result;
    }

    /**
     * Deletes each listed connector directly, looking up its identity when a map is given; each
     * connector gets its own result entry, whether it failed or not.
     */
    private DeleteContentResult deleteContentLocally(List<ExtConnector>localReplicas, Id contentId, long hashSequence, int deleteMethod, boolean backout, Map<Id, String> identities)
    {
        DeleteContentResult result = new DeleteContentResult( contentId );

        for( ExtConnector connector : localReplicas )
        {
            String identity = null;
            if( identities != null )
                identity = identities.get( connector.getConnectorId() );
            Object[] rsvp = deleteContentLocally( connector, contentId, hashSequence, deleteMethod, backout, identity );
            result.addResult( connector.getConnectorId(), rsvp );
        }

        return result;
    }

    /**
     * Returns [status, errorText]: content-deleted if the connector returned true, does-not-exist
     * if it returned false, failed if it threw. An exception from the connector call is not
     * propagated; it is logged, the replica is marked offline and the exception message becomes
     * index 1.
     */
    private Object[] deleteContentLocally(ExtConnector connector, Id contentId, long hashSequence, int deleteMethod, boolean backout, String identity)
    {
        boolean lg = logger.isDetailTraceEnabled();

        String connName = connector.getConnectorId().toString();
        if( lg )
        {
            connName = IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connector.getConnectorId());
            logger.traceDetail(clsnm + "deleteContent, replica=" + connName + ", contentId=" + contentId + ", hashSequence=" + hashSequence + ", deleteMethod=" + deleteMethod);
        }

        String typtx = backout ? "back-out" : "delete";

        String errorText = null;
        Integer deleteResult;

        if( lg )
            logger.traceDetail("Attempting to " + typtx + " content [" + contentId + "] in local site for storage device " + connName );
        try
        {
            boolean status = false;
            // Back-out does not use the identity; only the normal delete passes it.
            if( backout )
                status = connector.backoutContent(contentId, hashSequence, deleteMethod );
            else
                status = connector.deleteContent(contentId, hashSequence, deleteMethod, identity );

            if( status )
                deleteResult = DeleteContentResult.Delete_Success_Content_Deleted;
            else
                deleteResult = DeleteContentResult.Delete_Success_Content_Does_Not_Exist;
        }
        catch(Exception e)
        {
            ConnectivityTask.trackOfflineReplica( connector.getObjectStoreId(), connector.getConnectorId(), 10 );
            deleteResult = DeleteContentResult.Delete_Content_Failed;
            errorText = e.getLocalizedMessage();
            logger.error("Redirector." + typtx + " failed for content item " + contentId + " from replica " + connName + " : " + errorText, e);
        }

        Object[] rsvp = new Object[2];
        rsvp[0] = deleteResult;
        rsvp[1] = errorText==null? null : errorText.toString();

        if( lg )
            logger.traceDetail("deleteContent returned " + deleteResult);

        return rsvp;
    }

    /**
     * Validates content on every connector with the same split as deleteContent: local replicas
     * one by one and one call per remote site. With fallback enabled, a remote entry with status
     * -3 is re-run directly and is replaced unless the direct result is also -3. Every other
     * remote status is kept as returned.
     */
    public ValidateContentResult validateContent(ExtConnector[] connectors, Id contentId, long hashSequence, long expectedSize, ContentSignatureInfo signatureInfo, boolean validateSignature, Map<Id, String> identities)
    {
        ReplicasBySite replicasBySite = new ReplicasBySite( connectors, connectors.length, serverCommunicationEnabled );
        ValidateContentResult results = new ValidateContentResult( contentId );

        List<ExtConnector> localReplicas = replicasBySite.getLocalReplicas();
        if( localReplicas != null && localReplicas.size() > 0 )
        {
            // validate the local replicas
            ValidateContentResult localResults = validateContentLocally( replicasBySite.getLocalReplicas(), contentId, hashSequence, expectedSize, signatureInfo, validateSignature, identities );
            if( localResults != null && localResults.size() > 0 )
                results.addResults(localResults);
        }

        HashMap<Id, List<ExtConnector>> remoteReplicas = replicasBySite.getRemoteReplicasBySite();
        if( remoteReplicas != null )
        {
            // validate the remote replicas
            Set<Id> siteIds = remoteReplicas.keySet();
            for( Id siteId : siteIds )
            {
                ValidateContentResult remoteResults = null;

                List<ExtConnector> replicasInSite = remoteReplicas.get(siteId);

                if( replicasInSite != null && replicasInSite.size() > 0 )
                {
                    // validate the remote replicas in this particular site
                    remoteResults = validateContentRemotely( replicasInSite, contentId, hashSequence, expectedSize, signatureInfo, validateSignature, identities );

                    if( localSiteFallbackEnabled )
                    {
                        for( ExtConnector conn : replicasInSite )
                        {
                            Object[] result = remoteResults.getResult( conn.getConnectorId() );
                            if( result != null )
                            {
                                // -3 is the status that validateContentLocally returns when the
                                // connector's validate call throws, so only that kind of failure
                                // is retried here.
                                if( -3 == ((Integer)result[0]).intValue() )
                                {
                                    // the validation failed due to connectivity, so try to validate it locally
                                    String identity = identities == null ? null : identities.get( conn.getConnectorId() );
                                    Object[] rsvp = validateContentLocally( conn, contentId, hashSequence, expectedSize, signatureInfo, validateSignature, identity );
                                    if( rsvp != null )
                                    {
                                        if( -3 == ((Integer)rsvp[0]).intValue() )
                                        {
                                            // local validate also failed
                                            if( logger.isDetailTraceEnabled() )
                                            {
                                                String failure = "";
                                                // validateContentLocally builds three-element arrays
                                                // on its own failure paths, so index 2 holds the
                                                // message; an array that comes straight from the
                                                // connector can differ in length.
                                                if( rsvp.length == 3 )
                                                    failure = (String)rsvp[2];
                                                logger.traceDetail("After failure to validate content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(siteId) + "] for storage device " + IdToNameCache.getStorageDeviceName(conn.getObjectStoreId(), conn.getConnectorId()) + ", attempt to validate it locally also failed: " + failure);
                                            }
                                        }
                                        else
                                        {
                                            // local validate succeeded, replace result
                                            remoteResults.addResult( conn.getConnectorId(), rsvp );
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if( remoteResults != null && remoteResults.size() > 0 )
                        results.addResults(remoteResults);
                }
            }
        }

        return results;
    }

    /**
     * Works like deleteContentRemotely: one validate call goes to the first connector's site for
     * all listed device ids, passing the identities, signature flag, expected size and signature
     * info. If that call throws, every connector is retried directly whatever
     * localSiteFallbackEnabled says. A connector gets a failure entry when it cannot be tested
     * locally or when the retry throws.
     */
    private ValidateContentResult validateContentRemotely(List<ExtConnector>remoteReplicas, Id contentId, long hashSequence, long expectedSize, ContentSignatureInfo signatureInfo, boolean validateSignature, Map<Id, String> identities)
    {
        if( remoteReplicas == null || remoteReplicas.size() == 0 )
            return null;

        boolean lg = logger.isDetailTraceEnabled();

        ValidateContentResult result = new ValidateContentResult( contentId );

        ExtConnector firstConn = remoteReplicas.get(0);
        Id siteId = firstConn.getSiteId();
        String siteURL = firstConn.getStorageDeviceSiteURL();
        Id objectStoreId = firstConn.getObjectStoreId();

        Id[] storageDeviceIds = new Id[remoteReplicas.size()];

        int i = 0;
        for( ExtConnector connector : remoteReplicas )
        {
            storageDeviceIds[i++] = connector.getConnectorId();
        }

        try
        {
            StorageDeviceCommOp comm = new StorageDeviceCommOp( siteURL, siteId, objectStoreId );

            ValidateContentResult vcResult = comm.validateContent( storageAreaId, storageDeviceIds, contentId, hashSequence, identities, validateSignature, expectedSize, signatureInfo );
            result.addResults(vcResult);
        }
        catch( EngineRuntimeException ert )
        {
            for( ExtConnector connector : remoteReplicas )
            {
                Id connectorId = connector.getConnectorId();

                // make sure that the storageDevice in the remote are is still acessible from this site before trying the validation locally
                boolean localSite = connector.testReplica(false);
                if( !localSite )
                {
                    result.addFailureResult( connectorId, ert.getLocalizedMessage() );
                    continue;
                }

                try
                {
                    if( lg )
                        logger.traceDetail("Failed to validate content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(connector.getSiteId()) + "] for storage device " + IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connectorId) + ".  Attempting to validate from local site.");

                    String identity = null;
                    if( identities != null )
                        identity = identities.get( connectorId );

                    // attempt to do the operation locally
                    Object[] status = validateContentLocally( connector, contentId, hashSequence, expectedSize, signatureInfo, validateSignature, identity );
                    result.addResult( connectorId, status );
                }
                catch(Exception ert2)
                {
                    // can't determine whether the content exists, track the local failure
                    if( lg )
                        logger.traceDetail("After failure to validate content [" + contentId + "] in remote site [" + IdToNameCache.getSiteName(connector.getSiteId()) + "] for storage device " + IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(),connectorId) + ", attempt to validate it locally also failed: " + ert2);
                    result.addFailureResult( connectorId, "Local failure: " + ert2.getLocalizedMessage() + "; Remote failure: " + ert.getLocalizedMessage() );
                }
            }
        }

        return result;
    }

    /**
     * Validates each listed connector directly and records one entry per connector id.
     */
    private ValidateContentResult validateContentLocally(List<ExtConnector>localReplicas, Id contentId, long hashSequence, long expectedSize, ContentSignatureInfo signatureInfo, boolean validateSignature, Map<Id, String> identities)
    {
        ValidateContentResult result = new ValidateContentResult( contentId );

        for( ExtConnector connector : localReplicas )
        {
            String identity = null;
            if( identities != null )
                identity = identities.get( connector.getConnectorId() );
            Object[] rsvp = validateContentLocally( connector, contentId, hashSequence, expectedSize, signatureInfo, validateSignature, identity );
            result.addResult( connector.getConnectorId(), rsvp );
        }

        return result;
    }

    /**
     * Validates one replica directly and returns a status array whose index 0 is 0 on success. It
     * returns -10001 when replicaReachable(10) is false and -3 when the connector's validate
     * throws an EngineRuntimeException. A nonzero status from the connector is returned as the
     * connector's own array, and -10000 is returned when the signature check fails or cannot read
     * the content.
     */
    public Object[] validateContentLocally(ExtConnector connector, Id contentId, long hashSequence, long expectedSize, ContentSignatureInfo signatureInfo, boolean validateSignature, String identity)
    {
        boolean lg = logger.isDetailTraceEnabled();

        String connName = connector.getConnectorId().toString();
        if( lg )
        {
            connName = IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connector.getConnectorId());
            logger.traceDetail(clsnm + "validateContentLocally, replica=" + connName + ", contentId=" + contentId + ", expectedSize=" + expectedSize + ", validateSignature=" + validateSignature);
        }

        // Checked before the device is touched, so an unreachable replica yields a result without
        // an exception and is not marked offline here.
        if( !connector.replicaReachable(10) )
        {
            // storage device is not reachable
            Object[] rsvp = new Object[3];
            rsvp[0] = -10001;
            rsvp[1] = Integer.valueOf(0);
            rsvp[2] = new String("Replica " + connector.getConnectorId() + " is unreachable" );
            return rsvp;
        }

        Object[] rsvp = null;
        try
        {
            rsvp = connector.validateContent(contentId, hashSequence, expectedSize, identity);
        }
        catch(EngineRuntimeException e)
        {
            // storage device error, track the replica offline and return a failed validation result
            ConnectivityTask.trackOfflineReplica( connector.getObjectStoreId(), connector.getConnectorId(), 10 );
            Object[] rsvp2 = new Object[3];
            rsvp2[0] = -3;
            rsvp2[1] = Integer.valueOf(0);
            rsvp2[2] = new String(e.getLocalizedMessage());
            return rsvp2;
        }

        // A nonzero status from the connector is returned unchanged, so the signature is checked
        // only on content that passed the connector's own validation.
        int status = ((Integer)rsvp[0]).intValue();
        if( status != 0 )
        {
            // the content did not validate
            if( lg )
                logger.traceDetail("validation failed, status=" + status );
            return rsvp;
        }

        // The signature check needs signature info, an actual signature and the validateSignature
        // flag; if any of them is missing, the connector's successful result stands.
        if( signatureInfo != null && signatureInfo.getSignature() != null && validateSignature )
        {
            try
            {
                InputStream exS = connector.openContent( contentId, hashSequence, expectedSize, identity );

                if( lg )
                    logger.traceDetail("validate content signature, contentId=" + contentId );

                boolean valid = BaseContentArea.validateSignature(contentId, exS, signatureInfo);
                if( valid )
                    return rsvp;

                // Keeps index 1 from the connector's result and replaces only the status and the
                // message.
                Object[] rsvp2 = new Object[]{ -10000, rsvp[1], new String("Invalid content signature")};

                if( lg )
                    logger.traceDetail("signature validation failed");

                return rsvp2;
            }
            catch(IOException e)
            {
                Object[] rsvp2 = new Object[]{ -10000, rsvp[1], new String("Failed to validate content signature")};

                if( lg )
                    logger.traceDetail("signature validation failed: " + e.getLocalizedMessage() );

                return rsvp2;
            }
        }

        return rsvp;
    }

    /**
     * Reports whether a replica can be reached. Access type 20 tests only the remote server route
     * and returns false for a connector that does not count as remote. Any other value tests
     * direct access with testReplica(false), and exceptions on either route become false.
     */
    public boolean testConnectivity(ExtConnector connector, int accessType)
    {
        boolean lg = logger.isDetailTraceEnabled();

        String connName = connector.getConnectorId().toString();
        if( lg )
        {
            connName = IdToNameCache.getStorageDeviceName(connector.getObjectStoreId(), connector.getConnectorId());
            logger.traceDetail(clsnm + "testConnectivity, replica=" + connName + ", accessType=" + accessType);
        }

        // access type 20 tests server to server access to the replica
        if( accessType == 20 )
        {
            if( !connector.isSiteLocal() && connector.getStorageDeviceSiteURL() != null && serverCommunicationEnabled )
            {
                try
                {
                    StorageDeviceCommOp comm = new StorageDeviceCommOp(connector.getStorageDeviceSiteURL(), connector.getSiteId(), connector.getObjectStoreId());
                    if( lg )
                        logger.traceDetail("test the that storage device " + connName + " can be accessed at site " + IdToNameCache.getSiteName(connector.getSiteId()));
                    // Unlike testReplica, this call passes only the connector id to
                    // validateReplicaAccess, not the storage device object.
                    comm.validateReplicaAccess( connector.getConnectorId() );
                }
                catch(Exception e)
                {
                    if( lg )
                        logger.traceDetail("failed attempting to test CE to CE access to replica " + connName + ", exception=" + e.getLocalizedMessage());
                    return false;
                }
                return true;
            }
            else
            {
                if( lg )
                    logger.traceDetail("device is site local or not configured for CE to CE");
                return false;
            }
        }

        boolean status;
        try
        {
            // test for local access
            status = connector.testReplica(false);
            if( lg )
                logger.traceDetail("testReplica returned " + status + " for replica: " + connName);
        }
        catch(Exception e)
        {
            if( lg )
                logger.traceDetail("failed attempting to test local access to replica " + connName + ", exception=" + e.getLocalizedMessage());
            return false;
        }

        return status;
    }

}
