package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;

/**
 * Object that is used to update a UNIX TSM options configuration file for a
 * TSM fixed-content device in a storage area on a fc adapter.
 * <p>
 * 
 */
public class TsmOptionsFileU extends TsmOptionsFile
{
   /** class trace logger */
   private static final Logger logger =
      Logger.getLogger(TsmOptionsFileU.class,SubSystem.FixedContentProvider);

   // constants

   /** the servername tag */
   private static final String TSM_SERVERNAME_PREFIX = "SErvername ";

   /** name of the local dsm.sys file */
   private static final String FILENET_LOCAL_DSMSYS_FILENAME =
      "dsm.sys";

   /** name of the shared dsm.sys file */
   private static final String FILENET_SHARED_DSMSYS_FILENAME =
      "IBMFileNetP8.dsm.sys";

   // variables

   /** parameter object */
   private TsmParams params = null;

   /** backup file extension */
   private String bkupFileExtension = null;

   /** backup (shared) source filename */
   private String bkupSharedSourceFilename = null;

   /** backup (shared) destination filename */
   private String bkupSharedDestFilename = null;

   /** backup (local) source filename */
   private String bkupLocalSourceFilename = null;

   /** backup (local) destination filename */
   private String bkupLocalDestFilename = null;

   /**
    * Constructor for the TsmOptionsFileU object.
    * <p>
    * 
    * @param params
    *           the TsmParams instance that contains tsm device parameters
    */
   public TsmOptionsFileU(TsmParams params)
   {
      this.params = params;
   }

   // Overridden TsmOptionsFile methods

   /**
    * Method that gets dsmi directory.
    * <p>
    */
   protected String get_dsmiDir()
   {
      String dir = params.get_dsmiDir();

      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("get_dsmiDir: " + dir);
      }

      return dir;
   }

   /**
    * Method that gets dsmi config-file (if any).
    * <p>
    */
   protected String get_dsmiConfig()
   {
      String fcdIds = makeDeviceName(params.get_fcdId());
      // On UNIX the dsmi config and the config file are the same per-device file in the config
      // share: <share>/<device name>.opt, with the name from makeDeviceName.
      String filename = params.get_configFilesShare() + File.separator + fcdIds + ".opt";

      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("get_dsmiConfig: " + filename);
      }

      return filename;
   }

   /**
    * Method that gets configfile.
    * <p>
    */
   protected String get_configfile()
   {
      // Same path as get_dsmiConfig, so createFxDevice writes the file that get_dsmiConfig names.
      String filename = get_dsmiConfig();

      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("get_configfile: " + filename);
      }

      return filename;
   }

   /**
    * Method that rollback the options file if backed up.
    * <p>
    */
   protected void rollback()
   {
      // Copies each backup back over its original, local first, then shared. A file is restored
      // only if its source name was recorded. That happens only when createSavePoint set an
      // extension and that file was then about to be rewritten. Files found to be current are left
      // alone.
      logger.traceDetail("rollback");

      // restore the local dsm.sys

      if (bkupLocalSourceFilename != null) {
         // backup file -> filename
         logger.traceDetail("restore local dsm.sys file from: " +
                             bkupLocalDestFilename);
         // Backup to original: the reverse of the copy made when the backup was taken.
         super.copyFile(bkupLocalDestFilename, bkupLocalSourceFilename);
      } else {
         logger.traceDetail("the local dsm.sys file was not backed up, " +
                             "rollback ignored");
      }

      // restore the shared dsm.sys

      if (bkupSharedSourceFilename != null) {
         // backup file -> filename
         logger.traceDetail("restore shared dsm.sys file from: " +
                             bkupSharedDestFilename);
         super.copyFile(bkupSharedDestFilename, bkupSharedSourceFilename);
      } else {
         logger.traceDetail("the shared dsm.sys file was not backed up, " +
                             "rollback ignored");
      }
   }

   /**
    * Method that create savepoint (backup) options file.
    * <p>
    */
   protected void createSavePoint(boolean deviceCreation)
   {
      // On device creation both dsm.sys files are created empty if missing, so the later load and
      // merge have files to read. The extension is "." plus the current time in hex, e.g.
      // 1700000000000 ms gives ".18bcfe56800". Until it is set, no backups are taken and rollback
      // has nothing to restore.
      logger.traceDetail("createSavePoint");

      // if creating a new TSM fixed device, force the two dsm.sys
      // files to be created if they do not already exist.

      if (deviceCreation) {
         logger.traceDetail("TSM fixed device is being created, force " +
                             "creation of missing file(s)");

         String localFilename = getLocalDsmSysFilename();
         File localfi = new File(localFilename);

         if (!localfi.exists()) {
            logger.traceDetail("creating local dsm.sys file: " + localFilename);

            // attempt to create new local dsm.sys file
            try {
               // An IOException here aborts the save point before the extension is set, so no
               // backups are taken.
               localfi.createNewFile();
            } catch (IOException e) {
               logger.error("Failed to create TSM options file: " +
                             localFilename, e);
               throw new EngineRuntimeException(e,
                                                ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                                new Object[] { localFilename });
            }
         }

         String sharedFilename = getSharedDsmSysFilename();
         File sharedfi = new File(sharedFilename);

         if (!sharedfi.exists()) {
            logger.traceDetail("creating local dsm.sys file: " + sharedFilename);

            // attempt to create new shared dsm.sys file
            try {
               sharedfi.createNewFile();
            } catch (IOException e) {
               logger.error("Failed to create TSM options file: " +
                             sharedFilename, e);
               throw new EngineRuntimeException(e,
                                                ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                                new Object[] { sharedFilename });
            }
         }
      }

      // create backup (savepoint) file extension

      bkupFileExtension = "." + Long.toHexString(System.currentTimeMillis());
      logger.traceDetail("created backup TSM option file extension: " +
                          bkupFileExtension);
   }

   /**
    * create fixed-content device in the dsmi config file, creating the file
    * if it does not exist.
    * <p>
    */
   protected void createFxDevice()
   {
      // Forces the shared file rewrite regardless of the stored USN. It then writes the per-device
      // .opt file from a list holding only this device's SErvername line.
      logger.traceDetail("createFxDevice");

      // start out by updating the shared dsm.sys and merging it into
      // the local dsm.sys.

      updateFxDevice(true);

      // now ensure that the options file exists (may already) and
      // has an entry in it for the tsm device.

      String oFilename = get_configfile();
      File ofi = new File(oFilename);

      // create dsmi config only if one does not already exist
      if (!ofi.exists()) {
         try {
            // createNewFile returns false when the file already exists, e.g. another process
            // created it after the check. That case is treated as a failure too.
            if (!ofi.createNewFile()) {
               logger.error("Failed to create TSM options file: " + oFilename);
               throw new EngineRuntimeException(
                                                ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                                new Object[] { oFilename });
            }

            logger.traceDetail("created TSM options file: " + oFilename);
         } catch (IOException e) {
            logger.error("Failed to create TSM options file: " + oFilename, e);
            throw new EngineRuntimeException(e,
                                             ExceptionCode.CONTENT_FCP_TSM_CREATE_OPT_FILE,
                                             new Object[] { oFilename });
         }
      }

      // write the fixed-content entry to the config

      LinkedList oLines = new LinkedList();

      // The list is new, so what is written is this single line, not the file's earlier content.
      oLines.add(TSM_SERVERNAME_PREFIX + makeDeviceName(params.get_fcdId()));
      writeFile(oLines, ofi);
   }

   /**
    * ensure fixed-content device in dsmi config file is up-to-date.
    * <p>
    */
   protected void updateFxDevice(boolean forceUpdate)
   {
      // Order matters: the shared file must be rewritten first. mergeDsmSys copies the shared
      // content into the local dsm.sys and decides by comparing their FILEVERSION values.
      logger.traceDetail("updateFxDevice, forceUpdate: " + forceUpdate);

      // do what ever is necessary to get the "shared" options file
      // updated. After that, the local "dsm.sys" file needs to be
      // updated from the share file.  This step involves merging the
      // FileNet options contained in the shared file with the local
      // system specific options (such as nodename).

      internalUpdateFxDevice(forceUpdate);

      // now merge the FileNet specific entries from the shared dsm.sys
      // into the local dsm.sys.

      mergeDsmSys();
   }

   /**
    * ensure fixed-content device in dsmi config file is up-to-date.
    * <p>
    */
   private void internalUpdateFxDevice(boolean forceUpdate)
   {
      // Rewrites this device's block in the shared dsm.sys in the config share. It returns early,
      // without backup or write, when forceUpdate is false and the device USN in the file equals
      // params.get_USN().
      logger.traceDetail("updateFxDevice, forceUpdate: " + forceUpdate);

      String filename = getSharedDsmSysFilename();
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

            // A newly created file starts as an empty list, which also skips the USN check below,
            // so it is always written.
            logger.traceDetail("created TSM options file: " + filename);

            // empty list
            lines = new LinkedList();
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

         // With forceUpdate the device block is rewritten even when the USN in the file already
         // matches.
         if (!forceUpdate) {
            // return if the device usn matches
            if (fileUSN.compareTo(params.get_USN()) == 0) {
               logger.traceDetail("the options file is current, no update " +
                                   "is needed: " +
                                   fileUSN);

               return;
            }
         }
      }

      // backup the options file

      if (bkupFileExtension != null) {

         // save away the source info needed to rollback
         bkupSharedSourceFilename = filename;
         // The backup sits beside the original, e.g. <share>/IBMFileNetP8.dsm.sys.18bcfe56800. It
         // is taken after the USN check, so a file found current is never copied.
         bkupSharedDestFilename = filename + bkupFileExtension;

         // filename -> backup file
         super.copyFile(bkupSharedSourceFilename, bkupSharedDestFilename);
      }

      // update the options file - add begin/end tags if they dont exist

      Id fileVersion = Id.createId();

      // A fresh version Id on every write makes the shared FILEVERSION differ from the one merged
      // into the local dsm.sys, which is what makes mergeDsmSys run.
      logger.traceDetail("generated new FILE VERSION: " + fileVersion.toString());

      Id fileId = null;

      // An existing section keeps its FILEID, so the local dsm.sys section with that id is
      // replaced rather than added again.
      if (findTagPrefix(lines, "* IBM FileNet P8 BEGIN OPTIONS") == -1) {
         logger.traceDetail("adding BEGIN/END tags to file");

         fileId = Id.createId();

         // generate the top-level tags
         lines.add("* IBM FileNet P8 BEGIN OPTIONS FILEID=" + fileId.toString());
         lines.add("* FILENAME=" + filename);
         lines.add(getTimeStamp());
         // Written with nothing after the dot; the FILEVERSION update below fills in the version,
         // giving "...FILEVERSION=<fileId>.<fileVersion>".
         lines.add("* IBM FileNet P8 FILEVERSION=" + fileId.toString() + ".");
         lines.add("* IBM FileNet P8 END OPTIONS FILEID=" + fileId.toString());
      } else {
         fileId = getFileId(lines);
      }

      logger.traceDetail("FILEID: " + fileId.toString());

      // update the FILEVERSION tag in the file

      String fileVersionPrefix = makeFileVersionPrefix(fileId);
      // Found only when the FILEVERSION line carries the same FILEID as the BEGIN line. Otherwise
      // a warning is logged and the file is written without a new version.
      int fileVersionIndex = findTagPrefix(lines, fileVersionPrefix);

      if (fileVersionIndex >= 0) {
         lines.set(fileVersionIndex, "* IBM FileNet P8 FILEVERSION=" + fileId.toString() +
                                      "." + fileVersion.toString());
      } else {
         // warn and continue
         logger.warn("the FILEVERSION line [" + fileVersionPrefix + "] " +
                      "is missing from the options file: " + filename +
                      " - ignored");
      }

      // prune all data associated with the tsm device from the file
      // and return an insert position where new data can be inserted.
      // add the new data.

      int insertPos = pruneDevice(lines, params.get_fcdId(), fileId.toString());

      // insert the updates for the device into the file

      lines.add(insertPos++, makeBeginDevice(params.get_fcdId()));
      // insertPos is incremented on every add, so the ten device lines keep this order, from the
      // begin-device tag to the end-device tag, at the spot the pruned block left.
      lines.add(insertPos++, makeDeviceUSN(params.get_fcdId(), params.get_USN()));
      lines.add(insertPos++, getTimeStamp());
      lines.add(insertPos++, TSM_SERVERNAME_PREFIX +
                              makeDeviceName(params.get_fcdId()));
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

   /**
    * copy shared dsm.sys into the local.
    * <p>
    */
   private void mergeDsmSys()
   {
      // Replaces the FileNet section of the local dsm.sys with the whole shared file, keeping
      // lines outside that section such as nodename. Nothing is done when both files carry the
      // same FILEVERSION for the shared FILEID.
      logger.traceDetail("mergeDsmSys");

      String localFilename = getLocalDsmSysFilename();
      String sharedFilename = getSharedDsmSysFilename();

      LinkedList localLines = loadFile(localFilename);
      LinkedList sharedLines = loadFile(sharedFilename);

      // shared FileNet options section

      Id fileId = getFileId(sharedLines);
      logger.traceDetail("shared options fileId: " + fileId.toString());

      // check FILEVERSION value in both files. If equal, no need to update the
      // local dsm.sys

      String localFileVersion = getFileVersion(localLines, fileId);
      // A missing FILEVERSION line in either file yields a fresh random value, so the comparison
      // fails and the merge runs.
      String sharedFileVersion = getFileVersion(sharedLines, fileId);

      if (localFileVersion.compareTo(sharedFileVersion) == 0) {
         logger.traceDetail("the local dsm.sys file is already up to date");
         return;
      }

      // create backup copy of local dsm.sys

      if (bkupFileExtension != null) {
         bkupLocalSourceFilename = localFilename;
         // The local backup goes to the config share, not beside dsm.sys. The host name keeps
         // hosts that use the same share apart, e.g. <share>/dsm.sys.host1.18bcfe56800.
         bkupLocalDestFilename = params.get_configFilesShare() + File.separator +
                                 FILENET_LOCAL_DSMSYS_FILENAME + "." +
                                 getHostName() + bkupFileExtension;

         // copy local dsm.sys to backup file
         super.copyFile(bkupLocalSourceFilename, bkupLocalDestFilename);
      }

      // remove the FileNet section from the local dsm.sys, keeping the
      // local system options not in shared file (eg. nodename).
      int insertPos = super.pruneFile(localLines,
                                      "* IBM FileNet P8 BEGIN OPTIONS FILEID=" + fileId,
                                      "* IBM FileNet P8 END OPTIONS FILEID=" + fileId);

      // -1 means no section with this FILEID, so the shared content is appended at the end.
      if (insertPos == -1) {
         insertPos = localLines.size();
         logger.traceDetail("begin/end tags not found, insert position set to: " +
                             insertPos);
      } else {
         logger.traceDetail("pruned data from local dsm.sys, insert position: " +
                             insertPos);
      }

      for (int i = 0; i < sharedLines.size(); i++) {
         logger.traceDetail("copy line from shared to local: " +
                             insertPos + " : " + i + " : " +
                             sharedLines.get(i));
         // The shared file is copied whole, including its BEGIN and END lines, so the next merge
         // finds and replaces the same section.
         localLines.add(insertPos++, sharedLines.get(i));
      }

      // rewrite the local dsm.sys

      writeFile(localLines, localFilename);
   }

   /**
    * Gets local dsm.sys filename
    * <p>
    */
   private String getLocalDsmSysFilename()
   {
      String filename = get_dsmiDir() + File.separator +
                        FILENET_LOCAL_DSMSYS_FILENAME;

      logger.traceDetail("getLocalDsmSysFilename: " + filename);

      return filename;
   }

   /**
    * Gets shared dsm.sys filename
    * <p>
    */
   private String getSharedDsmSysFilename()
   {
      String filename = params.get_configFilesShare() + File.separator +
                        FILENET_SHARED_DSMSYS_FILENAME;
      logger.traceDetail("getSharedDsmSysFilename: " + filename);

      return filename;
   }

   /**
    * Gets file version
    * <p>
    */
   private String getFileVersion(LinkedList lines, Id fileId)
   {
      // Returns only the text after "* IBM FileNet P8 FILEVERSION=<fileId>.", that is, the version
      // part.
      String fileVersionPrefix = makeFileVersionPrefix(fileId);
      int idx = super.findTagPrefix(lines, fileVersionPrefix);

      if (idx >= 0) {
         int len = fileVersionPrefix.length();
         String line = (String) lines.get(idx);
         String fileVersion = line.substring(len);
         logger.traceDetail("getFileVersion extracted [" + fileVersion +
                             "] from: " + line);

         return fileVersion;
      }

      // use a generated fileVersion that is guaranteed to be different from
      // any other fileVersion
      Id fileVersion = Id.createId();
      logger.traceDetail("generated new fileVersion due to missing id: " +
                          fileVersion);

      return fileVersion.toString();
   }

   /**
    * Gets file id
    * <p>
    */
   private Id getFileId(LinkedList lines)
   {
      // Matches only a BEGIN line carrying FILEID=, and everything after the '=' is taken as the
      // Id.
      String fileIdPrefix = "* IBM FileNet P8 BEGIN OPTIONS FILEID=";
      int fileIdIndex = findTagPrefix(lines, fileIdPrefix);

      if (fileIdIndex >= 0) {
         int len = fileIdPrefix.length();
         String line = (String) lines.get(fileIdIndex);
         String fs = line.substring(len);
         logger.traceDetail("extracted fileId [" + fs + "] from: " + line);
         Id fileId = new Id(fs);
         return fileId;
      }

      logger.warn("the FILEID line [" + fileIdPrefix + "] is missing from " +
                   "the options file");

      // A new random Id matches no section, so a merge with it appends instead of replacing.
      return Id.createId();
   }

   /**
    * Gets host name
    * <p>
    */
   private String getHostName()
   {
      String hostName = null;

      try {
         hostName = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
         logger.warn("getHostName failed, using localhost as the " +
                      "hostname", e);
         // Every host whose lookup fails gets the same local backup name.
         hostName = "localhost";
      }

      return hostName;
   }

   /**
    * Constructs the prefix for the file version in the option file.
    * <p>
    * 
    * @param fileId
    *           the file id
    * @return the prefix for the file version
    */
   private String makeFileVersionPrefix(Id fileId)
   {
      // The trailing dot separates FILEID from the version, so this prefix matches only version
      // lines of this FILEID.
      return "* IBM FileNet P8 FILEVERSION=" + fileId.toString() + ".";
   }
}
