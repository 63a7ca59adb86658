package com.fentanix.apiimpl.util;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCHContext;

import java.net.URI;
import java.security.Principal;
import java.util.HashSet;
import java.util.List;

import javax.security.auth.Subject;

/**
 * Lets the API layer call into the engine it runs in. The engine injects its implementation of
 * {@link EngineRunnable} at start; without an engine (a remote client) there is none.
 */
public class ApiToEngineBridge
{
    /** The engine services the API layer uses. */
    public interface EngineRunnable
    {
        boolean isDomainAvailable(Id tenantId);

        boolean isGCDDatabaseAvailable(Id tenantId);

        byte[] mDec(byte[] data, Id tenantId);

        byte[] mEnc(byte[] data, Id tenantId);

        int getGCDValue(String gcdClass, String name, int defaultValue, Id tenantId);

        String getGCDValue(String gcdClass, String name, String defaultValue, Id tenantId);

        byte[] getGCDValue(String gcdClass, String name, Id tenantId);

        HashSet<String> getSecurityTokenShortNames(String userName, Id tenantId);

        boolean pushAppContext();

        void popAppContext();

        void beginImp(String username);

        void endImp();

        String getPeServerUsername();

        UniToken renewImp(UniToken oldToken);

        Subject getPeServiceSubject();

        String getCeConnectionUrl(Id tenantId);

        byte[] getBits();

        boolean isUnifUsername(String username);

        UniToken newUniToken(String username);

        UniToken newUniToken(char[] rawToken);

        UniBinary newUniBinary(String username);

        UniBinary newUniBinary(char[] b64Token, byte[] key);

        UniBinary newUniBinary(char[] b64Token, UniBinaryKeyGen keygen, long clockSkew);

        List<Id> getTenantIds();

        Id getTenantId(URI connectionUri);

        Id getTenantId(String tenantName);

        String getCurrentTenantName();

        PCHContext getPCHContext(String tenantName);

        String getMasterAdminGroupName(Id tenantId);

        Subject getCurrentSubject();

        Principal getCurrentPrincipal();
    }

    private static volatile EngineRunnable engineRunnable = null;

    /** Injects the engine's implementation; a later call replaces the earlier one. */
    public static void setEngineRunnable(EngineRunnable runnable)
    {
        engineRunnable = runnable;
    }

    /** Returns the engine's implementation, or null when the API runs without an engine. */
    public static EngineRunnable getEngineRunnable()
    {
        return engineRunnable;
    }
}
