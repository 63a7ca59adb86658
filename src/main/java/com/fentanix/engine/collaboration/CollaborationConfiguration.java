/*
 * Caches collaboration settings per object store, read from one configuration custom object, and
 * answers feature-flag, user-list and setting lookups from that cache. Every public accessor goes
 * through getConfigDataCacheEntry. That method first clears the whole cache if more than ten
 * minutes have passed since the last clear. On a miss it builds an entry from list, encrypted,
 * string and boolean properties, then fills in default URL templates. Entries live in a static
 * concurrent map keyed by object store Id and are shared by all threads. The activity stream
 * getter also checks three required URLs and forces one rebuild before it fails.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.engine.collaboration.activitystream.Configuration;
import com.fentanix.engine.context.DomainContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CollaborationConfiguration {
	/**
	 * In milliseconds: 10 * 60 * 1000 = 600000. Age is measured from cacheStartTime, so all
	 * entries expire together rather than each on its own schedule.
	 */
	private static long CACHE_TIME_LIMIT = 10 * 60 * 1000; // set 10 minute
	// cache timeout
	private static AtomicLong cacheStartTime = new AtomicLong(System
			.currentTimeMillis());

	/**
	 * A null default makes setStringData leave the key out of settings when the property is blank.
	 */
	private static String NO_DEFAULT_VALUE = null;
	private static String GADGET_DEFAULT = "{connections}/resources/web/com.ibm.social.ee/ConnectionsEE.xml";
	private static String ENGINE_DEFAULT = "{ecm_files}";

	/**
	 * A miss here triggers a full fetch and parse of the configuration object; two threads missing
	 * at once can each build an entry, and the later put replaces the earlier one.
	 */
	protected static ConcurrentHashMap<Id, ConfigDataCacheEntry> ConfigDataCacheEntryCache = new ConcurrentHashMap<Id, ConfigDataCacheEntry>();

	/**
	 * If the cached entry lacks a required URL, the whole cache is cleared and rebuilt once so
	 * that recent edits to the configuration object are picked up; the second check throws instead
	 * of returning false.
	 */
	public static Map getActivityStreamConfigurationData(final ObjectStore os) {
		ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (!activityStreamDataValid(cacheEntry, false)) {
			resetCacheNow();
			cacheEntry = getConfigDataCacheEntry(os);
			activityStreamDataValid(cacheEntry, true);
		}
		// A copy is returned so callers can modify the map without changing the cached settings.
		return new HashMap(cacheEntry.settings);
	}

	/**
	 * Collects the property names of missing settings into a comma-separated message, e.g. with
	 * activityStreamURL and activityStreamGadgetURL both absent it reads
	 * "ClbActivityStreamHTTPEndpointURL, ClbActivityStreamGadgetURL". Once an entry passes, the
	 * flag skips the check for the rest of that entry's life.
	 */
	private static boolean activityStreamDataValid(
			final ConfigDataCacheEntry cacheEntry, boolean finalTry) {
		if (!cacheEntry.activityStreamDataVerified) {
			StringBuffer props = new StringBuffer();
			testValid(cacheEntry, "ClbActivityStreamHTTPEndpointURL",
					"activityStreamURL", props);
			testValid(cacheEntry, "ClbActivityStreamRetrievalURL",
					"activityStreamEngineURL", props);
			testValid(cacheEntry, "ClbActivityStreamGadgetURL",
					"activityStreamGadgetURL", props);
			if (props.length() == 0) {
				cacheEntry.activityStreamDataVerified = true;
			} else if (finalTry) {
				throw new ClbRuntimeException(
						ClbReasonCode.ACTIVITY_STREAM_INVALID_CONFIG_DATA,
						new Object[] { props.toString() });
			}

		}
		return cacheEntry.activityStreamDataVerified;
	}

	/**
	 * A key counts as missing when it is absent or maps to an empty string; propName is used only
	 * for the error text.
	 */
	private static void testValid(final ConfigDataCacheEntry cacheEntry,
			String propName, String key, StringBuffer props) {
		String propValue = (String) cacheEntry.settings.get(key);
		if (propValue == null || propValue.length() == 0) {
			if (props.length() > 0) {
				props.append(", ");
			}
			props.append(propName);
		}
	}

	/**
	 * Matching is exact string equality through List.contains. A hit is written as a warning only
	 * when detail tracing is on.
	 */
	public static boolean isActivityStreamUserIgnored(final ObjectStore os,
			String userSID) {
		if (userSID == null) {
			return true; // paranoia mode, treat null user as ignored
		}
		boolean result = false;
		ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (cacheEntry != null) {
			result = cacheEntry.activityStreamIgnoredUsers.contains(userSID);
		}
		final HandlerCallContext hcc = HandlerCallContext.getInstance();
		if (result && hcc.isDetailTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Collaboration Configuration: ");
			sb.append("activity stream user ignored: ");
			sb.append(userSID);
			hcc.logWarning(sb.toString());
		}
		return result;
	}

	public static boolean isDownloadCountUserIgnored(final ObjectStore os,
			String userSID) {
		if (userSID == null) {
			return true; // paranoia mode, treat null user as ignored
		}
		boolean result = false;
		ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (cacheEntry != null) {
			result = cacheEntry.downloadCountIgnoredUsers.contains(userSID);
		}
		return result;
	}

	public static boolean isDownloadCountUserAnonymous(final ObjectStore os,
			String userSID) {
		if (userSID == null) {
			return true; // paranoia mode, treat null user as anonymous
		}
		boolean result = false;
		ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (cacheEntry != null) {
			result = cacheEntry.downloadCountAnonymousUsers.contains(userSID);
		}
		return result;
	}

	/**
	 * Defaults to true, and getBooleanData also yields true for a missing or null property, so
	 * generation stays on unless explicitly set to false.
	 */
	public static boolean isActivityStreamGenerationEnabled(ObjectStore os) {
		boolean result = true;
		ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (cacheEntry != null) {
			result = cacheEntry.activityStreamEnabled;
		}
		final HandlerCallContext hcc = HandlerCallContext.getInstance();
		if (!result && hcc.isDetailTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Collaboration Configuration: ");
			sb.append("activity stream generation is not enabled");
			hcc.logWarning(sb.toString());
		}
		return result;
	}

	/**
	 * This value comes only from the extended setting "organizationMemberGroupID"; it is null when
	 * that line is absent.
	 */
	public static String getOrganizationGroupMemberId(final ObjectStore os) {
		String result = null;
		ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (cacheEntry != null) {
			result = cacheEntry.organizationMemberGroupId;
		}
		return result;
	}

	/**
	 * Returns the raw settings value, including template defaults added by initialize, and null
	 * for an unknown key; unlike getActivityStreamConfigurationData it does not check the required
	 * URLs.
	 */
	public static String getSetting(final ObjectStore os, final String key) {
		final ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		return (String) cacheEntry.settings.get(key);
	}

	public static boolean isSeedlistGenerationEnabled(final ObjectStore os) {
		boolean result = true;
		ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (cacheEntry != null) {
			result = cacheEntry.seedlistEnabled;
		}
		return result;
	}

	public static boolean isDownloadRecordingEnabled(final ObjectStore os) {
		boolean result = true;
		final ConfigDataCacheEntry cacheEntry = getConfigDataCacheEntry(os);
		if (cacheEntry != null) {
			result = cacheEntry.downloadRecordingEnabled;
		}
		return result;
	}

	private static ConfigDataCacheEntry getConfigDataCacheEntry(
			final ObjectStore os) {
		// The age test runs before the lookup so an expired entry is never returned.
		testForCacheReset();
		// Id is fetched only when not already loaded, avoiding an extra server round trip.
		if (!os.getProperties().isPropertyPresent("Id")) {
			os.fetchProperties(new String[] { "Id" });
		}
		Id osId = os.get_Id();
		ConfigDataCacheEntry cacheEntry = ConfigDataCacheEntryCache
				.get(osId);
		if (cacheEntry == null) {
			final CustomObject config = Factory.CustomObject.fetchInstance(os,
					ScConstants.COLLABORATION_CONFIG_LOCAL_OBJECTSTORE_OBJECT_ID,
					null);
			// ConfigDataCacheEntry is a non-static inner class, so an enclosing instance is needed
			// to create one from this static method.
			final CollaborationConfiguration cc = new CollaborationConfiguration();
			cacheEntry = cc.createCacheEntry();
			// Extended settings are parsed first, while settings is still empty. The string and
			// encrypted setters that follow use put, so a property of the same key replaces an
			// extended value. initialize runs last and keeps any existing key, which is how
			// extended settings override the default templates.
			setListData(config, cacheEntry);
			setEncryptedStringData(config, "ClbConfig1",
					cacheEntry, "activityStreamPassword");
			setEncryptedStringData(config, "ClbConfig2",
					cacheEntry, "activityStreamUser");
			setStringData(config, "ClbActivityStreamHTTPEndpointURL",
					cacheEntry, "activityStreamURL",
					NO_DEFAULT_VALUE);
			setStringData(config,
					"ClbActivityStreamRetrievalURL", cacheEntry,
					"activityStreamEngineURL", ENGINE_DEFAULT);
			setStringData(config, "ClbActivityStreamGadgetURL",
					cacheEntry, "activityStreamGadgetURL",
					GADGET_DEFAULT);
			cacheEntry.activityStreamIgnoredUsers = getListData(config,
					"ClbActivityStreamIgnoredUserIds");
			cacheEntry.downloadCountIgnoredUsers = getListData(config,
					"ClbDownloadCountIgnoredUserIds");
			cacheEntry.downloadCountAnonymousUsers = getListData(config,
					"ClbDownloadCountAnonymousUserIds");
			cacheEntry.activityStreamEnabled = getBooleanData(config,
					"ClbActivityStreamGenerationEnabled")
					.booleanValue();
			cacheEntry.seedlistEnabled = getBooleanData(config,
					"ClbSeedlistGenerationEnabled")
					.booleanValue();
			cacheEntry.downloadRecordingEnabled = getBooleanData(config,
					"ClbDownloadRecordingEnabled")
					.booleanValue();
			ConfigDataCacheEntryCache.put(osId, cacheEntry);
			// Adds default templates for keys not yet present and traces the values.
			initialize(cacheEntry.settings);
		}
		return cacheEntry;
	}

	/**
	 * The value is trimmed, and a present but blank property falls back to defaultValue. An absent
	 * property leaves value null, so no default is applied and nothing is stored. For example, "
	 * " with ENGINE_DEFAULT stores "{ecm_files}", while a missing property stores no key.
	 */
	private static void setStringData(final CustomObject config,
			String propSymName, final ConfigDataCacheEntry cacheEntry,
			final String key, String defaultValue) {
		String value = null;
		if (config.getProperties().isPropertyPresent(propSymName)) {
			Property p = config.getProperties().get(propSymName);
			if (p != null) {
				value = p.getStringValue();
				if (value != null) {
					value = value.trim();
				}
				if (value == null || value.length() == 0) {
					value = defaultValue;
				}
			}
		}
		if (value != null && value.length() > 0) {
			cacheEntry.settings.put(key, value);
		}
	}

	/**
	 * Blank values are skipped. A decryption failure throws from decryptData, which aborts
	 * building the entry, so nothing is cached for that store.
	 */
	private static void setEncryptedStringData(final CustomObject config,
			String propSymName, final ConfigDataCacheEntry cacheEntry,
			final String key) {
		if (config.getProperties().isPropertyPresent(propSymName)) {
			Property p = config.getProperties().get(propSymName);
			if (p != null) {
				String data = p.getStringValue();
				if (data != null && data.length() != 0) {
					data = decryptData(data);
					cacheEntry.settings.put(key, data);
				}
			}
		}
	}

	/**
	 * Each line is split at its first '=' and both sides are trimmed. For example, " a = b=c " has
	 * '=' at index 3, giving key "a" and value "b=c". Null lines are skipped. A line of "k= "
	 * passes the checks and stores an empty value.
	 */
	private static void setListData(final CustomObject config,
			final ConfigDataCacheEntry cacheEntry) {
		List extendedSettings = getListData(config,
				"ClbActivityStreamExtendedSettings");
		if (extendedSettings != null && extendedSettings.size() > 0) {
			int size = extendedSettings.size();
			for (int ix = 0; ix < size; ix++) {
				String data = (String) extendedSettings.get(ix);
				if (data != null) {
					int index = data.indexOf("=");
					// A result of -1 means there is no separator, and 0 means the key would be
					// empty; both are rejected.
					if (index <= 0) {
						throw new ClbRuntimeException(
								ClbReasonCode.COLLAB_CONFIG_EXTENDED_SETTINGS_NO_SEPARATOR,
								new Object[] { data }, null);
					}
					int len = data.length();
					String key = data.substring(0, index).trim();
					if (!Configuration.isValidConfigurationKey(key)) {
						throw new ClbRuntimeException(
								ClbReasonCode.COLLAB_CONFIG_EXTENDED_SETTINGS_INVALID_KEY,
								new Object[] { key }, null);
					}
					// Only earlier extended lines can collide here, because settings is empty when
					// this method runs.
					if (cacheEntry.settings.containsKey(key)) {
						throw new ClbRuntimeException(
								ClbReasonCode.COLLAB_CONFIG_EXTENDED_SETTINGS_DUP_KEY,
								new Object[] { key }, null);
					}
					// At least one character must follow the '='.
					if (index + 1 >= len) {
						throw new ClbRuntimeException(
								ClbReasonCode.COLLAB_CONFIG_EXTENDED_SETTINGS_NO_VALUE,
								new Object[] { data }, null);
					}
					String value = data.substring(index + 1, len).trim();
					// This key goes to its own field, not to settings, so it is never part of the
					// map returned by getActivityStreamConfigurationData or getSetting.
					if (key.equals("organizationMemberGroupID")) {
						cacheEntry.organizationMemberGroupId = value;
					} else {
						cacheEntry.settings.put(key, value);
					}
					final HandlerCallContext hcc = HandlerCallContext
							.getInstance();
					if (hcc.isDetailTraceEnabled()) {
						hcc
								.traceDetail("Collaboration Configuration Extended Setting: key = "
										+ key + ", value = " + value);
					}
				}
			}
		}
	}

	/**
	 * Returns TRUE when the property is absent or has a null value.
	 */
	private static Boolean getBooleanData(final CustomObject config,
			String propSymName) {
		Boolean value = Boolean.TRUE;
		if (config.getProperties().isPropertyPresent(propSymName)) {
			Property p = config.getProperties().get(propSymName);
			if (p != null && p.getBooleanValue() != null) {
				value = p.getBooleanValue();
			}
		}
		return value;
	}

	/**
	 * Returns an empty list instead of null so callers can use contains and size directly.
	 */
	private static List getListData(final CustomObject config, String propSymName) {
		List value = null;
		Property p = config.getProperties().find(propSymName);
		if (p != null) {
			if (p != null) {
				value = p.getStringListValue();
			}
		}
		if (value == null) {
			value = new ArrayList();
		}
		return value;
	}

	/**
	 * Decodes the Base64 text, decrypts it with the current domain's master key and reads the
	 * result as UTF-8. Any Throwable is wrapped as DECRYPTION_ERROR with the original as cause.
	 */
	private static String decryptData(final String encrypted) {
		try {
			byte[] encryptedBytes = B64.decodeToBytes(encrypted);
			byte[] decryptedBytes = DomainContext.getCurrent().masterDecrypt(
					encryptedBytes);
			return new String(decryptedBytes, "UTF-8");
		} catch (Throwable e) {
			throw new ClbRuntimeException(ClbReasonCode.DECRYPTION_ERROR,
					null, e);
		}
	}

	private static void testForCacheReset() {
		long now = System.currentTimeMillis();
		long dif = now - cacheStartTime.get();
		// The comparison is strict, so an age of exactly 600000 ms does not yet reset.
		if (dif > CACHE_TIME_LIMIT) {
			resetCacheNow();
		}
	}

	/**
	 * Clears the entries of every object store, not only the one being asked for, and restarts the
	 * ten-minute window.
	 */
	private static void resetCacheNow() {
		ConfigDataCacheEntryCache.clear();
		cacheStartTime.getAndSet(System.currentTimeMillis());
		HandlerCallContext.getInstance().traceDetail(
				"Clear collaboration collaboration cache");
	}

	/**
	 * Built once per object store and then shared. Only activityStreamDataVerified changes after
	 * the entry is placed in the map.
	 */
	class ConfigDataCacheEntry {
		List activityStreamIgnoredUsers;
		List downloadCountIgnoredUsers;
		List downloadCountAnonymousUsers;
		boolean seedlistEnabled;
		boolean activityStreamEnabled;
		boolean downloadRecordingEnabled;
		Map settings = new HashMap();
		String organizationMemberGroupId;
		/**
		 * Set once the three required URLs have been found, so later calls skip the check.
		 */
		boolean activityStreamDataVerified = false;
	}

	private ConfigDataCacheEntry createCacheEntry() {
		return new ConfigDataCacheEntry();
	}

	/**
	 * The storeData calls only trace the five base values. The storeSetting calls add URL
	 * templates with numbered placeholders such as {0} for any key not already supplied.
	 */
	private static void initialize(final Map configData) {
		storeData("activityStreamURL", configData);
		storeData("activityStreamPassword", configData);
		storeData("activityStreamUser", configData);
		storeData("activityStreamEngineURL", configData);
		storeData("activityStreamGadgetURL", configData);

		storeSetting("activityStreamRetrievalURL",
				configData,
				"{0}/atom/library/{1}%3B{2}/{3}/{4}/entry");
		storeSetting("activityStreamAnonymousRetrievalURL",
				configData, "{0}/atom/anonymous/library/{1}%3B{2}/{3}/{4}/entry");
		storeSetting("activityStreamOauthRetrievalURL",
				configData, "{0}/atom/oauth/library/{1}%3B{2}/{3}/{4}/entry");
		storeSetting("activityStreamTagURL", configData,
				"{0}/service/html/communityview?communityUuid={1}&lwForceReload=1348757607089#tag={2}");
		storeSetting("activityStreamCommunityStreamURL",
				configData,
				"{0}/connections/opensocial/basic/rest/activitystreams/@me/@all/@all");
		storeSetting("activityStreamNullifyActionableURL",
				configData,
				"{0}/connections/opensocial/basic/rest/activitystreams/@me/@all/@all/{1}");

		storeSetting("activityStreamCommunityDocumentURL",
				configData,
				"{0}/service/html/widgetview?communityUuid={1}&componentId={2}%3B{3}&hash=file%3D{4}");
		storeSetting("activityStreamCommunityDraftURL",
				configData,
				"{0}/service/html/widgetview?communityUuid={1}&componentId={2}%3B{3}&hash=draft%3D{4}");
		storeSetting("activityStreamDocumentURL",
				configData,
				"{0}/resources/widgets/common/librarysummary?widgetAttrs=");
		storeSetting("activityStreamDocumentWidgetAttrsDraft",
				configData,
				"\"generator\": \"Social ECM Documents: P8\", \"draft\": \"{0}\", \"library\": \"{1};{2}\"");
		storeSetting("activityStreamDocumentWidgetAttrsFile",
				configData,
				"\"generator\": \"Social ECM Documents: P8\", \"file\": \"{0}\", \"library\": \"{1};{2}\"");
		storeSetting("activityStreamFileLinkURL",
				configData,
				"{0}/atom/library/{1}/document/{2}/media/{3}");

		storeSetting("activityStreamFolderLinkURL",
				configData,
				"{0}/dm/atom/library/{1}/folder/{2}/entry");
		storeSetting("activityStreamCommunityFolderURL",
				configData,
				"{0}/service/html/widgetview?communityUuid={1}&componentId={2}%3B{3}&hash=folder%3D{4}");
		storeSetting("activityStreamFolderWidgetAttrs",
				configData,
				"\"generator\": \"Social ECM Documents: P8\", \"folder\": \"{0}\", \"library\": \"{1};{2}\"");
		storeSetting("activityStreamFolderURL",
				configData,
				"{0}/resources/widgets/common/librarysummary?widgetAttrs=");
	}

	/**
	 * Stores nothing; it only traces the value, masking the password as "{value set}" and showing
	 * blank values as "{value not set}".
	 */
	private static void storeData(String key, Map data) {
		String value = (String) data.get(key);
		final HandlerCallContext hcc = HandlerCallContext.getInstance();
		if (hcc.isDetailTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Activity Stream: ");
			sb.append("Collaboration Configuration Property Key = ");
			sb.append(key);
			if (value == null || value.length() == 0) {
				value = "{value not set}";
			} else if ("activityStreamPassword".equals(key)) {
				value = "{value set}";
			}
			sb.append(", value = ");
			sb.append(value);
			hcc.traceDetail(sb.toString());
		}
	}

	/**
	 * An existing key wins, even one whose value is empty. For example, an extended line
	 * "activityStreamTagURL=x" leaves x in place and traces "overriden value = x"; otherwise the
	 * default is inserted.
	 */
	private static void storeSetting(String key, Map data, String defaultValue) {
		String value = defaultValue;
		boolean override = false;
		if (data.containsKey(key)) {
			override = true;
		} else {
			data.put(key, defaultValue);
		}
		value = (String) data.get(key);
		final HandlerCallContext hcc = HandlerCallContext.getInstance();
		if (hcc.isDetailTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Activity Stream: ");
			sb.append("Extended Settings Key = ");
			sb.append(key);
			if (override) {
				sb.append(", overriden value = ");
			} else {
				sb.append(", default value = ");
			}
			sb.append(value);
			hcc.traceDetail(sb.toString());
		}
	}
}
