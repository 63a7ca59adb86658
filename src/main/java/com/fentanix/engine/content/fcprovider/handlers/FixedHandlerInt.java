package com.fentanix.engine.content.fcprovider.handlers;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.util.Id;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Interface to handler for fixed content devices.
 */
public interface FixedHandlerInt
{
   /**
    * Validate access to the persistent device.
    * 
    * <p><b>DebugPhase:</b>
    * This method will generate validate content provider definition trace points
    * depending on the value of the configuration parameter <code>debugPhase</code>.
    * 
    * @param fDevice
    *        fixed content device to handle
    * @param configuration
    *        device configuration parameters
    * @param siteId
    *        id of the site
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there are any issues accessing the device. =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CONNECTION_FAILED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INVALID_DEVICE},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INITIALIZATION_FAILED}
    */
   void validateDevice(FixedContentDevice fDevice, Map<String, Object> configuration, Id siteId);
   
   /**
    * Connect to the device and validate access credentials.
    * 
    * @param fcd
    *        fixed content device to connect
    * @param configuration
    *        device configuration parameters
    * @param siteId
    *        id of the site
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there are any issues accessing the device. =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CONNECTION_FAILED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INVALID_DEVICE},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INITIALIZATION_FAILED}
    */
   void connect(FixedContentDevice fcd, Map<String, Object> configuration, Id siteId);
   /**
    * Disconnect from the device.  It is assume that it is a best effort attempt.
    * 
    * @param force
    *        if true, the disconnect will be forced.
    */
   void disconnect(boolean force);
   
   /**
    * Refresh the connection to the storage device (if applicable/time based).
    * @throws com.fentanix.api.exception.EngineRuntimeException if there are any issues refreshing the connection
    */
   void refreshConnection();

   /**
    * Create content in the fixed content provider.
    * 
    * @param source
    *        content to store
    * @param seqNumbers
    *        sequence numbers of the content elements
    * @param contentId
    *        id of the content
    * @param migrationId
    *        id of the migration
    * @param retentionDate
    *        date after which this object may be deleted
    * @param FCPResourceString 
    * 		 the resource string. can be NULL
    * @return	the storage location of the content
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there are any issues storing the content of this involves an invalid id for deletion or  disabled =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CANNOT_CREATE},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CANNOT_CREATE_INVALID_DATE},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_UNSUPPORTED_OPERATION_FOR_RETENTION_STRATEGY},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_ALREADY_DELETED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_UNSUPPORTED_OPERATION_FOR_RETENTION_STRATEGY},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CANNOT_CREATE_INVALID_DATE}
    */
   Map<String, Object> createContent(File[] source, int[] seqNumbers, Id contentId, Id migrationId, Date retentionDate, String FCPResourceString);
   
   /**
    * Open the specified object to read the data - note - only one content stream
    * per appid.
    * 
    * @param storageInfo
    *        content storage info returned by #createContent
    * @param elementSequenceNumber
    *        sequence number of the element to read
    * @return size in bytes of stream in fixed content provider.
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there are any issues reading the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CANNOT_ACCESS},
    *   {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INVALID_PARAMETERS},
    *     {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_UNSUPPORTED_OPERATION_FOR_RETENTION_STRATEGY},
    *     {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CANNOT_ACCESS_WITH_CAUSE}
    */
   long open(Map<String, Object> storageInfo, int elementSequenceNumber);
   
   /**
    * Close the current specified object.  Only valid after a #open was successfully executed.
    */
   void close();
   
   /**
    * Read next bytes in the open object.  Only valid after a #open was successfully executed.
    * 
    * @param buffer
    *        buffer to read into
    * @return number of bytes read
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception reading the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION}
    */
   int read(byte[] buffer);
   
   /**
    * Skip n number of bytes in input stream.
    * 
    * @param n
    *        number of bytes to skip and return
    * @return number of bytes skipped
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception obtaining the next byte, or if the content cannot be accessed
    *          =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_CANNOT_ACCESS},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION}
    */
   long skip(long n);
   
   /**
    * Check to if the piece of content exists in this content provider.
    * 
    * @param storageInfo
    *        storage info returned by #createContent
    * @return true if the object exists, false if it does not
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION}
    */
   boolean exists(Map<String, Object> storageInfo);
   
   /**
    * Return the length of the content of hold object.
    * 
    * @param storageInfo
    *        storage info returned by #createContent
    * @param elementSequenceNumber
    *        sequence number of the element
    * @return length of the content of hold object
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION}
    */
   long size(Map<String, Object> storageInfo, int elementSequenceNumber);

   /**
    * Get the retention date of the object associated with the given storage location.
    * 
    * @param storageInfo
    *        storage info returned by #createContent
    * @return scheduled expiration date and time for the content object
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_ALREADY_DELETED}
    */
   Date getRetentionDate(Map<String, Object> storageInfo);
   
   /**
    * Alters the retention date of the object associated with the given storage location.
    * 
    * @param oldDate
    *        old expected date
    * @param newDate
    *        new expected date
    * @param storageInfo
    *        storage info returned by #createContent
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_ALREADY_DELETED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_UPDATE_RESTRICTED_DECREASE_DATE},
    *         {@link com.fentanix.api.exception.ExceptionCode#FCP_UPDATE_MAX_TIME_EXCEEDED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_UPDATE_RESTRICTED_SET_INDEFINITE}
    */
   void alterRetentionDate(Map<String, Object> storageInfo, Date oldDate, Date newDate);
   
   /** Alters the retention date of the object.  This version of the call includes the resource
    *  string currently associated with the content.
    *  
    *  @param storageInfo
    *  	      storage info returned by #createContent
    *  @param oldDate
    *  	      old expected date
    *  @param newDate
    *  	      new expected date
    *  @param FCPResourceString 
    * 		 the resource string. can be NULL
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_ALREADY_DELETED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_UPDATE_RESTRICTED_DECREASE_DATE},
    *         {@link com.fentanix.api.exception.ExceptionCode#FCP_UPDATE_MAX_TIME_EXCEEDED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_UPDATE_RESTRICTED_SET_INDEFINITE}
    */
   void alterRetentionDate(Map<String, Object> storageInfo, Date oldDate, Date newDate, String FCPResourceString);
      
   /**
    * Delete the object associated with the given storage.
    * 
    * @param storageInfo
    *        storage info returned by #createContent
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_ALREADY_DELETED}
    */
   void deleteContent(Map<String, Object> storageInfo);

   /**
    * Pre-initialize a dynamic endpoint device.
    * 
    * @param objectStoreId
    *        Id of the object store
    * @param storageAreaId
    *        Id of the storage area
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is a problem communicating with the endpoint
    */
   void preinitializeDevice(Id objectStoreId, Id storageAreaId);   
     
   /**
    * Check to see if the fixed content provider supports the resource string.
    * The format of the resource string is 'key name':'key value'.
    * @param resourceString 
    *        the resource string to check
    * @return true if the resource string is valid, false otherwise.
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION}
    */
   boolean validateResourceString(String resourceString);
   
   /**
    * Check if the retention date is allowed to change on the given storageInfo
    * 
    * @param storageInfo
    *        storage info returned by #createContent
    * @param newDate
    *        new expected date
    * @param FCPResourceString 
    *        the resource string. can be NULL
    * @return a code telling whether the retention date can be changed on the given storageInfo
    * @throws com.fentanix.api.exception.EngineRuntimeException
    *         if there is an exception checking the content =
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_ALREADY_DELETED},
    *         {@link com.fentanix.api.exception.ExceptionCode#CONTENT_FCP_INTERNAL_EXCEPTION}
    */
   public int isRetentionDateAllowed(Map<String, Object>  storageInfo, Date newDate,
		   								String FCPResourceString);
}
