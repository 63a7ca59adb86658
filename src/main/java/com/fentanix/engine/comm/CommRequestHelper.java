package com.fentanix.engine.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.comm.CommBatchRequest;
import com.fentanix.apiimpl.transport.comm.CommBatchResponse;
import com.fentanix.apiimpl.transport.comm.CommRequest;
import com.fentanix.apiimpl.transport.comm.CommResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpRequest;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.apiimpl.wsi.ServiceSessionNst;
import com.fentanix.engine.content.fcprovider.handlers.RestSSLContext;
import com.fentanix.engine.content.replication.IdToNameCache;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helper class to construct communication requests and submit them
 * as a batch to a site.
 */
public class CommRequestHelper
{
	private static final Logger logger = Logger.getLogger(CommRequestHelper.class, SubSystem.ServerCommunication);
    private static final int MIN_CLOCK_SKEW = (int) CommSecurity.getCommAuthTokenTTL() / 2;

	protected static Random rand = new Random(System.currentTimeMillis());
	
	// The list of requests to send to the site
	private List<CommRequest> requests = new ArrayList<CommRequest>();
	
	// The batch response received from the site
	private CommBatchResponse response = null;
	
	private int numRequests = 0;
	
	// The site id
	private Id siteId;
	
	// The object store id
	private Id objectStoreId;
	
	// The destination site URL
	private String siteURL;
	
	// Whether the request carries content
	private boolean requestCarriesContent = false;
	
	// Whether certificate validation is enabled
	private boolean certValidationEnabled = false;
	
	// Whether the CommBatchRequest has been submitted or not
	private boolean submitted = false;
	
	/**
	 * Creates a new CommRequestHelper with the given arguments.
	 * @param siteUrl the site URL to send the request to.
	 * @param siteId the site id to send the request to.
	 * @param objectStoreId the object store id for the request.
	 */
	public CommRequestHelper(String siteUrl, Id siteId, Id objectStoreId)
	{
		if(siteUrl == null)
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {"siteUrl", siteUrl});
		}
		if(siteId == null)
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {"siteId", siteId});
		}
		this.siteURL = siteUrl;
		this.siteId = siteId;
		this.objectStoreId = objectStoreId;
		// Check if certificate validation is enabled
		this.certValidationEnabled = GCDHelper.getServerCommunicationValidateCertForSite(siteId, siteUrl);
	}
	
	/**
	 * Copy constructor.
	 * @param copy the comm request to copy site URL and id, and object store id from.
	 */
	public CommRequestHelper(CommRequestHelper copy)
	{
		this.siteURL = copy.siteURL;
		this.siteId = copy.siteId;
		this.objectStoreId = copy.objectStoreId;
		this.certValidationEnabled = copy.certValidationEnabled;
	}
	
	/**
	 * Gets the site url where the comm request is being sent to.
	 * @return the site url where the comm request is being sent to.
	 */
	public String getSiteURL()
	{
		return this.siteURL;
	}
	
	/**
	 * Sets the site url where the comm request is being sent to.
	 * @param url the site url where the comm request is being sent to.
	 */
	public void setSiteURL(String url)
	{
		this.siteURL = url;
	}
	
	/**
	 * Gets the site id where the comm request is being sent to.
	 * @return the site id where the comm request is being sent to.
	 */
	public Id getSiteId()
	{
		return this.siteId;
	}
	
	/**
	 * Gets the object store id for the comm request.
	 * @return the object store id for the comm request.
	 */
	public Id getObjectStoreId()
	{
		return this.objectStoreId;
	}
	
	/**
	 * Gets whether certificate validation is enabled or not.
	 * @return whether certificate validation is enabled or not.
	 */
	public boolean isCertValidationEnabled()
	{
		return certValidationEnabled;
	}
	
	/**
	 * Sets whether certificate validation is enabled or not.
	 * @param certValidationEnabled whether certificate validation is to be enabled or not.
	 */
	public void setCertValidationEnabled(boolean certValidationEnabled)
	{
		this.certValidationEnabled = certValidationEnabled;
	}
	
	/**
	 * Adds a request to the list of requests that will be sent as a CommBatchRequest.
	 * @param request the request to add.
	 * @return the correlation id for the request.
	 */
	public synchronized String addRequest(CommRequest request)
	{
		if(this.submitted)
		{
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}
		
		// Set the correlation id
		String correlationId = String.valueOf(this.numRequests++);
		request.setCorrelationId(correlationId);
		
		// Set the object store id if it has not been set for individual requests.
		if(request.getObjectStoreId() == null && this.objectStoreId != null)
		{
			request.setObjectStoreId(this.objectStoreId);
		}
		
		// Check if a content operation was requested that carries content
		if(request instanceof StorageDeviceContentOpRequest)
		{
			StorageDeviceContentOpRequest contentOpRequest = (StorageDeviceContentOpRequest)request;
			if(contentOpRequest.getOperation() == StorageDeviceContentOpRequest.Operation.CREATE_CONTENT || contentOpRequest.getOperation() == StorageDeviceContentOpRequest.Operation.RETRIEVE_CONTENT)
			{
				this.requestCarriesContent = true;
			}
		}
		
		// Add the request to list of requests for the site
		this.requests.add(request);
		return request.getCorrelationId();
	}
	
	/**
	 * Constructs and returns a CommBatchRequest based on all the requests
	 * added to this CommRequestHelper.
	 * @return a CommBatchRequest based on all the requests added to this CommRequestHelper.
	 */
	public CommBatchRequest getCommBatchRequest()
	{
		return new CommBatchRequest(this.requests.toArray(new CommRequest[this.requests.size()]));
	}
	
	/**
	 * A helper method that submits one request to the given site.
	 * @param request the request to be submitted.
	 * @return the response from the receiving site.
	 */
	public CommResponse submitOneRequest(CommRequest request)
	{
		CommBatchResponse batchResponse;
		try
		{
			addRequest(request);
			submitBatch();
		}
		catch(EngineRuntimeException ert)
		{
            EngineRuntimeException ert2 = new EngineRuntimeException(ert, ExceptionCode.COMM_PROBLEM_SENDING_REQUEST, new Object[] {request, this.siteId});
            logger.logError(ert2);
            throw ert2;
		}
		catch(Exception e)
		{
            EngineRuntimeException ert2 = new EngineRuntimeException(e, ExceptionCode.COMM_PROBLEM_SENDING_REQUEST, new Object[] {request, this.siteId});
            logger.logError(ert2);
            throw ert2;
		}
		
		// Retrieve the batch response and make sure it is valid
		batchResponse = getResponse();
		if(null == batchResponse)
		{
			logger.error("No comm batch response returned: " + batchResponse);
			throw new EngineRuntimeException(ExceptionCode.COMM_NO_RESPONSE_RECEIVED, new Object[] {request, this.siteId});
		}
		
		// Retrieve the responses to the comm batch request
		CommResponse[] response = batchResponse.getCommBatchResponse();
		if(null == response || null == response[0])
		{
			// Check if an exception occurred
			EngineRuntimeException ert = batchResponse.getException();
			if(ert != null)
			{
				if(isRetryableAuthException(ert))
				{
					EngineRuntimeException retryableEx = new EngineRuntimeException(ert,
                      ExceptionCode.COMM_RETRYABLE_AUTH_EXCEPTION, new Object[] { String.valueOf(request) });
					logger.warn(retryableEx);
					throw retryableEx;
				}
				else if(ert.getExceptionCode() == ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION)
				{
					logger.warn(ert);
					throw ert;
				}
				else
				{
					logger.error("Comm response is exception: " + ert);
					throw ert;
				}
			}
			
			logger.error("No comm response returned.");
			throw new EngineRuntimeException(ExceptionCode.COMM_NO_RESPONSE_RECEIVED, new Object[] {request, this.siteId});
		}
		else if(response[0].getException() != null)
		{
			EngineRuntimeException ert = response[0].getException();
			if(this.isRetryableAuthException(ert))
			{
				EngineRuntimeException retryableEx = new EngineRuntimeException(ert,
                          ExceptionCode.COMM_RETRYABLE_AUTH_EXCEPTION, new Object[] { String.valueOf(request) });
				logger.warn(retryableEx);
				throw retryableEx;
			}
			else if(ert.getExceptionCode() == ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION)
			{
				logger.warn(ert);
				throw ert;
			}
			else
			{
				logger.error("Comm response is exception: " + ert);
				throw ert;
			}
		}
		else if(batchResponse.getBatchSize() != 1)
		{
            // Unexpected number of responses in reply to the request.
            EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.COMM_UNEXPECTED_NUMBER_OF_RESPONSES_RECEIVED, new Object[] { String.valueOf(request), this.siteId, 1, batchResponse.getBatchSize() });
            logger.logError(ert);
            throw ert;
        }
		
		return response[0];
	}

	public boolean isRetryableAuthException(EngineRuntimeException ert)
	{
		boolean retryable = false;
		if(ert.getExceptionCode() == ExceptionCode.E_NOT_AUTHENTICATED)
		{
			long clockSkew = CommStatistics.getClockSkewForSite(this.siteId);
			if (Math.abs(clockSkew) > MIN_CLOCK_SKEW)
			{
				retryable = true;
			}
		}
		return retryable;
	}
	
	/**
	 * A helper method that submits one storage device request to the given site.
	 * @param request the storage device request to be submitted.
	 * @return the response from the receiving site.
	 */
	@SuppressWarnings("unchecked")
	public StorageDeviceOpResponse submitOneContentOpRequest(CommRequest request)
	{
		CommResponse commResponse = this.submitOneRequest(request);
		
		if(!(commResponse instanceof StorageDeviceContentOpResponse))
		{
			logger.error("Invalid response returned for comm content operation: " + commResponse + ".  Request: " + request);
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
					ExceptionContext.E_BAD_DATA_TYPE, new Object[] {"commResponse: " + commResponse.getClass().getName()});
		}
		
		StorageDeviceContentOpResponse sdResponse = (StorageDeviceContentOpResponse)commResponse;
		List<StorageDeviceOpResponse> responses = sdResponse.getResponses();
		if(responses == null || responses.size() == 0)
		{
			logger.error("No comm content operation response returned: " + commResponse + ".  Request: " + request);
			throw new EngineRuntimeException(ExceptionCode.COMM_NO_RESPONSE_RECEIVED, new Object[] {request, this.siteId});
		}
		
		StorageDeviceOpResponse opResponse = responses.get(0);
		if(logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Received comm content operation response: " + opResponse);
		}
		return opResponse;
	}
	
	/**
	 * A helper method that submits one storage device request to the given site.
	 * @param request the storage device request to be submitted.
	 * @return the response from the receiving site.
	 */
	@SuppressWarnings("unchecked")
	public StorageDeviceContentOpResponse submitOneRequestForMultipleDevices(CommRequest request)
	{
		CommResponse commResponse = this.submitOneRequest(request);
		
		if(!(commResponse instanceof StorageDeviceContentOpResponse))
		{
			logger.error("Invalid response returned for comm content operation: " + commResponse + ".  Request: " + request);
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null,
					ExceptionContext.E_BAD_DATA_TYPE, new Object[] {"commResponse: " + commResponse.getClass().getName()});
		}
		
		StorageDeviceContentOpResponse sdResponse = (StorageDeviceContentOpResponse)commResponse;
		List<StorageDeviceOpResponse> responses = sdResponse.getResponses();
		if(responses == null || responses.size() == 0)
		{
			logger.error("No comm content operation response returned: " + commResponse + ".  Request: " + request);
			throw new EngineRuntimeException(ExceptionCode.COMM_NO_RESPONSE_RECEIVED, new Object[] {request, this.siteId});
		}
		
		// Log information about what was received
		if(logger.isDetailTraceEnabled())
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Received ").append(responses.size()).append(" storage device responses (")
			   .append(sdResponse.getNumSuccessfulResponses()).append(" successful, ")
			   .append(sdResponse.getNumFailureResponses()).append(" failures) ")
			   .append("for request: ").append(request);
			int i = 0;
			for(StorageDeviceOpResponse sdresponse : responses)
			{
				buf.append("\nResponse[" + i++ + "]: " + sdresponse);
			}
			logger.traceDetail(buf.toString());
		}
		
		return sdResponse;
	}
	
	
	/**
	 * Submits the list of comm requests as a CommBatchRequest the given site.
	 */
	public void submitBatch()
	{
		if(this.submitted)
		{
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}
		else
		{
			UniToken token = null;
			try
			{
				token = CommSecurity.beginImpersonation(this.siteId);
				long startTime = System.currentTimeMillis();
				this.response = sendRequest(this.siteURL);
				long endTime = System.currentTimeMillis();
				long elapsed = endTime - startTime;
				
				Id destServerId = this.response.getDestServerId();
				Long destServerElapsed = this.response.getDestServerElapsedTime();
				Long destServerEndTime = this.response.getDestServerEndTime();
				
				if (destServerId != null && destServerElapsed != null && destServerEndTime != null)
				{
					long roundTripTime = elapsed - destServerElapsed;
					long oneWayTime = roundTripTime / 2;
					long sourceEndTime = endTime - oneWayTime;
					long clockSkew = destServerEndTime - sourceEndTime;
					if (this.requestCarriesContent)
					{
						CommStatistics.updateClockSkew(objectStoreId, this.siteId, destServerId, clockSkew);
					}
					else
					{
						CommStatistics.updateStats(objectStoreId, this.siteId, destServerId, clockSkew, roundTripTime);
					}
				}
			}
			finally
			{
				if(token != null)
				{
					token.destroy();
				}
			}
			
			this.submitted = true;
		}
	}
	
	/**
	 * Gets the batch response for the request.
	 * @return the batch response for the request.
	 */
	public CommBatchResponse getResponse()
	{
		return this.response;
	}
	
	/**
	 * Lookup of a response by correlation id is not implemented.
	 * @param correlationId the correlation id of the request to get the response for.
	 * @return always null.
	 */
	public CommResponse getResponse(String correlationId)
	{
		return null;
	}
	
	/**
	 * Exception detection on the batch response is not implemented.
	 * @return always false.
	 */
	public boolean hasExceptions()
	{
		return false;
	}
	
	/**
	 * Content retrieval is not implemented.
	 *
	 * @param obj
	 *            The object to use to identify the storage devices.
	 * @param storageAreaId
	 *            The storage area used to retrieve content.
	 * @param storageDeviceIds
	 *            Explicit list of storage devices to use to download.
	 * @return always null.
	 */
	public InputStream getContent(IndependentObjectImpl obj, Id storageAreaId,
			Id[] storageDeviceIds)
	{
		return null;
	}

	/**
	 * Content storing is not implemented; this method does nothing.
	 *
	 * @param obj
	 *            The object to use to identify the storage devices.
	 * @param storageAreaId
	 *            The storage area used for storing content.
	 * @param storageDeviceIds
	 *            Explicit list of storage devices to use to store content.
	 * @param sourceInputStream
	 *            Stream containing content to write.
	 */
	public void putContent(ObjectReferenceBase obj, Id storageAreaId,
			Id[] storageDeviceIds, InputStream sourceInputStream)
	{
	}

	/**
	 * Sends the batch request to the given URL and blocks until the response
	 * is received. Exceptions are not thrown but returned as a batch response
	 * carrying the exception.
	 *
	 * @return the batch response.
	 */
	private CommBatchResponse sendRequest(String destUrl)
	{
		CommBatchResponse commBatchResponse = null;
        CommBatchRequest batchRequest = null;

		try
		{
			RestSSLContext sslAllTrustContext = null;
	        URL url = new URL(destUrl);
			
			if (!this.certValidationEnabled && url.getProtocol().equalsIgnoreCase("https"))
	        {
	            String handlerContext = IdToNameCache.getSiteName((siteId)) + ": " + destUrl;
	            sslAllTrustContext = new RestSSLContext(handlerContext, logger, ExceptionCode.API_UNABLE_TO_USE_CONNECTION);
	            sslAllTrustContext.setupSSLContext();
	            if(logger.isDetailTraceEnabled())
	            {
                    logger.traceDetail("Comm SSL initialize, sslAllTrustContext=" + sslAllTrustContext.toString());
                }
	        }
						
			final ConnectionImpl conn = new ConnectionImpl(destUrl);
			final ServiceSessionNst session = new ServiceSessionNst(destUrl, sslAllTrustContext);
			
			batchRequest = getCommBatchRequest();
			if(logger.isDetailTraceEnabled())
			{
				StringBuffer buf = new StringBuffer("Sending CommBatchRequest to " + destUrl + ".  Request in batch =" + batchRequest.getBatchSize());

				CommRequest[] requests = batchRequest.getBatch();
				int i = 0;
				for (CommRequest cRequest : requests)
				{
					buf.append("\n[" + i++ + "]" + cRequest);
				}
				logger.traceDetail(buf.toString());
			}

			long startTime = System.currentTimeMillis();
			
			commBatchResponse = session.commRequest(conn, getCommBatchRequest(), null);
			long elapsedTime = System.currentTimeMillis() - startTime;
			if(logger.isDetailTraceEnabled())
			{
				StringBuffer buf = new StringBuffer("Received CommBatchResponse from " + destUrl + " in "+elapsedTime+"(ms).  Responses in batch =" + commBatchResponse.getBatchSize());

				CommResponse[] responses = commBatchResponse.getCommBatchResponse();
				if (responses!=null)
				{
					int i = 0;
					for (CommResponse cResponse : responses)
					{
						buf.append("\n[" + i++ + "]" + cResponse);
					}
				}
				else
				{
					EngineRuntimeException ert = commBatchResponse.getException();
					if (ert!=null)
					{
						buf.append(".  Exception=" + ert.getLocalizedMessage());
					}
				}
				logger.traceDetail(buf.toString());
			}
		}
		catch(Exception e)
		{
			EngineRuntimeException ert = null;
			if (e instanceof EngineRuntimeException)
			{
				ert = (EngineRuntimeException) e;
				if (ert.getExceptionCode() == ExceptionCode.API_UNABLE_TO_USE_CONNECTION)
				{
					// The batch request is not built yet if the SSL setup failed
					CommRequest[] requests = (batchRequest != null ? batchRequest : getCommBatchRequest()).getBatch();
					StringBuffer buf = new StringBuffer();

					int i = 0;
					for (CommRequest cRequest : requests)
					{
						if(i>0)
						{
							buf.append("; ");
						}

						buf.append("[" + i++ + "]" + cRequest);
					}

					ert = new EngineRuntimeException(ert, ExceptionCode.COMM_RETRYABLE_CONN_EXCEPTION, new Object[]{destUrl, buf.toString()});
				}
			}
			else
			{
				ert = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
			}
		
			CommResponse response = new CommResponse();
			response.setException(ert);
			commBatchResponse = new CommBatchResponse();
			commBatchResponse.setCommBatchResponse(new CommResponse[]{response});
		}

		return commBatchResponse;
	}
}
