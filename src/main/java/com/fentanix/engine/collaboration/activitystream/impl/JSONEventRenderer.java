/*
 * Writes activity-stream events as JSON text straight to an OutputStream, assembling the output by
 * hand from string fragments instead of a JSON library. renderFeed wraps the events in an array
 * unless batching is disabled, and puts commas between events. For each event, renderEvent first
 * writes a flat map of simple properties, then appends the delivery targets, the object, the
 * target and the gadget block, in that order. The UserService, URLGenerator and Configuration set
 * through the setters are read while rendering, so they need to be in place before renderFeed
 * runs. Flags on the event's type choose which branch each writer takes.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import com.fentanix.api.collection.StringList;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.collaboration.P8Util;
import com.fentanix.engine.collaboration.activitystream.CommentInfo;
import com.fentanix.engine.collaboration.activitystream.Configuration;
import com.fentanix.engine.collaboration.activitystream.DocumentInfo;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.EventRenderService;
import com.fentanix.engine.collaboration.activitystream.FolderInfo;
import com.fentanix.engine.collaboration.activitystream.FollowerInfo;
import com.fentanix.engine.collaboration.activitystream.LibraryInfo;
import com.fentanix.engine.collaboration.activitystream.PersonInfo;
import com.fentanix.engine.collaboration.activitystream.URLGenerator;
import com.fentanix.engine.collaboration.activitystream.UserService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Renders activity stream events as JSON text.
 */

public class JSONEventRenderer implements EventRenderService {

	public final static String QUOTES = "\"";
	public final static String OPEN_CURLY = "{";
	public final static String CLOSE_CURLY = "}";
	public final static String COLON = ":";
	public final static String NL = "\n";
	public final static String COMMA = ",";
	public final static String OPEN_BRACKET = "[";
	public final static String CLOSE_BRACKET = "]";
	public final static String NL_CLOSE_BRACKET = "\n]";

	/**
	 * Composite fragments are built once from the single-character constants so that callers can
	 * emit a brace or comma and its newline in one write.
	 */
	public final static String CLOSE_CURLY_NL = CLOSE_CURLY + NL;
	public final static String OPEN_CURLY_NL = OPEN_CURLY + NL;
	public final static String COMMA_NL = COMMA + NL;
	public final static String QUOTE_COMMA_NL = "\"" + COMMA_NL;

	/**
	 * Emits an empty JSON string, two quote characters with nothing between them; it is used
	 * wherever a key needs a value but there is no data.
	 */
	public static final String EMPTY_QUOTES = QUOTES + QUOTES;
	public static final String NL_CLOSE_CURLY = NL + CLOSE_CURLY;
	public static final String NL_OPEN_CURLY = NL + OPEN_CURLY;
	public static final String SEPARATOR = COMMA;
	public static final String EMPTY = EMPTY_QUOTES;

	/**
	 * Collaborators injected by the setters; userService is called for every event in renderEvent,
	 * and configuration only when a gadget block is written.
	 */
	private UserService userService = null;
	private Configuration configuration = null;
	private URLGenerator urlGenerator = null;
	private String contentType = "application/json";
	private String charSet = "UTF-8";

	/**
	 * Read once when the class loads, defaulting to false; when true, renderFeed writes the events
	 * as comma-separated objects with no enclosing brackets.
	 */
	protected static boolean disableBatching = ConfigValueLookup.getValueAsBoolean("disableActivityStreamBatching", false);

	/**
	 * Fragments that begin with COMMA_NL are written directly after a previous member, so the
	 * caller writes no separator of its own before them.
	 */
	private static final String CC_DELIVERY_LINE = 				COMMA_NL + "\"cc\":" + OPEN_BRACKET;
	private static final String TO_DELIVERY_LINE = 				COMMA_NL + "\"to\":" + OPEN_BRACKET;
	private static final String TARGET_LINE =					COMMA_NL + "\"target\":";
	private static final String DISPLAY_NAME_LINE =				QUOTES + "displayName\":";
	private static final String OBJECT_LINE =					COMMA_NL + "\"object\":";
	private static final String ACTOR_LINE =					QUOTES + "actor\":";
	private static final String AUTHOR_LINE =					QUOTES + "author\":";
	private static final String TAGS_LINE =						QUOTES + "tags\":" + OPEN_BRACKET;
	/**
	 * Each related community starts a new object on a fresh line; COMMUNITY_TYPE_LINE then adds
	 * its objectType and closes that object.
	 */
	private static final String ID_LINE =						NL_OPEN_CURLY + "\"id\":";
	private static final String COMMUNITY_TYPE_LINE =			COMMA + "\"objectType\":\"community\"" + CLOSE_CURLY;
	private static final String OBJECT_TYPE = 					QUOTES + "objectType\":";
	private static final String ID = 							QUOTES + "id\":";
	private static final String VERB = 							QUOTES + "verb\":";
	private static final String URL = 							QUOTES + "url\":";
	private static final String FILE_URL = 						QUOTES + "fileUrl\":";
	private static final String CONNECTIONS_LINE = 				QUOTES + "connections\":";
	private static final String ACTIONABLE_FALSE_LINE =			QUOTES + "actionable\":\"false\"";
	private static final String SUMMARY_LINE = 					QUOTES + "summary\":";
	private static final String UPDATED_LINE = 					QUOTES + "updated\":";

	private static final String DOCUMENT_OBJECT_TYPE = "document";
	private static final String FILE_OBJECT_TYPE = "file";
	private static final String TAG_OBJECT_TYPE = "tag";
	private static final String COMMENT_OBJECT_TYPE = "comment";
	private static final String FOLDER_OBJECT_TYPE = "folder";

	/**
	 * Shared values for the fixed objectType strings, rendered the same way as values built per
	 * event.
	 */
	private static final StringJSONValue ARTICLE_JSON_TYPE = new StringJSONValue("article");
	private static final StringJSONValue TAG_JSON_TYPE = new StringJSONValue(TAG_OBJECT_TYPE);
	private static final StringJSONValue DOCUMENT_JSON_TYPE = new StringJSONValue(DOCUMENT_OBJECT_TYPE);
	private static final StringJSONValue FILE_JSON_TYPE = new StringJSONValue(FILE_OBJECT_TYPE);
	private static final StringJSONValue COMMENT_JSON_TYPE = new StringJSONValue(COMMENT_OBJECT_TYPE);
	private static final StringJSONValue FOLDER_JSON_TYPE = new StringJSONValue(FOLDER_OBJECT_TYPE);

	
	/**
	 * Flags inside connections use these string-valued constants rather than Java booleans.
	 */
	private static final StringJSONValue TRUE = new StringJSONValue("true");
	private static final StringJSONValue FALSE = new StringJSONValue("false");

	/**
	 * Prepended to raw community and person ids to form the ids written in the actor, author and
	 * delivery entries.
	 */
	private static final String COMMUNITY_ID_PREFIX = "urn:lsid:lconn.ibm.com:communities.community:";
	private static final String PERSON_ID_PREFIX = "urn:lsid:lconn.ibm.com:profiles.person:";

	private static final StringJSONValue PERSON_TYPE = new StringJSONValue("person");
	private static final StringJSONValue COMMUNITY_TYPE = new StringJSONValue("group");
	/**
	 * Written as the id of an extra delivery entry when an event is public and none of its
	 * libraries has a community id.
	 */
	private static final StringJSONValue PUBLIC_TYPE = new StringJSONValue("@public");

	protected static boolean enableWaltzIdConversion = ConfigValueLookup.getValueAsBoolean("enableWaltzIdConversion", true);

	// Gadget related constants begin Here

	private static final String EMBEDDED_GADGET = 		COMMA_NL + "\"openSocial\": {" + NL + "\"embed\": {" + NL +"\"context\": {" + NL + "\"id\":";
	private static final String ENTRY_URL = 			QUOTES + "entryUrl\":";
	private static final String ATOM_URL =				QUOTES + "atomUrl\":";
	private static final String ANONYMOUS_ENTRY_URL =	QUOTES + "anonymousEntryUrl\":";
	private static final String OAUTH_ENTRY_URL =		QUOTES + "oauthEntryUrl\":";
	private static final String EVENT_TYPE_LINE =		COMMA_NL + "\"eventType\":";
	private static final String GADGET_LINE = 			QUOTES + "gadget\":\"";
	private static final String LIBRARY_NAME =			QUOTES + "libraryName\":";

	//Gadget related constants end here

	/**
	 * Render the feed to the response.
	 * @param os OutputStream passed to client.
	 * @throws IOException
	 */
	@Override
	public void renderFeed(List<EventInfo> events, List<EventInfo> nullifyActionableEvents, OutputStream os)
	throws IOException
	{
		// Writes the opening bracket unless batching is disabled; endEventStream mirrors this, so
		// the two must always be called as a pair.
		initializeEventStream(os);

		for (int i = 0, count = events.size(); i < count; i++)
		{
			// A comma goes only before the second and later events, so N events produce N-1
			// separators and an empty list produces just the brackets.
			if (i > 0)
			{
				renderSeparator(os);
			}
			EventInfo eventInfo = events.get(i);
			if (LoggerService.isLoggingEnabled())
			{
				LoggerService.logTraceDetail("Activity Stream: event time = " +
						eventInfo.getEventTime().toString() + ", " + Integer.toString(i+1) +
						" of " + Integer.toString(count));
			}

			renderEvent(eventInfo, os);

			// The event is added to the caller's list after it has been rendered, so the caller
			// receives every event whose type asks for actionable nullification, in feed order.
			if (eventInfo.getEventType().requiresActionableNullication())
			{
				nullifyActionableEvents.add(eventInfo);
			}
		}

		endEventStream(os);
	}

	void initializeEventStream(OutputStream outputStream) throws IOException
	{
		if(!JSONEventRenderer.disableBatching)
		{
			write(JSONEventRenderer.OPEN_BRACKET, outputStream);
		}
	}

	void renderSeparator(OutputStream outputStream) throws IOException
	{
		write(JSONEventRenderer.COMMA, outputStream);
	}

	/**
	 * Output is identical on every call: an object with empty id, actor id, verb and object id,
	 * plus a connections object carrying actionable "false"; nothing is read from the event.
	 */
	@Override
	public void renderNullifyActionable(EventInfo event, OutputStream out) throws IOException
	{

		write(OPEN_CURLY_NL, out);
		write(ID, out);
		write(EMPTY_QUOTES, out);

		write(COMMA_NL, out);

		write(ACTOR_LINE, out);
		write(NL, out);
		write(OPEN_CURLY_NL, out);
		write(ID, out);
		write(EMPTY_QUOTES, out);
		write(NL_CLOSE_CURLY, out);

		write(COMMA_NL, out);

		write(VERB, out);
		write(EMPTY_QUOTES, out);

		write(OBJECT_LINE, out);
		write(OPEN_CURLY_NL, out);
		write(ID, out);
		write(EMPTY_QUOTES, out);
		write(NL_CLOSE_CURLY, out);

		write(COMMA_NL, out);

		write(CONNECTIONS_LINE, out);
		write(OPEN_CURLY_NL, out);
		write(ACTIONABLE_FALSE_LINE, out);
		write(NL_CLOSE_CURLY, out);

		write(NL_CLOSE_CURLY, out);
	}

	/**
	 * Render an event.
	 * @throws IOException
	 */
	void renderEvent(EventInfo event, OutputStream outputStream)
	throws IOException
	{
		// ==== Simple Properties ====
		// Map gets broken down into Field Name:String Value pairs
		// Whether the value is quoted or not is decided by the JSONValue type stored in the map
		Map<String, JSONValue> map = new HashMap<String, JSONValue>();
		// Folder events take published and id from FolderInfo and all others from DocumentInfo; a
		// null date or id leaves that key out of the object.
		if (event.getEventType().isFolderEvent())
		{
			FolderInfo folder = event.getFolder();
			if (folder.getDateCreated() != null)
			{
				map.put("published", new StringJSONValue(folder.getDateCreated()));
			}

			if (folder.getId() != null)
			{
				// massageId drops the first and last characters of the id.
				map.put("id", new StringJSONValue(massageId(folder.getId())));
			}
		}
		else
		{
			DocumentInfo doc = event.getDocument();
			if (doc.getDateCreated() != null)
			{
				map.put("published", new StringJSONValue(doc.getDateCreated()));
			}

			if (doc.getId() != null)
			{
				map.put("id", new StringJSONValue(massageId(doc.getId())));
			}
		}

		map.put("verb", new StringJSONValue(event.getEventType().getVerb().getName()));

		// ==== Actor ====

		String userId = event.getUserId();
		// The actor's displayName and id come from the UserService lookup of the event's user id,
		// so userService must have been set.
		PersonInfo userInfo = this.userService.getUserInfo(userId);

		Map<String, JSONValue> actor = new HashMap<String, JSONValue>();
		actor.put("objectType", new StringJSONValue("person"));

		actor.put("displayName", new StringJSONValue(userInfo.getDisplayName()));

		// With conversion enabled, a user id "u1" becomes PERSON_ID_PREFIX followed by "u1";
		// otherwise every actor is written as "@me".
		if (enableWaltzIdConversion)
			actor.put("id", new StringJSONValue(PERSON_ID_PREFIX + userInfo.getId()));
		else
			actor.put("id", new StringJSONValue("@me"));

		// Nested maps are wrapped in MapJSONValue so that the generic loop below renders them as
		// objects.
		map.put("actor", new MapJSONValue(actor));

		// ==== Connections ====

		Map<String, JSONValue> connections = new HashMap<String, JSONValue>();
		boolean isPublic = event.isEventPublic();
		StringJSONValue isPublicVal = isPublic ? JSONEventRenderer.TRUE : JSONEventRenderer.FALSE;
		connections.put("isPublic", isPublicVal);

		// The same requiresUserExperience flag decides in writeEmbeddedGadget whether a gadget
		// block is written, so a hidden event also gets no gadget.
		if (!event.getEventType().requiresUserExperience())
		{
			connections.put("visibleInFeed", JSONEventRenderer.FALSE);
		}

		if (event.getEventType().requiresPropagateDelete())
		{
			connections.put("propagateDelete", JSONEventRenderer.TRUE);
		}

		// Collects the community ids of all library containers; after the loop, library refers to
		// the last container, and that container supplies containerId, containerName, communityid
		// and the gadget's library name.
		LibraryInfo library = null;
		List<String> communities = new ArrayList<String>();
		for(int i =0, size=event.getLibraryContainers().size(); i < size; i++){
			library = event.getLibraryContainers().get(i);
			if(library.getCommunityId() != null)
			{
				communities.add(library.getCommunityId());
			}
		}

		String storeId = event.getStoreId();
		String communityId = library.getCommunityId();
		// Store id and library id are each stripped by massageId, joined with ';' and then
		// URL-encoded: store "{S}" and library "{L}" give "S;L" before encoding.
		String containerId = StringUtil.urlencode( massageId(storeId) + ";" + massageId(library.getId()) );
		String containerName = StringUtil.urlencode( library.getName() );

		// communityid is written only when the last library has a non-empty community id.
		if (communityId != null && communityId.length() > 0)
		{
			connections.put("communityid", new StringJSONValue(communityId));
		}

		connections.put("containerId", new StringJSONValue(containerId));
		connections.put("containerName", new StringJSONValue(containerName));

		if (event.getEventType().isActionable())
		{
			connections.put("actionable", JSONEventRenderer.TRUE);
		}
		// Both SIDs stay null unless this is an author-response event whose document author
		// differs from the actor, compared without regard to case; in that case response is set
		// and both ids pass through P8Util.convertSID. When both are null, writeAuthorData writes
		// nothing.
		String authorSID = null;
		String userSID = null;
		if(event.getEventType().isAuthorResponseEvent())
		{
			authorSID = event.getDocument().getAuthorId();
			if(authorSID != null && !userId.equalsIgnoreCase(authorSID))
			{
				connections.put("response", JSONEventRenderer.TRUE);
				authorSID = P8Util.convertSID( authorSID );
				userSID = P8Util.convertSID( userId );
			}
			else
			{
				authorSID = null;
			}
		}

		connections.put("actionDetail", new StringJSONValue(event.getEventType().getClientEventType()));

		boolean isReviewEvent = event.getEventType().isReviewEvent();
		// The relatedCommunities array is assembled as raw text and wrapped in
		// SimpleStringJSONValue so it is emitted as is. For ids c1 and c2 the text is [ then
		// {"id":"c1","objectType":"community"}, then {"id":"c2","objectType":"community"} on its
		// own line, then a closing ] on its own line.
		if( isReviewEvent && !communities.isEmpty()) {
			StringBuffer line = new StringBuffer();
			line.append(OPEN_BRACKET);

			for(int i = 0; i < communities.size(); i++){
				if(i > 0)
					line.append(COMMA);

				String commId = communities.get(i);
				line.append(ID_LINE);
				line.append(QUOTES);
				line.append(commId);
				line.append(QUOTES);
				line.append(COMMUNITY_TYPE_LINE);
			}
			line.append(NL_CLOSE_BRACKET);
			connections.put("relatedCommunities", new SimpleStringJSONValue(line.toString()));
		}

		// rollupid uses getRollupId, so review events group by draft id and folder events by
		// folder id.
		String rollupid = getRollupId(event);
		connections.put("rollupid", new StringJSONValue(rollupid));

		map.put("connections", new MapJSONValue(connections));

		// ==== Generator ====
		Map<String, JSONValue> generator = new HashMap<String, JSONValue>();
		generator.put("id", new StringJSONValue("ecm_files"));

		map.put("generator", new MapJSONValue(generator));

		// ==== Updated ====
		map.put("updated", new StringJSONValue(event.getTimestamp()));

		// ==== Template ====
		String templateName = event.getEventType().getTemplateName();
		if (templateName != null)
		{
			map.put("title", new StringJSONValue(templateName));
		}

		// The map is a HashMap, so the order of keys in the output is not fixed. The map always
		// holds at least verb and actor, and no comma follows the last entry, which is why every
		// section written after it starts with its own comma.
		write(JSONEventRenderer.OPEN_CURLY_NL, outputStream);
		Iterator<Map.Entry<String, JSONValue>> iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, JSONValue> entry = iter.next();
			write(JSONEventRenderer.QUOTES + entry.getKey() + JSONEventRenderer.QUOTES + JSONEventRenderer.COLON, outputStream);
			entry.getValue().render(outputStream);
			if (iter.hasNext())
				write(JSONEventRenderer.COMMA_NL, outputStream);
		}

		// The call order fixes the order of the trailing members; userSID is passed as the actor
		// SID, and both SIDs are null unless set in the author-response check above.
		writeDeliveryData(event, isPublic, outputStream);
		writeObjectData(event, userSID, authorSID, outputStream);
		writeTargetData(event, userSID, authorSID, outputStream);
		writeEmbeddedGadget(event, library, outputStream);

		write(JSONEventRenderer.NL_CLOSE_CURLY, outputStream);

	}

	/**
	 * Review and document-version-delete events roll up by draft id, folder events by folder id,
	 * and all others by document id; the chosen id is then stripped by massageId.
	 */
	private String getRollupId(EventInfo event)
	{
		String id = null;
		if( event.getEventType().isReviewEvent()  || event.getEventType().isDocumentVersionDeleteEvent() )
		{
			id = event.getDocument().getDraftId();
		}
		else  if (event.getEventType().isFolderEvent())
		{
			id = event.getFolder().getId();
		}
		else
		{
			id = event.getDocument().getId();
		}

		return massageId(id);
	}

    /**
     * Strips the first and last characters, so "{ABC}" becomes "ABC"; the id needs at least two
     * characters, otherwise substring throws.
     */
    private String massageId(String id)
    {
        return id.substring( 1, id.length() - 1 );
    }

	/**
	 * Writes the openSocial block only for event types that require the user experience; libInfo
	 * is the last library container chosen in renderEvent.
	 */
	private void writeEmbeddedGadget(EventInfo event, LibraryInfo libInfo, OutputStream out) throws IOException
	{
		if(event.getEventType().requiresUserExperience())
		{
			ObjectData data = getGadgetData(event);
			StringJSONValue libName = null;
			if(libInfo != null)
				libName = new StringJSONValue(libInfo.getName());
			else
				libName = new StringJSONValue(EMPTY_QUOTES);

			write(EMBEDDED_GADGET, out);      //Open up the gadget and set the ID

			data.id.render(out);

			write(COMMA_NL, out);
			write(ANONYMOUS_ENTRY_URL, out);
			data.anonymousURL.render(out);
			
			write(COMMA_NL, out);
			write(OAUTH_ENTRY_URL, out);
			data.oauthURL.render(out);
			
			write(COMMA_NL, out);
			write(LIBRARY_NAME, out);
			libName.render(out);
			
			//url is really the authenticated url
			write(COMMA_NL, out);
			write(ENTRY_URL, out);
			data.url.render(out);
		
			write(EVENT_TYPE_LINE, out);
			data.clientEventType.render(out);
			
			// Closes the context object; the two NL_CLOSE_CURLY written at the end close embed and
			// openSocial, which EMBEDDED_GADGET opened.
			write(CLOSE_CURLY + COMMA_NL, out);   //End the context

			write(GADGET_LINE, out);
			// The configured gadget URL is written raw between the opening quote that ends
			// GADGET_LINE and the QUOTES written next.
			write(configuration.getSetting("activityStreamGadgetURL"), out);		   //Write out the gadget URL

			write(QUOTES + NL_CLOSE_CURLY + NL_CLOSE_CURLY, out);  //End the gadget
		}
	}

	/**
	 * Collects delivery targets in toMap, keyed by the id value with the objectType as the value,
	 * then writes them as a cc or to array; nothing at all is written when there are no targets
	 * and the event is not public.
	 */
	private void writeDeliveryData(EventInfo eventInfo, boolean isPublic, OutputStream out)
	throws IOException
	{
		Map<JSONValue, JSONValue> toMap = new HashMap<JSONValue, JSONValue>();
		boolean targetPublic = false;

		// Review and review-approved events add each additional recipient as a person.
		if (eventInfo.getEventType().isReviewEvent() || eventInfo.getEventType().isReviewDocumentApprovedEvent() )
		{
			//get additional review recipients
			StringList recipients = eventInfo.getAdditionalRecipients();

			//build up to: line from recipients
			if( recipients != null && recipients.size() > 0)
			{
				for( int i = 0, size=recipients.size(); i < size; i++)
				{
					toMap.put(
							new StringJSONValue(PERSON_ID_PREFIX + (String)recipients.get(i)),
							PERSON_TYPE);
				}
			}
		}

		// for non-review related events
		if( !eventInfo.getEventType().isReviewEvent())
		{
			boolean hasLifecycleLibraries = false;
			// determine which targets will get this event
			// it consists of a target list of users and groups
			Iterator<LibraryInfo> libIter = eventInfo.getLibraryContainers().iterator();
			while (libIter.hasNext())
			{
				LibraryInfo lib = libIter.next();
				String id = lib.getCommunityId();

				if (id != null)
				{
					hasLifecycleLibraries = true;
					if( lib.communityHasAccess() )
					{
						// the community is targeted as a group
						toMap.put(new StringJSONValue(COMMUNITY_ID_PREFIX + id), COMMUNITY_TYPE);
					}
				}
			}

			// Example: a public event whose only library has a community id gives targetPublic
			// false, so no @public entry is added and only the community group, if it has access,
			// receives it.
			targetPublic = isPublic && !hasLifecycleLibraries;

			// Share and unshare events target the shared users; every other non-review event
			// targets the document's followers for which isFollowed returns true for this event.
			if (eventInfo.getEventType().isShareOrUnshareEvent())
			{
				StringList shareUsers = eventInfo.getShareUsers();
				// Convert the list to JSON.
				if (shareUsers != null && !shareUsers.isEmpty())
				{
					int n = shareUsers.size();
					for (int i = 0; i < n; i++)
					{
						toMap.put(new StringJSONValue(PERSON_ID_PREFIX + shareUsers.get(i)), JSONEventRenderer.PERSON_TYPE);
					}
				}
			}
			else
			{
				// Build the target array from follower list if there is one.
				DocumentInfo doc = eventInfo.getDocument();
				if (doc != null)
				{

					List<FollowerInfo> followers = doc.getFollowers();
					if (followers != null)
					{
						Iterator<FollowerInfo> followerIter = followers.iterator();
						while (followerIter.hasNext())
						{
							FollowerInfo follower = followerIter.next();
							if (follower.isFollowed(eventInfo))
							{
								toMap.put(new StringJSONValue(PERSON_ID_PREFIX + follower.getId()), PERSON_TYPE);
							}
						}
					}
				}
			}
		}



		// Review-task-required events use "to"; every other event uses "cc". Each entry has the
		// shape {"objectType":type, "id":id}.
		if (!toMap.isEmpty() || targetPublic)
		{
			//if we have targets, we might well want to write out a targets line
			if( eventInfo.getEventType().isReviewTaskRequiredEvent())
			{
				write(TO_DELIVERY_LINE, out);
			}
			else
			{
				write(CC_DELIVERY_LINE, out);
			}

			Iterator<Map.Entry<JSONValue, JSONValue>> toIter = toMap.entrySet().iterator();
			while ( toIter.hasNext() )
			{
				Map.Entry<JSONValue, JSONValue> entryValue = toIter.next();

				StringJSONValue curValue  = (StringJSONValue)entryValue.getValue();
				write(OPEN_CURLY_NL, out);
				write(OBJECT_TYPE, out);
				curValue.render(out);
				write(COMMA_NL, out);

				write(ID, out);
				entryValue.getKey().render(out);
				write(NL_CLOSE_CURLY, out);
				if ( toIter.hasNext())
				{
					write(COMMA_NL, out);
				}
			}

			// The @public entry always comes last, preceded by a comma only when other entries
			// were written.
			if (targetPublic)
			{
				if (!toMap.isEmpty())
				{
					write(COMMA_NL, out);
				}

				write(OPEN_CURLY_NL, out);
				write(ID, out);
				PUBLIC_TYPE.render(out);
				write(NL_CLOSE_CURLY, out);
			}

			// close up the cc or to array
			write(CLOSE_BRACKET, out);
		}

	}

	/**
	 * Three shapes of target: tag-create events target the tag, comment, review-comment and
	 * tag-delete events target the file, and everything else targets an article named after the
	 * first library. The second and third branches read the first library container, so at least
	 * one must exist.
	 */
	private void 	writeTargetData(EventInfo event, String actorSID, String authorSID, OutputStream out)
	throws IOException
	{
		StringJSONValue jsonValue = null;
		if(event.getEventType().isTagCreateEvent())
		{
			String communityId = null;
			if (event.getLibraryContainers().size() > 0)
			{
				LibraryInfo libInfo = event.getLibraryContainers().get(0);
				communityId = libInfo.getCommunityId();
			}

			String tag = event.getTag().getValue();

			write(TARGET_LINE, out);
			write(OPEN_CURLY_NL, out);

			write(DISPLAY_NAME_LINE, out);
			jsonValue = new StringJSONValue(tag);
			jsonValue.render(out);
			write(COMMA_NL, out);

			write(URL, out);

			// The tag URL is built only when the first library has a non-empty community id;
			// otherwise the url is an empty string.
			if (communityId != null && communityId.length() != 0)
			{
				jsonValue = new StringJSONValue(urlGenerator.getTagURL(communityId, tag));
				jsonValue.render(out);
			}
			else
			{
				write(EMPTY_QUOTES, out);
			}

			write(COMMA_NL, out);
			writeAuthorData(event, actorSID, out);
			write(OBJECT_TYPE, out);
			TAG_JSON_TYPE.render(out);
			write(NL_CLOSE_CURLY, out);

		}
		else if (event.getEventType().isCommentEvent() || event.getEventType().isReviewCommentEvent()
				|| event.getEventType().isTagDeleteEvent() )
		{
			DocumentInfo doc = event.getDocument();
			String communityId = event.getLibraryContainers().get(0).getCommunityId();
			String libraryId = event.getLibraryContainers().get(0).getId();

			String docId = doc.getId();
			String draftId = doc.getDraftId();

			// The file target's id joins the stripped document id and draft id with ';', the same
			// form getObjectData uses for rollupId.
			StringBuffer sb = new StringBuffer();
			sb.append( massageId(docId) );
			sb.append(";");
			sb.append( massageId(draftId) );

			String fileUrl =  urlGenerator.getDocumentLinkURL(event, event.getStoreId(), libraryId, docId);
			String atomUrl = urlGenerator.getRetrievalURL(event.getStoreId(), docId, DOCUMENT_OBJECT_TYPE, libraryId);

			write(TARGET_LINE, out);
			write(OPEN_CURLY_NL, out);

			write(ID, out);
			jsonValue = new StringJSONValue(sb.toString());
			jsonValue.render(out);

			write(COMMA_NL, out);
			write(URL, out);

			jsonValue = new StringJSONValue(urlGenerator.getDocumentURL(event, communityId, event.getStoreId(), libraryId, doc.getId()));
			jsonValue.render(out);
			write(COMMA_NL, out);

			// This branch passes authorSID, while the tag and article branches pass the actor's
			// SID; either way writeAuthorData writes nothing unless the SID is non-null.
			writeAuthorData(event, authorSID, out);
			write(OBJECT_TYPE, out);
			FILE_JSON_TYPE.render(out);
			write(COMMA_NL, out);

			write(DISPLAY_NAME_LINE, out);
			jsonValue = new StringJSONValue(doc.getTitle());
			jsonValue.render(out);

			write(COMMA_NL, out);

			// fileUrl and atomUrl for associated document
			write(FILE_URL, out);
			jsonValue = new StringJSONValue(fileUrl);
			jsonValue.render(out);

			write(COMMA_NL, out);
			write(ATOM_URL, out);
			jsonValue = new StringJSONValue(atomUrl);
			jsonValue.render(out);

			write(NL_CLOSE_CURLY, out);


		}
		else
		{

			String folderName = event.getLibraryContainers().get(0).getName();

			write(TARGET_LINE, out);
			write(OPEN_CURLY_NL, out);

			write(DISPLAY_NAME_LINE, out);
			jsonValue = new StringJSONValue(folderName);
			jsonValue.render(out);
			write(COMMA_NL, out);

			write(URL, out);

			// the library target always gets an empty url
			write(EMPTY_QUOTES, out);

			write(COMMA_NL, out);
			writeAuthorData(event, actorSID, out);
			write(OBJECT_TYPE, out);
			ARTICLE_JSON_TYPE.render(out);
			write(NL_CLOSE_CURLY, out);
		}
	}

	/**
	 * Writes an author object with a trailing comma, so the caller can write the next key straight
	 * after it; it writes nothing unless the SID is non-null and the event is an author-response
	 * event.
	 */
	private void writeAuthorData(EventInfo event, String authorSID, OutputStream out)
	throws IOException
	{
		if( authorSID != null && event.getEventType().isAuthorResponseEvent())
		{
			write(AUTHOR_LINE, out);
			write(OPEN_CURLY_NL, out);

			write(ID, out);

			StringJSONValue person = new StringJSONValue(PERSON_ID_PREFIX + authorSID);
			person.render(out);

			write(COMMA_NL, out);
			write(OBJECT_TYPE, out);
			PERSON_TYPE.render(out);
			write(NL_CLOSE_CURLY, out);

			write(COMMA_NL, out);
		}
	}

	/**
	 * Writes a tags array with a trailing comma, but only for a non-null document and an event
	 * that is not a version delete.
	 */
	private void writeTagsData(EventInfo event, OutputStream out)
	throws IOException
	{
		DocumentInfo documentInfo = event.getDocument();
		if( documentInfo != null && !event.getEventType().isDocumentVersionDeleteEvent())
		{
			Date eventDateCreated = event.getDateCreated();
			long edc = eventDateCreated.getTime();

			HashMap<String, Date> tags = documentInfo.getTags();
			if(tags != null && tags.size() > 0)
			{
				// determine what tags were actually added at the time we want to generate the event
				List<String> tagValues = new ArrayList<String>();
				for (Iterator it=tags.keySet().iterator(); it.hasNext(); )
				{
					String tagValue = (String)it.next();
					Date tagDateCreated = tags.get(tagValue);
					long tdc = tagDateCreated.getTime();
					// Only tags created at or before the event's creation time count: with the
					// event at 100 ms and tags at 90 and 120 ms, only the first tag is written.
					// Tag order follows HashMap iteration.
					if( tdc <= edc )
					{
						tagValues.add(tagValue);
					}

				}


				//now if we have any tags to write out, write them out
				if(tagValues.size() > 0)
				{
					write(TAGS_LINE, out);
					for (int i=0, size=tagValues.size(); i < size; i++)
					{
						String tagStr = tagValues.get(i);
						if (i > 0)
						{
							write(COMMA_NL, out);
						}

						write(OPEN_CURLY_NL, out);
						StringJSONValue tag = new StringJSONValue(tagStr);
						write(DISPLAY_NAME_LINE, out);
						tag.render(out);
						write(NL_CLOSE_CURLY, out);
					}
					write(NL_CLOSE_BRACKET, out);
					write(COMMA_NL, out);
				}
			}
		}
	}

	private void writeObjectData(EventInfo eventInfo, String actorSID, String authorSID, OutputStream out)
	throws IOException
	{
		// All data is fetched up front; each branch below reads only fields that the matching
		// branch of getObjectData fills.
		ObjectData data = getObjectData(eventInfo);

		// Comment objects take their summary and updated time from getComment, and their id from
		// getObjectData.
		if (eventInfo.getEventType().isCommentEvent() || eventInfo.getEventType().isReviewCommentEvent())
		{
			CommentInfo ci = eventInfo.getComment();
			write(OBJECT_LINE, out);
			write(OPEN_CURLY_NL, out);

			write(SUMMARY_LINE, out);
			StringJSONValue text = new StringJSONValue(ci.getValue());
			text.render(out);

			write(COMMA_NL, out);

			write(OBJECT_TYPE, out);
			data.objectType.render(out);

			write(COMMA_NL, out);

			writeAuthorData(eventInfo, actorSID, out);

			write(UPDATED_LINE, out);

			StringJSONValue updated = new StringJSONValue(ci.getDateCreated());
			updated.render(out);

			write(COMMA_NL, out);

			write(ID, out);
			data.id.render(out);

			write(NL_CLOSE_CURLY, out);
		}
		else if(eventInfo.getEventType().isTagDeleteEvent())
		{
			String communityId = null;
			if (eventInfo.getLibraryContainers().size() > 0)
			{
				LibraryInfo libInfo = eventInfo.getLibraryContainers().get(0);
				communityId = libInfo.getCommunityId();
			}

			String tag = eventInfo.getTag().getValue();

			write(OBJECT_LINE, out);
			write(OPEN_CURLY_NL, out);

			write(DISPLAY_NAME_LINE, out);
			StringJSONValue jsonValue = new StringJSONValue(tag);
			jsonValue.render(out);
			write(COMMA_NL, out);

			write(URL, out);

			if (communityId != null && communityId.length() != 0)
			{
				jsonValue = new StringJSONValue(urlGenerator.getTagURL(communityId, tag));
				jsonValue.render(out);
			}
			else
			{
				write(EMPTY_QUOTES, out);
			}

			write(COMMA_NL, out);
			write(OBJECT_TYPE, out);
			TAG_JSON_TYPE.render(out);

			write(NL_CLOSE_CURLY, out);

		} else if(eventInfo.getEventType().isFolderEvent())
		{
			write(OBJECT_LINE, out);
			write(OPEN_CURLY_NL, out);
			write(OBJECT_TYPE, out);
			data.objectType.render(out);
			write(COMMA_NL, out);

			write(ID, out);
			data.id.render(out);
			write(COMMA_NL, out);

			write(DISPLAY_NAME_LINE, out);
			data.name.render(out);
			write(COMMA_NL, out);

			write(URL, out);
			data.url.render(out);
			write(COMMA_NL, out);

			write(ATOM_URL, out);
			data.atomUrl.render(out);
			write(COMMA_NL, out);

			write(SUMMARY_LINE, out);
			write(EMPTY_QUOTES, out);
			write(NL_CLOSE_CURLY, out);
		} else
		{
			// Document objects use rollupId, the stripped document id and draft id joined by ';',
			// as their id; the optional author and tags members sit between objectType and id,
			// each with its own trailing comma.
			write(OBJECT_LINE, out);
			write(OPEN_CURLY_NL, out);
			write(OBJECT_TYPE, out);
			data.objectType.render(out);
			write(COMMA_NL, out);
			writeAuthorData(eventInfo, authorSID, out);
			writeTagsData(eventInfo, out);
			write(ID, out);
			data.rollupId.render(out);
			write(COMMA_NL, out);
			write(URL, out);
			data.url.render(out);

			write(COMMA_NL, out);
			write(DISPLAY_NAME_LINE, out);
			data.name.render(out);

			write(COMMA_NL, out);
			write(FILE_URL, out);
			data.fileUrl.render(out);

			write(COMMA_NL, out);
			write(ATOM_URL, out);
			data.atomUrl.render(out);

			write(NL_CLOSE_CURLY, out);
		}

	}

	void endEventStream(OutputStream outputStream) throws IOException
	{
		if(!JSONEventRenderer.disableBatching)
		{
			write(JSONEventRenderer.CLOSE_BRACKET, outputStream);
		}
	}

	/**
	 * Encodes each fragment as UTF-8 bytes and writes it to the stream at once; no buffering
	 * happens here.
	 */
	public static void write(String str, OutputStream os)
	throws IOException
	{
		os.write(str.getBytes("UTF-8"));
	}

	/**
	 * @see UserService
	 * @param userService the userService to set
	 */
	@Override
	public void setUserService(UserService userService)
	{
		this.userService = userService;
	}

	/**
	 * Set the configuration for access to relevant configuration information.
	 * @see Configuration
	 * @param configuration the configuration to set
	 */
	@Override
	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
	}

	/**
	 * URL generator for creating URLs from Feeds.
	 * @see URLGenerator
	 * @param urlGenerator
	 */
	@Override
	public void setUrlGenerator(URLGenerator urlGenerator)
	{
		this.urlGenerator = urlGenerator;
	}

	/**
	 * contentType and charSet are only stored and returned by the getters, with defaults of
	 * application/json and UTF-8.
	 */
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public void setCharset(String charSet)
	{
		this.charSet = charSet;
	}

	public String getCharset()
	{
		return charSet;
	}


	/**
	 * Does nothing.
	 */
	public void setOutputLogFile(String filePath)
	{
	}

	public String getContentType()
	{
		return this.contentType;
	}

	/**
	 * Fills ObjectData according to the event kind. Comment events get id, url, objectType and
	 * clientEventType; folder events get name, id, url, atomUrl and objectType; other events get
	 * rollupId, url, fileUrl, atomUrl, objectType and clientEventType. Every non-folder event also
	 * gets its name from the document title.
	 */
	private ObjectData getObjectData(EventInfo eventInfo)
	{
		ObjectData data = new ObjectData();
		String docId = null;
		String draftId = null;

		String storeId = eventInfo.getStoreId();

		DocumentInfo di = null;
		if(!eventInfo.getEventType().isFolderEvent())
		{
			di = eventInfo.getDocument();
			data.name = new StringJSONValue(di.getTitle());
			docId = di.getId();
			draftId = di.getDraftId();
		}

		// Sets up for subsequent calls
		List<LibraryInfo> libs = eventInfo.getLibraryContainers();
		// Community and library ids come from the first container and stay null when there are
		// none, in which case they are passed to the URL generator as null.
		String communityId = null, libraryId = null;
		if (libs.size() > 0)
		{
			communityId = eventInfo.getLibraryContainers().get(0).getCommunityId();
			libraryId = eventInfo.getLibraryContainers().get(0).getId();
		}
		if (eventInfo.getEventType().isCommentEvent() || eventInfo.getEventType().isReviewCommentEvent() )
		{
			CommentInfo ci = null;
			// The comment id comes from getComment for comment events and from getReviewComment
			// for review-comment events.
			if( eventInfo.getEventType().isCommentEvent() )
			{
				ci = eventInfo.getComment();
			}
			else
			{
				ci = eventInfo.getReviewComment();
			}
			data.id = new StringJSONValue(massageId(ci.getId()));
			data.url = new StringJSONValue(urlGenerator.getDocumentURL(eventInfo, communityId, storeId, libraryId, docId));
			data.objectType = COMMENT_JSON_TYPE;
			data.clientEventType = new StringJSONValue(eventInfo.getEventType().getClientEventType());
		}
		else
		{
			if(eventInfo.getEventType().isFolderEvent())
			{
				FolderInfo info = eventInfo.getFolder();
				String folderId = info.getId();
				String folderName = info.getName();

				data.name = new StringJSONValue(folderName);
				data.id = new StringJSONValue(massageId(folderId));
				data.url = new StringJSONValue(urlGenerator.getFolderURL(eventInfo, communityId, storeId, libraryId, folderId));
				data.atomUrl = new StringJSONValue(urlGenerator.getFolderLinkURL(eventInfo, storeId, libraryId, folderId));
				data.objectType = FOLDER_JSON_TYPE;
			}
			else
			{

				StringBuffer sb = new StringBuffer();
				sb.append( massageId(docId) );
				sb.append(";");
				sb.append( massageId(draftId) );
				data.rollupId = new StringJSONValue( sb.toString() );
				data.url = new StringJSONValue(urlGenerator.getDocumentURL(eventInfo, communityId, storeId, libraryId, docId));
				data.objectType = FILE_JSON_TYPE;
				data.clientEventType = new StringJSONValue(eventInfo.getEventType().getClientEventType());
				data.fileUrl = new StringJSONValue(urlGenerator.getDocumentLinkURL(eventInfo, storeId, libraryId, docId));
				data.atomUrl = new StringJSONValue(urlGenerator.getRetrievalURL(eventInfo.getStoreId(), docId, DOCUMENT_OBJECT_TYPE, libraryId));
			}
		}
		return data;
	}

	/**
	 * The raw folder or document id is passed to the URL generator for the three retrieval URLs,
	 * while data.id holds the id stripped by massageId.
	 */
	private ObjectData getGadgetData(EventInfo eventInfo)
	{
		ObjectData data = new ObjectData();
		String objectType = null;
		String id = null;

		// determine if this event is a folder event or not
		if (eventInfo.getEventType().isFolderEvent())
		{
			objectType = FOLDER_OBJECT_TYPE;
			FolderInfo info = eventInfo.getFolder();
			id = info.getId();
		}
		else
		{
			objectType = DOCUMENT_OBJECT_TYPE;
			DocumentInfo di = eventInfo.getDocument();
			id = di.getId();
		}

		//Determine the library from the folder or document info
		List<LibraryInfo> libs = eventInfo.getLibraryContainers();
		String libraryId = null;
		if (libs.size() > 0)
		{
			libraryId = eventInfo.getLibraryContainers().get(0).getId();
		}

		data.rollupId = new StringJSONValue( getRollupId(eventInfo) );
		data.id = new StringJSONValue( massageId(id));
		data.url = new StringJSONValue(urlGenerator.getRetrievalURL(eventInfo.getStoreId(), id, objectType, libraryId));
		data.anonymousURL = new StringJSONValue(urlGenerator.getAnonymousRetrievalURL(eventInfo.getStoreId(), id, objectType, libraryId));
		data.oauthURL = new StringJSONValue(urlGenerator.getOauthRetrievalURL(eventInfo.getStoreId(), id, objectType, libraryId));
		data.objectType = new StringJSONValue(objectType);
		data.clientEventType = new StringJSONValue(eventInfo.getEventType().getClientEventType());

		return data;
	}

	/**
	 * Holds the values rendered for an event's object and gadget.
	 */
	static class ObjectData 
	{
		/**
		 * Fields stay null unless the builder that created the instance sets them, so readers must
		 * use only fields that the matching builder branch fills.
		 */
		StringJSONValue id = null;
		StringJSONValue url = null;
		StringJSONValue anonymousURL = null;
		StringJSONValue oauthURL = null;
		StringJSONValue rollupId = null;
		StringJSONValue fileUrl = null;
		StringJSONValue atomUrl = null;
		StringJSONValue objectType = null;
		StringJSONValue clientEventType = null;
		StringJSONValue name = null;
	}

}
