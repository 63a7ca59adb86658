/*
 * MIME type strings for HTML, XML and two zip type names, visible within this package.
 */
package com.fentanix.engine.cbr.br;

public class MimeTypeConstants {
	static final String DOCTYPE_HTML = "text/html";
	static final String DOCTYPE_XML = "text/xml";
	
	static final String DOCTYPE_ZIP = "application/zip";
	static final String DOCTYPE_AZIP = "application/x-zip-compressed";
}
