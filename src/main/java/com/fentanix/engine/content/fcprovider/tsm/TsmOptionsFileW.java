package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Object that is used to update a WINDOWS TSM options configuration file for a
 * TSM fixed-content device in a storage area on a fc adapter.
 * <p>
 * 
 */
public class TsmOptionsFileW extends TsmOptionsFile
{
   /** class trace logger */
   private static final Logger logger =
      Logger.getLogger(TsmOptionsFileW.class,SubSystem.FixedContentProvider);

   // constants

   /** name of the dsmi config file */
   private static final String FILENET_DSMI_CONFIG_FILENAME =
      "IBMFileNetP8.opt";

   // variables

   /** parameter object */
   private TsmParams params = null;

   /** backup file extension */
   private String bkupFileExtension = null;

   /** backup source filename */
   private String bkupSourceFilename = null;

   /** backup destination filename */
   private String bkupDestFilename = null;

   /** removal filename if one created */
   private String removeFilename = null;

   /**
    * Constructor for the TsmOptionsFileW object.
    * <p>
    * 
    * @param params
    *           the TsmParams instance that contains tsm device parameters
    */
   protected TsmOptionsFileW(TsmParams params)
   {
      this.params = params;
   }

   // Overridden TSM method definitions

   /**
    * Method that gets dsmi directory.
    * <p>
    */
   protected String get_dsmiDir()
   {
      // null on Windows

      return null;
   }

   /**
    * Method that gets dsmi config-file (if any)
    * <p>
    */
   protected String get_dsmiConfig()
   {
      // On Windows one dsmi config file serves all devices, while each device has its own .opt
      // file from get_configfile.
      String filename = params.get_configFilesShare() + File.separator +
                         FILENET_DSMI_CONFIG_FILENAME;

      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("get_dsmiConfig: " + filename);
      }

      return filename;
   }

   /**
    * Method that gets configfile
    * <p>
    */
   protected String get_configfile()
   {
      String fcdIds = makeDeviceName(params.get_fcdId());
      String filename = params.get_configFilesShare() + File.separator + fcdIds + ".opt";

      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("get_configfile: " + filename);
      }

      return filename;
   }

   /**
    * if backed up version of file exists, restore it
    * <p>
    */
   protected void rollback()
   {
      // First deletes a device file created in this run, ignoring any error, so that a failing
      // restore below cannot leave the file behind. Then it restores the backup over the original,
      // but only if updateFxDevice took one.
      logger.traceDetail("rollback");

      // delete the options file if we created it. Do this first so that if
      // anything
      // fails below, at least we removed this.

      if (removeFilename != null) {
         logger.traceDetail("delete newly create file: " + removeFilename);

         File f = new File(removeFilename);

         try {
            // File.delete returns false rather than throwing when the file cannot be removed; the
            // result is only traced.
            boolean st = f.delete();

            logger.traceDetail("delete return status: " + st);
         } catch (Throwable t) {
            logger.traceDetail("delete threw an exception, ignored" +
                                t.getLocalizedMessage());
         }
      }

      // restore options file if backed-up

      if (bkupSourceFilename == null) {
         logger.traceDetail("the file was not backed up, rollback ignored");
         return;
      }

      logger.traceDetail("restore options file from: " + bkupSourceFilename);

      // Backup to original: the reverse of the copy in updateFxDevice.
      super.copyFile(bkupDestFilename, bkupSourceFilename);
   }

   /**
    * Method that create savepoint (backup) options file.
    * <p>
    */
   protected void createSavePoint(boolean deviceCreation)
   {
      // Clears removeFilename so that this rollback never deletes a file recorded by an earlier
      // run. On device creation this call sets no extension, so rollback can at most delete the
      // file that was created.
      logger.traceDetail("createSavePoint");

      // if creating a new TSM fc device, no need to backup the device
      // specific options file since it doesn't exist.

      removeFilename = null;
      bkupFileExtension = null;
      bkupSourceFilename = null;
      bkupDestFilename = null;

      if (deviceCreation) {
         logger.traceDetail("TSM fixed device is being created, no file to backup");
         return;
      }

      // create backup (savepoint) file extension

      bkupFileExtension = "." + Long.toHexString(System.currentTimeMillis());
      logger.traceDetail("created backup TSM option file extension: " +
                          bkupFileExtension);
   }

   /**
    * create fixed-content device and write the dsmi config file, creating
    * the file if it does not exist.
    * <p>
    */
   protected void createFxDevice()
   {
      // The forced update writes the device .opt file even if its USN already matches. Only then
      // is the shared dsmi config created and given its single header line.
      logger.traceDetail("createFxDevice");

      // update the fixed-content device first. If the options file does
      // not exist, updateFxDevice will create it.

      updateFxDevice(true);

      // now create the dsmiConfig file (if it doesn't exist)

      String dsmiFilename = get_dsmiConfig();
      File dsmiFi = new File(dsmiFilename);

      // create dsmi config only if one does not already exist
      if (!dsmiFi.exists()) {
         try {
            // createNewFile returns false if the file appeared after the exists check; that case
            // is treated as a failure.
            if (!dsmiFi.createNewFile()) {
               logger.error("Failed to create TSM dsmiConfig file: " +
                             dsmiFilename);
               throw new EngineRuntimeException(
                                                ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                                new Object[] { dsmiFilename });
            }

            logger.traceDetail("created TSM dsmiConfig file: " + dsmiFilename);
         } catch (IOException e) {
            logger.error("Failed to create TSM dsmiConfig file: " +
                          dsmiFilename, e);
            throw new EngineRuntimeException(e,
                                             ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                             new Object[] { dsmiFilename });
         }
      }

      // write basic entry to dsmiConfig

      LinkedList dsmiLines = new LinkedList();
      dsmiLines.add("* IBM FileNet P8 DSMI CONFIG File");
      writeFile(dsmiLines, dsmiFi);
   }

   /**
    * ensure fixed-content device in dsmi config file is up-to-date.
    * <p>
    */
   protected void updateFxDevice(boolean forceUpdate)
   {
      // Unlike the UNIX variant, the BEGIN and END tags carry no FILEID and the device block has
      // no SErvername line.
      logger.traceDetail("updateFxDevice");

      String filename = get_configfile();
      LinkedList lines = null; // file content
      File fi = new File(filename);

      // create an empty options file

      if (!fi.exists()) {
         try {
            if (!fi.createNewFile()) {
               logger.error("Failed to create TSM options file: " + filename);

               throw new EngineRuntimeException(
                                                ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                                new Object[] { filename });
            }

            logger.traceDetail("created TSM options file: " + filename);

            // empty list
            lines = new LinkedList();
            // Recorded only when this call created the file, so rollback deletes it instead of
            // restoring it.
            removeFilename = filename;
         } catch (IOException e) {
            logger.error("Failed to create TSM options file: " + filename, e);

            throw new EngineRuntimeException(e,
                                             ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                             new Object[] { filename });
         }
      }

      // load the options file based on current USN.

      if (lines == null) {
         lines = loadFile(fi);

         // get device USN

         Integer fileUSN = getFcdUSN(lines, params.get_fcdId());

         // With forceUpdate the USN check is skipped and the block is always rewritten.
         if (!forceUpdate) {
            // return if the device usn matches
            if (fileUSN.compareTo(params.get_USN()) == 0) {
               logger.traceDetail("the options file is current, no " +
                                   "update is needed: " + fileUSN);
               return;
            }
         }
      }

      // backup the options file

      if (bkupFileExtension != null) {
         // The backup sits beside the device file, e.g. <share>/<device>.opt.18bcfe56800. It is
         // taken after the USN check, so a file found current is never copied.
         bkupSourceFilename = get_configfile();
         bkupDestFilename = get_configfile() + bkupFileExtension;

         // copy file to backup
         super.copyFile(bkupSourceFilename, bkupDestFilename);
      }

      // update the options file - add begin/end tags if they dont exist

      if (findTag(lines, "* IBM FileNet P8 BEGIN OPTIONS") == -1) {
         logger.traceDetail("adding BEGIN/END tags to file");
         lines.add("* IBM FileNet P8 BEGIN OPTIONS");
         lines.add(getTimeStamp());

         lines.add("* IBM FileNet P8 END OPTIONS");
      }

      // toss all data associated with the tsm fixed-content device from
      // the file and get return an insert position where new data can
      // be inserted. Write the updates to the options file.

      int insertPos = pruneDevice(lines, params.get_fcdId());

      // insertPos is incremented on every add, so the nine device lines keep this order at the
      // spot the pruned block left.
      lines.add(insertPos++, makeBeginDevice(params.get_fcdId()));
      lines.add(insertPos++, makeDeviceUSN(params.get_fcdId(), params.get_USN()));
      lines.add(insertPos++, getTimeStamp());
      lines.add(insertPos++, "commmethod tcpip");
      lines.add(insertPos++, "TCPSERVERADDRESS " +
                              params.get_serverAddress());
      lines.add(insertPos++, "tcpport " + params.get_serverPort());
      lines.add(insertPos++, "ENABLEARCHIVERETENTIONPROTECTION " +
                              params.get_enableProtection());
      lines.add(insertPos++, "COMPression " + params.get_compression());
      lines.add(insertPos++, makeEndDevice(params.get_fcdId()));

      // rewrite the options file

      writeFile(lines, fi);
   }
}
