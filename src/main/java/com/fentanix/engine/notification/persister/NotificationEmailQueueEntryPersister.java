/*
 * Builds HTML notification emails from cached templates and saves each one as an
 * EmsEmailQueueEntry in the object store. persistImmediate assembles one email for a single event,
 * filling substitution properties from the event's document or folder info. The daily and weekly
 * entry points share persistSummary, which adds one template block per item under a summary
 * header. In both paths the body is the header, then each event block after parameter
 * substitution, then a footer stamped with the current time. Names are HTML-escaped before
 * substitution, and dates use the configured format and locale.
 */
package com.fentanix.engine.notification.persister;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.email.EmailServices;
import com.fentanix.engine.notification.NotificationConfiguration;
import com.fentanix.engine.notification.NotificationDocumentInfo;
import com.fentanix.engine.notification.NotificationEventInfo;
import com.fentanix.engine.notification.NotificationFolderInfo;
import com.fentanix.engine.notification.NotificationItemInfo;
import com.fentanix.engine.notification.NotificationUserInfo;
import com.fentanix.engine.notification.constants.NotificationConstants;
import com.fentanix.engine.notification.impl.NotificationConfigurationImpl;
import com.fentanix.engine.notification.impl.NotificationEmailTemplateCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class NotificationEmailQueueEntryPersister
{
  /**
   * Property names to fetch when the object store or domain does not already hold them.
   */
  private static final String[] ID_AND_DOMAIN = { "Id", "Domain" };
  private static final String[] ID = { "Id" };
  private static final String TEXT_HTML = "text/html";
  private static final String UTF_8 = "UTF-8";

  /**
   * The caller supplies the recipients, ids, base URL and date format. Document and DRCR events
   * take their values from the document info and folder events from the folder info; any other
   * event type fills only the three common properties. Version and id values are converted with
   * toString without null checks, so they must be present for the chosen branch. The subject comes
   * from the event's body template, not from the header template.
   */
  public void persistImmediate(ObjectStore os, NotificationEventInfo eventInfo, String locale, String toNames, Id domainId, Id objectStoreId, String baseURL, String emailFormat, NotificationEmailTemplateCache cache)
  {
    int eventType = eventInfo.getEventType().getValue();
    HandlerCallContext hcc = HandlerCallContext.getInstance();

    Properties subProps = new Properties();
    subProps.put("ClbObjectStoreId", objectStoreId.toString());
    subProps.put("ClbDomainId", domainId.toString());
    subProps.put("ClbNotificationBaseURL", baseURL);

    if ((eventInfo.getEventType().isDocumentEvent()) || (eventInfo.getEventType().isDRCREvent()))
    {
      NotificationDocumentInfo documentInfo = eventInfo.getDocument();

      subProps.put("ClbObjectName", escapeHtml(documentInfo.getObjectName()));
      subProps.put("ClbActor", escapeHtml(getUserName(documentInfo.getActor())));
      subProps.put("ClbEventDateTime", getFormattedDateString(documentInfo.getEventDateTime(), emailFormat, locale));
      subProps.put("ClbDocumentMajorVersion", documentInfo.getMajorVersion().toString());
      subProps.put("ClbDocumentMinorVersion", documentInfo.getMinorVersion().toString());
      subProps.put("ClbVersionSeriesId", documentInfo.getVersionSeriesId().toString());
      subProps.put("ClbObjectId", documentInfo.getObjectId().toString());
      subProps.put("ClbTemplateClass", documentInfo.getObjectClass());

      // DRCR events also carry a target, which plain document events do not get.
      if (eventInfo.getEventType().isDRCREvent()) {
        subProps.put("ClbTargetName", escapeHtml(documentInfo.getTargetName()));
        subProps.put("ClbTargetId", documentInfo.getTargetId().toString());
      }

    }
    else if (eventInfo.getEventType().isFolderEvent()) {
      NotificationFolderInfo folderInfo = eventInfo.getFolder();

      subProps.put("ClbObjectName", escapeHtml(folderInfo.getObjectName()));
      subProps.put("ClbEventDateTime", getFormattedDateString(folderInfo.getEventDateTime(), emailFormat, locale));
      subProps.put("ClbActor", escapeHtml(getUserName(folderInfo.getActor())));
      subProps.put("ClbTargetName", escapeHtml(folderInfo.getTargetName()));
      subProps.put("ClbTargetId", folderInfo.getTargetId().toString());
      subProps.put("ClbObjectId", folderInfo.getObjectId().toString());
      subProps.put("ClbTemplateClass", folderInfo.getObjectClass());
    }

    // Here the header type is always the immediate type; the summary path passes the daily or
    // weekly type instead.
    String headerBody = getHeaderBody(locale, NotificationConstants.IMMEDIATE_EMAIL_HEADER_TYPE, cache);
    String eventBody = getEventBody(locale, eventType, subProps, cache);
    String footerBody = getFooterBody(locale, emailFormat, cache);

    StringBuffer sb = new StringBuffer(headerBody);
    sb.append(eventBody);
    sb.append(footerBody);
    String emailBody = sb.toString();
    String templateSubject = cache.getBodyData(locale, eventType, "EmsTemplateSubject");

    CmAbstractQueueEntry email = Factory.CmAbstractQueueEntry.createInstance(os, "EmsEmailQueueEntry");

    email.getProperties().putValue("EmsBody", emailBody);
    email.getProperties().putValue("EmsSubject", templateSubject);
    email.getProperties().putValue("EmsToNames", toNames);
    email.getProperties().putValue("EmsBodyContentType", "text/html");
    email.getProperties().putValue("EmsBodyContentCharset", "UTF-8");

    if (hcc.isDetailTraceEnabled()) {
      hcc.traceDetail("Attempting to create EmsEmailQueueEntry: body = " + emailBody + ", " + "subject = " + templateSubject + ", " + "toNames = " + toNames);
    }

    // NO_REFRESH saves the entry without reading it back from the store.
    email.save(RefreshMode.NO_REFRESH);

    if (hcc.isDetailTraceEnabled())
      hcc.traceDetail("EmsEmailQueueEntry created!");
  }

  public void persistDailySummary(ObjectStore os, NotificationUserInfo userInfo, ArrayList<NotificationItemInfo> itemInfoList, String locale, NotificationEmailTemplateCache cache)
  {
    persistSummary(os, userInfo, itemInfoList, locale, NotificationConstants.DAILY_SUMMARY_EMAIL_HEADER_TYPE, cache);
  }

  public void persistWeeklySummary(ObjectStore os, NotificationUserInfo userInfo, ArrayList<NotificationItemInfo> itemInfoList, String locale, NotificationEmailTemplateCache cache)
  {
    persistSummary(os, userInfo, itemInfoList, locale, NotificationConstants.WEEKLY_SUMMARY_EMAIL_HEADER_TYPE, cache);
  }

  /**
   * Fetches the object store's Id and Domain only when they are not already loaded, then reads the
   * base URL and date format from the notification configuration. One substituted event block is
   * added per item, each followed by the platform line separator. One Properties instance is
   * reused and cleared after each item, so a target or version value from one item does not carry
   * into the next. An empty item list still produces an email with only the header and footer.
   */
  private void persistSummary(ObjectStore os, NotificationUserInfo userInfo, ArrayList<NotificationItemInfo> itemInfoList, String locale, Integer headerType, NotificationEmailTemplateCache cache)
  {
    HandlerCallContext hcc = HandlerCallContext.getInstance();

    if ((!os.getProperties().isPropertyPresent("Id")) || (!os.getProperties().isPropertyPresent("Domain"))) {
      os.fetchProperties(ID_AND_DOMAIN);
    }
    NotificationConfiguration config = new NotificationConfigurationImpl(os);
    String baseURL = config.getSetting("notificationBaseURL");
    String emailFormat = config.getSetting("notificationEmailDateFormat");

    Id osId = os.get_Id();

    Domain domain = os.get_Domain();

    if (!domain.getProperties().isPropertyPresent("Id")) {
      domain.fetchProperties(ID);
    }
    Id domainId = domain.get_Id();

    String headerSubject = cache.getHeaderData(locale, headerType, "EmsTemplateSubject");
    String headerBody = getHeaderBody(locale, headerType, cache);

    Properties subProps = new Properties();
    int size = itemInfoList.size();
    StringBuffer body = new StringBuffer(headerBody);
    int ix = 0;

    String osIdStr = osId.toString();
    String domIdStr = domainId.toString();
    while (ix < size)
    {
      NotificationItemInfo itemInfo = itemInfoList.get(ix);
      subProps.put("ClbObjectStoreId", osIdStr);
      subProps.put("ClbDomainId", domIdStr);
      subProps.put("ClbNotificationBaseURL", baseURL);
      subProps.put("ClbObjectName", escapeHtml(itemInfo.getObjectName()));
      subProps.put("ClbObjectId", itemInfo.getObjectId().toString());
      subProps.put("ClbActor", escapeHtml(getUserName(itemInfo.getActor())));
      subProps.put("ClbEventDateTime", getFormattedDateString(itemInfo.getEventDateTime(), emailFormat, locale));
      subProps.put("ClbTemplateClass", itemInfo.getObjectClass());

      // Target keys are added only when the item has a target name; the target Id must then be
      // non-null as well.
      if (itemInfo.getTargetName() != null) {
        subProps.put("ClbTargetName", escapeHtml(itemInfo.getTargetName()));
        subProps.put("ClbTargetId", itemInfo.getTargetId().toString());
      }
      // A non-null major version is taken to mean that the minor version and version series Id are
      // also set.
      if (itemInfo.getMajorVersion() != null) {
        subProps.put("ClbDocumentMajorVersion", itemInfo.getMajorVersion().toString());
        subProps.put("ClbDocumentMinorVersion", itemInfo.getMinorVersion().toString());
        subProps.put("ClbVersionSeriesId", itemInfo.getVersionSeriesId().toString());
        subProps.put("ClbTemplateClass", itemInfo.getObjectClass());
      }

      int eventType = itemInfo.getEventType();
      String eventBody = getEventBody(locale, eventType, subProps, cache);

      body.append(eventBody);

      body.append(System.getProperty("line.separator"));

      subProps.clear();

      ix++;
    }

    // If there is no address, a warning is logged and nothing is saved, so the body built above is
    // discarded and this user gets no summary.
    String userEmail = userInfo.getEmail();

    if (userEmail == null) {
      String userEmailWarning = "Email address not available, cannot send email notification for this user: " + userInfo.getUser();

      hcc.logWarning(userEmailWarning);

      return;
    }

    String footerBody = getFooterBody(locale, emailFormat, cache);

    body.append(footerBody);

    String emailBody = body.toString();

    CmAbstractQueueEntry email = Factory.CmAbstractQueueEntry.createInstance(os, "EmsEmailQueueEntry");

    email.getProperties().putValue("EmsBody", emailBody);
    email.getProperties().putValue("EmsSubject", headerSubject);
    email.getProperties().putValue("EmsToNames", userEmail);
    email.getProperties().putValue("EmsBodyContentType", "text/html");
    email.getProperties().putValue("EmsBodyContentCharset", "UTF-8");

    if (hcc.isDetailTraceEnabled()) {
      hcc.traceDetail("Attempting to create EmsEmailQueueEntry: body = " + emailBody + ", " + "subject = " + headerSubject + ", " + "toNames = " + userEmail);
    }

    email.save(RefreshMode.NO_REFRESH);

    if (hcc.isDetailTraceEnabled())
      hcc.traceDetail("EmsEmailQueueEntry created!");
  }

  /**
   * Prefers the display name and falls back to the short name when the display name is null or
   * empty. A null user throws ClbRuntimeException, which aborts the whole email.
   */
  private String getUserName(User user)
  {
    if (user == null) {
      throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
    }

    String name = user.get_DisplayName();

    if ((name == null) || (name.length() == 0)) {
      name = user.get_ShortName();
    }

    return name;
  }

  /**
   * Null passes through as null. Each character is handled once, so nothing is escaped twice.
   * Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String text)
  {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The header body is used as stored, with no parameter substitution.
   */
  private String getHeaderBody(String locale, Integer headerType, NotificationEmailTemplateCache cache)
  {
    return cache.getHeaderData(locale, headerType, "EmsTemplateBody");
  }

  /**
   * Looks up the template body for the locale and event type, then replaces its parameters with
   * the values in subProps through EmailServices.
   */
  private String getEventBody(String locale, Integer eventType, Properties subProps, NotificationEmailTemplateCache cache)
  {
    String body = cache.getBodyData(locale, eventType, "EmsTemplateBody");
    body = EmailServices.EmsParamSubstitute(body, subProps);
    return body;
  }

  /**
   * The footer's only substitution is ClbNow, the time the email is built, formatted the same way
   * as event dates.
   */
  private String getFooterBody(String locale, String emailFormat, NotificationEmailTemplateCache cache)
  {
    Properties subProps = new Properties();
    String footer = cache.getFooterData(locale, "EmsTemplateBody");

    String emailDate = getFormattedDateString(new Date(), emailFormat, locale);

    subProps.put("ClbNow", emailDate);

    footer = EmailServices.EmsParamSubstitute(footer, subProps);

    return footer;
  }

  /**
   * Starts from date.toString and replaces it with the formatted text only when a format is
   * configured and formatting succeeds. An invalid pattern leaves the toString text and only
   * traces a warning. A null date throws before any format is tried.
   */
  private String getFormattedDateString(Date date, String format, String locale)
  {
    String dateStr = date.toString();

    if (format != null) {
      try {
        // The locale string is passed as the language argument of Locale.
        SimpleDateFormat simpleDate = new SimpleDateFormat(format, new Locale(locale));
        dateStr = simpleDate.format(date);
      }
      catch (Throwable t) {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled()) {
          hcc.traceDetail("Notification: WARNING! Exception thrown on email date format attempt, format string = " + format + ", " + "exception = " + t.getLocalizedMessage());
        }
      }
    }

    return dateStr;
  }
}
