package com.fentanix.engine.cbr;

// Status codes returned by the PDF text extraction filter
public class PDFExtractStatusCodes
{
	int statusCode;						// numeric status code
	/**
	 * Stays null for codes built with the one-argument constructor, such as SUCCESS, UNKNOWN and
	 * ENCRYPTED_DOCUMENT_ERROR.
	 */
	String statusString;				// message to write to the index logs

	/**
	 * Constructor status codes that have no specific log text
	 * @param statusCode return code from filter
	 */
	public PDFExtractStatusCodes(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Constructor for status codes with associated log text
	 * @param statusCode return code from filter
	 * @param statusString log text for the status code
	 */
	public PDFExtractStatusCodes(int statusCode, String statusString)
	{
		this.statusCode = statusCode;
		this.statusString = statusString;
	}

	// The filter status codes we understand

	// The PDF extract process was successful
	public static final PDFExtractStatusCodes SUCCESS = new PDFExtractStatusCodes(0);

	// The PDF filter status code is meaningless in this context
	public static final PDFExtractStatusCodes UNKNOWN = new PDFExtractStatusCodes(-1);

	// Password protected PDF document
	public static final PDFExtractStatusCodes PASSWD_ERR = new PDFExtractStatusCodes(-999, "***  PDF Filter Error: File is password protected (skipped).  ***");

	// The input document is encrypted and unusable.
	public static final PDFExtractStatusCodes ENCRYPTED_DOCUMENT_ERROR = new PDFExtractStatusCodes(-998);

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Null unless the code was built with log text. Among the constants here, only PASSWD_ERR has
	 * log text.
	 */
	public String getStatusString() {
		return statusString;
	}
}
