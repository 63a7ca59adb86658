/*
 * Gathers the settings for one Hitachi content device connection. It takes the device's identity
 * and required values from the device object, decrypts the stored password, and gives the
 * namespace URL and root directory path a uniform slash form. It then lets run-time configuration
 * keys override the field defaults and picks up two special marker properties. Fields keep their
 * declared defaults until load runs, so callers must call load before using the package-private
 * getters. toString builds a one-line trace summary that leaves out the password.
 */
package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.admin.CmHitachiFixedContentDevice;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmHitachiFixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

/**
 * The HcpParams class contains parameters used to configure HCP device access.
 */
public class HcpParams
{
   private static final Logger logger = Logger.getLogger(HcpParams.class, SubSystem.FixedContentProvider);
   private static final String NL = System.getProperty("line.separator");

   // FCD object parameters
   private Id fcdId = null;
   /**
    * Stays -1 until load copies the device's update sequence number; getFcdUSN returns it boxed.
    */
   private Integer fcdUSN = -1;
   private String hcpNamespaceUrl = null;
   private String hcpRootDirectoryPath = null;
   /**
    * Only a starting value: load always replaces it with the device's required DirectoryStructure
    * property before returning normally.
    */
   private DirectoryStructure hcpDirectoryStructure = DirectoryStructure.DIRECTORY_STRUCTURE_LARGE;
   private String hcpUser = null;
   private String hcpPassword = null;
   /**
    * Default of 200 is replaced by load from the required HcpMaxConnections device property.
    */
   private int hcpMaxConnections = 200;
   private boolean createDevice = false;
   /**
    * Marker property name: when the device properties carry a non-null string under it, load sets
    * createDevice to true and removes the marker from the property cache.
    */
   private final String createDeviceName = "@CREATE-DEVICE";
   private boolean testConnectionOnly = false;
   /**
    * Marker property name handled like createDeviceName; its flag is reported through
    * isTestConnectionOnly.
    */
   private final String testConnectionOnlyName = "@TEST-CONNECTION-ONLY";

   // Pooled connection handler
   private String pchGroupName = null;
   /**
    * Overridden in load by the boolean configuration key Content.HcpDisablePCH; pchGroupName
    * beside it comes from the device display name.
    */
   private boolean pchDisabled = false;
   private boolean pchTrackThreads = true;

   // Miscellaneous
   private boolean disableTestFileCreationDeletion = false;
   private boolean enableContentLengthHeader = false;
   /**
    * 64 * 1024 = 65536 bytes unless Content.HcpOutputStreamChunkSize supplies another value.
    */
   private int outputStreamChunkSize = 64 * 1024;
   private int connectionTimeoutMilliseconds = 30000;
   private int readTimeoutMilliseconds = 30000;
   /**
    * Held in milliseconds, and toString labels both bump values in ms;
    * Content.HcpConnectionTimeoutBumpPerMb and Content.HcpReadTimeoutBumpPerMb override the two
    * defaults.
    */
   private int connectionTimeoutBumpPerMb = 1000; // add 1 second to conn timeout
   private int readTimeoutBumpPerMb = 1000; // add 1 second to read timeout
   /**
    * While true, getEnableContentLengthHeader reports true whatever enableContentLengthHeader
    * holds.
    */
   private boolean fixedLengthStreaming = true;
   private boolean disable2GbSizeLimit = false;
   private int maxZeroLengthStreamReads = 1;
   private boolean allowAuthorizationCookieTracing = false;
   private boolean disableRedirects = true;
   private boolean validateHcpHeadersOnHTTP_OK = false;
   private boolean connectionCloseGET = false;
   private boolean connectionCloseHEAD = false;
   private boolean connectionClosePUT = false;
   private boolean connectionCloseDELETE = false;
   /**
    * The three status literals are plain strings. load replaces each with the value of its
    * Content.Hcp...Literal key through ConfigValueLookup.getValue.
    */
   private String deletionAllowedLiteral = "Deletion Allowed";
   private String deletionProhibitedLiteral = "Deletion Prohibited";
   private String initialUnspecifiedLiteral = "Initial Unspecified";
   /**
    * Defaults to true, can be overridden by Content.HcpPreventDeviceIndexing, and is the one
    * tuning flag toString does not print.
    */
   private boolean preventHcpIndexing = true;
   
   /**
    * Loads the parameters from the fixed content device and the run-time configuration.
    */
   protected void load(FixedContentDevice fcd,
                       Id siteId)
   {
      logger.traceDetail("load Hitachi FCP run-time parameters");
      // These three fields are copied before the type check. They are therefore already set when
      // load throws for a device of another class.
      this.fcdId = fcd.get_Id();
      this.pchGroupName = fcd.get_DisplayName();
      this.fcdUSN = fcd.getUpdateSequenceNumber();

      // Only the Hitachi device interface is accepted. Any other class takes the else branch,
      // which logs the class names and throws E_UNEXPECTED.
      if (fcd instanceof CmHitachiFixedContentDevice) {
         CmHitachiFixedContentDevice hcpFcd = (CmHitachiFixedContentDevice)fcd;
         Properties fcdProps = hcpFcd.getProperties();

         // All six required device properties go through FCPUtil.checkRequiredProperty before any
         // of them is copied into a field.
         FCPUtil.checkRequiredProperty(fcdProps, "HcpNamespaceUrl");
         FCPUtil.checkRequiredProperty(fcdProps, "DirectoryStructure");
         FCPUtil.checkRequiredProperty(fcdProps, "HcpDirectoryPath");
         FCPUtil.checkRequiredProperty(fcdProps, "HcpUser");
         FCPUtil.checkRequiredProperty(fcdProps, "HcpPassword");
         FCPUtil.checkRequiredProperty(fcdProps, "HcpMaxConnections");

         this.hcpNamespaceUrl = hcpFcd.get_HcpNamespaceUrl();
         this.hcpDirectoryStructure = hcpFcd.get_DirectoryStructure();
         this.hcpRootDirectoryPath = hcpFcd.get_HcpDirectoryPath();
         this.hcpUser = hcpFcd.get_HcpUser();
         this.hcpMaxConnections = hcpFcd.get_HcpMaxConnections();

         // The cast assumes the device object is this implementation class, because the password
         // accessors below exist only there. Any other implementation raises ClassCastException
         // here.
         CmHitachiFixedContentDeviceImpl hcpFcdImpl = (CmHitachiFixedContentDeviceImpl)hcpFcd;
         byte [] encryptedPwd = null;
         
         // use the password bytes set on the object if the property is dirty;
         // otherwise read them through the implementation object
         if (null != hcpFcdImpl.getDirtyProperty("HcpPassword")) {
            encryptedPwd = hcpFcdImpl.get_HcpPassword();
         }
         else {
            encryptedPwd = hcpFcdImpl.getInternalHCPPassword();
         }
         // Both branches give encrypted bytes. The current DomainContext decrypts and decodes
         // them, and the null result checked next means no password could be obtained.
         this.hcpPassword = DomainContext.getCurrent().masterDecryptDecodeString(encryptedPwd);
         // the FCD does not have a password set
         if (hcpPassword==null) {
            // The property name goes in the message arguments so the error identifies HcpPassword
            // as the absent value.
            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, 
                                             null,
                                             ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, 
                                             new Object [] { "HcpPassword" });  
         }

         // ensure namespace URL ends with "/"
         if (!this.hcpNamespaceUrl.endsWith("/")) {
            // Relies on the namespace URL being non-null at this point. A URL ending in "rest"
            // becomes one ending in "rest/", and one already ending in "/" is left unchanged.
            this.hcpNamespaceUrl = this.hcpNamespaceUrl+"/";
         }

         // ensure root directory path starts and ends with "/"
         if (!this.hcpRootDirectoryPath.startsWith("/")) {
            // Examples: "docs" becomes "/docs" and then "/docs/"; "/" is left as "/"; an empty
            // path becomes "/" and then passes the trailing check unchanged.
            this.hcpRootDirectoryPath = "/"+this.hcpRootDirectoryPath;
         }
         if (!this.hcpRootDirectoryPath.endsWith("/")) {
            this.hcpRootDirectoryPath = this.hcpRootDirectoryPath+"/";
         }

         // replace any backslash characters with forward slashes
         StringBuffer newPath = new StringBuffer(this.hcpRootDirectoryPath.length());
         for (int i=0; i<this.hcpRootDirectoryPath.length(); i++) {
            if (this.hcpRootDirectoryPath.charAt(i)=='\\')
               newPath.append('/');
            else
               newPath.append(this.hcpRootDirectoryPath.charAt(i));
         }
         // The before-and-after trace is written only when detail tracing is on and the
         // replacement actually changed the path.
         if (logger.isDetailTraceEnabled() && newPath.toString().compareTo(this.hcpRootDirectoryPath)!=0) {
            logger.traceDetail("replaced backslash characters with forward slashes: "+this.hcpRootDirectoryPath+" = "+newPath.toString());
         }
         this.hcpRootDirectoryPath = newPath.toString();

         // run-time configurable parameters
         this.pchTrackThreads = ConfigValueLookup.getValueAsBoolean("Content.HcpPCHTrackThreads", this.pchTrackThreads);
         this.pchDisabled = ConfigValueLookup.getValueAsBoolean("Content.HcpDisablePCH", this.pchDisabled);
         this.enableContentLengthHeader = ConfigValueLookup.getValueAsBoolean("Content.HcpEnableContentLengthHeader", this.enableContentLengthHeader);
         this.outputStreamChunkSize = ConfigValueLookup.getValueAsInt("Content.HcpOutputStreamChunkSize", this.outputStreamChunkSize);
         this.connectionTimeoutMilliseconds = ConfigValueLookup.getValueAsInt("Content.HcpConnectionTimeout", this.connectionTimeoutMilliseconds);
         this.readTimeoutMilliseconds = ConfigValueLookup.getValueAsInt("Content.HcpReadTimeout", this.readTimeoutMilliseconds);
         this.readTimeoutBumpPerMb = ConfigValueLookup.getValueAsInt("Content.HcpReadTimeoutBumpPerMb", this.readTimeoutBumpPerMb);
         this.connectionTimeoutBumpPerMb = ConfigValueLookup.getValueAsInt("Content.HcpConnectionTimeoutBumpPerMb", this.connectionTimeoutBumpPerMb);
         this.fixedLengthStreaming = ConfigValueLookup.getValueAsBoolean("Content.HcpFixedLengthStreaming", this.fixedLengthStreaming);
         this.disableTestFileCreationDeletion = ConfigValueLookup.getValueAsBoolean("Content.HcpDisableConnectionTestFile", this.disableTestFileCreationDeletion);
         this.allowAuthorizationCookieTracing = ConfigValueLookup.getValueAsBoolean("Content.HcpAllowAuthorizationCookieTracing", this.allowAuthorizationCookieTracing);
         this.disableRedirects = ConfigValueLookup.getValueAsBoolean("Content.HcpDisableRedirects", this.disableRedirects);
         this.validateHcpHeadersOnHTTP_OK = ConfigValueLookup.getValueAsBoolean("Content.HcpValidateHcpHeadersOnOK", this.validateHcpHeadersOnHTTP_OK);
         this.maxZeroLengthStreamReads = ConfigValueLookup.getValueAsInt("Content.HcpMaxZeroLengthStreamReads", this.maxZeroLengthStreamReads);
         this.connectionCloseGET = ConfigValueLookup.getValueAsBoolean("Content.HcpConnectionCloseGET", this.connectionCloseGET);
         this.connectionCloseHEAD = ConfigValueLookup.getValueAsBoolean("Content.HcpConnectionCloseHEAD", this.connectionCloseHEAD);
         this.connectionClosePUT = ConfigValueLookup.getValueAsBoolean("Content.HcpConnectionClosePUT", this.connectionClosePUT);
         this.connectionCloseDELETE = ConfigValueLookup.getValueAsBoolean("Content.HcpConnectionCloseDELETE", this.connectionCloseDELETE);
         this.disable2GbSizeLimit = ConfigValueLookup.getValueAsBoolean("Content.HcpDisable2GbSizeLimit", this.disable2GbSizeLimit);
         this.deletionAllowedLiteral = ConfigValueLookup.getValue("Content.HcpDeletionAllowedLiteral", this.deletionAllowedLiteral);
         this.deletionProhibitedLiteral = ConfigValueLookup.getValue("Content.HcpDeletionProhibitedLiteral", this.deletionProhibitedLiteral);
         this.initialUnspecifiedLiteral = ConfigValueLookup.getValue("Content.HcpInitialUnspecifiedLiteral", this.initialUnspecifiedLiteral);
         this.preventHcpIndexing = ConfigValueLookup.getValueAsBoolean("Content.HcpPreventDeviceIndexing", this.preventHcpIndexing);

         // set or re-set special configuration properties
         Properties fcdprops = fcd.getProperties();
         if (fcdprops != null) {
            if (fcdprops.isPropertyPresent(createDeviceName)) {
               try {
                  String val = fcdprops.getStringValue(createDeviceName);
                  if (val!=null) {
                     this.createDevice = true;
                     fcdprops.removeFromCache(createDeviceName);
                     logger.traceDetail(createDeviceName+" Hitachi FCD property is set ("+val+")");
                  }
               }
               catch (Throwable t) {
                  logger.traceDetail("Hitachi FCD special property "+createDeviceName+" not in GCD object");
               }
            }
            if (fcdprops.isPropertyPresent(testConnectionOnlyName)) {
               try {
                  String val = fcdprops.getStringValue(testConnectionOnlyName);
                  if (val!=null) {
                     this.testConnectionOnly = true;
                     fcdprops.removeFromCache(testConnectionOnlyName);
                     logger.traceDetail(testConnectionOnlyName+" Hitachi FCD property is set ("+val+")");
                  }
               }
               catch (Throwable t) {
                  // As with the create marker, a failure only traces and leaves testConnectionOnly
                  // unchanged.
                  logger.traceDetail("Hitachi FCD special property "+testConnectionOnlyName+" not in GCD object");
               }
            }
         }
      }
      else {
         // The message names both the Java class and the implementation class the device reports,
         // and the wrapped exception carries the same text.
         String msg = "HcpParams: Expected CmHitachiFixedContentDevice." +
               " Instead fcd is of class: "+fcd.getClass().getName() +
               " with implementation class: "+fcd.get_ImplementationClass();
         logger.error(msg);
         throw new EngineRuntimeException(new Exception(msg), ExceptionCode.E_UNEXPECTED, null);
      }

      // The full parameter summary is traced only at detail level. The string leaves out the
      // password but does include the user name.
      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("HcpParams: "+this.toString());
      }
   }

   @Override
   public String toString()
   {
      // Values are read through the getters, so the Enable Content Length Header entry shows the
      // effective value: it is true whenever fixed-length streaming is on.
      StringBuffer buf = new StringBuffer();
      buf.append("FCD Id[" + this.getFcdId() + "]");
      buf.append("; FCD USN["+this.getFcdUSN()+"]");
      buf.append("; Namespace URL["+this.getHcpNamespaceUrl()+"]"); 
      buf.append("; Root Directory Path["+this.getHcpRootDirectoryPath()+"]"); 
      buf.append("; Directory Structure["+this.getHcpDirectoryStructure()+"]");       
      buf.append("; HCP User["+this.getHcpUser()+"]");
      buf.append("; Max Connections["+this.getHcpMaxConnections()+"]");
      buf.append("; Output Stream Chunk Size["+this.getOutputStreamChunkSize()+"]");
      buf.append("; Connection Timeout["+this.getConnectionTimeoutMilliseconds()+" ms]");
      buf.append("; Read Timeout["+this.getReadTimeoutMilliseconds()+" ms]");
      buf.append("; Connection Timeout Bump per MB["+this.getConnectionTimeoutBumpPerMb()+" ms]");
      buf.append("; Read Timeout Bump per MB["+this.getReadTimeoutBumpPerMb()+" ms]");
      buf.append("; Fixed Length Streaming["+this.getFixedLengthStreaming()+"]");
      buf.append("; Enable Content Length Header["+this.getEnableContentLengthHeader()+"]");
      buf.append("; Disable Redirects["+this.getDisableRedirects()+"]");
      buf.append("; Validate HCP Headers on HTTP_OK["+this.getValidateHcpHeadersOnHTTP_OK()+"]");
      buf.append("; Connection Test File Disabled["+this.isTestFileCreationDisabled()+"]");
      buf.append("; Max Zero Length Stream Reads["+this.getMaxZeroLengthStreamReads()+"]");
      buf.append("; Connection Close GET["+this.getConnectionCloseGET()+"]");
      buf.append("; Connection Close HEAD["+this.getConnectionCloseHEAD()+"]");
      buf.append("; Connection Close PUT["+this.getConnectionClosePUT()+"]");
      buf.append("; Connection Close DELETE["+this.getConnectionCloseDELETE()+"]");
      buf.append("; Disable 2GB Size Limit["+this.getDisable2GbSizeLimit()+"]");
      buf.append("; Deletion Allowed Literal["+this.getDeletionAllowedLiteral()+"]");
      buf.append("; Deletion Prohibited Literal["+this.getDeletionProhibitedLiteral()+"]");
      buf.append("; Initial Unspecified Literal["+this.getInitialUnspecifiedLiteral()+"]");
      return buf.toString();
   }

   // getters for properties
   Id getFcdId() { return this.fcdId; }
   /**
    * Returns -1 until load has run.
    */
   Integer getFcdUSN() { return this.fcdUSN; }
   String getHcpNamespaceUrl() { return this.hcpNamespaceUrl; }
   String getHcpRootDirectoryPath() { return this.hcpRootDirectoryPath; }
   DirectoryStructure getHcpDirectoryStructure() { return this.hcpDirectoryStructure; }
   String getHcpUser() { return this.hcpUser; }
   /**
    * Returns the decrypted password string that load stored.
    */
   String getHcpPassword() { return this.hcpPassword; }
   int getHcpMaxConnections() { return this.hcpMaxConnections; }
   boolean isTestConnectionOnly() { return this.testConnectionOnly; }
   // getters for configuration parameters
   String getPchGroupName() { return this.pchGroupName; }
   boolean isPchDisabled() { return this.pchDisabled; }
   boolean isPchTrackThreads() { return this.pchTrackThreads; }
   boolean isTestFileCreationDisabled() { return this.disableTestFileCreationDeletion; }
   int getOutputStreamChunkSize() { return this.outputStreamChunkSize; }
   int getConnectionTimeoutMilliseconds() { return this.connectionTimeoutMilliseconds; }
   int getReadTimeoutMilliseconds() { return this.readTimeoutMilliseconds; }
   int getConnectionTimeoutBumpPerMb() { return this.connectionTimeoutBumpPerMb; }
   int getReadTimeoutBumpPerMb() { return this.readTimeoutBumpPerMb; }
   /**
    * Example: with fixedLengthStreaming true and enableContentLengthHeader false, this returns
    * true. It returns false only when both fields are false.
    */
   boolean getEnableContentLengthHeader() { return (this.fixedLengthStreaming) ? true : this.enableContentLengthHeader; }
   boolean getFixedLengthStreaming() { return this.fixedLengthStreaming; }
   boolean getAllowAuthorizationCookieTracing() { return this.allowAuthorizationCookieTracing; }
   boolean getDisableRedirects() { return this.disableRedirects; }
   boolean getValidateHcpHeadersOnHTTP_OK() { return this.validateHcpHeadersOnHTTP_OK; }
   int getMaxZeroLengthStreamReads() { return this.maxZeroLengthStreamReads; }
   boolean getConnectionCloseGET() { return this.connectionCloseGET; }
   boolean getConnectionCloseHEAD() { return this.connectionCloseHEAD; }
   boolean getConnectionClosePUT() { return this.connectionClosePUT; }
   boolean getConnectionCloseDELETE() { return this.connectionCloseDELETE; }
   boolean getDisable2GbSizeLimit() { return this.disable2GbSizeLimit; }
   String getDeletionAllowedLiteral() { return this.deletionAllowedLiteral; }
   String getDeletionProhibitedLiteral() { return this.deletionProhibitedLiteral; }
   String getInitialUnspecifiedLiteral() { return this.initialUnspecifiedLiteral; }
   /**
    * Read by callers but absent from the toString summary; the default is true.
    */
   boolean getPreventHcpIndexing() { return this.preventHcpIndexing; }
}
