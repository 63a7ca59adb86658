package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.constants.RetentionConstants;
import com.fentanix.engine.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * HCP Document representation.
 */
public class HcpDocument {

	/**
	 * The numeric fields stay at -1 until populateFromRsvp fills them from the response headers.
	 * currentPosition starts at 0.
	 */
	private HcpReferral referral = null;	
	private int seqNumber = -1;	
	private long contentSize = -1;
	private long retentionTime = -1;
	private long ingestionTime = -1;		
	private String objectPath = null;
	private long currentPosition = 0;	
	private boolean endOfFile = false;

	static final int DELETION_ALLOWED = 1;
	static final int DELETION_PROHIBITED = 2;
	static final int DELETION_PROHIBITED_INDEFINTE = 3;
	static final int DELETION_PROHIBITED_HOLD = 4;	
	static final int DELETION_NOT_EXPLICIT = 0;	 // retention period not explicitly set	
	private int deletionAllowed = DELETION_NOT_EXPLICIT;
		
	private DateFormat dtParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");	

	/**
	 * Constructor.
	 */
	public HcpDocument(){
	}
	
	/**
	 * Constructor.
	 * @param refl		HcpReferral
	 * @param seq		Sequence number.
	 */
	public HcpDocument(HcpReferral refl, int seq){
		this.referral = refl;
		this.seqNumber = seq;
		currentPosition = 0;		

		// default to the first in the list
		if (this.seqNumber < 0) {
			// Needs a non-null referral whose getSeqNumbers() has at least one entry. Otherwise
			// this line throws.
			int[] seqs = this.referral.getSeqNumbers();
			this.seqNumber = seqs[0];
		}
	}
	
	/**
	 * Compute the path.
	 * @return		String path. "" if one cannot be computed.	
	 */
	public String computePath(){		
		// The path is built once and then cached. A document without a referral gives "" every
		// time.
		if (objectPath == null && referral != null){
			short fileLocation[] = referral.getFileLocationArray();
			StringBuffer path = new StringBuffer(1024);				
			path.append("CONTENT/");				
			// fileLocation[0] is the count of directory levels held in entries 1..count. For
			// example, {2, 10, 7} gives "CONTENT/FN10/FN7/".
			for (int i=1; i <=fileLocation[0];i++){		
				path.append("FN" + fileLocation[i] + "/");			
			}			
			
			// Content id and device id are joined with no separator. Ids "123" and "4" with
			// sequence 0 end the path in "FN1234-0".
			path.append("FN" + referral.getContentId() + referral.getDeviceId() + "-" + seqNumber);							

			objectPath = path.toString();	
		}

		return objectPath == null ? "" : objectPath;		
	}
	
	/**
	 * Get the values for the HcpDocument properties required by Filenet.
	 * @param logger HCP logger
	 * @param headers Response headers
	 * @param deletionAllowedLiteral Tag for deletion allowed
	 * @param deletionProhibitedLiteral Tag for deletion prohibited
	 * @param initialUnspecifiedLiteral Tag for If marked as deleted unspecified 	 
	 */
	public void populateFromRsvp(Logger logger, Map headers, String deletionAllowedLiteral, String deletionProhibitedLiteral, String initialUnspecifiedLiteral){
		// reset all values 				
		contentSize		= getLong(headers, "X-HCP-Size");
		// Later steps override earlier ones. A parsed X-HCP-RetentionString replaces this
		// retentionTime, and a hold replaces any state set from the retention string.
		// deletionAllowed keeps its previous value when neither header sets it. A size of 0 marks
		// the document at end of file before any read.
		retentionTime	= getLong(headers, "X-HCP-Retention");
		ingestionTime	= getLong(headers, "X-HCP-IngestTime");				
		
		// Extract deletion allowed via the text leteral 		
		String isDeletionProhibited = getString(headers, "X-HCP-RetentionString");			
		
		// x-hcp-retentionstring			
		if (isDeletionProhibited != null){
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("populateFromRsvp, X-HCP-RetentionString: " + isDeletionProhibited);
			}
			
			// The three literals are checked, ignoring case, before any date parse. A matching
			// literal therefore keeps the retentionTime from X-HCP-Retention.
			if (isDeletionProhibited.compareToIgnoreCase(deletionAllowedLiteral) == 0)
				deletionAllowed = DELETION_ALLOWED;
			else if (isDeletionProhibited.compareToIgnoreCase(deletionProhibitedLiteral) == 0)
				deletionAllowed = DELETION_PROHIBITED; 
			else if (isDeletionProhibited.compareToIgnoreCase(initialUnspecifiedLiteral) == 0)
				deletionAllowed = DELETION_PROHIBITED_INDEFINTE;			
			
			else{ // last check: try to parse the value as a retention date
				try {
					// A value that matches none of the literals and is not in the parser's format
					// is only traced. retentionTime and deletionAllowed then stay as they were.
					Date DaDate = dtParser.parse(isDeletionProhibited);
					
					// getTime() is in milliseconds, and dividing by 1000 gives seconds. So
					// 1,700,000,000,000 ms is stored as 1,700,000,000.
					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail("populateFromRsvp, parsed X-HCP-RetentionString: " + DaDate.toGMTString() + " override retentionTime [" + retentionTime + "] with [" + DaDate.getTime()/1000 +"]");
					}
					
					// store as seconds since epoch
					retentionTime = DaDate.getTime()/1000;
				}
				catch (Throwable t){
					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail("populateFromRsvp, failed to parse X-HCP-RetentionString:" + isDeletionProhibited + " : " + t.getLocalizedMessage());
					}
				}
			}		
		}
		
		// x-hcp-retenionhold		
		isDeletionProhibited = getString(headers, "X-HCP-RetentionHold");
		if (isDeletionProhibited != null){
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("populateFromRsvp, X-HCP-RetentionHold: " + isDeletionProhibited);
			}				
			// Only "true", in any case, sets the hold. "false" leaves the state from the retention
			// string.
			if (isDeletionProhibited.compareToIgnoreCase("true") == 0)
				deletionAllowed = DELETION_PROHIBITED_HOLD;
		}
		
		// end of doc?   
		//			API specific behavior, force EOF set at the level of the size-property		
		if (contentSize == 0) 
			endOfFile = true;				
	}

	/**
	 * Get the content size.
	 * @return			Content size.
	 */
	public Long getContentSize() {
		// Autoboxed. The value is -1 until populateFromRsvp has run.
		return contentSize;
	}
	
	/**
	 * Get the retention time.
	 * @return			Retention time.
	 */
	public Long getRetentionTime() {
		return retentionTime;
	}
	
	/**
	 * Get the ingestion time.
	 * @return			Ingested time.
	 */
	public Long getIngestionTime() {
		return ingestionTime;
	}
	
	/**
	 * Get deletion allowed.
	 * @return 		the literal representing deletion allowed.
	 */	
	public int getDeletionAllowed() {
		return deletionAllowed;
	}
	
	/**
	 * Retrieves the retention period
	 * @param deletionSeconds	The number of seconds.
	 * @return					the number of seconds or 0 
	 */
	public long getDeletionAllowed(long deletionSeconds) {
		// Dont look the value up if we already have one
		// and its valid and beyond 0.
		if (deletionSeconds <= 0) {
			// Only a non-positive deletionSeconds is replaced; a positive value passes through
			// unchanged. Results are the RetentionConstants dates in seconds, and a hold maps to
			// the same value as PERMANENT.
			if (deletionAllowed == DELETION_ALLOWED || deletionAllowed == DELETION_NOT_EXPLICIT) {
				// allow deletion when the retention period expires
				return 0;
			}
			else if (deletionAllowed == DELETION_PROHIBITED) {
				return RetentionConstants.PERMANENT.getTime()/1000;
			}
			else if (deletionAllowed == DELETION_PROHIBITED_INDEFINTE) {
				return RetentionConstants.INDEFINITE.getTime()/1000;
			}
			else if (deletionAllowed == DELETION_PROHIBITED_HOLD) {
				return RetentionConstants.PERMANENT.getTime()/1000;
			}
			return 0;			
		}
		
		return deletionSeconds;		
	}

	
	/**
	 * Get the current position in buffer.
	 * @return			Buffer position.
	 */
	public long getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Get the sequence number.
	 * @return			Sequence number.
	 */
	public int getSeqNumber() {
		return seqNumber;
	}

	/**
	 * Set the current position of the buffer.
	 * @param currentPosition		
	 */
	public void setCurrentPosition(long currentPosition) {
		this.currentPosition = currentPosition;
	}	

	/**
	 * Increase the current position of the buffer.
	 * @param moveLength	Buffer increase.
	 */
	public void bumpCurrentPosition( long moveLength) {

		// A non-positive move leaves the position alone but still rechecks end of file. For
		// example, size 100, position 60 and move 40 give 100 and set endOfFile. While contentSize
		// is still -1, any call sets it.
		if (moveLength > 0 )
			currentPosition += moveLength;
		
		if (currentPosition >= contentSize)
			endOfFile = true;
	}

	public boolean getEndOfFile() {
		return endOfFile;
	}

	public void setEndOfFile(){
		endOfFile = true;
	}

	public String referralToString(){
		if (referral == null)
			return "";
		return referral.toString();		
	}
	
	/**
	 * Convert the HCP Document to a string.
	 * @return		String representation of the document.
	 */
	@Override
	public String toString(){
		StringBuffer b = new StringBuffer(1024);
		b.append("HcpDocument, seqNumber=" + seqNumber)
			.append(";contentId=" + (referral == null ? "<null>" : referral.getContentId()))
			.append(";deviceId=" + (referral == null ? "<null>" : referral.getDeviceId()))		
			.append(";contentSize=" + contentSize)
			.append(";deletionAllowed=" + deletionAllowed)
			.append(";retentionTime=" + retentionTime + " (" + (new Date(retentionTime*1000).toGMTString()) + ")")
			.append(";ingestionTime=" + ingestionTime + " (" + (new Date(ingestionTime*1000).toGMTString()) + ")")			
			.append(";currentPosition=" + currentPosition)
			.append(";endOfFile=" + endOfFile)
			.append(";path=" + (objectPath == null ? "<null>" : objectPath));

		return b.toString();
	}
	
	private long getLong(Map headers, String entry){
		return HcpREST.getLongValue(headers, entry);
	}	

	private String getString(Map headers, String entry){
		return HcpREST.getStringValue(headers, entry);
	}	
}
