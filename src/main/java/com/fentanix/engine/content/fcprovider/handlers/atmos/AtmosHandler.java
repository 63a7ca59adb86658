/*
 * Stores, reads and deletes content on an Atmos device through an AtmosAdaptor, and reports
 * failures as EngineRuntimeException. connect has to run first: it builds the Configuration and
 * the adaptor and keeps them, along with the device id, in fields that the content and retention
 * calls reuse. createContent writes each source file as one object and returns a map with a
 * version entry plus one entry per element, keyed by the element's sequence number as decimal
 * text. open, size, exists, deleteContent and the retention methods take that map back as their
 * identity and look up each object by the same keys. open prepares the adaptor so that read and
 * skip can stream the element, and close or disconnect close that same adaptor. If createContent
 * fails partway, objects already written have their retention lifted and are deleted before the
 * error is rethrown.
 */
package com.fentanix.engine.content.fcprovider.handlers.atmos;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance serves one connected device: the fields set by connect are shared by every later
 * call on it, and contentSizeWarningEnabled is tracked per instance.
 */
public class AtmosHandler implements FixedHandlerInt
{
    // Constants
    private static final String  clsnm  = "AtmosHandler-";
    private static final Logger  logger = 
                                            Logger
                                                    .getLogger(AtmosHandler.class,
                                                            SubSystem.FixedContentProvider);

    // Global storage, persisted across all connections, once set
    private Id                   fxDeviceId                 = null;
    /**
     * Set only by connect; createContent reads its deviceURL, tenant and userid to give context to
     * a wrapped failure.
     */
    private Configuration        params                     = null;
    /**
     * Set only by connect and used by every content, stream and retention call, so those calls
     * need a prior successful connect.
     */
    private AtmosAdaptor         adaptor                    = null;
    /**
     * When true, exists throws if the device size differs from the length stored in the identity;
     * when false it only logs the difference.
     */
    private boolean              trustAtmosContentSize      = true;
    /**
     * Not read from configuration; exists clears it after the first size-mismatch warning, so
     * later mismatches on this instance are logged only at detail trace.
     */
    private boolean              contentSizeWarningEnabled  = true;
    /**
     * Chooses adaptor.createObjectAppend over adaptor.createObject for each element written by
     * createContent.
     */
    private boolean              createObjectAppendEnabled  = true;

    public AtmosHandler()
    {
        // Both flags fall back to true when their configuration key supplies no value.
        this.trustAtmosContentSize = ConfigValueLookup
                .getValueAsBoolean(
                        "Content.AtmosTrustContentSize",
                        true);
        this.createObjectAppendEnabled = ConfigValueLookup
                .getValueAsBoolean(
                        "Content.AtmosCreateAppendEnabled",
                        true);
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#
     * validateDevice
     * (com.fentanix.api.admin.FixedContentDevice,java.util.Map,
     * com.fentanix.api.util.Id)
     */
    public void validateDevice(
        FixedContentDevice fcd,
        Map<String, Object> configuration,
        Id siteId)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
        {
            logger.traceDetail(clsnm + "validateDevice, fcdId="
                    + fcd.get_Id());
        }
        // The Configuration and adaptor built here are local and never stored in the fields, so
        // validating a device does not change the connected state of this handler.
        Configuration p = new Configuration(fcd, configuration, siteId);
        if (lg)
        {
            logger.traceDetail(clsnm + "Configuration=" + p.toString());
        }
        try
        {
            // Any exception from building the adaptor or from fetching service info lands in the
            // catch below.
            AtmosAdaptor aa = new AtmosAdaptor(p); // connect and validate
            String info = aa.getServiceInfo();
            if (lg)
            {
                logger.traceDetail(clsnm
                        + "validated the device, service info=" + info);
            }
        }
        catch (Exception e)
        {
            // The root cause from FCPExceptionCause goes into the context along with the URL,
            // tenant and user id, so the error shows the underlying failure rather than only the
            // outer exception.
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ert = new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_FCP_ATMOS_VALIDATE_CONNECT_FAILED,
                    new Object[] {p.getFcdName()},
                    ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT_WITH_CAUSE,
                    new Object[] {p.deviceURL, p.tenant, p.userid,
                            cause.getRootCause()});
            throw ert;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#
     * connect
     * (com.fentanix.api.admin.FixedContentDevice,java.util.Map,
     * com.fentanix.api.util.Id)
     */
    public void connect(
        FixedContentDevice fcd,
        Map<String, Object> configuration,
        Id siteId)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
        {
            logger.traceDetail(clsnm + "connect, fcdId=" + fcd.get_Id());
        }
        // Unlike validateDevice, this builds the same objects but lets any exception propagate
        // unwrapped.
        Configuration p = new Configuration(fcd, configuration, siteId);
        AtmosAdaptor aa = new AtmosAdaptor(p); // connect and validate
        String info = aa.getServiceInfo();
        if (lg)
        {
            logger.traceDetail(clsnm + "validated the device, service info="
                    + info);
        }
        // The three fields are assigned only after getServiceInfo returns, so a failed connect
        // leaves any earlier adaptor, params and device id in place.
        this.adaptor = aa; // save for reuse across sockets
        this.params = p; // save for reuse across sockets
        this.fxDeviceId = fcd.get_Id(); // save for reuse across sockets
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#disconnect
     * (boolean)
     */
    public void disconnect(boolean shutdown)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "disconnect, fcdId=" + fxDeviceId
                    + ", shutdown=" + shutdown);
        }
        // Closes the same adaptor that close() closes; the shutdown flag only appears in the trace
        // message.
        adaptor.close();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#refreshConnection
     * ()
     */
    public void refreshConnection()
    {
        // Nothing is re-established here; the adaptor saved by connect keeps being used as it is.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "refreshConnection (NOOP), fcdId="
                    + fxDeviceId);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#createContent
     * (java.io.File[], int[], com.fentanix.api.util.Id, com.fentanix.api.util.Id,
     * java.util.Date, java.lang.String)
     */
    public Map<String, Object> createContent(
        File[] sourceContent,
        int[] seqNumbers,
        Id contentId,
        Id migrationId,
        Date retentionDate,
        String resourceString)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "createContent, fcdId=" + fxDeviceId
                    + ", contentId=" + contentId + ", migrationId="
                    + migrationId + ", retentionDate=" + retentionDate
                    + ", resourceString=" + resourceString);
        }

        // Validate the resourceString
        String metadata = null; 
        // A null or empty resourceString leaves metadata null for the object writes, while
        // updateRetention below still receives the original resourceString.
        if (resourceString != null && resourceString.length() >= 1)
        {    
            metadata = resourceString;
        }
        // build up the response
        Map<String, Object> rsvp = new HashMap();
        setVersion(rsvp);

        try
        {
            // atomically, write all the source file contents saving data in
            // response
            long startTime = 0;
            // sourceContent and seqNumbers are indexed together, so seqNumbers needs at least as
            // many entries as sourceContent; elements are written in array order.
            for (int i = 0; i < sourceContent.length; i++)
            {
                // startTime is taken only when moderate trace is on, because the elapsed time is
                // logged only then.
                if (logger.isModerateTraceEnabled())
                {
                    startTime = System.currentTimeMillis();
                }

                // File.length gives the size in bytes, or 0 for a missing file, and that value is
                // handed to the adaptor as the object length.
                long contentLength = sourceContent[i].length();
                AtmosContentObject atmosObj = null;
   
                if (createObjectAppendEnabled)
                    atmosObj = adaptor.createObjectAppend(sourceContent[i],
                        contentLength, metadata);
                else
                    atmosObj = adaptor.createObject(sourceContent[i],
                        contentLength, metadata);

                // The key is the decimal text of the sequence number, e.g. seqNumbers {3, 7} give
                // keys "3" and "7"; the other methods rebuild keys the same way with
                // String.valueOf.
                String seqNo = String.valueOf(seqNumbers[i]);
                // The object is recorded before retention is applied, so if updateRetention
                // throws, the rollback in the catch still finds and removes this element.
                rsvp.put(seqNo, atmosObj);

                if (logger.isModerateTraceEnabled())
                {
                    long elapsed = System.currentTimeMillis() - startTime;
                    logger.traceModerate(clsnm + "Created object ["
                            + atmosObj + "] for document " + contentId + "-"
                            + seqNo + " in " + elapsed + "(ms)");
                }
               
                // Retention is applied to each element right after it is written; a null date
                // skips this step.
                if (null != retentionDate){             
                    adaptor.updateRetention(atmosObj,retentionDate,resourceString);                
                }
            }
        }
        catch (Exception e)
        {
            // Delete partially migrated content (since retention may now
            // already be applied)

            Iterator<Map.Entry<String, Object>> iter = rsvp.entrySet().iterator();
            // Only objects already in rsvp are rolled back, so an element whose create call threw
            // is not touched; the version entry is a Long and is passed over by the instanceof
            // test.
            while (iter.hasNext())
            {
                Map.Entry<String, Object> entry = iter
                        .next();

                Object value = entry.getValue();
                if (value instanceof AtmosContentObject)
                {
                    String seqNo = entry.getKey();
                    AtmosContentObject atmosObj = (AtmosContentObject) value;

                    if (logger.isDetailTraceEnabled())
                    {
                        logger
                                .traceDetail(clsnm
                                        + "createContent, Attempting to delete partially migrated content for objId="
                                        + contentId
                                        + "; seqNo="
                                        + seqNo
                                        + "; atmos object ["
                                        + atmosObj.getObjectId()
                                        + "] due to migration failure: "
                                        + e.getLocalizedMessage());
                    }

                    // Each element is cleaned up in its own try, so one failed cleanup is logged
                    // and the loop still moves on to the remaining elements.
                    try
                    {
                        // Disable retention if it has been set
                        if (atmosObj.getIsRetentionApplied())
                        {
                            // Retention is lifted first, and only when the object reports it
                            // applied, then the object is deleted.
                            adaptor.disableRetention(atmosObj);
                            logger
                                    .info("Disabled retention on partially migrated content for objId="
                                            + contentId
                                            + "; seqNo="
                                            + seqNo
                                            + "; atmos object ["
                                            + atmosObj.getObjectId()
                                            + "] after migration failure: "
                                            + e.getLocalizedMessage());
                        }

                        // Delete the object
                        adaptor.deleteObject(atmosObj);
                        logger
                                .info("Deleted partially migrated content for objId="
                                        + contentId
                                        + "; seqNo="
                                        + seqNo
                                        + "; atmos object ["
                                        + atmosObj.getObjectId()
                                        + "] due to migration failure: "
                                        + e.getLocalizedMessage()); 
                    }
                    catch (Exception e2)
                    {
                        // Not really in the flow of logging the stack trace, but doing it
                        // anyway given that this is a "before and after" situation.
                        logger
                                .warn("Unable to delete partially migrated content for objId="
                                                + contentId
                                                + "; seqNo="
                                                + seqNo
                                                + "; atmos object ["
                                                + atmosObj.getObjectId()
                                                + "] due to migration failure: "
                                                + e.getLocalizedMessage(), e2);
                    }
                }
            }

            // Runtime exceptions are rethrown as they are; checked ones are wrapped with the
            // device URL, tenant and user id taken from params.
            if (e instanceof RuntimeException)
            {
                throw (RuntimeException) e;
            }
            else
            {
                EngineRuntimeException ert = new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, null,
                        ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT,
                        new Object[] {params.deviceURL, params.tenant,
                                params.userid});
                throw ert;
            }
        }
        return rsvp;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#open(java
     * .util.Map, int)
     */
    public long open(
        Map<String, Object> identity,
        int elementSequenceNumber)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "open, fcdId=" + fxDeviceId
                    + ", identity=" + identity.toString());
        }
        
        // All I do here is open the transport, and return its length
        getVersion(identity);
        // The element is found by the decimal text of elementSequenceNumber, the same key that
        // createContent wrote.
        AtmosContentObject object = (AtmosContentObject) identity
                .get(String.valueOf(elementSequenceNumber));
        // openObject prepares the shared adaptor; read and skip delegate to that adaptor, so open
        // has to come before them.
        adaptor.openObject(object);

        // The length returned is the one stored in the identity at create time, not a size fetched
        // again from the device.
        return object.getContentLength();
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#close
     * ()
     */
    public void close()
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "close");
        }
        // Same adaptor close as disconnect; the adaptor stays in its field for later calls.
        adaptor.close();
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#read
     * (byte[])
     */
    public int read(
        byte[] buffer)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "read, buffer.length=" + buffer.length);
        }
        // The count returned comes straight from the adaptor; this method does not check it.
        return adaptor.readObject(buffer);
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#skip
     * (long)
     */
    public long skip(
        long n)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "skip, move=" + n);
        }
        // The distance actually moved comes straight from the adaptor.
        return adaptor.skip(n);
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#
     * deleteContent(java.util.Map)
     */
    public void deleteContent(
        Map<String, Object> identity)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "deleteContent, fcdId=" + fxDeviceId
                    + ", identity=" + identity.toString());
        }
        getVersion(identity);
        // System$ElementSequenceNumbers lists the elements to delete, and each one is looked up by
        // its decimal key as in createContent.
        int[] seqNumbers = (int[]) identity.get("System$ElementSequenceNumbers");
        // Deletes run in array order and stop at the first failure that is not skipped, so earlier
        // elements may already be gone when this throws.
        for (int i = 0; i < seqNumbers.length; i++)
        {
            AtmosContentObject object = (AtmosContentObject) identity.get(String
                    .valueOf(seqNumbers[i]));
            try
            {
                adaptor.deleteObject(object);
            }
            catch (Exception e)
            {
                // Delete of non-existing object should not be an error
                if (e instanceof AtmosException)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(clsnm + "deleteContent, threw an Atmos exception, determine if the object doesn't exist" );
                    }
                    AtmosException ae = (AtmosException) e;
                    try
                    {
                        // An error code that does not parse as an integer goes to the empty catch
                        // and then to the wrap below; only a parsed 1003 continues the loop.
                        int errorCode = Integer.parseInt(ae.getErrorCode());
                        if (errorCode == 1003)
                        {
                            // Ignore, treat as successful
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail(clsnm + "deleteContent, detected Atmos object doesn't exist, ignore it" );
                            }
                            continue;
                        }
                    }
                    catch (Exception nfe)
                    {
                        // If unable to parse, do nothing and fall through
                    }
                }
                // Any other failure, whether Atmos or not, is wrapped with the object id and ends
                // the loop.
                EngineRuntimeException ert = new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_ATMOS_DELETE_FAILED,
                        new Object[] {object.getObjectId()});
                throw ert;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#exists(
     * java.util.Map)
     */
    public boolean exists(
        Map<String, Object> identity)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "exists, fcdId=" + fxDeviceId
                    + ", identity=" + identity.toString());
        }
        getVersion(identity);
        // An empty sequence list skips the loop, and the method returns true.
        int[] seqNumbers = (int[]) identity.get("System$ElementSequenceNumbers");
        // check all the existence of all the elements
        // return TRUE if and only if all the elements are still present
        for (int i = 0; i < seqNumbers.length; i++)
        {
            AtmosContentObject object = (AtmosContentObject) identity.get(String
                    .valueOf(seqNumbers[i]));
            try
            {
                // A size of -1 from the adaptor ends the check at once with false, without looking
                // at the remaining elements.
                long size = adaptor.getSize(object);
                if (size == -1L)
                {
                    return false;
                }

                // The stored length is compared with the device size, e.g. stored 2048 against a
                // device size of 2000 either throws when trust is on or only logs and moves on
                // when it is off.
                if (size != object.getContentLength())
                {
                    if (this.trustAtmosContentSize)
                    {
                        throw new EngineRuntimeException(
                            ExceptionCode.CONTENT_FCP_ATMOS_SIZE_FAILED,
                            new Object[] { object.getObjectId() },
                            ExceptionContext.CONTENT_FCP_ATMOS_SIZE_MISMATCH, 
                            new Object[] { object.getContentLength(), size });
                    }
                    
                    // Log the warning once 
                    if (contentSizeWarningEnabled)
                    {
                        logger.warn(clsnm
                                            + "exists, Atmos object ["
                                            + object.getObjectId()
                                            + "] size ["
                                            + size
                                            + "] does not equal expected size ["
                                            + object.getContentLength() + "]");
                         // Cleared after the first warning, so later mismatches on this instance
                         // are logged only when detail trace is on.
                         contentSizeWarningEnabled = false;                           
                     }
                    else if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(clsnm
                                            + "exists, Atmos object ["
                                            + object.getObjectId()
                                            + "] size ["
                                            + size
                                            + "] does not equal expected size ["
                                            + object.getContentLength() + "]");
                    }
                }
            }
            catch (EngineRuntimeException ert)
            {
                // Caught before Exception so that the size-mismatch exception above reaches the
                // caller unwrapped rather than being wrapped as an exists failure.
                throw ert;
            }
            catch (Exception e)
            {
                if (e instanceof AtmosException)
                {
                    AtmosException ae = (AtmosException) e;
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(clsnm + "exists, AtmosException=" + ae );
                    }
                    try
                    {
                       // Only a parsed 1003 returns false; an unparsable code and every other
                       // exception become an exists failure below.
                       int errorCode = Integer.parseInt(ae.getErrorCode());
                       if (errorCode == 1003)
                       {
                           // The object doesn't exist
                           return false;
                       }
                    }
                    catch (Exception nfe)
                    {
                        // If unable to parse, do nothing and fall through
                    }
                }
                EngineRuntimeException ert = new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_ATMOS_EXISTS_FAILED,
                        new Object[] {object.getObjectId()});
                throw ert;
            }
        }
        // All lower elements tested OK
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#size
     * (java.util.Map, int)
     */
    public long size(
        Map<String, Object> identity,
        int elementSequenceNumber)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "size, fcdId=" + fxDeviceId
                    + ", identity=" + identity.toString() + ", sequenceNumber="
                    + elementSequenceNumber);
        }
        getVersion(identity);
        AtmosContentObject object = (AtmosContentObject) identity
                .get(String.valueOf(elementSequenceNumber));
        // Unlike exists, there is no -1 test here: whatever getSize returns is passed back.
        try
        {
            return adaptor.getSize(object);
        }
        catch (EngineRuntimeException ert)
        {
            // Protect against nesting an unneccessary exception.
            if (ert.getExceptionCode() != ExceptionCode.CONTENT_FCP_ATMOS_SIZE_FAILED)
            {
                // An exception already coded SIZE_FAILED is rethrown as it is; any other code is
                // wrapped once, e.g. a different code from the adaptor becomes the cause of a new
                // SIZE_FAILED.
                throw new EngineRuntimeException(ert,
                    ExceptionCode.CONTENT_FCP_ATMOS_SIZE_FAILED,
                    new Object[] { object.getObjectId() });
            }
            throw ert;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_ATMOS_SIZE_FAILED,
                new Object[] { object.getObjectId() });
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#getRetentionDate
     * (java.util.Map)
     */
    public Date getRetentionDate(
        Map<String, Object> identity)
    {
        // Only the retention date of the first element is looked at;
        // all elements are assumed to have the same date.
        Date retentionDate = null;
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "getRetentionDate, fcdId=" + fxDeviceId
                    + ", identity=" + identity.toString());
        }
        // getVersion is not called here, so the identity needs the sequence list but not the
        // version entry.
        int[] seqNumbers = (int[]) identity.get("System$ElementSequenceNumbers");
  
        // An empty sequence list returns null, which isRetentionDateAllowed treats as no existing
        // retention.
        if (seqNumbers.length > 0)
        {
            AtmosContentObject object = (AtmosContentObject) identity.get(String.valueOf(seqNumbers[0]));
            try
            {
                retentionDate = adaptor.getRetentionDate(object);
            }
            catch (EngineRuntimeException ert)
            {
                // Protect against nesting an unneccessary exception.
                if (ert.getExceptionCode() != ExceptionCode.CONTENT_FCP_ATMOS_GET_RETENTION_FAILED)
                {
                    // Same single-wrap rule as in size: an exception already coded
                    // GET_RETENTION_FAILED passes through unchanged.
                    throw new EngineRuntimeException(ert,
                        ExceptionCode.CONTENT_FCP_ATMOS_GET_RETENTION_FAILED,
                        new Object[] { object.getObjectId() });
                }
                throw ert;
            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_FCP_ATMOS_GET_RETENTION_FAILED,
                    new Object[] { object.getObjectId() });
            }
        }
        return retentionDate;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#alterRetentionDate
     * (java.util.Map, java.util.Date, java.util.Date)
     */
    public void alterRetentionDate(
        Map<String, Object> identity,
        Date currentRetentionDate,
        Date targetRetentionDate)
    {
        // resourceString is passed on as null to updateRetention.
        alterRetentionDate(identity, currentRetentionDate, targetRetentionDate,
                null);
    }

    public void alterRetentionDate(
        Map<String, Object> identity,
        Date currentRetentionDate,
        Date targetRetentionDate,
        String resourceString)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "alterRetentionDate, fcdId="
                    + fxDeviceId + ", identity=" + identity.toString() + ", ="
                    + currentRetentionDate + ", targetRetentionDate="
                    + targetRetentionDate
                    + ((resourceString != null) ? ", resourceString = "
                            + resourceString : ""));
        }
        // getVersion is not called, and currentRetentionDate is only logged; every element listed
        // in the sequence array gets the target date.
        int[] seqNumbers = (int[]) identity.get("System$ElementSequenceNumbers");
        // Updates run in array order and stop at the first failure, so earlier elements keep the
        // new date when this throws.
        for (int i = 0; i < seqNumbers.length; i++)
        {
            AtmosContentObject object = (AtmosContentObject) identity.get(String
                    .valueOf(seqNumbers[i]));

            try
            {
                // Apply the target retention to each element
                adaptor.updateRetention(object, targetRetentionDate, resourceString);
            }
            catch (EngineRuntimeException ert)
            {
                // Protect against nesting an unneccessary exception.
                if (ert.getExceptionCode() != ExceptionCode.CONTENT_FCP_ATMOS_ALTER_RETENTION_FAILED)
                {
                    // Same single-wrap rule as in size, here for ALTER_RETENTION_FAILED.
                    throw new EngineRuntimeException(ert,
                        ExceptionCode.CONTENT_FCP_ATMOS_ALTER_RETENTION_FAILED,
                        new Object[] { object.getObjectId() });
                }
                throw ert;
            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_FCP_ATMOS_ALTER_RETENTION_FAILED,
                    new Object[] { object.getObjectId() });
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fentanix.engine.content.fcprovider.handlers.FixedHandlerInt#preinitializeDevice
     * (com.fentanix.api.util.Id, com.fentanix.api.util.Id)
     */
    public void preinitializeDevice(
        Id objectStoreId,
        Id storageAreaId)
    {
        // Atmos does not require preinitialization (NOOP)
        logger.traceDetail(clsnm
                + "preinitializeDevice, fcdId=" + fxDeviceId
                + ", objectStoreId=" + objectStoreId
                + ", storageAreaId=" + storageAreaId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.content.fcprovider.
     * handlers.FixedHandlerInt#validateResourceString(java.lang.String)
     */
    public boolean validateResourceString(
        String resourceString)
    {
        // The result is whatever the adaptor returns; this method performs no checks of its own.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "validateResourceString, fcdId="
                    + fxDeviceId + ", resourceString=" + resourceString);
        }

        // Call the adapter and see if it likes what it see
        // If this works return true
        return adaptor.validateResourceString(resourceString);             
    }
    
    /**
     * 
     * 
     * @param identity - map identifying the content. null if this is a new content (create)
     *                   otherwise its an update of a current content
     * @param newRd - the requested retention date
     * @param resourceString - the metadata for the enclosed document
     * @return 1 - if the new retention date may be applied
     *         2 - if it is rejected
     * 
     */
    public int isRetentionDateAllowed(
            Map<String, Object> identity,
            Date newRd,
            String resourceString)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "isRetentionDateAllowed, fcdId="
                    + fxDeviceId + ", Retention Date =" + newRd);
        }

        // With an identity, the existing date of the first element decides the path; without one,
        // only the policy minimum is checked.
        if (null != identity)
        {
            // There is already content associated with the retention date so we are looking to do one of two things:
            // 
            //   - reduce the retention
            //   - protect content already under retention
            
            // get the existing retention date and see which direction we are going
            Date existingRD = getRetentionDate(identity);
            
            // With no existing date, the request is checked against the policy minimum in whole
            // seconds using integer division, e.g. a date 90,500 ms ahead gives 90 seconds, and a
            // 3600-second minimum then returns 2; a past date gives a negative count.
            if (null == existingRD)
            {
                // No existing retention date; only check the request
                // against the policy minimum
                if (this.adaptor.getDfltPolicyRetentionPeriod() > 
                   ((newRd.getTime() - System.currentTimeMillis()) / 1000))
                {
                    // the request is for a retention period that is less than the minimum
                    // Log an error and reject the request with a permanent error
                  logger
                         .error(clsnm
                             + "the retention date [ "
                             + newRd
                             + " ] was rejected by because the retention period was below the minimum allowed by the Atmos policy: "
                             + this.adaptor.getDfltPolicyRetentionPeriod() + " seconds");
                      return(2);  
                }
                return(1);
            }
            // Once a date exists, no policy check is made: a date equal to or later than the
            // existing one returns 1, and an earlier one returns 2.
            if (newRd.compareTo(existingRD) < 0)
            {
                // the request is to reduce the retention from the present - not supported so reject - permanent error
                logger
                    .error(clsnm
                        + " reducing retention is not supported");
                return(2);   
            }
            // We are basically just protecting content so allow it
            return(1);        
        }
        // no content associated with the retention date yet.
        // Honor the request (if possible)
        
        if (this.adaptor.getDfltPolicyRetentionPeriod() > 
           ((newRd.getTime() - System.currentTimeMillis()) / 1000))
        {
            // the request is for a retention period that is less than the minimum
            // Log an error and reject the request with a permanent error
          logger
                 .error(clsnm
                     + "the retention date [ "
                     + newRd
                     + " ] was rejected by because the retention period was below the minimum allowed by the Atmos policy: "
                     + this.adaptor.getDfltPolicyRetentionPeriod() + " seconds");
              // Same minimum-period test as the no-existing-date case above, applied to new
              // content.
              return(2);  
        }
        return(1);
    }
    
    /**
     * Writes a fixed Long stamp under the key "version" into each map that createContent returns.
     */
    private void setVersion(
        Map<String, Object> identity)
    {
        long ver = 52000100;
        identity.put("version", new Long(ver));
    }

    /**
     * Casts the "version" entry, so a missing entry or one of another type throws; identity maps
     * therefore have to come from createContent.
     */
    private long getVersion(
        Map<String, Object> identity)
    {
        Long v = (Long) identity.get("version");
        return v.longValue();
    }
}
