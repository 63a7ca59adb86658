package com.fentanix.engine.content.handlers.cloud;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.handlers.StorageHandlerInt;
import com.fentanix.engine.content.handlers.cloud.openstack.OpenStackAdaptor;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;

/**
 * Storage handler for a cloud (OpenStack) device: each call is passed to the cloud adaptor that
 * load creates for the device.
 */
public class CloudHandler implements StorageHandlerInt {

	  private static final Logger logger =
		      Logger.getLogger(CloudHandler.class, SubSystem.ContentStorage);

	  private static final String clsnm = "CloudHandler.";

	  private BaseCloudAdaptor adaptor = null;

	  @Override
	  public void load(IndependentObject storageDevice) {
	    boolean traceOn = logger.isDetailTraceEnabled();
	    if (traceOn)
	      logger.traceDetail(clsnm + "load");

	    // objectStoreName is used for messages, pchName for PCH event monitoring (the device id
	    // when $PCHNAME is absent)
	    String objectStoreName;
	    String osId = storageDevice.getObjectReference().getObjectStoreIdentity();
	    Id objectStoreId = Id.asIdOrNull(osId);
	    if (objectStoreId == null)
	      objectStoreName = osId != null ? osId : "Object Store";
	    else
	      objectStoreName = ObjectStoreCache.getObjectStoreCache(objectStoreId).getObjectStoreName();
	    String pchName;
	    if (storageDevice.getProperties().isPropertyPresent("$PCHNAME"))
	      pchName = storageDevice.getProperties().getStringValue("$PCHNAME");
	    else
	      pchName = ((IndependentObjectImpl) storageDevice).getObjectId().toString();

	    adaptor = new OpenStackAdaptor();
	    adaptor.load(storageDevice, pchName, objectStoreName);
	    if (traceOn)
	      logger.traceDetail(clsnm + "load objectStoreName=" + objectStoreName + ", pchName=" + pchName + ", adaptor=" + adaptor);
	  }

	  /**
	   * Capability 1 (the delete method supported) is 0, a standard delete, since the adaptor
	   * deletes the same way whatever the method; capability 2 (synchronous replication) is
	   * supported; anything else is not (-1).
	   */
	  @Override
	  public Integer capabilitySupported(Integer capability) {
	    if (capability.intValue() == 1)
	      return 0;
	    if (capability.intValue() == 2)
	      return 1;
	    return -1;
	  }

	  /**
	   * @return true when the store can be reached; false when it can't and access is not
	   *         required, else the adaptor's exception is thrown.
	   */
	  @Override
	  public Boolean testConnectivity(Boolean accessRequired) {
	    try
	    {
	      adaptor.testConnectivity();
	      return true;
	    }
	    catch (EngineRuntimeException e)
	    {
	      if (logger.isDetailTraceEnabled())
	        logger.traceDetail(clsnm + "testConnectivity failed: " + e.getLocalizedMessage());
	      if (accessRequired)
	        throw e;
	      return false;
	    }
	  }

	  @Override
	  public void initializeStorage(Integer phase) {
	    adaptor.initializeStorage(phase.intValue());
	  }

	  @Override
	  public Object[] createContent(InputStream inputStream, Id contentId, Long hashSequence, Boolean asyncReplication) {
	    return adaptor.createContent(inputStream, contentId, hashSequence.longValue(), asyncReplication.booleanValue());
	  }

	  @Override
	  public InputStream openContent(Id contentId, Long hashSequence, Long storedSize, String identity) {
	    return adaptor.openContentStream(contentId, hashSequence.longValue(), storedSize.longValue(), identity);
	  }

	  @Override
	  public Boolean deleteContent(Id contentId, Long hashSequence, Integer deleteMethod, String identity) {
	    return adaptor.deleteContent(contentId, hashSequence.longValue(), deleteMethod.intValue(), identity);
	  }

	  @Override
	  public Boolean backoutContent(Id contentId, Long hashSequence, Integer deleteMethod) {
	    return adaptor.backoutContent(contentId, hashSequence.longValue(), deleteMethod.intValue());
	  }

	  @Override
	  public Object[] validateContent(Id contentId, Long hashSequence, Long size, String identity) {
	    return adaptor.validateContent(contentId, hashSequence.longValue(), size.longValue(), identity);
	  }

	  @Override
	  public void disconnect() {
	    adaptor.disconnect();
	  }
}
