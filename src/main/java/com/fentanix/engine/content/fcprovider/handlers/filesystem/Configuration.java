/*
 * Gathers the settings one file system device needs: fields start with built-in defaults, and the
 * constructor overwrites them from the device's configuration map where a key is present. It also
 * keeps the device, the whole map and the site id. Same-package code reads the protected fields
 * directly; for example, FilesysHandler picks the adaptor from adaptorClassName and reports
 * rootDirectory on failure.
 */
package com.fentanix.engine.content.fcprovider.handlers.filesystem;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The Configuration class is used to access the properties and parameters
 * needed by the file system content handler.
 */
public class Configuration {
    private static final String clsnm = "Configuration-";
    /**
     * Registered under FilesysHandler's class, so traces from this class appear in the handler's
     * log category.
     */
    private static final Logger logger = 
            Logger.getLogger(FilesysHandler.class, SubSystem.FixedContentProvider);
    
    // These are the default settings, the device configuration may override them.
    protected String adaptorClassName = "SampleFileAdaptor";
    protected String rootDirectory = null;
    protected int    directoryWidth = 1;
    protected int    directoryDepth = 1;
    protected String directoryPrefix = "";
    
    // These are the "standard" names used in the configuration programming interface.
    protected static final String N_AdaptorClassName    = "System$AdaptorClassName";
    /**
     * Keys looked up in the configuration map; the values of N_ContentRootName and
     * N_ContentLocation equal the literal keys SampleFileAdaptor reads from a content identity.
     */
    protected static final String N_RootDirectory       = "RootDirectory";
    protected static final String N_DirectoryWidth      = "DirectoryWidth";
    protected static final String N_DirectoryDepth      = "DirectoryDepth";
    protected static final String N_ContentRootName     = "ContentRootName";
    protected static final String N_ContentLocation     = "ContentLocation";
    
    // Configuration properties and parameters.
    private FixedContentDevice                fcd = null;
    private Map<String, Object>               configuration = null;
    private  Id                               siteId = null;
     
    public Configuration(FixedContentDevice fixedContentDevice,
            Map<String, Object> configuration,
            Id siteId) {
        // The device and map are only dereferenced here when detail tracing is on, but the map is
        // read unconditionally below, so a null map fails either way.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "trace device properties, fcd=" +
                    fixedContentDevice.get_DisplayName() + " (" +
                    fixedContentDevice.getClassName() + ") Id=" +
                    fixedContentDevice.get_Id() + ", SiteId=" + siteId);
            logger.traceDetail("configuration, size=" + configuration.size());
            Set<String> keys = configuration.keySet();
            Iterator<String> it = keys.iterator();
            // Builds one trace line such as "name=RootDirectory, value=/data; name=DirectoryWidth,
            // value=4"; sc is empty before the first entry and "; " after it, so there is no
            // leading separator.
            StringBuffer b = new StringBuffer();
            String sc = "";
            while (it.hasNext()) {
                String k = it.next();
                Object v = configuration.get(k);
                b.append(sc + "name=" + k + ", value=" + v);
                sc = "; ";
            }
            logger.traceDetail(b);
        }
        
        // The optional parameters may not be present, then the defaults are kept.
        rootDirectory = (String)configuration.get(N_RootDirectory);
        // rootDirectory, set just above, is assigned even when its key is absent, so it becomes
        // null; the values below only replace their defaults when non-null. A value of another
        // type, such as a width stored as a String, makes the cast throw ClassCastException.
        // directoryPrefix is never read from the map and stays empty.
        String sv = (String)configuration.get(N_AdaptorClassName);
        if (sv != null) {
            adaptorClassName = sv;
        }
        Integer iv = (Integer)configuration.get(N_DirectoryWidth);
        if (iv != null) {
            directoryWidth = iv;
        }
        iv = (Integer)configuration.get(N_DirectoryDepth);
        if (iv != null) {
            directoryDepth = iv;
        }

        this.fcd = fixedContentDevice;
        this.configuration = configuration;
        this.siteId = siteId;
    }
}
