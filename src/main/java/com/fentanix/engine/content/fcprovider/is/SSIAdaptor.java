package com.fentanix.engine.content.fcprovider.is;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FixedDeviceStateCache;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.is.fntypes.FN_IS_DOC_AnnotationID;
import com.fentanix.engine.is.fntypes.FN_IS_DocIdAndMode;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_INX_IndexDesc;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.SSI_EM_DocClassGUIDs;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.ssi.SSI;
import com.fentanix.engine.is.ssi.SSI_CE;
import com.fentanix.engine.is.ssi.SSI_EM;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps one IS content session (SSI) and one administrative session (SSI_EM). It holds at most one
 * open content element, together with the doc, page, offset and size needed to reopen it.
 */
public class SSIAdaptor
{
	private static final Logger logger = Logger.getLogger(SSIAdaptor.class, SubSystem.FixedContentProvider);

	// for logging purposes
	private static final String ADAPTOR_NAME = "SSIAdaptor";

	// construction params
	private String imsName;

	private String userName;

	private String password;

	private String defaultDocClass;

	private String csmCaches;

	private String isTempDir;

	private Id fcdGuid;

	private int timeout;

	// SSI session variables
	private volatile SSI ssi = null;

	/**
	 * A null element with doc and page still set means the element was closed between reads and
	 * can be reopened.
	 */
	private volatile SSI_CE currentSSI_CE = null;

	private volatile SSI_EM ssi_em = null;

	// Encapsulation variables
	private Long currentDocNum = null;

	private Integer currentPageNum = null;

	/**
	 * This is the byte position within the current element. It is kept across closes so reopen can
	 * seek back to it.
	 */
	private long currentOffset = 0;

	/**
	 * This is the size reported at open. Reads at or beyond it return -1.
	 */
	private long currentDocSize = 0;

	// version of IS server that adaptor is connected to
	// it is initialized to null. 
	// It is set to the value returned from IS server upon successful logon. 
	private long[] serverSoftwareVersion = null;

	/**
	 * Length of a GUID string as returned by IS. Longer values are cut to this length.
	 */
	private static final int GUIDStringLen = 38;	// required for fetching GUIDs from IS
	
    private boolean backoffEnabled = false;          // whether an unavailable IMS marks the device unhealthy

	private static int nextAdaptorId = 0; // next id handed out to an instance of SSIAdaptor

	private int adaptorId;

	/**
	 * The PCH events are looked up lazily and cached by updatePCHEventCounter. null means not yet
	 * looked up.
	 */
	private Event logonEvent;

	private Event logonFailedEvent;

	private Event logoffEvent;

	private Event logoffFailedEvent;

	private Event docsCreatedEvent;

	private Event docCretaionFailedEvent;

	private Event docsDeletedEvent;

	private Event docDeletionFailedEvent;

	private Event federatedDocsDeletedEvent;

	private Event federatedDocDeletionFailedEvent;

	private Event annotationsDeletedEvent;

	private Event annotationDeletionFailedEvent;

	private Event federatedDocsLockedEvent;

	private Event pagesCreatedEvent;

	private Event pagesOpenedEvent;

	private Event pageOpenFailedEvent;

	private Event pagesClosedEvent;

	private Event sizeWrittenToISEvent;

	private Event sizeReadFromISEvent;

	private Event pagesSeekedEvent;

	
	/**
	 * SSIAdaptor Constructor.  Initialize state.
	 */
	SSIAdaptor(String imsName, String userName, String password, String defaultDocClass, String csmCachesStr, String isTempDir, Id fcdGuid, int timeout)
	{
		// just assign the values. logon happens later
		this.imsName = imsName;
		this.userName = userName;
		this.password = password;
		this.defaultDocClass = defaultDocClass;		

		// make sure csm caches value has proper format (last name cannot be blank; first name, middle name can be blank)
		if ((csmCachesStr == null) || (csmCachesStr.trim().length() == 0))
		{
			// no caches given. load will not use named caches in this case
			this.csmCaches = null;			
		}
		else
		{
			// caller gave us a valid string. check if it has three parts
			String[] threePartName = csmCachesStr.split(":");
			// split drops trailing empty strings, so a blank last part fails the check while blank
			// first or middle parts pass. For example, ":b:c" gives 3 parts, but "a:b:" gives 2.
			if (threePartName.length != 3)
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_IS_INVALID_CSM_CACHE_NAME, new Object[]{csmCachesStr});
			}

			// The value is stored untrimmed, exactly as given, and passed to logon.
			this.csmCaches = csmCachesStr;
		}
		
		this.isTempDir = isTempDir;		
		this.fcdGuid = fcdGuid;
		// timeout is in milliseconds and is the total budget for all open attempts in retryOpen.
		this.timeout = timeout;

		// assign  unique id to this instance of SSIAdatptor
		this.adaptorId = getNextId();

		// Initialize backoff algorithm setting. Enable/Disable the algorithm.
		this.backoffEnabled = ConfigValueLookup.getValueAsBoolean("Content.ISBackoffEnabled", true);
	}

	/**
	 * Wrapper for SSI.logon()
	 */
	void logon()
	{
		boolean logonSuccess = false;
		try
		{
			// defensive null check. avoid creating new sessions without horizontally closing old ones (there are no known
			// cases of this, but being defensive).
			if (this.ssi != null)
			{
				logger.traceDetail("ssi is not null before logon.  Logging off first");
				// An existing session is logged off before a new one is created, so at most one
				// logged-on SSI session is held.
				this.ssi.logoff();
				updatePCHEventCounter(this.logoffEvent, "Logoff");
			}

			// allocate login session
			this.ssi = new SSI();

			// logon with SSIHelpers.SSI::logon()
			this.ssi.logon(this.imsName, this.userName, this.password, this.defaultDocClass, this.isTempDir, -1, csmCaches,
					this.fcdGuid.toString());
			
			// The version is refreshed on every logon, and downlevelServer reads this value.
			serverSoftwareVersion = this.ssi.getSoftwareVersion(); // get IS version here

			// log IMS server version for tracing 
			if(logger.isDetailTraceEnabled())
			{
				// we need 4 ints to represent the IS version.
				if (null != serverSoftwareVersion && serverSoftwareVersion.length == 4) 
				{
					logger.traceDetail("IS Server version: majorHigh=" + serverSoftwareVersion[0] + "; minorLow=" + serverSoftwareVersion[1] + "; minorNumber=" + serverSoftwareVersion[2] + "; cycleNumber=" + serverSoftwareVersion[3]);
				}
				else
				{
					logger.traceDetail("No software version returned from IS Server");
				}
			}
			
			logonSuccess = true;
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
					null, ExceptionContext.CONTENT_FCP_IS_ADAPTOR_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName });
		}
		finally
		{
			// Success and failure are counted in finally, so every path is recorded exactly once.
			if (logonSuccess)
			{
				updatePCHEventCounter(this.logonEvent, "Logon");
			}
			else
			{
				updatePCHEventCounter(this.logonFailedEvent, "Logon Failures");
			}
		}
	}

	/**
	 * Constructor for configure document classes.
	 * 
	 * @param imsName
	 * @param userName
	 * @param password
	 * @param isTempDir
	 * @param fcdGuid
	 */
	SSIAdaptor(String imsName, String userName, String password, String isTempDir, Id fcdGuid)
	{
		// This instance only opens the administrative SSI_EM session. ssi stays null, so content
		// operations fail their ssi check.
		this.imsName = imsName;
		this.fcdGuid = fcdGuid;
		this.isTempDir = isTempDir;
		
		try
		{
			if (this.ssi_em != null)
			{
				// defensive
				logger.traceDetail("ssi_em is not null.  Performing logoff before a logon");
				this.ssi_em.logoff();
			}

			// allocate login session
			this.ssi_em = new SSI_EM();

			// logon with SSIHelpers.SSI_EM::logon()
			this.ssi_em.logon(imsName, userName, password, isTempDir, -1, fcdGuid.toString());
			
			logger.traceDetail("Admin login suceeded to IS Server");
			
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
					null, ExceptionContext.CONTENT_FCP_IS_ADAPTOR_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName });
		}
	}

	/**
	 * Wrapper for SSI.getContentElt()
	 */
	long open(long docNum, int pageNum)
	{
		// open requires a prior logon. The ssi check fails before any counter or meter is touched.
		FCPUtil.validateParam(this.ssi, "ssi");

		boolean openSuccess = false;
		Duration dur = null;

		try
		{
			// PCH instrumented
			dur = getPCHDurationMeter("Pages Opened", "Page Open Duration");
			if (dur != null)
			{
				dur.start();
			}

			// This check is inside the try, so a double open still counts as an open failure and
			// still stops the duration meter.
			if (this.currentSSI_CE != null)
			{
				// open called more than once before close. This is a caller issue.
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
						null, ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN,
						null);
			}

			logger.traceDetail(getAdaptorName() + " opening docNum: [" + docNum + "]  pageNum: [" + pageNum + "]");

			// reset currentDocSize to 0 in case we take error path
			this.currentDocSize = 0;

			try
			{
				// Get a handle to the SSI_ContentElt object and get total # of bytes in the object
				this.currentSSI_CE = retryOpen(docNum, pageNum);
				
				// Doc number, page number and offset are set only after the element opened and
				// reported its size. A failed open leaves the previous values and a size of 0.
				this.currentDocSize = this.currentSSI_CE.size();
				
				// set/reset encapsulation fields at the end.
				this.currentDocNum = docNum;
				this.currentPageNum = pageNum;
				this.currentOffset = 0;

			}
			catch (Exception e)
			{
				// A CE_OPEN_FAILED raised by retryOpen is rethrown as is, so it is not wrapped
				// twice. Any other failure, including a rethrown SSI_Exception, is wrapped.
				if ((e instanceof EngineRuntimeException) && 
					(((EngineRuntimeException)e).getExceptionCode() == ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED))
				{
					throw ((EngineRuntimeException)e);
				}
				
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
						null, ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT,
						new Object[]
						{ getAdaptorName(), this.fcdGuid, this.imsName, docNum, pageNum });
			}
			openSuccess = true;
			return currentDocSize;
		}
		finally
		{
			if (openSuccess)
			{
				updatePCHEventCounter(this.pagesOpenedEvent, "Pages Opened");
			}
			else
			{
				updatePCHEventCounter(this.pageOpenFailedEvent, "Pages Open Failures");
			}
			if (dur != null)
			{
				dur.stop();
			}
		}
	}

	/**
	 * Wraps call to tryOpen in a retry sequence with multiple failure recovery paths,
	 * the last of which logs on to the IS server again. Malformed parameters are not retried.
	 * 
	 * @param docNum
	 * @param pageNum
	 * @return instance of open SSI_CE
	 * @throws SSI_Exception
	 */
	private SSI_CE retryOpen(long docNum, int pageNum) throws SSI_Exception
	{
		/** Time in milliseconds to recover */
		long startTime = System.currentTimeMillis();
		// The first attempt always runs. The second and third run only while elapsed time is below
		// the timeout, so at most three opens are made per call.
		int openAttempts = 1;

		// make one attempt to open doc content		
		SSI_CE ssi_ce = tryOpen(docNum, pageNum, this.timeout); 

		// if failed, try once more within the remaining time
		if (ssi_ce == null)
		{
			long elapsedTime = System.currentTimeMillis() - startTime;
			if (elapsedTime < this.timeout)
			{
				logger.info(getAdaptorName() + " attempting to recover opening docNum: [" + docNum + "]  pageNum: [" + pageNum + "] after closing current IS connection.");
				
				openAttempts++;
				
				// The second attempt gets only what is left of the timeout budget. For example,
				// with timeout 30000 ms and a first attempt that fails after 12000 ms, it runs
				// with a 18000 ms limit.
				ssi_ce = tryOpen(docNum, pageNum, (int)(this.timeout - elapsedTime));
				if (ssi_ce != null)
				{
					logger.info(getAdaptorName() + " successfully recovered and opened docNum: [" + docNum + "]  pageNum: [" + pageNum + "] in " + (System.currentTimeMillis() - startTime) + "(ms) on attempt " + openAttempts + " which re-opens document after closing current IS connection.");
				}
			}
		}
        
        // if failed, Logoff & logon to IS Server and re-open.
        if (ssi_ce == null)
        {
        	// Elapsed time is measured again here, so a slow second attempt can use up the budget
        	// and skip the logoff/logon path entirely.
        	long elapsedTime = System.currentTimeMillis() - startTime;
        	if (elapsedTime < this.timeout)
        	{
        		logger.info(getAdaptorName() + " attempting to recover opening docNum: [" + docNum + "]  pageNum: [" + pageNum + "] after logging off and logging back in.");
        		
        		// close/logon current IS server connection
        		logon();
        		
        		// re-open again
        		openAttempts++;
        	
    			ssi_ce = tryOpen(docNum, pageNum, (int)(this.timeout - elapsedTime));
    			if (ssi_ce != null)
    			{
    				logger.info(getAdaptorName() + " successfully recovered and opened docNum: [" + docNum + "]  pageNum: [" + pageNum + "] in " + (System.currentTimeMillis() - startTime) + "(ms) on attempt " + openAttempts + " which performs IS logoff/logon");
    			}
        	}
        }
        
		// when all attempts exhausted.
		if (ssi_ce == null)
		{
			// A null here means every attempt failed recoverably or was skipped for lack of time.
			// Non-recoverable SSI errors never reach this point because tryOpen rethrows them.
			long elapsedTime = System.currentTimeMillis() - startTime;
			logger.warn(getAdaptorName() + " unable to open docNum: [" + docNum + "]  pageNum: [" + pageNum + "] after " + openAttempts + " attempts in " + elapsedTime + "(ms)");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT, new Object[] { getAdaptorName(), this.fcdGuid, this.imsName, docNum, pageNum });
		}
		return ssi_ce;
	}

	/**
	 * Attempts to open a content element. Recoverable error paths return
	 * null. Errors known to be non-recoverable are rethrown.
	 * 
	 * @param docNum
	 * @param pageNum
	 * @return instance of an open SSI_CE
	 * @throws SSI_Exception
	 */
	private SSI_CE tryOpen(long docNum, int pageNum, int cancelOpenTimeoutMs) throws SSI_Exception
	{
		// A recoverable failure returns null so retryOpen can try again. A non-recoverable one is
		// rethrown as the original SSI_Exception.
		try
		{
	        // Log on if necessary.
	        if( ssi == null )
	        {
	        	logon();
	        }
	        
	         // get content element with timeout
	        SSI_CE ssi_ce = ssi.getContentElt(docNum, pageNum, cancelOpenTimeoutMs);
	        
	        return ssi_ce;
		}
		catch (SSI_Exception e)
		{
			// do not retry on IS extended errors that are not recoverable
	        boolean recoverable = true;
	        // Three checks run in order: the numeric error in the error tuple, then the error
	        // code, then the exception text. Any match marks the error as non-recoverable, so
	        // further retries are skipped.
	        FN_IS_ErrorTuple errorTuple = e.getErrorTuple();
	        if (errorTuple != null)
	        {
	        	long errNum = errorTuple.getErrNum();
	        	if (errNum == 788529166) // to avoid retries
	        	{
	        		recoverable = false;
	    		}
	        }
	        if(recoverable && e.getErrorCode() != null)
	        {
	        	String errorCode = e.getErrorCode();
	        	if (errorCode.equals("IS_SSI_5010")) // to avoid retries
	    		{
	        		recoverable = false;
	    		}	
	        	else if (errorCode.equals("IS_SSI_5113")) // to avoid retries
	        	{
	        		recoverable = false;
	        	}
	        }
	        // This matches on the whole exception string. A code that appears anywhere in the
	        // message, including nested text, counts.
	        if(recoverable && e.toString() != null)
	        {
	        	String errMsg = e.toString();
	        	if (errMsg.contains("IS_SSI_8204")) // to avoid retries
	        	{
	        		recoverable = false;
	        	}
	        	else if (errMsg.contains("IS_SSI_8205")) // to avoid retries
	        	{
	        		recoverable = false;
	        	}
	        	else if (errMsg.contains("IS_SSI_8209")) // to avoid retries
	        	{
	        		recoverable = false;
	        	}
	        }

	        if(recoverable == false)
	        {
	        	logger.warn(getAdaptorName() + " encounterd non-recoverable error attemping to open docNum: [" + docNum + "]  pageNum: [" + pageNum + "]. Exception=" + e.toString());
	        	throw e;
	        }
	        
			logger.warn(getAdaptorName() + " encounterd recoverable error attemping to open docNum: [" + docNum + "]  pageNum: [" + pageNum + "]. Exception=" + e.toString());
			return null;
		}
	}
	
	/**
	 * Attempts to reopen the document that was last opened.
	 * Uses current instance's detailed state info to do so.
	 */
	private void reopen()
	{
		// to reduce overhead when not in detail trace mode
		boolean islog = logger.isDetailTraceEnabled();
		
        // Doc and page are null before the first open and after close(). In that case nothing can
        // be reopened and an unexpected-state error is thrown.
        if (this.currentDocNum != null && this.currentPageNum != null)
        {
        	boolean openSuccess = false;
    		Duration dur = null;

    		try
    		{
    			// PCH instrumented
    			dur = getPCHDurationMeter("Pages Opened", "Page Open Duration");
    			if (dur != null)
    			{
    				dur.start();
    			}

    			// get content element with retries
				this.currentSSI_CE = retryOpen(this.currentDocNum, this.currentPageNum);

                // fast forward or seek to currentOffset if currentOffset was set to something other than 0.
                if ((this.currentOffset> 0) && 
                	(this.currentOffset <= this.currentDocSize))
                {
					// The freshly opened element starts at 0, so the seek is from the beginning.
					// When the offset is 0 it is already in place, and an offset beyond the size
					// is not restored.
					this.currentSSI_CE.seek(this.currentOffset, 0);

					if(islog)
					{
						logger.traceDetail(getAdaptorName() + " reopened docNum=" + this.currentDocNum + "; pageNum=" + this.currentPageNum + "; currentOffset=" + this.currentOffset);
					}
                }
                openSuccess = true;
        	}
    		catch (Exception e)
    		{
    			if ((e instanceof EngineRuntimeException) && 
        			(((EngineRuntimeException)e).getExceptionCode() == ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED))
    			{
    				throw ((EngineRuntimeException)e);
    			}
    			
    			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
    					null, ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT,
    					new Object[]
    	        		{ getAdaptorName(), this.fcdGuid, this.imsName, this.currentDocNum, this.currentPageNum });
    		}
    		finally
    		{
    			if (openSuccess)
    			{
    				updatePCHEventCounter(this.pagesOpenedEvent, "Pages Opened");
    			}
    			else
    			{
    				updatePCHEventCounter(this.pageOpenFailedEvent, "Pages Open Failures");
    			}
    			if ( dur != null)
    			{
    				dur.stop();
    			}
    		}
        }
        else
        {
			// having null params so wasn't opened yet.
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
					null, ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT,
					null);
        }
	}

	/**
	 * Wrapper for SSI_CE.read()
	 */
	int read(byte[] buffer, int offset, int len)
	{
		// to reduce overhead when not in detail trace mode
		boolean islog = logger.isDetailTraceEnabled();
		
		FCPUtil.validateParam(buffer, "buffer", len, -1);
		
        // Reaching or passing the end returns -1 without touching the element or reopening. This
        // also holds after a failed open, because currentDocSize is reset to 0.
        if (currentOffset >= currentDocSize)
        {
        	// just return -1. caller know to quit reading after last byte is read.
        	return -1; 
        }

        // The element may have been closed after the previous read. reopen() restores it from the
        // saved doc number, page number and offset.
        if (this.currentSSI_CE == null)
        {
            reopen(); // throws exception if cannot be re-opened
        }
        if (this.currentSSI_CE == null)
        {
        	throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
					null, ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT,
					null);
        }
        int numRead = 0;
        Duration dur = null;
        try
        {
        	// PCH instrumented
        	dur = getPCHDurationMeter("Total Bytes Read From IS", "Page Read Duration");
			if (dur != null)
			{
				dur.start();
			}

			numRead = this.currentSSI_CE.read(buffer, offset, len);
			// The offset advances before the end-of-document check. After an overrun,
			// currentOffset stays past currentDocSize and the next read returns -1.
			this.currentOffset += numRead;

			// handle the case where we read past the end of the document content.
			if (this.currentOffset > this.currentDocSize)
			{
				// minus overflown bytes read. count actual bytes read " + numToRead.
				long prevOffset = this.currentOffset - numRead; 
				// For example, with size 100 and offset 90, a read returning 20 gives offset 110
				// and prevOffset 90. That leaves 10 remaining, and the read is rejected.
				int remaining = (int)(this.currentDocSize - prevOffset);
				logger.warn(getAdaptorName() + " read " + numRead + " bytes when current doc only has " + remaining + " bytes remaining.");
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null,
								ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT,
		                		new Object[]{ getAdaptorName(), this.fcdGuid, this.imsName,
								this.currentDocNum, this.currentPageNum });
			}

			updatePCHEventCounter(this.sizeReadFromISEvent, "Total Bytes Read From IS", numRead);
			
        }
        catch (SSI_Exception e)
        {
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null,
					ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT,
	        		new Object[]{ getAdaptorName(), this.fcdGuid, this.imsName,
					this.currentDocNum, this.currentPageNum });
        }
		finally
		{
			if (dur != null)
			{
				dur.stop();
			}
		}

		// close the element after each read when the operation may not run entirely within this server;
		// a later read or seek reopens it at currentOffset.
		if(!CallState.getCallContext().getCanOptimizeContentOperations())
		{
			try
			{
				if(islog)
				{
					logger.traceDetail(getAdaptorName() 
							+  " closing IS doc after read since operation may NOT run entirely within this server. docNum=" + this.currentDocNum + "; pageNum=" + currentPageNum + "; currentOffset=" + currentOffset);
				}
				// Only the element is closed. Doc number, page number, offset and size are kept,
				// so a later read or seek can reopen at the same position.
				this.currentSSI_CE.close();
				updatePCHEventCounter(this.pagesClosedEvent, "Pages Closed");
			}
	        catch (SSI_Exception e)
	        {
	            // Ignore, but log it.
	            logger.warn(getAdaptorName() + " close failed after read: " + e);
	        }
	        finally
	        {
				// The element is cleared even when close fails, so the next read always reopens
				// rather than reusing a handle in an unknown state.
				this.currentSSI_CE = null;
	        }
		}
		else
		{
			if(islog)
			{
				logger.traceDetail(getAdaptorName()
						+ " not closing IS doc after read since operation runs entirely within this server. currentOffset=" + this.currentOffset);
			}
		}

		return numRead;
	}

	/**
	 * Wrapper for SSI_CE.close()
	 */
	void close()
	{
		try
		{
			// A null element is not an error here. close() can follow a read that already closed
			// the element.
			if( null != this.currentSSI_CE)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail(getAdaptorName() + " closing docNum: [" + currentDocNum + "]  pageNum: [" + currentPageNum + "]");
				}
				this.currentSSI_CE.close();
				updatePCHEventCounter(this.pagesClosedEvent, "Pages Closed");
			}
			else if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail(getAdaptorName() + ".close(): currentSSI_CE is null.  Nothing to close");
			}
		}
		catch (Exception e)
		{
			// Ignore, but log it.
			logger.warn("close failed: " + e);
		}
		finally
		{
			// Doc and page are cleared but offset and size are not. After close, reads that are
			// not already at the end fail instead of reopening.
			this.currentSSI_CE = null;
			this.currentDocNum = null;
			this.currentPageNum = null;
		}
	}

	/**
	 * Wrapper for SSI_CE.seek()
	 */
	long seek(long move, SeekEnum origin)
	{
		// to reduce overhead when not in detail trace mode
		boolean islog = logger.isDetailTraceEnabled();
				
		// The values 0, 1 and 2 are the begin, current and end origins passed to SSI_CE.seek.
		int ssiOrigin = 0; // begin of ssi_ce
		long newOffset = 0;

		if (SeekEnum.BEGIN.equals(origin))
		{
			newOffset = move;
			ssiOrigin = 0; // begin
		}
		else if (SeekEnum.CURRENT.equals(origin))
		{
			// newOffset is computed from the cached offset and size. It is used only when the
			// element has to be reopened; otherwise SSI applies move itself.
			newOffset = this.currentOffset + move;

			ssiOrigin = 1; // current
		}
		else if (SeekEnum.END.equals(origin))
		{
			// For example, with size 100 and END move -10, newOffset is 90.
			newOffset = this.currentDocSize + move;

			ssiOrigin = 2; // end
		}
		else
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_SEEK_ORIGIN,
					new Object[]
					{ origin }, ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName,
							this.currentDocNum, this.currentPageNum });
		}

		Duration openDur = null;
		Duration seekDur = null;

		try
		{
			if (this.currentSSI_CE == null)
			{
				// since this adaptor caches a single IS content element for docNum-pageNum, one would hope that the following is never true.
				// but if they forget to open/close around dispose/reaquire boundary they may end up seeking without an opened element.

				if (this.currentDocNum == null || this.currentPageNum == null)
				{
					// doc not opened sanity check
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
				}
				else
				{
					// everything in order so go ahead and reopen

					// PCH instrumented
					openDur = getPCHDurationMeter("Pages Opened", "Page Open Duration");
					if (openDur != null)
					{
						openDur.start();
					}

					// This reopen is reached only when doc and page are still set, meaning the
					// element was closed after a read rather than by close().
					this.currentSSI_CE = retryOpen(this.currentDocNum, this.currentPageNum);

					if (openDur != null)
					{
						openDur.stop();
						openDur = null;
					}

					// logic similar to reopen
					if ((newOffset > 0) && (newOffset <= this.currentDocSize))
					{
						// seek should return the offset seeked. so record it just in case.						

						seekDur = getPCHDurationMeter("Pages Seeked", "Page Seek Duration");
						if (seekDur != null)
						{
							seekDur.start();
						}

						// The freshly opened element is positioned at 0, so the absolute target is
						// sought from the beginning instead of replaying move from its origin. For
						// example, with offset 40 and CURRENT move 20, this seeks to 60.
						this.currentOffset = this.currentSSI_CE.seek(newOffset, 0); // seek from begin of the freshly opened element

						if (seekDur != null)
						{
							seekDur.stop();
							seekDur = null;
						}						
						if (islog)
						{
							logger.traceDetail(getAdaptorName() + " seek reopened docNum=" + this.currentDocNum + "; pageNum=" + this.currentPageNum + "; currentOffset=" + this.currentOffset);
						}
					}
					else
					{
						// stay on beginning of doc
						this.currentOffset = 0;
					}
				}
			}
			else
			{
				seekDur = getPCHDurationMeter("Pages Seeked", "Page Seek Duration");
				if (seekDur != null)
				{
					seekDur.start();
				}

				// The offset returned by SSI becomes the cached offset, so later reopens resume
				// from wherever SSI actually landed.
				this.currentOffset = this.currentSSI_CE.seek(move, ssiOrigin);

				if (seekDur != null)
				{
					seekDur.stop();
					seekDur = null;
				}								
			}
			
			// The seek is counted only after it succeeds, whether or not a reopen was needed.
			updatePCHEventCounter(this.pagesSeekedEvent, "Pages Seeked");
			return this.currentOffset;
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_SEEK_FAILED, null,
					ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName,
							this.currentDocNum, this.currentPageNum });
		}
		finally
		{
			// belt n braces. Just to be safe. there will be no partial durations
			// loss
			if (openDur != null)
			{
				openDur.stop();
				openDur = null;
			}
			if (seekDur != null)
			{
				seekDur.stop();
				seekDur = null;
			}
		}
	}
	
	/**
	 * Wrapper for SSI.saveNewDocument(File[])
	 */
	long createNewDocument(File[] source, String docClassName)
	{
		FCPUtil.validateParam(this.ssi, "ssi");

		FixedDeviceStateCache fxdevCache = FixedDeviceStateCache.getGlobalInstance();

		boolean createSuccess = false;
		Duration dur = null;

		try
		{
			// PCH instrumented
			dur = getPCHDurationMeter("Total Bytes Written to IS", "Page Write Duration");
			
			if (dur != null)
			{
				dur.start();
			}

			long isDocNum;

			// if doc class not specified use the session's default
			if( docClassName != null ) 
			{
				isDocNum = this.ssi.saveNewDocument(source, docClassName);
			} 
			else 
			{
				isDocNum = this.ssi.saveNewDocument(source);
			}
			// The meter is stopped and cleared right after the save, so it times only the save
			// call. The finally block stops it only on the exception path.
			if (dur != null)
			{
				dur.stop();
				dur = null;
			}

			fxdevCache.setHealthyState(this.fcdGuid, "Image Services FCD", this.imsName);
			
			createSuccess = true;
			
			// Pages are counted as the number of source files, one page per file.
			updatePCHEventCounter(this.pagesCreatedEvent, "Pages Created", source.length);
			
			// get total length of data. PCH uses (int) size.
			if (PCH.isRunning)
			{
				long size = 0;
				for (int i = 0; i < source.length; i++)
				{
					size += source[i].length();
				}
				
				// The total is narrowed to int with intValue. For example, 3,000,000,000 bytes
				// does not fit and is recorded as a negative value, which updatePCHEventCounter
				// then skips.
				updatePCHEventCounter(this.sizeWrittenToISEvent, "Total Bytes Written to IS", Long.valueOf(size).intValue());
			}

			return isDocNum;
		}
		catch (SSI_Exception e)
		{
		    // The device is marked unhealthy only when backoff is enabled and SSI reports the IMS
		    // as unavailable. Other failures leave the device state unchanged.
		    if(backoffEnabled && e.isImsUnavailable())
			{
                fxdevCache.setUnhealthyState(this.fcdGuid, "Image Services FCD", this.imsName);
			}
			
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED,
					null, ExceptionContext.CONTENT_FCP_IS_ADAPTOR_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName });
		}
		finally
		{
			if (createSuccess)
			{
				updatePCHEventCounter(this.docsCreatedEvent, "Documents Created");
			}
			else
			{
				updatePCHEventCounter(this.docCretaionFailedEvent, "Document Creation Failures");
			}

			if (dur != null)
			{
				dur.stop();
			}
		}
	}

	/**
	 * Wrapper for SSI.deleteDocuments(FN_IS_DocIdAndMode[], String)
	 */
	void delete(long docNum, int mode, Id objectStoreId)
	{
		FixedDeviceStateCache fxdevCache = FixedDeviceStateCache.getGlobalInstance();

		// throw complaints as engine runtime type
		FCPUtil.validateParamLong(docNum, "docNum", 0L, 4294967295L); // unsigned
		// docNum must fit an unsigned 32-bit value, from 0 to 4294967295. mode must be 1, 2 or 3.
		FCPUtil.validateParamInt(mode, "mode", 1, 3);
		FCPUtil.validateParam(objectStoreId, "objectStoreId");
		FCPUtil.validateParam(this.ssi, "ssi");

		// A docNum of 0 passes validation and then returns without calling the server. No delete
		// counters are recorded in that case.
		if (docNum == 0)
		{
			logger.traceDetail("IS docNum is 0, will not attempt to delete the IS doc");
			return;
		}
		
		boolean deleteSuccess = false;

		try
		{
			FN_IS_DocIdAndMode[] docIdAndModes = new FN_IS_DocIdAndMode[1];
			docIdAndModes[0] = new FN_IS_DocIdAndMode(docNum, mode);

			this.ssi.deleteDocuments(docIdAndModes, objectStoreId.toString());

			deleteSuccess = true;
			fxdevCache.setHealthyState(this.fcdGuid, "Image Services FCD", this.imsName);
			
		}
		catch (SSI_Exception e)
		{
		    if(backoffEnabled && e.isImsUnavailable())
		    {
                fxdevCache.setUnhealthyState(this.fcdGuid, "Image Services FCD", this.imsName);
		    }
			
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED, null,
					ExceptionContext.CONTENT_FCP_IS_DELETE_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName,
							Long.toString(docNum), Integer.toString(mode),
							objectStoreId });
		}
		finally
		{
			if (deleteSuccess)
			{
				// Mode 1 is counted as a plain document. Modes 2 and 3 are counted as federated
				// documents.
				if (mode == 1)
				{
					updatePCHEventCounter(this.docsDeletedEvent, "Documents Deleted");
				}
				else
				{
					updatePCHEventCounter(this.federatedDocsDeletedEvent, "Federated Documents Deleted");
				}
			}
			else
			{
				if (mode == 1)
				{
					updatePCHEventCounter(this.docDeletionFailedEvent, "Document Deletion Failures");
				}
				else
				{
					updatePCHEventCounter(this.federatedDocDeletionFailedEvent, "Federated Document Deletion Failures");
				}
			}
		}
	}

	/**
	 * Wrapper for SSI.deleteAnnotation(long, int, FN_IS_DOC_AnnotationID, String)
	 */
	void deleteAnnotation(long docNum, int pageNum, int annotIdHi, int annotIdLow, Id objectStoreId) throws SSI_Exception
	{
		FCPUtil.validateParam(this.ssi, "ssi");

		FN_IS_LongCardinal[] isAnnotationIdValues = new FN_IS_LongCardinal[2];
		isAnnotationIdValues[0] = new FN_IS_LongCardinal(annotIdHi);
		isAnnotationIdValues[1] = new FN_IS_LongCardinal(annotIdLow);

		FN_IS_DOC_AnnotationID isAnnotationId = new FN_IS_DOC_AnnotationID(isAnnotationIdValues);

		boolean deleteSuccess = false;

		try
		{
			// objectStoreId is not validated here and must be non-null. An SSI_Exception from the
			// delete reaches the caller unwrapped, after the failure counter is updated.
			this.ssi.deleteAnnotation(docNum, pageNum, isAnnotationId, objectStoreId.toString());
			deleteSuccess = true;
		}
		finally
		{
			if (deleteSuccess)
			{
				updatePCHEventCounter(this.annotationsDeletedEvent, "Annotations Deleted");
			}
			else
			{
				updatePCHEventCounter(this.annotationDeletionFailedEvent, "Annotation Deletion Failures");
			}
		}
		
	}
	
	/**
	 * Wrapper for SSI.isCachedLocally()
	 */
	boolean isContentCached()
	{
		FCPUtil.validateParam(this.ssi, "ssi");

		return this.ssi.isCachedLocally();
	}

	/**
	 * Query for doc existance on server.
	 * 
	 * @param docNum
	 * @return if docNum exists on server
	 */
	boolean exists(long docNum)
	{
		FCPUtil.validateParam(this.ssi, "ssi");

		try
		{
			// a doc exists if it has at least one content element
			int numElts = ssi.getNumContentElts(docNum);

			// A document with zero content elements is reported as absent.
			return (numElts > 0);
		}
		catch (SSI_Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_EXISTS_FAILED, null,
					ExceptionContext.CONTENT_FCP_IS_CE_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName, docNum,
							"N/A" });
		}
	}

	/**
	 * Returns true when the server is below 4.0.40, when no version was returned, or when fewer
	 * than three parts were returned.
	 */
	boolean downlevelServer()
	{
		boolean needs_patch = true;
		// Versions are compared part by part on the first three values, against 4.0.40. For
		// example, 4.0.39 or 3.9.99 gives true, while 4.0.40 or 4.1.0 gives false.
		if (null != serverSoftwareVersion && serverSoftwareVersion.length >= 3) 
		{
			int[] target_version = { 4, 0, 40 };
			// The first part that differs decides the result. If all three parts are equal, the
			// result is false.
			for (int i = 0; i < 3; ++i) 
			{
				if (serverSoftwareVersion[i] != target_version[i]) 
				{
					if (serverSoftwareVersion[i] < target_version[i]) 
					{
						needs_patch = true;
					} 
					else 
					{
						needs_patch = false;
					}
					break;
				}
				else
					needs_patch = false;
			}
		}
		/* else if retrieval of version is not successful
		 * we err on the side of the caution
		 * and again try to lockdown document
		 * even if the IS server doesn't support 
		 * lock down document. */
		return needs_patch;
	}
	
	/**
	 * Wrapper for SSI.lockdown(FN_IS_DocIdAndMode[])
	 */
	void lockdown(long docNum, int mode)
	{
		// Unlike delete, a docNum of 0 is passed through to the server.
		FixedDeviceStateCache fxdevCache = FixedDeviceStateCache.getGlobalInstance();
		
		FCPUtil.validateParamLong(docNum, "docNum", 0L, 4294967295L); // unsigned
		FCPUtil.validateParamInt(mode, "mode", 1, 3);

		FCPUtil.validateParam(this.ssi, "ssi");

		try
		{
			FN_IS_DocIdAndMode[] docIdAndModes = new FN_IS_DocIdAndMode[1];
			docIdAndModes[0] = new FN_IS_DocIdAndMode(docNum, mode);

			this.ssi.lockdown(docIdAndModes);

			updatePCHEventCounter(this.federatedDocsLockedEvent, "Federated Documents Locked");
			fxdevCache.setHealthyState(this.fcdGuid, "Image Services FCD", this.imsName);
		}
		catch (SSI_Exception e)
		{
		    if(backoffEnabled && e.isImsUnavailable())
			{
                fxdevCache.setUnhealthyState(this.fcdGuid, "Image Services FCD", this.imsName);
			}
			
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_LOCKDOWN_FAILED, null,
					ExceptionContext.CONTENT_FCP_IS_LOCKDOWN_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName,
							Long.toString(docNum), Integer.toString(mode) });
		}
		catch (Exception e)
		{
			// Validation failures occur before this try, so they reach the caller unwrapped. Only
			// failures during the lockdown call are wrapped here.
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_LOCKDOWN_FAILED, null,
					ExceptionContext.CONTENT_FCP_IS_LOCKDOWN_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName,
							Long.toString(docNum), Integer.toString(mode) });
		}
	}

	/**
	 * Wrapper for SSI_EM.getAllDocClassGUIDs()
	 */
	GCDObject getAllDocClasses()
	{
		FCPUtil.validateParam(this.ssi_em, "ssi_em");

		try
		{
			// Get a GCD object to hold the doc class names and GUIDs
			GCDObject gcdObj = new GCDObject();

			// The three attributes are filled in parallel, one value per doc class in the same
			// order. Their indexes line up.
			GCDAttribute docClassNameAttr = gcdObj.addAttribute(GCDAttributeId.PROV_DEVICE_DOC_CLASS_NAME);
			GCDAttribute domainIdAttr = gcdObj.addAttribute(GCDAttributeId.PROV_DEVICE_DOMAIN_ID);
			GCDAttribute objectStoreIdAttr = gcdObj.addAttribute(GCDAttributeId.PROV_DEVICE_OBJECT_STORE_ID);

			// Retrieve document class GUIDs from the IS server
			List<SSI_EM_DocClassGUIDs> docClassGuids = this.ssi_em.getAllDocClassGUIDs();

			// A null or empty list still returns a GCDObject, with the attributes present but no
			// values.
			if (docClassGuids != null && !docClassGuids.isEmpty())
			{
				logger.traceDetail("Number of doc class GUIDs: " + docClassGuids.size());
				SSI_EM_DocClassGUIDs dcguid;
				Iterator<SSI_EM_DocClassGUIDs> iter = docClassGuids.iterator();
				while (iter.hasNext())
				{
					dcguid = iter.next();

					logger.traceDetail("Doc Class GUID: " + dcguid);
                    // One bad class name aborts the whole listing through the outer catch, so no
                    // partial result is returned.
                    validateDocClassName(dcguid.getDocClassName(), false);
                    docClassNameAttr.addValue(dcguid.getDocClassName().trim());
					
                    // GUIDs are trimmed and cut to 38 characters. A shorter value makes substring
                    // throw, and that is reported as a retrieval failure.
                    domainIdAttr.addValue(dcguid.getDefDomainGUID().trim().substring(0, GUIDStringLen));
					
                    objectStoreIdAttr.addValue(dcguid.getDefObjStoreGUID().trim().substring(0, GUIDStringLen));
				}
			}
			else
			{
				logger.warn("No document class GUIDs returned from Image Services");
			}

			return gcdObj;
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_IS_FAILED_RETRIEVE_DOC_CLASSES,
					null, ExceptionContext.CONTENT_FCP_IS_ADAPTOR_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName });
		}
	}

	/**
	 * Wrapper for SSI_EM.getPropertiesOfDocClass()
	 */
	GCDObject getDocClassProperties(String docClassName)
	{
		FCPUtil.validateParam(this.ssi_em, "ssi_em");

		try
		{
			// Validate doc class name
			validateDocClassName(docClassName, false);

			// Get a GCD object to hold the property names and types
			GCDObject gcdObject = new GCDObject();

			gcdObject.addAttribute(GCDAttributeId.PROV_DEVICE_DOC_CLASS_NAME);
			gcdObject.putStringValue(GCDAttributeId.PROV_DEVICE_DOC_CLASS_NAME, docClassName);

			// Names and types are added in pairs, so index i of each attribute describes the same
			// property.
			GCDAttribute propNameAttr = gcdObject.addAttribute(GCDAttributeId.PROV_DEVICE_PROPERTY_NAME);
			GCDAttribute propTypeAttr = gcdObject.addAttribute(GCDAttributeId.PROV_DEVICE_DATA_TYPE);

			// Retrieve the list of object properties for the given doc class name from the IS server
			List<FN_IS_INX_IndexDesc> dcprops = this.ssi_em.getPropertiesOfDocClass(docClassName, 0);

			if (dcprops != null && !dcprops.isEmpty())
			{
				logger.traceDetail("Number of properties for doc class [" + docClassName + "]: " + dcprops.size());

				FN_IS_INX_IndexDesc prop;
				Iterator<FN_IS_INX_IndexDesc> iter = dcprops.iterator();
				while (iter.hasNext())
				{
					prop = iter.next();

					logger.traceDetail("Doc Class property: " + prop);

					propNameAttr.addValue(prop.getIndexName().getString().trim());
					propTypeAttr.addValue(prop.getType().getCardinal());
				}
			}

			return gcdObject;
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_IS_FAILED_RETRIEVE_DOC_PROPS,
					new Object[]
					{ docClassName }, ExceptionContext.CONTENT_FCP_IS_ADAPTOR_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName });
		}

	}

	/**
	 * Wrapper for SSI_EM.configDocClasses()
	 */
	void configureDocClasses(String domainName, String domainGuid, String objectStoreName, String objectStoreGuid, String[] docClassNames)
	{
		FCPUtil.validateParam(ssi_em, "ssi_em");

		try
		{
			this.ssi_em.configDocClasses(domainName, domainGuid, objectStoreName, objectStoreGuid, docClassNames);
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_IS_FAILED_CONFIGURE_DOC_CLASSES,
					new Object[]
					{ domainName, domainGuid, objectStoreName, objectStoreGuid },
					ExceptionContext.CONTENT_FCP_IS_ADAPTOR_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName });
		}
	}

	/**
	 * Wrapper for SSI.logoff()
	 */
	void logoff()
	{
		boolean logoffSuccess = false;

		try
		{
			// Each field is cleared right after its own logoff. If the SSI logoff throws, the
			// SSI_EM session is left open and ssi stays set.
			if (this.ssi != null)
			{
				logger.traceDetail("SSIAdaptor performing SSI logoff: " + toString());
				this.ssi.logoff();
				this.ssi = null;
			}

			if (this.ssi_em != null)
			{
				logger.traceDetail("SSIAdaptor performing SSI_EM logoff: " + toString());
				this.ssi_em.logoff();
				this.ssi_em = null;
			}
			
			// Success is set only after both sessions are logged off without an exception.
			logoffSuccess = true;
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_LOGOFF_FAILED, null,
					ExceptionContext.CONTENT_FCP_IS_ADAPTOR_CONTEXT,
					new Object[]
					{ getAdaptorName(), this.fcdGuid, this.imsName });
		}
		finally
		{
			if (logoffSuccess)
			{
				updatePCHEventCounter(this.logoffEvent, "Logoff");
			}
			else
			{
				updatePCHEventCounter(this.logoffFailedEvent, "Logoff Failures");
			}
		}
	}

	/**
	 * Helper to more easily tie instances of this class to log messages.
	 * 
	 * @return identifier for this class and instance of this class.
	 */
	private String getAdaptorName()
	{
		return ADAPTOR_NAME + "(" + this.adaptorId + ")";
	}

	/**
	 * Unique ID generator for tracking instances of this class by a number rather than instance's hashcode/toString result.
	 * 
	 * @return new id.
	 */
	private static synchronized int getNextId()
	{
		// Synchronized so that concurrent constructors never receive the same id.
		return nextAdaptorId++;
	}

	/**
	 * Validate the doc class name
	 * 
	 * @param docClassName
	 *        doc class name to validate
	 */
	void validateDocClassName(String docClassName, boolean emptyAllowed)
	{
		// throw complaints as engine runtime type
		int len = 0;

		// Length is measured after trimming. Names longer than 18 characters are rejected, and
		// null or blank names are accepted only when emptyAllowed is true.
		if ((docClassName != null) && 
			((len = docClassName.trim().length()) > 0))
		{
			// For example, "  ABC  " is measured as 3 characters and passes.
			if (len > 18)
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_IS_INVALID_DOC_CLASS_NAME,
						new Object[]
						{ docClassName }, ExceptionContext.CONTENT_FCP_STRING_LENGTH_EXCEEDS_MAX,
						new Object[]
						{ Integer.toString(len), Integer.toString(18) });
			}
		}
		else if (!emptyAllowed)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_IS_INVALID_DOC_CLASS_NAME,
					new Object[]
					{ docClassName });
		}
	}

	@Override
	public String toString()
	{
		return getAdaptorName() + ": fcdGuid [" + this.fcdGuid + "]; imsName [" + this.imsName + "]";
	}

	private void updatePCHEventCounter(Event cacheEvent, String localCounter)
	{
		updatePCHEventCounter(cacheEvent, localCounter, 1);
	}

	private void updatePCHEventCounter(Event event, String localCounter, int size)
	{
		// Nothing is recorded while PCH is not running, or when size is 0 or less. For example, a
		// read that returns 0 bytes is not counted.
		if (PCH.isRunning)
		{
			if (size > 0)
			{
				if (event == null)
				{
					// cache to local instance to avoid subsequent lookups
					event = PCH.lookupEventByServerCategory("Image Services FCD", this.imsName, localCounter);

					// The counter name must match one of these strings exactly. Any other name is
					// still recorded, but it is looked up again on every call.
					if ("Logon".equals(localCounter))
					{
						this.logonEvent = event;
					}
					else if ("Logon Failures".equals(localCounter))
					{
						this.logonFailedEvent = event;
					}
					else if ("Logoff".equals(localCounter))
					{
						this.logoffEvent = event;
					}
					else if ("Logoff Failures".equals(localCounter))
					{
						this.logoffFailedEvent = event;
					}
					else if ("Documents Created".equals(localCounter))
					{
						this.docsCreatedEvent = event;
					}
					else if ("Document Creation Failures".equals(localCounter))
					{
						this.docCretaionFailedEvent = event;
					}
					else if ("Pages Created".equals(localCounter))
					{
						this.pagesCreatedEvent = event;
					}
					else if ("Documents Deleted".equals(localCounter))
					{
						this.docsDeletedEvent = event;
					}
					else if ("Document Deletion Failures".equals(localCounter))
					{
						this.docDeletionFailedEvent = event;
					}
					else if ("Federated Documents Deleted".equals(localCounter))
					{
						this.federatedDocsDeletedEvent = event;
					}
					else if ("Federated Document Deletion Failures".equals(localCounter))
					{
						this.federatedDocDeletionFailedEvent = event;
					}
					else if ("Annotations Deleted".equals(localCounter))
					{
						this.annotationsDeletedEvent = event;
					}
					else if ("Annotation Deletion Failures".equals(localCounter))
					{
						this.annotationDeletionFailedEvent = event;
					}
					else if ("Federated Documents Locked".equals(localCounter))
					{
						this.federatedDocsLockedEvent = event;
					}
					else if ("Pages Opened".equals(localCounter))
					{
						this.pagesOpenedEvent = event;
					}
					else if ("Pages Open Failures".equals(localCounter))
					{
						this.pageOpenFailedEvent = event;
					}
					else if ("Pages Closed".equals(localCounter))
					{
						this.pagesClosedEvent = event;
					}
					else if ("Total Bytes Read From IS".equals(localCounter))
					{
						this.sizeReadFromISEvent = event;
					}
					else if ("Total Bytes Written to IS".equals(localCounter))
					{
						this.sizeWrittenToISEvent = event;
					}
					else if ("Pages Seeked".equals(localCounter))
					{
						this.pagesSeekedEvent = event;
					}
				}
				// event is the cached field if set, otherwise the newly looked-up event.
				event.recordEvent(size);

			}
		}
	}

	/**
	 * Returns null whenever PCH is not running, so every caller has to check before start and
	 * stop.
	 */
	private Duration getPCHDurationMeter(String localEvent, String localDuration)
	{
		Duration dur = null;

		if (PCH.isRunning)
		{
			dur = PCH.lookupDurationByServerCategory("Image Services FCD", this.imsName, localEvent, localDuration);
		}

		return dur;
	}	
}
