/*
 * Queues notification emails: daily and weekly summaries per user, and immediate emails per event.
 * The summary methods walk the users, collect each user's items, set the shared template cache to
 * that user's locale, persist the summary and then stamp the user's sweep time. The immediate path
 * first sorts each event into buckets by the locale of each interested user, keeping one
 * EmailEventInfo per event with a comma-separated list of addresses. It then queues one email per
 * event per locale, using the store id, domain id, base URL and date format read once.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.NotificationConfiguration;
import com.fentanix.engine.notification.NotificationEmailService;
import com.fentanix.engine.notification.NotificationEventInfo;
import com.fentanix.engine.notification.NotificationInterestInfo;
import com.fentanix.engine.notification.NotificationItemInfo;
import com.fentanix.engine.notification.NotificationUserInfo;
import com.fentanix.engine.notification.persister.NotificationEmailQueueEntryPersister;
import com.fentanix.engine.notification.persister.NotificationUserPersister;
import com.fentanix.engine.notification.retriever.NotificationInterestRetriever;
import com.fentanix.engine.notification.retriever.NotificationItemRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NotificationEmailServiceImpl implements NotificationEmailService {

	/**
	 * Pairs one event with the addresses of the recipients in one locale; the same event can sit
	 * in several locale buckets, each entry with its own recipient list.
	 */
	class EmailEventInfo {
		NotificationEventInfo eventInfo;
		StringBuffer toNames;
		
		EmailEventInfo(NotificationEventInfo event) {
			eventInfo = event;
		}
		
		/**
		 * The first name starts the buffer, and later ones get a comma and space before them; for
		 * example, a then b gives "a, b".
		 */
		void addToName(String name) {
			if (toNames == null) {
				toNames = new StringBuffer();
			} else {
				toNames.append(", ");
			}
			toNames.append(name);
		}
		
		/**
		 * Returns null when no address was added, which emailImmediateNotifications treats as
		 * nothing to send.
		 */
		String getToNames() {
			String to = null;
			if (toNames != null) {
				to = toNames.toString();
			}
			return to;
		}
	}

	/**
	 * Property name arrays passed to fetchProperties, shared by all calls.
	 */
	private static String[] ID_AND_DOMAIN = new String[] { "Id", "Domain" };
	private static String[] ID = new String[] { "Id" };
	private static String[] EMAIL = new String[] { "Email" };

	/**
	 * @see com.fentanix.engine.notification.NotificationEmailService#dailySummary(com.fentanix.api.core.ObjectStore, java.util.ArrayList)
	 */
	public void dailySummary(ObjectStore os, ArrayList<NotificationUserInfo> userInfoList) {

		HandlerCallContext hcc = HandlerCallContext.getInstance();
		if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail(" Notifications: NotificationEmailService.dailySummary() userInfo:");
			Iterator it = userInfoList.iterator();
			while (it.hasNext()) {
				NotificationUserInfo userInfo = (NotificationUserInfo) it.next();
				hcc.traceDetail("    " + userInfo.toString());
			}
		}

		// One template cache and one persister serve all users; initialize runs for each user so
		// the templates match that user's locale before persisting.
		NotificationEmailTemplateCache cache = new NotificationEmailTemplateCache();
		NotificationEmailQueueEntryPersister emailPersister = new NotificationEmailQueueEntryPersister();

		Iterator it = userInfoList.iterator();

		while (it.hasNext()) {
			NotificationUserInfo userInfo = (NotificationUserInfo) it.next();

			// Item selection for the period is left to the retriever, which is given the user
			// info.
			ArrayList<NotificationItemInfo> itemInfoList = NotificationItemRetriever.dailySummary(os, userInfo);

			String locale = NotificationInterestRetriever.getUserLocale(os, userInfo.getUser());
			cache.initialize(os, locale);

			emailPersister.persistDailySummary(os, userInfo, itemInfoList, locale, cache);
			// The sweep time is stamped only after the summary is persisted; if persisting throws,
			// the loop stops and this user and any later ones are left unstamped.
			NotificationUserPersister.updateNotificationUserSweepStatus(os, userInfo, "ClbLastDailySweep");
		}
	}

	/**
	 * @see com.fentanix.engine.notification.NotificationEmailService#weeklySummary(com.fentanix.api.core.ObjectStore, java.util.ArrayList)
	 */
	public void weeklySummary(ObjectStore os, ArrayList<NotificationUserInfo> userInfoList) {

		HandlerCallContext hcc = HandlerCallContext.getInstance();
		if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail(" Notifications: NotificationEmailService.weeklySummary() userInfo:");
			Iterator it = userInfoList.iterator();
			while (it.hasNext()) {
				NotificationUserInfo userInfo = (NotificationUserInfo) it.next();
				hcc.traceDetail("    " + userInfo.toString());
			}
		}

		NotificationEmailTemplateCache cache = new NotificationEmailTemplateCache();
		NotificationEmailQueueEntryPersister emailPersister = new NotificationEmailQueueEntryPersister();

		Iterator it = userInfoList.iterator();

		while (it.hasNext()) {
			NotificationUserInfo userInfo = (NotificationUserInfo) it.next();

			// Same flow as dailySummary, but with weekly items and the ClbLastWeeklySweep stamp.
			ArrayList<NotificationItemInfo> itemInfoList = NotificationItemRetriever.weeklySummary(os, userInfo);

			String locale = NotificationInterestRetriever.getUserLocale(os, userInfo.getUser());
			cache.initialize(os, locale);

			emailPersister.persistWeeklySummary(os, userInfo, itemInfoList, locale, cache);
			NotificationUserPersister.updateNotificationUserSweepStatus(os, userInfo, "ClbLastWeeklySweep");
		}
	}

	/**
	 * @see com.fentanix.engine.notification.NotificationEmailService#immediate(com.fentanix.api.core.ObjectStore, java.util.ArrayList)
	 */
	public void immediate(ObjectStore os, ArrayList<NotificationEventInfo> eventInfoList) {

		HandlerCallContext hcc = HandlerCallContext.getInstance();
		Iterator	it;

		// separate the event/interests into buckets based on the users locale

		HashMap eventPartition = new HashMap();

		if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail(" Notifications: NotificationEmailService.immediate() events:");
		}

		// eventPartition maps each locale string to a list of EmailEventInfo, one per event.
		it = eventInfoList.iterator();

		while (it.hasNext()) {
			NotificationEventInfo eventInfo = (NotificationEventInfo) it.next();
			if (hcc.isDetailTraceEnabled()) {
				hcc.traceDetail("    " + eventInfo.toString());
			}
			// Only interests that want immediate email are used, so an event with none adds
			// nothing.
			ArrayList<NotificationInterestInfo> interests = eventInfo.getImmediateEmailInterestInfoList();
			Iterator nfi = interests.iterator();
			while (nfi.hasNext()) {
				NotificationInterestInfo interestInfo = (NotificationInterestInfo) nfi.next();
				if (hcc.isDetailTraceEnabled()) {
					hcc.traceDetail("    " + interestInfo.toString());
				}
				// An event with interests in two locales ends up in both buckets.
				partitionEventsByLocale(eventInfo, interestInfo, eventPartition);
			}
		}
		
		// queue the emails for each locale

		emailImmediateNotifications(os, eventPartition);
	}

	private void emailImmediateNotifications(ObjectStore os, HashMap eventPartition) {
		
		// set the server base url once here, we don't want to do it in the loop

		if (!os.getProperties().isPropertyPresent("Id") || !os.getProperties().isPropertyPresent("Domain")) {
			// Id and Domain are fetched together if either is missing, since both are read below.
			os.fetchProperties(ID_AND_DOMAIN);
		}
		// Building the configuration loads it, and it throws on a missing base URL before any
		// email is queued.
		NotificationConfiguration config = new NotificationConfigurationImpl(os);
		String baseURL = config.getSetting("notificationBaseURL");
		String emailFormat = config.getSetting("notificationEmailDateFormat");
		Id osId = os.get_Id();
		Domain domain = os.get_Domain();
		if (!domain.getProperties().isPropertyPresent("Id")) {
			domain.fetchProperties(ID);
		}
		Id domainId = domain.get_Id();

		// Locales come out in HashMap order, which is unspecified.
		Iterator locales = eventPartition.keySet().iterator();
		String locale;
		NotificationEmailTemplateCache cache = new NotificationEmailTemplateCache();
		
		while (locales.hasNext()) {
		
			locale = (String) locales.next();
			// The cache is set to each locale before that bucket's emails are queued.
			cache.initialize(os, locale);
			
			ArrayList<EmailEventInfo> emailEventInfoList = (ArrayList<EmailEventInfo>) eventPartition.get(locale);
				
			int size = emailEventInfoList.size();
			NotificationEmailQueueEntryPersister persister;
			// A new persister is made for each locale.
			persister = new NotificationEmailQueueEntryPersister();
			for (int ix=0; ix < size; ix++) {
				EmailEventInfo emailEventInfo = emailEventInfoList.get(ix); 
				String toNames = emailEventInfo.getToNames();
				// Entries where no recipient had an email address have no names and are skipped.
				if (toNames != null && toNames.length() > 0) {
					persister.persistImmediate(os, emailEventInfo.eventInfo, locale, toNames, domainId, osId, baseURL, emailFormat, cache);
				}
			}
		}
	}
	/**
	 * Adds the interested user's address to this event's entry in the user's locale bucket,
	 * creating the bucket and the entry as needed. The entry is created before the address lookup,
	 * so a user with no address can leave an entry with no names.
	 */
	private void partitionEventsByLocale(NotificationEventInfo eventInfo,
											NotificationInterestInfo interestInfo, HashMap eventPartition) {

		String locale = interestInfo.getLocale();
		User user     = interestInfo.getUser();

		ArrayList<EmailEventInfo> emailEventInfoList = (ArrayList<EmailEventInfo>) eventPartition.get(locale);
		if (emailEventInfoList == null) {
			emailEventInfoList = new ArrayList<EmailEventInfo>();
			eventPartition.put(locale, emailEventInfoList);
		}

		EmailEventInfo emailEventInfo = getEmailEventInfo(emailEventInfoList, eventInfo);
		if (emailEventInfo == null) {
			emailEventInfo = new EmailEventInfo(eventInfo);
			emailEventInfoList.add(emailEventInfo);
		}
		String email = null;
		try {
			// The user is refreshed and Email is fetched so the current address is used; any
			// failure, even an Error, is caught and treated as no address.
			user.refresh();
			user.fetchProperties(EMAIL);
			email = user.get_Email();
		} catch (Throwable t) {
			// email stays null, a warning is logged below
		}
		// A user with no address is logged and skipped, and the event still goes to the other
		// recipients.
		if (email == null) {
			HandlerCallContext hcc = HandlerCallContext.getInstance();
			String userEmailWarning = "Email address not available, cannot send email notification for this user: " + user.get_ShortName();
			hcc.logWarning(userEmailWarning);
			return;
		}
		// Addresses are not checked for duplicates, so a user with two immediate interests in one
		// event is listed twice.
		emailEventInfo.addToName(email);
	}


	/**
	 * Finds the entry of this event in the locale's list: each event has its own entry and
	 * recipient list.
	 */
	private EmailEventInfo getEmailEventInfo(ArrayList<EmailEventInfo> emailEventInfoList, NotificationEventInfo eventInfo) {
		// A linear scan of the locale's list, matching by reference: only the same
		// NotificationEventInfo instance shares an entry, and equal but separate instances get
		// separate entries.
		int size = emailEventInfoList.size();
		for (int ix=0; ix < size; ix++) {
			EmailEventInfo eei = emailEventInfoList.get(ix); 
			NotificationEventInfo i = eei.eventInfo;
			if (i == eventInfo) {
				return eei;
			}
		}
		return null;
	}
}
