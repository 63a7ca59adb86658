/*
 * Supplies default behaviour shared by fixed content providers: a small lifecycle guard, readers
 * for configuration parameters, a retention-date calculation and fallbacks for optional
 * operations. Its state is two flags plus the device and site id. setInitialized must succeed
 * before setConnected, and checkConnected throws unless both have happened. Optional operations
 * either throw CONTENT_FCP_OPERATION_NOT_SUPPORTED with getProviderName() and the operation name,
 * return a fixed default, or forward the newer "2" and id-taking calls to the older methods
 * createMultipart, supportsNewContent and getRetentionPeriod().
 */
package com.fentanix.engine.content.fcprovider;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class implements the interface {@link FixedContentProvider} and is a
 * base class for specific providers. It provides base
 * implementations for many of the methods in that interface which the derived
 * classes can override as necessary.
 *
 */
public abstract class BaseFixedContentProvider implements FixedContentProvider
{
    /**
     * The logger.
     */
    private static Logger logger =
        Logger.getLogger(BaseFixedContentProvider.class, SubSystem.FixedContentProvider);

    /**
     * An indicator if the provider has been initialized.
     */
    private boolean initialized = false;

    /**
     * An indicator if the provider has been connected.
     */
    private boolean connected = false;

    /**
     * The FixedContentDevice for the provider.
     */
    private FixedContentDevice fcd = null;

    /**
     * The siteId for which the provider was configured.
     */
    private Id siteId = null;

    /**
     * A date value which represents infinite. It is set by setting the
     * following (in UTC):
     * <ul>
     * <li> year to 9999 </li>
     * <li> month to 11 (month values begin with 0 for JANUARY) </li>
     * <li> day to 31 </li>
     * <li> hour to 23 </li>
     * <li> minute to 59 </li>
     * <li> second to 59 </li>
     * <li> millisecond to 0 </li>
     * </ul>
     */
    public static final Date infiniteDate;

    // Initializer
    static
    {
        // A zero-offset zone makes the computed instant the same whatever the JVM default time
        // zone is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        int year = 9999;
        int month = Calendar.DECEMBER;  // month values begin at zero (i.e. January = 0)
        int day = 31;
        int hour = 23;
        int minute = 59;
        int second = 59;

        // This set call leaves the milliseconds from the current time that getInstance started
        // with, so the next line clears them; without it infiniteDate would carry the startup
        // millisecond.
        cal.set(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        // This single shared instance is what isInfiniteDate recognises by reference, so callers
        // must pass this object back, not an equal Date built elsewhere.
        infiniteDate = cal.getTime();
    }

    // Interface method
    public void adminConnect(FixedContentDevice fcd, Id siteId)
    {
        // Initialization runs before connecting because setConnected throws
        // CONTENT_FCP_INIT_NOT_CALLED while the initialized flag is still false.
        initialize(fcd, siteId);
        connect();
    }

    // Interface method
    public void updateConnect(FixedContentDevice fcd, Id siteId)
    {
        initialize(fcd, siteId);
        connect();
    }

    // Interface method
    public void updateConnectionInfo()
    {
        // By default do nothing
    }

    // Helper method
    protected Date calculateRetentionDate(long retentionPeriod)
    {
        // Period is in seconds. For example 3600 gives now plus 3,600,000 ms, one hour ahead, and
        // 0 gives the current instant. The four listed special values return the shared
        // infiniteDate, and any other negative value, say -5, throws.
        Date retentionDate = null;

        // These special retention values translate to the infinite date
        if (-1L == retentionPeriod ||
            -2L == retentionPeriod ||
            -101L == retentionPeriod ||
            -102L == retentionPeriod)
        {
            retentionDate = infiniteDate;
        }
        else if (retentionPeriod < 0L)
        {
            // Any other negative retention period is not allowed
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_NEGATIVE_RETENTION_PERIOD,
                                                   Long.valueOf(retentionPeriod));
        }
        else  // retention is simply the number of seconds
        {
            retentionDate = new Date(System.currentTimeMillis() + (1000L*retentionPeriod));
        }
        return retentionDate;
    }

    // Helper method
    protected boolean isInfiniteDate(Date date)
    {
        // Reference comparison: true only for the infiniteDate object itself, as returned by
        // calculateRetentionDate for the special periods; a Date with the same time value gives
        // false.
        return (date == infiniteDate);
    }

    // Helper method
    protected void setInitialized(FixedContentDevice fcd, Id siteId)
    {
        // One-time per instance: a second call throws CONTENT_FCP_INIT_ALREADY_CALLED even with
        // the same arguments, and nothing in this class clears the flag.
        if (false == initialized)
        {
            this.initialized = true;

            this.fcd = fcd;
            this.siteId = siteId;
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                            ExceptionContext.CONTENT_FCP_INIT_ALREADY_CALLED, null);
        }
    }

    // Helper method
    protected boolean isInitialized()
    {
        return initialized;
    }

    // Helper method
    protected void setConnected()
    {
        // Initialization is checked first, so an uninitialized provider reports INIT_NOT_CALLED
        // rather than a connect error.
        if (false == initialized)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                            ExceptionContext.CONTENT_FCP_INIT_NOT_CALLED, null);
        }

        // A second connect without setDisconnected in between is rejected.
        if (false == connected)
        {
            this.connected = true;
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                ExceptionContext.CONTENT_FCP_CONNECT_ALREADY_CALLED, null);
        }
    }

    // Helper method
    protected void setDisconnected()
    {
        // Only the connected flag is cleared; the device, site id and initialized flag stay, so
        // setConnected may be called again but setInitialized may not.
        if (connected)
        {
            connected = false;
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                ExceptionContext.CONTENT_FCP_CONNECT_NOT_CALLED, null);
        }
    }

    // Helper method
    protected void checkConnected()
    {
        // Guard for operations that need a live connection; a missing initialization is reported
        // ahead of a missing connection.
        if(false == initialized)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                            ExceptionContext.CONTENT_FCP_INIT_NOT_CALLED, null);
        }

        if (false == connected)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                            ExceptionContext.CONTENT_FCP_CONNECT_NOT_CALLED, null);
        }
    }

    // Helper method
    protected boolean isConnected()
    {
        return connected;
    }

    // Interface method
    public FixedContentDevice getFixedContentDevice()
    {
        // Checks the stored device, not the initialized flag, so setInitialized with a null device
        // still leaves this throwing INIT_NOT_CALLED.
        if (fcd == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                            ExceptionContext.CONTENT_FCP_INIT_NOT_CALLED, null);
        }
        return fcd;
    }

    // Getter for the site id
    public Id getSiteId()
    {
        // No state check: returns null until setInitialized has run.
        return this.siteId;
    }

    // Helper method
    protected String getParamString(GCDObject params, GCDAttributeId key, boolean isRequired)
    {
        // Reads only the first value (index 0) of the attribute. A missing attribute or null value
        // yields null when optional, and CONTENT_FCP_INVALID_CONFIGURATION naming the key when
        // required; the Integer, Long and Id readers below follow the same pattern.
        GCDAttribute attr = params.getAttribute(key);
        String value = null;
        if (null != attr) {
            value = attr.getStringValue(0);
        }
        if (isRequired && value == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                                            ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                                            new Object[]{key.getName()});
        }
        return value;
    }

    // Helper method
    protected Integer getParamInteger(GCDObject params, GCDAttributeId key, boolean isRequired)
    {
        GCDAttribute attr = params.getAttribute(key);
        Integer value = null;
        if (null != attr) {
            value = attr.getIntegerValue(0);
        }
        if (isRequired && value == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                                            ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                                            new Object[]{key.getName()});
        }
        return value;
    }

    // Helper method
    protected Long getParamLong(GCDObject params, GCDAttributeId key, boolean isRequired)
    {
        GCDAttribute attr = params.getAttribute(key);
        Long value = null;
        if (null != attr) {
            value = attr.getLongValue(0);
        }
        if (isRequired && value == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                                            ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                                            new Object[]{key.getName()});
        }
        return value;
    }

    // Helper method
    protected boolean getParamBoolean(GCDObject params, GCDAttributeId key, boolean isRequired)
    {
        // Booleans are stored as integers and only 1 counts as true; 0, 2, -1 or an absent
        // optional value all give false. A required but missing value still throws inside
        // getParamInteger.
        Integer boolParam = getParamInteger(params, key, isRequired);
        if ((boolParam != null) && (boolParam.intValue() == 1)) {
            return true;
        }
        else {
            return false;
        }
    }

    // Helper method
    protected Id getParamId(GCDObject params, GCDAttributeId key, boolean isRequired)
    {
        GCDAttribute attr = params.getAttribute(key);
        Id value = null;
        if (null != attr) {
            value = attr.getIdValue(0);
        }
        if (isRequired && value == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                                            ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                                            new Object[]{key.getName()});
        }
        return value;
    }

    // Helper method
    protected void checkRequiredProperty(Properties props, String requiredProperty) {
        // if the property is not present in input or its state is NO_VALUE - throw exception
        if (false == (props.isPropertyPresent(requiredProperty)
                    && (false == PropertyState.NO_VALUE.equals(props.get(requiredProperty).getState()))))
        {
            // Reached when the property is absent, or present with state NO_VALUE.
            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                                ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                                new Object[]{requiredProperty});
        }
    }

    // Interface method
    public long openElement(int seqNumber)
    {
        // The argument array supplies the provider name and operation name for the message; the
        // other unsupported defaults use the same form.
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
            new Object[] { getProviderName(), "openElement" });
    }

    // Interface method
    public byte[] setRetentionPeriod(long retentionPeriod, byte[] referralBlob)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
            new Object[] { getProviderName(), "setRetentionPeriod" });
    }

    // Interface method
    public boolean isContentCached()
    {
        // Reports no cached content by default.
        return false;
    }

    // Interface method
    public Object contentLockdown(byte[] referralBlob)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
            new Object[] { getProviderName(), "contentLockdown" });
    }

    // Interface method
    public void contentUnlock(byte[] referralBlob, Object lockdownState)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
            new Object[] { getProviderName(), "contentUnlock" });
    }

    // Interface method
    public void contentFreeze(byte[] referralBlob)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
            new Object[] { getProviderName(), "contentFreeze" });
    }

    // Interface method
    public void processShutdown(int flags)
    {
        // By default do nothing
    }

    // Interface method
    public double getMaximumElementSize()
    {
        // No limit by default
        return -1.0;
    }

    // Interface method
    public GCDObject deviceQuery(int type, int flags, GCDObject gcdObjIn)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
            new Object[] { getProviderName(), "deviceQuery" });
    }

    // Interface method
    public void deviceUpdate(int type, int flags, GCDObject gcdObjIn)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
            new Object[] { getProviderName(), "deviceUpdate" });
    }

    // Interface method
    public void initializeDevice(Id objectStoreId, Id storageAreaId)
    {
        // By default do nothing
    }

    // Interface method
    public boolean testOperationSuccess(int operationType, byte[] referralBlob)
    {
        // Reports success for every operation type and blob by default.
        return true;
    }

    // Name of the provider, supplied by the subclasses
    protected abstract String getProviderName();

    @Override
    public String toString()
    {
        // Log and exception text that prints a provider therefore shows its provider name.
        return getProviderName();
    }

    public boolean validateResourceString(String resourceString) {
        // true by default
        return true;
    }
    @Override
    public boolean checkMustCloseAtEndOfRead()
    {
    	// Default: streams need not be closed at the end of a read.
    	return false;
    }
    
     @Override
     public long getRetrievalTimeout()
     {
    	// -1 by default, the same sentinel style getMaximumElementSize uses for "no limit".
    	return -1;
     }
    
     @Override
     public ExceptionContext getRetrievalTimeoutContext()
     {
    	 // Paired with getRetrievalTimeout as the context reported for a retryable read failure.
    	 return ExceptionContext.CONTENT_RETRYABLE_READ_FAILURE;
     }
    
    @Override
    public int isRetentionDateAllowed(byte[] referralBlob, Date previousRd, Date newRd,
    	String resourceString)
    {      
        // Any retention date change is rejected by default, whatever the arguments.
        return RETENTION_DATE_REJECTED;
    }
    
    @Override
    public FCPRetentionResult createMultipart2(File[] source, String name,
    	Id contentId, int[] sequenceNumbers, long retentionPeriod,
        Id migrationId, String resourceString, Date cmRetentionDate)
    {
    	// cmRetentionDate is ignored. The result uses the blob-only constructor, so
    	// isRetentionDateSet() is false; that constructor clones the blob, so a null blob from
    	// createMultipart throws NullPointerException here.
    	byte[] referralBlob = createMultipart(source, name, contentId, sequenceNumbers, retentionPeriod, migrationId, resourceString);
    	FCPRetentionResult result = new FCPRetentionResult(referralBlob);
    	return result;
    }
    
    @Override
    public FCPRetentionResult alterRetentionPeriod(byte[] referralBlob,
    	Date previousRd, Date newRd, String resourceString)
    {
    	// Throws even though createMultipart2 has a working default, so retention changes need an
    	// override.
    	throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
                						new Object[] { getProviderName(), "alterRetentionPeriod" });
    }
    
    @Override
    public long supportsNewContent2(Id fcdId)
    {
    	// fcdId is ignored; the answer is the same for every device.
    	return supportsNewContent();
    }
    
    @Override
    public void retentionHold(byte[] referralBlob, boolean flag)
    {
    	throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
                						new Object[] { getProviderName(), "retentionHold" });
    }
    
    @Override
    public long supportsRetentionHold()
    {
    	// Consistent with retentionHold, which throws by default.
    	return CAPABILITY_NOT_SUPPORTED;
    }
    
    @Override
    public RetentionPeriodData getRetentionPeriod(Id objectStoreId)
    {
    	// objectStoreId is ignored and the answer comes from the no-argument form.
    	return getRetentionPeriod();
    }
    
    @Override
    public byte[] changeReferralMode(byte[] referralBlob, short newMode)
    {
    	throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
						new Object[] { getProviderName(), "changeReferralMode" });
    }
    
}
