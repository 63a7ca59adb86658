package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.TivoliFixedContentDevice;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.TivoliFixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

/**
 * 
 * Class to get TSM parameters from P8 object store to control operation of TSM
 * code.
 * 
 */

public class TsmParams {
    private static final Logger logger = Logger.getLogger(TsmParams.class, SubSystem.FixedContentProvider);
    private static final String NL = System.getProperty("line.separator");

    private Id fcdId = null; // identity of fcd object
    /**
     * Stays -1 until load runs.
     */
    private Integer fcdUSN = -1; // change signature of fcd object

    // TSM specific parameters
    private String dsmiDir = null; // value of TSMDSMIDirectory property
    private String dsmiLog = null; // directory to contain api log files
    private String clientNodeName = null; // value of TSMNodeName property
    private String clientPassword = null; // value of TSMPassword property
    private String clientOwnerName = null; // value of TSMOwnerName property
    /**
     * Replaced by the required TSMApplicationType property during load.
     */
    private String applicationType = "FileNetP8"; // value of TSMApplicationType
    // property

    private String configFilesShare = null; // value of TSMConfigurationFilesShare
    // property
    private String options = null; // value of TSMOptions property
    private String serverAddress = null; // value of TSMServerAddress property
    private String serverPort = null; // value of TSMPort property
    private boolean enableProtection = false; // value of
    // TSMArchiveProtectionFlag property
    private boolean compression = false; // value of TSMCompressionFlag property
    private String filespaceName = null; // value of TSMFilespaceName property
    /**
     * Changed to a backslash by load when the upgraded tag is found in TSMOptions.
     */
    private String delimiter = "/"; // filespace delimiter character
    private String archiveDataDescr = "IBM FileNetP8"; // string to describe
    // archived data
    // on tsm
    private int writeBufferSize = 256 * 1024;

    private boolean upgradedFCD = false; // is this an upgraded FCD from version
    // 3.5.x
    private long mountwait = 0L; // mount wait scheme for TSM
    private int maxTapeReaderThreads = 0; // limit on number of tape reader
    // threads
    private long seekBufferSize = 1024 * 1024; // size of excess seek buffer
    // (1M bytes)
    private boolean createDevice = false; // special indicator for creating TSM
    // device
    private final String createDeviceName = "@CREATE-DEVICE";
    private boolean testConnectionOnly = false; // special indicator for testing
    // connection
    private final String testConnectionOnlyName = "@TEST-CONNECTION-ONLY";
    private final String upgradedFCDName = "@UPGRADED3.5.x";
    /**
     * Never set in this class, so it is always false here.
     */
    private boolean ignoreRetentionHold = false; // ignore retention hold
    private String pchGroupName = null; // pre-catalog helper group name
    private String systemWorkingDirectory = null; // directory for TSM logs

    /**
     * 12 * 60 * 60 = 43200 seconds. This can be overridden by
     * Content.TsmRetentionDeleteGracePeriod.
     */
    private int deleteTimeSkewGracePeriod = 12 * 60 * 60; // number of seconds
    // grace
    // period for
    // allowing
    // delete of
    // object to
    // be deleted
    // early due to
    // clock skew
    private boolean pchDisabled = false; // indicator for disabling
    // pre-cataloging helper for this fcd
    private boolean pchTrackThreads = true; // indicator to control thread cleanup
    // tracking
    private boolean dontCloseAfterTapeRead = false; // indicator to control closing
    // files after tape read
    private boolean useInternalMountWaitScheme = false; // indicator for using
    // internal scheme for
    // mount wait
    private boolean enforceStrictRetentionRules = true; // indicator for set/update
    // retention behavior

    /**
     * Load parameters from fixed content device object.
     *
     * @param fcd reference to an fcd that is expected to be of
     * TivoliFixedContentDevice class
     * @param siteId id for this site
     */
    // pre-con fcd is not null
    protected void load(FixedContentDevice fcd, Id siteId) {
        // Fills every field from the device's properties and from ConfigValueLookup settings. It
        // throws EngineRuntimeException if fcd is not a TivoliFixedContentDevice, if a required
        // property is absent or has no value, or if the filespace name has a bad prefix.
        logger.traceDetail("load TsmFCP run-time parameters");
        // Id, display name and USN are read before the type check, so they are set even when the
        // check below throws.
        fcdId = fcd.get_Id();
        pchGroupName = fcd.get_DisplayName();
        fcdUSN = fcd.getUpdateSequenceNumber();
        if (!(fcd instanceof TivoliFixedContentDevice)) {
            String msg = "TsmParams: Expected TivoliFixedContentDevice. Instead fcd is of class: " + fcd.getClass().getName()
                    + " with implementation class: " + fcd.get_ImplementationClass();
            logger.error(msg);
            throw new EngineRuntimeException(new Exception(msg), ExceptionCode.E_UNEXPECTED, null);
        }
        TivoliFixedContentDevice tsmFcd = (TivoliFixedContentDevice) fcd;
        Properties fcdProps = tsmFcd.getProperties();
        // check if these required properties are present
        checkRequiredProperty(fcdProps, "TSMConfigurationFilesShare");
        checkRequiredProperty(fcdProps, "TSMServerAddress");
        checkRequiredProperty(fcdProps, "TSMPort");
        checkRequiredProperty(fcdProps, "TSMArchiveProtectionFlag");
        checkRequiredProperty(fcdProps, "TSMCompressionFlag");
        checkRequiredProperty(fcdProps, "TSMNodeName");
        checkRequiredProperty(fcdProps, "TSMPassword");
        checkRequiredProperty(fcdProps, "TSMFilespaceName");
        checkRequiredProperty(fcdProps, "TSMApplicationType");
        // get required parameters from fcd
        configFilesShare = tsmFcd.get_TSMConfigurationFilesShare();
        serverAddress = tsmFcd.get_TSMServerAddress();
        // The port is kept as a string, as returned by get_serverPort.
        serverPort = String.valueOf(tsmFcd.get_TSMPort());
        enableProtection = tsmFcd.get_TSMArchiveProtectionFlag();
        compression = tsmFcd.get_TSMCompressionFlag();
        clientNodeName = tsmFcd.get_TSMNodeName();
        filespaceName = tsmFcd.get_TSMFilespaceName();
        applicationType = tsmFcd.get_TSMApplicationType();
        // This cast assumes the TivoliFixedContentDevice passed in is this implementation class.
        // Any other implementation throws ClassCastException here.
        TivoliFixedContentDeviceImpl tsmFcdImpl = (TivoliFixedContentDeviceImpl) tsmFcd;
        // If TSMPassword was changed on this object, the pending value is decrypted. Otherwise the
        // stored internal value is used. Both paths go through masterDecryptDecodeString.
        if (null != tsmFcdImpl.getDirtyProperty("TSMPassword")) {
            // check to see whether TSMPassword has been changed
            // decrypt -> decode -> set back to un-encoded clear text
            clientPassword = DomainContext.getCurrent().masterDecryptDecodeString(tsmFcdImpl.get_TSMPassword());
        } else {
            clientPassword = DomainContext.getCurrent().masterDecryptDecodeString(tsmFcdImpl.getInternalTSMPassword());
        }
        // check for optional parameters in fcd
        if (fcdProps.isPropertyPresent("TSMOwnerName")) {
            clientOwnerName = tsmFcd.get_TSMOwnerName();
        }
        // Optional string parameters are normalized to "", so after load these getters never
        // return null.
        if (clientOwnerName == null) {
            // check for null
            clientOwnerName = "";
        }
        if (fcdProps.isPropertyPresent("TSMOptions")) {
            options = tsmFcd.get_TSMOptions();
        }
        if (options == null) {
            // check for null
            options = "";
        }
        if (fcdProps.isPropertyPresent("TSMDSMIDirectory")) {
            dsmiDir = tsmFcd.get_TSMDSMIDirectory();
        }
        if (dsmiDir == null) {
            // check for null
            dsmiDir = "";
        }
        // get retrieval parameter values from fcd (if specified)
        Integer writeBufSize = null;
        if (fcdProps.isPropertyPresent("TSMWriteBufferSize")) {
            writeBufSize = tsmFcd.get_TSMWriteBufferSize();
        }
        // If TSMWriteBufferSize is absent, the default of 256 * 1024 = 262144 bytes is kept.
        if (writeBufSize != null) {
            writeBufferSize = writeBufSize;
        }
        Integer mountWait = null;
        if (fcdProps.isPropertyPresent("TSMMountWaitDuration")) {
            mountWait = tsmFcd.get_TSMMountWaitDuration();
        }
        if (mountWait != null) {
            // Multiplied by 1000 in long arithmetic so a large property value cannot overflow int.
            // For example, 30 becomes 30000.
            mountwait = 1000L * mountWait.longValue();
        }
        Integer mxTapeReaderThreads = null;
        if (fcdProps.isPropertyPresent("TSMConcurrentTapeReaders")) {
            mxTapeReaderThreads = tsmFcd.get_TSMConcurrentTapeReaders();
        }
        if (mxTapeReaderThreads != null) {
            maxTapeReaderThreads = mxTapeReaderThreads;
        }
        // check for specific maximum
        maxTapeReaderThreads = ConfigValueLookup.getValueAsInt("Content.TsmMaxTapeReaders", maxTapeReaderThreads);
        // set up directory for TSM activity logs
        dsmiLog = ConfigValueLookup.getValue("Content.TsmLogFilesDirectory", null);
        if (dsmiLog == null) {
            // Falls back to the content temp directory for this device. It needs fcdId, which is
            // assigned at the top of load.
            dsmiLog = getSystemWorkingDirectory(fcdId);
        }
        // initialize settings that are not set via FCD properties
        deleteTimeSkewGracePeriod = ConfigValueLookup.getValueAsInt(
                "Content.TsmRetentionDeleteGracePeriod",
                deleteTimeSkewGracePeriod);
        pchTrackThreads = ConfigValueLookup.getValueAsBoolean(
                "Content.TsmPCHTrackThreads", pchTrackThreads);
        pchDisabled = ConfigValueLookup.getValueAsBoolean(
                "Content.TsmDisablePCH", pchDisabled);
        dontCloseAfterTapeRead = ConfigValueLookup.getValueAsBoolean(
                "Content.TsmDontCloseAfterTapeRead",
                dontCloseAfterTapeRead);
        useInternalMountWaitScheme = ConfigValueLookup.getValueAsBoolean(
                "Content.TsmUseInternalMountWait", useInternalMountWaitScheme);
        // Default is 1024 * 1024 = 1048576 bytes unless Content.TsmSeekBufferSize is set.
        seekBufferSize = ConfigValueLookup.getValueAsLong(
                "Content.TsmSeekBufferSize", seekBufferSize);
        // check if upgraded FCD from version 3.5.x
        if (options != null) {
            // Options are split on commas. If the exact token @UPGRADED3.5.x is present, the
            // device is treated as upgraded, the delimiter becomes a backslash, and that token is
            // removed. The other tokens are joined with spaces instead of commas, so
            // "A,@UPGRADED3.5.x,B" becomes "A B " with a trailing space. Without the tag, options
            // keeps its commas.
            String[] tokens = options.split(",");
            if (tokens != null) {
                for (int i = 0; i < tokens.length; i++) {
                    // The match is exact and case-sensitive, so padding such as " @UPGRADED3.5.x"
                    // does not match. Only the first occurrence is removed, because of the break
                    // below.
                    if (tokens[i].compareTo(upgradedFCDName) == 0) {
                        upgradedFCD = true;
                        delimiter = "\\";
                        logger.traceDetail("options contains upgraded tag: " + tokens[i]);
                        logger.traceDetail("setting device delimiter to: " + delimiter);
                        // remove this token from TSMOptions
                        StringBuffer tsmOptions = new StringBuffer();
                        for (int k = 0; k < tokens.length; k++) {
                            if (k != i) {
                                tsmOptions.append(tokens[k]);
                                tsmOptions.append(" ");
                            }
                        }
                        // reset options that we will save into instance TSMOptions
                        options = tsmOptions.toString();
                        break; // from for i loop
                    }
                }
            }
        }
        // check TSMFilespaceName begins with delimiter character
        if (!upgradedFCD) {
            // Non-upgraded devices must have a filespace name that starts with "/", for example
            // "/p8fs". Upgraded devices skip this check because their delimiter is a backslash.
            if (!filespaceName.startsWith(delimiter)) {
                logger.error("the filespace name does not begin with a separator character: " + filespaceName);
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"TSMFilespaceName", filespaceName},
                        ExceptionContext.CONTENT_FCP_TSM_BAD_FILESPACE_NAME, new Object[]{delimiter});
            } else if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("the filespace name begins with a proper separator character: " + filespaceName);
            }
        }
        // clientPassword is left out of this dump on purpose, and it should stay out.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("TsmParams:" + NL
                    + "fcdUSN: " + fcdUSN + NL
                    + "dsmiDir: " + dsmiDir + NL
                    + "dsmiLog: " + dsmiLog + NL
                    + "clientNodeName: " + clientNodeName + NL
                    + "clientOwnerName: " + clientOwnerName + NL
                    + "configFilesShare: " + configFilesShare + NL
                    + "options: " + options + NL
                    + "delimiter: " + delimiter + NL
                    + "serverAddress: " + serverAddress + NL
                    + "serverPort: " + serverPort + NL
                    + "enableProtection: " + enableProtection + NL
                    + "compression: " + compression + NL
                    + "filespaceName: " + filespaceName + NL
                    + "writeBufferSize: " + writeBufferSize + NL
                    + "mountwait: " + mountwait + NL
                    + "maxTapeReaderThreads: " + maxTapeReaderThreads + NL
                    + "archiveDataDescr: " + archiveDataDescr + NL
                    + "deleteTimeSkewGracePeriod: " + deleteTimeSkewGracePeriod + NL
                    + "seekBufferSize: " + seekBufferSize + NL
                    + "pchDisabled: " + pchDisabled + NL
                    + "pchTrackThreads: " + pchTrackThreads + NL
                    + "dontCloseAfterTapeRead: " + dontCloseAfterTapeRead + NL
                    + "useInternalMountWaitScheme: " + useInternalMountWaitScheme + NL
                    + "ignoreRetentionHold: " + ignoreRetentionHold + NL
                    + "enforceStrictRetentionRules: " + enforceStrictRetentionRules + NL);
        }
        // set up special parameters that are only set when FCD is being created
        Properties fcdprops = fcd.getProperties();
        if (fcdprops != null) {
            // These marker properties are only meaningful while the device is being created. Any
            // non-null string value sets the flag, and the marker is then removed from the
            // property cache, so a later load on the same object does not set the flag again.
            if (fcdprops.isPropertyPresent(createDeviceName)) {
                try {
                    String val = fcdprops.getStringValue(createDeviceName);
                    if (val != null) {
                        createDevice = true;
                        fcdprops.removeFromCache(createDeviceName);
                        logger.traceDetail(createDeviceName + " FCD property is set (" + val + ")");

                    }
                } catch (Throwable t) {
                    logger.traceDetail("special property " + createDeviceName + " not in GCD object");
                }
            }
            if (fcdprops.isPropertyPresent(testConnectionOnlyName)) {
                try {
                    String val = fcdprops.getStringValue(testConnectionOnlyName);
                    if (val != null) {
                        testConnectionOnly = true;
                        fcdprops.removeFromCache(testConnectionOnlyName);
                        logger.traceDetail(testConnectionOnlyName + " FCD property is set (" + val + ")");

                    }
                } catch (Throwable t) {
                    logger.traceDetail("special property " + testConnectionOnlyName + " not in GCD object");
                }
            }
        }
    }

    protected Id get_fcdId() {
        return fcdId;
    }

    protected String get_dsmiDir() {
        return dsmiDir;
    }

    protected String get_dsmiLog() {
        return dsmiLog;
    }

    protected String get_clientNodeName() {
        return clientNodeName;
    }

    protected String get_clientPassword() {
        return clientPassword;
    }

    protected String get_clientOwnerName() {
        return clientOwnerName;
    }

    protected String get_configFilesShare() {
        return configFilesShare;
    }

    protected String get_options() {
        return options;
    }

    protected String get_serverAddress() {
        return serverAddress;
    }

    protected String get_serverPort() {
        return serverPort;
    }

    /**
     * Returns the words YES or NO rather than a boolean.
     */
    protected String get_enableProtection() {
        if (enableProtection) {
            return "YES";
        } else {
            return "NO";
        }
    }

    /**
     * Returns the words ON or OFF rather than a boolean.
     */
    protected String get_compression() {
        if (compression) {
            return "ON";
        } else {
            return "OFF";
        }
    }

    protected String get_filespaceName() {
        return filespaceName;
    }

    protected String get_delimiter() {
        return delimiter;
    }

    protected String get_applicationType() {
        return applicationType;
    }

    protected String get_archiveDataDescr() {
        return archiveDataDescr;
    }

    protected int get_writeBufferSize() {
        return writeBufferSize;
    }

    protected boolean get_createDevice() {
        return createDevice;
    }

    protected boolean get_ignoreRetentionHold() {
        return ignoreRetentionHold;
    }

    protected long get_mountWait() {
        return mountwait;
    }

    protected int get_maxTapeReaderThreads() {
        return maxTapeReaderThreads;
    }

    protected long get_seekBufferSize() {
        return seekBufferSize;
    }

    protected String get_pchGroupName() {
        return pchGroupName;
    }

    protected int get_deleteTimeSkewGracePeriod() {
        return deleteTimeSkewGracePeriod;
    }

    protected boolean get_pchDisabled() {
        return pchDisabled;
    }

    protected boolean get_pchTrackThreads() {
        return pchTrackThreads;
    }

    protected boolean get_dontCloseAfterTapeRead() {
        return dontCloseAfterTapeRead;
    }

    protected boolean get_useInternalMountWaitScheme() {
        return useInternalMountWaitScheme;
    }

    protected boolean isUpgradedFCD() {
        return upgradedFCD;
    }

    protected boolean get_testConnectionOnly() {
        return testConnectionOnly;
    }

    protected boolean get_enforceStrictRetentionRules() {
        return enforceStrictRetentionRules;
    }

    /**
     * Check for presence of a required property.
     * 
     * @param props Properties object containing list of properties
     * @param requiredProperty property to check if it is present on the list and
     * has a value
     * @throws EngineRuntimeException with ExceptionCode E_REQUIRED_VALUE_ABSENT
     */
    protected void checkRequiredProperty(Properties props, String requiredProperty) {
        // A property that is present but in NO_VALUE state counts as missing, the same as an
        // absent one.
        if (!props.isPropertyPresent(requiredProperty)
                || PropertyState.NO_VALUE.equals(props.get(requiredProperty).getState())) {
            // throw engine runtime exception
            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                    ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[]{requiredProperty});
        }
    }

    protected Integer get_USN() {
        return fcdUSN;
    }

    /**
     * Computed once per instance and cached, so later calls return the first result even if
     * fcdObjectId differs.
     */
    private String getSystemWorkingDirectory(Id fcdObjectId) {
        // build pathname
        if (systemWorkingDirectory == null) {
            String tempDir = ContentConfigHelper.getContentTempDir(fcdObjectId);
            // set system working directory for TSM fcd
            systemWorkingDirectory = tempDir;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("obtained temp directory for TSM FCD: "
                        + systemWorkingDirectory);
            }
        }
        return systemWorkingDirectory;
    }
}
