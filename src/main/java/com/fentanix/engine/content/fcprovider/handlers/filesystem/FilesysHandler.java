/*
 * Front end for one fixed content device stored on a file system: it builds a Configuration from
 * the device settings, picks a BaseFileAdaptor subclass by name, and forwards each content
 * operation to that adaptor after tracing it. validateDevice checks a configuration without
 * keeping anything, while connect keeps the configuration, adaptor and device id, and only once
 * the root directory test passes. The content methods use the adaptor without a null check, so
 * they need a successful connect first; disconnect alone tolerates a missing adaptor. Deletion is
 * refused while the adaptor reports a retention date.
 */
package com.fentanix.engine.content.fcprovider.handlers.filesystem;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Map;

/**
 * The FilesysHandler class is the public API to support content writing and reading to a file system.
 */
public class FilesysHandler {
	private static final String clsnm = "FilesysHandler-";
    private static final Logger logger = Logger.getLogger(FilesysHandler.class, 
    		SubSystem.FixedContentProvider);
    
	 // The device's parameterization, captured when connecting.
	 private Configuration params = null;
	 
	 // This is the id of the FixedContentDevice.
	 private Id fxDeviceId = null;
	 
	 // The file system adaptor handles interactions with the file system.
	 // The file system adaptor's implementation can be found in Java classes
	 // that extend the BaseFileAdaptor class.
	 private BaseFileAdaptor adaptor = null;
	 
	 /**
	  * Builds a throwaway configuration and adaptor; a missing root directory is logged and
	  * rethrown as EngineRuntimeException with E_FAILED, and nothing is stored on this handler.
	  */
	 public void validateDevice(FixedContentDevice fcd, Map<String, Object> devConfig, Id siteId) {
		   logger.traceDetail(clsnm + "validateDevice, fcdId=" + fcd.get_Id());
		   Configuration p = new Configuration(fcd, devConfig, siteId);
		   BaseFileAdaptor fa = createAdaptor(p);
		   fa.validateConfiguration();
           // Test the file system
           try {
               fa.testRootDirectory();
               logger.traceDetail(clsnm + "successful device validation");
           } catch (FileNotFoundException x) {
               logger.error(clsnm + "device validation failed, missing root directory, fcdId=" + fcd.get_Id() +
            		   ", root=" + p.rootDirectory, x);
               throw new EngineRuntimeException(ExceptionCode.E_FAILED, x);
           }
	 }
	 
	 /**
	  * Unlike validateDevice it does not call validateConfiguration. The fields are assigned only
	  * after testRootDirectory returns, so a failed connect leaves the state of an earlier
	  * connection unchanged.
	  */
	 public void connect(FixedContentDevice fcd, Map<String, Object> devConfig,  Id siteId) {
        // Create the adaptor and check that its root directory is reachable.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "connect, fcdId=" + fcd.get_Id());
        }
        Configuration p = new Configuration(fcd, devConfig, siteId);
        try {
            BaseFileAdaptor fa = createAdaptor(p);
            fa.testRootDirectory();
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("successful device validation");
            }
            this.params = p;
            this.adaptor = fa;
            this.fxDeviceId = fcd.get_Id();
        } catch (FileNotFoundException x) {
            logger.error(clsnm + "failed to connect to the device, fcdId=" + fcd.get_Id() +
                    ", root=" + p.rootDirectory, x);
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, x);
        }
	 }
	 
	 public void disconnect(boolean shutdown) {
	    if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "disconnect, fcdId=" + fxDeviceId + ", shutdown=" + shutdown);
       }
	  	// Tolerates a handler that never connected; the params, adaptor and device id fields are
	  	// not cleared after closing.
	  	if (adaptor != null) {
	  	    adaptor.close();
	  	}
	 }
	 
	 public void refreshConnection() {
	    // Only traces; the adaptor is left as it is.
	    logger.traceDetail(clsnm + "refreshConnection (NOOP), fcdId=" + fxDeviceId);
	 }

	 public Map<String, Object> createContent( File[] sourceContent, int[] seqNumbers, Id contentId, Id migrationId, Date retentionDate, String resourceString) {
	    if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "createContent, fcdId=" + fxDeviceId + ", contentId=" + contentId +
	       		", migrationId=" + migrationId + ", retentionDate=" + retentionDate + ", resourceString=" + resourceString);
	    }
	    // The adaptor receives migrationId, not contentId; contentId and resourceString are only
	    // traced.
	    return adaptor.create(migrationId, sourceContent, seqNumbers, retentionDate);
	 }

     public long open( Map<String, Object> identity, int elementSequenceNumber) {
	    if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "open, fcdId=" + fxDeviceId + ", identity=" + identity.toString());
	    }
	    // The adaptor takes its arguments in the other order: sequence number first, then
	    // identity.
	    return adaptor.open(elementSequenceNumber, identity);
	 }
	 
	 public void close() {
	    if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "close");
	    }
	    adaptor.close();
	 }

	 public int read(byte[] buffer) {
	    if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "read, buffer.length" + buffer.length);
	    }
	    // read and skip take no identity, so the adaptor alone decides which content they act on.
	    return adaptor.read(buffer);
	 }

     public long skip(long n) {
	    if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "skip, move=" + n);
	    }
	    return adaptor.skip(n);
	 }

	 public void deleteContent(Map<String, Object> identity) {
	 	if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "deleteContent, fcdId=" + fxDeviceId + ", identity=" + identity.toString());
	 	}
	    // A non-null date from underRetention means the content is still held, so deletion stops
	    // with CONTENT_CA_DELETE_FAILED_RETENTION_CHECK before the adaptor's delete runs;
	    // SampleFileAdaptor always returns null, so it never blocks.
	    if (adaptor.underRetention(identity) != null) {
            logger.error("The content is held under fixed device retention: " + identity.toString());
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK);
	    }
		adaptor.delete(identity);
	 }

	 public boolean exists(Map<String, Object> identity) {
	 	if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "exists, fcdId=" + fxDeviceId + ", identity=" + identity.toString());
	 	}
		return adaptor.exists(identity);
	 }

	 public long size(Map<String, Object> identity, int elementSequenceNumber) {
	 	if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "size, fcdId=" + fxDeviceId + ", identity=" + identity.toString() +
                ", sequenceNumber=" + elementSequenceNumber);
	 	}
	    return adaptor.size(identity, elementSequenceNumber);
	 }
	 
	 public Date getRetentionDate( Map<String, Object> identity) {
	 	if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "getRetentionDate, fcdId=" + fxDeviceId + ", identity=" + identity.toString());
	 	}
        // A null from the adaptor means no retention date is reported.
        return adaptor.underRetention(identity);
	 }

	 public void alterRetentionDate(Map<String, Object> identity, Date currentRetentionDate, Date targetRetentionDate)  {
	 	if (logger.isDetailTraceEnabled()) {
	       logger.traceDetail(clsnm + "alterRetentionDate, fcdId=" + fxDeviceId + ", identity=" + identity.toString() +
                ", =" + currentRetentionDate + ", targetRetentionDate=" + targetRetentionDate);
	 	}
        // currentRetentionDate is only traced; the adaptor gets just the identity and the target
        // date.
        adaptor.alterRetention(identity, targetRetentionDate);
	 }
	 
	 public void preinitializeDevice(Id objectStoreId, Id storageAreaId) {
		logger.traceDetail(clsnm + "preinitializeDevice, fcdId=" + fxDeviceId + ", objectStoreId=" + objectStoreId +
                ", storageAreaId=" + storageAreaId);
        // The object store and storage area ids are only traced; directory creation is left
        // entirely to the adaptor.
        adaptor.createDirectories();
	 }

	 // =======================================================================
	 //  ----------------------- Private support  ---------------------------
	 // =======================================================================
	 private BaseFileAdaptor createAdaptor(Configuration config) {
		// Factory method to create an instance of an adaptor in Java; this must be
		// updated when adding a new adaptor or adaptor variant.
		if (config.adaptorClassName.compareToIgnoreCase("BaseFileAdaptor") == 0) {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail(clsnm + "createAdaptor, create instance of BaseFileAdaptor");
			}
			// Names are matched ignoring case, so a configured value of baseFileAdaptor also
			// selects this branch.
			return new BaseFileAdaptor(config);
		} else if (config.adaptorClassName.compareToIgnoreCase("SampleFileAdaptor") == 0) {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail(clsnm + "createAdaptor, create instance of SampleFileAdaptor");
			}
			return new SampleFileAdaptor(config);
		} else {
			// adaptorClassName is never null here, because Configuration only replaces its default
			// with a non-null value, so an unknown name lands in this branch instead of failing
			// inside compareToIgnoreCase.
			logger.error(clsnm + "createAdaptor, the adaptorClassName [" + config.adaptorClassName +
					"] is not known, this method must be updated when adding a new adaptor");
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}
	}
}
