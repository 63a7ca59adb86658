package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.thumbnail.ThumbnailGenerationService;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.File;

/**
 * Helper object to read ContentEngine configuration data
 * 
 */
public class ContentConfigHelper
{
    ////////////////////////////////
    // Private Constants and Data //
    ////////////////////////////////
   private static final String CONTENT_FOLDER_NAME = "content";
   // Logger
   private static Logger logger = Logger.getLogger(ContentConfigHelper.class, SubSystem.ContentStorage);

   // GCD listener
   private static ContentConfigHelperGCDListener gcdlistener = new ContentConfigHelperGCDListener();
   /**
    * Static initializers run in textual order, so the listener is registered before
    * contentConfigGCD and lastGCDEpoch get their initial values.
    */
   static
   {
      logger.traceDetail("Registered ContentConfigHelperGCDListener");
      // Every GCD change reported to the master domain context calls gcdUpdated, which refreshes
      // this helper's cached values.
      GCD.addListener(DomainContext.getMaster(), gcdlistener);
   }

   // GCD object for content configuration
   private static GCDObject contentConfigGCD = getContentConfig();

   // Tag of last change noticed in the GCD
   private static long lastGCDEpoch = GCDHelper.getEpoch();

   // Full name of temp directory for current server instance
   private static String contentTempBaseDir = formBaseDir(GCDAttributeId.CONTENT_TEMP_DIRECTORY_ROOT);

   // Full name of thumbnail temp directory for current server instance
   private static String thumbnailWorkingBaseDir = formBaseDir(GCDAttributeId.THUMBNAIL_GENERATION_TEMP_DIR);

   //////////////////////////
   // public Static Methods //
   //////////////////////////

   /**
    * Retrieve the GCD object for the content configuration, refreshing it first if the GCD has changed.
    * 
    * @return GCDObject instance containing content configuration
    */
   public static GCDObject getContentConfigGCD()
   {
      // Refreshes first so the caller never gets an object older than the current GCD epoch.
      refreshContentConfigGCD();

      return contentConfigGCD;
   }

   /**
    * Call this method to be sure we've got the latest GCD objects.
    */
   public synchronized static void refreshContentConfigGCD()
   {
      // Get the current GCD epoch
      long curGCDEpoch = GCDHelper.getEpoch();

      // Re-init if the epoch has changed
      if (lastGCDEpoch != curGCDEpoch)
      {
         // Update contentConfigGCD object
         logger.traceDetail("ContentConfigHelper: refreshing content configuration");
         // contentConfigGCD must be replaced before the two formBaseDir calls, because formBaseDir
         // reads through getStringValue, which uses contentConfigGCD.
         contentConfigGCD = getContentConfig();
         // A null result means no root is configured, and the temp directory getters then fall
         // back to the default root.
         contentTempBaseDir = formBaseDir(GCDAttributeId.CONTENT_TEMP_DIRECTORY_ROOT);
         thumbnailWorkingBaseDir = formBaseDir(GCDAttributeId.THUMBNAIL_GENERATION_TEMP_DIR);

         // Save this most recent epoch
         lastGCDEpoch = curGCDEpoch;
      }
   }

   /**
    * Builds the per-server directory under a configured root. With root "/tmp/ce" or "/tmp/ce/"
    * and server instance "srv1", both give "/tmp/ce/srv1". Returns null when the attribute is
    * missing or empty.
    */
   private static String formBaseDir(GCDAttributeId attr)
   {
      // getStringValue returns an empty string as is rather than the default, so the empty case is
      // turned into null here.
      String contentRootTempDirStr = getStringValue(attr,null);
      if (contentRootTempDirStr != null && 
            contentRootTempDirStr.length() == 0)
         contentRootTempDirStr = null;
      
      // Append the server instance name so that each server instance gets
      // its own directory below the configured root.
      if (contentRootTempDirStr != null)
      {
         // Adds the separator only when it is absent, so the path never gets a doubled separator.
         if (!contentRootTempDirStr.endsWith(File.separator))
            contentRootTempDirStr = contentRootTempDirStr + File.separator;

         contentRootTempDirStr = contentRootTempDirStr +
            J2EEServerUtil.getInstance().getServerInstanceName();
      }
      
      return contentRootTempDirStr;
   }
   
   /**
    * Reads an int value from the GCD.
    * 
    * @param schemaId is a property representing the GCD attribute to read.
    * @param defaultValue should be returned if appropriately formatted data could not be located in
    *           the GCD.
    * @return assigned int value if located, otherwise returns defaultValue
    */
   public static int getIntValue(GCDAttributeId schemaId, int defaultValue)
   {
      int rc = defaultValue;

      // Uses the cached object without refreshing it. A null config (load failed) yields
      // defaultValue.
      if (null != contentConfigGCD)
         rc = contentConfigGCD.getIntegerValue(schemaId, 0, defaultValue);

      return rc;
   }

   /**
    * Reads a long value from the GCD.
    * 
    * 
    * @param schemaId is a property representing the GCD attribute to read.
    * @param defaultValue should be returned if appropriately formatted data could not be located in
    *           the GCD.
    * @return assigned long value if located, otherwise returns defaultValue
    */
   public static long getLongValue(GCDAttributeId schemaId, long defaultValue)
   {
      long rc = defaultValue;

      // Uses the cached object without refreshing it. A null config (load failed) yields
      // defaultValue.
      if (null != contentConfigGCD)
         rc = contentConfigGCD.getLongValue(schemaId, 0, defaultValue);

      return rc;
   }

   /**
    * Reads an string value from the GCD.
    * 
    * @param schemaId is a property representing the GCD attribute to read.
    * @param defaultValue should be returned if appropriately formatted data could not be located in
    *           the GCD.
    * @return assigned string value if located, otherwise returns defaultValue
    * 
    */
   public static String getStringValue(GCDAttributeId schemaId, String defaultValue)
   {
      String defaultString = defaultValue;

      String value = null;

      // Only value index 0 of the attribute is read.
      if (null != contentConfigGCD)
         value = contentConfigGCD.getStringValue(schemaId, 0);

      // Only a null value falls back to the default; an empty string is returned unchanged.
      if (null != value)
      {
         defaultString = value;
      }

      return (defaultString);
   }

   
   /**
    * Create full name of the temp directory in which this server will put temporary files
    * for content of the specified object.
    * @param oid object ID
    * @return full name of directory.  This may or may not exist.
    */
   public static String getContentTempDir(Id oid)
   {
      // oid must not be null. Each object gets its own directory, named by its id, under the base.
      if (contentTempBaseDir != null)
         return DomainContext.getCurrent().getTemporaryFilesDirectory(
               contentTempBaseDir,oid.toString());
      else
      {
         // GCD does not specify tempdir; use the default root with a content subfolder.
         return DomainContext.getCurrent().getTemporaryFilesDirectory(
               null,CONTENT_FOLDER_NAME + File.separator + oid.toString());
      }      
   }

   /**
    * Return the directory designated as a thumbnail working directory.
    */
   public static String getThumbnailWorkingDirectory()
   {
      // Same layout as the content temp directory, with the thumbnail folder id in place of an
      // object id.
      if (thumbnailWorkingBaseDir != null)
         return DomainContext.getCurrent().getTemporaryFilesDirectory(
               thumbnailWorkingBaseDir,
               ThumbnailGenerationService.THUMBNAIL_FOLDER_ID.toString());
      else
      {
         // GCD does not specify tempdir; use the default root with a content subfolder.
         return DomainContext.getCurrent().getTemporaryFilesDirectory(
               null, CONTENT_FOLDER_NAME +
               File.separator + ThumbnailGenerationService.THUMBNAIL_FOLDER_ID.toString());
      }
   }

   ///////////////////////////////
   // Private Static Methods //
   ///////////////////////////////

   /**
    * Gets the ContentConfiguration GCDObject from the server configuration.
    * 
    * @return GCDObject instance containing content configuration, or null on failure
    * 
    */
   private static GCDObject getContentConfig()
   {
      GCDObject gcdConfiguration = null;

      // Failures are logged and reported as null instead of thrown, so class initialization and
      // refresh still complete. The getters then return their defaults.
      try
      {
         gcdConfiguration = ServerConfigHelper.getConfigObject(GCDObjectType.CONTENT_CONFIGURATION);
      }
      catch (Exception e)
      {
         EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, 
               null,
               ExceptionContext.CONTENT_LOAD_CONTENT_CONFIG_FAILED, null);
         logger.logError(ex);
         gcdConfiguration = null;
      }

      return gcdConfiguration;
   }

   /**
    * Handle any changes made to the GCD.
    */
   private static synchronized void handleGCDChanges()
   {
      // Locks the same class monitor as refreshContentConfigGCD. The lock is reentrant, so the
      // nested call does not block.
      ContentConfigHelper.refreshContentConfigGCD();
   }

   /**
    * Stateless: it only forwards GCD notifications to the helper.
    */
   private static class ContentConfigHelperGCDListener implements GCDListener
   {
      /**
       * Handle any changes made to the GCD.
       */
      public void gcdUpdated()
      {
         ContentConfigHelper.handleGCDChanges();
      }
   }
}
