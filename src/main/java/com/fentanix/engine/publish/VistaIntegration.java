package com.fentanix.engine.publish;

import com.Liquent.BusinessServices.CBusinessServiceException;
import com.Liquent.BusinessServices.CBusinessServiceRequest;
import com.Liquent.BusinessServices.IBusinessService;
import com.Liquent.BusinessServices.IBusinessServiceJob;
import com.Liquent.BusinessServices.IBusinessServiceJobManager;
import com.Liquent.BusinessServices.IBusinessServiceRepository;
import com.Liquent.BusinessServices.RepositoryFactory;
import com.fentanix.apiimpl.util.Base64;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipInputStream;

/**
 * Internal integration with the Liquent Vista library. This class performs the
 * conversion of FileNet P8 stored files to PDF and HTML using the Vista business
 * services, either by embedding the content in the request or by transferring
 * it through files.
 */

public class VistaIntegration {
    private static final Logger logger = Logger.getLogger( VistaIntegration.class, SubSystem.Publish );
 
    /**
     * Extension lookup table shared by every instance; it is filled once in the constructor and
     * only read afterwards. Keys must be lower case, because toExtension lowercases the MIME type
     * before the lookup.
     */
    private static final class MimeTypesMap extends HashMap< String, String > {
    	public  MimeTypesMap() {
    		// images
	    	put( "application/illustrator", "ai" );
	    	put( "image/bmp", "bmp" );
	    	put( "image/gif", "gif" ); 
	    	put( "image/jpeg", "jpeg" ); 
	    	put( "image/jpg", "jpg" ); 
	    	put( "image/tif", "tif" ); 
	    	put( "image/tiff", "tiff" ); 

			// documents
			put( "text/html", "htm" );
			put( "application/vnd.ms-excel", "xls"  ); 
			put( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx" );
			
			put( "application/vnd.ms-powerpoint", "ppt"  );
			put( "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx" );
			
			put( "application/vnd.ms-project", "mpp"  ); 
			put( "application/vnd.visio", "vsd"  ); 
			                                   
			put( "text/richtext", "doc"  );
			put( "application/msword", "doc"  );
			put( "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"  );			
			put( "text/plain", "txt" );

			// cad
			put( "image/vnd.dxf", "dxf"  );
			put( "image/vnd.dwg", "dwg"  );                     
		}
		
		/**
		 * Returns the mapped extension, or for a value that starts with "." the rest of that value
		 * (".pdf" gives "pdf"). An unknown type gives "", which callers treat as not recognized. A
		 * null mime throws NullPointerException.
		 */
		public String toExtension( String mime ) {
			String extension = get( mime.toLowerCase() );
			if( extension == null ) {
				if( mime.startsWith( "." ) ) {
					extension = mime.substring( 1 );
				} else {
					// unknown mime type, so no extension can be mapped
					extension = "";
				}
			}
			
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "Mapped mime-type to file extension, contentType=" + mime + ", mappedExtension=" + extension );
			}

			return extension;
		}
    }
    private final static MimeTypesMap supportedMimeTypes = new MimeTypesMap();
    
	private IBusinessServiceRepository bsRepository = null;
	private IBusinessServiceJobManager bsJobMgr = null;
	private IBusinessService bsWorkflow = null;
	private int fileTransferPort = 0;

	/**
	 * Set once in initialize; it decides both how requests carry the content and where
	 * executeRequest reads the results from.
	 */
	private boolean useRemoteDataTransfer = true;	// remote (not embedded) data transfer is the default

	private PublishRequestHandlerBase handler = null;
	
	public VistaIntegration() {
	}

	/**
	 * Initializes the Vista library
	 * 
	 * @throws RuntimeException
	 */
	public void initialize( VistaUtil.VistaConfigRec vcr, PublishRequestHandlerBase handler ) {
		logger.traceEnter();

		this.handler = handler;
		
		// configure our use of embedded vs. remote data transfer, by default we'll use remoted data transfer
		String publishingDataTransfer = System.getProperty( "P8PublishingDataTransfer" );
		if( publishingDataTransfer != null && publishingDataTransfer.equalsIgnoreCase( "Embed" ) ) {
			useRemoteDataTransfer = false;
		}
		
		try {
			
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "  calling RepositoryFactory.setConfigurationInfo with " + vcr );
				logger.traceDetail( "vcr.vistaDriver=" + vcr.vistaDriver );
			}

			// Place the Vista connection information into the repository factory
			RepositoryFactory.setConfigurationInfo( vcr.vistaDriver, vcr.vistaConnection );
			
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "  calling RepositoryFactory.createRepository" );
			}

			// Create a P8 Business Service repository
			bsRepository = RepositoryFactory.createRepository();
			if( bsRepository == null ) {
				logger.error( "ERROR: Liquent Vista RepositoryFactory.createRepository returned null" );
				throw new RuntimeException( "VISTA_BUSINESS_SERVICE_REPOISITORY_IS_NULL" );			
			}

			if( useRemoteDataTransfer ) {	
				// Get access to the P8 Business Services fileTransferPort; older libraries lack this method
				try {
					// hook for event tracing
					if( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( "  calling bsRepository.fileTransferPort" );
					}
		
					// If the library lacks this method, the NoSuchMethodError below is only logged
					// and fileTransferPort stays 0. A serverPort of "0" is then passed on as port
					// "0".
					fileTransferPort = bsRepository.fileTransferPort();
		
					// hook for event tracing
					if( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( "  fileTransferPort=" + fileTransferPort );
					}
				} catch( NoSuchMethodError ex ) {
					String exceptionMsg = ex.getMessage();
					logger.info( "INFO: java.lang.NoSuchMethodError=" + exceptionMsg );
				}
			} 
			
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "  calling sRepository.getJobManager" );
			}

			// Get the P8 Business Services Job Manager
			bsJobMgr = bsRepository.getJobManager();
			if( bsJobMgr == null ) {
				logger.error( "ERROR: Liquent Vista IBusinessServiceRepository.getJobManager returned null" );
				throw new RuntimeException( "VISTA_BUSINESS_SERVICE_JOB_MANAGER_IS_NULL" );			
			}

			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "  calling bsRepository.getService(workflow)" );
			}

			// Create the P8 Business Service workflow service
			bsWorkflow = bsRepository.getService( "workflow" );
			if( bsWorkflow == null ) {
				logger.error( "ERROR: Liquent Vista IBusinessServiceRepository.getService(\"workflow\") returned null" );
				throw new RuntimeException( "VISTA_BUSINESS_SERVICE_WORKFLOW_IS_NULL" );
			}
		} catch( CBusinessServiceException ex ) {
			// hook for exception tracing
			String exceptionMsg = ex.getMessage();
			logger.error( "ERROR: Liquent Vista CBusinessServiceException=" + exceptionMsg );
			String exceptionString = "VISTA_THREW: CBusinessServiceException message=" + exceptionMsg;
			throw new RuntimeException( exceptionString );
		} finally {
			logger.traceExit();
		}
	}
	
	// Convert content to PDF
	public ArrayList convertToPDF( Object pr,
				String pubReqId, String submitter, String serverName, String serverPort,
	    		String srcDocId, VistaUtil.DocumentContent dc, String sourcePath, String resultPathFileZip,
	    		boolean useRenderPDF, VistaRequestBuilder.PDFOptions options ) throws IOException {
		
		// hook for event tracing
		logger.traceEnter();

		// hook for event tracing
		if( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "  pubReqId=" + pubReqId );
			logger.traceDetail( "  submitter=" + submitter );
			logger.traceDetail( "  serverName=" + serverName );
			logger.traceDetail( "  serverPort=" + serverPort );
			logger.traceDetail( "  dc.retrievalName=" + dc.retrievalName );
			logger.traceDetail( "  dc.contentType=" + dc.contentType );
			logger.traceDetail( "  dc.docMimeType=" + dc.docMimeType );
			logger.traceDetail( "  sourcePath=" + sourcePath );
			logger.traceDetail( "  resultPathFileZip=" + resultPathFileZip );
			logger.traceDetail( "  useRenderPDF=" + useRenderPDF );
			
			logger.traceDetail( "  options.setWatermark=" + options.setWatermark + ", text=" + options.text + ", intensity=" + options.intensity + ", position=" + options.position );

			// Don't trace the password values
			String password = "*****";
			logger.traceDetail( "  options.setPasswords=" + options.setPasswords + ", masterPassword=" + password + ", userPassword=" + password );
			
			logger.traceDetail( "  setSecurity=" + options.setSecurity + ", allowPrint=" + options.allowPrint + ", allowEdit=" + options.allowEdit + ", allowCopy=" + options.allowCopy + ", allowEditNotes=" + options.allowEditNotes );
		}
		
		// initialize
		ArrayList results = null;

		// extract the file name extension from the source content filename
		String sourceFileName = dc.retrievalName;	// source filename
		String sourceFileNameExtension = "";		// file name extension from original content
		String sourceFileNameNoExtension = "";		// file name without the extension
		String targetFileNameNoExtension = "";		// file name without the extension

		// the file name extension is preferred, the MIME types serve as a fallback
		boolean useMimeType = false;
		if( !useMimeType ) {
			// Greater than 0 rather than >= 0, so a name whose only dot is the first character
			// (".profile") is treated as having no extension.
			if( sourceFileName.lastIndexOf( "." ) > 0 ) {
				sourceFileNameExtension = sourceFileName.substring( sourceFileName.lastIndexOf( "." ) + 1 ).toLowerCase( Locale.ENGLISH );
				sourceFileNameNoExtension = sourceFileName.substring( 0,  sourceFileName.lastIndexOf( "." ) );
			} else {
				sourceFileNameExtension = supportedMimeTypes.toExtension( dc.contentType );
				if( sourceFileNameExtension.length() == 0 ) {
					// fall back to the document mime type
					sourceFileNameExtension = supportedMimeTypes.toExtension( dc.docMimeType );
				}
				sourceFileNameNoExtension = sourceFileName;
			}
		} else {
			sourceFileNameExtension = supportedMimeTypes.toExtension( dc.contentType );
			sourceFileNameNoExtension = sourceFileName;
			if( sourceFileNameExtension.length() == 0 ) {
				sourceFileNameExtension = supportedMimeTypes.toExtension( dc.docMimeType );
			}
			if( sourceFileNameExtension.length() == 0 && sourceFileName.lastIndexOf( "." ) > 0 ) {
				// neither mime type is known, fall back to the file name extension
				sourceFileNameExtension = sourceFileName.substring( sourceFileName.lastIndexOf( "." ) + 1 ).toLowerCase( Locale.ENGLISH );
				sourceFileNameNoExtension = sourceFileName.substring( 0,  sourceFileName.lastIndexOf( "." ) );
			}
		}

		if( sourceFileNameExtension.length() == 0 ) {
			// content type could not be determined
			logger.error( "ERROR: SOURCE_DOCUMENT_CONTENT_ELEMENT_CONTENT_TYPE_NOT_RECOGNIZED" );
			throw new RuntimeException( "SOURCE_DOCUMENT_CONTENT_ELEMENT_CONTENT_TYPE_NOT_RECOGNIZED" );			
		}
		targetFileNameNoExtension = sourceFileNameNoExtension;
	    
		// hook for event tracing
		if( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "  sourceFileNameExtension=" + sourceFileNameExtension );
			logger.traceDetail( "  sourceFileNameNoExtension=" + sourceFileNameNoExtension );
			logger.traceDetail( "  targetFileNameNoExtension=" + targetFileNameNoExtension );
		}

		// Encrypt the passwords
		if( options.setPasswords.equals( true ) ) {
			try {
				if( options.masterPassword.length() > 0 ) {
					options.masterPassword = CBusinessServiceRequest.encrypt( options.masterPassword );
				}
				if( options.userPassword.length() > 0 ) {
					options.userPassword = CBusinessServiceRequest.encrypt( options.userPassword );
				}
				
			} catch( CBusinessServiceException ex ) {
				// hook for exception tracing
				String exceptionMsg = ex.getMessage();
				logger.error( "ERROR: Liquent Vista CBusinessServiceException=" + exceptionMsg );
				String exceptionString = "VISTA_THREW: CBusinessServiceException message=" + exceptionMsg;
				throw new RuntimeException( exceptionString );
			} catch( NoSuchMethodError ex ) {
				// With an older library that has no encrypt method, the passwords stay in plain
				// text and this flag tells the request builder so.
				options.passwordsEncrypted = false;	// password did not get encrypted

				String exceptionMsg = ex.getMessage();
				logger.info( "INFO: java.lang.NoSuchMethodError=" + exceptionMsg );
			}
		}
		
		// setup the Vista request
		String request = null;
		if( useRenderPDF ) {
			if( useRemoteDataTransfer ) {
				// save the input content to the 'sourcePath' directory
				String sourcePathFileNameExtension = resolveSourceFile( sourcePath, sourceFileName );
				// Remote transfer reads the content from this file rather than from the request.
				// The reset rewinds the stream that writeFile has consumed; a failed reset is only
				// logged.
				VistaUtil.writeFile( dc.contentStream, sourcePathFileNameExtension );
				
				try {
					dc.contentStream.reset();
				} catch( Exception e ) {
					logger.error( "ERROR: Exception=" + e.getMessage() );
				}
				
				String port = "0"; // default
				// "0" selects the port reported by the repository in initialize, which is itself 0
				// when the library could not report one.
				if( serverPort.equals( "0" ) ) {	// 0 means use the repository's file transfer port
					port = Integer.toString( fileTransferPort );
				} else {
					port = serverPort;
				}
				request = VistaRequestBuilder.getRequestRemoteRenderPDF( pubReqId, submitter, srcDocId, serverName, port, sourcePathFileNameExtension, sourceFileNameNoExtension, sourceFileNameExtension, resultPathFileZip, options );
			} else {
				request = VistaRequestBuilder.getRequestRenderPDF( pubReqId, submitter, srcDocId, dc.contentStream, sourceFileNameNoExtension, sourceFileNameExtension, options );
			}
		} else { // convert to PDF
			request = VistaRequestBuilder.getRequestRenderXMLConvertPDF( pubReqId, submitter, srcDocId, dc.contentStream, sourceFileNameNoExtension, sourceFileNameExtension, options );
			resultPathFileZip = null;	// the content is embedded, so the results come back with the job
		}

		// execute the request; the results contain DocumentContent items
		results = executeRequest( pr, request, resultPathFileZip );
		
		// update results to reflect the 'logical' filenames to restore
		VistaUtil.DocumentContent dcResult = null;

		// hook for event tracing
		logger.traceDetail( "  dclRes.size=" + results.size() );
			
		// Only the first result is renamed, e.g. "out.pdf" with source "report.doc" becomes
		// "report.pdf". A first result name without a dot makes substring(-1) throw
		// StringIndexOutOfBoundsException.
		if( results.size() > 0 ) {
			dcResult = (VistaUtil.DocumentContent)results.get( 0 );

			// rename the generated file to the source file name, keeping the generated extension
			String tempName = dcResult.retrievalName;
			dcResult.retrievalName = targetFileNameNoExtension + tempName.substring( tempName.lastIndexOf( "." ) );
		}

		// hook for event tracing
		logger.traceExit( results );

		// return disposition to caller
		return results;
	}	
	
	/**
	 * Converts the document content into HTML.
	 * 
	 * @param dc
	 *            the content to be converted.
	 * @throws IOException
	 */
	public ArrayList convertToHTML( Object pr, 
					String pubReqId, String submitter, String serverName, String serverPort,
					String srcDocId, VistaUtil.DocumentContent dc, String sourcePath, String resultPathFileZip ) throws IOException {
	
		// hook for event tracing
		logger.traceEnter();

		// hook for event tracing
		if( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "  pubReqId=" + pubReqId );
			logger.traceDetail( "  submitter=" + submitter );
			logger.traceDetail( "  serverName=" + serverName );
			logger.traceDetail( "  serverPort=" + serverPort );
			logger.traceDetail( "  dc.retrievalName=" + dc.retrievalName );
			logger.traceDetail( "  dc.contentType=" + dc.contentType );
			logger.traceDetail( "  dc.docMimeType=" + dc.docMimeType );
			logger.traceDetail( "  sourcePath=" + sourcePath );
			logger.traceDetail( "  resultPathFileZip=" + resultPathFileZip );
		}
		
		// initialize
		ArrayList results = null;

		// extract the file name extension from the source content filename
		String sourceFileName = dc.retrievalName;	// source filename
		String sourceFileNameExtension = "";		// file name extension from original content
		String sourceFileNameNoExtension = "";		// file name without the extension
		String targetGUIDFilenameNoExtension = "";		// file name without the extension

		// the file name extension is preferred, the MIME types serve as a fallback
		boolean useMimeType = false;
		if( !useMimeType ) {
			if( sourceFileName.lastIndexOf( "." ) > 0 ) {
				sourceFileNameExtension = sourceFileName.substring( sourceFileName.lastIndexOf( "." ) + 1 ).toLowerCase( Locale.ENGLISH );
				sourceFileNameNoExtension = sourceFileName.substring( 0,  sourceFileName.lastIndexOf( "." ) );
			} else {
				sourceFileNameExtension = supportedMimeTypes.toExtension( dc.contentType );
				if( sourceFileNameExtension.length() == 0 ) {
					// fall back to the document mime type
					sourceFileNameExtension = supportedMimeTypes.toExtension( dc.docMimeType );
				}
				sourceFileNameNoExtension = sourceFileName;
			}
		} else {
			sourceFileNameExtension = supportedMimeTypes.toExtension( dc.contentType );
			sourceFileNameNoExtension = sourceFileName;
			if( sourceFileNameExtension.length() == 0 ) {
				sourceFileNameExtension = supportedMimeTypes.toExtension( dc.docMimeType );
			}
			if( sourceFileNameExtension.length() == 0 && sourceFileName.lastIndexOf( "." ) > 0 ) {
				// neither mime type is known, fall back to the file name extension
				sourceFileNameExtension = sourceFileName.substring( sourceFileName.lastIndexOf( "." ) + 1 ).toLowerCase( Locale.ENGLISH );
				sourceFileNameNoExtension = sourceFileName.substring( 0,  sourceFileName.lastIndexOf( "." ) );
			}
		}

		if( sourceFileNameExtension.length() == 0 ) {
			// content type could not be determined
			logger.error( "ERROR: SOURCE_DOCUMENT_CONTENT_ELEMENT_CONTENT_TYPE_NOT_RECOGNIZED" );
			throw new RuntimeException( "SOURCE_DOCUMENT_CONTENT_ELEMENT_CONTENT_TYPE_NOT_RECOGNIZED" );			
		}
		
		// the target file name is derived from the publish request GUID
		targetGUIDFilenameNoExtension = "Pub(" + pubReqId.substring( pubReqId.indexOf( "{" ) + 1, pubReqId.lastIndexOf( "}" ) ) + ")";

		// hook for event tracing
		if( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "  targetGUIDFilenameNoExtension=" + targetGUIDFilenameNoExtension );
		}
	    
		// hook for event tracing
		if( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "  sourceFileNameExtension=" + sourceFileNameExtension );
			logger.traceDetail( "  sourceFileNameNoExtension=" + sourceFileNameNoExtension );
			logger.traceDetail( "  targetGUIDFilenameNoExtension=" + targetGUIDFilenameNoExtension );
		}

	    // setup the Vista request
		String request = null;
		if( sourceFileNameExtension.equalsIgnoreCase( "doc" ) || sourceFileNameExtension.equalsIgnoreCase( "docx" ) || sourceFileNameExtension.equalsIgnoreCase( "xls" ) || sourceFileNameExtension.equalsIgnoreCase( "xlsx" ) 
				|| sourceFileNameExtension.equalsIgnoreCase( "ppt" ) || sourceFileNameExtension.equalsIgnoreCase( "pptx" )
				|| sourceFileNameExtension.equalsIgnoreCase( "wpd" ) || sourceFileNameExtension.equalsIgnoreCase( "rtf" ) || sourceFileNameExtension.equalsIgnoreCase( "txt" ) ) {
	
			if( useRemoteDataTransfer ) {
				// save the input content to the 'sourcePath' directory
				String sourcePathFileNameExtension = resolveSourceFile( sourcePath, sourceFileName );
				VistaUtil.writeFile( dc.contentStream, sourcePathFileNameExtension );
				
				try {
					dc.contentStream.reset();
				} catch( Exception e ) {
					logger.error( "ERROR: Exception=" + e.getMessage() );
				}
				
				String port = "0"; // default
				if( serverPort.equals( "0" ) ) {	// 0 means use the repository's file transfer port
					port = Integer.toString( fileTransferPort );
				} else {
					port = serverPort;
				}
				request = VistaRequestBuilder.getRequestRemoteRenderHTML( pubReqId, submitter, srcDocId, serverName, port, sourcePathFileNameExtension, sourceFileNameNoExtension, sourceFileNameExtension, resultPathFileZip, targetGUIDFilenameNoExtension );
			} else {
				request = VistaRequestBuilder.getRequestRenderHTML( pubReqId, submitter, srcDocId, dc.contentStream, sourceFileNameNoExtension, sourceFileNameExtension, targetGUIDFilenameNoExtension );
			}
		} else {
			// source file name extension is not supported for HTML conversion
			String exceptionString = "SOURCE_DOCUMENT_CONTENT_TYPE_NOT_SUPPORTED: Publishing to HTML of the file " + sourceFileName + " with content type (filename extension) " + sourceFileNameExtension + " is not supported.";
			throw new RuntimeException( exceptionString );
		}

		// execute the request; the results contain DocumentContent items
		results = executeRequest( pr, request, resultPathFileZip );

		// update results to reflect the 'logical' filenames to restore
		VistaUtil.DocumentContent dcResult = null;

		// hook for event tracing
		if( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "  results.size()=" + results.size() );
		}
		
		if( results.size() > 0 ) {
			for( int i = 0 ; i < results.size() ; i++ ) {
				dcResult = (VistaUtil.DocumentContent)results.get( i );

				// hook for event tracing
				if( logger.isDetailTraceEnabled() ) {
					logger.traceDetail( "  dcResult.retrievalName("+i+")=" + dcResult.retrievalName );
				}

				// the GUID named html file is the main file, rename it to the source file name
				if( dcResult.retrievalName.equalsIgnoreCase( targetGUIDFilenameNoExtension + ".html" ) ) {
					dcResult.retrievalName = sourceFileNameNoExtension + ".html";
					dcResult.mainFile = true;

					// hook for event tracing
					if( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( "    main file: dcResult.retrievalName("+i+")=" + dcResult.retrievalName );
					}
				}
			}
		}

		// hook for event tracing
		logger.traceExit( results );

		// return disposition to caller
		return results;
	}

	/**
	 * Builds the path of a file in the 'sourcePath' directory, making sure it stays inside that directory.
	 */
	private static String resolveSourceFile( String sourcePath, String fileName ) throws IOException {
		String path = sourcePath + File.separator + fileName;
		String basePath = new File( sourcePath + File.separator ).getCanonicalPath();
		if( !basePath.endsWith( File.separator ) ) {
			basePath = basePath + File.separator;
		}
		String targetPath = new File( path ).getCanonicalPath();
		if( !targetPath.startsWith( basePath ) ) {
			logger.error( "ERROR: SOURCE_DOCUMENT_CONTENT_ELEMENT_RETRIEVAL_NAME_INVALID" );
			throw new RuntimeException( "SOURCE_DOCUMENT_CONTENT_ELEMENT_RETRIEVAL_NAME_INVALID" );
		}
		return path;
	}

	/**
	 * This is a convenience method to execute the Vista requests.
	 * 
	 * @param request
	 *            the String service request with all of the parameters
	 * @return the list of result DocumentContent items
	 */
	private ArrayList executeRequest( Object pr, String request, String resultPathFileZip ) throws IOException {
		// hook for event tracing
		logger.traceEnter();

		// wait for job completion, default timeout of 45 minutes, configurable by a JVM argument
		Integer maxRenditionTimeout = 45;	// default timeout in minutes
		
		// attempt to use the JVM argument value
		try {
			String renditionTimeout = System.getProperty( "P8PublishingRenditionTimeout" );
			
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "JVM argument P8PublishingRenditionTimeout=" + renditionTimeout );
			}

			if( renditionTimeout != null ) {
				// convert to timeout integer representation
				maxRenditionTimeout = new Integer( renditionTimeout );
			}
		} catch( Exception ex ) { 
			
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "JVM argument P8PublishingRenditionTimeout not specified." );
			}
		}

		// hook for event tracing
		if( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "maxRenditionTimeout=" + maxRenditionTimeout );
		}
		
		ArrayList results = null;

		// results are read from the zip file only when remote transfer is in use and a file was requested
		boolean useRemoteDataTransfer = this.useRemoteDataTransfer && resultPathFileZip != null;

		// XML results of the workflow job
		String vistaResultsXML = null;

		IBusinessServiceJob bsJob = null;
		try {
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "  calling bsWorkflow.execute(request)" );
			}

			// execute the workflow and get the job
			bsJob = bsWorkflow.execute( request );

			// wait at least one minute
			int t = maxRenditionTimeout;
			if( t < 1 ) {
				t = 1;
			}
			// 45 minutes gives 2,700,000 ms, polled as 540 waits of 5 s. Values above 35,791
			// minutes overflow int and make the product negative, so the loop never runs and the
			// call ends with the timeout error.
			int maxTimeout = ( t * 60 * 1000 ); // number of minutes to wait times number of seconds times number of milliseconds

			int deltaTimeout = 5000;	// or 5 seconds 
			 
			// hook for event tracing
			if( logger.isDetailTraceEnabled() ) {
				logger.traceDetail( "  maxTimeout=" + maxTimeout );
				logger.traceDetail( "  deltaTimeout=" + deltaTimeout );
			}

			boolean keepWating = true;
			
			// wait in short steps, checking for job completion, failure, request deletion and shutdown
			for( int i = 0 ; i < ( maxTimeout / deltaTimeout ) && keepWating ; i++ ) {
				try {
					// wait for a short period of time
					bsJob.waitUntilDone( deltaTimeout );
				} catch( CBusinessServiceException ex ) {
					String exceptionMsg = ex.getMessage();

					// waitUntilDone throws instead of returning when the wait time is exceeded; only other errors are fatal
					String id = bsJob.id();
					// Only this exact message, ignoring case, is treated as an ordinary end of one
					// 5-second wait. Any other exception text aborts the whole request.
					String expectedMsg = "Wait for job '" + id + "' timed out.";
					if( !exceptionMsg.equalsIgnoreCase( expectedMsg ) ) {

						// hook for exception tracing
						logger.error( "ERROR: Liquent Vista threw:", ex );
						String exceptionString = "VISTA_THREW: CBusinessServiceException message=" + exceptionMsg;
						throw new RuntimeException( exceptionString );
					}
					
					logger.traceDetail( "  Liquent Vista bsJob.waitUntilDone falsly threw=" + exceptionMsg );	// hook for event tracing
				}

				// handle job done
				if( bsJob.isDone() ) {
					keepWating = false;	// job is done

					// hook for event tracing
					if( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( "  bsJob.isDone()==true, keepWating=" + keepWating );
					}
				}

				// handle job failed
				if( bsJob.failed() ) {
					keepWating = false;	// job is done

					// hook for event tracing
					if( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( "  bsJob.failed()==true, keepWating=" + keepWating );
					}
					
					// hook for exception tracing
					String vistaStatus = bsJob.getStatus();
					logger.error( "ERROR: Liquent Vista IBusinessServiceJob failed, vistaStatus=" + vistaStatus );
					String vistaStatusDescription = bsJob.getStatusDescription();
					logger.error( "ERROR: Liquent Vista IBusinessServiceJob failed, vistaStatusDescription=" + vistaStatusDescription );

					String exceptionString = "VISTA_JOB_FAILED: Status=" + vistaStatus + ", Description=" + vistaStatusDescription;
					throw new RuntimeException( exceptionString );
				}

				// handle signals
				if( null != pr ) {
					boolean fIsDeleting = PublishRequestHandlerUtil.isDeleting( pr );
					if( fIsDeleting ) { // delete request
						keepWating = false;	// cancel this job and throw an exception
						throw new RuntimeException( "PUBLISH_REQUEST_DELETE" );
					}
				}
			
				// check for server shut-down and handled requests that have timed-out
				if( handler.stopPublishing() ) {
					// hook for event tracing
					if( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( "Server shutdown or job timeout -- cancel publish job" );
					}
					
					// cancel the job and throw an exception
					keepWating = false;	// cancel this job and throw an exception
					throw new RuntimeException( "SERVER_SHUTDOWN_OR_TIMEOUT" );
				}
			}

			// detected wait timeout
			if( keepWating ) {
				String exceptionString = "PUBLISH_TIMEOUT_WAITING_FOR_VISTA_RESULT";
				throw new RuntimeException( exceptionString );
			}
			
			// now ready to get the results
			if( !useRemoteDataTransfer ) {

				// hook for event tracing
				if( logger.isDetailTraceEnabled() ) {
					logger.traceDetail( "  calling bsJob.getResults()" );
				}

				// get the results of the job, remote data transfer writes them to a file instead
				vistaResultsXML = bsJob.getResults();
			}
		} catch( CBusinessServiceException ex ) {
			// hook for exception tracing
			String exceptionMsg = ex.getMessage();
			logger.error( "ERROR: Liquent Vista CBusinessServiceException=" + exceptionMsg );
			String exceptionString = "VISTA_THREW: CBusinessServiceException message=" + exceptionMsg;
			throw new RuntimeException( exceptionString );
		}

		if( !useRemoteDataTransfer ) {

			// find the data area in the returned XML string
			if( vistaResultsXML == null || vistaResultsXML.equals( "" ) ) {
				logger.error( "ERROR: Liquent Vista results XML string is empty" );
				throw new RuntimeException( "VISTA_RESULTS_EMPTY" );
			}
			
			// extract the encoded results
			String encodedResults = VistaUtil.parseResults( vistaResultsXML );
			
			// convert the base64 string to a zip file
			byte[] zipResults = Base64.decode( encodedResults );
	
			// unzip all of the results
			results = VistaUtil.unzipResults( zipResults );
		} else {
			// read the results from the zip file written by the remote transfer
			InputStream isResults = new FileInputStream( resultPathFileZip );
			try {
			ZipInputStream zipisResults = new ZipInputStream( isResults );

			// unzip all of the results
			results = VistaUtil.unzipResults( zipisResults );
			} finally {
				isResults.close();
			}
		}

		// hook for event tracing
		logger.traceExit( results );
		
		// return disposition to the caller
		return results;
	}	
}
