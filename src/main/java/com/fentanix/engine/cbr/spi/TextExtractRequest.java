/*
 * Describes one item of content for text extraction: its input and output files, content type and
 * charset, target ids, and the validity, failure and retry state that extraction code updates.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.util.Id;
import com.fentanix.engine.cbr.br.CBRFileInfo;

public interface TextExtractRequest {
	public boolean requiresFiltering();
	public String getContentType();
	public CBRFileInfo getCBRFileInfo();
	public boolean isValid();
	public void setIsValid(boolean valid);
	public String getCharset();
	public boolean isText();
	public String getSymbolicClassName();
	public String getInputFile();
	public String getOutputFile();
	/**
	 * TextExtractQueueEntry calls equals and hashCode on this value directly, so a null target id
	 * makes those throw.
	 */
	public Id getTargetId();
	public Id getTargetIdClass();
	public void recordFailure(int status, String failureMessage);
	public void retryFailure(int status, String failureMessage);
	public boolean shouldRetry();
	public String getFailureMessage();
	public int getExtractionStatus();
	public void setFilteredFileName(String filteredFileName);
}
