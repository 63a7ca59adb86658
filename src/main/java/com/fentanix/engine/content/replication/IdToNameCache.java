package com.fentanix.engine.content.replication;

import com.fentanix.api.admin.CmStorageDevice;
import com.fentanix.api.admin.ServerInstance;
import com.fentanix.api.admin.Site;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages caches of site, server, and storage device names, organized by their ID
 */
public class IdToNameCache {
/*
 ********************************************** Data Members ************************************************
 */

	/**
	* Logger object.
	*/
	private static final Logger logger = Logger.getLogger(IdToNameCache.class, SubSystem.ContentStorage);

	/**
	* Debug: Reference to class name.
	*/
	private static final String clsnm = "IdToNameCache.";

	/**
	* Cache of site IDs to names
	*/
	private static Map<Id, String> siteIdToName = new ConcurrentHashMap<Id, String>();

	/**
	* Cache of server IDs to names
	*/
	private static Map<Id, String> serverIdToName = new ConcurrentHashMap<Id, String>();

	/**
	* Cache of storage device IDs to names
	*/
	private static Map<Id, String> storageDeviceIdToName = new ConcurrentHashMap<Id, String>();

/*
 ********************************************** Methods *****************************************************
 */

	/**
	* Get the name of a site from its ID. Remember the name in a cache so we don't have to look it up again.
	*
	* @param siteId  ID of site object to look for
	* @return String containing site name
	*/
	public static String getSiteName(Id siteId) {
		String siteName;
		// The first lookup runs without the lock, so a name already cached comes back without
		// waiting; a miss falls through to the locked path.
		siteName = siteIdToName.get(siteId);
		if (siteName == null) {
			synchronized (siteIdToName) {
				// Check again under the lock, because another thread may have cached this ID while
				// this one waited. A successful fetch then happens once per ID. The lock is held
				// during the remote fetch, so lookups of other site IDs wait for it.
				siteName = siteIdToName.get(siteId);
				if (siteName == null) {
					try {
						Domain domain = CallState.getCallContext().getDomain();
						// Fetch the site object
						PropertyFilter pf = new PropertyFilter();
						// Only DisplayName is requested. If it is not returned, the ID string is
						// used as the name and is cached like a real name.
						pf.addIncludeProperty(1, null, null, "DisplayName", null);
						Site site = Factory.Site.fetchInstance(domain, siteId, pf);
						if (site.getProperties().isPropertyPresent("DisplayName")) {
							siteName = site.get_DisplayName();
						} else {
							siteName = siteId.toString();
						}
						// Only a successful fetch is cached. A failure below leaves no entry, so
						// the next call tries the fetch again.
						siteIdToName.put(siteId, siteName);
					} catch (Exception e) {
						if (logger.isModerateTraceEnabled()) {
							logger.traceModerate("IdToNameCache.getSiteName: Unable to get site name for " + siteId + ".  Exception=" + e.getLocalizedMessage());
						}
						// The caller never sees the exception and gets the ID string instead. The
						// trace appears only when moderate tracing is on.
						return siteId.toString();
					}
				}
				return siteName;
			}
		} else {
			return siteName;
		}
	}

	/**
	* Get the name of a server from its ID. Remember the name in a cache so we don't have to look it up again.
	*
	* @param serverId  ID of server object to look for
	* @return String containing server name
	*/
	public static String getServerName(Id serverId) {
		String serverName;
		serverName = serverIdToName.get(serverId);
		if (serverName == null) {
			synchronized (serverIdToName) {
				serverName = serverIdToName.get(serverId);
				if (serverName == null) {
					try {
						Domain domain = CallState.getCallContext().getDomain();
						// Fetch the server object
						PropertyFilter pf = new PropertyFilter();
						// Server instances are named by Name, not DisplayName.
						pf.addIncludeProperty(1, null, null, "Name", null);
						ServerInstance serverInstance = Factory.ServerInstance.fetchInstance(domain, serverId, pf);
						if (serverInstance.getProperties().isPropertyPresent("Name")) {
							serverName = serverInstance.get_Name();
						} else {
							serverName = serverId.toString();
						}
						serverIdToName.put(serverId, serverName);
					} catch (Exception e) {
						if (logger.isModerateTraceEnabled()) {
							logger.traceModerate("IdToNameCache.getServerName: Unable to get server name for " + serverId + ".  Exception=" + e.getLocalizedMessage());
						}
						return serverId.toString();
					}
				}
				return serverName;
			}
		} else {
			return serverName;
		}
	}

	/**
	* Get the name of a storage device from its ID. Remember the name in a cache so we don't have to look it up again.
	*
	* @param objectStoreId  ID of object store that contains the storage device object
	* @param storageDeviceId  ID of storage device object to look for
	* @return String containing storage device name
	*/
	public static String getStorageDeviceName(Id objectStoreId, Id storageDeviceId) {
		String storageDeviceName;
		// The key is the storage device ID alone. The first name cached for a device is returned
		// whatever objectStoreId later calls pass.
		storageDeviceName = storageDeviceIdToName.get(storageDeviceId);
		if (storageDeviceName == null) {
			synchronized (storageDeviceIdToName) {
				storageDeviceName = storageDeviceIdToName.get(storageDeviceId);
				if (storageDeviceName == null) {
					try {
						Domain domain = CallState.getCallContext().getDomain();
						// With no object store the device cannot be fetched. The ID string is then
						// cached as its name and stays cached even if a later call supplies the
						// object store.
						if (objectStoreId != null) {
							// Fetch the storage device object
							ObjectStore os = Factory.ObjectStore.fetchInstance(domain, objectStoreId, null);
							PropertyFilter pf = new PropertyFilter();
							pf.addIncludeProperty(1, null, null, "DisplayName", null);
							CmStorageDevice storageDevice = Factory.CmStorageDevice.fetchInstance(os, storageDeviceId, pf);
							if (storageDevice.getProperties().isPropertyPresent("DisplayName")) {
								storageDeviceName = storageDevice.get_DisplayName();
							} else {
								storageDeviceName = storageDeviceId.toString();
							}
						} else {
							// No object store is known for this storage device, so its display name can't be fetched.
							// Use the ID as the name instead.
							storageDeviceName = storageDeviceId.toString();
						}
						storageDeviceIdToName.put(storageDeviceId, storageDeviceName);
					} catch (Exception e) {
						if (logger.isModerateTraceEnabled()) {
							logger.traceModerate(
									"IdToNameCache.getStorageDeviceName: Unable to get storage device name for " + storageDeviceId + ".  Exception=" +
											e.getLocalizedMessage());
						}
						return storageDeviceId.toString();
					}
				}
				return storageDeviceName;
			}
		} else {
			return storageDeviceName;
		}
	}
}
