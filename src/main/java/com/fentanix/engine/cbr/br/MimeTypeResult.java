/*
 * Holds the outcome of a MIME type check: the recognized type and a comments buffer, both null
 * until set.
 */
package com.fentanix.engine.cbr.br;

/**
 * Details from a mime type check.
 *
 */
public class MimeTypeResult {
	private String recognizedMimeType = null;
	private StringBuffer comments = null;
	
	public String getRecognizedMimeType() {
		return recognizedMimeType;
	}
	public void setRecognizedMimeType(String recognizedMimeType) {
		this.recognizedMimeType = recognizedMimeType;
	}
	public StringBuffer getComments() {
		return comments;
	}
	public void setComments(StringBuffer comments) {
		this.comments = comments;
	}

}
