/*
 * Decides how a file will be indexed: it settles the file's MIME type from the declared type, the
 * extension and content sniffing, then looks up the matching action. The static init must run
 * first; it loads the binary recognizer configuration and the MIME action table, each found on
 * disk or on the classpath. In the constructor, content sniffing always runs when extensive
 * recognition is on, and otherwise only when neither the declared type nor the extension gives a
 * specific type. Zip files are also opened to record whether their entries are password protected
 * or the archive is empty, and reportAs and canExtractText use that record.
 */
package com.fentanix.engine.cbr.br;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.INSODeployment;
import com.fentanix.engine.cbr.TextExtractionDriver;
import com.fentanix.engine.content.RetryableFileIO;
import com.fentanix.engine.persist.MimeTypeToFileExtMap;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/**
 * Contains information about file to assist with indexing.
 *
 *
 */

public class CBRFileInfo
{
	protected static final Logger logger = Logger.getLogger(CBRFileInfo.class,SubSystem.CBR);
	/**
	 * Read once at class load; when true, content is sniffed for every file.
	 */
	protected static boolean useExtensiveFileRecognition = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.useExtensiveFileRecognition",false);
	public static final String USER_DIR = "user.dir";
	public static final String USER_HOME = "user.home";
	public static final String JAVA_HOME = "java.home";

	static final String BINARY_RECOGNIZER_FILENAME = "binary_recognizer_config.xml";
	static final String MIME_TYPE_ACTION_FILENAME = "css_mime_actions_config.xml";

	static final String APP_X_OCTET_STREAM = "application/x-octet-stream";

	static final String APP_X_OLE_STORAGE = "application/x-ole-storage";

	static final String APP_OCTET_STREAM = "application/octet-stream";

	static final String APP_OLE_STORAGE = "application/ole-storage";

	static final String BINARY_OCTET = "binary/octet-stream";

	static final String TEXT_PLAIN = "text/plain";
	/**
	 * Null until init succeeds; the constructor uses the reader passed to it, not this one.
	 */
	private static MimeTypeActionReader mtar = null;

    public static MimeTypeActionReader getCSSMimeTypeActionReader(){
   	 return mtar;
    }

	/**
	 * A failure to load either file, including not finding it, is rethrown as a resource loading
	 * error that names the file; the binary recognizer config is loaded first.
	 */
	public static void init()
	{
		// setup the binary recognizer

		try
		{
			InputStream is = getStream(BINARY_RECOGNIZER_FILENAME);
			if (is == null)
				throw new EngineRuntimeException(ExceptionCode.E_RESOURCE_LOADING_ERROR,new Object[] {BINARY_RECOGNIZER_FILENAME});
			BinaryRecognizer.init(is);
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e,ExceptionCode.E_RESOURCE_LOADING_ERROR,new Object[] {BINARY_RECOGNIZER_FILENAME});
		}

		// setup the mime type action reader

		try
		{
			InputStream is = getStream(MIME_TYPE_ACTION_FILENAME);
			if (is == null)
				throw new EngineRuntimeException(ExceptionCode.E_RESOURCE_LOADING_ERROR,new Object[] {MIME_TYPE_ACTION_FILENAME});
			mtar = new MimeTypeActionReader(is);

			if (TextExtractionDriver.isDGNEnabled())
			{
				// Overrides the configured actions for these three DGN mime types.
				mtar.replaceMimeTypeAction("image/vnd.dgn", "dgn", "supported");
				mtar.replaceMimeTypeAction("image/dgn", "dgn", "supported");
				mtar.replaceMimeTypeAction("application/dgn", "dgn", "supported");
			}			
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e,ExceptionCode.E_RESOURCE_LOADING_ERROR,new Object[] {MIME_TYPE_ACTION_FILENAME});
		}
	}

	/**
	 * Tries files on disk first, then the classpath root, then a res/ folder on the classpath, and
	 * returns null when none has the file.
	 */
	public static InputStream getStream(String fileName) throws FileNotFoundException
	{
		File f = getFile(fileName);
		if (f != null)
    		return new FileInputStream(f);

		// attempt to get the file from the default location
		InputStream is = CBRFileInfo.class.getClassLoader().getResourceAsStream(fileName);
		if (is != null)
			return is;
		is = CBRFileInfo.class.getClassLoader().getResourceAsStream("res/" + fileName);

        if (is == null)
            logger.warn("Configuration file "+fileName + " not found");
        else
            logger.info(fileName + " located in the default location");

		return is;
	}

	/**
	 * Returns the first readable candidate or null, so a copy in the working directory shadows the
	 * others.
	 */
	public static File getFile(String fileName) throws FileNotFoundException
	{
		// Check for file in the user.dir, user.home, java.home and inso binary
		// directories - the order here does matter
		File curdir = new File(System.getProperty(USER_DIR),fileName);
		File homedir = new File(System.getProperty(USER_HOME),fileName);
		File javadir = new File(System.getProperty(JAVA_HOME),fileName);
        File insoDir = new File(INSODeployment.getINSOBinaryPath(),fileName);

		if (curdir.canRead())
		{
            logger.info(fileName + " located at " + System.getProperty(USER_DIR));
			return curdir;
		}

		if (homedir.canRead())
		{
            logger.info(fileName + " located at " + System.getProperty(USER_HOME));
			return homedir;
		}

		if (javadir.canRead())
		{
            logger.info(fileName + " located at " + System.getProperty(JAVA_HOME));
			return javadir;
		}

		if (insoDir.canRead())
		{
            logger.info(fileName + " located at " + INSODeployment.getINSOBinaryPath());
			return insoDir;
		}

		return null;
	}

	/**
	 * Stays NOT_A_ZIP unless the recognized type is a zip and the check succeeds.
	 */
	private ZipCheckResult zcr = ZipCheckResult.NOT_A_ZIP;
	private String fileName;
	private ContentTypeResult ctr;
	private MimeTypeAction mta;

	/**
	 * Separates the mime type from its parameters in a content type.
	 */
	static final String sep = ";";



	public CBRFileInfo (MimeTypeActionReader mtar, String fileName, String extension, String declaredMimeType, String declaredEncoding)
	{
		this.fileName = fileName;

		// Parameters are dropped, so "text/plain; charset=UTF-8" becomes "text/plain".
		declaredMimeType = getMimeType(declaredMimeType);

		if (useExtensiveFileRecognition)
		{
			ctr = fetchContentTypeResult(fileName, declaredEncoding);
			// Null counts as generic, so a file that sniffing did not recognize also takes this
			// path.
			if (isGenericMimeType(ctr.getRecognizedMimeType()))
			{
				// BR does not recognize any meaningful content type
				// use extension as hint which is better that a generic type
				String mimeType = mtar.findMimeType(extension);
				if (mimeType == null)
				{
					// The extension map is consulted only when the action table has no entry for
					// the extension.
					mimeType = MimeTypeToFileExtMap.getMimeTypeFromFileExt(extension);

					// if extension service returned generic type - then just null it out.
						if(mimeType != null && mimeType.equals("application/octet-stream")){
							mimeType = null;
						}

					if (mimeType == null)
					{
						// use declared mime type since BR does not recognize any content type and no extension
						mimeType = declaredMimeType;
					}
				}

				// A sniffed type beats a plain octet-stream hint: if the extension maps to
				// application/octet-stream and sniffing found application/x-ole-storage, the
				// latter is kept.
				if (mimeType.equals("application/octet-stream") && ctr.getRecognizedMimeType() != null
						&& ctr.getRecognizedMimeType().trim().length() > 0)
				{
					mimeType = ctr.getRecognizedMimeType();
				}

				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("The mime type for " + fileName + " was search for using the extension and was determined to be: " + mimeType);
				}

				ctr.setRecognizedMimeType(mimeType);
			}
		}
		else
		{
			// first use declared mime type for all mimes that are not generic (text/plain and application/octet-stream)
			// if extension gives a non generic mime then pick this one and do not BR
			if (!isGenericMimeType(declaredMimeType))
			{
				// we have proper mime type don't waste resources on BR
				ctr = new ContentTypeResult();
				// Binary is inferred from the type alone, and only text/plain counts as text.
				ctr.setBinary(!isTextMimeType(declaredMimeType));
				ctr.setComments(new StringBuffer("use declared mimeType"));
				ctr.setRecognizedMimeType(declaredMimeType);
			}
			else
			{
				// check extension
				String mimeType = mtar.findMimeType(extension);
				if (mimeType == null)
				{
					mimeType = MimeTypeToFileExtMap.getMimeTypeFromFileExt(extension);
				}

				// A null result from both lookups counts as generic, so sniffing runs.
				if (!isGenericMimeType(mimeType))
				{
					// extension gives a specific mime type
					ctr = new ContentTypeResult();
					ctr.setBinary(!isTextMimeType(mimeType));
					ctr.setComments(new StringBuffer("use extension mimeType"));
					ctr.setRecognizedMimeType(mimeType);
				}
				else
				{
					// no useful hints from extension or mime type, run BR
					ctr = fetchContentTypeResult(fileName, declaredEncoding);
				}

				// Sniffing may leave the type unset, for example when it finds no signature and no
				// html tag.
				if (ctr.getRecognizedMimeType() == null)
				{
					// just in case something went very wrong let's at least assume declared mime type.
					ctr.setRecognizedMimeType(declaredMimeType);
				}
			}
		}

		if (logger.isDetailTraceEnabled()) {
    		StringBuffer msg = new StringBuffer();
    		msg.append("Binary recognizer processed ");
    		msg.append(fileName);
    		msg.append(" isStrictlyBinary:");
    		msg.append(ctr.isStrictBinary());
    		msg.append(" isBinary:");
    		msg.append(ctr.isBinary());
    		msg.append(" Encoding:");
    		msg.append(ctr.getEncoding());
    		msg.append(" mime type detected:");
    		msg.append(ctr.getRecognizedMimeType());
    		msg.append(" comments:");
    		msg.append(ctr.getComments());
    		logger.traceDetail(msg);
		}

		if (ctr.getRecognizedMimeType() != null)
		{
			// Failures in the zip check are only traced; zcr then stays NOT_A_ZIP and the file is
			// handled like any other.
			if(ctr.getRecognizedMimeType().equalsIgnoreCase("application/zip")
					|| ctr.getRecognizedMimeType().equalsIgnoreCase("application/x-zip-compressed"))
			{
				try
				{
					zcr = new ZipCheck().canExtractFromZip(new FileInputStream(new File(fileName)));
				}
				catch (Exception e)
				{
					if (logger.isSummaryTraceEnabled())
					{
						logger.traceSummary(Exceptions.printStackTrace(e));
					}
				}
			}
		}

		// The action depends on both the final mime type and the extension.
		String actionName = mtar.findActionName(ctr.getRecognizedMimeType(), extension);
		mta = mtar.findAction(actionName);
	}

	/**
	 * Sniffs without ICU detection, so an encoding is reported only when the sample decodes as
	 * UTF-8 or is empty. The recognizer closes the stream, and the error names this.fileName,
	 * which the constructor has already set to the same name.
	 */
	private ContentTypeResult fetchContentTypeResult(String fName, String declaredEncoding)
	{
		ContentTypeResult contentType = null;

		try
		{
			InputStream is = RetryableFileIO.getExistingFileInputStream(fName);
			BinaryRecognizer recognizer = new BinaryRecognizer(is, declaredEncoding);
			contentType = recognizer.detemineContent(false);
		}
		catch (IOException e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, new Object[] { fileName });
		}

		return contentType;
	}

	/**
	 * Extracts mime type from content type.
	 */
	private String getMimeType(String contentType)
	{
		// The content type must not be null.
		int idx = contentType.indexOf(CBRFileInfo.sep);
		if (idx == -1)
			return contentType;
		else
			return contentType.substring(0, idx);
	}

	public IndexingFailureCode reportAs()
	{
		// The action's own failure code wins; zip results are used only when the action reports
		// none.
		IndexingFailureCode fc = getMimeTypeAction().reportAs();
		if (fc == null && zcr != ZipCheckResult.NOT_A_ZIP)
		{
			// Partly protected archives are reported here too, although canExtractText still
			// allows extraction for them.
			if (zcr == ZipCheckResult.ALL_FILES_PASSWORD_PROTECTED || zcr == ZipCheckResult.SOME_FILES_PASSWORD_PROTECTED)
			{
				fc = IndexingFailureCode.PASSWORD_PROTECTED;
			}
			else if (zcr == ZipCheckResult.EMPTY_ZIP)
			{
				fc = IndexingFailureCode.NO_TEXT_EXTRACTED;
			}
		}

		return fc;
	}

	public boolean canExtractText()
	{
		MimeTypeAction mta = getMimeTypeAction();
		if (!mta.canExtractText())
		{
			// do not attempt to extract text
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("No text extraction will be performed for " + fileName
						+ " because the action is setup to skip this content for mime " + getContentTypeResult().getRecognizedMimeType());
			}
			return false;
		}

		// Only a fully protected archive blocks extraction; a partly protected one is still
		// processed.
		if (zcr == ZipCheckResult.ALL_FILES_PASSWORD_PROTECTED)
		{
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("No text extraction will be performed for " + fileName
						+ " because all the files in the zip are password protected " + getContentTypeResult().getRecognizedMimeType());
			}
			return false;
		}
		else
		if (zcr == ZipCheckResult.EMPTY_ZIP)
		{
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("No text extraction will be performed for " + fileName
						+ " because the zip file is empty " + getContentTypeResult().getRecognizedMimeType());
			}
			return false;
		}

		return true;
	}

	public ZipCheckResult getZipCheckResult()
	{
		return zcr;
	}

	public ContentTypeResult getContentTypeResult()
	{
		return ctr;
	}

	public MimeTypeAction getMimeTypeAction()
	{
		return mta;
	}

	/**
	 * Stored in lower case; lookups lower-case the argument first.
	 */
	private static HashSet<String> genericMimeTypes = new HashSet<String>();

	static
	{
		genericMimeTypes.add("application/x-octet-stream");
		genericMimeTypes.add("application/x-ole-storage");
		genericMimeTypes.add("application/octet-stream");
		genericMimeTypes.add("application/ole-storage");
		genericMimeTypes.add("text/plain");
		genericMimeTypes.add("binary/octet-stream");
	}

	/**
	 * Null, blank, or a value starting with '.', such as ".pdf", counts as generic.
	 */
	public static boolean isGenericMimeType(String mimeType)
	{
		if (mimeType == null || mimeType.trim().length() < 1)
			return true;
		else if (mimeType.charAt(0) == '.')
			return true;
		else
			return genericMimeTypes.contains(mimeType.toLowerCase());
	}

	/**
	 * Null counts as text; the match is a case-insensitive prefix, so "TEXT/PLAIN;charset=UTF-8"
	 * is text and "text/html" is not.
	 */
	public static boolean isTextMimeType(String mimeType)
	{
		if(mimeType == null)
			return true;
		return (mimeType.toLowerCase().startsWith("text/plain"));
	}
}
