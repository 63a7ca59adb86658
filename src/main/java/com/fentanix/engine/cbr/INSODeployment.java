/*
 * Deploys a native binary archive, bundled as a class path resource, into a bin folder under the
 * server's temporary files directory, and uses a marker file to coordinate with other processes
 * doing the same. deployINSO first runs init to read res/INSO.properties, then startDeploy either
 * finds a matching finished deployment or claims INSO/install.properties with an INSTALLING
 * marker. After a claim, laydownFiles copies the archive to a staging folder, extracts it into
 * INSO/bin and sets Unix permissions, and finishDeploy rewrites the marker as SUCCESS. Static
 * fields hold the state the steps share: the version and archive name set by init, the cached
 * binary path, and the deploy and load flags.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class INSODeployment {
    
    /**
     * Not final because init replaces it with FILE_NAME from the properties when that value is
     * non-empty; laydownFiles uses it both for the resource lookup and for the staging file name.
     */
    public static String  INSO_BINARY_FILE = "INSO.zip"; 
    
    /**
     * These build the on-disk layout: the marker file sits in <temp>/INSO, the extracted files in
     * <temp>/INSO/bin and the copied archive in <temp>/INSO/staging.
     */
    public static final String INSO_DEPLOY_FOLDER= "INSO";
    public static final String INSO_DEPLOY_STAGING = "staging"; 
    public static final String INSO_DEPLOY_BIN="bin";
    
    /**
     * Keys read from res/INSO.properties by init.
     */
    public static final String INSO_VERSION_PROPERTY="VERSION";
    public static final String INSO_FILE_NAME_PROPERTY="FILE_NAME";
    public static final String INSO_PALTFORM_PROPERTY="PLATFORM";
    public static final String INSO_EXE_LOCATION="EXE_LOCATION";
    
    
    
    /**
     * Set by the first getINSOBinaryPath call that finds an entry in the bin folder, and never
     * reset in this class, so later calls in the same class loader return that first value.
     */
    protected static String binaryPath = null;
    protected static boolean inited = false;
    protected static final Logger logger = Logger.getLogger(INSODeployment.class, SubSystem.CBR);
    
    /**
     * INSOVersion is written into the marker and compared with InstalledVersion by startDeploy to
     * decide whether a redeploy is needed.
     */
    protected static String INSOVersion = null;
    protected static String platform = null;
    protected static String exeLocation = null;
    
    
    /**
     * Keys and status values of install.properties: startDeploy writes INSTALLING and finishDeploy
     * writes SUCCESS, while FAIL is never written in this class and startDeploy handles it the
     * same as a missing status.
     */
    protected static final String INSTALL_STATUS = "InstallStatus";
    protected static final String INSTALLED_VERSION = "InstalledVersion";
    protected static final String INSTALL_STATUS_SUCCESS="SUCCESS";
    protected static final String INSTALL_STATUS_FAIL="FAIL";
    protected static final String INSTALL_STATUS_INSTALLING="INSTALLING";
    
    /**
     * Return codes of startDeploy, which _deployINSO dispatches on.
     */
    public static final int DEPLOY_CONTINUE=1;
    public static final int DEPLOY_EXISTS=0;
    public static final int DEPLOY_CONCURRENT=-1;
    
    
    
    /**
     * Guards loadLibrary so that the .so files are loaded at most once per class loader.
     */
    protected static boolean loaded = false;
    
    /**
     * Holds the result of the last deployINSO call; it stays false until that call completes, and
     * keeps its previous value when the deployment throws.
     */
    protected static  boolean deployStatus=false;
    
    /**
     * Records the outcome for isDeployed; an exception from the deployment propagates before
     * setDeploymentStatus runs, so the recorded status is left as it was.
     */
    public static boolean deployINSO()
    {
       boolean deployStatus = _deployINSO();
       setDeploymentStatus(deployStatus);
       return deployStatus;
    }
    
    
    private static void setDeploymentStatus(boolean deployStatus)
    {
        INSODeployment.deployStatus = deployStatus;
    }
    
    public static  boolean isDeployed()
    {
        return deployStatus;
    }
  
  
 /**
  * init must run first so that INSOVersion and INSO_BINARY_FILE are set before startDeploy
  * compares versions and laydownFiles picks the archive; DEPLOY_EXISTS returns true without
  * touching any files.
  */
 private static  boolean _deployINSO()
  {
      
      init(); 
      
      int ret = startDeploy();
      if (ret==DEPLOY_CONTINUE)
      {
          laydownFiles();
          finishDeploy();
          return true;
      }
      else if (ret == DEPLOY_EXISTS)
      {
          return true;
      }
      else if (ret == DEPLOY_CONCURRENT)
      {
          // retry up to 60 times, 30 seconds apart
          for (int i = 0 ; i < 60 ; i++)
          {
              logger.info(" another deployment is going on, retry after 30 seconds");
              try
              {
                  // An interrupt ends the sleep early and is discarded, so the loop simply goes on
                  // to the next check.
                  Thread.sleep(30000);
              }
              catch (InterruptedException e){}
              
              // Each retry repeats the whole claim, so a stale INSTALLING marker is taken over
              // here once it is older than the recovery time; 60 retries of 30 seconds add up to
              // 1800 seconds, the same as the default recovery time.
              ret = startDeploy();
              if (ret != DEPLOY_CONCURRENT)
              {
                  if (ret==DEPLOY_EXISTS)
                  {
                      return true;
                  }
                  else if (ret==DEPLOY_CONTINUE)
                  {
                      laydownFiles();
                      finishDeploy();
                      return true;
                      
                  }
              }
          }
          logger.info(" give up after waiting 5 minutes ");
          // Reached after all 60 retries saw DEPLOY_CONCURRENT; the method throws here rather than
          // returning false.
          throw new EngineRuntimeException(ExceptionCode.CBR_INSO_INSTALL_ERROR,"exhausted 5 mintues wait for concurrent deployment");
          
      }
      
      // Reached only if startDeploy returns a code other than the three constants.
      return false;
  }
    
  /**
   * Checks only that res/INSO.properties can be loaded through this class's loader, not the
   * archive itself; a missing resource makes Properties.load receive null and throw, and any such
   * exception yields false.
   */
  public static boolean isBinaryExists()
  {
      boolean ret = true; 
    
      Properties props = new Properties(); 
      
      InputStream is;
      try
      {
          ClassLoader cl = INSODeployment.class.getClassLoader(); 
          
          is = cl.getResourceAsStream("res/INSO.properties");
          props.load(is); 
          is.close();
      }
      catch(Exception e)
      {
          ret = false; 
      }
      return ret;
      
  }
  
    /**
     * Reloads the properties on every call; a missing resource raises
     * CBR_INSO_INSTALL_BINARY_NOT_FOUND, and a read error becomes CBR_INSO_INSTALL_ERROR with the
     * cause attached.
     */
    protected static synchronized void init()
    {
        try
        {
            
            Properties props = new Properties(); 
            try
            {
                ClassLoader cl = INSODeployment.class.getClassLoader(); 
                
                InputStream is = cl.getResourceAsStream("res/INSO.properties");
                
                if (is == null)
                {
                   throw new EngineRuntimeException(ExceptionCode.CBR_INSO_INSTALL_BINARY_NOT_FOUND);
                }
                props.load(is); 
                is.close(); 
                
            }
            catch (FileNotFoundException e)
            {
                logger.error("can't find the INSO.properties file");
                throw new EngineRuntimeException(ExceptionCode.CBR_INSO_INSTALL_BINARY_NOT_FOUND);
            }
            
            // With no VERSION key this is null, and a SUCCESS marker then never matches in
            // startDeploy because equalsIgnoreCase(null) returns false.
            INSOVersion = props.getProperty(INSO_VERSION_PROPERTY); 
            String zipfile = props.getProperty(INSO_FILE_NAME_PROPERTY); 
            // A missing or empty FILE_NAME keeps the current name, which is INSO.zip unless an
            // earlier init changed it.
            if (zipfile != null && zipfile.length() > 0)
            {
                INSO_BINARY_FILE = zipfile; 
            }
            
            platform = props.getProperty(INSO_PALTFORM_PROPERTY); 
            exeLocation = props.getProperty(INSO_EXE_LOCATION); 
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("INSO version is : " + INSOVersion + "INSO binary file is :" + INSO_BINARY_FILE + " platform is " + platform);
            }
            
        }
        catch (IOException e)
        {
            logger.error("error when initialize the deployment for inso : " + e.getMessage());
            throw new EngineRuntimeException(e,ExceptionCode.CBR_INSO_INSTALL_ERROR,null); 
        }
        
        
    }
    
  
    /**
     * Returns the first entry that listFiles reports inside the bin folder; null results are not
     * cached, so a later call looks again after extraction has filled the folder.
     */
    public static String getINSOBinaryPath()
    {
        if (binaryPath == null)
        {
            File f  = new File(getDeployPath());
            if (!f.exists()){
                logger.warn("INSO binary path : " + f.getAbsolutePath() + " does not exist! Check if INSO is deployed.");
                return null;
            }
            File[] fs = f.listFiles();
            if (fs == null || fs.length <= 0){  // only the first entry is used as the binary path
                logger.warn("binary path is null, maybe the deployment hasn't finished or something else is wrong "); 
                return null;
            }
            binaryPath = fs[0].getAbsolutePath();
        }
         
        return binaryPath;
    }
    
    /**
     * Builds <temp>/INSO/bin, creating it on demand; with a temporary directory of /srv/tmp this
     * yields /srv/tmp/INSO/bin. A failed mkdirs throws E_TEMP_FILES_DIR_ERROR instead of returning
     * a path that does not exist.
     */
    protected static String getDeployPath()
    {
        String basePath = J2EEServerUtil.getInstance().getTemporaryFilesDirectory();
        String deployPath  = basePath + File.separator + INSO_DEPLOY_FOLDER + File.separator + INSO_DEPLOY_BIN; 
        
        File f = new File(deployPath); 
        if (!f.exists())
        {
            if (!f.mkdirs())
            {
                throw new EngineRuntimeException(ExceptionCode.E_TEMP_FILES_DIR_ERROR, f.getAbsolutePath()); 
            }
        }
        
        return deployPath ; 
        
    }
    
    /**
     * Same rule as getDeployPath, for the folder that receives the copied archive before it is
     * extracted.
     */
    protected static String getStagingPath()
    {
        String basePath = J2EEServerUtil.getInstance().getTemporaryFilesDirectory();
        String stagingPath  = basePath + File.separator + INSO_DEPLOY_FOLDER + File.separator + INSO_DEPLOY_STAGING; 
        
        File f = new File(stagingPath); 
        if (!f.exists())
        {
            if (!f.mkdirs())
            {
                throw new EngineRuntimeException(ExceptionCode.E_TEMP_FILES_DIR_ERROR, f.getAbsolutePath()); 
            }
        }
        
        return stagingPath; 
        
    }
    /**
     * Base folder that holds install.properties and the temporary marker files written by
     * startDeploy.
     */
    public static String getDeployBasePath()
    {
        
        String basePath = J2EEServerUtil.getInstance().getTemporaryFilesDirectory();
        String deployBasePath  = basePath + File.separator + INSO_DEPLOY_FOLDER ; 
        
        File f = new File(deployBasePath); 
        if (!f.exists())
        {
            if (!f.mkdirs())
            {
                throw new EngineRuntimeException(ExceptionCode.E_TEMP_FILES_DIR_ERROR, f.getAbsolutePath()); 
            }
        }
        
        return deployBasePath; 
    }
    

   /**
    * Claims the deployment through the marker file INSO/install.properties. It returns
    * DEPLOY_EXISTS when SUCCESS is recorded for the same version. It returns DEPLOY_CONCURRENT
    * while a recent INSTALLING marker exists or when the link loses. Otherwise it writes an
    * INSTALLING marker and returns DEPLOY_CONTINUE.
    */
   protected static int startDeploy()
  {
      
       // Supplies a numeric suffix from 0 to 998998, so concurrent starters are unlikely to write
       // to the same temp file.
       Random r = new Random();
      
      // Every process shares this one marker path, which is what lets the processes coordinate.
      String destfilename = getDeployBasePath() + File.separator + "install.properties"; 
      
      if (logger.isDetailTraceEnabled())
      {
          logger.traceDetail("INSODeplyment - DeployBasePath=" + getDeployBasePath() +  "   destfilename=" + destfilename); 
      }
      File existingDeploy = new File(destfilename); 
      
      boolean continueDeploy = false; 
      if (existingDeploy.exists())
      {
          try
          {
              Properties props = new Properties(); 
              
              InputStream is = new FileInputStream(existingDeploy);
              props.load(is); 
              
              String status = props.getProperty(INSTALL_STATUS); 
              String version = props.getProperty(INSTALLED_VERSION); 
              is.close(); 
              
              if (logger.isDetailTraceEnabled())
              {
                  logger.traceDetail("INSODeplyment - There is a existing INSO deploy exists , status=" + status +" version="+version); 
                  logger.traceDetail("INSODeplyment - Check for the file " + existingDeploy + " and InstallStatus");
              }
              
              // A missing or empty status, or FAIL, counts as no usable deployment: the marker is
              // deleted so the link below can claim it again.
              if (status == null || status.length() <= 0 || INSTALL_STATUS_FAIL.equalsIgnoreCase(status))
              {
                  existingDeploy.delete(); 
                  continueDeploy = true; 
              }
              else if (INSTALL_STATUS_INSTALLING.equalsIgnoreCase(status)) 
              {
                    if (logger.isDetailTraceEnabled())
                      {
                          logger.traceDetail("INSODeplyment - There is probably another instance is installing " );  
                      }
                    // The recovery time is given in seconds through a system property, default
                    // 1800; 1800 becomes 1,800,000 ms, and a non-numeric value makes
                    // Integer.parseInt throw NumberFormatException out of this method.
                    String recoverSeconds = System.getProperty("INSO_DEPLOY_RECOVERY_TIME", "1800"); // 30 minutes 
                    long sec = Integer.parseInt(recoverSeconds) * 1000 ;
                    long lastmod = existingDeploy.lastModified(); 
                    if ((System.currentTimeMillis()-lastmod) <= sec) // recently modified: treat as another instance still installing
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("INSODeplyment - Returning Concurrent Deployment " );
                        }
                        // Same value as DEPLOY_CONCURRENT.
                        return -1;
                    }
                    else // stale stake file: the earlier install probably failed
                    {
                        existingDeploy.delete();
                        continueDeploy = true; 
                    }
              }
              else if (INSTALL_STATUS_SUCCESS.equalsIgnoreCase(status))
              {
                  // A SUCCESS marker without a version cannot be compared, so it is discarded and
                  // the deployment redone.
                  if (version == null)
                  {
                      existingDeploy.delete(); 
                      continueDeploy = true; 
                  }
                  else if (version.equalsIgnoreCase(INSOVersion))
                  {
                      if (logger.isDetailTraceEnabled())
                      {
                          logger.traceDetail("INSODeplyment - There is no need to redeploy, already deployed the right version : " + version);
                      }
                      
                      return DEPLOY_EXISTS; // already deployed 
                  }
                  else
                  {
                      if (logger.isDetailTraceEnabled())
                      {
                          logger.traceDetail("INSODeplyment - Continue to deploy, changing version from :"+ version + " to: " + INSOVersion ); 
                      }
                      // The version has changed: the old marker is removed so the new deployment
                      // can claim it below.
                      existingDeploy.delete(); 
                      continueDeploy = true; 
                  }
              }
              
              
          }
          catch(IOException e)
          {
              logger.error("INSODeplyment - Error when loading the existing INSO deployment stake file"); 
              throw new EngineRuntimeException(e,ExceptionCode.CBR_INSO_INSTALL_ERROR,null); 
          }
      }
      else
      {
          continueDeploy = true; 
      }
      
      
      // A status that matches none of the branches, for example DONE, leaves continueDeploy false
      // and ends here with an install error rather than a redeploy.
      if (!continueDeploy)
      {
          throw new EngineRuntimeException(ExceptionCode.CBR_INSO_INSTALL_ERROR,"unexpected INSO install logic error"); 
      }
      
      
      
     //  creating the actual stake file ... 
      
      String tempfilename = getDeployBasePath() + File.separator + "inso.install.temp" + r.nextInt(999999); 
      
      File tempFile = new File(tempfilename); 
      // An old temp file with the same random name is removed so that its content cannot be mixed
      // into the new marker.
      if (tempFile.exists())
      {
          logger.warn(" INSODeplyment - Temp file exists ! this should happen rarely! " + tempfilename);
          tempFile.delete(); 
      }
      
      try
      {
          if (logger.isDetailTraceEnabled())
           {
               logger.traceDetail("INSODeplyment - Creating install.properties and adding InstallStatus and InstalledVersion"); 
           }
          // The whole marker is written to a private temp file first, so the shared name never
          // shows a half-written file.
          tempFile.createNewFile(); 
          
          BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), Charsets.getUTF8Encoding()));
          
          
          fw.write(INSTALL_STATUS +"=" + INSTALL_STATUS_INSTALLING); 
          fw.write(System.getProperty("line.separator")); 
          fw.write(INSTALLED_VERSION + "=" + INSOVersion); 
          fw.write(System.getProperty("line.separator")); 
          fw.flush();
          fw.close(); 
         
          // link the temp file into place, which fails when the marker exists already, that is
          // when another deployment got there first
          File destFile = new File(destfilename); 
          try
          {
              // A hard link gives the marker its full content in one step; removing the temp name
              // afterwards in finally leaves install.properties intact.
              Files.createLink(destFile.toPath(), tempFile.toPath()); 
          }
          catch (FileAlreadyExistsException e)
          {
              logger.warn("INSODeplyment - There must be anothe current deployment going on "); 
              return DEPLOY_CONCURRENT; 
          }
          
          if (logger.isDetailTraceEnabled())
           {
               logger.traceDetail("INSODeplyment - Created install.properties  with INSTALLING status"); 
               logger.traceDetail("INSODeplyment - Starting to deploy !"); 
           }
      }
      catch (IOException e)
      {
          logger.error("INSODeplyment - Error in start INSO deploy " + e.getMessage());
          throw new EngineRuntimeException(e,ExceptionCode.CBR_INSO_INSTALL_ERROR,null); 
      }
      finally
      {
          // Removes the temp file whenever it is still present: after a successful link, a failed
          // one or a write error.
          if (tempFile != null && tempFile.exists())
          {
              tempFile.delete(); 
          }
      }
      
      // The caller now owns the deployment and must call laydownFiles and then finishDeploy to
      // replace the INSTALLING marker.
      return DEPLOY_CONTINUE; 
  }
  
  /**
   * Overwrites the marker in place with SUCCESS, the version and LIBRARY_PATH, so later
   * startDeploy calls for the same version return DEPLOY_EXISTS; it must run after laydownFiles
   * because the library path comes from the extracted bin folder.
   */
  protected static void finishDeploy()
  {

      if (logger.isDetailTraceEnabled())
      {
          logger.traceDetail("INSODeplyment - Finishing the deployment"); 
      }
      
      String filename = getDeployBasePath() + File.separator + "install.properties"; 
      File stakeFile = new File(filename); 
      try
      {
          BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(stakeFile),Charsets.getUTF8Encoding()));
          
          fw.write(INSTALL_STATUS + "=" + INSTALL_STATUS_SUCCESS); 
          fw.write(System.getProperty("line.separator")); 
          fw.write(INSTALLED_VERSION + "=" + INSOVersion); 
          fw.write(System.getProperty("line.separator")); 
          // Requires at least one extracted entry in the bin folder, since this path must be
          // non-null for the next line.
          String insoPath = getINSOBinaryPath(); 
          // Doubles each backslash because Properties.load treats a backslash as an escape;
          // C:\t\INSO\bin\x is written as C:\\t\\INSO\\bin\\x and reads back as the original.
          String newInsoPath = insoPath.replaceAll("\\\\", "\\\\\\\\");
          fw.write("LIBRARY_PATH=" + newInsoPath); 
          fw.write(System.getProperty("line.separator")); 
          
          fw.flush(); 
          fw.close(); 
          
          if (logger.isDetailTraceEnabled())
          {
             logger.traceDetail("INSODeplyment - Finished the INSO filter"); 
          }
          
      }
      catch(IOException e)
      {
          logger.error("INSODeplyment - Error writing finish deploy ");
          throw new EngineRuntimeException(e,ExceptionCode.CBR_INSO_INSTALL_ERROR,null); 
      }
      
  }
  /**
   * Copies the archive resource to staging, extracts it into the bin folder and sets permissions
   * on Unix paths; it does not touch the marker, and _deployINSO calls it only after startDeploy
   * returns DEPLOY_CONTINUE.
   */
  public static void laydownFiles()
  {
      
      
          InputStream is = null;
          String insoPath = INSODeployment.getDeployPath();
          String insoStagingPath = INSODeployment.getStagingPath();
          // Removes everything in the bin folder, including files left by an older version, before
          // extraction; the folder itself is created again just below.
          deleteFolder(new File(insoPath));
          File insoDir = new File(insoPath);
          if (!insoDir.exists())
          {
              // The throw happens only when error logging is enabled; otherwise a failed mkdirs
              // passes without an exception here.
              if (!insoDir.mkdirs() && logger.isErrorEnabled())
              {
                  throw new EngineRuntimeException(ExceptionCode.E_TEMP_FILES_DIR_ERROR,
                          insoDir.getAbsolutePath());
              }
          }
          
          File insoStagingDir = new File(insoStagingPath);
          if (!insoStagingDir.exists())
          {
              if (!insoStagingDir.mkdirs() && logger.isErrorEnabled())
              {
                  throw new EngineRuntimeException(ExceptionCode.E_TEMP_FILES_DIR_ERROR,
                          insoStagingDir.getAbsolutePath());
              }
          }
          
          File insoStagingZip = new File(insoStagingPath + File.separator + INSO_BINARY_FILE);
          
          // A copy left in staging by an earlier run is deleted before the archive is copied
          // again.
          if (insoStagingZip.exists())
          {
              logger.warn("INSODeplyment - Inso staging file " + insoStagingZip + " exists and will be replaced ");
              insoStagingZip.delete();
              insoStagingZip = new File(insoStagingPath + File.separator + INSO_BINARY_FILE);
          }
          
          ClassLoader cl = INSODeployment.class.getClassLoader(); 
          if (logger.isDetailTraceEnabled())
              logger.traceDetail("INSODeplyment - Trying to Retrive  res/" + INSO_BINARY_FILE );
          
          is = cl.getResourceAsStream("res/" + INSO_BINARY_FILE);
          try {
        	  // fall back to the archive at the class path root if the res/ copy is missing or empty
        	  if (is == null || is.available() <= 0)
        	  {
                  if (logger.isDetailTraceEnabled())
                      logger.traceDetail("INSODeplyment - Trying to Retrive  " + INSO_BINARY_FILE);
        	      is = cl.getResourceAsStream(INSO_BINARY_FILE);
        	  }
        	 }
        	  catch (IOException e2) {
        		// An IOException from available() is only printed, and copying goes on with the
        		// stream as it stands.
        		e2.printStackTrace();
        	}
          try
          {
          	// Copies the resource into the staging file in 4 KB chunks until read returns -1.
          	FileOutputStream to = new FileOutputStream(insoStagingZip);
              byte buffer[] = new byte[4096];
              int bytes_read;
              while ((bytes_read = is.read(buffer)) != -1)
                  to.write(buffer, 0, bytes_read);
              to.flush();
              to.close();
          }
          catch (IOException e)
          {
              logger.error("INSODeplyment - Error when initialize the deployment for INSO : " + e.getMessage());
              throw new EngineRuntimeException(e, ExceptionCode.CBR_INSO_INSTALL_ERROR, null);
          }
          
          // Same folder as insoPath; extraction writes into the freshly cleared bin folder.
          String installPath = INSODeployment.getDeployPath();
          if (logger.isDetailTraceEnabled())
              logger.traceDetail("INSODeplyment - " + INSO_BINARY_FILE + " copied to staging area, We are extracting the INSO to " + installPath);
          
          File installFolder = new File(installPath);
          if (!installFolder.exists()){
              installFolder.mkdirs();
          }
          
          try
          {
              // ZipFile reads the archive's central directory; a ZipException switches to the
              // stream-based extraction below, while any other IOException ends the install with
              // an error.
              ZipFile jf = new ZipFile(insoStagingZip);
              Enumeration<ZipEntry> ej = (Enumeration<ZipEntry>)jf.entries();
              while (ej.hasMoreElements())
              {
                  ZipEntry je = ej.nextElement();
                  if (!je.isDirectory())
                  {
                      // Zip entry names always use '/', so the parent folder is created first:
                      // lib/x/a.so gives dir lib/x and the file installPath/lib/x/a.so, while a
                      // top-level a.so has x = -1 and dir "".
                      int x = je.getName().lastIndexOf("/");
                      String dir = "";
                      if (x >= 0)
                      {
                          dir = je.getName().substring(0, x);
                      }
                      
                      File f = new File(installPath +File.separator +dir);
                      f.mkdirs();                     
                      
                      File innerfile = new File(installPath +File.separator + je.getName());
                      FileOutputStream fos = new FileOutputStream(innerfile);
                      InputStream jis = jf.getInputStream(je); // get the input
                                                               // stream
                      byte buf[] = new byte[32768];
                      int len = 0;
                      // Copies the entry in 32 KB chunks and stops at the first read that returns
                      // 0 or -1.
                      do
                      {
                          len = jis.read(buf);
                          if (len > 0)
                          {
                              fos.write(buf, 0, len);
                          }
                      }
                      while (len > 0);
                      fos.close();
                  }
              }
              logger.info("INSODeplyment - Successfully extracted the INSO");
          }
          catch (ZipException e)
          {
              /**
               * ZipFile could not read the archive, so extract it again
               * with a ZipInputStream instead.
               */
              logger.info("INSODeplyment - Java zip file mechnism does not work, using ZipInputStream ");
              
              FileInputStream fis = null;
              try
              {
                  // Reopens the staging copy from its start; any files written by the failed
                  // ZipFile pass are overwritten, because FileOutputStream truncates them.
                  fis = new FileInputStream(insoStagingPath + File.separator + INSO_BINARY_FILE);
                  ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis));
                  ZipEntry je;
                  // ZipInputStream reads the local entry headers in sequence and does not depend
                  // on the central directory that ZipFile parses.
                  while ((je = zin.getNextEntry()) != null)
                  {
                      
                      if (!je.isDirectory())
                      {
                          int x = je.getName().lastIndexOf("/");
                          String dir = "";
                          if (x >= 0)
                          {
                              dir = je.getName().substring(0, x);
                          }
                          
                          File f = new File(installPath +File.separator +dir);
                          f.mkdirs();
                          
                          File innerfile = new File(installPath +File.separator + je.getName());
                          FileOutputStream fos = new FileOutputStream(innerfile);
                          byte buf[] = new byte[32768];
                          int len = 0;
                          do
                          {
                              // Returns data of the current entry only and -1 at its end, so each
                              // loop copies exactly one entry.
                              len = zin.read(buf);
                              if (len > 0)
                              {
                                  fos.write(buf, 0, len);
                              }
                          }
                          while (len > 0);
                          fos.close();
                      }
                  }
              }
              catch (IOException ee)
              {
                  logger.error("INSODeplyment - Error expanding the inso jar file using the zipInputStream mechanism");
                  throw new EngineRuntimeException(ee, ExceptionCode.CBR_INSO_INSTALL_ERROR, null);
              }
              finally
              {
                  
                  if (fis != null)
                  {
                      try
                      {
                          fis.close();
                      }
                      catch (IOException e1)
                      {
                      }
                  }
              }
          }
          catch(IOException e)
          {
             logger.error(" error expanding the inso jar file" ); 
             throw new EngineRuntimeException(e,ExceptionCode.CBR_INSO_INSTALL_ERROR,null);
          }
          
          /**
           * We need to change the permission on the files for non-Windows platforms
           */
          String insoBinPath = INSODeployment.getINSOBinaryPath() + File.separator;
          // The platform is judged from the path alone: a binary path containing win-x86 in any
          // case counts as Windows, while a path such as .../bin/linux-x86-64 gets chmod.
          boolean unixPlatform = true;
          if (insoBinPath.toLowerCase().indexOf("win-x86") > -1)
              unixPlatform = false;
          
          if (unixPlatform)
          {
              if (logger.isDetailTraceEnabled()){
                  logger.traceDetail(" Changing the permissions to (chmod 755 ..//) in   " + insoBinPath);
              }
              
              try
              {
                  // This single-string form of exec splits on whitespace, and ../ resolves against
                  // the binary folder given as working directory, so the command recursively sets
                  // 755 on the bin folder; its output is read to the end before the process is
                  // destroyed.
                  Process p = Runtime.getRuntime().exec("chmod -R 755 ../", null, new File(insoBinPath));
                  
                  String line = null;
                  BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(), Charsets.getUTF8Encoding()));
                  while ((line = input.readLine()) != null)
                  {
                      if (logger.isDetailTraceEnabled())
                          logger.traceDetail(line);
                  }
                  input.close();
                  p.destroy();
              }
              catch (Throwable e)
              {
                  logger.warn(" Error in chmod for  files : " + insoBinPath);
                  e.printStackTrace();
              }
              
              // Uses the array form of exec, so a path that contains spaces stays a single
              // argument to chmod.
              String exporterPath = INSODeployment.getINSOBinaryPath() + File.separator+ "exporter";
              File ex = new File(exporterPath);
              if (ex.exists())
              {
                  if (logger.isDetailTraceEnabled()){
                      logger.traceDetail(" Changing the permissions to 777 for   " + exporterPath);
                  }
                  
                  try
                  {
                      Process p = Runtime.getRuntime().exec(new String[] {"chmod", "777", exporterPath});
                      String line = null;
                      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(), Charsets.getUTF8Encoding()));
                      while ((line = input.readLine()) != null)
                      {
                          if (logger.isDetailTraceEnabled())
                              logger.traceDetail(line);
                      }
                      input.close();
                      p.destroy();
                  }
                  catch (Throwable e)
                  {
                      logger.warn(" error in chmod for the export file : " + exporterPath);
                  }
              }
              
              // Same 777 treatment as exporter, applied only when this file exists in the binary
              // folder.
              String ibmfndcmPath = INSODeployment.getINSOBinaryPath() + File.separator + "ibmfndcm";
              File ibmfndcm = new File(ibmfndcmPath);
              if (ibmfndcm.exists())
              {
                  if (logger.isDetailTraceEnabled()){
                      logger.traceDetail(" Changing the permissions to 777 for   " + ibmfndcmPath);
                  }   
                  try
                  {
                      Process p = Runtime.getRuntime().exec(new String[] {"chmod", "777", ibmfndcmPath});
                      String line = null;
                      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(), Charsets.getUTF8Encoding()));
                      while ((line = input.readLine()) != null)
                      {
                          if (logger.isDetailTraceEnabled())
                              logger.traceDetail(line);
                      }
                      input.close();
                      p.destroy();
                  }
                  catch (Throwable e)
                  {
                      logger.warn(" error in chmod for the export file : " + ibmfndcmPath);
                  }
               }
                else
                {
                    // A missing file only produces a trace message.
                    if (logger.isDetailTraceEnabled()) logger.traceDetail(ibmfndcmPath + "  does not exists. So attempt to change the permissions failed" );
                }
    }

  }
  

  /**
   * Loads every file whose name ends in .so from the binary folder, in listFiles order, and does
   * not descend into subfolders; it needs a deployed bin folder, because a null path makes the
   * File constructor throw NullPointerException.
   */
  public static synchronized void loadLibrary(){
      if (loaded) return;      
      File binFolder = new File(INSODeployment.getINSOBinaryPath());
      File[] fs = binFolder.listFiles();
      for (File f : fs){
          if (f.getName().endsWith(".so"))
              System.load(f.getAbsolutePath());
      }
      // Set only after every load has succeeded, so a load error leaves it false and a later call
      // tries all the files again.
      loaded = true;
  }
  

    /**
     * Deletes depth first, removing the children before their folder, because File.delete does not
     * remove a folder that still has contents; a path that does not exist is ignored, and failed
     * deletions are not reported.
     */
    public static void deleteFolder(File dir)
    {
        if (!dir.exists())
            return;
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                deleteFolder(new File(dir, children[i]));
            }
        }
        dir.delete();
    }
    
}
