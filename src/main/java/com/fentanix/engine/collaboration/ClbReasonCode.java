/*
 * Defines the collaboration reason codes, each pairing a numeric id with a MessageFormat-style
 * message text. getCode turns the id into a display code, and getMsgFmtStr returns the unformatted
 * text. Run as a program, it first checks that no two constants share an id. Only then does it
 * write a UTF-8 properties file with one "NAME = text" line per constant below a fixed header.
 */
package com.fentanix.engine.collaboration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Declaration order matters: values() returns the constants in this order, and that is the order
 * of the lines in the generated properties file.
 */
public enum ClbReasonCode {

	/**
	 * Id 0 is the text used when a reason code itself is absent; it has no placeholders, so it
	 * formats the same with any argument array.
	 */
	EXCEPTION_MISSING_REASON_CODE(0, "The reason code cannot be null."),

	REJECTION_ACCEPTED(1, "The operation is not permitted. Rejection of the document has already been accepted."),

	/**
	 * The doubled apostrophe is the MessageFormat escape for one literal quote; it is written to
	 * the properties file unchanged and only collapses to a single quote when formatted.
	 */
	DOC_REVIEW_CANNOT_REJECT_REVIEW_AFTER_APPROVED(2, "A document''s review cannot be rejected once the review has been approved."),

	DOC_REVIEW_TASK_CREATION_NOT_ALLOWED(3, "Review task creation is not directly allowed."),

	DOC_REVIEW_TASK_DELETION_NOT_ALLOWED(4, "Review task deletion is not directly allowed."),

	DOC_REVIEW_REVIEW_ALREADY_ACTIVE(5, "A review is already active for the specified document."),

	DOC_REVIEW_MUST_BE_CHECKEDIN_CURRENT_VERSION(6, "The document to be reviewed must be the current version and not presently checked out."),

	DOC_REVIEW_NOT_ENABLED_FOR_TEAMSPACE(7, "Reviews are not enabled for the specified teamspace."),

	DOC_REVIEW_ADDITIONAL_REVIEWERS_NOT_ALLOWED(8, "Additional revewiers are not allowed."),

	/**
	 * Placeholders are filled by position, so the first format argument becomes {0} (the old
	 * status) and the second becomes {1} (the new status).
	 */
	DOC_REVIEW_INVALID_REVIEW_STATUS_CHANGE(9, "Invalid review status change.  The status change from {0} to {1} is not permitted."),

	DOC_REVIEW_INVALID_REVIEW_STATUS_VALUE(10, "An illegal value was specified for ClbReviewStatus: {0}"),

	COMMENT_DIFFERENT_PARENT_COMMENTED_OBJECT(11, "The parent comment applies to a different commented object.  Threaded comments must apply to the same commented object."),

	ACTIVITY_STREAM_INVALID_EVENT_TYPE(12,  "The event type value ''{0}'' was found to be invalid."),

	ACTIVE_REVIEW_CHANGE_INVALID(13, "The Active Review property may not be modified."),
	APPROVED_REVIEW_REQUIRED(14, "The operation requires that the document be approved in teamspace ''{0}''"),
	NOT_ALLOWED_DURING_REVIEW(15, "The operation is not permitted while a review is in progress"),
	CANNOT_DEMOTE_APPROVED(16, "An approved document may not be demoted"),
	ILLEGAL_TEAMSPACE_MOVE_ATTEMPT(17, "Folders inside a Teamspace cannot be moved outside or to other Teamspaces, nor can non-Teamspace folders be moved inside a Teamspace."),
	ILLEGAL_TEAMSPACE_CLASS_CHANGE(18, "Folders not of the Teamspace class cannot be changed to a Teamspace or vice versa."),
	REVIEW_CANCELLED(19, "The operation is not permitted. The review has been cancelled."), 
	
	DELETE_NOT_ALLOWED(20, "Comments, Recommendations, and Followers may only be deleted by the user that created them, a teamspace owner, or a global administrator."), 

	ACTIVITY_STREAM_INVALID_CONFIG_DATA(21,  "Invalid activity stream configuration data.  Bad properties:  {0}."),

	DECRYPTION_ERROR(22, "Error decrypting configuration data."),

	INCORRECT_SOURCE_OBJECT_CLASS(23, "The source object class, ''{0}'', is not one of the expected classes for this handler."),

	ACTIVITY_STREAM_POST_FAILURE(24, "Failed to post to the activity stream service."),

	ACTIVITY_STREAM_HTTP_UNKNOWN_HOST(25, "IP address of the host could not be determined, host URL: {0}."),

	ACTIVITY_STREAM_HTTP_INVALID_URL(26,  "A malformed URL has been detected. Either no legal protocol could be found in a specification string or the string could not be parsed, host URL: {0}."),

	ACTIVITY_STREAM_IO_ERROR(27, "An I/O exception has occurred."),

	UNEXPECTED_EXCEPTION(28, "An unexpected exception has occurred."),

	REQUIRED_PROPERTY_NULL(29, "A required property has no value, property name: {0}."),
	
	ACTIVITY_STREAM_HTTP_ERROR_RESPONSE(30, "HTTP error response: {0}."),
	
	ACTIVITY_STREAM_HTTP_ERROR_STATUS(31,  "An unexpected HTTP code {0} has been detected connecting to the Activity Stream. This may indicate a problem with the event being sent, a problem with the Activity Stream itself or that the Connections server is not started. Ensure Connections is running and check the system logs on your Connections server, HTTP server (if applicable), and proxy servers (if applicable) for more information. HTTP endpoint URL = {1}."),
	
	COLLAB_CONFIG_EXTENDED_SETTINGS_NO_SEPARATOR(32,  "No separator found in Collaboration Configuration Extended Settings data: {0}."),
	
	COLLAB_CONFIG_EXTENDED_SETTINGS_INVALID_KEY(33,  "Key value in Collaboration Configuration Extended Settings data does not match any supported key values: {0}."),
	
	COLLAB_CONFIG_EXTENDED_SETTINGS_DUP_KEY(34,  "Duplicate key value found in Collaboration Configuration Extended Settings data: {0}."),
	
	COLLAB_CONFIG_EXTENDED_SETTINGS_NO_VALUE(35, "No value portion found in Collaboration Configuration Extended Settings data: {0}."),
	
	COMMENT_TEXT_UPDATE_NOT_ALLOWED(36, "Comment text may only be updated by the user who created the comment."),
	
	ACTIVITY_STREAM_INVALID_PARAMETERS(37,  "Invalid parameters detected:  {0}."),
	
	ACTIVITY_STREAM_HTTP_ERROR_401(38,  "An error 401 has been detected connecting to the Activity Stream. A problem has occurred authenticating with the Activity Stream. Check the user and password (Config 1 and Config 2) from the Collaboration Configuration object in your object store. Note that these are encrypted after save and not readable, so reset them to double check. HTTP endpoint URL = {0}."),

	ACTIVITY_STREAM_HTTP_ERROR_403(39,  "An error 403 has been detected connecting to the Activity Stream. A problem has occurred with authorization for the Activity Stream. Check the user and password (Config 1 and Config 2) from the Collaboration Configuration object in your object store. Note that these are encrypted after save and not readable, so reset them to double check. Also check the trustedExternalAdmin role on the Connections widget container includes  the user used in the Collaboration Configuration. HTTP endpoint URL = {0}."),	
	
	ACTIVITY_STREAM_HTTP_ERROR_404(40,  "An error 404 has been detected connecting to the Activity Stream, indicating a connection problem. Check the Activity Stream HTTP Endpoint URL from the Collaboration Configuration object in your object store. HTTP endpoint URL = {0}."),	

	ACTIVITY_STREAM_HTTP_ERROR_408(41,  "A error 408 (timeout) has occurred connecting to the Activity Stream. Check request timeout values in your Connections server and HTTP server. You may need to increase timeout values. HTTP endpoint URL = {0}."),

	ACTIVITY_STREAM_HTTP_ERROR_500(42,  "An error 500 has been detected connecting to the Activity Stream. A problem has occurred on the receiving side of the Activity Stream event. This may indicate a problem with the event being sent or a problem with the Activity Stream itself or that the Connections server is not started. Ensure Connections is running and check the system logs on your Connections server for more information. The Connections server returned the following message: {0} HTTP endpoint URL = {1}."),	

	ACTIVITY_STREAM_HTTP_ERROR_REDIRECT(43,  "A unexpected redirection (HTTP code {0}) has occurred connecting to the Activity Stream. Check the Activity Stream HTTP Endpoint URL and double check the user and password (Config 1 and Config 2) from the Collaboration Configuration object in your object store. Note that these the user and password are encrypted after save and not readable, so reset them to double check. HTTP endpoint URL = {1}."),
	
	EMS_SMTP_OPEN_ERROR_DISABLED(44, "SmtpOpen() failed because email services are disabled."),
	
	EMS_SMTP_OPEN_ERROR_HOST(45, "SmtpOpen() failed because email services are enabled but SMTP Host Name is null or port is 0."),

	EMS_SMTP_OPEN_ERROR_CONNECTION(46, "SmtpOpen() failed to connect to SMTP server."),

	EMS_SMTP_SEND_ERROR_CONNECTION(47, "SmtpSend() failed. No good connection to SMTP server."),
	
	EMS_SMTP_SEND_ERROR_BAD_ADDRESS(48, "SmtpSend() failed. AddressException Exception."),

	EMS_SMTP_SEND_ERROR_SENDFAIL(49, "SmtpSend() failed. SendFailedException Exception."),

	EMS_SMTP_SEND_ERROR_MSGFAIL(50, "SmtpSend() failed. MessagingException Exception."),
	
	EMS_SMTP_SEND_ERROR_UNKNOWN(51, "SmtpSend() failed. Unknown Exception."),

	EMS_SMTP_CLOSE_ERROR_CONNECTION(52, "SmtpClose() failed. No good connection to SMTP server."),
	
	EMS_SMTP_CLOSE_ERROR_UNKNOWN(53, "SmtpClose() failed. See stack trace."),

	EMS_SMTP_PS_ERROR_UNKNOWN(54, "EmsParamSubstitute failed."),

	EMS_SMTP_EMAIL_SENT(55, "Email sent."),
	
	EMS_SMTP_EMAIL_FAILED(56, "Email failed to send. retCode="),
	
	NOTIFICATION_INVALID_EVENT_TYPE(57,  "The event type value ''{0}'' was found to be invalid."),

	NOTIFICATION_INVALID_CONFIG_DATA(58,  "Invalid notification configuration data.  Bad properties:  {0}."),
	
	NOTIFICATION_MISSING_EMAIL_TEMPLATE_BODY_TYPES(59,  "Notification Email Template Body types missing, locale = {0}, missing body types = {1}."),
	
	NOTIFICATION_MISSING_EMAIL_TEMPLATE_HEADER_TYPES(60,  "Notification Email Template Header types missing, locale = {0}, missing header types = {1}."),
	
	NOTIFICATION_MISSING_EMAIL_TEMPLATE_FOOTER_TYPE(61,  "Notification Email Template Footer does not exist for locale = {0}."),
	
	/**
	 * The semicolon ends the constant list; the ids here run from 0 to 62 with no gaps, well below
	 * MAX_REASON_CODES.
	 */
	NOTIFICATION_UNEXPECTED_EXCEPTION(62, "Encountered an unexpected condition.");

	/**
	 * Prepended to the zero-padded id to form the public code string.
	 */
	public static final String CLB_PREFIX = "FNRSC";

	/**
	 * Sets the size of the lookup array in validateMessageIds, so every id must lie in 0..9999; an
	 * id outside that range would make the array index there throw ArrayIndexOutOfBoundsException.
	 */
	private static final int 	MAX_REASON_CODES 	= 10000;

	/**
	 * Set once by the constructor; both validateMessageIds and getCode read it.
	 */
	private int 				messageID;
	/**
	 * Kept unformatted, with its placeholders and doubled quotes, so it can be written to the
	 * properties file exactly as declared.
	 */
	private String 				messageText;

	// Utility values for writing out message file.
	static final String LS = System.getProperty( "line.separator", "\n");
	/**
	 * Falls back to a backslash only when the property is missing; it joins the output folder and
	 * the file name in regenerateResource.
	 */
	static final String FS = System.getProperty( "file.separator", "\\"); 
	/**
	 * Each header line begins with '#', so properties readers treat it as a comment, and each ends
	 * with the platform line separator like the data lines.
	 */
	static final String HEADER_TEXT_V1 =  "# NLS_MESSAGEFORMAT_ALL"				+LS 
										 +"# NLS_ENCODING=UNICODE"					+LS
										 +"# IBMNJDK1"								+LS;
	
	/**
	 * Enum constructors are implicitly private; this one only stores the id and text given in each
	 * constant declaration.
	 */
	private ClbReasonCode( int id, String msgText ) {
		this.messageID = id;
		this.messageText = msgText;
	}

	/**
	 * Get the message id as a zero-padded four digit string.
	 */
	private final String getMsgNumStr() {
		// Pads to at least four digits, so id 7 becomes "0007"; an id above 9999 would simply
		// print more digits.
		return String.format( "%04d", messageID);
	}

	/**
	 * Get the full error code: prefix followed by the four digit message id.
	 */
	public final String getCode() {
		// For example, DOC_REVIEW_NOT_ENABLED_FOR_TEAMSPACE with id 7 yields "FNRSC0007".
		return CLB_PREFIX + getMsgNumStr();
	}

	/**
	 * Get raw message format string.
	 */
	public String getMsgFmtStr() {
		// Placeholders such as {0} and escaped quotes are still present; callers must run the
		// result through MessageFormat to get display text.
		return this.messageText;
	}

	/**
	 * Generate our ReasonCode resource file.
	 * @param path  - path to resource file.
	 * @exception Exception
	 */
	public static void regenerateResource( final String path) throws Exception {
		// The folder is checked before the file name is appended, so the argument must name a
		// directory, not the properties file itself.
		File fpath = new File(path);
		// A missing folder is made. A path that names a regular file passes here and then fails
		// when the output file is opened beneath it.
		if ( !fpath.exists() && !fpath.mkdirs()) {
			// Reached only when the folder is missing and mkdirs also fails; the message goes to
			// standard error and is also thrown.
			System.err.println("Path specified in argument one ("+ fpath.getAbsolutePath()+") does not exist!");
			throw new RuntimeException("Path specified in argument one ("+ fpath.getAbsolutePath() + ") does not exist!");
		}

		// Open file for writing.
		String fileName = fpath.getAbsolutePath() + FS + "ClbReasonCode_en_US.properties";
		// Opening the stream truncates any existing file of that name, so each run replaces the
		// whole file rather than adding to it.
		FileOutputStream fos = new FileOutputStream( fileName);
		// UTF-8 is named explicitly, so the bytes written do not depend on the platform's default
		// charset.
		OutputStreamWriter osw = new OutputStreamWriter( fos, "UTF-8");
		PrintWriter ps = new PrintWriter(osw);

		// Write file.
		ps.write(  HEADER_TEXT_V1);
		// Every constant is written, including EXCEPTION_MISSING_REASON_CODE, so each enum name
		// has a matching key in the file.
		ClbReasonCode[] values = ClbReasonCode.values();
		for (int i=0; i < values.length; i++) {
			ClbReasonCode reasonCode = values[i];
			// The key is the enum name, not the FNRSC code, so readers must look entries up by
			// name(); renaming a constant changes its key.
			ps.write( reasonCode.name() +" = " + reasonCode.messageText + LS);
		}
		// close() on the PrintWriter also closes the wrapped writer and file stream; the explicit
		// flush comes first.
		ps.flush();
		ps.close();
	}

	/**
	 * Verify that all integer reason code message id values are unique.
	 * @exception Exception
	 */
	static void validateMessageIds() throws Exception {
		ClbReasonCode[] values = ClbReasonCode.values();
		// Indexed directly by message id, so a slot set to true means an earlier constant already
		// claimed that id.
		boolean[] unique = new boolean[MAX_REASON_CODES];
		for (int i=0; i < unique.length; i++) { unique[i] =  false;}
		for (int i=0; i<values.length; i++) {
			ClbReasonCode reasonCode = values[i];
			// Constants are checked in declaration order, so the exception names the later of two
			// constants that share an id.
			if (unique[reasonCode.messageID] == true) {
				throw new Exception("ReasonCode has an id which is already in use: " + reasonCode);
			}
			unique[reasonCode.messageID] = true;
		}
	}

	/**
	 * 
	 * @param args [0] - Output file path.
	 * @exception Exception
	 */
	public static void main(String[] args) throws Exception {
		// Validation runs before any output is opened, so a duplicate id stops the program before
		// an existing properties file is touched.
		validateMessageIds();
		// The default is relative to the working directory, for example bin/res on Unix-like
		// systems.
		String path = "bin" + FS + "res";
		// Only the first argument is read; any others are ignored.
		if (args.length >= 1) {
			path = args[0];
		}
		regenerateResource( path);
	}
	
	/**
	 * Get the message id as an integer.
	 */
	public int messageId() {
		// Returns the raw integer, without the prefix or zero padding that getCode adds.
		return messageID; 
	}

}
