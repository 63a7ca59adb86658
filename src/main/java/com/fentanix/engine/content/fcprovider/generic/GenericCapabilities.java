package com.fentanix.engine.content.fcprovider.generic;

import com.fentanix.api.admin.CmAtmosFixedContentDevice;
import com.fentanix.api.admin.CmIsilonFixedContentDevice;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.GenericFixedContentDevice;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.util.Map;

/**
 * Provides the capabilities defined by a Generic FixedContentDevice
 */
public class GenericCapabilities
{
	/**
	 * Handler related properties
	 */
	protected static final String N_HandlerClassName = "$HandlerImplementationClassName";
	protected static final String N_HandlerCodeModuleId = "$HandlerCodeModuleId";
	
	/**
	 * The boolean value of this parameter determines if the handler is internal or external
	 */
	protected static final String N_InternalHandler = "$InternalHandler";

	/**
	 * Capabilities defined as locations in the properties map
	 */
	protected static final String N_SupportsNewContent = "$CapabilitySupportsNewContent";
	protected static final String N_SupportsRetention = "$CapabilitySupportsRetention";
	protected static final String N_SupportsAlterRetention = "$CapabilitySupportsAlterRetention";
	protected static final String N_SupportsIndefiniteRetention = "$CapabilitySupportsIndefiniteRetention";
	protected static final String N_SupportsPermanentRetention = "$CapabilitySupportsPermanentRetention";
	protected static final String N_SupportsRetentionReduction = "$CapabilitySupportsRetentionReduction";
	protected static final String N_MinimumRetentionPeriod = "$MinimumRetentionPeriod";
	protected static final String N_MaximumRetentionPeriod = "$MaximumRetentionPeriod";
	protected static final String N_ConnectionTimeout = "$ConnectionTimeout";
	protected static final String N_RetrievalTimeout = "$RetrievalTimeout";
	protected static final String N_MaximumContentElementSize = "$MaximumContentElementSize";
	protected static final String N_RetentionValidationRequiredOnDelete = "$RetentionValidationRequiredOnDelete";
	protected static final String N_JDBCDataSourceName = "$JDBCDataSourceName";
	protected static final String N_JDBCDatabaseType = "$JDBCDatabaseType";

	/**
	 * Location keys used in the properties map
	 */
	public static final String N_ContentId = "System$ContentId";
	public static final String N_MigrationId = "System$MigrationId";
	public static final String N_ElementSequenceNumbers = "System$ElementSequenceNumbers";
	public static final String N_RetentionTime = "System$RetentionTime";
	protected static final String N_DatabaseConnection = "System$DatabaseConnection";
	protected static final String N_ImageServicesDocnum = "ImageServices$DOCNUM";
	protected static final String N_ImageServicesSeqToPage = "ImageServices$SEQNO.PAGE.MAP";
	protected static final String N_ICIRepoItemId = "ICI$REPO.ITEM.ID";
	protected static final String N_ICISeqToPage = "ICI$SEQNO.PAGE.MAP";

	protected String handlerClassName = null;
	protected Id handlerCodeModuleId = null;
	protected Id codeModuleObjectStoreId = Id.ZERO_ID;
	protected boolean internalHandler = false;
	/**
	 * Changed only for Atmos and Isilon devices.
	 */
	protected String pchBaseContainer = "Fixed Content Handlers";

	protected long supportsNewContent = 0L;
	protected long supportsRetention = 0L;
	protected long supportsAlterRetention = 0L;
	protected long supportsIndefiniteRetention = 0L;
	protected long supportsPermanentRetention = 0L;
	protected long supportsRetentionReduction = 0L;
	protected long minRetentionPeriod = 0L;
	protected long maxRetentionPeriod = 0L;
	protected long connectionTimeout = 0L;
	/**
	 * Defaults to -1 when nothing is configured. Unlike the periods and timeouts, it is never
	 * clamped during extraction.
	 */
	protected double maxContentElementSize = -1;
	/**
	 * Generic extraction raises a negative value to 0. The Atmos and Isilon branches keep -1
	 * unless a positive RetrievalTimeout is present.
	 */
	protected long retrievalTimeout = -1;
	protected boolean retentionValidationRequired = true;

	protected String jdbcDataSourceName = null;
	protected DatabaseType jdbcDatabaseType = null;
	
	/**
	 * FCD reference
	 */
	private String deviceContext = "";
	
	/**
	 * Constructor
	 * 
	 * @param params
	 * @param fcd
	 */
	public GenericCapabilities(Map<String, Object> params, FixedContentDevice fcd)
	{
		// deviceContext must be set before extraction, because every type-mismatch and
		// missing-value exception appends it to its message.
		this.deviceContext = ", Device Id="+fcd.get_Id();
		
		// extract parameters for generic devices
		if(fcd instanceof GenericFixedContentDevice)
		{
			extractFromGeneric(params);
		}
		else
		// Extract parameters for the ATMOS connector
		if(fcd instanceof CmAtmosFixedContentDevice)
		{
			extractFromAtmos((CmAtmosFixedContentDevice)fcd);
		}
		else
		// Extract parameters for the ISILON connector
		if(fcd instanceof CmIsilonFixedContentDevice)
		{
			extractFromIsilon((CmIsilonFixedContentDevice)fcd);
		}
	}
	
	/**
	 * Generate a printable string of the all values
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("handlerClassName="+this.handlerClassName);
		sb.append("; handlerCodeModuleId="+this.handlerCodeModuleId);
		sb.append("; codeModuleObjectStoreId="+this.codeModuleObjectStoreId);
		sb.append("; internalHandler="+this.internalHandler);
		sb.append("; supportsNewContent="+this.supportsNewContent);
		sb.append("; supportsRetention="+this.supportsRetention);
		sb.append("; supportsAlterRetention="+this.supportsAlterRetention);
		sb.append("; supportsIndefiniteRetention="+this.supportsIndefiniteRetention);
		sb.append("; supportsPermanentRetention="+this.supportsPermanentRetention);
		sb.append("; minRetentionPeriod="+this.minRetentionPeriod);
		sb.append("; maxRetentionPeriod="+this.maxRetentionPeriod);
		sb.append("; connectionTimeout="+this.connectionTimeout);
		sb.append("; retrievalTimeout="+this.retrievalTimeout);
		sb.append("; maxContentElementSize="+this.maxContentElementSize);
		sb.append("; retentionValidationRequired="+this.retentionValidationRequired);
		
		// JDBC settings are printed only when a data source name was configured.
		if(this.jdbcDataSourceName != null)
		{
			sb.append("; jdbcDataSourceName="+this.jdbcDataSourceName);
			sb.append("; jdbcDatabaseType="+this.jdbcDatabaseType);
		}

		return sb.toString();
	}
	
	/**
	 * Extract parameters for a generic device
	 * 
	 * @param params
	 */
	private void extractFromGeneric(Map<String, Object> params)
	{
    	// The handler class name is the only required parameter. A missing one throws
    	// E_NULL_ARGUMENT.
    	this.handlerClassName = getString(params.get(GenericCapabilities.N_HandlerClassName), GenericCapabilities.N_HandlerClassName, true);
    	this.handlerCodeModuleId = getId(params.get(GenericCapabilities.N_HandlerCodeModuleId), GenericCapabilities.N_HandlerCodeModuleId);
        
    	// Read from the plain key "ObjectStoreId", not a $-prefixed one. If it is absent, null
    	// replaces the ZERO_ID default.
    	this.codeModuleObjectStoreId = getId(params.get("ObjectStoreId"), "ObjectStoreId");
     
        // Defaults to external
    	this.internalHandler = getBoolean(params.get(GenericCapabilities.N_InternalHandler), GenericCapabilities.N_InternalHandler, this.internalHandler);
	
        // set handler capabilities
        this.supportsNewContent = getSupported(params.get(GenericCapabilities.N_SupportsNewContent), GenericCapabilities.N_SupportsNewContent);
        this.supportsRetention = getSupported(params.get(GenericCapabilities.N_SupportsRetention), GenericCapabilities.N_SupportsRetention);
        this.supportsAlterRetention = getSupported(params.get(GenericCapabilities.N_SupportsAlterRetention), GenericCapabilities.N_SupportsAlterRetention);
        this.supportsIndefiniteRetention = getSupported(params.get(GenericCapabilities.N_SupportsIndefiniteRetention), GenericCapabilities.N_SupportsIndefiniteRetention);
        this.supportsPermanentRetention = getSupported(params.get(GenericCapabilities.N_SupportsPermanentRetention), GenericCapabilities.N_SupportsPermanentRetention);
        this.supportsRetentionReduction = getSupported(params.get(GenericCapabilities.N_SupportsRetentionReduction), GenericCapabilities.N_SupportsRetentionReduction);
        // Numeric parameters must be Long objects, so a parameter typed Integer in the
        // configuration throws E_INVALID_OBJECT_TYPE. Negative periods and timeouts are raised to
        // 0.
        this.minRetentionPeriod = getLong(params.get(GenericCapabilities.N_MinimumRetentionPeriod), GenericCapabilities.N_MinimumRetentionPeriod, this.minRetentionPeriod);
        if(this.minRetentionPeriod < 0)
        {
        	this.minRetentionPeriod = 0;
        }
        this.maxRetentionPeriod = getLong(params.get(GenericCapabilities.N_MaximumRetentionPeriod), GenericCapabilities.N_MaximumRetentionPeriod, this.maxRetentionPeriod);
        if(this.maxRetentionPeriod < 0)
        {
        	this.maxRetentionPeriod = 0;
        }
        this.connectionTimeout = getLong(params.get(GenericCapabilities.N_ConnectionTimeout), GenericCapabilities.N_ConnectionTimeout, this.connectionTimeout);
        if(this.connectionTimeout < 0)
        {
        	this.connectionTimeout = 0;
        }
        this.retrievalTimeout = getLong(params.get(GenericCapabilities.N_RetrievalTimeout), GenericCapabilities.N_RetrievalTimeout, this.retrievalTimeout);
        if(this.retrievalTimeout < 0)
        {
        	this.retrievalTimeout = 0;
        }
        // If the parameter is absent, the -1 default survives. A negative configured value is kept
        // as given.
        this.maxContentElementSize = getDouble(params.get(GenericCapabilities.N_MaximumContentElementSize), GenericCapabilities.N_MaximumContentElementSize, this.maxContentElementSize);
        this.retentionValidationRequired = getBoolean(params.get(GenericCapabilities.N_RetentionValidationRequiredOnDelete), GenericCapabilities.N_RetentionValidationRequiredOnDelete, this.retentionValidationRequired);
        
        this.jdbcDataSourceName = getString(params.get(GenericCapabilities.N_JDBCDataSourceName), GenericCapabilities.N_JDBCDataSourceName);
        String dbType = getString(params.get(GenericCapabilities.N_JDBCDatabaseType), GenericCapabilities.N_JDBCDatabaseType);
        // Matching is case-insensitive. Any other name, or no name, leaves jdbcDatabaseType null
        // while jdbcDataSourceName may still be set.
        if(dbType != null)
        {
    	    if(dbType.compareToIgnoreCase("DB2") == 0)
    	    {
    	    	this.jdbcDatabaseType = DatabaseType.DB2;
    	    }
    	    else
    	    	if(dbType.compareToIgnoreCase("MSSQL") == 0)
    	    {
    	    	this.jdbcDatabaseType = DatabaseType.MSSQL;
    	    }
    	    else
    	    	if(dbType.compareToIgnoreCase("ORACLE") == 0)
    	    {
    	    	this.jdbcDatabaseType = DatabaseType.ORACLE;
    	    }
        }
	}
	
	/**
	 * Extract parameters for an ATMOS device
	 * 
	 * @param fcd
	 */
	private void extractFromAtmos(CmAtmosFixedContentDevice fcd)
	{
    	this.handlerClassName = "com.fentanix.engine.content.fcprovider.handlers.atmos.AtmosHandler";
    	this.handlerCodeModuleId = null;
    	this.codeModuleObjectStoreId = Id.ZERO_ID;
    	this.internalHandler = true;
    	this.pchBaseContainer = "Atmos FCD";

    	this.supportsNewContent = 1;
        this.supportsRetention = 1;
        this.supportsAlterRetention = 1;
        this.supportsIndefiniteRetention = 0;
        this.supportsPermanentRetention = 1;
        this.supportsRetentionReduction = 0;
        this.minRetentionPeriod = 0;
        this.maxRetentionPeriod = 0;
        // connectionTimeout stays at 0 and maxContentElementSize at -1 from the field
        // initializers.
        this.retrievalTimeout = -1;
        
        // Only a present, non-null, positive RetrievalTimeout replaces the -1. Zero or negative
        // keeps -1.
        if(fcd.getProperties().isPropertyPresent("RetrievalTimeout"))
        {
            Integer propValue = fcd.get_RetrievalTimeout();
            if(propValue != null)
            {
	        	if(propValue.intValue() > 0)
	        	{
	        		this.retrievalTimeout = propValue.intValue();
	        	}
            }
        }
	}

	/**
	 * Extract parameters for an ISILON device
	 * 
	 * @param fcd
	 */
	private void extractFromIsilon(CmIsilonFixedContentDevice fcd)
	{
    	this.handlerClassName = "com.fentanix.engine.content.fcprovider.handlers.isilon.IsilonHandler";
    	this.handlerCodeModuleId = null;
    	this.codeModuleObjectStoreId = Id.ZERO_ID;
    	this.internalHandler = true;
    	this.pchBaseContainer = "Isilon FCD";

    	this.supportsNewContent = 1;
        this.supportsRetention = 1;
        this.supportsAlterRetention = 1;
        this.supportsIndefiniteRetention = 0;
        this.supportsPermanentRetention = 1;
        this.supportsRetentionReduction = 0;
        this.minRetentionPeriod = 0;
        this.maxRetentionPeriod = 0;
        
        // The session inactivity timeout is capped at 14 minutes
        int connectionTimeoutMax = (14 * 60);
        // 14 * 60 = 840, i.e. 14 minutes in seconds. It is also the default when the config value
        // is not set.
        connectionTimeout = ConfigValueLookup.getValueAsInt(
            "Content.IsilonSessionInactivityTimeout", connectionTimeoutMax);
        
        // Only the upper bound is enforced; a configured 0 or negative value passes through
        // unchanged.
        if(connectionTimeout > connectionTimeoutMax) {
            connectionTimeout = connectionTimeoutMax;
        }
        
        maxContentElementSize = -1;
        retrievalTimeout = -1;
        
        if(fcd.getProperties().isPropertyPresent("RetrievalTimeout"))
        {
            Integer propValue = fcd.get_RetrievalTimeout();
            if(propValue != null)
            {
	        	if(propValue.intValue() > 0)
	        	{
	        		this.retrievalTimeout = propValue.intValue();
	        	}
            }
        }
        
        retentionValidationRequired = true;
	}
	
	/**
	 * Get the string form the input or null if noting was provided.
	 * Throw an exception if a non-String value is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @return
	 */
	private String getString(Object value, String valueDescription)
	{
		// A missing value returns null here instead of throwing.
		return getString(value, valueDescription, false);
	}
	
	/**
	 * Get the string for the input value. If nothing was provided then an exception is thrown if notNull is true, otherwise null is returned.
	 * Throw an exception if a non-String value is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @param notNull
	 * @return
	 */
	private String getString(Object value, String valueDescription, boolean notNull)
	{
		// The type check is exact. A value of any other class throws E_INVALID_OBJECT_TYPE naming
		// that class, and no conversion is attempted.
		if(value != null)
		{
			if(value instanceof String)
			{
	    		return (String)value;
			}
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, valueDescription + " expected String, found " + value.getClass().getName() + this.deviceContext);	
		}
		else
		{
			if(notNull)
			{
				throw new EngineRuntimeException(ExceptionCode.E_NULL_ARGUMENT, valueDescription + this.deviceContext);
			}
			return null;
		}
	}
	
	/**
	 * Get the FileNet Id from the input or null if noting was provided.
	 * Throw an exception if a non FileNet ID type is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @return
	 */
	private Id getId(Object value, String valueDescription)
	{
		return getId(value, valueDescription, false);
	}
	
	/**
	 * Get the FileNet Id for the input value. If nothing was provided then an exception is thrown if notNull is true, otherwise null is returned.
	 * Throw an exception if a non FileNet ID type is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @param notNull
	 * @return
	 */
	private Id getId(Object value, String valueDescription, boolean notNull)
	{
		// Same rule as getString: only an Id instance is accepted, and a String holding an id is
		// rejected.
		if(value != null)
		{
			if(value instanceof Id)
			{
				return (Id)value;
			}
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, valueDescription + " expected Id, found " + value.getClass().getName() + this.deviceContext);	
		}
		else
		{
			if(notNull)
			{
				throw new EngineRuntimeException(ExceptionCode.E_NULL_ARGUMENT, valueDescription + this.deviceContext);
			}
			return null;
		}
	}
	
	/**
	 * Get the boolean form the input or defaultValue if nothing was provided.
	 * Throw an exception if a non boolean value is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @param defaultValue
	 * @return
	 */
	private boolean getBoolean(Object value, String valueDescription, boolean defaultValue)
	{
		// Only null falls back to the default. A present value of another type, including the
		// String "true", throws.
		if(value != null)
		{
			if(value instanceof Boolean)
			{
	    		return ((Boolean)value).booleanValue();
			}
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, valueDescription + " expected Boolean, found " + value.getClass().getName() + this.deviceContext);			
		}
		
		return defaultValue;
	}
	
	/**
	 * Get the boolean form the input and returns 1 if the value is true otherwise 0 is returned.
	 * If no value was provided, 0 is returned.
	 * Throw an exception if a non boolean value is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @return
	 */
	private long getSupported(Object value, String valueDescription)
	{
		// Absent is treated as false, so an unconfigured capability is reported as unsupported
		// (0).
		boolean b = getBoolean(value, valueDescription, false);
		if(b == true)
		{
			return 1;
		}
		return 0;
	}
	
	/**
	 * Get the long form the input or defaultValue if nothing was provided.
	 * Throw an exception if a non long value is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @param defaultValue
	 * @return
	 */
	private long getLong(Object value, String valueDescription, long defaultValue)
	{
		// Requires exactly a Long. An Integer, as produced by parameters typed "Integer", is
		// rejected rather than widened.
		if(value != null)
		{
			if(value instanceof Long)
			{
	    		return ((Long)value).longValue();
			}
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, valueDescription + " expected Long, found " + value.getClass().getName() + this.deviceContext);			
		}
		return defaultValue;
	}
	
	/**
	 * Get the double form the input or defaultValue if nothing was provided.
	 * Throw an exception if a non double value is found.
	 * 
	 * @param value
	 * @param valueDescription
	 * @param defaultValue
	 * @return
	 */
	private double getDouble(Object value, String valueDescription, double defaultValue)
	{
		// Requires exactly a Double. Values from parameters typed "Long" or "Integer" are
		// rejected.
		if(value != null)
		{
			if(value instanceof Double)
			{
	    		return ((Double)value).doubleValue();
			}
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, valueDescription + " expected Double, found " + value.getClass().getName() + this.deviceContext);			
		}
		return defaultValue;
	}

}
