/*
 * Holds the connection, timeout and directory-layout settings for one storage device, built once
 * in the constructor from the device's own properties and from named configuration lookups. The
 * constructor normalises the connection URL, decrypts the password, picks the directory depth,
 * reads and caps the timeouts, applies a per-device pre-initialise timeout override, and may
 * switch off directory pre-creation. validateConfiguration is a separate step that rejects
 * unusable values by throwing. computepreInitializeTimeout can raise the pre-initialise timeout
 * and store it under the per-device key that the constructor reads. computeDirectoryLocation turns
 * a document id into directory indexes, and computePath turns those indexes into a file path.
 */
package com.fentanix.engine.content.fcprovider.handlers.isilon;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmIsilonFixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public class Configuration {
    private static final String clsnm = "Configuration-";

    private static final Logger logger = Logger
            .getLogger(Configuration.class, SubSystem.FixedContentProvider);

    /**
     * Serves both as the default inactivity timeout in seconds and as its upper limit: the
     * constructor lowers any larger configured value to 840.
     */
    public final static int CONTENT_ISILON_SESSION_INACTIVITY_TIMEOUT_DEFAULT = 840;
    public final static int CONTENT_ISILON_CONNECTION_TIMEOUT_DEFAULT = 30000;
    public final static int CONTENT_ISILON_READ_TIMEOUT_DEFAULT = 30000;
    /**
     * Starting pre-initialise timeout in milliseconds (ten minutes); computepreInitializeTimeout
     * only ever raises it.
     */
    public final static int CONTENT_ISILON_PREINITIALIZE_TIMEOUT_DEFAULT = 600000;
    public final static String CONTENT_ISILON_DIRECTORY_PREFIX_DEFAULT = "";
    public final static boolean CONTENT_ISILON_PRECREATE_DIRECTORY_STRUCTURE_DEFAULT = true;
    public final static boolean CONTENT_ISILON_FORCE_HTTP_CONNECTION_CLOSE_DEFAULT = false;

    protected Id fcdId = null;
    protected String fcdName = null;
    protected String isiURL = null;
    protected String username = null;
    protected String password = null;
    /**
     * Width and depth keep these values when the device has no DirectoryStructure property; width
     * is 23 on every path through the constructor.
     */
    protected int directoryWidth = 23;
    protected int directoryDepth = 2;
    protected int readTimeoutMills = CONTENT_ISILON_READ_TIMEOUT_DEFAULT;
    protected boolean certValidateEnabled = true;
    protected int sessionInactiveTimeoutSeconds = CONTENT_ISILON_SESSION_INACTIVITY_TIMEOUT_DEFAULT;
    protected int httpConnectionTimeoutMills = CONTENT_ISILON_CONNECTION_TIMEOUT_DEFAULT;
    protected int preInitializeTimeoutMills = CONTENT_ISILON_PREINITIALIZE_TIMEOUT_DEFAULT;
    protected String directoryPrefix = CONTENT_ISILON_DIRECTORY_PREFIX_DEFAULT;
    protected boolean preCreateDirectories = CONTENT_ISILON_PRECREATE_DIRECTORY_STRUCTURE_DEFAULT;
    protected boolean forceHTTPConnectionClose = CONTENT_ISILON_FORCE_HTTP_CONNECTION_CLOSE_DEFAULT;

    /**
     * Every value is read here, so an instance reflects the device and configuration at
     * construction time. The device must be a CmIsilonFixedContentDeviceImpl, or the cast below
     * throws ClassCastException. The connection URL and user name properties must be present
     * before anything is parsed.
     */
    Configuration(FixedContentDevice fcd, Map<String, Object> configuration, Id siteId) {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled) {
            logger.traceDetail(clsnm + "construction");
        }

        // The cast gives access to the typed getters for URL, user name, password, timeouts and
        // directory structure used below.
        CmIsilonFixedContentDeviceImpl isi = (CmIsilonFixedContentDeviceImpl) fcd;
        Properties fcdProps = fcd.getProperties();

        // DeviceURL
        FCPUtil.checkRequiredProperty(fcdProps, "DeviceConnectionURL");

        // DeviceUsername
        FCPUtil.checkRequiredProperty(fcdProps, "DeviceUserName");

        // FCD display name
        if (fcdProps.isPropertyPresent("DisplayName")) {
            // Reached only when the DisplayName property is present; a null or empty name falls
            // back to a fixed label, and when the property is absent fcdName stays null, which
            // then appears in any error message.
            String dispName = fcd.get_DisplayName();
            if (dispName != null && dispName.length() > 0) {
                this.fcdName = dispName;
            } else {
                this.fcdName = "IsilonFCD";
            }
        }

        // DeviceConnectionURL
        String urlstr = isi.get_DeviceConnectionURL();

        if (urlstr.endsWith("/")) {
            // Eliminate any trailing delimiter
            urlstr = urlstr.substring(0, urlstr.length() - 1);
        }

        try {
            java.net.URL url = new java.net.URL(urlstr);
            // Rebuilding through a URI keeps only protocol, host, port and path, so any user info,
            // query or fragment is dropped; normalize() then collapses "." and ".." path segments.
            // A port of -1 from getPort() means no port is written.
            java.net.URI uri = new java.net.URI(url.getProtocol(), null,
                    url.getHost(), url.getPort(), url.getPath(), null,
                    null);
            this.isiURL = uri.normalize().toURL().toString();
        }
        catch (Exception e) {
            // A parse failure becomes an invalid-argument error; username has not been read yet at
            // this point, so the error carries null for it.
            FCPExceptionCause cause = new FCPExceptionCause(e);
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                    "DeviceConnectionURL",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, urlstr, username, cause.getRootCause() });
        }

        // DeviceUsername
        this.username = isi.get_DeviceUserName();

        // DevicePassword
        byte[] encryptedPwd = null;
        if (fcdProps.isPropertyPresent("DevicePassword")) {
            // Select appropriate info from FCD property
            encryptedPwd = isi.get_DevicePassword();
        }

        // If the FCD property is null or empty, use the internal property
        if (encryptedPwd == null || encryptedPwd.length == 0) {
            // The internal password is used when the DevicePassword property is absent or its
            // value is null or has zero length.
            encryptedPwd = isi.getInternalDevicePassword();
        }

        // The stored bytes are encrypted, so decoding needs a current domain context; the plain
        // text is kept in this field and is left out of the trace and toString output.
        this.password = DomainContext.getCurrent().masterDecryptDecodeString(encryptedPwd);

        // FCDID
        this.fcdId = isi.get_Id();

        // RetrievalTimeout
        if (fcdProps.isPropertyPresent("RetrievalTimeout")) {
            Integer retrievalTimeout = isi.get_RetrievalTimeout();
            if (retrievalTimeout != null) {
                // RetrievalTimeout overrides the 30000 ms read timeout only when the property is
                // present and non-null; it is checked for negatives in validateConfiguration.
                this.readTimeoutMills = retrievalTimeout.intValue();
            }
        }

        // Cert Validation
        if (fcdProps.isPropertyPresent("HttpsCertValidationEnabled")) {
            Boolean certValidate = isi.get_HttpsCertValidationEnabled();
            if (certValidate != null) {
                this.certValidateEnabled = certValidate;
            }
        }

        // DirectoryStructure
        DirectoryStructure dirSize = DirectoryStructure.DIRECTORY_STRUCTURE_SMALL;
        // dirSize stays SMALL when the property is absent, and that value also decides the
        // pre-creation rule further down. LARGE gives depth 3, so 23^3 = 12167 leaf directories;
        // any other value gives depth 2, so 23^2 = 529.
        if (fcdProps.isPropertyPresent("DirectoryStructure")) {
            dirSize = isi.get_DirectoryStructure();
            this.directoryWidth = 23;
            if (dirSize == DirectoryStructure.DIRECTORY_STRUCTURE_LARGE) {
                this.directoryDepth = 3;
            }
            else {
                this.directoryDepth = 2;
            }
        }

        // Check net configuration properties, if any

        this.sessionInactiveTimeoutSeconds = ConfigValueLookup.getValueAsInt(
                "Content.IsilonSessionInactivityTimeout",
                CONTENT_ISILON_SESSION_INACTIVITY_TIMEOUT_DEFAULT);
        // Larger values are capped, e.g. a configured 1200 becomes 840; negative values pass
        // through here and are rejected by validateConfiguration.
        if (this.sessionInactiveTimeoutSeconds > CONTENT_ISILON_SESSION_INACTIVITY_TIMEOUT_DEFAULT) {
            this.sessionInactiveTimeoutSeconds = CONTENT_ISILON_SESSION_INACTIVITY_TIMEOUT_DEFAULT;
        }

        this.httpConnectionTimeoutMills = ConfigValueLookup.getValueAsInt(
                "Content.IsilonConnectionTimeout",
                CONTENT_ISILON_CONNECTION_TIMEOUT_DEFAULT);

        this.preInitializeTimeoutMills = ConfigValueLookup.getValueAsInt(
                "Content.IsilonPreInitializeTimeout",
                CONTENT_ISILON_PREINITIALIZE_TIMEOUT_DEFAULT);

        // The prefix is put in front of every directory index by computePath, e.g. prefix "d"
        // gives "/d15/d3/...".
        this.directoryPrefix = ConfigValueLookup.getValue(
                "Content.IsilonDirectoryPrefix",
                CONTENT_ISILON_DIRECTORY_PREFIX_DEFAULT);

        this.preCreateDirectories = ConfigValueLookup.getValueAsBoolean(
                "Content.IsilonPreCreateDirectoryStructure",
                CONTENT_ISILON_PRECREATE_DIRECTORY_STRUCTURE_DEFAULT);

        this.forceHTTPConnectionClose = ConfigValueLookup.getValueAsBoolean(
                "Content.IsilonForceHTTPConnectionClose",
                CONTENT_ISILON_FORCE_HTTP_CONNECTION_CLOSE_DEFAULT);

        // Check for FCD specific overrides, if any, in format:
        // Content.IsilonPreInitializeTimeout.fcdId

        String preInitializeTimeoutForFCD = "Content.IsilonPreInitializeTimeout"
                + "." + fcdId.toString();
        // The per-device key is the same one computepreInitializeTimeout writes, so a timeout
        // raised for this device is picked up by the next Configuration built for it. The old
        // value is also passed as the default in case the stored value cannot be read as an int.
        if (ConfigValueLookup.lookupValue(preInitializeTimeoutForFCD) != null) {
            int preInitializeTimeoutMillsOld = this.preInitializeTimeoutMills;
            this.preInitializeTimeoutMills = ConfigValueLookup.getValueAsInt(
                    preInitializeTimeoutForFCD, this.preInitializeTimeoutMills);
            if (traceEnabled) {
                logger.traceDetail(clsnm + "Override preInitializeTimeout"
                        + " for FCD=" + fcdId
                        + ", preInitializeTimeoutMills.original="
                        + preInitializeTimeoutMillsOld
                        + ", preInitializeTimeoutMills.new="
                        + this.preInitializeTimeoutMills);
            }
        }

        // When certificate validation is off on a large layout, pre-creation is switched off
        // unless the general pre-creation key has been set explicitly. This runs after the lookup
        // above, so it overrides the default of true but not an explicit setting.
        if (!this.certValidateEnabled
                && dirSize == DirectoryStructure.DIRECTORY_STRUCTURE_LARGE) {

            // If not cert validation and large, force precreate off unless
            // FileNet.properties value explicitly sets it

            String preCreateDirectoriesForFCD = "Content.IsilonPreCreateDirectoryStructure";
            // Despite the variable name, this checks the general key with no device id; true means
            // the key is not set, so pre-creation is forced off.
            boolean forcePreCreateDir = (ConfigValueLookup.lookupValue(preCreateDirectoriesForFCD) == null);
            if (traceEnabled) {
                logger.traceDetail(clsnm + "Force preCreateDirectories="
                        + String.valueOf(forcePreCreateDir));
            }
            if (forcePreCreateDir) {
                this.preCreateDirectories = false;
            }
        }

        // Records every resolved setting except the password.
        if (traceEnabled) {
            StringBuffer b = new StringBuffer();
            b.append(clsnm + "trace Isilon device priperties");
            b.append(", fcdName=" + fcdName);
            b.append(", fcdId=" + fcdId);
            b.append(", deviceURL=" + this.isiURL);
            b.append(", username=" + this.username);
            b.append(", certficateValaidationEnabled=" + this.certValidateEnabled);
            b.append(", sessionInactiveTimeoutSeconds=" + this.sessionInactiveTimeoutSeconds);
            b.append(", readTimeoutMills=" + this.readTimeoutMills);
            b.append(", httpConnectionTimeoutMills=" + this.httpConnectionTimeoutMills);
            b.append(", preInitializeTimeout=" + this.preInitializeTimeoutMills);
            b.append(", directoryPrefix=" + this.directoryPrefix);
            b.append(", directoryWidth=" + this.directoryWidth);
            b.append(", directoryDepth=" + this.directoryDepth);
            b.append(", preCreateDirectories=" + this.preCreateDirectories);
            b.append(", forceHTTPConnectionClose=" + this.forceHTTPConnectionClose);
            logger.traceDetail(b.toString());
        }
    }

    // Validates configuration parameters for correctness
    public void validateConfiguration() {

        // Checks run in a fixed order and the first failure throws, so only one problem is
        // reported per call. The checks cover the URL, its parts, the credentials and the session,
        // connection and read timeouts.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "validateConfiguration");
        }

        if (this.isiURL == null || this.isiURL.length() == 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,
                    "DeviceConnectionURL",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username,
                            "The url is null or empty." });
        }

        URL url = null;
        try {
            // The URL is parsed again from the normalised string; an isiURL that failed to parse
            // in the constructor never gets this far, because the constructor throws first.
            url = new URL(this.isiURL);
        }
        catch (Exception e) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                    "DeviceConnectionURL",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username,
                            "The url contains less construction elements than expected." });
        }

        String protocol = url.getProtocol();
        // A prefix test, so both "http" and "https" pass, as does any other protocol name that
        // starts with "http".
        if (protocol == null || !protocol.startsWith("http")) {
            StringBuffer sb = new StringBuffer(
                    "The url protocol identifier is not http or https, protocol=");
            if (protocol == null) {
                sb.append("(null)");
            }
            else {
                sb.append("'");
                sb.append(protocol);
                sb.append("'");
            }
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                    "DeviceConnectionURL",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username, sb.toString() });
        }

        String hostname = url.getHost();
        if (hostname == null || hostname.length() == 0) {
            StringBuffer sb = new StringBuffer(
                    "The url host identifier is not valid, host=");
            if (hostname == null) {
                sb.append("(null)");
            }
            else {
                sb.append("'");
                sb.append(hostname);
                sb.append("'");
            }
            throw new EngineRuntimeException(
                    ExceptionCode.E_INVALID_ARGUMENT,
                    "DeviceConnectionURL",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username, sb.toString() });
        }

        int port = url.getPort();
        // A missing port (-1) only logs a warning, which leaves the protocol's default port in
        // force; an explicit port outside 0 to 65535 is rejected.
        if (port == -1) {
            logger.warn("The url port identifier is not set.");
        }
        else {
            if (port < 0 || port > 0xFFFF) {
                StringBuffer sb = new StringBuffer(
                        "The url port identifier is not valid, port=");
                sb.append(String.valueOf(port));
                throw new EngineRuntimeException(
                        ExceptionCode.E_INVALID_ARGUMENT,
                        "DeviceConnectionURL",
                        ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                        new Object[] { fcdName, isiURL, username,
                                sb.toString() });
            }
        }

        String urlPath = url.getFile();
        if (!urlPath.startsWith("/namespace/")) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                    "DeviceConnectionURL",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] {
                            fcdName,
                            isiURL,
                            username,
                            "The url does not address a namespace resource." });
        }

        if (this.username == null || this.username.length() == 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,
                    "Username",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username,
                            "The username is null or empty." });
        }

        if (this.password == null || this.password.length() == 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,
                    "Password",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username,
                            "The password is null or empty." });
        }

        // The session, connection and read timeouts must be zero or more; each error names the
        // setting to correct.
        if (this.sessionInactiveTimeoutSeconds < 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.E_INVALID_ARGUMENT,
                    "FileNet.properties parameter 'Content.IsilonSessionInactivityTimeout'",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username,
                            "The session inactive timeout value is invalid." });
        }

        if (this.httpConnectionTimeoutMills < 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.E_INVALID_ARGUMENT,
                    "FileNet.properties parameter 'Content.IsilonConnectionTimeout'",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username,
                            "The connection timeout value is invalid." });
        }

        if (this.readTimeoutMills < 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.E_INVALID_ARGUMENT,
                    "RetrievalTimeout",
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE,
                    new Object[] { fcdName, isiURL, username,
                            "The read timeout value is invalid." });
        }
    }

    // Verify that the preinitialize timeout value is valid, and if not adjust
    public void computepreInitializeTimeout(long httpConnectionTimeMillis) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "computepreInitializeTimeout" +
                    ", httpConnectionTimeMillis=" + httpConnectionTimeMillis);
        }

        // Estimates how long pre-creating the whole tree could take: the leaf directory count
        // times 1.3, times one connection time. For width 23 and depth 2: 529 × 1.3 = 687.7,
        // truncated to 687, and with 30000 ms that is 20,610,000 ms.
        double multiplier = 1.3;
        // Depth 3 gives 12167 × 1.3 = 15817.1, truncated to 15817; with 30000 ms that is
        // 474,510,000 ms. Casting to long before multiplying keeps large inputs from overflowing
        // int, and the result is capped at Integer.MAX_VALUE.
        Double scaled = Math.pow(directoryWidth, directoryDepth) * multiplier;

        // The product is long arithmetic, capped at the largest int value.
        long computedTimeoutMills = Math.min((long) scaled.intValue()
                * httpConnectionTimeMillis, Integer.MAX_VALUE);
        // The timeout is only ever raised, never lowered. The new value is stored under the
        // per-device key so that later instances built for this device start from it.
        if (this.preInitializeTimeoutMills < computedTimeoutMills) {
            this.preInitializeTimeoutMills = (int) computedTimeoutMills;
            String preInitializeTimeoutForFCD = "Content.IsilonPreInitializeTimeout"
                    + "." + fcdId.toString();
            ConfigValueLookup.setValue(preInitializeTimeoutForFCD,
                    String.valueOf(this.preInitializeTimeoutMills));
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "preInitializeTimeoutMills = " +
                    this.preInitializeTimeoutMills);
        }
        return;
    }

    // Gets the directory location based on the sub path of the document location id
    public int[] computeDirectoryLocation(Id id) {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "computeDirectoryLocation"
                    + ", id=" + id);
        }

        // Combine the id bytes to create depth partitions,
        // e.g. xx/xx/xx for a depth of 3
        int[] counts = new int[this.directoryDepth];
        // The id must be non-null. Each byte is signed (-128 to 127), so the sums can be negative.
        byte[] bytes = id.getBytes();
        int k = 0;
        // Bytes are added round-robin into depth buckets. For example, with depth 2 and bytes [5,
        // -3, 10], counts becomes [15, -3].
        for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
            if (k >= counts.length) {
                k = 0;
            }
            counts[k++] += bytes[byteIndex];
        }

        int[] locations = new int[this.directoryDepth];
        for (int i = 0; i < this.directoryDepth; i++) {
            // The absolute value modulo width keeps each index in 0 to width-1. From [15, -3] with
            // width 23 this gives [15, 3].
            locations[i] = Math.abs(counts[i]) % this.directoryWidth;
        }

        return locations;

    }

    // Generate the full path to a file based on the directory location and root
    // id (ie /x/x/rootName-seqNum)
    public String computePath(int[] location, String sid, int seqNum) {
        // Builds one segment per location entry, then the trimmed sid and the sequence number. For
        // location [15, 3], an empty prefix, sid "aROOTbc" and seqNum 7 the result is
        // "/15/3/ROOT-7". A sid shorter than 3 characters makes substring throw
        // StringIndexOutOfBoundsException, and a 3-character sid gives an empty root name.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "computePath"
                    + ", location=" + Arrays.toString(location)
                    + ", sid=" + sid
                    + ", seqNum=" + seqNum);
        }

        StringBuffer b = new StringBuffer();
        for (int i = 0; i < location.length; i++) {
            b.append("/" + this.directoryPrefix + location[i]);
        }
        b.append("/");

        // Strip off the first character and the last two characters
        String rootName = sid.substring(1, sid.length() - 2);
        b.append(rootName);

        // Append seq number
        b.append("-" + seqNum);

        return b.toString();
    }

    @Override
    public String toString() {
        // Summarises the device settings for logging; like the trace output, it leaves out the
        // password.
        StringBuffer b = new StringBuffer();
        b.append("deviceURL=" + this.isiURL);
        b.append(";dirWidth=" + this.directoryWidth);
        b.append(";dirDepth=" + this.directoryDepth);
        b.append("; username=" + this.username);
        b.append("; fcdName=" + this.fcdName);
        b.append("; certficateValaidationEnabled=" + this.certValidateEnabled);
        return b.toString();
    }

}
