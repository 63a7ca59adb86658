/*
 * Sends storage-device and content operations to one target site and turns the replies into
 * streams or per-device results. The operations are replica create, access test, and content
 * create, retrieve, delete, backout and validate. Each public operation builds a request and hands
 * it to one of three submit methods, or to getContent when retrieving by object reference. All of
 * these share one retry scheme. A retryable authentication code retries once on a
 * CommRequestHelper rebuilt from the current one. A retryable connection code retries through a
 * new StorageDeviceCommOp aimed at an alternate URL for the same site, which shares the
 * excluded-URL list. Every submit path counts one success or failure PCH event, plus any retry
 * counter, in a finally block, and times itself with a Duration meter when PCH is running. Event
 * handles are looked up by counter name on first use and cached in fields, so an instance carries
 * mutable state, and its helper can be replaced partway through a call.
 */
package com.fentanix.engine.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ContentElementInfoData;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpRequest;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpFailure;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpRequest;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpSuccess;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.apiimpl.wsi.ServiceSessionNst;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.fcprovider.handlers.RestSSLContext;
import com.fentanix.engine.content.replication.DeleteContentResult;
import com.fentanix.engine.content.replication.IdToNameCache;
import com.fentanix.engine.content.replication.ValidateContentResult;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Server communication client for CBR storage devices
 */
public class StorageDeviceCommOp
{
    /**
     * Detail trace strings in this class are built only when detail tracing is enabled, so the
     * request text in the retry paths costs nothing otherwise.
     */
    private static final Logger logger =
        Logger.getLogger(StorageDeviceCommOp.class,
                         SubSystem.ServerCommunication);
    
    /**
     * Replaced by a helper rebuilt from the old one after a retryable authentication failure, and
     * the replacement stays for later calls on this instance. Its site URL and object store Id
     * feed alternate-URL lookups, PCH container lookups and GetContent.
     */
    private CommRequestHelper commHelper = null;
    /**
     * Site of the target, used to begin impersonation, read the certificate-validation setting,
     * name the PCH container and pick alternate URLs. Each retry instance gets the same value, so
     * all attempts stay on one site.
     */
    private Id siteId = null;
    /**
     * Stays null until it is set or until the first connection retry creates an empty LinkedList.
     * The same list object is then passed to every retry instance, so a chain of nested retries
     * works with one shared list.
     */
    private List excludedSiteURLs = null;

    // PCH events, looked up lazily and cached
    private Event pchCreateReplica = null;
    private Event pchCreateReplicaFailures = null;
    private Event pchTestReplica = null;
    private Event pchTestReplicaFailures = null;
    private Event pchCreateContent = null;
    private Event pchCreateContentFailures = null;
    private Event pchOpenContent = null;
    private Event pchOpenContentFailures = null;
    private Event pchValidateContent = null;
    private Event pchValidateContentFailures = null;
    private Event pchDelete = null;
    private Event pchDeleteFailures = null;
    private Event pchBackout = null;
    private Event pchBackoutFailures = null;
    /**
     * The four retry counters are updated by every submit path, whatever the operation. They
     * therefore add up retries across create, test, open, delete, backout and validate requests
     * for this site.
     */
    private Event pchCommAuthRetries = null;
    private Event pchCommAuthRetryFailures = null;
    private Event pchCommConnRetries = null;
    private Event pchCommConnRetryFailures = null;

    /**
     * Constructs the comm op
     * @param siteUrl This is the target site URL.
     * @param siteId This is the target site Id.
     * @param objectStoreId This is the object store Id.
     */
    public StorageDeviceCommOp(String siteUrl,
                               Id siteId,
                               Id objectStoreId) {
        // The site URL is kept only inside the helper. This class reads it back through
        // commHelper.getSiteURL() when it picks an alternate URL or calls GetContent.
        this.commHelper = new CommRequestHelper(siteUrl, siteId, objectStoreId);
        this.siteId = siteId;
    }
        
    /**
     * Sets a list of excluded site URLs that should not be used retrying
     * a comm request (after a retryable authentication or connection exception.
     * @param excludedURLs List of site URLs.
     */
    public void setExcludedSiteURLs(List excludedURLs) {
        // The list is stored by reference, not copied, so changes made to it elsewhere are seen
        // here and by any retry instance it is passed to.
        this.excludedSiteURLs = excludedURLs;
    }
    
    /**
     * Gets a list of excluded site URLs that should not be used retrying
     * a comm request (after a retryable authentication or connection exception.
     */
    public List getExcludedStireURLs() {
        // Returns the stored list object itself. This is null if no list was set and no connection
        // retry has run on this instance.
        return this.excludedSiteURLs;
    }
        
    /**
     * Sends a request to create a storage device in the specified site.
     * The request is for each phase of the two-phase commit of a storage
     * insert.
     * @param phase 1 for phase one; 2 for phase 2.
     * @param storageDevice The EngineObject for the storage area
     * @param storageDeviceId The storage device Id. Required for phase 2.
     */
    public void createReplica(int phase,
                              EngineObjectImpl storageDevice,
                              Id storageDeviceId) {
        StorageDeviceOpRequest storageDeviceCreateRequest = null;
        
        // Any phase other than 1 is treated as phase 2. For example, phase 3 builds a
        // CREATE_PHASE2 request from storageDeviceId and ignores storageDevice.
        if (phase == 1) {
            // In this branch only the device object is sent, and storageDeviceId is ignored.
            storageDeviceCreateRequest =
                new StorageDeviceOpRequest(storageDevice,
                                           StorageDeviceOpRequest.Operation.CREATE_PHASE1);
        }
        else {
            storageDeviceCreateRequest =
                new StorageDeviceOpRequest(storageDeviceId,
                                           StorageDeviceOpRequest.Operation.CREATE_PHASE2);
        }
        
        // The meter is looked up again on each call and is null when PCH is not running. The
        // submit method starts and stops it only when it is non-null.
        Duration dur = getPCHDurationMeter("Create Replica", "Duration");
        // The event fields are passed by value, so on first use they are null. The counter name
        // then lets updatePCHEventCounter look the event up and cache it in the matching field for
        // later calls.
        submitOneStorageDeviceRequest(storageDeviceCreateRequest,
                                      pchCreateReplica,
                                      "Create Replica",
                                      pchCreateReplicaFailures,
                                      "Create Replica Failures",
                                      dur);
    }
        
    /**
     * Sends a request to validate access to the replica in a specific site.
     * @param storageDevice The EngineObject for the storage area
     */
    public void validateReplicaAccess(EngineObjectImpl storageDevice) {
        // Sends the device object with a null Id.
        validateReplicaAccess(storageDevice, null);
    }
       
    /**
     * Sends a request to validate access to the replica in a specific site.
     * @param storageDeviceId The storage device Id.
     */
    public void validateReplicaAccess(Id storageDeviceId) {
        // Sends only the Id, with a null device object.
        validateReplicaAccess(null, storageDeviceId);
    }
       
    /**
     * Sends a request to validate access to the replica in a specific site.
     */
    private void validateReplicaAccess(EngineObjectImpl storageDevice,
                                       Id storageDeviceId) {
        // Called through the public overloads, exactly one of storageDevice and storageDeviceId is
        // non-null. The request is built from both slots either way.
        StorageDeviceOpRequest storageDeviceCreateRequest =
            new StorageDeviceOpRequest(storageDevice,
                                       storageDeviceId,
                                       StorageDeviceOpRequest.Operation.VALIDATE_ACCESS);
         // Access validation is timed and counted under the Test Connectivity names.
         Duration dur = getPCHDurationMeter("Test Connectivity", "Duration");
         submitOneStorageDeviceRequest(storageDeviceCreateRequest,
                                       pchTestReplica,
                                       "Test Connectivity",
                                       pchTestReplicaFailures,
                                       "Test Connectivity Failures",
                                       dur);
    }
    
    /**
     * Submits a storage device request to the target site and handles
     * any exceptions. Currently, this operation is used for replica create
     * and access validation.
     * @param storageDeviceRequest Storage device request.
     * @param pchSuccessEvent Event for operation success PCH counter.
     * @param pchSuccessCounter Name of operation success counter.
     * @param pchFailureEvent Event for operation failure PCH counter.
     * @param pchFailureCounter Name of operation failure counter.
     * @param dur Optional PCH duration meter.
     */
    private void submitOneStorageDeviceRequest(StorageDeviceOpRequest storageDeviceRequest,
                                               Event pchSuccessEvent,
                                               String pchSuccessCounter,
                                               Event pchFailureEvent,
                                               String pchFailureCounter,
                                               Duration dur) {
        // These flags record how far the call got. The finally block reads them to choose
        // counters, because the method can exit by exception from several points.
        boolean opSuccess = false;
        boolean retryAuthAttempted = false;
        boolean retryAuthSucceeded = false;
        boolean retryConnAttempted = false;
        boolean retryConnSucceeded = false;
        
        try {
            // The meter is started once, before the first attempt, and stopped in finally. It
            // therefore times the whole call, including any retry made in this frame.
            if (dur != null) {
                dur.start();
            }
            // An EngineRuntimeException is sorted by its code below. Any other runtime exception
            // passes straight out and is counted as a failure by the finally block.
            this.commHelper.submitOneRequest(storageDeviceRequest);
            opSuccess = true;
        }
        catch (EngineRuntimeException ert) {
            // Authentication retry path: one more attempt on a helper rebuilt from the current
            // one.
            if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_AUTH_EXCEPTION) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Retrying request: " +
                        storageDeviceRequest);
                }
                retryAuthAttempted = true;
                // The rebuilt helper is stored in the field, so it outlives this call and serves
                // later requests on this instance.
                this.commHelper = new CommRequestHelper(this.commHelper);
                // This second attempt is not guarded. If it throws, its exception leaves the
                // method unchanged, and the finally block counts both an operation failure and an
                // authentication retry failure.
                this.commHelper.submitOneRequest(storageDeviceRequest);
                retryAuthSucceeded = true;
                opSuccess = true;
            }
            else if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                // Connection retry path: asks for another URL of the same site. This also creates
                // the excluded-URL list if it was still null.
                String altSiteURL = getAlternateURLForSite();
                
                if (altSiteURL != null) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Retrying createReplica request: " +
                            storageDeviceRequest);
                    }
                    // The retry runs on a fresh instance whose helper points at the alternate URL.
                    // It keeps the site and object store Id, so its PCH counters resolve to the
                    // same container.
                    StorageDeviceCommOp retryCommOp =
                        new StorageDeviceCommOp(altSiteURL,
                                                this.siteId,
                                                this.commHelper.getObjectStoreId());
                    // Passes the shared list on to any further alternate-URL lookup the nested
                    // instance makes.
                    retryCommOp.setExcludedSiteURLs(this.excludedSiteURLs);
                    try {
                        retryConnAttempted = true;
                    // The nested call runs this same method, so a chain of alternates can be
                    // tried, each frame with its own authentication and connection retry. It gets
                    // a null meter because this frame's meter is already running.
                    retryCommOp.submitOneStorageDeviceRequest(storageDeviceRequest,
                                                      pchSuccessEvent,
                                                      pchSuccessCounter,
                                                      pchFailureEvent,
                                                      pchFailureCounter,
                                                      null);
                retryConnSucceeded = true;
                opSuccess = true;
                    }
                    catch (EngineRuntimeException ert2) {
                        // The nested frame unwraps a connection failure before throwing. So ert2
                        // carries the retryable connection code only when that code escaped the
                        // nested frame directly, for example from its unguarded authentication
                        // retry.
                        if (ert2.getExceptionCode() ==
                            ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                            // The alternate URL is reported through
                            // CommURLSelector.addUnavailableServer before the underlying cause is
                            // thrown.
                            CommURLSelector.addUnavailableServer(altSiteURL);
                            // Callers see the cause stored inside the retryable wrapper, not the
                            // wrapper itself. A cause that is not an EngineRuntimeException,
                            // including a null cause, is wrapped as E_UNEXPECTED_EXCEPTION.
                            Throwable t = ert2.getCause();
                            if (t instanceof EngineRuntimeException) {
                                throw (EngineRuntimeException) t;
                            }
                            else {
                                throw new EngineRuntimeException(t,
                                    ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                    null);
                            }
                        }
                        else {
                            // Any other code from the nested attempt, including a cause it already
                            // unwrapped, is rethrown unchanged.
                            throw ert2;
                        }
                    }
                }
                else {
                    // With no alternate URL, the retryable wrapper is dropped and its cause
                    // thrown, so the caller gets the original connection error.
                    Throwable t = ert.getCause();
                    if (t instanceof EngineRuntimeException) {
                        throw (EngineRuntimeException) t;
                    }
                    else {
                        throw new EngineRuntimeException(t,
                            ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            null);
                    }
                }
            }
            else {
                // Codes that are neither retryable kind are rethrown without any retry.
                throw ert;
            }
        }
        finally {
            // Each frame bumps exactly one of the success and failure counters. It bumps at most
            // one retry counter, because the authentication and connection branches exclude each
            // other.
            if (opSuccess) {
                updatePCHEventCounter(pchSuccessEvent, pchSuccessCounter);
            }
            else {
                updatePCHEventCounter(pchFailureEvent, pchFailureCounter);
            }
        
            if (retryAuthAttempted) {
                if (retryAuthSucceeded) {
                    updatePCHEventCounter(pchCommAuthRetries,
                        "Authentication Retries");
                }
                else {
                    updatePCHEventCounter(pchCommAuthRetryFailures,
                        "Authentication Failures");
                }
            }
        
            if (retryConnAttempted) {
                if (retryConnSucceeded) {
                    updatePCHEventCounter(pchCommConnRetries,
                        "Connection Retries");
                }
                else {    
                    updatePCHEventCounter(pchCommConnRetryFailures,
                        "Connection Retry Failures");
                }
            }
            
            // Stopping here ends the measurement on every exit path, including thrown exceptions.
            if (dur != null) {
                dur.stop();
            }
        }
    }

    /**
     * Creates content on a CBR storage device in the specified site.
     */
    public StorageDeviceContentOpResponse createContent(Id storageAreaId,
                                                        Id[] storageDeviceIds,
                                                        Id contentId,
                                                        Long hashSequence,
                                                        InputStream content,
                                                        Boolean asyncReplication,
                                                        Long contentSize,
                                                        Boolean validateContent,
                                                        byte[] signature,
                                                        Boolean validateSignature) {
        // The content stream is placed in the request and is neither read nor closed in this
        // method.
        StorageDeviceContentOpRequest request =
            new StorageDeviceContentOpRequest(storageAreaId,
                                              storageDeviceIds,
                                              contentId,
                                              hashSequence,
                                              null,
                                              content,
                                              asyncReplication,
                                              StorageDeviceContentOpRequest.Operation.CREATE_CONTENT);
        // Size, signature and the two validation flags are applied through setters after
        // construction. Any of these boxed arguments may be null as far as this method is
        // concerned.
        request.setValidateSignature(validateSignature);
        request.setValidateContent(validateContent);
        request.setContentSize(contentSize);
        request.setContentSignature(signature);
        
        // Creation goes through the multi-device submit and returns the raw response, leaving
        // per-device outcomes to the caller.
        Duration dur = getPCHDurationMeter("Content Items Created", "Duration");
        return submitOneContentOpRequestForMultipleDevices(
            request,
            pchCreateContent,
            "Content Items Created",
            pchCreateContentFailures,
            "Content Item Create Failures",
            dur);
    }

    /**
     * Retrieves content via GetContent when an object reference is given,
     * otherwise via a server communication request.
     */
    public InputStream retrieveContent(ObjectReferenceBase objRef,
                                       Integer elementSeqNo,
                                       Id storageAreaId,
                                       Id storageDeviceId,
                                       Id contentId,
                                       long hashSequence,
                                       String externalIdentity,
                                       Long contentSize,
                                       ContentElementInfoData ceiData) {
        // A non-null object reference selects the GetContent path. That path uses only objRef,
        // elementSeqNo, contentSize and ceiData, and passes the rest along only for a retry. A
        // null reference selects the server communication request, which ignores ceiData.
        if (objRef != null) {
            return retrieveViaGetContent(objRef,
                                         elementSeqNo,
                                         storageAreaId,
                                         storageDeviceId,
                                         contentId,
                                         hashSequence,
                                         externalIdentity,
                                         contentSize,
                                         ceiData);
        }
        else {
            return retrieveViaServerComm(elementSeqNo,
                                         storageAreaId,
                                         storageDeviceId,
                                         contentId,
                                         hashSequence,
                                         externalIdentity,
                                         contentSize);
        }
    }
    
    /**
     * Retrieves content from the target site using the GetContent request.
     */
    private InputStream retrieveViaGetContent(ObjectReferenceBase objRef,
                                              Integer elementSeqNo,
                                              Id storageAreaId,
                                              Id storageDeviceId,
                                              Id contentId,
                                              long hashSequence,
                                              String externalIdentity,
                                              Long contentSize,
                                              ContentElementInfoData ceiData) {
        // Uses the same retry and counting scheme as the submit methods. The operation here is
        // getContent against the helper's current URL, not a helper request.
        boolean opSuccess = false;
        boolean retryAuthAttempted = false;
        boolean retryAuthSucceeded = false;
        boolean retryConnAttempted = false;
        boolean retryConnSucceeded = false;
        Duration dur = null;
        InputStream is = null;
        try {
            // The meter lookup sits inside the try, so a failing lookup is still counted as an
            // Open Content failure.
            dur = getPCHDurationMeter("Open Content", "Duration");
            if (dur != null) {
                dur.start();
            }
            is = getContent(commHelper.getSiteURL(), objRef, elementSeqNo, contentSize, ceiData);
            opSuccess = true;
        }
        catch (EngineRuntimeException ert) {
            if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_AUTH_EXCEPTION) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Retrying GetContent request");
                }
                retryAuthAttempted = true;
                // commHelper.getSiteURL() is read again after the replacement, so the retry uses
                // the URL held by the new helper.
                this.commHelper = new CommRequestHelper(this.commHelper);
                is = getContent(commHelper.getSiteURL(), objRef, elementSeqNo, contentSize, ceiData);
                retryAuthSucceeded = true;
                opSuccess = true;
            }
            else if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                // May create the shared excluded list as a side effect before it is passed to the
                // retry instance.
                String altSiteURL = getAlternateURLForSite();
                
                if (altSiteURL != null) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Retrying GetContent request");
                    }
                    // The alternate instance keeps this site and object store, so the nested call
                    // reports into the same PCH container.
                    StorageDeviceCommOp retryCommOp =
                        new StorageDeviceCommOp(altSiteURL,
                                                this.siteId,
                                                this.commHelper.getObjectStoreId());
                    retryCommOp.setExcludedSiteURLs(this.excludedSiteURLs);
                    try {
                        // The nested call goes through the public retrieveContent with a non-null
                        // objRef, so it lands in retrieveViaGetContent on the alternate URL.
                        // Unlike the submit methods, the nested frame looks up and runs its own
                        // Open Content meter.
                        retryConnAttempted = true;
                        is = retryCommOp.retrieveContent(objRef,
                                                         elementSeqNo,
                                                         storageAreaId,
                                                         storageDeviceId,
                                                         contentId,
                                                         hashSequence,
                                                         externalIdentity,
                                                         contentSize,
                                                         ceiData);
                        retryConnSucceeded = true;
                        opSuccess = true;
                    }
                    catch (EngineRuntimeException ert2) {
                        // Only a retryable connection code that escaped the nested frame directly
                        // reaches this branch. An unwrapped cause from that frame carries its own
                        // code instead.
                        if (ert2.getExceptionCode() ==
                            ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                            // The failing alternate is reported before its cause is thrown.
                            CommURLSelector.addUnavailableServer(altSiteURL);
                            Throwable t = ert2.getCause();
                            if (t instanceof EngineRuntimeException) {
                                throw (EngineRuntimeException) t;
                            }
                            else {
                                throw new EngineRuntimeException(t,
                                    ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                    null);
                            }
                        }
                        else {
                            // Other codes from the nested retrieval pass through unchanged.
                            throw ert2;
                        }
                    }
                }
                else {
                    // With no alternate URL left, the underlying connection error is thrown
                    // instead of the retryable wrapper.
                    Throwable t = ert.getCause();
                    if (t instanceof EngineRuntimeException) {
                        throw (EngineRuntimeException) t;
                    }
                    else {
                        throw new EngineRuntimeException(t,
                            ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            null);
                    }
                }
            }
            else {
                // Non-retryable codes, including those that getContent rethrew unchanged, leave
                // without a retry.
                throw ert;
            }
        }
        finally {
            // Counts under the Open Content names, the same ones used by the server communication
            // retrieve path.
            if (opSuccess) {
                updatePCHEventCounter(pchOpenContent, "Open Content");
            }
            else {
                updatePCHEventCounter(pchOpenContentFailures,
                                      "Open Content Failures");
            }
        
            // A failed authentication retry is counted here as well as under Open Content
            // Failures.
            if (retryAuthAttempted) {
                if (retryAuthSucceeded) {
                    updatePCHEventCounter(pchCommAuthRetries,
                        "Authentication Retries");
                }
                else {
                    updatePCHEventCounter(pchCommAuthRetryFailures,
                        "Authentication Failures");
                }
            }
        
            if (retryConnAttempted) {
                if (retryConnSucceeded) {
                    updatePCHEventCounter(pchCommConnRetries,
                        "Connection Retries");
                }
                else {
                    updatePCHEventCounter(pchCommConnRetryFailures,
                        "Connection Retry Failures");
                }
            }
            
            // The meter is null when PCH is not running or when its lookup threw.
            if (dur != null) {
                dur.stop();
            }
        }
        // Reached only after an attempt in this frame or a nested one succeeded, because every
        // failing path throws out of the try.
        return is;
    }
    
    /**
     * Retrieves content from the target site using a server communication request.
     */
    private InputStream retrieveViaServerComm(Integer elementSeqNo,
                                              Id storageAreaId,
                                              Id storageDeviceId,
                                              Id contentId,
                                              long hashSequence,
                                              String externalIdentity,
                                              Long expectedContentSize) {
        // The map stays null when no external identity is given. Otherwise it has one entry keyed
        // by the single device Id: device D with identity X gives {D=X}.
        Map<Id,String> externalIdentityMap = null;
        if (externalIdentity != null) {
            externalIdentityMap = new HashMap<Id,String>();
            externalIdentityMap.put(storageDeviceId, externalIdentity);
        }
        
	    // The request names exactly one device, the one the content is read from.
	    StorageDeviceContentOpRequest request =
            new StorageDeviceContentOpRequest(storageAreaId,
                                              new Id[] { storageDeviceId },
                                              contentId,
                                              Long.valueOf(hashSequence),
                                              externalIdentityMap,
                                              expectedContentSize,
                                              StorageDeviceContentOpRequest.Operation.RETRIEVE_CONTENT);
        // Sending, counting and checking the reply type are all handled by
        // submitRetrieveContentRequest.
        return submitRetrieveContentRequest(request);
    }
    
    /**
     * Orders a CBR device in the specified site to delete content items.
     */
    public DeleteContentResult deleteContent(Id storageAreaId,
                                             Id[] storageDeviceIds,
                                             Id contentId,
                                             Long hashSequence,
                                             int deleteMethod,
                                             boolean backout,
                                             Map<Id,String> externalIdentityMap) {
	    // The backout flag chooses the operation: true sends BACKOUT_CONTENT and false sends
	    // DELETE_CONTENT. deleteMethod is boxed and passed on without being read here.
	    StorageDeviceContentOpRequest request =
            new StorageDeviceContentOpRequest(storageAreaId,
                                              storageDeviceIds,
                                              contentId,
                                              hashSequence,
                                              externalIdentityMap,
                                              Integer.valueOf(deleteMethod),
                                              backout
                                              ? StorageDeviceContentOpRequest.Operation.BACKOUT_CONTENT
                                              : StorageDeviceContentOpRequest.Operation.DELETE_CONTENT);

        Event pchSuccessEvent;
        String pchSuccessCounter;
        Event pchFailureEvent;
        String pchFailureCounter;
        Duration dur = null;

        // The same flag picks one of two counter sets and meters, so backouts and deletes are
        // counted and timed separately.
        if (backout) {
            pchSuccessEvent = pchBackout;
            pchSuccessCounter = "Backout Abandoned Content";
            pchFailureEvent = pchBackoutFailures;
            pchFailureCounter = "Backout Abandoned Content Failures";
            dur = getPCHDurationMeter("Backout Abandoned Content", "Duration");
        }
        else {
            pchSuccessEvent = pchDelete;
            pchSuccessCounter = "Delete Content";
            pchFailureEvent = pchDeleteFailures;
            pchFailureCounter = "Delete Content Failures";
            dur = getPCHDurationMeter("Delete Content", "Duration");
        }

        // The result holds one entry per device response.
        return submitDeleteContentRequestForMultipleDevices(
                request,
                pchSuccessEvent,
                pchSuccessCounter,
                pchFailureEvent,
                pchFailureCounter,
                dur);
    }
    
    /**
     * Orders a CBR device in the specified site to validate content items.
     */
    public ValidateContentResult validateContent(Id storageAreaId,
                                                 Id[] storageDeviceIds,
                                                 Id contentId,
                                                 Long hashSequence,
                                                 Map<Id,String> externalIdentityMap,
                                                 Boolean validateSignature,
                                                 long expectedSize,
                                                 ContentSignatureInfo signatureInfo) {
	    // expectedSize is a primitive that is boxed here, so unlike the Long arguments of
	    // createContent it can never be null.
	    StorageDeviceContentOpRequest request =
            new StorageDeviceContentOpRequest(storageAreaId,
                                              storageDeviceIds,
                                              contentId,
                                              hashSequence,
                                              externalIdentityMap,
                                              validateSignature,
                                              Long.valueOf(expectedSize),
                                              null,
                                              StorageDeviceContentOpRequest.Operation.VALIDATE_CONTENT);
        // Signature details are optional. When signatureInfo is null, none of the four setters
        // run.
        if (signatureInfo != null) {
            request.setContentSignature(signatureInfo.getSignature());
            request.setCompressedSize(signatureInfo.getCompressedSize());
            request.setNonce(signatureInfo.getNonce());
            request.setKeyIndex(signatureInfo.getKeyIndex());
        }
        // Result assembly, counters and the meter are all handled in
        // submitValidateContentRequestForMultipleDevices.
        return submitValidateContentRequestForMultipleDevices(request);
    }
    
    /**
     * Submits a content retrieve request and returns the content stream.
     */
    private InputStream submitRetrieveContentRequest(StorageDeviceContentOpRequest request) {
        // Looked up here and passed down, so it times the whole call, including any retry in that
        // frame.
        Duration dur = getPCHDurationMeter("Open Content", "Duration");
        StorageDeviceOpResponse response =
            submitOneContentOpRequest(request, 
                                      pchOpenContent,
                                      "Open Content",
                                      pchOpenContentFailures,
                                      "Open Content Failures",
                                      dur);
        
        // A failure response that carries an exception rethrows it. One without an exception
        // becomes E_UNEXPECTED with E_BAD_DATA_TYPE context and the response text.
        if (response instanceof StorageDeviceOpFailure) {
            EngineRuntimeException ert =
                ((StorageDeviceOpFailure) response).getEx();
            if (ert != null) {
                throw ert;
            }
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                                             null,
                                             ExceptionContext.E_BAD_DATA_TYPE,
                                             new Object[] { "StorageDeviceOpFailure: " + response });
        }
        
        // Any response that is not a StorageDeviceOpFailure is cast to StorageDeviceOpSuccess. Its
        // return value must be an InputStream; anything else fails with the received class name in
        // the message.
        Object returnVal = ((StorageDeviceOpSuccess) response).getReturnVal();
        if (! (returnVal instanceof InputStream)) {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                                             null,
                                             ExceptionContext.E_BAD_DATA_TYPE,
                                             new Object[] { "StorageDeviceOpFailure: Expected class=InputStream; Received class=" +
                                                            returnVal.getClass().getName() + "; value=" + response });
        }
        
        return (InputStream) returnVal;
    }
    
    /**
     * Submits a content operation request to the target site and handles
     * any exceptions. Used for content retrieve operations (which returns
     * content that is streamed back in the response).
     * @param request StorageDeviceContentOpRequest.
     * @param pchSuccessEvent Event for operation success PCH counter.
     * @param pchSuccessCounter Name of operation success counter.
     * @param pchFailureEvent Event for operation failure PCH counter.
     * @param pchFailureCounter Name of operation failure counter.
     * @param dur Optional PCH duration meter.
     */
    private StorageDeviceOpResponse 
        submitOneContentOpRequest(StorageDeviceContentOpRequest request,
                                  Event pchSuccessEvent,
                                  String pchSuccessCounter,
                                  Event pchFailureEvent,
                                  String pchFailureCounter,
                                  Duration dur) {
        // Same retry and counting scheme as submitOneStorageDeviceRequest, but this method returns
        // the helper's response object to the caller.
        boolean opSuccess = false;
        boolean retryAuthAttempted = false;
        boolean retryAuthSucceeded = false;
        boolean retryConnAttempted = false;
        boolean retryConnSucceeded = false;
        StorageDeviceOpResponse response = null;
        
        try {
            if (dur != null) {
                dur.start();
            }
            // A returned StorageDeviceOpFailure still counts as success here. Only thrown
            // exceptions count as failures, and the caller inspects the response type.
            response = this.commHelper.submitOneContentOpRequest(request);
            opSuccess = true;
        }
        catch (EngineRuntimeException ert) {
            if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_AUTH_EXCEPTION) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Retrying content retrieve request: " +
                        request);
                }
                retryAuthAttempted = true;
                // As on the other paths, the rebuilt helper stays in the field for later calls. An
                // exception from the following attempt leaves the method unchanged.
                this.commHelper = new CommRequestHelper(this.commHelper);
                response =
                    this.commHelper.submitOneContentOpRequest(request);
                retryAuthSucceeded = true;
                opSuccess = true;
            }
            else if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                // Connection retry path. It needs an alternate URL, and the lookup may create the
                // shared excluded list.
                String altSiteURL = getAlternateURLForSite();
                
                if (altSiteURL != null) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Retrying content retrieve request: " +
                            request);
                    }
                    StorageDeviceCommOp retryCommOp =
                        new StorageDeviceCommOp(altSiteURL,
                                                this.siteId,
                                                this.commHelper.getObjectStoreId());
                    retryCommOp.setExcludedSiteURLs(this.excludedSiteURLs);
                    try {
                        retryConnAttempted = true;
                        // The nested call on the alternate URL gets a null meter, and its response
                        // becomes this call's result.
                        response = retryCommOp.submitOneContentOpRequest(request,
                                                     pchSuccessEvent,
                                                     pchSuccessCounter,
                                                     pchFailureEvent,
                                                     pchFailureCounter,
                                                     null);
                        retryConnSucceeded = true;
                        opSuccess = true;
                    }
                    catch (EngineRuntimeException ert2) {
                        if (ert2.getExceptionCode() ==
                            ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                            // The alternate is reported before its underlying cause is thrown.
                            CommURLSelector.addUnavailableServer(altSiteURL);
                            Throwable t = ert2.getCause();
                            if (t instanceof EngineRuntimeException) {
                                throw (EngineRuntimeException) t;
                            }
                            else {
                                throw new EngineRuntimeException(t,
                                    ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                    null);
                            }
                        }
                        else {
                            throw ert2;
                        }
                    }
                }
                else {
                    // With no alternate URL, the original connection error is surfaced by
                    // unwrapping the retryable wrapper.
                    Throwable t = ert.getCause();
                    if (t instanceof EngineRuntimeException) {
                        throw (EngineRuntimeException) t;
                    }
                    else {
                        throw new EngineRuntimeException(t,
                            ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            null);
                    }
                }
            }
            else {
                throw ert;
            }
        }
        finally {
            // Counters are bumped on every exit, so a failure response returned without an
            // exception is counted as a success.
            if (opSuccess) {
                updatePCHEventCounter(pchSuccessEvent, pchSuccessCounter);
            }
            else {
                updatePCHEventCounter(pchFailureEvent, pchFailureCounter);
            }
        
            if (retryAuthAttempted) {
                if (retryAuthSucceeded) {
                    updatePCHEventCounter(pchCommAuthRetries,
                        "Authentication Retries");
                }
                else {
                    updatePCHEventCounter(pchCommAuthRetryFailures,
                        "Authentication Failures");
                }
            }
        
            if (retryConnAttempted) {
                if (retryConnSucceeded) {
                    updatePCHEventCounter(pchCommConnRetries,
                        "Connection Retries");
                }
                else {
                    updatePCHEventCounter(pchCommConnRetryFailures,
                        "Connection Retry Failures");
                }
            }
            
            if (dur != null) {
                dur.stop();
            }
        }
        return response; // May be null.
    }

    /**
     * Submits a delete request for one or more CBR devices (at a site)
     * which contain a referenced content item.
     * The return result provides the status of deletion for each CBR device.
     */
    private DeleteContentResult 
        submitDeleteContentRequestForMultipleDevices(StorageDeviceContentOpRequest request,
                                                     Event pchSuccessEvent,
                                                     String pchSuccessCounter,
                                                     Event pchFailureEvent,
                                                     String pchFailureCounter,
                                                     Duration dur) {
        // Retries, counters and the meter are handled by the shared submit; this method only
        // converts the responses.
        StorageDeviceContentOpResponse responses =
            submitOneContentOpRequestForMultipleDevices(request, pchSuccessEvent, pchSuccessCounter,
                                                        pchFailureEvent, pchFailureCounter, dur);
        
        // The result is keyed by content Id, with one entry per device added below.
        DeleteContentResult deleteContentResult =
            new DeleteContentResult(request.getContentId());
        // If getDeleteContentResult throws on a failure that carries an exception, the whole
        // result is abandoned, even for devices that already succeeded.
        List<StorageDeviceOpResponse> opResponses = responses.getResponses();
        for (StorageDeviceOpResponse response : opResponses) {
            Id connectorId = response.getStorageDeviceId();
            // A success yields a one-element status array, and a failure without an exception
            // yields its failure details array.
            Object[] result = getDeleteContentResult(response);
            deleteContentResult.addResult(connectorId, result);
        }
        return deleteContentResult;
    }

    /**
     * Submits a validate request for one or more CBR devices (at a site)
     * which contain a referenced content item.
     * The return result provides the status of validation for each CBR device.
     */
    private ValidateContentResult 
        submitValidateContentRequestForMultipleDevices(StorageDeviceContentOpRequest request) {
        // Validation always uses the validate counter names and its own meter, unlike delete,
        // which takes its counters from the caller.
        Duration dur = getPCHDurationMeter("Content Items Validated", "Duration");
        StorageDeviceContentOpResponse responses =
            submitOneContentOpRequestForMultipleDevices(request,
                                                        pchValidateContent,
                                                        "Content Items Validated",
                                                        pchValidateContentFailures,
                                                        "Content Validation Failures",
                                                        dur);
        
        ValidateContentResult validateContentResult =
            new ValidateContentResult(request.getContentId());
        List<StorageDeviceOpResponse> opResponses = responses.getResponses();
        // As with delete, a failure response that carries an exception stops the loop and
        // propagates.
        for (StorageDeviceOpResponse response : opResponses) {
            Id connectorId = response.getStorageDeviceId();
            // A success gives {0} or {0, size}, and a failure without an exception gives its
            // failure details.
            Object[] result = getValidateContentResult(response);
            validateContentResult.addResult(connectorId, result);
        }
        return validateContentResult;
    }

    /**
     * Submits a content operation request for multiple CBR devices
     * to the target site and handles any exceptions. Used for create, delete
     * and validate content operations.
     * @param request StorageDeviceContentOpRequest.
     * @param pchSuccessEvent Event for operation success PCH counter.
     * @param pchSuccessCounter Name of operation success counter.
     * @param pchFailureEvent Event for operation failure PCH counter.
     * @param pchFailureCounter Name of operation failure counter.
     * @param dur Optional PCH duration meter.
     */
    private StorageDeviceContentOpResponse 
        submitOneContentOpRequestForMultipleDevices(StorageDeviceContentOpRequest request,
                                                    Event pchSuccessEvent,
                                                    String pchSuccessCounter,
                                                    Event pchFailureEvent,
                                                    String pchFailureCounter,
                                                    Duration dur) {
        // Same retry and counting scheme as the other submit methods, used for create, delete,
        // backout and validate.
        boolean opSuccess = false;
        boolean retryAuthAttempted = false;
        boolean retryAuthSucceeded = false;
        boolean retryConnAttempted = false;
        boolean retryConnSucceeded = false;
        StorageDeviceContentOpResponse responses = null;
        
        try {
            if (dur != null) {
                dur.start();
            }
            // One request covers every device Id it holds. Per-device outcomes come back as
            // separate responses inside the single result, unless the helper throws.
            responses =
                this.commHelper.submitOneRequestForMultipleDevices(request);
            opSuccess = true;
        }
        catch (EngineRuntimeException ert) {
            if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_AUTH_EXCEPTION) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Retrying request: " + request);
                }
                retryAuthAttempted = true;
                // The rebuilt helper persists on this instance. An exception from the second
                // attempt escapes unchanged and is counted as an authentication retry failure.
                this.commHelper = new CommRequestHelper(this.commHelper);
                responses =
                    this.commHelper.submitOneRequestForMultipleDevices(request);
                retryAuthSucceeded = true;
                opSuccess = true;
            }
            else if (ert.getExceptionCode() ==
                ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                // Connection retry path, needing an alternate URL of the same site.
                String altSiteURL = getAlternateURLForSite();
                
                if (altSiteURL != null) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Retrying request: " + request);
                    }
                    StorageDeviceCommOp retryCommOp =
                        new StorageDeviceCommOp(altSiteURL,
                                                this.siteId,
                                                this.commHelper.getObjectStoreId());
                    retryCommOp.setExcludedSiteURLs(this.excludedSiteURLs);
                    try {
                        retryConnAttempted = true;
                        // The nested frame gets a null meter, because this frame's meter covers
                        // the nested time.
                        responses =
                            retryCommOp.submitOneContentOpRequestForMultipleDevices(request,
                                                                      pchSuccessEvent,
                                                                      pchSuccessCounter,
                                                                      pchFailureEvent,
                                                                      pchFailureCounter,
                                                                      null);
                        retryConnSucceeded = true;
                        opSuccess = true;
                    }
                    catch (EngineRuntimeException ert2) {
                        if (ert2.getExceptionCode() ==
                            ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION) {
                            // The alternate URL is reported to the selector before the underlying
                            // cause is thrown.
                            CommURLSelector.addUnavailableServer(altSiteURL);
                            Throwable t = ert2.getCause();
                            if (t instanceof EngineRuntimeException) {
                                throw (EngineRuntimeException) t;
                            }
                            else {
                                throw new EngineRuntimeException(t,
                                    ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                    null);
                            }
                        }
                        else {
                            throw ert2;
                        }
                    }
                }
                else {
                    // With no alternate available, the original error inside the wrapper is
                    // thrown.
                    Throwable t = ert.getCause();
                    if (t instanceof EngineRuntimeException) {
                        throw (EngineRuntimeException) t;
                    }
                    else {
                        throw new EngineRuntimeException(t,
                            ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            null);
                    }
                }
            }
            else {
                throw ert;
            }
        }
        finally {
            // Exactly one of the operation counters is bumped per frame, plus at most one retry
            // counter.
            if (opSuccess) {
                updatePCHEventCounter(pchSuccessEvent, pchSuccessCounter);
            }
            else {
                updatePCHEventCounter(pchFailureEvent, pchFailureCounter);
            }
            
            if (retryAuthAttempted) {
                if (retryAuthSucceeded) {
                    updatePCHEventCounter(pchCommAuthRetries,
                        "Authentication Retries");
                }
                else {
                    updatePCHEventCounter(pchCommAuthRetryFailures,
                        "Authentication Failures");
                }
            }
            
            if (retryConnAttempted) {
                if (retryConnSucceeded) {
                    updatePCHEventCounter(pchCommConnRetries,
                        "Connection Retries");
                }
                else {    
                    updatePCHEventCounter(pchCommConnRetryFailures,
                        "Connection Retry Failures");
                }
            }
            
            if (dur != null) {
                dur.stop();
            }
        }
        // Holds the response from whichever attempt succeeded, in this frame or a nested one.
        return responses;
    }
    
    /**
     * Parses the delete content request response to determine status.
     */
    private Object[] getDeleteContentResult(StorageDeviceOpResponse response) {
        Object[] status = null;
        
        if (response instanceof StorageDeviceOpSuccess) {
            StorageDeviceOpSuccess opSuccess =
                (StorageDeviceOpSuccess) response;

            // A delete success must carry an Integer status code.
            Object deleteResult = opSuccess.getReturnVal();

            if (! (deleteResult instanceof Integer)) {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                                                 null,
                                                 ExceptionContext.E_BAD_DATA_TYPE,
                                                 new Object[] { "StorageDeviceOpFailure: Expected class=DeleteResult; Received class=" +
                                                     deleteResult.getClass().getName() + "; value=" + response });
            }
            
            Integer deleteStatus = (Integer) deleteResult;
            // Only the two success codes are accepted. A status equal to
            // Delete_Success_Content_Does_Not_Exist passes and is stored, while any other integer
            // fails with E_BAD_VALUE_RESTRICTION listing the two allowed values.
            if ((deleteStatus.intValue() != DeleteContentResult.Delete_Success_Content_Deleted) &&
                (deleteStatus.intValue() != DeleteContentResult.Delete_Success_Content_Does_Not_Exist)) {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                                                 null,
                                                 ExceptionContext.E_BAD_VALUE_RESTRICTION,
                                                 new Object[] { DeleteContentResult.Delete_Success_Content_Deleted + ", " +
                                                                DeleteContentResult.Delete_Success_Content_Does_Not_Exist });
            }
            
            // A success yields a one-element array holding the status Integer.
            status = new Object[1];
            status[0] = deleteStatus;
        }
        else {
            // Any response that is not a success is cast to StorageDeviceOpFailure.
            StorageDeviceOpFailure opFailure =
                (StorageDeviceOpFailure) response;
            EngineRuntimeException ert = opFailure.getEx();

            // An attached exception is thrown. Otherwise the failure details array becomes this
            // device's status.
            if (ert != null) {
                throw ert;
            }
            else {
                status = opFailure.getFailureDetails();
            }
        }
        
        return status;
    }
    
    /**
     * Parses the validate content request response to determine status.
     */
    private Object[] getValidateContentResult(StorageDeviceOpResponse response) {
        Object[] status = null;
        
        if (response instanceof StorageDeviceOpSuccess) {
            StorageDeviceOpSuccess opSuccess =
                (StorageDeviceOpSuccess) response;

            // A validate success may carry the content size as a Long, or null when no size came
            // back.
            Object contentSize = opSuccess.getReturnVal();
            if (contentSize != null) {
                if (! (contentSize instanceof Long)) {
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                        null,
                        ExceptionContext.E_BAD_DATA_TYPE,
                        new Object[] { "contentSize type: " + contentSize.getClass().getName() +
                            "; value: " + contentSize });
                }
                // With a size the status is {0, size}, for example {0, 4096L}; without one it is
                // {0}. The leading 0 is an Integer after autoboxing.
                status = new Object[2];
                status[0] = 0; // No error code.
                status[1] = contentSize;
            }
            else {
                status = new Object[1];
                status[0] = 0; // No error code.
            }
        }
        else {
            StorageDeviceOpFailure opFailure =
                (StorageDeviceOpFailure) response;
            // As with delete, an attached exception is thrown rather than recorded, and otherwise
            // the failure details become the status.
            EngineRuntimeException ert = opFailure.getEx();

            if (ert != null) {
                throw ert;
            }
            else {
                status = opFailure.getFailureDetails();
            }
        }
        
        return status;
    }
    
    /**
     * Returns an InputStream for a content item in CBR on
     * the specified target site.
     * @param destUrl Target site URL.
     * @param objRef The document object reference.
     * @param elementSeqNo The content element sequence number.
     * @param expectedContentSize The expected content size.
     * @param ceiData The ContentElementInfoData object.
     * @return The InputStream for the content item.
     */
    private InputStream getContent(String destUrl,
                                   ObjectReferenceBase objRef,
                                   Integer elementSeqNo,
                                   Long expectedContentSize,
                                   ContentElementInfoData ceiData) {
        // Declared outside the try so the finally block can release it on every exit.
        UniToken tok = null;
        
        try {
            // Obtain a security token for the target site.
            tok = CommSecurity.beginImpersonation(this.siteId);
    	
            RestSSLContext sslAllTrustContext = null;
            // Certificate validation is read per site and URL. When it is off and the URL scheme
            // is https, compared case-insensitively, a RestSSLContext is built and handed to the
            // session; otherwise the session receives null.
            boolean certValidationEnabled = GCDHelper.
                getServerCommunicationValidateCertForSite(this.siteId, destUrl);
            // new URL throws MalformedURLException for a bad destUrl. The catch below turns that
            // into E_UNEXPECTED_EXCEPTION, which callers do not retry.
            URL url = new URL(destUrl);
            if (! certValidationEnabled && url.getProtocol().equalsIgnoreCase("https"))
    	    {
                // The context is labelled with the site name and URL. It is given
                // API_UNABLE_TO_USE_CONNECTION, the same code the catch block maps to a retryable
                // connection failure.
                String handlerContext = IdToNameCache.getSiteName(this.siteId) + ": " + destUrl;       	
    	        sslAllTrustContext = new RestSSLContext(handlerContext,
                                                        logger,
                                                        ExceptionCode.API_UNABLE_TO_USE_CONNECTION);
                // Set up before the session is created, because the session takes the context in
                // its constructor.
                sslAllTrustContext.setupSSLContext();
        
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Comm SSL initialize, sslAllTrustContext="+
                        sslAllTrustContext.toString());
            }
            
            // A new connection and session are made on every call; none are reused across
            // retrievals.
            ConnectionImpl conn = new ConnectionImpl(destUrl);
            ServiceSessionNst session =
                new ServiceSessionNst(destUrl, sslAllTrustContext);
        
            /* Now make the request. */
            if (logger.isDetailTraceEnabled()) {
                StringBuffer buf = new StringBuffer("Sending GetContentRequest to ");
                buf.append(destUrl).append(" for ").append(objRef);
                buf.append("; seqNo=").append(elementSeqNo);
                buf.append("; contentSize=").append(expectedContentSize);
                buf.append("; ").append(ceiData);
                logger.traceDetail(buf.toString());
            }
            
            // Start and elapsed times are used only in the trace message below.
            long startTime = System.currentTimeMillis();
            ClientInputStream inputStream =
                session.getContentStream(conn,
                                         null,
                                         objRef,
                                         elementSeqNo,
                                         Long.valueOf(0L),
                                         expectedContentSize,
                                         null,
                                         null,
                                         ceiData);
            
            long elapsedTime = System.currentTimeMillis() - startTime;
                
            // Hand the connection, session and token over to the stream.
            inputStream.setConnection(conn);
            inputStream.setSession(session);
            inputStream.setUniToken(tok);
            inputStream.setContentElementInfoData(ceiData);

            if (logger.isDetailTraceEnabled()) {
                StringBuffer buf = new StringBuffer("Received GetContentResponse from ");
                buf.append(destUrl).append(" for ").append(objRef);
                buf.append("; seqNo=").append(elementSeqNo);
                buf.append("; elapsedTime=").append(elapsedTime);
                logger.traceDetail(buf.toString());
            }

            return inputStream;
        }
        catch (Exception e) {
	    
            EngineRuntimeException ert = null;
            // Only EngineRuntimeExceptions are classified. Any other exception, including a
            // failure in the setters above, becomes E_UNEXPECTED_EXCEPTION and is not retried.
            if (e instanceof EngineRuntimeException) {
                ert = (EngineRuntimeException) e;
		
                // See if an authentication error occurred.
                if (this.commHelper.isRetryableAuthException(ert)) {
                    // The helper decides which exceptions count as retryable authentication
                    // failures. The wrapper keeps the original as its cause and names the URL,
                    // object, sequence number and size in its message.
                    StringBuffer buf = new StringBuffer("GetContentRequest to ");
                    buf.append(destUrl).append(" for ").append(objRef);
                    buf.append("; seqNo=").append(elementSeqNo);
                    buf.append("; contentSize=").append(expectedContentSize);
                    EngineRuntimeException retryableEx =
                        new EngineRuntimeException(ert,
                                                   ExceptionCode.COMM_RETRYABLE_AUTH_EXCEPTION,
                                                   new Object[] { buf.toString() });
                    // Logged as a warning before being thrown, so each retryable failure shows in
                    // the log even if the retry later succeeds.
                    logger.warn(retryableEx);
                    throw retryableEx;
                }

                // This is the only code mapped to a retryable connection failure. The callers
                // unwrap it again through getCause() when no alternate URL works.
                if (ert.getExceptionCode() == ExceptionCode.API_UNABLE_TO_USE_CONNECTION) {
                    StringBuffer buf = new StringBuffer("GetContentRequest to ");
                    buf.append(destUrl).append(" for ").append(objRef);
                    buf.append("; seqNo=").append(elementSeqNo);
                    buf.append("; contentSize=").append(expectedContentSize);
                    EngineRuntimeException retryableEx =
                        new EngineRuntimeException(ert,
                                                   ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION,
                                                   new Object[] { buf.toString() });
                    logger.warn(retryableEx);
                    throw retryableEx;
                }

                // Any other engine exception is rethrown unchanged and is not retried.
                throw ert;
            }
            else {
                // The original exception becomes the cause of the new one.
                ert = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                throw ert;
            }
            
        }
        finally {
            // Runs on success as well as failure whenever a token was obtained.
            if (tok != null) {
                tok.destroy();
            }
        }
    }

    /**
     * Returns another URL for this site from CommURLSelector, or null when none is available. The
     * current helper URL and the excluded list go with the lookup.
     */
    private String getAlternateURLForSite() {
        // Created lazily, so the selector and every retry instance built afterwards receive one
        // non-null list object to share.
        if (this.excludedSiteURLs == null) {
            this.excludedSiteURLs = new LinkedList();
        }
        String altSiteURL =
            CommURLSelector.getAlternateURLForSite(this.siteId,
                                                   this.commHelper.getSiteURL(),
                                                   this.excludedSiteURLs);
        if (logger.isDetailTraceEnabled()) {
            if (altSiteURL == null) {
                logger.traceDetail("No alternate site URL available to retry operation.");
            }
            else {
                logger.traceDetail("Got alternate site URL to retry operation: " + altSiteURL);
            }
        }
        // Callers treat null as the end of connection retries and surface the underlying error.
        return altSiteURL;
    }
    
    private void updatePCHEventCounter(Event event, String counter) {
        // Records one occurrence.
        updatePCHEventCounter(event, counter, 1);
    }
    
    private void updatePCHEventCounter(Event event, String counter, int value) {
        // Does nothing when PCH is not running or when value is zero or negative, so disabled PCH
        // costs no lookups.
        if (PCH.isRunning && (value > 0)) {
            // A null event means the matching field is not cached yet. The event is looked up in
            // the Server Communication container for this object store and site.
            if (event == null) {
                ObjectStoreCache osc =
                    ObjectStoreCache.getObjectStoreCache(commHelper.getObjectStoreId());
                String objectStoreName = osc.getObjectStoreName();
                Container c = PCH.lookupChildContainerByObjectStore(objectStoreName,
                                                                    "Server Communication",
                                                                    IdToNameCache.getSiteName(siteId));
                // The local event is used for this recording either way. The field assignment
                // below only spares the lookup on later calls.
                event = PCH.lookupUserEventByContainer(c, counter);
                // Caching goes by counter name because the caller passed the field's value, not
                // the field itself. Each name used by this class maps to one field.
                if ("Create Replica".equals(counter)) {
                    pchCreateReplica = event;
                }
                else if ("Create Replica Failures".equals(counter)) {
                    pchCreateReplicaFailures = event;
                }
                else if ("Test Connectivity".equals(counter)) {
                    pchTestReplica = event;
                }
                else if ("Test Connectivity Failures".equals(counter)) {
                    pchTestReplicaFailures = event;
                }
                else if ("Open Content".equals(counter)) {
                    pchOpenContent = event;
                }
                else if ("Open Content Failures".equals(counter)) {
                    pchOpenContentFailures = event;
                }
                else if ("Delete Content".equals(counter)) {
                    pchDelete = event;
                }
                else if ("Delete Content Failures".equals(counter)) {
                    pchDeleteFailures = event;
                }
                else if ("Backout Abandoned Content".equals(counter)) {
                    pchBackout = event;
                }
                else if ("Backout Abandoned Content Failures".equals(counter)) {
                    pchBackoutFailures = event;
                }
                else if ("Content Items Created".equals(counter)) {
                    pchCreateContent = event;
                }
                else if ("Content Item Create Failures".equals(counter)) {
                    pchCreateContentFailures = event;
                }
                else if ("Content Items Validated".equals(counter)) {
                    pchValidateContent = event;
                }
                else if ("Content Validation Failures".equals(counter)) {
                    pchValidateContentFailures = event;
                }
                else if ("Authentication Retries".equals(counter)) {
                    pchCommAuthRetries = event;
                }
                else if ("Authentication Failures".equals(counter)) {
                    pchCommAuthRetryFailures = event;
                }
                else if ("Connection Retries".equals(counter)) {
                    pchCommConnRetries = event;
                }
                else if ("Connection Retry Failures".equals(counter)) {
                    pchCommConnRetryFailures = event;
                }
                
            }
         
			// Records value occurrences on the event, one for every call in this class.
			event.recordEvent(value);
		}
    }
    
    /**
     * Looks the Duration up afresh on every call; unlike the events, nothing is cached.
     */
    private Duration getPCHDurationMeter(String eventCounter, String durCounter) {
        Duration dur = null;
        
        // Returns null when PCH is not running, which the submit methods treat as no timing.
        if (PCH.isRunning) {
            ObjectStoreCache osc =
                ObjectStoreCache.getObjectStoreCache(commHelper.getObjectStoreId());
            String objectStoreName = osc.getObjectStoreName();
            Container c = PCH.lookupChildContainerByObjectStore(objectStoreName,
                                                                "Server Communication",
                                                                IdToNameCache.getSiteName(siteId));
            // The duration belongs to the event named by eventCounter. Each caller passes the same
            // name as its success counter, so the timing and the success count sit under one
            // event.
            Event e = PCH.lookupUserEventByContainer(c, eventCounter);
            dur = PCH.lookupDurationByEvent(e, durCounter);
        }
        return dur;
    }
}
