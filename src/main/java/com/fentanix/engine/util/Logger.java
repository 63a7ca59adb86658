package com.fentanix.engine.util;

import com.fentanix.api.constants.AccessRight;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ErrorLayout;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.MemoryAppender;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.TraceFlag;
import com.fentanix.apiimpl.util.TraceLayout;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.AccessControlEntry;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.EffectiveAccessDetails;
import com.fentanix.engine.security.Marking;
import com.fentanix.engine.security.MarkingSet;
import com.fentanix.engine.security.MarkingState;
import com.fentanix.engine.security.MarkingsDescriptor;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.security.SecurityServer;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.OptionHandler;

/** 
 * This class wraps the underlying logging implementation,
 * initializes the loggers, and serves as the primary logging
 * class for tracing and error messages.
 * 
 */
public class Logger extends BaseLogger
{
   // Base Name for Error Loggers
   private static final String baseErrorLoggerName = "filenet_error";

   // Property for configured Log4j ConversionPattern
   private static final String conversionPattern   = "%d %5p [%t] - %m%n";

   // Prefix for the names of FileNet assigned Appenders
   private static final String appenderNamePrefix = "FileNetTrace";

   // Base Class Name prefix for Appenders
   private static final String appenderClassPrefix = "org.apache.log4j.";

   // Default configured Appender
   public static final String defaultAppenderName  = appenderClassPrefix + "RollingFileAppender";

   // Track the list of loggers configured at server startup
   private static List initialErrorAppenders = Collections.synchronizedList(new ArrayList());
   private static ArrayList initialTraceAppenders = new ArrayList();

   private static boolean isTraceWithoutExtraLdapOps = false;

   /**
    * Records the appenders that the log4j configuration attached at class load. removeAppenders
    * relies on this snapshot to decide which appenders to leave on the error logger.
    */
   static
   {
      // Initialize list of appenders when class was loaded
      org.apache.log4j.Logger baseErrorLogger = org.apache.log4j.Logger.getLogger(baseErrorLoggerName);
      if(baseErrorLogger != null)
      {
         Enumeration errAppenders = baseErrorLogger.getAllAppenders();
         while(errAppenders.hasMoreElements())
         {
            Appender errAppender = (Appender) errAppenders.nextElement();
            // Stored in lowercase so later membership checks ignore case.
            initialErrorAppenders.add(errAppender.getName().toLowerCase());
         }
      }
      
      org.apache.log4j.Logger baseTraceLogger = org.apache.log4j.Logger.getLogger("filenet_tracing");
      if(baseTraceLogger != null)
      {
         Enumeration traceAppenders = baseTraceLogger.getAllAppenders();
         while(traceAppenders.hasMoreElements())
         {
            Appender traceAppender = (Appender) traceAppenders.nextElement();
            initialTraceAppenders.add(traceAppender.getName().toLowerCase());
         }
         
         // Turn off additivity on the trace logger tree at start up
         baseTraceLogger.setAdditivity(false);
      }
      
      // An explicitly configured value wins. The server-derived name is filled in only when none
      // is set.
      String virtualServerName = ConfigValueLookup.getValue("com.fentanix.gcd.VirtualServerName", null);
      if (virtualServerName == null)
      {
         ConfigValueLookup.setValue("com.fentanix.gcd.VirtualServerName", 
            J2EEServerUtil.getInstance().getVirtualServerName());
      }

      String serverInstanceName = ConfigValueLookup.getValue("com.fentanix.gcd.ServerInstanceName", null);
      if (serverInstanceName == null)
      {
         ConfigValueLookup.setValue("com.fentanix.gcd.ServerInstanceName", 
               J2EEServerUtil.getInstance().getServerInstanceName());
         
         
      }
      
      // Any value other than "true", in any case, leaves this off. It is read only here, once,
      // when the class loads.
      isTraceWithoutExtraLdapOps = "true".equalsIgnoreCase(ConfigValueLookup.getValue("com.fentanix.engine.security.TraceWithoutExtraLdapOps", "false"));
   }
   /**
    * Gets a Logger with the name specified by the provided class.  This
    * is used for logging both trace and error messages.
    * @param clazz Class for which the logger is being created
    * @param subSystem SubSystem for which the trace is being created
 * @return The logger.
    */
   public static Logger getLogger (Class clazz, SubSystem subSystem)
   {
      return new Logger(clazz.getName(), subSystem);
   }

   /**
    * Gets a Logger with the name specified by the provided class.  This
    * is used for logging both trace and error messages.
    * @param className Class name for which the logger is being created
    * @param subSystem SubSystem for which the trace is being created
 * @return The logger.
    */
   public static Logger getLogger (String className, SubSystem subSystem)
   {
      return new Logger(className, subSystem);
   }

   /**
    * Construct a new engine tracing/error logger for a specified class and subsystem.
    * @param name The class name.
    * @param subSystem The subsystem.
    */
   protected Logger(String name, SubSystem subSystem)
   {
      super(name, subSystem);
   }

   /**
    * Checks to see if an error logger has been configured via log4j -- if not, then configure 
    * the default logging to an error file named p8_server_error.log in the given output location
    * @param outputLocation Server Instance Directory to place log files
    */
   public static void checkErrorLoggerInitialization(String outputLocation)
   {
      // If not Appenders were configured (normal scenario!!!), then configure based on the 
      // following property values:
      //   MaxRollingFileSize: integer followed by KB, MB, or GB => maximum file size (defaults to 100MB)
      //   MaxRollingFileBackups: integer => maximum number of file backups (defaults to 5)
      if(initialErrorAppenders.size() == 0)
      {
        // On Unix, an outputLocation of "/srv/inst" gives "/srv/inst/p8_server_error.log".
        String outputFile = outputLocation + File.separator + "p8_server_error.log";
     
         LogLog.warn("Configuring default logging to the file " + outputFile);
         org.apache.log4j.Logger baseErrorLogger = org.apache.log4j.Logger.getLogger(baseErrorLoggerName);
         RollingFileAppender rfa = new RollingFileAppender();
         rfa.setFile(outputFile);
         // The size is a string such as "100MB", parsed by log4j. A backup index of 5 keeps at
         // most files .1 through .5.
         rfa.setMaxFileSize(ConfigValueLookup.getValue("MaxRollingFileSize", "100MB"));
         rfa.setMaxBackupIndex(ConfigValueLookup.getValueAsInt("MaxRollingFileBackups", 5));
         rfa.setName("FileNetErrorAppender");
         rfa.setLayout(new ErrorLayout());
         if (rfa instanceof WriterAppender)
         {
             String encoding = ConfigValueLookup.getValue("LogFileEncoding", "UTF-8");
             ((WriterAppender)rfa).setEncoding(encoding);
         }
         ((OptionHandler)rfa).activateOptions();
         // Additivity off keeps error messages away from the root logger's appenders. INFO means
         // DEBUG messages are dropped. The appender name is then recorded as an initial error
         // appender, so removeAppenders leaves it on the error logger.
         baseErrorLogger.addAppender(rfa);
         baseErrorLogger.setAdditivity(false);
         baseErrorLogger.setLevel(Level.INFO);
         
         // Update the list of initial error appenders
         initialErrorAppenders.add(rfa.getName().toLowerCase());
      }
      else
      {
         // This path is only reported in the warning. Nothing is configured here.
         String outputFile = outputLocation + File.separator + "p8_server_trace.log";
      
         LogLog.warn("A FileNet error logger was configured via log4j settings. Refer to the configuration file " +
                                                 "for log file location. Trace logs will be located in the file " + outputFile +
                                                 " (unless configured via EM).");
      }
   }
   
   /**
    * Configures all trace appenders based on data specified through EM.  It is assumed that all Appenders will 
    * be configured for the same Trace File name.
    * @param appenderNames List of Appender names (classes) to configure with the same output filename
    * @param outputFileName Trace output file name
    */
   public static void configureTraceAppenders(String[] appenderNames, String outputFileName)
   {
      // Removing first keeps repeated calls from piling up duplicate appenders. If one appender
      // fails to configure partway through, the old ones are already gone and the earlier new ones
      // stay attached.
      org.apache.log4j.Logger baseTraceLogger = org.apache.log4j.Logger.getLogger("filenet_tracing");
      org.apache.log4j.Logger baseErrorLogger = org.apache.log4j.Logger.getLogger(baseErrorLoggerName);
      
      // Remove all appenders
      removeAppenders(baseTraceLogger, baseErrorLogger);
      
      // An empty array leaves both loggers without any appender added by this class.
      if(appenderNames.length > 0)
      {
         for(int i=0; i< appenderNames.length; i++)
         {
            // This will configure the Appender attributes and activate the underlying configuration
            Appender appender = configureTraceAppender(appenderNames[i], outputFileName);
            // The same instance is attached to both loggers, so error messages also go to the
            // trace file through one shared writer that was activated once.
            baseTraceLogger.addAppender(appender);
            baseErrorLogger.addAppender(appender);
         }
      }
      baseTraceLogger.setAdditivity(false);
   }
   
   /**
    * Remove only the appenders that were added through FileNet
    * @param baseTraceLogger Trace root logger
    * @param baseErrorLogger Error root logger
    */
   private static void removeAppenders(org.apache.log4j.Logger baseTraceLogger, org.apache.log4j.Logger baseErrorLogger)
   {
      // Every appender on the trace logger is detached, including ones from the startup log4j
      // configuration. On the error logger, an appender is kept only if it was an initial error
      // appender and not also an initial trace appender. For example, an appender configured on
      // both loggers at startup is removed from both.
      Enumeration appenders = baseTraceLogger.getAllAppenders();
      // Next check if we've added any appenders to this point
      if(appenders.hasMoreElements())
      {
         // Names are collected first so the logger's appender list is not changed while its
         // enumeration is still being walked.
         ArrayList appList = new ArrayList();
         while(appenders.hasMoreElements())
         {
            Appender app = (Appender) appenders.nextElement();
            appList.add(app.getName());
         }

         for(int i=0; i<appList.size(); i++)
         {
            String appenderName = (String)appList.get(i);
            Appender app = baseTraceLogger.getAppender(appenderName);

            // We want to remove it; but if it wasn't in the set of error appenders (or it was in the error/trace
            // list), then we will also remove it from the error loggers.
            baseTraceLogger.removeAppender(app);
            // The startup lists hold lowercase names, so matching is case-insensitive. Names this
            // class assigns start with "FileNetTrace", so they are normally absent from both lists
            // and are removed from the error logger as well.
            String appenderNameLC = appenderName.toLowerCase();
            if(!initialErrorAppenders.contains(appenderNameLC) ||
                initialTraceAppenders.contains(appenderNameLC)) {
               Appender errApp = baseErrorLogger.getAppender(appenderName);
               if (errApp != null) {
                  baseErrorLogger.removeAppender(errApp);
               }
               // Appenders added by this class are now detached from both loggers, so release
               // their files and writers.
               if (!initialTraceAppenders.contains(appenderNameLC)) {
                  app.close();
               }
            }
         }
      }
   }

   /**
    * Configures an Appender with the given name.  This method also instantiates a TraceLayout.
    * @param appenderName Appender name (class) to configure (activate) - Appenders that we support are 
    *                     named org.apache.log4j.*; we will support the use of the non package qualified name
    * @param outputFileName Trace filename (file appenders only)
    */
   private static Appender configureTraceAppender(String appenderName, String outputFileName)
   {
      // Each call creates a new appender instance. Validation failures surface as
      // EngineRuntimeException.
      Appender appender = validateTraceAppender(appenderName);

      // Check if we are a file appender; in this case set the datePattern
      if (appender instanceof FileAppender )
      {
         FileAppender fa = (FileAppender) appender;
         // The file and the size and date settings must be set before activateOptions, because
         // log4j opens the file on activation.
         fa.setFile(outputFileName);
         if(fa instanceof DailyRollingFileAppender)
         {
            // Roll the trace files daily using the date pattern .yyyy.MM.dd
            DailyRollingFileAppender drfa = (DailyRollingFileAppender) appender;
            // Daily rolling is driven by the date pattern, so the size and backup settings are not
            // applied here.
            drfa.setDatePattern(".yyyy.MM.dd");
         }
         else if(fa instanceof RollingFileAppender)
         {
            // Pick up the following configured properties when configuring the rolling file appender:
            //   MaxRollingFileSize: integer followed by KB, MB, or GB => maximum file size (defaults to 100MB)
            //   MaxRollingFileBackups: integer => maximum number of file backups (defaults to 5)
            RollingFileAppender rfa = (RollingFileAppender) appender;
            rfa.setMaxFileSize(ConfigValueLookup.getValue("MaxRollingFileSize", "100MB"));
            rfa.setMaxBackupIndex(ConfigValueLookup.getValueAsInt("MaxRollingFileBackups", 5));
         }
         else if(fa instanceof MemoryAppender)
         {
            MemoryAppender ma = (MemoryAppender) appender;
            // MemoryAppender receives the same size and backup limits as the rolling file
            // appender.
            ma.setMaxFileSize(ConfigValueLookup.getValue("MaxRollingFileSize", "100MB"));
            ma.setMaxBackupIndex(ConfigValueLookup.getValueAsInt("MaxRollingFileBackups", 5));
         }
      }
      // If we add this as a string get the "short name", make sure to prepend with our name
      appender.setName(appenderNamePrefix + getBaseName(appenderName.trim()));
      
      TraceLayout layout = new TraceLayout();
      appender.setLayout(layout);
      if (appender instanceof WriterAppender)
      {
          // The encoding must also be set before activation, since the writer is created then.
          String encoding = ConfigValueLookup.getValue("LogFileEncoding", "UTF-8");
          ((WriterAppender)appender).setEncoding(encoding);
      }
      // Do this to "activate" the Appender
      ((OptionHandler)appender).activateOptions();
      
      return appender;
   }
   
   /**
    * Utility method to return the last token based on converting the input string into 
    * possibly multiple tokens
    * @param name String containing one or more tokens seperated by "."
    * @return String representing the last token in the given string
    */
   private static String getBaseName(String name)
   {
      // "a.b.C" gives "C", "C" gives "C", and a trailing dot gives an empty string.
      int lastDot = name.lastIndexOf(".");
      if(lastDot != -1)
      {
         return name.substring(lastDot+1);
      }
      else
      {
         return name;
      }
   }
   
   /**
    * Instantiates the Appender class with the given name.  We require that all configured
    * appenders are instances of WriterAppender.
    *  
    * @param appenderName Appender name (class) to configure (activate)
    * @return Instantiated Appender
    */
   public static Appender validateTraceAppender(String appenderName)
   {
      Appender appender = null;
      // Only names without a dot are trimmed and prefixed. A dotted name is passed to
      // Class.forName exactly as given.
      String appenderClassName = getAppenderClassName(appenderName);
      try
      {
         Class appenderClass = Class.forName(appenderClassName);
         appender = (Appender)appenderClass.newInstance();
         // Requiring WriterAppender guarantees that the OptionHandler cast and the encoding call
         // in configureTraceAppender succeed.
         if(appender instanceof WriterAppender)
         {
            return appender;
         }
         else
         {
            // The message carries the trimmed configured name, the resolved class name and the
            // required base class.
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                  null, ExceptionContext.PERSIST_INVALID_APPENDER_CLASS, new Object[]{appenderName.trim(), appenderClassName, WriterAppender.class.getName()});
         }
      }
      catch(ClassNotFoundException cnfe)
      {
         // Only these three exceptions are mapped to E_CLASS_LOADING_ERROR. A class that is not an
         // Appender fails the cast above with a ClassCastException that propagates unchanged.
         throw new EngineRuntimeException(cnfe, ExceptionCode.E_CLASS_LOADING_ERROR,
                                new Object[] { appenderClassName });
      }
      catch(IllegalAccessException iae)
      {
         throw new EngineRuntimeException(iae, ExceptionCode.E_CLASS_LOADING_ERROR,
                                new Object[] { appenderClassName });
      }
      catch(InstantiationException ie)
      {
         throw new EngineRuntimeException(ie, ExceptionCode.E_CLASS_LOADING_ERROR,
                                new Object[] { appenderClassName });
      }
   }

   /**
    * Add the appender class name package name if not present.  If configured with custom class
    * that does not contain ".", then we'll assume it is a part of the "org.apache.log4j" package
    * @param appenderName
    * @return Appender class name with package name
    */
   private static String getAppenderClassName(String appenderName)
   {
      String appenderClassName = appenderName;

      // If the appender does not contain ".", then we utilize the "org.apache.log4j" package
      if(appenderName.indexOf(".") == -1)
      {
         appenderClassName = appenderClassPrefix + appenderName.trim();
      }

      return appenderClassName;
   }

   /**
    * Modifies the level for the underlying logger specified by the subsystem and trace flag.
    * @param subsystem Fully qualified subsystem for the trace
    * @param traceFlag The enum that represents the trace flag to be set
    * @param enable true to enable logging based on subsystem and TraceFlag, false otherwise
    */
   public static void enableTraceLogger(SubSystem subsystem, TraceFlag traceFlag, boolean enable)
   {
      org.apache.log4j.Logger traceLogger = getLog4JTraceLogger(subsystem, traceFlag);
      // OFF is an explicit level that overrides any level inherited from parent loggers.
      // removeTraceLoggerLevel instead returns the logger to inheritance.
      traceLogger.setLevel(enable ? Level.DEBUG : Level.OFF);
   }

   /**
    * Removes the log level from the underlying logger specified by the subsystem and trace flag.
    * @param subsystem Fully qualified subsystem for the trace
    * @param traceFlag The enum that represents the trace flag to be set
    */
   public static void removeTraceLoggerLevel(SubSystem subsystem, TraceFlag traceFlag)
   {
      org.apache.log4j.Logger traceLogger = getLog4JTraceLogger(subsystem, traceFlag);
      try
      {
         // A null level makes log4j take the effective level from the nearest ancestor logger.
         traceLogger.setLevel(null);
      }
      catch(NullPointerException npe)
      {
         // Setting the level to null may throw an NPE; in that case fall back to the FATAL level
         traceLogger.setLevel(Level.FATAL);
      }
   }
   
   /**
    * Return reference to underlying Log4j when toggling log level.
    * @param subsystem Fully qualified subsystem for the trace
    * @param traceFlag The enum that represents the trace flag to be set
    * @return log4j.Logger 
    */
   private static org.apache.log4j.Logger getLog4JTraceLogger(SubSystem subsystem, TraceFlag traceFlag)
   {
      // Construct the logger name "baseName.Subsystem.TraceFlag
      StringBuffer loggerName = new StringBuffer("filenet_tracing.");
      // The dotted name makes this logger a descendant of filenet_tracing, so its output reaches
      // that logger's appenders through additivity.
      loggerName.append(subsystem.toString());
      loggerName.append(".");
      loggerName.append(traceFlag.getLoggerTraceName());

      org.apache.log4j.Logger traceLogger  = org.apache.log4j.Logger.getLogger(loggerName.toString());
      
      return traceLogger;
   }

   /**
    * Logs a exception message based on the severity of the throwable
    * @param t Throwable with the error condition
    */
   public void exception(Throwable t)
   {
      // Other throwables are wrapped as E_UNEXPECTED_EXCEPTION, with the original as the cause.
      if (t instanceof EngineRuntimeException)
      {
         logError((EngineRuntimeException)t);
      }
      else
      {
         logError(new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
      }
   }

   /**
    * Log an error-level message to the server error log.
    * @param erte The exception to write to the error log.
    */
   public void logError(EngineRuntimeException erte)
   {
      ServerCallContext scc = CallState.getCallContext();
      // With no current principal the name stays empty. Without a call context both transaction
      // flags are null, meaning unknown.
      String principalName = "";
      Principal prin = J2EEUtil.getInstance().getCurrentPrincipal();
      if (prin != null)
         principalName = prin.getName();
      
      Boolean isInGlobalTran = scc != null ? Boolean.valueOf(scc.isInDistributedTransaction()) : null;
      Boolean isInUserInitTran = scc != null ? Boolean.valueOf(scc.isInUserInitiatedTrans() ): null;
      logError(erte, principalName, isInGlobalTran, isInUserInitTran);
   }

   /**
    * Traces the security evaluation for a specified SecurityDescriptor, including
    * whether the requested access is granted.
    * @param sd The security descripter.
    * @param accessAllowed The access rights allowed.
    * @param accessRequested The access rights requested.
    * @param coid The compact object id of an object.
    */
   public void traceSecurity(SecurityDescriptor sd, int accessAllowed, int accessRequested, CompactObjectId coid)
   {
      // Returns before any string building, so the method costs almost nothing when detail tracing
      // is off.
      if (!isDetailTraceEnabled())
         return;

      StringBuffer out = new StringBuffer("<securitytracedetail>\n");
      
      addSecurityPreamble(sd, coid, out);
      
      // Access is granted only if every requested bit is in the allowed mask. With allowed 7 and
      // requested 5, 5 & 7 = 5, so it passes. With requested 8, 8 & 7 = 0, so it fails. A request
      // of 0 always passes.
      boolean willPass = (accessAllowed & accessRequested) == accessRequested;
      
      addIndent(1, out);
      out.append("<isaccessgranted value=\"");
      out.append(willPass);
      out.append("\">\n");
      
      addIndent(2, out);
      out.append("<accessallowed value=\"");
      out.append(accessAllowed);
      out.append("\">\n");
      
      addAccessMask(out, accessAllowed, 3);
      
      addIndent(2, out);
      out.append("</accessallowed>\n");
      
      addIndent(2, out);
      out.append("<accessrequested value=\"");
      out.append(accessRequested);
      out.append("\">\n");
      
      addAccessMask(out, accessRequested, 3);
      
      addIndent(2, out);
      out.append("</accessrequested>\n");
      
      addIndent(1, out);
      out.append("</isaccessgranted>\n");
      out.append("</securitytracedetail>");

      traceDetail(out);
   }

   /**
    * Traces the security evaluation for a specified SecurityDescriptor.
    * @param sd The security descripter.
    * @param md The marking descriptor.
    * @param accessAllowed The access rights allowed.
    * @param coid The compact object id of an object.
    * @param details If non-null, this provides some stats on how access was checked
    */
   public void traceSecurity(SecurityDescriptor sd, MarkingsDescriptor md, int accessAllowed, CompactObjectId coid, EffectiveAccessDetails details)
   {
      if (!isDetailTraceEnabled())
         return;

      StringBuffer out = new StringBuffer("<securitytracedetail>\n");

      addSecurityPreamble(sd, coid, out);
      
      addIndent(1, out);
      out.append("<accessallowed value=\"");
      out.append(accessAllowed);
      out.append("\">\n");
      
      addAccessMask(out, accessAllowed, 2);
      
      addIndent(1, out);
      out.append("</accessallowed>\n");
      
      // The token is listed only when the domain is available. The security descriptor is always
      // written.
      if (GCD.isDomainAvailable())
      {
         addCurrentSecurityToken(out);
      }
      
      addSecurityDescriptor(sd, out, 1);
      addMarkingsDescriptor(md, out);
      if (details != null)
         addEffectiveAccessDetails(details, out);
      out.append("</securitytracedetail>");

      traceDetail(out);
   }

   private static void addSecurityPreamble(SecurityDescriptor sd, CompactObjectId coid, StringBuffer buf)
   {
      addIndent(1, buf);
      buf.append("<securityrefs sdidentity=\"");
      // The identity hash is printed as 8 uppercase hex digits, e.g. 0x00A1B2C3. It matches the
      // sdidentity written by addSecurityDescriptor for the same object.
      buf.append(String.format("0x%08X", Integer.valueOf(System.identityHashCode(sd))));
      buf.append("\" principalname=\"");
      // Requires a current call context that carries a security context with a principal.
      buf.append(CallState.getCallContext().getSecurityContext().getPrincipal().getName());
      buf.append("\"/>\n");
      
      addIndent(1, buf);
      buf.append("<securedobject id=\"");
      // When no object id is given, only the id attribute is written, with a placeholder.
      if (coid == null)
      {
         buf.append("**not specified**");
      }
      else
      {
         Id osId = coid.getObjectStoreId();
         Id classId = coid.getClassId();
         buf.append(coid.getObjectId());
         buf.append("\" classid=\"");
         buf.append(classId);
         if ((classId != null) && GCD.isDomainAvailable())
         {
            ObjectStoreCache osc = null;
            // A zero id is treated the same as a missing id, and the static cache is used.
            if ((osId != null) && !osId.equals(Id.ZERO_ID))
            {
               osc = ObjectStoreCache.getObjectStoreCache(osId);
            }
            else
            {
               osc = ObjectStoreCache.getStaticObjectStoreCache();
            }
            
            if (osc != null)
            {
               // An unknown class leaves the classname attribute out instead of failing.
               ClassInfo ci = osc.getClassInfoNoError(classId);
               if (ci != null)
               {
                  String className = ci.getSymbolicClassName();
                  if (className != null)
                  {
                     buf.append("\" classname=\"");
                     buf.append(className);
                  }
               }
            }
         }
         // The store id is written whenever it is non-null, including the zero id.
         if (osId != null)
         {
            buf.append("\" objectstoreid=\"");
            buf.append(osId);
         }
      }
      buf.append("\"/>\n");
   }

   private static void addMarkingsDescriptor(MarkingsDescriptor md, StringBuffer buf)
   {
      // A null descriptor produces an empty element so the output structure stays the same.
      if (md == null)
      {
         addIndent(1, buf);
         buf.append("<appliedmarkings/>\n");
         return;
      }
      
      SecurityContext secContext = CallState.getCallContext().getSecurityContext();
      
      addIndent(1, buf);
      buf.append("<appliedmarkings>\n");
      
      int denyByMarkings = md.getMarkingAccessDenied(secContext);
      
      addIndent(2, buf);
      buf.append("<denybymarkings value=\"");
      buf.append(denyByMarkings);
      buf.append("\">\n");
      
      addAccessMask(buf, denyByMarkings, 3);
      
      addIndent(2, buf);
      buf.append("</denybymarkings>\n");
      
      HashMap markingStates = md.getAppliedMarkings().getMarkingStates();
      Iterator iter = markingStates.values().iterator();
      addIndent(2, buf);
      buf.append("<markings>\n");
      while (iter.hasNext())
      {
         MarkingState markingState = (MarkingState)iter.next();
         
         // Every marking state is expected to resolve to a marking set, and every value to a
         // marking in it.
         MarkingSet markingSet = SecurityServer.findMarkingSet(markingState.getMarkingSetId());
         
         Iterator valueIterator = markingState.iterator();
         while (valueIterator.hasNext())
         {
            Id markingId = (Id)valueIterator.next();
            Marking marking = markingSet.findMarkingById(markingId);
            
            addIndent(3, buf);
            buf.append("<marking id=\"");
            buf.append(marking.getId());
            buf.append("\" value=\"");
            buf.append(marking.getValue());
            buf.append("\">\n");
            
            addIndent(4, buf);
            buf.append("<markingset id=\"");
            buf.append(markingSet.getId());
            buf.append("\" name=\"");
            buf.append(markingSet.getName());
            buf.append("\" ishierarchical=\"");
            buf.append(markingSet.isHierarchical());
            buf.append("\"/>\n");

            // This is the caller's access through this marking. It is shown next to the marking's
            // constraint mask.
            int mask = secContext.getMarkingAccess(markingSet, marking);
            addIndent(4, buf);
            buf.append("<accessmask value=\"");
            buf.append(mask);
            buf.append("\">\n");

            addAccessMask(buf, mask, 5);
            
            addIndent(4, buf);
            buf.append("</accessmask>\n");
            
            int constraintMask = marking.getConstraintMask();
            addIndent(4, buf);
            buf.append("<constraintmask value=\"");
            buf.append(constraintMask);
            buf.append("\">\n");

            addAccessMask(buf, constraintMask, 5);
            
            addIndent(4, buf);
            buf.append("</constraintmask>\n");
            
            addSecurityDescriptor(marking.getSecurityDescriptor(), buf, 4);
            
            addIndent(3, buf);
            buf.append("</marking>\n");
         }
      }
      addIndent(2, buf);
      buf.append("</markings>\n");
      
      addIndent(1, buf);
      buf.append("</appliedmarkings>\n");
   }

   private static void addSecurityDescriptor(SecurityDescriptor sd, StringBuffer buf, int indent)
   {
      long effectiveAccess = sd.getEffectiveAccess();
      
      addIndent(indent, buf);
      buf.append("<securitydescriptor sdidentity=\"");
      buf.append(String.format("0x%08X", Integer.valueOf(System.identityHashCode(sd))));
      buf.append("\">\n");
      
      addIndent(indent+1, buf);
      buf.append("<effectiveaccess value=\"");
      buf.append(effectiveAccess);
      buf.append("\">\n");

      addAccessMask(buf, effectiveAccess, indent+2);
      
      addIndent(indent+1, buf);
      buf.append("</effectiveaccess>\n");

      // The descriptor must have a discretionary ACL.
      ArrayList aces = sd.getDiscretionaryAcl().getAces();
      addIndent(indent+1, buf);
      buf.append("<owner ");
      addPrincipalNameAndSid("principal",  sd.getOwner(), buf);
      buf.append("/>\n");

      Iterator iter = aces.iterator();
      ServerCallContext context = CallState.getCallContext();

      addIndent(indent+1, buf);
      buf.append("<accesscontrolentries size=\"");
      buf.append(aces.size());
      buf.append("\">\n");
      while (iter.hasNext())
      {
         AccessControlEntry ace = (AccessControlEntry)iter.next();

         addIndent(indent+2, buf);
         buf.append("<accesscontrolentry ispresentintoken=\"");
         // True when the grantee's SID is in the caller's security token.
         buf.append(context.getSecurityContext().isSidPresent(ace.getGrantee()));
         buf.append("\" ");
         addPrincipalNameAndSid("principal",  ace.getGrantee(), buf);
         buf.append(" accessmask=\"");
         buf.append(ace.getAccessMask());
         buf.append("\" accesstype=\"");
         buf.append(ace.getAccessType());
         buf.append("\" inheritabledepth=\"");
         buf.append(ace.getInheritableDepth());
         buf.append("\" sourcetype=\"");
         buf.append(ace.getSourceType());
         buf.append("\">\n");
         
         addAccessMask(buf, ace.getAccessMask(), indent + 3);
         
         addIndent(indent+2, buf);
         buf.append("</accesscontrolentry>\n");
      }
      
      addIndent(indent+1, buf);
      buf.append("</accesscontrolentries>\n");
      
      addIndent(indent, buf);
      buf.append("</securitydescriptor>\n");
   }

   private static void addPrincipalNameAndSid(String nameAttr, SecurityId id, StringBuffer buf)
   {
      String name = null;
      
      if (id != null)
      {
         // The quick lookup is used when the configured flag is set. Otherwise the full name
         // lookup runs.
         if(isTraceWithoutExtraLdapOps) {
            name = SecurityProvider.getPrincipalNameQuick(id);
         }
         else {
            name = SecurityProvider.getPrincipalName(id, true);
         }
      }
      else
      {
         name = "null";
      }

      buf.append(nameAttr);
      buf.append("=\"");
      // "?????" means a non-null id whose name could not be resolved. A null id is written as
      // "null".
      buf.append(name != null ? name : "?????");
      buf.append("\" sid=\"");
      buf.append(id); // appends NULL in case of null id
      buf.append("\"");
   }
   
   private static void addEffectiveAccessDetails(EffectiveAccessDetails details, StringBuffer buf) {
      // A null details object produces an empty element.
      if(details == null) {
         addIndent(1, buf);
         buf.append("<effective-access-stats/>\n");
         return;
      }
      // Taken now, so "total" and "logging" include the time spent building this trace up to this
      // point.
      long endNano = System.nanoTime();
      addIndent(1, buf);
      buf.append("<milliseconds ");
      
      buf.append("total=\"");
      addMsecTiming(endNano-details.startNano, buf);
      
      buf.append("\" fetchparents=\"");
      addMsecTiming(details.fetchParentsTime, buf);
      
      buf.append("\" sdfixup=\"");
      // Time from start to the effective descriptor, minus the time spent fetching parents. With
      // startNano 0, fetchParentsTime 2000000 and effectiveSDNano 5000000, this is 3.000 ms. The
      // phase differences assume the stamps were taken in the order start, SD, access, object
      // store check, markings.
      addMsecTiming(details.effectiveSDNano-details.startNano-details.fetchParentsTime, buf);

      buf.append("\" accesscheck=\"");
      addMsecTiming(details.effectiveAccessNano-details.effectiveSDNano, buf);
      
      buf.append("\" misc=\"");
      addMsecTiming(details.osCheckNano-details.effectiveAccessNano, buf);
      
      buf.append("\" markings=\"");
      addMsecTiming(details.markingsNano-details.osCheckNano, buf);
      
      buf.append("\" logging=\"");
      addMsecTiming(endNano - details.markingsNano, buf);

      buf.append("\"/>\n");
      
      addIndent(1, buf);
      buf.append("<securityparentcounts ");

      buf.append("total=\"");
      buf.append(details.inheritedParents);
      
      buf.append("\" active=\"");
      // Parents that were neither null nor skipped. For example, 10 total, 2 null and 3 skipped
      // give 5 active.
      buf.append(details.inheritedParents - details.nullParents - details.skippedParents);
      
      buf.append("\" inactive=\"");
      buf.append(details.skippedParents);
      
      buf.append("\" propertynull=\"");
      buf.append(details.nullParents);
      
      buf.append("\" maxdepth=\"");
      buf.append(details.inheritedDepth);
      
      buf.append("\"/>\n");
      
      addIndent(1, buf);
      buf.append("<securityparentpermissions ");

      buf.append("total=\"");
      buf.append(details.inheritedTotalAces);
      
      buf.append("\" inheritable=\"");
      buf.append(details.inheritedAces);
      
      buf.append("\" notinheritable=\"");
      buf.append(details.inheritedTotalAces-details.inheritedAces);
      
      buf.append("\"/>\n");
   }
   
   private static void addMsecTiming(long nanos, StringBuffer buf) {
      // Exactly zero prints "-". Otherwise the value is shown in milliseconds: 1234567 ns gives
      // "1.235". String.format uses the default locale, so the decimal separator may be a comma.
      if(nanos == 0) buf.append('-');
      else {
         String msec = String.format("%.3f", nanos/1e6);
         buf.append(msec);
      }
   }

   private static void addIndent(int level, StringBuffer buf)
   {
      // The pad holds 40 spaces, so levels 0 to 20 work and each level is two spaces. A level
      // above 20 throws StringIndexOutOfBoundsException.
      buf.append("                                        ".substring(0, 2 * level));
   }
   
   private static void addCurrentSecurityToken(StringBuffer buf)
   {
      ServerCallContext context = CallState.getCallContext();
      SecurityContext secCntx = context.getSecurityContext();
      Principal curPrincipal = secCntx.getPrincipal();
      
      // The security ids in the caller's token, each written with its resolved name.
      List l = secCntx.getSecurityIds();
      addIndent(1, buf);
      buf.append("<accesstoken principalname=\"");
      buf.append(curPrincipal.getName());
      buf.append("\" size=\"");
      buf.append(l.size());
      buf.append("\">\n");
      Iterator iter = l.iterator();
      while(iter.hasNext()) {
         SecurityId id = (
               SecurityId) iter.next();
         addIndent(2, buf);
         
         buf.append("<principal ");
         addPrincipalNameAndSid("name", id, buf);
         buf.append("/>\n");
      }
      addIndent(1, buf);
      buf.append("</accesstoken>\n");
   }

   private static void addAccessMask(StringBuffer buf, long accessMask, int indent)
   {
      addIndent(indent, buf);
      buf.append("<accessmaskdescription>");
      
      // A zero mask is written as NONE.
      if (accessMask == 0)
         buf.append(" NONE ");
      else
      {
         // Rights are listed in this fixed order, each padded with spaces. READ plus WRITE gives "
         // READ  WRITE ". Bits not listed here never appear, so a mask made only of such bits
         // leaves the element empty.
         addRight(buf, accessMask, AccessRight.READ, "READ");
         addRight(buf, accessMask, AccessRight.WRITE, "WRITE");
         addRight(buf, accessMask, AccessRight.MAJOR_VERSION, "MAJOR_VERSION");
         addRight(buf, accessMask, AccessRight.LINK, "LINK");
         addRight(buf, accessMask, AccessRight.UNLINK, "UNLINK");
         addRight(buf, accessMask, AccessRight.MINOR_VERSION, "MINOR_VERSION");
         addRight(buf, accessMask, AccessRight.VIEW_CONTENT, "VIEW_CONTENT");
         addRight(buf, accessMask, AccessRight.CREATE_INSTANCE, "CREATE_INSTANCE");
         addRight(buf, accessMask, AccessRight.CREATE_CHILD, "CREATE_CHILD");
         addRight(buf, accessMask, AccessRight.CHANGE_STATE, "CHANGE_STATE");
         addRight(buf, accessMask, AccessRight.PUBLISH, "PUBLISH");
         addRight(buf, accessMask, AccessRight.RESERVED12, "RESERVED12");
         addRight(buf, accessMask, AccessRight.RESERVED13, "RESERVED13");
         addRight(buf, accessMask, AccessRight.DELETE, "DELETE");
         addRight(buf, accessMask, AccessRight.READ_ACL, "READ_ACL");
         addRight(buf, accessMask, AccessRight.WRITE_ACL, "WRITE_ACL");
         addRight(buf, accessMask, AccessRight.WRITE_OWNER, "WRITE_OWNER");
         addRight(buf, accessMask, AccessRight.CONNECT, "CONNECT");
         addRight(buf, accessMask, AccessRight.STORE_OBJECTS, "STORE_OBJECTS");
         addRight(buf, accessMask, AccessRight.MODIFY_OBJECTS, "MODIFY_OBJECTS");
         addRight(buf, accessMask, AccessRight.REMOVE_OBJECTS, "REMOVE_OBJECTS");
         addRight(buf, accessMask, AccessRight.WRITE_ANY_OWNER, "WRITE_ANY_OWNER");
         addRight(buf, accessMask, AccessRight.ADD_MARKING, "ADD_MARKING");
         addRight(buf, accessMask, AccessRight.REMOVE_MARKING, "REMOVE_MARKING");
         addRight(buf, accessMask, AccessRight.USE_MARKING, "USE_MARKING");
         addRight(buf, accessMask, AccessRight.PRIVILEGED_WRITE, "PRIVILEGED_WRITE");
      }
      buf.append("</accessmaskdescription>\n");
   }

   private static void addRight(StringBuffer buf, long mask, AccessRight accessRight, String accessName)
   {
      // A right is listed when any bit of its value is set in the mask.
      if ((mask & accessRight.getValue()) != 0)
      {
         buf.append(' ');
         buf.append(accessName);
         buf.append(' ');
      }
   }
}
