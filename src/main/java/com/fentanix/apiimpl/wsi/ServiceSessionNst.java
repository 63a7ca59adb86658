package com.fentanix.apiimpl.wsi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentElementInfoData;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;
import com.fentanix.apiimpl.transport.comm.CommBatchRequest;
import com.fentanix.apiimpl.transport.comm.CommBatchResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A session with the engine of another server, reached over HTTP(S) at its URL. Each call posts
 * one request and reads one response, both as serialized Java objects: the request is written
 * as the operation name, the request object and the call context, which carries the user and a
 * one-time password of the thread's credential token when there is one; the response is the
 * response object, or the exception the call ended with.
 */
public class ServiceSessionNst {

    private static final String CONTENT_TYPE = "application/x-java-serialized-object";

    /**
     * Classes a response holds: the engine's responses and exceptions with their Java values, and
     * any exception (of whatever library) that caused one of them.
     */
    private static final ObjectInputFilter RESPONSE_CLASSES =
        ObjectInputFilter.Config.createFilter("java.**;javax.**;com.fentanix.**;!*");
    private static final ObjectInputFilter RESPONSE_FILTER = info ->
        (info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass()))
            ? ObjectInputFilter.Status.ALLOWED : RESPONSE_CLASSES.checkInput(info);

    private final String url;
    private final WSIContext context;

    /**
     * @param url the URL of the other server's engine
     * @param context prepares each connection (SSL settings), or null
     */
    public ServiceSessionNst(String url, WSIContext context) {
        this.url = url;
        this.context = context;
    }

    /** Sends a batch of server communication requests. */
    public CommBatchResponse commRequest(ConnectionImpl connection, CommBatchRequest request,
            ClientCallContext clientCallContext) {
        return (CommBatchResponse) call("commRequest", request, clientCallContext);
    }

    /**
     * Asks for the content of an element.
     *
     * @return the stream of the content; its first chunk is in hand, the rest is asked for as
     *         it is read
     */
    public ClientInputStream getContentStream(ConnectionImpl connection, Integer itemIndex, ObjectReferenceBase object,
            Integer elementSequenceNumber, Long startOffset, Long contentSize, Integer maxBytes, String continueFrom,
            ContentElementInfoData contentElementInfoData) {
        ContentRequest cr = new ContentRequest(object, elementSequenceNumber, itemIndex, startOffset, maxBytes,
            continueFrom, null, contentElementInfoData);
        GetContentResponse response = (GetContentResponse) call("getContent",
            new GetContentRequest(new ContentRequest[] { cr }, false, false), null);
        ContentResponse r = response.getBatch()[0];
        if (r.getException() != null)
            throw r.getException();
        return r.getClientInputStream();
    }

    private Object call(String operation, Serializable request, ClientCallContext clientCallContext) {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            if (context != null)
                context.setupConnection(http);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", CONTENT_TYPE);
            OutputStream os = http.getOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(os);
            out.writeObject(operation);
            out.writeObject(request);
            ClientCallContext ccc = (clientCallContext != null) ? clientCallContext : new ClientCallContext();
            WSICredential cred = ClientOperation.getThreadCredential();
            if (cred != null) {
                ccc.putParam("impusr", cred.getToken().getUnifUsername());
                ccc.putParam("imptok", new String(cred.getToken().getOneTimePassword()));
            }
            out.writeObject(ccc);
            out.flush();
            out.close();
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new EngineRuntimeException(ExceptionCode.API_UNABLE_TO_USE_CONNECTION,
                    new Object[] { url + " (HTTP " + http.getResponseCode() + ")" });
            InputStream is = http.getInputStream();
            ObjectInputStream in = new ObjectInputStream(is);
            in.setObjectInputFilter(RESPONSE_FILTER);
            Object result = in.readObject();
            in.close();
            if (result instanceof EngineRuntimeException)
                throw (EngineRuntimeException) result;
            return result;
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.API_UNABLE_TO_USE_CONNECTION, new Object[] { url });
        } catch (ClassNotFoundException e) {
            throw new EngineRuntimeException(e, ExceptionCode.API_UNABLE_TO_USE_CONNECTION, new Object[] { url });
        } finally {
            if (http != null)
                http.disconnect();
        }
    }
}
