/*
 * Builds the connection settings for an Atmos fixed content device from the device object's
 * properties. The constructor casts the device to its Atmos implementation, checks three required
 * properties and reads the URL, subtenant and uid through typed getters. It then picks the stored
 * shared secret or an internal fallback, and decrypts it with the current domain context's master
 * key. Two optional HTTP settings replace the defaults only when valid. The protected fields hold
 * the result for use by other code in the package or by subclasses.
 */
package com.fentanix.engine.content.fcprovider.handlers.atmos;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmAtmosFixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

import java.util.Map;

/**
 * This class holds configuration parameters for a general ATMOS device.
 */

public class Configuration
{
    // constant strings for logger
    private static final String clsnm = "Configuration-";

    /**
     * Used only for the detail trace at the end of the constructor.
     */
    private static final Logger logger =
            Logger.getLogger(Configuration.class, SubSystem.FixedContentProvider);

    protected String deviceURL = null;
    protected String tenant = null;
    protected String userid = null;
    protected String secret = null;
    /**
     * Stays 200 unless HttpMaxConnections is present, non-null and greater than zero.
     */
    protected int maxConnections = 200;
    /**
     * Stays true unless HttpsCertValidationEnabled is present and non-null.
     */
    protected boolean certValidationEnabled = true;

    /**
     * Kept so getFcdName can read DisplayName after construction.
     */
    private FixedContentDevice fcd = null;

    /**
     * Constructor
     */
    public Configuration(FixedContentDevice fcd, Map<String, Object> configuration, Id siteId)
    {
        // A device of any other type fails this cast before any property is checked.
        CmAtmosFixedContentDeviceImpl atmos = (CmAtmosFixedContentDeviceImpl) fcd;

        this.fcd = fcd;

        // subsequent calls are more convenient if constants are read from property bag
        // required properties: AtmosUrl, AtmosSubtenant, AtmosUid, AtmosSharedSecret
        // optional properties: HttpMaxConnections, HttpsCertValidationEnabled
        Properties fcdProps = fcd.getProperties();

        //
        // The FCD object has been provided
        //
        FCPUtil.checkRequiredProperty(fcdProps, "AtmosUrl");
        FCPUtil.checkRequiredProperty(fcdProps, "AtmosSubtenant");
        FCPUtil.checkRequiredProperty(fcdProps, "AtmosUid");

        // Read only after the presence checks above, through the Atmos-specific getters.
        deviceURL = atmos.get_AtmosUrl();
        tenant = atmos.get_AtmosSubtenant();
        userid = atmos.get_AtmosUid();

        // The shared secret is kept master-key encrypted; fall back to the internal
        // slot when the property is absent or empty, and decrypt it below.

        byte[] sharedSecret = null;
        // A missing property leaves sharedSecret null, so the internal value is tried next.
        if (fcdProps.isPropertyPresent("AtmosSharedSecret"))
        {
            sharedSecret = atmos.get_AtmosSharedSecret();
        }

        // An empty array is treated like null; for example, a present but zero-length property
        // still falls back to the internal value.
        if ((sharedSecret == null) || (sharedSecret.length == 0))
        {
            sharedSecret = atmos.getInternalAtmosSharedSecret();
        }


        // Only null reaches the throw; an empty internal array goes on to decryption.
        if (sharedSecret == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT,
                    null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[]{"AtmosSharedSecret"});
        }

        // The decrypted value is held in secret; neither the trace below nor toString includes it.
        secret = DomainContext.getCurrent().masterDecryptDecodeString(sharedSecret);



        // Optional values which are allowed to be ignored if invalid

        if (fcdProps.isPropertyPresent("HttpMaxConnections"))

        {
            Integer maxConn = atmos.get_HttpMaxConnections();

            if (maxConn != null)
            {
                // Zero or negative values are ignored without error; for example, 0 keeps the
                // default of 200.
                if (maxConn.intValue() > 0)
                {
                    maxConnections = maxConn;
                }
            }
        }
        
        if (fcdProps.isPropertyPresent("HttpsCertValidationEnabled"))
        {
        	Boolean validateCerts = atmos.get_HttpsCertValidationEnabled();
        	if (validateCerts != null)
        	{
        		// An explicit false turns certificate validation off for this device.
        		certValidationEnabled = validateCerts.booleanValue();
        	}
        }

        //
        // Detail trace enabled, trace configuration value
        //
        if (logger.isDetailTraceEnabled())
        {
            // Built only when detail tracing is on, so the string work costs nothing otherwise;
            // the secret is deliberately left out.
            StringBuffer buf =
                    new StringBuffer(clsnm + "trace Atmos device properties, fcd=" + getFcdName() + " (" + fcd.getClassName() + ")");
            buf.append(" fcdId=");
            buf.append(fcd.getObjectReference().getObjectIdentity());
            buf.append(", atmosURL=");
            buf.append(deviceURL);
            buf.append(", subtenant=");
            buf.append(tenant);
            buf.append(", uid=");
            buf.append(userid);
            buf.append(", maxConnections=");
            buf.append(maxConnections);
            buf.append(", certificateValidationEnabled=");
            buf.append(certValidationEnabled);
            logger.traceDetail(buf.toString());
        }
    }

    /**
     * returns the name of the FCD object containing the configuration
     */ 
    public String getFcdName()
    {
        // Falls back to the fixed name when DisplayName is absent, null or empty, so callers
        // always get a non-empty label.
        if (fcd.getProperties().isPropertyPresent("DisplayName"))
        {
            String fcdName = fcd.get_DisplayName();
            if ((fcdName != null) && (fcdName.length() > 0))
            {
                return fcdName;
            }
        }
        
        return "AtmosFCD";
    }

    @Override
    public String toString()
    {
        // Lists the same fields as the trace, again without the secret.
        StringBuffer buf = new StringBuffer();
        buf.append("deviceURL=" + deviceURL);
        buf.append("; tenant=" + tenant);
        buf.append("; userid=" + userid);
        buf.append("; maxConnection=" + maxConnections);
        buf.append("; certValidationEnabled=" + certValidationEnabled);

        return buf.toString();
    }



}
