package com.fentanix.engine.is.ssi;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.is.fntypes.FN_IS_Boolean;
import com.fentanix.engine.is.fntypes.FN_IS_CSM_ObjectAttr;
import com.fentanix.engine.is.fntypes.FN_IS_CSM_ObjectDesc;
import com.fentanix.engine.is.fntypes.FN_IS_Cardinal;
import com.fentanix.engine.is.fntypes.FN_IS_DOC_PageRange;
import com.fentanix.engine.is.fntypes.FN_IS_DOC_PageRangeWithSsn;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_NotifyOption;
import com.fentanix.engine.is.fntypes.FN_IS_Stream;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.fntypes.FN_IS_ThreePartName;
import com.fentanix.engine.is.fntypes.Log;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.FN_IS_RPC_CSM_Service;
import com.fentanix.engine.is.ssi.util.CDCD;
import com.fentanix.engine.is.ssi.util.FN_IS_Util;
import com.fentanix.engine.is.ssi.util.SSI_IMS;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Read-only access to one content element of a document held in a CSM cache. Construction opens
 * the object, migrating it from optical disk into a cache and polling for it when the first open
 * reports the not-found code. After that, read and seek move through a 64 KiB window that is
 * reloaded from the server as needed.
 */
public class SSI_CE extends SSI_Base
{
    private static final String CLASS="SSI_CE";

    //
    //  Member variables
    //
    private boolean m_object_valid;
    private boolean m_own_lock_flag;
    
    //  The SSN, docid and content-element# for document which is open.
    FN_IS_LongCardinal m_ssn;
    FN_IS_LongCardinal m_docNumber;
    FN_IS_Cardinal m_contentEltNumber;
    int m_timeoutMsec;

    //
    //  The Object-handle is used by CSM to associate
    //      subsequent Read and Write operations with the
    //      proper buffers.  The value only has meaning on the
    //      server, so we must hold onto it and send it back
    //      in all reads and writes for this document.
    //
    FN_IS_LongCardinal m_object_handle;

    //
    //  Object attributes returned when the object is opened.
    //
    FN_IS_CSM_ObjectAttr m_object_attributes;

    //
    // Cache connection for this CE.  In the typical case, this is 
    // b_handle.csm (the CSM for storing the document end-to-end).
    // However, if the document is read from a different cache, then
    // it will point to a different Cface.
    //
    FN_IS_RPC_CSM_Service m_csm;

    //
    // checksum information
    //
    FN_IS_Boolean       m_csum_exists;
    /**
     * m_csum is the value reported by the server. m_partial_csum accumulates over buffers read
     * back to back, and m_csum_next_offset is where the next buffer must start for that to
     * continue. Once the sequence is broken, m_csum_valid stays false.
     */
    FN_IS_LongCardinal  m_csum;
    boolean             m_csum_valid;
    int                 m_partial_csum;
    long                m_csum_next_offset;

    //
    // Local buffer state variables
    //
    FN_IS_LongCardinal m_object_length;
    /**
     * Window invariant: m_buffer holds the object bytes from (m_offset - m_valid) up to m_offset,
     * and m_curx is the next byte to hand out, 0 <= m_curx <= m_valid. When m_curx == m_valid, the
     * next read has to reload from the server.
     */
    byte[] m_buffer;
    int m_buffer_length;
    int m_curx;
    int m_valid;
    FN_IS_LongCardinal m_offset;

    //
    // COLD specific fields
    //
    static final int m_COLD_staging_buffer_length = 50000-1;
    int m_COLD_staging_buffer_valid;
    byte[] m_COLD_staging_buffer;
    static final int m_COLD_unc_buffer_length = 50000-1;
    int m_COLD_unc_buffer_valid;
    byte[] m_COLD_unc_buffer;
    /**
     * Where the header scan looks: either the decompressed copy from index 0, or the staging
     * buffer from just past the 96-byte page header.
     */
    byte[] m_buf;
    int m_buf_offset;
    int m_buf_length;
    /**
     * Set by is_COLD_page from whichever form of the character set magic matched.
     * update_COLD_header writes the docid and GUID fields in this byte order.
     */
    boolean m_bigendian;
 
    CDCD m_CDCD;

    // Default polling intervals for retrieving a document that is not in the
    // CSM cache.
    // Polling Inverval: 0.1, 0.5, 1, 2, 3, 5(secs)
    static final long[] DEFAULT_CSM_POLLING_INTERVALS = new long[] {100, 500, 1000, 2000, 3000, 5000};
    
    public static final int SEEK_REL_BEGINNING = 0;
    public static final int SEEK_REL_CURRENT = 1;
    public static final int SEEK_REL_END = 2;
    
	/**
	 * Byte 0 of the object is compared with the page-type constants. The magic is read big-endian
	 * from bytes 48..51, which is 96-48 through 96-45.
	 */
	static final int FN_PAGE_HEADER_SIZE = 96;
	static final int FN_TEXT_IMAGE_PAGE_TYPE = 198;
	static final int FN_CMP_TEXT_IMAGE_PAGE_TYPE= 214;
	static final int FN_CHAR_SET_MAGIC      = 1413565515;  // big endian byte order
	static final int FN_CHAR_SET_MAGIC_REV  = 1263288660;  // little endian byte order
	static final int FN_NOT_COMPRESSED = 0;
	static final int FN_COMPRESSION = 1;
		
    //
    //  Constructor -- caching server CE means we're doing raw operations
    //
    SSI_CE( SSI_IMS ims, SSI_Handle handle, FN_IS_LongCardinal ssn, 
            long docNumber, int contentEltNumber, int timeoutMsec )
    throws FN_IS_RPCException
    {
        // Opens the element or throws FN_IS_RPCException. On return m_object_valid is true,
        // m_object_length is set, and any COLD header rewrite has already been applied to the
        // window.
        String      METHOD = "SSI_CE";
        
        if ( Log.d_enter )
        {
            Log.enter( CLASS, METHOD );
        }
        
        //
        // Initialize base class members -- 
        // 
        b_ims = ims;
        b_handle = handle;

        //
        // default value will point to primary cache (CSM connection 
        // associated with a data handle).
        //
        m_csm = b_handle.csm;
        //
        // Initialize members
        //
        m_object_valid = false;

        // A handle of 0 means nothing is open on the server; close() relies on this to skip
        // closeObject.
        m_object_handle = new FN_IS_LongCardinal( 0);
        m_object_attributes = new FN_IS_CSM_ObjectAttr();
        m_own_lock_flag = false;

        m_csum_exists = new FN_IS_Boolean( false);
        m_csum = new FN_IS_LongCardinal( 0);
        m_csum_valid = false;
        m_partial_csum = 0;
        m_csum_next_offset = 0;

        //
        //  Record docID information for later in trouble-shooting.
        //
        m_ssn = ssn;
        m_docNumber = new FN_IS_LongCardinal( docNumber);
        m_contentEltNumber = new FN_IS_Cardinal( contentEltNumber);
        m_timeoutMsec = timeoutMsec;

        m_buffer = null;
        m_buffer_length = 0;
        m_curx = 0;
        m_valid = 0;
        m_offset = new FN_IS_LongCardinal( 0);

        //
        // initialize COLD fields
        //
        m_COLD_staging_buffer_valid = 0;
        m_COLD_staging_buffer = new byte[50000];
        m_COLD_unc_buffer_valid = 0;
        m_COLD_unc_buffer = new byte[50000];

        m_CDCD = new CDCD();
        
        //
        //  Now, try to open the document.
        //
        FN_IS_CSM_ObjectDesc    object_desc
        = new FN_IS_CSM_ObjectDesc( m_ssn, m_docNumber, m_contentEltNumber);
        FN_IS_Cardinal          object_access_mode = new FN_IS_Cardinal( 1);

         FN_IS_ErrorTuple err = b_handle.csm.openCsumObject( object_desc,
        object_access_mode,
        m_object_handle,
        m_object_attributes,
        m_csum_exists,
        m_csum);

        if ( !err.isSuccess())
        {
            // Only this error code leads to migration and polling. Any other failure of the first
            // open is logged as IS_SSI_8201 and thrown.
            if ( err.getErrNum() == 1291845642L )
            {
                //
                // object not found
                //
                FN_IS_DOC_PageRange page_range = new FN_IS_DOC_PageRange(
                new FN_IS_LongCardinal( docNumber),
                new FN_IS_Cardinal( contentEltNumber),
                new FN_IS_Cardinal( contentEltNumber));
                FN_IS_Cardinal migrate_order = 
                new FN_IS_Cardinal( 1);
                FN_IS_NotifyOption notify_option = 
                new FN_IS_NotifyOption( 
                        new FN_IS_Cardinal( 2),
                        null);
                FN_IS_Cardinal migrate_status = new FN_IS_Cardinal(0);
                FN_IS_Cardinal pages_available = new FN_IS_Cardinal(0);
                FN_IS_LongCardinal request_id = new FN_IS_LongCardinal(0);
                FN_IS_Cardinal pages_in_doc = new FN_IS_Cardinal(0);
                FN_IS_ThreePartName actual_cache_name;
                FN_IS_ThreePartName cache_service_name;

                //
                // Without a local cache index no cache name is passed;
                // otherwise the document is requested into the CSM cache
                // associated with this Handle.
                //
                actual_cache_name = new FN_IS_ThreePartName();
                if ( b_handle.csm_local_inx < 0)
                    cache_service_name = new FN_IS_ThreePartName();
                else
                    cache_service_name = new FN_IS_ThreePartName( 
                            b_handle.csm.getCacheName().getString());

                //
                // Migrate the document from optical disk into the cache.
                //
                err = b_handle.doc.migrateFromOpticalDisk( page_range,
                        cache_service_name,
                        migrate_order,
                        notify_option,
                        migrate_status,
                        pages_available,
                        request_id,
                        pages_in_doc,
                        actual_cache_name);
                if ( !err.isSuccess())
                {
                    FN_IS_RPCException rpce = new FN_IS_RPCException( err);
                    Object[] args = { err.getString() };
                    // This one code is logged under its own message id; in both branches the
                    // exception is thrown.
                    if ( err.getErrNum() == 788529166L)
                    {
                        Log.error( "IS_SSI_8202", rpce, args);
                        Log.debug( "IS_SSI_8202", rpce, args);
                    }
                    else
                    {
                        Log.error( "IS_SSI_8203", rpce, args);
                        Log.debug( "IS_SSI_8203", rpce, args);
                    }
                    throw rpce;
                }

                //
                // At this point the migration has completed.  A pending
                // status (asynchronous completion) is treated as an error.
                //
                if ( migrate_status.getCardinal() == 788529209L)
                {
                    FN_IS_RPCException rpce = new FN_IS_RPCException();
                    Log.error( "IS_SSI_8204", rpce);
                    Log.debug( "IS_SSI_8204", rpce);
                    throw rpce;
                }

                //
                // Completed with timeout is treated as an error as well.
                //
                if ( migrate_status.getCardinal() == 788529171L)
                {
                    FN_IS_RPCException rpce = new FN_IS_RPCException();
                    Log.error( "IS_SSI_8205", rpce);
                    Log.debug( "IS_SSI_8205", rpce);
                    throw rpce;
                }

                //
                // We successfully restored the object.  The question arises, 
                // which cache got the bits?  If the cache is not the local
                // cache, we must now logon to this other CFace for just this
                // docid.
                //
                if ( actual_cache_name.getThreePartName().compareTo( 
                        b_handle.csm.getCacheName().getString()) != 0)
                {
                    Vector namevect = null;
                    int inx = -1;
                    namevect = b_handle.nch.getPageCacheList();  
                    // The position in the page cache list is also used as the index into
                    // b_handle.csm_svc, so the two vectors must stay in step.
                    inx = namevect.indexOf( actual_cache_name.getThreePartName());
                    if ( inx < 0)
                    {
                        FN_IS_RPCException e = new FN_IS_RPCException();
                        Object[] args = { actual_cache_name.getThreePartName() };
                        Log.error( "IS_SSI_8206", e, args);
                        Log.debug( "IS_SSI_8206", e, args);
                        throw e;
                    }

                    // A connection to another cache is logged on at most once per handle and
                    // stored in csm_svc. Later elements opened from the same cache reuse it.
                    if ( b_handle.csm_svc.elementAt( inx) == null)
                    {
                        FN_IS_RPC_CSM_Service csm = null;
                        FN_IS_Cardinal access_mode = new FN_IS_Cardinal( 7);
                        csm = new FN_IS_RPC_CSM_Service( b_handle.sec, 
                                new FN_IS_String( actual_cache_name.getThreePartName()), 
                                access_mode, b_handle.nch);
                        err = csm.logon();
                        if ( !err.isSuccess())
                        {
                            FN_IS_RPCException rpce = new FN_IS_RPCException( err);
                            Object[] args = { err.getString() };
                            Log.error( "IS_SSI_8206", rpce, args);
                            Log.debug( "IS_SSI_8206", rpce, args);
                            throw rpce;
                        }
                        else 
                        {
                            m_csm = csm;
                            b_handle.csm_svc.set( inx, m_csm);
                        }
                    }
                    else
                        m_csm = (FN_IS_RPC_CSM_Service) b_handle.csm_svc.elementAt( inx);
                }
                else // actual_cache_name == b_handle.csm cache name
                {
                    m_csm = b_handle.csm;
                }

                long startTime = System.currentTimeMillis();
                long now = startTime;
                int numAttempts = 0;

                // Fetch polling intervals from configuration
                long[] pollingIntervals = getCsmPollingIntervals();

                // Keep looking for the document in the CSM cache, sleeping
                // between attempts at the configured intervals, until it is
                // found or the overall timeout (if any) expires.
                while (true) {

                    // Retry the open
                    err = m_csm.openCsumObject(object_desc, object_access_mode,
                        m_object_handle, m_object_attributes, m_csum_exists,
                        m_csum);

                    if (err.isSuccess()) {

                        if (m_csum_exists.getBoolean()) {
                            m_csum_valid = true;
                        }
                        else {
                            m_csum_valid = false;
                        }   

                        // The elapsed time is logged only when at least one wait happened.
                        if (numAttempts > 0) {
                            long elapsedTime = System.currentTimeMillis() - startTime;
                            Log.debug("docNumber ["+docNumber+"] contentElementNum ["+contentEltNumber+"] retrieved from CSM cache in "+elapsedTime+"(ms). attempts="+numAttempts);
                        }
                        break;
                    }

                    if (err.getErrNum() != 1291845642L) {
                        // If not found, restart processing.  Otherwise, complete processing
                        // and return this error to the caller.
                        FN_IS_RPCException rpce = new FN_IS_RPCException( err);
                        Object[] args = { err.getString() };
                        Log.error( "IS_SSI_8208", rpce, args);
                        Log.debug( "IS_SSI_8208", rpce, args);
                        throw rpce;
                    }

                    //
                    // Object not found
                    //

                    // Check if the overall timeout has expired
                    now = System.currentTimeMillis();
                    // A timeout <= 0 means no limit: polling goes on until the open succeeds or
                    // returns a different error. The limit is checked only after a failed open, so
                    // the total can overrun it by up to one wait plus one open. Example with the
                    // defaults and 3000 ms: opens fail at about 0, 100, 600, 1600 and 3600 ms, and
                    // the throw happens at 3600 ms.
                    if (timeoutMsec > 0 && (now - startTime) > timeoutMsec) {
                        FN_IS_RPCException rpce = new FN_IS_RPCException();
                        Log.error("IS_SSI_8209", rpce);
                        Log.debug("IS_SSI_8209", rpce);
                        // Close CSM connection in case it is inconsistent with server
                        m_csm.closeConnection(true);
                        throw rpce;
                    }

                    //
                    // Restart the processing
                    //
                    try {
                        // Determine next interval to sleep.  If we are past
                        // the last scheduled interval, the remaining intervals
                        // will reuse the last scheduled value.
                        long interval = pollingIntervals[pollingIntervals.length - 1];
                        // numAttempts counts the waits already done, so it indexes the next
                        // interval. Past the end of the array the last interval repeats.
                        if (numAttempts < pollingIntervals.length) {
                            interval = pollingIntervals[numAttempts];
                        }
                        numAttempts++;

                        Log.debug("Waiting " + interval + "(ms) for document to be loaded into CSM cache. docNum=" + docNumber + "; contentElementNum=" + contentEltNumber + "; attempt=" + numAttempts);

                        // Sleep and attempt to retrieve the object again.
                        Thread.sleep(interval);
                    } catch (InterruptedException ie) {
                        // Interrupted while waiting: keep the interrupt status and stop polling.
                        Thread.currentThread().interrupt();
                        throw new FN_IS_RPCException();
                    } catch (Exception e) {
                        // If unable to sleep, log it and keep polling.
                        Log.debug("Received exception during CSM polling for docNum=" + docNumber + "; contentElementNum=" + contentEltNumber + "; attempt=" + numAttempts + ".  Exception: " + e);
                    }

                } /* end while */
            }
            else
            {
                FN_IS_RPCException rpce = new FN_IS_RPCException( err);
                Object[] args = { err.getString() };
                Log.error( "IS_SSI_8201", rpce, args);
                Log.debug( "IS_SSI_8201", rpce, args);
                throw rpce;
            }
        } // err != SUCCESS
        
        //
        // We have a valid CE.  record the parameters and get the object 
        // size.
        //
        m_buffer_length = 65536;
        m_buffer = new byte[m_buffer_length];
        m_object_length = m_object_attributes.getCurrentLength();
        m_object_valid = true;

        //
        //  for COLD, the header on disk does not match the header on  
        //  the components.  Therefore the starting header must be 
        //  constructed.  So a read operation is done to read part 
        //  of the object so that we can determine if it is COLD.
        //  For COLD it is decompressed and header fixed upm.  
        //  Then we can know the length and can do a read providing 
        //  it is not more than 50000 bytes.
        //
                
        boolean checked = false;
        try
        {
            check_for_COLD_document ();
            checked = true;
        }
        finally
        {
            if ( !checked)
            {
                m_object_valid = false;
                b_handle.m_lock_handle.lock();
                try
                {
                    m_csm.closeObject( m_object_handle, new FN_IS_Boolean( false));
                }
                catch ( FN_IS_RPCException ignored)
                {
                    // The original exception is the one reported to the caller.
                }
                finally
                {
                    b_handle.m_lock_handle.unlock();
                }
            }
        }

        if ( Log.d_enter )
        {
            Log.exit( CLASS, METHOD);
        }   
    }
    
    //
    //  Close the document.
    //
    public void
    close()
    throws SSI_Exception
    {
        // The element is marked invalid before anything else. seek, read, size and isCachedLocally
        // therefore fail afterwards, even if this close throws. The server object is closed
        // without forcing a commit.
        String      METHOD = "close";
        SSI_Exception ex = null;
        
        if ( Log.d_enter )
        {
            Log.enter( CLASS, METHOD);
        }
        
        //
        //  Check the status of the Session and handle.
        //
        m_object_valid = false;

        g_check_shutdown();
        
        //
        //  Okay, try the close.  The bits are not forced to be committed.
        //
        b_handle.m_lock_handle.lock();

        b_handle.inprogress = true;
       
        try
        {
            // A handle of 0 means no server object was opened, so there is nothing to close.
            if ( m_object_handle.getLongCardinal() != 0)
            {
                FN_IS_ErrorTuple err = m_csm.closeObject( m_object_handle, new FN_IS_Boolean( false));
                if ( !err.isSuccess())
                {
                    Object[] args = { err.getString() };
                    ex = new SSI_Exception( err);
                    Log.error( "IS_SSI_8210", ex, args);
                    Log.debug( "IS_SSI_8210", ex, args);
                    throw ex;
                }

            }
        }
        catch( FN_IS_RPCException rpce)
        {
            ex = new SSI_Exception();
            Log.error( "IS_SSI_8211", ex);
            Log.debug( "IS_SSI_8211", ex);
            throw ex;
        }
        finally
        {
        	b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
        	
            if ( Log.d_enter)
            {
                Log.exit( CLASS, METHOD);
            }
        }

    }
    
    //
    //  Location this CE in the object.
    //
    public long
    seek( long offset, int origin)
    throws SSI_Exception
    {
        // Returns the new absolute offset. Valid results are 0 through the object length
        // inclusive; anything outside, or an unknown origin, throws IS_SSI_8110.
        String      METHOD = "seek";
        
        if ( Log.d_enter )
        {
            Log.enter( CLASS, METHOD);
        }
        
        //
        //  Check the status of the session and handle, then make sure
        //      this object is operational.
        //
        if ( !m_object_valid)
        {
            SSI_Exception ex = new SSI_Exception();
            Log.error( "IS_SSI_8212", ex);
            Log.debug( "IS_SSI_8212", ex);
            throw ex;
        }
        
        g_check_shutdown();

        //
        //  If the seek destination lies within the current buffer, then
        //      we need not flush or reload.  However, if there is no 
        //      current buffer we need to change the offset.
        //
        //  Because this could conflict with a concurrent read or write
        //      call, we need to lock up...
        //

        //
        // have to reset csum valid to false, since the partial csum
        // is only for sequential reads
        //
        long ofs;
        b_handle.m_lock_handle.lock();
        // Example: with m_offset 8192, m_valid 4096 and m_curx 100, the current position is 4196
        // and the window base is 4096.
        long curPosition = m_offset.getLongCardinal() - (m_valid - m_curx);
        long curBuffBase = m_offset.getLongCardinal() - m_valid;
        
        switch( origin)
        {
            case SEEK_REL_BEGINNING:
                ofs = offset;
                break;
                
            case SEEK_REL_CURRENT:
                ofs = curPosition + offset;
                break;
                
            case SEEK_REL_END:
                ofs = m_object_length.getLongCardinal() + offset;
                break;
                
            default:
                {
                    b_handle.m_lock_handle.unlock();
                    SSI_Exception ex = new SSI_Exception();
                    Log.error( "IS_SSI_8110", ex);
                    Log.debug( "IS_SSI_8110", ex);
                    throw ex;
                }
        }
        
        //
        //  Verify that the requested offset is in-bounds.
        //
        if ( (ofs < 0) || (ofs > m_object_length.getLongCardinal() ) )
        {
            b_handle.m_lock_handle.unlock();
            SSI_Exception ex = new SSI_Exception();
            Log.error( "IS_SSI_8110", ex);
            Log.debug( "IS_SSI_8110", ex);
            throw ex;
        }
        
        //
        //  Check for positioning within the current window.  If so, we can
        //      legally set the current pointer.
        //
        if ( (ofs >= curBuffBase) && (ofs <= m_offset.getLongCardinal()))
        {
            // The window includes ofs == m_offset. That leaves m_curx == m_valid, so the next read
            // reloads instead of returning stale bytes.
            m_curx = (int) (ofs - curBuffBase);
            b_handle.m_lock_handle.unlock();
            if ( Log.d_enter)
            {
                Log.exit( CLASS, METHOD);
            }
            return ofs;
        }
        
        //
        //  If the new offset point out of bounds of the current buffer,
        //      logically throw the buffer away and tell the caller how
        //      we did.
        //
        m_csum_valid = false;

        // Align the reload offset down to a 1024-byte boundary
        long rem = ofs & ~0x3ffL;
        
        //
        //  Calculate the offset of the next buffer and its valid length.
        //
        m_offset.setLongCardinal(rem);
        m_valid = 0;
        m_curx = 0;

        //
        //  Always mark that we are in-progress.  This means that there are
        //      server-side resources associated with this request that
        //      must be freed at Disconnect.
        //
        b_handle.inprogress = true;

        try {
            read_buffer();
            // m_curx becomes the distance from the aligned base. Example: seeking to 5000 reloads
            // from 4096 and sets m_curx to 904.
            m_curx = (int) (ofs - rem);
        } catch (FN_IS_RPCException rpce) {
            //
            //  Return a nice exception to the caller of this SDK.
            //
            SSI_Exception ex = new SSI_Exception();
            Log.error("IS_SSI_8213", ex);
            Log.debug("IS_SSI_8213", ex);
            throw ex;
        } finally {
            b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
        }

        if (Log.d_enter) {
            Log.exit("SSI_CE", "seek");
        }
        return ofs;
    }

    //
    //  Read data from the CE
    //
    public int
    read(byte[] buffer, int target_inx, int bytes_requested)
            throws SSI_Exception {
        // Copies up to bytes_requested bytes into buffer starting at target_inx; the caller's
        // array must have room for them. Returns fewer bytes only when the end of the object is
        // reached, and 0 when asked for 0 or already at the end. A server failure is reported as
        // IS_SSI_8213.
        String METHOD = "read";
        
        int i;
        int delta;
        int rem = bytes_requested;  // number of bytes we still need before exit
        int tar_inx = target_inx;  // next byte index into user's buffer
        int buff_leftoffx = 0;     // number of bytes left the to copy in our internal buffer
        int bytes_returned = 0;

        if ( Log.d_enter )
        {
            Log.enter( CLASS, METHOD);
        }

        //
        //  Verify that this thread is still viable, it has a consistable
        //     connection, and that we are in-bounds.
        //
        if ( !m_object_valid)
        {
            SSI_Exception ex = new SSI_Exception();
            Log.error( "IS_SSI_8214", ex);
            Log.debug( "IS_SSI_8214", ex);
            throw ex;
        }

        //
        //  The number of bytes to read must be non-negative.
        //
        if ( bytes_requested < 0 )
        {
            SSI_Exception ex = new SSI_Exception();
            Log.error( "IS_SSI_8110", ex);
            Log.debug( "IS_SSI_8110", ex);
            throw ex;  
        }

        g_check_shutdown();

        b_handle.m_lock_handle.lock();

        //
        //  Mark this session as being in-use.  If the caller aborts, this
        //      indicator will help the disconnect logic clean up details.
        //
        b_handle.inprogress = true;

        //
        //  Loop, transferring as many bytes as possible directly from the
        //      local buffer.  If necessary, we will fill the buffer from
        //      the server.
        //

        //
        // okay, loop
        //
        try {
            while (true) {
                //
                //  Determine the number of valid bytes not yet copied
                //      and move them from the local bufer to the caller's
                //      buffer.  Report how many bytes we were able to
                //      return to the caller.
                //
                delta = (m_valid - m_curx);
                // Never copy more than is still wanted, even if the window holds more.
                if (delta > rem) {
                    delta = rem;
                }
                if (delta > 0) {
                    for (i = 0; i < delta; i++) {
                        buffer[tar_inx] = m_buffer[m_curx];
                        tar_inx += 1;
                        m_curx += 1;
                        rem -= 1;
                        bytes_returned += 1;
                    }
                }

                // If we have transferred all the required bytes or returned
                // all the bytes available, we are done
                if ( rem == 0 || m_offset.getLongCardinal() >= m_object_length.getLongCardinal() ) {
                    // Stopping when m_offset reaches the object length, rather than when the
                    // window is empty, is what makes a short count mean end of object.
                    break;
                }

                // Otherwise, fill the intermediate buffer and try again
                try {
                    // Each reload replaces the window and resets m_curx to 0. Bytes not yet copied
                    // can't be lost here because delta consumed them all.
                    read_buffer();
                } catch (FN_IS_RPCException rpce) {
                    //
                    //  Return a nice exception to the caller of this Java API
                    //
                    SSI_Exception ex = new SSI_Exception();
                    Log.error("IS_SSI_8213", ex);
                    Log.debug("IS_SSI_8213", ex);
                    throw ex;
                }
            }
        } finally {
            // The in-progress flag and the handle lock are released on every path, including
            // exceptions.
            b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
        }

        if (Log.d_enter) {
            Log.exit(CLASS, METHOD);
        }
        return bytes_returned;
    }
    
    //
    //  Return the size of a CE
    //
    public long
    size()
    throws SSI_Exception
    {
        String      METHOD = "size";
        
        if ( Log.d_enter )
        {
            Log.enter( CLASS, METHOD);
        }
        
        if (!m_object_valid) {
            SSI_Exception ex = new SSI_Exception();
            Log.error("IS_SSI_8215", ex);
            Log.debug("IS_SSI_8215", ex);
            throw ex;
        }

        if ( Log.d_enter )
        {
            Log.exit( CLASS, METHOD);
        }
        
        // This is the current length reported when the object was opened; it is not refreshed
        // later.
        return m_object_length.getLongCardinal();
    }

    //
    //  Determine if this document is cached on the 
    //  same machine as the CE.
    //
    public boolean
    isCachedLocally()
       throws SSI_Exception
    {
        String      METHOD = "isCachedLocally";
        
        if ( Log.d_enter )
        {
            Log.enter( CLASS, METHOD);
        }
        
        if (!m_object_valid) {
            SSI_Exception ex = new SSI_Exception();
            Log.error("IS_SSI_8216", ex);
            Log.debug("IS_SSI_8216", ex);
            throw ex;
        }

        if ( Log.d_enter )
        {
            Log.exit( CLASS, METHOD);
        }
        
        // This reflects the handle's local cache index, not the cache that m_csm ended up pointing
        // at after a migration.
        return b_handle.csm_local_inx >= 0;
    }

    // determine if this is a COLD document
    // and if so transform the header/trailer. 
    // If it is a COLD Page stored compressed 
    // then get an uncompressed copy of the page. 
    //
    private void
    check_for_COLD_document()
    	throws FN_IS_RPCException
    {
        // Runs once from the constructor. For an object of at most 49999 bytes it reads
        // everything, checks whether it is a COLD text page, and if so rewrites the docid and GUID
        // fields in the header held in the read window.
        String      METHOD = "check_for_COLD_document";
        
        if ( Log.d_enter )
        {
            Log.enter( CLASS, METHOD);
        }
        
    	// Documents greater than the staging buffer cannot be COLD
    	if ( m_object_length.getLongCardinal() > m_COLD_staging_buffer_length)
    	{
            // Larger objects are returned unchanged and never inspected.
            if( Log.d_enter )
            {
                Log.exit( CLASS, METHOD);
            }
            return;
    	}

    	// If document larger than CE buffer quit
    	if ( m_object_length.getLongCardinal() > m_buffer_length)
    	{
            FN_IS_RPCException ex = new FN_IS_RPCException();
            Log.error("IS_SSI_8217", ex);
            Log.debug("IS_SSI_8217", ex); 
            throw ex;
    	}
        
        //
        // Clear staging buffer
        //
    	int i;
    	// Clearing both buffers means bytes past the data read are zero, which is_COLD_page and
    	// the header scan can run into.
    	for ( i = 0; i <= m_COLD_staging_buffer_length; i++)
    	{
    	    m_COLD_staging_buffer[i] = 0;
    	}

    	//
        //  read document into local staging buffer
    	//  including compressed block (if any).
        //
        int bytes;
        
        //
        //  Clear Unexpanded Buffer
        //
        for ( i = 0; i <= m_COLD_unc_buffer_length; i++)
        {
            m_COLD_unc_buffer[i] = 0;
        }

        //
        //  Lock up; we are about to move a lot of bits.
        //
        b_handle.m_lock_handle.lock();
    	
        // Mark as we are performing operations which must not be interrupted.
        b_handle.inprogress = true;
    	
        try
        {
            //
            // Read the data and patch the header
            //
        	try { 
        		// The object is at most 49999 bytes, so this single read loads all of it in one
        		// buffer starting at offset 0.
        		bytes = read (m_COLD_staging_buffer, 0, m_COLD_staging_buffer_length);
        		// The object was loaded in one buffer, so this rewind stays inside the window and
        		// keeps m_buffer. Header bytes patched into m_buffer afterwards are therefore what
        		// the caller's first read returns.
        		seek( 0, SEEK_REL_BEGINNING);
        	}
        	catch (SSI_Exception ex)
        	{
        		FN_IS_RPCException rpce = new FN_IS_RPCException( ex);
        		Log.error( "IS_SSI_8218", rpce);
        		Log.debug( "IS_SSI_8218", rpce);
            	throw rpce;
        	}
                
            // The actual byte count, not the buffer size, bounds the header checks in
            // is_COLD_page.
            m_COLD_staging_buffer_valid = bytes;

            if ( !is_COLD_page())
            {
                if( Log.d_enter)
                {
                    Log.exit( CLASS, METHOD);
                }
                return;
            }

            // Uncompress the data if it is compressed
            if ( (m_COLD_staging_buffer[0] & 0xff) == FN_CMP_TEXT_IMAGE_PAGE_TYPE)
            {

                //
                // Setup for processing the buffer and uncompressing
                //
                m_buf =m_COLD_unc_buffer;
                // Compressed pages are decompressed from just after the 96-byte header, so the
                // scan starts at index 0 of the decompressed copy.
                m_buf_offset = 0;
                m_buf_length = m_COLD_unc_buffer_length;
                
                //
                // Put the uncompressed data in the temp buffer. 
                //
                try {  
                	m_COLD_unc_buffer_valid = m_CDCD.decompress(
                        m_COLD_staging_buffer,
                        FN_PAGE_HEADER_SIZE,
                        bytes,
                        m_COLD_unc_buffer, 
                        0,
                        m_COLD_unc_buffer_length);
                }
                catch (SSI_Exception ex)
                {
                	FN_IS_RPCException rpce = new FN_IS_RPCException( ex);
            		Log.error( "IS_SSI_8219", rpce);
            		Log.debug( "IS_SSI_8219", rpce);
                	throw rpce;
                }
         
             }// if (compressed )
 
        // This is a Text page that was not compressed so just act on original data
            else
            {
                // For an uncompressed page the scan starts right after the header in the raw
                // bytes.
                m_buf =m_COLD_staging_buffer;
                m_buf_offset = FN_PAGE_HEADER_SIZE;
                m_buf_length = m_COLD_staging_buffer_length;
            }

            //
            // We now have an uncompressed buffer, do the header twiddle.
            //
            update_COLD_header();
        }	
        finally
    	{
            b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
    	}

        if ( Log.d_enter)
        {
            Log.exit( CLASS, METHOD);
        }
        return;
    }

    // Check if this is a COLD page based on header values.
    // This method checks the page type, that bytes 68-79 are zero,
    // and that the character set magic is present in either byte order,
    // which also determines the byte order of the page.
    //
    private boolean
    is_COLD_page()
    {
        // True only when all three hold: the page is longer than 120 bytes (96 + 16 + 8), byte 0
        // is one of the two text page types, and bytes 68..79 are zero. The character set magic
        // must also match in either byte order, and that match sets m_bigendian.
        String      METHOD = "is_COLD_page";
        
        if ( Log.d_enter)
        {
            Log.enter( CLASS, METHOD);
        }

        //
        // Buffer too small so return
        //
    	if ( m_COLD_staging_buffer_valid <= FN_PAGE_HEADER_SIZE + 16 + 8)
    	{
            if ( Log.d_enter)
            {
                Log.exit( CLASS, METHOD);
            }
            return false;
    	}
        // if unknown Text Prot header don't do anything with it except return to caller.
    	if( (m_COLD_staging_buffer[0] & 0xff) != FN_TEXT_IMAGE_PAGE_TYPE &&
                (m_COLD_staging_buffer[0] & 0xff) != FN_CMP_TEXT_IMAGE_PAGE_TYPE		
                )
    	{
            if ( Log.d_enter)
            {
                Log.exit( CLASS, METHOD);
            }
            return false;
    	}
 
        //
        // If bytes 68-79 are not all zero, 
        // this is not a COLD page
        //
        int i;
        // Bytes 68..79 run from 96-28 up to, but not including, 96-16. They lie inside the 64..79
        // range that update_COLD_header rewrites.
        for ( i =  FN_PAGE_HEADER_SIZE - 28; i < FN_PAGE_HEADER_SIZE - 16; i++)
        {
    	
            if ( m_COLD_staging_buffer[i] != 0)
            {
                if ( Log.d_enter)
                {
                    Log.exit( CLASS, METHOD);
                }
                return false;
            }
        }

	// At this point we believe it to be a COLD page, but what
        // is the byte order? Let's find out!
        int magic = ((m_COLD_staging_buffer[FN_PAGE_HEADER_SIZE-48] & 255) << 24) |
                    ((m_COLD_staging_buffer[FN_PAGE_HEADER_SIZE-47] & 255) << 16) |
                    ((m_COLD_staging_buffer[FN_PAGE_HEADER_SIZE-46] & 255) << 8) |
                     (m_COLD_staging_buffer[FN_PAGE_HEADER_SIZE-45] & 255);
		
        if ( magic == FN_CHAR_SET_MAGIC)
        {
            m_bigendian = true;
            if ( Log.d_enter)
            {
                Log.exit( CLASS, METHOD);
            }
            return true;
        }

        if ( magic == FN_CHAR_SET_MAGIC_REV)
        {
            m_bigendian = false;
            if ( Log.d_enter)
            {
                Log.exit( CLASS, METHOD);
            }
            return true;
        }

        if ( Log.d_enter)
        {
            Log.exit( CLASS, METHOD);
        }
        return false;
    }

    private void
    update_COLD_header()
    	throws FN_IS_RPCException
    {
        String      METHOD = "update_COLD_Header";
        
        // Scans m_buf from m_buf_offset for the first 0x10 marker and stops early at a 0x00 or
        // 0x20 byte. After the marker, three numbers (docid, page, ssn) are parsed and the
        // docid/ssn pair is mapped to a current docid. If the mapping is found, header bytes
        // 64..79 of m_buffer are overwritten. A zero mapping returns with the header unchanged;
        // anything else throws IS_SSI_8220.
        FN_IS_LongCardinal OrgDocid = new FN_IS_LongCardinal(0);
        FN_IS_LongCardinal CurDocid = new FN_IS_LongCardinal(0);
        FN_IS_Cardinal OrgPage = new FN_IS_Cardinal(0);
        FN_IS_LongCardinal OrgSsn = new FN_IS_LongCardinal(0);    	
        //
        // Scan the stored document looking for the orginal document number 
        //
        int curx = m_buf_offset;
        int endx = m_buffer_length+1;
        
        if ( Log.d_enter)
        {
            Log.enter( CLASS, METHOD);
        }

        // Scan in current document for DocidInformation
        while (curx < endx)
        {
            // Is the Docid structure here yet ?
            if ( m_buf[curx] == 0x10)
            {
                //
                // Get the docid, page number and 
                // ssn from the RDBMS in the COLD document.
                //
                int n = get_three_integers (curx+1, OrgDocid, OrgPage, OrgSsn);

                // get the new ssn and docid 
                if ( n == 3)
                {
                    //
                    // Map the retirement docid and ssn to a current docid
                    // we don't map to ssn because at this point we have the
                    // currrent ssn. 
                    //
                    map_org_to_current (OrgSsn, OrgDocid, CurDocid);

                    //
                    // If the docid for the current document is zero no 
                    // mapping was found, so the header is left unchanged.
                    //
                    if ( CurDocid.getLongCardinal() == 0) 
                    {
                        if ( Log.d_enter)
                        {
                            Log.exit( CLASS, METHOD);
                        }
                        return;
                    }
                    
                    //
                    // At this point we won't verify the old docid;      
                    // we just insert the new docid and the GUID bytes.
                    //
                    byte byte8[] = new byte[8];
                    b_handle.FCD_GUID.getByteString();
                    // The int cast keeps the low 32 bits of the current docid.
                    int time_low = (int) (CurDocid.getLongCardinal() & 0xffffffff);
                    // Each call turns two hex characters at the given index of the GUID byte
                    // string into one byte. For example, characters "3f" at 10 and 11 give 0x3f.
                    short time_mid = (short) (makeHexByte( b_handle.FCD_GUID.getByteString(), 10) <<8 | makeHexByte( b_handle.FCD_GUID.getByteString(), 12));
                    short time_hi =  (short) (makeHexByte( b_handle.FCD_GUID.getByteString(), 15) <<8 | makeHexByte( b_handle.FCD_GUID.getByteString(), 17));
                    // The top 4 bits are forced to 5 and the low 12 are kept. Example: 0x1234
                    // becomes 0x5234.
                    time_hi = (short) ((time_hi & 0x0FFF) | 0x5000);
                    byte8[0] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 20);
                    byte8[1] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 22);
                    byte8[2] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 25);
                    byte8[3] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 27);
                    byte8[4] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 29);
                    byte8[5] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 31);
                    byte8[6] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 33);
                    byte8[7] = (byte) makeHexByte( b_handle.FCD_GUID.getByteString(), 35);
                    // Only the three integer fields follow the page's byte order.
                    if ( m_bigendian)
                    {
                        m_buffer[FN_PAGE_HEADER_SIZE-32] = (byte)  (time_low >> 24);
                        m_buffer[FN_PAGE_HEADER_SIZE-31] = (byte) (time_low  >> 16);    
                        m_buffer[FN_PAGE_HEADER_SIZE-30] = (byte) (time_low  >> 8);
                        m_buffer[FN_PAGE_HEADER_SIZE-29] = (byte) time_low;
                        m_buffer[FN_PAGE_HEADER_SIZE-28] = (byte) (time_mid >> 8);
                        m_buffer[FN_PAGE_HEADER_SIZE-27] = (byte) time_mid;
                        m_buffer[FN_PAGE_HEADER_SIZE-26] = (byte) (time_hi >> 8);
                        m_buffer[FN_PAGE_HEADER_SIZE-25] = (byte) time_hi;
                    }
                    else
                    {
                        m_buffer[FN_PAGE_HEADER_SIZE-32] = (byte)  time_low;
                        m_buffer[FN_PAGE_HEADER_SIZE-31] = (byte) (time_low  >> 8);        
                        m_buffer[FN_PAGE_HEADER_SIZE-30] = (byte) (time_low  >> 16);
                        m_buffer[FN_PAGE_HEADER_SIZE-29] = (byte) (time_low >> 24);
                        m_buffer[FN_PAGE_HEADER_SIZE-28] = (byte) time_mid;
                        m_buffer[FN_PAGE_HEADER_SIZE-27] = (byte) (time_mid >> 8);
                        m_buffer[FN_PAGE_HEADER_SIZE-26] = (byte) time_hi;
                        m_buffer[FN_PAGE_HEADER_SIZE-25] = (byte) (time_hi >> 8);
                    }
                    // The eight trailing bytes go in the same order regardless of m_bigendian.
                    m_buffer[FN_PAGE_HEADER_SIZE-24] = byte8[0];
                    m_buffer[FN_PAGE_HEADER_SIZE-23] = byte8[1];
                    m_buffer[FN_PAGE_HEADER_SIZE-22] = byte8[2];
                    m_buffer[FN_PAGE_HEADER_SIZE-21] = byte8[3];
                    m_buffer[FN_PAGE_HEADER_SIZE-20] = byte8[4];
                    m_buffer[FN_PAGE_HEADER_SIZE-19] = byte8[5];
                    m_buffer[FN_PAGE_HEADER_SIZE-18] = byte8[6];
                    m_buffer[FN_PAGE_HEADER_SIZE-17] = byte8[7];
                    
                    if ( Log.d_enter)
                    {
                        Log.exit( CLASS, METHOD);
                    }
                    return;
                }    
                // A parse that found fewer than three numbers falls out of the loop and is thrown
                // as IS_SSI_8220.
                break;
            }		 
            else
            {
                if ( m_buf[curx] == 0x00 ||
                     m_buf[curx] == 0x20)
                    break;
            }
            curx++;
        } // while

        // Reached when a stop byte came before any 0x10 marker, or when the three numbers could
        // not be parsed.
        FN_IS_RPCException ex = new FN_IS_RPCException();
        Log.error("IS_SSI_8220", ex);
        Log.debug("IS_SSI_8220", ex);
        throw ex;
    } // method
    
    private int
    get_three_integers( int curx, FN_IS_LongCardinal OrgDocid, FN_IS_Cardinal OrgPage, FN_IS_LongCardinal OrgSsn)
    {
        // Expects 0x0e, decimal digits, ',', 0x0e, digits, ',', 0x0e, digits, '\n'. Example: 0x0e
        // "12" , 0x0e "3" , 0x0e "7" \n gives docid 12, page 3 and ssn 7. Returns how many numbers
        // were stored; any malformed field, a value of 0, or reaching m_buf_length stops early
        // with a logged IS_SSI_8821.
        String      METHOD = "get_three_integers";

        //
        // Parse three numbers (docid, page, ssn), each introduced by 0x0e;
        // the first two end in ',' and the last in '\n'.
        //
        int n = 0;
        while ( n < 3)
        {
            if ( m_buf[curx] != 0x0e)
            {
                logIllegalDocidPcode();
                return n;
            }

            curx++;

            // illegal docid pcode structure
            if (curx >= m_buf_length)
            {
                logIllegalDocidPcode();
                return n;
            }

            long acc = 0;
            while ( m_buf[curx] >= 0x30 && m_buf[curx] <= 0x39)
            {
                acc = acc * 10 + (m_buf[curx] - 0x30);
                curx++;
                if ( curx >= m_buf_length)
                {
                    logIllegalDocidPcode();
                    return n;
                }
            }

            // A value of 0 counts as malformed, as does a wrong terminator: ',' after the first
            // two numbers and '\n' after the third.
            if ( acc == 0 ||
                 (n < 2 && m_buf[curx] != 0x2c) ||
                 (n == 2 && m_buf[curx] != 0x0a))
            {
                logIllegalDocidPcode();
                return n;
            }
            curx++;

            // illegal docid pcode structure
            if (curx >= m_buf_length)
            {
                logIllegalDocidPcode();
                return n;
            }

            switch (n)
            {
                case 0:
                    OrgDocid.setLongCardinal(acc);
                    break;
                case 1:
                    OrgPage.setCardinal((int)acc);
                    break;
                case 2:
                    OrgSsn.setLongCardinal(acc);
                    break;
                default:
                    break;
            }
            n++;
        }
        if (n != 3) 
        {
            logIllegalDocidPcode();
        }
        return n;
    }

    private void logIllegalDocidPcode()
    {
        String      METHOD = "logIllegalDocidPcode";
        
        SSI_Exception ex = new SSI_Exception();
        Log.error("IS_SSI_8821", ex);
        Log.debug("IS_SSI_8821", ex);
    }
    
    private void
    map_org_to_current( FN_IS_LongCardinal OrgSsn, FN_IS_LongCardinal OrgDocid, FN_IS_LongCardinal CurDocid)
    	throws FN_IS_RPCException
    {
        // Maps an original ssn/docid pair to the docid on this system, caching results in
        // b_ims.DocidMap. The key is (ssn << 32) | docid; for example, ssn 5 and docid 100 give
        // 21474836580. CurDocid is left at 0 when the migration returns the one tolerated error
        // code.
        String      METHOD = "map_org_to_current";
        
        if ( Log.d_enter )
        {
                Log.enter( CLASS, METHOD);
        }
    	long org_ssn = OrgSsn.getLongCardinal();
    	long org_docid = OrgDocid.getLongCardinal();
    	FN_IS_LongCardinal local_ssn;
    	FN_IS_LongCardinal local_docid;

    	// Reset first so that every early return without a mapping leaves 0, which the caller
    	// treats as no mapping.
    	CurDocid.setLongCardinal(0);
        
    	// First check in to see if we have done this prior mapping. 
    	Long Key = new Long ((org_ssn << 32) | (org_docid));
        
    	// lookup our table
    	Long Value;
    	// The lock is held only for the lookup, not across the migration. Two threads can
    	// therefore migrate the same pair at once.
    	b_ims.lock_DocidMap.lock();
    	Object target = b_ims.DocidMap.get(Key);  // cache read of this hash table
    	b_ims.lock_DocidMap.unlock();
    	if (target == null)
            Value = null;
    	else	
            Value = new Long(((Long) target).longValue());

    	// Did we get a cache hit?
    	if ( Value != null)
    	{
            // Return the docid to caller
            CurDocid.setLongCardinal(Value);
            if ( Log.d_enter)
            {
                Log.exit( CLASS, METHOD);
            }
            return;
    	}
        
    	// Not in our cache, get the current ssn and docid
    	FN_IS_DOC_PageRangeWithSsn page_range = new FN_IS_DOC_PageRangeWithSsn (    	
    		OrgSsn,
    		OrgDocid,
    		new FN_IS_Cardinal(0),
    		new FN_IS_Cardinal(0));
        
    	// Get the cache service name to restore the document to.
    	FN_IS_ThreePartName   cache_service_name = new FN_IS_ThreePartName(((FN_IS_RPC_CSM_Service) b_handle.csm_svc.elementAt( b_handle.csm_inx)).getCacheName().getString());

    	// The same migrate-into-cache request as in the constructor, but targeting the handle's
    	// current csm_inx cache and returning the local ssn and docid.
    	FN_IS_Cardinal migrate_order = new FN_IS_Cardinal ( 1);
    	FN_IS_NotifyOption notify_option = new FN_IS_NotifyOption( 
            new FN_IS_Cardinal( 2),
            null);
    	FN_IS_Cardinal migrate_status = new FN_IS_Cardinal(0);
    	FN_IS_Cardinal pages_available = new FN_IS_Cardinal(0);
    	FN_IS_LongCardinal request_id = new FN_IS_LongCardinal(0);
    	FN_IS_Cardinal pages_in_doc = new FN_IS_Cardinal(0);
    	FN_IS_ThreePartName   actual_cache_name = new FN_IS_ThreePartName();
    	FN_IS_ErrorTuple err = new FN_IS_ErrorTuple();

    	//
    	//  The ssn and docid on the local node are here.
    	//
    	local_ssn = new FN_IS_LongCardinal( 0);
    	local_docid = new FN_IS_LongCardinal( 0);

    	err = b_handle.doc.migrateWithSsnFromOpticalDisk( page_range,
                                                      cache_service_name,
                                                      migrate_order,
                                                      notify_option,
                                                      migrate_status,
                                                      pages_available,
                                                      request_id,
                                                      pages_in_doc,
                                                      actual_cache_name,
                                                      local_ssn,
                                                      local_docid);

    	//
    	//  Return errors -- except one error code, for which the docid
    	//      is left unmapped (zero).
    	//
    	if ( !err.isSuccess() )
    	{
            // This code returns quietly with CurDocid still 0; every other failure throws
            // IS_SSI_8822.
            if ( err.getErrNum() == 1342177282L)
            {
                if ( Log.d_enter )
                {
                    Log.exit( CLASS, METHOD);
                }
                return ;
            }
            FN_IS_RPCException rpce = new FN_IS_RPCException( err);
            Object[] args = { err.getString() };
            Log.error( "IS_SSI_8822", rpce, args);
            Log.debug( "IS_SSI_8822", rpce, args);
            throw rpce;
    	}

    	// The containsKey check keeps whichever thread stored the pair first. This call still
    	// returns its own migration result.
    	b_ims.lock_DocidMap.lock();
    	// Update the docid map table
    	if ( b_ims.DocidMap.containsKey(Key) == false)
    	{
            //
            // The mapped docid is not in our map table, so put it there
            //
            Value = new Long (local_docid.getLongCardinal());
            b_ims.DocidMap.put(Key, Value);
    	}
    	b_ims.lock_DocidMap.unlock();

    	// Return the docid to caller
    	CurDocid.setLongCardinal(local_docid.getLongCardinal());
    	if ( Log.d_enter)
    	{
            Log.exit( CLASS, METHOD);
    	}
    	return;
    }
  

    private int makeHexByte( byte[] asciiArray, int offset)
    {
        // Converts two ASCII hex digits, in either case, at offset and offset+1 into 0..255.
        // Example: "3F" gives 63. A non-hex character prints a message and falls back to the low 4
        // bits of its character code, so 'g' (0x67) counts as 7.
        String      METHOD = "makeHexByte";

    	int ms = asciiArray[offset] & 255;
    	int ls = asciiArray[offset+1] & 255;

    	if ( ms >= '0' && ms <= '9')
    	{
            ms -= '0';
    	}
    	else
    	{
            if ( ms >= 'a' && ms <= 'f')
            {
                ms -= 'a';
                ms += 10;
            }
            else
            {
                if ( ms >= 'A' && ms <= 'F')
                {
                    ms -= 'A';
                    ms += 10;
                }
                else
                {
                    System.out.println("makeHexByte: caller error");
                    ms &= 0xf;
                }
            }
    	}

    	if ( ls >= '0' && ls <= '9')
    	{
            ls -= '0';
    	}
    	else
    	{
            if ( ls >= 'a' && ls <= 'f')
            {
                ls -= 'a';
                ls += 10;
            }
            else
            {
                if ( ls >= 'A' && ls <= 'F')
                {
                    ls -= 'A';
                    ls += 10;
                }
                else
                {
                    System.out.println("makeHexByte: caller error");
                    ls &= 0xf;
                }
            }
    	}   
    	ms = (ms << 4) | ls;
    	return ms;
    }
  
    //
    //  Read until we either hit EOF of fill the buffer
    //
    private void read_buffer()
        throws FN_IS_RPCException
    {
        // Loads the next window starting at m_offset: min(bytes remaining, 65536) bytes. Example:
        // an object of 150000 bytes at offset 131072 requests 18928 bytes. At the end of the
        // object it returns without touching m_valid, m_offset or m_curx.
        String      METHOD = "read_buffer";
        
        FN_IS_LongCardinal numberOfBytes = new FN_IS_LongCardinal( 0);
        FN_IS_LongCardinal bytes_read = new FN_IS_LongCardinal( 0);
        FN_IS_Stream stream = new FN_IS_Stream( m_buffer);
        
        if ( Log.d_enter )
        {
                Log.enter( CLASS, METHOD);
        }
                
        long delta = m_object_length.getLongCardinal() - m_offset.getLongCardinal();
        if ( delta > m_buffer_length)
            numberOfBytes.setLongCardinal( m_buffer_length);
        else 
        {
            if ( delta == 0)
            {
                if ( Log.d_enter)
                {
                    Log.exit( CLASS, METHOD);
                }
                return;
            }
            else
                numberOfBytes.setLongCardinal( delta);
        }

        FN_IS_ErrorTuple err = m_csm.readObject( m_object_handle, m_offset, numberOfBytes, stream,
                              bytes_read);
        if (( !err.isSuccess()))
        {
            FN_IS_RPCException rpce = new FN_IS_RPCException( err);
            Object[] args = { err.getString() };
            Log.error( "IS_SSI_8823", rpce, args);
            Log.debug( "IS_SSI_8823", rpce, args);
            throw rpce;
        }
        
        // A short read is treated as an error, because the window bookkeeping assumes exactly
        // numberOfBytes arrived.
        if ( bytes_read.getLongCardinal() != numberOfBytes.getLongCardinal())
        {
            FN_IS_RPCException rpce = new FN_IS_RPCException();
            Object[] args = { new Long( numberOfBytes.getLongCardinal()),
                              new Long( bytes_read.getLongCardinal())  };
            Log.error( "IS_SSI_8824", rpce, args);
            Log.debug( "IS_SSI_8824", rpce, args);
            throw rpce;
        }

        if ( m_csum_valid)
        {
            // The checksum keeps accumulating only if this buffer begins exactly where the
            // previous accumulated one ended. Any gap, such as after a seek, turns it off for
            // good.
            if ( m_offset.getLongCardinal() == m_csum_next_offset)
            {
                int bytes = (int) bytes_read.getLongCardinal();
                m_partial_csum = FN_IS_Util.checksum( m_partial_csum, m_buffer, 0,
                                                      bytes);
                m_csum_next_offset += bytes;
            }
            else
            {
                m_csum_valid = false;
            }
        }

        //
        // validate checksum if we are positioned at the end of the object
        //
        if ( m_csum_valid &&
             m_offset.getLongCardinal() + bytes_read.getLongCardinal() == m_object_length.getLongCardinal() &&
             (m_csum.getLongCardinal() != (m_partial_csum & 0xFFFFFFFFL)))
        {
            FN_IS_RPCException rpce = new FN_IS_RPCException();
            Object[] args = { new Long( m_partial_csum & 0xFFFFFFFFL),
                              new Long( m_csum.getLongCardinal())  };
            Log.error( "IS_SSI_8825", rpce, args);
            Log.debug( "IS_SSI_8825", rpce, args);
            throw rpce;
        }
            
        // The window is updated only after every check passed. After a failed reload the old
        // window values stay as they were.
        m_valid = (int) bytes_read.getLongCardinal();
        m_offset.setLongCardinal( m_offset.getLongCardinal() + bytes_read.getLongCardinal());
        m_curx = 0;

        ByteArrayInputStream bis = stream.getBisStream();
        bis.read( m_buffer, 0, m_valid);

        if (Log.d_enter) {
            Log.exit(CLASS, METHOD);
        }
    }

    /**
     * Get the CSM polling intervals to use when retrieving documents that are
     * not in the cache.  These values are initially set to the default.  However,
     * if a value is specified in the Content Engine configuration, it
     * is used instead (and logged).  If there is something wrong with the
     * configured values, the defaults are used instead (and logged).
     *
     * @return an array of polling intervals
     */
    private static long[] getCsmPollingIntervals() {

        // When nothing valid is configured, the shared default array itself is returned, so
        // callers must not modify the result.
        long[] csmPollingIntervals = DEFAULT_CSM_POLLING_INTERVALS;

        String configuredIntervals = ConfigValueLookup.getValue("Content.ssi.CSMPollingIntervals", null);
        if (configuredIntervals != null) {

            // Pull configured values into an array.  Assume that the values
            // are separated by commas and have no spaces.
            String[] intervals = configuredIntervals.split(",");
            if (intervals != null) {

                boolean invalidConfig = false;
                // The value must be comma-separated integers with no spaces. For example,
                // "250,1000" waits 250 ms and then 1000 ms for every later attempt. "100, 200" or
                // an empty value fail to parse, and the defaults are used.
                csmPollingIntervals = new long[intervals.length];
                int i = 0;
                try {
                    for (i = 0; i < intervals.length; i++) {
                        csmPollingIntervals[i] = Long.parseLong(intervals[i]);

                        // Negative intervals are invalid.
                        if (csmPollingIntervals[i] < 0) {
                            Log.debug("getCsmPollingIntervals: CSM polling interval [" + i + "] has invalid value: " + csmPollingIntervals[i]);
                            invalidConfig = true;
                            // A single negative entry discards the whole configured list. Zero is
                            // accepted and means the open is retried without waiting.
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.debug("getCsmPollingIntervals: CSM polling interval [" + i + "] has invalid value. " + e);
                    invalidConfig = true;
                }

                if (invalidConfig) {
                    csmPollingIntervals = DEFAULT_CSM_POLLING_INTERVALS;
                }
                else {
                    Log.debug("Using configured CSM polling interval: " + configuredIntervals);
                }
            }
        }

        return csmPollingIntervals;
    }

    
}
