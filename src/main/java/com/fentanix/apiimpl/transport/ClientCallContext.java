package com.fentanix.apiimpl.transport;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The context a client sends along with every call: its protocol version and a set of named
 * parameters (for example the protocol version "cliver", the locale "loc", the tenant "tenid",
 * the forwarding source "fsrc", or the cached transaction states "iigt" and "iiuit").
 */
public class ClientCallContext implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Version of the client communications protocol spoken by this client. */
    private int clientVersion = 511;

    /** The named parameters of this call. */
    private HashMap<String, Serializable> params = new HashMap<String, Serializable>();

    public ClientCallContext()
    {
    }

    /**
     * Returns the client version as specified by the client communications protocol: the
     * "cliver" parameter when it is set, else the version of this client.
     *
     * @return Client version
     */
    public int getClientVersion()
    {
        Serializable cliver = params.get("cliver");
        return (cliver instanceof Integer) ? ((Integer)cliver).intValue() : clientVersion;
    }

    /**
     * Returns the value of the named parameter, or <code>null</code> when it is not set.
     */
    public Serializable getParam(String name)
    {
        return params.get(name);
    }

    /**
     * Sets the named parameter. A <code>null</code> value removes the parameter.
     */
    public void putParam(String name, Serializable value)
    {
        if (value == null)
        {
            params.remove(name);
        }
        else
        {
            params.put(name, value);
        }
    }

    /**
     * True when the call runs in a transaction the user started, as recorded in the "iiuit"
     * parameter. An unset parameter means no such transaction.
     */
    public boolean isInUserInitiatedTrans()
    {
        Boolean iiuit = (Boolean)params.get("iiuit");
        return (iiuit != null) && iiuit.booleanValue();
    }
}
