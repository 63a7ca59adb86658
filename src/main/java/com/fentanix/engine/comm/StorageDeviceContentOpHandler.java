/*
 * Dispatches storage-device content requests (create, validate, delete or backout, retrieve) to
 * per-operation handlers and builds a response with success or failure entries keyed by storage
 * device id. The three batched handlers share one shape: check the required request fields, look
 * up a cached connector for each device and record a failure for any device without one, make a
 * single Redirector call across the connectors found, then turn its per-device results into
 * responses. Each batched handler's catch block builds a failure from the caught exception and
 * adds it only for devices that still have no entry, so entries added before the failure are kept.
 * Retrieval instead tries devices in order until one opens the content, and streams that content
 * through a BlockingPipe that a started ContentPipeWriter fills.
 */
package com.fentanix.engine.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.comm.CommResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpRequest;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpFailure;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpSuccess;
import com.fentanix.apiimpl.util.BlockingPipe;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.content.ContentPipeWriter;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.replication.ConnectorCache;
import com.fentanix.engine.content.replication.DeleteContentResult;
import com.fentanix.engine.content.replication.Redirector;
import com.fentanix.engine.content.replication.UploadResult;
import com.fentanix.engine.content.replication.UploadResultEntry;
import com.fentanix.engine.content.replication.ValidateContentResult;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Handler for storage device content server communication requests, will determine
 * the kind of request, process it, and return a response
 */
public class StorageDeviceContentOpHandler
{
    /**
     * Logger for the server communication subsystem; the handlers below only write detail traces
     * and the empty-device warning through it.
     */
    private static final Logger logger = Logger.getLogger(StorageDeviceContentOpHandler.class, SubSystem.ServerCommunication);

    /**
     * Prefix for the trace messages of the batched handlers, so each message names the class and
     * method that wrote it.
     */
    private static final String clsnm = "StorageDeviceContentOpHandler.";

    /**
     * Buffer size to be used in the stream byte copy
     */
    private int contentBufferSize = ConfigValueLookup.getValueAsInt("ServerComm.ContentBufferSizeKB", 1024) * 1024;


    /**
     * Handles the request and returns a response. If there are no storage
     * devices, returns an empty CommResponse
     * @return response CommResponse
     */
    public CommResponse handleRequest(StorageDeviceContentOpRequest request)
    {
        //get the storage device ids
        Id[] storageDevices = request.getStorageDeviceId();
        // A null or empty device array ends the request here with a plain CommResponse, built
        // without the request's correlation, content or storage area ids and with no per-device
        // entries.
        if(storageDevices == null || storageDevices.length <= 0)
        {
            logger.warn("No storage devices for storage device content server communication request " + request);
            return new CommResponse();
        }
        // The trace check avoids concatenating the whole request into a string when detail tracing
        // is off.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("StorageDeviceContentOpHandler: handling request: " + request);
        }
        // The correlation, content and storage area ids are copied before dispatch, so every
        // branch below, failures included, returns them.
        StorageDeviceContentOpResponse response = new StorageDeviceContentOpResponse(request.getCorrelationId());
        response.setContentId(request.getContentId());
        response.setStorageAreaId(request.getStorageAreaId());
        //get the operation
        StorageDeviceContentOpRequest.Operation op = request.getOperation();
        // An enum switch on a null operation throws NullPointerException, which this method does
        // not catch.
        switch (op)
        {
            case CREATE_CONTENT :
                handleBatchedContentCreateRequests(request, response);
                break;
            case VALIDATE_CONTENT :
                handleBatchedValidateContentRequests(request, response);
                break;
            // Backout and delete share one handler, which checks the operation again to set its
            // backout flag.
            case BACKOUT_CONTENT :
            case DELETE_CONTENT :
                handleBatchedDeleteContentRequests(request, response);
                break;
            case RETRIEVE_CONTENT :
                handleRetrieveContentRequest(request, response);
                break;
            // An operation with no case gets a failure entry for every requested device.
            default :
                //send back failure for each storage device id
                //should never happen
                EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"operation: " + String.valueOf(op)});                    
                // The one exception object built above is shared by every failure entry added in
                // this loop.
                for(Id storageDeviceId : storageDevices)
                {
                    StorageDeviceOpResponse opResponse = new StorageDeviceOpFailure(storageDeviceId, ert);
                    response.addResponse(opResponse);
                }
        }
        return response;
    }

    /**
     * Handles content create requests in a batch
     * 
     * @param request
     * @param response
     */
    private void handleBatchedContentCreateRequests(StorageDeviceContentOpRequest request,
                                                 StorageDeviceContentOpResponse response)
    {
        // The trace flag is read once and reused for this method's single trace call.
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) {logger.traceDetail(clsnm + "handleBatchedContentCreateRequests: handling request " + request);}
        // Any exception thrown in this block, including the missing-field checks below, lands in
        // the catch block, which gives a failure entry to each device that has none yet.
        try
        {
            //get the object store id.  it is required
            Id objectStoreId = request.getObjectStoreId();
            // The required fields are checked in this order, so when several are missing the
            // exception names only the first: object store, content id, content stream, storage
            // area, then async flag.
            if(objectStoreId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"objectStoreId"});                    
            }
            
            //content id.  required
            Id contentId = request.getContentId();
            if(contentId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"contentId"});                    
            }
            //content inputstream.  required
            InputStream content = request.getContent();
            if(content == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"content"});                    
            }
            //storage area id.  required
            Id storageAreaId = request.getStorageAreaId();
            if(storageAreaId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"storageAreaId"});                    
            }
            //async replication.  required
            Boolean asyncReplication = request.getAsyncReplication();
            // The async flag must be present, while the validate flags, signature, nonce and hash
            // sequence below are passed through even when null.
            if(asyncReplication == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"asyncReplication"});                    
            }
            //hash sequence
            Long hashSequence = request.getHashSequence();
            //validate signature
            Boolean validateSignature = request.getValidateSignature();
            //content signature
            byte[] signature = request.getContentSignature();
            //validate content
            Boolean validateContent = request.getValidateContent();
            //nonce
            byte[] nonce = request.getNonce();
            //optional long content size
            Long contentSize = request.getContentSize();
            // A missing content size becomes 0, and that 0 goes both into the signature info and
            // into the upload call.
            if(contentSize == null)
            {
                contentSize = 0L;
            }
            //optional long compressed size
            Long compressedSize = request.getCompressedSize();
            // A missing compressed size becomes 0 for the signature info.
            if(compressedSize == null)
            {
                compressedSize = 0L;
            }
            //optional sign key index
            Integer keyIndex = request.getKeyIndex();
            // A missing key index becomes 0 for the signature info.
            if(keyIndex == null)
            {
                keyIndex = 0;
            }
            //signature info
            ContentSignatureInfo signatureInfo = new ContentSignatureInfo(signature, contentSize,
                compressedSize, nonce, keyIndex, objectStoreId);
            //get the storage device ids.  handle when not found
            Id[] storageDeviceIds = request.getStorageDeviceId();
        
            //loop over and get the connector
            List<ExtConnector> connectors = new LinkedList<ExtConnector>();
            // Devices with no cached connector get a failure entry now and are left out of the
            // upload, so conns can be shorter than the id array, or empty.
            for(int i = 0; i < storageDeviceIds.length; i++)
            {
                //get the connector
                ExtConnector conn = ConnectorCache.getCachedConnector(objectStoreId, storageDeviceIds[i]);
                // The cache is keyed by both the object store and the device id.
                if(conn != null)
                {
                    connectors.add(conn);
                }
                else
                {
                    //if the connector is null - then send back a failure
                    //should never happen
                    EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                        ExceptionContext.CONTENT_ASA_STORAGE_DEVICE_NOT_FOUND, new Object[]{storageDeviceIds[i]});
                    // This entry stays: the catch block below skips devices that already have a
                    // response.
                    StorageDeviceOpResponse opResponse = new StorageDeviceOpFailure(storageDeviceIds[i], ert);
                    response.addResponse(opResponse);                    
                }
            }
                    
            //compute the read/write timeout for the upload
            long streamUploadTimeoutMs = 1000 * ContentConfigHelper.getIntValue(GCDAttributeId.CONTENT_UPLOAD_TIMEOUT, 60);
            // The downstream factor is applied twice when deriving the read/write timeout below.
            float downstreamTimoutFactor = ConfigValueLookup.getValueAsFloat("Content.DownstreamTimeoutFactor", 0.95f);
            // With the defaults, 60 s becomes 60000 ms, times 0.95 times 0.95, which rounds to
            // 54150 ms.
            long readWriteTimeout = Math.round(streamUploadTimeoutMs*downstreamTimoutFactor*downstreamTimoutFactor);
            // One derived timeout is passed as both the read and the write timeout.
            Redirector redirector = new Redirector(storageAreaId, readWriteTimeout, readWriteTimeout);
            // Converting the list to an array fixes which connectors the upload call receives.
            ExtConnector[] conns = connectors.toArray(new ExtConnector[0]);
            int requiredReplicas = 1;               
            // One upload call receives the single content stream and all connectors found; its
            // per-entry results are turned into per-device responses below.
            UploadResult uploadResult = redirector.uploadContent(conns, conns.length, content, contentId, hashSequence, null,
                    asyncReplication, contentSize, validateContent, signatureInfo, validateSignature, requiredReplicas);
            //add the results to the response
            List<UploadResultEntry> results = uploadResult.getAllResults();
            // Each result entry becomes one response keyed by its connector's id, not by a
            // position in the request's device array.
            for(UploadResultEntry result : results)
            {
                StorageDeviceOpResponse opResponse = null;
                // An entry with no exception counts as a success; any attached exception makes it
                // a failure.
                if(result.getEx() == null)
                {
                    //success
                    opResponse = new StorageDeviceOpSuccess();
                    // The device id comes from the connector the upload used.
                    opResponse.setStorageDeviceId(result.getConnector().getConnectorId());
                    String externalIdentity = result.getExternalIdentity();
                    // When present, the external identity is set both as the response's identity
                    // and as its return value; otherwise the success carries neither.
                    if(externalIdentity != null)
                    {
                        opResponse.setExternalIdentity(externalIdentity);
                        ((StorageDeviceOpSuccess)opResponse).setReturnVal(externalIdentity);
                    }
                }
                else
                {
                    //failure
                    opResponse = new StorageDeviceOpFailure();
                    // The failure carries the exception the upload recorded for this connector.
                    opResponse.setStorageDeviceId(result.getConnector().getConnectorId());
                    ((StorageDeviceOpFailure)opResponse).setEx(result.getEx());
                }
                // Each upload result is added as it is processed, so if a later step throws, the
                // catch block leaves these entries in place.
                response.addResponse(opResponse);
            }
        }
        catch (Exception e)
        {
            // An EngineRuntimeException is reused as is; any other exception is wrapped with
            // E_UNEXPECTED_EXCEPTION.
            EngineRuntimeException ert = null;
            if(e instanceof EngineRuntimeException)
            {
                ert = (EngineRuntimeException)e;
            }
            else
            {
                ert = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            //add as responses
            for (Id storageDeviceId : request.getStorageDeviceId())
            {
                // Only devices with no entry yet get this failure; for example, if device A had no
                // connector and the upload then threw, A keeps its not-found failure and B gets
                // the upload's exception.
                StorageDeviceOpResponse opResponse = response.getResponse(storageDeviceId);
                if(opResponse == null)
                {
                    opResponse = new StorageDeviceOpFailure(storageDeviceId, ert);
                    response.addResponse(opResponse);
                }
            }
        }
    }

    /**
     * Handles delete content requests a batch call
     * @param request
     * @param response
     */
    private void handleBatchedDeleteContentRequests(StorageDeviceContentOpRequest request,
                                                 StorageDeviceContentOpResponse response)
    {
        // The trace flag is read once and reused for this method's single trace call.
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) {logger.traceDetail(clsnm + "handleBatchedDeleteContentRequests: handling request " + request);}
        // Failures in this block, such as missing fields, a missing per-device result or a bad
        // cast, are caught below and become failures for devices without an entry.
        try
        {
            //booleans
            boolean backout = false;
            // The backout flag is the only difference between BACKOUT_CONTENT and DELETE_CONTENT
            // requests, and it is passed to deleteContent.
            if (request.getOperation() == StorageDeviceContentOpRequest.Operation.BACKOUT_CONTENT)
            {
                backout = true;
            }                
            //object store id
            Id objectStoreId = request.getObjectStoreId();
            // The required fields are checked in the order object store, storage area, content id,
            // delete method; the first missing one is named in the exception.
            if(objectStoreId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"objectStoreId"});                    
            }
            //storage area id
            Id storageAreaId = request.getStorageAreaId();
            if(storageAreaId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"storageAreaId"});                    
            }
            //content id
            Id contentId = request.getContentId();
            if(contentId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"contentId"});                    
            }
            //delete method
            Integer deleteMethod = request.getDeleteMethod();
            // The delete method must be present; hash sequence and identities below may be null
            // and are passed on unchanged.
            if(deleteMethod == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"deleteMethod"});                    
            }
            //hashsequence
            Long hashSequence = request.getHashSequence();
            //identities
            Map<Id, String> identities = request.getIdentities();
       
            //storage device ids
            Id[] storageDeviceIds = request.getStorageDeviceId();
        
            //loop over and get the connector
            List<ExtConnector> connectors = new LinkedList<ExtConnector>();
            // As in create, a device without a cached connector gets a not-found failure now and
            // is kept out of the delete call.
            for(int i = 0; i < storageDeviceIds.length; i++)
            {
                //get the connector
                ExtConnector conn = ConnectorCache.getCachedConnector(objectStoreId, storageDeviceIds[i]);
                if(conn != null)
                {
                    connectors.add(conn);
                }
                else
                {
                    //if the connector is null - then send back a failure
                    //should never happen
                    EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                        ExceptionContext.CONTENT_ASA_STORAGE_DEVICE_NOT_FOUND, new Object[]{storageDeviceIds[i]});
                    StorageDeviceOpResponse opResponse = new StorageDeviceOpFailure(storageDeviceIds[i], ert);
                    response.addResponse(opResponse);                    
                }
            }
            //delete content
            Redirector redirector = new Redirector(storageAreaId);
            // The connector array may be shorter than the device array when some lookups failed.
            ExtConnector[] conns = connectors.toArray(new ExtConnector[0]);
            // One deleteContent call covers all found connectors and returns results that are
            // looked up per device id.
            DeleteContentResult deleteContentResults = redirector.deleteContent(conns, contentId, hashSequence,
                deleteMethod, backout, identities);
            
            //loop through each storage device id and add response
            for(Id storageDeviceId : storageDeviceIds)
            {
                //get the values for the response
                Object[] result = deleteContentResults.getResult(storageDeviceId);
                
                // A device with no result ends the loop by throwing; the catch then gives the
                // exception only to devices still lacking entries, and devices already handled
                // keep theirs.
                if (result == null) {
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"validateContentResult"});                    
                }
                StorageDeviceOpResponse opResponse = null;
                // The first element of the result must be an Integer status; any other type raises
                // ClassCastException, which the catch handles.
                Integer deleteResult = (Integer) result[0];
                //if the result is Delete_Content_Failed its failure
                if(deleteResult.intValue() != DeleteContentResult.Delete_Content_Failed)
                {                       
                    //success - add to response
                    opResponse = new StorageDeviceOpSuccess(storageDeviceId);
                    ((StorageDeviceOpSuccess)opResponse).setReturnVal(deleteResult);                        
                }
                else
                {
                    //failure response was returned
                    StorageDeviceOpFailure failureResponse = new StorageDeviceOpFailure(storageDeviceId);
                    //set the failure details
                    failureResponse.setFailureDetails(result);
                    // Any status other than Delete_Content_Failed counts as a success with the
                    // status as its return value; a failure gets the whole result array as its
                    // details.
                    opResponse = failureResponse;                        
                }
                //add to the response
                response.addResponse(opResponse);
            }
        }
        catch (Exception e)
        {
            EngineRuntimeException ert = null;
            if(e instanceof EngineRuntimeException)
            {
                ert = (EngineRuntimeException)e;
            }
            else
            {
                ert = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            
            for (Id storageDeviceId : request.getStorageDeviceId())
            {
                StorageDeviceOpResponse opResponse = response.getResponse(storageDeviceId);
                if(opResponse == null)
                {
                    opResponse = new StorageDeviceOpFailure(storageDeviceId, ert);
                    response.addResponse(opResponse);
                }
            }
        }        
    }
    
    /**
     * Handles validate content requests in a batch
     * @param request
     * @param response
     */
    private void handleBatchedValidateContentRequests(StorageDeviceContentOpRequest request,
                                                StorageDeviceContentOpResponse response)
    {
        // The trace flag is read once and reused for this method's single trace call.
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) {logger.traceDetail(clsnm + "handleBatchedValidateContentRequests: handling request " + request);}
        // Exceptions from the checks, the validate call or the result casts are caught below and
        // become failures for devices without an entry.
        try
        {
            //object store id
            Id objectStoreId = request.getObjectStoreId();
            // The required fields are checked in the order object store, storage area, content id,
            // size; the first missing one is named in the exception.
            if(objectStoreId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"objectStoreId"});                    
            }
            //storage area id
            Id storageAreaId = request.getStorageAreaId();
            if(storageAreaId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"storageAreaId"});                    
            }
            //content id
            Id contentId = request.getContentId();
            if(contentId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"contentId"});                    
            }
            //size
            Long expectedSize = request.getContentSize();
            // Unlike create, where a missing size defaults to 0, validation requires the expected
            // size.
            if(expectedSize == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"size"});                    
            }
            //hashsequence
            Long hashSequence = request.getHashSequence();
            //identities
            Map<Id, String> identities = request.getIdentities();
            //validate signature
            Boolean validateSignature = request.getValidateSignature();
            //content signature
            byte[] signature = request.getContentSignature();
            //nonce
            byte[] nonce = request.getNonce();
            //optional long compressed size
            Long compressedSize = request.getCompressedSize();
            // A missing compressed size becomes 0 for the signature info.
            if(compressedSize == null)
            {
                compressedSize = 0L;
            }
            //optional sign key index
            Integer keyIndex = request.getKeyIndex();
            // A missing key index becomes 0 for the signature info.
            if(keyIndex == null)
            {
                keyIndex = 0;
            }
            //signature info
            ContentSignatureInfo signatureInfo = new ContentSignatureInfo(signature, expectedSize,
                compressedSize, nonce, keyIndex, objectStoreId);
            //storage device ids
            Id[] storageDeviceIds = request.getStorageDeviceId();
        
            //loop over and get the connector
            List<ExtConnector> connectors = new LinkedList<ExtConnector>();
            // As in create, a device without a cached connector gets a not-found failure now and
            // is kept out of the validate call.
            for(int i = 0; i < storageDeviceIds.length; i++)
            {
                //get the connector
                ExtConnector conn = ConnectorCache.getCachedConnector(objectStoreId, storageDeviceIds[i]);
                if(conn != null)
                {
                    connectors.add(conn);
                }
                else
                {
                    //if the connector is null - then send back a failure
                    //should never happen
                    EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                        ExceptionContext.CONTENT_ASA_STORAGE_DEVICE_NOT_FOUND, new Object[]{storageDeviceIds[i]});
                    StorageDeviceOpResponse opResponse = new StorageDeviceOpFailure(storageDeviceIds[i], ert);
                    response.addResponse(opResponse);                    
                }
            }
            
            //validate content
            Redirector redirector = new Redirector(storageAreaId);
            // The connector array may be shorter than the device array when some lookups failed.
            ExtConnector[] conns = connectors.toArray(new ExtConnector[0]);
            // One validateContent call covers all found connectors, with the expected size passed
            // both directly and inside the signature info.
            ValidateContentResult validateContentResults = redirector.validateContent(conns, contentId, hashSequence,
                expectedSize, signatureInfo, validateSignature, identities);
            
            //loop through each storage device id and add response
            for(Id storageDeviceId : storageDeviceIds)
            {
                //get the values
                Object[] result = validateContentResults.getResult(storageDeviceId);
                
                // A device with no result ends the loop by throwing; the catch then adds failures
                // only for devices that still lack entries.
                if (result == null) {
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"validateContentResult"});                    
                }
                StorageDeviceOpResponse opResponse = null;
                // Status 0 means the content is valid on that device; any other value makes the
                // entry a failure.
                Integer status = (Integer) result[0];
                //if the return code result != 0 its failure
                if(0 == status.intValue())
                {                       
                    //success - add to response
                    opResponse = new StorageDeviceOpSuccess(storageDeviceId);
                    // The second element becomes the return value only when it is a Long; a
                    // success with any other value there has no return value.
                    if ((result[1] != null) && (result[1] instanceof Long))
                    {
                        ((StorageDeviceOpSuccess)opResponse).setReturnVal((Long)result[1]);
                    }                        
                }
                else
                {
                    //failure response was returned
                    StorageDeviceOpFailure failureResponse = new StorageDeviceOpFailure(storageDeviceId);
                    //set the failure details
                    failureResponse.setFailureDetails(result);
                    // A failure gets the whole result array as its details.
                    opResponse = failureResponse;
                }
                //add to the response
                response.addResponse(opResponse);
            }
        }
        catch (Exception e)
        {
            // An EngineRuntimeException is reused as is; any other exception is wrapped with
            // E_UNEXPECTED_EXCEPTION.
            EngineRuntimeException ert = null;
            if(e instanceof EngineRuntimeException)
            {
                ert = (EngineRuntimeException)e;
            }
            else
            {
                ert = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            // Devices that already have an entry, from a connector lookup or the result loop, keep
            // it.
            for (Id storageDeviceId : request.getStorageDeviceId())
            {
                StorageDeviceOpResponse opResponse = response.getResponse(storageDeviceId);
                if(opResponse == null)
                {
                    opResponse = new StorageDeviceOpFailure(storageDeviceId, ert);
                    response.addResponse(opResponse);
                }
            }
        }        
        
    }
    
    /**
     * Handles retrieve content requests
     * @param request
     * @param response
     */
    private void handleRetrieveContentRequest(StorageDeviceContentOpRequest request,
                                        StorageDeviceContentOpResponse response)
    {
        // Devices are tried in array order, and the request's content is opened on at most one of
        // them successfully.
        Id[] storageDevices = request.getStorageDeviceId();
        // Once set, this flag stops later devices from being opened.
        boolean contentRetrieved = false;
        for (Id storageDeviceId : storageDevices)
        {
            // For devices [A, B, C], if A fails and B succeeds, A gets its failure, B gets a
            // success holding the pipe, and C gets a bare success without being opened.
            StorageDeviceOpResponse opResponse = null;
            //first time called, or failure, do retrieve
            if(contentRetrieved == false)
            {
                // The per-device overload never throws; it returns a failure, so the loop goes on
                // to the next device.
                opResponse = handleRetrieveContentRequest(storageDeviceId, request);
                // If the response is a success response, then retrieval is done.  
                if(opResponse instanceof StorageDeviceOpSuccess)
                {
                    // Only a success response ends the retrieval attempts.
                    contentRetrieved = true;                    
                }
            }
            else
            {
                //a previous call succeeded, so just send back success response
                //no return value
                opResponse = new StorageDeviceOpSuccess(storageDeviceId);
            }
            //add to the response
            response.addResponse(opResponse);
        }
    }
    
    /**
     * Handle retrieve content
     * @param storageDeviceId
     * @param request
     * @return StorageDeviceOpResponse
     */
    private StorageDeviceOpResponse handleRetrieveContentRequest(Id storageDeviceId,
                                                                 StorageDeviceContentOpRequest request)
    {
        // Every path through the try or catch blocks sets this response, so the method always
        // returns one for the given device.
        StorageDeviceOpResponse response = null;
        try
        {
            //object store id
            Id objectStoreId = request.getObjectStoreId();
            // The required fields are checked in the order object store, storage area, content id;
            // the first missing one is named in the exception.
            if(objectStoreId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"objectStoreId"});                    
            }
            //storage area id
            Id storageAreaId = request.getStorageAreaId();
            if(storageAreaId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"storageAreaId"});                    
            }
            //content id
            Id contentId = request.getContentId();
            if(contentId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"contentId"});                    
            }
            //hash sequence
            Long hashSequence = request.getHashSequence();
            //identity
            String externalIdentity = request.getExternalIdentity(storageDeviceId);
            //content size
            Long contentSize = request.getContentSize();
            //connector
            ExtConnector conn = ConnectorCache.getCachedConnector(objectStoreId, storageDeviceId);
            
            /*
             * No code that could throw an exception can exist
             * after this point until the retrieval thread is
             * started
             */
            //open the content locally
            InputStream istream = Redirector.openContentLocally(conn, storageAreaId, contentId,
                 hashSequence, contentSize, externalIdentity);
            // A null stream is turned into a failure through the catch block rather than being
            // returned to the caller.
            if(istream == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"InputStream"});                    
            }
            //create the pipe
            BlockingPipe pipe = createBlockingPipe(contentSize);
            // The trace records the pipe's capacity and read timeout, both derived by
            // createBlockingPipe from the content size and configuration.
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("StorageDeviceContentOpHandler created blocking pipe for " + contentId + 
                        " retrieval.  capacity=" + pipe.getCapacity() + "; readTimeout=" + pipe.getReadTimeout());
            }
            //needs to read from the file and write to the pipe
            ContentPipeWriter writer = new ContentPipeWriter(contentId, istream, pipe, contentBufferSize, (int)pipe.getReadTimeout());
            
            //start the runnable thread
            writer.start();
            
            // The success is built right after the writer is started, and its return value is the
            // pipe the writer feeds.
            response = new StorageDeviceOpSuccess(storageDeviceId);
            ((StorageDeviceOpSuccess)response).setReturnVal(pipe);
        }
        catch (EngineRuntimeException ert)
        {
            // Engine exceptions, such as the missing-field checks above, become a failure for this
            // device only.
            response = new StorageDeviceOpFailure(storageDeviceId, ert);
        }
        catch (Exception e)
        {
            // Any other exception is wrapped with E_UNEXPECTED_EXCEPTION so the caller still gets
            // a failure for this device.
            response = new StorageDeviceOpFailure(storageDeviceId, new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
        }
        // The caller decides from the response type whether to try the next device.
        return response;
    }
    
    /**
     * Creates a blocking pipe.
     * @param contentSize
     * @return blocking pipe
     */
    private BlockingPipe createBlockingPipe(Long contentSize)
    {
        // The chunk size starts at the content buffer size, which by default is 1024 KB, or
        // 1048576 bytes.
        int maxBytes = contentBufferSize;
        //smaller chunks for small content; empty content keeps the default to avoid dividing by zero
        if (contentSize != null && contentSize > 0 && contentSize < contentBufferSize) {
            // Content smaller than the buffer uses its own size as the chunk size, and intValue
            // cannot overflow because the size is below an int value.
            maxBytes = contentSize.intValue();
        }
        // The configured upload buffer size is in KB, as the multiplication by 1024 below shows;
        // it defaults to 2048.
        int pipeBufferSize = ContentConfigHelper.getIntValue(GCDAttributeId.MAXIMUM_UPLOAD_BUFFER_SIZE, 2048);
        // Ceiling division of buffer bytes by chunk size: with defaults, 2097151 / 1048576 + 1 =
        // 2; for 1000-byte content, 2097151 / 1000 + 1 = 2098; a zero buffer size still gives 1.
        int capacity = ((pipeBufferSize * 1024) - 1) / maxBytes + 1;
        long streamUploadTimeoutMs = 1000 * ContentConfigHelper.getIntValue(GCDAttributeId.CONTENT_UPLOAD_TIMEOUT, 60);
        float downstreamTimoutFactor = ConfigValueLookup.getValueAsFloat("Content.DownstreamTimeoutFactor", 0.95f);
        // The same derivation as in create, so by default the read and write timeouts are 54150
        // ms.
        long readWriteTimeout = Math.round(streamUploadTimeoutMs*downstreamTimoutFactor*downstreamTimoutFactor);
        // The derived value is used as both the read and the write timeout of the pipe.
        return new BlockingPipe(capacity, readWriteTimeout, readWriteTimeout);
    }
}
