package com.fentanix.engine.content.handlers.hadoop;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.handlers.StorageHandlerInt;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Storage Handler for Hadoop.
 */
public class HadoopHandler implements StorageHandlerInt 
{
	/** Logging capabilities */
	private static final Logger logger = Logger.getLogger(HadoopHandler.class,SubSystem.ContentStorage);

	/** Standard class name prefixed to log messages */
	private static final String clsnm = HadoopHandler.class.getSimpleName() + ".";

	/** Whether the storage device has been verified */
	private AtomicBoolean deviceVerified = new AtomicBoolean(false);

	/** Specific configuration of the storage system */
	private Configuration configuration = null;

	/** Shared Hadoop IO instance, set once the device has been verified */
	private HadoopIO hadoopIO = null;

	/** Object store name for this content instance */
	private String objectStoreName = null;

	/** Hadoop storage device id for this content instance */
	private Id storageDeviceId = null;

	/** Fully qualified name of Hadoop storage device */
	private String pchName = null;
	
	/**
	 * Constructor
	 */
	public HadoopHandler()
	{
	}

	/** 
	 * Load method.
	 * 
	 * Reads the configuration of the storage device and resolves the object store name,
	 * the storage device id and the fully qualified device name ($PCHNAME).
	 */
	public void load(IndependentObject storageDevice) 
	{
		final String mthdnm = clsnm + "load";
		boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm);
		
		// load must run before every other method, because configuration, objectStoreName and
		// pchName stay null until then.
		configuration = new Configuration();
		configuration.initialize(storageDevice);
		if(traceOn)
			logger.traceDetail("configuration=" + String.valueOf(configuration));
		
		String osId = storageDevice.getObjectReference().getObjectStoreIdentity();
		Id objectStoreId = Id.asIdOrNull(osId);
		// An identity that is not an Id is used as the name itself, or "Object Store" when it is
		// null.
		if(objectStoreId == null) {
			objectStoreName = (osId != null)  ? osId : "Object Store";
		}
		else {
			ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
			objectStoreName = osc.getObjectStoreName();
		}
		storageDeviceId = ((IndependentObjectImpl)storageDevice).getObjectId();
		// Without $PCHNAME, the device id string serves as the name.
		if(storageDevice.getProperties().isPropertyPresent("$PCHNAME"))
			pchName = storageDevice.getProperties().getStringValue("$PCHNAME");
		else
			pchName = storageDeviceId.toString();
		if ( traceOn )
			logger.traceDetail(mthdnm + " objectStoreName=" + objectStoreName + ", storageDeviceId=" + storageDeviceId + ", pchName=" + pchName);
	}


	/** 
	 * This method tells if a requested capability is supported
	 * 
	 * @param capability Capability code.
	 * @return 0 for capability 1, 1 for capability 2, otherwise -1.
	 */
	public Integer capabilitySupported(Integer capability) 
	{
		// A null capability throws NullPointerException.
		if ( capability.intValue() == 1 )
			return 0;
		else if ( capability.intValue() == 2 ) 
			return 1;
		else
			return -1;
	}


	/**
	 * This method tests the validity and availability of the storage device.
	 * 
	 * @param accessRequired - If true, the handler implementation should perform a more complete validation test
	 * than simple connectivity.
	 * @return True on success, false on a reported exception.
	 */
	public Boolean testConnectivity(Boolean accessRequired) 
	{
		final String mthdnm = clsnm + "testConnectivity";		
		boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm + ", accessRequired=" + accessRequired);
		
		// When access is not required, test is told to suppress its exception, and a failure comes
		// back as false.
		boolean suppressException = !accessRequired.booleanValue();
		
		// Builds a fresh instance on each call; testing neither uses nor sets the shared hadoopIO
		// or deviceVerified.
		HadoopIO hio = new HadoopIO(configuration, objectStoreName, pchName);
			
		boolean status = hio.test(suppressException);

		// Returns true once validateDeviceObject returns.
		if ( status && accessRequired.booleanValue() ) {
			// Access is required, so also validate the device object
			if(traceOn)
				logger.traceDetail("access is required, validate the device object");
			hio.validateDeviceObject();
			return true;
		}
		
		return status;
	}

	/**
	 * Creates/Validates the Hadoop storage device structure (device objects, chunks, ...)
	 * 
	 * @param phase - 1 creates the device object, any other value validates it and creates the structure
	 */
	public void initializeStorage(Integer phase) 
	{
		final String mthdnm = clsnm + "initializeStorage";		
		final boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm + ", phase=" + phase);
		
		// Create Device Documents for a new storage device.
		if ( phase.intValue() == 1 )
		{
			// Phase 1 only creates the device object. Any other value, including 0, validates the
			// device object and builds the structure.
			HadoopIO hio = new HadoopIO(configuration, objectStoreName, pchName);
			
			hio.createDeviceObject();
			return;
		}
		
		long startTm = System.currentTimeMillis();
		
		// Validate the information of the storage device document 
		HadoopIO hio = new HadoopIO(configuration, objectStoreName, pchName);
		
		hio.validateDeviceObject();
		
		hio.createStructure();
		
		if ( traceOn )
			logger.traceModerate("Created Hadoop storage device structure in " + (System.currentTimeMillis() - startTm)
					+ " milliseconds, URI=" + configuration.getServerURI()
					+ ", deviceId=" + configuration.getObjectId());
	}
	

	/**
	 * Creates a Content file in the storage device.
	 * 
	 * @param inputstream Stream to read from
	 * @param contentId ID of content object.
	 * @param hashSequence Hash sequence number.
	 * @param asyncReplication - Is this an asynchronous replication redo?
	 * @return (content size, whether existing content was reused by an async replication).
	 */
	public Object[] createContent(InputStream inputstream, Id contentId, Long hashSequence, Boolean asyncReplication)
	{
		final String mthdnm = clsnm + "createContent";		
		final boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm);
		
		verifyDevice();

		// Get top and bottom indices based on a hash value to avoid placement conflict
		int[] location = getLocation(contentId, hashSequence);	

		Object[] result;
		
		// On async replication, reuse previous content if it already exists
		if ( asyncReplication.booleanValue() ) {
			long size = hadoopIO.getObjectSize(contentId, location[0], location[1]);
			if ( size >= 0 )
			{
				result = new Object[]{Long.valueOf(size), Boolean.TRUE};
				if ( traceOn )
					logger.traceDetail(mthdnm + ", async replication detected existing content [" + contentId + "] existing size=" + size);
				return result;		
			}
		}

		long size = hadoopIO.createFile(inputstream, contentId, location[0], location[1], false);

		result = new Object[]{Long.valueOf(size), Boolean.FALSE};
		return result;		
	}

	/**
	 * Open a read stream to the content specified.
	 * 
	 * @param contentId Content ID to open.
	 * @param hashSequence Hash sequence number.
	 * @param storedSize Stored size of content.
	 * @param identity - Identity passed on to the stream.
	 * @return InputStream on the content; throws if the content doesn't exist.
	 */
	public InputStream openContent(Id contentId, Long hashSequence, Long storedSize, String identity)
	{
		final String mthdnm = clsnm + "openContent";
		boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm);

		verifyDevice();

		// Get top and bottom indices based on a hash value to avoid placement conflict
		int[] location = getLocation(contentId, hashSequence);

		// Check that the content exists
		long size = hadoopIO.getObjectSize(contentId, location[0], location[1]);
		// Only a negative size means the content is missing, so empty content still opens.
		if ( size < 0 ) 
		{
			// Content doesn't exist
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_SEGMENT_MISSING, new Object[]{0, hadoopIO.formatObjectPathForHandler(contentId, location[0], location[1]), storageDeviceId});
		}
		else
		{
			// The stream gets the caller's storedSize, not the size just read.
			HadoopStream stream = new HadoopStream(hadoopIO, storedSize, contentId, hashSequence, identity, location[0], location[1]);
			return stream;
		}	 
	}

	/**
	 * Delete a self contained content file.
	 * 
	 * @param contentId Content ID to delete.
	 * @param hashSequence Hash sequence number.
	 * @param deleteMethod Delete method.
	 * @param identity Identity of the caller, may be null.
	 * @return True on success; failures are reported by exception.
	 */
	public Boolean deleteContent( Id contentId, Long hashSequence, Integer deleteMethod, String identity)
	{
		final String mthdnm = clsnm + "deleteContent";
		boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm);

		verifyDevice();

		// Get top and bottom indices based on a hash value to avoid placement conflict
		int[] location = getLocation(contentId, hashSequence);

		// Remove the content object. If it fails this will throw an exception.
		hadoopIO.deleteFile(contentId, location[0], location[1]);

		// Would exception if error
		return Boolean.TRUE;
	}

	/**
	 * AsyncReplication backout handling to eliminate orphaned content.
	 * 
	 * Deletes the content the same way as {@link #deleteContent}.
	 * 
	 * @param contentId Content ID to delete.
	 * @param hashSequence Hash sequence number.
	 * @param deleteMethod Delete method.
	 * @return True on success; failures are reported by exception.
	 */
	public Boolean backoutContent( Id contentId, Long hashSequence, Integer deleteMethod)
	{
		// The caller's identity is not passed on; deleteContent gets null.
		boolean retval = deleteContent(contentId,hashSequence,deleteMethod,null);
		return retval;
	}

	/**
	 * Content Validation
	 * 
	 * @param contentId Content ID to validate.
	 * @param hashSequence Hash sequence number.
	 * @param size Size of content specified.
	 * @param identity Identity of the caller.
	 * @return Validation result from the Hadoop IO.
	 */
	public Object[] validateContent( Id contentId, Long hashSequence, Long size, String identity)
	{
		final String mthdnm = clsnm + "validateContent";
		boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm + ", contentId=" + contentId);

		verifyDevice();

		// Get top and bottom indices based on a hash value to avoid placement conflict
		int[] location = getLocation(contentId, hashSequence);

		return hadoopIO.validateContent(contentId, size, location[0], location[1]);
	}

	/**
	 * Disconnect from the storage Device.
	 */
	public void disconnect() {
		// Only traces; the shared hadoopIO and the verified flag are kept.
		final String mthdnm = clsnm + "disconnect";
		boolean traceOn = logger.isDetailTraceEnabled();
		if ( traceOn )
			logger.traceDetail(mthdnm);		
	}

	/**
	 * Ensure the device has been verified and the shared Hadoop IO instance is set.
	 */
	private void verifyDevice() 
	{
		final String mthdnm = clsnm + "verifyDevice";
		
		// Quick test to see if the device has been verified.
		if(deviceVerified.get()) {
			return;
		}
		
		// Concurrent first calls may each build and validate their own instance, and
		// setHadoopIOInstance keeps one of them. If validation throws, nothing is shared and the
		// next call validates again.
		HadoopIO hio = new HadoopIO(configuration, objectStoreName, pchName);
		
		// Validate the device object before sharing the instance
		hio.validateDeviceObject();
		if (setHadoopIOInstance(hio)) {
			if(logger.isDetailTraceEnabled())
				logger.traceDetail(mthdnm + ", set HadoopIO instance");
		}
		else if(logger.isDetailTraceEnabled()) {
			logger.traceDetail(mthdnm + ", HadoopIO instance already set");
		}
	}

	/**
	 * Compute the location in the Hadoop bucket hierarchy.
	 * 
	 * @param contentId UUID
	 * @param hashSequence Hash Sequence number.
	 * @return (top,bottom)
	 */
	private int[] getLocation(Id contentId, long hashSequence)
	{
		// Drop the 12 low order bits, then take the remainder by the top node count.
		int top;
		int bottom;  
		// Create, open, delete and validate each recompute this, so the same id and sequence must
		// always give the same location. Changing the formula or the node counts leaves stored
		// content unreachable. Example: 8192 >> 12 = 2, and with 10 top nodes top = 2. The shift
		// keeps the sign, so a negative sequence yields a top index of zero or below.
		long hashSeq = hashSequence >> 12;
		
		top = (int)( hashSeq % configuration.getTopNodes());

		// Add the absolute values of the UUID bytes and take the remainder by the bottom node count.
		byte[] bytes = contentId.getBytes();
		long sum = 0;  

		// Math.abs maps each byte into 0 to 128, so the sum and the bottom index are never
		// negative. A sum of 1000 with 64 bottom nodes gives bottom = 1000 % 64 = 40.
		for ( int i = 0; i < bytes.length; i++)
			sum += Math.abs(bytes[i]);

		bottom = (int)(sum % configuration.getBottomNodes());
		
		int[] location = new int[] { top, bottom };
		
		return location;
	}
	
	/**
	 * 
	 * @param hio - The HadoopIO instance
	 * @return true if the instance is set to 'hadoopIO'. This is the case normally.
	 */
	private synchronized boolean setHadoopIOInstance(HadoopIO hio)
	{
	    // hadoopIO is assigned before the flag is set, so a thread that reads true from
	    // deviceVerified also sees the instance. Only the first verified instance is kept; later
	    // ones are dropped.
	    if( hadoopIO == null) {
	        hadoopIO = hio;	        
	        deviceVerified.set(true);
	        return true;
	    }
	    
	    return false;
	       
	}

}
