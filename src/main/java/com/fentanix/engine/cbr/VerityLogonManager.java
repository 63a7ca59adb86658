package com.fentanix.engine.cbr;

import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.verity.api.administration.IndexServiceConfiguration;
import com.verity.api.administration.VAdministration;
import com.verity.coll.VCollection;
import com.verity.organize.K2IndexerContext;
import com.verity.organize.VCollectionOptions;
import com.verity.organize.WorkSpace;
import com.verity.rpc.AuthenticationProperties;
import com.verity.search.VSearch;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * This class fetches connections to workspaces on Verity
 * index servers and search engines, and also deals with
 * load balancing and workspace saturation.
 *
 */
public class VerityLogonManager
{
	// Class and subsystem identification
	private static Logger logger = Logger.getLogger(VerityLogonManager.class, SubSystem.CBR);
	static private final String separator = "___";
	/**
	 * Ten minutes, 600000 ms, which is how long a failing broker or index server is bypassed.
	 */
	static final private int serverErrorWaitMsecs = 10*60*1000;

	// Round-robin counters
	static private int roundRobinIndexServers = 0;
	static private int roundRobinBrokers = 0;
	static private Random randomNumber = new Random();

	// Here, we keep track of the broker status, keyed by broker properties ID - which are really the corresponding
	// object store IDs.
	private static ConcurrentHashMap brokerInfosByObjectStore = new ConcurrentHashMap();

	// Here, we keep track of the index server status, keyed by object store ID.
	private static ConcurrentHashMap indexServerInfosByObjectStore = new ConcurrentHashMap();

	// Members of this class.
	private K2IndexerContext indexCtx = null;	// Context for index server logon
	private boolean indexCtxLoggedIn = false;	// True if logged into indexer context
	private WorkSpace ws = null;				// Workspace opened on server namespace
	private String workSpaceName = null;		// Fully qualified workspace name
	private Integer workSpaceNum = null;		// Workspace ordinal on index server
	private VCollection coll = null;			// Collection to store to (open)
	private CBRStatusListener statusListener = null;
	private Id collectionId = null;				// ID of collection, just for reference

	private String serverAlias = null;			// Server alias last Verity back-end used
	private String indexServerName = null;		// Active index server
	private Semaphore memUseSem = null;			// Active mem usage semaphore for index server


	/**
	 * Private class that contains everything we keep track of
	 * for a broker. We count on there only being one thread
	 * accessing this (for now), inside a synchronized() block,
	 * so -- no synchronized methods needed.
	 */
	private static class BrokerInfo
	{
		/**
		 * Name of broker from alias.
		 */
		protected String brokerAliasName = null;

		/**
		 * This is null if the server is OK. If nonnull, then it represents
		 * the time until which we should not try again because of a recent
		 *  logon failure.
		 */
		protected Date badUntilTime = null;

		/**
		 * Time at which search ticket was obtained.
		 */
		protected long searchTicketTime = 0;

		/**
		 * Search ticket -- may be null.
		 */
		protected String searchTicketValue = null;
	}


	/**
	 * Private class that contains everything we keep track of
	 * for an index server. We count on there only being one thread
	 * accessing this (for now), inside a synchronized() block,
	 * so -- no synchronized methods needed.
	 */
	private static class IndexServerInfo
	{
		/**
		 * Number of active indexing jobs.
		 */
		protected int numActive = 0;

		/**
		 * Next available workspace number.
		 */
		protected int nextWorkSpaceNum = 1;

		/**
		 * Index server alias name.
		 */
		protected String serverAliasName = null;

		/**
		 * List of Workspace Nums that are inactive, and can be reused
		 */
		private ArrayList freeWorkSpaceNums = new ArrayList();
		
		/**
		 * This is null if the server is OK. If nonnull, then it represents
		 * the time until which we should not try again because of a recent
		 * logon failure.
		 */
		protected Date badUntilTime = null;

		/**
		 * Host where index server resides.
		 */
		protected String indexServerHost = null;

		/**
		 * Port on which server resides.
		 */
		protected Long indexServerPort = null;

		/**
		 * Name of index server.
		 */
		protected String indexServerName = null;
		
		/**
		 * Semaphore to limit aggregate memory usage of requests.
		 */
		protected Semaphore memUseSem = new Semaphore(CBRExecutorForVerity.CBRMaxFileSizeMbytes, true);

		/**
		 * Constructor.
		 */
		protected IndexServerInfo (String serverAliasName)
		{
			// Populate values
			this.serverAliasName = serverAliasName;
		}

		/**
		 * Get workspace number
		 */
		protected Integer getWorkSpaceNum()
		{
			Integer returnThis;

			if ( freeWorkSpaceNums.size() > 0 )
			{
				// Freed numbers are reused last-in first-out before new ones are issued. Example:
				// after 1, 2 and 3 are issued and 2 then 3 are freed, the next call returns 3.
				returnThis = (Integer) freeWorkSpaceNums.remove(freeWorkSpaceNums.size()-1);
			}
			else
			{
				// New numbers start at 1 and only grow. Each number is held by one logon until it
				// is returned through addFreeWorkSpace.
				returnThis = new Integer(nextWorkSpaceNum++);
			}
			return returnThis;
		}
		
		/**
		 * Add free workspace number
		 */
		protected void addFreeWorkSpace(Integer workSpaceNum)
		{
			freeWorkSpaceNums.add(workSpaceNum);
		}
	}


	/**
	 * Get or create hash map for index servers for given object store.
	 */
	static HashMap getIndexServerInfo(Id objectStore)
	{
		HashMap ret;

		// The lock makes the get-then-put atomic, so two threads cannot create separate maps for
		// one object store. Callers must lock the returned HashMap before touching it.
		synchronized(indexServerInfosByObjectStore)
		{
			ret = (HashMap) indexServerInfosByObjectStore.get(objectStore);
			if(ret == null)
			{
				ret = new HashMap();
				indexServerInfosByObjectStore.put(objectStore, ret);
			}
		}

		return ret;
	}


	/**
	 * Get or create hash map for brokers for given object store.
	 */
	static HashMap getBrokerInfo(Id objectStore)
	{
		HashMap ret;

		// Same get-or-create rule as for index servers; callers lock the returned map.
		synchronized(brokerInfosByObjectStore)
		{
			ret = (HashMap) brokerInfosByObjectStore.get(objectStore);
			if(ret == null)
			{
				ret = new HashMap();
				brokerInfosByObjectStore.put(objectStore, ret);
			}
		}

		return ret;
	}


	/**
	 * Clear search ticket cache for given broker.
	 */
	static public void clearSearchTicketCache(String brokerAlias, Id objectStoreId)
	{
		HashMap brokerInfos = getBrokerInfo(objectStoreId);

		// Resetting the time and value forces the next searchLogon for this broker to log in
		// again.
		synchronized(brokerInfos)
		{
			BrokerInfo bi = (BrokerInfo) brokerInfos.get(brokerAlias);
			if (bi != null)
			{
				bi.searchTicketTime = 0;
				bi.searchTicketValue = null;
			}
		}
	}


	/**
	 * Logs onto a server for the purpose of doing actual search.
	 * Args:
	 * 	objectStoreId - the object store ID to use.
	 * 	returnedBrokerName - element 0 receives the name of the
	 * 		broker picked.
	 * @return The search API.
	 */
	static public VSearch searchLogon(Id objectStoreId,
		String[] returnedBrokerName)
	{

		// Track number of retries
		int retries = 0;
		int brokerCnt = 0;

		// Initialize
		returnedBrokerName[0] = null;

		// Loop until a search object can be returned
		while(true)
		{
			// Get this broker
			String ticket = null;
			long startTime = TimerMeasurement.getMillis();
			String brokerAliasName;
			String brokerServerSpec;

			// Get broker
			BrokerCache.BrokerCacheEntry bce = BrokerCache.getBrokerCache().pickBroker(objectStoreId);
			brokerAliasName = bce.getName();

			returnedBrokerName[0] = brokerAliasName;
			brokerServerSpec = bce.getHost() + ":" + bce.getPort();

			// Do logon processing for the broker
			HashMap brokerInfos = VerityLogonManager.getBrokerInfo(objectStoreId);
			synchronized(brokerInfos)
			{
				// Find the broker info.
				BrokerInfo bi = (BrokerInfo) brokerInfos.get(brokerAliasName);
				if (bi == null)
				{
					bi = new BrokerInfo();
					bi.brokerAliasName = brokerAliasName;
					brokerInfos.put(bi.brokerAliasName, bi);
				}

				// If it's flagged bad, then maybe continue.
				if (bi.badUntilTime != null)
				{
					// If it was in the future and within the wait time,
					// keep going.
					Date d = new Date();
					retries++;
					if (bi.badUntilTime.after(d) &&
						(bi.badUntilTime.getTime() - d.getTime()) <
							serverErrorWaitMsecs &&
						retries < brokerCnt)
							continue;
					else
						bi.badUntilTime = null;
				}

				// If there is a recent valid ticket, then use it.
				if ((startTime - bi.searchTicketTime) < CBRDispatcher.searchTicketTimeout &&
					(startTime - bi.searchTicketTime) >= 0)
				{
					// Ticket is good!
					ticket = bi.searchTicketValue;
				}

			}

			// Make the connection.
			VSearch vs = new VSearch();
			// The default is one hour in milliseconds.
			int timeout = ConfigValueLookup.getValueAsInt("Filenet.VeritySearchTimeout", 60*60*1000);
			vs.setServerTimeout(timeout);
			vs.setServerSpec(brokerServerSpec);
			String adminUser = getAdminUser(objectStoreId);
			String adminDomain = null;

			// With no admin user configured, no ticket or login is set and the search object is
			// returned as is.
			if(adminUser != null)
			{
				// If there is a ticket, then use it and check for validity.
				if (ticket != null)
				{
					vs.setK2Ticket(ticket);
					Throwable e = null;
					try
					{
						// Check the ticket
						int err = vs.checkK2Ticket(ticket);
						// A nonzero code from checkK2Ticket counts as failure and is reported as
						// "#" followed by the code.
						if (err != 0)
							e = new RuntimeException("#" + err);
					}
					catch (Throwable e1)
					{
						e = e1;
					}

					// What is the result?
					if (e != null)
					{
						if (logger.isWarnEnabled())
						{
							logger.warn("Can't check ticket for broker: " +
								brokerAliasName + ", address: " +
								brokerServerSpec + ", domain: " +
								adminDomain + ", user: " + adminUser +
								", error: " + e.getMessage());
						}

						// Ticket is not good.
						clearSearchTicketCache(brokerAliasName, objectStoreId);

						// Try again.
						retries++;
						continue;
					}

					// Ticket is good!
				}
				else
				{
					// No existing ticket. Log on.
					vs.setK2UserName(adminUser);
					vs.setK2Password(getAdminPW(objectStoreId));
					adminDomain = getAdminDomain(objectStoreId);
					if(adminDomain != null)
						vs.setK2Domain(adminDomain);
					try
					{
						String newTicket = vs.k2Login();
						synchronized(brokerInfos)
						{
							// See if we should use this one
							BrokerInfo bi = (BrokerInfo)
								brokerInfos.get(brokerAliasName);
							// Another thread may have cached a fresh ticket while this one logged
							// in outside the lock. If so, that one is kept and the new ticket is
							// logged off below, so each broker caches at most one ticket.
							if ((startTime - bi.searchTicketTime) <
								CBRDispatcher.searchTicketTimeout &&
								(startTime - bi.searchTicketTime) >=
								0 && bi.searchTicketValue != null)
							{
								// Use the other one
								ticket = bi.searchTicketValue;
							}
							else
							{
								// Use this one
								ticket = newTicket;
								bi.searchTicketValue = newTicket;
								bi.searchTicketTime =
									TimerMeasurement.getMillis();

								// Don't log off this ticket
								newTicket = null;
							}
						}

						// Log off unused ticket
						if (newTicket != null)
						{
							try
							{
								vs.k2Logoff(newTicket);
							}
							catch (Throwable t)
							{
								logger.error("Can't logoff broker named: " +
									brokerAliasName + " with address: " +
									brokerServerSpec, t);
							}

							// Use this ticket.
							vs.setK2Ticket(ticket);
						}
					}
					catch(RuntimeException e)
					{
						// See if we can try another server.
						String msg = e.getMessage();
						retries++;
						if (retries < brokerCnt && msg.indexOf("(-1226)") < 0)
						{
							if (logger.isWarnEnabled())
							{
								logger.warn("Can't logon to broker: " +
									brokerAliasName + ", address: " +
									brokerServerSpec + ", domain: " +
									adminDomain + ", user: " + adminUser +
									", error: " + e.getMessage());
							}

							// Set bad until time on this server.
							synchronized(brokerInfos)
							{
								// Find the broker info.
								BrokerInfo bi = (BrokerInfo)
									brokerInfos.get(brokerAliasName);
								if(bi != null)
								{
									Date d = new Date();
									d.setTime(d.getTime() + serverErrorWaitMsecs);
									bi.badUntilTime = d;
									if(logger.isWarnEnabled())
										logger.warn("CBR will discontinue using Verity broker '" + brokerAliasName + "' for up to " + serverErrorWaitMsecs / (60*1000) + " minutes due to error");
								}
							}
							continue;
						}

						// No retry possible.
						throw new EngineRuntimeException(ExceptionCode.CBR_CANT_AUTHENTICATE_ON_SEARCH,
								new Object[] { brokerAliasName, brokerServerSpec, adminDomain, adminUser, e.getMessage() });
					}
				}
			}

			// Logged in, return the search object.
			return vs;
		}
	}


	/**
	 * Reinitialize the verity server list.
	 * NOTE: This is an expensive operation! Use only with caution!
	 */
	static public void flush()
	{
		// Broker state, cached tickets and bad-until times included, is replaced wholesale. Index
		// server entries are kept, so active counts and free workspace numbers stay valid for a
		// later freeLogon. Only the host, port and bad flag are reset, so the configuration is
		// fetched again on next use.
		brokerInfosByObjectStore = new ConcurrentHashMap();
		synchronized(indexServerInfosByObjectStore)
		{
			Iterator bosIter = indexServerInfosByObjectStore.keySet().iterator();
			while (bosIter.hasNext())
			{
				Id osId = (Id) bosIter.next();
				HashMap indexServerInfos = (HashMap) indexServerInfosByObjectStore.get(osId);
				synchronized(indexServerInfos)
				{
					Iterator it = indexServerInfos.keySet().iterator();
					while (it.hasNext())
					{
						String svrName = (String) it.next();
						IndexServerInfo isi = (IndexServerInfo) indexServerInfos.get(svrName);
						isi.indexServerHost = null;
						isi.indexServerPort = null;
						isi.badUntilTime = null;
					}
				}
			}
		}
	}


	/**
	 * Gets an administration object for Verity Master Administration
	 * Server on an existing IS Object Store. Throws on error.
	 * @return the admin object with a connection back to the Master
	 * Verity server.
	 */
	static public VAdministration adminConnect(Id objectStoreId)
	{
		VAdministration adm = adminConnect(objectStoreId, true);
		return(adm);
	}


	/**
	 * Gets an administration object for Verity Master Administration
	 * Server on an existing IS Object Store. Second argument indicates
	 * if error should be thrown.
	 * @return the admin object with a connection back to the Master
	 * Verity server, or null.
	 */
	static public VAdministration adminConnect(Id objectStoreId, boolean throwException)
	{
		String locale = null;
		if (objectStoreId != null)
		{
			GCDObject objectStore = GCDHelper.getObject(objectStoreId);
			locale = objectStore.getStringValue(GCDAttributeId.CBRLOCALE, 0);
		}
		GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
		if(verityDomainConfig == null)
		{
			if(throwException)
				throw new EngineRuntimeException(ExceptionCode.CBR_INCOMPLETE_CONFIG);
			return(null);
		}
		return(adminConnectByVDC(verityDomainConfig.getId(), throwException, locale));
	}


	/**
	 * Gets an administration object for Verity Master Administration
	 * Server and connects. Second argument indicates
	 * if error should be thrown.
	 * @return the admin object with a connection back to the Master
	 * Verity server, or null.
	 */
	static public VAdministration adminConnectByVDC(Id vdcId, boolean throwException, String locale)
	{
		String username = null;
		String pswd = null;
		String adminHost = null;
		String domain = null;
		int adminPort = -1;
		GCDObject verityDomainConfig = GCDHelper.getObject(vdcId);
		if(verityDomainConfig != null) {
			username = verityDomainConfig.getStringValue(GCDAttributeId.USER_NAME, 0);
			byte[] cryptpw = verityDomainConfig.getBinaryValue(GCDAttributeId.USER_PASSWORD, 0);
			pswd = DomainContext.getMaster().masterDecryptDecodeString(cryptpw);
			domain = verityDomainConfig.getStringValue(GCDAttributeId.USER_DOMAIN, 0);
			adminHost = verityDomainConfig.getStringValue(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_HOSTNAME, 0);
			adminPort = verityDomainConfig.getIntegerValue(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_PORT, 0, -1);
		}


		VAdministration admin = null;
		// -1 is the port default when the attribute is absent. A missing host or port skips the
		// connection attempt, and then either CBR_INCOMPLETE_CONFIG is thrown or null is returned.
		if(adminHost != null && adminPort != -1) 
		{
			admin = adminConnect(adminHost, adminPort, domain, username, pswd, locale, throwException);
		}

		// No connection: the configuration is incomplete; throw if asked to.
		if(admin == null && throwException)
		{
			throw new EngineRuntimeException(ExceptionCode.CBR_INCOMPLETE_CONFIG);
		}
		return(admin);
	}


	// Logons up to the admin server using the given parameters.
	static public VAdministration adminConnect(String adminHost, int adminPort, 
		String domain, String username, String pswd, String locale,
		boolean throwException)
	{
		// Try to connect.
		VAdministration admin = null;
		try
		{
			admin = new VAdministration();
			if(username != null)
				admin.setUserId(username);
			if(pswd != null)
				admin.setPassword(pswd);
			if(domain != null)
				admin.setDomain(domain);
			admin.setAdminHostName(adminHost);
			admin.setAdminPort(adminPort);
			admin.setAutoDisconnect(true);
			if (locale != null)
				admin.setLocale(locale);

			admin.connect();
		}
		catch(Exception e)
		{
			// With throwException false, failure is logged and null is returned.
			admin = null;
			if (throwException) 
			{
				throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_LOGON_TO_VERITY,
								new Object[] { adminHost, adminPort+"", domain, username, e.getMessage() });
			}
			else 
			{
				logger.error("Can't logon to Verity administration server: " + adminHost + " on port: "
						+ adminPort + " as user: " + username + " with domain: " + domain + ", error: "
						+ e.getMessage(), e);
			}
		}

		return(admin);
	}


	static public String getAdminUser(Id objectStoreId)
	{
		GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
		String userName = null;

		if(verityDomainConfig != null)
		{
			// There is a Verity domain configured.
			userName = verityDomainConfig.getStringValue(GCDAttributeId.USER_NAME, 0);
		}

		return(userName);
	}


	static public String getAdminPW(Id objectStoreId)
	{
		GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
		String userPW = null;

		if(verityDomainConfig != null)
		{
			byte[] cryptpw = verityDomainConfig.getBinaryValue(GCDAttributeId.USER_PASSWORD, 0);
			userPW = DomainContext.getMaster().masterDecryptDecodeString(cryptpw);
		}

		return(userPW);
	}

	static public String getAdminGroup(Id objectStoreId)
	{
		GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
		String group = null;

		if(verityDomainConfig != null)
		{
			group = verityDomainConfig.getStringValue(GCDAttributeId.USER_GROUP, 0);
		}

		return(group);
	}


	static public String getAdminDomain(Id objectStoreId)
	{
		GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
		String domain = null;

		if(verityDomainConfig != null)
		{
			domain = verityDomainConfig.getStringValue(GCDAttributeId.USER_DOMAIN, 0);
		}

		return(domain);
	}


	static public String getAdminHostName(Id objectStoreId)
	{
		GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
		String adminHostname = null;

		if(verityDomainConfig != null)
		{
			adminHostname = verityDomainConfig.getStringValue(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_HOSTNAME,0);
		}

		return adminHostname;
	}

	static public void adminDisconnect(VAdministration admin)
	{
		try
		{
			admin.disconnect();
		}
		catch(Exception e)
		{
			logger.error("Can't disconnect VAdministration object.", e);
		}
	}


	/**
	 * Return the character set to use for the given CBR locale.
	 * Args:
	 * 	CBRlocale - locale found on object store.
	 * @return character set.
	 */
	private String getCharSetForCBRLocale(String CBRlocale)
	{
		// A missing locale uses UTF-8, the same as any locale beginning with "uni".
		if (CBRlocale == null)
			return("utf8");

		// Lowercase it for easier comparison
		CBRlocale = CBRlocale.toLowerCase();

		// Branch to determine the character set to use.
		if(CBRlocale.startsWith("uni"))
		{
			// Unicode.
			return("utf8");
		}
		else if(CBRlocale.equals("japanb"))
		{
			// Japanese Shift-JIS.
			return("sjis");
		}
		else if(CBRlocale.equals("koreab"))
		{
			// Korean -- not sure of actual encoding.
			return("ksc");
		}
		else if(CBRlocale.equals("simpcb"))
		{
			// Simplified Chinese -- not sure of actual encoding.
			return("gb");
		}
		else if(CBRlocale.equals("tradcb"))
		{
			// Traditional Chinese
			return("big5");
		}
		else
		{
			// Assume straight ASCII and use code page 1252 -- AKA Windows-1252 & ANSI Latin 1.
			return("1252");
		}
	}


	/**
	 * Logs onto a server for the purpose of doing actual indexing.
	 * Args:
	 * 	vc - collection object from ENG database.
	 * 	via - index area we are adding to.
	 * 	indexRequestList - used to put failed requests onto list.
	 * 	isForOptimize - The indexer is being logged on to do an optimize
	 *  executor - executor using this indexer
	 *        NOTE: This object must be synchronized whenever modifying the
	 *        indexRequestList.
	 */
	public void indexLogon(Id objectStoreId, VerityCollection vc,
		VerityIndexArea via, List indexRequestList,
		boolean isForOptimize, CBRExecutorForVerity executor)
	{
		// Open the object store to get configuration
		GCDObject objectStore = GCDHelper.getObject(objectStoreId);

		// Initialize
		String charSet;
		String locale = objectStore.getStringValue(GCDAttributeId.CBRLOCALE, 0);
		String osname = objectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
		String tmpWorkSpaceName = null;
		String indexServerHost = null; // server host machine for vserver
		Long indexServerPort = null; // vserver port
		String adminUser = null; // admin user
		String adminDomain = null; // admin user domain
		roundRobinIndexServers++;

		// Retry logon on another index server when one turns out to be down.
		while(true)
		{
			// Count of waits for an index server.
			int outerRetries = 0;

			while(true)
			{
				// Figure out which index server we are assigning to
				HashMap indexServerInfos = null;

				indexServerInfos = VerityLogonManager.getIndexServerInfo(objectStoreId);
				synchronized(indexServerInfos)
				{
					// Reset these to null; they are set below if we find
					// one, and then used afterward.
					workSpaceNum = null;
					indexServerHost = null;
					indexServerPort = null;
					IndexServerInfo isi = null;

					// Look over each server associated with the index area.
					StringList indexServers = via.get_VerityIndexServers();

					// If there aren't any, bail.
					if(indexServers.size() == 0)
					{
						throw new EngineRuntimeException(ExceptionCode.CBR_NO_INDEX_SERVER_AVAILABLE,
									new Object[] {via.get_DisplayName(), osname});
					}

					// Collect the least busy servers.
					int numIsis = 0; // number of least busy servers found
					int minActive = Integer.MAX_VALUE; // lowest active job count seen

					// Temporarily keep vadmin connection open to get server information
					VAdministration admin = null;

					// Array -- note can't have more elements than there are index servers.
					IndexServerInfo[] isis = new IndexServerInfo[indexServers.size()];

					// Check all servers.
					for(int i = 0; i < indexServers.size(); i++)
					{
						// Figure out what one we are on and get the info.
						serverAlias = (String) indexServers.get(i);

						// Entries are keyed by the lowercased alias, and freeLogon looks them up
						// the same way. Any new lookup must lowercase too.
						String lcalias = serverAlias.toLowerCase();
						isi = (VerityLogonManager.IndexServerInfo)
							indexServerInfos.get(lcalias);
						if(isi == null)
						{
							isi = new IndexServerInfo(serverAlias);
							indexServerInfos.put(lcalias, isi);
						}

						// Compute info as needed: First see if it's been off for a while.
						if(isi.badUntilTime != null)
						{
							// Get current date/time UTC.
							Date curDate = new Date();
							// A server stays skipped while its bad-until time lies ahead by less
							// than the wait window. A time further ahead than that, or already
							// past, clears the flag and the server is considered again.
							if(isi.badUntilTime.after(curDate) &&
								(isi.badUntilTime.getTime() - curDate.getTime()) <
								serverErrorWaitMsecs)
							{
								// Skip this one for now.
								continue;
							}
							else
								isi.badUntilTime = null;
						}

						// Now see if it has hostname and port -- if not, fetch it.
						if(isi.indexServerHost == null || isi.indexServerPort == null)
						{
							// The admin connection is opened at most once per scan, and only when
							// some server lacks a cached host or port. adminConnect throws if it
							// cannot connect.
							if(admin == null)
								admin = adminConnect(objectStoreId);

							// Fetch the config
							IndexServiceConfiguration svr = null;
							try
							{
								svr = IndexServiceConfiguration.getConfiguration(admin, serverAlias);
							}
							catch(Exception e)
							{
								// Not supposed to happen. Disconnect and bomb.
								adminDisconnect(admin);
								// The admin connection is closed before throwing, because the
								// normal disconnect after the loop is skipped.
								throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_INDEX_SERVER_CONFIG,
									new Object[] { serverAlias, via.get_DisplayName(), e.getMessage() });
							}

							// Store what we got from server.
							isi.indexServerHost = svr.getHostName();
							isi.indexServerPort = svr.getPort();
							isi.indexServerName = svr.getAlias();
						}

						// If we got a new minimum, then reset the count.
						if (isi.numActive < minActive)
						{
							// Only servers tied for the lowest active count are kept. Example:
							// counts 2, 1, 1, 3 leave the two servers with count 1 and numIsis =
							// 2.
							numIsis = 0;
							minActive = isi.numActive;
						}

						// If it's tied for the minimum, add it to list
						if (isi.numActive == minActive)
						{
							isis[numIsis] = isi;
							numIsis++;
						}
					}

					// Clean up unneeded admin object.
					if (admin != null)
					{
						// Disconnected once the scan is done, whether or not a server was found.
						adminDisconnect(admin);
					}

					// Nothing picked yet.
					serverAlias = null;
					isi = null;

					// Now get a server
					if (numIsis > 0)
					{
						int i;
						// An optimize always takes the first tied server; other requests pick
						// uniformly among the tied ones.
						if (isForOptimize)
							i = 0;
						else
							i = Math.abs(randomNumber.nextInt(Integer.MAX_VALUE)) % numIsis;
						isi = isis[i];
						// Incremented under the lock. freeLogon must run once for every successful
						// pick so that this count is decremented again.
						isi.numActive++;
						serverAlias = isi.serverAliasName;
						indexServerHost = isi.indexServerHost;
						indexServerPort = isi.indexServerPort;
						indexServerName = isi.indexServerName;
						memUseSem = isi.memUseSem;

						// Get a workspace number for this server.
						if (isForOptimize)
						{
							workSpaceNum = null;

							// Temporary workspace name is in form XGUID,
							// where guid is 32 hex digits
							tmpWorkSpaceName = "X" + vc.get_Id().toString().substring(1,37).replaceAll("-", "");
						}
						else
						{
							workSpaceNum = isi.getWorkSpaceNum();

							// Create the workspace name.
							tmpWorkSpaceName =
								serverAlias + separator +
								CBRIndexer.getLocalHost() + "_" +
								GCDHelper.getServerInstanceName() + "_" +
								workSpaceNum;
						}

						if(logger.isModerateTraceEnabled())
						{
							logger.traceModerate("Preparing to open workspace " +
								tmpWorkSpaceName+" on host "+indexServerHost+" on port "+indexServerPort);
						}
					}
				}
				// Checked after the lock is released, so the wait below never holds
				// indexServerInfos.
				if(serverAlias != null)
					break;

				// All servers are down or inactive, and we will wait for any of them to resolve!
				if(logger.isSummaryTraceEnabled())
					logger.traceSummary("CBR executor waiting for " +
							"indexer to become available...");
				outerRetries++;
				GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
				int leaseDuration = 3600;
				if(verityDomainConfig != null)
					leaseDuration = verityDomainConfig.getIntegerValue(GCDAttributeId.LEASE_DURATION, 0, leaseDuration);
				// Waits are one minute each, so this allows half the lease duration in minutes.
				// With the default 3600 seconds, 3600/60/2 = 30, and the 31st wait throws.
				if(outerRetries > leaseDuration / 60 / 2)
					throw new EngineRuntimeException(ExceptionCode.CBR_NO_INDEX_SERVER_AVAILABLE,
									new Object[] {via.get_DisplayName(), osname});

				// Wait a minute.
				synchronized(this)
				{
					try
					{
						wait(1*60*1000);
					}
					catch(Exception e)
					{
						;	// Ignore
					}
				}
			}

			// Open context
			indexCtx = new K2IndexerContext();
			// The character set follows the object store's CBR locale; unrecognized locales get
			// code page 1252.
			charSet = getCharSetForCBRLocale(locale);
			indexCtx.setCharSet(charSet);

			// Point to server
			indexCtx.setServerSpec(indexServerHost, indexServerPort.intValue());
			// Reset so that freeLogon logs out only contexts that completed login. Without an
			// admin user the context is used without a login.
			indexCtxLoggedIn = false;

			// If there is an admin user configured, log onto server with it.
			adminUser = getAdminUser(objectStoreId);
			adminDomain = getAdminDomain(objectStoreId);
			if(adminUser != null)
			{
				try
				{
					AuthenticationProperties auth = new AuthenticationProperties();
					if(adminDomain != null)
						auth.setDomain(adminDomain);
					indexCtx.login(adminUser, getAdminPW(objectStoreId), auth);
					indexCtxLoggedIn = true;
				}
				catch (Exception e)
				{
					EngineRuntimeException e1 = new EngineRuntimeException(
						e, ExceptionCode.CBR_CANT_LOGON_TO_INDEX_SERVER,
						new Object[] {	serverAlias, indexServerHost,
										indexServerPort, adminDomain,
										e.getMessage()});
					// A RemoteException is taken as the server being down, so another server is
					// tried. Any other failure ends the logon.
					if(e instanceof RemoteException)
					{
						// Remote exceptions mean the server is down; pick another.
						logger.warn(e1.getMessage());
						// ErrLogon gives back the workspace number and the active count. It also
						// clears the cached host and port and marks the server bad for
						// serverErrorWaitMsecs, so the next selection pass skips it.
						freeLogon(ErrLogon, objectStoreId);
						continue;
					}
					else
					{
						// Other exceptions bubble up.
						freeLogon(ErrLogon, objectStoreId);
						throw e1;
					}
				}
			}
			break;
		}

		// Create the workspace.
		ws = null;
		coll = null;
		// Two attempts at most. After the first failure, a leftover workspace of the same name is
		// opened, closed and deleted, then creation is tried again. A failed delete or a second
		// failed create releases the logon and throws.
		for(int i = 0; i < 2; i++)
		{
			try
			{
				ws = indexCtx.createWorkSpace(tmpWorkSpaceName, locale, false);
				break;
			}
			catch (Exception e)
			{
				if(i == 0)
				{
					// Close/Open so we don't get exception on delete!
					// Sigh. Put in try/catch since where we would
					// be backing out for exception handling.
					try
					{
						ws = indexCtx.openWorkSpace(tmpWorkSpaceName,
							null, false, true);
						ws.close();
					}
					catch(Exception e1)
					{
						// Ignore for now.
						ws = null;
						logger.error("Can't open/close workspace " +
							tmpWorkSpaceName);
					}

					// If failure, delete workspace.
					try
					{
						ws = null;
						indexCtx.deleteWorkSpace(tmpWorkSpaceName);
					}
					catch(Exception e1)
					{
						// The number is dropped before freeLogon so it is not put back on the free
						// list; the workspace under that name could not be deleted, and reusing
						// the number would make the same name again.
						workSpaceNum = null;
						freeLogon(ErrOther, objectStoreId);
						throw new EngineRuntimeException(e1,
							ExceptionCode.CBR_CANT_DELETE_VERITY_WORKSPACE,
							new Object[] { serverAlias, indexServerHost,
								indexServerPort, adminDomain,
								tmpWorkSpaceName, e.getMessage() });
					}
				}
				else
				{
					freeLogon(ErrOther, objectStoreId);
					throw new EngineRuntimeException(e,
						ExceptionCode.CBR_CANT_CREATE_VERITY_WORKSPACE,
						new Object[] { serverAlias, indexServerHost,
							indexServerPort, adminDomain,
							tmpWorkSpaceName, e.getMessage() });
				}
			}
		}

		// Open up the collection.
		workSpaceName = tmpWorkSpaceName;
		try
		{
			VCollectionOptions co = new VCollectionOptions();
			co.setServiceLevel((short) 34);
			coll = ws.openCollection(vc.get_CollectionName(), co);
		}
		catch (Exception e)
		{
			if(logger.isModerateTraceEnabled())
				logger.traceModerate("Error: " + e.getMessage() + " on collection " +
					vc.get_CollectionName() + " on workspace " + tmpWorkSpaceName+" on host "+indexServerHost+" on port "+indexServerPort);
			freeLogon(ErrOther, objectStoreId);
			throw new EngineRuntimeException(
				ExceptionCode.RETRIEVE_CANT_OPEN_COLLECTION,
				new Object[] { vc.get_CollectionName(), e.getMessage() });
		}
		// Set only after the collection opened.
		collectionId = vc.get_Id();

		// Set up status listener
		statusListener = new
			CBRStatusListener(indexRequestList, executor);
		coll.addStatusListener(statusListener);
	}


	/**
	 * Error values that can occur in freeLogon().
	 */
	static public final int ErrNone = 0;	// No error, cleanup to launch ok
	static public final int ErrLogon = 1;	// Error was in logon to server
	static public final int ErrOther = 2;	// Error was after logon to server


	/**
	 * Cleans up connection to Verity indexing server.
	 * @return null
	 */
	public VerityLogonManager freeLogon(int errorType, Id objectStoreId)
	{
		try
		{
			if (coll != null)
				coll.close();
		}
		catch(Exception e)
		{
			logger.error("Can't close Verity collection (continuing)", e);
		}
		coll = null;

		try
		{
			if (ws != null)
				ws.close();
		}
		catch(Exception e)
		{
			logger.error("Can't close Verity workspace " + workSpaceName +
				" (continuing)", e);
		}
		ws = null;

		try
		{
			// Delete the workspace.
			if(workSpaceName != null && indexCtx != null)
				indexCtx.deleteWorkSpace(workSpaceName);
		}
		catch(Exception e)
		{
			logger.error("Can't delete Verity workspace " + workSpaceName +
				" (continuing)", e);
		}

		try
		{
			if(indexCtx != null && indexCtxLoggedIn)
				indexCtx.logout();
		}
		catch (Exception e)
		{
			logger.error("Can't logout of Verity indexer context (continuing)", e);
		}
		indexCtx = null;
		indexCtxLoggedIn = false;

		// If active, free up the workspace.
		if(serverAlias != null)
		{
			// Clean up the count -- check workspace number because if we
			// were an optimize happening, the workspace number is null.
			HashMap indexServerInfos = VerityLogonManager.getIndexServerInfo(objectStoreId);
			synchronized(indexServerInfos)
			{
				if(logger.isModerateTraceEnabled())
					logger.traceModerate("Closing workspace " + workSpaceName + ", errlogon=" + errorType);
				IndexServerInfo isi = (IndexServerInfo) indexServerInfos.get(serverAlias.toLowerCase());
				// An optimize holds no workspace number, so it has nothing to return to the free
				// list.
				if(workSpaceNum != null)
					isi.addFreeWorkSpace(workSpaceNum);
				isi.numActive--;

				// If it was a logon error, flag this server to be bypassed some.
				if(errorType == ErrLogon)
				{
					isi.indexServerHost = null;
					// Clearing host and port makes the next selection pass fetch the server's
					// configuration again.
					isi.indexServerPort = null;
					Date d = new Date();
					d.setTime(d.getTime() + serverErrorWaitMsecs);
					isi.badUntilTime = d;
					if(logger.isWarnEnabled())
						logger.warn("CBR will discontinue using Verity index server '" + serverAlias + "' for " + serverErrorWaitMsecs / (60*1000) + " minutes due to error");
				}
			}
		}

		// Clear it out in case it isn't already cleared out.
		workSpaceName = null;
		workSpaceNum = null;

		// Always null.
		return null;
	}


	/**
	 * Return collection being indexed.
	 */
	public VCollection getCollection()
	{
		return coll;
	}


	/**
	 * Return memory use semaphore for the current indexing task.
	 */
	public Semaphore getMemUseSem()
	{
		return memUseSem;
	}


	/**
	 * Return the name of the index server assigned.
	 */
	public String getIndexServerName()
	{
		return indexServerName;
	}


	/**
	 * Return workspace being indexed.
	 */
	public WorkSpace getWorkSpace()
	{
		return ws;
	}


	/**
	 * Return status listener for collection being indexed.
	 */
	public CBRStatusListener getStatusListener()
	{
		return statusListener;
	}
}
