package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The methods in this class are used to validate or create the HCP stakefile used to check that the FCD
 * is being used to access the correct HCP device.
 */
public class HcpStakefile {
	// send logging info to the usual places
	private static final Logger logger = Logger.getLogger(HcpStakefile.class, SubSystem.FixedContentProvider);
	
	// class name prefix for logging
	private static final String clsnm = HcpStakefile.class.getSimpleName() + ".";

	// name of the stakefile on the HCP device
	private String stakeFilename = null;
	
	// the HcpFile object to use for file I/O
	private HcpFile hcpFile = null;
	
	// the FCD of this device
	private Id fcdId = null;
	
	/**
	 * Construct the stakefile object.
	 * 
	 * @param hcpFile - the HcpFile object to use to create, etc the stakefile
	 * @param fcdId - FCD id to store into the stakefile
	 */
	public HcpStakefile(HcpFile hcpFile, Id fcdId) {
		this.hcpFile = hcpFile;
		this.fcdId = fcdId;
		// The file name embeds the FCD id, so each FCD checks only its own stakefile, for example
		// "SYSTEM/FCD" followed by the id text. fcdId must not be null.
		stakeFilename = "SYSTEM/FCD" + fcdId.toString();
	}
	
	/**
	 * Write the HCP device stake file to a newly formatted device.
	 */
	public void create() {
		boolean lg = logger.isDetailTraceEnabled();
		
		if (lg)
			logger.traceDetail(clsnm + "create, stakeFilename=" + stakeFilename);
		
		// no retention period on the stakefile
		Long retentionPeriod = 0L;
		
		// content stream to write to the device
		ByteArrayInputStream stream = null;
		
		// length of the content stream
		Long contentLength = null;

		// stream the device id to the hcp stakefile
		try {
			// The id text is encoded with the platform default charset. validate() decodes with
			// the same charset, so both must run with the same default for the ids to match.
			stream = new ByteArrayInputStream(fcdId.toString().getBytes(Charset.defaultCharset().name()));
			// The length is taken from the same encoding as the stream, so it equals the number of
			// bytes written.
			contentLength = ((long)(fcdId.toString().getBytes(Charset.defaultCharset().name()).length));
		} catch (UnsupportedEncodingException e) {
			logger.error("Failed to encode the FCDID [" + fcdId + "]", e);
			// A charset failure is reported as a configuration error that names the stakefile.
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, new Object[] {stakeFilename});
		}
		hcpFile.create(stakeFilename, stream, retentionPeriod, contentLength);
		
		if (lg)
			logger.traceDetail(clsnm + "create, created stakefile");
	}
	
	/**
	 * This method can be used to validate that the hcp device matches the fcd object id.
	 *  
	 * @return true if the device and fcd object id match
	 */
	public boolean validate() {
		boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) 
			logger.traceDetail(clsnm + "validate, stakeFilename=" + stakeFilename);
			
		// check that the stakefile exists and, if it does, verify the FCD object id to make sure it matches the configured value
		boolean exists = hcpFile.exists(stakeFilename);
		
		if (exists) {
			if (lg) 
				logger.traceDetail(clsnm + "validate, device stakefile exists, now validate the device id");
			byte[] data = hcpFile.readFile(stakeFilename, -1);

			if (data == null) {
				logger.error("Unable to read the HCP stakefile, unable to determine if the stakefile is correct for this FCD object id [" + fcdId + "]");
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FAILED_STAKEFILE_LOAD, new Object[] {stakeFilename});
			}
			else {
				String idString = null;
				try {
					idString = new String(data, Charset.defaultCharset().name());
				} catch (UnsupportedEncodingException e) {
					logger.error("The object id in the HCP stakefile failed conversion to string [" + fcdId + "]", e);
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FAILED_STAKEFILE_LOAD, new Object[] {stakeFilename});
				}
				
				if (lg)
					logger.traceDetail(clsnm + "validate, id from stakefile=" + idString);
				// The comparison is made on Id values rather than raw strings.
				Id fileId = new Id(idString);
				
				if (! fileId.equals(fcdId)) {
					logger.error("The object id in the HCP stakefile [" + fileId + "] doesn't match the FCD object id [" + fcdId + "]");
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FAILED_STAKEFILE_LOAD, new Object[] {stakeFilename});
				}
				else {
					if (lg)
						logger.traceDetail(clsnm + "validate, validated device id in the stakefile");
				}
			}
		}
		
		// This returns false only when no stakefile exists. A stakefile that can't be read or
		// holds a different id throws instead.
		return exists;
	}

	/**
	 * Get the name of the stakefile on the HCP device.
	 * 
	 * @return - the name of the file on the HCP
	 */
	public String getStakefileName() {
		return stakeFilename;
	}
}
