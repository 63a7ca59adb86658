/*
 * HttpService built on java.net HttpURLConnection, with a Basic Authorization header made from the
 * configured user name and password. initialize checks the credentials and opens a connection
 * without connecting it. post and put then configure it, connect, and let the renderer write the
 * JSON body straight into the connection's output stream before reading the status. A non-200
 * status keeps the server's reason phrase for getResponseMessage, and close flushes and closes the
 * body stream.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.EventRenderService;
import com.fentanix.engine.collaboration.activitystream.HttpService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DefaultHttpService implements HttpService
{

    private HttpURLConnection httpConnection = null;
    private OutputStream httpOutputStream = null;
    private String errorResponseMessage = null;

    private static String HttpContentTypeHeader = "application/json;UTF-8";
    
    @Override
    public void initialize(String endpointUrl, String userName, String password) throws IOException
    {
        // Runs before any connection is opened, so null or empty credentials fail here with a
        // config error before any network work.
        validateBasicAuth(userName, password);
        URL url = new URL(endpointUrl);

        URLConnection connection = url.openConnection();
        // The header value is "Basic " plus the B64.encodeToString result of the UTF-8 bytes of
        // "user:password".
        String authStr = userName + ":" + password;
        String authStrEnc = B64.encodeToString(authStr.getBytes("UTF-8"));
        connection.setRequestProperty("Authorization", "Basic " + authStrEnc);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        httpConnection = (HttpURLConnection) connection;

    }

    @Override
    public int post(EventRenderService render, List<EventInfo> events,List<EventInfo> nullifyActionableEvents) throws IOException
    {
        int status = HttpURLConnection.HTTP_OK;
       
        connect("POST");
    
        // render our event to output stream of http connection
        render.renderFeed(events, nullifyActionableEvents, httpOutputStream);

        // getResponseCode sends the request if needed and blocks until the status arrives;
        // failures there reach the caller as IOException.
        status = httpConnection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
        {
            // keep the response message for error reporting
            errorResponseMessage = httpConnection.getResponseMessage();
        }
        return status;
    }

    @Override
    public int put(EventRenderService render, EventInfo event) throws IOException
    {
        int status = HttpURLConnection.HTTP_OK;
        connect("PUT");
        // render our event to output stream of http connection
        render.renderNullifyActionable(event, httpOutputStream);

        status = httpConnection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
        {
            // keep the response message for error reporting
            errorResponseMessage = httpConnection.getResponseMessage();
        }
        return status;
    }

    // only set on a non-200 response, so null may be returned
    @Override
    public String getResponseMessage()
    {
        return errorResponseMessage;
    }

    @Override
    public void close() throws IOException
    {
        // flush and close streams
        if (httpOutputStream != null)
        {
            httpOutputStream.flush();
            httpOutputStream.close();
        }
         
    }

    /**
     * The method, every request property and the streaming mode must be set before connect, since
     * HttpURLConnection rejects these changes once connected; the output stream is taken
     * afterwards for the renderer.
     */
    private void connect(String operation) throws IOException
    {

        httpConnection.setRequestProperty("X-Update-Nonce", "debug");
      
        httpConnection.setChunkedStreamingMode(1000);
        // A connect timeout of 10000 ms means opening the connection gives up after 10 seconds; no
        // read timeout is set.
        httpConnection.setConnectTimeout(10000);
        httpConnection.setRequestMethod(operation);
        httpConnection.setChunkedStreamingMode(1024);
        httpConnection.setAllowUserInteraction(false);
        httpConnection.setRequestProperty("Content-Type", HttpContentTypeHeader);
        httpConnection.setUseCaches(false);
        httpConnection.connect();

        // get our output stream for writing out payload
        httpOutputStream = httpConnection.getOutputStream();
    }

    /**
     * Collects the names of missing credentials and throws once with all of them; for example, a
     * null password and an empty user name give "ClbConfig1, ClbConfig2".
     */
    private void validateBasicAuth(String userName, String password)
    {
        StringBuffer props = new StringBuffer();
        testValid(password, "ClbConfig1", props);
        testValid(userName, "ClbConfig2", props);
        if (props.length() > 0)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_CONFIG_DATA, new Object[] { props.toString() });
        }

    }

    private static void testValid(String propValue, String propName, StringBuffer props)
    {
        // Null and the empty string both count as missing; a comma separator is added only when a
        // name is already present.
        if (propValue == null || propValue.length() == 0)
        {
            if (props.length() > 0)
            {
                props.append(", ");
            }
            props.append(propName);
        }

    }

}
