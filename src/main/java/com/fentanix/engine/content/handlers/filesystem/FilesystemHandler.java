package com.fentanix.engine.content.handlers.filesystem;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.handlers.StorageHandlerInt;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Storage handler for a file system device. The FilesystemIO used for content is installed by
 * verifyDevice on the first content operation and is never replaced afterwards.
 */
public class FilesystemHandler implements StorageHandlerInt {

	  private static final Logger logger =
		      Logger.getLogger(FilesystemHandler.class, SubSystem.ContentStorage);

	  private static final String clsnm = "FilesystemHandler.";

	  /**
	   * Read without locking as a fast path. It is set to true only together with fsio, under the
	   * lock in setFilesystemIOInstance.
	   */
	  private AtomicBoolean deviceVerified = new AtomicBoolean(false);
	  private Configuration configuration = null;
	  private String objectStoreName = null;
	  private Id storageDeviceId = null;
	  private String pchName = null;

	  private FilesystemIO fsio = null;

	  @Override
	  public void load(IndependentObject storageDevice) {
	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "load");

	    configuration = new Configuration();
	    configuration.initialize(storageDevice);

	    // objectStoreName is purely used for messages
	    // pchName is used for PCH event monitoring (we'll use the object id when not available)
	    String osId = storageDevice.getObjectReference().getObjectStoreIdentity();
	    // The store identity may be a plain name rather than an Id. In that case the name itself
	    // is used, or "Object Store" when it is null.
	    Id objectStoreId = Id.asIdOrNull(osId);
	    if (objectStoreId == null)
	        objectStoreName = osId != null ? osId: "Object Store";  // this guarantees its non-null
	    else
	    {
	    	// get the cached object store configuration data
	    	ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
	    	objectStoreName = osc.getObjectStoreName();
	    }
	    storageDeviceId = ((IndependentObjectImpl)storageDevice).getObjectId();
	    // $PCHNAME is used when present; otherwise the device object id string is used.
	    if (storageDevice.getProperties().isPropertyPresent("$PCHNAME"))
	      pchName = storageDevice.getProperties().getStringValue("$PCHNAME");
	    else
	      pchName = storageDeviceId.toString();
	    	
	    if (traceOn)
	      logger.traceDetail(clsnm + "load objectStoreName=" + objectStoreName + ", storageDeviceId=" + storageDeviceId + ", pchName=" + pchName);
	  }

	  @Override
	  public Integer capabilitySupported(Integer capability) {

	    // supported capabilities 1 and 2 are allowed (1), anything else is not supported (-1)
	    if (capability.intValue() == 1)
	      return 1;
	    if (capability.intValue() == 2)
	      return 1;
	    return -1;
	  }

	  /**
	   * Tests the connection to the storage device.
	   * The "accessRequired" parameter indicates whether an exception should be thrown on failure,
	   * or false should be returned rather than throwing an exception.
	   *
	   * Throws an EngineRuntimeException, ExceptionCode.CONTENT_ASA_TEST_DEVICE_FAILED when
	   * a problem occurs and we are unable to access the storage device.
	   *
	   * @return true on success, false if accessRequired is false and the test fails.
	   * @throws EngineRuntimeException if the test failed and accessRequired is true.
	   */
	  @Override
	  public Boolean testConnectivity(Boolean accessRequired)
	  {
		    boolean traceOn = logger.isDetailTraceEnabled();
		    if (traceOn)
		      logger.traceDetail(clsnm + "testConnectivity, accessRequired=" + accessRequired);

		    // use a temporary io object
		    FilesystemIO tio = new FilesystemIO(configuration);
		    // The temporary object is built from configuration alone, so this test does not depend
		    // on verifyDevice having run.
		    boolean access = false;

		    // test the root directory and validate the device file
		    try
		    {
		      // access becomes true only when the root directory test passes. A validateDeviceFile
		      // failure afterwards resets it to false through the catch.
		      if (tio.testRootDirectory(false))
		        access = true;
		      tio.validateDeviceFile();
		    }
		    catch (Throwable t)
		    {
		    	if (traceOn)
		    		logger.traceDetail(clsnm + "testConnectivity, test root / validate device threw exception: " + t.getLocalizedMessage() + ", rootDirectory=" + configuration.rootDirectory);
		    	// With accessRequired, the throwable, including an Error, is wrapped as the cause.
		    	// Otherwise it is dropped and false is returned.
		    	if (accessRequired)
		    		throw new EngineRuntimeException(t,
		    				ExceptionCode.CONTENT_ASA_TEST_DEVICE_FAILED,
		    				new Object[] {configuration.objectId, configuration.rootDirectory});
		    	access = false;
		    }

		    // when access isn't required, avoid throwing an exception
		    if (accessRequired && !access)
		      throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_TEST_DEVICE_FAILED,
		    		  new Object[] {configuration.objectId, configuration.rootDirectory});

		    return access;
	  }

	  /**
	   * Initializes the storage device. Phase 1 only creates the device file.
	   * Any other phase validates the device file and creates the
	   * storage device directory structure.
	   *
	   */
	  @Override
	  public void initializeStorage(Integer phase)
	  {
	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "initializeStorage, phase=" + phase);

	    // Any phase other than 1, not just 2, goes on to validate the device file and build the
	    // structure. Validation comes first, so the structure is created only under a valid device
	    // file.
	    if (phase.intValue() == 1)
	    {
	      FilesystemIO tio = new FilesystemIO(configuration);
	      tio.createDeviceFile();
	      return;
	    }

	    // phase 2, create the device file top and bottom directory structure
	    long startTm = System.currentTimeMillis();
	    FilesystemIO tio = new FilesystemIO(configuration);
	    tio.validateDeviceFile();
	    tio.createStructure();
	    if (traceOn)
	      logger.traceModerate("Created filesystem storage device structure in "
	        + (System.currentTimeMillis()-startTm) + " milliseconds, root directory=" + configuration.rootDirectory);
	  }

	  @Override
	  public Object[] createContent(InputStream inputStream,
	                                Id contentId, Long hashSequence, Boolean asyncReplication) {

	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "createContent");

	    // We must verify the device before creating content
	    verifyDevice();

	    // getLocation reads the device file version from fsio, so verifyDevice must run first.
	    int[] location = getLocation(contentId, hashSequence);
	    // if record file distribution is enabled and PCH is running, record the
	    // top directory in the file distribution counters.
	    if ((configuration.recordFileDistribution) && (PCH.isRunning))
	    {
	    	// The counter name is the top directory index, so events are counted per top
	    	// directory.
	    	String counterName = Integer.toString(location[0]);
		    Event pchFileDistribution = PCH.lookupEventByServer("FilesystemHandler.createContent", counterName);
		    pchFileDistribution.recordEvent();
	    }
	    long[] info = fsio.createFile(inputStream, contentId, location[0], location[1], asyncReplication);
	    Object[] result = new Object[2];
	    result[0] = info[0];
	    // Element 1 is TRUE only when FilesystemIO reports 1 in its second slot. Element 0 is its
	    // first slot, boxed as a Long.
	    result[1] = (info[1]==1);
	    return result;
	  }

	  /**
	   * Returns an InputStream over the stored file. The storedSize parameter is not used.
	   */
	  @Override
	  public InputStream openContent(Id contentId, Long hashSequence, Long storedSize, String identity) {
	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "openContent");

	    // We must verify the device before accessing content
	    verifyDevice();

	    int[] location = getLocation(contentId, hashSequence);
	    return fsio.openFile(contentId, location[0], location[1]);
	  }

	  @Override
	  public Boolean deleteContent(Id contentId, Long hashSequence,
	                              Integer deleteMethod, String identity) {
	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "deleteContent");

	    // We must verify the device before accessing content
	    verifyDevice();

	    int[] location = getLocation(contentId, hashSequence);
	    return fsio.deleteFile(contentId, location[0], location[1], deleteMethod.intValue());
	  }

	  @Override
	  public Boolean backoutContent(Id contentId, Long hashSequence,
	                               Integer deleteMethod) {
	    // Backout is a plain delete with no identity.
	    return deleteContent(contentId, hashSequence, deleteMethod, null);
	  }

	  /**
	   * Validates the stored file against the expected size.
	   *
	   * @return the object array produced by FilesystemIO.validateFile.
	   */
	  @Override
	  public Object[] validateContent(Id contentId, Long hashSequence, Long size, String identity) {

	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "validateContent");

	    // We must verify the device before accessing content
	    verifyDevice();

	    int[] location = getLocation(contentId, hashSequence);
	    return fsio.validateFile(contentId, location[0], location[1], size);
	  }

	  @Override
	  public void disconnect() {
	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "disconnect");
	  }

	  /*
	   * Returns the name of the file based on the contentId and hashSequence; testExistence is
	   * passed on to FilesystemIO.computeFilename.
	   */
	  public String getFilename(Id contentId, Long hashSequence, Boolean testExistence)
	  {
	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "getFilename");
	    // This path does not call verifyDevice, so fsio must already have been set by an earlier
	    // content operation.
	    int[] location = getLocation(contentId, hashSequence);
	    return fsio.computeFilename(contentId, location[0], location[1], testExistence);
	  }

	  /**
	   * Validates the device file once and installs the FilesystemIO instance used by the handler.
	   */
	  private void verifyDevice()
	  {
	    if (deviceVerified.get())
	      return;

	    // Threads that pass the check above at the same time may each build and validate an
	    // instance. Only the first to reach setFilesystemIOInstance installs it; the others are
	    // discarded.
	    FilesystemIO io = new FilesystemIO(configuration, objectStoreName, storageDeviceId, pchName);
	    io.validateDeviceFile();
	    if (setFilesystemIOInstance(io))
	    {
	      if (logger.isDetailTraceEnabled())
	        logger.traceDetail(clsnm + "verifyDevice, set FilesystemIO instance");
	    }
	    else
	    {
	      if (logger.isDetailTraceEnabled())
	        logger.traceDetail(clsnm + "verifyDevice, didn't set FilesystemIO instance");
	    }
	  }

	  /**
	   * Synchronized so that fsio and the flag change once, together. A later call never replaces
	   * fsio.
	   */
	  private synchronized boolean setFilesystemIOInstance(FilesystemIO io)
	  {
	    if (fsio == null)
	    {
	      fsio = io;
	      deviceVerified.set(true);
	      return true;
	    }
	    return false;
	  }

	  /*
	   * Computes the top and bottom directory indexes.
	   *   device file version 52100: top is based on the full hash sequence
	   *   otherwise: top is based on the hash sequence shifted right 12 bits
	   * The bottom index is based on the sum of the absolute byte values of the contentId.
	   */
	  private int[] getLocation(Id contentId, long hashSequence)
	  {
	    long top = 0;
	    int swVersion = fsio.getDeviceFileVersion();
	    // Example with topNodes 10 and hashSequence 5000: version 52100 gives 5000 % 10 = 0;
	    // otherwise 5000 >> 12 = 1, and 1 % 10 = 1. top keeps the sign of hashSequence, so it lies
	    // between -(topNodes-1) and topNodes-1.
	    if (swVersion == 52100)
	      top = hashSequence % configuration.topNodes;
	    else
	    {
	      long hashSeq = hashSequence;
	      hashSeq = hashSeq >> 12;
	      top = hashSeq % configuration.topNodes;
	    }
	    byte []bytes = contentId.getBytes();
	    long sum = 0;
	    for (int i=0; i<bytes.length; ++i) {
	      // Math.abs acts on the byte widened to int, so -128 contributes 128 and the sum is never
	      // negative. bottom therefore lies in 0 to bottomNodes-1. Example: a byte sum of 1005
	      // with 20 bottom nodes gives bottom 5.
	      sum += Math.abs(bytes[i]);
	    }
	    long bottom = sum % configuration.bottomNodes;
	    // Both indexes are smaller in magnitude than the int node counts, so the casts lose
	    // nothing.
	    int[] location = new int[] {(int)top, (int)bottom};
	    return location;
	  }

}
