/*
 * Builds Activity Stream links by reading format strings from the Configuration and filling their
 * MessageFormat arguments with ids that have their first and last characters (the braces) stripped
 * and are URL-encoded. Most methods call verifyParameters first, which gathers the names of every
 * null or empty id and throws one ClbRuntimeException naming them all. Document and folder URLs
 * take one of two paths: with a non-empty communityId they fill a community format whose first
 * argument is the "{communities}" placeholder; otherwise they format a "{connections}" base URL
 * and append a braced, URL-encoded widget-attribute string. The Configuration is set by the
 * constructor and only read afterwards.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.activitystream.Configuration;
import com.fentanix.engine.collaboration.activitystream.DocumentInfo;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.URLGenerator;

import java.text.MessageFormat;

/**
 * Generates Activity Stream URLs
 */
public class MessageFormatURLGenerator implements URLGenerator
{
    /**
     * Every public method reads settings through this field, so an instance built with a null
     * Configuration fails with a NullPointerException on its first call.
     */
    private Configuration configuration = null;
    
    // placeholders passed into the configured URL formats
    private static final String COMMUNITIES_PREFIX = "{communities}";
    /**
     * MessageFormat inserts string arguments as they are, so these braces reach the output
     * unchanged, e.g. a format "{0}/x" yields "{communities}/x".
     */
    private static final String CONNECTIONS_PREFIX = "{connections}";
    
    private MessageFormatURLGenerator()
    {
        // default constructor not accessible
    }
    
    public MessageFormatURLGenerator(Configuration config)
    {
        this.configuration = config;
    }
    
    @Override
    public String getTagURL(String communityId, String tag)
    {
        // There is no verifyParameters call here: a null communityId or tag stays null through
        // urlencode, and MessageFormat prints it as "null". URLEncoder turns a space into "+",
        // e.g. tag "my tag" becomes "my+tag".
        Object args[] = new Object[] { COMMUNITIES_PREFIX, StringUtil.urlencode(communityId), StringUtil.urlencode(tag) };
        String format = configuration.getSetting("activityStreamTagURL");
        return MessageFormat.format(format, args );
    }
    
    @Override
    public String getFolderLinkURL(EventInfo event, String storeId, String libraryId, String objectId)
    {
        // massageId calls substring(1, length - 1), which throws on null or on strings shorter
        // than two characters, so checking first reports all bad ids together in one exception
        // instead.
        verifyParameters(storeId, libraryId, objectId);
        
        String baseFormat = null;
        Object args[] = null;
        String baseUrl = configuration.getSetting("activityStreamEngineURL");
        baseFormat = configuration.getSetting("activityStreamFolderLinkURL");
        // Store and library ids are stripped, joined with ';' and encoded as one argument, so
        // "{A}" and "{B}" become "A;B" and then "A%3BB".
        args = new Object[] { baseUrl,  StringUtil.urlencode( massageId(storeId) + ';' + massageId(libraryId) ), StringUtil.urlencode( massageId(objectId) ) };
    
        String url = MessageFormat.format( baseFormat, args );
        
        return url;
    }
    
    @Override
    public String getDocumentLinkURL(EventInfo event, String storeId, String libraryId, String objectId)
    {
        verifyParameters(storeId, libraryId, objectId);
        
        String baseFormat = null;
        Object args[] = null;
        // The title goes through encodeUTF8, which percent-encodes every UTF-8 byte including
        // plain letters, so "ab" becomes "%61%62" and a null title becomes an empty string.
        String name = event.getDocument().getTitle();
        String baseUrl = configuration.getSetting("activityStreamEngineURL");
        baseFormat = configuration.getSetting("activityStreamFileLinkURL");
        args = new Object[] { baseUrl,  StringUtil.urlencode( massageId(storeId) + ';' + massageId(libraryId) ), StringUtil.urlencode( massageId(objectId) ), StringUtil.encodeUTF8( name ) };
    
        return MessageFormat.format( baseFormat, args );
    }
    
    @Override
    public String getDocumentURL(EventInfo event, String communityId, String storeId, String libraryId, String objectId)
    {
        verifyParameters(storeId, libraryId, objectId);
        
        String baseFormat = null, url = null;
        Object args[] = null;
        
        // The community path is taken only for a non-null, non-empty communityId; null and "" both
        // fall through to the widget-attribute path below.
        if ( communityId != null && communityId.length() != 0 )
        {
            if (event.getEventType().isReviewEvent())
            {
                baseFormat = configuration.getSetting("activityStreamCommunityDraftURL");
                // For review events the draft id replaces objectId; verifyParameters never sees
                // it, so it must be non-null and braced to pass through massageId in the argument
                // list below.
                objectId = event.getDocument().getDraftId();
            }
            else
            {
                baseFormat = configuration.getSetting("activityStreamCommunityDocumentURL");
            }
            args = new Object[] { COMMUNITIES_PREFIX, StringUtil.urlencode(communityId), StringUtil.urlencode(massageId(storeId)), StringUtil.urlencode(massageId(libraryId)), StringUtil.urlencode(massageId(objectId)) };
            url = MessageFormat.format( baseFormat, args );
        }
        else
        {
            String widgetAttrsFormat = null;
            if (event.getEventType().isReviewEvent())
            {
                widgetAttrsFormat = configuration.getSetting("activityStreamDocumentWidgetAttrsDraft");
                // The draft id is used here as it is, braces included, because objectId is not
                // passed through massageId on this path.
                objectId = event.getDocument().getDraftId();
            }
            else
            {    
                widgetAttrsFormat = configuration.getSetting("activityStreamDocumentWidgetAttrsFile");
            }
            // Only storeId and libraryId are stripped; objectId keeps its braces as argument {0}.
            args = new Object[] {objectId, massageId(storeId), massageId(libraryId)};
            String widgetAttrs = null;
            widgetAttrs = MessageFormat.format(widgetAttrsFormat, args);
            widgetAttrs = StringUtil.urlencode(widgetAttrs);
            // Encoding the formatted attributes as a whole turns spaces into "+", and a literal
            // "+" has already become "%2B", so this replace affects only spaces, e.g. "a b+c"
            // gives "a+b%2Bc" and then "a%20b%2Bc".
            widgetAttrs = widgetAttrs.replace("+", "%20");
            
            // first part of URL
            args = new Object[] { CONNECTIONS_PREFIX };
            baseFormat = configuration.getSetting("activityStreamDocumentURL");
            url = MessageFormat.format(baseFormat, args);

            // now append widget attributes in braces
            StringBuffer sb = new StringBuffer( url );
            // The braces are appended after formatting, so MessageFormat never parses them and the
            // result reads base URL, "{", encoded attributes, "}".
            sb.append("{"); sb.append( widgetAttrs ); sb.append("}");
            url = sb.toString();
        }
        
        return url;
    }
    
    @Override
    public String getFolderURL(EventInfo event, String communityId, String storeId, String libraryId, String objectId)
    {
        verifyParameters(storeId, libraryId, objectId);
        
        String baseFormat = null, url = null;
        Object args[] = null;
        
        // Same split as getDocumentURL, without the review-event draft handling.
        if ( communityId != null && communityId.length() != 0 )
        {
            baseFormat = configuration.getSetting("activityStreamCommunityFolderURL");
            args = new Object[] { COMMUNITIES_PREFIX, StringUtil.urlencode(communityId), StringUtil.urlencode(massageId(storeId)), StringUtil.urlencode(massageId(libraryId)), StringUtil.urlencode(massageId(objectId)) };
            url = MessageFormat.format( baseFormat, args );
        }
        else
        {
            String widgetAttrsFormat = null;
            widgetAttrsFormat = configuration.getSetting("activityStreamFolderWidgetAttrs");
            args = new Object[] {objectId, massageId(storeId), massageId(libraryId)};
            String widgetAttrs = null;
            widgetAttrs = MessageFormat.format(widgetAttrsFormat, args);
            widgetAttrs = StringUtil.urlencode(widgetAttrs);
            widgetAttrs = widgetAttrs.replace("+", "%20");
            
            // first part of URL
            args = new Object[] { CONNECTIONS_PREFIX };
            baseFormat = configuration.getSetting("activityStreamFolderURL");
            url = MessageFormat.format( baseFormat, args );

            // now append widget attributes in braces
            StringBuffer sb = new StringBuffer( url );
            sb.append("{"); sb.append( widgetAttrs ); sb.append("}");
            url = sb.toString();
        }
        
        return url;
    }

    // protocol handler retrieval URL
    @Override
    public String getRetrievalURL(String storeId, String objectId, String objectType, String libraryId)
    {
        // verification check for null or empty parameters
        verifyParameters(storeId, libraryId, objectId);
        
        // Activity Streams only wants the GUID value, not the GUID value surrounded by { }
        storeId = storeId.substring( 1, storeId.length() - 1 );
        // The braces are stripped inline with the same substring as massageId, while objectId is
        // passed unstripped and objectType is not checked, so a null objectType prints as "null".
        // Arguments are {0} engine URL, {1} store, {2} library, {3} type, {4} object.
        libraryId = libraryId.substring( 1, libraryId.length() - 1 );

        String csUrl = configuration.getSetting("activityStreamEngineURL");
        Object[] args = new Object[] { csUrl, StringUtil.urlencode(storeId), StringUtil.urlencode(libraryId), StringUtil.urlencode(objectType), StringUtil.urlencode(objectId) };
        String format = configuration.getSetting("activityStreamRetrievalURL");
        return MessageFormat.format(format, args );
    }
    
    // OAuth retrieval URL
	@Override
	public String getOauthRetrievalURL(String storeId, String objectId, String objectType, String libraryId) 
	{
        // verification check for null or empty parameters
        verifyParameters(storeId, libraryId, objectId);
        
        // Activity Streams only wants the GUID value, not the GUID value surrounded by { }
        storeId = storeId.substring( 1, storeId.length() - 1 );
        libraryId = libraryId.substring( 1, libraryId.length() - 1 );

        String csUrl = configuration.getSetting("activityStreamEngineURL");
        Object[] args = new Object[] { csUrl, StringUtil.urlencode(storeId), StringUtil.urlencode(libraryId), StringUtil.urlencode(objectType), StringUtil.urlencode(objectId) };
        // Identical to getRetrievalURL except for the format setting read here.
        String format = configuration.getSetting("activityStreamOauthRetrievalURL");
        return MessageFormat.format(format, args );
	}
    
    /**
     * Anonymous retrieval URL.
     */ 
    @Override
    public String getAnonymousRetrievalURL(String storeId, String objectId, String objectType, String libraryId)
    {
        // verification check for null or empty parameters
        verifyParameters(storeId, libraryId, objectId);
        
        // Activity Streams only wants the GUID value, not the GUID value surrounded by { }
        storeId = storeId.substring(1, storeId.length() - 1);
        libraryId = libraryId.substring(1, libraryId.length() - 1);

        String csUrl = configuration.getSetting("activityStreamEngineURL");
        Object[] args = new Object[] { csUrl, StringUtil.urlencode(storeId), StringUtil.urlencode(libraryId), StringUtil.urlencode(objectType), StringUtil.urlencode(objectId) };
        // Identical to getRetrievalURL except for the format setting read here.
        String format = configuration.getSetting("activityStreamAnonymousRetrievalURL");
        return MessageFormat.format(format, args );
    }
        
    @Override
    public String getActionableFalseURL(EventInfo event)
    {
        DocumentInfo docInfo = event.getDocument();
        // The rollup id is the document's draft id without its braces; verifyParameters does not
        // check it, so it must be a non-null string of at least two characters.
        String rollupId = massageId(docInfo.getDraftId());
        String format = configuration.getSetting("activityStreamNullifyActionableURL");
        // This base comes from activityStreamURL, not the activityStreamEngineURL used by the link
        // and retrieval methods.
        String baseUrl = configuration.getSetting("activityStreamURL");
        Object[] args = new Object[] { baseUrl, StringUtil.urlencode(rollupId) };
        return MessageFormat.format(format, args);
    }
    
    @Override
    public String getCommunityStreamURL()
    {
        String format = configuration.getSetting("activityStreamCommunityStreamURL");
        String baseUrl = configuration.getSetting("activityStreamURL");
        Object[] args = new Object[] { baseUrl };
        return MessageFormat.format(format, args);
    }

    /*
     * Remove leading '{' and trailing '}'
     */
    private String massageId(String id)
    {
        // Drops the first and last character without checking that they are braces, e.g. "{1234}"
        // gives "1234" and "{}" gives ""; null throws NullPointerException, and a one-character or
        // empty string throws StringIndexOutOfBoundsException.
        return id.substring(1, id.length() - 1);
    }
    
    private void verifyParameters(String storeId, String libraryId, String objectId)
    {
        StringBuffer props = null;

        props = testValid(storeId, "storeId", props);
        props = testValid(libraryId, "libraryId", props);
        // All three ids are tested before throwing, so the message lists every failing name, e.g.
        // a null storeId and an empty objectId give "storeId, objectId"; whitespace-only or
        // unbraced ids pass.
        props = testValid(objectId, "objectId", props);

        if (props != null) {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_CONFIG_DATA, new Object[] { props.toString() });
        }
    }
    
    
    /**
     * The buffer is created only on the first failure and is returned either way, so a null result
     * means every value passed; ", " is added only when a name is already present.
     */
    private static StringBuffer testValid(String value, String propName, StringBuffer props){

        if (value == null || value.length() == 0) {
            
            if (props == null) {
                props = new StringBuffer();
            }

            if (props.length() > 0) {
                props.append(", ");
            }

            props.append(propName);
        }

        return props;

    }        
    
}
