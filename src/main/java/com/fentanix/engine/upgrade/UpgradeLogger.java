package com.fentanix.engine.upgrade;

import com.fentanix.apiimpl.util.LoggerMessageMap;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

import java.util.Enumeration;
import java.util.HashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.OptionHandler;

public class UpgradeLogger extends Logger
{
    private static boolean setLayout = false;
    
    private String prefix;
    
    /** This is the KEY_SEPARATOR character for the TargetName */
    private static final String KEY_SEPARATOR = ":";

    /** This method returns a UpgradeLogger object that has been customized for 
     * use by the UpgraderTask.
     * 
     * @param clazz
     * @param targetName Domain or object store name (ex. not stamped with Id)
     * @param isDomainUpgrade
     */
    public static UpgradeLogger getLogger(Class clazz, String targetName, boolean isDomainUpgrade)
    {
        // The unlocked check skips the synchronized call once the layout is in place.
        // setUpgraderLayout checks again under its lock, so two first callers install it only
        // once.
        if (!setLayout)
        {
            setUpgraderLayout();
        }
        
        // A new logger is built on every call; nothing is cached.
        UpgradeLogger ul = new UpgradeLogger(clazz.getName(), SubSystem.Engine, targetName, isDomainUpgrade);
        
        // return the instance
        return ul;
    }
    
    public static HashMap getDomainMessages()
    {
        // UpgraderLayout adds to this map while holding its lock.
        return LoggerMessageMap.getDomainMassageMap();
    }
    
    public static HashMap getObjectStoreMessages()
    {
        return LoggerMessageMap.getObjectStoreMassageMap();
    }
    
    /** This constructor creates an UpgradeLogger object whose messages are
     *  prefixed with the domain or object store name.
     * 
     * @param className
     * @param subSystem
     * @param targetName
     * @param isDomainUpgrade
     */
    private UpgradeLogger(String className, SubSystem subSystem, String targetName, boolean isDomainUpgrade)
    {
        super(className, subSystem);
        
        // The prefix decides which message map UpgraderLayout files each line under.
        if (isDomainUpgrade)
        {
            setDomainName(targetName);
        }
        else
        {
            setObjectStoreName(targetName);
        }
    }
    
    /** This method installs the UpgraderLayout on the error log appender, once.
     */
    private static synchronized void setUpgraderLayout()
    {
        if (setLayout)
        {
            return;
        }
        
        org.apache.log4j.Logger baseErrorLogger = org.apache.log4j.Logger.getLogger("filenet_error");
        if (baseErrorLogger != null)
        {
            // Null when the error logger has no appenders, and then nothing is installed.
            Appender fnea = locateAppender(baseErrorLogger);
            if (fnea != null)
            {
                // we don't want to replace the upgrader's layout - check for that
                if (!(fnea.getLayout() instanceof UpgraderLayout))
                {
                    // activateOptions below needs the appender to implement OptionHandler. A
                    // ClassCastException there leaves setLayout false, so a later getLogger call
                    // tries again.
                    fnea.setLayout(new UpgraderLayout());
                    ((OptionHandler)fnea).activateOptions();
                }
            }
        }
        // Set even when no logger or appender was found, so the install is tried only once.
        // Appenders added later keep their own layout.
        setLayout = true;
    }

    // This method locates the 'preferred' errorlog appender
    private static Appender locateAppender(org.apache.log4j.Logger errorLogger)
    {
        Appender fnea = null;
        Appender firstAppender = null;        
        boolean found = false;
        for (Enumeration appenders = errorLogger.getAllAppenders(); appenders.hasMoreElements(); )
        {
            fnea = (Appender)appenders.nextElement();
            if (fnea == null)
            {
                continue;
            }
            if (firstAppender == null)
            {
                firstAppender = fnea;
            }
            // Names are matched case-insensitively, and the first match wins.
            if (fnea.getName().equalsIgnoreCase("FileNetErrorAppender") ||
                fnea.getName().equalsIgnoreCase("FileNetErrorRollingAppender"))
            {
                found = true;
                break;
            }
        }
        
        // if preferred isn't found, use the first one
        if (!found)
        {
            // fnea holds the last appender here, so fall back to the first non-null one. The
            // result is null if there were none.
            fnea = firstAppender;
        }
        
        return fnea;
    }
    
    /** This method sets the name of the ObjectStore so that it can be prepended
     * to all messages.
     * @param name
     */
    void setObjectStoreName(String name)
    {
        // The prefix must start with UpgraderLayout.OSUpgradeStarter. The layout takes the name up
        // to the first ')', so a name containing ')' is cut short there.
        prefix = "ObjectStoreUpgrade(" + name + ") ";
    }
    
    /** This method sets the name of the Domain so that it can be prepended 
     * to all messages.
     * @param name
     */
    void setDomainName(String name)
    {
        // The prefix must start with UpgraderLayout.DomUpgradeStarter. The layout takes the name
        // up to the first ')', so a name containing ')' is cut short there.
        prefix = "DomainUpgrade(" + name + ") ";
    }
    
    String getPrefix()
    {
        return prefix;
    }
    
    /**
     * 
     * @see com.fentanix.engine.util.Logger#traceSummary(Object)   
     */
    public void traceSummary(Object s)
    {
        // Every override prepends prefix so UpgraderLayout can route the message to its target.
        super.traceSummary(prefix + toLogObject(s));
    }

    /**
     * 
     * @see com.fentanix.engine.util.Logger#traceModerate(Object)   
     */
    public void traceModerate(Object s)
    {
        super.traceModerate(prefix + toLogObject(s));
    }

    /**
     * 
     * @see com.fentanix.engine.util.Logger#traceDetail(Object)   
     */
    public void traceDetail(Object s)
    {
        super.traceDetail(prefix + toLogObject(s));
    }
    
    /**
     * 
     * @see com.fentanix.engine.util.Logger#info(Object)   
     */
    public void info(Object s)
    {
        super.info(prefix + toLogObject(s));
    }

    /**
     * 
     * @see com.fentanix.engine.util.Logger#info(Object, Throwable)   
     */
    public void info(Object s, Throwable t)
    {
        super.info(prefix + toLogObject(s), t);
    }

    /**
     * 
     * @see com.fentanix.engine.util.Logger#warn(Object)   
     */
    public void warn(Object s)
    {
        super.warn(prefix + toLogObject(s));
    }

    /**
     * 
     * @see com.fentanix.engine.util.Logger#warn(Object, Throwable)   
     */
    public void warn(Object s, Throwable t)
    {
        super.warn(prefix + toLogObject(s), t);
    }
    
    /**
     * 
     * @see com.fentanix.engine.util.Logger#error(Object)   
     */
    public void error(Object s)
    {
        super.error(prefix + toLogObject(s));
    }

    /**
     * 
     * @see com.fentanix.engine.util.Logger#error(Object, Throwable)   
     */
    public void error(Object s, Throwable t)
    {
        super.error(prefix + toLogObject(s), t);
    }
    
   /** Upgrade status and schema revision accessors, stored in LoggerMessageMap
    * under a key made of the current domain id and the target name.
    */
    
    public static int getDomainUpgradeStatus(String domainName)
    {
      // These accessors key through getKey, so they must run where a current DomainContext is set.
      // The same name under another domain reads a different entry.
      return LoggerMessageMap.getDomainUpgradeStatus(getKey(domainName));
    }
    
    public static void setDomainUpgradeStatus(String domainName, int status)
    {
      LoggerMessageMap.setDomainUpgradeStatus(getKey(domainName), status);
    }
    
    public static int getObjectStoreUpgradeStatus(String osName)
    {
      return LoggerMessageMap.getObjectStoreUpgradeStatus(getKey(osName));
    }
    
    public static void setObjectStoreUpgradeStatus(String osName, int status)
    {
      LoggerMessageMap.setObjectStoreUpgradeStatus(getKey(osName), status);
    }

    public static int getObjectStoreAsyncUpgradeStatus(String osName)
    {
      return LoggerMessageMap.getObjectStoreAsyncUpgradeStatus(getKey(osName));
    }
    
    public static void setObjectStoreAsyncUpgradeStatus(String osName, int status)
    {
      LoggerMessageMap.setObjectStoreAsyncUpgradeStatus(getKey(osName), status);
    }

    public static String getObjectStoreSchemaRevision(String osName)
    {
      return LoggerMessageMap.getObjectStoreSchemaRevision(getKey(osName));
    }
    
    public static void setObjectStoreSchemaRevision(String osName, String schemaRevision)
    {
      LoggerMessageMap.setObjectStoreSchemaRevision(getKey(osName), schemaRevision);
    }
    
    /**
     * Get the compound key to use in the upgrade map.  This makes a unique
     * key for each object store in the cases where multiple domains have
     * object stores with the same name.
     */
    protected static String getKey(String name)
    {
      DomainContext domCtx = DomainContext.getCurrent();
      // The key is the current domain id, ':' and the name, e.g. "<domain id>:OS1". UpgraderLayout
      // builds its message keys the same way, so status and messages for a target share one key.
      StringBuffer sbKey = new StringBuffer(domCtx.getId().toString());
 
      sbKey.append(KEY_SEPARATOR);
      sbKey.append(name);
      return sbKey.toString();
    }
    
}
