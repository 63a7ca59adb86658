package com.fentanix.engine.content.handlers.filesystem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtendedFileInputStream;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class performs the read and write operations for
 * the File system Content Area (FCA) handler.
 * This code is not thread safe.
 */
public class FilesystemIO {
    private final static Logger logger = Logger.getLogger(FilesystemIO.class, SubSystem.ContentStorage);
    private final static String clsnm = "FilesystemIO.";

    // device file versions
    protected final static int swVersionUppercut = 52100;
    /**
     * Version written into new device files: 52100 + 1 = 52101.
     */
    protected final static int swVersion = swVersionUppercut + 1; 
    /**
     * validateDeviceFile rejects a device file version above this value or not positive.
     */
    protected final static int swVersionUpperLimit = 100000;   
    
    private final static String DevFN_VERSION = "VERSION"; 
    private final static String DevFN_CREATEDATE = "CREATEDATE"; // variable date
    private final static String DevFN_ID = "ID";
    private final static String DevFN_TOP = "TOP";
    private final static String DevFN_BOTTOM = "BOTTOM";
    /**
     * Properties.load(InputStream) reads ISO-8859-1, so the device file is written in the same
     * encoding to read back unchanged.
     */
    private final static String charsetName = "ISO-8859-1";     // char encoding for Properties file

    
    // filesystem device properties
    private Configuration configuration = null;
    /**
     * Stays -1 until validateDeviceFile succeeds, and getDeviceFileVersion throws while it is not
     * positive. There is no synchronization around this field.
     */
    private int deviceFileVersion = -1;

    // filesystem pathnames
    private Filenames names = null;
    
    // PCH support
    private String pchObjectStoreName = null;
    private String pchName = null;

    
    /**
     * Constructor
     * 
     * @param configuration
     */
    public FilesystemIO(Configuration configuration) {
        this(configuration, null, null, null);
    }
    
    
    /**
     * Constructor, use with PCH enabled
     * 
     * @param configuration
     * @param objectStoreName
     * @param storageDeviceId
     * @param pchName
     */
    public FilesystemIO(Configuration configuration, String objectStoreName, Id storageDeviceId, String pchName) {
        this.configuration = configuration;
        // All storage paths are derived from the root directory given at construction.
        names = new Filenames(configuration.rootDirectory);
        this.pchObjectStoreName = objectStoreName;
        this.pchName = pchName;      
    }
    
    
    //--------------------------------------------------------
    // public methods
    //--------------------------------------------------------
    
    /**
     * Test root directory.
     * 
     * @return true if the root directory exists, false if it doesn't
     */
    public boolean testRootDirectory(boolean createDirectory) {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail(clsnm+"testRootDirectory, rootDirectory="+configuration.rootDirectory);
        
        File f = new File(configuration.rootDirectory);
        if (!f.exists()) {
            // In test-only mode nothing is created on disk.
            if (!createDirectory) {
                // I'm just testing this directory, and I'm not expected to create the
                // root directory if it doesn't exist, so return false
                if (lg)
                    logger.traceDetail("testRootDirectory, directory doesn't exist: "+configuration.rootDirectory);
                return false;
            }
            
            // create the root directory
            boolean status = f.mkdir();
            // mkdir creates only the final element, so the call returns false when the parent of
            // the root is missing.
            if (!status) {
                if (lg)
                    logger.traceDetail("testRootDirectory, directory cannot be created: "+configuration.rootDirectory);
                return false;
            }
            if (lg)
                logger.traceDetail("testRootDirectory created directory: "+configuration.rootDirectory);
        }
        // An existing path that is a file, not a directory, is rejected.
        if (!f.isDirectory()) {
            if (lg)
                logger.traceDetail("testRootDirectory, path is not a directory: "+configuration.rootDirectory);
            return false;
        }
        
        // trace the space figures of the root directory
        freeSpace(f);
        
        // root directory exists and it is a directory
        if (lg)
            logger.traceDetail("root directory exists: "+configuration.rootDirectory);
        return true;
    }

   
    /**
     * Create the area stakefile.
     */
    public void createDeviceFile() {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail(clsnm+"createDeviceFile, rootDirectory="+configuration.rootDirectory);
        
        // test the root directory and create it if it doesn't exist
        testRootDirectory(true);
       
        // root directory exists and it is a directory. validate it.
        validateRootOnCreation();

        // there is no device obj here, so create it
        String deviceFilename = names.getDeviceFilePath();
        File f = new File(deviceFilename);
        // An existing device file is never overwritten; creation fails as not unique.
        if (f.exists())
            throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                  ExceptionContext.CONTENT_ASA_DEVICE_OBJECT_ALREADY_EXISTS, 
                  new Object[] { deviceFilename });
    
        // Properties.load accepts any of \n, \r or \r\n as line ends, so the platform separator
        // reads back correctly on every platform.
        String newLine = System.getProperty("line.separator"); 
        // The date contains colons; they stay part of the value because the first '=' after
        // CREATEDATE already ends the key.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            
        try {
            // The whole device file is built in memory first, then written with a single write and
            // synced. The file on disk only ever receives the complete property set.
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(ba, charsetName);
            osw.write(FilesystemIO.DevFN_VERSION+"="+FilesystemIO.swVersion+newLine); 
            osw.write(FilesystemIO.DevFN_CREATEDATE+"="+df.format(new Date())+newLine);
            osw.write(FilesystemIO.DevFN_ID+"="+configuration.objectId.toString()+newLine); 
            osw.write(FilesystemIO.DevFN_TOP+"="+configuration.topNodes+newLine);
            osw.write(FilesystemIO.DevFN_BOTTOM+"="+configuration.bottomNodes+newLine);
            osw.flush();
            osw.close();

            RandomAccessFile raf = new RandomAccessFile(deviceFilename, "rw");
            try {
                raf.write(ba.toByteArray());
                // Sync before close so the device file is on disk before creation is reported as done.
                raf.getFD().sync();
            }
            finally {
                raf.close();
            }

            if (lg)
                logger.traceDetail("created device file: "+deviceFilename);
        }
        catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_STAKEFILE_CREATE_FAILED, new Object[] { deviceFilename });
        }
    }
    
    
    /**
     * Validate the device file.
     */
    public void validateDeviceFile() {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail(clsnm+"validateDeviceFile, rootDirectory="+configuration.rootDirectory);
        
        // get the properties form the device file.
        String deviceFilename = names.getDeviceFilePath();
        Properties props = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(deviceFilename);
            props.load(in);
        }
        catch(FileNotFoundException e) {
            if (lg)
                logger.traceDetail(clsnm+"validateDeviceFile, missing: "+deviceFilename);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, new Object[] { deviceFilename });
        }
        catch(IOException e){
            if (lg)
                logger.traceDetail(clsnm+"validateDeviceFile, load failed: "+deviceFilename);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FAILED_STAKEFILE_LOAD, new Object[] { deviceFilename });
        }
        finally{
            // A close failure is only warned about because the properties are already loaded.
            if (in != null) {
                try{
                    in.close();
                }
                catch(Exception e){
                    logger.warn("Failed to close device file, filename=" + deviceFilename, e);
                }
            }
        }
        
        // The property dump is built only when detail tracing is on.
        if (lg) {
            // format the properties
            StringBuffer b = new StringBuffer();
            Iterator<Object> it = props.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                String val = props.getProperty(key);
                b.append(" | " + key + "=" + val);
            }
            logger.traceDetail("DeviceFile"+ b.toString());
        }
        
        // validate the ID, TOP, BOTTOM and VERSION
        String ids = props.getProperty(DevFN_ID);
        Id id = new Id(ids);            
        if (!id.equals(configuration.objectId))
            throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_DEVICE_OBJECT_ID, 
            		new Object[] { configuration.objectId, configuration.objectId, id});
            
        String v = props.getProperty(DevFN_TOP);
        // A missing or non-numeric TOP value surfaces as NumberFormatException from
        // Integer.valueOf, not as EngineRuntimeException. The same holds for BOTTOM and VERSION.
        if (Integer.valueOf(v).intValue()!=configuration.topNodes)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_DEVICE_DIRECTORIES,
            		new Object[] { configuration.objectId, configuration.topNodes, Integer.valueOf(v) });
        
        v = props.getProperty(DevFN_BOTTOM);
        if (Integer.valueOf(v).intValue()!=configuration.bottomNodes)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_DEVICE_DIRECTORIES, 
            		new Object[] { configuration.objectId, configuration.bottomNodes, Integer.valueOf(v) });
        
        v = props.getProperty(DevFN_VERSION);
        // Any version from 1 to 100000 is accepted, not only swVersion. A file written by this
        // class carries 52101 and passes.
        int version = Integer.valueOf(v);
        if ((version > FilesystemIO.swVersionUpperLimit) ||
            (version <= 0))
            throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_DEVICE_VERSION, 
            		new Object[] { configuration.objectId, swVersion, version });
        // Stored only after ID, TOP, BOTTOM and VERSION all pass. Until then getDeviceFileVersion
        // throws.
        deviceFileVersion = version;
    }
    
    
    /**
     * Create subdirectory structure.
     */
    public void createStructure() {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail(clsnm+"createStructure, rootDirectory="+configuration.rootDirectory);
        
        // create the <root>/content directory
        createDirectory(names.getContentRootPath());
        
        // create top-level and bottom-level directories
        for (int top = 0; top < configuration.topNodes; top++) {
            createDirectory(names.getSubdirectoryPath(top));

            for (int bottom = 0; bottom < configuration.bottomNodes; bottom++)
                createDirectory(names.getSubdirectoryPath(top,bottom));            
        }
     }

    
    /**
     * Create a file containing the data from the InputStream.
     * Returns an long array of [0]=size of file, [1]=created/reused
     * 
     * @param s
     * @param contentId
     * @param top
     * @param bottom
     * @param async
     */
    public long[] createFile(InputStream s, Id contentId, int top, int bottom, boolean async) {
        boolean lg = logger.isDetailTraceEnabled();
        
        String filename = names.getFilePath(top,bottom,contentId);
        if (lg)
            logger.traceDetail(clsnm+"createFile, contentId="+contentId+", filename="+filename);
        
        // test for an existing file in async mode or if the property is set
        boolean checkExisting = async || configuration.checkExistingOnUpload;
        
        // create the file.
        Duration pchFileCreates = getFileCreatesDuration();
        Duration pchFileWrites = getFileWritesDuration();
        Duration pchFileSyncs = getFileSyncsDuration();
        if (pchFileCreates != null) pchFileCreates.start();
        long startTm = System.currentTimeMillis();
        File f = new File(filename);
        FileOutputStream fout = null;
        try{
            // The existing-file check runs only when checkExisting is set. In async mode the
            // existing file is reused: its size is returned as {size, 1} and the input stream is
            // not read. Otherwise an existing file is rejected as already present.
            if (checkExisting && f.exists()) {
                if (async) {
                	// ContentAreaServer handler should catch and suport reuse logic.
                	long size = getFileSize(filename);
                    if (lg)
                        logger.traceDetail("pre-existing file in async replication mode, size="+size+", filename="+filename);
                	
                	// return the size & existing
                    return new long[] { size, 1 };
                }
                else {
	            	throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_OBJECT_EXISTS, 
	        		      new Object [] { configuration.objectId, filename });
                }
            }
            
            // When checkExisting is off, an existing file is opened and truncated, so its old
            // contents are replaced.
            fout = new FileOutputStream(f);
            if(pchFileCreates != null)
                pchFileCreates.stop(true);
        }
        catch(FileNotFoundException e){
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_CREATE_FAILED, 
        		      new Object [] { filename, contentId.toString() });
        }
        catch(IOException e){
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_ASA_OBJECT_EXISTS, 
      		      new Object [] { configuration.objectId, filename }); 
        }
        if (lg)
        	logger.traceDetail("created file: "+filename+" in "+(System.currentTimeMillis()-startTm)+" milliseconds");
        
        // write the contents. note that the InputStream should NOT be closed by this class.
        byte[] buf = new byte[configuration.transferBufferSize];
        startTm = System.currentTimeMillis();
        long totalBytes = 0;
        // Reads until end of stream (-1). A read of 0 bytes is written as nothing and the loop
        // goes on. totalBytes is a long, so files past 2 GB are counted correctly.
        while(true) {
            try {
            	// read
            	if(pchFileWrites != null)
                    pchFileWrites.start();
            	
                int bytesRead = s.read(buf);
                if (bytesRead < 0)
                    break;
                
                // write
                fout.write(buf, 0, bytesRead);
                totalBytes += bytesRead;
            }
            catch (Exception e) {
                // close the file before throwing up.
                try {
                	fout.close();
                }
                catch(IOException ex) {
                	logger.error("FilesystemIO.createFile failed to close output stream, ignored", ex);
                }
                
                EngineRuntimeException ert = new EngineRuntimeException(e, ExceptionCode.CONTENT_ASA_FILE_WRITE_FAILED, 
                    	  new Object[] { configuration.objectId, filename });
                // An EngineRuntimeException raised by the input stream is rethrown unchanged so
                // its own code reaches the caller; the wrapping write-failed exception is only
                // logged. The partly written file stays on disk in both cases.
                if (e instanceof EngineRuntimeException) {
                    logger.logError(ert);
                	throw (EngineRuntimeException)e;
                }
                throw ert;
            }
            finally {
                if(pchFileWrites != null)
                    pchFileWrites.stop(true);
            }
        }
        if (lg) {
            logger.traceDetail("wrote "+totalBytes+" bytes to "+filename+
                 " in "+(System.currentTimeMillis()-startTm)+" milliseconds");
        }
        
        // sync and close the file
        startTm = System.currentTimeMillis();
        try {
        	if(pchFileSyncs != null)
                pchFileSyncs.start();
        	
            // Flush and sync before close, so the bytes counted in totalBytes are on disk before
            // the size is returned to the caller.
            fout.flush();
            fout.getFD().sync();
        }
        catch(IOException e){
        	throw new EngineRuntimeException(e, ExceptionCode.CONTENT_ASA_FILE_SYNC_FAILED, 
  				      new Object [] { configuration.objectId, filename });
        }
        finally {
            if (pchFileSyncs != null)
                pchFileSyncs.stop(true);
            try {
            	// Close runs in finally so the descriptor is released even when sync fails. A
            	// close error is logged and never replaces the sync exception.
            	fout.close();
            }
        	catch(IOException ex) {
            	logger.error("FilesystemIO.createFile failed to close output stream, ignored", ex);
        	}
        }
        if (lg)
        	logger.traceDetail("sync "+filename+" in "+(System.currentTimeMillis()-startTm)+" milliseconds");
       
    	// return the result
        return new long[] { totalBytes, 0 };
    }

        
    /**
     * Open an InputStream on the file.
     * 
     * @param contentId
     * @param top
     * @param bottom
     * @return an InputStream on the file
     */
    public InputStream openFile(Id contentId, int top, int bottom) {
        boolean lg = logger.isDetailTraceEnabled();
        Duration pchFileOpens = getFileOpensDuration();

        String filename = names.getFilePath(top,bottom,contentId);
        if (lg)
            logger.traceDetail(clsnm+"openFile, contentId="+contentId+", filename="+filename);
        
        // create the FileInputStream
        long startTm = System.currentTimeMillis();
        if (pchFileOpens != null)
            pchFileOpens.start();
        try {
        	// The stream is returned open and the caller must close it. The PCH duration is
        	// stopped in finally whether or not the open succeeded.
        	ExtendedFileInputStream s = new ExtendedFileInputStream(new FileInputStream(filename));
            if (lg)
                logger.traceDetail("opened file "+filename+" in "+(System.currentTimeMillis()-startTm)+" milliseconds");
            return s;
        }
        catch (IOException e) {
            // Every IOException on open, not only a missing file, is reported as
            // file-does-not-exist.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, 
      			      new Object [] { filename });     
        }
        finally {
            if (pchFileOpens != null)
                pchFileOpens.stop(true);
        }
    }
    

    /**
     * Delete the file. Returns false if the file does not exist.
     * 
     * @param contentId
     * @param top
     * @param bottom
     * @param deleteMethod
     * @return true for a successful delete and false if the file doesn't exist
     */
    public boolean deleteFile(Id contentId, int top, int bottom, int deleteMethod) {
        boolean lg = logger.isDetailTraceEnabled();
        Duration pchFileDeletes = getFileDeletesDuration();

        String filename = names.getFilePath(top,bottom,contentId);
        if (lg)
            logger.traceDetail(clsnm+"deleteFile, contentId="+contentId+", filename="+filename+", destroy="+deleteMethod);
        
        // delete methods 1 and 2 scrub the file
        if ((deleteMethod == 2) || (deleteMethod == 1)) {
            // test the parent directory
            testParentDirectory(contentId,top,bottom);

            // scrub the file
            long startTm = System.currentTimeMillis();
            if (pchFileDeletes != null)
                pchFileDeletes.start();
            Exception scrubException = null;
            try {
            	// do not purge AR file
            	FileDelete.scrubFile(filename, deleteMethod, false);
            }
            catch (Exception e) {
                scrubException = e;
            }
            if (pchFileDeletes!=null)
                pchFileDeletes.stop(true);
            
            // The scrub path returns true whether it removed the file or found it already gone.
            // The plain-delete path below returns false in the second case.
            if (scrubException == null) {
            	if (lg)
                   logger.traceDetail("file "+filename+" purge deleted in "+(System.currentTimeMillis()-startTm)+" milliseconds");
                return true;
            }
            
            // if an error occurred during purge, it is likely because some other process
            // already deleted the object. verify that the object is really deleted.
            File f = new File(filename);
            // A scrub failure counts as success only if the file no longer exists; otherwise the
            // scrub exception is rethrown as the cause.
            if (f.exists()) 
                throw new EngineRuntimeException(scrubException, ExceptionCode.CONTENT_CA_DELETE_FAILED, 
                        new Object [] { filename });         
            else {
                return true;
            } 
        }
        
        // delete the file and return status. If the file is already gone, make sure
        // the parent directory exists.
        File f = new File(filename);
        long startTm = System.currentTimeMillis();
        if (pchFileDeletes != null)
            pchFileDeletes.start();
        // delete returning false means the file was either absent or could not be removed; the
        // exists check below tells the two apart.
        boolean status = f.delete();
        if (lg) {
            if (status)
                logger.traceDetail("file "+filename+" deleted in "+(System.currentTimeMillis()-startTm)+" milliseconds");
            else
                logger.traceDetail("delete of file "+filename+" returned false in "+(System.currentTimeMillis()-startTm)+" milliseconds");
        }
        if (!status) {
            if (f.exists()) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_FAILED, new Object [] { filename });         
            }
        	// test the parent directory in case some of the storage subdirectories are missing
        	testParentDirectory(contentId,top,bottom);

        	// return false to indicate that the file did not exist
        	if (lg)
        	   logger.traceDetail("file doesn't exist, assume previous delete was successful");
        	status = false;
        }
        if (pchFileDeletes != null)
            pchFileDeletes.stop(true);
        return status;
    }

    
    /**
     * Validate the file size.
     * 
     * @param contentId
     * @param top
     * @param bottom
     * @param expectedSize
     * @return array = { int result, long actualSize, String tbFilename }
     */
    public Object[] validateFile(Id contentId, int top, int bottom, long expectedSize) {
        boolean lg = logger.isDetailTraceEnabled();
        Duration pchFileValidations = getFileValidations();
        
        // get the filename
        String filename = names.getFilePath(top,bottom,contentId);
        if (lg)
            logger.traceDetail(clsnm+"validateFile, contentId="+contentId+", filename="+filename+", expectedSize="+expectedSize);
        
        // compute the file size
        long startTm = System.currentTimeMillis();
        if (pchFileValidations != null)
            pchFileValidations.start();

        // Result layout: [0] Integer status (0 sizes match, -1 file missing, -2 size mismatch, -3
        // other I/O error); [1] Long actual size, 0 when the file could not be read; [2] the
        // filename. For example, expected 1024 with actual 1000 gives {-2, 1000L, filename}.
        Object[] v = new Object[3]; 
        v[2] = filename;
        try {
	        // A missing file throws FileNotFoundException, which maps to status -1 below.
	        long actualSize = getFileSize(filename);
	        v[1]  = actualSize;
	        if (pchFileValidations != null)
	            pchFileValidations.stop(true);
	        if (lg)
	            logger.traceDetail("validated content file "+filename+" in "+(System.currentTimeMillis()-startTm)+
	                                " milliseconds, expected size="+expectedSize+", actual="+v[1]);
	        
	        // test the size
	        if (actualSize == expectedSize) {
	            v[0] = Integer.valueOf(0);         // Success
	        }
	        else {
	            v[0] = Integer.valueOf(-2);        // length mismatch
	            logger.error(clsnm+"validateFile wrong size, expected: "+expectedSize+", actual: "+actualSize+" : "+filename);
	        }
        }
        catch(FileNotFoundException e) {
            v[1] =  0L;         // file doesn't exist
            v[0] = Integer.valueOf(-1);
            logger.error(clsnm+"validateFile threw FileNotFoundException: "+filename, e);        	
        }
        catch (IOException e) {
            v[1] =  0L;
            v[0] = Integer.valueOf(-3);
            logger.error(clsnm+"validateFile threw IOException: "+filename, e);
        }
        
        return v;
    }
    
    /**
     * Compute the filename, optionally checking file existence.
     * 
     * @param contentId
     * @param top
     * @param bottom
     * @param testExistence
     * @return filename or null
     */
    public String computeFilename(Id contentId, int top, int bottom, boolean testExistence) {
        boolean lg = logger.isDetailTraceEnabled();
        
        String filename = names.getFilePath(top,bottom,contentId);
        if (lg)
            logger.traceDetail(clsnm+"computeFilename, contentId="+contentId+", filename="+filename+", testExistence="+testExistence);
        // null is returned only when an existence test was requested and the file is absent.
        if (testExistence) {
        	File f = new File(filename);
            if (!f.exists()) {
                if (lg)
                    logger.traceDetail("the file doesn't exist, returning null");
                return null;
            }
        }
        return filename;
     }
    
    
    /**
     * Get current in-memory device version. This value is known only
     * if FilesystemIO.validateDeviceFile is called.
     * 
     * @return int device version
     */
    public int getDeviceFileVersion(){
        // validateDeviceFile must be called first
        if (deviceFileVersion <= 0)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_DEVICE_VERSION, 
          		new Object[] { configuration.objectId, swVersion, deviceFileVersion });
        return deviceFileVersion;
    }
    
    
    //--------------------------------------------------------
    // private methods
    //--------------------------------------------------------    
    
    /**
     * Create the directory.
     * 
     * @param path
     */
    private void createDirectory(String path) {               
        File f = new File(path);
        // mkdir creates only the last path element, so the parent must already exist.
        // createStructure makes each parent before its children.
        if(!f.exists() && !f.mkdir() && !f.isDirectory())
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED,
                      new Object [] { path });
    }
    
    
    /**
     * Lookup the named PCH duration for the ASA device object.
     * 
     * @param name
     * @return Duration (or null if not found)
     */
    private Duration getDurationByName(String name) {
        Duration duration = null;
        // Every duration is null while PCH is not running, so each caller must null-check before
        // start and stop.
        if(PCH.isRunning){
        	// The duration lives under the "Storage Devices" container of the object store, keyed
        	// by pchName.
        	Container c = PCH.lookupChildContainerByObjectStore(pchObjectStoreName, "Storage Devices", pchName);
            Event e = PCH.lookupUserEventByContainer(c, name);
            duration = PCH.lookupDurationByEvent(e, "Duration");
        }
        return duration;
    }
    
    
    /**
     * Lookup the FilesystemIO "Handler File Write" Duration.
     * 
     * @return Duration (or null if not found)
     */
    private Duration getFileWritesDuration() {
        return getDurationByName("Handler File Write");
    }
    
    
    /**
     * Lookup the FilesystemIO "Handler File Create" Duration.
     * 
     * @return Duration (or null if not found)
     */
    private Duration getFileCreatesDuration() {
        return getDurationByName("Handler File Create");
    }
    
    
    /**
     * Lookup the FilesystemIO "Handler File Sync" Duration.
     * 
     * @return Duration (or null if not found)
     */
    private Duration getFileSyncsDuration() {
        return getDurationByName("Handler File Sync");
    }
    
    
    /**
     * Lookup the FilesystemIO "Handler File Open" Duration.
     * 
     * @return Duration (or null if not found)
     */
    private Duration getFileOpensDuration() {
        return getDurationByName("Handler File Open");
    }

    
    /**
     * Lookup the FilesystemIO "Handler File Delete" Duration.
     * 
     * @return Duration (or null if not found)
     */
    private Duration getFileDeletesDuration() {
        return getDurationByName("Handler File Delete");
    }
    
    
    /**
     * Lookup the FilesystemIO "Handler File Validation" Duration.
     * 
     * @return Duration (or null if not found)
     */
    private Duration getFileValidations() {
        return getDurationByName("Handler File Validation");
    }

	
    // return the file size.
    private long getFileSize(String filename) throws FileNotFoundException, IOException {
    	RandomAccessFile rf = null;        	
    	try {
    		rf = new RandomAccessFile(filename, "r");
    		// Only the length is read; no content is read. The file is closed in finally even when
    		// length fails.
    		return  rf.length();
    	} 
    	finally {
    		if (rf != null)
    			rf.close();
    	}
    }
    
    /**
     * Test the parent directory and throw an exception if it doesn't exist.
     * 
     * @param contentId
     * @param top
     * @param bottom
     */
    private void testParentDirectory(Id contentId, int top, int bottom) {
        boolean lg = logger.isDetailTraceEnabled();
    	
        // test the parent directory
        String path = names.getSubdirectoryPath(top,bottom);
        File f = new File(path);
        // A missing parent and a parent that is not a directory raise the same exception code.
        if (!f.exists()) {
            if (lg)
                logger.traceDetail(clsnm+"testParentDirectory, missing: "+path);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_PARENT_OF_FILE_DOES_NOT_EXIST, 
      			      new Object [] { path });
        }
        if (!f.isDirectory()) {
            if (lg)
                logger.traceDetail(clsnm+"testParentDirectory, not a directory: "+path);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_PARENT_OF_FILE_DOES_NOT_EXIST, 
        		      new Object [] { path });
        }

        // parent directory exists and it is a directory
        if (lg)
            logger.traceDetail(clsnm+"testParentDirectory, directory exists: "+path);
    }
    
    
    // verify that things don't exist in the root directory
    private void validateRootOnCreation() 
    {
    	boolean lg = logger.isDetailTraceEnabled();
        if (lg)
                logger.traceDetail(clsnm+"validateRootOnCreation, rootDirectory="+configuration.rootDirectory);

        // Any of these names in the root means the directory is already in use for content
        // storage.
        String[] testFiles = { "area.sf", "fn_stakefile.xml", "content", "system", "inbound", "outbound" };
        for (String filename : testFiles) 
        {
            File f = new File(configuration.rootDirectory+File.separator+filename);

            if (lg)
                logger.traceDetail(clsnm+"validateRootOnCreation, test file: "+filename);

            if (f.exists()) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_UNEXPECTED_FILE_OR_DIRECTORY,
                        new Object[] {configuration.rootDirectory, filename});

            }
        }
    }
    
    
    // trace the free, usable and total space of the given path
    private void freeSpace(File f) {
        // The space queries can take time, so they run only when detail tracing is on.
        if (!logger.isDetailTraceEnabled())
           return;
        
        long startTm = System.currentTimeMillis();
        // Figures are in bytes; File returns 0 for a path that does not name a partition.
        long freespace = f.getFreeSpace();
        long usablespace = f.getUsableSpace();
        long totalspace = f.getTotalSpace();
        logger.traceDetail(f.getAbsolutePath()+" freeSpace="+freespace+", usablespace="+usablespace+
        		", totalspace="+totalspace+" ("+(System.currentTimeMillis()-startTm)+" milliseconds)");
    }
 
}
