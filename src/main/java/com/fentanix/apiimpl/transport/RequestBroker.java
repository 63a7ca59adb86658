package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.transport.comm.CommBatchRequest;
import com.fentanix.apiimpl.transport.comm.CommBatchResponse;

/**
 * The calls a client makes to the engine. Each call comes in two forms: one taking the client's
 * <code>ClientCallContext</code>, which sets up the server call context for the call, and one
 * without it, which runs inside a call context that is already set up on the thread.
 */
public interface RequestBroker
{
    /**
     * Retrieves (or validates) the content elements named in the request.
     */
    GetContentResponse getContent(ClientCallContext clientCallContext, GetContentRequest req);

    /**
     * Retrieves (or validates) the content elements named in the request, within the current
     * call context.
     */
    GetContentResponse getContent(GetContentRequest request);

    /**
     * Uploads content, one response per request.
     */
    PutContentResponse[] putContent(ClientCallContext clientCallContext, PutContentRequest[] req);

    /**
     * Uploads content within the current call context, one response per request.
     */
    PutContentResponse[] putContent(PutContentRequest[] request);

    /**
     * Returns the URI of a server at another site the request should be forwarded to, or
     * <code>null</code> when it is to run here.
     */
    String getRequestForwardingURI(ClientCallContext ccc, Request message);

    /**
     * Moves the content of the objects named in the requests.
     */
    void moveContent(ClientCallContext clientCallContext, ChangeRequest[] moveRequests);

    /**
     * Moves the content of the objects named in the requests, within the current call context.
     */
    void moveContent(ChangeRequest[] moveRequests);

    /**
     * Retrieves the objects named in the request.
     */
    GetObjectResponse getObjects(ClientCallContext clientCallContext, GetObjectRequest request);

    /**
     * Retrieves the objects named in the request, within the current call context.
     */
    GetObjectResponse getObjects(GetObjectRequest request);

    /**
     * Runs a repository or principal search.
     */
    SearchResponse executeSearch(ClientCallContext clientCallContext, SearchRequest searchRequest);

    /**
     * Runs a repository or principal search within the current call context.
     */
    SearchResponse executeSearch(SearchRequest searchRequest);

    /**
     * Returns the class descriptions a metadata search asks for.
     */
    MetadataSearchResponse getSearchMetadata(ClientCallContext clientCallContext, MetadataSearchRequest searchRequest);

    /**
     * Returns the class descriptions a metadata search asks for, within the current call context.
     */
    MetadataSearchResponse getSearchMetadata(MetadataSearchRequest searchRequest);

    /**
     * Executes a batch of changes.
     */
    ExecuteChangesResponse executeChanges(ClientCallContext clientCallContext, ExecuteChangesRequest request);

    /**
     * Executes a batch of changes within the current call context.
     */
    ExecuteChangesResponse executeChanges(ExecuteChangesRequest request);

    /**
     * Returns the normalized distinguished name of the calling user.
     */
    String getUserName(ClientCallContext clientCallContext);

    /**
     * Handles a batch of server communication requests sent by another server.
     */
    CommBatchResponse commRequest(ClientCallContext clientCallContext, CommBatchRequest req);
}
