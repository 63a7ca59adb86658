/*
 * Runs the server side of the transport broker. Each public entry point that takes a
 * ClientCallContext picks a tenant or master domain, installs a fresh ServerCallContext on the
 * thread, does the work, and then tears it all down in a finally block. Most of them delegate to a
 * same-named overload without that argument, while getRequestForwardingURI, getUserName and
 * commRequest do their work directly. The entry points come in pairs by contract: an outer one
 * refuses to run when a call context is already on the thread, and an inner one refuses when none
 * is. Inner overloads also move a nested-call counter through enterMethod and exitMethod, and they
 * hand batch items to content, retrieval, persistence or communication handlers. PCH metrics and a
 * runtime request counter are updated around most outer calls, and failures are logged there and
 * rethrown as EngineRuntimeException, except in getRequestForwardingURI, which returns null.
 */
package com.fentanix.engine.jca.impl;

import com.fentanix.apiimpl.collection.DefaultPaging;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.engine.CreateCheckin;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.query.PrincipalSearch;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.query.RepositoryStoredSearch;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.transport.MetadataSearchResponse;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.ObjectResponse;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.PutContentResponse;
import com.fentanix.apiimpl.transport.Request;
import com.fentanix.apiimpl.transport.RequestBroker;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.transport.comm.CommBatchRequest;
import com.fentanix.apiimpl.transport.comm.CommBatchResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.comm.CommHandler;
import com.fentanix.engine.content.GetContentHandler;
import com.fentanix.engine.content.MoveContentHandler;
import com.fentanix.engine.content.PutContentHandler;
import com.fentanix.engine.content.ValidateContentHandler;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.jmx.mbean.RequestBrokerRuntime;
import com.fentanix.engine.persist.PersisterBase;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.retrieve.BaseDirectoryRetriever;
import com.fentanix.engine.retrieve.ClassDescriptionRetriever;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.security.ProviderUtil;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.RequestForwarding;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the caller's principal and the realm-check flag. Everything a single request needs
 * (call context, domain, user context) lives on the current thread through CallState,
 * DomainContext and UserContext, and every outer entry point puts those thread values back before
 * returning. The PCH handles are static, so all instances update the same counters.
 */
public class RequestBrokerImpl implements RequestBroker
{
    /** Logger used for all messages for this class */
    protected static final Logger logger = Logger.getLogger(RequestBroker.class, SubSystem.Engine);

    /** Logger used for logging the performance information in case of audit */
    private static Perflog perfLogger = Perflog.Instance();

    /** User information used to establish security context for this request */
    private Principal principal;

    /** True if the actual realm to connect to was specified in the request and should be verified */
    private boolean isRealmCheckNeeded;

    /* Statistic variables - used for PCH */
    private static Event pchExecuteChangesRequestsFailed;
    private static Meter pchExecuteChangesRequestsInProgress;
    private static Event pchExecuteSearchRequestsFailed;
    private static Meter pchExecuteSearchRequestsInProgressl;
    private static Event pchGetObjectsRequestsFailed;
    private static Meter pchGetObjectsRequestsInProgress;
    private static Event pchGetSearchMetadataRequestsFailed;
    private static Meter pchGetSearchMetadataRequestsInProgress;
    private static Event pchGetContentRequestsFailed;
    private static Meter pchGetContentRequestsInProgress;
    private static Event pchPutContentRequestsFailed;
    private static Meter pchPutContentRequestsInProgress;
    private static Event pchMoveContentRequestsFailed;
    private static Meter pchMoveContentRequestsInProgress;
    private static Event pchServerCommRequestsFailed;
    private static Meter pchServerCommRequestsInProgress;

    /**
     * Resolves each PCH event and meter handle once, at class load. When PCH is not running these
     * fields stay null, which is why every use of them below sits inside the same PCH.isRunning
     * test.
     */
    static 
    {
        // Each RPC method name gets a Requests Failed event and a Requests In Progress meter. The
        // same names are used for the per-call Duration lookups in the entry points, with Server
        // Communication serving commRequest.
        if (PCH.isRunning)//PROCESSCONTROLHACK
        {
            pchExecuteChangesRequestsFailed = PCH.lookupEventByRPCMethod("ExecuteChanges", "Requests Failed");
            pchExecuteChangesRequestsInProgress = PCH.lookupMeterByRPCMethod("ExecuteChanges", "Requests In Progress");
            pchExecuteSearchRequestsFailed = PCH.lookupEventByRPCMethod("ExecuteSearch", "Requests Failed");
            pchExecuteSearchRequestsInProgressl = PCH.lookupMeterByRPCMethod("ExecuteSearch", "Requests In Progress");
            pchGetObjectsRequestsFailed = PCH.lookupEventByRPCMethod("GetObjects", "Requests Failed");
            pchGetObjectsRequestsInProgress = PCH.lookupMeterByRPCMethod("GetObjects", "Requests In Progress");
            pchGetSearchMetadataRequestsFailed = PCH.lookupEventByRPCMethod("GetSearchMetadata", "Requests Failed");
            pchGetSearchMetadataRequestsInProgress = PCH.lookupMeterByRPCMethod("GetSearchMetadata", "Requests In Progress");
            pchGetContentRequestsFailed = PCH.lookupEventByRPCMethod("GetContent", "Requests Failed");
            pchGetContentRequestsInProgress = PCH.lookupMeterByRPCMethod("GetContent", "Requests In Progress");
            pchPutContentRequestsFailed = PCH.lookupEventByRPCMethod("PutContent", "Requests Failed");
            pchPutContentRequestsInProgress = PCH.lookupMeterByRPCMethod("PutContent", "Requests In Progress");
            pchMoveContentRequestsFailed = PCH.lookupEventByRPCMethod("MoveContent", "Requests Failed");
            pchMoveContentRequestsInProgress = PCH.lookupMeterByRPCMethod("MoveContent", "Requests In Progress");
            pchServerCommRequestsFailed = PCH.lookupEventByRPCMethod("Server Communication", "Requests Failed");
            pchServerCommRequestsInProgress = PCH.lookupMeterByRPCMethod("Server Communication", "Requests In Progress");
        }
    }
    
    /**
     * Constructor used when the request is to be made against the server's realm.
     * 
     * @param principalVal The principal containing the user credentials to be
     *        used for the request.
     */
    public RequestBrokerImpl(Principal principalVal)
    {
        // Delegates with the realm check turned off, so every ServerCallContext this broker
        // creates is given false for that flag.
        this(principalVal, false);
    }

    /**
     * Constructor
     * 
     * @param principalVal The principal containing the user credentials to be
     *        used for the request.
     * @param isRealmCheckNeededVal True if the actual realm to connect to was
     *        specified in the request and should be verified.
     */
    public RequestBrokerImpl(Principal principalVal, boolean isRealmCheckNeededVal)
    {
        // Both values are only read after construction, and they are passed unchanged into every
        // ServerCallContext.newInstance call the entry points make.
        this.principal = principalVal;
        this.isRealmCheckNeeded = isRealmCheckNeededVal;
    }

    /**
     * Increments the nested call count for the current thread.
     */
    private void enterMethod()
    {
        // Looks up the context that an outer entry point installed. When there is none, or it has
        // no ExecutionValues, the call does nothing rather than failing, so the inner methods can
        // call it before their own null check.
        ServerCallContext scc = CallState.getCallContext();

        if (null != scc)
        {
            ExecutionValues ev = scc.getExecutionValues();
            if (null != ev)
            {
                // A delta of one marks one more level of inner broker work on this thread's
                // execution values.
                ev.changeNestedCallCount(1);
            }
        }
    }

    /**
     * Decrements the nested call count for the current thread.
     */
    private void exitMethod()
    {
        // Mirror of enterMethod. Every inner method calls it from finally, so the counter drops
        // back even when the batch throws, and increments and decrements stay paired per call.
        ServerCallContext scc = CallState.getCallContext();
        if (null != scc)
        {
            ExecutionValues ev = scc.getExecutionValues();
            if (null != ev)
            {
                ev.changeNestedCallCount(-1);
            }
        }
    }

    /**
     * Determine which GCD domain context should be used for the specified
     * request.  The domain context to be used is based on client call
     * context parameters.
     *
     * @param   ccc     The <code>ClientCallContext</code> to be examined to
     *                  determine whether a domain context has been specified.
     *
     * @return  Enterprise domain or a tenant domain.
     *
     * @throws  EngineRuntimeException if the specified tenant was not found (see ExceptionContext.GCD_TENANT_DOES_NOT_EXIST)
     */
    private DomainContext determineDomainContext(ClientCallContext ccc)
    {
        // A null context, or one without a tenid parameter, falls through to the master domain at
        // the end; only a present but unknown tenant id is an error. Example: tenid "t1" with no
        // matching tenant throws E_INVALID_REQUEST with GCD_TENANT_DOES_NOT_EXIST and "t1" as its
        // argument.
        if (ccc != null)
        {
            // See if a tenant is specified for the request.
            String tenantId = (String)ccc.getParam("tenid");
            // Any non-null tenant id is looked up, and only a null result from
            // DomainContext.getTenant counts as not found.
            if (tenantId != null)
            {
                // Specified request should target the specified tenant.
                // Make sure the tenant exists and throw exception if it does not exist.
                DomainContext tenantContext = DomainContext.getTenant(tenantId);
                if (tenantContext != null)
                {
                    // Tenant found
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Using tenant domain context '" + tenantContext.getSymbolicName() + "'.");
                    }
                    // The caller installs the returned context with DomainContext.setCurrent; this
                    // method itself does not change the thread's domain.
                    return tenantContext;
                }
                else
                {
                    // Tenant not found; throw exception
                    throw new EngineRuntimeException(ExceptionCode.E_INVALID_REQUEST, null, ExceptionContext.GCD_TENANT_DOES_NOT_EXIST, new Object[] {tenantId});
                }
            }
        }
        // Not tenant-qualified request; use master domain context
        return DomainContext.getMaster();
    }




    /* ----------------------- Methods from interface RequestBroker ----------------------- */


    /** {@inheritDoc} */
    public GetContentResponse getContent(ClientCallContext clientCallContext, GetContentRequest req)
    {
        // pchFailed drives the failure event in finally. exitingException records whether an
        // exception is already leaving, so that a later failure while closing the context is
        // thrown only when nothing else is.
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        // determineDomainContext runs as the argument, so an unknown tenant throws before the
        // thread's domain changes and before any counter moves. The previous domain returned here
        // is put back near the end of finally.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        // The Duration handle is fetched on every call whatever the PCH state, but it is started
        // and stopped only under PCH.isRunning.
        Duration pchGetContentDuration = PCH.lookupDurationByRPCMethod("GetContent", "Requests", "Duration");
        try
        {
            if (PCH.isRunning)//PROCESSCONTROLHACK
            {
                pchGetContentDuration.start();
                // Incremented here and decremented in finally under the same PCH test, so the
                // in-progress meter returns to its prior value whether the call succeeds or fails.
                pchGetContentRequestsInProgress.incrementValue(1L);
            }

            // This check is inside the try while scc is still null, so finally skips clearing the
            // call context and leaves the context already on the thread alone; only the failure
            // metrics and the domain and user restores run.
            if (CallState.getCallContext() != null)
            {
                EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw n;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);
            CallState.setCallContext(scc);

            // Delegates to the inner overload, which finds the context just installed through
            // CallState.
            return getContent(req);
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            exitingException = ere;
            // The whole-call failure is logged here, at the outer level; the inner overloads
            // rethrow without logging it.
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            // Wrapping with E_UNEXPECTED_EXCEPTION means failures from the work reach the caller
            // as EngineRuntimeException, whether the original was checked or unchecked.
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally  
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;
            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    // The context is detached from the thread before close, so even if close
                    // throws, the thread is left with no call context for its next request.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    // A close failure is held rather than thrown at once, so the PCH updates and
                    // the domain and user restores below still run.
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    // Records one failure event per failed request, not per failed item; items
                    // that fail non-fatally inside the inner overload do not set pchFailed.
                    if (pchFailed)
                    {
                        pchGetContentRequestsFailed.recordEvent();
                    }

                    pchGetContentRequestsInProgress.incrementValue(-1L);

                    pchGetContentDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }

            // The domain and the user context are restored in reverse order of setup, after the
            // call context has been closed.
            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            // The close failure surfaces only when the request itself succeeded; otherwise the
            // exception from the catch blocks keeps propagating and the close failure is dropped.
            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

    /** {@inheritDoc} */
    public GetContentResponse getContent(GetContentRequest request) 
    {
        // The response array matches the request batch one to one, so response i answers request i
        // and carries its correlation id.
        ContentRequest[] batch = request.getBatch();
        ContentResponse[] resp = new ContentResponse[ batch.length ];
        // validateOnly sends every item in the batch to ValidateContentHandler instead of fetching
        // content; the flag applies to the whole batch, not per item.
        boolean validateOnly = request.getValidateOnly();
        
        try
        {
            // enterMethod runs before the null check, which it tolerates, and exitMethod in
            // finally balances it on every path out.
            enterMethod();
            ServerCallContext scc = CallState.getCallContext();

            if (scc == null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
            }

            // The compression preference is read once and passed to every GetContentHandler call
            // in the batch.
            boolean acceptCompressed = request.getAcceptCompressed();

            for (int lp = 0; lp < batch.length ; lp++)
            {
                resp[ lp ] = new ContentResponse();
                resp[ lp ].setCorrelationId(batch[lp].getCorrelationId());  // Set correlation id
                // Each item has its own try, so a non-fatal failure affects only its own slot.
                // Example: with three items where the second fails non-fatally, the array holds
                // normal responses at indices 0 and 2 and the exception at index 1.
                try
                {
                    if (validateOnly)
                    {
                        ValidateContentHandler.validateContent(batch[lp], resp[ lp ]);
                    }
                    else
                    {
                        GetContentHandler.getContent(batch[lp], acceptCompressed, resp[ lp ]);
                    }
                }
                catch(EngineRuntimeException ere)
                {
                    // A fatal code aborts the loop and the whole call, and the responses already
                    // filled for earlier items are discarded with it.
                    if (ere.getExceptionCode().isFatal())
                    {
                        // fatal errors are thrown up
                        throw ere;
                    }
                    // Not necessarily fatal just for this one item failing
                    resp[ lp ].setException(ere);
                    logger.logError(ere);
                }
            }

            return new  GetContentResponse(resp);
        }
        catch(EngineRuntimeException ere)
        {
            // Engine exceptions pass through unchanged; logging and PCH failure counting happen in
            // the outer overload.
            throw ere;
        }
        catch(Throwable e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            exitMethod();
        }
    }

    /** {@inheritDoc} */
    public PutContentResponse[] putContent(ClientCallContext clientCallContext, PutContentRequest[] req)
    {
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        Duration pchPutContentDuration = PCH.lookupDurationByRPCMethod("PutContent", "Requests", "Duration");
        try
        {
            // Same lifecycle as getContent: PCH start, the nested-context check, context install,
            // delegate, and the same finally cleanup.
            if (PCH.isRunning)//PROCESSCONTROLHACK
            {
                pchPutContentDuration.start();
                pchPutContentRequestsInProgress.incrementValue(1L);
            }

            if (CallState.getCallContext() != null)
            {
                EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw n;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);
            CallState.setCallContext(scc);

            // Check if user is PEServerUser
            if (scc != null && scc.isPeServerUser())
            {
                // When the caller is the PE server user, every referenced object must be an audit
                // bookmark, and the first other reference throws E_ACCESS_DENIED before any
                // content is written. The inner overload runs the same check for callers that
                // reach it directly.
                for (int i = 0; i < req.length; i++)
                {
                    // Check for PE user exemptions
                    checkForPeUserExemptions(req[i].getObjectReference());
                }
            }

            return putContent(req);
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally  
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;
            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    if (pchFailed)
                    {
                        pchPutContentRequestsFailed.recordEvent();
                    }

                    pchPutContentRequestsInProgress.incrementValue(-1L);

                    pchPutContentDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

    /** {@inheritDoc} */
    public PutContentResponse[] putContent(PutContentRequest[] request)
    {
        // Unlike getContent there is no per-item catch: the first failing request aborts the whole
        // call, and no partial response array is returned.
        PutContentResponse[] resp = new PutContentResponse[request.length];

        try
        {
            enterMethod();
            ServerCallContext scc = CallState.getCallContext();

            if (scc == null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
            }

            // Check if user is PEServerUser
            if (scc.isPeServerUser())
            {
                for (int i = 0; i < request.length; i++)
                {
                    // Check for PE user exemptions
                    checkForPeUserExemptions(request[i].getObjectReference());
                }
            }

            // Caches the storage area chosen for each object reference within this one call, so
            // several content parts for the same object go to the same area. The key is the
            // ObjectReferenceBase itself, so matching depends on how that class compares
            // references.
            Map actualStorageAreaMap = new HashMap();
            for (int lp = 0; lp < request.length; lp++)
            {
                resp[lp] = new PutContentResponse();
                resp[lp].setCorrelationId(request[lp].getCorrelationId());  // Set correlation id
                ObjectReferenceBase objRef = request[lp].getObjectReference();
                // Example: requests for A, A, B. The first A finds nothing, lets PutContentHandler
                // choose an area and caches its id. The second A is given that id through
                // setStorageAreaId before the handler runs. B starts fresh.
                Id saId = (Id)actualStorageAreaMap.get(objRef);

                if (null == saId)
                {
                    // The returned id is cached even when null, but a null entry reads back like a
                    // missing one, so the next request for that reference lets the handler choose
                    // again.
                    saId = PutContentHandler.putContent(request[lp], resp[lp]);
                    actualStorageAreaMap.put(objRef, saId);
                }
                else
                {
                    // Replaces whatever storage area the request carried with the one chosen for
                    // the first part of the same object.
                    request[lp].setStorageAreaId(saId);
                    PutContentHandler.putContent(request[lp], resp[lp]);
                }
            }

            return resp;
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            exitMethod();
        }
    }

    /** {@inheritDoc} */
    public String getRequestForwardingURI(ClientCallContext ccc, Request message)
    {
        // Unlike the other entry points, this one records no PCH metrics and turns failures of the
        // lookup into a null return.
        ServerCallContext scc = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(ccc));

        // This check sits before the try, so the finally below does not run for it, and the domain
        // is restored by hand before throwing.
        if (CallState.getCallContext() != null)
        {
            // This should not happen; throw exception
            EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
            logger.logError(n);
            DomainContext.setCurrent(origDomainCtx);
            throw n;
        }
        try
        {
            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, ccc, true, isRealmCheckNeeded);

            // Set call context on the thread;
            CallState.setCallContext(scc);

            // The URI comes from a new RequestForwarding given both the client context and the
            // message; the installed call context is only needed while that lookup runs.
            return new RequestForwarding().getRequestForwardingURI(ccc, message);
        }
        catch(EngineRuntimeException ere)
        {
            logger.logError(ere);
            // Errors from context setup or the lookup are logged and become a null return, so
            // callers must treat null as no forwarding URI.
            return null;
        }
        catch(Throwable e)
        {
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            return null;
        }
        finally
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;
            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                }
                catch(Throwable e)
                {
                    // Engine exceptions from close are dropped by the empty catch above. Any other
                    // close failure is wrapped, logged and thrown from finally, which overrides a
                    // normal or null return.
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if (ue != null)
            {
                throw ue;
            }
        }
    }


    /** {@inheritDoc} */
    public void moveContent(ClientCallContext clientCallContext, ChangeRequest[] moveRequests)
    {
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        Duration pchMoveContentDuration = PCH.lookupDurationByRPCMethod("MoveContent", "Requests", "Duration");
        try
        {
            // Same PCH, context and restore lifecycle as getContent, but the method returns
            // nothing, so success means the inner loop finished without throwing.
            if (PCH.isRunning)//PROCESSCONTROLHACK
            {
                pchMoveContentDuration.start();
                pchMoveContentRequestsInProgress.incrementValue(1L);
            }

            if (CallState.getCallContext() != null)
            {
                // This should not happen; throw exception
                EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw n;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);
            CallState.setCallContext(scc);

            moveContent(moveRequests);
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally  
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;

            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    if (pchFailed)
                    {
                        pchMoveContentRequestsFailed.recordEvent();
                    }

                    pchMoveContentRequestsInProgress.incrementValue(-1L);

                    pchMoveContentDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

    /** {@inheritDoc} */
    public void moveContent(ChangeRequest[] moveRequests)
    {
        try
        {
            enterMethod();

            if (CallState.getCallContext() == null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
            }

            // Requests are handled in order and the first failure stops the loop, so earlier
            // requests have already been handed to MoveContentHandler when the exception reaches
            // the caller.
            for (int idx = 0; idx < moveRequests.length; idx++)
            {
                MoveContentHandler.moveContent(moveRequests[idx]);
            }
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            exitMethod();
        }
    }


    /** {@inheritDoc} */
    public GetObjectResponse getObjects(ClientCallContext clientCallContext, GetObjectRequest request)
    {
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        Duration pchGetObjectsDuration = PCH.lookupDurationByRPCMethod("GetObjects", "Requests", "Duration");
        try 
        {
            // Counts the request in the runtime bean first, so requests that fail later, including
            // rejected nested calls, are counted too. Only getObjects, executeSearch,
            // getSearchMetadata and executeChanges update this count.
            RequestBrokerRuntime.getInstance().IncrementRequestCount();

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                pchGetObjectsDuration.start();
                pchGetObjectsRequestsInProgress.incrementValue(1L);
            }

            if (CallState.getCallContext() != null)
            {
                // This should not happen; throw exception
                EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw n;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);

            // Set call context on the thread;
            CallState.setCallContext(scc);
            // Delegates once the context is installed; all per-object work and per-item error
            // handling happen in the inner overload.
            return getObjects(request);
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally  
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;

            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    if (pchFailed)
                    {
                        pchGetObjectsRequestsFailed.recordEvent();
                    }

                    pchGetObjectsRequestsInProgress.incrementValue(-1L);

                    pchGetObjectsDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }


            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

    /** {@inheritDoc} */
    public GetObjectResponse getObjects(GetObjectRequest request) 
    {
        ObjectRequest[] batch = request.getBatch();
        ObjectResponse[] resp = new ObjectResponse[ batch.length ];

        try
        {
            enterMethod();
            ServerCallContext scc = CallState.getCallContext();

            if (scc == null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
            }

            // Objects are retrieved in batch order, each into its own pre-built response with the
            // request's correlation id.
            for (int lp = 0; lp < batch.length ; lp++)
            {
                ObjectRequest req = batch[ lp ];
                resp[ lp ] = new ObjectResponse();
                resp[ lp ].setCorrelationId(req.getCorrelationId());  // Set correlation id
                try
                {
                    // The retriever writes the object into the prepared response rather than
                    // returning it.
                    IndependentClassRetriever.getObject(req, resp[lp], false);
                }
                catch(EngineRuntimeException ere)
                {
                    // Same per-item policy as getContent: fatal codes abort the batch, and others
                    // are recorded on the item's response while the loop moves on.
                    if (ere.getExceptionCode().isFatal())
                    {
                        // fatal errors are thrown up
                        throw ere;
                    }
                    // Not necessarily fatal just for this one item failing
                    resp[ lp ].setException(ere);
                    // Log only the message, without stack trace, when the domain does not exist
                    if (ere.getExceptionCode().equals(ExceptionCode.GCD_DOMAIN_DOES_NOT_EXIST))
                    {
                        // A missing GCD domain is logged by its message alone, while every other
                        // non-fatal item error is logged with the full exception.
                        logger.error(ere.getMessage());
                    }
                    else
                    {
                        logger.logError(ere);
                    }
                }
            }

            return new GetObjectResponse(resp);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            exitMethod();
        }
    }

    /** {@inheritDoc} */
    public SearchResponse executeSearch(ClientCallContext clientCallContext, SearchRequest searchRequest)
    {
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        Duration pchExecuteSearchDuration = PCH.lookupDurationByRPCMethod("ExecuteSearch", "Requests", "Duration");
        try 
        {
            RequestBrokerRuntime.getInstance().IncrementRequestCount();

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                pchExecuteSearchDuration.start();
                pchExecuteSearchRequestsInProgressl.incrementValue(1L);
            }

            if (CallState.getCallContext() != null)
            {
                // This should not happen; throw exception
                EngineRuntimeException e = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw e;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);

            // Set call context on the thread;
            CallState.setCallContext(scc);
            // The inner overload picks the retriever from the search type and produces the first
            // response.
            SearchResponse resp = executeSearch(searchRequest);
            // The response, this broker, the client context and the original request go to
            // DefaultPaging.continueThrough while the call context is still installed; the same
            // response object is then returned.
            DefaultPaging.continueThrough(resp, this, clientCallContext, searchRequest);

            return resp;
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally  
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;

            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    if (pchFailed)
                    {
                        pchExecuteSearchRequestsFailed.recordEvent();
                    }

                    pchExecuteSearchRequestsInProgressl.incrementValue(-1L);

                    pchExecuteSearchDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

    /** {@inheritDoc} */
    public SearchResponse executeSearch(SearchRequest searchRequest) 
    {
        try
        {
            enterMethod();
            ServerCallContext scc = CallState.getCallContext();

            if (scc == null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
            }

            // Dispatch is by the runtime type of the search object: repository searches and stored
            // repository searches go to AdHocClassRetriever, and principal searches go to
            // BaseDirectoryRetriever.
            if ((searchRequest.getSearch() instanceof RepositorySearch)
                    || 
                (searchRequest.getSearch() instanceof RepositoryStoredSearch))
            {
                // Perform the search
                return AdHocClassRetriever.executeSearch(searchRequest);
            }
            else if (searchRequest.getSearch() instanceof PrincipalSearch)
            {
                return BaseDirectoryRetriever.executeSearch(searchRequest);
            }
            else
            {
                // Any other search type is rejected, with the search object attached to the
                // exception.
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_INVALID_SEARCH_REQUEST, 
                        searchRequest.getSearch());
            }
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            exitMethod();
        }
    }

    /** {@inheritDoc} */
    public MetadataSearchResponse getSearchMetadata(ClientCallContext clientCallContext, MetadataSearchRequest searchRequest)
    {
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        Duration pchGetSearchMetadataDuration = PCH.lookupDurationByRPCMethod("GetSearchMetadata", "Requests", "Duration");
        try 
        {
            RequestBrokerRuntime.getInstance().IncrementRequestCount();

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                pchGetSearchMetadataDuration.start();
                pchGetSearchMetadataRequestsInProgress.incrementValue(1L);
            }

            if (CallState.getCallContext() != null)
            {
                // This should not happen; throw exception
                EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw n;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);
            CallState.setCallContext(scc);

            // Metadata searches have no per-item loop; the inner overload hands the whole request
            // to ClassDescriptionRetriever.
            return getSearchMetadata(searchRequest);
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;

            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }


            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    if (pchFailed)
                    {
                        pchGetSearchMetadataRequestsFailed.recordEvent();
                    }

                    pchGetSearchMetadataRequestsInProgress.incrementValue(-1L);

                    pchGetSearchMetadataDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

    /** {@inheritDoc} */
    public MetadataSearchResponse getSearchMetadata(MetadataSearchRequest searchRequest)
    {
        try
        {
            enterMethod();

            ServerCallContext scc = CallState.getCallContext();

            if (scc == null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
            }

            // Perform the search
            return ClassDescriptionRetriever.getSearchMetadata(searchRequest);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            exitMethod();
        }
    }

    /**
     * Iterate across the pending actions in each change request merging occurrences
     * of Create and Checkin into a combined CreateCheckin action.
     */
    private void mergeCreateCheckinActions(ExecuteChangesRequest request)
    {
        // The batch array itself is never replaced; only the pending-action arrays inside its
        // change requests are.
        ChangeRequest[] batch = request.getBatch();
        int size = batch.length;

        for (int ix = 0; ix < size; ix++)
        {
            Create create = null;
            Checkin checkin = null;
            int createIndex = -1;
            int checkinIndex = -1;

            ChangeRequest cr = batch[ ix ];
            PendingAction[] pa = cr.getPendingActions();
            int numActions = pa.length;
            // A single action cannot form a pair, so change requests with zero or one action are
            // left as they are.
            if (numActions > 1)
            {
                for (int iy = 0; iy < numActions; iy++)
                {
                    // Scanning stops once both are found, so only the first Create and the first
                    // Checkin in a change request are merged.
                    if (create != null && checkin != null)
                    {
                        break; // found Create and Checkin
                    }
                    PendingAction a = pa[ iy ];
                    // Matching uses the runtime class name with endsWith rather than instanceof,
                    // so a subclass with a different name is not treated as a Create or Checkin.
                    String name = a.getClass().getName();
                    if (create == null && name.endsWith("com.fentanix.api.action.Create"))
                    {
                        create = (Create) a;
                        createIndex = iy;
                    }
                    else if (checkin == null && name.endsWith("com.fentanix.api.action.Checkin"))
                    {
                        checkin = (Checkin) a;
                        checkinIndex = iy;
                    }
                }
                // When only one of the two is present, the change request keeps its original
                // array.
                if (create != null && checkin != null)
                {
                    // Building the array of PendingActions reduces the length by one
                    CreateCheckin cc = new CreateCheckin(create, checkin);
                    // Example: actions [Create, Update, Checkin, Delete] give createIndex 0 and
                    // checkinIndex 2. The loop fills [CreateCheckin, Update, Delete]: the combined
                    // action takes the Create's slot and every action after the Checkin shifts
                    // down one.
                    PendingAction[] newActions = new PendingAction[numActions - 1];
                    for (int iz = 0; iz < (numActions - 1); iz++)
                    {
                        if (iz == createIndex)
                        {
                            newActions[createIndex] = cc;
                        }
                        else if (iz >= checkinIndex)
                        {
                            newActions[ iz ] = pa[ iz + 1 ];
                        }
                        else
                        {
                            newActions[ iz ] = pa[ iz ];
                        }
                    }
                    // The merged array is set on the change request itself, so the caller's
                    // request object is modified.
                    cr.setPendingActions(newActions);
                }
            }
        }
    }

    /** {@inheritDoc} */
    public ExecuteChangesResponse executeChanges(ClientCallContext clientCallContext, ExecuteChangesRequest request)
    {
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        Duration pchExecuteChangesDuration = PCH.lookupDurationByRPCMethod("ExecuteChanges", "Requests", "Duration");
        try 
        {
            RequestBrokerRuntime.getInstance().IncrementRequestCount();

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                pchExecuteChangesDuration.start();
                pchExecuteChangesRequestsInProgress.incrementValue(1L);
            }

            if (CallState.getCallContext() != null)
            {
                // This should not happen; throw exception
                EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw n;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);

            // Set call context on the thread;
            CallState.setCallContext(scc);

            // Check if user is PEServerUser
            if (scc != null && scc.isPeServerUser())
            {
                // Every change request is checked before any is executed, so one disallowed object
                // rejects the whole batch.
                ChangeRequest[] batch = request.getBatch();
                for (int i = 0; i < batch.length; i++)
                {
                    // Check for PE user exemptions
                    checkForPeUserExemptions(batch[i].getObjectReference());
                }
            }

            // Delegates with the batch already checked; the inner overload merges Create and
            // Checkin actions and checks PE exemptions again before executing.
            return executeChanges(request);
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally  
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;

            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    if (pchFailed)
                    {
                        pchExecuteChangesRequestsFailed.recordEvent();
                    }

                    pchExecuteChangesRequestsInProgress.incrementValue(-1L);

                    pchExecuteChangesDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

    /** {@inheritDoc} */
    public ExecuteChangesResponse executeChanges(ExecuteChangesRequest request)
    {
        // The batch array is read before the merge, but the merge swaps actions inside each
        // ChangeRequest, so these elements see the merged actions.
        ChangeRequest[] batch = request.getBatch();
        ChangeResponse[] resp = new ChangeResponse[ batch.length ];
        // The merge runs before the try, so an exception from it propagates as it is, without a
        // failed-item indication and before the nested-call count is touched.
        mergeCreateCheckinActions(request);

        // Stays -1 unless an item fails during execution, so failures before the loop, such as the
        // transaction check, are reported with -1.
        int failedBatchItem = -1;
        try
        {
            enterMethod();
            ServerCallContext scc = CallState.getCallContext();

            if (scc == null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
            }

            // Check if user is PEServerUser
            if (scc.isPeServerUser())
            {
                for (int i = 0; i < batch.length; i++ )
                {
                    // Check for PE user exemptions
                    checkForPeUserExemptions(batch[i].getObjectReference());
                }
            }

            // Changes normally must run inside a distributed transaction. The only way through
            // without one is the bypass flag on ExecutionValues; otherwise E_TRANSACTION_FAILURE
            // with E_TRANSACTION_REQUIRED is thrown before any item runs.
            if (scc.isInDistributedTransaction() == false)
            {
                // This is only allowed for certain exemptions (e.g., audit logging)
                if (scc.getExecutionValues().getBypassAllowInstancesCheck() == false)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,  ExceptionContext.E_TRANSACTION_REQUIRED, null);
                }
                // Allow the caller to proceed outside a distributed transaction
                if (logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("An execute change call is being allowed outside of the context of a distributed transaction; this is only allowed when an audit event is being saved.");
                }
            }

            // Items execute strictly in batch order, and responses line up with requests by index.
            for (int lp = 0; lp < batch.length; lp++)
            {
                ChangeRequest req = batch[ lp ];
                PersisterBase pb = null;
                // A persister is chosen from each change request, so items in one batch may be
                // handled by different persisters.
                pb = PersisterBase.getInstance(req);

                resp[ lp ] = new ChangeResponse();
                // Correlation ids are copied only when refresh is requested; without refresh every
                // ChangeResponse is left without one.
                if (request.getRefresh())
                {
                    // Set correlation id
                    resp[ lp ].setCorrelationId( req.getCorrelationId() );
                }

                PendingAction[] actions = req.getPendingActions();
                // The counter name is this prefix followed by each pending action's full class
                // name, joined with no separator, and is built only when perf logging is enabled.
                // Example: actions of classes a.X and a.Y give RequestBroker::a.Xa.Y.
                String counterName = "RequestBroker::";
                final boolean isAuditEnabled = perfLogger.isEnabled();
                if (isAuditEnabled)
                {
                    for(PendingAction pa : actions)
                    {
                        counterName = counterName + pa.getClass().getName();
                    }
                }
                // Wall-clock start for this item. CPU time is sampled only when perf level 10 is
                // enabled; otherwise tCpu stays 0.
                long t1 = System.currentTimeMillis();
                long tCpu = 0;
                if (perfLogger.isIntLevelEnabled(10))
                {
                    tCpu = Perflog.getCpuTime();
                }
                try
                {
                    // The persister fills resp[lp] and receives the refresh flag of the whole
                    // request.
                    pb.executeChange(req, resp[ lp ], request.getRefresh());
                }
                catch(Throwable t)
                {
                    // The failed item's elapsed time is counted with false before the index is
                    // recorded. countIn is called even when perf logging is off, then with the
                    // bare prefix as the name.
                    perfLogger.countIn(counterName, System.currentTimeMillis() - t1, false );
                    
                    failedBatchItem = lp;
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("UpdatingBatch item #" + failedBatchItem + " failed: " + t);
                    }
                    // The throwable is rethrown unchanged, and the outer catches below attach
                    // failedBatchItem to it. Earlier items have already returned from
                    // executeChange at this point.
                    throw t;
                }
                // A successful item is counted with true under the same name, and at level 10 its
                // CPU delta is recorded under the name with ::CPU appended.
                perfLogger.countIn(counterName, System.currentTimeMillis() - t1, true);
                if (perfLogger.isIntLevelEnabled(10))
                {
                    perfLogger.countIn(10, counterName+"::CPU", Perflog.getCpuTime() - tCpu, true );
                }
            }

            return new  ExecuteChangesResponse(resp);
        }
        catch(EngineRuntimeException ere)
        {
            // The failed batch item is indicated before the exception is thrown into the caller.
            throw Exceptions.indicateFailedBatchItem(ere, failedBatchItem);
        }
        catch(Throwable e)
        {
            // Non-engine throwables are wrapped first and then tagged with the same failed index
            // as engine exceptions.
            throw Exceptions.indicateFailedBatchItem(new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null), failedBatchItem);
        }
        finally
        {
            exitMethod();
        }
    }

    /**
     * Checks to see if a PE user is able to perform the requested operation.
     *
     * Requests will only be executed if the referenced object is a member of the 
     * CmAuditProcessingBookmark class. All other class types will result in an 
     * authorization exception.
     * 
     * @param orb The object reference.
     *
     */
     private void checkForPeUserExemptions(ObjectReferenceBase orb)
     {
         // The literal is the receiver of equalsIgnoreCase, so a null class identity is simply
         // unequal and ends in E_ACCESS_DENIED. Case is ignored, so cmauditprocessingbookmark
         // passes as well.
         String className = orb.getClassIdentity();

         // Make sure not modifying any system objects except for audit bookmark class, which can be modified
         if (!"CmAuditProcessingBookmark".equalsIgnoreCase(className))
         {
             throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
         }
     }

    /** {@inheritDoc} */
    public String getUserName(ClientCallContext clientCallContext)
    {
        // Stays null unless the GCD domain is available and the DN resolves and normalizes to a
        // non-null value.
        String userName = null; 

        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        try
        {
            // No PCH metrics are kept for this entry point; the nested-context check and the
            // cleanup follow the same pattern as getContent.
            if (CallState.getCallContext() != null)
            {
                // This should not happen; throw exception
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);
            CallState.setCallContext(scc);

            // Lookups need an available GCD domain
            if (GCD.isDomainAvailable())
            {
                PropertyFilter propFilter = new PropertyFilter();
                propFilter.addIncludeProperty(new FilterElement(null, null, null, "DistinguishedName", null));
                propFilter.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
                propFilter.addIncludeProperty(new FilterElement(null, null, null, "Name", null));

                // Resolve and normalize the distinguished name of the calling principal
                String principalName = CallState.getCallContext().getSecurityContext().getPrincipal().getName();
                // The name comes from the principal of the call context just installed;
                // SecurityProvider maps it to a directory DN and ProviderUtil normalizes that DN.
                String userDN = SecurityProvider.getUserDN(principalName);
                String normalizedUserDN = ProviderUtil.normalizeDN(userDN);

                if (normalizedUserDN != null)
                {
                    userName = normalizedUserDN;
                }
            }
        }
        catch(EngineRuntimeException ere)
        {
            logger.logError(ere);
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally 
        { 
            // Clear call context on the thread
            EngineRuntimeException ue = null;

            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
        // Reached only when no exception left the try and the close in finally succeeded.
        return userName;
    }

    /** {@inheritDoc} */
    public CommBatchResponse commRequest(ClientCallContext clientCallContext, CommBatchRequest req)
    {
        boolean pchFailed = false;
        ServerCallContext scc = null;
        Throwable exitingException = null;
        UserContext savedUC = UserContext.get();    // Should never be null, but if it is, UserContext.set() will handle it.
        DomainContext origDomainCtx = DomainContext.setCurrent(determineDomainContext(clientCallContext));
        Duration pchServerCommDuration = PCH.lookupDurationByRPCMethod("Server Communication", "Requests", "Duration");

        // Captured before context setup, so the elapsed time stamped on the response includes
        // creating the ServerCallContext as well as the CommHandler work.
        long startTime = System.currentTimeMillis();
        try
        {
            if (PCH.isRunning)//PROCESSCONTROLHACK
            {
                pchServerCommDuration.start();
                pchServerCommRequestsInProgress.incrementValue(1L);
            }

            if (CallState.getCallContext() != null)
            {
                EngineRuntimeException n = new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_ALREADY_SETUP, null);
                throw n;
            }

            // Set up clientCallContext on thread
            scc = ServerCallContext.newInstance(principal, clientCallContext, true, isRealmCheckNeeded);
            CallState.setCallContext(scc);

            CommHandler handler = new CommHandler();
            // A new CommHandler is created for each request and is also given the client call
            // context directly.
            CommBatchResponse batchResponse = handler.commRequest(req, clientCallContext);

            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;

            // The end time, elapsed milliseconds and this server's instance id are stamped on the
            // response. Example: startTime 1000 and endTime 1250 give an elapsed time of 250.
            batchResponse.setDestServerEndTime(endTime);
            batchResponse.setDestServerElapsedTime(elapsedTime);
            batchResponse.setDestServerId(GCDHelper.getServerInstance().getId());

            return batchResponse;
        }
        catch(EngineRuntimeException ere)
        {
            pchFailed = true;

            logger.logError(ere);
            // Authentication failures are returned inside a response instead of thrown, with the
            // same timing and server-id stamps. pchFailed is already true, so the PCH failure
            // event is still recorded for them.
            if (ere.getExceptionCode() == ExceptionCode.E_NOT_AUTHENTICATED)
            {
                // Return exception in the response
                CommBatchResponse batchResponse = new CommBatchResponse();
                batchResponse.setException(ere);

                long endTime = System.currentTimeMillis();
                long elapsedTime = endTime - startTime;

                batchResponse.setDestServerEndTime(endTime);
                batchResponse.setDestServerElapsedTime(elapsedTime);
                batchResponse.setDestServerId(GCDHelper.getServerInstance().getId());

                return batchResponse;
            }

            // exitingException is set only on this rethrow path, so in the not-authenticated
            // branch a failure while closing the context would be thrown from finally in place of
            // the returned response.
            exitingException = ere;
            throw ere;
        }
        catch(Throwable e)
        {
            // The exception thrown is now converted to an unchecked equivalent
            pchFailed = true;
            EngineRuntimeException n = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(n);
            exitingException = n;
            throw n;
        }
        finally  
        {
            // Clear call context on the thread
            EngineRuntimeException ue = null;
            if (scc != null)
            {
                try
                {
                    CallState.setCallContext(null);     // Can't trust callers to set this to something when done, so set to null.
                    scc.close();
                }
                catch(EngineRuntimeException e)
                {
                    ue = e;
                }
                catch(Throwable e)
                {
                    ue = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    logger.logError(ue);
                }
            }

            //PROCESSCONTROLHACK
            if (PCH.isRunning)
            {
                try
                {
                    if (pchFailed)
                    {
                        pchServerCommRequestsFailed.recordEvent();
                    }

                    pchServerCommRequestsInProgress.incrementValue(-1L);

                    pchServerCommDuration.stop(true);
                }
                catch (Exception e)
                {
                    // Ignore exercising the PCH.
                }
            }

            DomainContext.setCurrent(origDomainCtx);
            UserContext.set(savedUC);

            if ((ue != null) && (exitingException == null))
            {
                throw ue;
            }
        }
    }

}
