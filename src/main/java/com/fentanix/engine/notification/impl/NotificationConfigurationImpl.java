/*
 * Supplies notification settings read from a per-object-store configuration custom object, caching
 * them in a static map keyed by object store id. The constructor loads the settings into a private
 * map at once, and getSetting only reads that map. On each load the whole cache is cleared when
 * more than ten minutes have passed since the last reset.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.ScConstants;
import com.fentanix.engine.notification.NotificationConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NotificationConfigurationImpl extends NotificationConfiguration {

	/**
	 * Holds the loaded settings for this instance only; it is filled once by the public
	 * constructor.
	 */
	private Map data = null;

	// lifetime of the cached configuration data
	private static long CACHE_TIME_LIMIT = 10 * 60 * 1000; // 10 minutes
	/**
	 * Start of the current cache period, shared by all instances and moved forward on each reset.
	 */
	private static AtomicLong cacheStartTime = new AtomicLong(System.currentTimeMillis());
	/**
	 * Keyed by object store id, so each store keeps its own settings.
	 */
	protected static ConcurrentHashMap<Id, NotificationConfigData> NotificationConfigDataCache = new ConcurrentHashMap<Id, NotificationConfigData>();

	private NotificationConfigurationImpl() {
	}

	public NotificationConfigurationImpl(ObjectStore objectStore) {
		data = getNotificationConfigurationData(objectStore);
	}

	@Override
	public String getSetting(String key) {
		// The keys filled in are notificationBaseURL and notificationEmailDateFormat; any other
		// key returns null, and the date format itself may be null.
		return (String) data.get(key);
	}

	private Map getNotificationConfigurationData(ObjectStore objectStore) {
		Map map = new HashMap();

		// The expiry check runs before the lookup so an expired entry is not served; for example,
		// 601,000 ms after cacheStartTime the difference exceeds 600,000 and the whole map is
		// cleared.
		testForCacheReset();

		// Id is fetched only when absent, because it is the cache key.
		if (!objectStore.getProperties().isPropertyPresent("Id")) {
			objectStore.fetchProperties(new String[] { "Id" });
		}
		Id osId = objectStore.get_Id();

		NotificationConfigData cd = NotificationConfigDataCache.get(osId);
		if (cd == null) {
			// On a cache miss the configuration object is fetched by its fixed id.
			CustomObject config = Factory.CustomObject.fetchInstance(objectStore,
							ScConstants.COLLABORATION_CONFIG_LOCAL_OBJECTSTORE_OBJECT_ID,
							null);
			cd = new NotificationConfigData();
			cd.notificationBaseURL = config.getProperties().getStringValue("ClbNotificationBaseURL");
			
			// A missing or empty base URL throws before anything is cached, so the next
			// construction fetches again.
			if (cd.notificationBaseURL == null || cd.notificationBaseURL.length() == 0) {
				throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_INVALID_CONFIG_DATA,	new Object[] { "ClbNotificationBaseURL" });
			}
			
			// The email date format is optional and is cached even when null.
			cd.emailDateFormat = config.getProperties().getStringValue("ClbNotificationEmailDateFormat");			
			NotificationConfigDataCache.put(osId, cd);
		}
		
		map.put("notificationBaseURL",        cd.notificationBaseURL);
		map.put("notificationEmailDateFormat", cd.emailDateFormat);

		return map;
	}

	private static void testForCacheReset() {
		long now = System.currentTimeMillis();
		long dif = now - cacheStartTime.get();
		// The comparison is strict, so at exactly 600,000 ms the cache is kept.
		if (dif > CACHE_TIME_LIMIT) {
			resetCacheNow();
		}
	}

	private static void resetCacheNow() {
		NotificationConfigDataCache.clear();
		cacheStartTime.getAndSet(System.currentTimeMillis());
		HandlerCallContext.getInstance().traceDetail("Clear notification configuration cache");
	}

	/**
	 * Cached value for one object store: the base URL and the email date format.
	 */
	class NotificationConfigData {

		String notificationBaseURL = null;
		String emailDateFormat = null;
	}

}
