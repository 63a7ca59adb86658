package com.fentanix.engine.util;

import com.fentanix.api.core.Factory;
import com.fentanix.api.security.Group;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.smm.PCHContext;
import com.fentanix.apiimpl.util.ApiToEngineBridge;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UniBinary;
import com.fentanix.apiimpl.util.UniBinaryKeyGen;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.security.UserAccessToken;
import com.fentanix.engine.unified.UnifiedApiImpl;

import java.net.URI;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

/**
 * The class which injects an implementation of APIToEngineBridge.EngineRunnable into
 * the API.  Once injected, the API-to-Engine Bridge can be used to call back into Engine methods.
 */
public class EngineToApiInjecter implements ApiToEngineBridge.EngineRunnable
    {
    protected static final Logger logger = Logger.getLogger(
        EngineToApiInjecter.class, SubSystem.Engine);

    /**
     * Keyed by tenant Id, with a null tenant stored and looked up as Id.ZERO_ID so both sides use
     * the same entry. The map is static and read and written without locking, so it must stay a
     * concurrent map.
     */
    private static ConcurrentHashMap<Id,Boolean> domainAvailability = new ConcurrentHashMap<Id,Boolean>();
    /**
     * One shared instance serves every unified-API method below and setServiceCreds, so
     * credentials set there are seen by all callers.
     */
    private static final UnifiedApiImpl uapi = new UnifiedApiImpl();
    /**
     * Base connection path; getCeConnectionUrl appends a tenantId query for every tenant except
     * the zero id.
     */
    private static final String CE_CONNECTION_URL = "/FileNet/Engine";

    /**
     * Prevent direct instantiation; various static methods below available.
     */
    private EngineToApiInjecter()
        {
        }

    /**
     * Initialize the Engine to API injection facility.
     */
    public static void init()
        {
        // The constructor is private, so this is the only place an instance is made. Calling init
        // again injects a new instance in place of the previous one.
        EngineToApiInjecter engineRunnable = new EngineToApiInjecter();
        logger.info( "Injecting EngineRunnable into API: " + engineRunnable);
        ApiToEngineBridge.setEngineRunnable(engineRunnable);
        }

    /**
     * Returns the previous setting so the caller can restore it afterwards.
     */
    public boolean setSecurityCheckingDisabled(boolean setting)
        {
        //  enabling/disabling security in the server is dependent on the current call context
        //  and not on the tenant-specific objects so we do not need to change the tenant.
        ServerCallContext callContext =  CallState.getCallContext(); //call as server context.
        if (callContext == null)
            {
            if ( logger.isDetailTraceEnabled() )
                logger.traceDetail("EngineRunnable.setSecurityCheckingDisabled(" + setting
                    + "), ignored, returning false");
            // With no call context nothing is changed. A later restore with the returned false is
            // ignored in the same way.
            return false;
            }
        boolean previous = callContext.setSecurityCheckingDisabled(setting);
        if ( logger.isDetailTraceEnabled() )
            logger.traceDetail("EngineRunnable.setSecurityCheckingDisabled(" + setting + "), was " + previous);
        return previous;
        }

    /**
     * Determine whether the domain is available.
     */
    @Override
    public boolean isDomainAvailable(Id tenantId)
        {

        // Normalised to the key setDomainAvailable uses for a domain with a null id.
        if ( tenantId == null ) {
               tenantId = Id.ZERO_ID; //most well known id.
            }

        Boolean isAvailable = domainAvailability.get(tenantId);
        if ( logger.isDetailTraceEnabled() )
            logger.traceDetail(
                "EngineRunnable.isDomainAvailable() for domain ID " + tenantId
                + ", was " + isAvailable);

        // A tenant never reported through setDomainAvailable counts as unavailable.
        return (isAvailable != null ? isAvailable.booleanValue() : false);
        }

    /**
     * Determine whether the GCD database is available.
     */
    @Override
    public boolean isGCDDatabaseAvailable(Id tenantId)
        {
        if ( tenantId == null ) {
            tenantId = Id.ZERO_ID; //most well known id.
        }

        //
        //  Establish a domain context of the tenant we are working on so we get the proper information
        //  from that database or file store.
        //
        DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
        try
            {
            // Fallback mode is read from the current domain context, so this must run after the
            // switch above. The finally block restores the caller's context even if the check
            // throws.
            boolean isAvailable = !GCD.inFileFallbackMode();
            if ( logger.isDetailTraceEnabled() )
                logger.traceDetail(
                    "EngineRunnable.isGCDDatabaseAvailable() for domain ID " + tenantId
                    + ", was " + isAvailable);
            return isAvailable;
            }
        finally
            {
            //  restore the context to what it was incoming.
            DomainContext.setCurrent(oldCtx);
            }
        }

    /**
     * Perform master decryption.
     * @param data The byte array to decrypt.  Must have been master-encrypted.
     * @return The decrypted copy of the byte array.
     */
    @Override
    public byte[] mDec(byte[] data, Id tenantId)
        {

        // Master encryption works against the current domain context, so the tenant is switched in
        // first and the caller's context is restored afterwards.
        DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
        try
            {
            return Encryption.masterDecrypt(data);
            }
        finally
            {
            //  restore the context to what it was incoming.
            DomainContext.setCurrent(oldCtx);
            }
        }

    /**
     * Perform master encryption.
     * @param data The byte array to encrypt
     * @param tenantId The tenant Id
     * @return The encrypted copy of the byte array
     */
    @Override
    public byte[] mEnc(byte[] data, Id tenantId)
        {

        // Same pattern as mDec: switch to the tenant, encrypt, and always restore the caller's
        // context.
        DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
        try
            {
            return Encryption.masterEncrypt(data);
            }
        finally
            {
            //  restore the context to what it was incoming.
            DomainContext.setCurrent(oldCtx);
            }
        }

    /**
     * Reads an integer attribute from the tenant's GCD configuration object. gcdClass may be an Id
     * string or a class name (see findGCDObject), and defaultValue is passed to the lookup as the
     * fallback.
     */
    @Override
    public int getGCDValue(String gcdClass, String name, int defaultValue, Id tenantId)
        {

        DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
        try
            {

            GCDObject gcdObject = findGCDObject(gcdClass);
            GCDAttributeId gaId = GCDAttributeId.lookupByName(name);
            int gcdValue = gcdObject.getValue(gaId, Integer.valueOf(defaultValue));

            return gcdValue;
            }
        finally
            {
            //  restore the context to what it was incoming.
            DomainContext.setCurrent(oldCtx);
            }
        }

    /**
     * String variant of the lookup above, run under the tenant's domain context.
     */
    @Override
    public String getGCDValue(String gcdClass, String name, String defaultValue, Id tenantId)
        {

        DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
        try
            {

            GCDObject gcdObject = findGCDObject(gcdClass);
            GCDAttributeId gaId = GCDAttributeId.lookupByName(name);
            String gcdValue = gcdObject.getValue(gaId, defaultValue);

            return gcdValue;
            }
        finally
            {
            //  restore the context to what it was incoming.
            DomainContext.setCurrent(oldCtx);
            }
        }

    /**
     * Binary variant. Unlike the other two, no default value is supplied.
     */
    @Override
    public byte[] getGCDValue(String gcdClass, String name, Id tenantId)
        {

        DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
        try
            {

            GCDObject gcdObject = findGCDObject(gcdClass);
            GCDAttributeId gaId = GCDAttributeId.lookupByName(name);
            byte[] gcdValue = gcdObject.getBinaryValue(gaId, 0);
            return gcdValue;
            }
        finally
            {
            //  restore the context to what it was incoming.
            DomainContext.setCurrent(oldCtx);
            }
        }

    /**
     * Given a user name, returns a list of the member group short names that that
     * user would have in its token.
     */
    @Override
    public HashSet<String> getSecurityTokenShortNames(String userName, Id tenantId)
        {
        //  change to the proper tenant context.
        DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
        try
            {
            //  use a privileged action and impersonation to get the token and the shortnames.
            String principalName = userName;
            // Runs as userName so the token, and its group short names, belong to that user. The
            // result is null if there is no call context, security context or token. The cast
            // requires getShortNames to return a HashSet or null.
            return (HashSet<String>)CallState.doAs(
                userName, new PrivilegedExceptionAction<Object>()
                {
                public Object run()
                    {
                    UserAccessToken tok = null;
                    ServerCallContext scc = CallState.getCallContext();
                    SecurityContext sc = scc != null ? scc.getSecurityContext() : null;
                    tok = sc != null ? sc.getToken() : null;
                    return tok != null ? tok.getShortNames() : null;
                    }
                });
            }
        finally
            {
            //  restore the context to what it was incomming.
            DomainContext.setCurrent(oldCtx);
            }
        }

    /**
     * A string that parses as an Id is looked up by id. Any other string is looked up as a class
     * name.
     */
    private static final GCDObject findGCDObject(String gcdClass)
        {

        Id gcdClassId = Id.asIdOrNull(gcdClass);

        GCDObjectType got;
        if (gcdClassId != null)
            got = GCDObjectType.lookupById(gcdClassId);
        else
            got = GCDObjectType.lookupByClassName(gcdClass);

        GCDObject gcdObject = ServerConfigHelper.getConfigObject(got);
        return gcdObject;
        }

    /**
     * This method is used to communicate to the API whether the domain is now
     * available.
     */
    public static void setDomainAvailable(boolean isAvailable)
        {

        // Record the availability for the current tenant's domain.
        DomainContext ctx = DomainContext.getCurrent();
        // A domain without an id is recorded under Id.ZERO_ID, the same key isDomainAvailable uses
        // for a null tenant.
        Id ctxId = ctx.getId();
        if ( ctxId == null )
            {
            ctxId = Id.ZERO_ID;
            }

        // The last report wins. Entries are never removed, so a tenant stays recorded with its
        // last state.
        domainAvailability.put(ctxId, Boolean.valueOf(isAvailable));
        }

    @Override
    public boolean pushAppContext()
        {
        return J2EEServerUtil.getInstance().pushAppContext();
        }

    @Override
    public void popAppContext()
        {
        J2EEServerUtil.getInstance().popAppContext();
        }

    /**
     * Begin using the specified username's PE server authorization.
     * <p>
     * @param username Which username to impersonate.
     */
    @Override
    public void beginImp(String username)
        {
        uapi.beginImp(username);
        }

    /**
     * Stop using the current PE server authorization.
     */
    @Override
    public void endImp()
        {
        uapi.endImp();
        }

    /**
     * Get the PE server's username.
     */
    @Override
    public String getPeServerUsername()
        {
        return uapi.getPeServerUsername();
        }

    /**
     * Renew an impersonation token.
     * <p>
     * @param oldToken The UniToken to be renewed.
     * @return A new UniToken.
     */
    @Override
    public UniToken renewImp(UniToken oldToken)
        {
        return uapi.renewImp(oldToken);
        }

    /**
     * Get the PE server user's JAAS subject.
     */
    @Override
    public Subject getPeServiceSubject()
        {
        return uapi.getPeServiceSubject();
        }

    @Override
    public String getCeConnectionUrl(Id tenantId)
        {
        // Null and the zero id both get the bare path. Any other tenant gets a tenantId query.
        if ( tenantId != null && !tenantId.equals(Id.ZERO_ID) )
            {
            // replaceFirst changes only the first of each brace. For example, an id printed as
            // "{X}" gives "/FileNet/Engine?tenantId=%7BX%7D".
            return CE_CONNECTION_URL + "?tenantId="
                + tenantId.toString()
                    //  must escape the URL so the tenant brackets do not upset the URL.
                    .replaceFirst("\\{", "%7B")
                    .replaceFirst("\\}", "%7D");
            }
        return CE_CONNECTION_URL;
        }

    /**
     * Get the key bytes.
     */
    @Override
    public byte[] getBits()
        {
        return uapi.getBits();
        }

    /**
     * Identify usernames used by the unified API.
     */
    @Override
    public boolean isUnifUsername(String username)
        {
        return uapi.isUnifUsername(username);
        }

    /**
     * Make a new UniToken instance for the specified username.
     */
    @Override
    public UniToken newUniToken(String username)
        {
        return uapi.newUniToken(username);
        }

    /**
     * Make a new UniToken instance for the specified base64
     * encoded raw token bytes.
     */
    @Override
    public UniToken newUniToken(char[] rawToken)
        {
        return uapi.newUniToken(rawToken);
        }

    /**
     * Make a new UniBinary from a username.
     */
    @Override
    public UniBinary newUniBinary(String username)
        {
        return uapi.newUniBinary(username);
        }

    /**
     * Make a new UniBinary from a binary token.
     */
    @Override
    public UniBinary newUniBinary(char[] b64Token, byte[] key)
        {
        return uapi.newUniBinary(b64Token, key);
        }

    /**
     * Make a new UniBinary from a binary token and keygen.
     */
    @Override
    public UniBinary newUniBinary(char[] b64Token, UniBinaryKeyGen keygen, long clockSkew)
        {
        return uapi.newUniBinary(b64Token, keygen, clockSkew);
        }

    @Override
    public List<Id> getTenantIds()
        {
        // The returned ids are in the same order as DomainContext.getTenants.
        List<DomainContext> tenants = DomainContext.getTenants();
        int ntenants = tenants.size();
        ArrayList<Id> ids = new ArrayList<Id>(ntenants);
        for (int i = 0; i < ntenants; i++)
            {
            DomainContext dc = tenants.get(i);
            ids.add(dc.getId());
            }
        return ids;
        }

    @Override
    public Id getTenantId(URI connectionUri)
        {
        if (connectionUri != null)
            {
            // The whole URI text is handed to the string overload, which pulls out a tenantId
            // query if there is one.
            return getTenantId(connectionUri.toString());
            }
        return null;
        }

    @Override
    public Id getTenantId(String tenantName)
        {
        if (tenantName == null)
            {
            return null;
            }
        
        // The tenantId can be passed in on the URL
        if ( tenantName.indexOf("tenantId=") != -1)
            {
            // A string containing "tenantId=" is parsed as a connection URL and its tenant is
            // used. Any other string is treated directly as the tenant name.
            ConnectionImpl conn = new ConnectionImpl(tenantName);
            tenantName = conn.getTenant();
            }

        DomainContext dc = DomainContext.getTenant(tenantName);
        if (dc != null)
            {
            return dc.getId();
            }

        // Null when no tenant matches the name.
        return null;
        }

    @Override
    public String getCurrentTenantName()
        {
        DomainContext dc = DomainContext.getCurrent();
        if (null != dc)
            {
            return dc.getSymbolicName();
            }
        return null;
        }

    @Override
    public PCHContext getPCHContext(String tenantName)
        {

        if (tenantName == null)
            {
            // Unlike getTenantId, a null name here means the master domain rather than a null
            // result.
            return DomainContext.getMaster().getPCHContext();
            }
        
        // The tenantId can be passed in on the URL
        if ( tenantName.indexOf("tenantId=") != -1)
            {
            ConnectionImpl conn = new ConnectionImpl(tenantName);
            tenantName = conn.getTenant();
            }

        DomainContext dc = DomainContext.getTenant(tenantName);
        if (dc != null)
            {
            return dc.getPCHContext();
            }

        // Null when the name matches no tenant.
        return null;
        }

    private static class P8CEPrincipal implements Principal
        {
        private String name;

        P8CEPrincipal(String name)
            {
            this.name=name;
            }

        public String getName()
            {
            return this.name;
            }
        }

    /**
     * Set the service user's credentials.
     * <p>
     * @param username The service user's username.
     * @param password The service user's password.
     */
    public static void setServiceCreds(String username, String password)
        {
        uapi.setServiceCreds(username, password);
        }

    @Override
    public String getMasterAdminGroupName(Id tenantId)
        {
        // Null and the zero id return null without any lookup or context switch.
        if (tenantId != null && !tenantId.equals(Id.ZERO_ID))
            {
            DomainContext oldCtx = DomainContext.setCurrent(DomainContext.getDomainContext(tenantId));
            try
                {
                // Read after the switch, so these values belong to the requested tenant.
                String tenantName = DomainContext.getCurrent().getSymbolicName();
                String magSN = null;
                String magSID = DomainContext.getCurrent().getMasterAdminGroupSID();
                if (magSID != null)
                    {
                    // The connection carries the tenant's URL so the group fetch runs against that
                    // tenant.
                    ConnectionImpl conn = new ConnectionImpl(getCeConnectionUrl(tenantId));
                    if ( logger.isDetailTraceEnabled() )
                        logger.traceDetail("EngineRunnable.getMasterAdminGroup() fetching master admin group for tenant '" + tenantName + "' using SID '" + magSID + "'.");
                    Group mag = Factory.Group.fetchInstance(conn, magSID, null);
                    if (mag != null)
                        {
                        magSN = mag.get_ShortName();
                        if ( logger.isDetailTraceEnabled() )
                            logger.traceDetail("EngineRunnable.getMasterAdminGroup() for tenant '" + tenantName + "' returning shortName '" + magSN + "'.");
                        }
                    }
                // Null is returned when no SID is configured or no group comes back.
                if (magSN == null && logger.isDetailTraceEnabled())
                    logger.traceDetail("EngineRunnable.getMasterAdminGroupName() for tenant '" + tenantName + "' returning null since MasterAdminGroupSID is not set or group cannot be fetched.");
                return magSN;
                }
            finally
                {
                // Restores the caller's domain context on every path, including a failed fetch.
                DomainContext.setCurrent(oldCtx);
                }
            }
        return null;
        }

    @Override
    public Subject getCurrentSubject()
        {
        // Null when there is no call context or no security context.
        ServerCallContext scc = CallState.getCallContext();
        if (scc != null)
            {
            SecurityContext sc = scc.getSecurityContext();
            if (sc != null)
                {
                return sc.getCurrentSubject();
                }
            }
        return null;
        }

    @Override
    public Principal getCurrentPrincipal()
        {
        // Null when there is no call context or no security context.
        ServerCallContext scc = CallState.getCallContext();
        if (scc != null)
            {
            SecurityContext sc = scc.getSecurityContext();
            if (sc != null)
                {
                return sc.getPrincipal();
                }
            }
        return null;
        }
                           
    }
