package com.fentanix.engine.content.handlers.cloud.openstack;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.content.handlers.cloud.BaseCloudAdaptor;
import com.fentanix.engine.content.handlers.cloud.CloudStream;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;

/**
 * Cloud adaptor over an OpenStack container. load must run before any other method, because it
 * creates the OpenStackIO that every operation here uses.
 */
public class OpenStackAdaptor extends BaseCloudAdaptor
{
	  private static final Logger logger =
		      Logger.getLogger(OpenStackAdaptor.class, SubSystem.ContentStorage);

	  private static final String clsnm = "OpenStackAdaptor.";

	  private Configuration configuration = new Configuration();

	 private OpenStackIO openStackIO = null;

	  //----------------------------------------

	  public OpenStackAdaptor() 
	  {
	  }

	  // debugging aid string
	  @Override
	  public String toString()
	  {
	    return "OpenStackAdaptor." + configuration.objectId;
	  }

	  @Override
	  public void load(IndependentObject storageDevice,
			  String pchName, String objectStoreName) 
	  {
		  configuration.initialize(storageDevice,pchName,objectStoreName);
		  // The IO object is given the configuration, so configuration is initialized first.
		  openStackIO = new OpenStackIO(configuration,objectStoreName, pchName);
	  }

	  /* testConnectivity
	   * 
	   * Tests access to the OpenStack storage.
	   */
	  @Override
	  public void testConnectivity() 
	  {
		  openStackIO.test();
	  }

	  /* initializeStorage
	   * 
	   * Initializes the storage device; phase 1 tests access and creates the device object.
	   */
	  @Override
	  public void initializeStorage(int phase) 
	  {
		  if (phase == 1)
		  {
			  // test access to the storage
			  openStackIO.test();
			  // create the device object
			  openStackIO.createDeviceObject();
		  }
	  }

	  /*
	   * createContent
	   * 
	   * Creates the Object in the OpenStack container (the object name is based on the contentId)
	   * 
	   * Returns a two element Object[]:
	   * 
	   * Position 0: (long) The number of bytes written, or the size of the existing content
	   * Position 1: (Boolean)
	   * 
	   *  +-              FALSE if the content was written by this call
	   *  +-              TRUE  if the content pre-exists (only detected on async replication)
	   */
	  @Override
	  public Object[] createContent(InputStream inputStream, Id contentId, 
			  long hashSequence, boolean asyncReplication) 
	  {
		  // An existence error on write is requested unless the configuration turns the
		  // pre-existing content check off. The async path clears it after doing its own peek.
		  boolean errorContentExists = !configuration.avoidPreExistingContentCheck;
		  if (asyncReplication) 
		  {
			  // Peek for the content object being present, and if so just report that the
			  // content exists, and if negative (not present) allow this method to write the content.
			  long[] os = openStackIO.getObjectSize(contentId, true);
			  long size = os[0];
			  // A negative size means the object is absent, so zero-length content still counts as
			  // pre-existing here.
			  if (size >= 0) 
			  {
				  // indicate that the content pre-exists
				  Object[] ret = new Object[]{Long.valueOf(size), Boolean.TRUE};
				  if (logger.isDetailTraceEnabled())
				  {
					  logger.traceDetail("OpenStackAdaptor.createContent, async replication" +
							  " detected existing content [" + formatObjectName(contentId, 0) +
							  "] existing size=" + size );
				  }
				  return ret;
			  }
			  // indicate that the content doesn't exist, proceed with write
			  errorContentExists = false;
		  }
		  // upload the content, return the actual number of bytes uploaded plus the
		  // indication that the content object doesn't pre-exist because we've just created it
		  long count = openStackIO.createContentObject(inputStream, contentId, errorContentExists);
		  // count is boxed to a Long, which matches the size element of the pre-existing result.
		  return new Object[]{count, Boolean.FALSE};
	  }

	  /*
	   * openContentStream
	   * 
	   * Returns a cloud stream over the content. When the content may be segmented, the
	   * actual size and segment size are looked up from the stored object.
	   */
	  @Override
	  public InputStream openContentStream(Id contentId, long hashSequence, long contentSize, String identity)
	  {
		  long size = contentSize;
		  long segmentSize = configuration.segmentSize;
		  // Below the segment size, and with no override, the caller's size and the configured
		  // segment size are used without contacting the store. Element 2 of the size lookup holds
		  // the stored segment size.
		  if (contentSize >= configuration.segmentSize
				  || (configuration.segmentSizeOverridden))
		  {
			  // we're potentially segmented, figure out the segmentation
			  long[] os = openStackIO.getObjectSize(contentId, false);
			  size = os[0];
			  segmentSize = os[2];
		  }
		  // return the cloud handler stream
		  return new CloudStream(this,size,contentId,hashSequence,identity,segmentSize);
	  }
	  /*
	   * readContent - Reads content in the Cloud into <buffer> for the given range.
	   * 
	   * @return the number of bytes read or -1 to indicate that no more data is available.
	   */
		@Override
		public int readContent(Id contentId, long hashSequence, String identity,
				byte[] buffer, long[] range, long segmentSize)
				{
	    int count = openStackIO.readContent(contentId, buffer, range, segmentSize);
	    // A zero count is reported as -1, the end-of-data signal, so callers never get 0 from this
	    // method.
	    if (count == 0)
	      count = -1;
	    return count;
		}

	  /* deleteContent
	   * 
	   * Deletes the content segments, the manifest (if segmented) and segment zero from the Cloud 
	   * 
	   * @Param - contentId: the cnt id
	   * @Param - hashSequence: the hashSequence key
	   * @Param - deleteMethod: the deletion method
	   * @Param - identity: the identity
	   * 
	   * @Return the status of deleting segment zero 
	   * @Return false if the content doesn't exist 
	   */
	  @Override
	  public boolean deleteContent(Id contentId, long hashSequence, 
			  int deleteMethod, String identity) 
	  {
		  boolean traceOn = logger.isDetailTraceEnabled();
		  logger.traceDetail("OpenStackAdaptor.deleteContent, contentId=" + contentId);
		  // Element 0 is the size, negative when the object is absent. Element 1 is the segment
		  // count.
		  long[] os = openStackIO.getObjectSize(contentId, true);
		  long size = os[0];
		  int segments = (int)os[1]; 
		  if (size < 0)
		  {
			  // can't possibly delete something that doesn't exist...
			  if (traceOn)
				  logger.traceDetail("content doesn't exist, contentId=" + contentId);
			  return false;
		  }
		  // Existing content always has at least segment zero.
		  ExtUtil._assert(segments > 0,"segmentCount > 0");
		  // Deletion order is the higher segments from the top down, then the manifest (only when
		  // segmented), then segment zero last. For 3 segments that is 2, 1, manifest, 0.
		  boolean status = false;
		  if (traceOn)
			  logger.traceDetail("deleteContent, size=" + size + ", segments=" + segments);
		  // delete the higher segments of a large (segmented) object
		  for (int i=segments-1; i>0; --i)
		  {
			  // delete the segment
			  status = openStackIO.deleteContent(contentId,i);
			  if (traceOn)
				  logger.traceDetail("deleted segment [" +i + "] status=" +status);
		  }
		  // A single-segment object has no manifest; segment zero holds the whole content.
		  if (segments > 1)
		  {
			  // need to delete the manifest object
			  status = openStackIO.deleteContent(contentId,-1);
			  if (traceOn)
				  logger.traceDetail("deleted manifest, status=" + status);
		  }
		  // delete segment zero
		  status = openStackIO.deleteContent(contentId,0);
		  if (traceOn)
			  logger.traceDetail("deleted segment 0, status=" + status);
		  // Only the status of the segment zero delete is returned. Earlier statuses are only
		  // traced.
		  return status;
	  }
	
	  /* backoutContent
	   * 
	   *  Remove the data which attempted to be added to Cloud repository
	   * 
	   *  Discovers the segments that were written, deletes them in reverse order and then
	   *  deletes the manifest object. Returns true if any segment was found.
	   */
	  @Override
	  public boolean backoutContent(Id contentId, long hashSequence, int deleteMethod) 
	  {
		  boolean traceOn = logger.isDetailTraceEnabled();
		  logger.traceDetail("OpenStackAdaptor.backoutContent, contentId=" + contentId);

		  boolean status = false;
		  int segments = 0;
		  // count the segments present
		  int segid = 0;
		  // Probes segment ids 0, 1, 2, ... and stops counting at the first id whose size is
		  // negative.
		  for (;;)
		  {
			  long segsz = openStackIO.getSegmentSize(contentId, segid);
			  if (segsz < 0)
				  break;
			  // account the segment
			  segments++;
			  segid++;
		  }
		  // log the number of segments actually discovered
		  if (traceOn)
			  logger.traceDetail("discovered " + segments + " content segments");

		  // Deletes from the highest discovered id down to and including segment zero.
		  for (int i=segments - 1; i>=0; --i)
		  {
			  // delete the segment
			  status = openStackIO.deleteContent(contentId,i);
			  if (traceOn)
				  logger.traceDetail("deleted segment object " + i + ", status=" +status);
		  }
		  // delete the manifest object
		  status = openStackIO.deleteContent(contentId,-1);
		  if (traceOn)
			  logger.traceDetail("deleted manifest object, status=" + status);
		  // The manifest delete runs even when no segment was found, and its status is not
		  // returned. The result only says whether any segment existed.
		  return segments > 0;
	  }
	
	  /* validateContent
	   * 
	   * Confirms that the content exists and that its size matches the expected size.
	   * 
	   * @Param contentId - the cnt id
	   * @Param hashSequence  - the digest
	   * @Param size - The size of the file
	   * @Param identity - The identity
	   * 
	   * Returns: An Object array whose first element is the validation result code (int). Valid values of this result code are: 
	   *       0 (ASA_VALIDATE_OK), content exists and size matches the input size parameter;
	   *      -1 (ASA_VALIDATE_MISSING), content was not found;
	   *      -2 (ASA_VALIDATE_WRONG_SIZE), content size does not match the input size parameter;
	   *      -3 (ASA_VALIDATE_ERROR), content could not be validated for some other reason. 
	   *  
	   *                The second element of the object array is the size as a java.lang.Long, or zero if the content doesn't exist.
	   *                The third element of the object array is a string with the object name (and error message on access failure).
	   *                
	   */

	  @Override
	  public Object[] validateContent(Id contentId, long hashSequence, long size, String identity)
	  {
		  int status = 0;
		  
		  boolean traceOn = logger.isDetailTraceEnabled();
		  if (traceOn)
			  logger.traceDetail("OpenStackAdaptor.validateContent, contentId=" + contentId + ", size=" + size);
		  // objnam starts as segment zero's name. It is later reassigned to the segment being
		  // probed and finally to the manifest, so each error result names the object involved.
		  String objnam = formatObjectName(contentId, 0);
		  // first step is to locate the content, and ensure that it's present, and if
		  // so, what the size is
		  long contentSize = 0;
		  int segmentCount = 0;
		  
		  try
		  {
			  // get object size and segment count
			  long []os = openStackIO.getObjectSize(contentId, true);
			  contentSize = os[0];
			  segmentCount = (int)os[1];
		  } catch (Exception e) 
		  {
			  String errMsg = "OpenStackAdaptor.validateContent" +
	  		", failed to access content: " + objnam;
			  logger.error( errMsg, e);
			  String objerror = objnam + " : " + e.getLocalizedMessage();
			  // On a failed lookup the third element carries the name plus the exception message,
			  // and the size is 0.
			  return new Object[] {-3, 0L, objerror};
		  }
		  if (contentSize < 0)
		  {
			  // content doesn't exist, return missing content status
			  logger.error("OpenStackAdaptor.validateContent, content doesn't exist: " + objnam);
			  return new Object[]{-1, 0L, objnam};
		  }
		  ExtUtil._assert(segmentCount > 0, "segmentCount > 0");
		  // With one segment, the stored size is compared directly with the expected size.
		  if (segmentCount == 1)
		  {
			  // non segmented data
			  status = (contentSize == size) ? 0 : -2;
			  // log the status message if tracing is enabled
			  if (traceOn && status == 0)
				  logger.traceDetail("OpenStackAdaptor.validateContent, AOK: " + objnam);
			  if (status != 0) // only log if an error occurred
				  logger.error("OpenStackAdaptor.validateContent, bad size, expected: " + size + ", actual: " + contentSize + " : " + objnam);
			  return new Object[]{status, contentSize, objnam};
		  }
		  // if we get there we have segmented data
		  int missingSegments = 0;
		  long combinedSize = 0;
		  // do not stop if a missing segment is found, sum the
		  // sizes of all of the encountered segments nevertheless
		  try {
			  // Every segment is probed even after one is found missing, so the trace reports the
			  // full missing count. Example: segments of 100, 100 and 50 bytes sum to 250, which
			  // must equal size.
			  for (int i=0; i<segmentCount; ++i)
			  {
				  objnam = formatObjectName(contentId,i);
				  long segmentSize = openStackIO.getSegmentSize(contentId, i);
				  if (segmentSize < 0)
				  {
					  // segment should exist but doesn't.
					   missingSegments++;
				  }
				  else
				  {
					  // normal result, account this segment size
					  combinedSize += segmentSize;
				  }
			  }
		  } catch(Exception e) 
		  {
			  String errMsg = "OpenStackAdaptor.validateContent, failed to access content: " + objnam;
			  logger.error( errMsg, e);
			  // Unlike the earlier access failure, this result carries only the segment name,
			  // without the exception message.
			  return new Object[]{-3, 0L, objnam};
		  }

		  if (traceOn)
			  logger.traceDetail("size of [" + segmentCount + "] segments=" + combinedSize + ", expected size=" + size + ", detected [" + missingSegments + "] missing segments");
		  // default manifest object name for message
		  objnam = formatObjectName(contentId,-1);
		  // Missing segments take precedence over a size mismatch and report size 0.
		  if (missingSegments > 0)
		  {
			  // missing content
			  logger.error("OpenStackAdaptor.validateContent, missing " + missingSegments + " content segments: " + objnam);
			  return new Object[]{-1, 0L, objnam};
		  }
		  if (combinedSize == size)
		  {
			  // AOK
			  return new Object[]{0, combinedSize,objnam};
		  }
		  // if we get there we have a size mismatch
		  logger.error("OpenStackAdaptor.validateContent, wrong segmented content size, expected: " + size + ", actual: " + combinedSize + " : " + objnam);
		  return new Object[]{-2, combinedSize, objnam};
	  }

	  // disconnect
	  @Override
	  public void disconnect() {
		  // nothing to do		
	  }

	  // format part of an object name
	  private String formatObjectName(Id objectId, int segment)
	  {
		  // Segment -1 names the manifest object; 0 and up name the segments, as used by
		  // deleteContent.
		  return OpenStackIO.getObjectName(objectId, segment);
	  }


}
