package com.fentanix.engine.content.handlers.hadoop;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.retrieve.RetrieverClassBase;
import com.fentanix.engine.util.Logger;

/**
 * Sets and Stores the configuration of the system for the limits of the Hadoop storage devices 
 */
public class Configuration {
	/** Logging capabilities */
	private static final Logger logger = Logger.getLogger(Configuration.class,SubSystem.ContentStorage);

	/** Standard class name prefixed to log messages */
	private static final String clsnm = Configuration.class.getSimpleName() + ".";

	/** Linux file separator */
    public static final String Slash = "/";

    /** Storage device ID */
    private Id objectId = null;
	
	/** 
     * Hadoop file system uri as configured on the storage device, e.g.
     * (swebhdfs|webhdfs)://<HOST>:<PORT>/webhdfs/v1/<PATH>
     **/
    private String _serverURI = null;
    /**
     * Trimmed server URI with no trailing slash, derived from _serverURI in initialize.
     */
    private String serverURI = null;
    /**
     * Top and bottom node counts are used as divisors in HadoopHandler.getLocation, so a zero here
     * makes every content placement throw ArithmeticException.
     */
    private int topNodes = 0;
    private int bottomNodes = 0;
    /**
     * Zero means the device sets no block size, and toString labels it "[default]".
     */
    private int blockSize = 0;
    private int securityModel = 0;
    private String userName = null;
    private String password = null;
    private String rootDirectory = null;
    private boolean require307Redirect = true;
    /**
     * 8 * 1024 = 8192 bytes.
     */
    private int fileStatusResponseSize = 8*1024;;
    private int connectionTimeout = 30;
    private int readTimeout = 30;
    private boolean certificateValidationEnabled = true;
    
    /**
     * Setting this to force the close the http connection after http request is finished.  
     */
    private boolean forceConnectionClose = false;
    
    /**
     * Typically used to configure to disable knox support. 
     */
    private boolean forceDisbaleKnox = false;
    
    /**
     * Object store properties describing configuration
     */
	private static final String N_ServerURI = "CmHadoopSystemURI"; 
	private static final String N_Top_Nodes = "CmHadoopTopNodes";
	private static final String N_Bottom_Nodes = "CmHadoopBottomNodes";
	private static final String N_Block_Size = "CmHadoopBlockSize";
	private static final String N_Security_Model = "CmHadoopSecurityModel";

    /**
     * Constructor
     */
	public Configuration() {
	}

	/**
	 * Initialize the Configuration object.
	 * 
	 * @param storageDevice - Storage device.
	 */
	public void initialize(IndependentObject storageDevice) {
		final String mthdnm = clsnm + "initialize";
		boolean traceOn = logger.isDetailTraceEnabled();
		if (traceOn)
			logger.traceDetail(mthdnm);
		
		Properties props = storageDevice.getProperties();
		// The device must be an IndependentObjectImpl, or this cast throws ClassCastException.
		this.objectId = ((IndependentObjectImpl)storageDevice).getObjectId();
		this._serverURI = props.getStringValue(N_ServerURI);
		// getInteger32Value returns an Integer that is unboxed here, so a null top node, bottom
		// node or security model value throws NullPointerException. Only the block size is
		// guarded.
		this.topNodes = props.getInteger32Value(N_Top_Nodes);
		this.bottomNodes = props.getInteger32Value(N_Bottom_Nodes);
		// If the property is absent or null, the block size stays at 0.
		if ( props.isPropertyPresent(N_Block_Size) ) {
		    Integer _blockSize = props.getInteger32Value(N_Block_Size);
	        if ( _blockSize != null)
	            this.blockSize = _blockSize.intValue();			
		}
		this.securityModel = props.getInteger32Value(N_Security_Model);
		if ( props.isPropertyPresent("DeviceUserName"))
			this.userName = props.getStringValue("DeviceUserName");
		if ( props.isPropertyPresent("DevicePassword") )
			this.password = RetrieverClassBase.getDecryptedProperty(storageDevice, "DevicePassword");
		String tmp = _serverURI.trim();
		if ( tmp.endsWith(Slash) )
		    this.serverURI = tmp.substring(0, tmp.length() - 1);
		else
		    this.serverURI = tmp;
		
		String webhdfs = "/webhdfs/v1/";
		int idx = this.serverURI.indexOf(webhdfs);
		if ( idx > 0 ) {
	        this.rootDirectory = this.serverURI.substring(idx + webhdfs.length());
		} else {
		    logger.traceDetail("Hadoop storage device URI doesn't contain the expected [" + webhdfs + "] string, serverURI=" + this.serverURI);
		}
		
		// Specific configuration for redirection GET 307 status.
		this.require307Redirect = ConfigValueLookup.getValueAsBoolean("Advanced.Hadoop.Require.307.Redirect", this.require307Redirect);
		
		// Specific configuration for the number of bytes returned from a GET file status request
		this.fileStatusResponseSize = ConfigValueLookup.getValueAsInt("Advanced.Hadoop.Status.Response.Size", this.fileStatusResponseSize);
		
		// Specific configuration for http connection timeout
		this.connectionTimeout = ConfigValueLookup.getValueAsInt("Advanced.Hadoop.ConnectionTimeout", this.connectionTimeout);
		
		// Specific configuration for http read timeout
		this.readTimeout = ConfigValueLookup.getValueAsInt("Advanced.Hadoop.ReadTimeout", this.readTimeout);
		
		// Specific configuration for enabling certificate validation, default is enabled
		this.certificateValidationEnabled = ConfigValueLookup.getValueAsBoolean("Advanced.Hadoop.Certificate.Validation.Enabled", this.certificateValidationEnabled);
		
		// Specific configuration for forcing the connection close, default is false
		this.forceConnectionClose = ConfigValueLookup.getValueAsBoolean("Advanced.Hadoop.ForceConnectionClose", this.forceConnectionClose);
		
		// Specific configuration for disabling Knox mode, globally or per device name, default is false
		
		String deviceName = null;
		if(props.isPropertyPresent("DisplayName"))
		    deviceName = props.getStringValue("DisplayName");
		
		forceDisbaleKnox = isForceDisableKnox(deviceName);
		if(forceDisbaleKnox) {
		    logger.traceDetail("Hadoop storage device" + this.objectId + " is set to disable Knox mode by configuration parameters.");
		}
	}

	/**
	 * Format this object as a string.
	 * 
	 * @return Formatted string.
	 */	
	public String toString() {
		String s = clsnm + "objectId=" + this.objectId 
			+ ", serverURI=" + serverURI 
			+ ", rootDirectory=" + rootDirectory
			+ ", topNodes=" + topNodes
			+ ", bottomNodes=" + bottomNodes
			+ ", blockSize=" + blockSize
			+ (this.blockSize == 0 ? " [default]" : "")
			+ ", securityModel=" + securityModel
			+ ", userName=" + userName
			+ ", password=" + (this.password == null ? "<null>" : "<value-set>")
			+ ", require307Redirect=" + this.require307Redirect
			+ ", fileStatusResponseSize=" + this.fileStatusResponseSize
			+ ", connectionTimeout=" + this.connectionTimeout
			+ ", readTimeout=" + this.readTimeout
			+ ", certificateValidationEnabled=" + this.certificateValidationEnabled
			+ ", forceConnectionClose=" + this.forceConnectionClose;
			
		return s;
	}
	
	/**
	 * @return Storage device ID.
	 */
	public Id getObjectId() {
        return this.objectId;
    }

	/**
	 * @return Server URI.
	 */
	public String getServerURI() {
		return this.serverURI;
	}

	/**
	 * @return Top Nodes.
	 */
	public int getTopNodes() {
		return this.topNodes;
	}

	/**
	 * @return Bottom Nodes.
	 */
	public int getBottomNodes() {
		return this.bottomNodes;
	}

	/**
	 * @return Block size.
	 */
	public int getBlockSize() {
		return this.blockSize;
	}
	
	/**
	 * @return Security Model.
	 */
	public int getSecurityModel() {
		return this.securityModel;
	}

	/**
	 * @return User Name.
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * @return Password.
	 */
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * @return Root Directory.
	 */
	public String getRootDirectory() {
		return this.rootDirectory;
	}

    /**
     * @return the fileStatusResponseSize
     */
    public int getFileStatusResponseSize() {
        return this.fileStatusResponseSize;
    }
    
    /**
     * @return the connectionTimeout
     */
    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }
    
    /**
     * @return the readTimeout
     */
    public int getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * @return the certificateValidationEnabled
     */
    public boolean isCertificateValidationEnabled() {
        return this.certificateValidationEnabled;
    }
    
    /**
     * @return the forceConnectionClose
     */
    public boolean isForceConnectionClose() {
        return this.forceConnectionClose;
    }
    
    /**
     * @return the require307Redirect
     */
    public boolean isRequire307Redirect() {
        return this.require307Redirect;
    }
    
    /**
     * Are we forcibly disable knox setting.
     * @return true - disable knox mode, otherwise false.
     */
    public boolean isForceDisbaleKnox() {
        return this.forceDisbaleKnox;
    }
    
    /**
     * When the global key is true it decides the result. The per-device key, e.g.
     * "Advanced.Hadoop.DisableKnox_Archive1" for display name "Archive1", can only turn Knox off,
     * and it is skipped when there is no display name.
     */
    private boolean isForceDisableKnox(String deviceName) {
        boolean disableKnox = ConfigValueLookup.getValueAsBoolean("Advanced.Hadoop.DisableKnox", false);
        
        if( !disableKnox && deviceName != null ) {
            disableKnox = ConfigValueLookup.getValueAsBoolean("Advanced.Hadoop.DisableKnox_" + deviceName, disableKnox);
        }
        
        return disableKnox;
    }
    
}
