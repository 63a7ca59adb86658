package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * The HCP FCP content adaptor.
 */
public class HcpAdaptor
{
	// private variables
	private static final Logger logger = Logger.getLogger (HcpAdaptor.class, SubSystem.FixedContentProvider);
	/**
	 * getSimpleName yields "HcpAdaptor", which starts every trace prefix.
	 */
	private static final String ADAPTOR_NAME = HcpAdaptor.class.getSimpleName ();
	
	// public constants
	public static final String HCP_SYSTEM_DIRECTORY = "SYSTEM";
	public static final String HCP_CONTENT_DIRECTORY = "CONTENT";
	public static final String DIRECTORY_PREFIX = "FN";
	/**
	 * Files and directories share the "FN" prefix.
	 */
	public static final String FILE_PREFIX = DIRECTORY_PREFIX;
	public static final String HCP_INFINITE_RETENTION = "-1";		// infinite retention code
	public static final String HCP_INDEFINITE_RETENTION = "-2";		// indefinite retention code
	public static final String pathSeparator = "/";

	// read only variables
	private static int nextAdaptorId = 0;
	/**
	 * Stays -1 only until the constructor assigns the next id.
	 */
	private int adaptorId = -1;
	private String clsnm = null;
	/**
	 * Shared by all instances in the process and guarded by the class lock. It counts successful
	 * connect calls, whether they validated or only verified.
	 */
	private static int hcpRefCount = 0;
	
	// declared variables
	private Id fcdId;
	private HcpParams params;		// hcp parameters
	private String pchGroupName;
	private HcpFile hcpFile;
	private HcpDocument currentDocument;
	
	/**********************************************************************
	 * HcpAdaptor Constructor
	 **********************************************************************/
	public HcpAdaptor() 
	{
		// initialize declared variables
		fcdId = null;
		params = null;
		pchGroupName = null;
		hcpFile = null;
		currentDocument = null;
				
		// initialize the read only variables
		adaptorId = getNextId ();
		// This must follow getNextId, because the name embeds adaptorId. For example, the fourth
		// instance traces as "HcpAdaptor-3: ".
		clsnm = getAdaptorName () ;
	}
	
	/**********************************************************************
	 * initialize is called to initialize the structures used by this
	 * adaptor for a given source.
	 * 
	 * @param params specifies the HCP parameters
	 *  
	 **********************************************************************/
	protected void initialize (HcpParams params) 
	{
		// Trace
		if (logger.isDetailTraceEnabled())
			logger.traceDetail (clsnm + "initialize>");

		// initialize adaptor variables
		fcdId = params.getFcdId ();
		pchGroupName = params.getPchGroupName ();
		   
		// initialize the HCP REST host
		com.fentanix.engine.content.fcprovider.hcp.HcpREST rest = new com.fentanix.engine.content.fcprovider.hcp.HcpREST (params.getPchGroupName (), params.isPchDisabled (), 
				params.isPchTrackThreads (), params.getOutputStreamChunkSize (), params.getFixedLengthStreaming (), 
				params.getConnectionTimeoutMilliseconds (), params.getReadTimeoutMilliseconds (), 
				params.getConnectionTimeoutBumpPerMb (), params.getReadTimeoutBumpPerMb (), params.getAllowAuthorizationCookieTracing (),
				params.getDisableRedirects (), params.getValidateHcpHeadersOnHTTP_OK (), params.getMaxZeroLengthStreamReads (),
				params.getConnectionCloseGET (), params.getConnectionCloseHEAD (), params.getConnectionClosePUT (), params.getConnectionCloseDELETE (),
				params.getDisable2GbSizeLimit ());
		
		// The REST host must be initialized before HcpFile receives it.
		rest.initialize (params.getHcpNamespaceUrl (), params.getHcpUser (), params.getHcpPassword (), params.getHcpMaxConnections ());
		
      	hcpFile = new HcpFile (params, rest);
       	// params is assigned last. If building or initializing the REST host throws, both params
       	// and hcpFile stay null.
       	this.params = params;
	}
	
	/**********************************************************************
	 * connect is called each time the adaptor class connects to an HCP
	 * source device. There can be multiple HcpAdaptor instances for a given
	 * stgsrc object in the process. 
	 * 
	 * @param validateConnection specifies to verify whether the root file, stakefile,
	 * and other directories exist; and throw an exception if they don't
	 *  
	 **********************************************************************/
	public void connect (boolean validateConnection) 
	{
		// local variables
		boolean st;
		
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail (clsnm + "connect> validateConnection=" + validateConnection);
			
		// The catch below wraps every failure, including the exceptions built inside this block.
		// The reference count is raised only when every step before it succeeds.
		try
		{
			// validate the connection
			if (validateConnection)
			{
				// initialize the root directory structure before committing to getting stakefile
				do
				{
					// The result is only traced. Whether the root exists is decided by the check
					// that follows.
					st = hcpFile.mkdir ();
					if (lg)
						logger.traceDetail (clsnm + "create root directory returned=" + st);
					
					// see if the root directory exists
					if (!hcpFile.exists ())
					{
						// throw an exception on the missing root directory
						logger.error (clsnm + "the HCP root directory doesn't exist or cannot be reached");
						throw new EngineRuntimeException (ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, 
								new Object[] { "Hitachi Content Platform FCD", "missing root directory" }, 
								ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT, new Object[] 
								{ 	params.getHcpNamespaceUrl (), 
									params.getHcpRootDirectoryPath (), 
									params.getHcpUser (), 
									""	}); 
					}
					
					// try to create the stakefile
					boolean created = createStakefile ();
					if (created && lg)
						logger.traceDetail (clsnm + "created the device stakefile");
					
					// try to create the SYSTEM directory
					created = hcpFile.mkdir (HCP_SYSTEM_DIRECTORY);
					if (created && lg)
						logger.traceDetail (clsnm + "created the SYSTEM directory");
					
					// try to create the CONTENT directory
					created = hcpFile.mkdir (HCP_CONTENT_DIRECTORY);
					if (created && lg)
						logger.traceDetail (clsnm + "created the CONTENT directory");
					
					// validate the connection with a test file in the SYSTEM directory
					if (!params.isTestFileCreationDisabled ())
					{
						// A fresh Id per connect keeps concurrent connections from writing the
						// same test file.
						Id testId = Id.createId ();
						String fn = HCP_SYSTEM_DIRECTORY + "/" + testId.toString ();
						String txt = "TEST:" + fcdId.toString ();
						ByteArrayInputStream stream = new ByteArrayInputStream (txt.getBytes ("UTF-8"));
						// This is the byte count of the UTF-8 encoding, which is what create is
						// told to expect, not the character count.
						Long contentLength = Long.valueOf (txt.getBytes ("UTF-8").length);
						// A retention of 0 is passed for the test file, so the delete that follows
						// can remove it.
						hcpFile.create (fn, stream, Long.valueOf (0L), contentLength);
						logger.traceDetail (clsnm + "created the connection test file: " + fn);
							
						// delete the test file to validate permissions
						hcpFile.delete (fn, false);
						logger.traceDetail (clsnm + "deleted the connection file: " + fn);
							
					}
					
					// break when done
					break;
					
				} while (true);
			}
			
			// just verify that the stakefile is correct
			else
			{
				// verify the HCP stakefile instead of originating it
				HcpStakefile sf = new HcpStakefile (hcpFile, fcdId);
				// This branch never creates anything. A missing or mismatched stakefile fails the
				// connect.
				boolean stakefileVerified = sf.validate ();
				if (!stakefileVerified)
				{
					// throw an exception on the missing or incorrect stakefile
					logger.error (clsnm + "the device stakefile doesn't exist or cannot be reached");
					throw new EngineRuntimeException (ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, 
							new Object[] { "Hitachi Content Platform FCD", "missing or invalid stakefile" }, 
							ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT, new Object[] 
							{ 	params.getHcpNamespaceUrl (), 
								params.getHcpRootDirectoryPath () + sf.getStakefileName (), 
								params.getHcpUser (), 
								""	}); 
				}
			}

			// increment the HTTP connection reference count
			synchronized (HcpAdaptor.class)
			{
				hcpRefCount++;
				if (logger.isDetailTraceEnabled())
					logger.traceDetail (clsnm + "hcp reference count: " + hcpRefCount);
			}
		}
		catch (Throwable e)
		{
			// Callers always get CONTENT_FCP_CONNECTION_FAILED with the detail "connect". The more
			// specific reason, such as a missing root directory, survives only as the wrapped
			// cause.
			throw new EngineRuntimeException (e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, 
					new Object[] { "Hitachi Content Platform FCD", "connect" }, 
					ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT, new Object[] 
					{ 	params.getHcpNamespaceUrl (), 
						params.getHcpRootDirectoryPath (), 
						params.getHcpUser (), 
						""	}); 
		}
	}		// connect
	
	/**********************************************************************
	 * disconnect is called each time the adaptor class disconnects from an
	 * HCP source device. 
	 * 
	 * There can be multiple HcpAdaptor instances for a given stgsrc object
	 * in the process. A flags value of 0 forces this disconnect handler to
	 * reset the reference count and release the HCP resources associated
	 * with this adaptor.
	 * 
	 * @param flags specifies whether to force a disconnection (0)
	 *  
	 **********************************************************************/
	public void disconnect (int flags) 
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail (clsnm + "disconnect>");
		
		// sync on the adaptor class
		synchronized (HcpAdaptor.class)
		{
			// decrement the ref count
			if (hcpRefCount > 0)
			{
				// A flags value of 0 drops every reference held by every instance, not just this
				// one. Any other value gives up a single reference and keeps hcpFile, so a later
				// disconnect can still finish the release.
				if (0 == flags)
				{
	   	      		// reset the ref count and release the HCP resources
					logger.traceDetail (clsnm + "Shutting down all HCP HTTP connections. hcpSetupRefCount=" + hcpRefCount);
	   	      		// The post-decrement also runs on the final failing test, so this loop leaves
	   	      		// the count at -1 and the body does nothing. The next line restores zero.
	   	      		while (hcpRefCount-- > 0)
	   	      		{
	   	      		}
	   	      		
	   	      		hcpRefCount = 0;
	   	      		resetVars ();
				}
	   	      	else
	   	      		hcpRefCount--;
			}
			else
				resetVars ();
		}	// sync
	}		// disconnect
	
	/**********************************************************************
	 * createStakefile will create the stakefile name required to indicate
	 * that this is an HCP FCD
	 * 	
	 * @return bool, whether the file was created
	 **********************************************************************/
	public boolean createStakefile ()
	{
		// With validateOnly false, a missing stakefile is created, not reported.
		return createStakefile (false);
	}
	
	/**********************************************************************
	 * createStakefile will create the stakefile name required to indicate
	 * that this is an HCP FCD. If the stakefile doesn't exist, an exception
	 * will be thrown if validateOnly is true; otherwise, a new stakefile
	 * will be created.
	 *   
	 * @param validateOnly specifies whether to only validate the stakefile
	 * @return bool, whether the file was created
	 **********************************************************************/
	public boolean createStakefile (boolean validateOnly)
	{
		// local variables
		boolean fileCreated = false;
		
		// Trace
		if (logger.isDetailTraceEnabled())
			logger.traceDetail (clsnm + "createStakefile>");

		// instantiate the stakefile
		HcpStakefile sf = new HcpStakefile (hcpFile, fcdId);
		
		// first, see if the stakefile exists
		boolean st = false;
		// If validate itself throws, the error is wrapped. A false return means the stakefile is
		// missing or invalid.
		try
		{
			st = sf.validate ();
		}
		catch (Exception e)
		{
			// throw an exception wrapper on the stakefile validate method
			throw new EngineRuntimeException (e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, 
					new Object[] { "Hitachi Content Platform FCD", "missing or invalid stakefile" }, 
					ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT, new Object[] 
					{ 	params.getHcpNamespaceUrl (), 
						params.getHcpRootDirectoryPath () + sf.getStakefileName (), 
						params.getHcpUser (), 
						""	}); 
		}
		
		// if the stakefile doesn't exist...
		if (!st)
		{
			// if validate only, throw an exception
			if (validateOnly)
			{
				throw new EngineRuntimeException (ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, 
						new Object[] { "Hitachi Content Platform FCD", "missing stakefile" }, 
						ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT, new Object[] 
						{ 	params.getHcpNamespaceUrl (), 
							params.getHcpRootDirectoryPath () + sf.getStakefileName (), 
							params.getHcpUser (), 
							""	}); 
			}
			
			// record that we're creating the stakefile
			if (logger.isDetailTraceEnabled())
				logger.traceDetail (clsnm + "createStakefile, stakefile doesn't exist, will create it");

			// create the stakefile
			sf.create ();
			// True only when this call created the stakefile, so connect traces creation only the
			// first time.
			fileCreated = true;
		}
		
		// return whether the file was created
		return fileCreated;
	}		// createStakefile
		
	/**********************************************************************
	 * create a content element file according to the specified path, retention
	 * time, and source file target.
	 * 
	 * @param path is the HCP path of the FileNet content element
	 * @param retention specifies the retention time for the FileNet object
	 * @param source is the location of the source file (from create context)
	 * 
	 **********************************************************************/
	public void createElementFile (String path, Object retention, File source)
	{
		// Trace
	  	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail (clsnm + "createElementFile> path=" + path + ", retention=" + retention + ", source=" + source.getPath ());
		
		// create the source file input stream
		Long contentLength = null;
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream (source);
			if (lg)
				logger.traceDetail (clsnm + "opened the source file input stream");
			
			// if enabled, bracket the HCP create with a stream size request
			if (params.getEnableContentLengthHeader ())
			{
				// When the header is disabled, contentLength stays null and create receives null
				// for the length.
				contentLength = Long.valueOf (stream.getChannel ().size ());
				if (lg)
					logger.traceDetail (clsnm + "obtained the stream size=" + contentLength);
			}
		}
		catch (FileNotFoundException e) 
		{
			// rethrow as content adaptor engine exception
			logger.error (clsnm + "failed to open the source file input stream (" + source.getPath () + ")", e);
			throw new EngineRuntimeException (e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, 
					new Object[] { source.getPath () });
		}
		catch (IOException e)
		{
			// rethrow as content adaptor engine exception
			logger.error (clsnm + "failed to obtain the stream size (" + source.getPath () + ")" + e);
			throw new EngineRuntimeException (e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, 
					new Object[] { source.getPath () });
		}
		
		// A false return from create is taken to mean the object already exists. The code below
		// confirms this before accepting it.
		boolean fileCreated = false;
		try
		{
			// create the HCP element file
			fileCreated = hcpFile.create (path, stream, retention, contentLength);
		}
		finally
		{
			try
			{
				// stream cannot be null here, because every failure to open it above throws before
				// this try.
				stream.close ();
				stream = null;
			}
			catch (IOException e) 
			{
				// don't care if it fails to close
				if (lg)
					logger.traceDetail (clsnm + "failed to close the file input stream, ignored: " + e.getLocalizedMessage ());
			}
		}
		
		// record the status of the creation
		if (fileCreated)
		{
			// created the content element file on HCP
			if (lg)
				logger.traceDetail (clsnm + "created content element file on HCP");
		}
		else
		{
			// file already exists, because it's not an error case, continue processing
			if (lg)
				logger.traceDetail (clsnm + "the content element file already exists on HCP");
			
			// apply some file exists criteria, so throw an exception if it fails
			HcpDocument doc = new HcpDocument ();
			// Besides testing existence, this call fills doc with the stored object's metadata.
			// The size check below reads its content size from doc.
			boolean exists = hcpFile.exists (path, doc);
			if (!exists)
			{
				logger.error (clsnm + "unable to create file on HCP, and the file doesn't exist (" + source.getPath () + ")");
				throw new EngineRuntimeException (ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, 
						new Object[] { source.getPath () });
			}
			
			// if content length is null, get the source file size
			if (null == contentLength)
			{
				// contentLength is still null when the content-length header is disabled. The
				// source is reopened only to measure its size for the comparison below.
				try
				{
					stream = new FileInputStream (source);
					contentLength = Long.valueOf (stream.getChannel ().size ());
					if (lg)
						logger.traceDetail (clsnm + "validate obtained the stream size=" + contentLength);
				}
				catch (FileNotFoundException e) 
				{
					// rethrow as content adaptor engine exception
					logger.error (clsnm + "validate failed to open the source file input stream (" + source.getPath () + ")", e);
					throw new EngineRuntimeException (e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, 
							new Object[] { source.getPath () });
				}
				catch (IOException e)
				{
					// rethrow as content adaptor engine exception
					logger.error (clsnm + "validate failed to obtain the stream size (" + source.getPath () + ")" + e);
					throw new EngineRuntimeException (e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, 
							new Object[] { source.getPath () });
				}
				finally
				{
					// release the stream opened only to obtain the size
					if (stream != null)
					{
						try
						{
							stream.close ();
						}
						catch (IOException e)
						{
							if (lg)
								logger.traceDetail (clsnm + "failed to close the file input stream, ignored: " + e.getLocalizedMessage ());
						}
						stream = null;
					}
				}
			}
			
			// if the file exists but the content length doesn't match up, throw an exception
			// that the create failed but the file has been deleted in order to retry
			if (doc.getContentSize ().longValue() != contentLength.longValue())
			{
				logger.error (clsnm + "createElementFile failed, the target file exists on HCP, but the size (" +  
						doc.getContentSize () + ") is different from the expected size (" + 
						contentLength.longValue() + ") [delete and retry] " + path);
				
				// delete the file
				logger.traceDetail (clsnm + "attempt to delete the incorrect existing file: " + path);
				hcpFile.delete (path, false);
				logger.traceDetail (clsnm + "file deleted, retry will recreated");
				
				// throw an exception with the expected and actual sizes
				String cause = "expected size " + contentLength.longValue() + ", actual size " + doc.getContentSize ();
				throw new EngineRuntimeException (ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null, 
						ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT, new Object[] 
						{ 	params.getHcpNamespaceUrl (), 
							params.getHcpRootDirectoryPath () + doc.computePath (), 
							params.getHcpUser (), 
							cause	}); 
			}
			else
			{
				// HCP file exists, assume it's already been written and continue
				logger.traceDetail (clsnm + "HCP file already exists, assume it's already been written, size=" + 
						doc.getContentSize () + ", retentionTime=" + doc.getRetentionTime () + ", path=" + path);
			}
		}
	}		// createElementFile
	
	/**********************************************************************
	 * open a reference to the FileNet object identified by the 'doc' content
	 * adaptor document object. 
	 * 
	 * @param doc specifies the FileNet document object
	 * @param makeDocumentCurrent will set 'doc' in the currentDocument iff true
	 *  
	 * @return contentSize is the size of the file to be opened
	 * 
	 **********************************************************************/
	public long open (HcpDocument doc, boolean makeDocumentCurrent)
	{
		// Trace
	  	boolean lg = logger.isDetailTraceEnabled();
	  	if (lg)
			logger.traceDetail (clsnm + "open> doc=" + doc.toString () + ", makeDocumentCurrent=" + makeDocumentCurrent);
		
		// reset the current document, if requested
		if (makeDocumentCurrent)
			currentDocument = null;
		
		// use the FileNet document number to locate the HCP object path
		String path = doc.computePath ();
		if (lg)
			logger.traceDetail (clsnm + "computePath=" + path);

		// get the object metadata for this opened file
		boolean exists = hcpFile.exists (path, doc);
		if (!exists)
		{
			// throw an exception on the open object
			throw new EngineRuntimeException (ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, 
					new Object[] { getAdaptorName (), Integer.valueOf (doc.getSeqNumber ()), doc.referralToString () }, 
					ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT, new Object[] 
					{ 	params.getHcpNamespaceUrl (), 
						params.getHcpRootDirectoryPath () + doc.computePath (), 
						params.getHcpUser (), 
						""	}); 
		}

		// Trace
  		if (lg)
			logger.traceDetail (clsnm + "resulting doc=" + doc.toString ());
		
		// make the document current, if requested
		if (makeDocumentCurrent)
			currentDocument = doc;
		
		// return the content size
		long contentSize = doc.getContentSize ();
		// This is the size that the metadata lookup above filled into doc.
		return contentSize;

	}		// open
	
	/**********************************************************************
	 * seek to the new offset in the current open file position 
	 *  
	 * @param bytesToMove	is the number of bytes to move the current position	
	 * @return the new content position of the open file
 	 **********************************************************************/	
	public long seek (long bytesToMove)
	{
		// move the position, even beyond EOF, previous calls may have been
		// used to set the position
		currentDocument.bumpCurrentPosition (bytesToMove);
		
		// return the current position
		return currentDocument.getCurrentPosition ();
	}		// seek

	/**********************************************************************
	 * return the current position of the open file
	 * 
	 * @return current position
	 **********************************************************************/
	public long getCurrentContentPosition ()
	{
		// validate that the position is valid
		if (null == currentDocument)
			throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
					new Object[] { "There is no current HCP document object" });
		
		// return the current position
		return currentDocument.getCurrentPosition ();
	}		// getCurrentContentPosition
	
	/**********************************************************************
	 * return the current length of the open file
	 * 
	 * @return current size
	 **********************************************************************/
	public long getCurrentContentSize ()
	{
		// validate that the size is valid
		if (null == currentDocument)
			throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
					new Object[] { "There is no current HCP document object" });
		
		// return the current size
		return currentDocument.getContentSize ();
	}		// getCurrentContentSize
	
	/**********************************************************************
	 * return the current EOF state for the HCP content being read
	 * 
	 * @return true at EOF, false otherwise
	 **********************************************************************/
	public boolean getCurrentEndOfFile ()
	{
		// validate that the position is valid
		if (null == currentDocument)
			throw new EngineRuntimeException (ExceptionCode.E_UNEXPECTED, 
					new Object[] { "There is no current HCP document object" });
		
		// return current EOF state
		return currentDocument.getEndOfFile ();
	}		// getCurrentEndOfFile
	
	/**********************************************************************
	 * exists returns true iff the document exists
	 * 
	 * @param doc specifies the FileNet document instance
	 * @return bool, true iff the doc exists
	 ***********************************************************************/	
	public boolean exists (HcpDocument doc)
	{
		// Trace
	  	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail (clsnm + "exists> doc=" + doc.toString ());
	
		// construct the path
		String path = doc.computePath ();
		if (lg)
			logger.traceDetail (clsnm + "computePath=" + path);

		// test the existence of the object and return the result
		boolean st = hcpFile.exists (path, doc);
		if (lg)
			logger.traceDetail (clsnm + "hcpFile.exists status=" + st);
		return st;
	}		// exists
	
	/**********************************************************************
	 * delete the target file represented by the input doc argument.
	 * 
	 * @param doc specifies the FileNet document instance
	 * @param purge specifies whether to purge the object
	 * @return bool, whether the file was deleted
	 **********************************************************************/
	public boolean delete (HcpDocument doc, boolean purge)
	{
		// Trace
	  	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail (clsnm + "delete> purge=" + purge + ", doc=" + doc.toString ());

		// construct the path
		String path = doc.computePath ();
		if (lg)
			logger.traceDetail (clsnm + "computePath=" + path);
		
		try
		{
			// delete the object on HCP
			hcpFile.delete (path, purge);
			if (lg)
				logger.traceDetail (clsnm + "deleted content element object from HCP");
			return true;
		}
		catch (Throwable t)
		{
			if (lg)
				logger.traceDetail (clsnm + "hcpFile.delete threw an exception: " + t.getLocalizedMessage () + ", will test object existence");
			try
			{
				// test for existence; if object doesn't exist, then assume it's been deleted already
				boolean st = hcpFile.exists (path);
				if (st)
				{
					if (lg)
						logger.traceDetail (clsnm + "the object exists, rethrowing the deletion exception");
					throw new EngineRuntimeException (t, ExceptionCode.CONTENT_FCP_CE_DELETE_FAILED, 
							new Object[] { path });
				}
				else
				{
					if (lg)
						logger.traceDetail (clsnm + "the object doesn't exist, assume it's been deleted");
				}
			}
			catch (Throwable t1)
			{
				if (lg)
					logger.traceDetail (clsnm + "testing existence failed, will rethrow delete exception");
				throw new EngineRuntimeException (t, ExceptionCode.CONTENT_FCP_CE_DELETE_FAILED, 
						new Object[] { path });
			}
		}
		
		// Reached only when the delete threw but the object is no longer found. The caller gets
		// false instead of an exception.
		return false;
	}		// delete
	
	/**********************************************************************
	 * alter the retention time of the doc 
	 * 
	 * @param doc specifies the FileNet document instance
	 * @param newRd is the new retention time
	 * @return bool, whether the object was altered
	 **********************************************************************/
	public boolean alterRetention (HcpDocument doc, Date newRd)
	{
		// Trace
	  	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail (clsnm + "alterRetention> doc=" + doc.toString () + ", newRd=" + newRd);
		
		// construct the path
		String path = doc.computePath ();
		if (lg)
			logger.traceDetail (clsnm + "computePath=" + path);
		
		try
		{
			// alter the object retention on HCP
			hcpFile.alter (path, newRd);
			if (lg)
				logger.traceDetail (clsnm + "altered retention on HCP element object");
			// hcpFile.alter throws on failure and has no false outcome, so the method either
			// returns true or throws.
			return true;
		}
		catch (Throwable t)
		{
			// Failures here are considered fatal.
			throw t;
		}
	}		// alterRetention
	
	/**********************************************************************
	 * alter the retention hold state of the doc 
	 * 
	 * @param doc specifies the FileNet document instance
	 * @param flag is true for hold and false for release
	 * @return bool, whether the object was altered
	 **********************************************************************/
	public boolean retentionHold (HcpDocument doc, boolean flag)
	{
		// Trace
	  	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail (clsnm + "retentionHold> doc=" + doc.toString () + ", flag=" + flag);
		
		// construct the path
		String path = doc.computePath ();
		if (lg)
			logger.traceDetail (clsnm + "computePath=" + path);
		
		try
		{
			// alter the object retention hold status on HCP
			hcpFile.retentionHold (path, flag);
			if (lg)
				logger.traceDetail (clsnm + "altered retention hold on HCP element object");
			// As with alterRetention, the only outcomes are true or the exception from HCP.
			return true;
		}
		catch (Throwable t)
		{
			// Failures here are considered fatal.
			throw t;
		}
	}		// retentionHold
	
	/**********************************************************************
	 * get the retention data for the currently opened content
	 * 
	 * @return the retention time of the current document and the number
	 * of seconds from now until deletion is allowed
	 **********************************************************************/
	public RetentionPeriodData getRetentionData ()
	{
		// Trace
		boolean lg = logger.isDetailTraceEnabled();
		// Requires a prior open with makeDocumentCurrent set to true. Unlike the getters, this
		// method does not check currentDocument for null.
		if (lg)
			logger.traceDetail (clsnm + "getRetentionData> currentDocument=" + currentDocument.toString ());
		
		// get the current time at the client
		long currentTime = System.currentTimeMillis () / 1000;
		
		// compute the min retention based on current file ingestion time
		long ingestionTime = currentDocument.getIngestionTime ();
		// ingestionTime is only traced; it does not enter the computation.
		long retentionTime = currentDocument.getRetentionTime ();
		// Both values are in seconds since the epoch. For example, a retention time of 5000 and a
		// current time of 4400 give 600 seconds until deletion is allowed, before
		// getDeletionAllowed adjusts the figure.
		long deletionSeconds = retentionTime - currentTime;
		
		// adjust the returned delta according to current file status
		deletionSeconds = currentDocument.getDeletionAllowed (deletionSeconds);
		
		if (lg)
			logger.traceDetail (clsnm + "retentionTime=" + retentionTime + ", ingestionTime=" + ingestionTime + ", deletionSeconds=" + deletionSeconds + 
					", currentTime=" + currentTime + ", getDeletionAllowed=" + currentDocument.getDeletionAllowed ());
		
		// return the retention data
		RetentionPeriodData retention = new RetentionPeriodData (retentionTime, deletionSeconds);
		return retention;
	}		// getRetentionData
	
	/**********************************************************************
	 * read returns bytes from the current document.<p>
	 * The bytes requested are determined from the current read offset
	 * and the size of the retrieval buffer, but less than the total
	 * file size. The current position is advanced by the size read.
	 * 
	 * @param buffer to transfer bytes into.
	 * @return actual bytes read, -1 on EOF
	 **********************************************************************/
	public int read (byte[] buffer)
	{	
		// Trace
	  	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail (clsnm + "read> buffer.length=" + buffer.length + ", currentDocument=" + currentDocument.toString ());
			
		// if already at EOF, return an EOF flag
		if (currentDocument.getEndOfFile ())
		{
			if (lg)
				logger.traceDetail (clsnm + "currentDocument at end-of-file, returning -1");
			return -1;
		}
		
		// get size of data remaining to be read from file (above the current position)
		long remainSize = currentDocument.getContentSize () - currentDocument.getCurrentPosition ();
		
		// compute number of bytes to read from file position
		long bytesToRead;
		if (remainSize > buffer.length)
			bytesToRead = buffer.length;
		else
			bytesToRead = remainSize;
		
		// convert the read size to an integer
		int maxSize = (int) bytesToRead;
		if (lg)
			logger.traceDetail (clsnm + "contentSize=" + currentDocument.getContentSize () + ", currentPosition=" + 
				currentDocument.getCurrentPosition () + ", remainSize=" + remainSize + 
				", maxSize=" + maxSize);
		
		// read from the HCP object at the current position
		int bytesRead = hcpFile.read (currentDocument.computePath (), currentDocument.getCurrentPosition (), maxSize, buffer);
		
		// update the current position and check for EOF
		currentDocument.bumpCurrentPosition (bytesRead);
		
		if (lg)
			logger.traceDetail (clsnm + bytesRead + " bytes read from the HCP object" + 
				", current position=" + currentDocument.getCurrentPosition ());
		
		// fewer bytes than the buffer size means EOF
		if (bytesRead < buffer.length)
		{
			if (lg)
				logger.traceDetail (clsnm + "bytes read is less than the buffer length, set EOF");
			currentDocument.setEndOfFile ();
		}
		
		// return number of bytes read
		return bytesRead;
	}		// read
	
	/**********************************************************************
	 * closeDocument releases the current document.
	 * 
	 **********************************************************************/
	public void closeDocument ()
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail (clsnm + "closeDocument> currentDocument=" + (null == currentDocument ? "<not set>" : currentDocument.toString ()));
		// Can be called when no document is current; it simply leaves the field null.
		currentDocument = null;
	}		// closeDocument
	
	/**********************************************************************
	 * Create the HCP directory structure based on the input dirs object.
	 * This method will create the root level directory structure according
	 * to the buckets and directory levels configured. This structure will 
	 * only be created across the CONTENT portion of the namespace, and will
	 * never create directory structures within the SYSTEM portion.
	 * 
	 * @param dirs specifies the HCP path levels
	 *  
	 **********************************************************************/
	public void createDirectoryStructure (DirStruct dirs)
	{
		// Create the directory structure on HCP according to 'dirs'
		String parent = HCP_CONTENT_DIRECTORY;
		// One is subtracted because createSubdirectories still creates a full level when its level
		// argument is 0. With 2 directories per level and 2 levels, this makes CONTENT/FN0,
		// CONTENT/FN0/FN0, CONTENT/FN0/FN1, CONTENT/FN1, CONTENT/FN1/FN0 and CONTENT/FN1/FN1, six
		// in all.
		createSubdirectories (parent, dirs.getDirectoriesPerLevel (), dirs.getDirectoryLevels () - 1);
	}

	/**********************************************************************
	 * createSubdirectories will create the subdirectory structure beneath
	 * the parent directory in HCP.
	 * 
	 * Error handling is performed within the call to exists and mkdir HCP
	 * REST calls.
	 * 
	 **********************************************************************/
	private void createSubdirectories (String parentName, int numDirectories, int directoryLevel)
	{
		// for each subdirectory at the current level the directory structure
		for (int idx = 0; idx < numDirectories; idx++)
		{
			// Names run FN0 through FN(n-1) at every level. Existing directories are skipped, so
			// running the method again only fills in gaps. Recursion depth equals directoryLevel
			// plus one.
			String dirName = parentName + pathSeparator + DIRECTORY_PREFIX + idx;

			logger.traceDetail (clsnm + "idx=" + idx + ", createSubdirectories: " + dirName);

			// if the subdirectory doesn't exist, create it
			if (!hcpFile.exists (dirName))
				hcpFile.mkdir (dirName);

			// recurse using the subdirectory as the parent if not at the leaf level of the 
			// directory structure
			if (directoryLevel > 0)
				createSubdirectories (dirName, numDirectories, directoryLevel - 1);

		}	// for each root element in the directory structure

	}		// createSubdirectories
	
	/**********************************************************************
	 * resetVars is used to reset the adaptor variables when there are no
	 * more access clients.
	 * 
	 **********************************************************************/
	private void resetVars ()
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail (clsnm + "resetVars>");
			
		// reset the hcp file server
		hcpFile = null;
	 	
	}		// resetVars
	
	/**********************************************************************
	 * toString
	 * 
	 **********************************************************************/
	public String toString ()
	{
		// Requires initialize to have set params.
		return getAdaptorName () + params.toString ();	
	}
	
	/**********************************************************************
	 * getAdaptorName is used to return the header identifier for each
	 * of the trace messages produced by this adaptor
	 * 
	 **********************************************************************/	
	private String getAdaptorName ()
	{
		return ADAPTOR_NAME + "-" + adaptorId + ": ";
	}
	
	/**********************************************************************
	 * getNextId is used to return the id for a new adaptor instance
	 * 
	 **********************************************************************/	
	private static synchronized int getNextId ()
	{
		// Static and synchronized, so concurrent constructors never share an id. Ids start at 0
		// and increase for the life of the process.
		return (nextAdaptorId++);
	}
	
}		// HcpAdaptor
