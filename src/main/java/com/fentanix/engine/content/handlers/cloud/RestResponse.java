package com.fentanix.engine.content.handlers.cloud;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.List;
import java.util.Map;

/**
 * @class RestResponse
 * 
 * Get information about the REST response.
 */
public class RestResponse {

	public int responseCode = 0;

	public Map<String, List<String>> headers = null;

	public int bytesRead = 0;

	public long bytesWritten = 0;

	public boolean continuation = false;

	public String errorMessage1 = null;

	public String errorMessage2 = null;

	/**
	 * Constructor
	 * 
	 * @param responseCode
	 * @param headers
	 * @param bytesRead
	 * @param bytesWritten
	 * @param errorMessage1
	 * @param errorMessage2
	 */
	public RestResponse(int responseCode, 
							Map<String, List<String>> headers, 
							int bytesRead, 
							long bytesWritten,
							String errorMessage1,
							String errorMessage2) {

		this.responseCode = responseCode;
		this.headers = headers;
		this.bytesRead = bytesRead;
		this.bytesWritten = bytesWritten;
		this.errorMessage1 = errorMessage1;
		this.errorMessage2 = errorMessage2;

	}

	public void setBytesWritten(long bytesWritten) {
		this.bytesWritten = bytesWritten;
	}

	public void setContinuation() {
		continuation = true;
	}

	/**
	 * getHdrValue
	 * 
	 * Get the first value for the named REST response header.
	 * 
	 * @param key the name of the header
	 */
	public String getHdrValue(String key) {

		// Only the first value is returned when a header repeats. An absent header or an empty
		// value list throws CONTENT_ASA_MISSING_RESPONSE_HEADER instead of returning null. headers
		// must be non-null here.
		String v = null;
		
		List<String> l = headers.get(key);

		if (l != null) {
			if(l.size() > 0) {
				v = l.get(0);
				return v;
			}
		}

		throw new EngineRuntimeException(
				ExceptionCode.CONTENT_ASA_MISSING_RESPONSE_HEADER, 
				new Object[] { key });
	}


}
