/*
 * Runs the engine's server startup and its matching shutdown. startASSystem runs start under the
 * system identity. start uses the started flag so its body runs once until destroy or a failed
 * start clears it; it fills the caller's startupContext map with environment and component version
 * entries and first calls initDestroyCalls to build the shutdown action. destroy runs that action
 * as system, with shuttingDown set while it runs, then resets the state so start can run again.
 * Class-level synchronization serializes start, destroy and disableStartupUtility, while the
 * separate sync lock guards only shuttingDown.
 */
package com.fentanix.engine.init;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.JarManifest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.content.ExtContentIdCache;
import com.fentanix.engine.content.fcprovider.tsm.TsmFCP;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.tasks.ScheduledPoolExecutor;
import com.fentanix.engine.tasks.WorkerPoolExecutor;
import com.fentanix.engine.util.EngineToApiInjecter;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.gcd.BootstrapConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class StartupUtility
{
  protected static final Logger logger = Logger.getLogger(StartupUtility.class, SubSystem.Engine);
  /**
   * Set when a startup attempt begins and cleared by destroy or by an EngineRuntimeException in
   * start; while it is true, start does nothing.
   */
  private static boolean started = false;
  /**
   * Built by initDestroyCalls during start and set to null by destroy, so it is non-null only
   * between a start and the next destroy.
   */
  private static PrivilegedExceptionAction shutDownCalls;
  
  private static Properties loadFile(String fileName)
    throws Exception
  {
    // A missing resource gives a null stream, which makes Properties.load throw
    // NullPointerException. Both callers catch Exception, so whenever this method returns, its
    // result is non-null.
    ClassLoader cl = StartupUtility.class.getClassLoader();
    InputStream is = cl.getResourceAsStream(fileName);
    Properties rawMap = new Properties();
    rawMap.load(is);
    is.close();
    return rawMap;
  }
  
  public static synchronized void startASSystem(final HashMap startupContext)
  {
    // start is synchronized on the class, as this method is, so the nested call re-enters the same
    // monitor without blocking.
    CallState.doAsSystem(new PrivilegedExceptionAction()
    {
      public Object run()
      {
        StartupUtility.start(startupContext, "System");
        
        return startupContext;
      }
    });
  }
  
  private static synchronized void start(HashMap startupContext, String startupUser)
  {
    // Repeat calls after a successful startup, or after disableStartupUtility, return at once
    // without touching startupContext.
    if (false == started)
    {
      try
      {
        if (logger.isInfoEnabled()) {
          logger.info("Begin server startup");
        }
        System.setProperty("verity.resource.pool.timeoutenable", "false");
        // The flag is set before the work, so a call that re-enters start during startup returns
        // early. Only EngineRuntimeException clears it again; any other unchecked exception
        // escapes with the flag still set.
        started = true;
        // A null map is replaced by a local one so the puts below need no checks; the caller does
        // not see its entries.
        if (startupContext == null) {
          startupContext = new HashMap();
        }
        // Failures in this block are logged and startup carries on. These cover the
        // error-logger check and the version banner. The injector init follows in its own block.
        try
        {
          // Built first so that shutDownCalls is ready for destroy even if a later startup step
          // fails.
          initDestroyCalls();
          Logger.checkErrorLoggerInitialization(J2EEServerUtil.getInstance().getTemporaryFilesDirectory());
          Properties props = loadFile("engine-ver.properties");
          if (props != null)
          {
            String startupMsg = props.getProperty("StartupMessage") + " on " + J2EEServerUtil.getInstance().getServerInstanceName();
            System.out.println("===============================================================================");
            System.out.println(startupMsg);
            System.out.println("===============================================================================");
            // A key missing from the properties resource shows up as the text "null" in these
            // concatenations.
            startupContext.put("Product Name", props.getProperty("buildPrd") + " - " + props.getProperty("buildVersion"));
            startupContext.put("Build Version", props.getProperty("buildLine"));
            startupContext.put("Startup Message", startupMsg);
          }
        }
        catch (Exception e)
        {
          logger.error("Error during startup banner initialization: ", e);
        }
        try
        {
          EngineToApiInjecter.init();
        }
        catch (Exception e)
        {
          logger.error("Error during injector initialization: ", e);
        }
        // These core steps run in this order with no local catch. An EngineRuntimeException from
        // any of them aborts startup and resets started, and none of the entries after them are
        // written.
        PCH.startPchListener();
        ServerCallContext.preloadJNDI();
        ObjectStoreCache.getStaticObjectStoreCache();
        EngineToApiInjecter.setServiceCreds(GCDHelper.getSecurityConfigurationUsername(null), GCDHelper.getSecurityConfigurationPassword(null));
        DomainContext.startupMaster();
        GCD.getContextInfo(startupContext);
        startupContext.put("Start Time", new Date());
        startupContext.put("J2EEUtil", J2EEUtil.getInstance().getClass().getName());
        startupContext.put("Operating System", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        startupContext.put("Working Directory", System.getProperty("user.dir"));
        startupContext.put("Classpath", System.getProperty("java.class.path"));
        // startASSystem always passes "System", so this entry is present on that path.
        if (startupUser != null) {
          startupContext.put("Server Startup Context", startupUser);
        }
        String hostName = null;
        try
        {
          hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex) {}
        // An unresolvable host leaves hostName null, and HashMap stores that null value under
        // Local Host.
        startupContext.put("Local Host", hostName);
        startupContext.put("Available Processors", Integer.valueOf(Runtime.getRuntime().availableProcessors()));
        String log4jConfig = System.getProperty("log4j.configuration");
        if (log4jConfig != null)
        {
          // skipTLC only adds a note to the recorded value; the entry is written only when
          // log4j.configuration is set.
          boolean skipTLC = ConfigValueLookup.getValueAsBoolean("skipTLC", false);
          if (skipTLC) {
            startupContext.put("Log4j Configuration", log4jConfig + " (skipTLC=true)");
          } else {
            startupContext.put("Log4j Configuration", log4jConfig);
          }
        }
        startupContext.put("Log File Location", J2EEServerUtil.getInstance().getTemporaryFilesDirectory());
        startupContext.put("PE Client Build", getPEBuildNumber());
        startupContext.put("PCH Listener", getPCHBuildNumber());
        Properties insoProps = null;
        try
        {
          // An absent or unreadable INSO resource is swallowed here, and the branch below then
          // logs it as not installed.
          insoProps = loadFile("res/INSO.properties");
        }
        catch (Exception e) {}
        if (insoProps != null)
        {
          String insoVer = insoProps.getProperty("VERSION");
          startupContext.put("INSO Version", insoVer);
          if (logger.isInfoEnabled()) {
            logger.info("INSO Version: " + insoVer);
          }
        }
        else if (logger.isInfoEnabled())
        {
          logger.info("INSO Version: Not installed.");
        }
        String versionInfo = null;
        // versionInfo feeds only the logs. The CSE Client Version entry is written only when the
        // jar is installed and the version text was found.
        if (CBRConfiguration.isK2VerityJarInstalled())
        {
          versionInfo = getVersionFileContents("k2_Version.txt");
          if (versionInfo == null)
          {
            versionInfo = "Unknown client version.";
          }
          else
          {
            startupContext.put("CSE Client Version", versionInfo);
            if (logger.isInfoEnabled()) {
              logger.info("CSE Client Version: " + versionInfo);
            }
          }
        }
        else
        {
          versionInfo = "Not installed.";
        }
        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("CSE Client Version: " + versionInfo);
        }
        String cascadeBuildNbr = getCascadeBuildNumber();
        startupContext.put("Content Search Services Client Version", cascadeBuildNbr);
        if (logger.isInfoEnabled()) {
          logger.info("Content Search Services Client Version: " + cascadeBuildNbr);
        }
        startupContext.put("Liquent VistaJ API Version", getVistaJBuildNumber());
        startupContext.put("Content Integrator API Version", getVbrBuildNumber());
        startupContext.put("TSM API Version", getTsmApiBuildNumber());
        try
        {
          String jarName = "waltz.jar";
          String[] manifestNames = { "Implementation-Version" };
          // Only the first returned attribute value is used. A null or empty list, or any
          // exception, leaves the Waltz Version entry out.
          List attributes = JarManifest.getManifestAttributes(null, jarName, manifestNames);
          String waltzVersion = null;
          if ((attributes != null) && (!attributes.isEmpty())) {
            waltzVersion = (String)attributes.get(0);
          }
          if (waltzVersion != null)
          {
            startupContext.put("Waltz Version", waltzVersion);
            if (logger.isInfoEnabled()) {
              logger.info("Waltz Version: " + waltzVersion);
            }
          }
        }
        catch (Exception e) {}
        try
        {
          String jarName = "sonata.jar";
          String[] manifestNames = { "Implementation-Version" };
          // Same lookup as for waltz.jar; Sonata Version is recorded only when a value is found.
          List attributes = JarManifest.getManifestAttributes(null, jarName, manifestNames);
          String sonataVersion = null;
          if ((attributes != null) && (!attributes.isEmpty())) {
            sonataVersion = (String)attributes.get(0);
          }
          if (sonataVersion != null)
          {
            startupContext.put("Sonata Version", sonataVersion);
            if (logger.isInfoEnabled()) {
              logger.info("Sonata Version: " + sonataVersion);
            }
          }
        }
        catch (Exception e) {}
        if (logger.isInfoEnabled()) {
          logger.info("Server startup completed");
        }
      }
      catch (EngineRuntimeException ert)
      {
        // Allow a later startup attempt after a failure
        started = false;
        throw ert;
      }
    }
  }
  
  /**
   * Reads two public static String fields of the build stamp class by reflection and joins them
   * with a space, so fields holding V and L give "V L". If the class or either field is absent,
   * forName or getField throws and the result stays "Unknown".
   */
  private static String getPEBuildNumber()
  {
    String peBuildNumber = "Unknown";
    try
    {
      Class peBuildStampClass = Class.forName("filenet.vw.toolkit.utils.VWBuildStamp");
      
      Field buildVersion = peBuildStampClass.getField("buildVersion");
      
      Field buildLine = peBuildStampClass.getField("buildLine");
      if ((null != buildLine) && (null != buildVersion)) {
        // Field.get ignores its argument for static fields, so passing the Field object itself as
        // the receiver still reads the static value.
        peBuildNumber = (String)buildVersion.get(buildVersion) + " " + (String)buildLine.get(buildLine);
      }
    }
    catch (Exception exception) {}
    return peBuildNumber;
  }
  
  /**
   * Same reflection pattern as getPEBuildNumber, applied to the PCH version class, with "Unknown"
   * as the fallback.
   */
  private static String getPCHBuildNumber()
  {
    String pchBuildNumber = "Unknown";
    try
    {
      Class pchBuildStampClass = Class.forName("com.fentanix.pch.Version");
      Field buildVersion = pchBuildStampClass.getField("buildVersion");
      Field buildLine = pchBuildStampClass.getField("buildLine");
      
      if ((null != buildLine) && (null != buildVersion)) {
        pchBuildNumber = (String)buildVersion.get(buildVersion) + " " + (String)buildLine.get(buildLine);
      }
    }
    catch (Exception exception) {}
    return pchBuildNumber;
  }
  
  private static String getCascadeBuildNumber()
  {
    return CSEManager.getVersion();
  }
  
  private static String getTsmApiBuildNumber()
  {
    return TsmFCP.getTsmApiVersion();
  }
  
  /**
   * Asks JarManifest for the Implementation-Version attribute of the Vista entry in vista.jar. A
   * null list keeps "Unknown"; otherwise the first value is returned.
   */
  private static String getVistaJBuildNumber()
  {
    String jarFileName = "vista.jar";
    String entryName = "Vista";
    final String[] MANIFEST_ATTRIBUTE_NAMES = { "Implementation-Version" };
    String version = "Unknown";
    
    List<String> attributeValues = JarManifest.getManifestEntryAttributes(null, jarFileName, entryName, MANIFEST_ATTRIBUTE_NAMES);
    if (null != attributeValues) {
      version = attributeValues.get(0);
    }
    return version;
  }
  
  private static String getVbrBuildNumber()
  {
    String jarFileName = "vbr_ce.jar";
    String entryName = "com/venetica/vbr";
    final String[] MANIFEST_ATTRIBUTE_NAMES = { "Specification-Version", "Implementation-Version" };
    String version = "Unknown";
    
    List<String> attributeValues = JarManifest.getManifestEntryAttributes(null, jarFileName, entryName, MANIFEST_ATTRIBUTE_NAMES);
    if (null != attributeValues) {
      // With the two attributes found as S and I, the result is "S (I)", with the specification
      // version first.
      version = attributeValues.get(0) + " (" + attributeValues.get(1) + ")";
    }
    return version;
  }
  
  /**
   * Returns up to the first 1024 characters of a text resource, or null if the resource is absent
   * or empty. If anything fails, it returns the exception's stack trace text instead, so a caller
   * that checks only for null records that trace as the content.
   */
  private static String getVersionFileContents(String txtFile)
  {
    String contents = null;
    URL url = null;
    URL urlx = null;
    try
    {
      // Prefer a copy of the file that lives inside a jar
      Enumeration en = BootstrapConfig.class.getClassLoader().getResources(txtFile);
      while (en.hasMoreElements())
      {
        urlx = (URL)en.nextElement();
        // A "!" in the URL's file part marks a path inside a jar, as in
        // "/lib/a.jar!/k2_Version.txt". The first such match wins; if there is none, the plain
        // class loader resource is read instead.
        if ((urlx.getFile() != null) && (urlx.getFile().indexOf("!") != -1))
        {
          url = urlx;
          break;
        }
      }
      String filen = "";
      InputStream is = null;
      if (url != null)
      {
        filen = url.getFile().trim();
        // Decoding runs only when an encoded space is present, so "/my%20dir/a.jar!/x" becomes
        // "/my dir/a.jar!/x".
        if (filen.lastIndexOf("%20") != -1) {
          filen = URLDecoder.decode(filen, "UTF-8");
        }
        String fileSpec = "file:";
        // Makes sure the path has a file: scheme: "lib/a.jar!/x" and "/lib/a.jar!/x" both become
        // "file:/lib/a.jar!/x", and the next step turns that into "jar:file:/lib/a.jar!/x".
        if (!filen.substring(0, fileSpec.length()).equalsIgnoreCase(fileSpec)) {
          if (!filen.startsWith("/")) {
            filen = fileSpec + "/" + filen;
          } else {
            filen = fileSpec + filen;
          }
        }
        URL jarurl = new URL("jar:" + filen);
        JarURLConnection jarCon = (JarURLConnection)jarurl.openConnection();
        is = jarCon.getInputStream();
      }
      else
      {
        is = BootstrapConfig.class.getClassLoader().getResourceAsStream(txtFile);
      }
      if (is != null)
      {
        InputStreamReader isr = new InputStreamReader(is, Charsets.CHARSET_UTF_8);
        char[] cbuf = new char[1024];
        try
        {
          // A single read call may return fewer characters than are available, and whatever it
          // returns, at most 1024, is the result. A return of -1 for an empty stream leaves
          // contents null.
          int len = isr.read(cbuf, 0, cbuf.length);
          if (len > 0) {
            contents = new String(cbuf, 0, len);
          }
        }
        finally
        {
          isr.close();
        }
      }
    }
    catch (Exception ex)
    {
      contents = Exceptions.printStackTrace(ex);
    }
    return contents;
  }
  
  /**
   * Builds the shutdown action that destroy runs. It stops the scheduled and worker pools, the
   * domains, the content id cache and the counters, each in its own try so one failure is logged
   * and the rest still run, and then stops the PCH listener.
   */
  private static void initDestroyCalls()
  {
    shutDownCalls = new PrivilegedExceptionAction()
    {
      public Object run()
      {
        if (StartupUtility.logger.isInfoEnabled()) {
          StartupUtility.logger.info("Starting server shutdown");
        }
        try
        {
          if (StartupUtility.logger.isSummaryTraceEnabled()) {
            StartupUtility.logger.traceSummary("Stopping work manager");
          }
          ScheduledPoolExecutor.getInstance().shutdown();
          WorkerPoolExecutor.getInstance().shutdown();
        }
        catch (Throwable t)
        {
          StartupUtility.logger.error("Error during shutdown of work manager: ", t);
        }
        try
        {
          if (StartupUtility.logger.isSummaryTraceEnabled()) {
            StartupUtility.logger.traceSummary("Stopping domains");
          }
          DomainContext.shutdownMaster();
        }
        catch (Throwable t)
        {
          StartupUtility.logger.error("Error during shutdown of domains: ", t);
        }
        try
        {
          if (StartupUtility.logger.isSummaryTraceEnabled()) {
            StartupUtility.logger.traceSummary("Stopping advanced storage content id cache");
          }
          // An IllegalStateException from this step, as from the counters step below, is ignored
          // without logging; any other Throwable is logged as an error.
          ExtContentIdCache.shutdownCache();
        }
        catch (IllegalStateException is) {}catch (Throwable t)
        {
          StartupUtility.logger.error("Error during shutdown of advanced storage content id cache: ", t);
        }
        try
        {
          if (StartupUtility.logger.isSummaryTraceEnabled()) {
            StartupUtility.logger.traceSummary("Stopping advanced storage counters");
          }
          ConnectivityTask.shutdownCounters();
        }
        catch (IllegalStateException is) {}catch (Throwable t)
        {
          StartupUtility.logger.error("Error during shutdown of advanced storage counters: ", t);
        }
        // This call is not wrapped, so anything it throws leaves the action, and destroy's finally
        // block still runs.
        PCH.stopPchListener();
        if (StartupUtility.logger.isInfoEnabled()) {
          StartupUtility.logger.info("Server shutdown completed");
        }
        return null;
      }
    };
  }
  
  /**
   * True only while destroy is running the shutdown action.
   */
  private static boolean shuttingDown = false;
  /**
   * A lock separate from the class monitor, which destroy holds for the whole shutdown, so
   * isShuttingDown can answer without waiting for it.
   */
  static Object sync = new Object();
  
  public static boolean isShuttingDown()
  {
    synchronized (sync)
    {
      return shuttingDown;
    }
  }
  
  /**
   * Sets shuttingDown and runs the shutdown action as system. The finally block then clears
   * shuttingDown, drops the action and resets started, whether or not shutdown threw, so a later
   * start runs in full and rebuilds the action.
   */
  public static synchronized void destroy()
  {
    try
    {
      synchronized (sync)
      {
        shuttingDown = true;
      }
      CallState.doAsSystem(shutDownCalls);
    }
    finally
    {
      synchronized (sync)
      {
        shuttingDown = false;
      }
      shutDownCalls = null;
      started = false;
    }
    
  }
  
  /**
   * Marks startup as done without running it, so start returns at once until destroy clears the
   * flag; the shutdown action is not built here.
   */
  public static synchronized void disableStartupUtility()
  {
    started = true;
  }
}
