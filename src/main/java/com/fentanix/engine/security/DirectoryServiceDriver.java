/*
 * Wraps a DirectoryServiceProvider with static operations: it looks up users, groups and
 * principals by name or SID, runs principal searches, finds realms and builds user access tokens.
 * Each public method times itself with a PCH duration, a perflog count and optional trace output.
 * It then calls private ssp* wrappers, and each wrapper makes exactly one provider call under its
 * own PCH failure, in-progress and duration counters. Provider records become SecurityPrincipal
 * objects through getPrincipalFromAttributes, which can expand one level of member collections
 * through getCollectionFromAttribute; getToken instead walks parent groups recursively in
 * addSecIdFromAttributes, and both walks use the ProviderCache obtained for the domain context.
 * The public lookups turn a NamingException into an E_OBJECT_NOT_FOUND EngineRuntimeException,
 * while the searches route every exception through SecurityProvider.handleLDAPProviderExceptions.
 */
package com.fentanix.engine.security;

import com.fentanix.api.collection.SecurityPrincipalSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.UserInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SIDConversion;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.retrieve.BaseDirectoryRetriever;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Every member is static, so the class keeps no per-instance state; its shared state is the
 * property tables filled in the static block plus the ProviderCache instances reached through each
 * DomainContext.
 */
public class DirectoryServiceDriver
{

	/**
	 * System property key that searchPrincipals reads when the caller passes a page size of zero
	 * or less; its value is parsed with Integer.parseInt, and a parse failure is handled like any
	 * other search failure.
	 */
	private final static String DEFAULT_PAGE_SIZE = "com.fentanix.security.defaultPageSize";
	/**
	 * Operation label passed to ProviderUtil.logTime by each ssp* wrapper, so timer traces of raw
	 * provider calls share one name and differ only in the method text.
	 */
	private static final String CALL_PROVIDER = "call provider";

	private static final Logger logger = Logger.getLogger(DirectoryServiceDriver.class, SubSystem.Security);

	/**
	 * Receives one countIn record per public operation, carrying the elapsed milliseconds and a
	 * success flag.
	 */
	private static Perflog perfLogger = Perflog.Instance();

	/**
	 * Property names that a user lookup may forward to the provider. getSearchProperties and
	 * isRelatedProperty consult only the keys, so the mapped values are not read anywhere in this
	 * class.
	 */
	private static final Map gUserPropertyMap	= new HashMap();
	/**
	 * Group table: the same keys as the user table minus Email, plus Groups and Users, which only
	 * groups carry.
	 */
	private static final Map gGroupPropertyMap	= new HashMap();
	
	/**
	 * Fixed property lists used by getToken and foundDuplicateUser. List 1 asks only for Id, list
	 * 2 adds MemberOfGroups, and list 3 also adds ShortName. Nothing in this class changes them
	 * after the static block; they are only iterated or copied into arrays.
	 */
	private static final List gRequestedProperties1 = new ArrayList(3);
	private static final List gRequestedProperties2 = new ArrayList(3);
	private static final List gRequestedProperties3 = new ArrayList(4);

	/**
	 * Runs once at class load, before any static method can execute, so every lookup sees the
	 * complete tables.
	 */
	static
	{
		gUserPropertyMap.put("Id", "Id");
		gUserPropertyMap.put("Name", "Id");
		gUserPropertyMap.put("DisplayName", "Id");
		gUserPropertyMap.put("ShortName", "Id");
		gUserPropertyMap.put("DistinguishedName", "Id");
		gUserPropertyMap.put("Email", "Id");
		gUserPropertyMap.put("MemberOfGroups", "Id");

		gGroupPropertyMap.put("Id", "Id");
		gGroupPropertyMap.put("Name", "Id");
		gGroupPropertyMap.put("DisplayName", "Id");
		gGroupPropertyMap.put("ShortName", "Id");
		gGroupPropertyMap.put("DistinguishedName", "Id");
		gGroupPropertyMap.put("MemberOfGroups", "Id");
		gGroupPropertyMap.put("Groups", "Id");
		gGroupPropertyMap.put("Users", "Id");
		
		gRequestedProperties1.add("Id");
		
		gRequestedProperties2.add("Id");
		gRequestedProperties2.add("MemberOfGroups");
		
		gRequestedProperties3.add("Id");
		gRequestedProperties3.add("MemberOfGroups");
		gRequestedProperties3.add("ShortName");

	}

	/**
	 * Given a user name the function retrieves the user's attributes and
	 * returns it as a SecurityPrincipal object.
	 */
	public static User getNamedUser(DirectoryServiceProvider provider,
			String userName, List requestedProperties, DomainContext ctx)
	{
		// The trace flags are read once, so the start and end messages are either both written or
		// both skipped, even if the trace level changes while the provider call is running.
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		boolean success = true;

		if (isModerateTraceEnabled)
		{
			String msg = MessageFormat.format("Start retrieving User object by name: {0}",
							userName);
			logger.traceModerate(msg);
		}
		
		// The duration counter is looked up on every call but is only started and stopped while
		// PCH.isRunning; the finally block stops it on both the return path and the exception
		// path.
		Duration pchDurationForUserFetch = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "UserFetch", "Requests", "Duration");
		long eTime = 0;
		// The start time is taken before the try block so the finally block can always compute
		// elapsed time. For example, 2,750,000 ns of work gives 2,750,000 / 1,000,000 = 2 ms after
		// integer truncation.
		long sTime = ProviderUtil.nanoTime();

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForUserFetch.start();
			}
			User user = null;
			// A null unevaluated property means the provider gets only the requested properties
			// that are valid for users, plus Id. A null result means no such user, and the method
			// then returns null rather than throwing.
			UserInfo userInfo = sspGetUserByName(provider, userName, requestedProperties, null);
			if (userInfo != null)
			{
				// isGroup false makes the record be read as a UserInfo; with no unevaluated
				// property passed, no member collection is expanded, so this build makes no
				// further provider calls.
				user = (User) getPrincipalFromAttributes(provider,
						requestedProperties, null, userInfo, false, true, ctx);
			}

			return user;
		} catch (NamingException nex)
		{
			success = false;
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, 
					new Object[] {
				userName });
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForUserFetch.stop(true);
			}
			
			eTime = ProviderUtil.nanoTime();
			long millis = (eTime - sTime) / 1000000 ;
			perfLogger.countIn("DirectoryServiceDriver::getNamedUser", millis, success);
			
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End retrieving User object by name: {0}",
								userName);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve User object by name", userName);
			}
		}
	}

	/**
	 * Given a group name the function retrieves the group's attributes and
	 * returns it as a SecurityPrincipal object.
	 */
	public static Group getNamedGroup(DirectoryServiceProvider provider,
			String groupName, List requestedProperties, DomainContext ctx)
	{
		// Uses the same timing and tracing scheme as getNamedUser, except that the start message
		// also names the domain, so ctx must be non-null whenever moderate trace is on.
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		boolean success = true;

		if (isModerateTraceEnabled)
		{
			String msg = String.format("Start retrieving Group object by name [%s] from Domain [%s]",
							groupName, ctx.getSymbolicName());
			logger.traceModerate(msg);
		}
		
		Duration pchDurationForGroupFetch = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "GroupFetch", "Requests", "Duration");
		long eTime = 0;
		long sTime = ProviderUtil.nanoTime();

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForGroupFetch.start();
			}
			Group group = null;
			// The format of the group name decides which provider call sspGetGroupByName makes; a
			// null result leads to a null return.
			GroupInfo groupInfo = sspGetGroupByName(provider, groupName, requestedProperties, null);
			if (groupInfo != null)
			{
				// isGroup true makes getPrincipalFromAttributes read the record as a GroupInfo and
				// allows the Groups and Users fields to be filled.
				group = (Group) getPrincipalFromAttributes(provider,
						requestedProperties, null, groupInfo, true, true, ctx);
			}

			return group;
		} catch (NamingException nex)
		{
			success = false;
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, 
					new Object[] {
				groupName });
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForGroupFetch.stop(true);
			}
			eTime = ProviderUtil.nanoTime();
			long millis = (eTime - sTime) / 1000000 ;
			perfLogger.countIn("DirectoryServiceDriver::getNamedGroup",
					millis, success);
			
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End retrieving Group object by name: {0}",
								groupName);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve Group object by name", groupName);
			}
		}
	}

	/**
	 * Given a security Id the function retrieves the principal's attributes and
	 * returns it as a SecurityPrincipal object. Determine whether it is a USER
	 * or a GROUP.
	 */
	public static SecurityPrincipal getPrincipalFromId(
			DirectoryServiceProvider provider, SecurityId secId,
			PrincipalType principalType, String unevalProperty, 
			ArrayList scalarPropNames, DomainContext ctx)
	{
		// sidStr is filled only when some trace is on, because only the trace and timer messages
		// read it.
		String sidStr = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		Duration pchDurationForPrincipalFetchById = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "PrincipalFetchById", "Requests", "Duration");
		// Perflog timing uses wall-clock milliseconds from t1 and runs on every call; the
		// nanosecond timer runs only when timer trace is enabled.
		long t1 = System.currentTimeMillis();	
		boolean success = true;

		if (isModerateTraceEnabled || isTimerTraceEnabled)
		{
			sidStr = secId.toString();
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("Start retrieving SecurityPrincipal object by SID: {0}",
								sidStr);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				sTime = ProviderUtil.nanoTime();
			}
		}

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForPrincipalFetchById.start();
			}
			PrincipalInfo principalInfo = null;
			boolean isGroup = false;
			List requestedProperties = null;
			// USER and GROUP go straight to the matching lookup, and a NamingException from it
			// reaches the outer catch. Any other type tries user first and then group, and
			// swallows errors from each attempt.
			if (principalType == PrincipalType.USER)
			{
				isGroup = false;
				// Caller-supplied scalar property names take precedence when present; otherwise
				// the default scalar properties for the principal kind are used.
				requestedProperties = getPropertyNames(isGroup, scalarPropNames);
				principalInfo = sspGetUserBySid(provider, secId, requestedProperties, unevalProperty);
			} else if (principalType == PrincipalType.GROUP)
			{
				isGroup = true;
				requestedProperties = getPropertyNames(isGroup, scalarPropNames);
				principalInfo = sspGetGroupBySid(provider, secId, requestedProperties, unevalProperty);
			} else
			{
				// For an unspecified type, isGroup starts false so that a hit on the user lookup
				// is built as a User.
				isGroup = false;
				try
				{
					requestedProperties = getPropertyNames(isGroup, scalarPropNames);
					principalInfo = sspGetUserBySid(provider, secId, requestedProperties, unevalProperty);
					
				} catch (Exception ex)
				{
					if (isModerateTraceEnabled)
					{
						String msg = MessageFormat.format("Error retrieving User object by SID: {0}, will try group search with this SID.",
										sidStr);
						logger.traceModerate(msg);
					}

					// Eat the exception so we can try Group search
					principalInfo = null;
				}

				// Reached when the user lookup found nothing or failed. The same SID is then tried
				// as a group, and isGroup is set first so that the property list and the later
				// build both match the group kind.
				if (principalInfo == null)
				{
					isGroup = true;
					try
					{
						requestedProperties = getPropertyNames(isGroup, scalarPropNames);
						principalInfo = sspGetGroupBySid(provider, secId, requestedProperties, unevalProperty);
					} catch (Exception ex)
					{
						if (isModerateTraceEnabled)
						{
							String msg = MessageFormat.format("Error retrieving Group object by SID: {0}, will return the principalInfo as null.",
											sidStr);
							logger.traceModerate(msg);
						}

						// Eat the exception and fall through, so we return null
						principalInfo = null;
					}
				}
			}

			// requestedProperties and isGroup still hold the values of whichever lookup produced
			// principalInfo, so the principal is built with the matching property list.
			SecurityPrincipal princ = null;
			if (principalInfo != null)
			{
				princ = getPrincipalFromAttributes(provider, requestedProperties, unevalProperty,
												   principalInfo, isGroup, true, ctx); 
			}

			return princ;
		} catch (NamingException nex)
		{
			success = false;
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND,
					new Object[] {
				secId });
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForPrincipalFetchById.stop(true);
			}
			// Elapsed time comes from t1 even when timer trace is off, so perflog always receives
			// a value.
			perfLogger.countIn("DirectoryServiceDriver::getPrincipalFromId", 
					System.currentTimeMillis() - t1 /*millis*/, success);
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End retrieving SecurityPrincipal object by SID: {0}",
								sidStr);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve SecurityPrincipal object by SID", sidStr);
			}
		}
	}

	/**
	 * Returns the caller's list itself, not a copy, whenever it is non-null, whatever isGroup
	 * says; only a null list falls back to BaseDirectoryRetriever's scalar properties for that
	 * kind.
	 */
	private static ArrayList getPropertyNames(boolean isGroup, ArrayList scalarPropNames)
	{
		if(scalarPropNames!=null)
			return scalarPropNames;
		else
			return BaseDirectoryRetriever.getScalarProperties(isGroup);
	}


	/**
	 * Given a principal name the function retrieves the principal's attributes
	 * and returns it as a SecurityPrincipal object. Determine whether it is a
	 * USER or a GROUP.
	 */
	public static SecurityPrincipal getPrincipalFromName(
			DirectoryServiceProvider provider, String principalName,
			String unevalProperty, DomainContext ctx)
	{
		// Unlike getNamedUser, this method takes the nanosecond start time only when timer trace
		// is on; perflog uses the millisecond time in t1.
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		Duration pchDurationForPrincipalFetchByName = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "PrincipalFetchByName", "Requests", "Duration");
		long t1 = System.currentTimeMillis();	
		boolean success = true;
		if (isModerateTraceEnabled)
		{
			String msg = MessageFormat.format("Start retrieving SecurityPrincipal object by principal name: {0}",
							principalName);
			logger.traceModerate(msg);
		}

		if (isTimerTraceEnabled)
		{
			sTime = ProviderUtil.nanoTime();
		}

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForPrincipalFetchByName.start();
			}
			PrincipalInfo principalInfo = null;
			List requestedProperties = null;
			// The name is tried as a group first and only then as a user, so a name that matches
			// both kinds resolves to the group.
			boolean isGroup = true;

			// The group lookup uses the default scalar group properties. If it returns null, the
			// list is swapped for the user defaults before the user lookup so that the final build
			// matches the user kind.
			requestedProperties = BaseDirectoryRetriever
					.getScalarProperties(isGroup);
			principalInfo = sspGetGroupByName(provider, principalName, requestedProperties, unevalProperty);
			if (principalInfo == null)
			{
				isGroup = false;
				requestedProperties = BaseDirectoryRetriever
						.getScalarProperties(isGroup);
				principalInfo = sspGetUserByName(provider, principalName,
						requestedProperties, unevalProperty);
			}

			SecurityPrincipal princ = null;
			if (principalInfo != null)
			{
					princ = getPrincipalFromAttributes(provider,
						requestedProperties, unevalProperty, principalInfo,
						isGroup, true, ctx);
			}

			return princ;
		} catch (NamingException nex)
		{
			success = false;
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, 
					new Object[] {
				principalName });
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForPrincipalFetchByName.stop(true);
			}
			perfLogger
					.countIn("DirectoryServiceDriver::getPrincipalFromName",
							 System.currentTimeMillis() - t1 /*millis*/, success);
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End retrieving SecurityPrincipal object by principal name: {0}",
								principalName);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve SecurityPrincipal object by principal name", principalName);
			}
		}
	}

	/**
	 * Given a principal name the function retrieves the principal's security Id
	 * and returns it as a SecurityId object.
	 */
	public static SecurityId getSecId(DirectoryServiceProvider provider,
			String principalName)
	{
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		Duration pchDurationForSidFetch = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "SidFetch", "Requests", "Duration");
		long t1 = System.currentTimeMillis();	
		boolean success = true;
		
		if (isModerateTraceEnabled)
		{
			String msg = MessageFormat.format("Start retrieving SecurityId object by principal name: {0}",
							principalName);
			logger.traceModerate(msg);
		}

		if (isTimerTraceEnabled)
		{
			sTime = ProviderUtil.nanoTime();
		}

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForSidFetch.start();
			}
			// Only Id is requested because the SID bytes are all this method returns;
			// getSearchProperties would add Id anyway.
			List requestedProperties = new ArrayList(1);
			requestedProperties.add("Id");

			PrincipalInfo principalInfo = null;
			// Group first, then user, the same order as getPrincipalFromName; a name found as
			// neither kind yields null rather than an exception.
			principalInfo = sspGetGroupByName(provider, principalName,
					requestedProperties, null);
			if (principalInfo == null)
			{
				principalInfo = sspGetUserByName(provider, principalName,
						requestedProperties, null);
			}

			if (principalInfo == null)
				return null;

			// The provider's SID bytes are wrapped directly into the returned SecurityId.
			byte[] sid = principalInfo.getId();

			return new SecurityId(sid);
		} catch (NamingException nex)
		{
			success = false;
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, 
					new Object[] {
				principalName });
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForSidFetch.stop(true);
			}
			perfLogger.countIn("DirectoryServiceDriver::getSecIdFromName",
					System.currentTimeMillis() - t1 /*millis*/, success);
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End retrieving SecurityId object by principal name: {0}",
								principalName);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve SecurityId object by principal name", principalName);
			}
		}
	}

	/**
	 * Given a user name the function retrieves the user's access token and
	 * returns it as a UserAccessToken object.
	 */
	public static UserAccessToken getToken(
			DirectoryServiceProvider provider, String userName, SecurityId sid, DomainContext ctx)
	{
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		Duration pchDurationForAccessTokenFetch = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "AccessTokenFetch", "Requests", "Duration");
		long t1 = System.currentTimeMillis();
		boolean success = true;

		if (isModerateTraceEnabled)
		{
			String msg = String.format("Start retrieving user access token by user name [%s] from Domain [%s]",
							userName, ctx.getSymbolicName());
			logger.traceModerate(msg);
		}

		if (isTimerTraceEnabled)
		{
			sTime = ProviderUtil.nanoTime();
		}

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForAccessTokenFetch.start();
			}
			
			// Both stay null when the user is not found, and the method then returns null instead
			// of a token.
			HashSet secIdSet = null;
			UserAccessToken token = null;
			
			// Retrieve user's SID
			UserInfo userInfo = null;
			// A supplied SID takes precedence over the name. List 3 asks for Id, MemberOfGroups
			// and ShortName, which supply the user's SID, its direct parent groups and the token's
			// user name.
			if(sid == null) {
				userInfo = sspGetUserByName(provider, userName, gRequestedProperties3, null);
			} else {
				userInfo = sspGetUserBySid(provider, sid, gRequestedProperties3, null);	
			}
							
			if ( userInfo != null )
			{
				secIdSet = new HashSet();
				
				// When the provider already lists the full nested parent set, group lookups only
				// need Id. Otherwise each group is fetched with MemberOfGroups as well, so
				// addSecIdFromAttributes can climb to the next level.
				List requestedProperties = userInfo.containNestedParentGroups() ? 
											gRequestedProperties1 : gRequestedProperties2;
								
				SecurityId userSid = new SecurityId(userInfo.getId());
				
				// Retrieve user's group membership
				ParentsInfo userParentsInfo = null;
				// AD user records are wrapped in ADPrincipalParentsInfo so that
				// addSecIdFromAttributes also adds the user's SID history to the token.
				if (userInfo instanceof ADUserInfo)
				{
					userParentsInfo = new ADPrincipalParentsInfo(userInfo);
				}
				else
				{
					userParentsInfo = new ParentsInfo(userInfo);
				}
				
				// Holds every group DN or SID string already visited during the whole walk. It is
				// passed to every recursive call, so each group is expanded at most once.
				HashSet set = new HashSet();
				addSecIdFromAttributes(provider, secIdSet, requestedProperties, set, userSid,
						userParentsInfo, ctx);
				
				// The short name becomes the token's user name. A null or empty value raises a
				// configuration error that names DirectoryConfiguration.UserNameAttribute, after
				// the membership walk has already run.
				String userShortName = userInfo.getShortName();
				if (userShortName == null || userShortName.length() == 0)
				{
					throw new EngineRuntimeException(
							ExceptionCode.SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE,
							(Object)null, ExceptionContext.SECURITY_BAD_DIRECTORY_CONFIG_VALUE, 
								new Object[] { "DirectoryConfiguration.UserNameAttribute" });
				}
				
				// Always add the "Authenticated Users" global group in the access token.
				secIdSet.add(SecurityId.AUTHENTICATED_USERS_ID);
									
				if (logger.isModerateTraceEnabled())
				{
					String s = String.format("Access token for user '%s' is (size=%d): %s",
							userShortName, secIdSet.size(), secIdSet.toString());
					logger.traceModerate(s);
				}
				
				// An incomplete membership still yields a token, and that token carries the
				// provider's failure time as its next retry time; a complete one gets no retry
				// time set here.
				boolean completeToken = userInfo.isCompleteMembership();
				token = new UserAccessToken(secIdSet, userSid, userShortName, completeToken);
						
				if (!completeToken)
				{
					token.setNextRetryTime(userInfo.getFailTime());
				}
			}

			return token;
		} catch (NamingException nex)
		{
			success = false;
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, 
					new Object[] { userName });
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForAccessTokenFetch.stop(true);
			}
			
			perfLogger.countIn("DirectoryServiceDriver::getToken",
					System.currentTimeMillis() - t1 /*millis*/, success);
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				String msg = String.format("End retrieving user access token by user name [%s] from Domain [%s]",
						userName, ctx.getSymbolicName());
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve SecId List by user name", userName);
			}
		}
	}
	
	/**
	 * Determines whether the directory has a user with the given SID,
	 * or with the given name when no SID is supplied.
	 *
	 * @param provider directory provider
	 * @param userName Name for the user
	 * @param sid Security ID of the user
	 * @param ctx Security Domain context
	 */
	protected static boolean foundDuplicateUser(
			DirectoryServiceProvider provider, String userName, SecurityId sid, DomainContext ctx)
	{
		// Unlike the other public lookups, this one records neither a PCH duration nor a perflog
		// count; it only writes trace output.
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
	
		if (isModerateTraceEnabled)
		{
			String userSid = sid == null ? "null" : sid.toString();
			String msg = String.format("Start retrieving duplicate user by user name [%s] or user sid [%s] from Domain [%s]",
							userName, userSid, ctx.getSymbolicName());
			logger.traceModerate(msg);
		}

		if (isTimerTraceEnabled)
		{
			sTime = ProviderUtil.nanoTime();
		}

		try
		{
			UserInfo userInfo = null;
			// The SID is used when it is given, and the name only when sid is null. Only Id is
			// requested because only the existence of the user matters.
			if(sid == null) {
				userInfo = sspGetUserByName(provider, userName, gRequestedProperties1, null);
			} else {
				userInfo = sspGetUserBySid(provider, sid, gRequestedProperties1, null);	
			}
			return ( (userInfo != null) ? true : false );
		} catch (NamingException nex)
		{
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, 
					new Object[] { userName });
		} finally
		{
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				String userSid = sid == null ? "null" : sid.toString();
				String msg = String.format("End retrieving duplicate user by user name [%s] or user sid [%s] from Domain [%s]",
						userName, userSid, ctx.getSymbolicName());
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve duplicate user by user name", userName);
			}
		}
	}


	/**
	 * Searches for users whose name matched the search string pattern
	 * @param provider directory provider
	 * @param realmName directory realm
	 * @param searchPattern search pattern
	 * @return collection of matched users
	 */
	public static PrincipalSet searchUsers(DirectoryServiceProvider provider,
			String realmName, String searchPattern,
			PrincipalSearchType searchType,
			PrincipalSearchAttribute searchAttribute,
			PrincipalSearchSortType sort, int pageSize, String continueFrom,
			List requestedProperties, DomainContext ctx)
	{
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		Duration pchDurationForUserSearch = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "UserSearch", "Requests", "Duration");
		long t1 = System.currentTimeMillis();	

		if (isModerateTraceEnabled)
		{
			String msg = MessageFormat.format("Start searching users in realm: {0}",
							realmName);
			logger.traceModerate(msg);
		}

		if (isTimerTraceEnabled)
		{
			sTime = ProviderUtil.nanoTime();
		}

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForUserSearch.start();
			}
			// All the work happens in searchPrincipals with isGroupSearch false. That method
			// already converts its own exceptions, so no catch is needed here.
			return searchPrincipals(provider, realmName, searchPattern,
									searchType, searchAttribute, sort, pageSize,
									continueFrom, requestedProperties, false, ctx);
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForUserSearch.stop(true);
			}
			perfLogger.countIn("DirectoryServiceDriver::searchUsers",
					System.currentTimeMillis() - t1, true /*success*/);
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End searching users in realm: {0}",
								realmName);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "search users in realm", realmName);
			}
		}
	}

	/**
	 * Searches for groups whose name matched the search string pattern
	 * @param provider directory provider
	 * @param realmName directory realm
	 * @param searchPattern search pattern
	 * @return collection of matched groups
	 */
	public static PrincipalSet searchGroups(DirectoryServiceProvider provider,
			String realmName, String searchPattern,
			PrincipalSearchType searchType,
			PrincipalSearchAttribute searchAttribute,
			PrincipalSearchSortType sort, int pageSize, String continueFrom,
			List requestedProperties, DomainContext ctx)
	{
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		Duration pchDurationForGroupSearch = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "GroupSearch", "Requests", "Duration");
		long t1 = System.currentTimeMillis();	

		if (isModerateTraceEnabled)
		{
			String msg = MessageFormat.format("Start searching groups in realm: {0}",
							realmName);
			logger.traceModerate(msg);
		}

		if (isTimerTraceEnabled)
		{
			sTime = ProviderUtil.nanoTime();
		}

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForGroupSearch.start();
			}
			// Mirror of searchUsers with isGroupSearch true, timed under its own PCH category and
			// perflog key.
			return searchPrincipals(provider, realmName, searchPattern,
									searchType, searchAttribute, sort, pageSize,
									continueFrom, requestedProperties, true, ctx);
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForGroupSearch.stop(true);
			}
			perfLogger.countIn("DirectoryServiceDriver::searchGroups",
					System.currentTimeMillis() - t1, true /*success*/);
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End searching groups in realm: {0}",
								realmName);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "search groups in realm", realmName);
			}
		}
	}



	/**
	 * Returns realm name for the principal with specified SID.
	 * If principal with given SID does not exist the method returns null.
	 *
	 * @param provider    directory provider
	 * @param secId		  principal SID
	 *
	 * @return Realm name
	 *
	 * @throws EngineRuntimeException if any error occurs.
	 */
	public static String getRealmByPrincipalSid(DirectoryServiceProvider provider, SecurityId secId)
	{
		String sidStr = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		Duration pchDurationForRealmFetch = PCH.lookupDurationByServerCategory(
		        "DirectoryServiceDriver", "RealmFetch", "Requests", "Duration");
		long t1 = System.currentTimeMillis();	

		// sidStr is built only for trace output; secId must be non-null, because its bytes are
		// read later in any case.
		if (isModerateTraceEnabled || isTimerTraceEnabled)
		{
			sidStr = secId.toString();
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("Start retrieving Realm name by SID: {0}",
								sidStr);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				sTime = ProviderUtil.nanoTime();
			}
		}

		try
		{
			if ( PCH.isRunning )
			{
				pchDurationForRealmFetch.start();
			}
			// Delegates to the wrapper that counts the raw provider call; a NamingException
			// becomes E_OBJECT_NOT_FOUND with the SecurityId as its argument.
			return sspGetRealmByPrincipalSid(provider, secId);
		} catch (NamingException nex)
		{
			throw new EngineRuntimeException(nex,
					ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, 
					new Object[] {
				secId });
		} finally
		{
			if ( PCH.isRunning )
			{
				pchDurationForRealmFetch.stop(true);
			}
			perfLogger.countIn("DirectoryServiceDriver::getRealmByPrincipalSid",
					System.currentTimeMillis() - t1 /*millis*/, true /*success*/);
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			if (isModerateTraceEnabled)
			{
				String msg = MessageFormat.format("End retrieving Realm name by SID: {0}",
								sidStr);
				logger.traceModerate(msg);
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, "retrieve Realm name by SID", sidStr);
			}
		}
	}



	/**
	 * Wraps one provider call with three PCH counters keyed by the provider's class name under the
	 * GetRealmBySid category: a failure event, an in-progress meter and a duration. The meter goes
	 * up before the call and down in the finally block, so it reflects calls that are still
	 * running. The failure event fires when a NamingException or RuntimeException leaves the
	 * method.
	 */
	private static String sspGetRealmByPrincipalSid(DirectoryServiceProvider provider, SecurityId secId)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{
			// The counters are keyed by the provider's class name, not by the instance, so every
			// provider of one class shares them.
			String providerName = ProviderUtil.getClassName(provider.getClass());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					"GetRealmBySid", "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					"GetRealmBySid", "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					"GetRealmBySid", "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			byte[] sid = secId.getBytes();
						
			// methodName is built only when some trace is on and stays null otherwise; only the
			// trace branches read it.
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.getRealmByUniqueId({1})", providerName, secId.toString());
				if (isModerateTraceEnabled)
				{
					String msg = MessageFormat.format("Calling {0}", methodName);
					logger.traceModerate(msg);
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			String realmName = provider.getRealmByUniqueId(sid);
			
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				// The returned value is appended only at detail level, so moderate trace shows the
				// call without the realm name.
				if (logger.isDetailTraceEnabled())
				{
					buf.append(";  Returned: ");
					buf.append(((realmName == null)? "<NULL> " : realmName));
				}

				logger.traceModerate(buf.toString());
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return realmName;
		}
		catch (NamingException nex)
		{
			// Both catch blocks only flag the failure for the finally block and rethrow the same
			// exception object.
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}
	
	

	/**
	 * The counter category depends on the parsed name format; for example, a name parsed as DN is
	 * counted under getUserByDN, so each provider entry point gets its own counters.
	 */
	private static UserInfo sspGetUserByName(DirectoryServiceProvider provider, 
			String userName, List requstedProperties, String unevalProperty)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{
			// The name is parsed before any counter is touched, because the counter category is
			// built from the format.
			PrincipalNameFormat nameFormat = ProviderUtil.getNameFormat(userName);
			String providerName = ProviderUtil.getClassName(provider.getClass());
			String pchMethodName = String.format("getUserBy%s", nameFormat.toString());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					pchMethodName, "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					pchMethodName, "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					pchMethodName, "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			// The requested list is filtered through the user table before the call, so a
			// group-only name such as Users never reaches a user lookup.
			String[] searchProperties = getSearchProperties(requstedProperties, unevalProperty, false);
									
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.getUserBy{1}({2})", providerName, nameFormat.toString(), userName);
				if (isModerateTraceEnabled)
				{
					StringBuffer buf = new StringBuffer(256);
					buf.append("Calling ");
					buf.append(methodName);
					buf.append(";  SearchProperties: ");
					for (int i=0; i < searchProperties.length; i++)
					{
						if (i > 0)
							buf.append(", ");
						buf.append(searchProperties[i]);
					}
					logger.traceModerate(buf.toString());
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			UserInfo userInfo = null;
			// DN, UPN and ShortName are the only formats dispatched; any other format leaves
			// userInfo null, which callers treat as not found.
			if (nameFormat == PrincipalNameFormat.DN)
			{
				userInfo = provider.getUserByDN(userName, searchProperties);
			}
			else if (nameFormat == PrincipalNameFormat.UPN)
			{
				userInfo = provider.getUserByUPN(userName, searchProperties);
			}
			else if (nameFormat == PrincipalNameFormat.ShortName)
			{
				userInfo = provider.getUserByShortName(userName,searchProperties);
			}
			
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				if (logger.isDetailTraceEnabled())
				{
					buf.append(";  Returned: ");
					buf.append((userInfo == null)? "<Empty> " : userInfo.toString());
				}

				logger.traceModerate(buf.toString());
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return userInfo;
		}
		catch (NamingException nex)
		{
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}

	
	/**
	 * Group counterpart of sspGetUserByName, with the same format dispatch and counters.
	 * Properties are filtered through the group table instead, so Groups and Users may be
	 * requested and Email is dropped.
	 */
	private static GroupInfo sspGetGroupByName(DirectoryServiceProvider provider, 
			String groupName, List requstedProperties, String unevalProperty)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{
			PrincipalNameFormat nameFormat = ProviderUtil.getNameFormat(groupName);
			String providerName = ProviderUtil.getClassName(provider.getClass());
			String pchMethodName = String.format("getGroupBy%s", nameFormat.toString());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					pchMethodName, "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					pchMethodName, "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					pchMethodName, "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			String[] searchProperties = getSearchProperties(requstedProperties, unevalProperty, true);
									
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.getGroupBy{1}({2})", providerName, nameFormat.toString(), groupName);
				if (isModerateTraceEnabled)
				{
					StringBuffer buf = new StringBuffer(256);
					buf.append("Calling ");
					buf.append(methodName);
					buf.append(";  SearchProperties: ");
					for (int i=0; i < searchProperties.length; i++)
					{
						if (i > 0)
							buf.append(", ");
						buf.append(searchProperties[i]);
					}
					logger.traceModerate(buf.toString());
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			GroupInfo groupInfo = null;
			if (nameFormat == PrincipalNameFormat.DN)
			{
				groupInfo = provider.getGroupByDN(groupName, searchProperties);
			}
			else if (nameFormat == PrincipalNameFormat.UPN)
			{
				groupInfo = provider.getGroupByUPN(groupName, searchProperties);
			}
			else if (nameFormat == PrincipalNameFormat.ShortName)
			{
				groupInfo = provider.getGroupByShortName(groupName,searchProperties);
			}
			
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				if (logger.isDetailTraceEnabled())
				{
					buf.append(";  Returned: ");
					buf.append((groupInfo == null)? "<Empty> " : groupInfo.toString());
				}

				logger.traceModerate(buf.toString());
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return groupInfo;
		}
		catch (NamingException nex)
		{
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}


	/**
	 * Looks up a user by raw SID bytes through getUserByUniqueId, counted under GetUserBySid; the
	 * string form of the SID is built only for trace.
	 */
	private static UserInfo sspGetUserBySid(DirectoryServiceProvider provider, 
			SecurityId secId, List requstedProperties, String unevalProperty)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{	
			String providerName = ProviderUtil.getClassName(provider.getClass());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					"GetUserBySid", "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					"GetUserBySid", "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					"GetUserBySid", "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			byte[] sid = secId.getBytes();
						
			String[] searchProperties = getSearchProperties(requstedProperties, unevalProperty, false);
												
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.getUserByUniqueId({1})", providerName, secId.toString());
				if (isModerateTraceEnabled)
				{
					StringBuffer buf = new StringBuffer(256);
					buf.append("Calling ");
					buf.append(methodName);
					buf.append(";  SearchProperties: ");
					for (int i=0; i < searchProperties.length; i++)
					{
						if (i > 0)
							buf.append(", ");
						buf.append(searchProperties[i]);
					}
					logger.traceModerate(buf.toString());
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			UserInfo userInfo = provider.getUserByUniqueId(sid,	searchProperties);
			
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				if (logger.isDetailTraceEnabled())
				{
					buf.append(";  Returned: ");
					buf.append((userInfo == null)? "<Empty> " : userInfo.toString());
				}

				logger.traceModerate(buf.toString());
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return userInfo;
		}
		catch (NamingException nex)
		{
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}


	/**
	 * Group counterpart of sspGetUserBySid, counted under GetGroupBySid, with properties filtered
	 * through the group table.
	 */
	private static GroupInfo sspGetGroupBySid(DirectoryServiceProvider provider, 
			SecurityId secId, List requstedProperties, String unevalProperty)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{	
			String providerName = ProviderUtil.getClassName(provider.getClass());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					"GetGroupBySid", "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					"GetGroupBySid", "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					"GetGroupBySid", "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			byte[] sid = secId.getBytes();
						
			String[] searchProperties = getSearchProperties(requstedProperties, unevalProperty, true);
						
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.getGroupByUniqueId({1})", providerName, secId.toString());
				if (isModerateTraceEnabled)
				{
					StringBuffer buf = new StringBuffer(256);
					buf.append("Calling ");
					buf.append(methodName);
					buf.append(";  SearchProperties: ");
					for (int i=0; i < searchProperties.length; i++)
					{
						if (i > 0)
							buf.append(", ");
						buf.append(searchProperties[i]);
					}
					logger.traceModerate(buf.toString());
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			GroupInfo groupInfo = provider.getGroupByUniqueId(sid, searchProperties);
			
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				if (logger.isDetailTraceEnabled())
				{
					buf.append(";  Returned: ");
					buf.append((groupInfo == null)? "<Empty> " : groupInfo.toString());
				}

				logger.traceModerate(buf.toString());
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return groupInfo;
		}
		catch (NamingException nex)
		{
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}


	/**
	 * Runs one page of a user search. pageSize arrives as a long and is narrowed to int for the
	 * provider; searchPrincipals only ever passes int values.
	 */
	private static PrincipalInfoSet sspSearchUsers(DirectoryServiceProvider provider, 
			String realmName, PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sort,
			String searchPattern, List requstedProperties, long pageSize, String continueFrom)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{	
			String providerName = ProviderUtil.getClassName(provider.getClass());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					"SearchUsers", "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					"SearchUsers", "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					"SearchUsers", "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			// No relation with any unevaluated property
			String[] searchProperties = getSearchProperties(requstedProperties, null, false);
										
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.searchUsers({1})", providerName, searchPattern);
				if (isModerateTraceEnabled)
				{
					StringBuffer buf = new StringBuffer(256);
					buf.append("Calling ");
					buf.append(methodName);
					buf.append(";  SearchProperties: ");
					for (int i=0; i < searchProperties.length; i++)
					{
						if (i > 0)
							buf.append(", ");
						buf.append(searchProperties[i]);
					}
					logger.traceModerate(buf.toString());
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			PrincipalInfoSet piSet = provider.searchUsers(realmName, searchPattern, searchAttribute,
					sort, (int)pageSize, searchProperties, continueFrom);
			
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				buf.append(" Returned ");
				// Moderate trace logs the number of entries and only the first one, cast to
				// UserInfo for its string form.
				if (piSet != null &&
					piSet.getPrincipalInfos() != null &&
					piSet.getPrincipalInfos().length != 0)
				{
					buf.append(piSet.getPrincipalInfos().length);
					buf.append(" items, 1: " + ((UserInfo)piSet.getPrincipalInfos()[0]).toString());
				}
				else
				{
					buf.append(" empty.");
				}

				logger.traceModerate(buf.toString());
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return piSet;
		}
		catch (NamingException nex)
		{
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}


	/**
	 * Group counterpart of sspSearchUsers, counted under SearchGroups, with properties filtered
	 * through the group table.
	 */
	private static PrincipalInfoSet sspSearchGroups(DirectoryServiceProvider provider, 
			String realmName, PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sort,
			String searchPattern, List requstedProperties, long pageSize, String continueFrom)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{
			String providerName = ProviderUtil.getClassName(provider.getClass());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					"SearchGroups", "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					"SearchGroups", "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					"SearchGroups", "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			// No relation with any unevaluated property
			String[] searchProperties = getSearchProperties(requstedProperties, null, true);
										
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.searchGroups({1})", providerName, searchPattern);
				if (isModerateTraceEnabled)
				{
					StringBuffer buf = new StringBuffer(256);
					buf.append("Calling ");
					buf.append(methodName);
					buf.append(";  SearchProperties: ");
					for (int i=0; i < searchProperties.length; i++)
					{
						if (i > 0)
							buf.append(", ");
						buf.append(searchProperties[i]);
					}
					logger.traceModerate(buf.toString());
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			PrincipalInfoSet piSet = provider.searchGroups(realmName, searchPattern, searchAttribute,
					sort, (int)pageSize, searchProperties, continueFrom);
					
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
				
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				buf.append(" Returned ");
				if (piSet != null &&
					piSet.getPrincipalInfos() != null &&
					piSet.getPrincipalInfos().length != 0)
				{
					buf.append(piSet.getPrincipalInfos().length);
					// Only the first entry is rendered, cast to GroupInfo, to keep the trace line
					// short.
					buf.append(" items, 1: " + ((GroupInfo)piSet.getPrincipalInfos()[0]).toString());
				}
				else
				{
					buf.append(" empty.");
				}

				logger.traceModerate(buf.toString());
			}
			
			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return piSet;
		}
		catch (NamingException nex)
		{
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}


	/**
	 * Called only from addSecIdFromAttributes, for providers that ProviderUtil.isWaltzProvider
	 * accepts; it asks for a group's membership by SID and is counted under
	 * GetGroupMembershipBySid.
	 */
	private static GroupInfo sspGetGroupMembershipBySid(DirectoryServiceProvider provider, 
			SecurityId secId, List requstedProperties)
		throws NamingException
	{
		Event pchRequestsFailed = null;
		Meter pchRequestsInProgress = null;
		Duration pchDuration = null;
		boolean pchFailed = false;
		String methodName = null;
		long sTime = 0;
		long eTime = 0;
		boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
		boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
		
		try
		{
			String providerName = ProviderUtil.getClassName(provider.getClass());
			
			if ( PCH.isRunning )
			{
				pchRequestsFailed = PCH.lookupEventByServerCategory(providerName,
					"GetGroupMembershipBySid", "Requests Failed");
				pchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
					"GetGroupMembershipBySid", "Requests In Progress");
				pchDuration = PCH.lookupDurationByServerCategory(providerName,
					"GetGroupMembershipBySid", "Requests", "Duration");
				pchDuration.start();
				pchRequestsInProgress.incrementValue(1);
			}
			
			byte[] sid = secId.getBytes();
			
			// No relation with any unevaluated property
			String[] searchProperties = getSearchProperties(requstedProperties, null, true);			
			
			if (isModerateTraceEnabled || isTimerTraceEnabled)
			{
				methodName = MessageFormat.format("{0}.getGroupMembershipByUniqueId({1})", providerName, secId.toString());
				if (isModerateTraceEnabled)
				{
					StringBuffer buf = new StringBuffer(256);
					buf.append("Calling ");
					buf.append(methodName);
					buf.append(";  SearchProperties: ");
					for (int i=0; i < searchProperties.length; i++)
					{
						if (i > 0)
							buf.append(", ");
						buf.append(searchProperties[i]);
					}
					logger.traceModerate(buf.toString());
				}
				
				if (isTimerTraceEnabled)
				{
					sTime = ProviderUtil.nanoTime();
				}
			}
			
			GroupInfo groupInfo = null;
			// A ConnectionsProvider is called through its own type. Any other provider must be a
			// VMMProvider, or the cast throws ClassCastException, which, being a RuntimeException,
			// is counted as a failed request.
			if (provider instanceof ConnectionsProvider)
			{
				ConnectionsProvider provd = (ConnectionsProvider)provider;
				groupInfo = provd.getGroupMembershipByUniqueId(sid, searchProperties);
			}
			else
			{
				VMMProvider provd = (VMMProvider)provider;
				groupInfo = provd.getGroupMembershipByUniqueId(sid, searchProperties);
			}
			
			if (isTimerTraceEnabled)
			{
				eTime = ProviderUtil.nanoTime();
			}
			
			if (isModerateTraceEnabled)
			{
				StringBuffer buf = new StringBuffer(256);
				buf.append("Called  ");
				buf.append(methodName);
				if (logger.isDetailTraceEnabled())
				{
					buf.append(";  Returned: ");
					buf.append((groupInfo == null)? "<Empty> " : groupInfo.toString());
				}

				logger.traceModerate(buf.toString());
			}

			if (isTimerTraceEnabled)
			{
				ProviderUtil.logTime(sTime, eTime, logger, CALL_PROVIDER, methodName);
			}
			
			return groupInfo;
		}
		catch (NamingException nex)
		{
			pchFailed = true;
			throw nex;
		}
		catch (RuntimeException rex)
		{
			pchFailed = true;
			throw rex;
		}
		finally
		{
			if ( PCH.isRunning )
			{
				if (pchFailed)
					pchRequestsFailed.recordEvent();
					
				pchRequestsInProgress.incrementValue(-1);
				pchDuration.stop(true);
			}
		}
	}


	/**
	 * Builds the array sent to the provider. A null request list falls back to the default scalar
	 * properties for the kind, names outside the kind's table are dropped, Id is always added, and
	 * duplicates collapse in the HashSet, so the array order is unspecified. Example: a user
	 * request of [Name, Users, Name] with unevalProperty Email yields Name, Id and Email in some
	 * order; Users is dropped as group-only.
	 */
	private static String[] getSearchProperties(List requestProperties, String unevalProperty, boolean isGroup)
	{
		if(requestProperties==null )
			requestProperties = BaseDirectoryRetriever.getScalarProperties(isGroup);

		Set set = new HashSet();

		Iterator iter = requestProperties.iterator();
		while (iter.hasNext()) 
		{
			String propName = (String)iter.next();
			if (isRelatedProperty(propName, isGroup))
			{
				set.add(propName);
			}
		}
				
		set.add("Id"); // always requested
		
		if(unevalProperty != null && isRelatedProperty(unevalProperty, isGroup))
			set.add(unevalProperty);			
		
		return (String[])set.toArray(new String[set.size()]);
	}

	/**
	 * The lookup is a case-sensitive key check in the table for the kind, so only the exact
	 * spellings used in the static block count as related.
	 */
	private static boolean isRelatedProperty(String propertyName, boolean isGroup)
	{
		if (isGroup)
		{
			return gGroupPropertyMap.containsKey(propertyName);
		}
		else
		{
			return gUserPropertyMap.containsKey(propertyName);
		}
	}


	/**
	 * Turns one provider record into a SecurityPrincipal. With topLevel true, the unevaluated
	 * property may expand into collections of principals; those nested principals are built with
	 * topLevel false, so expansion stops after one level. Scalar values are copied only for the
	 * names in requestedProperties, and everything goes to SecurityProvider.buildPrincipal.
	 */
	private static SecurityPrincipal getPrincipalFromAttributes(
			DirectoryServiceProvider provider, List requestedProperties,
			String unevalProperty, PrincipalInfo principalInfo, boolean isGroup,
			boolean topLevel, DomainContext ctx) throws NamingException
	{
		GroupInfo groupInfo = null;
		UserInfo userInfo = null;
		if (isGroup)
		{
			groupInfo = (GroupInfo) principalInfo;
		} else
		{
			userInfo = (UserInfo) principalInfo;
		}

		byte[] sid = principalInfo.getId();
		// Id is the string form of the SID bytes and is taken for every principal, whatever was
		// requested.
		String id = new SecurityId(sid).toString();
		String shortName = null;
		String displayName = null;
		String distinguishedName = null;
		String name = null;
		String emailAddress = null; // Only for users
		ArrayList users = null;
		ArrayList groups = null;
		ArrayList memberOfGroups = null;

		if (topLevel)
		{
			// MemberOfGroups expands for users and groups alike, always into groups; Groups and
			// Users expand only for groups, into groups and users respectively. The name
			// comparisons here ignore case.
			if (unevalProperty != null && "MemberOfGroups".equalsIgnoreCase(unevalProperty)) 
				memberOfGroups = getCollectionFromAttribute(provider, requestedProperties,
					unevalProperty, principalInfo, true, ctx);
			
			if (isGroup)
			{
				if (unevalProperty != null && "Groups".equalsIgnoreCase(unevalProperty)) 
					groups = getCollectionFromAttribute(provider, requestedProperties, unevalProperty,
						principalInfo, true, ctx);
				
				if (unevalProperty != null && "Users".equalsIgnoreCase(unevalProperty)) 
					users = getCollectionFromAttribute(provider, requestedProperties, unevalProperty,
						principalInfo, false, ctx);
			}
		}

		// Values are read only for requested names, so fields that were not requested reach
		// buildPrincipal as null. Id is skipped because it was read above, and the collection
		// names need nothing here.
		Iterator iter = requestedProperties.iterator();
		while (iter.hasNext())
		{
			String propName = (String) iter.next();
			if ("Id".equals(propName))
			{
				continue;
			}
			else if ("Name".equals(propName)) 
			{
				name = principalInfo.getName();
			}
			else if ("DisplayName".equals(propName)) 
			{
				displayName = principalInfo.getDisplayName();
			}
			else if ("ShortName".equals(propName)) 
			{
				shortName = principalInfo.getShortName();
			}
			else if ("DistinguishedName".equals(propName)) 
			{
				distinguishedName = principalInfo.getDistinguishedName();
			}
			else if ("Email".equals(propName)) 
			{
				// Email exists only on UserInfo; for groups it stays null, and userInfo, which is
				// null for groups, is not touched.
				emailAddress = (isGroup) ? null : userInfo.getEmailAddress();
			}
			else if ("MemberOfGroups".equals(propName))
			{
				// Don't have to handle earlier because it was a "Eval" property
			} 
			else if ("Groups".equals(propName) && isGroup)
			{
				// Don't have to handle earlier because it was a "Eval" property
			}
			else if ("Users".equals(propName) && !isGroup)
			{
				// Don't have to handle earlier because it was a "Eval" property
			}
		}
		
		return SecurityProvider.buildPrincipal(requestedProperties, unevalProperty, isGroup, displayName,
				distinguishedName, id, memberOfGroups, groups, users, name, shortName, emailAddress);
	}

	/**
	 * Turns the entries of a collection attribute, each a DN or a SID string, into principals.
	 * Each distinct entry is resolved at most once per call, and entries that resolve to nothing
	 * are skipped instead of failing the whole collection.
	 */
	private static ArrayList getCollectionFromAttribute(
			DirectoryServiceProvider provider, List requestedProperties,
			String unevalProperty, PrincipalInfo principalInfo, boolean getGroups,
			DomainContext ctx) throws NamingException
	{
		if (principalInfo == null)
			return null;

		// The ProviderCache obtained for the domain context; this method reads and stores built
		// Group objects in it, while addSecIdFromAttributes uses the same cache for SIDs and
		// ParentsInfo.
		ProviderCache cache = ProviderCache.getInstance(ctx);
		
		ArrayList list = new ArrayList();
		GroupInfo groupInfo = null;
		UserInfo userInfo = null;

		boolean isGroup = (principalInfo instanceof GroupInfo);
		if (isGroup) 
		{
			groupInfo = (GroupInfo)principalInfo;
		} 
		else 
		{
			userInfo = (UserInfo)principalInfo;
		}

		Iterator<String> it = null;
		boolean isMemberOfGroups = false;
		// Groups and Users are read through groupInfo, so they need a GroupInfo record;
		// getPrincipalFromAttributes asks for them only when isGroup is true.
		if ("MemberOfGroups".equalsIgnoreCase(unevalProperty))
		{
			it = principalInfo.memberOfGroupsIterator();
			isMemberOfGroups = true;
		} 
		else if ("Groups".equalsIgnoreCase(unevalProperty)) 
		{
			it = groupInfo.groupsIterator();
		} 
		else if ("Users".equalsIgnoreCase(unevalProperty)) 
		{
			it = groupInfo.usersIterator();
		}

		// Local to this call: the same DN listed twice in one attribute is resolved once and
		// appears once in the result.
		HashSet<String> set = new HashSet<String>();
		while (it.hasNext()) 
		{
			String objectDN = it.next();

			if(objectDN == null)
				continue;

			if (set.contains(objectDN)) 
			{
				continue; // handle duplicate
			}
			
			set.add(objectDN);

			// Only parent groups are looked up in the cache; members listed under Groups or Users
			// are always fetched from the provider.
			if(isMemberOfGroups)
			{
				// See if we've already got it in the ProviderCache
				Group cachedGroup = cache.getGroup(objectDN);
				if(cachedGroup != null)
				{
					list.add(cachedGroup);
					continue;
				}
			}

			SecurityId secId = null;
			// asSidOrNull decides the lookup: a SID string goes to the by-SID call, and anything
			// else is treated as a name whose format sspGet*ByName detects.
			secId = SecurityId.asSidOrNull(objectDN);
			boolean isSid = (secId != null);
			PrincipalInfo subPrinInfo = null;
			if (getGroups) 
			{
				if (isSid)
				{
					subPrinInfo = sspGetGroupBySid(provider, secId, requestedProperties, unevalProperty);
				} 
				else 
				{
					// Name lookups pass null as the unevaluated property, while the SID lookups
					// above pass it on.
					subPrinInfo = sspGetGroupByName(provider, objectDN, requestedProperties, null);
				}
			} 
			else 
			{
				if (isSid)
				{
					subPrinInfo = sspGetUserBySid(provider, secId, requestedProperties, unevalProperty);
				} 
				else 
				{
					subPrinInfo = sspGetUserByName(provider, objectDN, requestedProperties, null);
				}
			}

			if (subPrinInfo == null)
				continue;

			// topLevel false stops the nested principal from expanding its own collections.
			SecurityPrincipal sp =				
				getPrincipalFromAttributes(provider, requestedProperties,
										   unevalProperty, subPrinInfo, getGroups, false, ctx);
			
			list.add(sp);
			
			// Save the parent groups in the ProviderCache if requested
			if(isMemberOfGroups && ProviderUtil.readParentGroupFromCache)
			{
				// For MemberOfGroups the principal was built with getGroups true, so it is a Group
				// and is stored under the same DN or SID string used for the lookup.
				Group theGroup = (Group)sp;
				cache.addGroup(objectDN, theGroup);
			}
		}

		return list;
	}

	/**
	 * Validate supplied search parameters
	 * @param searchPattern search pattern
	 * @param searchType search type
	 * @param searchAttribute search attribute
	 * @param sort sort type
	 * @throws EngineRuntimeException if supplied parameter values are inconsistent.
	 */
	protected static void validateSearchParameters(String searchPattern, 
			PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sort) 
	{
		// Nothing to check when no search parameter is given; otherwise
		// a search attribute is required and pattern and search type must match.
		boolean isValidPattern = false;
		// A pattern counts as given only when it is non-null and non-empty.
		if ( null != searchPattern && searchPattern.length() > 0 )
		{
			isValidPattern = true;
		}
		
		// Examples traced: all four null with an empty pattern passes here. An attribute and sort
		// with no type and no pattern also passes, reaching the end without a throw. A pattern
		// 'ab' with a type but no attribute fails on searchAttribute. An attribute and type with
		// an empty pattern fails on searchPattern. An attribute and pattern without a type fails
		// on searchType. An attribute alone fails again on searchAttribute.
		if ( ( null == searchType &&
			   null == searchAttribute &&
			   null == sort &&
			   false == isValidPattern ) )
		{
			return;
		}
		
		if ( null == searchAttribute )
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] {"searchAttribute", searchAttribute});
		}
		
		if ( false == isValidPattern && null != searchType )
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] {"searchPattern", searchPattern});
		}
				
		if ( true == isValidPattern && null == searchType )
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] {"searchType", searchType});
		}

		if ( null != searchAttribute && null == searchType && null == sort )
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] {"searchAttribute", searchAttribute});
		}
	}


	/**
	 * Adds the given principal's SID and then walks its MemberOfGroups entries depth first, adding
	 * each parent group's SID and recursing into that group's own parents. Entries may be SIDs or
	 * names; names become SIDs through the ProviderCache or a provider lookup, and the SIDs and
	 * ParentsInfo of fetched groups are stored in that cache for later calls.
	 */
	private static void addSecIdFromAttributes(DirectoryServiceProvider provider, 
			HashSet secIdSet, List requestedProperties, HashSet set, SecurityId sid,
			ParentsInfo parentsInfo, DomainContext ctx)
			throws NamingException
	{
		// Add the SID that's passed for this entity.
		secIdSet.add(sid);
		
		// For AD principals, every SID in the SID history is also added to the token, next to the
		// current SID.
		if (parentsInfo instanceof ADPrincipalParentsInfo)
		{
			List<byte[]> sidHistory = ((ADPrincipalParentsInfo)parentsInfo).getSidHistory();
			if (sidHistory != null && !sidHistory.isEmpty())
			{
				for (byte[] sidHistoryElem : sidHistory)
				{
					secIdSet.add(new SecurityId(sidHistoryElem));
				}
			}
		}

		boolean isWaltzProvider = ProviderUtil.isWaltzProvider(provider);

		// When the principal's record already lists its nested parents, a listed SID needs no
		// further walk. The flag comes from the principal being expanded at this level, so it can
		// differ from one level to the next.
		boolean containNestedGroups = parentsInfo.getPrincipal().containNestedParentGroups();

		ProviderCache cache = ProviderCache.getInstance(ctx);

		PrincipalInfo pi = parentsInfo.getPrincipal();
		Iterator<String> it = pi.memberOfGroupsIterator();
		while(it.hasNext())
		{
			String groupDnOrSid = it.next();

			if(groupDnOrSid == null)
				continue;

			// The set is shared across the recursion, so a group reached by two paths, or a cycle
			// such as A in B and B in A, is expanded only once.
			if(set.contains(groupDnOrSid))
			{
				continue; // handle duplicate
			}

			set.add(groupDnOrSid);

			// Now let's get the SID of this group
			SecurityId groupSecId = SecurityId.asSidOrNull(groupDnOrSid);
			boolean isSid = (groupSecId != null); // MemberOfGroups attribute could return SIDs	

			// Check to see whether this is the community membership role, 
			// if so, always add the current Security Id object to the list
			if (isSid) 
			{
				// Check whether it is a community membership role
				String ldapId = SIDConversion.sidToLdapId(groupDnOrSid);
				// Community role SIDs are added as they are and never expanded, whatever
				// containNestedGroups says.
				if (ProviderUtil.isCommunityRoleID(ldapId))
				{
					secIdSet.add(groupSecId);
					continue;
				}
				// Add the SID to the membership list directly if there is no need to get further membership 
				else if (containNestedGroups)
				{
					secIdSet.add(groupSecId);
					continue;
				}
			}
			else
			{
				// See if this group is already in the Security ID cache of the ProviderCache
				groupSecId = cache.getSecurityId(groupDnOrSid);
			}

			GroupInfo groupInfo = null;
			ParentsInfo groupParentsInfo = null;
			// ParentsInfo is cached under the same DN or SID string as the entry, and it is looked
			// up only once a SID is known.
			if (groupSecId != null) 
			{
				// See if we've already got them in the ProviderCache
				groupParentsInfo = cache.getParentsInfo(groupDnOrSid);
			}

			// Add the parent's groups attributes if we did not found
			// it in the cache or we were not able to get parentsInfo
			// from the cache.
			if (groupSecId == null || groupParentsInfo == null)
			{
				// Get the group Info
				if (isSid) 
				{
					// Providers accepted by isWaltzProvider use the membership call; all others
					// use the plain by-SID group lookup.
					if (isWaltzProvider) 
						groupInfo = sspGetGroupMembershipBySid(provider, groupSecId, requestedProperties);
					else 
						groupInfo = sspGetGroupBySid(provider, groupSecId, requestedProperties, null);
				} 
				else
				{
					groupInfo = sspGetGroupByName(provider, groupDnOrSid, requestedProperties, null);
				}

				if (groupInfo == null) 
					continue;

				// If we didn't got the group's SID, add it to the cache
				if (groupSecId == null) 
				{
					// Only name entries get here without a SID. The fetched group's Id supplies
					// it, and caching it under the name lets later walks skip this lookup.
					groupSecId = new SecurityId(groupInfo.getId());
					// Add the security Id to the provider Cache
					cache.addSecurityId(groupDnOrSid, groupSecId);

					if (logger.isDetailTraceEnabled()) 
					{
						logger.traceDetail("*** Adding '" + groupDnOrSid + "' in Security Id Cache.");
					}
				}

				if (groupParentsInfo == null)
				{
					// AD groups get ADPrincipalParentsInfo, so their SID history is added when the
					// recursion reaches them.
					if (groupInfo instanceof ADGroupInfo)
					{
						groupParentsInfo = new ADPrincipalParentsInfo(groupInfo);
					}
					else
					{
						groupParentsInfo = new ParentsInfo(groupInfo);
					}
					
					cache.addParentsInfo(groupDnOrSid, groupParentsInfo);
				}
			}

			// The recursive call adds groupSecId to secIdSet as its first step, so this is where
			// each walked group's SID enters the token.
			if (groupSecId != null && groupParentsInfo != null)
			{
				// Recursive call
				addSecIdFromAttributes(provider, secIdSet, requestedProperties,
						set, groupSecId, groupParentsInfo, ctx);
			}
		} // while
	} // addSecIdFromAttributes

	
	/**
	 * Search for principals in given realm whose name matched the search string pattern
	 * @param provider directory provider
	 * @param realmName directory realm
	 * @param searchPattern search pattern
	 * @param searchType search type
	 * @param searchAttribute search attribute
	 * @param sort sort type
	 * @param pageSize page size
	 * @param continueFrom position in search result to continue from
	 * @param requestedProperties List of requested properties names
	 * @param isGroupSearch search for groups (true) of users (false)
	 * @param ctx Domain context
	 * @return collection of matched principals
	 */
	private static PrincipalSet searchPrincipals(DirectoryServiceProvider provider,
			String realmName,	String searchPattern,
			PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sort,
			int pageSize, String continueFrom, List requestedProperties, boolean isGroupSearch, DomainContext ctx)
	{
		try
		{
			// A continuation equal to the literal end marker returns at once, without validation
			// or a provider call, with both spSet and continueFrom null.
			if ( ( null != continueFrom &&
				   true == continueFrom.equals("<<<END>>>") ) )
			{
				PrincipalSet ps = new PrincipalSet();
				ps.spSet = null;
				ps.continueFrom = null;
				return ps;
			}

			validateSearchParameters(searchPattern, searchType, searchAttribute, sort);
			
			// With a search type, its value decides where wildcards go. With E the escaped
			// pattern, value 2 gives E*, 4 gives *E*, 3 gives *E and 5 gives E; any other value
			// leaves the pattern as given, unescaped.
			if ( null != searchType )
			{
				switch(searchType.getValue())
				{
					case 2:
						searchPattern = ProviderUtil.escapeForSearchEx(searchPattern) + '*'; 
						break;
			
					case 4:
						searchPattern = '*' + ProviderUtil.escapeForSearchEx(searchPattern) + '*'; 
						break;
			
					case 3:
						searchPattern = '*' + ProviderUtil.escapeForSearchEx(searchPattern); 
						break;
			
					case 5:
						searchPattern = ProviderUtil.escapeForSearchEx(searchPattern);
						break;
					
					default:
						break;
				}
			}
			else if (null == searchPattern || 0 == searchPattern.length() )
			{
				searchPattern = "*";
			}
			else
			{
				searchPattern = ProviderUtil.escapeForSearchEx(searchPattern);
			}
	
			
			String className = (isGroupSearch) ? "Group" : "User";
			
			// The provider gets a copy of requestedProperties, so the sort property can be added
			// without changing the caller's list or the list used later to build principals.
			List searchProperties = new ArrayList();
			searchProperties.addAll(requestedProperties);
			
			// Sorting by display name or short name needs that value read from the directory; any
			// other attribute adds no sort property.
			if ( null != sort )
			{
				String sortingProperty = null;
				
				if ( PrincipalSearchAttribute.DISPLAY_NAME == searchAttribute )
				{
					sortingProperty = "DisplayName"; 
				}
				else if ( PrincipalSearchAttribute.SHORT_NAME == searchAttribute )
				{
					sortingProperty = "ShortName";	
				}
					
				if ( null != sortingProperty && false == searchProperties.contains(sortingProperty) )
				{
					// add the sorting attribute to the search properties so that its value is read
					searchProperties.add(sortingProperty);
				}
			}
			
			// A page size of zero or less falls back to the system property, or else to 499. For
			// example, pageSize 0 with the property unset sends 499 to the provider and caps the
			// built results at 499.
			if (pageSize <= 0)
			{
				String defaultPageSize = System.getProperty(DEFAULT_PAGE_SIZE);
				if (defaultPageSize != null)
				{
					pageSize = Integer.parseInt(defaultPageSize);
				}
				else 
				{
					pageSize = 499;
				}

				if ( logger.isModerateTraceEnabled() == true )
				{
					logger.traceModerate( "Principal search default page size = " + pageSize );
				}
			}
			
			if ( logger.isModerateTraceEnabled() == true )
			{
				logger.traceModerate( "Principal search page size = " + pageSize );
			}

			PrincipalInfoSet piSet = null;
			if (isGroupSearch)
			{
				piSet = sspSearchGroups(provider, realmName, searchAttribute, sort, searchPattern,
						searchProperties, pageSize, continueFrom);
			}
			else
			{
				piSet = sspSearchUsers(provider, realmName, searchAttribute, sort, searchPattern,
						searchProperties, pageSize, continueFrom);
			}

			ArrayList principals = new ArrayList();
			
			if ( null != piSet && piSet.getPrincipalInfos() != null &&
				 piSet.getPrincipalInfos().length > 0)
			{
				PrincipalInfo[] prinInfos = piSet.getPrincipalInfos();

				// The underlying provider might return more than pageSize results
				// if so we discard them since they are not needed.
				for (int i = 0; ( 0 == pageSize || i < pageSize ) && i < prinInfos.length; i++)
				{
					// Built with topLevel true but no unevaluated property, so search results
					// never expand member collections.
					Object principal = getPrincipalFromAttributes(provider, requestedProperties,
																  null, prinInfos[i], isGroupSearch,
																  true, ctx); 
					principals.add(principal);
				}
			}
			
			SecurityPrincipalSet spSet = new SubSetImpl(SecurityPrincipal.class, principals);
			PrincipalSet ps = new PrincipalSet();
			ps.spSet = spSet;
			// The provider's continuation token is returned for the next page; when piSet is null
			// the set is empty and continueFrom is null.
			ps.continueFrom = (null != piSet) ? piSet.getContinueFrom() : null;
			return ps;
		} catch (Exception e)
		{
			throw SecurityProvider.handleLDAPProviderExceptions("searchPrincipals",
																searchPattern, e);
		}
	}
	
} // DirectoryServiceDriver
