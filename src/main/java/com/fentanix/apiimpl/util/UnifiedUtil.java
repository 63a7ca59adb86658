package com.fentanix.apiimpl.util;

/**
 * Access to the unified login of the engine the API runs in, through the {@link ApiToEngineBridge}.
 */
public class UnifiedUtil
{
    /**
     * The user name with which the engine's own process engine component calls it. It is made up
     * by the engine when it starts; without an engine it is empty, which matches no user.
     */
    public static final String PE_SERVER_USER;

    static
    {
        ApiToEngineBridge.EngineRunnable er = ApiToEngineBridge.getEngineRunnable();
        String name = (er != null) ? er.getPeServerUsername() : null;
        PE_SERVER_USER = (name != null) ? name : "";
    }

    private static ApiToEngineBridge.EngineRunnable engine()
    {
        ApiToEngineBridge.EngineRunnable er = ApiToEngineBridge.getEngineRunnable();
        if (er == null)
            throw new IllegalStateException("No engine is injected into the API");
        return er;
    }

    /** Returns a copy of the engine's session key. */
    public static byte[] getBits()
    {
        return engine().getBits();
    }

    /** Returns a new binary token for the user. */
    public static UniBinary newUniBinary(String username)
    {
        return engine().newUniBinary(username);
    }

    /** Returns the binary token of a base64 token, checked with the key. */
    public static UniBinary newUniBinary(char[] b64Token, byte[] key)
    {
        return engine().newUniBinary(b64Token, key);
    }

    /** Returns the binary token of a base64 token, checked with the key the key generator gives. */
    public static UniBinary newUniBinary(char[] b64Token, UniBinaryKeyGen keygen, long clockSkew)
    {
        return engine().newUniBinary(b64Token, keygen, clockSkew);
    }
}
