/*
 * Builds XML workflow request strings that describe a document conversion job, one static builder
 * per job kind: embedded or remote source, and PDF or HTML output. Each builder appends
 * CRLF-terminated lines to a StringBuffer in a fixed order: retrieve, render, then optional
 * convert, enrich, watermark or pdffile steps, then zip and distribute. Later steps name earlier
 * outputs through "from" paths such as render/request[@tag='request1']/local-rendition-path. Two
 * JVM system properties are read again on every call through getPDFVersion and
 * getPreserveFilename, and PDFOptions carries the per-call PDF choices. Apart from the static
 * logger, no state is shared between calls.
 */
package com.fentanix.engine.publish;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class VistaRequestBuilder
{
	private static final Logger logger = Logger.getLogger(
			VistaRequestBuilder.class, SubSystem.Publish);

	/**
	 * Plain holder for per-request PDF choices. Its fields are package-private, so builders and
	 * callers in this package set them directly. The four set* flags each switch on a block of
	 * output, and the fields after each flag only matter while that flag is TRUE. Every Boolean
	 * and Integer field is compared with equals or concatenated without a null check, so none of
	 * them may be set to null.
	 */
	static public class PDFOptions
	{
		/**
		 * Watermark group. While setWatermark is TRUE, text is escaped into the request, and
		 * intensity and position are written as integers. font is written only by the render-pdf
		 * builders, and only when it is non-empty.
		 */
		Boolean         setWatermark      = Boolean.FALSE;
		String          text              = null;
		Integer         intensity         = null;
		Integer         position          = null;
		String          font              = null;

		/**
		 * Password group. An empty masterPassword or userPassword still produces its element, just
		 * with no content.
		 */
		Boolean         setPasswords      = Boolean.FALSE;
		/**
		 * When TRUE, which is the default, each non-empty password goes into a CDATA section
		 * marked encrypted="1" and is not escaped. When FALSE it is passed through fixStringForXML
		 * into an ordinary element.
		 */
		Boolean         passwordsEncrypted = Boolean.TRUE;
		String          masterPassword    = null;
		String          userPassword      = null;

		/**
		 * Permission group. Each allow flag is written as "1" for TRUE and "0" for anything else,
		 * and all four default to TRUE.
		 */
		Boolean         setSecurity       = Boolean.FALSE;
		Boolean         allowPrint        = Boolean.TRUE;
		Boolean         allowEdit         = Boolean.TRUE;
		Boolean         allowCopy         = Boolean.TRUE;
		Boolean         allowEditNotes    = Boolean.TRUE;

		/**
		 * The render-pdf builders check setPDFArchive before the security and version steps. When
		 * it is TRUE, set-security and set-version are never emitted. conformanceLevel is written
		 * as given, without going through fixStringForXML.
		 */
		Boolean         setPDFArchive     = Boolean.FALSE;
		String          conformanceLevel  = null;

		public PDFOptions()
		{
			// Just default initialization
			text = "";
			// The String fields are set to empty here so that the later length() checks on font
			// and the passwords never meet null. intensity 1 and position 4 are the values a
			// watermark gets when the caller leaves them alone.
			intensity = Integer.valueOf(1);
			position = Integer.valueOf(4);
			font = "";
			masterPassword  = "";
			userPassword    = "";
			conformanceLevel = "";
		}
	}

    /**
     * Only the starting capacity of each request buffer. StringBuffer grows past it as needed, and
     * the embedded document alone can exceed it.
     */
    private static final int BUFFERSIZE = 1024;

	/**
	 * Returns the property value unchanged, or "0.0" when the property is unset or reading it
	 * throws. The builders treat any result that is not "0.0", ignoring case, as a request for a
	 * set-version step. For example, "1.7" adds one, while "0.0" or an absent property adds none.
	 */
	public static String getPDFVersion()
	{
		logger.traceEnter();
		String setPDFVersion = "0.0";
		try
		{
			// System.getProperty can throw SecurityException under a security manager. The catch
			// below maps that case to the same "0.0" default as an unset property.
			String PDFVersion = System.getProperty("P8PublishingPDFVersion");
			logger.traceDetail("JVM argument P8PublishingPDFVersion=" + PDFVersion);
			if (null != PDFVersion)
			{
				setPDFVersion = PDFVersion;
				logger.traceDetail("Set from JVM argument setPDFVersion=" + setPDFVersion);
			}
		}
		catch (Exception ex)
		{
			// This path is taken only when the lookup throws. An unset property returns null
			// instead and skips the assignment above.
			logger.traceDetail("JVM argument P8PublishingPDFVersion not specified.");
		}
		logger.traceDetail("setPDFVersion=" + setPDFVersion);
		logger.traceExit();
		return setPDFVersion;
	}

	/**
	 * Defaults to TRUE, and only the text "false" in any case turns it off. Values such as "no" or
	 * "0" leave it TRUE. As with getPDFVersion, a throwing lookup keeps the default.
	 */
	public static Boolean getPreserveFilename()
	{
		logger.traceEnter();
		Boolean preserveFilename = Boolean.TRUE;
		try
		{
			String preserveFilenameString = System.getProperty("P8PublishingPreserveFilename");
			logger.traceDetail("JVM argument P8PublishingPreserveFilename=" + preserveFilenameString);
			if (null != preserveFilenameString)
			{
				// equalsIgnoreCase accepts "FALSE" and "False" as well as "false".
				if (preserveFilenameString.equalsIgnoreCase("false"))
				{
					preserveFilename = Boolean.FALSE;
					logger.traceDetail("Set from JVM argument preserveFilename=" + preserveFilename);
				}
			}
		}
		catch (Exception ex)
		{
			logger.traceDetail("JVM argument P8PublishingPreserveFilename not specified.");
		}
		logger.traceDetail("preserveFilename=" + preserveFilename);
		logger.traceExit();
		return preserveFilename;
	}

	/**
	 * Replaces each of & ' " < > with its predefined XML entity, in place, scanning left to right.
	 * After an insert the index moves onto the inserted tail, which holds none of these five
	 * characters, so nothing is escaped twice. For example, a<b&c becomes a&lt;b&amp;c. A null
	 * argument throws NullPointerException from the StringBuffer constructor, and an empty string
	 * comes back empty.
	 */
	public static String fixStringForXML(
		String srcString )
	{
		// encode certain symbols to be compatible with xml
		logger.traceEnter();

		StringBuffer sb = new StringBuffer(srcString);
		// sb.length() is read on every pass because each insert lengthens the buffer. A length
		// cached before the loop would stop short of the shifted tail.
		for ( int i = 0; i < sb.length(); i++ )
		{
			if (sb.charAt(i) == '&')
			{
				// Overwriting '&' with '&' leaves it unchanged; only the inserted tail turns it
				// into &amp;. The other branches replace the character itself.
				sb.setCharAt(i,'&');
				sb.insert(i + 1, "amp;");
			}
			else if (sb.charAt(i) == '\'')
			{
				sb.setCharAt(i,'&');
				sb.insert(i + 1, "apos;");
			}
			else if (sb.charAt(i) == '"')
			{
				sb.setCharAt(i,'&');
				sb.insert(i + 1, "quot;");
			}
			else if (sb.charAt(i) == '<')
			{
				sb.setCharAt(i,'&');
				sb.insert(i + 1, "lt;");
			}
			else if (sb.charAt(i) == '>')
			{
				sb.setCharAt(i,'&');
				sb.insert(i + 1, "gt;");
			}
		}

		// The input string is never modified. The escaped copy is built in the buffer and
		// returned.
		logger.traceExit();
		return sb.toString();
	}


	// Convert through XML rendition from native content
	public static String getRequestRenderXMLConvertPDF(
		String         requestId,
		String         userAtComputer,
		String         sourceDocId,
		InputStream    sourceContentStream,
		String         sourceFileNameNoExtension,
		String         sourceContentType,
		PDFOptions     options
		)
		throws IOException
	{
		logger.traceEnter();

		logger.traceDetail("  requestId=" + requestId);
		logger.traceDetail("  userAtComputer=" + userAtComputer);
		logger.traceDetail("  sourceDocId=" + sourceDocId);
		// These trace arguments are built before traceDetail is called, whether or not tracing is
		// on. So sourceContentStream and options must be non-null, or this line throws
		// NullPointerException before any XML is built.
		logger.traceDetail("  sourceContentStream.hashCode()=" + sourceContentStream.hashCode());
		logger.traceDetail("  sourceFileNameNoExtension=" + sourceFileNameNoExtension);
		logger.traceDetail("  sourceContentType=" + sourceContentType);
		logger.traceDetail("  options.setWatermark="      + options.setWatermark  + ", text=" + options.text + ", intensity=" + options.intensity + ", position=" + options.position + ", font=" + options.font);
		// Only the set flags are logged for passwords. The password values are replaced by a fixed
		// mask.
		logger.traceDetail("  options.setPasswords="      + options.setPasswords  + ", masterPassword=" + "*****" + ", userPassword=" + "*****" );
		logger.traceDetail("  options.setSecurity="       + options.setSecurity   + ", allowPrint="     + options.allowPrint + ", allowEdit=" + options.allowEdit + ", allowCopy=" + options.allowCopy + ", allowEditNotes=" + options.allowEditNotes );

		// Both properties are read once here. The whole request is built from these two snapshots,
		// so a property change during the build does not split the request.
		String  setPDFVersion = getPDFVersion();

		Boolean preserveFilename = getPreserveFilename();

		String wjobname = requestId;
		String wsubmitter = userAtComputer;
		// The source type is upper-cased into the product label. For example, "doc" gives
		// P8Publishing(DOC-PDF).
		String wproduct = "P8Publishing(" + sourceContentType.toUpperCase() + "-PDF)";

		// Every line ends in CR LF. The returned string therefore holds \r\n separators, not the
		// platform line separator.
		String crlf = "\r\n";
		StringBuffer sb = new StringBuffer(BUFFERSIZE);
		sb.append("<?xml version=\"1.0\"?>"+crlf);

		// Of the three attribute values, only submitter goes through fixStringForXML. requestId
		// and the product label are written as they are.
		sb.append("<workflow job-name=\"" + wjobname + "\" submitter=\"" + fixStringForXML(wsubmitter) + "\" product=\"" + wproduct + "\">" + crlf);

		sb.append("<retrieve>" + crlf);
		sb.append("<request tag=\"request1\" name=\"retrieve-embedded\">" + crlf);

		// When the property turns this off, both elements are left out, and
		// sourceFileNameNoExtension does not appear in the request at all.
		if (preserveFilename.equals(Boolean.TRUE))
		{
			sb.append("<preserve-filename type=\"bool\">1</preserve-filename>" + crlf);
			sb.append("<primary-filename type=\"string\">" + fixStringForXML(sourceFileNameNoExtension) + "</primary-filename>" + crlf);
		}

		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		// Whatever VistaUtil.encodeSource reads from the stream is placed between the tags as
		// returned. That call is the one that can throw the IOException this method declares.
		sb.append("<embedded-document type=\"string\">"+VistaUtil.encodeSource(sourceContentStream)+"</embedded-document>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</retrieve>"+crlf);
		sb.append("<render>"+crlf);
		sb.append("<request tag=\"request1\" name=\"render-xml\">"+crlf);
		sb.append("<document-name type=\"string\">"+sourceDocId+"</document-name>"+crlf);
		// The render step takes its input from the retrieve step's local-path output. So retrieve
		// has to come first in the XML, and every tag it refers to has to be request1.
		sb.append("<local-path type=\"string\" from=\"retrieve/request[@tag='request1']/local-path\"/>"+crlf);
		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<force-rendition type=\"bool\">1</force-rendition>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</render>"+crlf);
		// The PDF conversion reads the XML rendition through render's local-rendition-path. From
		// here on, every later step points at convert's output-path.
		sb.append("<convert>" + crlf);
		sb.append("<request tag=\"request1\" name=\"pdf\">" + crlf);
		sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\"/>" + crlf);
		sb.append("</request>" + crlf);
		sb.append("</convert>" + crlf);

		// The watermark step writes back onto convert's output-path. Zip then picks up the
		// watermarked file without any change to its own "from" path.
		if (options.setWatermark.equals(Boolean.TRUE))
		{
			sb.append("<watermark>" + crlf);
			sb.append("<request tag=\"request1\" name=\"watermark-pdf\">" + crlf);
			sb.append("<source-document type=\"string\" from=\"convert/request[@tag='request1']/output-path\" />" + crlf);
			sb.append("<output-path type=\"string\" from=\"convert/request[@tag='request1']/output-path\" />" + crlf);
			sb.append("<text type=\"string\">" + fixStringForXML(options.text) + "</text>" + crlf);
			sb.append("<intensity type=\"integer\">" + options.intensity + "</intensity>" + crlf);
			sb.append("<position type=\"integer\">" + options.position + "</position>" + crlf);
			// Do NOT use a font
			sb.append("</request>" + crlf);
			sb.append("</watermark>" + crlf);
		}

		// The pdffile block is emitted when at least one of three things holds: a non-default PDF
		// version, passwords, or security. With all three off, the workflow runs straight from
		// convert or watermark to zip.
		if (   setPDFVersion.equalsIgnoreCase("0.0") == false
			|| options.setPasswords.equals(Boolean.TRUE)
			|| options.setSecurity.equals(Boolean.TRUE)
		    )
		{
			sb.append("<pdffile>" + crlf);
			// The counter numbers the requests inside pdffile in the order they are appended. For
			// example, with passwords on and version "1.7", set-security gets request1 and
			// set-version gets request2. With security off and version "1.7", set-version gets
			// request1.
			int request = 0;

			// Passwords and permissions share one set-security request. Either flag alone is
			// enough to emit it, and each flag adds only its own elements.
			if (   options.setPasswords.equals(Boolean.TRUE)
				|| options.setSecurity.equals(Boolean.TRUE)
				)
			{
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"set-security\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"convert/request[@tag='request1']/output-path\" />" + crlf);
				sb.append("<output-path type=\"string\" from=\"convert/request[@tag='request1']/output-path\" />" + crlf);

				if (options.setPasswords.equals(Boolean.TRUE))
				{
					// A zero-length password still yields an empty element. The branch only
					// chooses between an empty element and one with content.
					if (0 < options.masterPassword.length())
					{
						// In the encrypted branch the password text goes into the CDATA section as
						// is, so fixStringForXML is applied only in the other branch.
						if (options.passwordsEncrypted.equals(Boolean.TRUE))
							sb.append("<new-owner-password type=\"string\" encrypted=\"1\"><![CDATA[" + options.masterPassword + "]]></new-owner-password>" + crlf); //This is a cdata section, not '&lt' of '&gt'
						else
							sb.append("<new-owner-password type=\"string\">" + fixStringForXML(options.masterPassword) + "</new-owner-password>" + crlf);
					}
					else
						sb.append("<new-owner-password type=\"string\"></new-owner-password>" + crlf);

					if (0 < options.userPassword.length())
					{
						if (options.passwordsEncrypted.equals(Boolean.TRUE))
							sb.append("<new-user-password type=\"string\" encrypted=\"1\"><![CDATA[" + options.userPassword + "]]></new-user-password>" + crlf); //This is a cdata section, not '&lt' of '&gt'
					else
						sb.append("<new-user-password type=\"string\">" + fixStringForXML(options.userPassword) + "</new-user-password>" + crlf);
					}
					else
						sb.append("<new-user-password type=\"string\"></new-user-password>" + crlf);
				}

				if (options.setSecurity.equals(Boolean.TRUE))
				{
					// Each permission becomes "1" or "0". For example, allowPrint TRUE with
					// allowCopy FALSE gives 1 for allow-print and 0 for allow-copy.
					sb.append("<allow-print type=\"bool\">" + (options.allowPrint.equals(Boolean.TRUE) ? "1" : "0") + "</allow-print>" + crlf);
					sb.append("<allow-edit type=\"bool\">" + (options.allowEdit.equals(Boolean.TRUE) ? "1" : "0") + "</allow-edit>" + crlf);
					sb.append("<allow-copy type=\"bool\">" + (options.allowCopy.equals(Boolean.TRUE) ? "1" : "0") + "</allow-copy>" + crlf);
					sb.append("<allow-edit-notes type=\"bool\">" + (options.allowEditNotes.equals(Boolean.TRUE) ? "1" : "0") + "</allow-edit-notes>" + crlf);
				}

				sb.append("</request>" + crlf);
			}

			// set-version reads and rewrites convert's output-path in place. It is numbered after
			// set-security when both are present.
			if ( setPDFVersion.equalsIgnoreCase("0.0") == false )
			{
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"set-version\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"convert/request[@tag='request1']/output-path\" />" + crlf);
				sb.append("<version-number type=\"string\">" + setPDFVersion + "</version-number>" + crlf);
				sb.append("</request>" + crlf);
			}

			sb.append("</pdffile>" + crlf);
		}

		// The zip step always names convert's output-path. That is the file the watermark and
		// pdffile steps overwrote, so their results end up in results.zip.
		sb.append("<zip>" + crlf);
		sb.append("<request tag=\"request1\" name=\"zip-file\">" + crlf);
		sb.append("<source-file type=\"string\" from=\"convert/request[@tag='request1']/output-path\" />" + crlf);
		sb.append("<preserve-paths type=\"bool\">1</preserve-paths>" + crlf);
		sb.append("<zip-file-name type=\"string\">results.zip</zip-file-name>" + crlf);
		sb.append("</request>" + crlf);
		sb.append("</zip>" + crlf);

		// distribute-base64 takes the zip step's zip-file-path. It is the last section before the
		// workflow element is closed.
		sb.append("<distribute>"+crlf);
		sb.append("<request tag=\"request1\" name=\"distribute-base64\">"+crlf);
		sb.append("<local-path type=\"string\" from=\"zip/request[@tag='request1']/zip-file-path\"/>" +crlf);
		sb.append("<content-type type=\"string\">zip</content-type>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</distribute>"+crlf);
		sb.append("</workflow>" +crlf);

		// Each builder calls this after the closing workflow tag and before toString. Anything it
		// appended to or altered in the buffer would appear in the returned XML.
		writeFile ( sb );

	    logger.traceExit();
		// The result is the complete request document. Nothing is sent from here, so the caller
		// decides what to do with the string.
		return sb.toString();
	}

	// Hook for saving a built request; does nothing
	protected static void writeFile ( StringBuffer request )
	{
	}

	// Convert direct from native content, returning as PDF directly
	public static String getRequestRenderPDF(
		String         requestId,
		String         userAtComputer,
		String         sourceDocId,
		InputStream    sourceContentStream,
		String         sourceFileNameNoExtension,
		String         sourceContentType,
		PDFOptions     options
		)
		throws IOException
	{
		logger.traceEnter();

		logger.traceDetail("  requestId=" + requestId);
		logger.traceDetail("  userAtComputer=" + userAtComputer);
		logger.traceDetail("  sourceDocId=" + sourceDocId);
		logger.traceDetail("  sourceContentStream.hashCode()=" + sourceContentStream.hashCode());
		logger.traceDetail("  sourceFileNameNoExtension=" + sourceFileNameNoExtension);
		logger.traceDetail("  sourceContentType=" + sourceContentType);
		logger.traceDetail("  options.setWatermark="      + options.setWatermark  + ", text=" + options.text + ", intensity=" + options.intensity + ", position=" + options.position + ", font=" + options.font);
		logger.traceDetail("  options.setPasswords="      + options.setPasswords  + ", masterPassword=" + "*****" + ", userPassword=" + "*****" );
		logger.traceDetail("  options.setSecurity="       + options.setSecurity   + ", allowPrint="     + options.allowPrint + ", allowEdit=" + options.allowEdit + ", allowCopy=" + options.allowCopy + ", allowEditNotes=" + options.allowEditNotes );
		logger.traceDetail("  options.setPDFArchive="     + options.setPDFArchive + ", conformanceLevel="     + options.conformanceLevel);

		// The version property is read here even when setPDFArchive later makes it irrelevant.
		// With archiving on, no set-version step is written whatever the version is.
		String  setPDFVersion = getPDFVersion();

		Boolean preserveFilename = getPreserveFilename();

		String wjobname = requestId;
		String wsubmitter = userAtComputer;
		String wproduct = "P8Publishing(" + sourceContentType.toUpperCase() + "-PDF)";

		String crlf = "\r\n";
		StringBuffer sb = new StringBuffer(BUFFERSIZE);
		sb.append("<?xml version=\"1.0\"?>"+crlf);

		sb.append("<workflow job-name=\"" + wjobname + "\" submitter=\"" + fixStringForXML(wsubmitter) + "\" product=\"" + wproduct + "\">" + crlf);

		sb.append("<retrieve>" + crlf);
		sb.append("<request tag=\"request1\" name=\"retrieve-embedded\">" + crlf);

		if (preserveFilename.equals(Boolean.TRUE))
		{
			sb.append("<preserve-filename type=\"bool\">1</preserve-filename>" + crlf);
			sb.append("<primary-filename type=\"string\">" + fixStringForXML(sourceFileNameNoExtension) + "</primary-filename>" + crlf);
		}

		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		// The embedded-document element is built the same way as in the XML-rendition builder. The
		// stream is consumed here, so it cannot be reused by the caller afterwards unless it
		// supports reset.
		sb.append("<embedded-document type=\"string\">"+VistaUtil.encodeSource(sourceContentStream)+"</embedded-document>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</retrieve>"+crlf);
		sb.append("<render>"+crlf);
		// render-pdf produces the PDF directly, with no convert step. Every later step therefore
		// points at render's local-rendition-path.
		sb.append("<request tag=\"request1\" name=\"render-pdf\">"+crlf);
		sb.append("<document-name type=\"string\">"+sourceDocId+"</document-name>"+crlf);
		sb.append("<local-path type=\"string\" from=\"retrieve/request[@tag='request1']/local-path\"/>"+crlf);
		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<force-rendition type=\"bool\">1</force-rendition>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</render>"+crlf);

		// Here the watermark reads and writes render's local-rendition-path. Unlike the
		// XML-rendition builder, it adds font-name when font is non-empty.
		if (options.setWatermark.equals(Boolean.TRUE))
		{
			sb.append("<watermark>" + crlf);
			sb.append("<request tag=\"request1\" name=\"watermark-pdf\">" + crlf);
			sb.append("<source-document type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
			sb.append("<output-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
			sb.append("<text type=\"string\">" + fixStringForXML(options.text) + "</text>" + crlf);
			sb.append("<intensity type=\"integer\">" + options.intensity + "</intensity>" + crlf);
			sb.append("<position type=\"integer\">" + options.position + "</position>" + crlf);
			// The default font is "", so font-name is left out unless the caller sets one.
			if (0 < options.font.length())
				sb.append("<font-name type=\"string\">" + fixStringForXML(options.font) + "</font-name>" + crlf);
			sb.append("</request>" + crlf);
			sb.append("</watermark>" + crlf);
		}

		// setPDFArchive is a fourth trigger for the pdffile block. Archiving alone, with the
		// default version and no passwords or security, still opens the block.
		if (   setPDFVersion.equalsIgnoreCase("0.0") == false
			|| options.setPasswords.equals(Boolean.TRUE)
			|| options.setSecurity.equals(Boolean.TRUE)
			|| options.setPDFArchive.equals(Boolean.TRUE)
			)
		{
			sb.append("<pdffile>" + crlf);
			int request = 0;

			// make-pdfa-compliant is always request1 when present, because it is appended before
			// the other two checks.
			if ( options.setPDFArchive.equals(Boolean.TRUE) )
			{
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"make-pdfa-compliant\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
				sb.append("<conformance-level type=\"string\">" + options.conformanceLevel + "</conformance-level>" + crlf);
				sb.append("</request>" + crlf);
			}

			// Archiving rules out set-security. For example, setPDFArchive TRUE with setPasswords
			// TRUE yields only make-pdfa-compliant, and the passwords are not written.
			if (   ( options.setPDFArchive.equals(Boolean.FALSE)
				  && (options.setPasswords.equals(Boolean.TRUE)
				|| options.setSecurity.equals(Boolean.TRUE) ) )
				)
			{	//execute set-security only when PDFArchive setting is false
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"set-security\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
				sb.append("<output-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);

				if (options.setPasswords.equals(Boolean.TRUE))
				{
					if (0 < options.masterPassword.length())
					{
						if (options.passwordsEncrypted.equals(Boolean.TRUE))
							sb.append("<new-owner-password type=\"string\" encrypted=\"1\"><![CDATA[" + options.masterPassword + "]]></new-owner-password>" + crlf); //This is a cdata section, not '&lt' of '&gt'
						else
							sb.append("<new-owner-password type=\"string\">" + fixStringForXML(options.masterPassword) + "</new-owner-password>" + crlf);
					}
					else
						sb.append("<new-owner-password type=\"string\"></new-owner-password>" + crlf);

					if (0 < options.userPassword.length())
					{
						if (options.passwordsEncrypted.equals(Boolean.TRUE))
							sb.append("<new-user-password type=\"string\" encrypted=\"1\"><![CDATA[" + options.userPassword + "]]></new-user-password>" + crlf); //This is a cdata section, not '&lt' of '&gt'
						else
							sb.append("<new-user-password type=\"string\">" + fixStringForXML(options.userPassword) + "</new-user-password>" + crlf);
					}
					else
						sb.append("<new-user-password type=\"string\"></new-user-password>" + crlf);
				}

				if (options.setSecurity.equals(Boolean.TRUE))
				{
					sb.append("<allow-print type=\"bool\">" + (options.allowPrint.equals(Boolean.TRUE) ? "1" : "0") + "</allow-print>" + crlf);
					sb.append("<allow-edit type=\"bool\">" + (options.allowEdit.equals(Boolean.TRUE) ? "1" : "0") + "</allow-edit>" + crlf);
					sb.append("<allow-copy type=\"bool\">" + (options.allowCopy.equals(Boolean.TRUE) ? "1" : "0") + "</allow-copy>" + crlf);
					sb.append("<allow-edit-notes type=\"bool\">" + (options.allowEditNotes.equals(Boolean.TRUE) ? "1" : "0") + "</allow-edit-notes>" + crlf);
				}

				sb.append("</request>" + crlf);
			}

			// set-version is likewise skipped under archiving. With archiving off, passwords on
			// and version "1.4", the tags are request1 set-security and request2 set-version.
			if ( (options.setPDFArchive.equals(Boolean.FALSE)) && (setPDFVersion.equalsIgnoreCase("0.0") == false) )
			{
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"set-version\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
				sb.append("<version-number type=\"string\">" + setPDFVersion + "</version-number>" + crlf);
				sb.append("</request>" + crlf);
			}

			sb.append("</pdffile>" + crlf);
		}

		sb.append("<zip>" + crlf);
		sb.append("<request tag=\"request1\" name=\"zip-file\">" + crlf);
		// Zip reads render's local-rendition-path. That is the same file the watermark and pdffile
		// steps rewrote in place.
		sb.append("<source-file type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
		sb.append("<preserve-paths type=\"bool\">1</preserve-paths>" + crlf);
		sb.append("<zip-file-name type=\"string\">results.zip</zip-file-name>" + crlf);
		sb.append("</request>" + crlf);
		sb.append("</zip>" + crlf);

		sb.append("<distribute>"+crlf);
		sb.append("<request tag=\"request1\" name=\"distribute-base64\">"+crlf);
		sb.append("<local-path type=\"string\" from=\"zip/request[@tag='request1']/zip-file-path\"/>" +crlf);
		sb.append("<content-type type=\"string\">zip</content-type>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</distribute>"+crlf);
		sb.append("</workflow>" +crlf);

		writeFile ( sb );

		logger.traceExit();
		return sb.toString();
	}

	// Convert direct from native content, returning as html
	public static String getRequestRenderHTML(
		String         requestId,
		String         userAtComputer,
		String         sourceDocId,
		InputStream    sourceContentStream,
		String         sourceFileNameNoExtension,
		String         sourceContentType,
		String         targetGUIDFilenameNoExtension
		)
		throws IOException
	{
		logger.traceEnter();

		logger.traceDetail("  requestId=" + requestId);
		logger.traceDetail("  userAtComputer=" + userAtComputer);
		logger.traceDetail("  sourceDocId=" + sourceDocId);
		logger.traceDetail("  sourceContentStream.hashCode()=" + sourceContentStream.hashCode());
		logger.traceDetail("  sourceFileNameNoExtension=" + sourceFileNameNoExtension);
		logger.traceDetail("  sourceContentType=" + sourceContentType);
		logger.traceDetail("  targetGUIDFilenameNoExtension=" + targetGUIDFilenameNoExtension);

		Boolean preserveFilename = getPreserveFilename();

		String wjobname = requestId;
		String wsubmitter = userAtComputer;
		// The product label is built before txt and rtf are remapped below. A "txt" source
		// therefore gives P8Publishing(TXT-HTML), while both content-type elements say "doc".
		String wproduct = "P8Publishing(" + sourceContentType.toUpperCase() + "-HTML)";

		// txt and rtf content is passed on as doc
		if ( sourceContentType.equalsIgnoreCase("txt") )
				sourceContentType = "doc";
		// Both checks ignore case, and any other type passes through unchanged. The lower-casing
		// happens later, when the content-type elements are written.
		if ( sourceContentType.equalsIgnoreCase("rtf") )
				sourceContentType = "doc";

		String crlf = "\r\n";
		StringBuffer sb = new StringBuffer(BUFFERSIZE);
		sb.append("<?xml version=\"1.0\"?>"+crlf);

		sb.append("<workflow job-name=\"" + wjobname + "\" submitter=\"" + fixStringForXML(wsubmitter) + "\" product=\"" + wproduct + "\">" + crlf);

		sb.append("<retrieve>" + crlf);
		sb.append("<request tag=\"request1\" name=\"retrieve-embedded\">" + crlf);

		if (preserveFilename.equals(Boolean.TRUE))
		{
			sb.append("<preserve-filename type=\"bool\">1</preserve-filename>" + crlf);
			sb.append("<primary-filename type=\"string\">" + fixStringForXML(sourceFileNameNoExtension) + "</primary-filename>" + crlf);
		}

		// This and the render content-type both use the remapped value. They always agree with
		// each other.
		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<embedded-document type=\"string\">"+VistaUtil.encodeSource(sourceContentStream)+"</embedded-document>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</retrieve>"+crlf);
		sb.append("<render>"+crlf);
		// render-html writes its output under the name in targetGUIDFilenameNoExtension and
		// organizes it in a folder. That is why the zip step below takes render's output-folder
		// rather than a single file path.
		sb.append("<request tag=\"request1\" name=\"render-html\">"+crlf);
		sb.append("<document-name type=\"string\">"+sourceDocId+"</document-name>"+crlf);
		sb.append("<local-path type=\"string\" from=\"retrieve/request[@tag='request1']/local-path\"/>"+crlf);
		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<force-rendition type=\"bool\">1</force-rendition>" + crlf);
		// targetGUIDFilenameNoExtension is written as given, without fixStringForXML.
		sb.append("<output-name type=\"string\">"+targetGUIDFilenameNoExtension+"</output-name>"+crlf);
		sb.append("<organize-in-folder type=\"bool\">1</organize-in-folder>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</render>"+crlf);
		sb.append("<zip>" + crlf);
		sb.append("<request tag=\"request1\" name=\"zip-folder\">" + crlf);
		// zip-folder gathers the whole render output folder, including subfolders, so every HTML
		// part the render produced lands in results.zip.
		sb.append("<source-file-folder type=\"string\" from=\"render/request[@tag='request1']/output-folder\" />" + crlf);
		sb.append("<preserve-paths type=\"bool\">1</preserve-paths>" + crlf);
		sb.append("<include-sub-folders type=\"bool\">1</include-sub-folders>" + crlf);
		sb.append("<zip-file-name type=\"string\">results.zip</zip-file-name>" + crlf);
		sb.append("</request>" + crlf);
		sb.append("</zip>" + crlf);
		sb.append("<distribute>"+crlf);
		
		sb.append("<request tag=\"request1\" name=\"distribute-base64\">"+crlf);
		sb.append("<local-path type=\"string\" from=\"zip/request[@tag='request1']/zip-file-path\"/>" +crlf);
		sb.append("<content-type type=\"string\">zip</content-type>" + crlf);
		sb.append("</request>"+crlf);
		
		sb.append("</distribute>"+crlf);
		sb.append("</workflow>" +crlf);

		writeFile ( sb );

	    logger.traceExit();
		return sb.toString();
	}

	// Convert through XML rendition and enrichment from native content, returning as html
	public static String getRequestRenderXMLEnrichConvertHTML(
		String         requestId,
		String         userAtComputer,
		String         sourceDocId,
		InputStream    sourceContentStream,
		String         sourceFileNameNoExtension,
		String         sourceContentType,
		String         targetGUIDFilenameNoExtension
		)
		throws IOException
	{
		logger.traceEnter();

		logger.traceDetail("  requestId=" + requestId);
		logger.traceDetail("  userAtComputer=" + userAtComputer);
		logger.traceDetail("  sourceDocId=" + sourceDocId);
		logger.traceDetail("  sourceContentStream.hashCode()=" + sourceContentStream.hashCode());
		logger.traceDetail("  sourceFileNameNoExtension=" + sourceFileNameNoExtension);
		logger.traceDetail("  sourceContentType=" + sourceContentType);
		logger.traceDetail("  targetGUIDFilenameNoExtension=" + targetGUIDFilenameNoExtension);

		Boolean preserveFilename = getPreserveFilename();

		String wjobname = requestId;
		String wsubmitter = userAtComputer;
		// No txt or rtf remap is done in this builder. The content type goes into retrieve and
		// render exactly as given, only lower-cased.
		String wproduct = "P8Publishing(" + sourceContentType.toUpperCase() + "-HTML)";

		String crlf = "\r\n";
		StringBuffer sb = new StringBuffer(BUFFERSIZE);
		sb.append("<?xml version=\"1.0\"?>"+crlf);

		sb.append("<workflow job-name=\"" + wjobname + "\" submitter=\"" + fixStringForXML(wsubmitter) + "\" product=\"" + wproduct + "\">" + crlf);

		sb.append("<retrieve>" + crlf);
		sb.append("<request tag=\"request1\" name=\"retrieve-embedded\">" + crlf);

		if (preserveFilename.equals(Boolean.TRUE))
		{
			sb.append("<preserve-filename type=\"bool\">1</preserve-filename>" + crlf);
			sb.append("<primary-filename type=\"string\">" + fixStringForXML(sourceFileNameNoExtension) + "</primary-filename>" + crlf);
		}

		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<embedded-document type=\"string\">"+VistaUtil.encodeSource(sourceContentStream)+"</embedded-document>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</retrieve>"+crlf);
		sb.append("<render>"+crlf);
		// The XML rendition from this step is the input to both the enrich step and the convert
		// step that follow.
		sb.append("<request tag=\"request1\" name=\"render-xml\">"+crlf);
		sb.append("<document-name type=\"string\">"+sourceDocId+"</document-name>"+crlf);
		sb.append("<local-path type=\"string\" from=\"retrieve/request[@tag='request1']/local-path\"/>"+crlf);
		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<force-rendition type=\"bool\">1</force-rendition>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</render>"+crlf);
		sb.append("<enrich>"+crlf);
		sb.append("<request tag=\"request1\" name=\"content-extraction\">"+crlf);
		// The "from" path here starts with "//", while the other steps use a path relative to the
		// workflow.
		sb.append("<local-rendition-path type=\"string\" from=\"//render/request[@tag='request1']/local-rendition-path\"/>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</enrich>"+crlf);
		sb.append("<convert>"+crlf);
		// The html convert reads render's local-rendition-path, not any enrich output, and names
		// its result after targetGUIDFilenameNoExtension.
		sb.append("<request tag=\"request1\" name=\"html\">"+crlf);
		sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\"/>"+crlf);
		sb.append("<file-name type=\"string\">"+targetGUIDFilenameNoExtension+"</file-name>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</convert>"+crlf);
		sb.append("<zip>" + crlf);

		sb.append("<request tag=\"request1\" name=\"zip-folder\">" + crlf);
		// The zip source is convert's output-folder, not render's as in getRequestRenderHTML,
		// because the HTML is produced by the convert step here.
		sb.append("<source-file-folder type=\"string\" from=\"convert/request[@tag='request1']/output-folder\" />"+crlf);
		sb.append("<preserve-paths type=\"bool\">1</preserve-paths>" + crlf);
		sb.append("<include-sub-folders type=\"bool\">1</include-sub-folders>" + crlf);
		sb.append("<zip-file-name type=\"string\">results.zip</zip-file-name>" + crlf);
		sb.append("</request>" + crlf);

		sb.append("</zip>" + crlf);
		sb.append("<distribute>"+crlf);
		
		sb.append("<request tag=\"request1\" name=\"distribute-base64\">"+crlf);
		sb.append("<local-path type=\"string\" from=\"zip/request[@tag='request1']/zip-file-path\"/>" +crlf);
		sb.append("<content-type type=\"string\">zip</content-type>" + crlf);
		sb.append("</request>"+crlf);
		
		sb.append("</distribute>"+crlf);
		sb.append("</workflow>" +crlf);

		writeFile ( sb );

	    logger.traceExit();
		return sb.toString();
	}

	// Convert direct from native content being fetched remotely, returning as PDF directly
	public static String getRequestRemoteRenderPDF(
		String         requestId,
		String         submitter,
		String         sourceDocId,
		String         remoteMachine,
		String         remotePort,
		String         remoteSourcePathFileNameExtension,
		String         sourceFileNameNoExtension,
		String         sourceContentType,
		String         remoteResultPathFileZip,
		PDFOptions     options
		)
		throws IOException
	{
		logger.traceEnter();

		logger.traceDetail("  requestId=" + requestId);
		logger.traceDetail("  submitter=" + submitter);
		logger.traceDetail("  sourceDocId=" + sourceDocId);
		logger.traceDetail("  remoteMachine=" + remoteMachine);
		logger.traceDetail("  remotePort=" + remotePort);
		logger.traceDetail("  remoteSourcePathFileNameExtension=" + remoteSourcePathFileNameExtension);
		logger.traceDetail("  sourceFileNameNoExtension=" + sourceFileNameNoExtension);
		logger.traceDetail("  sourceContentType=" + sourceContentType);
		logger.traceDetail("  remoteResultPathFileZip=" + remoteResultPathFileZip);
		logger.traceDetail("  options.setWatermark="      + options.setWatermark  + ", text=" + options.text + ", intensity=" + options.intensity + ", position=" + options.position + ", font=" + options.font);
		logger.traceDetail("  options.setPasswords="      + options.setPasswords  + ", masterPassword=" + "*****" + ", userPassword=" + "*****" );
		logger.traceDetail("  options.setSecurity="       + options.setSecurity   + ", allowPrint="     + options.allowPrint + ", allowEdit=" + options.allowEdit + ", allowCopy=" + options.allowCopy + ", allowEditNotes=" + options.allowEditNotes );
		logger.traceDetail("  options.setPDFArchive="     + options.setPDFArchive + ", conformanceLevel="     + options.conformanceLevel);

		String  setPDFVersion = getPDFVersion();

		Boolean preserveFilename = getPreserveFilename();

		String wjobname = requestId;
		String wsubmitter = submitter;
		// The remote builders take the submitter directly instead of a user-at-computer value. It
		// is still escaped into the workflow attribute.
		String wproduct = "P8Publishing(" + sourceContentType.toUpperCase() + "-PDF)";

		String crlf = "\r\n";
		StringBuffer sb = new StringBuffer(BUFFERSIZE);

		sb.append("<?xml version=\"1.0\"?>"+crlf);

		sb.append("<workflow job-name=\"" + wjobname + "\" submitter=\"" + fixStringForXML(wsubmitter) + "\" product=\"" + wproduct + "\">" + crlf);
		sb.append("<retrieve>" + crlf);
		// retrieve-remote fetches the source from remoteMachine, remotePort and
		// remoteSourcePathFileNameExtension. No stream is passed, so this method reads no local
		// content.
		sb.append("<request tag=\"request1\" name=\"retrieve-remote\">" + crlf);

		if (preserveFilename.equals(Boolean.TRUE))
		{
			sb.append("<preserve-filename type=\"bool\">1</preserve-filename>" + crlf);
			sb.append("<primary-filename type=\"string\">" + fixStringForXML(sourceFileNameNoExtension) + "</primary-filename>" + crlf);
		}

		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		// The machine and path are escaped. remotePort is a String placed as is in an
		// integer-typed element, so the caller must supply a numeric string such as "8080".
		sb.append("<remote-machine type=\"string\">"+fixStringForXML(remoteMachine)+"</remote-machine>"+crlf);
		sb.append("<remote-port type=\"integer\">"+remotePort+"</remote-port>"+crlf);
		sb.append("<remote-path type=\"string\">"+fixStringForXML(remoteSourcePathFileNameExtension)+"</remote-path>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</retrieve>"+crlf);
		sb.append("<render>"+crlf);
		sb.append("<request tag=\"request1\" name=\"render-pdf\">"+crlf);
		sb.append("<document-name type=\"string\">"+sourceDocId+"</document-name>"+crlf);
		sb.append("<local-path type=\"string\" from=\"retrieve/request[@tag='request1']/local-path\"/>"+crlf);
		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<force-rendition type=\"bool\">1</force-rendition>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</render>"+crlf);

		if (options.setWatermark.equals(Boolean.TRUE))
		{
			sb.append("<watermark>" + crlf);
			sb.append("<request tag=\"request1\" name=\"watermark-pdf\">" + crlf);
			sb.append("<source-document type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
			sb.append("<output-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
			sb.append("<text type=\"string\">" + fixStringForXML(options.text) + "</text>" + crlf);
			sb.append("<intensity type=\"integer\">" + options.intensity + "</intensity>" + crlf);
			sb.append("<position type=\"integer\">" + options.position + "</position>" + crlf);
			if (0 < options.font.length())
				sb.append("<font-name type=\"string\">" + fixStringForXML(options.font) + "</font-name>" + crlf);
			sb.append("</request>" + crlf);
			sb.append("</watermark>" + crlf);
		}

		if (   setPDFVersion.equalsIgnoreCase("0.0") == false
			|| options.setPasswords.equals(Boolean.TRUE)
			|| options.setSecurity.equals(Boolean.TRUE)
			|| options.setPDFArchive.equals(Boolean.TRUE)
			)
		{
			sb.append("<pdffile>" + crlf);
			int request = 0;

			// This pdffile logic follows getRequestRenderPDF exactly. Archiving comes first as
			// request1, and it suppresses both set-security and set-version.
			if ( options.setPDFArchive.equals(Boolean.TRUE) )
			{
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"make-pdfa-compliant\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
				sb.append("<conformance-level type=\"string\">" + options.conformanceLevel + "</conformance-level>" + crlf);
				sb.append("</request>" + crlf);
			}

			// Both flags are ignored under archiving. With archiving off, either one opens
			// set-security and each adds only its own elements.
			if (   ( options.setPDFArchive.equals(Boolean.FALSE)
				  && (options.setPasswords.equals(Boolean.TRUE) || options.setSecurity.equals(Boolean.TRUE)) ) )
				{
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"set-security\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
				sb.append("<output-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);

				if (options.setPasswords.equals(Boolean.TRUE))
				{
					if (0 < options.masterPassword.length())
					{
						if (options.passwordsEncrypted.equals(Boolean.TRUE))
							sb.append("<new-owner-password type=\"string\" encrypted=\"1\"><![CDATA[" + options.masterPassword + "]]></new-owner-password>" + crlf); //This is a cdata section, not '&lt' of '&gt'
						else
							sb.append("<new-owner-password type=\"string\">" + fixStringForXML(options.masterPassword) + "</new-owner-password>" + crlf);
					}
					else
						sb.append("<new-owner-password type=\"string\"></new-owner-password>" + crlf);

					if (0 < options.userPassword.length())
					{
						if (options.passwordsEncrypted.equals(Boolean.TRUE))
							sb.append("<new-user-password type=\"string\" encrypted=\"1\"><![CDATA[" + options.userPassword + "]]></new-user-password>" + crlf); //This is a cdata section, not '&lt' of '&gt'
						else
							sb.append("<new-user-password type=\"string\">" + fixStringForXML(options.userPassword) + "</new-user-password>" + crlf);
					}
					else
						sb.append("<new-user-password type=\"string\"></new-user-password>" + crlf);
				}

				if (options.setSecurity.equals(Boolean.TRUE))
				{
					sb.append("<allow-print type=\"bool\">" + (options.allowPrint.equals(Boolean.TRUE) ? "1" : "0") + "</allow-print>" + crlf);
					sb.append("<allow-edit type=\"bool\">" + (options.allowEdit.equals(Boolean.TRUE) ? "1" : "0") + "</allow-edit>" + crlf);
					sb.append("<allow-copy type=\"bool\">" + (options.allowCopy.equals(Boolean.TRUE) ? "1" : "0") + "</allow-copy>" + crlf);
					sb.append("<allow-edit-notes type=\"bool\">" + (options.allowEditNotes.equals(Boolean.TRUE) ? "1" : "0") + "</allow-edit-notes>" + crlf);
				}

				sb.append("</request>" + crlf);
			}

			// With archiving off and a version such as "1.7", set-version follows any
			// set-security. It is request2 after security, or request1 on its own.
			if ( (options.setPDFArchive.equals(Boolean.FALSE)) && (setPDFVersion.equalsIgnoreCase("0.0") == false) )
			{
				request += 1;
				sb.append("<request tag=\"request" + request + "\" name=\"set-version\">" + crlf);
				sb.append("<local-path type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
				sb.append("<version-number type=\"string\">" + setPDFVersion + "</version-number>" + crlf);
				sb.append("</request>" + crlf);
			}

			sb.append("</pdffile>" + crlf);
		}

		sb.append("<zip>" + crlf);
		sb.append("<request tag=\"request1\" name=\"zip-file\">" + crlf);
		sb.append("<source-file type=\"string\" from=\"render/request[@tag='request1']/local-rendition-path\" />" + crlf);
		sb.append("<preserve-paths type=\"bool\">1</preserve-paths>" + crlf);
		// The remote builders name the archive result.zip, while the embedded builders use
		// results.zip.
		sb.append("<zip-file-name type=\"string\">result.zip</zip-file-name>" + crlf);
		sb.append("</request>" + crlf);
		sb.append("</zip>" + crlf);


		sb.append("<distribute>"+crlf);
		// distribute-remote sends the zip back to the same machine and port the source came from,
		// at remoteResultPathFileZip. Only the path differs from the retrieve step.
		sb.append("<request tag=\"request1\" name=\"distribute-remote\">"+crlf);
		sb.append("<content-type type=\"string\">zip</content-type>" + crlf);
		sb.append("<local-path type=\"string\" from=\"zip/request[@tag='request1']/zip-file-path\"/>" +crlf);
		sb.append("<remote-machine type=\"string\">"+fixStringForXML(remoteMachine)+"</remote-machine>"+crlf);
		sb.append("<remote-port type=\"integer\">"+remotePort+"</remote-port>"+crlf);
		sb.append("<remote-path type=\"string\">"+fixStringForXML(remoteResultPathFileZip)+"</remote-path>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</distribute>"+crlf);
		sb.append("</workflow>" +crlf);

		writeFile ( sb );

		logger.traceExit();
		return sb.toString();
	}

	// Convert directly from native content being fetched remotely, returning as html
	public static String getRequestRemoteRenderHTML(
		String         requestId,
		String         submitter,
		String         sourceDocId,
		String         remoteMachine,
		String         remotePort,
		String         remoteSourcePathFileNameExtension,
		String         sourceFileNameNoExtension,
		String         sourceContentType,
		String         remoteResultPathFileZip,
		String         targetGUIDFilenameNoExtension
		)
		throws IOException
	{
		logger.traceEnter();

		logger.traceDetail("  requestId=" + requestId);
		logger.traceDetail("  submitter=" + submitter);
		logger.traceDetail("  sourceDocId=" + sourceDocId);
		logger.traceDetail("  remoteMachine=" + remoteMachine);
		logger.traceDetail("  remotePort=" + remotePort);
		logger.traceDetail("  remoteSourcePathFileNameExtension=" + remoteSourcePathFileNameExtension);
		logger.traceDetail("  sourceFileNameNoExtension=" + sourceFileNameNoExtension);
		logger.traceDetail("  sourceContentType=" + sourceContentType);
		logger.traceDetail("  remoteResultPathFileZip=" + remoteResultPathFileZip);
		logger.traceDetail("  targetGUIDFilenameNoExtension=" + targetGUIDFilenameNoExtension);

		Boolean preserveFilename = getPreserveFilename();

		String wjobname = requestId;
		String wsubmitter = submitter;
		// As in getRequestRenderHTML, the product label keeps the original type, and only the
		// content-type elements see the doc remap below.
		String wproduct = "P8Publishing(" + sourceContentType.toUpperCase() + "-HTML)";

		// txt and rtf content is passed on as doc
		if ( sourceContentType.equalsIgnoreCase("txt") )
				sourceContentType = "doc";
		// This remap runs after wproduct is built. An "rtf" source gives P8Publishing(RTF-HTML)
		// with content-type "doc".
		if ( sourceContentType.equalsIgnoreCase("rtf") )
				sourceContentType = "doc";

		String crlf = "\r\n";
		StringBuffer sb = new StringBuffer(BUFFERSIZE);

		sb.append("<?xml version=\"1.0\"?>"+crlf);

		sb.append("<workflow job-name=\"" + wjobname + "\" submitter=\"" + fixStringForXML(wsubmitter) + "\" product=\"" + wproduct + "\">" + crlf);
		sb.append("<retrieve>" + crlf);
		// The remote retrieve has the same shape as in getRequestRemoteRenderPDF. Escaped machine
		// and path are written, and the port is written as given.
		sb.append("<request tag=\"request1\" name=\"retrieve-remote\">" + crlf);

		if (preserveFilename.equals(Boolean.TRUE))
		{
			sb.append("<preserve-filename type=\"bool\">1</preserve-filename>" + crlf);
			sb.append("<primary-filename type=\"string\">" + fixStringForXML(sourceFileNameNoExtension) + "</primary-filename>" + crlf);
		}

		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<remote-machine type=\"string\">"+fixStringForXML(remoteMachine)+"</remote-machine>"+crlf);
		sb.append("<remote-port type=\"integer\">"+remotePort+"</remote-port>"+crlf);
		sb.append("<remote-path type=\"string\">"+fixStringForXML(remoteSourcePathFileNameExtension)+"</remote-path>"+crlf);
		sb.append("</request>"+crlf);
		sb.append("</retrieve>"+crlf);
		sb.append("<render>"+crlf);
		// render-html with output-name and organize-in-folder gives a folder of output. The
		// zip-folder step collects it from render's output-folder.
		sb.append("<request tag=\"request1\" name=\"render-html\">"+crlf);
		sb.append("<document-name type=\"string\">"+sourceDocId+"</document-name>"+crlf);
		sb.append("<local-path type=\"string\" from=\"retrieve/request[@tag='request1']/local-path\"/>"+crlf);
		sb.append("<content-type type=\"string\">" + sourceContentType.toLowerCase() + "</content-type>"+crlf);
		sb.append("<force-rendition type=\"bool\">1</force-rendition>" + crlf);
		sb.append("<output-name type=\"string\">"+targetGUIDFilenameNoExtension+"</output-name>"+crlf);
		sb.append("<organize-in-folder type=\"bool\">1</organize-in-folder>" + crlf);
		sb.append("</request>"+crlf);
		sb.append("</render>"+crlf);
		sb.append("<zip>" + crlf);

		sb.append("<request tag=\"request1\" name=\"zip-folder\">" + crlf);
		sb.append("<source-file-folder type=\"string\" from=\"render/request[@tag='request1']/output-folder\" />"+crlf);
		sb.append("<preserve-paths type=\"bool\">1</preserve-paths>" + crlf);
		sb.append("<include-sub-folders type=\"bool\">1</include-sub-folders>" + crlf);
		// The remote HTML archive is also result.zip. It is written to remoteResultPathFileZip on
		// the remote machine.
		sb.append("<zip-file-name type=\"string\">result.zip</zip-file-name>" + crlf);
		sb.append("</request>" + crlf);

		sb.append("</zip>" + crlf);
		sb.append("<distribute>"+crlf);

		// The content-type element comes before local-path here, the reverse of the base64
		// distribute step. Each element is named, so the order only changes the text of the
		// request.
		sb.append("<request tag=\"request1\" name=\"distribute-remote\">"+crlf);
		sb.append("<content-type type=\"string\">zip</content-type>" + crlf);
		sb.append("<local-path type=\"string\" from=\"zip/request[@tag='request1']/zip-file-path\"/>" +crlf);
		sb.append("<remote-machine type=\"string\">"+fixStringForXML(remoteMachine)+"</remote-machine>"+crlf);
		sb.append("<remote-port type=\"integer\">"+remotePort+"</remote-port>"+crlf);
		sb.append("<remote-path type=\"string\">"+fixStringForXML(remoteResultPathFileZip)+"</remote-path>"+crlf);
		sb.append("</request>"+crlf);

		sb.append("</distribute>"+crlf);
		sb.append("</workflow>" +crlf);

		writeFile ( sb );

	    logger.traceExit();
		return sb.toString();
	}

}
