/*
 * Stores, reads, deletes and checks retention of content on a TSM server through a TsmAdaptor, one
 * provider instance per fixed content device and site. An instance is set up by initialize, or by
 * adminConnect or updateConnect, which also stage option-file changes and roll them back on
 * failure, and then connect. Reads follow the order open, then read or seek, then close, with the
 * one open document held in currentDocument. Document creation and retention checks use a static
 * management class cache keyed by class name plus device id, filled from the server on a miss. A
 * static waiting-reader pool, shared by every instance and keyed by device id, limits how many
 * reads per device may block waiting for a tape mount.
 */
package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPRetentionResult;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Meter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Implementation of the TSM Fixed Content Provider.
 * 
 */
public class TsmFCP extends BaseFixedContentProvider 
{
    
    private static final Logger logger = Logger.getLogger(TsmFCP.class, SubSystem.FixedContentProvider);

    // fields    
    private static final String PROVIDER_NAME = "TsmFCP";
    /**
     * Per-instance formatter used only to render computed retention dates in trace output.
     */
    private DateFormat dateFormatter = new SimpleDateFormat (
            "yyyy-MM-dd HH:mm:ss,SSS z");
    /**
     * Prefix for trace messages; it is assigned in initialize from getProviderName, e.g.
     * "TsmFCP(3) ".
     */
    private String fcpName = null;
    /**
     * Number taken from the static counter in initialize, so each initialized instance in the
     * process gets a distinct value.
     */
    private int providerId = 0;
    /**
     * Shared across all instances and only advanced through the synchronized getNextProviderId.
     */
    private static int nextProviderId = 0;
    /**
     * Stays null until initialize; most operations throw E_UNEXPECTED while it is null, and
     * initialize throws if it is already set, so an instance is initialized only once.
     */
    private TsmAdaptor tsmAdaptor = null;
    private TsmParams tsmParams = null;
    /**
     * The single document opened by open and released by close; read, seek, getRetentionPeriod(Id)
     * and checkMustCloseAtEndOfRead work on it, and open refuses to run while it is set.
     */
    private TsmDocument currentDocument = null;
    /**
     * Records that super.setConnected has already been called, so repeated connect calls do not
     * repeat it.
     */
    private boolean connected = false;

    /**
     * Settings for management class information caching, including the ConcurrentCache 
     * that holds the TSM management class information itself.
     */
    private static int mgmtClassCacheMaxEntries = 
    	ConfigValueLookup.getValueAsInt("Content.TsmMgmtClassCacheMaxEntries", 500);
    /**
     * Read once when the class loads, so later changes to the setting only apply after a restart;
     * default 1200 seconds is 20 minutes.
     */
    private static int mgmtClassCacheTTLSeconds = 
    	ConfigValueLookup.getValueAsInt("Content.TsmMgmtClassCacheTTLSeconds", 1200);
    /**
     * One cache for all instances; getCachedMgmtClass adds the device id to each key, so the same
     * class name on two devices is cached as two entries.
     */
    private static ConcurrentCache mgmtClassCache = 
    	new ConcurrentCache(false, mgmtClassCacheTTLSeconds, mgmtClassCacheMaxEntries, null, "TSM Management Class Cache", true);
 
    /**
     * This pool manages the number of reads that can be in the tape wait state, to ensure that retrievals can continue when there
     * are a high number of slow reads.
     */
    private static TsmWaitingReaders waitingReaders = new TsmWaitingReaders();


    // constructor
    public TsmFCP() {
        // Only traces; the new instance cannot be used until initialize (directly or through
        // adminConnect or updateConnect) has run.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail ("TsmFCP construction");
        }
    }

    /**
     * Loads device parameters, builds and initializes the adaptor, sets this device's
     * waiting-reader limit in the shared pool, then takes a provider id and records device and
     * site. A second call on the same instance fails the null check below.
     */
    public void initialize(FixedContentDevice fcd, Id siteId) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "initialize, fcdId: " + fcd.get_Id() + ", siteId: " + siteId);
        }
        // tsmAdaptor being set means this instance was already initialized.
        if (tsmAdaptor != null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED,
                    new Object[] {"assert tsmAdaptor == null", tsmAdaptor.toString()});
        }
        // Parameters must be loaded before the adaptor, because the adaptor is initialized from
        // them.
        tsmParams = new TsmParams();
        tsmParams.load(fcd, siteId);
        tsmAdaptor = new TsmAdaptor();
        tsmAdaptor.initialize (tsmParams);
        
        // Limit the number of readers that may wait for a tape mount on this device.
        waitingReaders.setMaxWaitingReaders(tsmParams.get_fcdId(), tsmParams.get_maxTapeReaderThreads());
        
        // The id is taken only after the adaptor has initialized, so a failure above consumes no
        // id.
        this.providerId = getNextProviderId();
        this.fcpName = getProviderName();
        // Device and site stored here are read back by cloneProvider and
        // checkMustCloseAtEndOfRead.
        setInitialized(fcd, siteId);
    }

    /**
     * Requires initialize first, since tsmAdaptor is used without a null check; the adaptor
     * connect runs on every call.
     */
    public void connect() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "connect");
        }
        tsmAdaptor.connect();
        // setConnected in the base class is called only on the first successful connect of this
        // instance.
        if (!connected) {
        	super.setConnected();
        }
        connected = true;
    }

    /**
     * Writes a new device entry to the option files, then initializes, connects and registers the
     * filespace. In test-connection mode the option-file changes are rolled back even after
     * success; on any failure they are rolled back and the error is wrapped as
     * CONTENT_FCP_OPERATION_FAILED.
     */
    public void adminConnect(FixedContentDevice fcd, Id siteId) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "adminConnect");
        }
        tsmParams = new TsmParams();
        tsmParams.load(fcd, siteId);
        // Captured from this first load, because initialize below replaces tsmParams with a
        // freshly loaded instance.
        boolean testConnectionOnly = tsmParams.get_testConnectionOnly();

        // stage connection settings to tsm api option files
        TsmOptionsFile optfile = TsmOptionsFile.createInstance(tsmParams);
        // The savepoint must be taken before the option files are changed, so rollback can restore
        // their earlier content.
        optfile.createSavePoint(true);
        optfile.createFxDevice();
        try {
            this.initialize(fcd, siteId);
            this.connect();
            tsmAdaptor.registerFilespace(tsmParams.get_filespaceName());
            // A test connection keeps nothing: the option files return to their savepoint although
            // the connection succeeded.
            if (testConnectionOnly) {
                logger.traceDetail("test connection mode, rollback changes to the options files");
                optfile.rollback(); // revert the option file changes
            }
        } catch (Exception e) {
            // Any failure in initialize, connect or registration undoes the staged option-file
            // changes before the wrapped exception is thrown.
            optfile.rollback(); // revert the option file changes
            logger.error("failed to connect to TSM server", e);
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "adminConnect"});
        }
    }
    
    /**
     * Like adminConnect, but it updates an existing device entry instead of creating one, and
     * keeps the changes whenever connect and registration succeed; there is no test-only mode
     * here.
     */
    public void updateConnect(FixedContentDevice fcd, Id siteId) { 

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "updateConnect");
        }
        tsmParams = new TsmParams();
        tsmParams.load(fcd, siteId);

        // stage connection settings to tsm api option files
        TsmOptionsFile optfile = TsmOptionsFile.createInstance(tsmParams);
        optfile.createSavePoint(false);
        optfile.updateFxDevice(true);
        try {
            this.initialize(fcd, siteId);
            this.connect();
            tsmAdaptor.registerFilespace(tsmParams.get_filespaceName());
        } catch (Exception e) {
            optfile.rollback(); // revert the option file changes
            logger.error("failed to connect to TSM server", e);
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "updateConnect"});
        }
    }

    /**
     * Builds a separate, initialized and connected provider for the same device and site; the
     * clone has its own adaptor and no open document.
     */
    public FixedContentProvider cloneProvider() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "cloneProvider");
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED,
                    new Object[] {"assert tsmAdaptor != null"});
        }
        // A fresh instance is needed because initialize refuses to run on one that already has an
        // adaptor.
        FixedContentProvider fcp = new TsmFCP();
        fcp.initialize (getFixedContentDevice(), getSiteId());
        fcp.connect();
        return fcp;
    }

    /**
     * flags are only traced. An instance that was never initialized does nothing; a disconnect
     * failure is wrapped as CONTENT_FCP_OPERATION_FAILED.
     */
    public void processShutdown(int flags) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "processShutdown, flags: " + flags);
        }
        if (tsmAdaptor != null) {
            try {
                tsmAdaptor.disconnect();
                logger.traceDetail ("TSM adaptor disconnected from TSM server");
            }
            catch (Exception e) {
                throw new EngineRuntimeException(e, 
                        ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                        new Object[] { getProviderName(), "processShutdown"});
            }
        }
    }

    /**
     * Computes the date locally with no adaptor call, which is what
     * supportsComputeRetentionWithoutConnection reports.
     */
    public Date computeRetentionDate(long retentionPeriod) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "computeRetentionDate, retentionPeriod: " + retentionPeriod);
        }
        
        // RETENTION_PERIOD_NOT_ALLOWED is rejected before any date is computed.
        if(retentionPeriod == RETENTION_PERIOD_NOT_ALLOWED) {
            logger.error("the retention period is invalid (RETENTION_PERIOD_NOT_ALLOWED)");
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED, 
                    new Object[] { Long.valueOf( retentionPeriod) });
        }
        
        // adjustRetentionPeriod fills in the date: -1 maps to infiniteDate, and any other value
        // counts as seconds from now.
        RetentionPeriodData rpd = new RetentionPeriodData (retentionPeriod);
        adjustRetentionPeriod (rpd);
        
        Date retentionDate = rpd.getRetentionDate();
        
        if (logger.isDetailTraceEnabled()) {
            if (rpd.getRetentionDate() == null) {
                logger.traceDetail("Retention Period: " + retentionPeriod + "  computed null retention date");
            }
            else {
                logger.traceDetail("Retention Period: " + retentionPeriod + "  Computed retention date: " + 
                    dateFormatter.format(rpd.getRetentionDate()));
            }
        }
        
        return retentionDate;
    }
    
    
    /**
     * Takes the management class and RETINIT from resourceString, looks up the class to find its
     * retention days, and asks the adaptor to create the document with that period. It returns the
     * adaptor's referral blob. An adaptor failure is wrapped with the content id and sequence
     * numbers, and a null blob is treated as an unexpected error.
     */
    public byte[] createMultipart(File[] source, String name, Id contentId, int[] seqNumbers,
            long retentionPeriod, Id migrationId, String resourceString) {
        boolean islog = logger.isDetailTraceEnabled();
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(fcpName + "createMultipart");
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[] { "assert tsmAdaptor != null" });
        }
        // name must be longer than 40 characters; see getAreaIdFromName.
        Id storageAreaId = getAreaIdFromName(name);
        if (islog) {
            logger.traceDetail("source.length: " + source.length + " seqNumbers.length: " + seqNumbers.length + " name: "
                    + name + " contentId: " + contentId + " retentionPeriod: " + retentionPeriod + " migrationId: " + migrationId
                    + " storageAreaId: " + storageAreaId + " resourceString: " + resourceString);
        }
        // extract the management class and RETINIT value from the resource string
        TsmOptionsFile optfile = TsmOptionsFile.createInstance(null);
        // The parse fills the values read by the two getters below.
        optfile.parseResourceString(resourceString);
        
        // These values from the resource string are kept only when the class lookup finds nothing.
        String mgmtClassName = optfile.get_MgmtClass();
        String retinit = optfile.get_RETINIT();
        if(islog) {
            logger.traceDetail("retinit: " + retinit + ", mgmtClassName: " + mgmtClassName);
        }
        // On a cache miss this queries the server; null means the class does not exist there.
        TsmMgmtClassCacheEntry mgmtClassObj = getCachedMgmtClass(mgmtClassName);
        // With no class found, the caller's retentionPeriod is passed on unchanged, together with
        // the RETINIT from the resource string.
        if(mgmtClassObj == null) {
            logger.warn("TSM management class [" + mgmtClassName + "] not found, using: " + retinit + " as the RETINIT value");            
        }
        // generate expected retention period
        long tsmRetentionPeriod = retentionPeriod;
        
        // if any management class is matched, then determine retinit and retention days
        if(mgmtClassObj != null) {
            // If the cached value is neither 1 nor 0, days stays 0, the period becomes 0 and
            // retinit keeps the resource-string value.
            int days = 0;
            Integer ri = (Integer) mgmtClassObj.getValue();
            // A cached value of 1 means event-based retention, which uses RETMIN; 0 means
            // chronological retention, which uses RETVER.
            if(ri.intValue() == 1) {
                retinit = "event";
                days = mgmtClassObj.get_RETMIN();
            } else if (ri.intValue() == 0) {
                retinit = "chron";
                days = mgmtClassObj.get_RETVER();
            }
            // Converts days to seconds, e.g. RETVER 30 gives 30*86400 = 2,592,000. The cast to
            // long comes first, because as an int the product would overflow above 24,855 days.
            tsmRetentionPeriod = (long)days * 24 * 60 * 60;            
        }        
        if(islog) {
            logger.traceDetail("using [" + retinit + "] value as RETINT value for " + mgmtClassName + ", tsmRetentionPeriod(seconds)=" + tsmRetentionPeriod);
        }
        // ready to create the document in the TSM server
        byte[] refblob = null;
        // The period from the management class replaces the caller's retentionPeriod whenever a
        // class was found.
        try {
            refblob = tsmAdaptor.createDocument(source, name, contentId, seqNumbers, tsmRetentionPeriod, migrationId, storageAreaId, mgmtClassName,
                    retinit);
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, new Object[] { getProviderName(),
                    "createMultipart", contentId, FCPUtil.intArrayToString(seqNumbers) });
        }
        // Reached only when the adaptor returns without throwing but gives no blob.
        if (refblob == null) {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, new Object[] { "assert refblob != null" });
        }
        return refblob;
    }
    
    /**
     * Decodes the referral and passes the delete mode and object store to the adaptor; an adaptor
     * failure is wrapped with the referral text.
     */
    public void delete(int deleteMode, Id objectStoreId, byte[] referralBlob, int processAttempts) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "delete, deleteMode: " + deleteMode + ", objectStoreId: " + objectStoreId);
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert tsmAdaptor != null"});
        }
        // The blob is decoded before the try block, so a decode failure is not wrapped with the
        // referral text.
        TsmReferral referral = new TsmReferral (referralBlob);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (referral.toString());
        }
        try {
            tsmAdaptor.delete(deleteMode, objectStoreId, referral);
        } catch (Exception e) {
            throw new EngineRuntimeException(e, 
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, 
                    new Object[] { getProviderName(), "delete", referral.toString() });
        }
    }
    
    
    /**
     * Opens one part of a stored document for reading and returns its size in bytes; the document
     * stays open in currentDocument until close.
     */
    public long open(byte[] referralBlob, int seqNum, String[] providerContentName) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail (fcpName + "open, seqNum: " + seqNum);
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert tsmAdaptor != null"});
        }
        // Only one document may be open per instance; a caller must close before opening another.
        if (currentDocument != null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert currentDocument == null"});
        }
        TsmReferral referral = new TsmReferral (referralBlob);
        // Maps the caller's sequence number to the sequence number used in TSM, using the mapping
        // held in the referral.
        int tsmSeqNo = referral.getSeqNumberFromCESequence (seqNum);
        if (islog) {
            logger.traceDetail ("[tsmSeqNo=" + tsmSeqNo + "]: " + referral.toString());
        }
        try {
            currentDocument = tsmAdaptor.openDocument(referral, tsmSeqNo);
            if (islog) {
                logger.traceDetail ("opened: " + currentDocument.toString());
            }
        }
        catch (Exception e) {
            throw new EngineRuntimeException (e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, 
                    new Object[] { getProviderName(), Integer.toString(tsmSeqNo), referral.toString() });
        }
        // Reached only after a successful open, so currentDocument is set here.
        return currentDocument.getSize();
    }
    
    /**
     * Opens a separate document only to read its size and then closes it. currentDocument is left
     * untouched, so this works while another document is open.
     */
    public long size(byte[] referralBlob, int seqNum) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail (fcpName + "size, seqNum: " + seqNum);
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert tsmAdaptor != null"});
        }
        TsmReferral referral = new TsmReferral (referralBlob);
        int tsmSeqNo = referral.getSeqNumberFromCESequence (seqNum);
        if (islog) {
            logger.traceDetail ("[tsmSeqNo=" + tsmSeqNo + "]: " + referral.toString());
        }
        TsmDocument doc = tsmAdaptor.openDocument(referral, tsmSeqNo);
        long docSize = doc.getSize();
        if (islog) {
            logger.traceDetail ("size: " + docSize + " : " + doc.toString());
        }
        // Closed here so the size lookup leaves no document open on the adaptor.
        tsmAdaptor.close (doc);
        return docSize;
    }
    
    
    /**
     * Releases the open document and clears currentDocument so open can be called again; calling
     * it with nothing open is a traced no-op.
     */
    public void close() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "close");
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert tsmAdaptor != null"});
        }
        if (currentDocument == null) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail ("close called w/o open TSM document, ignored");
            }
            return;
        }
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail ("close: " + currentDocument.toString());
        }
        tsmAdaptor.close (currentDocument);
        // Clearing the field is what lets the next open pass its currentDocument == null check.
        currentDocument = null;
    }
    
    /**
     * Always throws: TSM retention lookup needs the object store id, so callers must use
     * getRetentionPeriod(Id).
     */
    public RetentionPeriodData getRetentionPeriod() {
        // the 1-arg method must be used instead
        logger.error ("TSMFCP.getRetentionPeriod called w/o objectStoreId parameter");
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "getRetentionPeriod(null) - missing ObjectStoreId"});
    }
    
    /**
     * Reads the retention of the currently open document, so open must come first.
     * enforceStrictRetentionRules is passed through to the adaptor.
     */
    public RetentionPeriodData getRetentionPeriod(Id objectStoreId) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "getRetentionPeriod");
        }
        if (currentDocument == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert currentDocument != null"});
        }
        try {
            return tsmAdaptor.getRetentionPeriod (
                    currentDocument,
                    objectStoreId,
                    tsmParams.get_enforceStrictRetentionRules());
        }
        catch (Exception e) {
            throw new EngineRuntimeException(e, 
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                    new Object[] { getProviderName(), "getRetentionPeriod"});
        }
    }


    /**
     * Reads the next bytes of the open document into buffer and returns the count. It takes one of
     * two paths, chosen per device by useInternalMountWaitScheme. Retryable adaptor failures
     * become CONTENT_RETRYABLE_READ_FAILURE so the caller can retry later; other engine exceptions
     * pass through, and any other Throwable is wrapped as CONTENT_FCP_OPERATION_FAILED.
     */
    public int read(byte[] buffer) {
        boolean islog = logger.isDetailTraceEnabled();
        boolean canWaitForMount = false;
        if (islog) {
            logger.traceDetail (fcpName + "read");
        }
        if (currentDocument == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert currentDocument != null"});
        }
        if (islog) {
            logger.traceDetail ("buffer.length: " + buffer.length + " currentDocument: " + currentDocument.toString());
        }
        
        // Either let the adaptor wait for the tape mount itself, or handle the would-wait result here
        // using the waiting readers pool.
        boolean useInternalMountWaitScheme = tsmParams.get_useInternalMountWaitScheme();
        int size = 0;
        
        // In this path the adaptor waits for any tape mount itself, so the waiting-reader pool and
        // meter are not used.
        if(useInternalMountWaitScheme) {
            try {
                size = tsmAdaptor.readWithMountWait(currentDocument, buffer);
                if (islog) {
                    logger.traceDetail ("return size=" + size);
                }
                return size;
            }
            catch (EngineRuntimeException ert) {
                // Only this code is converted into a retryable read failure; every other engine
                // exception is rethrown unchanged.
                if (ExceptionCode.CONTENT_FCP_TSM_RETRYABLE_API_FAILURE.equals(ert.getExceptionCode()))
                {
                    throw new EngineRuntimeException (ert, ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, new Object[] {
                            currentDocument.getDocId(), Integer.valueOf(currentDocument.getSeqNum()) }, ExceptionContext.CONTENT_FCP_TSM_TAPE_READ_FAILURE, null);
                }
                else {
                    throw ert;
                }
            }
            catch (Throwable e) { 
                throw new EngineRuntimeException(e, 
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                    new Object[] { getProviderName(), "read"});
            }
            
        }
        else {
            // Set only when a pool slot is granted and PCH is running, so the finally block
            // decrements only a meter it incremented.
            Meter waitingMeter = null;
            try {
                // The false flag asks for a read that does not block; -48879 back from it is the
                // marker the code treats as "would wait for a tape mount".
                size = tsmAdaptor.read(currentDocument, buffer, false);
                if (islog) {
                    logger.traceDetail ("return size=" + size);
                }
                // the read would have to wait for a tape mount
                if (size == -48879) {
                    // Asks the shared pool for a waiting slot on this device; canWaitForMount true
                    // means the slot must be released in finally.
                    canWaitForMount = waitingReaders.canWait(tsmParams.get_fcdId());
                    // mark the document as residing on tape
                    currentDocument.setOnTape(true);
                    if (canWaitForMount) {
                        if (islog) {
                            logger.traceDetail ("will wait for tape to be mounted");
                        }
                        // Only metered when PCH is running.
                        if (PCH.isRunning) {
                            // Counts this reader as waiting in the device's PCH meter group until
                            // finally decrements it.
                            waitingMeter = PCH.lookupMeterByServerCategory("Tivoli Storage Manager FCD", tsmParams.get_pchGroupName(), "TSM Waiting Reader Threads");
                            waitingMeter.incrementValue(1L);
                        }
                        // The true flag makes this second read block until the mount completes.
                        size = tsmAdaptor.read(currentDocument, buffer, true);                
                    } else {
                        if (islog) {
                            logger.traceDetail ("cannot wait for tape to be mounted, will throw exception");
                        }
                    }
                }
                // Still the marker: either no slot was free, or the blocking read returned it
                // again. The read then fails as offline content, reporting the device's tape
                // reader limit.
                if (size == -48879) {
                    EngineRuntimeException ert = new EngineRuntimeException (ExceptionCode.CONTENT_FCP_TSM_OFFLINE_CONTENT, 
                            new Object[] { Integer.valueOf(tsmParams.get_maxTapeReaderThreads()), tsmParams.get_fcdId() }, null, null);
                    
                    // Its code is not CONTENT_FCP_TSM_RETRYABLE_API_FAILURE, so the catch below
                    // rethrows it unchanged.
                    throw new EngineRuntimeException (ert, ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, new Object[] {
                            currentDocument.getDocId(), Integer.valueOf(currentDocument.getSeqNum()) }, ExceptionContext.CONTENT_FCP_TSM_TAPE_READ_FAILURE, null);    
                }
                return size;
            }
            catch (EngineRuntimeException ert) {
                // Wrap retryable TSM API failures in a CONTENT_RETRYABLE_READ_FAILURE.
                if (ExceptionCode.CONTENT_FCP_TSM_RETRYABLE_API_FAILURE.equals(ert.getExceptionCode()))
                {
                    // Same conversion as in the mount-wait path, so both paths report retryable
                    // failures with the same code and context.
                    throw new EngineRuntimeException (ert, ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, new Object[] {
                            currentDocument.getDocId(), Integer.valueOf(currentDocument.getSeqNum()) }, ExceptionContext.CONTENT_FCP_TSM_TAPE_READ_FAILURE, null);
                }
                else {
                    throw ert;
                }
            }
            catch (Throwable e) { 
                // Non-engine throwables, Errors included, become a plain operation failure.
                throw new EngineRuntimeException(e, 
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                    new Object[] { getProviderName(), "read"});
            }
            finally {
            	// Runs on every exit, including exceptions, so a granted slot is always returned
            	// to the pool and the limit is not consumed permanently.
            	if (canWaitForMount) {
            		waitingReaders.doneWaiting(tsmParams.get_fcdId());
            	}
            	
            	// Undoes the increment made when the reader started waiting.
            	if (waitingMeter != null) {
            	    waitingMeter.incrementValue(-1L);
            	}
            }
        }
    }
    
    /**
     * Only forward moves from the current position are supported. Skipping is done by reading and
     * discarding bytes in chunks of at most seekBufferSize, and the new read position is returned.
     */
    public long seek(long move, SeekEnum origin) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail (fcpName + "seek, move: " + move + ", origin: " + origin);
        }
        if (currentDocument == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED,
                    new Object[] {"assert currentDocument != null"});
        }
        // Only relative seeks are supported; seeks from the start or the end fail.
        if (origin != SeekEnum.CURRENT) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED,
                    new Object[] {"assert origin == SeekEnum.CURRENT"});
        }
        // Moving backwards would need data already read, so negative moves are refused.
        if (move < 0) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED,
                    new Object[] {"assert move >= 0 (must be positive direction)"});
        }
        
        if (islog) {
            logger.traceDetail ("current read position: " + currentDocument.incrReadPos(0));            
        }
        // discard contents between the current file pointer and the target position
        long allocsize = tsmParams.get_seekBufferSize();
        // A move of 0 skips the loop and just returns the current position.
        long remain = move;
        byte[] buffer = null;
        while (remain > 0) {
            // Example: with a seek buffer of 65,536 and a move of 150,000, chunks of 65,536,
            // 65,536 and 18,928 are read.
            long readSize = remain > allocsize ? allocsize : remain;
            if (islog) {
                logger.traceDetail ("readSize: " + readSize + ", remain: " + remain);
            }
            // The buffer is reused while the chunk size stays the same and reallocated when it
            // changes, typically only for the last partial chunk.
            if (buffer != null && readSize != buffer.length) {
                buffer = null; // ensure realloc when desired size & previous size differs
            }
            if (buffer == null) {
                buffer = new byte[(int)readSize];
                if (islog) {
                    logger.traceDetail ("reallocated buffer: " + buffer.length);
                }
            }
            // Goes through read, so a skip can hit the tape-mount handling and its exceptions just
            // like a normal read.
            int actual = read (buffer);
            remain -= (long)actual;
            if (islog) {
                logger.traceDetail ("read [" + actual + "] bytes");
            }
            // A zero-length read ends the loop, so a move past the end leaves the position at the
            // last byte reached instead of looping forever.
            if (actual == 0) {
                break; // nothing more could be read
            }
        }
        if (islog) {
            logger.traceDetail ("new read position: " + currentDocument.incrReadPos(0));            
        }
        // incrReadPos(0) adds nothing and returns the current position.
        return currentDocument.incrReadPos(0);
    }


    /**
     * Decodes a stored referral blob. A decode failure is logged with the blob length, or "null
     * referralBlob" when the blob is null, and thrown as CONTENT_FCP_TSM_INVALID_REFERRAL_BLOB.
     */
    public ReferralData getReferralData(byte[] referralBlob) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "getReferralData");
        }
        TsmReferral referral = null;
        try {
            referral = new TsmReferral (referralBlob);
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail (referral.toString());
            }
            return referral;
        }
        catch (Exception e) {
            // The message carries only the blob length, never its content.
            String referralLength = "null referralBlob";
            if (referralBlob != null) {
                referralLength = Integer.toString(referralBlob.length);
            }
            logger.error ("failed to decode the binary referral blob (length=" + referralLength + ")");
            throw new EngineRuntimeException(e, 
                    ExceptionCode.CONTENT_FCP_TSM_INVALID_REFERRAL_BLOB, 
                    new Object[] {tsmParams.get_fcdId(), referralLength});
        }
    }
    
    
    /**
     * Builds a referral from a content id, sequence numbers and referral URLs, the case reported
     * as supported by CAPABILITY_SUPPORTS_REFERRAL_FROM_URL.
     */
    public ReferralData getReferralData (Id contentId, int[] seqNums, String[] referralUrls) {
       
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "getReferralData");
        }
        TsmReferral referral = null;
        try {
            referral = new TsmReferral (contentId, seqNums, referralUrls);
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail (referral.toString());
            }
            return referral;
        }
        catch (Exception e) {
            throw new EngineRuntimeException (e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, 
                new Object[] { getProviderName(), 
                               "getReferralData from URLS", 
                               contentId, 
                               FCPUtil.intArrayToString (seqNums)});
        }
    }


    /**
     * Reports whether the referenced object can be opened; it uses sequence -1 from the referral
     * mapping and closes the document right away.
     */
    public boolean exists(byte[] referralBlob) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail (fcpName + "exists");
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert tsmAdaptor != null"});
        }
        TsmReferral referral = new TsmReferral (referralBlob);
        int tsmSeqNo = referral.getSeqNumberFromCESequence (-1);
        if (islog) {
            logger.traceDetail ("[tsmSeqNo=" + tsmSeqNo + "]: " + referral.toString());
        }
        TsmDocument doc = null;
        try {
            doc = tsmAdaptor.openDocument (referral, tsmSeqNo);
        }
        catch (Throwable t) {
            // Any failure to open, including errors, counts as "does not exist" and is not
            // rethrown.
            logger.traceDetail ("failed to open TSM document, assume doesn't exist");
            return false;
        }
        if (islog) {
            logger.traceDetail ("TSM object exists: " + doc.toString());
        }
        tsmAdaptor.close (doc);
        return true;
    }


    /**
     * Answers capability questions from a fixed table; ids not listed fall to the default and
     * report not supported.
     */
    public long capability (int capabilityId) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "capability");
        }
        // Preset so the default branch only has to log.
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;
        switch (capabilityId) {
            case CAPABILITY_SUPPORTS_RETENTION:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            case CAPABILITY_SUPPORTS_NEW_CONTENT:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            case CAPABILITY_SUPPORTS_LOCK_DOWN:
                capabilityValue = CAPABILITY_NOT_SUPPORTED; // not supported
                break;
            case CAPABILITY_SUPPORTS_REFERRAL_FROM_URL:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            case CAPABILITY_SUPPORTS_DELETE:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            case CAPABILITY_SUPPORTS_DEVICE_QUERY:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            case CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION:
                capabilityValue = CAPABILITY_NOT_SUPPORTED; // not supported
                break;
            case CAPABILITY_SUPPORTS_CONNECTION_UPDATE:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            case CAPABILITY_SUPPORTS_VERSIONING:
                capabilityValue = CAPABILITY_NOT_SUPPORTED; // not supported
                break;
            case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE:
                capabilityValue = CAPABILITY_NOT_SUPPORTED; // not supported
                break;
            case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS:
                capabilityValue = CAPABILITY_NOT_SUPPORTED; // not supported
                break;
            case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
                capabilityValue = CAPABILITY_SUPPORTED; // supported
                break;
            default:
                logger.traceDetail ("Unknown capability id ignored: " + capabilityId);
                break;
        }
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail ("capabilityId: " + capabilityId + ", capabilityValue: " + capabilityValue);
        }
        return capabilityValue;
    }


    /**
     * Only delete and lockdown are accepted, and any other type is a bad parameter. Lockdown is
     * reported as failed because it is not supported; delete is reported as successful without
     * looking at the referral.
     */
    public boolean testOperationSuccess(int operationType, byte[] referralBlob) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "testOperationSuccess, operationType: " + operationType);
        }
        if (operationType != BaseContentArea.DELETE_OPERATION &&
            operationType != BaseContentArea.LOCKDOWN_OPERATION) {
            throw new EngineRuntimeException (ExceptionCode.E_BAD_PARAMETER,
                    new Object[] {"operationType", Integer.valueOf(operationType)});
        }
        if (operationType == BaseContentArea.LOCKDOWN_OPERATION) { // ContentLockdown unsupported
            logger.traceDetail ("the TSM FCP doesn't support content lockdown");
            return false;
        }
        return true;
    }


    /**
     * Rewrites the device entry in the option files from the current tsmParams, using the same
     * savepoint and update steps as updateConnect but with the false flag and no connect or
     * rollback.
     */
    public void updateConnectionInfo() {
        logger.traceDetail (fcpName + "updateConnectionInfo");
        TsmOptionsFile optionsFile = TsmOptionsFile.createInstance(tsmParams);
        optionsFile.createSavePoint(false);
        optionsFile.updateFxDevice(false);
    }


    /**
     * Decides whether the open document must be closed when a read request ends. The rules apply
     * in order: the Content.TSM.CloseAtEndOfRequest setting if present, then the call context's
     * optimization flag, then whether the document was found on tape, then whether the provider
     * pool for this device is near its limit.
     */
    public boolean checkMustCloseAtEndOfRead() {

        //Check if the configuration contains a setting that enforces the behavior explicitly for all requests.
        String closeAtEndOfRead = ConfigValueLookup.getValue("Content.TSM.CloseAtEndOfRequest", null);
        
        if(closeAtEndOfRead != null) 
        {
            // Boolean.valueOf gives true only for "true" in any case, so a value such as "yes"
            // turns closing off for every request.
            return Boolean.valueOf(closeAtEndOfRead);
        }
        else
        {
            // Without a configured override, a call context that may optimize content operations
            // keeps the document open no matter whether it is on tape.
            if (CallState.getCallContext().getCanOptimizeContentOperations()) {
                return false;
            }
        }
        
        // Set by read when a read hit the tape-mount marker.
        if (currentDocument.isOnTape()) {
            return true;
        }
        
        // check if the fcp pool is near full and must be drained
        if (FixedContentProviderCache.isFcpPoolNearLimit(
                this.getFixedContentDevice().get_Id())) {
            // Closing frees a provider, letting the pool drain.
            return true;
        }
        return false;
    }


    /**
     * Synchronized, so concurrent initialize calls cannot get the same id.
     */
    private static synchronized int getNextProviderId() {
        return nextProviderId++;
    }

    /**
     * The trailing space lets callers put the result directly before a message, as fcpName is
     * used.
     */
    protected String getProviderName() {
        return PROVIDER_NAME + "(" + providerId + ") ";
    }

    /**
     * Connects, then answers management class queries: all classes, or one named class read from
     * the input object. Unknown types are logged and return null.
     */
    public GCDObject deviceQuery(int type, int flags, GCDObject gcdObjIn) {
        logger.traceDetail (fcpName + "deviceQuery");
        GCDObject out = null;
        // Connects first so the query can run on an instance that was initialized but not yet
        // connected.
        this.connect();
        this.checkConnected();
        switch (type) {
            case TSM_EX_GET_ALL_MANAGEMENT_CLASSES: {
                // query all management classes
                boolean includeChronClasses = true;
                // When enableProtection is "NO" in any case, chronological classes are left out of
                // the full listing.
                if (tsmParams.get_enableProtection().compareToIgnoreCase("NO") == 0) {
                    includeChronClasses = false;
                }
                // An empty class name asks the adaptor for every class.
                out = tsmAdaptor.getMCInfo("", includeChronClasses);
                break;
            }
            case TSM_EX_GET_MANAGEMENT_CLASS: {
                // query one management class
                String mcName = gcdObjIn.getStringValue (GCDAttributeId.PROV_TSM_MGMTCLASS_NAME, 0);
                out = tsmAdaptor.getMCInfo(mcName, true);
                break;
            }
            default:
                logger.warn("unexpected TSM device query type (" + type + ") - ignored");
                break;
        }
        return out;
    }


    /**
     * No update type is handled, so every call only logs a warning.
     */
    public void deviceUpdate(int type, int flags, GCDObject gcdObject) {
        logger.traceDetail (fcpName + "deviceUpdate");
        logger.traceDetail ("type: " + type + ", flags: " + flags);
        switch (type) {
            default:
                logger.warn("unexpected TSM device update type (" + type + ") - ignored");
                break;
        }
    }
    
    
    /**
     * Checks whether a requested retention date matches what the management class in
     * resourceString would give. Returns RETENTION_DATE_ALLOWED or RETENTION_DATE_REJECTED.
     */
    public int isRetentionDateAllowed(byte[] referralBlob, Date previousRd,
            Date newRd, String resourceString) {
        boolean islog = logger.isDetailTraceEnabled();
     
        // if customer don't want to enforce strict rules
        // return enable for any retention date
        if (!tsmParams.get_enforceStrictRetentionRules()) {
            return RETENTION_DATE_ALLOWED;
            }
        
        // extract the management class name from resourceString;
        TsmOptionsFile optfile = TsmOptionsFile.createInstance(null);
        optfile.parseResourceString(resourceString);
        String mgmtClassName = optfile.get_MgmtClass();
        
        // Strict checking was passed above, so from here a missing class, a change to existing
        // content, or an indefinite or permanent date all reject before any date is compared.
        TsmMgmtClassCacheEntry mgmtClassObj = getCachedMgmtClass(mgmtClassName);
        if(mgmtClassObj == null) {
            logger.error("TSM management class no found, can't determine retention period: " + mgmtClassName + ", tsm server=" + 
                tsmParams.get_serverAddress());
            return RETENTION_DATE_REJECTED;
        }
        if(islog) {
            logger.traceDetail("isRetentionDateAllowed, previousRd=" + previousRd + ", newRd=" + newRd + ", className=" + mgmtClassObj.get_MgmtClassName() + 
                ", RETINT=" + mgmtClassObj.getValue() + ", RETVER=" + mgmtClassObj.get_RETVER() + ", RETMIN=" + mgmtClassObj.get_RETMIN());
        }
        // return disabled condition when caller want to alter the retention date
        if (referralBlob != null) {
            if (islog) {
                logger.traceDetail("TSM does not support altering retention, date rejected");
            }
            return RETENTION_DATE_REJECTED; 
        }       
        
        // return disabled for permanent and indefinite retention
        if (RetentionHelper.isIndefiniteDate(newRd)) {
            if (islog) {
                logger.traceDetail("TSM does not support indefinite retention, date rejected");
            }
            return RETENTION_DATE_REJECTED;
        }        
        if(RetentionHelper.isPermanentDate(newRd)) {
            if (islog) {
                logger.traceDetail("TSM does not support permanent retention, date rejected");
            }
            return RETENTION_DATE_REJECTED;
        }
        
        // determine retention value
        int days = mgmtClassObj.get_RETMIN();
        // Here RETMIN is the default and RETVER is used only for a value of 0, so unlike
        // createMultipart any value other than 0 uses RETMIN.
        Integer ri = (Integer) mgmtClassObj.getValue();
        if(ri.intValue() == 0) {
            days = mgmtClassObj.get_RETVER();            
        }
        // compute the retention date based on current date
        GregorianCalendar c = new GregorianCalendar();
        // Adds whole days as hours from now, e.g. 365 days adds 8,760 hours.
        c.add(Calendar.HOUR, 24*days);
        
        // it is ok as long as the computed value is within a range around the
        // desired retention date newRd; the range is the delete time skew grace period in seconds
        long skewSeconds = tsmParams.get_deleteTimeSkewGracePeriod();
        // A null requested date is compared against the current time.
        long newRdTime = newRd == null ? System.currentTimeMillis() : newRd.getTime(); 
        Date low = new Date(newRdTime - skewSeconds*1000);
        Date high = new Date(newRdTime + skewSeconds*1000);
        if(islog) {
            logger.traceDetail("end date based on mgmtclass[" + mgmtClassObj.get_MgmtClassName() + "]=" + 
                c.getTime().toLocaleString() + ", days=" + days + ", range.low=" + low.toLocaleString() + ", range.high=" + high.toLocaleString());
        }
        // Both ends are inclusive. Example: with a skew of 3,600 seconds, the class date is
        // accepted if it lies within one hour either side of newRd.
        if(c.getTimeInMillis() >= low.getTime() && c.getTimeInMillis() <= high.getTime()) { 
            return RETENTION_DATE_ALLOWED;
        } 
        if(islog) {
            logger.traceDetail("computed TSM retention time " + c.getTime().toLocaleString() + ", is not the same as the requested retention date " + (newRd == null ? new Date().toLocaleString() :  newRd.toLocaleString()));     
        }
        return RETENTION_DATE_REJECTED;         
    }
    
    /**
     * Returns null without contacting the server, as retention cannot be changed on this provider.
     */
    public FCPRetentionResult alterRetentionPeriod(byte[] referralBlob, Date previousRd, Date newRd, String resourceString) {
        // altering the retention period is not supported
        return null;
    }
    
    
    /**
     * Takes the storage area id from name: everything after its first 40 characters is parsed as
     * an Id.
     */
    private Id getAreaIdFromName(String name) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "getAreaIdFromName, name: " + name);
        }
        // A name shorter than 40 characters makes substring throw StringIndexOutOfBoundsException.
        Id said = new Id(name.substring(40));
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail ("object name=" + name + ", storage area id=" + said.toString());
        }
        return said;
    }
    
    /**
     * Sets the retention date on retentionData from its period: -1 gives infiniteDate, any other
     * value is seconds added to the current time.
     */
    private void adjustRetentionPeriod (RetentionPeriodData retentionData) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail (fcpName + "adjustRetentionPeriod");
        }
        long period = retentionData.getRetentionPeriod();
        if (islog) {
            logger.traceDetail("RetentionPeriod: " + period);
        }
        if (period == -1L) {
            retentionData.setRetentionDate(infiniteDate);
        }
        else {
            // Example: a period of 86,400 seconds gives now plus 86,400,000 milliseconds; the
            // 1000L factor keeps the product in long arithmetic.
            Date rd = new Date (System.currentTimeMillis() + ((1000L) * period));
            retentionData.setRetentionDate (rd);
            if (islog) {
                logger.traceDetail ("computed retention date: " + dateFormatter.format (rd));
            }
        }
    }


    /**
     * Same answer as capability gives for CAPABILITY_SUPPORTS_NEW_CONTENT.
     */
    public long supportsNewContent() {
        return CAPABILITY_SUPPORTED; // supported
    }

    public long supportsRetention() {
        return CAPABILITY_SUPPORTED; // TSM provider supports retention period
    }

    /**
     * computeRetentionDate makes no adaptor call, matching this answer.
     */
    public long supportsComputeRetentionWithoutConnection() {
        return CAPABILITY_SUPPORTED; // TSM provider performs RP calculation without API call
    }
    

    /**
     * Gives the retrieval timeout in milliseconds, taken from the device's mountWait when
     * Content.TsmUseMountWait is true, otherwise from Content.CacheWaitForMoreProgress. Any value
     * of zero or less becomes -1.
     */
    @Override
    public long getRetrievalTimeout() {
        long retrieveTimeout = -1;

        // Content.TsmUseMountWait -- if true, get the timeout from the mountWait FCD setting
        boolean useMountWaitFromFCD = ConfigValueLookup.getValueAsBoolean("Content.TsmUseMountWait", false);

        // Get the value from the FCD mountWait or Content.CacheWaitForMoreProgress
        if (useMountWaitFromFCD) {
            // Requires tsmParams, so this only works on an initialized instance.
            retrieveTimeout = this.tsmParams.get_mountWait();
            logger.traceDetail("TsmFCP using retrieval timeout [" + retrieveTimeout + "(ms)] from FCD.");
        } else {
            // Content.CacheWaitForMoreProgress default value is 20000 milliseconds
            retrieveTimeout = ConfigValueLookup.getValueAsLong("Content.CacheWaitForMoreProgress", 20000L);
            logger.traceDetail("TsmFCP using retrieval timeout [" + retrieveTimeout + "(ms)].");
        }
        // Example: a mountWait of 0 returns -1, and 30000 returns 30000.
        if(retrieveTimeout > 0) {
            return retrieveTimeout;
        } else {
            return -1;    
        }             
    }

    /**
     * Timeouts are reported with the same context as tape read failures in read.
     */
    @Override
    public ExceptionContext getRetrievalTimeoutContext() {
        return ExceptionContext.CONTENT_FCP_TSM_TAPE_READ_FAILURE;
    }
    
    /**
     * Finds the adaptor library's version class on the class path, locates the tsm_version.txt
     * file in the directory of TsmJavaApi.jar, and returns its first line. Returns "Not
     * installed." when the class is missing or the file cannot be found or read.
     */
    public static String getTsmApiVersion() {
       String ver = "Not installed.";
       
       try {
           // ClassNotFoundException is handled in the catch below without any trace, leaving the
           // default value.
           Class tsmApiVerClass = Class.forName("com.ibm.tsm.tsmApiVersionEx");
           String className = tsmApiVerClass.getCanonicalName();
           // Builds the resource path from the class name, e.g. a.b.C becomes /a/b/C.class.
           String pathtoclass = "/" + className.replaceAll("\\.", "/") + ".class";
           URL url = tsmApiVerClass.getResource(pathtoclass);
           if (url != null) {
               String path = "";
               // For a class loaded from a jar, the file part of the resource URL starts with
               // "file:" and ends in "!/" plus the entry path.
               String fullpath = url.getFile();
               if (fullpath.startsWith("file:")) {
                   path = fullpath.substring(5);
                   // Keeps the directory part before the jar name, e.g.
                   // "/opt/lib/TsmJavaApi.jar!/..." gives "/opt/lib/tsm_version.txt". If the jar
                   // name is absent, substring throws and the catch below handles it.
                   String verFileName = path.substring(0, path.indexOf("TsmJavaApi.jar")) + "tsm_version.txt";
                   // the path taken from the URL may contain url encoded characters
                   String cleanedVerFileName = URLDecoder.decode(verFileName, "utf-8");
                   File verFile = new File(cleanedVerFileName);
                   if (verFile.exists()) {
                       BufferedReader reader = null;
                       try {
                           // Only the first line is read; an empty file leaves null as the result.
                           reader = new BufferedReader(new InputStreamReader(new FileInputStream(verFile), Charsets.CHARSET_UTF_8));
                           ver = reader.readLine();
                       } finally {
                           if (reader != null) {
                           try {
                               reader.close();
                           } catch (IOException closeEx) {
                               logger.warn("Unable to close TSM version file " + verFile, closeEx);
                           }
                           }
                       }
                   } else if(logger.isSummaryTraceEnabled()){
                       logger.traceSummary("TSMAPI version file does not exist. " + verFile);
                   }
               }
           }
       } catch (Throwable t) {
           // Other failures are only traced at summary level, and "Not installed." is still
           // returned.
           if (!(t instanceof ClassNotFoundException)) {
               if(logger.isSummaryTraceEnabled())
                   logger.traceSummary("TSMAPI version cannot be determined. " + t);
           }
       }
       
       return ver;
   
    }
    
    /**
     * Passes the hold flag and the decoded referral to the adaptor; an adaptor failure is wrapped
     * with the referral text.
     */
    public void retentionHold(byte[] referralBlob, boolean flag) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (fcpName + "retentionHold, flag: " + flag);
        }
        if (tsmAdaptor == null) {
            throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
                    new Object[] {"assert tsmAdaptor != null"});
        }
        TsmReferral referral = new TsmReferral (referralBlob);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail (referral.toString());
        }
        try {
            tsmAdaptor.retentionHold(referral, flag);
        } catch (Exception e) {
            throw new EngineRuntimeException(e, 
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, 
                    new Object[] { getProviderName(), "retentionHold", referral.toString() });
        }
    }
    
    public long supportsRetentionHold() {
        return CAPABILITY_SUPPORTED; // TSM provider supports retention hold
    }
    
    /**
     * Returns the cached entry for this class on this device. On a miss it queries the server and
     * caches the result. It returns null when the server reports no such class, in which case
     * nothing is cached, so the next lookup queries the server again.
     */
    private TsmMgmtClassCacheEntry getCachedMgmtClass(String mgmtClassName) {
        // The device id is added to the key so equal class names on different devices do not share
        // an entry.
        String cachedMgmtClassName = mgmtClassName + tsmParams.get_fcdId(); 
        TsmMgmtClassCacheEntry mgmtClassObj = (TsmMgmtClassCacheEntry)mgmtClassCache.find(cachedMgmtClassName);
        if(mgmtClassObj == null) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("no entry in mgmtClassCache for: " + mgmtClassName);   
            }
            // Requires an initialized adaptor.
            GCDObject g = tsmAdaptor.getMCInfo(mgmtClassName, true);
            
            GCDAttribute mcName = g.getAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_NAME);
            // An empty class-name attribute in the reply means the server has no such class.
            if (mcName.getValuesCount() < 1) {
                logger.warn("TSM management class [" + mgmtClassName + "] not found");
                return null;
            }
            // Cache the management class attributes used by createMultipart() and isRetentionDateAllowed().
            mgmtClassObj = new TsmMgmtClassCacheEntry(cachedMgmtClassName, g);
            // Shared by every instance; later lookups avoid the server until the entry expires
            // after the configured TTL.
            mgmtClassCache.add(mgmtClassObj);
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("added management class to cache: " + mgmtClassName); 
            }
        }
        return mgmtClassObj;
    }
  
}
