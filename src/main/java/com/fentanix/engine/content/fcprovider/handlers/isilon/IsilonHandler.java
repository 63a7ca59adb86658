package com.fentanix.engine.content.fcprovider.handlers.isilon;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A FixedHandler implementation for Isilon devices that delegates device and content 
 * operations to an {@link IsilonAdaptor}.
 */
public class IsilonHandler implements FixedHandlerInt
{
	//******************************************************
	// Member Variables

	private IsilonAdaptor adaptor = null;
	/**
	 * Both fields are set only by connect; every method except validateDevice reads them, so
	 * connect must run first or those calls fail with a NullPointerException.
	 */
	private Configuration params = null;

    //******************************************************
	// Static Methods and Member Variables

	// Trace prefix and logger
	private static final String clsnm = "IsilonHandler-";
	private static final Logger logger = 
		    Logger.getLogger(IsilonHandler.class, SubSystem.FixedContentProvider);


	//**********************************************
	// FixedHandlerInt Declarations
	//**********************************************

	/**
	 * Validates that the device instance can be accessed using the specified configuration.
	 * 
	 * @param fcdObj is a representation of the device instance to be accessed.
	 * @param params specifies any additional connection parameters that may be required.
	 * @param site identifies the processing site making the request for access.
	 */
	@Override
	public void validateDevice(FixedContentDevice fcdObj, Map<String,Object> params, Id site)
	{
		// The trace flag is read once so the building of trace strings is skipped entirely when
		// detail tracing is off.
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "validateDevice, fcdId=" + fcdObj.get_Id() + ", siteId=" + site);

        Configuration seed = new Configuration(fcdObj, params, site);
		if (fTracing)
			logger.traceDetail(clsnm + "Configuration=" + seed.toString());

		// A local adaptor is used so that validation never replaces the adaptor or configuration
		// held by a connected handler.
		IsilonAdaptor adaptor = new IsilonAdaptor(seed);
		try 
		{
			adaptor.validateConfiguration();
		}
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
            logger.error(clsnm + "device validation failed, fcdId=" + seed.fcdId.toString(), ere);
			// The original exception is kept as the cause, so the device-level detail survives
			// behind the configuration error code.
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null);
        }
	}


	/**
	 * Builds the configuration for the device and creates a session with it.
	 * 
	 * @param fcdObj is a representation of the device instance to be accessed.
	 * @param params specifies any additional connection parameters that may be required.
	 * @param site identifies the processing site making the request for access.
	 */
	@Override
	public void connect(FixedContentDevice fcdObj, Map<String,Object> params, Id site)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "connect, fcdId=" + fcdObj.get_Id() + ", siteId=" + site);

        Configuration seed = new Configuration(fcdObj, params, site);
		if (fTracing)
			logger.traceDetail(clsnm + "Configuration=" + seed.toString());

		adaptor = new IsilonAdaptor(seed);
		// The configuration is stored before the session is attempted so the failure log below can
		// read this.params; both fields stay set even when createSession fails.
		this.params = seed;
		try 
		{
            adaptor.createSession();
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
			logger.error(clsnm + "device connection failed, fcdId=" + this.params.fcdId, ere);
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null);
        }
	}

	/**
	 * Closes the device session. Failures are only rethrown when not shutting down.
	 * 
	 * @param shutdown indicates whether or not the engine is shutting down.
	 */
	@Override
	public void disconnect(boolean shutdown)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "disconnect, fcdId=" + params.fcdId + ", shutdown=" + String.valueOf(shutdown));

		try 
		{
			adaptor.closeSession();
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
		    logger.error(clsnm + "device disconnection failed, fcdId=" + this.params.fcdId, ere);
			// During engine shutdown a failed close is only logged and swallowed, so shutdown
			// carries on; otherwise the caller gets a logoff error.
			if (!shutdown)
				throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_LOGOFF_FAILED, null);
        }
	}

	/**
	 * Refreshes the session with the device.
	 */
	@Override
	public void refreshConnection()
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "refreshConnection, fcdId=" + params.fcdId);

		try 
		{
            adaptor.refreshSession();
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
			logger.error(clsnm + "device refresh connection failed, fcdId=" + this.params.fcdId, ere);
			// This local array shadows the params field, which is why the field is reached through
			// this.params here and in the other catch blocks.
			Object[] params = {"refreshConnection", this.params.fcdName};
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, params);
        }
	}

	/**
	 * Creates one content entry per source file and applies the retention date, if given.
	 * 
	 * @param contentFiles are the files containing data to be written to the content entries.
	 * @param elementSequenceNumbers are the element sequence numbers matching the content files.
	 * @param contentId is the unique FileNet identifier used to persist the content entry.
	 * @param migrationId is passed on to the adaptor when creating the content.
	 * @param currentRetentionDate is the retention date that the content entry will be persisted with, or null in the case of no retention date.
	 * @param resourceString is the string of resource parameters to be used for this operation, or null if not applicable.
	 * @return a map from each element sequence number (as a string) to its created content.
	 */
	@Override
	public Map<String,Object> createContent(File[] contentFiles, int[] elementSequenceNumbers, Id contentId, Id migrationId, Date currentRetentionDate, String resourceString)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "createContent, fcdId=" + params.fcdId + ", contentId=" + contentId + 
					", migrationId=" + migrationId + ", retentionDate=" + currentRetentionDate);

		// Results are keyed by the decimal string of each element sequence number, for example 0
		// and 1 map to "0" and "1"; open, size and the other lookups rely on the same form.
		Map<String,Object> results = new HashMap<String,Object>();
		// elementSequenceNumbers must be at least as long as contentFiles. An empty file array
		// returns an empty map, and a repeated sequence number leaves only the later content under
		// that key.
		for(int i = 0; i < contentFiles.length; i++)
		{
			IsilonContent csr = null;
			try 
			{
				csr = adaptor.createContent(migrationId, contentFiles[i], elementSequenceNumbers[i]);
				// Retention is applied only when a date is given, so a null date leaves the entry
				// with whatever the adaptor created.
				if (currentRetentionDate != null)
		            adaptor.setRetention(csr, currentRetentionDate);
	        }
	        catch (EngineRuntimeException ere)
	        {
	        	// Log the error and rethrow the exception with a device specific error message.
			    logger.error(clsnm + "content creation failed, fcdId=" + this.params.fcdId, ere);
			    Object[] params = {"createContent", this.params.fcdName, contentId, elementSequenceNumbers[i]};
				// The loop stops at the first failure; entries created for earlier files stay on
				// the device and no map is returned for them.
				throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, params);
	        }

	    	String seqNo = String.valueOf(elementSequenceNumbers[i]);
			results.put(seqNo, csr);
		}

		return results; 
	}

	/**
	 * Open the content element specified by the given element sequence number.
	 * 
	 * @param contentStorageRepresentation is the identity map that holds the content keyed by element sequence number.
	 * @param elementSequenceNumber is the unique positive <b>int</b> used by the DMS to identify the content entry.
	 * @return the value returned by the adaptor when opening the content.
	 * 
	 * @see IsilonHandler#read(byte[])
	 * @see IsilonHandler#skip(long)
	 * @see IsilonHandler#close()
	 */
	@Override
	public long open(Map<String,Object> contentStorageRepresentation, int elementSequenceNumber) 
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "open, fcdId=" + params.fcdId + ", identity=" + 
					contentStorageRepresentation.toString() + ", elementSequenceNumber=" + elementSequenceNumber);

    	// The entry is looked up with the same decimal-string key that createContent writes.
    	String seqNo = String.valueOf(elementSequenceNumber);
		IsilonContent csr = (IsilonContent)contentStorageRepresentation.get(seqNo);
		try 
		{
			return adaptor.openContent(csr);
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
			logger.error(clsnm + "content open failed, fcdId=" + this.params.fcdId, ere);
			Object[] params = {this.params.fcdName, elementSequenceNumber, csr.getIdentity()};
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, params);
        }
	}

	/**
	 * Reads bytes from the opened content into the given byte buffer.
	 * 
	 * @param buffer receives the data bytes.
	 * @return the value returned by the adaptor's read.
	 * 
	 * @see IsilonHandler#open(Map, int)
	 * @see IsilonHandler#skip(long)
	 * @see IsilonHandler#close()
	 */
	@Override
	public int read(byte[] buffer) 
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "read, fcdId=" + params.fcdId + ", buffer.length=" + buffer.length);

		try 
		{
            // Only valid between open and close; reads from the content opened last through this
            // handler's adaptor.
            return adaptor.readContent(buffer);
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
			logger.error(clsnm + "content read failed, fcdId=" + this.params.fcdId, ere);
			Object[] params = {"read", this.params.fcdName};
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, params);
        }
	}

	/**
	 * Skips the given number of bytes of the opened content.
	 * 
	 * @return the number of bytes skipped.
	 * 
	 * @see IsilonHandler#open(Map, int)
	 * @see IsilonHandler#read(byte[])
	 * @see IsilonHandler#close()
	 */
	@Override
	public long skip(long bytes)
	{		
		boolean trace = logger.isDetailTraceEnabled();
		if (trace)
			logger.traceDetail(clsnm + "skip, fcdId=" + params.fcdId + ", bytes=" + bytes);

		try 
		{
            // The adaptor's return value is passed back unchanged as the count of bytes skipped.
            return adaptor.skipBytes(bytes);
		}
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
			logger.error(clsnm + "content skip failed, fcdId=" + this.params.fcdId, ere);
			Object[] params = {"skip", this.params.fcdName};
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, params);
        }
	}

	/**
	 * Closes the opened content.
	 * 
	 * @see IsilonHandler#open(Map, int)
	 * @see IsilonHandler#read(byte[])
	 * @see IsilonHandler#skip(long)
	 */
	@Override
	public void close()
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "close, fcdId=" + params.fcdId);

		try 
		{
            adaptor.closeContent();
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
			logger.error(clsnm + "content close, fcdId=" + params.fcdId, ere);
			// Unlike the other failures, this one carries a device context with the device name,
			// URL and user name.
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_CLOSE_FAILED, null, 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT, new Object[] {params.fcdName, params.isiURL, params.username});
        }
	}

	/**
	 * Verifies that all content entries of the identity exist.
	 * 
	 * @param contentStorageRepresentation is the identity map that holds the content keyed by element sequence number.
	 * @return <b>true</b> if the content entries do exist, else <b>false</b>.
	 */
	@Override
	public boolean exists(Map<String,Object> contentStorageRepresentation)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "exists, fcdId=" + params.fcdId + ", identity=" + contentStorageRepresentation.toString());

		boolean fExists = true;
		// The identity map must hold an int array under this key; the same key is read by
		// getRetentionDate, alterRetentionDate and deleteContent.
		int[] elementSequenceNumbers = (int[]) contentStorageRepresentation.get("System$ElementSequenceNumbers");
		// Checking stops at the first missing entry. An empty sequence array leaves the result
		// true.
		for(int i = 0; i < elementSequenceNumbers.length && fExists; i++) {
	    	String seqNo = String.valueOf(elementSequenceNumbers[i]);
			IsilonContent csr = (IsilonContent)contentStorageRepresentation.get(seqNo);
			try 
			{
				fExists = adaptor.contentExists(csr);
	        }
	        catch (EngineRuntimeException ere)
	        {
	        	// Log the error and rethrow the exception with a device specific error message.
				logger.error(clsnm + "verify content exists failed, fcdId=" + this.params.fcdId, ere);
				Object[] params = {this.params.fcdName, "exists", csr.getIdentity()};
				throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, params);
	        }
		}
		return fExists;
	}

	/**
	 * Returns the size of the specified content entry.
	 * 
	 * @param contentStorageRepresentation is the identity map that holds the content keyed by element sequence number.
	 * @return the size in bytes of the specified content entry.
	 */
	@Override
	public long size(Map<String,Object> contentStorageRepresentation, int elementSequenceNumber)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "size, fcdId=" + params.fcdId + ", identity=" + 
					contentStorageRepresentation.toString() + ", elementSequenceNumber=" + elementSequenceNumber);

    	String seqNo = String.valueOf(elementSequenceNumber);
		IsilonContent csr = (IsilonContent)contentStorageRepresentation.get(seqNo);
		try 
		{
			// The size comes from the content object itself rather than through the adaptor.
			return csr.size();
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
			logger.error(clsnm + "content size retrieval failed, fcdId=" + this.params.fcdId, ere);
			Object[] params = {this.params.fcdName, "size", csr.getIdentity()};
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, params);
        }
	}

	/**
	 * Gets the retention date of the first content entry, if any.
	 * 
	 * @param contentStorageRepresentation is the identity map that holds the content keyed by element sequence number.
	 * @return the retention date that is associated with the content entry, or <b>null</b> if there are no content entries. 
	 */
	@Override
	public Date getRetentionDate(Map<String,Object> contentStorageRepresentation)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "getRetentionDate, fcdId=" + params.fcdId + ", identity=" + contentStorageRepresentation.toString());
		
		Date retentionDate = null;
		int[] elementSequenceNumbers = (int[]) contentStorageRepresentation.get("System$ElementSequenceNumbers");
		// Only the first entry is consulted, so the other entries are assumed to share its date.
		// With no entries the result is null.
		if (elementSequenceNumbers.length > 0) {
	    	String seqNo = String.valueOf(elementSequenceNumbers[0]);
			IsilonContent csr = (IsilonContent)contentStorageRepresentation.get(seqNo);
			try 
			{
	            retentionDate = adaptor.getRetention(csr);
	        }
	        catch (EngineRuntimeException ere)
	        {
	        	// Log the error and rethrow the exception with a device specific error message.
				logger.error(clsnm + "get content retention failed, fcdId=" + this.params.fcdId, ere);
				Object[] params = {this.params.fcdName, "getRetentionDate", csr.getIdentity()};
				throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, params);
	        }
		}

		return retentionDate;
	}

	/**
	 * Changes the retention date for the given content entries. 
	 * 
	 * @param contentStorageRepresentation is the identity map that holds the content keyed by element sequence number.
	 * @param currentRetentionDate is the current retention date that has been associated with the content entry, or <b>null</b> if none. 
	 * @param targetRetentionDate is the retention date to set on the content entries.
	 */
	@Override
	public void alterRetentionDate(Map<String,Object> contentStorageRepresentation, Date currentRetentionDate, Date targetRetentionDate)
	{
		// Delegates with a null resource string.
		alterRetentionDate(contentStorageRepresentation, currentRetentionDate, targetRetentionDate, null);
	}

	/**
	 * Changes the retention date for the given content entries. 
	 * 
	 * @param contentStorageRepresentation is the identity map that holds the content keyed by element sequence number.
	 * @param currentRetentionDate is the current retention date that has been associated with the content entry, or <b>null</b> if none. 
	 * @param targetRetentionDate is the retention date to set on the content entries.
	 * @param resourceString is the string of resource parameters to be used for this operation, or <b>null</b> if not applicable.
	 */
	@Override
	public void alterRetentionDate(Map<String,Object> contentStorageRepresentation, Date currentRetentionDate, Date targetRetentionDate, String resourceString)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "alterRetentionDate, fcdId=" + params.fcdId + ", identity=" + 
				contentStorageRepresentation.toString() + ", currentRetentionDate=" + currentRetentionDate + 
				", targetRetentionDate=" + targetRetentionDate + ", resourceString=" + resourceString);

		int[] elementSequenceNumbers = (int[]) contentStorageRepresentation.get("System$ElementSequenceNumbers");
		// Every entry receives the target date. currentRetentionDate is only traced, not checked
		// against the device. A failure stops the loop, leaving earlier entries already changed.
		for(int i = 0; i < elementSequenceNumbers.length; i++) {
	    	String seqNo = String.valueOf(elementSequenceNumbers[i]);
			IsilonContent csr = (IsilonContent)contentStorageRepresentation.get(seqNo);

			try 
			{
	            adaptor.setRetention(csr, targetRetentionDate);
	        }
	        catch (EngineRuntimeException ere)
	        {
	        	// Log the error and rethrow the exception with a device specific error message.
			    logger.error(clsnm + "alter content retention failed, fcdId=" + this.params.fcdId, ere);
			    Object[] params = {this.params.fcdName, "alterRetentionDate", csr.getIdentity()};
				throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, params);
	        }
		}
	}

	/**
	 * Deletes the given content entries. 
	 * 
	 * @param contentStorageRepresentation is the identity map that holds the content keyed by element sequence number.
	 */
	@Override
	public void deleteContent(Map<String,Object> contentStorageRepresentation)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "deleteContent, fcdId=" + params.fcdId + ", identity=" + contentStorageRepresentation.toString());

		int[] elementSequenceNumbers = (int[]) contentStorageRepresentation.get("System$ElementSequenceNumbers");
		// Entries are deleted in array order; a failure stops the loop, so earlier entries are
		// already gone while later ones remain.
		for(int i = 0; i < elementSequenceNumbers.length; i++) {
	    	String seqNo = String.valueOf(elementSequenceNumbers[i]);
			IsilonContent csr = (IsilonContent)contentStorageRepresentation.get(seqNo);
	
			try 
			{
	            adaptor.deleteContent(csr);
	        }
	        catch (EngineRuntimeException ere)
	        {
	        	// Log the error and rethrow the exception with a device specific error message.
			    logger.error(clsnm + "content deletion failed, fcdId=" + this.params.fcdId, ere);
			    Object[] params = {this.params.fcdName, "deleteContent", csr.getIdentity()};
				throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, params);
	        }
		}
	}
	
	/**
     * Pre-creates the directory structure on the device for a given Object Store and StorageArea. 
     * 
     * @param objectStoreId is the id of the Object Store from which this call was made.
     * @param storageAreaId is the id of the StorageArea to be initialized.
     */
	@Override
	public void preinitializeDevice(Id objectStoreId, Id storageAreaId)
	{
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "preinitializeDevice, fcdId=" + params.fcdId + ", objectStoreId=" + objectStoreId + ", storageAreaId=" + storageAreaId);

		try 
		{
            // The object store and storage area ids only appear in the trace and log text; the
            // adaptor is not given them.
            adaptor.createDirectoryStructure();
        }
        catch (EngineRuntimeException ere)
        {
        	// Log the error and rethrow the exception with a device specific error message.
		    logger.error(clsnm + "preinitializeDevice failed, fcdId=" + this.params.fcdId + ", objectStoreId=" + objectStoreId + ", storageAreaId=" + storageAreaId, ere);
		    Object[] params = {"preinitializeDevice", this.params.fcdName};
			throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, params);
        }
	}
    
	/**
	 * Validates the format of the resource string. 
	 * 
	 * @param resourceString is the string of resource parameters to be used for content access, or <b>null</b> if not applicable.
	 * @return always <b>true</b>.
	 */
	@Override
	public boolean validateResourceString(String resourceString)
	{
		// The resource string is only traced, and every value, including null, is accepted.
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "validateResourceString, fcdId=" + params.fcdId + ", resourceString=" + resourceString);

		// Always validate
		return true;
	}

	/**
	 * Determine if the given retention date is an acceptable replacement retention date for the given content entry. 
	 * 
	 * @param contentRepresentation is the identity map of the content.
	 * @param newRetentionDate is the desired retention date.
	 * @param resourceString is the string of resource parameters to be used for content access, or <b>null</b> if not applicable.
	 * @return always <b>1</b>.
	 */
	@Override
	public int isRetentionDateAllowed(Map<String,Object> contentRepresentation, Date newRetentionDate, String resourceString)
	{
		// Every date is accepted for every entry; the content map and the date are not examined.
		boolean fTracing = logger.isDetailTraceEnabled();
		if (fTracing)
			logger.traceDetail(clsnm + "isRetentionDateAllowed, fcdId=" + params.fcdId + ", resourceString=" + resourceString);
		
		// Always allow
		return 1;
	}
}
