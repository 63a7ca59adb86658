package com.fentanix.engine.content.fcprovider.fsb;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Each instance tracks at most one file open for read and one open for write at a time. The cur*
 * fields hold that state and no method synchronizes on it.
 */
public class LocalFileSystemAdaptor implements FileSystemAdaptor
{	
	////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////

	private static final Logger logger = Logger.getLogger(LocalFileSystemAdaptor.class, SubSystem.FixedContentProvider);
	private static String ADAPTOR_NAME = "LocalFileSystemAdaptor";

	
	////////////////////////////////////////////////////////////////////////////
	// Member Variables
	////////////////////////////////////////////////////////////////////////////

	/** root directory for the files handled by this File System Adaptor */
	protected String rootDirectory;

	/** temp directory used by the adaptor for creating temp files */
	protected String rootTmpDirectory;
	
	/** name of the file currently opened for read */
	protected String curReadFilename = "";
	
	/** name of the device file currently opened for read */
	protected String curReadDeviceFilename = "";
	
	/** stream for the file currently opened for read */
	protected RandomAccessFile curReadStream = null;
	
	/** current offset of the file currently opened for read */
	protected long curReadOffset = 0;
	
	/** size of the file currently opened for read */
	protected long curReadFileSize = 0;
	
	/** name of the file currently opened for writing */
	protected String curWriteFilename = "";
	
	/** stream for the file currently opened for write */
	protected FileOutputStream curWriteStream = null;
	
    /** next ID created for an adaptor */
    private static int nextAdaptorId = 0;                     
    /** adaptor ID */
    private int adaptorId;

	
	////////////////////////////////////////////////////////////////////////////
	// PCH Events
	////////////////////////////////////////////////////////////////////////////

    protected Event logonEvent;
    protected Event logonFailedEvent;
    protected Event filesCreatedEvent;
    protected Event filesCreationFailedEvent;
    protected Event filesDeletedEvent;
    protected Event filesPurgedEvent;
    protected Event filesDestroyedEvent;
    protected Event filesDeletionFailedEvent;
    protected Event filesOpenedEvent;
    protected Event filesOpenFailedEvent;
    protected Event filesClosedEvent;
    protected Event sizeWrittenToFilesEvent;
    protected Event sizeReadFromFilesEvent;   

    protected Event setRetentionEvent;
    protected Event setRetentionFailedEvent;
    protected Event getRetentionEvent;
    protected Event getRetentionFailedEvent;   
    
	
	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	/**
	 * constructor with the root directory for the files handled by this File System Adaptor.
	 * @param rootDirectory root directory for physical files associated with content elements in this Storage Area
	 */
	public LocalFileSystemAdaptor( String rootDirectory )
	{
		// set the root directories
		this.rootDirectory = rootDirectory;
		// With root "/data/area" on a system using "/" as separator, this yields "/data/area/tmp".
		this.rootTmpDirectory = rootDirectory + System.getProperty( "file.separator" ) + "tmp";

		// set the adaptor id
		this.adaptorId = getNextId();
    }


	////////////////////////////////////////////////////////////////////////////
	// Interface Methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#logon()
	 */
	public void logon()
	{
		boolean logonSuccess = false;
		
		try
		{
			//check for root directory existence
			if ( isDirectory( rootDirectory ) == false )
				throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_FSB_DIRECTORY_NOT_FOUND, new Object[] { rootDirectory } );
			
			// make sure the root temp directory exists, create it if it doesn't
			File tmpDir = new File( rootTmpDirectory );
			if ( tmpDir.exists() == false )
			{
				if ( tmpDir.mkdirs() == false )
					throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_FSB_TMP_DIRECTORY_CREATE_FAILURE, new Object[] {rootTmpDirectory} );
			}
			
			// make sure the root temp directory is accessible
	        try
	        {
	            // Creating and then deleting a real file shows that the tmp directory is writable,
	            // which exists() and mkdirs() alone do not. Any failure here is reported as
	            // CONTENT_FCP_FSB_TMP_DIRECTORY_NOT_ACCESSIBLE.
	            File tmpFile = File.createTempFile( "fsbexists", "tmp", tmpDir );
	            boolean tmpFileDeleted = tmpFile.delete();
	            if ( !tmpFileDeleted )
	            	logger.warn( getAdaptorName() + ".logon(): unable to delete tmp file used to check if network directory is accessible: " + tmpFile );
	        }
	        catch ( Exception e )
	        {
	        	throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_FSB_TMP_DIRECTORY_NOT_ACCESSIBLE, new Object[] { rootTmpDirectory } );
	        }
	        logonSuccess = true;
		}
		finally
		{
	        // Exactly one of the two logon counters is incremented, whichever exception ended the
	        // attempt, including a missing root directory.
	        if ( logonSuccess )
	        	updatePCHEventCounter( logonEvent, "Logon" );
	        else
	        	updatePCHEventCounter( logonFailedEvent, "Logon Failures" );
		}
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#createNewFile(java.lang.String)
	 */
	public void createNewFile( String filename )
	{
		// validate parameters
		FCPUtil.validateParam( filename, "filename", 1 );

		boolean createSuccess = false;
		
		try
		{
			// make sure this content element isn't already opened for write
			if ( curWriteStream != null )
			{
				throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
						ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, new Object[] { filename, curWriteFilename } );
			}

			// create the output file
			File outFile = null;
			boolean fileCreated = false;
			try
			{
				outFile = new File( filename );
				
				// create the necessary directories
				File parentDir = outFile.getParentFile();
				if ( !parentDir.exists() )
				{
					boolean dirsCreated = parentDir.mkdirs();				
					// A failed mkdirs() is only logged, because the directory may have been
					// created concurrently. If it is really absent, createNewFile() below throws
					// and the failure surfaces as CONTENT_FCP_CREATE_CE_FAILED.
					if ( !dirsCreated )
					{
						logger.warn( getAdaptorName() + ".createNewFile(): unable to create directory: " + parentDir );
					}
				}
				// createNewFile() atomically returns false when the file already exists, so
				// existing content is never opened for overwrite. Both that case and a
				// non-writable new file are reported as CONTENT_FCP_CE_ALREADY_EXISTS.
				if ( ( false == ( fileCreated = outFile.createNewFile() ) ) || ( false == outFile.canWrite() ) )
					throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_CE_ALREADY_EXISTS, filename );
					
				// open up an output stream for the content element
				curWriteStream = new FileOutputStream( outFile );
				curWriteFilename = filename;
				createSuccess = true;
			}
			catch ( Exception e )
			{
				// close and remove the partially created file
				try
				{
					if ( curWriteStream != null )
						curWriteStream.close();

					if ( ( outFile != null ) && fileCreated && ( false == outFile.delete() ) )
						logger.warn( "Unable to delete output file on createNewFile failure: " + filename );
				}
				catch ( Exception ioe )
				{
					logger.warn( "Error closing or deleting output file on createNewFile failure: " + ioe );
				}

				// Resetting the write state lets the next createNewFile() go ahead instead of
				// being rejected as already open.
				curWriteStream = null;
				curWriteFilename = "";
				
				// pass the EngineRuntimeException up the stack, but if it isn't one, create one
				if ( e instanceof EngineRuntimeException )
					throw (EngineRuntimeException) e;
				else
					throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, new Object[] { filename } );
			}
		}
		finally
		{
	        if (createSuccess)
	        	updatePCHEventCounter( filesCreatedEvent, "Files Created" );
	        else
	        	updatePCHEventCounter( filesCreationFailedEvent, "File Creation Failures" );
		}
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#read(byte[])
	 */
	public int read( byte[] buffer )
	{
		FCPUtil.validateParam( buffer, "buffer", 1, -1 );
		
		if ( curReadStream == null )
		{
			throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
					ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null );
		}

		int numBytesRead;
		try
		{
			numBytesRead = curReadStream.read( buffer );
			// RandomAccessFile.read() returns -1 at end of file. Callers see 0 instead, and the
			// offset and byte counter do not move. A short read, fewer bytes than the buffer
			// holds, is returned as is.
			if ( numBytesRead == -1 )
				numBytesRead = 0;
			curReadOffset += numBytesRead;
			updatePCHEventCounter( sizeReadFromFilesEvent, "Total Bytes Read From Files", numBytesRead );
			return numBytesRead;
		}
		catch ( Exception e )
		{
			throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null );
		}			
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#closeRead()
	 */
	public void closeRead()
	{
		try
		{
			if ( curReadStream != null )
			{
				logger.traceDetail( getAdaptorName() + " closing file: [" + this.curReadFilename + "]" );
				curReadStream.close();
                // Files Closed counts only read streams, and only when close() succeeded.
                updatePCHEventCounter( filesClosedEvent, "Files Closed" );

			}
		}
		catch( IOException e )
		{
			logger.warn( "Could not close file " + curReadFilename + " opened for reading. " + e );
		}
		finally
		{
			// State is cleared even when close() fails, so the adaptor can always open another
			// file afterwards. getLastModified() then reports no open content element.
			curReadOffset = 0;
			curReadFileSize = 0;
			curReadStream = null;
			curReadFilename = "";
            curReadDeviceFilename = "";
        }
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#closeWrite()
	 */
	public void closeWrite()
	{
		try
		{
			if ( curWriteStream != null )
			{
				logger.traceDetail( getAdaptorName() + " closing file: [" + this.curWriteFilename + "]" );
				// Flushing and syncing before close puts the bytes on disk before the write is
				// treated as complete. An IOException from any of the three steps is only logged,
				// so closeWrite() never throws it.
				try
				{
					curWriteStream.flush();
					curWriteStream.getFD().sync();
				}
				finally
				{
					curWriteStream.close();
				}
			}
		}
		catch( IOException e )
		{
			logger.warn( "Could not close file " + curWriteFilename + " opened for writing. " + e );
		}
		finally
		{
			curWriteStream = null;
			curWriteFilename = "";
		}
	}

	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#seek(long, com.fentanix.engine.content.fcprovider.SeekEnum)
	 */
	public long seek( long move, SeekEnum origin )
	{
		if ( curReadStream == null )
		{
			throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
					ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null );
		}
		
		// determine the new offset
		try
		{
			long newPosition;
			if ( SeekEnum.BEGIN.equals( origin ) )
			{
				newPosition = move;
			}
			else if ( SeekEnum.CURRENT.equals( origin ) )
			{
				newPosition = curReadOffset + move;
			}
			else if ( SeekEnum.END.equals( origin ) )
			{
				// With a file size of 100 and END with move -10, the new position is 90. BEGIN
				// with 100 is allowed and positions at end of file, where read() returns 0. 101 or
				// -1 is rejected.
				newPosition = curReadFileSize + move;
			}
			else
			{
				throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_INVALID_SEEK_ORIGIN, new Object[] { origin }, 
						ExceptionContext.CONTENT_FCP_FSB_CE_CONTEXT, new Object[] { curReadFilename } );
			}
			
			// make sure the new position lies within the file
			if ( ( newPosition < 0 ) || ( newPosition > curReadFileSize ) )
			{
				// This exception is not an IOException, so it passes the catch below unchanged.
				throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_CE_SEEK_FAILED, null, 
						ExceptionContext.CONTENT_FCP_FSB_CE_CONTEXT, new Object[] { curReadFilename } );
			}
			
			// position the current file stream's offset
			curReadStream.seek( newPosition );
			// The tracked offset changes only after the stream seek succeeded.
			curReadOffset = newPosition;
		}
		catch ( IOException e )
		{
			throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_CE_SEEK_FAILED, null, 
					ExceptionContext.CONTENT_FCP_FSB_CE_CONTEXT, new Object[] { curReadFilename } );			
		}

		return curReadOffset;
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#write(byte[], int, int)
	 */
	public void write( byte[] buffer, int offset, int len )
	{
		FCPUtil.validateParam( buffer, "buffer", len, -1 );
		
		if ( curWriteStream == null )
		{
			throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
					ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null );
		}
		
		try
		{
			curWriteStream.write( buffer, offset, len ); 
			// The byte counter grows by len only after the write succeeded.
			updatePCHEventCounter( sizeWrittenToFilesEvent, "Total Bytes Written to Files", len );
		}
		catch ( IOException e )
		{
			throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, new Object[] { curWriteFilename } );
		}
    }

    public void setReadOnly( String filename )
    {
        FCPUtil.validateParam( filename, "filename", 1 );

        try
        {
            File file = new File( filename );
            if ( false == file.setReadOnly() )
                throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_FSB_SET_READ_ONLY_FAILED, filename );
        }
        catch ( Exception e )
        {
            throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_FSB_SET_READ_ONLY_FAILED, new Object[]{ filename } );
        }
    }

	public boolean canWrite( String filename )
	{
        FCPUtil.validateParam( filename, "filename", 1 );
        boolean isWritable;

        File file = new File( filename );
        isWritable = file.canWrite();

        return isWritable;
    }

	public void flush()
	{
		if ( curWriteStream != null )
		{
			try
			{
				curWriteStream.flush();
				// Unlike closeWrite(), the stream stays open, and a failed sync is logged, not
				// thrown.
				curWriteStream.getFD().sync();
			}
			catch ( IOException e )
			{
				logger.warn( "Could not flush content element " + this.curWriteFilename + ": " + e );
			}
		}
	}

	public void delete(String filename, int deleteMode, String deviceFileName)
	{
        FCPUtil.validateParam( filename, "filename", 1 );

        boolean deleteSuccess = false;
        try
        {
        	// deleteSuccess stays false for any exception, so the failure counter is recorded.
        	// Every exception still propagates to the caller.
        	FileDelete.deleteFile( filename, deleteMode );
        	deleteSuccess = true;
        }
        catch ( EngineRuntimeException e )
        {
            throw e;
        }
        finally
        {
            if ( deleteSuccess )
            {
                // 1 = purge, 2 = destroy, anything else = plain delete
                switch( deleteMode )
                {
                case 1:
                    updatePCHEventCounter(filesPurgedEvent, "Files Deleted With Purge");
                    break;
                case 2:
                    updatePCHEventCounter( filesDestroyedEvent, "Files Deleted With Destroy" );
                    break;
                default:
                    updatePCHEventCounter( filesDeletedEvent, "Files Deleted" );
                }
            }
            else
            {
                updatePCHEventCounter(filesDeletionFailedEvent, "Files Deletion Failures");
            }
        }
    }
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#exists(java.lang.String, boolean)
	 */
	public boolean exists(String filename, boolean verify)
	{
        // validate input parameters
        FCPUtil.validateParam(filename, "filename", 1);

        // make sure the file exists, return the result. if it doesn't exist and the
        // the verify parameter is true, create a file in the tmp directory to make sure 
        // that the network share is accessible
        try
        {
            // does the file exist
            File file = new File(filename);
            boolean fileExists = file.exists();
            
            // make sure the network directory is accessible
            if ( (!fileExists) && (verify) )
            {                    
                // create a temporary file
                File tmpDir = new File(this.rootTmpDirectory);
                File tmpFile = File.createTempFile("fsbexists", "tmp", tmpDir);
                boolean tmpFileDeleted = tmpFile.delete();
                if ( !tmpFileDeleted )
                {
                	logger.warn( getAdaptorName() + ".exists(): unable to delete tmp file used to check if network directory accessible: " + tmpFile );
                }
            }

            return fileExists;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_FSB_EXISTS_FAILED, new Object[]{ filename } );
        }        
	}


	public long open( String filename, String fileDeviceName )
	{
		FCPUtil.validateParam( filename, "filename", 1 );
		
        boolean openSuccess = false;
        
        try
        {
			// make sure this filesystem adaptor doesn't already have an open file
            if ( curReadStream != null )
            {
                // This exception is outside the inner try, so it reaches the caller unwrapped
                // rather than as CONTENT_FCP_FSB_OPEN_FAILED. It is still counted as an open
                // failure.
                throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                        ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null );
            }
            
            // open the file for reading
            logger.traceDetail(getAdaptorName() + " opening file: [" + filename + "]");
            try
            {
	            File file = new File( filename );
	            // The size is captured once at open. It bounds seek() for END and range checks, so
	            // growth of the file after open is not seen. File.length() returns 0 for a missing
	            // file, but the RandomAccessFile constructor then throws, so open still fails.
	            long length = file.length();
				curReadStream = new RandomAccessFile( file, "r" );
				this.curReadFilename = filename;
				this.curReadDeviceFilename = fileDeviceName;
				this.curReadOffset = 0;
				this.curReadFileSize = length;
                openSuccess = true;
	            // openSuccess is set before returning, so the finally block counts this as an
	            // open, not a failure.
	            return length;
            }
            catch ( Exception e )
            {
            	throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_FSB_OPEN_FAILED, new Object[] { filename } );
            }
        }
        finally
        {
            if ( openSuccess )
            {
                updatePCHEventCounter( filesOpenedEvent, "Files Opened" );
            }
            else
            {
                updatePCHEventCounter( filesOpenFailedEvent, "File Open Failures" );
            }
        }
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#isDirectory(java.lang.String)
	 */
	public boolean isDirectory( String directory )
	{
	    FCPUtil.validateParam(directory, "directory", 1);
	    
	    boolean isDir = false;

	    try
        {
            File dir = new File(directory);
            // isDirectory() returns false for a path that does not exist. Exceptions are logged
            // and also yield false, so logon() reports them as directory not found.
            isDir = dir.isDirectory();
        }
        catch( Exception e )
        {
            EngineRuntimeException ex = new EngineRuntimeException( e, ExceptionCode.E_UNEXPECTED_EXCEPTION, 
            		null, ExceptionContext.CONTENT_ISDIR_FAILED, 
            		new Object[] {directory} );            
            logger.logError( ex );
        }
        
        return isDir;
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#getLastModified()
	 */
	public long getLastModified()
	{
		// The read filename serves as the open indicator, because closeRead() resets it to an
		// empty string.
		if ( (curReadFilename == null) || (curReadFilename.trim().length() == 0) )
		{
			throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                    ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null );
		}

		// valid curReadFilename, get the last modified time
		File file = new File(curReadFilename);
	    // File.lastModified() returns 0 if the file no longer exists or cannot be read.
	    return file.lastModified();
	}	
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#length(java.lang.String)
	 */
	public long length( String filePath )
	{
		File file = new File( filePath );
		// Returns 0 for a missing file. filePath is not validated here.
		return file.length();		
	}
	
	
	/**
	 * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemAdaptor#mkdir(java.lang.String)
	 */
	public void mkdir( String path )
	{
		File dir = new File( path );
		// mkdir() creates only the last path element. It fails if the parent is missing or the
		// directory already exists.
		if ( false == dir.mkdir() )
			throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_FSB_MKDIR_FAILED, new Object[] { path } );
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Implementor Methods
	////////////////////////////////////////////////////////////////////////////


	/**
	 * Get adaptor name.
	 * @return adaptor name
	 */
	protected String getAdaptorName()
	{
		// Produces, for example, "LocalFileSystemAdaptor(3)", so log lines identify the instance.
		return ADAPTOR_NAME + "(" + adaptorId + ")";	
	}

	
	/**
	 * produce the next unique ID
	 * @return next unique ID
	 */   
	protected static synchronized int getNextId()
	{
		// Synchronized so that concurrent constructors get distinct IDs. Post-increment makes the
		// first ID 0.
		return nextAdaptorId++;
	}


	/**
	 * Describes the adaptor and its root directory.
	 * @see java.lang.Object#toString()
	 */ 
	public String toString() 
	{
		return getAdaptorName() + ": rootDirectory [" + rootDirectory + "]";
	}

	
	
	////////////////////////////////////////////////////////////////////////////
	// PCH Event Recording Methods
	////////////////////////////////////////////////////////////////////////////
		
	/**
	 * increment PCH counter described by the given event by one (1).
	 * @param event current event instance
	 * @param counter name of PCH event counter that is incremented
	 */
	protected void updatePCHEventCounter(Event event, String counter)
	{
		updatePCHEventCounter(event, counter, 1);
	}


	/**
	 * increment PCH counter described by the given event instance by the given value.
	 * @param event current event instance
	 * @param counter name of PCH event counter that is incremented
	 * @param value value to increment the counter by
	 */
	protected void updatePCHEventCounter(Event event, String counter, int value)
	{
		// performance monitoring has to be enabled for updates to be processed	
		if ( ( PCH.isRunning == true ) && ( value > 0 ) )
		{
			// if the event isn't set, look one up
			if (event == null)
			{
				// The lookup result is cached in the matching field, keyed by the exact counter
				// string. A counter name missing from this chain is looked up again on every call.
				event = PCH.lookupEventByServerCategory(getPchCategory(), getPchGroupName(), counter);

				// cache event in appropriate variable
				if ("Logon".equals(counter))
				{
					logonEvent = event;
				}
				else if ("Logon Failures".equals(counter))
				{
					logonFailedEvent = event;
				}
				else if ("Files Created".equals(counter))
				{
					filesCreatedEvent = event;
				}
				else if ("File Creation Failures".equals(counter))
				{
					filesCreationFailedEvent = event;
				}
				else if ("Files Opened".equals(counter))
				{
					filesOpenedEvent = event;
				}
				else if ("File Open Failures".equals(counter))
				{
					filesOpenFailedEvent = event;
				}
				else if ("Files Closed".equals(counter))
				{
					filesClosedEvent = event;
				}
				else if ("Files Deleted".equals(counter))
				{
					filesDeletedEvent = event;
				}
				else if ("Files Deleted With Purge".equals(counter))
				{
					filesPurgedEvent = event;
				}
				else if ("Files Deleted With Destroy".equals(counter))
				{
					filesDestroyedEvent = event;
				}
				else if ("Files Deletion Failures".equals(counter))
				{
					filesDeletionFailedEvent = event;
				}
				else if ("Total Bytes Written to Files".equals(counter))
				{
					sizeWrittenToFilesEvent = event;
				}
				else if ("Total Bytes Read From Files".equals(counter))
				{
					sizeReadFromFilesEvent = event;
				}
				else if ( "Get Retention Time".equals( counter ) )
				{
					getRetentionEvent = event;
				}
				else if ( "Get Retention Time Failures".equals( counter ) )
				{
					getRetentionFailedEvent = event;
				}
				else if ( "Set Retention Time".equals( counter ) )
				{
					setRetentionEvent = event;
				}
				else if ( "Set Retention Time Failures".equals( counter ) )
				{
					setRetentionFailedEvent = event;
				}
			}
			// Zero values never reach this point, so empty reads leave the counter untouched.
			event.recordEvent(value);
		}
	}


	/**
	 * get PCH category for FSB.
	 * @return PCH category for the event
	 */
	protected String getPchCategory()
    {
        // All instances share this category and are told apart by group name.
        return "FSB FCD";
    }


	/**
	 * get the group name for the PCH counter hierarchy.
	 * @return group name for the PCH counter hierarchy
	 */
	protected String getPchGroupName()
    {
        // The group is the root directory, so counters are kept per storage area and shared by
        // every adaptor on the same root.
        return rootDirectory;
    }

}
