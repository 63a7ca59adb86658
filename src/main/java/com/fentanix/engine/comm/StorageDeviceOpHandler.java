/*
 * Dispatches storage device operation requests to one of three private handlers and turns each
 * outcome into a CommResponse. Creation runs in two calls. Phase 1 builds and initializes a new
 * ExtConnector from the supplied device object and runs the first replica step. Phase 2 finds a
 * connector in ConnectorCache by object store and device id and runs the second step. Validation
 * sets up a connector the way phase 1 does, loading the device by id first when no object is
 * supplied, and then tests the replica. Each of the three handlers catches its own failures and
 * returns them on the response through setException instead of throwing.
 */
package com.fentanix.engine.comm;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmStorageDeviceImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.comm.CommResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpRequest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.replication.ConnectorCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

/**
 * Has no instance fields, so each request builds its own response and connector.
 */
public class StorageDeviceOpHandler
{
    /**
     * Tagged with the ServerCommunication subsystem; used for an error log on each failure and a
     * detail trace on each success.
     */
    private static final Logger logger = Logger.getLogger(StorageDeviceOpHandler.class, SubSystem.ServerCommunication);
    
    public StorageDeviceOpHandler()
    {
        super();
    }

    /**
     * Picks the handler from the request's operation and passes only the fields that operation
     * reads: the device object for phase 1, the device id for phase 2, and both for validation. An
     * operation with no case gets back a response carrying E_UNEXPECTED rather than a thrown
     * exception.
     */
    public CommResponse handleRequest(
        StorageDeviceOpRequest request)
    {
        CommResponse response = null;
        
        switch (request.getOperation())
        {
        case CREATE_PHASE1:
            response = handleStorageDeviceCreatePhase1(request.getObjectStoreId(), request.getEngineObject());
            break;
        case CREATE_PHASE2:
            response = handleStorageDeviceCreatePhase2(request.getObjectStoreId(), request.getStorageDeviceId());
            break;
        case VALIDATE_ACCESS:
            response = handleStorageDeviceValidate(request.getObjectStoreId(), request.getEngineObject(), request.getStorageDeviceId());
            break;
        default:
            response = new CommResponse();
            response.setException(new EngineRuntimeException(ExceptionCode.E_UNEXPECTED));
        }
        
        return response;
    }
    
    /**
     * Command handler for storage device creation (phase 1).
     * @param objectStoreId The object store of the storage device.
     * @param storageDevice The storage device object to create.
     * @return A response object.
     */
    private CommResponse handleStorageDeviceCreatePhase1(Id objectStoreId, EngineObjectImpl storageDevice)
    {
        // Created before the try so the catch blocks can attach the exception to it; on success it
        // is returned with no exception set.
        CommResponse response = new CommResponse();
        // Declared outside the try and left null until the device object is read, so a failure on
        // the object store check logs the device as null.
        Id storageDeviceId = null;
        
        try
        {
            // A missing input is raised as E_UNEXPECTED with E_MISSING_REQUIRED_PARAMETER context
            // naming the parameter, and the first catch below returns it without wrapping.
            if (objectStoreId == null)
                throw new EngineRuntimeException(
                    ExceptionCode.E_UNEXPECTED,
                    null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { "objectStoreId" } );

            if (storageDevice == null)
                throw new EngineRuntimeException(
                    ExceptionCode.E_UNEXPECTED,
                    null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { "storageDevice" } );

            storageDeviceId = storageDevice.getObjectId();
            
            // Create and initialize an instance of the connector.
            ExtConnector connector = new ExtConnector(objectStoreId, storageDevice);
            // Initialization runs before the first replica step; unlike phase 2, this phase builds
            // a new connector instead of reading ConnectorCache.
            connector.initialize(true);
            
            // First phase of the replica creation.
            connector.createReplica(1);
            
            // The trace message is only concatenated when detail tracing is enabled.
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("CommHandler: successfully created storage device (phase1) " + storageDeviceId);
        }
        catch (EngineRuntimeException ert) 
        {
            logger.error("CommHandler unable to create storage device: " + storageDeviceId + ".  " + ert.getLocalizedMessage());
            // Engine exceptions, including the parameter checks above, reach the caller as they
            // were thrown.
            response.setException(ert);
        }
        catch (Exception e)
        {
            logger.error("CommHandler unable to create storage device: " + storageDeviceId + ".  " + e.getLocalizedMessage());
            // Any other exception is handed to a new EngineRuntimeException with
            // E_UNEXPECTED_EXCEPTION, so callers only ever see engine exceptions on the response.
            response.setException(new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
        }
        
        return response;
    }
    
    /**
     * Command handler for storage device creation (phase 2).  Completes the creation on the cached ExtConnector
     * for the storage device, as left by a previous call to {@link #handleStorageDeviceCreatePhase1}.
     * Fails if no cached connector is found.
     * @param objectStoreId The object store of the storage device.
     * @param storageDeviceId The id of the storage device.
     * @return A response object.
     */
    private CommResponse handleStorageDeviceCreatePhase2(Id objectStoreId, Id storageDeviceId)
    {
        CommResponse response = new CommResponse();
        
        try
        {
            // Only the object store id is checked here; the device id goes straight into the cache
            // lookup.
            if (objectStoreId == null)
                throw new EngineRuntimeException(
                    ExceptionCode.E_UNEXPECTED,
                    null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { "objectStoreId" } );

            // Phase 2 needs no device object; the connector is looked up by the pair of object
            // store id and device id.
            ExtConnector connector = ConnectorCache.getCachedConnector(objectStoreId, storageDeviceId);
            if (connector == null)
            {
                logger.error("handleStorageDeviceCreateRequest: storage device not found: " + storageDeviceId);
                // Reported as E_OBJECT_NOT_FOUND, which the first catch returns unchanged after
                // logging the failure a second time.
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null);
            }
            // Runs the second replica step on the connector instance held by the cache.
            connector.createReplica(2);
            
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("CommHandler: successfully completed storage device phase2 creation for " + storageDeviceId);
        }
        catch (EngineRuntimeException ert) 
        {
            logger.error("CommHandler unable to complete storage device creation phase2 for " + storageDeviceId + ".  " + ert.getLocalizedMessage());
            response.setException(ert);
        }
        catch (Exception e)
        {
            logger.error("CommHandler unable to complete storage device creation phase2 for " + storageDeviceId + ".  " + e.getLocalizedMessage());
            response.setException(new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
        }
        
        return response;
    }

    /**
     * Command handler to verify access to a storage device.  The storage device is retrieved
     * by id when no storage device object is given.
     * @param objectStoreId The object store of the storage device.
     * @param storageDevice The storage device object, or <code>null</code>.
     * @param storageDeviceId The id of the storage device, or <code>null</code>.
     * @return A response object.
     */
    private CommResponse handleStorageDeviceValidate(Id objectStoreId, EngineObjectImpl storageDevice, Id storageDeviceId)
    {
        CommResponse response = new CommResponse();
            
        try
        {
            if (objectStoreId == null)
                throw new EngineRuntimeException(
                    ExceptionCode.E_UNEXPECTED,
                    null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { "objectStoreId" } );

            // Either the device object or its id is enough, because the missing one is derived
            // from the other below; only both being null fails.
            if (storageDevice == null && storageDeviceId == null)
                throw new EngineRuntimeException(
                    ExceptionCode.E_UNEXPECTED,
                    null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { "storageDevice or storageDeviceId" } );

            if (storageDevice == null)
            {
                // When only the id is given, the device is loaded from the object store as class
                // CmStorageDevice.
                IndependentlyPersistableObject ipo = IndependentClassRetriever.getObjectById(
                    objectStoreId,
                    Constants.Class_CmStorageDevice.toString(),
                    storageDeviceId,
                    null,
                    true,
                    false );
                
                // If the retrieved object is not a CmStorageDeviceImpl, the ClassCastException is
                // caught by the generic catch and wrapped.
                storageDevice = (CmStorageDeviceImpl)ipo;
            }
            
            if (storageDeviceId == null)
            {
                // Fills in the id from the supplied object so the trace and error messages below
                // name the device.
                storageDeviceId = storageDevice.getObjectId();
            }
            
            // Create and initialize an instance of the connector, then test the replica.
            ExtConnector connector = new ExtConnector(objectStoreId, storageDevice);
            connector.initialize(true);
            // Access is checked by testing the replica after the same connector setup that
            // creation phase 1 uses.
            connector.testReplica(true);
            
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("CommHandler: successfully validated access to storage device " + storageDeviceId);
        }
        catch (EngineRuntimeException ert) 
        {
            logger.error("CommHandler unable to validate access to storage device: " + storageDeviceId + ".  " + ert.getLocalizedMessage());
            response.setException(ert);
        }
        catch (Exception e)
        {
            logger.error("CommHandler unable to validate access to storage device: " + storageDeviceId + ".  " + e.getLocalizedMessage());
            // Non-engine exceptions are wrapped with E_UNEXPECTED_EXCEPTION, as in the creation
            // handlers.
            response.setException(new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
        }
        
        return response;
    }
}
