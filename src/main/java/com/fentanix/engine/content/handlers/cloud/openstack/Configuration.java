package com.fentanix.engine.content.handlers.cloud.openstack;

import com.fentanix.api.admin.CmOpenStackStorageDevice;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.retrieve.RetrieverClassBase;
import com.fentanix.engine.util.Logger;

/**
 * @class Configuration
 * Private controls for the cloud storage area device and it's PCH.
 */
public class Configuration {

	private static final Logger logger = 
			Logger.getLogger(Configuration.class, SubSystem.ContentStorage);
	
	private static final String clsnm = 
			Configuration.class.getSimpleName() + ".";

	protected boolean disableRedirects = true;

	protected boolean certValidationEnabled = true;

	// The storage area ObjectID
	protected Id objectId = null;

	// One gigabyte
	private static final long oneGB = 1* 1024 * 1024 * 1024;

	// Maximum segment size - 5GB
	protected  static final long maximumSegmentSize = 5* oneGB;;

	// The segment size configured for this device
	protected long segmentSize = 0;

	/**
	 * True only when OpenStack.Segment.Size is positive. Otherwise segmentSize stays at the
	 * maximum, 5 * 1073741824 = 5368709120 bytes.
	 */
	protected boolean segmentSizeOverridden = false;
	
	// The default token timeout in seconds
	protected int authnTokenTimeout = 1800;
	
	// The target connection timeout
	protected int connectionTimeout = 30; // seconds
	
	// The connection read timeout
	protected int readTimeout = 30; // seconds
	
	// When storing a new object, setting this to true causes the 
	// PCH to skip the check for pre-existing content (true==default)
	protected boolean avoidPreExistingContentCheck = true;
	
	// Force the connection to be closed
	protected boolean forceConnectionClose = false;
	
	// Set to true to use a non-https URL for authentication
	protected boolean useNonSSLurl = false;
	
	// Defines the maximum V2 authentication response that will be read and processed.
	// The default is 64KB.
	protected int maximumV2AuthnResponseSize = (64 * 1024);
	
	// For V2 authentication, if true, the internal URL is used
	// instead of the public URL
	protected boolean v2UseInternalURL = false;
	
	// Controls for this specific PCH instance
	
    // The internal name assigned to the PCH in the storage device record.
	protected String pchName = null;
	
	// The name of the object store
	protected String objectStoreName = null;
	
	// The Openstack authentication URL
	protected String authnAddress = null;
	
	// The Openstack URL
	protected String serverAddress = null;

	// The Openstack userid
	protected String user = null;

	// The Openstack password
	protected String secret = null;
	
	// The object container name
	protected String container = null;

	/**
	 * initialize
	 * 
	 * Read and sanity check the device configuration.
	 * 
	 * @param storageDevice the content storage device object
	 * @param pchName the configured name of the pch
	 * @param objectStoreName the name of the object store (not used)
	 */
	public void initialize(IndependentObject storageDevice, 
									String pchName,
									String objectStoreName) {

		final boolean lg = logger.isDetailTraceEnabled();
		
		if(lg)
			logger.traceDetail(clsnm + "initialize");
		
		/*
		 * The parameter we're given is meant to be a CmOpenStackStorageDevice
		 */
		
		ExtUtil._assert(
				storageDevice instanceof CmOpenStackStorageDevice,
				"storageDevice instanceof CmOpenStackStorageDevice");

		CmOpenStackStorageDevice device = 
				(CmOpenStackStorageDevice) storageDevice;
		
		// Each knob below is read with the field's current value as its default, so an unset knob
		// keeps the initializer value.
		this.pchName = pchName;
		
		// Start with the maximum segment size
		segmentSize = maximumSegmentSize;
		
		/*
		 ***********************************************************
		 * Pick up any ASA-related knobs
		 ***********************************************************
		 */

		// avoidPreExistingContentCheck
		avoidPreExistingContentCheck = ConfigValueLookup.getValueAsBoolean(
				"Advanced.OpenStack.AvoidPreExistingCheck", 
				avoidPreExistingContentCheck);
		
		// Pick up any specific authentication token timeout setting.
		authnTokenTimeout = ConfigValueLookup.getValueAsInt(
				"Advanced.OpenStack.AuthnTokenTimeout",
				authnTokenTimeout);

		// Pick up the connection timeout
		connectionTimeout = ConfigValueLookup.getValueAsInt(
				"Advanced.OpenStack.ConnectionTimeout",
				connectionTimeout);
		
		// Pick up the read timeout.
		readTimeout = ConfigValueLookup.getValueAsInt(
				"Advanced.OpenStack.ReadTimeout",
				readTimeout);
		
		// Disabled redirects knob - false==allow redirect
		disableRedirects = ConfigValueLookup.getValueAsBoolean(
				"Advanced.OpenStack.DisableRedirects", 
				disableRedirects);

		// Allow testing behavior with forced socket close
		forceConnectionClose = ConfigValueLookup.getValueAsBoolean(
				"Advanced.OpenStack.ForceConnectionClose", 
				forceConnectionClose);

		// Enable use of the non-SSL URL
		useNonSSLurl = ConfigValueLookup.getValueAsBoolean(
				"Advanced.OpenStack.UseNonSSLUrl", 
				useNonSSLurl);

		// Set the maximum V2 authentication response size
		maximumV2AuthnResponseSize = ConfigValueLookup.getValueAsInt(
				"Advanced.OpenStack.MaximumV2AuthnResponseSize", 
				maximumV2AuthnResponseSize);

		// Allow the internal URL to be used (default is the public URL)
		v2UseInternalURL = ConfigValueLookup.getValueAsBoolean(
				"Advanced.OpenStack.UseInternalUrl", 
				v2UseInternalURL);

		// The password trace setting is read but not used
		ConfigValueLookup.getValueAsBoolean(
				"Advanced.OpenStack.TracePassword$$", 
				false);
		
		// This just serves is a unique token within FileNet
		this.objectId = device.get_Id();
		
		// The ASA authentication URL
		authnAddress = device.get_OpenStackAuthenticationURL();
		
		// The ASA endpoint URL
		serverAddress = device.get_DeviceConnectionURL();

		// The object-store container name - the name of the parent
		// bucket in which this object will reside
		container = device.get_OpenStackContainerName();

		// The device user name
		user = device.get_DeviceUserName();
		
		// Device properties are read after the knobs and before the address checks, so every field
		// is assigned even when initialize throws below.
		certValidationEnabled = device.get_HttpsCertValidationEnabled();
		
		// The decrypted password
		secret = RetrieverClassBase.getDecryptedProperty(
				device, "DevicePassword");

		// Pick up any non-default segment size configuration setting
		long segsize = ConfigValueLookup.getValueAsLong(
				"OpenStack.Segment.Size", 0);
		
		// Zero or a negative value leaves the maximum in place and the override flag false. Any
		// positive value is used as given: below 1 MB (1048576 bytes) only a warning is logged,
		// and values above the maximum are kept.
		if(segsize > 0) {
			segmentSize = segsize;
			segmentSizeOverridden = true;
			
			// Sanity check and warn
			if(segmentSize < (1 * 1024 *1024)) {

				logger.warn(clsnm + "initialize" 
						+ ", segment size is set to LT 1mb [" 
						+ segmentSize + "] the value must be increased");
			}
		}
		
		/*
		 * Run some basic checks for obvious configuration issues
		 */
		
		if(authnAddress == null)
			logger.warn(clsnm + "initialize" 
						+ ", authnAddress is null"
						+ ", storage device: " + this.objectId);
		
		// Missing values other than the authentication address only produce warnings; initialize
		// still completes.
		if(serverAddress == null)
			logger.warn(clsnm + "initialize" 
			+ ", serverAddress is null"
			+ ", storage device: " + this.objectId);

		if(user == null)
			logger.warn(clsnm + "initialize" 
			+ ", user is null"
			+ ", storage device: " + this.objectId);

		if(secret == null)
			logger.warn(clsnm + "initialize" 
					+ ", secret is null"
					+ ", storage device: " + this.objectId);

		if(container == null)
			logger.warn(clsnm + "initialize" 
					+ ", container is null"
					+ ", storage device: " + this.objectId);

		/*
		 * Check for HTTPS and complain if they gave us an HTTP URL
		 */
		if (useNonSSLurl && authnAddress != null && authnAddress.length() >= 5) {

			// pick off the first 5 characters
			String prefix = authnAddress.trim().substring(0, 5);

			// With useNonSSLurl on, an address starting with http: ends initialize here and skips
			// the https check. All fields are already set by this point. Any other address clears
			// the flag and falls through to the check below.
			if(prefix.compareToIgnoreCase("http:") == 0) {
				
				if(lg)
					logger.traceDetail("allow use of non-SSL url for authentication, etc.");
				return;
			} else {
				// Not an http URL, so the non-SSL setting is dropped.
				useNonSSLurl = false;
			}
		}

		// A null address, or one shorter than 5 characters, fails with
		// CONTENT_ASA_NULL_AUTHENTICATION_ADDRESS. Otherwise the trimmed address must begin with
		// https, ignoring case, or CONTENT_ASA_NON_HTTPS_AUTHENTICATION_ADDRESS is thrown.
		if (authnAddress != null && authnAddress.length() >= 5) {

			// pick off the first 5 characters
			String prefix = authnAddress.trim().substring(0, 5);

			if(prefix.compareToIgnoreCase("https") != 0) {
				// an https url was expected so it is an error if not
				// Throw a permanent error
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_ASA_NON_HTTPS_AUTHENTICATION_ADDRESS,
							new Object[] {authnAddress, objectId});
			}
		} else {
			/*
			 * Throw a permanent error indicating the configured
			 * authentications address is NULL or not possibly valid.
			 */
			String aa = authnAddress==null ? "null" : authnAddress;
			
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_ASA_NULL_AUTHENTICATION_ADDRESS,
					 	new Object[] {aa, objectId});

		}

	}
	
	// Dump the configuration object
	@Override
	public String toString() {
		// secret is left out of this dump.
		return clsnm + "authnAddress=" + authnAddress + 
				", serverAddress=" + serverAddress +
				", user=" + user + 
				", container=" + container +
				", certValidationEnabled=" + certValidationEnabled +
				", disableRedirects=" + disableRedirects +
				", connectionTimeout=" + connectionTimeout +
				", readTimeout=" + readTimeout +
				", authnTokenTimeout=" + authnTokenTimeout +
				", segmentSize=" + segmentSize +
				", avoidPreExistingContentCheck=" + avoidPreExistingContentCheck +
				", forceConnectionClose=" + forceConnectionClose +
				", maximumV2AuthnResponseSize=" + maximumV2AuthnResponseSize +
				", v2UseInternalURL=" + v2UseInternalURL;

	}
}
