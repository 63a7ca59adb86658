package com.fentanix.engine.content.fcprovider.cmod;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CMODFixedContentDeviceImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

import java.util.LinkedList;

/**
 * Run-time settings for one CMOD fixed content device. load() fills them from the device's own
 * properties and from server configuration values, and most fields are public and read directly.
 */
public class CMODParams
{
    private static final Logger logger = Logger.getLogger(CMODParams.class, SubSystem.FixedContentProvider);
    private Id fcdId = null;

    // set when the @CREATE-DEVICE FCD property is set
    private boolean createDevice = false;

    // cached content temp directory for the FCD, used as the default
    // location for temporary storage of content obtained from OnDemand
    private String systemWorkingDirectory = null;

    // The class name of a viewer used to display AFP content
    public String afpViewer = null;

    // The class name of a viewer used to display line data
    public String lineViewer = null;

    // The class name of a viewer used to display metadata
    public String metaViewer = null;

    // The maximum number of hits that will be returned from a query
    public long maxHits = 10;

    // the location of the CMOD Java Applet
    public String appletDir = null;

    // The default language used by the CMOD Java APIs
    public String language = null;

    // the location where the temporary content files will be written
    public String tempDir = null;

    // the location of OnDemand log files
    public String traceDir = null;

    // the CMOD trace level
    public int traceLevel = 0;

    // the OnDemand back-end server name
    public String servername = null;

    // the OnDemand back-end server port
    public int serverport = 0;

    // the OnDemand userid
    public String username = null;

    // the OnDemand password
    public String password = null;
    
    // configuration properties for ODConfig
    public LinkedList<String> odConfigProps = new LinkedList<String>();

    // the Data Source JNDI name used to connect to the Federation database
    public String jndiName = null;

    // the Data Source JNDI name used to connect to the Federation database
    // using an XA connection
    public String jndiXAName = null;
    
    // True, if segments are written to file upon content retrieval otherwise the 
    // content will be streamed.
    public boolean writeSegmentsToFile = false;
    
    // Content size limit in bytes to write to file instead of streaming directly upon 
    // retrieval.
    public long writeToFileLimit = -1;
    
    // The working directory to write content to when writeSegmentsToFile is true.
    public String writeToFileDirectory = null;
    
    // Number of times to re-attempt access to a file before failing.
    public int segmentFileRetryAttempts = 0;
    
    // Number of milliseconds to sleep between attempts to access a segment file.
    public int segmentFileSleepDuration = 0;
    
    // Number of bytes to write down to disk at a time when seeking through
    // an encoded segment.
    public long seekBufferSize = 0;

    // Allows temporary disabling of lockdown during testing phase of opening the connection
    // to OnDemand.
    public boolean disableLockdownInTestPhase = false;
    
    // Enables the OnDemand folder cache functionality.
    public boolean enableODFolderCache = false;
    
    // If an FCD should be created the @CREATE-DEVICE property should be set on the FCD.
    public static final String createDeviceName = "@CREATE-DEVICE";

    /**
     * The device must be non-null and a CMODFixedContentDeviceImpl, because getPropertiesFromFCD
     * casts it. fcdId must be set before any getSystemWorkingDirectory call, since that lookup is
     * keyed on it.
     */
    protected void load(FixedContentDevice fcd, Id siteId)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("load CMODFCP run-time parameters, fcd: " + fcd.get_Id());
        }

        // FCD object special Id
        fcdId = fcd.get_Id();

        // retrieve the username, password, servername and serverport params from the FCD
        getPropertiesFromFCD(fcd);

        // Both directories start as the same device temp directory; the file-write location has no
        // configuration key of its own here.
        tempDir = getSystemWorkingDirectory(fcdId);
        writeToFileDirectory = tempDir;
        
        // initialize the appletDir parameter to the default SystemWorkingDir
        // property value if one of the values are no specified in the CMOD daemon's 
        // config file
        appletDir = ConfigValueLookup.getValue("Content.CMODAppletDirectory", null);

        // initialize the traceDir parameter to the default SystemWorkingDir
        // property value if one of the values are no specified in the CMOD daemon's 
        // config file
        traceDir = ConfigValueLookup.getValue("Content.CMODTraceDirectory", null);
        
        writeSegmentsToFile = ConfigValueLookup.getValueAsBoolean("Content.CMODWriteSegmentsToFile", true);

        // The default limit is 2048000 bytes, about 2000 KiB; the int result widens into the long
        // field.
        writeToFileLimit = ConfigValueLookup.getValueAsInt("Content.CMODWriteToFileLimit", 2048000);
        
        // With the defaults, 20 retries at 100 ms each allow about 2 seconds before a segment file
        // access fails.
        segmentFileRetryAttempts = ConfigValueLookup.getValueAsInt("Content.CMODSegmentFileRetryAttempts", 20);
        
        // wait 100ms on each retry attept before failing
        segmentFileSleepDuration = ConfigValueLookup.getValueAsInt("Content.CMODSegmentFileSleepDuration", 100);
        
        // max number of bytes to write down to disk while seeking through an encoded segment
        seekBufferSize = ConfigValueLookup.getValueAsLong("Content.CMODSeekBufferSize", 2048000L);
        
        disableLockdownInTestPhase = ConfigValueLookup.getValueAsBoolean("Content.CMODDisableTestPhaseLockdown", false);
        
        enableODFolderCache = ConfigValueLookup.getValueAsBoolean("Content.CMODEnableODFolderCache", false);

        // A missing or empty configured directory falls back to the device temp directory. The
        // cached value means no second lookup unless the first lookup returned null.
        if ((appletDir == null) || (appletDir.length() < 1))
        {
            appletDir = getSystemWorkingDirectory(fcdId);
        }
        
        if ((traceDir == null) || (traceDir.length() < 1))
        {
            traceDir = getSystemWorkingDirectory(fcdId);
        }
        
        // configure the ODConfig property parameters
        for (int i = 0;; i++)
        {
            // retrieve ODConfig values
            final String name = "Content.CMODConfigProperty." + (i + 1);
            // Keys are numbered from 1 (Content.CMODConfigProperty.1, .2, ...). The first missing
            // number ends the scan, so a gap hides every later entry.
            final String v = ConfigValueLookup.getValue(name, null);
            if (v == null)
                break;

            // split the name/value pairs
            String[] pair = v.split(",");
            // Only values with exactly two comma parts are kept, and the whole string is stored
            // rather than the parts. String.split drops trailing empty parts, so "a,b" and ",b"
            // are kept. "a," (one part) and "a,b,c" (three) are skipped without a message, and the
            // scan goes on.
            if ((pair != null) && (pair.length == 2))
            {
              // if the value is in the form of name, value 
              // then add it to the ODConfig property linked list
              odConfigProps.add(v);
            }
        }

        // The password is not among the traced values.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("afpViewer: " + afpViewer);
            logger.traceDetail("servername: " + servername);
            logger.traceDetail("serverport: " + serverport);
            logger.traceDetail("username: " + username);
            logger.traceDetail("jndiName: " + jndiName);
            logger.traceDetail("jndiXAName: " + jndiXAName);

            logger.traceDetail("+afpViewer: " + afpViewer);
            logger.traceDetail("+lineViewer: " + lineViewer);
            logger.traceDetail("+metaViewer: " + metaViewer);
            logger.traceDetail("+maxHits: " + maxHits);
            logger.traceDetail("+appletDir: " + appletDir);
            logger.traceDetail("language: " + language);
            logger.traceDetail("+tempDir: " + tempDir);
            logger.traceDetail("+traceDir: " + traceDir);
            logger.traceDetail("traceLevel: " + traceLevel);
            
            logger.traceDetail("+writeSegmentsToFile: " + writeSegmentsToFile);
            logger.traceDetail("+writeToFileLimit: " + writeToFileLimit);
            logger.traceDetail("+writeToFileDirectory: " + writeToFileDirectory);
            logger.traceDetail("+segmentFileRetryAttempts: " + segmentFileRetryAttempts);
            logger.traceDetail("+segmentFileSleepDuration: " + segmentFileSleepDuration);
            logger.traceDetail("+seekBufferSize: " + seekBufferSize);
            logger.traceDetail("+disableLockdownInTestPhase: " + disableLockdownInTestPhase);
            
            for (int i = 0; i < odConfigProps.size(); i++)
            {
                logger.traceDetail(" " + i + " ODConfig: " + odConfigProps.get(i));
            }
        }

        // Any non-null value of the special property turns createDevice on. The property is then
        // dropped from the local property cache.
        Properties fcdprops = fcd.getProperties();
        if (fcdprops != null)
        {
            // Any failure while reading, including the property not being in the cache, counts as
            // the property being absent and leaves createDevice false.
            try
            {
                String val = fcdprops.getStringValue(createDeviceName);
                if (val != null)
                {
                    createDevice = true;
                    fcdprops.removeFromCache(createDeviceName);
                    logger.traceDetail(createDeviceName + " FCD property is set (" + val + ")");
                }
            }
            catch (Throwable t)
            {
                logger.traceDetail("special property " + createDeviceName + " not in GCD object");
            }
        }

        // parameterization complete
        return;
    }

    /**
     * When absent, port and trace level default to 0 and the JNDI names to "". Server name, user
     * name and language are read directly, without a presence check.
     */
    private void getPropertiesFromFCD(FixedContentDevice fcd)
    {
        Properties props = fcd.getProperties();
        
        servername = props.getStringValue("CMODServerName");

        serverport = getIntProperty(props, "CMODPort", 0);

        username = props.getStringValue("CMODUserName");

        language = props.getStringValue("CMODLanguage");

        traceLevel = getIntProperty(props, "CMODTraceLevel", 0);

        jndiName = getStringProperty(props, "FederationJNDIDataSource", "");

        jndiXAName = getStringProperty(props, "FederationJNDIXADataSource", "");

        CMODFixedContentDeviceImpl fcdImpl = (CMODFixedContentDeviceImpl) fcd;
        // A pending, unsaved password change takes precedence over the stored one. Either value is
        // decrypted with the current domain's master key before use.
        if (null != fcdImpl.getDirtyProperty("CMODPassword"))
        {
            // the password has been modified, use the pending value
            password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.get_CMODPassword());
        }
        else
        {
            // use the stored password
            password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.getInternalCMODPassword());
        }

        // The viewer classes always come from the adaptor defaults, never from the device.
        afpViewer = CMODAdaptor.CMOD_PARAMS_DEFAULT_AFPVIEWER;
        lineViewer = CMODAdaptor.CMOD_PARAMS_DEFAULT_LINEVIEWER;
        metaViewer = CMODAdaptor.CMOD_PARAMS_DEFAULT_METAVIEWER;

        return;
    }

    // obtain and cache the content temp directory for the FCD
    private String getSystemWorkingDirectory(Id fcdObjectId)
    {
        // Only a non-null result is cached. The Id is used only until a lookup succeeds; after
        // that, every call returns the same directory whatever Id it passes.
        if (systemWorkingDirectory == null)
        {
            // obtain the system Content Engine temporary directory for the FCD
            String tempDir = ContentConfigHelper.getContentTempDir(fcdObjectId);

            // initialize the cached value
            systemWorkingDirectory = tempDir;

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("obtained temp directory for CMOD FCD: " + systemWorkingDirectory);
            }
        }

        // return value
        return systemWorkingDirectory;
    }

    /**
     * The default applies when the property is absent or has no value.
     */
    private int getIntProperty(Properties props, String name, int defaultVal)
    {
        int i = defaultVal;

        if (props.isPropertyPresent(name) && props.getInteger32Value(name) != null)
        {
            // fetch a non-default value
            i = props.getInteger32Value(name);
        }

        return i;
    } // end of getIntProperty()

    /**
     * A present property is returned as stored, so a present null value yields null rather than
     * the default.
     */
    private String getStringProperty(Properties props, String name, String defaultVal)
    {
        String s = defaultVal;

        if (props.isPropertyPresent(name))
        {
            // fetch a non-default value
            s = props.getStringValue(name);
        }

        return s;
    } // end of getStringProperty()

}
