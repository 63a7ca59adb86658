package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.comm.CommRequest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.comm.CommRequestHelper;
import com.fentanix.engine.content.replication.IdToNameCache;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.VirtualServerClassRetriever;
import com.fentanix.engine.util.Logger;

import java.net.URI;
import java.net.URL;
import java.util.Map;

/**
 * @exclude
 * VirtualServerPersister 
 */
public class VirtualServerPersister extends BaseGCDPersister {
	private static final Logger logger = Logger.getLogger(VirtualServerPersister.class, SubSystem.Engine);
	private static final Logger commLogger = Logger.getLogger(VirtualServerPersister.class, SubSystem.ServerCommunication);

	/**
	 * @exclude
	 * Default constructor
	 */
	public VirtualServerPersister() {
		super();
	}
	
    /**
     * @exclude
     * Resets this persister to the No-Op state. <br><br>
     * This method is called during by the action procedure to set the operation to be performed
     * to the value NOP.  This method may be called after a "store", "save" or "retrieve" operation
     * to return the persister to a state where it does not cause database operations to occur.  
     * This prevents the persister from inadvertently writing the object to the database when the
     * next batched signal event is received.
     */
    public void reset() {
		super.reset();
	}
	
	@Override
	protected Map getGCDPropertyMap() {
        return VirtualServerClassRetriever.GCDProperties;
    }

	@Override
	protected GCDObjectType getContainingCollectionType() {
		return GCDObjectType.VIRTUAL_SERVERS;
	}

	@Override
	protected void initializeNewObject(Create ca) {
		super.initializeNewObject(ca);
		// The GCD object type is set after the base initialization.
		gcdObj.setObjectType(GCDObjectType.VIRTUAL_SERVER);
	}
	
	@Override
	protected void preExecuteChange() {
		boolean throwError = false;

		// Virtual servers are never created through this persister, so a create fails before any
		// other check.
		if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
					ExceptionContext.PERSIST_CANT_CREATE_VIRTUAL_SERVER, null);
		}

		if (executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
			String thisVsName =  obj.getProperties().getStringValue("Name");
			String currentVsName= GCDHelper.getVirtualServerName();
			// Names are compared ignoring case. A server cannot delete the virtual server entry it
			// is running as.
			if (thisVsName.equalsIgnoreCase(currentVsName)) {
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
						ExceptionContext.PERSIST_CANT_DELETE_VIRTUAL_SERVER, new Object[]{thisVsName});
			}
		}
		else if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
			// Only updates validate the communication settings.
			validateServerCommunicationProperties();
		}

		if (throwError) {
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED);
		}

		super.preExecuteChange();
	}

	/**
	 * Site must be in the property cache. A changed URL list is verified, normalized and stored
	 * back. If only the certificate flag changed, the stored URLs are verified again as they are.
	 */
	private void validateServerCommunicationProperties() {
		Property siteProp = obj.getProperty("Site");
		if (siteProp == null) {
			throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, 
					new Object[] { "Site" });
		}
		Id siteId = siteProp.getIdValue();
		Property commURLProp = obj.getProperty("ServerCommunicationURL");
		Property commCertEnabledProp = obj.getProperty("ServerCommunicationCertificateValidationEnabled");
		if (commURLProp != null && commURLProp.isDirty() ) {

			// Get the comma-separated list of server communication URLs.
			String commURLs = ((PropertyImpl)commURLProp).getStringValue();
			if (commURLs != null) {
				// Whitespace alone clears the list to null.
				if (commURLs.trim().length() == 0) {
					// If only whitespace was specified, reset the comm URL list to null.
					commURLProp.setObjectValue(null);

				} else {
					// Verify the server communication URL list, collecting the normalized list into a buffer.
					StringBuffer normalizedURLs = null;
					String[] urls = commURLs.split(",");
					for (String commURL : urls) {
						if (commLogger.isDetailTraceEnabled()) {
							commLogger.traceDetail("Verifying server communication URL: " + commURL);
						}
						// One trailing slash is dropped, so ".../wsi/FNCEWS40MTOM/" passes the
						// path check.
						if (commURL.endsWith("/")) {
							commURL = commURL.substring(0, commURL.length() - 1);
						}
						try {
							URL url = new URL(commURL);
							String path = url.getPath();
							
							// Only the MTOM binding is supported, so verify the URL endpoint.
							if (!path.equals("/wsi/FNCEWS40MTOM")) {
								throw new EngineRuntimeException(ExceptionCode.COMM_SERVER_URL_INVALID, 
										new Object[] {url, getVirtualServerName(), IdToNameCache.getSiteName(siteId)});
							}
							
							// The URI class provides the means to normalize (i.e. remove dot segments from) the path. (E.g. "a/b/../c" becomes "a/c")
							URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), path, null, null);
							String normalizedURL = uri.normalize().toURL().toString();
							// Commas go only between entries.
							if (normalizedURLs == null) {
								normalizedURLs = new StringBuffer();
							} else {
								normalizedURLs.append(",");
							}

							// Verify that the server is reachable.
							boolean certValEnabled = false;
							// A null certificate flag counts as false.
							if (commCertEnabledProp != null && commCertEnabledProp.getBooleanValue() != null)
							{
								certValEnabled = commCertEnabledProp.getBooleanValue();
							}
							// An entry is appended only after its server answers. Any failing
							// entry aborts the whole update, and the property is left unchanged.
							verifyServerConnectivity(normalizedURL, siteId, certValEnabled);							
							normalizedURLs.append(normalizedURL);

						} catch (EngineRuntimeException ert) {
							// An invalid-URL error is rethrown as is. Any other engine error is
							// reported against this entry.
							if (ert.getExceptionCode() == ExceptionCode.COMM_SERVER_URL_INVALID) {
								// Rethrow the same exception.
								throw ert;
							} else {
								throw new EngineRuntimeException(ert, ExceptionCode.COMM_SERVER_URL_INVALID, 
										new Object[] { commURL, getVirtualServerName(), IdToNameCache.getSiteName(siteId)});
							}
						} catch (Exception e) {
							throw new EngineRuntimeException(e, ExceptionCode.COMM_SERVER_URL_INVALID, 
									new Object[] { commURL, getVirtualServerName(), IdToNameCache.getSiteName(siteId)});
						}
					}

					// A list made only of commas, such as ",,", splits into no entries and is
					// rejected here.
					if (normalizedURLs == null) {
						throw new EngineRuntimeException(ExceptionCode.COMM_SERVER_URL_INVALID, 
								new Object[] { commURLs, getVirtualServerName(), IdToNameCache.getSiteName(siteId)});
					}

					// reset the URL property to the normalized URL list
					commURLProp.setObjectValue(normalizedURLs.toString());
				}
			}

		} 
		/* if the ServerCommunicationCertificateValidationEnabled is modified, we need to verify the URLs again */
		else if (commCertEnabledProp != null && commCertEnabledProp.isDirty()  && commURLProp != null )
		{		
			boolean certValEnabled = Boolean.TRUE.equals(commCertEnabledProp.getBooleanValue());
			String commURLs = ((PropertyImpl)commURLProp).getStringValue();
			if (commURLs != null && commURLs.trim().length() > 0)
			{
				String[] urls = commURLs.split(",");
				for (String commURL : urls) {
					// These URLs are used as stored, with no slash trimming or normalization.
					verifyServerConnectivity(commURL, siteId, certValEnabled );
				}				
			}
		}
	}

	private void verifyServerConnectivity( String url, Id siteId, boolean certValEnabled ) {
		try {
			if (commLogger.isDetailTraceEnabled()) {
				commLogger.traceDetail("Verifying connectivity to server communication URL: " + url + 
						" for virtual server " + getVirtualServerName() + " in site " +
						IdToNameCache.getSiteName(siteId));
			}		
			
			// One empty CommRequest serves as the probe. Any failure is reported as an invalid
			// URL.
			CommRequestHelper commHelper = new CommRequestHelper(url, siteId, null);
			commHelper.setCertValidationEnabled(certValEnabled);
			commHelper.submitOneRequest(new CommRequest());
		} catch (Exception e) {
			throw new EngineRuntimeException(e, ExceptionCode.COMM_SERVER_URL_INVALID, 
					new Object[] { url, getVirtualServerName(), IdToNameCache.getSiteName(siteId) } );
		}
	}

	private String getVirtualServerName() {
		String vsName = null;
		Property vsNameProp = obj.getProperty("Name");
		if (vsNameProp != null) {
			vsName = vsNameProp.getStringValue();
		} else {
			// If there's no name property to use yet, use the object's identity.
			vsName = obj.getObjectId().toString();
		}
		return vsName;
	}
}
