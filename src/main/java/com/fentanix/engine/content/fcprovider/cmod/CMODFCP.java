/*
 * Serves stored documents from a CMOD store through the fixed content provider interface. Referral
 * blobs are parsed into CMODReferral objects, and a CMODAdaptor does the store work: placing and
 * releasing holds for lockdown and delete, and streaming document content segment by segment.
 * Before use, initialize loads CMODParams and builds the adaptor, and connect opens the adaptor
 * connection once; adminConnect does both steps, and processShutdown closes and disconnects.
 * Reading is stateful: open sets currentDoc, read and seek consume it, and close clears it, so an
 * instance handles one open document at a time. New content, retention, versioning and device
 * updates are reported unsupported or throw.
 */
package com.fentanix.engine.content.fcprovider.cmod;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Date;

public class CMODFCP extends BaseFixedContentProvider {

    private static final Logger logger = Logger.getLogger(CMODFCP.class, SubSystem.FixedContentProvider);
    private static final String PROVIDER_NAME = CMODFCP.class.getName();
    private static final String NL = System.getProperty("line.separator");
    /**
     * Shared by all instances and advanced only through the synchronized getNextProviderId, so the
     * instances that call initialize get ids 0, 1, 2 and so on, in call order.
     */
    private static int nextProviderId = 0;
    /**
     * Stays -1 until initialize runs; adminConnect does not assign an id, so an admin-connected
     * instance names itself with "(-1)".
     */
    private int providerId = -1;
    /**
     * Set by initialize or adminConnect. The test-phase lockdown checks, seek's chunk size and
     * deviceQuery's JNDI names all read it, so one of those two methods must run first.
     */
    private CMODParams params = null;
    private CMODAdaptor adaptor = null;
    /**
     * The document returned by the last open. read and seek require it to be non-null; close and
     * processShutdown reset it.
     */
    private CMODDoc currentDoc = null;
    /**
     * Makes repeat connect calls no-ops. Only processShutdown clears it.
     */
    private boolean connected = false;

    /**
     * Any failure in validation or parsing is wrapped in an EngineRuntimeException. The message
     * describes the blob only as NULL or by its length, never by its bytes.
     */
    @Override
    public ReferralData getReferralData(byte[] referralBlob)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " getReferralData, referralBlob.length: " + referralBlob.length);
        }
        CMODReferral referral = null;
        try {
            FCPUtil.validateParam(referralBlob, "referralBlob",1, -1);
            referral = new CMODReferral(referralBlob);
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("getReferralData " + referral.toString());
            }
            return referral;
        } catch (Exception e) {
            String ref = "referralBlob ";
            if (referralBlob == null) {
                ref += "NULL";
            } else {
                ref += referralBlob.length + " bytes";
            }
            throw new EngineRuntimeException(e,  ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL,
                    new Object[] { getProviderName(), "getReferralData", ref});
        }
    }

    /**
     * Builds the referral directly from its parts, with no validation or wrapping, so any
     * exception from the CMODReferral constructor reaches the caller unchanged.
     */
    @Override
    public ReferralData getReferralData(Id contentId, int[] seqNums, String[] referralUrls)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " getReferralData, contentId: "
                    + contentId + ", seqNums.length: " + seqNums.length + ", referralUrls.length: " + referralUrls.length);
            for (int i = 0; i < seqNums.length; i++) {
                logger.traceDetail("seqNums[" + i + "]: " + seqNums[i]);
            }
            for (int i = 0; i < referralUrls.length; i++) {
               logger.traceDetail("referralUrls[" + i + "]: " + referralUrls[i]);
            }
        }
        CMODReferral ref = new CMODReferral(contentId, seqNums, referralUrls);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("getReferralData " + ref.toString());
        }
        return ref;
    }

    @Override
    public void initialize(FixedContentDevice fcd, Id siteId) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " initialize");
            logger.traceDetail("FCD.id: " + fcd.get_Id() + ", siteId: " + siteId);
        }
        // The instance takes its id before anything else, so every later trace and error message
        // carries the final name.
        providerId = getNextProviderId();
        params = new CMODParams();
        params.load(fcd, siteId);
        // The adaptor receives only the device id here; the loaded params are passed to it later,
        // in connect.
        adaptor = new CMODAdaptor(fcd.get_Id());
        // Marks the base class initialized last, after params and adaptor exist. Nothing is
        // connected yet.
        super.setInitialized(fcd, siteId);
    }

    @Override
    public void connect() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " connect");
        }
        if (connected) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("provider instance is already connected");
            }

            return;
        }

        // connected is set only after adaptor.connect returns. A failed connect therefore leaves
        // it false, and a later call tries again.
        adaptor.connect(params);
        connected = true;

        super.setConnected();
    }

    @Override
    public void adminConnect(FixedContentDevice fcd, Id siteId) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " adminConnect");
        }
        if (connected) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("provider instance is already connected");
            }

            return;
        }
        params = new CMODParams();
        params.load(fcd, siteId);
        adaptor = new CMODAdaptor(fcd.get_Id());
        super.setInitialized(fcd, siteId);

        adaptor.connect(params);
        connected = true;

        super.setConnected();
    }

    @Override
    public void updateConnectionInfo() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " updateConnectionInfo [do nothing]");
        }
    }

    @Override
    public FixedContentProvider cloneProvider() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " cloneProvider");
        }

        try {
            FixedContentProvider fcp = new CMODFCP();
            fcp.initialize(getFixedContentDevice(), getSiteId());
            fcp.connect();
            return fcp;
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[]{getProviderName(), "cloneProvider"});
        }
    }

    @Override
    public long capability (int capabilityId) {
        // Any id not matched below falls through to the default case and stays not supported.
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;
        switch (capabilityId) {
            case CAPABILITY_SUPPORTS_NEW_CONTENT: // new content
                logger.traceDetail("Adding new content is not supported through CMOD.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;
            case CAPABILITY_SUPPORTS_RETENTION: // retention
            case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION: // retention computation without connection
                logger.traceDetail("Retention is not supported through CMOD.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_LOCK_DOWN: // lockdown
                logger.traceDetail("Content lockdown is supported through CMOD.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_VERSIONING: // versioning
                logger.traceDetail("Versioning is not supported through CMOD.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_DEVICE_QUERY: // device query
                logger.traceDetail("CMOD supports device query.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_DEVICE_UPDATE: // device update
                logger.traceDetail("Device Update is not supported through CMOD.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;
            case CAPABILITY_SUPPORTS_DELETE: // delete
                logger.traceDetail("Delete is supported through CMOD.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;
            case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS: // lockdown within CE transaction
                logger.traceDetail("Content lockdown within CE transaction is not supported through CMOD.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;
            case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE: // lockdown in test phase
                // This is the only case that reads params, so asking for it before initialize or
                // adminConnect fails.
                if (params.disableLockdownInTestPhase) {
                    logger.traceDetail("Content lockdown in test phase is not supported through CMOD.");
                    capabilityValue = CAPABILITY_NOT_SUPPORTED;
                } else {
                    logger.traceDetail("Content lockdown in test phase is supported through CMOD.");
                    capabilityValue = CAPABILITY_SUPPORTED;
                }
                break;
            default:
                logger.traceDetail("Unknown capability id ignored: " + capabilityId);
                break;
        }
        return capabilityValue;
    }

    @Override
    public boolean isContentCached() {
        return false;
    }

    @Override
    public void delete(int secureDelete, Id objectStoreId, byte[] referralBlob, int processAttempts) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail(getProviderName() + " delete");
        }
        CMODReferral referral = null;

        try {
            referral = new CMODReferral(referralBlob);
            if (islog) {
                logger.traceDetail("open, referral: " + referral.toString());
            }
        } catch (Exception e) {
            String refstr = fmtReferralBlob(referralBlob);
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN,
                    new Object[]{getProviderName(), Integer.toString(0), refstr});
        }

        try {
            adaptor.releaseHold(referral);
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[]{getProviderName(), "delete", referral});
        }
    }
 
    @Override
    public long open(byte[] referralBlob, int seqNumber, String[] providerContentName) {
        int segment;
        boolean islog = logger.isDetailTraceEnabled();
        // The sequence number is mapped to a segment before the blob is parsed; exists passes -1
        // here.
        segment = adaptor.seqNumberToSegment(seqNumber);
        if (islog) {
            logger.traceDetail(getProviderName() + " open, seqNumber: " + seqNumber + " segment: " + segment + " referralBlob.length: " + referralBlob.length);
        }

        CMODReferral referral = null;
        try {
            referral = new CMODReferral(referralBlob);
            if (islog) {
                logger.traceDetail("open, referral: " + referral.toString());
            }
        } catch (Exception e) {
            String refstr = fmtReferralBlob(referralBlob);
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN,
                    new Object[]{getProviderName(), Integer.toString(seqNumber), refstr});
        }
        try {
                currentDoc = adaptor.open(referral, segment);
                if (currentDoc == null) {
                    // This exception is thrown inside the try, so the catch below wraps it again.
                    // The caller sees CONTENT_FCP_OPERATION_FAILED_ON_OPEN, with the null-document
                    // error as its cause.
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                            ExceptionContext.CONTENT_FCP_CMOD_NULL_DOCUMENT,
                            new Object[]{referral.toString()});
               }
            // a reported size of 1 is returned as unknown (-2)
            long size= currentDoc.getContentSize();
            // Any other reported size, including 0, is returned unchanged.
            if (size == 1) size = FCP_SIZE_NOT_AVAIL_ON_OPEN;
            return size;
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, new Object[]{getProviderName(), Integer.toString(seqNumber), referral});
        }
    }

    @Override
    public long size(byte[] referralBlob, int seqNumber) {
        long size;
        size=FCP_SIZE_NOT_AVAIL_ON_OPEN;
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName()  + " " + "size, not supported by CMOD FCP, " + "returning: "  +  size);
        }
        return size;
    }

    
    @Override
    public Object contentLockdown(byte[] referralBlob) {
        // Places a hold on the document on the CMOD side
        boolean islog = logger.isDetailTraceEnabled();
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " contentLockdown");
        }

        CMODReferral referral = null;
        try {
            referral = new CMODReferral(referralBlob);
            if (islog) {
                logger.traceDetail("open, referral: " + referral.toString());
            }
        } catch (Exception e) {
            String refstr = fmtReferralBlob(referralBlob);
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN,
                    new Object[]{getProviderName(), Integer.toString(0), refstr});
        }
        try {
            adaptor.placeHold(referral);
         } catch (Exception e) {
             throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[]{getProviderName(), "contentLockdown", referral});
        }
        return null;
     }

    @Override
    public boolean testOperationSuccess (int operationType, byte[] referralBlob) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " testOperationSuccess: " + operationType);
        }
        // Only the delete and lockdown operations are accepted. A delete is not checked further
        // and always yields true.
        if (operationType != BaseContentArea.DELETE_OPERATION && operationType != BaseContentArea.LOCKDOWN_OPERATION) {
            throw new EngineRuntimeException (ExceptionCode.E_BAD_PARAMETER, new Object [] {"operationType", new Integer (operationType)});
        }
        
        if (operationType == BaseContentArea.LOCKDOWN_OPERATION)
        {
            // With lockdown disabled in test phase, the test only confirms the document can be
            // opened. exists opens and then closes, which discards any document that was open on
            // this instance.
            if(params.disableLockdownInTestPhase) {
                //Testphase, don't do the lockdown.
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("disableLockdownInTestPhase is true, not locking down in test phase");
                }
                if (!exists(referralBlob)) {
                    CMODReferral referral = new CMODReferral(referralBlob);
                    // The error names the server, this provider and the referral's application
                    // group and document ids, so the missing document can be found.
                    throw new EngineRuntimeException (
                            ExceptionCode.CONTENT_FCP_CE_TESTOPERATIONSUCCESS_FAILED,
                            null, ExceptionContext.CONTENT_FCP_CMOD_TEST_LOCKDOWN,
                            new Object [] {
                                    params.servername, toString(), new Integer(referral.getApGroupId()), referral.getODDocId()
                            }
                       );
                }
            } else {
                // Actually do the lockdown.
                contentLockdown(referralBlob);
            }
         }
         return true;

    }

    @Override
    public Date computeRetentionDate (long retentionPeriod) {
        // computeRetentionDate, createMultipart and getRetentionPeriod always throw, in line with
        // the retention and new-content capabilities being reported unsupported.
        throw new EngineRuntimeException(   ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, 
                                            new Object[] {getProviderName(),"computeRetentionDate"}
                                        );
    }
    
    @Override
    public byte[] createMultipart(File[] source, String name, Id contentId, int[] seqNumbers, long retentionPeriod, Id migrationId, String resourceString) {
        throw new EngineRuntimeException(   ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, 
                                            new Object[] {getProviderName(),"createMultipart"}
                                        );
    }
    
    

    @Override
    public RetentionPeriodData getRetentionPeriod() {
        throw new EngineRuntimeException(   ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, 
                                            new Object[] {getProviderName(),"getRetentionPeriod"}
                                        );
    }

    @Override
    public int read(byte[] buffer) {
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail(getProviderName() + " read, buffer.length: " + buffer.length);
        }
        int bytesCopied = 0;
        while (true) {
            if (currentDoc.isEndOfStream()) {
                if (islog) {
                    logger.traceDetail("end of stream, bytes copied: " + bytesCopied);
                }
                return bytesCopied;
            }
            if (currentDoc.isContentBuffered()) {
                // copyBytes gets only the current offset, so it must limit itself to the space
                // left. The equality test below detects a full buffer only if it never writes past
                // the end.
                int bycount = currentDoc.copyBytes(buffer, bytesCopied);
                bytesCopied += bycount;
                if (islog) {
                    logger.traceDetail("copied " + bycount + " bytes to buffer, " + "bytesCopied: " + bytesCopied);
                }

                if (bytesCopied == buffer.length) {
                    if (islog) {
                        logger.traceDetail("callers buffer is full, returning " + bytesCopied + " bytes");
                    }
                    return bytesCopied;
                }
                
            }
            if (currentDoc.moreSegments()) {
                if (islog) {
                    logger.traceDetail("read segment: " + currentDoc.getCurrentSegment());
                }
                
                adaptor.readSegment(currentDoc);
                continue;
            }
            // Reached when nothing more is buffered and no segments remain. The stream is then
            // marked ended and its file closed.
            break;
        }

        if (islog) {
            logger.traceDetail("no more segments to retrieve, bytesCopied: " + bytesCopied);
        }
        
        currentDoc.setEndOfStream();
        currentDoc.closeCurrentFile();
        return bytesCopied;
    }

    @Override
    public long seek(long move, SeekEnum origin) {
        
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) {
            logger.traceDetail(getProviderName() + " seek " + "move: " + move + ", origin: " + origin.toString());
        }

        // Only forward seeks from the current position are supported; they are done by reading
        if (currentDoc == null)
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[]{"assert currentDoc != null"});
        if (islog) {
            logger.traceDetail("currentDoc position: " + currentDoc.getDocumentOffset());
        }
        if (origin != SeekEnum.CURRENT)
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[]{"assert origin == SeekEnum.CURRENT"});
        if (move < 0)
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[]{"assert move >= 0 (must be positive direction)"});

        long allocsize = params.seekBufferSize;
        long remain = move;
        byte [] buffer = null;
        while (remain > 0) {
            long readSize = (remain > allocsize ? allocsize : remain);
            if (islog) {
                logger.traceDetail("readSize: " + readSize + ", remain: " + remain);
            }
            if (buffer != null) {
                // A buffer of the wrong length would make read try to fill it, moving past the
                // requested position, so the buffer is replaced whenever the chunk size changes.
                if(readSize != buffer.length) {
                    buffer = null;
                }
            }
            if (buffer == null) {
                buffer = new byte[(int)readSize];
            if (islog)
                logger.traceDetail("reallocated buffer: " + buffer.length);
            }
            
            int actual = read(buffer);
            // actual can be smaller than readSize when the end is reached in mid-chunk. The next
            // read then returns 0, and the loop stops.
            remain -= actual;
            if (islog) {
                logger.traceDetail("read [" + actual + "] bytes");
            }
            
            if (actual == 0) {
                // Should only get this if the file is prematurely truncated
                break;
            }
        }
        
        long pos = currentDoc.getDocumentOffset();
        if (islog) {
            logger.traceDetail("returning current position: " + pos);
        }
        return pos;
    }



    @Override
    public boolean exists(byte[] referralBlob) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " exists, referralBlob.length: " + referralBlob.length);
        }
        
        // the object exists if it can be opened
        try {
            open(referralBlob, -1, null);
            close();
            return true;
        } catch (Throwable t) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("the CMOD object doesn't exist");
            }
            return false;
        }
    }

    @Override
    public void close() {
        
        if (logger.isDetailTraceEnabled()) {
            if (currentDoc == null) {
                logger.traceDetail(getProviderName() + " close");
            } else {
                logger.traceDetail(getProviderName() + " close [+closeCurrentFile]");
            }
        }
        if (currentDoc != null) {
            currentDoc.closeCurrentFile();
            currentDoc = null;
        }
    }

    @Override
    public long openElement(int seqNumber) {
        logger.warn(getProviderName() + " the CMOD FCP doesn't support the" + " openElement() method, returning 0");
        return 0;
    }

    @Override
    public void processShutdown(int flags) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " processShutdown, flags: " + flags);
        }
        // Runs only when connected. It closes the open document before disconnecting the adaptor,
        // then clears the flag so a later connect reconnects with the same params and adaptor.
        if (connected) {
            close();
            adaptor.disconnect();
            connected = false;
        }
    }

    @Override
    public GCDObject deviceQuery(int type, int flags, GCDObject gcdObjIn)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " deviceQuery type(" + type + ") flags (" + flags + ")");
        }
        GCDObject out = null;
        long appGrpId = 0;

        connect();
        checkConnected();

        switch (type)
        {

        case CMOD_EX_GET_ALL_APP_GROUPS:
        case CMOD_EX_GET_CANDIDATE_APP_GROUPS:
        	 out = adaptor.getApplicationGroups();
            break;

        case CMOD_EX_GET_APP_GROUP:
            appGrpId = gcdObjIn.getLongValue(GCDAttributeId.PROV_CMOD_APPGRP_ID, 0, 0);
            out = adaptor.getApplicationGroup(appGrpId);
            break;

        case CMOD_EX_GET_APP_GROUP_FIELDS:
            appGrpId = gcdObjIn.getLongValue(GCDAttributeId.PROV_CMOD_APPGRP_ID, 0, 0);
            out = adaptor.getApplicationGroupFields(appGrpId);

            break;
            
        case CMOD_EX_GET_FEDDB_JNDI_NAMES:
        	out = new GCDObject();
        	GCDAttribute jndiname = out.addAttribute(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE);
        	GCDAttribute jndiXAname = out.addAttribute(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE);
        	jndiname.addValue(params.jndiName);
        	jndiXAname.addValue(params.jndiXAName);
        	break;

        default:
            logger.warn("unexpected CMOD device query type (" + type + ") - ignored");
        }
        return out;
    }

    @Override
    public void deviceUpdate(int type, int flags, GCDObject gcdObjIn) {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(getProviderName() + " deviceUpdate type(" + type + ") flags (" + flags + ")");
        }

        connect();
        checkConnected();

        switch (type) {
            // no update types are supported
            default:
                logger.warn("unexpected CMOD device update type (" + type + ") - ignored");

        } // switch
    } // deviceUpdate

    // This method returns the name of the provider, augmented with the
    // unique provider number.
    @Override
    protected String getProviderName() {
        return PROVIDER_NAME + "(" + providerId + ")";
    } 

    /**
     * The post-increment returns the current value and then advances it. The class-level lock
     * keeps concurrent initialize calls from getting the same id.
     */
    private static synchronized int getNextProviderId() {
        return nextProviderId++;
    }

    @Override
    public String toString() {
        if (adaptor == null) {
            return getProviderName() + " without Adaptor";
        }
        return getProviderName() + " with Adaptor: " + adaptor.toString();
    }

    /**
     * Keeps error messages to the blob's length, or a null marker, without including its contents.
     */
    private String fmtReferralBlob(byte[] referralBlob) {
        if (referralBlob == null) {
            return "referralBlob:null";
        }
        return "referralBlob " + referralBlob.length + " bytes";
    }

    @Override
    public long supportsNewContent() {
        return CAPABILITY_NOT_SUPPORTED;
    }

    @Override
    public long supportsRetention() {
        return CAPABILITY_NOT_SUPPORTED;
    }

    @Override
    public long supportsComputeRetentionWithoutConnection() {
        return CAPABILITY_NOT_SUPPORTED;
    }
}
