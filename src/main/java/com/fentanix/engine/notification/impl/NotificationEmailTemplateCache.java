package com.fentanix.engine.notification.impl;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.notification.constants.NotificationConstants;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is a cache of the data found in the email notification template data 
 * repository types.
 */
public class NotificationEmailTemplateCache 
{
    //==================================================================================
	// Private Members
    
    // The key is the locale id string, the data is the TemplateData object.
    private HashMap<String, TemplateData>	localeMap = new HashMap<String, TemplateData>();
    /**
     * Expected row count for the trace warning only. Keep it equal to the number of event types
     * checked in verifyBodyTemplates, currently eight.
     */
    private	static final int				NUM_OF_EVENT_BODY_TEMPLATES = 8;
    /**
     * Expected header row count for the trace warning only. Keep it equal to the number of header
     * types checked in verifyHeaderTemplates.
     */
    private	static final int				NUM_OF_EVENT_HEADER_TEMPLATES = 3;
    
    private static final HashMap eventTypeStrings;
    private static final HashMap headerTypeStrings;
    
    //==================================================================================
	// Static Initialization
    
    // There is one object to hold the template data for a single locale
    // so that it can be pointed to by one element in the LocaleMap
    class TemplateData
    {
    	// The key is the event number, the data is the repository row found 
    	// in the repository type ClbNotificationEmailTemplateBody.
        HashMap<Integer, RepositoryRow>	eventTemplates;
        HashMap<Integer, RepositoryRow>	headerTemplates;
        RepositoryRow					footerTemplate;
    }
    
    // Event type strings
    static
    {
    	eventTypeStrings = new HashMap();
    	
      	// Keys are autoboxed Integers, so lookups with the Integer event types in
      	// verifyBodyTemplate match them. The text is used only in missing-template error messages.
      	eventTypeStrings.put(5, "Document Checkin");
      	eventTypeStrings.put(4, "Document Checkout");
      	eventTypeStrings.put(2, "Document Update");
      	eventTypeStrings.put(40, "Document Filed in Folder");
      	eventTypeStrings.put(70, "Folder Create");
      	eventTypeStrings.put(71, "Folder Delete");
      	eventTypeStrings.put(72, "Folder Update");
      	eventTypeStrings.put(61, "Document Delete");
    }
    
    // Header type strings
    static
    {
    	headerTypeStrings = new HashMap();
    	
    	headerTypeStrings.put(NotificationConstants.IMMEDIATE_EMAIL_HEADER_TYPE, 
    		"Immediate Email Header Type");
    	headerTypeStrings.put(NotificationConstants.DAILY_SUMMARY_EMAIL_HEADER_TYPE,
    		"Daily Summary Email Header Type");
    	headerTypeStrings.put(NotificationConstants.WEEKLY_SUMMARY_EMAIL_HEADER_TYPE,
    		"Weekly Summary Email Header Type");
    }
    
    //==================================================================================
	// Constructor
    
    public NotificationEmailTemplateCache()
    {
    	
    }
    
    //==================================================================================
	// Public methods
    
	/**
	 * Initialize the notification email template cache
	 * 
	 * @param os The Object Store instance to retrieve the locale templates from
	 * @param locale The locale identifier string to retrieve the locale templates for
	 */
	public void initialize(ObjectStore os, String locale)
	{
        // Don't do anything if the cache for this locale has already
        // been initialized.
        TemplateData templateData = localeMap.get(locale);
        // Repeat calls for an already cached locale return without querying again, so the first
        // successful load is kept.
        if (templateData != null)
        {
            return;
        }
		
        templateData = new TemplateData();
		retrieveBodyTemplates(os, locale, templateData);
		retrieveHeaderTemplates(os, locale, templateData);
		retrieveFooterTemplate(os, locale, templateData);
        // The locale is cached only after body, header and footer retrieval all succeed. If any
        // step throws, nothing is stored and the next initialize call for that locale retries from
        // scratch.
        localeMap.put(locale, templateData);
    }
	
	/**
	 * @param locale The Locale in question
	 * @param eventType The event type integer
	 * @param propertyName The property name in the body template
	 * @return String The string value of the property
	 */
	public String getBodyData(String locale, Integer eventType, String propertyName)
	{
		// Throws unless initialize has run for this locale.
		TemplateData templateData = getTemplateData(locale);
        // Only event types outside the eight verified at load time can miss here.
        RepositoryRow row = templateData.eventTemplates.get(eventType);
        if (row == null)
        {
            // This should never happen
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
        }
        // Rows hold only the properties named in the body query's SELECT list, so propertyName
        // should be one of those three.
        return row.getProperties().getStringValue(propertyName);
	}
	
	/**
	 * @param locale The Locale in question
	 * @param headerType The header type integer
	 * @param propertyName The string representation of the property name
	 * @return The string value of the header type property
	 */
	public String getHeaderData(String locale, Integer headerType, String propertyName)
	{
		TemplateData templateData = getTemplateData(locale);
        RepositoryRow row = templateData.headerTemplates.get(headerType);
        if (row == null)
        {
            // This should never happen
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
        }
        return row.getProperties().getStringValue(propertyName);
	}
	
	/**
	 * @param locale The locale for which to return the footer data
	 * @param propertyName The name of the property
	 * @return The string value of the footer template property
	 */
	public String getFooterData(String locale, String propertyName)
	{
		TemplateData templateData = getTemplateData(locale);
        RepositoryRow row = templateData.footerTemplate;
        if (row == null)
        {
            // This should never happen
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
        }
        // The footer row was fetched with EmsTemplateBody only.
        return row.getProperties().getStringValue(propertyName);
	}

	//==================================================================================
	// Private methods
    
	/*
	 * Retrieve the ClbNotificationEmailTemplateBody repository rows for the given locale
	 */
	private void retrieveBodyTemplates(ObjectStore os, String locale, TemplateData templateData)
	{
		// SELECT EmsTemplateBody, EmsTemplateSubject, ClbEventType 
		// FROM ClbNotificationEmailTemplateBody 
		// WHERE EmsTemplateLocale = 'en_US'
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("EmsTemplateBody");
        query.append(", ");
        query.append("EmsTemplateSubject");
        query.append(", ");
        query.append("ClbEventType");
        query.append(" FROM ");
        query.append("ClbNotificationEmailTemplateBody");
        query.append(" WHERE ");
        query.append("EmsTemplateLocale");
        query.append(" = '");
        // The locale sits inside a quoted literal and is escaped first. For example, a'b is sent
        // as 'a''b'.
        query.append(escapeLiteral(locale));
        query.append("'");
        RepositoryRowSet rrs = doQuery(os, query.toString());

        templateData.eventTemplates = new HashMap<Integer, RepositoryRow>();
        
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        int count = 0;
        // Count goes up once per row, duplicates included. A later row with the same ClbEventType
        // replaces the earlier one in the map, so count can be larger than the map size.
        for (Iterator it = rrs.iterator(); it.hasNext(); count++)
        {
            RepositoryRow row = (RepositoryRow)it.next();
            Integer eventType = row.getProperties().getInteger32Value("ClbEventType");
            templateData.eventTemplates.put(eventType, row);
            
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("Event body template retrieved for event type: " + 
                    Integer.toString(eventType.intValue()) + ", locale = " + locale);
            }
        }
        
        // Throws if any required event type is missing. The locale is then never cached, because
        // initialize stops before localeMap.put.
        verifyBodyTemplates(templateData, locale, count);
	}
	
	/*
	 *  Find the email template header properties in the repository type
	 */
	private void retrieveHeaderTemplates(ObjectStore os, String locale, TemplateData templateData)
	{
		// SELECT EmsTemplateBody, EmsTemplateSubject, ClbNotificationEmailTemplateHeaderType 
		// FROM ClbNotificationEmailTemplateHeader
		// WHERE EmsTemplateLocale = 'en_US'
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("EmsTemplateBody");
        query.append(", ");
        query.append("EmsTemplateSubject");
        query.append(", ");
        query.append("ClbNotificationEmailTemplateHeaderType");
        query.append(" FROM ");
        query.append("ClbNotificationEmailTemplateHeader");
        query.append(" WHERE ");
        query.append("EmsTemplateLocale");
        query.append(" = '");
        query.append(escapeLiteral(locale));
        query.append("'");
        RepositoryRowSet rrs = doQuery(os, query.toString());
        
        templateData.headerTemplates = new HashMap<Integer, RepositoryRow>();
        
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        int count = 0;
        for (Iterator it = rrs.iterator(); it.hasNext(); count++)
        {
            RepositoryRow row = (RepositoryRow)it.next();
            Integer headerType = row.getProperties().getInteger32Value(
            		"ClbNotificationEmailTemplateHeaderType");
            templateData.headerTemplates.put(headerType, row);
            
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("Event header template retrieved for header type: " + 
                    Integer.toString(headerType.intValue()) + ", locale = " + locale);
            }
        }
        
        verifyHeaderTemplates(templateData, locale, count);
	}
	
	/*
	 *  Find the email template footer properties in the repository type
	 */
	private void retrieveFooterTemplate(ObjectStore os, String locale, TemplateData templateData)
	{
        //SELECT EmsTemplateBody
        //FROM ClbNotificationEmailTemplateFooter 
        //WHERE EmsTemplateLocale = 'en_US'
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("EmsTemplateBody");
        query.append(" FROM ");
        query.append("ClbNotificationEmailTemplateFooter");
        query.append(" WHERE ");
        query.append("EmsTemplateLocale");
        query.append(" = '");
        query.append(escapeLiteral(locale));
        query.append("'");
        RepositoryRowSet rrs = doQuery(os, query.toString());
        
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        boolean found = false;
        for (Iterator it = rrs.iterator(); it.hasNext(); )
        {
            // Only the first footer row is kept, and any further rows are ignored.
            templateData.footerTemplate = (RepositoryRow)it.next();
            found = true;
            
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("Event footer template retrieved for locale: " + locale);
            }
            
            break;
        }
        
        // Without a footer the whole locale load fails, and the locale stays uncached.
        if (!found)
        {
        	// This is a problem when the footer is needed
        	throw new ClbRuntimeException(
        			ClbReasonCode.NOTIFICATION_MISSING_EMAIL_TEMPLATE_FOOTER_TYPE,
        			new Object[] { locale });
        }
	}
	
	/*
	 * Doubles single quotes so the value can be embedded in a quoted query literal
	 */
	private static String escapeLiteral(String value)
	{
		// Each quote becomes two, so the value cannot end the literal early. A null value passes
		// through, and StringBuffer.append then writes the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/*
	 * Perform a search using the given query
	 */
	private RepositoryRowSet doQuery(ObjectStore os, String searchString)
	{
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(searchString);
        // The null arguments leave page size, property filter and continuation unset.
        return ss.fetchRows(sql, null, null, null);
	}
	
	/*
	 * @return The instance of TemplateData that contains all of the template data 
	 * instances for the given locale.
	 */
	private NotificationEmailTemplateCache.TemplateData getTemplateData(String locale)
	{
		TemplateData templateData = localeMap.get(locale);
        if (templateData == null)
        {
            // This should never happen
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION, null);
        }
        
        return templateData;
	}
	
	/*
	 * Verify all of the header templates that were found for this locale
	 */
	private void verifyHeaderTemplates(TemplateData templateData, String locale, int count)
	{
		StringBuffer sb = null;
		
		// sb stays null while nothing is missing. The helper creates it on the first gap and adds
		// names separated by ", ".
		sb = verifyHeaderTemplate(sb, templateData, locale, 
			NotificationConstants.IMMEDIATE_EMAIL_HEADER_TYPE);
		sb = verifyHeaderTemplate(sb, templateData, locale, 
			NotificationConstants.DAILY_SUMMARY_EMAIL_HEADER_TYPE);
		sb = verifyHeaderTemplate(sb, templateData, locale, 
			NotificationConstants.WEEKLY_SUMMARY_EMAIL_HEADER_TYPE);
		if (sb != null)
        {
        	throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_MISSING_EMAIL_TEMPLATE_HEADER_TYPES,
        			new Object[] { locale, sb.toString() });
        }
		
        HandlerCallContext hcc = HandlerCallContext.getInstance();
		// As with body templates, a count mismatch is traced, never thrown.
		if (count != NUM_OF_EVENT_HEADER_TEMPLATES)
        {
        	if (hcc.isDetailTraceEnabled())
        	{
	        	hcc.traceDetail(
	        			"WARNING: Incorrect number of Notification Email Template " +
	        			"Header instances found, expected = " + 
	        			Integer.toString(NUM_OF_EVENT_HEADER_TEMPLATES) +
        				", actual found count = " + Integer.toString(count));
        	}
        }
	}
	
	/*
	 * Verify all of the body templates that were found for this locale
	 */
	private void verifyBodyTemplates(TemplateData templateData, String locale, int count)
	{
		// Validate the required body templates
        StringBuffer sb = null;

        // The order of these calls sets the order of names in the error text. For example, if 70
        // and 61 are missing, the text is "Folder Create, Document Delete". Each type listed here
        // needs an entry in eventTypeStrings, or the text shows null in its place.
        sb = verifyBodyTemplate(sb, templateData, locale, 5);
        sb = verifyBodyTemplate(sb, templateData, locale, 4);
        sb = verifyBodyTemplate(sb, templateData, locale, 2);
        sb = verifyBodyTemplate(sb, templateData, locale, 40);
        sb = verifyBodyTemplate(sb, templateData, locale, 70);
        sb = verifyBodyTemplate(sb, templateData, locale, 71);
        sb = verifyBodyTemplate(sb, templateData, locale, 72);   
        sb = verifyBodyTemplate(sb, templateData, locale, 61);

        if (sb != null)
        {
        	throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_MISSING_EMAIL_TEMPLATE_BODY_TYPES,
        			new Object[] { locale, sb.toString() });
        }

        HandlerCallContext hcc = HandlerCallContext.getInstance();
		// A wrong count only writes a trace warning. Extra or duplicate rows are accepted once
		// every required type is present.
		if (count != NUM_OF_EVENT_BODY_TEMPLATES)
        {
        	if (hcc.isDetailTraceEnabled())
        	{
        		hcc.traceDetail(
        				"WARNING: Incorrect number of Notification Email Template Body " +
	        			"instances found, expected = " + 
	        			Integer.toString(NUM_OF_EVENT_BODY_TEMPLATES) +
        				", actual found count = " + Integer.toString(count));
        	}
        }
	}
	
	private StringBuffer verifyBodyTemplate(StringBuffer sb, TemplateData templateData, String locale,
			Integer eventType)
	{
		// A missing key adds the type's display name to the list of missing templates.
		if (!templateData.eventTemplates.containsKey(eventType))
		{
            if (sb != null)
            {
                sb.append(", ");
            }
            else
            {
            	sb = new StringBuffer();
            }
            sb.append(eventTypeStrings.get(eventType));
		}
		
		return sb;
	}
	
	private StringBuffer verifyHeaderTemplate(StringBuffer sb, TemplateData templateData, 
			String locale, Integer headerType)
	{
		// Same rule as verifyBodyTemplate, applied to the header type keys.
		if (!templateData.headerTemplates.containsKey(headerType))
		{
            if (sb != null)
            {
                sb.append(", ");
            }
            else
            {
            	sb = new StringBuffer();
            }
            sb.append(headerTypeStrings.get(headerType));
		}
		
		return sb;
	}
}
