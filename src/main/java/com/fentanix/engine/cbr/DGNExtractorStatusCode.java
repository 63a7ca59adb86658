/*
 * Defines a fixed set of status codes from the DGN extractor, each paired with a message. Every
 * constructor call stores its code and message in a shared static map. The static lookups use that
 * map to test whether a code belongs to the set and to turn a code into its message.
 */
package com.fentanix.engine.cbr;

import java.util.HashMap;
import java.util.Map;

public class DGNExtractorStatusCode
{
	/**
	 * Declared before the constants so the map already exists when their static initializers run
	 * the constructor; placed after them, it would still be null at that point.
	 */
	private static final Map dgnCodeMap = new HashMap();
	private int statusCode;
	private String statusMessage;
	
	public DGNExtractorStatusCode(int statusCode, String statusMessage)
	{
		// Every instance registers itself here, constant or not, and a repeated code replaces the
		// earlier message.
		DGNExtractorStatusCode.dgnCodeMap.put(new Integer(statusCode), statusMessage);
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

    /*
     * List of status codes that may be returned from a DGN Extractor plug-in agent.
     */
	public static final DGNExtractorStatusCode SUCCESS       =  new DGNExtractorStatusCode(0, "Success");  // No error
	public static final DGNExtractorStatusCode ABORT         =  new DGNExtractorStatusCode(3000, "Aborted"); // Aborted
	public static final DGNExtractorStatusCode JAVA_IO_ERROR =  new DGNExtractorStatusCode(3001, "Java IOException occurred executing ibmfndgn");
    public static final DGNExtractorStatusCode JAVA_INTERRUPTED =  new DGNExtractorStatusCode(3002, "Java InterruptedException occurred executing ibmfndgn");
    public static final DGNExtractorStatusCode JAVA_TIMEDOUT =  new DGNExtractorStatusCode(3003, "Text extraction timed out");
    public static final DGNExtractorStatusCode UNKNOWN_ERROR =  new DGNExtractorStatusCode(3004, "Unknown error occurred during text extraction");
    public static final DGNExtractorStatusCode NOFILE_ERROR =  new DGNExtractorStatusCode(3005, "Missing or invalid file");

	/*
	 * Checks for DGN status codes in list above
	 */
public static boolean isDGNExtractorStatusCode(int statusCode){
	boolean isDGNCode = false;

	// For example, 3003 is found and gives true, while any code never passed to the constructor
	// gives false.
	if(dgnCodeMap.containsKey(new Integer(statusCode)))
		isDGNCode = true;

	return isDGNCode;
}

	/*
	 * Get status message from status code
	 */
public static String getStatusMessageFromCode(int statusCode){
	String statusMessage = null;

	// An unknown code leaves the result null; 3005, for example, gives "Missing or invalid file".
	if(dgnCodeMap.containsKey(new Integer(statusCode)))
		statusMessage = dgnCodeMap.get(new Integer(statusCode)).toString();

	return statusMessage;
}

	public int getStatusCode(){
		return statusCode;
	}

	public String getStatusMsg(){
		return statusMessage;
	}
	
}
