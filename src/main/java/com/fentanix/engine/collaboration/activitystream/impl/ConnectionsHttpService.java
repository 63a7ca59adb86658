/*
 * HttpService that sends JSON through a server-to-server HTTP client taken from a factory under a
 * fixed alias, rather than through its own connection. Each request renders into an in-memory
 * buffer, turns it into a UTF-8 string and sends it as the body of a POST or PUT to the URL stored
 * by initialize. On a non-200 status the response body is kept as the error message for
 * getResponseMessage.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.EventRenderService;
import com.fentanix.engine.collaboration.activitystream.HttpService;
import com.ibm.connections.httpClient.ServerToServerHttpClient;
import com.ibm.connections.httpClient.ServerToServerHttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class ConnectionsHttpService implements HttpService
{

    private String errorResponseMessage = null;
    private static final String alias = "connectionsAdmin";
    private ServerToServerHttpClient httpClient = null;
    private ByteArrayOutputStream httpOutputStream = null;
    private String url = null;
    
    private static String HttpContentTypeHeader = "application/json;UTF-8";
    
    @Override
    public void initialize(String endpointUrl, String userName, String password) throws IOException
    {
        httpClient = ServerToServerHttpClientFactory.INSTANCE.getHttpClient(alias);
        // A new buffer per initialize keeps one request's body free of the previous payload, so
        // initialize must run before every post or put.
        httpOutputStream = new ByteArrayOutputStream();
        url = endpointUrl;
        
    }


    @Override
    public int post(EventRenderService render, List<EventInfo> events,List<EventInfo> nullifyActionableEvents) throws IOException
    {

        if (LoggerService.isLoggingEnabled()){
            LoggerService.debugLog(events,render);
        }

        // The whole feed is rendered before anything is sent, so a renderer failure leaves no
        // request half sent.
        render.renderFeed(events, nullifyActionableEvents, httpOutputStream);
        String json = httpOutputStream.toString("UTF-8");
        
        PostMethod post = new PostMethod(url);
        post.addRequestHeader("Content-Type", HttpContentTypeHeader);
        StringRequestEntity requestEntity = new StringRequestEntity(
                json,
                "application/json",
                "UTF-8");
        post.setRequestEntity(requestEntity);

        int status;
        try
        {
            // HTTP_OK is 200; any other status, including other 2xx codes, stores the response
            // body read as UTF-8 text.
            status = httpClient.executeMethod(post);
            if (status != HttpURLConnection.HTTP_OK)
            {
                InputStream is = post.getResponseBodyAsStream();
                errorResponseMessage = StringUtil.toString(is, "UTF-8");
            }
        }
        finally
        {
            // Releasing in finally returns the connection to the client even when executeMethod
            // throws, and only after the error body has been read.
            post.releaseConnection();
        }

        return status;
    }

    @Override
    public int put(EventRenderService render, EventInfo event) throws IOException
    {
        // Writes into the buffer created by initialize, so a put without a fresh initialize would
        // send the earlier payload followed by this one.
        render.renderNullifyActionable(event, httpOutputStream);
        String json = httpOutputStream.toString("UTF-8");
        
        PutMethod put = new PutMethod(url);

        put.addRequestHeader("Content-Type", "application/json;");
        
        StringRequestEntity requestEntity = new StringRequestEntity(json,"application/json","UTF-8");
        put.setRequestEntity(requestEntity);
        int status;
        try
        {
            status = httpClient.executeMethod(put);
            if (status != HttpURLConnection.HTTP_OK)
            {
                InputStream is = put.getResponseBodyAsStream();
                errorResponseMessage = StringUtil.toString(is, "UTF-8");
            }
        }
        finally
        {
            put.releaseConnection();
        }
        return status;
       
    }

    @Override
    public String getResponseMessage()
    {

        return errorResponseMessage;

    }

    /**
     * Only the buffer is flushed and closed here; the client from the factory is left as is.
     */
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

}
