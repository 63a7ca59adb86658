/*
 * Stores content files as objects in a TSM server and reads them back, including tape reads with a
 * mount timeout. It also sends the retention events and holds that govern when those objects
 * expire, and lists management classes as GCD attributes. TSM setup for the process runs once
 * under classLock and is reference-counted, while each instance owns one session handle opened by
 * connect and closed by disconnect. Public operations first call reconnect, so a session flagged
 * by pendingDisconnect after a failure is torn down and reopened before the next TSM call. Most
 * SDK return codes pass through checkTsmCall, which closes the performance timer taken from
 * getDuration and turns any code it does not accept into an EngineRuntimeException.
 */
package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;
import com.ibm.tsm.DataBlk;
import com.ibm.tsm.ObjID;
import com.ibm.tsm.TsmConst;
import com.ibm.tsm.TsmJavaApi;
import com.ibm.tsm.TsmRC;
import com.ibm.tsm.dsUint16_t;
import com.ibm.tsm.dsUint32_t;
import com.ibm.tsm.dsmGetList;
import com.ibm.tsm.dsmObjList_t;
import com.ibm.tsm.tsmApiSessInfo;
import com.ibm.tsm.tsmApiVersionEx;
import com.ibm.tsm.tsmEndSendObjExIn_t;
import com.ibm.tsm.tsmEndSendObjExOut_t;
import com.ibm.tsm.tsmEnvSetUp;
import com.ibm.tsm.tsmInitExIn_t;
import com.ibm.tsm.tsmInitExOut_t;
import com.ibm.tsm.tsmMcBindKey;
import com.ibm.tsm.tsmObjAttr;
import com.ibm.tsm.tsmObjName;
import com.ibm.tsm.tsmQryArchiveData;
import com.ibm.tsm.tsmQryMCData;
import com.ibm.tsm.tsmQryRespArchiveData;
import com.ibm.tsm.tsmQryRespMCDetailData;
import com.ibm.tsm.tsmRegFSData;
import com.ibm.tsm.tsmRetentionEventIn_t;
import com.ibm.tsm.tsmRetentionEventOut_t;
import com.ibm.tsm.tsmSndArchiveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Implements TsmConst and TsmRC, so their constants can be used here unqualified; each instance
 * keeps its own handle, flags and TsmDocument read state, while the static fields are shared by
 * all instances.
 */
public class TsmAdaptor implements TsmConst, TsmRC {
    private static final Logger logger = Logger.getLogger(TsmAdaptor.class, SubSystem.FixedContentProvider);
    /**
     * Static monitor that guards tsmInitialized and tsmSetupRefCount, and guards
     * concurrentConnectedThreads when it is updated.
     */
    private static String classLock = "TsmAdaptor";
    /**
     * Set to true only when tsmSetUp returns 0, and never reset, so later instances and
     * reinitialize calls skip the process-wide setup.
     */
    private static boolean tsmInitialized = false;
    /**
     * Raised once for each successful initializeTsmJavaApi and lowered once for each uninitialize;
     * here it is only traced, never used to tear setup down.
     */
    private static int tsmSetupRefCount = 0;
    /**
     * Running total of connects minus disconnects; trackConnectedThreads changes it only while
     * detail tracing is enabled, so it counts only that period.
     */
    private static long concurrentConnectedThreads = 0L;
    /**
     * Codes tsmGetNextQObj may return without failing: in the loops below 121 ends the query, 2200
     * delivers one record and 2 means nothing matched.
     */
    private static final short[] tsmGetNextQObjRCValues = new short[]{(short)121, (short)2200, (short)2};
    /**
     * Codes the first tsmGetObj of a read may return; 121 and 2200 both carry data, and 9 makes
     * read report offline content and sends readWithMountWait to the tape path.
     */
    private static final short[] tsmGetObjRCValues = new short[]{(short)121, (short)2200, (short)9};
    /**
     * Codes accepted from tsmGetData on follow-on reads once the object has been started.
     */
    private static final short[] tsmGetDataRCValues = new short[]{(short)121, (short)2200};
    /**
     * The retinit value for which initiateRetention takes no action; that method compares against
     * the literal without regard to case.
     */
    protected static final String TSM_RETENTION_INIT_EVENT = "event";
    protected static final String TSM_RETENTION_INIT_CHRON = "chron";
    private static final String TSM_FILESPACE_DESC = "FileNet P8 Filespace";
    private static final String TSM_JAVA_API_32_BIT = "TsmJavaApi";
    private static final String TSM_JAVA_API_64_BIT = "TsmJavaApi64";

    private static final String IBM_JVM = "IBM J9 VM";
    /**
     * Same value that read returns when tsmGetObj reports the content offline; callers compare the
     * byte count they get with this constant.
     */
    protected static final int rcDataIsOffline = -48879;

    /**
     * Library name that last loaded without error, shared by all instances so later initialize
     * calls skip the JVM checks and config lookup.
     */
    private static String tsmJavaApiNameFound = null;

    private Id fcdId = null;
    /**
     * Set on each initializeTsmJavaApi and cleared by uninitialize; connect reloads it through
     * reinitialize when reInitialize is set.
     */
    private TsmJavaApi tsmsdk = null;
    /**
     * Assigned only at the end of a successful initializeTsmJavaApi, so reinitialize throws if no
     * setup has ever finished.
     */
    private TsmParams params = null;
    private boolean connected = false;
    /**
     * Set by almost every failure path; the next connect, including the one inside each public
     * call, terminates the current session before going on.
     */
    private boolean pendingDisconnect = false;
    private boolean reInitialize = false;
    /**
     * Session handle from tsmInitEx; disconnect resets it to -1 before calling tsmTerminate.
     */
    private int tsmHandle = -1;
    private String pchGroupName = null;
    private TsmOptionsFile optionsFile = null;
    private String deviceDelimiter = null;
    /**
     * Stays null until a tsmQuerySessInfo call succeeds; createDocument enforces maxObjPerTxn only
     * when it is set.
     */
    private tsmApiSessInfo tsmSessionInfo = null;
    /**
     * Set when a tape mount times out; in DEV_MODE the next close clears it and returns without
     * ending the get or disconnecting.
     */
    private boolean mountWaitTimeoutOccured = false;
    private boolean DEV_MODE = ConfigValueLookup.getValueAsBoolean("Content.TSM.DEVMODE", false);

    /**
     * Picks the native TSM library name and runs initializeTsmJavaApi with it; if that library
     * will not link, it tries the other one once. On success the name is cached in
     * tsmJavaApiNameFound for every later instance. Example: a 64-bit IBM J9 VM without
     * Content.TsmJavaApi set first tries TsmJavaApi64, and falls back to TsmJavaApi if the 64-bit
     * library fails to link.
     */
    protected void initialize(TsmParams params) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("TsmAdaptor.initialize");
        }
        this.deviceDelimiter = params.get_delimiter();
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("delimiter set to: " + this.deviceDelimiter);
        }
        String tsmJavaApiName = null;
        // A name cached from an earlier success takes priority over configuration and JVM checks.
        if (tsmJavaApiNameFound != null) {
            tsmJavaApiName = tsmJavaApiNameFound;
            logger.traceDetail("Using discovered tsmJavaApiName: " + tsmJavaApiName);
        } else {
            // Content.TsmJavaApi, when set, overrides the checks below; the 32-bit name is the
            // default when nothing marks the JVM as 64-bit.
            tsmJavaApiName = ConfigValueLookup.getValue("Content.TsmJavaApi", null);
            if (tsmJavaApiName == null) {
                tsmJavaApiName = TSM_JAVA_API_32_BIT;
                if (logger.isDetailTraceEnabled()) {
                    Properties sysProps = System.getProperties();
                    logger.traceDetail("TsmAdaptor.initialize: Trying to determine API mode by examining available system properties: " + sysProps);
                }
                String jvmName = System.getProperty("java.vm.name");
                logger.traceDetail("TsmAdaptor.initialize: jvmName=" + jvmName);
                // An IBM J9 VM reports its bitness in com.ibm.vm.bitmode; other JVMs are treated
                // as 64-bit only when the VM name itself contains "64".
                if (IBM_JVM.equals(jvmName)) {
                    String bitMode = System.getProperty("com.ibm.vm.bitmode");
                    if ((bitMode != null) && (bitMode.contains("64"))) {
                        tsmJavaApiName = TSM_JAVA_API_64_BIT;
                    }
                } else if ((jvmName != null) && (jvmName.contains("64"))) {
                    tsmJavaApiName = TSM_JAVA_API_64_BIT;
                }
            }
        }
        try {
            initializeTsmJavaApi(params, tsmJavaApiName);
        } catch (UnsatisfiedLinkError ul) {
            String prevTsmJavaApiName = tsmJavaApiName;
            if (TSM_JAVA_API_32_BIT.equals(tsmJavaApiName))
                tsmJavaApiName = TSM_JAVA_API_64_BIT;
            else {
                tsmJavaApiName = TSM_JAVA_API_32_BIT;
            }
            try
            {
                initializeTsmJavaApi(params, tsmJavaApiName);
            } catch (Throwable e) { String msg = "Unable to initialize TsmJavaApi using API names [" + prevTsmJavaApiName + "] and [" + tsmJavaApiName + "]";
                logger.error(msg, e);
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_TSM_API_INITIALIZATION, new Object[] { String.valueOf(prevTsmJavaApiName), String.valueOf(tsmJavaApiName) });
            }
        }
        catch (Throwable e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_TSM_API_INITIALIZATION, new Object[] { String.valueOf(tsmJavaApiName), String.valueOf(tsmJavaApiName) });
        }
        // Reached only after one of the two attempts succeeded, so only a working name is cached.
        setTsmJavaApiName(tsmJavaApiName);
    }

    private static void setTsmJavaApiName(String tsmJavaApiName) {
        tsmJavaApiNameFound = tsmJavaApiName;
    }

    /**
     * Loads the SDK under the given name and prepares this instance's options file. Under
     * classLock it runs tsmSetUp for the whole process only the first time, then counts one more
     * setup reference. Throws through checkTsmCall when tsmSetUp fails, in which case neither the
     * count nor this.params changes.
     */
    private void initializeTsmJavaApi(TsmParams params, String tsmJavaApiName) throws Exception {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("TsmAdaptor.initializeTsmJavaApi(): tsmJavaApiName=" + tsmJavaApiName);
        }
        this.tsmsdk = new TsmJavaApi(tsmJavaApiName);
        this.fcdId = params.get_fcdId();
        this.pchGroupName = params.get_pchGroupName();
        // The options file object is built for every instance, but it is only written when this
        // call runs the first-time setup below.
        this.optionsFile = TsmOptionsFile.createInstance(params);
        synchronized (classLock) {
            if (!(tsmInitialized)) {
                // With Content.TsmRegenerateOptionFiles the device entry is rebuilt from scratch;
                // otherwise the existing file is updated. Both paths take a save point first.
                boolean regenFiles = ConfigValueLookup.getValueAsBoolean("Content.TsmRegenerateOptionFiles", false);
                if (regenFiles) {
                    logger.traceDetail("recreate the TSM options file for this fx device");
                    this.optionsFile.createSavePoint(true);
                    this.optionsFile.createFxDevice();
                } else {
                    logger.traceDetail("update the TSM options file for this fx device");
                    this.optionsFile.createSavePoint(false);
                    this.optionsFile.updateFxDevice(false);
                }
                logger.traceDetail("calling tsmSetUp for the process");
                tsmEnvSetUp env = new tsmEnvSetUp();
                env.stVersion = 4;
                env.dsmiDir = this.optionsFile.get_dsmiDir();
                env.dsmiConfig = this.optionsFile.get_dsmiConfig();
                env.dsmiLog = params.get_dsmiLog();
                TsmPCHDuration elp = getDuration("tsmSetUp");
                // The first argument and the environment structure configure the TSM library for
                // the whole process, which is why this runs only once under classLock.
                short rc = this.tsmsdk.tsmSetUp(true, env);
                if (rc == 0) {
                    tsmInitialized = true;
                }
                // The flag is set before the check, so a failed setup leaves it false and the next
                // instance tries tsmSetUp again.
                checkTsmCall(rc, "tsmSetUp", elp);
                logger.traceDetail("tsmSetUp succeeded");
            }
            ++tsmSetupRefCount;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("tsmSetup reference count: " + tsmSetupRefCount);
            }
        }
        // Saved last so reinitialize has parameters only when setup completed.
        this.params = params;
    }

    /**
     * Closes the session, drops this instance's setup reference and SDK object, and sets
     * reInitialize so the next connect runs initialize again before opening a session. Called
     * after a tape read fails in a way other than a timeout.
     */
    private void uninitialize() {
        disconnect();
        synchronized (classLock) {
            --tsmSetupRefCount;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("tsmSetup reference count: " + tsmSetupRefCount);
            }
        }
        this.tsmsdk = null;
        this.reInitialize = true;
    }

    /**
     * Rebuilds the SDK object from the saved params; throws if no initialization ever completed.
     */
    private void reinitialize() {
        if (this.params == null) {
            throw new EngineRuntimeException(new Exception("TSMAdaptor: reinitializaed called in unknown state"), ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        this.reInitialize = false;
        initialize(this.params);
    }

    /**
     * Brings the adaptor to an open session: it first reinitializes after uninitialize, then
     * terminates a session marked pendingDisconnect, then opens one with tsmInitEx unless a
     * session is already open. pendingDisconnect is cleared before disconnect runs, so a failed
     * terminate is not retried on the next connect.
     */
    public void connect() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("connect");
        }
        if (this.reInitialize) {
            reinitialize();
        }
        if (this.pendingDisconnect) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("disconnect is pending, disconnect before connecting");
            }
            this.pendingDisconnect = false;
            disconnect();
        }
        if (this.connected) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("connect - already connected");
            }
            return;
        }

        // Structure versions and API level fields are fixed values passed to tsmInitEx; changing
        // them changes what the SDK is asked to support.
        tsmApiVersionEx apiVersion = new tsmApiVersionEx();
        apiVersion.stVersion = 2;
        apiVersion.version = 5;
        apiVersion.release = 3;
        apiVersion.level = 0;
        apiVersion.subLevel = 0;
        tsmInitExIn_t in = new tsmInitExIn_t();
        in.stVersion = 4;
        in.apiVersionExP = apiVersion;
        in.clientNodeNameP = this.params.get_clientNodeName();
        in.clientPasswordP = this.params.get_clientPassword();
        in.clientOwnerNameP = this.params.get_clientOwnerName();
        in.applicationTypeP = this.params.get_applicationType();
        in.configfile = this.optionsFile.get_configfile();
        in.options = this.params.get_options();
        // Only the first character of the configured delimiter is passed to TSM; an empty
        // delimiter would make charAt throw here.
        in.dirDelimiter = this.deviceDelimiter.charAt(0);
        in.useUnicode = false;
        tsmInitExOut_t out = new tsmInitExOut_t();
        out.stVersion = 2;
        TsmPCHDuration elp = getDuration("tsmInitEx");
        short rc = this.tsmsdk.tsmInitEx(in, out);
        checkTsmCall(rc, "tsmInitEx", elp);
        // connected and the handle are set only after tsmInitEx passed its check, so a failed
        // connect leaves the adaptor disconnected.
        this.connected = true;
        this.tsmHandle = out.handle;
        trackConnectedThreads(1L);
        // A failed session query is only logged, so connect still succeeds without maxObjPerTxn
        // information.
        obtainSessionInfo();
    }

    /**
     * Ends the current session if one is open; calling it when not connected is a no-op.
     */
    public void disconnect() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("disconnect");
        }
        if (!(this.connected)) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("not connected, do nothing");
            }
            return;
        }

        // State is cleared before tsmTerminate, so even if the terminate check throws, the adaptor
        // counts as disconnected and the next connect opens a new session.
        this.connected = false;
        int handle = this.tsmHandle;
        this.tsmHandle = -1;
        TsmPCHDuration elp = getDuration("tsmTerminate");
        short rc = this.tsmsdk.tsmTerminate(handle);
        checkTsmCall(rc, "tsmTerminate", elp);
        // The connection meter is lowered only after tsmTerminate passed its check.
        trackConnectedThreads(-1L);
    }

    /**
     * Registers a filespace with the server under the fixed FileNet P8 description, reconnecting
     * first; a failing return code throws through checkTsmCall.
     */
    protected void registerFilespace(String filespaceName) {
        logger.traceDetail("registerFilespace: " + filespaceName);
        reconnect();

        tsmRegFSData reg = new tsmRegFSData();
        reg.stVersion = 1;
        reg.fsName = filespaceName;
        reg.fsType = TSM_FILESPACE_DESC;
        reg.fsAttr.driveLetter = 71;
        reg.fsAttr.fsInfo = TSM_FILESPACE_DESC;
        reg.fsAttr.fsInfoLength = (short)TSM_FILESPACE_DESC.length();

        TsmPCHDuration elp = getDuration("tsmRegisterFS");
        short rc = this.tsmsdk.tsmRegisterFS(this.tsmHandle, reg);
        checkTsmCall(rc, "tsmRegisterFS", elp);
        logger.traceDetail("registered Filespace: " + filespaceName);
    }

    /**
     * Archives each source file as one TSM object inside a single TSM transaction and returns the
     * referral blob that later locates them. The transaction is aborted if any object fails; after
     * a commit, initiateRetention runs for non-event management classes. source and seqNumbers are
     * read by the same index, so seqNumbers needs at least one entry per source file.
     */
    public byte[] createDocument(File[] source, String name, Id contentId, int[] seqNumbers, long retentionPeriod, Id migrationId, Id storageAreaId, String mgmtClassName, String retinit)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("createDocument");
        }
        reconnect();

        // Enforced only when session info is known and maxObjPerTxn is positive. Example: limit 4
        // and 6 content elements refreshes the session info once; if the limit is still 4, the
        // session is marked for teardown and the call throws before any transaction starts.
        if ((this.tsmSessionInfo != null) && 
                (this.tsmSessionInfo.maxObjPerTxn > 0)) {
            if (seqNumbers.length > this.tsmSessionInfo.maxObjPerTxn) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("re-obtain TSM session info to refresh maxObjPerTxn");
                }

                obtainSessionInfo();
            }

            if ((this.tsmSessionInfo.maxObjPerTxn > 0) && 
                    (seqNumbers.length > this.tsmSessionInfo.maxObjPerTxn)) {
                logger.warn("the number of content elements (" + seqNumbers.length + ") exceeds the tsmApiSessInfo.maxObjPerTxn value (" + this.tsmSessionInfo.maxObjPerTxn + ") objectId: " + contentId);

                this.pendingDisconnect = true;
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_TOO_MANY_CONTENT_ELEMENTS, new Object[] { contentId.toString(), Integer.valueOf(seqNumbers.length), Short.valueOf(this.tsmSessionInfo.maxObjPerTxn) });
            }

        }

        // The vote stays 2 until createDocObject returns, so any failure before that point ends
        // the transaction with the abort vote.
        byte vote = 2;
        TsmPCHDuration elp = getDuration("tsmBeginTxn");
        short rc = this.tsmsdk.tsmBeginTxn(this.tsmHandle);
        checkTsmCall(rc, "tsmBeginTxn", elp);
        TsmReferral referral = null;
        try
        {
            try {
                referral = createDocObject(source, name, contentId, seqNumbers, retentionPeriod, migrationId, storageAreaId, mgmtClassName);
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("created TSM document object, referral: " + referral.toString());
            }
            catch (Throwable t) {
                logger.error("exception thrown from createDocObject", t);
                this.pendingDisconnect = true;
                throw new EngineRuntimeException(t, ExceptionCode.CONTENT_FCP_TSM_OBJECT_CREATE_FAILED, new Object[] { contentId.toString(), migrationId.toString(), mgmtClassName, name });
            }
        } catch (Throwable e) {
            // abort the transaction before rethrowing
            dsUint16_t reason = new dsUint16_t();
            // Ends the open transaction before the error leaves, so the session is not left in the
            // middle of a transaction.
            elp = getDuration("tsmEndTxn");
            rc = this.tsmsdk.tsmEndTxn(this.tsmHandle, vote, reason);
            checkTsmCall(rc, "tsmEndTxn", reason, elp);
            throw e;
        }

        // Commit vote, reached only after all objects were sent.
        vote = 1;

        dsUint16_t reason = new dsUint16_t();
        elp = getDuration("tsmEndTxn");
        rc = this.tsmsdk.tsmEndTxn(this.tsmHandle, vote, reason);
        checkTsmCall(rc, "tsmEndTxn", reason, elp);

        if (vote == 1) {
            // Retention runs only after the commit, because it queries the objects that were just
            // stored and those queries use the same session.
            initiateRetention(referral, seqNumbers, retinit);
        }
        return referral.getReferralBlob();
    }

    /**
     * Finds the archived object for one content element and returns the most recently inserted
     * match; throws CONTENT_FCP_TSM_NO_OBJECT through openDocObjects when none exists.
     */
    public TsmDocument openDocument(TsmReferral referral, int seqNum)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("openDocument");
        }

        reconnect();

        TsmPCHDuration elp = getDuration("TSM Objects Opened", false);
        LinkedList docObjects = openDocObjects(referral, seqNum);
        stopDuration(elp);
        return ((TsmDocument)docObjects.getFirst());
    }

    /**
     * Ends the get phases recorded on the TsmDocument and decides whether the session survives the
     * read. Both end calls are tried even if the first fails, and the last failure is the one
     * reported. After a tape read the session is closed and reopened unless dontCloseAfterTapeRead
     * is set. Must follow every read or readWithMountWait on a document.
     */
    public void close(TsmDocument doc)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("TsmAdaptor: close doc[" + doc.getDocId() + "]; seqNum [" + doc.getSeqNum() + "]");
        }
        // In DEV_MODE a prior mount timeout skips all cleanup for this one close; the flag is
        // cleared so the next close proceeds normally.
        if ((this.DEV_MODE) &&
                (this.mountWaitTimeoutOccured)) {
            this.mountWaitTimeoutOccured = false;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("not closing TSM connection after mountWaitTimeoutOccurred");
            }
            return;
        }

        boolean getObjCalled = doc.getGetObjCalled();
        boolean beginGetDataCalled = doc.getBeginGetDataCalled();

        Throwable exDuringClose = null;
        short rc = 0;

        // tsmEndGetObj runs before tsmEndGetData, matching the order in which the read path
        // started them.
        if (getObjCalled) {
            try {
                TsmPCHDuration elp = getDuration("tsmEndGetObj");
                rc = this.tsmsdk.tsmEndGetObj(this.tsmHandle);
                checkTsmCall(rc, "tsmEndGetObj", elp);
            } catch (Throwable t) {
                logger.error("TSM API Failure for tsmEndGetObj during close: " + t);
                this.pendingDisconnect = true;
                exDuringClose = t;
            }
        }
        if (beginGetDataCalled) {
            try {
                TsmPCHDuration elp = getDuration("tsmEndGetData");
                rc = this.tsmsdk.tsmEndGetData(this.tsmHandle);
                checkTsmCall(rc, "tsmEndGetData", elp);
            } catch (Throwable t) {
                logger.error("TSM API Failure for tsmEndGetData during close: " + t);
                this.pendingDisconnect = true;
                exDuringClose = t;
            }
        }
        try {
            // A pending failure from these end calls or from earlier work ends the session here
            // instead of waiting for the next connect.
            if (this.pendingDisconnect) {
                logger.traceDetail("Disconnecting TSM session due to previous failure.");
                disconnect();
            }
            else if (doc.isOnTape()) {
                if (this.params.get_dontCloseAfterTapeRead()) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("not closing TSM connection after tape retrieval based on parameter");
                    }

                }
                else
                {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("closing TSM connection after tape content retrieval");
                    }

                    disconnect();

                    // The session is reopened only when both end calls succeeded, so the next read
                    // starts on a fresh, non-tape session.
                    if (exDuringClose == null) {
                        connect();
                    }
                }

            }

        }
        catch (Throwable t)
        {
            logger.error("TSM API Failure during close: " + t);
            exDuringClose = t;
        }

        // If the error left the session open, pendingDisconnect is set so the next connect tears
        // it down; after a failed disconnect connected is already false and the flag is not set
        // here.
        if (exDuringClose != null) {
            if (this.connected) {
                this.pendingDisconnect = true;
            }
            if (exDuringClose instanceof EngineRuntimeException) {
                throw ((EngineRuntimeException)exDuringClose);
            }
            throw new EngineRuntimeException(exDuringClose, ExceptionCode.CONTENT_FCP_CLOSE_FAILED, null);
        }
    }

    /**
     * Reads the next block of a document into buffer and returns the number of bytes filled. The
     * first call starts the get with tsmBeginGetData and tsmGetObj; later calls continue with
     * tsmGetData. Offline content returns rcDataIsOffline instead of throwing, after ending the
     * get and clearing the document's begin flag. mountWait is passed straight to tsmBeginGetData;
     * unlike readWithMountWait, no tape timeout is enforced here.
     */
    public int read(TsmDocument doc, byte[] buffer, boolean mountWait)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("read: mountWait=" + mountWait);
        }
        reconnect();

        boolean islog = logger.isDetailTraceEnabled();
        short rc = 0;

        TsmPCHDuration elpRead = getDuration("TSM Objects Read", false);

        DataBlk db = new DataBlk();
        db.stVersion = 2;
        db.bufferLen = buffer.length;
        db.bufferPtr = buffer;

        // The document's begin flag is what separates the first call from later ones, so a read
        // that ends the get must clear it.
        if (!(doc.getBeginGetDataCalled()))
        {
            ObjID[] id = new ObjID[1];
            id[0] = new ObjID(doc.getObjId().hi, doc.getObjId().lo);

            dsmGetList objList = new dsmGetList();
            objList.stVersion = 2;
            objList.numObjId = 1;
            objList.objId = id;

            TsmPCHDuration elp = getDuration("tsmBeginGetData");
            // The request lists exactly one object, the id taken from the document.
            rc = this.tsmsdk.tsmBeginGetData(this.tsmHandle, mountWait, (short)1, objList);
            checkTsmCall(rc, "tsmBeginGetData", elp);
            doc.setBeginGetDataCalled();

            elp = getDuration("tsmGetObj");
            rc = this.tsmsdk.tsmGetObj(this.tsmHandle, id[0], db);
            // Codes 121 and 2200 both deliver data in db; 9 is let through only to be handled just
            // below as offline.
            checkTsmCall(rc, "tsmGetObj", tsmGetObjRCValues, elp);
            if ((rc != 121) && (rc != 2200))
            {
                if (rc == 9) {
                    if (islog) {
                        logger.traceDetail("TSmRC indicates that the content is offline: " + doc.toString());
                    }

                    TsmPCHDuration elpEGD = getDuration("tsmEndGetData");
                    rc = this.tsmsdk.tsmEndGetData(this.tsmHandle);
                    checkTsmCall(rc, "tsmEndGetData", elpEGD);
                    // Clearing the flag means the next read on this document begins a new get, and
                    // close will not call tsmEndGetData again for it.
                    doc.setBeginGetDataCalled(false);
                    if (com.fentanix.apiimpl.smm.PCH.isRunning) {
                        Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, "TSM Offline Objects");

                        evt.recordEvent(1);
                    }
                    // The offline result marks the session for teardown even though no exception
                    // is thrown.
                    this.pendingDisconnect = true;
                    // tells the caller that the content is offline
                    return -48879;
                }

                String rcstr = "rc=" + rc;
                logger.error("tsmGetObj return code is unexpected: " + rcstr);
                this.pendingDisconnect = true;
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmGetObj", rcstr, "tsmGetObj return code is unexpected" });
            }

            // Recorded so close knows it must call tsmEndGetObj for this document.
            doc.setGetObjCalled();
        }
        else {
            TsmPCHDuration elp = getDuration("tsmGetData");
            rc = this.tsmsdk.tsmGetData(this.tsmHandle, db);
            checkTsmCall(rc, "tsmGetData", tsmGetDataRCValues, elp);
        }

        // The document's read position advances by the bytes just delivered; numBytes can be
        // smaller than the buffer.
        doc.incrReadPos(db.numBytes);
        if (islog) {
            logger.traceDetail("read db.numBytes: " + db.numBytes);
        }
        if (com.fentanix.apiimpl.smm.PCH.isRunning) {
            Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, "TSM Bytes Read");

            evt.recordEvent((int)db.numBytes);
            stopDuration(elpRead, db.numBytes);
        }

        return (int)db.numBytes;
    }

    /**
     * Reads like read but handles content that needs a tape mount. It first asks TSM without mount
     * waiting; if the mount is refused or the object turns out offline, it marks the document as
     * on tape and retries through the tape helpers, which bound the wait by
     * params.get_mountWait(). Both helpers share one deadline, computed once before the first
     * attempt.
     */
    public int readWithMountWait(TsmDocument doc, byte[] buffer)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("readWithMountWait");
        }
        reconnect();

        boolean islog = logger.isDetailTraceEnabled();
        short rc = 0;

        TsmPCHDuration elpRead = getDuration("TSM Objects Read", false);

        DataBlk db = new DataBlk();
        db.stVersion = 2;
        db.bufferLen = buffer.length;
        db.bufferPtr = buffer;

        if (!(doc.getBeginGetDataCalled()))
        {
            ObjID[] id = new ObjID[1];
            id[0] = new ObjID(doc.getObjId().hi, doc.getObjId().lo);

            dsmGetList objList = new dsmGetList();
            objList.stVersion = 2;
            objList.numObjId = 1;
            objList.objId = id;

            // A mountWait of 0 or less disables the timeout, and the tape helpers then wait inline
            // with no limit.
            boolean mountTimeoutEnabled = this.params.get_mountWait() > 0L;
            // Absolute deadline in milliseconds. Example: mountWait 60000 at time T gives T+60000,
            // and every later tape step checks against this same value.
            long mountTimeout = System.currentTimeMillis() + this.params.get_mountWait();

            if (islog)
            {
                logger.traceDetail("mountTimeoutEnabled set to: " + mountTimeoutEnabled + ", based on : " + this.params.get_mountWait());
            }

            TsmPCHDuration elp = getDuration("tsmBeginGetData");
            // Content.TSM.ForceTapeMode in DEV_MODE fakes the mount-refused code 12 without
            // calling TSM, so the tape path can be driven without tape media.
            if (this.DEV_MODE) {
                boolean forceTapeMode = ConfigValueLookup.getValueAsBoolean("Content.TSM.ForceTapeMode", false);

                if (forceTapeMode) {
                    logger.traceDetail("TsmAdapter: DEV_MODE - forcing tape mode");
                    rc = 12;
                } else {
                    rc = this.tsmsdk.tsmBeginGetData(this.tsmHandle, false, (short)1, objList);
                }
            } else {
                rc = this.tsmsdk.tsmBeginGetData(this.tsmHandle, false, (short)1, objList);
            }

            // Code 12 (traced below as mount not possible) is not sent through checkTsmCall; the
            // begin is retried through beginGetDataOnTape with mount waiting.
            if (rc == 12) {
                stopDuration(elp);
                logger.traceDetail("tsmBeginGetData received DSM_RC_ABORT_MOUNT_NOT_POSSIBLE.  Will begin tape retrieval for " + doc.getTsmName());
                beginGetDataOnTape(doc, mountTimeoutEnabled, mountTimeout, objList);
            }
            else
            {
                checkTsmCall(rc, "tsmBeginGetData", elp);
            }

            // Set after either begin path succeeded, so close will end the get even if tsmGetObj
            // fails next.
            doc.setBeginGetDataCalled();

            elp = getDuration("tsmGetObj");
            rc = this.tsmsdk.tsmGetObj(this.tsmHandle, id[0], db);
            if ((logger.isDetailTraceEnabled()) && (rc != 0)) {
                logger.traceDetail("tsmGetObj returned non-zero return code [" + rc + "].  Check for offline content");
            }

            // Offline data found only at tsmGetObj: the current get is ended and cleared, and
            // getObjOnTape repeats both begin and get with mount waiting.
            if (rc == 9) {
                logger.traceDetail("tsmGetObj received DSM_RC_ABORT_DATA_OFFLINE.  Will begin tape retrieval for " + doc.getTsmName());

                stopDuration(elp);
                doc.setBeginGetDataCalled(false);
                elp = getDuration("tsmEndGetData");
                rc = this.tsmsdk.tsmEndGetData(this.tsmHandle);
                checkTsmCall(rc, "tsmEndGetData", elp);
                rc = getObjOnTape(doc, mountTimeoutEnabled, mountTimeout, objList, id, db);
            }
            else {
                checkTsmCall(rc, "tsmGetObj", tsmGetObjRCValues, elp);
            }if ((rc != 121) && (rc != 2200))
            {
                // Reached when no data-carrying code came back, for example a 9 that passed
                // getObjOnTape's check on the tape path.
                String rcstr = "rc=" + rc;
                logger.error("tsmGetObj return code is unexpected: " + rcstr);
                this.pendingDisconnect = true;
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmGetObj", rcstr, "tsmGetObj return code is unexpected" });
            }

            // Recorded so close calls tsmEndGetObj for this document.
            doc.setGetObjCalled();
        }
        else {
            TsmPCHDuration elp = getDuration("tsmGetData");
            rc = this.tsmsdk.tsmGetData(this.tsmHandle, db);
            checkTsmCall(rc, "tsmGetData", tsmGetDataRCValues, elp);
        }

        doc.incrReadPos(db.numBytes);
        if (islog) {
            logger.traceDetail("read db.numBytes: " + db.numBytes);
        }
        if (com.fentanix.apiimpl.smm.PCH.isRunning) {
            Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, "TSM Bytes Read");

            evt.recordEvent((int)db.numBytes);
            stopDuration(elpRead, db.numBytes);
        }

        return (int)db.numBytes;
    }

    /**
     * Repeats tsmBeginGetData with mount waiting, either inline when there is no timeout or
     * through TsmMountWaiter bounded by the time left before mountTimeout. A timeout throws a
     * retryable read failure, keeps the session for DEV_MODE via mountWaitTimeoutOccured, and
     * records a Tape Timeout Failures event. Any other waiter failure uninitializes the adaptor,
     * records Tape Failures and throws CONTENT_FCP_TSM_API_FAILURE.
     */
    private void beginGetDataOnTape(TsmDocument doc, boolean mountTimeoutEnabled, long mountTimeout, dsmGetList objList)
    {
        TsmPCHDuration elp = getDuration("tsmBeginGetDataOnTape");

        // Marked before the attempt, so close treats the document as a tape read even when this
        // method throws.
        doc.setOnTape(true);

        short rc = 0;

        if (!(mountTimeoutEnabled)) {
            logger.traceDetail("TSMAdapter: Mount timeout disabled.  Invoking tsmBeginGetData inline for " + doc.getTsmName());

            rc = this.tsmsdk.tsmBeginGetData(this.tsmHandle, true, (short)1, objList);
        }
        else {
            long remainingTime = mountTimeout - System.currentTimeMillis();

            // Less than 5 s left fails at once as retryable. Example: mountWait 60000 with 57000
            // ms already spent leaves 3000 ms, and the error reports a 60 second mount wait.
            if (remainingTime < 5000L) {
                stopDuration(elp);
                this.pendingDisconnect = true;
                throw new EngineRuntimeException(ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, new Object[] { doc.getDocId(), Integer.valueOf(doc.getSeqNum()) }, ExceptionContext.CONTENT_FCP_TSM_TAPE_MOUNT_TIMEOUT, new Object[] { Long.valueOf(this.params.get_mountWait() / 1000L) });
            }

            String docName = doc.getDocId() + "-" + doc.getSeqNum();

            TsmMountWaiter mountWaiter = new TsmMountWaiter();
            // The waiter runs the begin call with the remaining time as its limit and reports OK,
            // TIMEDOUT or another status.
            TsmMountWaiterStatus mountWaitStatus = mountWaiter.beginGetData(this.tsmsdk, this.tsmHandle, remainingTime, objList, docName);

            logger.traceDetail("TsmAdapter: mountWaiter.beginGetData completed for " + docName);

            if (!(mountWaitStatus.equals(TsmMountWaiterStatus.OK))) {
                stopDuration(elp);
                if (mountWaitStatus.equals(TsmMountWaiterStatus.TIMEDOUT)) {
                    logger.traceDetail("TsmAdapter: timed out trying to read " + doc.getTsmName());

                    this.mountWaitTimeoutOccured = true;

                    String eventName = "Tape Timeout Failures";

                    Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, eventName);

                    evt.recordEvent(1);
                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, new Object[] { doc.getDocId(), Integer.valueOf(doc.getSeqNum()) }, ExceptionContext.CONTENT_FCP_TSM_TAPE_MOUNT_TIMEOUT, new Object[] { Long.valueOf(this.params.get_mountWait() / 1000L) });
                }

                // A non-timeout failure also drops the SDK object and setup reference, so the next
                // connect reloads the TSM library before opening a session.
                uninitialize();
                String eventName = "Tape Failures";

                Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, eventName);

                evt.recordEvent(1);

                String rcstr = "rc=" + mountWaiter.getTsmRC();
                Throwable causedByException = mountWaiter.getLastException();

                if (causedByException != null) {
                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(causedByException, ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmBeginGetData", rcstr, "tsmBeginGetData return code is unexpected" });
                }

                this.pendingDisconnect = true;
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmBeginGetData", rcstr, "tsmBeginGetData return code is unexpected" });
            }

            // On OK the waiter's return code is still checked below, so a nonzero code from the
            // begin call throws there.
            rc = mountWaiter.getTsmRC();
        }

        checkTsmCall(rc, "tsmBeginGetDataOnTape", elp);
    }

    /**
     * Repeats tsmBeginGetData and tsmGetObj with mount waiting after TSM reported the object
     * offline, and returns the tsmGetObj code. Without a timeout both calls run inline; with one,
     * TsmMountWaiter runs them against the time left. Timeout and failure handling match
     * beginGetDataOnTape. On the inline path this method sets the document's begin flag itself
     * after the begin call succeeds.
     */
    private short getObjOnTape(TsmDocument doc, boolean mountTimeoutEnabled, long mountTimeout, dsmGetList objList, ObjID[] id, DataBlk db)
    {
        TsmPCHDuration elp = getDuration("tsmGetObjOnTape");

        doc.setOnTape(true);

        short rc = 0;

        if (!(mountTimeoutEnabled)) {
            logger.traceDetail("TSMAdapter: Mount timeout disabled.  Invoking tsmGetObj inline for " + doc.getTsmName());

            TsmPCHDuration elpBGD = getDuration("tsmBeginGetData");
            rc = this.tsmsdk.tsmBeginGetData(this.tsmHandle, true, (short)1, objList);
            // A failed begin closes the outer tape timer as an error before checkTsmCall throws
            // for the inner one, so both thread meters are released.
            if (rc != 0) {
                stopDuration(elp, -1L, true);
            }
            checkTsmCall(rc, "tsmBeginGetData", elpBGD);
            doc.setBeginGetDataCalled();

            rc = this.tsmsdk.tsmGetObj(this.tsmHandle, id[0], db);
        }
        else {
            // Same 5 second floor as beginGetDataOnTape, measured against the shared deadline, so
            // time spent on the first attempt counts against it.
            long remainingTime = mountTimeout - System.currentTimeMillis();

            if (remainingTime < 5000L) {
                stopDuration(elp);
                this.pendingDisconnect = true;
                throw new EngineRuntimeException(ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, new Object[] { doc.getDocId(), Integer.valueOf(doc.getSeqNum()) }, ExceptionContext.CONTENT_FCP_TSM_TAPE_MOUNT_TIMEOUT, new Object[] { Long.valueOf(this.params.get_mountWait() / 1000L) });
            }

            TsmMountWaiter mountWaiter = new TsmMountWaiter();

            String docName = doc.getDocId() + "-" + doc.getSeqNum();
            TsmMountWaiterStatus mountWaitStatus = mountWaiter.getObj(doc, this.tsmsdk, this.tsmHandle, remainingTime, objList, id, db, docName);

            logger.traceDetail("TsmAdapter: mountWaiter.getObj completed for " + docName);

            if (!(mountWaitStatus.equals(TsmMountWaiterStatus.OK))) {
                stopDuration(elp);
                if (mountWaitStatus.equals(TsmMountWaiterStatus.TIMEDOUT)) {
                    logger.traceDetail("TsmAdapter: timed out trying to read " + doc.getTsmName());

                    this.mountWaitTimeoutOccured = true;

                    String eventName = "Tape Timeout Failures";

                    Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, eventName);

                    evt.recordEvent(1);
                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, new Object[] { doc.getDocId(), Integer.valueOf(doc.getSeqNum()) }, ExceptionContext.CONTENT_FCP_TSM_TAPE_MOUNT_TIMEOUT, new Object[] { Long.valueOf(this.params.get_mountWait() / 1000L) });
                }

                // Non-timeout failures uninitialize, forcing the next connect to reload the
                // library.
                uninitialize();
                String eventName = "Tape Failures";

                Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, eventName);

                evt.recordEvent(1);

                String rcstr = "rc=" + mountWaiter.getTsmRC();
                Throwable causedByException = mountWaiter.getLastException();

                if (causedByException != null) {
                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(causedByException, ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmGetObj", rcstr, "tsmGetObj return code is unexpected" });
                }

                this.pendingDisconnect = true;
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmGetObj", rcstr, "tsmGetObj return code is unexpected" });
            }

            rc = mountWaiter.getTsmRC();
        }

        // Accepts 121, 2200 and 9; a 9 returned here passes but is rejected by the caller's own
        // check.
        checkTsmCall(rc, "tsmGetObjOnTape", tsmGetObjRCValues, elp);
        return rc;
    }

    /**
     * Sends retention events for every content element of a referral and issues no TSM delete call
     * itself: a held object is released, and an object whose retention state is not 1 gets event
     * 0. Each element is opened by its own query, and only the most recent match is acted on.
     */
    public void delete(int deleteMode, Id objectStoreId, TsmReferral referral)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail("delete");
        }
        reconnect();

        int[] seqnos = referral.getSeqNumbers();
        for (int i = 0; i < seqnos.length; ++i) {
            TsmDocument doc = openDocument(referral, seqnos[i]);
            if (islog) {
                logger.traceDetail("delete: " + doc.toString());
            }

            TsmPCHDuration elp = getDuration("TSM Objects Deleted", false);

            // An object held (state 2) is released with event 2 first, so the retention event that
            // follows applies to an unheld object.
            if (doc.getObjHeld() == 2) {
                if (islog) {
                    logger.traceDetail("object is held, releasing hold");
                }

                retentionEvent(doc, (short)2);
            }

            // Only objects not already in retention state 1 are sent event 0; the trace calls this
            // activating retention.
            if (doc.getRetentionInitiated() != 1) {
                if (islog) {
                    logger.traceDetail("retention not initiated, activate retention");
                }

                retentionEvent(doc, (short)0);
            }

            stopDuration(elp);
        }
    }

    /**
     * Places (flag true, event 1) or releases (flag false, event 2) a hold on each element's most
     * recent object. Throws for any object whose retention state is not 2, which the error
     * describes as requiring an EVENT management class; elements processed before that one keep
     * their change.
     */
    public void retentionHold(TsmReferral referral, boolean flag)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail("retentionHold, flag=" + flag);
        }
        reconnect();

        int[] seqnos = referral.getSeqNumbers();
        for (int i = 0; i < seqnos.length; ++i) {
            TsmDocument doc = openDocument(referral, seqnos[i]);
            if (islog) {
                logger.traceDetail("retentionHold: " + doc.toString());
            }

            TsmPCHDuration elp = getDuration("TSM Objects Held/Released", false);

            if (doc.getRetentionInitiated() != 2) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "retentionHold", Boolean.valueOf(flag), "EVENT management class required" });
            }

            if (flag)
                retentionEvent(doc, (short)1);
            else {
                retentionEvent(doc, (short)2);
            }
            stopDuration(elp);
        }
    }

    /**
     * Builds the retention date and seconds until delete for a document. With a valid retention
     * license and non-strict rules it returns now and 0 pending seconds without looking at TSM
     * state. Otherwise the date depends on the object's retention state, and the delete-time skew
     * grace period from params is applied to the pending seconds.
     */
    public RetentionPeriodData getRetentionPeriod(TsmDocument doc, Id objectStoreId, boolean enforceStrictRetentionRules)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("getRetentionPeriod, doc: " + doc.toString());
        }

        RetentionPeriodData rpd = new RetentionPeriodData(doc.getRetentionPeriod());

        if ((RetentionHelper.validRetentionLicense(objectStoreId)) && 
                (!(enforceStrictRetentionRules))) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("getRetentionPeriod, EBR is enabled, avoid TSM retention check");
            }

            rpd.setDeletePendingSeconds(0L);
            rpd.setRetentionDate(new Date());
            return rpd;
        }

        int timeSkew = this.params.get_deleteTimeSkewGracePeriod();

        // State 1: TSM's own expiration date is used, and pending seconds are computed from it.
        if (doc.getRetentionInitiated() == 1)
        {
            rpd.setRetentionDate(doc.getExpirationDate());
            rpd.setDeletePendingSeconds(doc.getDeletePendingSeconds(null, timeSkew));
        } else if (doc.getRetentionInitiated() == 2)
        {
            GregorianCalendar expDate = doc.computeExpirationDate(doc.getRetentionPeriod());

            rpd.setRetentionDate(expDate.getTime());
            rpd.setDeletePendingSeconds(doc.getDeletePendingSeconds(expDate, timeSkew));
        } else {
            // Any other state is accepted only if TSM supplied an expiration date; otherwise the
            // call throws CONTENT_FCP_TSM_INVALID_RETENTION_INITIATED_STATE.
            if (doc.getExpirationDate() == null) {
                logger.error("invalid RetentionInitiated state (not pending or started), ExpirationDate is null" + " doc.getRetentionInitiated() " + doc.getRetentionInitiated() + " : " + doc.toString());

                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_INVALID_RETENTION_INITIATED_STATE, new Object[] { Integer.valueOf(doc.getRetentionInitiated()), this.fcdId.toString(), doc.toString() });
            }

            rpd.setRetentionDate(doc.getExpirationDate());
            rpd.setDeletePendingSeconds(doc.getDeletePendingSeconds(null, timeSkew));
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("ExpirationDate: " + rpd.getRetentionDate().toString() + ", DeletePendingSeconds: " + rpd.getDeletePendingSeconds() + ", DeleteTimeSkewGracePeriod: " + timeSkew);
        }

        return rpd;
    }

    /**
     * Queries TSM management classes matching mcName and returns them as a GCDObject with five
     * parallel attributes, so value i of each attribute describes the same class. Creation-based
     * classes (retainInit 0) are skipped unless includeChronClasses, and are also skipped when
     * their retainVers is 0. tsmEndQuery always runs, including when the loop returns or throws.
     */
    public GCDObject getMCInfo(String mcName, boolean includeChronClasses)
    {
        logger.traceDetail("getMCInfo: " + mcName);
        // For an empty name the session is marked for teardown, so the reconnect below opens a
        // fresh session before the query runs.
        if (mcName.length() == 0)
        {
            this.pendingDisconnect = true;
            logger.traceDetail("getMCInfo set pendingDisconnect to true to avoid TSM cache of MC info");
        }

        reconnect();

        GCDObject obj = new GCDObject();
        GCDAttribute className = obj.addAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_NAME);
        GCDAttribute classDesc = obj.addAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_DESCR);
        GCDAttribute retver = obj.addAttribute(GCDAttributeId.PROV_TSM_RETVER);
        GCDAttribute retint = obj.addAttribute(GCDAttributeId.PROV_TSM_RETINIT);
        GCDAttribute retmin = obj.addAttribute(GCDAttributeId.PROV_TSM_RETMIN);

        tsmQryMCData qry = new tsmQryMCData();
        qry.stVersion = 1;
        qry.mcName = mcName;
        qry.mcDetail = true;

        TsmPCHDuration elp = getDuration("tsmBeginQuery");
        short rc = this.tsmsdk.tsmBeginQuery(this.tsmHandle, (short)4, qry);
        checkTsmCall(rc, "tsmBeginQuery", elp);
        try
        {
            while (true)
            {
                tsmQryRespMCDetailData rsvp = new tsmQryRespMCDetailData();
                rsvp.stVersion = 3;
                dsUint32_t actual = new dsUint32_t();

                elp = getDuration("tsmGetNextQObj");
                rc = this.tsmsdk.tsmGetNextQObj(this.tsmHandle, rsvp, actual);
                checkTsmCall(rc, "tsmGetNextQObj", tsmGetNextQObjRCValues, elp);
                // 121 ends the result set and 2 means no class matched; both return the attributes
                // collected so far.
                if (rc == 121)
                    return obj;
                if (rc != 2200) {
                    if (rc == 2) {
                        logger.traceDetail("no TSM MC objects found for: " + mcName);
                        return obj;
                    }

                    String rcstr = "rc=" + rc;
                    StringBuffer rcMsg = new StringBuffer();
                    this.tsmsdk.tsmRCMsg((short)0, rc, rcMsg);
                    logger.error("tsmGetNextQObj return code is unexpected: " + rcstr + " " + rcMsg);
                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmGetNextQObj", rcstr, rcMsg });
                }

                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("mcName: " + rsvp.mcName);
                    logger.traceDetail("mcDesc: " + rsvp.mcDesc);
                    logger.traceDetail("archDet.cgName: " + rsvp.archDet.cgName);

                    logger.traceDetail("archDet.retainInit (event=1 or creation=0): " + rsvp.archDet.retainInit);

                    logger.traceDetail("archDet.retainMin (minimum days to retain object/event based): " + rsvp.archDet.retainMin);

                    logger.traceDetail("archDet.retainVers (days to retain object): " + rsvp.archDet.retainVers);
                }

                // retainInit 0 is the creation-based (chron) kind, per the trace above;
                // event-based classes are always kept.
                if (rsvp.archDet.retainInit == 0) {
                    if (!(includeChronClasses)) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("exclude CHRON mgmtclass : " + rsvp.mcName);
                        }

                        continue;
                    }if (rsvp.archDet.retainVers == 0) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("ignore CHRON mgmtclass with RETVER=0 : " + rsvp.mcName);
                        }

                        continue;
                    }
                }
                className.addValue(rsvp.mcName);
                classDesc.addValue(rsvp.mcDesc);
                retint.addValue(rsvp.archDet.retainInit);
                retmin.addValue((int)rsvp.archDet.retainMin);
                retver.addValue(rsvp.archDet.retainVers);
            }

        }
        finally
        {
            elp = getDuration("tsmEndQuery");
            rc = this.tsmsdk.tsmEndQuery(this.tsmHandle);
            checkTsmCall(rc, "tsmEndQuery", elp);
        }
    }

    /**
     * Sends each source file to TSM as one archive object in the caller's open transaction and
     * returns a TsmReferral naming them. Each file is bound to a management class, then streamed
     * in buffers of params.get_writeBufferSize(): the first block starts the object with
     * tsmSendObj and later blocks go through tsmSendData. The object is then finished with
     * tsmEndSendObjEx. The file is closed before that end call, and the finally block closes it
     * again only if it is still open.
     */
    private TsmReferral createDocObject(File[] source, String name, Id contentId, int[] seqNumbers, long retentionPeriod, Id migrationId, Id storageAreaId, String mgmtClassName)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail("createDocObject, contentId: " + contentId);
        }

        short rc = 0;

        int buflen = this.params.get_writeBufferSize();
        byte[] buf = new byte[buflen];

        int sourceCount = source.length;
        for (int ce = 0; ce < sourceCount; ++ce)
        {
            TsmPCHDuration elpCreate = getDuration("TSM Objects Created", false)
                    ;
            // Object names use type 2, with the storage area id as the store id and the migration
            // id as the device id; openDocObjects must build the same name to find the object
            // again.
            tsmObjName tsmname = makeObjectName(this.params.get_filespaceName(), this.deviceDelimiter.charAt(0), (short)2, storageAreaId, migrationId, contentId, seqNumbers[ce]);

            if (islog) {
                logger.traceDetail("[CE=" + ce + ", seqNumber=" + seqNumbers[ce] + "] " + tsmname.toString());
            }

            tsmMcBindKey bindKey = new tsmMcBindKey();
            bindKey.stVersion = 1;
            TsmPCHDuration elp = getDuration("tsmBindMC");
            // The bound class is only traced; the class actually requested is mgmtClassName,
            // passed through mcNameP when the object is sent.
            rc = this.tsmsdk.tsmBindMC(this.tsmHandle, tsmname, (short)1, bindKey);
            checkTsmCall(rc, "tsmBindMC", elp);
            if (islog) {
                logger.traceDetail("tsmBindMC mcName: " + bindKey.mcName + " (will bind to=" + mgmtClassName + ")");
            }

            // The size is taken once before reading; the loop below stops when this many bytes
            // have been sent.
            long fileSize = source[ce].length();
            if (islog) {
                logger.traceDetail("process source file, size=" + fileSize + ", path=" + source[ce].getPath());
            }

            FileInputStream fin = null;
            try
            {
                try
                {
                    fin = new FileInputStream(source[ce]);
                } catch (FileNotFoundException e) {
                    logger.error("source file does not exist, cannot migrate to TSM: " + source[ce].getPath(), e);

                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, new Object[] { source[ce].getPath() });
                }

                Event evt = null;
                if (com.fentanix.apiimpl.smm.PCH.isRunning) {
                    evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, "TSM Bytes Written");
                }

                boolean endSendNeeded = false;
                long totalRead = 0L;
                while (true) {
                    int bytesRead = 0;
                    try {
                        bytesRead = fin.read(buf);
                        if (islog) {
                            logger.traceDetail("read " + bytesRead + " bytes from source file");
                        }
                        // End of file is turned into a 0-byte block. Example: an empty file sends
                        // one tsmSendObj with 0 bytes, and totalRead 0 >= fileSize 0 ends the
                        // loop.
                        if (bytesRead < 0) {
                            bytesRead = 0;
                            if (islog) {
                                logger.traceDetail("translate EOF to " + bytesRead + " bytes read");
                            }
                        }
                    }
                    catch (IOException e) {
                        logger.error("failed to read source file during migration: " + source[ce].getPath(), e);

                        this.pendingDisconnect = true;
                        try {
                            fin.close();
                            fin = null;
                        } catch (IOException closeEx) {
                            logger.error("failed to close source file after failed to read source file during migration: " + source[ce].getPath(), closeEx);
                        }

                        throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_READ_FAILED, new Object[] { source[ce].getPath(), Long.valueOf(totalRead) });
                    }

                    DataBlk db = new DataBlk();
                    db.stVersion = 2;
                    db.bufferLen = bytesRead;
                    db.bufferPtr = buf;

                    // the first block starts the object, later blocks append data to it
                    if (totalRead == 0L) {
                        tsmObjAttr objAtb = new tsmObjAttr();
                        objAtb.stVersion = 3;
                        objAtb.owner = this.params.get_clientOwnerName();
                        // The 64-bit size is split into halves: lo keeps the low 32 bits,
                        // sign-extended, and hi the rest. Example: 5,000,000,000 gives hi 1 and lo
                        // 705,032,704, since 1 × 4,294,967,296 + 705,032,704 = 5,000,000,000.
                        objAtb.sizeEstimate.lo = (fileSize << 32 >> 32);
                        objAtb.sizeEstimate.hi = (fileSize >> 32);
                        objAtb.objCompressed = false;
                        objAtb.mcNameP = mgmtClassName;
                        // The application type is sent as object info in the platform's default
                        // charset; its byte length must fit in a short.
                        objAtb.objInfo = this.params.get_applicationType().getBytes(Charset.defaultCharset().name());
                        objAtb.objInfoLength = (short)objAtb.objInfo.length;
                        tsmSndArchiveData sndBuf = new tsmSndArchiveData();
                        sndBuf.stVersion = 1;
                        sndBuf.descr = this.params.get_archiveDataDescr();

                        elp = getDuration("tsmSendObj");
                        rc = this.tsmsdk.tsmSendObj(this.tsmHandle, (short)1, sndBuf, tsmname, objAtb, db);
                        checkTsmCall(rc, "tsmSendObj", elp);
                        // Once tsmSendObj succeeded, tsmEndSendObjEx is needed to close the
                        // object.
                        endSendNeeded = true;
                        totalRead += bytesRead;
                        if (evt != null)
                            evt.recordEvent(bytesRead);
                    }
                    else
                    {
                        elp = getDuration("tsmSendData");
                        rc = this.tsmsdk.tsmSendData(this.tsmHandle, db);
                        checkTsmCall(rc, "tsmSendData", elp);
                        totalRead += bytesRead;
                        if (evt != null) {
                            evt.recordEvent(bytesRead);
                        }
                    }
                    // Example: a 65,536-byte buffer and a 150,000-byte file give blocks of 65,536,
                    // 65,536 and 18,928 bytes, then totalRead equals fileSize and the loop ends.
                    if (totalRead >= fileSize)
                        break;
                }
                try
                {
                    fin.close();
                    fin = null;
                } catch (IOException e) {
                    logger.error("failed to close source file", e);

                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_CLOSE_FAILED, null);
                }
                // Skipped only if no tsmSendObj was made for this file.
                if (endSendNeeded) {
                    tsmEndSendObjExOut_t endOut = new tsmEndSendObjExOut_t();
                    endOut.stVersion = 2;
                    tsmEndSendObjExIn_t endIn = new tsmEndSendObjExIn_t();
                    endIn.stVersion = 1;
                    endIn.tsmHandle = this.tsmHandle;
                    elp = getDuration("tsmEndSendObjEx");
                    rc = this.tsmsdk.tsmEndSendObjEx(endIn, endOut);
                    checkTsmCall(rc, "tsmEndSendObjEx", elp);
                }
                // The per-file timer records the bytes sent.
                stopDuration(elpCreate, totalRead);
            }
            catch (UnsupportedEncodingException ue)
            {
                logger.error("Failed converting application type [" + this.params.get_applicationType() + "] to byte array", ue);

                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, ue);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                        fin = null;
                    } catch (IOException e) {
                        logger.error("failed to close source file", e);
                    }
                }
            }
        }

        // The referral holds only identifiers and the filespace name, enough for openDocObjects to
        // rebuild each object name.
        TsmReferral referral = new TsmReferral(contentId, migrationId, storageAreaId, seqNumbers, this.params.get_filespaceName(), retentionPeriod);

        return referral;
    }

    /**
     * Queries TSM for every archive object under one element's name and returns them as a list
     * whose head is the most recently inserted match. Throws CONTENT_FCP_TSM_NO_OBJECT, after
     * ending the query, when nothing matched. Only the head is guaranteed newest: for inserts seen
     * in the order t1, t3, t2 the list becomes [t3, t1, t2].
     */
    private LinkedList openDocObjects(TsmReferral referral, int seqNum)
    {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail("openDocObjects");
        }

        short rc = 0;

        tsmObjName tsmname = null;
        // Federated content carries its own high- and low-level names; other content gets a name
        // rebuilt from the referral's ids, matching what createDocObject stored.
        if (referral.isFederatedContent()) {
            tsmname = makeObjectName(this.deviceDelimiter, referral.getFilespace(), referral.getHighlevelName(seqNum), referral.getLowlevelName(seqNum));
        }
        else
        {
            tsmname = makeObjectName(referral.getFilespace(), this.deviceDelimiter.charAt(0), referral.getType(), referral.getStoreId(), referral.getDeviceId(), referral.getContentId(), seqNum);
        }
        if (islog) {
            logger.traceDetail(tsmname.toString());
        }

        tsmQryArchiveData qry = new tsmQryArchiveData();
        qry.stVersion = 1;
        qry.objName = tsmname;
        qry.owner = this.params.get_clientOwnerName();
        // Any description matches; only the object name and owner narrow the query, with the date
        // bounds set through their year fields.
        qry.descr = "*";
        qry.insDateLowerBound.year = 0;
        qry.insDateUpperBound.year = -1;
        qry.expDateLowerBound.year = 0;
        qry.expDateUpperBound.year = -1;

        TsmPCHDuration elp = getDuration("tsmBeginQuery");
        rc = this.tsmsdk.tsmBeginQuery(this.tsmHandle, (short)0, qry);
        checkTsmCall(rc, "tsmBeginQuery", elp);

        TsmDocument doc = null;
        LinkedList objectList = null;
        try
        {
            while (true) {
                tsmQryRespArchiveData rsvp = new tsmQryRespArchiveData();
                rsvp.stVersion = 5;
                dsUint32_t actual = new dsUint32_t();

                elp = getDuration("tsmGetNextQObj");
                rc = this.tsmsdk.tsmGetNextQObj(this.tsmHandle, rsvp, actual);
                checkTsmCall(rc, "tsmGetNextQObj", tsmGetNextQObjRCValues, elp);

                // 121 ends the results; 2 means no object matched and leaves doc null, which is
                // reported after the query ends.
                if (rc == 121)
                    break;
                if (rc != 2200) {
                    if (rc == 2) {
                        logger.warn("TSM object not found: " + tsmname.toString());
                        break;
                    }
                    String rcstr = "rc=" + rc;
                    logger.error("tsmGetNextQObj return code is unexpected: " + rcstr);

                    this.pendingDisconnect = true;
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, "tsmGetNextQObj", rcstr, "tsmGetNextQObj return code is unexpected" });
                }

                traceTsmObjectRef(rsvp);

                // Each match becomes a TsmDocument carrying TSM's object id, hold and retention
                // state, size and dates, plus the referral's retention period.
                TsmDocument newdoc = new TsmDocument(referral.getContentId(), seqNum, tsmname.toString(), rsvp.objId, rsvp.insDate, rsvp.objHeld, rsvp.retentionInitiated, rsvp.sizeEstimate, rsvp.expDate, referral.getRetentionPeriod());

                // keep the most recently inserted object at the head of the list
                if (doc == null) {
                    objectList = new LinkedList();
                    objectList.add(newdoc);
                    doc = newdoc;
                }
                else if (newdoc.compareInsDate(doc) > 0L) {
                    objectList.addFirst(newdoc);
                    doc = newdoc;
                    logger.warn("multiple matching TSM docs found, this is more recent: " + tsmname.toString());
                }
                else {
                    objectList.add(newdoc);
                    logger.warn("multiple matching TSM docs found, this is less recent: " + tsmname.toString());
                }
            }

        }
        finally
        {
            // Runs even when the loop throws, so the session is not left inside an open query.
            elp = getDuration("tsmEndQuery");
            rc = this.tsmsdk.tsmEndQuery(this.tsmHandle);
            checkTsmCall(rc, "tsmEndQuery", elp);
        }
        if (doc == null) {
            logger.error("TSM document object doesn't exist: " + tsmname.toString());

            this.pendingDisconnect = true;
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_NO_OBJECT, new Object[] { this.fcdId.toString(), tsmname.toString() });
        }
        if (islog) {
            logger.traceDetail("opened " + objectList.size() + " TSM documents, first object size=" + doc.getSize() + " " + tsmname.toString());

            for (int i = 0; i < objectList.size(); ++i) {
                TsmDocument traceDoc = (TsmDocument)objectList.get(i);
                logger.traceDetail(i + " :: " + traceDoc.toString());
            }
        }

        return objectList;
    }

    /**
     * Starts retention after a committed create, unless retinit is "event" in any case, in which
     * case nothing is done. For each element, the newest stored object gets a hold (event 1)
     * unless ignoreRetentionHold is set or it is already held. Any older duplicates that are held
     * are released with event 2.
     */
    private void initiateRetention(TsmReferral referral, int[] seqNumbers, String retinit) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail("initiateRetention [" + retinit + "] referral: " + referral.toString());
        }

        if (retinit.compareToIgnoreCase("event") == 0) {
            if (islog) {
                logger.traceDetail("event retention, no action taken");
            }
            return;
        }
        for (int ce = 0; ce < seqNumbers.length; ++ce) {
            // All duplicates are opened, not just the newest, so stale copies can have their holds
            // released.
            LinkedList docs = openDocObjects(referral, seqNumbers[ce]);
            for (int ii = 0; ii < docs.size(); ++ii) {
                TsmDocument doc = (TsmDocument)docs.get(ii);

                if (ii == 0) {
                    if (islog) {
                        logger.traceDetail("object[" + ii + "] retention event: " + doc.toString());
                    }
                    if (this.params.get_ignoreRetentionHold()) {
                        logger.warn("not placing retention hold based on configuration parameter: " + doc.toString());
                    }
                    else if (doc.getObjHeld() != 2) {
                        retentionEvent(doc, (short)1);
                    }
                }
                else {
                    if (islog) {
                        logger.traceDetail("object[" + ii + "] eventReleaseObj: " + doc.toString());
                    }
                    if (doc.getObjHeld() == 2)
                        retentionEvent(doc, (short)2);
                }
            }
        }
    }

    /**
     * Sends one retention event for one object inside its own TSM transaction. The vote becomes 1
     * only after tsmRetentionEvent passed its check, and the transaction always ends in finally
     * with that vote. A failed event is wrapped as CONTENT_FCP_TSM_RETENTION_EVENT, with the
     * event, the last return code and the document.
     */
    private void retentionEvent(TsmDocument doc, short event)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("retentionEvent, event=" + event);
        }

        tsmRetentionEventIn_t in = new tsmRetentionEventIn_t();
        in.stVersion = 1;
        in.tsmHandle = this.tsmHandle;
        in.eventType = event;
        in.objList = new dsmObjList_t();
        in.objList.stVersion = 1;
        in.objList.numObjId = 1;

        ObjID[] id = new ObjID[1];
        id[0] = new ObjID(doc.getObjId().hi, doc.getObjId().lo);

        in.objList.objId = id;
        tsmRetentionEventOut_t out = new tsmRetentionEventOut_t();
        out.stVersion = 1;

        byte vote = 2;
        TsmPCHDuration elp = getDuration("tsmBeginTxn");
        short rc = this.tsmsdk.tsmBeginTxn(this.tsmHandle);
        checkTsmCall(rc, "tsmBeginTxn", elp);
        try
        {
            elp = getDuration("tsmRetentionEvent");
            rc = this.tsmsdk.tsmRetentionEvent(in, out);
            checkTsmCall(rc, "tsmRetentionEvent", elp);
            // Set after the check, so a failing code leaves the abort vote 2 for the finally
            // block.
            vote = 1;
        }
        catch (Throwable t) {
            logger.error("tsmRetentionEvent threw an exception", t);
            this.pendingDisconnect = true;
            throw new EngineRuntimeException(t, ExceptionCode.CONTENT_FCP_TSM_RETENTION_EVENT, new Object[] { Integer.valueOf(event), Integer.valueOf(rc), this.fcdId.toString(), doc.toString() });
        }
        finally
        {
            dsUint16_t reason = new dsUint16_t();
            elp = getDuration("tsmEndTxn");
            rc = this.tsmsdk.tsmEndTxn(this.tsmHandle, vote, reason);
            checkTsmCall(rc, "tsmEndTxn", reason, elp);
        }

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("tsmRetentionEvent succeeded, event=" + event + " : " + doc.toString());
    }

    /**
     * Refreshes tsmSessionInfo; a failing code is only logged and keeps the previous value, which
     * may be null.
     */
    private void obtainSessionInfo()
    {
        tsmApiSessInfo info = new tsmApiSessInfo();
        short rc = this.tsmsdk.tsmQuerySessInfo(this.tsmHandle, info);
        if (rc == 0) {
            this.tsmSessionInfo = info;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("tsmQuerySessInfo: " + this.tsmSessionInfo.toString());
            }

        }
        else
            logger.warn("tsmQuerySessInfo failed, ignored: " + rc);
    }

    /**
     * Builds a TSM object name from the ids. Each Id string is cut to 36 characters, starting
     * after its first character. Type 1 puts the device id in the high-level name and the content
     * and store ids in the low-level name; other types put the store id high and the device and
     * content ids low. Example with delimiter '/', type 2 and sequence 3: hl "/<store>", ll
     * "/<device>/<content>-3".
     */
    private tsmObjName makeObjectName(String filespace, char delimiter, short type, Id storeId, Id deviceId, Id contentId, long seqNbr)
    {
        String storeId_s = storeId.toString();
        String deviceId_s = deviceId.toString();
        String contentId_s = contentId.toString();

        // substring(1, 37) drops the braces around the Id strings
        tsmObjName name = new tsmObjName();
        name.objType = 1;
        name.dirDelimiter = delimiter;
        name.fs = filespace;
        if (type == 1) {
            name.hl = (delimiter + deviceId_s.substring(1, 37));
            name.ll = (delimiter + contentId_s.substring(1, 37) + delimiter + storeId_s.substring(1, 37) + "-" + seqNbr);
        }
        else {
            name.hl = (delimiter + storeId_s.substring(1, 37));
            name.ll = (delimiter + deviceId_s.substring(1, 37) + delimiter + contentId_s.substring(1, 37) + "-" + seqNbr);
        }

        return name;
    }

    /**
     * Used for federated content; prefixes the given high- and low-level names with the delimiter
     * string, and uses its first character as TSM's directory delimiter.
     */
    private tsmObjName makeObjectName(String delimiter, String filespace, String highlevelName, String lowlevelName)
    {
        tsmObjName name = new tsmObjName();
        name.objType = 1;
        name.dirDelimiter = delimiter.charAt(0);
        name.fs = filespace;
        name.hl = (delimiter + highlevelName);
        name.ll = (delimiter + lowlevelName);

        return name;
    }
    /**
     * Every public TSM operation starts here, so pending teardown and reinitialization from an
     * earlier failure happen before the next call.
     */
    private void reconnect() {
        connect();
    }

    /**
     * Checks a code for which only 0 is success.
     */
    private void checkTsmCall(short rc, String tsmFunct, TsmPCHDuration elp) {
        String rcstr = " (rc=" + rc + ") ";
        checkTsmCall(rc, tsmFunct, rcstr, null, elp);
    }

    /**
     * Checks a code against an explicit list of accepted codes, in which 0 is not implied.
     */
    private void checkTsmCall(short rc, String tsmFunct, short[] okcodes, TsmPCHDuration elp)
    {
        String rcstr = " (rc=" + rc + ") ";
        checkTsmCall(rc, tsmFunct, rcstr, okcodes, elp);
    }

    /**
     * Checks a transaction-end code, adding TSM's reason value to the message.
     */
    private void checkTsmCall(short rc, String tsmFunct, dsUint16_t reason, TsmPCHDuration elp)
    {
        String rcstr = " (rc=" + rc + ", reason=" + reason.value + ") ";
        checkTsmCall(rc, tsmFunct, rcstr, null, elp);
    }

    /**
     * Stops the timer and returns when rc is accepted: only 0 when okcodes is null, otherwise only
     * a listed code. On failure it logs the SDK's message for the code, closes the timer as an
     * error, counts a "<function> Failures" event and marks the session for teardown. It then
     * throws: codes 14 and -50 raise CONTENT_FCP_TSM_RETRYABLE_API_FAILURE, and every other code
     * raises CONTENT_FCP_TSM_API_FAILURE.
     */
    private void checkTsmCall(short rc, String tsmFunct, String rcstr, short[] okcodes, TsmPCHDuration elp) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("called: " + tsmFunct + rcstr);
        }

        if (okcodes == null) {
            if (rc == 0) {
                stopDuration(elp);
                return;
            }

        }
        else
        {
            for (int i = 0; i < okcodes.length; ++i) {
                if (rc == okcodes[i]) {
                    stopDuration(elp);
                    return;
                }

            }

        }

        StringBuffer rcMsg = new StringBuffer();
        // A 0 that reaches this point came from a call whose accepted list excludes it, so the
        // message says so instead of asking the SDK.
        if (rc == 0) {
            rcMsg.append("TSMAPI returned DSM_RC_OK - not valid in this context");
        } else if (this.tsmsdk != null) {
            this.tsmsdk.tsmRCMsg((short)0, rc, rcMsg);
        } else {
            rcMsg.append("<unknown>");
        }
        logger.error("TSM API Failure for " + this.fcdId.toString() + " : " + tsmFunct + " failed " + rcstr + " - " + rcMsg.toString());

        // Error mode releases the thread meters without stopping the timer, so failed calls do not
        // add to the duration statistics.
        stopDuration(elp, -1L, true);

        String eventName = tsmFunct + " Failures";

        Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, eventName);

        evt.recordEvent(1);
        // Every failed check marks the session for teardown, including failures inside disconnect
        // or close.
        this.pendingDisconnect = true;

        if ((rc == 14) || (rc == -50))
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_RETRYABLE_API_FAILURE, new Object[] { this.fcdId, tsmFunct, rcstr, rcMsg });

        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_TSM_API_FAILURE, new Object[] { this.fcdId, tsmFunct, rcstr, rcMsg });
    }

    private void traceTsmObjectRef(tsmQryRespArchiveData obj)
    {
        if (!(logger.isDetailTraceEnabled())) {
            return;
        }

        logger.traceDetail("TSM object: " + obj.toString());
    }

    private TsmPCHDuration getDuration(String eventName) {
        return getDuration(eventName, true);
    }

    /**
     * Returns a timer for an event, or null when PCH is not running or pchDisabled is set;
     * stopDuration ignores null, so callers never test for it. Thread tracking applies only to SDK
     * calls, and only when pchTrackThreads is set. It raises the "<event> Active Threads" and "TSM
     * RPC Threads" meters, which stopDuration lowers again, so each tracked timer must be stopped
     * exactly once.
     */
    private TsmPCHDuration getDuration(String eventName, boolean tsmSDKMethod) {
        if ((com.fentanix.apiimpl.smm.PCH.isRunning) && (pchEnabled())) {
            boolean threadTracking = false;
            if ((tsmSDKMethod) && (this.params != null)) {
                if (this.params.get_pchTrackThreads()) {
                    threadTracking = true;
                }
            }

            Duration elp = com.fentanix.apiimpl.smm.PCH.lookupDurationByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, eventName, "Duration");

            TsmPCHDuration dur = new TsmPCHDuration(elp, eventName, threadTracking);

            if (threadTracking) {
                String threadEventName = eventName + " Active Threads";

                Meter meter = com.fentanix.apiimpl.smm.PCH.lookupMeterByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, threadEventName);

                meter.incrementValue(1L);
                meter = com.fentanix.apiimpl.smm.PCH.lookupMeterByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, "TSM RPC Threads");

                meter.incrementValue(1L);
            }
            return dur;
        }
        return null;
    }

    private void stopDuration(TsmPCHDuration dur) {
        stopDuration(dur, -1L, false);
    }

    private void stopDuration(TsmPCHDuration dur, long bytes) {
        stopDuration(dur, bytes, false);
    }

    /**
     * Ends a timer from getDuration. It lowers the thread meters for tracked timers, or, for
     * untracked ones, writes a timer trace in milliseconds when timer tracing is on. When tsmError
     * is true the timer itself is not stopped. Example: an elapsed value of 2,500,000 is divided
     * by 1,000,000 and traced as 2 ms.
     */
    private void stopDuration(TsmPCHDuration dur, long bytes, boolean tsmError) {
        if (dur == null) {
            return;
        }
        long elpTime = 0L;

        if (!(tsmError)) {
            elpTime = dur.stop();
        }
        // A tracked timer never writes the timer trace; the two outputs are exclusive.
        if (dur.getTrackThreads()) {
            String threadEventName = dur.getEventName() + " Active Threads";

            Meter meter = com.fentanix.apiimpl.smm.PCH.lookupMeterByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, threadEventName);

            meter.incrementValue(-1L);
            meter = com.fentanix.apiimpl.smm.PCH.lookupMeterByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, "TSM RPC Threads");

            meter.incrementValue(-1L);
        } else if ((logger.isTimerTraceEnabled()) && (!(tsmError))) {
            String bstr = "";
            if (bytes >= 0L) {
                bstr = " (" + bytes + " bytes)";
            }
            long ms = elpTime / 1000000L;
            logger.traceTimer("TSM: " + dur.getEventName() + " in " + ms + " ms" + bstr);
        }
    }

    /**
     * Moves the Active TSM Connections meter by val when PCH is enabled. The static counter under
     * classLock changes only while detail tracing is on.
     */
    private void trackConnectedThreads(long val)
    {
        if ((com.fentanix.apiimpl.smm.PCH.isRunning) && (pchEnabled())) {
            Meter meter = com.fentanix.apiimpl.smm.PCH.lookupMeterByServerCategory("Tivoli Storage Manager FCD", this.pchGroupName, "Active TSM Connections");

            meter.incrementValue(val);
        }
        if (logger.isDetailTraceEnabled()) {
            long connectedThreads = 0L;
            synchronized (classLock) {
                concurrentConnectedThreads += val;
                connectedThreads = concurrentConnectedThreads;
            }
            logger.traceDetail("TSM concurrentConnectedThreads: " + connectedThreads);
        }
    }

    /**
     * True only when PCH is running and, if params are known, pchDisabled is not set; before
     * initialization completes, params is null and only PCH's state counts.
     */
    private boolean pchEnabled() {
        boolean enabled = com.fentanix.apiimpl.smm.PCH.isRunning;
        if ((enabled) && 
                (this.params != null)) {
            if (this.params.get_pchDisabled()) {
                enabled = false;
            }
        }

        return enabled;
    }
}
