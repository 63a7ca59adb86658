package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.ConfigurationParameters;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.RequestBroker;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.util.SessionLocator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A connection to the engine, named by its URI (for example "/FileNet/Engine", or
 * "/FileNet/Local/Engine" for calls that run inside the server call already in progress). A
 * "tenantId" query parameter names the tenant the calls are for.
 * <p>
 * Calls go through the session {@link SessionLocator} finds for the connection, which must be
 * a {@link RequestBroker}. That session exists only on a thread that runs a server call, so the
 * calls of every connection run in that call's context, as nested calls.
 */
public class ConnectionImpl implements Connection, Serializable {

    private static final long serialVersionUID = 1L;

    /** URI of the connection the server's own calls use. */
    private static final String LOCAL_URI = "/FileNet/Local/Engine";

    private final String uri;
    private final ConfigurationParameters parameters;

    public ConnectionImpl(String uri) {
        this(uri, null);
    }

    public ConnectionImpl(String uri, ConfigurationParameters parameters) {
        this.uri = uri;
        this.parameters = parameters == null ? new ConfigurationParameters() : parameters;
    }

    public ConfigurationParameters getParameters() {
        return parameters;
    }

    /**
     * @return the tenant named by the URI's "tenantId" query parameter (decoded), or null
     */
    public String getTenant() {
        if (uri == null)
            return null;
        int q = uri.indexOf('?');
        if (q < 0)
            return null;
        String[] pairs = uri.substring(q + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith("tenantId=")) {
                try {
                    return URLDecoder.decode(pairs[i].substring("tenantId=".length()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** @return whether calls run in the server call context already in progress */
    public boolean isLocal() {
        return uri != null && uri.indexOf("/Local/") >= 0;
    }

    /** @return the request broker the connection's calls go through */
    RequestBroker getRequestBroker() {
        Object session;
        try {
            session = SessionLocator.getSession(this);
        } catch (IllegalStateException e) {
            throw new EngineRuntimeException(e, ExceptionCode.API_UNABLE_TO_USE_CONNECTION, new Object[] { uri });
        }
        if (!(session instanceof RequestBroker))
            throw new EngineRuntimeException(ExceptionCode.API_UNABLE_TO_USE_CONNECTION, new Object[] { uri });
        return (RequestBroker) session;
    }

    GetObjectResponse getObjects(GetObjectRequest request) {
        RequestBroker broker = getRequestBroker();
        return broker.getObjects(request);
    }

    ExecuteChangesResponse executeChanges(ExecuteChangesRequest request) {
        RequestBroker broker = getRequestBroker();
        return broker.executeChanges(request);
    }

    public SearchResponse executeSearch(SearchRequest request) {
        RequestBroker broker = getRequestBroker();
        return broker.executeSearch(request);
    }

    public GetContentResponse getContent(GetContentRequest request) {
        RequestBroker broker = getRequestBroker();
        return broker.getContent(request);
    }

    /**
     * @return the connection as this class; no connection stands for a local one, whose calls run
     *         in the server call in progress
     * @throws EngineRuntimeException if it is of another class
     */
    static ConnectionImpl asImpl(Connection connection) {
        if (connection == null)
            return new ConnectionImpl(LOCAL_URI);
        if (connection instanceof ConnectionImpl)
            return (ConnectionImpl) connection;
        throw new EngineRuntimeException(ExceptionCode.API_UNABLE_TO_USE_CONNECTION,
            new Object[] { connection == null ? null : connection.getClass().getName() });
    }

    public boolean equals(Object o) {
        return o instanceof ConnectionImpl && String.valueOf(uri).equals(String.valueOf(((ConnectionImpl) o).uri));
    }

    public int hashCode() {
        return String.valueOf(uri).hashCode();
    }

    public String toString() {
        return "ConnectionImpl[" + uri + "]";
    }

    public void setParameter(ConfigurationParameter parameter, String value) {
        parameters.setParameter(parameter, value);
    }
}
