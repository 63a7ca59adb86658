package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

/**
 * Utility class used to edit the TSM options file.
 */
public abstract class TsmOptionsFile
{
	/**  The standard FN logger */
	private static final Logger logger = Logger.getLogger(TsmOptionsFile.class, SubSystem.FixedContentProvider);
	
	//***************************************************************************************************
	// Resource string constants
	//***************************************************************************************************

    private static final String RESOURCE_STRING_PREFIX = "x-filenetfsrs:";

    private static final String TSM_MC_CLASS_NAME = "tivolimcname";
    private static final String TSM_RETENTION_INIT = "retentioninit";
    
    String mgmtClassName = null;
    String retinit = "event";
	
    
    //***************************************************************************************************
	// Fields and constants
	//***************************************************************************************************

    protected static final String  FTAG_BEGIN_OPTIONS = "* IBM FileNet P8 BEGIN OPTIONS";
    protected static final String  FTAG_END_OPTIONS   = "* IBM FileNet P8 END OPTIONS";
    /**
     * The trailing space separates the tag from the 36-character device name appended by
     * makeBeginDevice.
     */
    private   static final String  FTAG_BEGIN_DEVICE  = "* IBM FileNet P8 BEGIN DEVICE ";
    /**
     * Trailing space for the same reason as the begin tag; begin and end lines for one device
     * differ only in BEGIN/END.
     */
    private   static final String  FTAG_END_DEVICE    = "* IBM FileNet P8 END DEVICE ";
    
    protected static final String  FTAG_CONFIG_FILE   = "* IBM FileNet P8 DSMI CONFIG File";
    /**
     * The leading space lets this be appended directly to FTAG_END_OPTIONS, giving "... END
     * OPTIONS FILEID=<id>".
     */
    protected static final String  FTAG_FILE_ID       = " FILEID=";     // appended to a tag (note leading space)
    protected static final String  FTAG_FILE_NAME     = "* FILENAME=";      // followed by filename 
    protected static final String  FTAG_FILE_VERSION  = "* IBM FileNet P8 FILEVERSION=";
    
	//***************************************************************************************************
	// Factory
	//***************************************************************************************************

	
	/** factory method */
	protected static TsmOptionsFile createInstance(TsmParams params)
	{
		// Null params is checked first because isUnixPlatform dereferences params.
		if(params == null || isUnixPlatform(params))
		{
			return new TsmOptionsFileU(params);
		}
		
		// use "W" child 
		return new TsmOptionsFileW(params);
	}

	
	//***************************************************************************************************
	// Abstract methods - implemented in child classes
	//***************************************************************************************************

	/** get the DSMI directory */
	protected abstract String get_dsmiDir();
	
	/** get the DSMI config file name */
	protected abstract String get_dsmiConfig();

	/** get the configuration options filename */
	protected abstract String get_configfile();
	
	/** create a device object */
	protected abstract void createFxDevice();

	/** update a device object */
	protected abstract void updateFxDevice(boolean del);
	
	/** rollback */
	protected abstract void rollback();

	/** Save a copy of the options file for possible rollback */
	protected abstract void createSavePoint(boolean restore);
	
	//***************************************************************************************************
	// Methods
	//***************************************************************************************************

	protected void parseResourceString(String resourceString)
	{
		if(logger.isDetailTraceEnabled())
		{
			logger.traceDetail("parseResourceString: " + resourceString);
		}
		
		// A blank string, or one holding only the prefix, is not parsed. mgmtClassName then stays
		// null and the check below throws.
		if (resourceString != null && resourceString.trim().length() > 0
                && !resourceString.trim().equalsIgnoreCase(RESOURCE_STRING_PREFIX))
        {
			Map resources = FCPUtil.getResourceParams(resourceString);
            mgmtClassName = (String)resources.get(TSM_MC_CLASS_NAME);

            // retinit keeps its "event" default unless the resource string supplies a value.
            String ret = (String)resources.get(TSM_RETENTION_INIT);
            if (ret != null)
            {
            	retinit = ret;
            }
        }
        // The management class is required; retentioninit is optional.
        if (mgmtClassName == null)
        { 
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING, 
            		                         new Object[] {resourceString},
				                             ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
				                             new Object[] {TSM_MC_CLASS_NAME});
        }
		if(logger.isDetailTraceEnabled())
		{
			logger.traceDetail("parseResourceString: " + mgmtClassName + " : " + retinit);
		}
	}
	
	
	/** get management class */
	protected String get_MgmtClass() { return mgmtClassName; }
	
	/** get retention method */
	protected String get_RETINIT() { return retinit; }

	/** from the FCD id, create a device name (the 36 char id without braces) */
	protected String makeDeviceName(Id fcdId)
	{
		// substring removes the braces { } around the class id string
		return fcdId.toString().substring(1, 37);
	}
	
	/** from the storage area id, create the area name */
	protected String makeAreaName(Id areaId)
	{
		// areaId is an FCD id
		return makeDeviceName(areaId);
	}
	

	/** 
	 * read the entire file through the filename 
	 * return a linked list with each line from the file
	 */
	protected LinkedList loadFile(String filename)
	{
		File fi = new File(filename);
		
		return loadFile(fi);
	}
	
	/** 
	 * read the entire file through the file object
	 * return a linked list with each line from the file
	 */
	protected LinkedList loadFile(File fi)
	{
		if(logger.isDetailTraceEnabled()) { logger.traceDetail("loadFile: " + fi.getName()); }
		LinkedList lines = new LinkedList();
		
		BufferedReader rdr = null;
		String line;
		
		try
		{
			// read with the default charset; readLine handles windows / unix line endings
			rdr = new BufferedReader(new InputStreamReader(new FileInputStream(fi), Charset.defaultCharset().name()));
			
			while(true)
			{
				line = rdr.readLine();
				
				if(line == null)
				{
					// Closing here and setting the reader to null keeps the finally block from
					// closing it a second time.
					rdr.close();
					rdr = null;
					break;
				}
				lines.add(line);
				if(logger.isDetailTraceEnabled()) { logger.traceDetail(line); }
			}
		}
		catch (IOException e)
		{
			logger.error("Failed to open/read TSM options file: " + fi.getPath(), e);
			// Convert to Engine Runtime Exception
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_TSM_LOAD_OPT_FILE, 
                    new Object[] {fi.getPath()});
		}
		finally
		{
			if(rdr != null)
			{
				// A close failure is only logged; the lines already read are still returned.
				try {rdr.close(); } catch (IOException closeEx) {logger.warn("Unable to close TSM options file " + fi.getPath(), closeEx);}
			}
		}
		return lines;
	}
	

	
	/** make begin device tag for file */
	protected String makeBeginDevice(Id fcdId)
	{
		String name = makeDeviceName(fcdId);
		return FTAG_BEGIN_DEVICE + name;
	}

	/** make end device for file */
	protected String makeEndDevice(Id fcdId)
	{
		String name = makeDeviceName(fcdId);
		return FTAG_END_DEVICE + name;
	}

	/** make header for update sequence number (USN)
	 *  
	 *  format is:  "* <fcd id 36 chars> USN=<number>"
	 *   * leading asterisk (*) makes the line a comment
	 *   * followed by the device name
	 *   * USN= tag (used for searching)
	 *   * the USN is optional so the line just ends after the tag
	 *   */
	protected String makeDeviceUSN(Id fcdId, Integer usn)
	{
		// A null usn leaves the line ending at "USN=", which is the search prefix getFcdUSN uses;
		// usn 7 gives "* <id> USN=7".
		String s = "* " + makeDeviceName(fcdId) + " USN=";
		
		if(usn != null) { s += usn; }
		
		return s;
	}
	
	/** scan the array file for the device object and removing it if necessary 
	 *  @param lines the collection of lines from the options file
	 *  @param fcdId id of the FCD object that references the device
	 *  @param fileId (optional) id of the file, use for search simplification
	 *         when looking for file references
	 *  @return position in the file to insert the device
	 */
	protected int pruneDevice(LinkedList lines, Id fcdId)
	{
		return pruneDevice(lines, fcdId, null);
	}
	
	/**
	 * With one device block, the begin tag's old index is where that block started in the pruned
	 * list, so a new block goes back in the same place. Otherwise the END OPTIONS line is used, or
	 * the line "* IBM FileNet P8 END OPTIONS FILEID=<fileId>" when fileId is given; -1 if that
	 * line is absent too.
	 */
	protected int pruneDevice(LinkedList lines, Id fcdId, String fileId)
	{
		int insertPos;
		
		String tagBegin = makeBeginDevice(fcdId);  // "* IBM FileNet P8 BEGIN DEVICE <fcd id>"
    	String tagEnd   = makeEndDevice(fcdId);    // "* IBM FileNet P8 END DEVICE <fcd id>"
    	
    	// always prune file (remove the existing device block)
		insertPos = pruneFile(lines, tagBegin, tagEnd);
		
		if(insertPos == -1)
		{
			// update position to a known location (the end of options tag)
				// need to find the END OPTIONS file position
				if(fileId == null)
				{
					insertPos = findTag(lines, FTAG_END_OPTIONS);
				}
				else
				{
					// search for the specific file id 
					insertPos = findTag(lines, FTAG_END_OPTIONS + FTAG_FILE_ID + fileId);
				}
		}
		
		return insertPos;
	}

	
	/**
	 * Drops every line from the begin tag through the end tag, both inclusive. Tags must equal a
	 * whole line, ignoring case only, so a tag with trailing blanks is not matched. A begin tag
	 * with no end tag after it drops all following lines. Returns the original index of the last
	 * begin tag seen, or -1 when there is none.
	 */
	protected int pruneFile(LinkedList lines, String tagBegin, String tagEnd)
	{
		boolean log = logger.isDetailTraceEnabled();
		if(log) { logger.traceDetail("pruneFile: " + tagBegin); }
		
		int insertPos = -1;

		// remove the lines from the begin tag through the end tag
		LinkedList newLines = new LinkedList();
		boolean inDevice = false;
		
		for(int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.get(i);
			if(log) { logger.traceDetail("line: " + line); }
			
			if( line.compareToIgnoreCase(tagBegin) == 0)
			{
				// line to start skipping
				inDevice = true;
				insertPos = i;
			}
			else if(line.compareToIgnoreCase(tagEnd) == 0)
			{
				// end skipping lines
				inDevice = false;
			}
			else if(!inDevice)
			{
				// not part of device object, copy to another linked list
				newLines.add(line);
				
				if(log) { logger.traceDetail("keep line: " + line); }
			}
			else
			{
				// inside a device object, don't save the line
				if(log) { logger.traceDetail("remove line: " + line); }
			}
		}
		
		// remove all lines 
		lines.clear();
		
		// add the remaining lines from the scan (if any)
		for(int i = 0; i < newLines.size(); i++)
		{
			lines.add(newLines.get(i));
		}
		
		if(log)
		{
			logger.traceDetail("lines.size: " + lines.size() + "." +
				               " insertPos: " + insertPos);
		}
		return insertPos;
	}
	

	/** find the first line that matches the input text */
	protected int findTag(LinkedList lines, String tag)
	{
		for(int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.get(i);

			// The whole line must match, ignoring case; a line with extra text after the tag is
			// not found.
			if( line.compareToIgnoreCase(tag) == 0)
			{
				// tag ends line
				return i;
			}
		}
		return -1;
	}

	/** find the first line that begins with the input text */
	protected int findTagPrefix(LinkedList lines, String tag)
	{
		for(int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.get(i);

			// Unlike findTag, this match is case-sensitive and only checks the start of the line.
			if( line.startsWith(tag) )
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Search the file for the device USN (update sequence number) and return the number if found
	 * @param lines lines from the options file
	 * @param fcdId id of the storage area (an FCD id)
	 * @return device numbering, return -1 if not found
	 */
	protected Integer getFcdUSN(LinkedList lines, Id fcdId)
	{
		Integer ii;
		String usnstr = makeDeviceUSN(fcdId, null);

		// The prefix is "* " (2) + device name (36) + " USN=" (5) = 43 characters, so for "* <id>
		// USN=12" the substring below is "12".
		int usnlen = usnstr.length();
		
		for(int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.get(i);

			if( line.startsWith(usnstr) )
			{
				// format of line:  * <fcd id> USN=1234
				String s = line.substring(usnlen);  // text after the = sign
				ii = new Integer(s);
				return ii;
			}
		}
		// not found
		ii = -1;
		return ii;
	}
	
	/**
	 * Create a timestamp comment for the options file
	 */
	protected String getTimeStamp()
	{
    	Date d = new Date();
		// The leading "* " makes the timestamp a comment line in the options file.
		return "* " + d.toString();
	}
	
	/** write out the file through the filename 
	 */
	protected void writeFile(LinkedList lines, String filename)
	{
		File fi = new File(filename);
		
		writeFile(lines, fi);
	}
	
	/**
	 * write out the file through the file object
	 */
	protected void writeFile(LinkedList lines, File fi)
	{
		BufferedWriter wtr = null;
		
		try
		{
			// write with the default charset and the platform line separator
			wtr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fi), Charset.defaultCharset()));
			
			for(int i = 0; i < lines.size(); i++)
			{
				String line = (String)lines.get(i);
				wtr.write(line);
				// newLine() uses the platform separator, so a file read with CRLF endings is
				// written with LF on Unix.
				wtr.newLine();
				logger.traceDetail("wrote line to options file: " + line);
			}
			wtr.flush();
			wtr.close();
			// Set to null after a successful close so the finally block does not close it again.
			wtr = null;
		}
		catch (IOException e)
		{
			logger.error("Failed to write TSM options file: " + fi.getPath(), e);
			// Convert to Engine Runtime Exception
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_TSM_WRITE_OPT_FILE, 
                    new Object[] {fi.getPath()});
		}
		finally
		{
			if(wtr != null)
			{
				try {wtr.close(); } catch (IOException closeEx) {logger.warn("Unable to close TSM options file: " + fi.getPath(), closeEx);}
			}
		}
	}
	
	/** 
	 * Copy the file to the destination. The destination is overwritten by this method
	 * @param sourceFilename full filename of the source options file (read)
	 * @param destFilename full filename of the destination options file (write)
	 */
	protected long copyFile(String sourceFilename, String destFilename)
	{
		logger.traceDetail("copyFile, source: " + sourceFilename + ", destination: " + destFilename);
		
		File fi1 = new File(sourceFilename);
	    File fi2 = new File(destFilename);
	    
	    // copy raw bytes so the line endings are kept as they are
	    byte[] buf = new byte[8192]; // 8K
	    long bytesWritten = 0;
	    int bytes = 0;
	    
	    RandomAccessFile in = null, out = null;
	    
	    // truncate the destination file
	    try
	    {
	    	// The destination is truncated before the source is opened, so if the source cannot be
	    	// opened or read, the destination is left empty or partly written.
	    	out = new RandomAccessFile(fi2, "rw");
	    	FileChannel fch = out.getChannel();
	    	fch.truncate(0);
	    	logger.traceDetail("truncated destination options file: " + destFilename);
		}
		catch (FileNotFoundException fnfe)
		{
			logger.error("Failed to open TSM options file: " + destFilename, fnfe);
			// Convert to Engine Runtime Exception
			throw new EngineRuntimeException(fnfe, ExceptionCode.CONTENT_FCP_TSM_LOAD_OPT_FILE, 
                                             new Object[] {destFilename});
		}
		catch (IOException ioe)
		{
			logger.error("Failed to truncate TSM options file: " + destFilename, ioe);
			// Convert to Engine Runtime Exception
			throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_FCP_TSM_WRITE_OPT_FILE, 
                                             new Object[] {destFilename});
		}
	    
	    // copy the bytes over
		try 
		{
		    in = new RandomAccessFile(fi1, "r");
		    
		    // read returns -1 only at end of file; a count of 0 just writes nothing.
		    while((bytes = in.read(buf)) >= 0)
		    {
		    	out.write(buf, 0, bytes);
		    	bytesWritten += bytes;
		    }
		}
		catch (FileNotFoundException fnfe)
		{
			logger.error("Failed to open TSM options file: " + sourceFilename, fnfe);
			// Convert to Engine Runtime Exception
			throw new EngineRuntimeException(fnfe, ExceptionCode.CONTENT_FCP_TSM_LOAD_OPT_FILE, 
                                             new Object[] {sourceFilename});
		}
		catch (IOException ioe)
		{
			logger.error("Failed to copy TSM options file: " + sourceFilename + " : " + destFilename, ioe);
			// Convert to Engine Runtime Exception
			throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_FCP_TSM_WRITE_OPT_FILE, 
                    new Object[] {sourceFilename + " : " + destFilename});
		}
		finally
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
				if(out != null)
				{
					// Forces the copied bytes and file metadata to disk before closing, so the
					// copy is durable once this method returns.
					out.getChannel().force(true);
					out.close();
				}
			}
			catch (IOException e)
			{
				logger.error("failed to close TSM options file after copy", e);
			}
		}
	    logger.traceDetail("copied " + bytesWritten + " bytes");
	    return bytesWritten;
	}
	
	private static boolean isUnixPlatform(TsmParams params)
	{
		// A non-empty DSMI directory selects the Unix variant; a null or empty one selects the
		// Windows variant.
		String dsmiDir = params.get_dsmiDir();
		if (dsmiDir != null && dsmiDir.length() > 0)
		{	// dsmiDir specified, assume unix
			return true;
		}
		else
		{
			return false;
		}
	}
}
