/*
 * Logs a caller on to a remote service through a chain of RPC services and keeps the per-JVM state
 * that these sessions share. g_logon finds or creates a shared SSI_IMS entry for the service name
 * and FCD GUID, takes a slot from the static handle table, then logs on to NCH, SEC, DOC, INX and
 * finally one CSM service, in that order. The doc-class list is loaded once per SSI_IMS. Document
 * numbers are handed out from ranges kept in each SSI_IMS. A shutdown hook logs off idle handles
 * and saves the leftover number ranges and orphan ids to files, which later sessions read back and
 * delete.
 */
package com.fentanix.engine.is.ssi;

import com.fentanix.engine.is.fntypes.FN_IS_Cardinal;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_GUID;
import com.fentanix.engine.is.fntypes.FN_IS_INX_DocClassDesc;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_SEC_AccessRestrictions;
import com.fentanix.engine.is.fntypes.FN_IS_SEC_SecurityInfo;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.fntypes.FN_IS_ThreePartName;
import com.fentanix.engine.is.fntypes.FN_IS_Vector;
import com.fentanix.engine.is.fntypes.Log;
import com.fentanix.engine.is.fntypes.SSI_EM_DocClassGUIDs;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.FN_IS_RPC_CSM_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_DOC_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_INX_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_NCH_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_PED_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_SEC_Service;
import com.fentanix.engine.is.rpc.util.FN_IS_PED_Cache;
import com.fentanix.engine.is.ssi.util.SSI_IMS;
import com.fentanix.engine.is.ssi.util.SSI_docid_elt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Instance state is one SSI_IMS entry and one SSI_Handle, both set by g_logon. Everything static
 * is shared by all instances in the JVM, and its locks are always taken and released inside a
 * single method.
 */
abstract class SSI_Base
{
	private static final String CLASS = "SSI_Base";

	/**
	 * Client-type codes; g_logon stores the one it is given in the handle's client_type.
	 */
	public static final int SSI_CLIENT_TYPE_CFS_WORKER = 1;
	public static final int SSI_CLIENT_TYPE_PULL_DEMON = 2;
	public static final int SSI_CLIENT_TYPE_EM = 3;
	public static final int SSI_CLIENT_TYPE_OTHER = 4;

	/**
	 * 256 * 1024 = 262144 bytes.
	 */
	public static final long CSM_DEFAULT_OBJECT_LENGTH = 256*1024;
	/**
	 * 64 * 1024 = 65536 bytes, used as the buffer size when reading and writing the docid and
	 * orphan files.
	 */
	public static final int CSM_IO_BUFFER_LENGTH = 64*1024;

//	Maximum SSI cold page length.
	public static final int MAX_COLD_PAGE_LENGTH = 49999;

	/**
	 * How many ids g_allocDocNumber asks the doc service for when its cache of ranges is empty.
	 */
	private static final int DOCID_CHUNK_SIZE = 20;

	/**
	 * 3 * 1024 = 3072 bytes.
	 */
	public static final int BATCH_SLOP_SIZE = 3*1024;

	/**
	 * Set by shutdown before it logs anything off. g_check_shutdown reads it, so calls made after
	 * that point fail fast. It is volatile so the hook thread's write is seen by worker threads.
	 */
	public static volatile boolean JVM_shutdown = false;

	//	array of handles that instances of this class represent.  N.B.:  Do NOT change
	//	the definition of 'Vector' to anything that requires hash-keys as those must
	//	be persistent and may not be unique for 'new Object'.
	static Vector g_handle = new Vector();

	//	given the one-to-many aspect of IMS to CFO and the few number of IMS's per JVM
	//	it is okay to have one lock just to mediate 'allocHandle'
	//	note that this is released and never held for the duration of any function
	static SSI_BCB g_lock_handles = new SSI_BCB(1);

	/**
	 * FN_IS_ThreePartName entries with no duplicate three-part names, added by g_logon under
	 * g_lock_cacheNames. logon_to_appropriate_csm checks them against each handle's page cache
	 * list.
	 */
	static Vector g_LocalCacheNames = new Vector();

	/**
	 * Set once, under g_lock_cacheNames, so the shutdown hook is registered only by the first
	 * logon.
	 */
	static boolean g_globals_inited_flag = false;

	/**
	 * Guards g_tempFileDir, g_jvmx, g_LocalCacheNames and g_globals_inited_flag during g_logon.
	 */
	static SSI_BCB g_lock_cacheNames = new SSI_BCB(1);

	/**
	 * The first non-null temp directory passed to g_logon is kept. It holds the PED cache and the
	 * docid and orphan files.
	 */
	static String g_tempFileDir = null;

	/**
	 * Two-digit JVM index, 0 to 99, or -1 while unset. It becomes part of the file names and
	 * terminal names, so the file readers and writers refuse to run while it is negative.
	 */
	static int g_jvmx = -1;

	/**
	 * One SSI_IMS per distinct pair of service name and FCD GUID, found or appended by allocateIMS
	 * under g_lock_ims.
	 */
	static ArrayList g_ims = new ArrayList();
	static SSI_BCB g_lock_ims = new SSI_BCB(1);

	/**
	 * Created by the first logon whose NCH initialisation succeeds, then shared by every later PED
	 * service.
	 */
	static volatile FN_IS_PED_Cache g_ped_cache = null;

	SSI_IMS b_ims = null;
	SSI_Handle b_handle = null;

	/**
	 * The limit that keeps g_jvmx to two decimal digits.
	 */
	static final long g_JVMx_modulus = 100;

	/**
	 * Last logon error text per service name. A failure is logged only when its text differs from
	 * the previous one, so repeated identical failures do not flood the log.
	 */
	static Map lastLogonError = Collections.synchronizedMap(new HashMap());

	/**
	 * Builds a full session in b_handle. On any failure it logs off what was set up, frees the
	 * handle slot and throws FN_IS_RPCException. A negative jvmx means "derive it from
	 * tempFileDir".
	 */
	protected void g_logon(
		final String ims_name
	,	final String user_name
	,	final String password
	,	final int client_type
	,	String tempFileDir
	,	int jvmx
	,	FN_IS_ThreePartName localCSMcacheName
	,	String FCD_GUID
	)
	throws FN_IS_RPCException
	{
		final String METHOD = "g_logon";
		if(Log.d_enter)
		{
			Log.enter(CLASS, METHOD);
		}

		// A value of 100 or more would not fit the two digits used in file and terminal names.
		if ( jvmx >= g_JVMx_modulus ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Log.error("IS_SSI_8543", rpce);
			Log.debug("IS_SSI_8543", rpce);
			throw rpce;
		}

		// Sets b_ims before the cache-name lock is taken; the DCL map and charset steps below
		// depend on it.
		allocateIMS( ims_name, FCD_GUID );
		
		g_lock_cacheNames.lock();
		if ( g_tempFileDir == null && tempFileDir != null ) {
			g_tempFileDir = tempFileDir;
		}

		// An explicit jvmx is used first. Otherwise the index is hashed from the temp directory.
		// With both missing, g_jvmx stays -1 and a later call may set it.
		if ( g_jvmx < 0 )
		{
			if ( jvmx >= 0 ) {
				g_jvmx = jvmx;
			}
			else if ( tempFileDir != null ) {
				try {
					setJvmIndex( tempFileDir );
				} catch ( FN_IS_RPCException rpce ) {
					// setJvmIndex runs while the lock is held, so the lock must be released here
					// before the exception leaves.
					g_lock_cacheNames.unlock();
					throw rpce;
				}
			}
		}

		// Linear search by three-part name. A name already present is not added again.
		if ( localCSMcacheName != null ) {
			String name = localCSMcacheName.getThreePartName();
			int i = 0;
			int n = g_LocalCacheNames.size();
			for ( ; i < n; ++i ) {
				String g_name = ((FN_IS_ThreePartName)g_LocalCacheNames.elementAt(i)).getThreePartName();
				if ( g_name.compareTo( name ) == 0 ) {
					break;
				}
			}
			if ( i == n ) {
				g_LocalCacheNames.addElement( localCSMcacheName );
			}
		}


		// Registers the hook once per JVM. The hook calls shutdown() on its own thread while the
		// JVM exits.
		if ( ! g_globals_inited_flag )
		{
			g_globals_inited_flag = true;

			//	this will spawn a separate thread and all will be well;
			//	do NOT attempt to write to VM_shutdown here.
			Runtime.getRuntime().addShutdownHook(
				new Thread() {
					public void run() {
						shutdown();
					}
				}
			);
		}
		g_lock_cacheNames.unlock();

		String log_string = null;

		FN_IS_ErrorTuple err             = new FN_IS_ErrorTuple();
		FN_IS_ThreePartName combName     = null;
		FN_IS_RPC_NCH_Service nch        = null;
		FN_IS_String user                = new FN_IS_String(user_name);
		FN_IS_String pwd                 = new FN_IS_String(password);
		FN_IS_RPC_SEC_Service sec        = null;
		FN_IS_RPC_DOC_Service doc        = null;
		FN_IS_RPC_DOC_Service doc_fb     = null;
		FN_IS_RPC_INX_Service inx        = null;

		// The handle comes back with its m_lock_handle held. Every failure path below unlocks it
		// before calling g_logoff and dealloc_handle.
		SSI_Handle h                     = alloc_handle();
		try
		{
			h.client_type = client_type;
			
			h.FCD_GUID = new FN_IS_GUID(FCD_GUID);

			log_string = "called FN_IS_ThreePartName(" + ims_name + ")";
			combName          = new FN_IS_ThreePartName(ims_name);
			FN_IS_String domain = new FN_IS_String( combName.getDomainName() );
			FN_IS_String org    = new FN_IS_String( combName.getOrgName() );

			log_string = "called initializeNCH( " + combName.getDomainName() + ", " + combName.getOrgName() + ")";
			nch = new FN_IS_RPC_NCH_Service();
			// Each later step runs only if err is still a success, so err ends up holding the
			// first failure and log_string names the call that produced it.
			err = nch.initializeNCH(domain, org, h);
			if(err.isSuccess()) {
				h.nch = nch;
				h.ssn = nch.getSSN();
				// The charset is stored on the shared SSI_IMS, so the most recent logon for the
				// same service sets it.
				b_ims.char_set = nch.getCharSet();
				if ( g_ped_cache == null ) {
					g_ped_cache = new FN_IS_PED_Cache(g_tempFileDir, nch.getCharSet());
				}
				FN_IS_RPC_PED_Service ped = new FN_IS_RPC_PED_Service(g_ped_cache, nch);

				log_string = "called sec.logon()";
				sec = new FN_IS_RPC_SEC_Service(nch);
				err = sec.logon(user, pwd, h.terminalName, domain, org, h.FCD_GUID, ped);
			}
			if(err.isSuccess()) {
				h.sec = sec;
				log_string = "called doc.logon()";
				doc = new FN_IS_RPC_DOC_Service(sec, nch);
				err = doc.logon();
			}
			if(err.isSuccess()) {
				log_string = "called doc.logon() for fb";
				doc_fb = new FN_IS_RPC_DOC_Service(sec, nch);
				// doc_fb shares the doc handle obtained by doc.logon instead of logging on
				// separately.
				doc_fb.setDocHandle( doc.getDocHandle() );
				h.doc = doc;
				h.doc_fb = doc_fb;
				log_string = "called inx.logon()";
				inx = new FN_IS_RPC_INX_Service(sec, nch);
				err = inx.logon();
				if(err.isSuccess()) {
					// Only the first logon per SSI_IMS fetches and builds the doc-class list;
					// later logons see dclMap is non-null and skip this. The finally block
					// releases the lock even if the fetch throws.
					b_ims.lock_DclDesc.lock();
					try {
					if ( b_ims.dclMap == null )
					{
						FN_IS_Vector allDcls = new FN_IS_Vector();
						log_string = "called inx.getAllDCLDescs";
						err = inx.getAllDclDescs(allDcls);
						if(err.isSuccess()) {
							// The list is sorted by name first. If two entries share a name, the
							// map keeps the later one while allDcls keeps both.
							sortDocClassInfoVector(allDcls);

							int n = allDcls.size();
							HashMap dclMap = new HashMap(n);
							for (int i = 0; i < n; i++) {
								FN_IS_INX_DocClassDesc dcl = (FN_IS_INX_DocClassDesc) allDcls.elementAt(i);
								FN_IS_String dclName = dcl.getDocClassName();
								dclMap.put(dclName.getString(), dcl);
							}
							b_ims.allDcls = allDcls;
							b_ims.dclMap = dclMap;
						}
					}
					} finally {
						b_ims.lock_DclDesc.unlock();
					}
				}
			}
			if(err.isSuccess()) {
				h.inx = inx;
				log_string = "called csm.logon";
				// The flag was set earlier in this call, so the CSM logon runs on this path.
				if ( g_globals_inited_flag ) {
					err = logon_to_appropriate_csm( h );
				}
			}
			// Clearing the stored error means the next failure for this service is logged even if
			// its text repeats an older one.
			if(err.isSuccess()) {
				lastLogonError.put( ims_name, null );
			}
		}
		catch(Exception e)
		{
			Object args[] = { log_string };
			FN_IS_RPCException rpce = new FN_IS_RPCException(e);
			// A missing entry concatenates to the text "null", which differs from any exception
			// text, so a first failure is always logged.
			String lastLogMsg = "" + lastLogonError.get( ims_name );
			if ( lastLogMsg.compareTo( e.toString() ) != 0 ) {
				lastLogonError.put( ims_name, e.toString() );
				Log.error("IS_SSI_8503", rpce, args);
				Log.debug("IS_SSI_8503", rpce, args);
			}
			// The handle lock must be released before teardown; dealloc_handle does not release
			// it.
			h.m_lock_handle.unlock();
			g_logoff(h);
			dealloc_handle(h);
			// rethrow the exception we need to know if this explodes
			throw rpce;
		}
		if(!err.isSuccess())
		{
			FN_IS_RPCException e = new FN_IS_RPCException(err);
			Object args[] = { log_string + " err = "  + err.getString() };
			String lastLogMsg = "" + lastLogonError.get( ims_name );
			if ( lastLogMsg.compareTo( e.toString() ) != 0 ) {
				lastLogonError.put( ims_name, e.toString() );
				Log.error("IS_SSI_8502", e, args);
				Log.debug("IS_SSI_8502", e, args);
			}
			h.m_lock_handle.unlock();
			g_logoff(h);
			dealloc_handle(h);
			throw e;
		}

		// The handle is attached to this instance only after every step succeeded, so b_handle is
		// either null or fully logged on.
		b_handle = h;
		b_handle.m_ims = b_ims;
		if (Log.d_enter)
		{
			Log.exit( CLASS, METHOD );
		}
	}

	/**
	 * Sorts the vector in place, ascending by doc class name with case-sensitive String.compareTo,
	 * by swapping pairs. For example, [b, a, c] becomes [a, b, c] after the first outer pass swaps
	 * b and a.
	 */
	private void sortDocClassInfoVector(FN_IS_Vector allDcls)
		throws FN_IS_RPCException
	{
		//	N.B.:  This is a bubble-sort, but the list is only as long as the number
		//	of DocClassNames (i.e., not that big!).

		int n = allDcls.size();
		for(int i = 0; i < n; i++)
		{
			for(int j = i + 1; j < n; j++)
			{
				FN_IS_INX_DocClassDesc dcl_i = (FN_IS_INX_DocClassDesc) allDcls.elementAt(i);
				FN_IS_INX_DocClassDesc dcl_j = (FN_IS_INX_DocClassDesc) allDcls.elementAt(j);

				FN_IS_String dclName_i = dcl_i.getDocClassName();
				FN_IS_String dclName_j = dcl_j.getDocClassName();

				String name_i = dclName_i.getString();
				String name_j = dclName_j.getString();
				if( name_i.compareTo( name_j ) > 0 )
				{
					allDcls.getVector().set(i, dcl_j);
					allDcls.getVector().set(j, dcl_i);
				}
			}
		}
	}

   /**
    * Requires a prior successful logon. It holds the handle lock for the whole RPC and copies the
    * returned entries into a new list. SSI_Exception is thrown on shutdown, when not logged on, or
    * when the RPC fails.
    */
   public List<SSI_EM_DocClassGUIDs> getAllDocClassGUIDs() throws SSI_Exception {
      final String METHOD = "getAllDocClassGUIDs";

      if (Log.d_enter) {
         Log.enter("SSI_Base", "getAllDocClassGUIDs");
      }

      FN_IS_Vector dcl_list = new FN_IS_Vector();
      ArrayList ret_list = new ArrayList();

      g_check_shutdown();
      if (b_handle == null) {
         SSI_Exception ex = new SSI_Exception();
         Log.error("IS_SSI_8408", ex);
         Log.debug("IS_SSI_8408", ex);
         throw ex;
      }

      // Throws if a concurrent logoff cleared b_handle after the null check above.
      g_lockHandle( "SSI_Base.getAllDocClassGUIDs" );
      // Marks the handle busy so the shutdown loop waits for it instead of logging it off
      // mid-call.
      b_handle.inprogress = true;

      try {
         try {
            //TODO Do we really want to compare the number?
            long v_target[] = { 4, 0, 50, 0 };
            FN_IS_ErrorTuple err;
            int cmp = this.compareIsSoftwareVersion(v_target);
            if (cmp < 0) {
               err = b_handle.inx.getAllDCLDefaults_old(dcl_list);
            } else {
               err = b_handle.inx.getAllDCLDefaults(dcl_list);
            }

            if (!err.isSuccess()) {
               SSI_Exception ex = new SSI_Exception(err);
               Object args[] = { err.getString() };
               Log.error("IS_SSI_8404", ex, args);
               Log.debug("IS_SSI_8404", ex, args);
               throw ex;
            }
         } catch (FN_IS_RPCException rpce) {
            SSI_Exception ex = new SSI_Exception(rpce);
            Log.error("IS_SSI_8409", ex);
            Log.debug("IS_SSI_8409", ex);
            throw ex;
         }

         int counter = 0;
         try {
            while (counter < dcl_list.size()) {
               ret_list.add(dcl_list.elementAt(counter));
               counter++;
            }
         } catch (FN_IS_RPCException rpce) {
            SSI_Exception ex = new SSI_Exception(rpce);
            Log.error("IS_SSI_8414", ex);
            Log.debug("IS_SSI_8414", ex);
            throw ex;
         }

      } finally {
         b_handle.inprogress = false;
         b_handle.m_lock_handle.unlock();
      }

      if (Log.d_enter) {
         Log.exit("SSI_Base", "getAllDocClassGUIDs");
      }

      return ret_list;
   }
	
   /* returns 0 if same, -1 if older and +1 if newer */
   public int compareIsSoftwareVersion(long target_version[]) {
	   long v[] = null;
	   v = this.b_handle.nch.getSystemDesc().getReleaseLevelArray();
	   for (int i = 0; i < 4; i++) {
		   if (v[i] != target_version[i]) {
			   if (v[i] < target_version[i]) {
				   return -1;
			   } else {
				   return +1;
			   }
		   }
	   }
	   return 0; //same
   }

	/**
	* @return all the security info in a string array
	*/
	public String[] getSecNames(FN_IS_INX_DocClassDesc dcl)
		throws FN_IS_RPCException
	{
		// Holds, in order, the read, write and execute/append security names for the doc class. A
		// group number of 0 gives "(NONE)" with no RPC.
		String[] names = new String[3];

		FN_IS_SEC_AccessRestrictions ACR = dcl.getSecurity();
		// The same info object is reused for all three lookups, and each lookup overwrites it
		// before its name is copied out.
		FN_IS_SEC_SecurityInfo secInfo = new FN_IS_SEC_SecurityInfo();

		FN_IS_ErrorTuple err = null;

		try
		{
			if(ACR.getReadAccess().getLongCardinal() == 0)
			{
				names[0] = "(NONE)";
			}
			else
			{
				err = b_handle.sec.getSecurityInfo(null, ACR.getReadAccess(), secInfo);
				if(!err.isSuccess())
				{
					// A failed lookup is logged here with its access kind and group number, then
					// logged again by the catch below with the class name, and rethrown.
					FN_IS_RPCException rpce = new FN_IS_RPCException();
					Object args[] = {err.getString() + " (read) " + "dcl=" + dcl.getDocClassName().getString() + " grp num=" + ACR.getReadAccess().getLongCardinal()};
					Log.error("IS_SSI_5813", rpce, args);
					Log.debug("IS_SSI_5813", rpce, args);
					throw rpce;
				}
				names[0] = secInfo.getSecurityName().getThreePartName();
			}
			if(ACR.getWriteAccess().getLongCardinal() == 0)
			{
				names[1] = "(NONE)";
			}
			else
			{
				err = b_handle.sec.getSecurityInfo(null, ACR.getWriteAccess(), secInfo);
				if(!err.isSuccess())
				{
					FN_IS_RPCException rpce = new FN_IS_RPCException();
					Object args[] = {err.getString() + " (write) " + "dcl=" + dcl.getDocClassName().getString() + " grp num="  + ACR.getWriteAccess().getLongCardinal()};
					Log.error("IS_SSI_5813", rpce, args);
					Log.debug("IS_SSI_5813", rpce, args);
					throw rpce;
				}
				names[1] = secInfo.getSecurityName().getThreePartName();
			}
			if(ACR.getExecuteAppendAccess().getLongCardinal() == 0)
			{
				names[2] = "(NONE)";
			}
			else
			{
				err = b_handle.sec.getSecurityInfo(null, ACR.getExecuteAppendAccess(), secInfo);
				if(!err.isSuccess())
				{
					FN_IS_RPCException rpce = new FN_IS_RPCException();
					Object args[] = {err.getString() + " (exe/apnd) " + "dcl=" + dcl.getDocClassName().getString() + " grp num="  + ACR.getExecuteAppendAccess().getLongCardinal()};
					Log.error("IS_SSI_5813", rpce, args);
					Log.debug("IS_SSI_5813", rpce, args);
					throw rpce;
				}
				names[2] = secInfo.getSecurityName().getThreePartName();
			}
		}
		catch(FN_IS_RPCException e)
		{
			Object args[] = {" dcl=" + dcl.getDocClassName().getString()};
			Log.error("IS_SSI_5813", e, args);
			Log.debug("IS_SSI_5813", e, args);
			throw e;
		}
		return names;
	}

	/**
	 * Logs off the CSM services, then doc, then inx, then sec, and nulls each reference. Failures
	 * are logged and never thrown, so teardown always reaches the end. It does not free the slot;
	 * dealloc_handle does that.
	 */
	protected void g_logoff( SSI_Handle h )
	{
		final String METHOD = "g_logoff";
		// mark the handle not in use, but not free yet so if this goes wrong
		// it does not throw away the table
		FN_IS_ErrorTuple err = new FN_IS_ErrorTuple();

		if(Log.d_enter)
		{
			Log.enter(CLASS, METHOD);
		}

		// While teardown runs, the shutdown loop counts this handle as busy instead of logging it
		// off again.
		h.inprogress = true;

		if ( h.csm_svc != null )
		{
			FN_IS_RPC_CSM_Service csm;

			Vector page_cache_list = h.nch.getPageCacheList();
			for( int i = 0; i < h.num_csm_svc; i++ )
			{
				csm = (FN_IS_RPC_CSM_Service) h.csm_svc.elementAt(i);
				if ( csm != null ) {
					try
					{
						err = csm.logoff();
					}
					catch(Exception e)
					{
						Log.error("IS_SSI_8504", e);
						Log.debug("IS_SSI_8504", e);
					}

					if(!err.isSuccess())
					{
						FN_IS_RPCException e = new FN_IS_RPCException();
						Object args[] = {err.getString()};
						Log.error("IS_SSI_8505", e, args);
						Log.debug("IS_SSI_8505", e, args);
					}

					// The slot is nulled but the vector keeps its size, so a later logon on this
					// handle can reuse it.
					h.csm_svc.set(i, null);
				}
			}
		}

		if(h.doc != null)
		{
			try
			{
				err = h.doc.logoff();
			}
			catch(Exception e)
			{
				Log.error("IS_SSI_8506", e);
				Log.debug("IS_SSI_8506", e);
			}
			if(!err.isSuccess())
			{
				FN_IS_RPCException e = new FN_IS_RPCException();
				Object args[] = {err.getString()};
				Log.error("IS_SSI_8507", e, args);
				Log.debug("IS_SSI_8507", e, args);
			}

			h.doc = null;
		}

		// doc_fb shares the doc handle, so no logoff call is issued for it.
		if(h.doc_fb != null)
		{
			h.doc_fb = null;
		}

		if(h.inx != null)
		{
			try
			{
				err = h.inx.logoff();
			}
			catch(Exception e)
			{
				Log.error("IS_SSI_8510", e);
				Log.debug("IS_SSI_8510", e);
			}
			if(!err.isSuccess())
			{
				FN_IS_RPCException e = new FN_IS_RPCException();
				Object args[] = {err.getString()};
				Log.error("IS_SSI_8511", e, args);
				Log.debug("IS_SSI_8511", e, args);
			}

			h.inx = null;
		}

		if(h.sec != null)
		{
			try
			{
				err = h.sec.logoff();
			}
			catch(Exception e)
			{
				Log.error("IS_SSI_8508", e);
				Log.debug("IS_SSI_8508", e);
			}
			if(!err.isSuccess())
			{
				FN_IS_RPCException e = new FN_IS_RPCException();
				Object args[] = {err.getString()};
				Log.error("IS_SSI_8509", e, args);
				Log.debug("IS_SSI_8509", e, args);
			}

			h.sec = null;
		}

		h.inprogress = false;

		if(Log.d_enter)
		{
			Log.exit(CLASS, METHOD);
		}

		return;
	}

	/**
	 * Run by the shutdown hook. It waits up to about one second for busy handles, then writes
	 * every SSI_IMS's leftover docid ranges and orphan ids to files.
	 */
	private void shutdown()
	{
		final String METHOD = "shutdown";

		long maxwait = 1000;
		long T0 = System.currentTimeMillis();

		if(Log.d_enter)
		{
			Log.enter(CLASS, METHOD);
		}

		// Set before anything else so new calls through g_check_shutdown are refused while
		// teardown runs.
		JVM_shutdown = true;

		int wait_count;
		do
		{
			wait_count = 0;
			int i;
			// Idle in-use handles are logged off; busy ones are counted. The outer loop repeats
			// every 10 ms until none are busy or maxwait has passed. A handle logged off on one
			// pass stays in use and is passed again, which only repeats work on its already-null
			// services.
			for(i = 0; i < g_handle.size(); i++)
			{
				SSI_Handle h = (SSI_Handle)g_handle.elementAt(i);
				if(h.inuse)
				{
					if(!h.inprogress)
					{
						g_logoff(h);
					}
					else
					{
						wait_count++;
					}
				}
			}
			if(wait_count != 0)
			{
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException ie)
				{ ; // do nothing
				}
			}

		} while(wait_count != 0 && System.currentTimeMillis() - T0 < maxwait);

		// This runs after the wait whether or not every handle finished, so ranges still changing
		// on a busy thread may be saved as they stood.
		for ( int i = 0; i < g_ims.size(); i++ )
		{
			writeDocidsToFile( (SSI_IMS)g_ims.get(i) );
			writeOrphanidsToFile( (SSI_IMS)g_ims.get(i) );
		}

		if(Log.d_enter)
		{
			Log.exit(CLASS, METHOD);
		}

		return;
	}

	/**
	 * Throws SSI_Exception once shutdown has started, so public entry points can refuse new work.
	 */
	protected void g_check_shutdown() throws SSI_Exception
	{
		if ( JVM_shutdown == true ) {
			SSI_Exception ex = new SSI_Exception( "JVM is going down" );
			throw ex;
		}
		return;
	}

/**
@pre h.nch must have been initialized with IS.
@pre h.sec must be logged-on with IS.
@post error tuple returned indicates success or failure of operation.
*/
	private FN_IS_ErrorTuple logon_to_appropriate_csm( SSI_Handle h )
	throws FN_IS_RPCException
	{
		final String METHOD = "logon_to_appropriate_csm";

		FN_IS_ErrorTuple err                = new FN_IS_ErrorTuple();
		// The default cache is used unless a registered local cache is also in the page cache
		// list.
		String def_cache_name               = h.nch.getDefaultCacheName().getThreePartName();
		//	CSM access mode flags
		FN_IS_Cardinal access_mode          = new FN_IS_Cardinal(7);
		Vector name_vect                    = h.nch.getPageCacheList();

		//	initialize an array of handles to CSM services.
		//	Here we will initialize all handles to null, and not until they're requested
		//	(below) will they be constructed and logged-on to
		if(Log.d_enter)
		{
			Log.enter(CLASS, METHOD);
		}

		// h.csm_doc_svr_inx is the position of the default cache in the page cache list, or -1 if
		// it is absent. The list size decides how many CSM slots the handle keeps.
		h.csm_doc_svr_inx = name_vect.indexOf( def_cache_name );
		h.num_csm_svc = name_vect.size();

		// An empty page cache list leaves no cache to log on to.
		if ( h.num_csm_svc < 1 ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Log.error("IS_SSI_8512", rpce);
			Log.debug("IS_SSI_8512", rpce);
			throw rpce;
		}

		// The slot vector is created once per handle and only ever grows to the list size. Its
		// slots start as null.
		if ( h.csm_svc == null ) {	// first time thru
			h.csm_svc = new Vector( h.num_csm_svc );
		}

		if ( h.csm_svc.size() < h.num_csm_svc ) {	//	FNSW_TODO:  check for shrink
			h.csm_svc.setSize(  h.num_csm_svc );
		}

		// This check comes after sizing, so the vector is left sized even when the default cache
		// is missing.
		if ( h.csm_doc_svr_inx < 0 ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Log.error("IS_SSI_8513", rpce);
			Log.debug("IS_SSI_8513", rpce);
			throw rpce;
		}
		h.csm_inx = h.csm_doc_svr_inx;	//	default case
		h.csm_local_inx = -1;

		//	check if one of the local caches is also a server cache
		if ( g_LocalCacheNames != null ) 
		{
			int n = g_LocalCacheNames.size();
			for ( int i = 0; i < n; i++ ) {
				int inx = name_vect.indexOf( ((FN_IS_ThreePartName)g_LocalCacheNames.elementAt(i)).getThreePartName() );
				if ( inx >= 0 ) {
					h.csm_inx = inx;
					h.csm_local_inx = inx;
					def_cache_name = ((FN_IS_ThreePartName)g_LocalCacheNames.elementAt(i)).getThreePartName();
					break;
				}
			}
		}


		FN_IS_String IS_def_cache_name = new FN_IS_String(def_cache_name);
		// Only the chosen cache gets a logged-on service; every other slot stays null.
		FN_IS_RPC_CSM_Service csm = new FN_IS_RPC_CSM_Service(h.sec, IS_def_cache_name, access_mode, h.nch);
		err = csm.logon();
		// A failed CSM logon is logged and returned, not thrown; g_logon then tears the handle
		// down.
		if(err.isSuccess())
		{
			h.csm_svc.set( h.csm_inx, csm );
			h.csm = csm;
		}
		else
		{
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Object args[] = { err.getString() };
			Log.error("IS_SSI_8542", rpce, args);
			Log.debug("IS_SSI_8542", rpce, args);
		}

		if(Log.d_enter)
		{
			Log.exit(CLASS, METHOD);
		}

		return err;
	}

	/**
	 * Resets the slot's service fields and marks it free under g_lock_handles, so alloc_handle can
	 * hand it out again. It does not release h.m_lock_handle, so callers unlock it first. self_inx
	 * and terminalName are left unchanged, so a reused slot keeps its terminal name.
	 */
	private void dealloc_handle( SSI_Handle h )
	{
		final String METHOD = "dealloc_handle";
		//	N.B.:  This routine should be invoked while holding necessary locks.
		//	Realize that an application has, in the past, concurrently logged-off
		//	while an in-progress operation is ongoing.  In such a case this routine
		//	would be invoked while another instance of a lock on the same handle is
		//	potentially being should.  This should be okay as this routine will not
		//	be invoked until all other activity is completed.  (For instance, a new
		//	logon to this handle would be denied by the "inuse" filed ALL in tandem
		//	with having control of the mutually exclusive field "h.m_lock_handle".
		//
		//	OBVIOUSLY, ANY CHANGE TO THE FLOW-OF-CONTROL OF THIS ABOUT WOULD HAVE TO
		//	BE EMULATED IN "alloc_handle(...)" WITH RESPECT TO LOCK ASSIGNMENT AND
		//	WHICH LOCKS ARE TAKEN AND IN WHAT ORDER.

		g_lock_handles.lock();

		h.inuse = false;
		h.inprogress = false;
		h.nch = null;
		h.sec = null;
		h.doc = null;
		h.inx = null;
		h.csm_inx = -1;
		h.csm_local_inx = -1;
		h.csm_doc_svr_inx = -1;
		h.csm_svc = null;
		h.num_csm_svc = 0;
		h.FCD_GUID = null;

		g_lock_handles.unlock();

		return;
	}

	SSI_Handle alloc_handle()
	{
		final String METHOD = "alloc_handle";
		//	N.B.:  If you change the flow of control of this about at all, you'll have
		//	to modify the contract on "dealloc_handle(...)".

		//	remembering that "dealloc_handle(...)" can be invoked during a concurrent
		//	operation, i.e., it frees an entry while another operation is ongoing in
		//	this table slot, getting this lock is an aquired safety.   For the brief
		//	time we have this lock we will be sure that no operations are currently
		//	active in the SSI_handle structure under consideration.  We may not have
		//	safety once this lock had been released.  So we chain down the lock to an
		//	in-dipth lock for just this specific handle.
		SSI_Handle h = null;
		// Order is global lock, then handle lock, then release of the global lock. The slot cannot
		// be taken again between being chosen and being locked.
		g_lock_handles.lock();
		int n = g_handle.size();
		for (int i = 0; i < n; i++)
		{
			SSI_Handle t = (SSI_Handle) g_handle.elementAt(i);
			if (!t.inuse)
			{
				h = t;
				h.inuse = true;
				break;
			}
		}
		// No free slot, so a new one is appended at index n and named from it. For example, with
		// g_jvmx 27 and two slots in use, the new slot gets index 2 and the name "S270002".
		if (h == null)
		{
			h = new SSI_Handle();
			h.inuse = true;
			h.self_inx = n;
			h.terminalName = createTerminalName(h.self_inx);
			g_handle.addElement(h);
		}
		// This may wait here while holding the global lock if another thread still holds this
		// slot's handle lock.
		h.m_lock_handle.lock();
		g_lock_handles.unlock();
		return h;
	}

	/**
	 * Sets b_ims to the entry whose name and FCD GUID both match, or appends a new entry that
	 * records its own index in g_ims.
	 */
	private void allocateIMS( String ims_name, String FCD_GUID )
	{
		final String METHOD = "allocateIMS";
		g_lock_ims.lock();

		int n = g_ims.size();
		int i = 0;
		for ( ; i < n; i++ )
		{
			SSI_IMS IMS = (SSI_IMS)g_ims.get(i);
			if ( IMS.ims_name.compareTo(ims_name) == 0 && IMS.FCD_GUID.compareTo(FCD_GUID) == 0 )
			{
				b_ims = IMS;
				break;
			}
		}
		if ( i == n )
		{
			SSI_IMS IMS = new SSI_IMS(ims_name, FCD_GUID, i);
			g_ims.add(i,IMS);
			b_ims = IMS;
		}
		g_lock_ims.unlock();
		return;
	}


	/**
	 * Derives g_jvmx from the UTF-8 bytes of the temp directory path, so JVMs given different
	 * directories usually get different indexes. It keeps any value already set.
	 */
	private void setJvmIndex( String tempFileDir ) throws FN_IS_RPCException
	{
		final String METHOD = "setJVMIndex";

		//	note that caller has locked "g_lock_cacheNames"
		if ( g_jvmx >= 0 )
			return;

		// A null or empty directory maps to index 0.
		if ( tempFileDir == null || tempFileDir.length() == 0 ) {
			g_jvmx = 0;
			return;
		}

		byte[] bytes = null;
		String enc = "UTF-8";
		try
		{
			bytes = tempFileDir.getBytes( enc );
		}
		catch(UnsupportedEncodingException ue)
		{
			FN_IS_RPCException rpce = new FN_IS_RPCException(ue);
			Object args[] = { enc };
			Log.error("IS_SSI_8544", rpce, args);
			Log.debug("IS_SSI_8544", rpce, args);
			throw rpce;
		}

		int hash = 0;
		int m = bytes.length;
		for ( int i = 0; i < m; ++i )
		{	
			// Multiplies by 257 and adds the unsigned byte, with int overflow wrapping. For "ab":
			// 0*257+97 = 97, then 97*257+98 = 25027.
			hash = (hash<<8) + hash + (0xff & bytes[i]);
		}
		// The hash is taken as an unsigned 32-bit value before the remainder, so the result is 0
		// to 99. For 25027 the result is 27.
		hash = (int)((0xFFFFFFFFL & hash) % g_JVMx_modulus);
		// (1<<31)>>31 is -1, all bits set, so the mask leaves the value 0 to 99 as it is.
		int modulus = (1<<31) >> 31;
		hash &= modulus;
		g_jvmx = hash;
		return;
	}


	/**
	 * Two digits of g_jvmx with a leading zero, for example 7 gives "07". The file routines call
	 * it only after checking that g_jvmx is not negative.
	 */
	protected String g_getJvmString()
	{
		char buf[] = new char[2];
		buf[0] = decimalDigit( g_jvmx/10 );
		buf[1] = decimalDigit( g_jvmx );

		return new String(buf);
	}

	/**
	 * Builds "S", two jvmx digits, then the last four digits of the slot index. jvmx 27 and slot 5
	 * give "S270005"; slot 12345 gives "S272345".
	 */
	private FN_IS_String createTerminalName( int inx )
	{
		char[] buf = new char[7];
		buf[0] = 'S';
		buf[1] = decimalDigit( g_jvmx/10 );
		buf[2] = decimalDigit( g_jvmx );
		buf[3] = decimalDigit( inx/1000 );
		buf[4] = decimalDigit( inx/100 );
		buf[5] = decimalDigit( inx/10 );
		buf[6] = decimalDigit( inx );

		return new FN_IS_String( new String(buf) );
	}

	/**
	 * Last decimal digit of a non-negative value as a character, for example 27 gives '7'.
	 */
	private char decimalDigit( int x )
	{
		return (char)('0' + (x%10));
	}


   protected SSI_BCB g_allocBCB() {
      return new SSI_BCB();
   }
	
   protected void g_deallocBCB( SSI_BCB bcb )
   {
      return;
   }

   /**
    * Takes the lock of b_handle. A logoff that ran since the caller found b_handle set has made
    * it null; that is reported as not logged on.
    */
   protected void g_lockHandle( String where ) throws SSI_Exception
   {
      // b_handle is read once so that, after locking, the code can detect whether a concurrent
      // logoff replaced it. On a normal return the caller owns h.m_lock_handle and must unlock it.
      SSI_Handle h = b_handle;
      if ( h != null ) {
         h.m_lock_handle.lock();
         if ( b_handle == h ) {
            return;
         }
         h.m_lock_handle.unlock();
      }
      SSI_Exception ex = new SSI_Exception( where + ": not logged on" );
      Log.error( "IS_SSI_8408", ex );
      throw ex;
   }

   private static void closeInput( FileInputStream fis )
   {
      try {
         fis.close();
      } catch ( IOException ioe ) {
         // nothing more can be done with the stream
      }
   }

   /**
    * Loads the saved docid ranges for this SSI_IMS once, then deletes the file. Each 12-byte
    * record is an 8-byte big-endian start id followed by a 4-byte big-endian count. Failures throw
    * and leave the read flag clear, so a later call rebuilds the list from scratch.
    */
   private void g_readDocidCache()
           throws FN_IS_RPCException {
      final String METHOD = "g_readDocidCache";
      if ( Log.d_enter ) {
         Log.enter( CLASS, METHOD );
      }
      if ( g_jvmx < 0 ) {
         FN_IS_RPCException rpce = new FN_IS_RPCException();
         Log.error( "IS_SSI_8517", rpce );
         Log.debug( "IS_SSI_8517", rpce );
         throw rpce;
      }

      if ( b_ims.docid_cache_read_flag ) {
         if ( Log.d_enter ) {
            Log.exit( CLASS, METHOD );
         }
         return;
      }

      // Colons in the service name become underscores. For example, name "a:b:c" with jvmx 27
      // reads the file "a_b_c_docids.27" in g_tempFileDir.
      StringBuffer name = new StringBuffer(b_ims.ims_name);
      int n = name.length();
      for ( int i = 0; i < n; i++ ) {
         if ( name.charAt(i) == ':' ) {
            name.setCharAt( i, '_' );
         }
      }
      name.append("_docids.");
      name.append( this.g_getJvmString() );
      File f      = new File( g_tempFileDir, new String(name) );
      String fstr = f.getAbsolutePath();
      FileInputStream fis = null;

      try {
         fis = new FileInputStream(f);
      } catch (FileNotFoundException nf) {
         b_ims.docid_cache_read_flag = true;
         if (Log.d_enter) {
            Log.exit(CLASS, METHOD);
         }
         return;
      }
      if ( ! f.isFile() ) {
         FN_IS_RPCException rpce = new FN_IS_RPCException();
         Log.error( "IS_SSI_8518", rpce );
         Log.debug( "IS_SSI_8518", rpce );
         closeInput( fis );
         throw rpce;
      }
      if ( ! f.canRead() ) {
         FN_IS_RPCException rpce = new FN_IS_RPCException();
         Log.error( "IS_SSI_8519", rpce );
         Log.debug( "IS_SSI_8519", rpce );
         closeInput( fis );
         throw rpce;
      }
      if ( ! f.canWrite() ) {
         FN_IS_RPCException rpce = new FN_IS_RPCException();
         Log.error( "IS_SSI_8520", rpce );
         Log.debug( "IS_SSI_8520", rpce );
         closeInput( fis );
         throw rpce;
      }

      long   length    = f.length();
      int    elt_size  = 12;

      // A length that is not a whole number of 12-byte records is rejected before anything is
      // parsed.
      if ( length % (long)elt_size != 0 ) {
         FN_IS_RPCException rpce = new FN_IS_RPCException();
         Log.error( "IS_SSI_8521", rpce );
         Log.debug( "IS_SSI_8521", rpce );
         closeInput( fis );
         throw rpce;
      }
      long   rem       = length;
      int    buffer_size = CSM_IO_BUFFER_LENGTH;
      byte[] buffer2 = new byte[buffer_size];

      int inx = 0;
      b_ims.docid_cache = new ArrayList();

      try {
         while ( rem != 0 ) {
            long chunk = rem;
            // A full chunk is 65536/12*12 = 65520 bytes, or 5460 records, so a record never spans
            // two reads.
            if ( chunk > (long)buffer_size ) {
               chunk = (long)(buffer_size / elt_size * elt_size);
            }
            int num_elts = (int)chunk / elt_size;

            // A short read is treated as an error rather than retried, so the whole chunk must
            // arrive in one read call.
            int bytes_read = fis.read( buffer2, 0, (int)chunk );
            if ( bytes_read != (int)chunk ) {
               FN_IS_RPCException rpce = new FN_IS_RPCException();
               Object args[] = { new Long(chunk), new Integer(bytes_read) };
               Log.error( "IS_SSI_8522", rpce, args );
               Log.debug( "IS_SSI_8522", rpce, args );
               throw rpce;
            }


            int i = 0;
            while ( i < num_elts * elt_size ) {
         //	docid =
               long docid = (((long)buffer2[i++]) & 0xFF) << 56
                          | (((long)buffer2[i++]) & 0xFF) << 48
                          | (((long)buffer2[i++]) & 0xFF) << 40
                          | (((long)buffer2[i++]) & 0xFF) << 32
                          | (((long)buffer2[i++]) & 0xFF) << 24
                          | (((long)buffer2[i++]) & 0xFF) << 16
                          | (((long)buffer2[i++]) & 0xFF) << 8
                          | (((long)buffer2[i++]) & 0xFF);
         //	num =
               int num = 
                            (buffer2[i++] & 0xFF) << 24
                          | (buffer2[i++] & 0xFF) << 16
                          | (buffer2[i++] & 0xFF) << 8
                          | (buffer2[i++] & 0xFF);

               SSI_docid_elt elt = new SSI_docid_elt();
               elt.docid = docid;
               elt.num = num;
               b_ims.docid_cache.add( inx, elt );
               inx++;
            }
            rem -= (long)num_elts * (long)elt_size;
         }
      } catch (Exception e) {
         FN_IS_RPCException rpce = new FN_IS_RPCException(e);
         Log.error("IS_SSI_8523", rpce);
         Log.debug("IS_SSI_8523", rpce);
         closeInput( fis );
         throw rpce;
      }

      try {
         fis.close();
         // Deleting the file after loading stops the same ranges from being loaded twice; shutdown
         // writes the file again.
         f.delete();
      } catch (Exception e) {
         FN_IS_RPCException rpce = new FN_IS_RPCException(e);
         Log.error("IS_SSI_8524", rpce);
         Log.debug("IS_SSI_8524", rpce);
         throw rpce;
      }

      b_ims.docid_cache_read_flag = true;
      if (Log.d_enter) {
         Log.exit(CLASS, METHOD);
      }
      return;
   }

   /**
    * Saves the given SSI_IMS's docid ranges in the 12-byte big-endian format that g_readDocidCache
    * reads. Errors are logged and not thrown, so shutdown goes on to the next SSI_IMS. An empty
    * list writes nothing.
    */
   private void writeDocidsToFile( SSI_IMS b_ims )
   {
      final String METHOD = "writeDocidsToFile";
      if (Log.d_enter) {
         Log.enter(CLASS, METHOD);
      }
      if (b_ims.docid_cache.size() == 0) {
         if (Log.d_enter) {
            Log.exit(CLASS, METHOD);
         }
         return;
      }
      if (g_jvmx < 0) {
         FN_IS_RPCException rpce = new FN_IS_RPCException();
         Log.error("IS_SSI_8517", rpce);
         Log.debug("IS_SSI_8517", rpce);
         if (Log.d_enter) {
            Log.exit(CLASS, METHOD);
         }
         return;
      }

      StringBuffer name = new StringBuffer(b_ims.ims_name);
      int n = name.length();
      for (int i = 0; i < n; i++) {
         if (name.charAt(i) == ':') {
            name.setCharAt(i, '_');
         }
      }
      name.append("_docids.");
      name.append(this.g_getJvmString());
      File f = new File(g_tempFileDir, new String(name));
      String fstr = f.getAbsolutePath();

      // Any older file is replaced by a freshly created one.
      if (f.isFile()) {
         f.delete();
      }
      try {
         if (!f.createNewFile()) {
            FN_IS_RPCException rpce = new FN_IS_RPCException();
            Log.error("IS_SSI_8525", rpce);
            Log.debug("IS_SSI_8525", rpce);
            if (Log.d_enter) {
               Log.exit(CLASS, METHOD);
            }
            return;
         }
      } catch (IOException ioe) {
         FN_IS_RPCException rpce = new FN_IS_RPCException(ioe);
         Log.error("IS_SSI_8526", rpce);
         Log.debug("IS_SSI_8526", rpce);
         if (Log.d_enter) {
            Log.exit(CLASS, METHOD);
         }
         return;
      }

      FileOutputStream fos = null;

      try {
         fos = new FileOutputStream(f);
      } catch (FileNotFoundException nf) {
         FN_IS_RPCException rpce = new FN_IS_RPCException(nf);
         Log.error("IS_SSI_8527", rpce);
         Log.debug("IS_SSI_8527", rpce);
         if (Log.d_enter) {
            Log.exit(CLASS, METHOD);
         }
         return;
      }

      int elt_size      = 12;
      int rem_elts      = b_ims.docid_cache.size();
      // The buffer is the smaller of the data size and 65536 bytes. For example, 3 records use one
      // 36-byte write, while 6000 records are written as 5460 records (65520 bytes) and then 540
      // records (6480 bytes).
      int buffer_size   = rem_elts * elt_size > CSM_IO_BUFFER_LENGTH ? CSM_IO_BUFFER_LENGTH : rem_elts * elt_size;
      byte[] buffer2 = new byte[buffer_size];

      int inx = 0;
      try {
         while (rem_elts != 0) {
            int chunk = rem_elts * elt_size;
            if (chunk > buffer_size) {
               chunk = buffer_size / elt_size * elt_size;
            }
            int num_elts = chunk / elt_size;
            rem_elts -= num_elts;

            int i = 0;
            while (num_elts != 0) {
               num_elts--;
               SSI_docid_elt elt = (SSI_docid_elt) b_ims.docid_cache.get(inx);
               long docid = elt.docid;
               int num = elt.num;

               buffer2[i++] = (byte) (docid >>> 56);
               buffer2[i++] = (byte) (docid >>> 48);
               buffer2[i++] = (byte) (docid >>> 40);
               buffer2[i++] = (byte) (docid >>> 32);
               buffer2[i++] = (byte) (docid >>> 24);
               buffer2[i++] = (byte) (docid >>> 16);
               buffer2[i++] = (byte) (docid >>> 8);
               buffer2[i++] = (byte) (docid);

               buffer2[i++] = (byte) (num >>> 24);
               buffer2[i++] = (byte) (num >>> 16);
               buffer2[i++] = (byte) (num >>> 8);
               buffer2[i++] = (byte) (num);
               inx++;
            }
            fos.write(buffer2, 0, chunk);
         }
      } catch (Exception e) {
         FN_IS_RPCException rpce = new FN_IS_RPCException(e);
         Log.error("IS_SSI_8528", rpce);
         Log.debug("IS_SSI_8528", rpce);
      }

      try {
         fos.close();
      } catch (Exception e) {
         FN_IS_RPCException rpce = new FN_IS_RPCException(e);
         Log.error("IS_SSI_8529", rpce);
         Log.debug("IS_SSI_8529", rpce);
      }
      if (Log.d_enter) {
         Log.exit(CLASS, METHOD);
      }
      return;
   }

	/**
	 * Same scheme as g_readDocidCache for the "_orphans." file with 8-byte big-endian ids, but
	 * every failure is logged and returned rather than thrown. Only a missing file, a path that is
	 * not a file, or a full load set the read flag; other failures leave it clear.
	 */
	protected void g_readOrphanids()
	{
		final String METHOD = "g_readOrphanids";
   		if ( Log.d_enter ) {
   			Log.enter( CLASS, METHOD );
   		}
   		if ( g_jvmx < 0 ) {
   			FN_IS_RPCException rpce = new FN_IS_RPCException();
   			Log.error( "IS_SSI_8517", rpce );
   			Log.debug( "IS_SSI_8517", rpce );
   			if ( Log.d_enter ) {
   				Log.exit( CLASS, METHOD );
   			}
			return;
		}

		if ( b_ims.orphanids_read_flag ) {
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}

		StringBuffer name = new StringBuffer(b_ims.ims_name);
		int n = name.length();
		for ( int i = 0; i < n; i++ ) {
			if ( name.charAt(i) == ':' ) {
				name.setCharAt( i, '_' );
			}
		}
		name.append("_orphans.");
		name.append( this.g_getJvmString() );
		File f      = new File( g_tempFileDir, new String(name) );
		String fstr = f.getAbsolutePath();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException nf) {
			b_ims.orphanids_read_flag = true;
			if (Log.d_enter) {
				Log.exit(CLASS, METHOD);
			}
			return;
		}
		if ( ! f.isFile() ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Log.error( "IS_SSI_8530", rpce );
			Log.debug( "IS_SSI_8530", rpce );
			closeInput( fis );
			b_ims.orphanids_read_flag = true;
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}
		if ( ! f.canRead() ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Log.error( "IS_SSI_8531", rpce );
			Log.debug( "IS_SSI_8531", rpce );
			closeInput( fis );
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}
		if ( ! f.canWrite() ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Log.error( "IS_SSI_8532", rpce );
			Log.debug( "IS_SSI_8532", rpce );
			closeInput( fis );
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}

		long   length    = f.length();
		int    elt_size  = 8;

		if ( length % (long)elt_size != 0 ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException();
			Log.error( "IS_SSI_8533", rpce );
			Log.error( "IS_SSI_8533", rpce );
			closeInput( fis );
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}
		long   rem       = length;
		int    buffer_size = CSM_IO_BUFFER_LENGTH;
		byte[] buffer2 = new byte[buffer_size];

		int inx = 0;
		b_ims.orphanids = new ArrayList();
		try {
			while ( rem != 0 ) {
				long chunk = rem;
				// 65536 is a multiple of 8, so capping at the buffer size keeps records whole.
				if ( chunk > buffer_size ) {
					chunk = (long)buffer_size;
				}
				int num_elts = (int)chunk / elt_size;

				int bytes_read = fis.read( buffer2, 0, (int)chunk );
				if ( bytes_read != (int)chunk ) {
					FN_IS_RPCException rpce = new FN_IS_RPCException();
					Object args[] = { new Long(chunk), new Integer(bytes_read) };
					Log.error( "IS_SSI_8534", rpce, args );
					Log.debug( "IS_SSI_8534", rpce, args );
					closeInput( fis );
					if ( Log.d_enter ) {
						Log.exit( CLASS, METHOD );
					}
					return;
				}

				int i = 0;
				while ( i < num_elts * elt_size ) {
	         	//	orphanid =
					long orphanid = (((long)buffer2[i++]) & 0xFF) << 56
					 | (((long)buffer2[i++]) & 0xFF) << 48
					 | (((long)buffer2[i++]) & 0xFF) << 40
					 | (((long)buffer2[i++]) & 0xFF) << 32
					 | (((long)buffer2[i++]) & 0xFF) << 24
					 | (((long)buffer2[i++]) & 0xFF) << 16
					 | (((long)buffer2[i++]) & 0xFF) << 8
					 | (((long)buffer2[i++]) & 0xFF);


					b_ims.orphanids.add( inx, new Long(orphanid) );
					inx++;
				}
				rem -= (long)num_elts * (long)elt_size;
			}
		} catch (Exception e) {
			FN_IS_RPCException rpce = new FN_IS_RPCException(e);
			Log.error("IS_SSI_8535", rpce);
			Log.debug("IS_SSI_8535", rpce);
			closeInput( fis );
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}

		try {
			fis.close();
			f.delete();
		} catch (Exception e) {
			FN_IS_RPCException rpce = new FN_IS_RPCException(e);
			Log.error("IS_SSI_8536", rpce);
			Log.debug("IS_SSI_8536", rpce);
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}

		b_ims.orphanids_read_flag = true;
		if (Log.d_enter) {
			Log.exit(CLASS, METHOD);
		}
		return;
	}

	/**
	 * Saves the given SSI_IMS's orphan ids as 8-byte big-endian values in the "_orphans." file
	 * that g_readOrphanids loads. Errors are logged, not thrown, and an empty list writes nothing.
	 */
	private void writeOrphanidsToFile( SSI_IMS b_ims )
	{
		final String METHOD = "writeOrphanidsToFile";
		if ( Log.d_enter ) {
			Log.enter( CLASS, METHOD );
		}
		if ( b_ims.orphanids.size() == 0 ) {
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}
   		if ( g_jvmx < 0 ) {
   			FN_IS_RPCException rpce = new FN_IS_RPCException();
   			Log.error( "IS_SSI_8517", rpce );
   			Log.debug( "IS_SSI_8517", rpce );
   			if ( Log.d_enter ) {
   				Log.exit( CLASS, METHOD );
   			}
   			return;
		}

		StringBuffer name = new StringBuffer(b_ims.ims_name);
		int n = name.length();
		for ( int i = 0; i < n; i++ ) {
			if ( name.charAt(i) == ':' ) {
				name.setCharAt( i, '_' );
			}
		}
		name.append("_orphans.");
		name.append( this.g_getJvmString() );
		File f      = new File( g_tempFileDir, new String(name) );
		String fstr = f.getAbsolutePath();

		if ( f.isFile() ) {
			f.delete();
		}
		try {
			if ( ! f.createNewFile() ) {
				FN_IS_RPCException rpce = new FN_IS_RPCException();
				Log.error( "IS_SSI_8537", rpce );
				Log.debug( "IS_SSI_8537", rpce );
				if ( Log.d_enter ) {
					Log.exit( CLASS, METHOD );
				}
				return;
			}
		} catch ( IOException ioe ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException(ioe);
			Log.error("IS_SSI_8538", rpce);
			Log.debug("IS_SSI_8538", rpce);
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}
 
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(f);
		} catch ( FileNotFoundException nf ) {
			FN_IS_RPCException rpce = new FN_IS_RPCException(nf);
			Log.error("IS_SSI_8539", rpce);
			Log.debug("IS_SSI_8539", rpce);
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return;
		}

		int elt_size = 8;
		int rem_elts = b_ims.orphanids.size();
		int buffer_size = ( rem_elts * elt_size ) > CSM_IO_BUFFER_LENGTH ? CSM_IO_BUFFER_LENGTH : rem_elts * elt_size;
		byte[] buffer2 = new byte[buffer_size];
		int inx = 0;

		try {
			while ( rem_elts != 0 ) {
				int chunk = rem_elts * elt_size;
				if ( chunk > buffer_size ) {
					chunk = buffer_size / elt_size * elt_size;
				}
				int num_elts = chunk / elt_size;
				rem_elts -= num_elts;
	
				int i = 0;
				while ( num_elts != 0 ) {
					num_elts--;
					long num = ((Long) b_ims.orphanids.get(inx)).longValue();

					buffer2[i++] = (byte) (num >>> 56);
					buffer2[i++] = (byte) (num >>> 48);
					buffer2[i++] = (byte) (num >>> 40);
					buffer2[i++] = (byte) (num >>> 32);
					buffer2[i++] = (byte) (num >>> 24);
					buffer2[i++] = (byte) (num >>> 16);
					buffer2[i++] = (byte) (num >>> 8);
					buffer2[i++] = (byte) (num);
					inx++;
				}
				fos.write(buffer2, 0, chunk);
			}
		} catch (Exception e) {
			FN_IS_RPCException rpce = new FN_IS_RPCException(e);
			Log.error("IS_SSI_8540", rpce);
			Log.debug("IS_SSI_8540", rpce);
		}

		try {
			fos.close();
		} catch (Exception e) {
			FN_IS_RPCException rpce = new FN_IS_RPCException(e);
			Log.error("IS_SSI_8541", rpce);
			Log.debug("IS_SSI_8541", rpce);
		}
		if ( Log.d_enter ) {
			Log.exit( CLASS, METHOD );
		}
		return;
	}

	/**
	 * Hands out the lowest id from the first cached range, asking the doc service for
	 * DOCID_CHUNK_SIZE new ids when the cache is empty. With a range starting at 1000 with count
	 * 20, it returns 1000 and leaves 1001 with count 19; the twentieth call removes the range. It
	 * needs a logged-on b_handle.
	 */
	protected FN_IS_LongCardinal g_allocDocNumber()
		throws FN_IS_RPCException
	{
		final String METHOD = "g_allocDocNumber";
		if ( Log.d_enter ) {
			Log.enter( CLASS, METHOD );
		}
		FN_IS_LongCardinal docnum      = new FN_IS_LongCardinal(0L);
		SSI_docid_elt elt              = null;

		b_ims.lock_docid_cache.lock();

		try {

			// Ids saved by an earlier JVM are loaded before any new ones are requested.
			if ( ! b_ims.docid_cache_read_flag ) {
				g_readDocidCache();
			}

			if ( b_ims.docid_cache.size() == 0 ) {	//	not doing a remnant, get a chunk
				FN_IS_ErrorTuple err =  b_handle.doc.allocateIds( new FN_IS_Cardinal(DOCID_CHUNK_SIZE), docnum);
				if(!err.isSuccess())
				{
					FN_IS_RPCException rpce = new FN_IS_RPCException(err);
					Object args[] = { err.getString() };
					Log.error("IS_SSI_8118", rpce, args);
					Log.debug("IS_SSI_8118", rpce, args);
					throw rpce;
				}
				elt = new SSI_docid_elt();
				elt.docid = docnum.getLongCardinal();
				elt.num = DOCID_CHUNK_SIZE;
				b_ims.docid_cache.add( elt );
			}

			//	remnent is docnum, ... (docnum+num-1)
			elt = (SSI_docid_elt)b_ims.docid_cache.get(0);
			docnum.setLongCardinal( elt.docid );
			elt.docid ++;
			elt.num --;
			if ( elt.num == 0 ) {
				b_ims.docid_cache.remove(0);
			}
		} catch ( FN_IS_RPCException rpce ) {
			// The docid lock is released before an RPC failure propagates.
			b_ims.lock_docid_cache.unlock();
			throw rpce;
		}
		b_ims.lock_docid_cache.unlock();

		if ( Log.d_enter ) {
			Log.exit( CLASS, METHOD );
		}
		return docnum;
	}

	/**
	 * Returns an id to the sorted range list, joining it to a neighbouring range where it touches
	 * one. With ranges 10..14 and 20..22: freeing 19 gives 19..22, freeing 15 gives 10..15, and
	 * freeing 17 adds a new range 17..17.
	 */
	protected void g_deallocDocNumber( long docnum )
	{
		final String METHOD = "g_deallocDocNumber";
		if ( Log.d_enter ) {
			Log.enter( CLASS, METHOD );
		}

		b_ims.lock_docid_cache.lock();
		ArrayList ents   = b_ims.docid_cache;
		int num_ents     = ents.size();
		int inx          = searchDocidCache( docnum );
		SSI_docid_elt elt = null;
		SSI_docid_elt elt1 = null;

		if ( inx < num_ents ) {
			elt = (SSI_docid_elt) ents.get(inx);
		}

		if ( inx > 0 ) {
			elt1 = (SSI_docid_elt) ents.get(inx-1);
		}

		// The id sits just before the range at inx, so that range grows downward. If the previous
		// range then ends just below the id, the two ranges are merged into one. For example,
		// 10..14 and 16..18 with 15 freed become 10..18.
		if ( inx < num_ents && docnum + 1 == elt.docid ) {	//	we need at least one elt if inx == num_ents
			elt.docid = docnum;
			elt.num ++;
			if ( inx > 0 && elt1.docid + elt1.num == docnum ) {
				elt1.num += elt.num;
				ents.set(inx, elt1);
				ents.remove(inx-1);
			}
		} else if ( inx > 0 && elt1.docid + elt1.num == docnum ) {	// we need at least one elt if inx == 0
			elt1.num ++;
		} else {	//	need a new elt
			elt = new SSI_docid_elt();
			elt.docid = docnum;
			elt.num = 1;
			ents.add( inx, elt );
		}

		b_ims.lock_docid_cache.unlock();

		if ( Log.d_enter ) {
			Log.exit( CLASS, METHOD );
		}
		return;
	}

	/**
	 * Binary search for the first range whose start is at least docnum, returning 0 to the list
	 * size. Entries before lo start below docnum and entries from hi on do not. For starts [10,
	 * 20] and docnum 15 the search goes lo=0, then hi=1, and returns 1. The caller holds
	 * lock_docid_cache.
	 */
	private int searchDocidCache( long docnum )
	{
		final String METHOD = "searchDocidCache";
		if ( Log.d_enter ) {
			Log.enter( CLASS, METHOD );
		}

		int num_ents = b_ims.docid_cache.size();
		if ( num_ents == 0 ) {
			if ( Log.d_enter ) {
				Log.exit( CLASS, METHOD );
			}
			return 0;
		}

		ArrayList ents = b_ims.docid_cache;
		int lo = -1; 
		int hi = num_ents;

		while ( hi != lo + 1 ) {
			int m = (hi+lo)>>>1;
			SSI_docid_elt elt = (SSI_docid_elt)ents.get(m);
			if ( elt.docid >= docnum ) {
				hi = m;
			}
			else {
				lo = m;
			}
		}
		if ( Log.d_enter ) {
			Log.exit( CLASS, METHOD );
		}
		return hi;
	}

}
