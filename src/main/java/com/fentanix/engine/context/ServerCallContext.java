/*
 * Holds the server-side state of one engine call: who the caller is, what impersonation applies,
 * which JDBC connections are open, and how transactions stand. Database access goes through
 * getDBContext or beginLocalTransaction into the full _getDBContext. That method picks a data
 * source name from the global configuration helpers and, for a forced local transaction, suspends
 * any distributed transaction. It then obtains a JDBC connection through JNDI with optional
 * retries and caches it in connectionList as a DBHandle. close() must end every call: it resumes a
 * suspended transaction, resets the security context, closes cached connections and rolls back an
 * unfinished user transaction, then throws the first error it met. When cacheJNDILookups is on,
 * the transaction manager, user transaction, synchronization registry and looked-up data sources
 * are held in static caches that preloadJNDI can fill in advance.
 */
package com.fentanix.engine.context;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.Repository;
import com.fentanix.api.util.CmRecoveryItem;
import com.fentanix.api.util.ConfigurationParameters;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.util.BeanCallContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.J2EEUtilJB6EAP;
import com.fentanix.apiimpl.util.SessionContext;
import com.fentanix.apiimpl.util.SessionLocator;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UnifiedUtil;
import com.fentanix.engine.comm.CommSecurity;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.util.Logger;

import java.lang.reflect.Constructor;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

public class ServerCallContext
{
    /**
     * Base delay in milliseconds between connection attempts; getConnectionWithRetry multiplies it
     * by the attempt number, so with the default 100 the waits are 100, 200, 300 ms and so on.
     */
    static final int DB_RETRY_INTERVAL = ConfigValueLookup.getValueAsInt("DBRetryInterval",100);
    /**
     * Total number of connection attempts, the first included; because retries happen only while
     * retryNum is below this value and retryNum starts at 1, the default of 1 means no retry at
     * all.
     */
    static final int DB_MAXIMUM_RETRY = ConfigValueLookup.getValueAsInt("DBMaximumRetry",1);
    /**
     * When true, _getDBContext no longer logs a warning for connections whose isolation level is
     * not READ_COMMITTED.
     */
    static final boolean SKIP_ISOLEVEL_CHECK = ConfigValueLookup.getValueAsBoolean("com.fentanix.db.skipIsolationLevelCheck",false);
    /**
     * Turns on the forced sleep in _getDBContext that runs when a local transaction suspends a
     * distributed one; the two values below give its length in seconds and how many times it may
     * happen.
     */
    static final boolean FORCE_LOCTXN_TIMEOUT = ConfigValueLookup.getValueAsBoolean("com.fentanix.db.forceLocalTxnTimeout",false);
    static final int LOCTXN_TIMEOUT = ConfigValueLookup.getValueAsInt("com.fentanix.db.localTxnTimeout",181); //3 minutes and 1 second
    static final int NUM_LOCTXN_TIMEOUT = ConfigValueLookup.getValueAsInt("com.fentanix.db.numLocalTxnTimeouts",3);
    /**
     * Static, so the NUM_LOCTXN_TIMEOUT limit counts forced sleeps across all instances rather
     * than per call; with the default of 3, only the first three qualifying local transactions
     * sleep.
     */
    static int localTxnTimeouts = 0; //number of forced local transaction timeouts, only used w/ timeout debugging

    protected static final Logger logger = Logger.getLogger(ServerCallContext.class, SubSystem.Engine);
    protected static final Logger securityLogger = Logger.getLogger(ServerCallContext.class, SubSystem.Security);
    protected static final Logger commLogger = Logger.getLogger(ServerCallContext.class, SubSystem.ServerCommunication);

    /**
     * Receives the elapsed milliseconds of each successful getConnection(String, boolean) call.
     */
    private static Perflog perfLogger = Perflog.Instance();

    /**
     * Static flag so the SessionLocator class loader is set by the first instance constructed and
     * skipped by every later one.
     */
    private static boolean initRunAsServer = false;

    private ClientCallContext clientCallContext = null;

    /**
     * Maps a JDBC data source name to its DBHandle, so there is at most one cached connection per
     * name; _getDBContext fills it and closeConnections empties it.
     */
    HashMap connectionList = new HashMap();

    /**
     * Replaced during impersonation of an ordinary user, and reset through initialize() in
     * close().
     */
    private SecurityContext securityContext = null;
    /**
     * Naming context built lazily by getContext(); getConnectionWithRetry sets it back to null
     * before each retry so the next attempt works with a fresh InitialContext.
     */
    protected Context context = null;

    /**
     * Set by the constructor for the "[Server]" principal, by impersonation of the PE server or
     * server-communication users, or directly through setSecurityCheckingDisabled.
     */
    private boolean securityCheckingDisabled = false;
    /**
     * Created on first use by suspendTransaction or resumeTransaction and then reused; close()
     * checks whether it still holds a transaction.
     */
    private SuspendedTransaction suspendedTx = null;

    /**
     * Non-null exactly while a replication batch is being processed, which is what
     * isInReplicationBatch reports.
     */
    private Repository replicationBatchSource = null;

    /**
     * Holds a NONE-type handle that was taken out of connectionList when a forced local
     * transaction needed its name; while it is set, another forced local transaction is refused,
     * and recover() puts it back if opening the local connection fails.
     */
    DBHandle pushedByLocalTrans = null;
    
    /**
     * Wrapper created lazily by getUserTransaction; close() rolls it back and reports an error if
     * it is still active.
     */
    CEMPUserTransaction userTransaction = null;
    
    /**
     * Per-call values such as the property access check flag; close() replaces it with a fresh
     * instance.
     */
    private ExecutionValues executionValues = new ExecutionValues();

    private boolean isCallIntiatedFromBackgroundTask = false;

    /**
     * Three-state override: null means getCanOptimizeContentOperations falls back to the
     * background task flag.
     */
    private Boolean canOptimizeContentOperations = null;

    /**
     * Once true, impersonationCheck does nothing more for this context.
     */
    private boolean isImpersonated = false;

    private boolean isPeServerUser = false;

    private boolean isServerComm = false;

    /**
     * impersonationCheck runs only while this is true; the package-private constructor sets it
     * false, so contexts built from an existing SecurityContext never impersonate.
     */
    private boolean isAnonymousCheckNeeded = true;

    private boolean isRealmCheckNeeded = false;

    private boolean forceLoadInternals = false;

    private boolean retentionReductionAllowed = false;
    
    // Overrides the FastN hint for DB queries, default -1
    private int dbQueryOverrideFastNHint = -1;

    // Ids of objects that were already checked for holds
    private HashSet<Id> holdPrecheckedIds = null;
    
    /**
     * Set and read through a setter that returns the previous value, so a caller can restore it
     * afterwards.
     */
    private String overrideInitiatingUser = null;
    
    private boolean forceLoadMarkForDeleted = false;

    // Used to communicate recovery item that is being purged
    private CmRecoveryItem purgingItem = null;    
    
    private boolean pruneQueryForPostFiltering = false;
    
    private RecoverableDeleteContext deleteContext = null;

    //Indicates that retained content is being copied
    private boolean copyRetainedContentContext = false;
    
    /**
     * Engine connection object built lazily by getConnection() and dropped by closeConnections.
     */
    private ConnectionImpl ceConnection = null;

    private boolean vsDelete = false;

    //Lookup and cache() the jta transaction manager, transaction synchroniaztion registry and user transaction
    private static boolean cacheJNDILookups = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.CacheJNDILookups",true);

    /**
     * When true, and the current JAAS context is not already running as system, data source
     * lookups run under the system subject through GetConnection.
     */
    private static boolean doAsForDatasourceLookup =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.DoAsForDatasourceLookup",
    									    false);

    /**
     * Delegates with no subject and no prebuilt security context, with the anonymous check on and
     * the realm check off.
     */
    public ServerCallContext(Principal principal,
                          ClientCallContext clientCallContext)
    {
        this(principal, null, null, clientCallContext, true, false);
    }

    /**
     * The security context is chosen in order of priority: a supplied context, then the special
     * server principal, then a new context built from the principal and subject.
     */
    public ServerCallContext(Principal principal, Subject currentSubject, SecurityContext securityContextVal,
                             ClientCallContext clientCallContext,
                             boolean isAnonymousCheckNeeded, boolean isRealmCheckNeeded)
    {
        // With no explicit principal, the first one returned by the subject's principal set is
        // used; if the set holds several, the set's iteration order decides which.
        if (principal == null && currentSubject != null)
        {
            Set prins = currentSubject.getPrincipals();
            if (prins != null && !prins.isEmpty())
            {
                principal = (Principal)prins.iterator().next();
            }
        }

        // A supplied security context wins even when a principal is also given; the principal is
        // then used for nothing else here.
        if (securityContextVal != null)
        {
            this.securityContext = securityContextVal;
        }
        //A "[Server]" principal is rejected when a realm check is needed; otherwise
        //the static context is used and security checking is turned off.
        else if (principal != null && "[Server]".equals(principal.getName()))
        {
            if (isRealmCheckNeeded)
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND,
                                        (Object[]) null,
                                        ExceptionContext.E_PRINCIPAL_NOT_FOUND,
                                        new Object[]{"[Server]"});
            }
            this.securityContext = SecurityContext.getStaticContext().shallowCopy();
            this.setSecurityCheckingDisabled(true);
        }
        else
        {
            // The principal may still be null here, for example when both principal and subject
            // were null.
            this.securityContext = new SecurityContext(principal, currentSubject, isAnonymousCheckNeeded, isRealmCheckNeeded);
        }

        this.clientCallContext = clientCallContext;
        this.isAnonymousCheckNeeded = isAnonymousCheckNeeded;
        this.isRealmCheckNeeded = isRealmCheckNeeded;
        
        // Runs once per loaded class, the first time any constructor that checks this flag is
        // used.
        if(!ServerCallContext.initRunAsServer)
        {
            SessionLocator.setClassLoader(ServerSession.class.getClassLoader());
            ServerCallContext.initRunAsServer = true;
        }
        
        // Ensures clientCallContext is never null afterwards, which isForwardedRequest,
        // isInUserInitiatedTrans and isInDistributedTransaction depend on, since they use it
        // without a null check.
        if (this.clientCallContext == null)
        {
            this.clientCallContext = new ClientCallContext();
        }
    }

    /**
     * Builds a context from an existing SecurityContext through its shallowCopy, with both the
     * anonymous and the realm checks turned off.
     */
    ServerCallContext(SecurityContext sc, ClientCallContext clientCallContext)
    {
        this.securityContext = sc.shallowCopy();
        this.clientCallContext = clientCallContext;
        this.isAnonymousCheckNeeded = false;
        this.isRealmCheckNeeded = false;
        
        if(!ServerCallContext.initRunAsServer)
        {
            SessionLocator.setClassLoader(ServerSession.class.getClassLoader());
            ServerCallContext.initRunAsServer = true;
        }

        if (this.clientCallContext == null)
        {
            this.clientCallContext = new ClientCallContext();
        }
    }

    /**
     * After checking that conditions are met, it looks for the imptok and impusr parameters in
     * the clientcall context and places the user in the BeanCallContext.
     */
    final void impersonationCheck()
    {
        // All three conditions must hold: not yet impersonated, an "imptok" parameter present, and
        // the anonymous check required; otherwise the method returns without change.
        if( !isImpersonated &&
            clientCallContext!=null &&
            ( clientCallContext.getParam("imptok")!=null ) && isAnonymousCheckNeeded )
        {
            Principal impUser = null;

            Object otok = null;
            Object ousr = null;

            try
            {
                otok = clientCallContext.getParam("imptok");
                ousr = clientCallContext.getParam("impusr");

                // Both parameters must be strings; if not, a warning is logged, impUser stays null
                // and the E_NOT_AUTHENTICATED check below rejects the call.
                if( otok != null && otok instanceof String &&
                    ousr != null && ousr instanceof String )
                {
                    // The token value itself is never written to the trace, only "<hidden>" or
                    // "null".
                    if (securityLogger.isDetailTraceEnabled())
                    {
                        final Principal principal = securityContext != null? securityContext.getPrincipal(): null;
                        
                        securityLogger.traceDetail("Unified token received; values: "
                                                 + "principal=" + ((principal != null) ? principal.getName(): "null")
                                                 + ", impusr=" + ousr
                                                 + ", imptok=" + (otok != null ? "<hidden>" : "null") );
                    }

                    String token = (String)otok;
                    String flagUsername = (String)ousr;

                    // Server-communication user names always have their token resolved again
                    // through CommSecurity, and the result overwrites any user already in
                    // BeanCallContext.
                    if( flagUsername.startsWith("#SERVERCOMM-") )
                    {
                        if (commLogger.isDetailTraceEnabled())
                        {
                            final Principal principal = securityContext != null? securityContext.getPrincipal(): null;
                            
                            commLogger.traceDetail("Unified token received; values: "
                                     + "principal=" + ((principal != null) ? principal.getName(): "null")
                                     + ", impusr=" + ousr
                                     + ", imptok=" + (otok != null ? "<hidden>" : "null") );
                        }

                        impUser = ImpersonationUtil.fetchImpName( token,new CommSecurity(), 0L );
                        if( impUser!=null )
                        {
                            BeanCallContext.getContext().setImpersonatedUser(impUser);
                            commLogger.traceDetail( "Server communication setting up impersonation user: " + impUser.getName() );
                        }
                    }
                    else
                    {
                        // Other tokens reuse a user already set in BeanCallContext during this
                        // call (close() clears it), so the token is resolved only when none is set.
                        impUser = BeanCallContext.getContext().getImpersonatedUser();

                        if( impUser==null )
                        {
                            impUser = ImpersonationUtil.fetchImpName( token );

                            if( impUser!=null )
                            {
                                BeanCallContext.getContext().setImpersonatedUser(impUser);
                                securityLogger.traceDetail( "setting up BeanCallContext's impersonation user: " + impUser );
                            }
                        }
                        else
                        {
                            securityLogger.traceDetail( "using BeanCallContext's impersonation user: " + impUser );
                        }
                    }
                }
                else
                {
                    securityLogger.warn("Unified token rejected due to bad CCC; "
                                          + "values: impuser=" + ousr
                                          + ", imptok=" + (otok != null ? "<hidden>" : "null") );
                }
            }
            catch (Exception ex)
            {
                // Any failure while resolving the token is only logged here; impUser then stays
                // null, and the check below turns that into E_NOT_AUTHENTICATED.
                securityLogger.error("Unexpected error fetching unified token; values impusr=" + ousr
                                        + ", imptok=" + (otok != null ? "<hidden>" : "null"), ex );

            }

            // Every path that did not produce a principal ends here, so a caller that sent a token
            // is either impersonated or rejected.
            if (impUser == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
            }

            // At this point we have a principal
            // Security check is disabled for PESERVER and PESERVERCOMM
            this.isPeServerUser = false;
            this.isServerComm = false;
            // The PE server user and server-communication users keep the existing security context
            // and only turn off security checks; any other name gets a new SecurityContext with
            // both checks off.
            if (UnifiedUtil.PE_SERVER_USER.equals(impUser.getName()))
            {
                this.isPeServerUser = true;
                this.securityCheckingDisabled =  true;
            }
            else if (impUser.getName().startsWith("#SERVERCOMM-"))
            {
                this.isServerComm =  true;
                this.securityCheckingDisabled =  true;
            }
            else
            {
                try
                {
                    securityContext = new SecurityContext(impUser, null, false, false);
                }
                catch (Throwable t)
                {
                    // Failed to create security context for impersonation
                    securityLogger.error("Unexpected error creating security context for impersonation", t );
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
                }
            }
            // Reached only on success; every failure above throws first, so a failed check leaves
            // isImpersonated false.
            isImpersonated = true;
            securityLogger.traceSummary("Impersonation started; username=" + impUser.getName());
        }
    }

    public boolean isImpersonated()
    {
        return isImpersonated;
    }

    public boolean isPeServerUser()
    {
        return isPeServerUser;
    }

    public boolean isServerComm()
    {
        return isServerComm;
    }

    public boolean isInReplicationBatch()
    {
        return replicationBatchSource != null;
    }

    public Repository getReplicationBatchSource()
    {
        return replicationBatchSource;
    }

    /**
     * Returns the previous source so a caller can put it back when its batch ends, which also
     * supports nesting.
     */
    public Repository setReplicationBatchSource(Repository replBatchSourceVal)
    {
        Repository retVal = this.replicationBatchSource;
        this.replicationBatchSource = replBatchSourceVal;
        return retVal;
    }

    /**
     * Returns the same engine connection until closeConnections clears it; the first call copies
     * configuration parameters from the session's current connection, or uses null parameters when
     * there is none.
     */
    public ConnectionImpl getConnection()
    {
        if (ceConnection != null)
        {
            return ceConnection;
        }

        ConfigurationParameters cps = null;

        ConnectionImpl conn = (ConnectionImpl) SessionContext.getCurrentConnection();
        
        if (conn != null)
        {
            cps = conn.getParameters();
        }
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("ServerCallContext previous connection " + conn);
        }

        // The URL comes from the current DomainContext, adjusted by modifyConnectionURL.
        ceConnection = new ConnectionImpl(DomainContext.getCurrent().modifyConnectionURL("/FileNet/Local/Engine"), cps);

        return ceConnection;
    }

    private DomainImpl domain = null;
    public DomainImpl getDomain()
    {
        // Cached for the life of this instance; close() does not clear it.
        if(domain == null)
        {
            // ZERO_ID stays in place when the GCD reports no domain, and the object is then built
            // with that id.
            Id domainId = Id.ZERO_ID;
            
            if (GCD.domainExists())
            {
                domainId =  GCDHelper.getDomain().getId();
            }

            domain = (DomainImpl) ObjectFactory.getInstance(getConnection(), "Domain", null, domainId, null);
        }
        return domain;
    }
    
    public ExecutionValues getExecutionValues()
    {
        return executionValues;
    }

    public void setExecutionValues(ExecutionValues ev)
    {
        executionValues = ev;
    }

    public ClientCallContext getClientCallContext()
    {
        return clientCallContext;
    }

    /**
     * Returns the client version as specified by the client communications
     * protocol.  Returns 511 if unable to obtain an actual client version.
     *
     * @return Client version
     */
    public int getClientVersion()
    {
        return (clientCallContext == null) ? 511 : clientCallContext.getClientVersion();
    }

    /**
     * Each cleanup step runs even when an earlier one fails; failures are logged and only the
     * first is kept to throw at the end.
     */
    public void close()
    {
        // The trace line appears only when there are cached connections to close.
        if ((logger.isDetailTraceEnabled()) && (connectionList != null) && connectionList.size() > 0)
        {
            logger.traceDetail( "ServerCallContext.close called " );
        }

        //We will throw the first exception we get if any but first we will do as much cleanup as possible
        EngineRuntimeException exceptionToThrow = null;
        boolean hadSuspendedTransaction = false;
        try
        {
            // True only when a SuspendedTransaction exists and still holds a suspended
            // transaction.
            hadSuspendedTransaction = suspendedTx == null ? false : suspendedTx.getSuspendedTransaction() != null;
            if (hadSuspendedTransaction)
            {
                // Even when the resume succeeds, the fact that a transaction was still suspended
                // is reported as E_UNFINISHED_DISTRIBUTED_TRANSACTION near the end of close().
                resumeTransaction();
            }
        }
        catch (EngineRuntimeException ert)
        {
            logger.logError(ert);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = ert;
            }
        }
        catch (Throwable t)
        {
            EngineRuntimeException ert = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(ert);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = ert;
            }
        }

        try
        {
            // Resets the security context for the next call.
            securityContext.initialize();
        }
        catch (EngineRuntimeException ert)
        {
            logger.logError(ert);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = ert;
            }
        }
        catch (Throwable t)
        {
            EngineRuntimeException ert = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(ert);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = ert;
            }
        }

        // Reset execution values
        executionValues = new ExecutionValues();
        // These two resets sit outside any try block, so an exception from them would leave
        // close() at once.
        BeanCallContext.getContext().setImpersonatedUser(null);

        try
        {
            // Any open local transaction is rolled back inside closeConnections before the user
            // transaction check below.
            closeConnections();
        }
        catch (EngineRuntimeException ert)
        {
            logger.logError(ert);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = ert;
            }
        }
        catch (Throwable t)
        {
            EngineRuntimeException ert = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(ert);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = ert;
            }
        }

        // Roll back an unfinished distributed transaction
        if (userTransaction != null && userTransaction.hasActiveTransaction())
        {
            try
            {
                // Only EngineRuntimeException from the rollback is caught and logged; in every
                // case an active user transaction at close is then recorded as
                // E_UNFINISHED_DISTRIBUTED_TRANSACTION.
                userTransaction.rollback();
            }
            catch (EngineRuntimeException se)
            {
                logger.logError(new EngineRuntimeException(se, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
            }

            //Give up
            EngineRuntimeException tf = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
                                                        ExceptionContext.E_UNFINISHED_DISTRIBUTED_TRANSACTION, null);

            logger.logError(tf);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = tf;
            }
        }

        if (hadSuspendedTransaction)
        {
            EngineRuntimeException suspEx = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
                                                        ExceptionContext.E_UNFINISHED_DISTRIBUTED_TRANSACTION, null);
            
            logger.logError(suspEx);
            if (exceptionToThrow == null)
            {
                exceptionToThrow = suspEx;
            }
        }
        // Only the first recorded error is thrown; for example, if both resuming and closing
        // connections fail, the resume error is thrown and the other is only logged.
        if (exceptionToThrow != null)
        {
            throw exceptionToThrow;
        }
    }

    /**
     * A LOCAL handle is rolled back and then closed, and its presence is recorded as
     * E_UNFINISHED_LOCAL_TRANSACTION; any other handle is only closed. Only the last recorded
     * exception is thrown, after the map has been cleared.
     */
    private void closeConnections()
    {
    	// Cleared first, so the next getConnection() call builds a new engine connection.
    	ceConnection = null;
        Iterator iter = connectionList.entrySet().iterator();
        EngineRuntimeException lastException = null;

        while (iter.hasNext())
        {
            Map.Entry ent = (Map.Entry) iter.next();

            DBHandle cntx = (DBHandle) ent.getValue();
            try
            {
                if (cntx.getTransactionType() == TransactionType.LOCAL)
                {
                    try
                    {
                        try
                        {
                            // The finally block closes the connection even when the rollback
                            // throws; both failures are only logged.
                            cntx.dbConnection.rollback();
                        }
                        finally
                        {
                            cntx.dbConnection.close();
                        }
                    }
                    catch (Throwable t)
                    {
                        logger.logError(new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
                    }
                    // Set even when rollback and close succeed, because a LOCAL handle still
                    // present at close means its transaction was never completed.
                    lastException = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
                            ExceptionContext.E_UNFINISHED_LOCAL_TRANSACTION, null);
                }
                else
                {
                    try
                    {
                        cntx.dbConnection.close();
                    }
                    catch (EngineRuntimeException ert)
                    {
                        lastException = ert;
                    }
                    catch (Throwable t)
                    {
                        lastException = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);                    
                    }
                }
            }
            catch (Throwable t)
            {
                // A failure outside the inner handlers, such as one from getTransactionType, ends
                // the loop at once and skips clearing connectionList.
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }

        connectionList.clear();

        // With several failing handles, only the exception from the last one visited is thrown;
        // HashMap order decides which one that is.
        if (lastException != null)
        {
            throw lastException;
        }
    }

    /**
     * Returns the DBContext required to communicate with the database for a
     * specific data store.
     *
     * @param dataStoreId The identifier for the data store.
     *
     * @return DBContext for communication with the specific data store.
     *
     */
    public DBContext getDBContext(Id dataStoreId)
    {
        return _getDBContext(dataStoreId, false, false );
    }
    
    /**
     * A forced local transaction always gives LOCAL; otherwise XA gives DISTRIBUTED and non-XA
     * gives NONE. For example (false, true) gives DISTRIBUTED, and (true, true) gives LOCAL.
     */
    private TransactionType determineTransactionType(boolean isForcedLocalTransaction, boolean isXADS)
    {
        TransactionType transactionType = isForcedLocalTransaction ? TransactionType.LOCAL : null;
        
        if (transactionType==null)
        {
            if ( isXADS )
            {
                transactionType = TransactionType.DISTRIBUTED;
            }
            else
            {
                transactionType = TransactionType.NONE;
            }
        }
        
        return transactionType;
    }
    
    /**
     * Looks only under the data store's non-XA data source name, and answers true only if the
     * handle cached there is LOCAL.
     */
    public boolean isInLocalTransaction(Id dataStoreId)
    {
        String jdbcConnName = GCDHelper.getDataSourceName(dataStoreId, false);
        DBHandle cachedConn = (DBHandle) connectionList.get(jdbcConnName);
        
        return cachedConn!=null?cachedConn.getTransactionType()==TransactionType.LOCAL:false;
    }
    
    /**
     * Never opens a connection; it wraps an existing LOCAL handle in a new DBContext or returns
     * null.
     */
    public DBContext getLocalTransaction(Id dataStoreId)
    {
    	String jdbcConnName = GCDHelper.getDataSourceName(dataStoreId, false);
        DBHandle cachedConn = (DBHandle) connectionList.get(jdbcConnName);

        if( cachedConn != null && (cachedConn.getTransactionType() == TransactionType.LOCAL) )
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getLocalTransaction(" + (dataStoreId != null ? dataStoreId : Id.ZERO_ID) +
                              ") called and connection found with name of " +
                              jdbcConnName + " connection was found");
            }
            
            return DBContext.getInstance( cachedConn, dataStoreId );
        }
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getLocalTransaction(" +(dataStoreId != null ? dataStoreId : Id.ZERO_ID)+
                        ") called and connection found with name of " +
                        jdbcConnName + " connection was not found");
        }
        
        return null;
    }
    
    /**
     * Same as the Id variant but keyed directly by JNDI name, with ZERO_ID as the data store id.
     */
    public DBContext getLocalTransaction(String jndiName)
    {
        DBHandle cachedConn = (DBHandle) connectionList.get(jndiName);

        if( cachedConn != null && (cachedConn.getTransactionType() == TransactionType.LOCAL) )
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getLocalTransaction(" + jndiName + ") called and connection found");
            }

            return DBContext.getInstance( cachedConn, Id.ZERO_ID );
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getLocalTransaction(" + jndiName + ") called and connection was not found" );
        }
        return null;
    }
    
    /**
     * The caller supplies the non-XA JNDI name and database type, so no GCD name lookup and no
     * domain access check take place.
     */
    public DBContext beginLocalTransaction(String jndiName, DatabaseType databaseType, boolean autoCleanup)
    {
        return _getDBContext(Id.ZERO_ID, jndiName, null, databaseType, true, autoCleanup);
    }

    /**
     * Goes through the Id-based path, so the domain access check applies when the id is ZERO_ID.
     */
    public DBContext beginLocalTransaction(Id dataStoreId, boolean autoCleanup)
    {
        return _getDBContext(dataStoreId, true, autoCleanup );
    }
    
    public DBContext beginLocalTransaction(Id dataStoreId)
    {
        return _getDBContext(dataStoreId, true, false);
    }
    
    /**
     * Central path for every DBContext: pick a name, reuse a cached handle or push it aside for a
     * local transaction, open and configure a new connection, then cache it under the name.
     */
    private DBContext _getDBContext(Id dataStoreId, String jndiName,
    		                        String jndiNameXA, DatabaseType databaseType, boolean isForcedLocalTransaction,
    		                        boolean autoCleanup)
    {
    	boolean pushedConnOnThisCall = false;
        // The XA decision comes from isInDistributedTransaction, which caches its first answer in
        // the client call context.
        boolean isXADS = isInDistributedTransaction();
        
    	if (isForcedLocalTransaction && isXADS)
    	{
    	    // To ensure that we are really in a local transaction we suspend the distributed
    	    // transaction, so that a true local transaction connection is obtained.
    		suspendTransaction();
    		// After suspension the call is handled as non-XA, so the non-XA name is chosen and
    		// determineTransactionType yields LOCAL.
    		isXADS = false;
    		
            //USED ONLY FOR TIMEOUT DEBUGGING
    		if(FORCE_LOCTXN_TIMEOUT && localTxnTimeouts < NUM_LOCTXN_TIMEOUT)
            {
                // LOCTXN_TIMEOUT is in seconds and is multiplied by 1000 for Thread.sleep; an
                // interruption is only printed, and the counter is increased either way.
                logger.error("DEVELOPMENT DEBUG: Forcing local transaction timeout by sleeping " + LOCTXN_TIMEOUT + " seconds." + 
                                "  This will be attempt: " + (localTxnTimeouts+1) + " of " + NUM_LOCTXN_TIMEOUT);
                try
                {
                    Thread.sleep(LOCTXN_TIMEOUT * 1000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                localTxnTimeouts++;
            }
    	}

        // Takes the name that matches the XA state; when that argument is null the name comes from
        // GCDHelper. For example, a forced local request inside a distributed transaction arrives
        // with only jndiNameXA set, and after suspension it is resolved again here as non-XA.
        String jdbcConnName = isXADS ? jndiNameXA : jndiName;

        if (jdbcConnName == null)
        {
            jdbcConnName = GCDHelper.getDataSourceName(dataStoreId, isXADS);
        }
        
		TransactionType transactionType = determineTransactionType(isForcedLocalTransaction, isXADS);

        DBHandle cachedConn = (DBHandle) connectionList.get(jdbcConnName);
		
		if(cachedConn != null)
		{
			// A request that is not a forced local transaction reuses whatever is cached under the
			// name, even a LOCAL handle, so it joins an open local transaction.
			if(!isForcedLocalTransaction)
			{
				return DBContext.getInstance( cachedConn, dataStoreId );
			}
			else if ((cachedConn.getTransactionType() != TransactionType.NONE)
			      || (pushedByLocalTrans != null))
			{
				// Only one local transaction is allowed at a time
				throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
				          ExceptionContext.E_ONE_LOCAL_TRANSACTION_ALLOWED, null);
			}

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail( "Connection being pushed " + (jdbcConnName != null ? jdbcConnName : ""));
            }
            // The NONE handle leaves the map so the new LOCAL handle can take its name;
            // pushedConnOnThisCall tells recover() to put it back if this call fails.
            pushedByLocalTrans = cachedConn;
            connectionList.remove( jdbcConnName );
            pushedConnOnThisCall = true;
            //re-use cachedConn logic below
            cachedConn = null;
		}
        
		Connection conn = null;
        
		try
		{
			conn = getConnection(jdbcConnName, isXADS);

			if (databaseType == null)
			{
				databaseType = DBContext.determineDatabaseType(conn, jdbcConnName);
			}

			// Only a warning; the connection is still used whatever its isolation level.
			if ((! SKIP_ISOLEVEL_CHECK) && ((conn.getTransactionIsolation()) != Connection.TRANSACTION_READ_COMMITTED)) {
				logger.warn(new StringBuilder().append("Transaction isolation level for data source '")
					.append(jdbcConnName)
					.append("' is not correct (")
					.append(conn.getTransactionIsolation())
					.append(")!  Check your data source properties and ensure that ")
					.append("the isolation level is set to TRANSACTION_READ_COMMITTED (2).")
					.toString());
			}
			if(isForcedLocalTransaction)
			{
                if(logger.isDetailTraceEnabled()) logger.traceDetail( "Creating local transaction connection for " + jdbcConnName + ", isoLevel=" + conn.getTransactionIsolation());
				// A local transaction needs auto-commit off so its statements stay uncommitted
				// until commit or rollback.
				if( conn.getAutoCommit() )
				{
					conn.setAutoCommit( false );
				}
			}
			else if ( !isXADS )
			{
                if(logger.isDetailTraceEnabled()) logger.traceDetail( "Creating non-xa connection for " + jdbcConnName + ", isoLevel=" + conn.getTransactionIsolation());
				// A plain non-XA connection runs with auto-commit on, so each statement commits by
				// itself; XA connections are left as the data source gives them.
				if( !conn.getAutoCommit() )
				{
                    conn.setAutoCommit( true );
				}
			}
			else
			{
                if(logger.isDetailTraceEnabled()) logger.traceDetail( "Creating xa connection for " + jdbcConnName + ", isoLevel=" + conn.getTransactionIsolation());                
			}
		}
		catch (SQLException se)
		{
		    // On any failure the pushed handle is restored and the new connection closed before
		    // the exception leaves; a SQLException becomes DB_ERROR carrying the vendor error code
		    // and message.
		    recover(jdbcConnName, conn, pushedConnOnThisCall);
			throw new EngineRuntimeException(se, ExceptionCode.DB_ERROR,
						new Object[] {  se.getErrorCode(), se.getMessage()},
					 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, DBContext.getAdditionalContext(jdbcConnName, dataStoreId, null));
		}
		catch (EngineRuntimeException e)
		{
            recover(jdbcConnName, conn, pushedConnOnThisCall);
            throw e;
		}
        catch (Throwable e)
        {
            recover(jdbcConnName, conn, pushedConnOnThisCall);
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
		
		// The handle is cached only after it has been set up successfully; the slot is either
		// empty or was emptied above, so nothing is overwritten.
		DBHandle dbHandle = new DBHandle( this, jdbcConnName, conn, databaseType, transactionType, autoCleanup );
		DBContext cntx = DBContext.getInstance( dbHandle, dataStoreId );
		connectionList.put(jdbcConnName, dbHandle);
        return cntx;
    }

    /**
     * Errors during recovery are only logged, so the exception that caused the recovery is the one
     * the caller sees.
     */
    private void recover(String jdbcConnName, Connection conn, boolean pushedConnOnThisCall)
    {
        try
        {
            if(pushedConnOnThisCall)
            {
                connectionList.put(jdbcConnName, pushedByLocalTrans);
                pushedByLocalTrans = null;
            }
            if(conn != null)
            {
                conn.close();
            }
        }
        catch (Throwable t)
        {
            logger.logError(new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
        }
    }
    
    /**
     * A null id is treated as ZERO_ID, and the access check runs only for ZERO_ID when security
     * checking is on and the domain is available.
     */
    private DBContext _getDBContext(Id dataStoreId, boolean isForcedLocalTransaction, boolean autoCleanup)
    {
        if (dataStoreId == null)
        {
            dataStoreId = Id.ZERO_ID;
        }
        
        boolean isXADS = isInDistributedTransaction();
        
        String jdbcConnName = GCDHelper.getDataSourceName(dataStoreId, isXADS);

        if (isSecurityCheckingEnabled() && 
            dataStoreId.equals(Id.ZERO_ID) && 
            GCD.isDomainAvailable())
        {
            // verify access
            SecurityDescriptor dataStoreSD = GCDHelper.getSecurityDescriptor(dataStoreId);
            if (dataStoreSD==null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);                
            }
            else
            {
                // Access is granted only when the lowest bit of the effective access mask is set;
                // a missing descriptor is denied as well.
                int accessrights = dataStoreSD.getEffectiveAccess();
                if ((accessrights & 1) != 1)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);                    
                }
            }
        }
        
        // The resolved name goes into the XA slot or the non-XA slot according to the current XA
        // state, and the other slot is null.
        return _getDBContext( dataStoreId, isXADS?null:jdbcConnName, isXADS?jdbcConnName:null, null, isForcedLocalTransaction, autoCleanup);
    }

    /**
     * Returns null when the reference has no object store identity; otherwise the identity is
     * parsed as an Id or, failing that, resolved as an object store name.
     */
    public DBContext getDBContext(ObjectReference obj)
    {
        String osIdent = obj.getObjectStoreIdentity();
        if (osIdent == null)
        {
            return null;
        }

        Id osId = Id.asIdOrNull(osIdent);
        if (osId == null)
        {
            osId = GCDHelper.getObjectStoreId(osIdent);
        }

        return getDBContext(osId);
    }

    /**
     * Both names and the database type come from the caller, and no access check is made.
     */
    public DBContext getDBContextFromJNDIValues(String jndiName, String jndiNameXA, DatabaseType databaseType)
    {
        return _getDBContext( Id.ZERO_ID, jndiName, jndiNameXA, databaseType, false, false );
    }

    /**
     * Accepts an object store id or name and returns the cache for the resolved id.
     */
    public ObjectStoreCache getMetadataCache(String objectStoreIdOrName)
    {
        Id objectStoreId = GCDHelper.getObjectStoreId(objectStoreIdOrName);
        return ObjectStoreCache.getObjectStoreCache( objectStoreId );
    }

    /**
     * Checks a non-XA data source by opening a local transaction on it and rolling it back at
     * once; it returns normally only when both steps succeed.
     */
    public void isValidNonXADataSource(String nonXADSName)
    {
        DBContext dbc = null;
        try
        {
            //try just a local transaction
            dbc = beginLocalTransaction(nonXADSName, null, false);
            
        }
        catch (Throwable t)
        {
            // An EngineRuntimeException cause is thrown in preference to the wrapper, then the
            // throwable itself if it is one, otherwise it is wrapped as E_UNEXPECTED_EXCEPTION.
            if (t.getCause() instanceof EngineRuntimeException)
            {
                throw (EngineRuntimeException)t.getCause();
            }
            else if (t instanceof EngineRuntimeException)
            {
                throw (EngineRuntimeException)t;
            }
            else
            {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        finally
        {
            if (dbc != null)
            {
                try
                {
                    // Rolls back before closing, so nothing the check did is committed.
                    dbc.rollbackConnection();
                    dbc.close();
                    dbc = null;
                }
                catch (Throwable t)
                {
                    if (t.getCause() instanceof EngineRuntimeException)
                    {
                        throw (EngineRuntimeException)t.getCause();
                    }
                    else if (t instanceof EngineRuntimeException)
                    {
                        throw (EngineRuntimeException)t;
                    }
                    else
                    {
                        throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    }
                }
            }
        }
    }

    /**
     * Elapsed time goes to the performance log only when a connection is obtained, because a
     * failure throws before the count.
     */
    protected Connection getConnection(String jndiName, boolean isXADS)
    {
        if(logger.isDetailTraceEnabled()) logger.traceDetail("getConnection: " + jndiName);
        
        long t1 = TimerMeasurement.getMillis();

        // Retries start counting at attempt 1 with no saved error.
        Connection conn = getConnectionWithRetry(jndiName, isXADS, 1, null);

        perfLogger.countIn("ServerCallContext::getConnection ", TimerMeasurement.getMillis() - t1, true);

        return conn;
    }

    /**
     * Works recursively, one call per attempt. For example, with DB_MAXIMUM_RETRY 3 and interval
     * 100: attempt 1 fails, wait 100 ms; attempt 2 fails, wait 200 ms; attempt 3 fails, the
     * exhaustion is logged and the first failure is thrown.
     */
    private Connection getConnectionWithRetry(String jndiName, boolean isXADS, int retryNum, EngineRuntimeException savedEx)
    {
        Connection conn = null;
        try
        {
            if (doAsForDatasourceLookup && !CallState.isCurrentJAASContextRunningAsSystem())
            {
                PrivilegedExceptionAction pea = new GetConnection(jndiName);
                conn = (Connection)J2EEUtil.getInstance().doAs(CallState.getSystemSubject(), pea);
            }
            else
            {
                conn = _getConnection(jndiName);
            }
            if (retryNum > 1)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Successfully obtained connection to:" + jndiName + " on attempt #" + retryNum);
                }
            }
            return conn;
        }
        catch (Throwable t)
        {
            EngineRuntimeException ert = null;
            if (t instanceof EngineRuntimeException)
            {
                ert = (EngineRuntimeException)t;
            }
            else if (t.getCause() instanceof EngineRuntimeException)
            {
                ert = (EngineRuntimeException)t.getCause();
            }
            // An EngineRuntimeException with any code other than E_UNEXPECTED_EXCEPTION, whether
            // thrown directly or found as the cause, is passed on at once with no retry.
            if ((ert != null)
              && (! ert.getExceptionCode().equals(ExceptionCode.E_UNEXPECTED_EXCEPTION)))
            {
                throw ert;
            }

            //if this is our first error lets save the stack
            if (savedEx == null)
            {
                // Only the first failure is kept, as E_FAILED_TO_GET_DATASOURCE, and that is what
                // the caller receives once retries end.
                savedEx = new EngineRuntimeException(t,
                        ExceptionCode.E_FAILED_TO_GET_DATASOURCE,
                        new Object[]{jndiName});
            }

            //Max retry defaults to 1
            if ((retryNum < ServerCallContext.DB_MAXIMUM_RETRY)
             && (! jndiName.equals(GCDHelper.getDataSourceName(null, false)))) //never retry for the domain connections, at all
            {
                //drop the naming context so it is created again
                context = null;
                if (ServerCallContext.DB_RETRY_INTERVAL > 0)
                {
                    //Use progressive delay
                    try
                    {
                        // The wait grows linearly with the attempt number, and an interruption
                        // only cuts the wait short.
                        Thread.sleep(ServerCallContext.DB_RETRY_INTERVAL*retryNum);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                return getConnectionWithRetry(jndiName, isXADS, (retryNum + 1), savedEx);
            }
            else if ((retryNum >= ServerCallContext.DB_MAXIMUM_RETRY)
              && (ServerCallContext.DB_MAXIMUM_RETRY > 1))
            {
                logger.info("Exhausted attempts("+ retryNum+ ") to get connection to: " + jndiName + ".  Caused by:" + t.getMessage());
            }

            //never retry for the domain store for any reason OR
            //tired of waiting, we failed
            throw savedEx;
        }
    }

    /**
     * Created once and reused until getConnectionWithRetry clears it for a retry.
     */
    public Context getContext()
    {
        if (context != null)
        {
            return context;
        }

        try
        {
            context = new InitialContext();
        }
        catch (NamingException ne)
        {
            throw new EngineRuntimeException(ne, ExceptionCode.TRANSPORT_NO_INITIAL_CONTEXT, null);
        }

        return context;
    }

    ///Static Methods///
    private static Class derivedClass = null;

    /**
     * Rejects a class that is not ServerCallContext or a subclass; the choice is static and
     * applies to every later newInstance call.
     */
    public static void setDerivedClass(Class ccc)
    {
        if(!ServerCallContext.class.isAssignableFrom(ccc))
            throw new EngineRuntimeException( ExceptionCode.TRANSPORT_MUST_BE_SUBCLASS, new Object[]{ccc.getName(), ServerCallContext.class.getName()});
        ServerCallContext.derivedClass = ccc;
    }

    public static ServerCallContext newInstance(Principal principal, ClientCallContext ccc)
    {
        return newInstance(principal, null, null, ccc, true, false);
    }
    
    public static ServerCallContext newInstance(Principal principal,
            ClientCallContext ccc, boolean isAnonymousCheckNeeded)
    {
        return newInstance(principal, null, null, ccc, isAnonymousCheckNeeded, false);
    }

    public static ServerCallContext newInstance(Principal principal,
            ClientCallContext ccc, boolean isAnonymousCheckNeeded, boolean isRealmCheckNeeded)
    {
        return newInstance(principal, null, null, ccc, isAnonymousCheckNeeded, isRealmCheckNeeded);
    }

    /**
     * With no derived class, or ServerCallContext itself, the full constructor is used; otherwise
     * the subclass's (Principal, ClientCallContext) constructor is used and the subject, security
     * context and both check flags are not passed on.
     */
    public static ServerCallContext newInstance(Principal principal, Subject currentSubject, SecurityContext securityContext, 
                                                ClientCallContext ccc, boolean isAnonymousCheckNeeded, boolean isRealmCheckNeeded)
    {
        if(ServerCallContext.derivedClass == null || ServerCallContext.derivedClass.equals(ServerCallContext.class))
        {
            return new ServerCallContext(principal, currentSubject, securityContext, ccc, isAnonymousCheckNeeded, isRealmCheckNeeded);
        } else
        {
            Class[] params = new Class[2];
            params[0] = Principal.class;
            params[1] = ClientCallContext.class;
            try
            {
                if (securityContext != null && principal == null)
                {
                    // The subclass constructor cannot take a security context, so its principal is
                    // passed in instead when no principal was given.
                    principal = securityContext.getPrincipal();
                }
                Constructor con = derivedClass.getConstructor(params);
                return (ServerCallContext)con.newInstance(principal, ccc);
            }
            catch(EngineRuntimeException ere)
            {
                throw ere;
            }
            catch(Exception e)
            {
                // Reflection failures, including exceptions thrown inside the constructor (which
                // reflection wraps), are reported as TRANSPORT_FAILED_SERVER_CALL_CONTEXT_CREATE.
                throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_FAILED_SERVER_CALL_CONTEXT_CREATE, null);
            }
        }
    }

    public SecurityContext getSecurityContext()
    {
        return securityContext;
    }

    /**
     * Returns the previous setting so a caller can turn checks off for a while and then restore
     * them.
     */
    public boolean setSecurityCheckingDisabled(boolean isDisabled)
    {
        boolean wasDisabled = securityCheckingDisabled;
        securityCheckingDisabled = isDisabled;

        return wasDisabled;
    }

    /**
     * A context without a SecurityContext always counts as having checks disabled.
     */
    public boolean isSecurityCheckingDisabled()
    {
        return securityCheckingDisabled || securityContext == null;
    }

    public boolean isSecurityCheckingEnabled()
    {
        return ! isSecurityCheckingDisabled();
    }

    /**
     * Recoverable objects are shown (false) when security checks are off, when marked-for-delete
     * objects are force-loaded, or when the effective access on the object store has bit
     * 0x40000000 set; otherwise they are hidden.
     */
    public boolean hideRecoverableObjects(Id objectStoreId)
    {
        boolean ignoreRecoveryItemId = (isSecurityCheckingDisabled() || forceLoadMarkForDeleted);
        if (! ignoreRecoveryItemId)
        {
            int osAccess = GCDHelper.getSecurityDescriptor(objectStoreId).getEffectiveAccess();
            ignoreRecoveryItemId = (osAccess & 0x40000000) == 0x40000000;
        }
        return ! ignoreRecoveryItemId;
    }
    
    /**
     * The flag lives in executionValues, so close() resets it by replacing that object.
     */
    public boolean setPropertyAccessCheckDisabled(boolean isDisabled)
    {
        boolean wasDisabled = executionValues.isPropertyAccessCheckDisabled();
        executionValues.setPropertyAccessCheckDisabled( isDisabled );
        
        return wasDisabled;
    }
    
    public boolean isPropertyAccessCheckDisabled()
    {
        return executionValues.isPropertyAccessCheckDisabled();
    }

    /**
     * Like the other setters below, returns the previous value so a caller can restore it after a
     * scoped operation.
     */
    public boolean setForceLoadInternals(boolean newState)
    {
        boolean prevState = this.forceLoadInternals;
        this.forceLoadInternals = newState;
        return prevState;
    }
    public boolean getForceLoadInternals()
    {
        return this.forceLoadInternals;
    }
    
    public boolean setForceLoadMarkForDeleted(boolean forceLoad)
    {
        boolean original = forceLoadMarkForDeleted;
        forceLoadMarkForDeleted = forceLoad;
        return original;
    }
    
    public boolean isForceLoadMarkForDeleted()
    {
    	return forceLoadMarkForDeleted;
    }
    
    public void setPurgingRecoveryItem(CmRecoveryItem recoveryItem)
    {
    	purgingItem = recoveryItem;
    }
    
    public CmRecoveryItem getPurgingRecoveryItem()
    {
    	return purgingItem;
    }
    
    public boolean setRetentionReductionAllowed(boolean newState)
    {
        boolean prevState = this.retentionReductionAllowed;
        this.retentionReductionAllowed = newState;
        return prevState;
    }
    public boolean getRetentionReductionAllowed()
    {
        return this.retentionReductionAllowed;
    }

    /**
     * -1 means no override; the previous value is returned for restoring.
     */
    public int setDbQueryOverrideFastNHint(int newVal)
    {
        int prevVal = this.dbQueryOverrideFastNHint;
        this.dbQueryOverrideFastNHint = newVal;
        return prevVal;
    }
    public int getDbQueryOverrideFastNHint()
    {
        return this.dbQueryOverrideFastNHint;
    }

    /**
     * True whenever an "fsrc" parameter is present, whatever its value.
     */
    public boolean isForwardedRequest()
    {
    	return (clientCallContext.getParam("fsrc") != null );
    }

    /**
     * @param idSet ids of objects already checked for holds
     */
    public void setHoldPrecheckedIds(HashSet<Id> idSet)
    {
        this.holdPrecheckedIds = idSet;
    }

    /**
     * @param objId id of the object to look up
     */
    public boolean wasPrecheckedForHolds(Id objId)
    {
        // False both when no set was given and when the id is not in it.
        return (this.holdPrecheckedIds != null) && this.holdPrecheckedIds.contains(objId);
    }
    
    public String setOverrideInitiatingUser(String newValue)
    {
        String prevValue = overrideInitiatingUser;
        overrideInitiatingUser = newValue;
        return prevValue;
    }
    public String getOverrideInitiatingUser()
    {
        return overrideInitiatingUser;
    }
    
    public boolean setPruneQueryForPostFiltering(boolean newState)
    {
        boolean prevState = this.pruneQueryForPostFiltering;
        this.pruneQueryForPostFiltering = newState;
        return prevState;
    }
    public boolean getPruneQueryForPostFiltering()
    {
        return this.pruneQueryForPostFiltering;
    }

    /**
     * Registers with the current JTA transaction only when its status is ACTIVE; no transaction,
     * rollback states and every other status are refused, the last two with the status name in the
     * error.
     */
    public void registerTransactionListener(Synchronization sync)
    {
        try
        {
        	//Get this guy from cache because we will be called a bunch of times here
            TransactionManager tm = _getTransactionManager();
            
            Transaction transaction = tm.getTransaction();
              
            if (null == transaction)
            {
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_SCC_NO_TRANSACTION, null);
            }
            
            int status = transaction.getStatus();
            
            // Test for invalid states
            if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_ROLLING_BACK || status == Status.STATUS_MARKED_ROLLBACK)
            {   
              EngineRuntimeException e = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
              		ExceptionContext.E_EXPECTED_ACTIVE_TRANSACTION_STATE, 
              		new Object [] { transactionStatusToString(status) });                     
              throw e;
            }
            
            // Must be active to register
            if (status != Status.STATUS_ACTIVE)
            {
                throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
              ExceptionContext.E_EXPECTED_ACTIVE_TRANSACTION_STATE, new Object [] { transactionStatusToString(status) });                
            }
            
            transaction.registerSynchronization(sync);
        }
        catch (EngineRuntimeException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
        	// Any non-engine failure, such as one from the transaction manager lookup, becomes
        	// TRANSPORT_SCC_FAILED_REGISTER_SYNC.
        	throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_SCC_FAILED_REGISTER_SYNC , null);
        }
    }

    private static TransactionManager cachedTM = null;
    
    /**
     * With caching on, the first lookup is kept in a static field and shared by all instances;
     * otherwise each call looks it up again.
     */
    private TransactionManager _getTransactionManager()
    {
        if (cacheJNDILookups)
        {
            if (cachedTM == null)
            {
                cachedTM = J2EEUtil.getInstance().getTransactionManager(getContext());
            }
            return cachedTM;
        }
        else
        {
            return J2EEUtil.getInstance().getTransactionManager(getContext());
        }
    }
    
    /**
     * Local transactions register with their DBContext; all other types register with the JTA
     * transaction.
     */
    public void registerTransactionListener(Synchronization sync, DBContext dbctx)
    {
        if (dbctx.getTransactionType() == TransactionType.LOCAL )
        {
            dbctx.registerTransactionListener( sync );
        }
        else
        {
            registerTransactionListener( sync );
        }
    }    

    public boolean isInUserInitiatedTrans()
    {
      return clientCallContext.isInUserInitiatedTrans();
    }

    /**
     * The first answer is stored in the client call context under "iigt", and later calls return
     * it, so this method never refreshes it during the call.
     */
    public boolean isInDistributedTransaction()
    {
        Boolean iigt = (Boolean)clientCallContext.getParam("iigt");
        if (iigt != null)
        {
            return iigt.booleanValue();
        }
        Boolean val = J2EEUtil.getInstance().isInGlobalTrans(getContext());
        clientCallContext.putParam("iigt", val);
        return val.booleanValue();
    }


    /**
     * Computed once when the class loads.
     */
    private static String tsrPath = J2EEUtil.getInstance().getTransactionSynchronizationRegistryPath();
    /**
     * Per instance, so each context logs a registry lookup failure at most once and returns null
     * every time.
     */
    private boolean loggedTSRException = false;
    private static TransactionSynchronizationRegistry cachedTSR = null;
    private TransactionSynchronizationRegistry _getTransactionSynchronizationRegistry()
    {
    	try
    	{
            if (cacheJNDILookups)
            {
                if (cachedTSR == null)
                {
                    cachedTSR = (TransactionSynchronizationRegistry)jndiLookup(ServerCallContext.tsrPath);
                }
                return cachedTSR;
            }
            else
            {
                return (TransactionSynchronizationRegistry)jndiLookup(ServerCallContext.tsrPath);
            }
    	}
    	catch (Throwable t)
    	{
    		if (! loggedTSRException)
    		{
    		    logger.error("TransactionSychronizationRegistry lookup failure", t);
    		    loggedTSRException = true;
    		}
    		return null;
    	}
    }
    
    /**
     * Returns null outside a distributed transaction. Otherwise it tries the registry key, then
     * the user transaction's toString. With neither, a user-initiated transaction is an error; any
     * other case gets a key built from the identity hashes of this context and the thread, such as
     * "SCC1a2b@3c4d".
     */
    public Object getTransactionKey()
    {
        if (! isInDistributedTransaction())
        {
            return null;
        }
        
        Object txKey = null;
        TransactionSynchronizationRegistry tsr = _getTransactionSynchronizationRegistry();
        if (tsr != null)
        {
            txKey = tsr.getTransactionKey();
        }
        
        if (txKey == null)
        {     
            if (userTransaction != null)
            {
                txKey = userTransaction.toString();
            }
            else
            {
                if (isInUserInitiatedTrans())
                {
                    logger.error("Could not get transaction key with transaction active" );
                    throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE);
                }
                else
                {
                    txKey = "SCC" + Integer.toHexString(System.identityHashCode(this)) + "@" +
                        Integer.toHexString(System.identityHashCode(Thread.currentThread()));
                }
            }
        }
        
        return txKey;
    }

    /**
     * Builds the wrapper around the container UserTransaction on first use and returns the same
     * one afterwards.
     */
    public CEMPUserTransaction getUserTransaction()
    {
        //If we dont have one by now we gotta go and get one
        if (userTransaction == null)
        {
            userTransaction = new CEMPUserTransaction(_getUserTransaction(), this);
        }
        
        return userTransaction;
    }

    private static UserTransaction cachedUT = null;
    /**
     * Same caching rule as _getTransactionManager: static and shared when caching is on, looked up
     * on every call when it is off.
     */
    private UserTransaction _getUserTransaction()
    {
        if (cacheJNDILookups)
        {
            if (cachedUT == null)
            {
                cachedUT = J2EEUtil.getInstance().getUserTransaction(getContext());
            }
            return cachedUT;
        }

        return J2EEUtil.getInstance().getUserTransaction(getContext());
    }

    /**
     * Leaves clientCallContext and securityContext null; only the JNDI helper methods are called
     * on such an instance.
     */
    private ServerCallContext()
    {
        //Used only by preloadJNDI
    }

    /**
     * Fills the three static transaction caches ahead of time; failures are only logged, and
     * nothing happens when caching is off.
     */
    public static void preloadJNDI()
    {
    	//common code to do it all so the rest of the methods operate on pure memory
    	if (cacheJNDILookups)
    	{
            try
            {
            	ServerCallContext scc = new ServerCallContext();
            	scc._getUserTransaction();
            	scc._getTransactionManager();
                scc._getTransactionSynchronizationRegistry();
            }
            catch (Throwable t)
            {
            	logger.error("preloadJNDI exception", t);
            }
    	}
    }

    /**
     * Creates the user transaction wrapper if needed and returns its status name; errors are
     * unwrapped the same way as in isValidNonXADataSource.
     */
    public String getTransactionStatus() {
        try {
            UserTransaction ut = getUserTransaction();
            return transactionStatusToString(ut.getStatus());
        } catch (Throwable e) {
            if (e.getCause() instanceof EngineRuntimeException) {
                throw (EngineRuntimeException)e.getCause();
            }
		    else if (e instanceof EngineRuntimeException) {
			    throw (EngineRuntimeException)e;
		    }
		    else {
			    throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		    }
        }
    }
    
    /**
     * Returns null for any code that is not one of the javax.transaction.Status constants.
     */
    public static String transactionStatusToString(int status)
    {
        switch (status)
        {
          case Status.STATUS_ACTIVE:
            return "STATUS_ACTIVE";
          case Status.STATUS_COMMITTED:
            return "STATUS_COMMITTED";
          case Status.STATUS_COMMITTING:
            return "STATUS_COMMITTING";
          case Status.STATUS_MARKED_ROLLBACK:
            return "STATUS_MARKED_ROLLBACK";
          case Status.STATUS_NO_TRANSACTION:
            return "STATUS_NO_TRANSACTION";
          case Status.STATUS_PREPARED:
            return "STATUS_PREPARED";
          case Status.STATUS_PREPARING:
            return "STATUS_PREPARING";
          case Status.STATUS_ROLLEDBACK:
            return "STATUS_ROLLEDBACK";
          case Status.STATUS_ROLLING_BACK:
            return "STATUS_ROLLING_BACK";
          case Status.STATUS_UNKNOWN:
            return "STATUS_UNKNOWN";
          default:
            return null;
        }
    }

    /**
     * One SuspendedTransaction object is kept per context and reused for every suspend and resume.
     */
    public SuspendedTransaction suspendTransaction()
    {
        if (suspendedTx == null)
        {
            suspendedTx = new SuspendedTransaction(this);
        }
        suspendedTx.suspendTransaction();

        return suspendedTx;
    }

    public boolean resumeTransaction()
    {
        if (suspendedTx == null)
        {
            suspendedTx = new SuspendedTransaction(this);
        }
        return suspendedTx.resumeTransaction();
    }

    public boolean isBackgroundTask()
    {
        return isCallIntiatedFromBackgroundTask;
    }

    public void setIsBackgroundTask( boolean val )
    {
        isCallIntiatedFromBackgroundTask = val;
    }

    /**
     * True only when "wsi" is a Boolean set to true; a missing parameter or a missing client
     * context gives false.
     */
    public boolean isCalledFromWSI()
    {
        boolean callInitiatedFromWSI = false;
        if( clientCallContext != null )
        {
            Boolean isWSI = (Boolean)clientCallContext.getParam("wsi");
            if ((isWSI != null) && isWSI.booleanValue())
            {
                callInitiatedFromWSI = true;
            }
        }
        return callInitiatedFromWSI; 
    }

    /**
     * An explicit setting wins; without one, only background tasks may optimize.
     */
    public boolean getCanOptimizeContentOperations()
    {
        if (canOptimizeContentOperations != null)
            return canOptimizeContentOperations.booleanValue();

        if (isBackgroundTask())
            return true;

        return false;
    }
    
    /**
     * Marks both caches in the same order; objectCacheRelease releases them in that order too, so
     * calls should come in pairs.
     */
    public void objectCacheMark(boolean dropAllExisting)
    {
        executionValues.objectCacheMark( dropAllExisting );
        securityContext.objectCacheMark( dropAllExisting );
    }
    
    public void objectCacheRelease()
    {
        executionValues.objectCacheRelease();
        securityContext.objectCacheRelease();
    }

    public Boolean setCanOptimizeContentOperations(Boolean val)
    {
        Boolean previousVal = canOptimizeContentOperations;
        canOptimizeContentOperations = val;
        return previousVal;
    }
    
    /**
     * For the JBoss 6 EAP utility the name gets the "java:/" prefix before the lookup; the
     * DataSource may come from the JNDI cache, but each call asks it for a new connection.
     */
    private Connection _getConnection( String jndiName )
    throws SQLException, NamingException
    {
		if( J2EEUtil.getInstance() instanceof  J2EEUtilJB6EAP )
		{
			jndiName="java:/"+jndiName;
		}

        DataSource ds = (DataSource)jndiLookup(jndiName);
        return ds.getConnection();
    }

    /**
     * Wraps _getConnection as a privileged action so getConnectionWithRetry can run the lookup
     * under the system subject.
     */
    protected class GetConnection implements PrivilegedExceptionAction
    {
        private String jndiName;

        protected GetConnection(String jndiVal)
        {
            jndiName = jndiVal;
        }

        public Object run() throws SQLException, NamingException
        {
            return _getConnection( jndiName );
        }
    }

    public RecoverableDeleteContext getRecoverableDeleteContext()
    {
    	return deleteContext;
    }
    
    public void setRecoverableDeleteContext (RecoverableDeleteContext deleteContext)
    {
    	this.deleteContext = deleteContext;
    }

    /**
     * Getter for the Copy Retained Content Context flag.
     * 
     * @return Return the copyRetainedContentContext flag.
     */
    public boolean getCopyRetainedContentContext() {
        return copyRetainedContentContext;
    }

    /**
     * Setter for the Copy Retained Content Context flag.
     * 
     * @param copyContext Indicates the Copy Retained Content Context.
     */
    public void setCopyRetainedContentContext(boolean copyContext) {
        copyRetainedContentContext = copyContext;
    }

    /**
     * Determines if the current context is for Version Series Delete.
     * @return The state of the Version Series Delete flag.
     */
    public boolean isVersionSeriesDelete()
    {
    	return vsDelete;
    }
    
    /**
     * Sets the value of the Version Series Delete flag.
     * @param vsDelete The flag to set.
     */
    public void setVersionSeriesDelete(boolean vsDelete)
    {
    	this.vsDelete = vsDelete;
    }

    /**
     * Without a delete context nothing counts as marked; otherwise the context decides.
     */
    public boolean isMarkForDelete(EngineObjectImpl obj)
    {
    	if(null == deleteContext)
    	{
    		return false;
    	}

    	
    	return deleteContext.isMarkForDeletion(obj);
    }
    
    /**
     * Same rule as isMarkForDelete, for suspended marking.
     */
    public boolean isSuspendMarkForDelete(EngineObjectImpl obj)
    {
    	if(null == deleteContext)
    	{
    		return false;
    	}

    	
    	return deleteContext.isSuspendMarkForDeletion(obj);
    }

    /**
     * Static cache from JNDI name to looked-up object, shared by all instances and used only when
     * caching is on; nothing removes its entries.
     */
    private static ConcurrentHashMap<String, Object> jndiCache = new ConcurrentHashMap<String, Object>();
    
    /**
     * With caching on, each name is looked up once and the result reused. Two threads may both
     * look up a missing name, and the later put wins. Failures are unwrapped as elsewhere in this
     * class.
     */
    public Object jndiLookup(String jndiName)
    {
        try
        {
        	if (cacheJNDILookups)
        	{
        	    Object res = jndiCache.get(jndiName);
        		if (res == null)
        		{
        		    res = getContext().lookup(jndiName);
        		    jndiCache.put(jndiName, res);
        		}
        		return res;
        	}
        	else
        	{
        	    return getContext().lookup(jndiName);
        	}
        }
        catch (Throwable e)
		{
		    if (e.getCause() instanceof EngineRuntimeException) {
			    throw (EngineRuntimeException)e.getCause();
		    }
		    else if (e instanceof EngineRuntimeException) {
			    throw (EngineRuntimeException)e;
		    }
		    else {
			    throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		    }
		} 
    }
}
