/*
 * Adapts the inherited LDAP directory provider to one schema by fixing its attribute names and
 * flags, mapping principal properties to attributes, and building realms from configured
 * directories. Each configured user base DN is accepted only if its last RDN matches a root entry
 * found one level under the server root; the realm name is then widened by reverse-suffix
 * comparison so neighbouring base DNs get distinct names. User and group searches go to the
 * inherited searchPrincipals, and searchPrincipalsByPage tops up a short page by repeated ">="
 * searches. Continuation strings carry a DUPLICATES_LENGTH-character duplicate position followed
 * by the last attribute value; getPrincipalList writes them and searchPrincipalsByPage reads them.
 * When a result entry lacks a needed attribute, recheckCtxt runs a fresh subtree search for that
 * entry.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapReferralException;

public class EDirectoryProviderSub  extends BaseDirectoryProvider 
{
	private static final Logger logger = Logger.getLogger(EDirectoryProviderSub.class, SubSystem.Security);

	// constructor
	public EDirectoryProviderSub() 
	 {
		// Assigns the inherited attribute-name fields and feature flags; initializeProvider and
		// the search code below read them, so they hold the schema's names before any realm is
		// resolved.
		DIRECTORY_PROVIDER_NAME = "EDirectory";
		
		ATTR_CN = "cn";	
		// getPrincipalList stores each result's full DN in its attributes under this name, and the
		// "Name" and "DistinguishedName" properties map to it.
		ATTR_DISTINGUISHED_NAME = "DN";
		
		// Also the only attribute requested in the root-entry search in RealmDNValidator.validate.
		DEFAULT_ATTR_OBJECT_SID = "guID";
		
		ATTR_OBJECT_CLASS = "objectClass";
		ATTR_ENTRY_PERSON = "person";
		ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames"; 
		ATTR_ENTRY_GROUP_OF_UNIQUE_NAMES = "groupOfUniqueNames";
		
		ATTR_MEMBER_OF = "groupMembership";
		ATTR_MEMBER = "member";
	
		ATTR_EMAIL = "mail";
		
		// Stays false unless initializeProvider finds a "<attr>" membership filter.
		mIsMembershipAttr = false;	
		checkSidAttrDN = true;	
		usePrincipalByDNEx = true;
		binarySidAttributeName = DEFAULT_ATTR_OBJECT_SID;
		hasSupportForPagedSearch = true;
		descendingNotSupported = true;
		hasBackSlashInSid = true;
		// Continuation strings start with this many characters that are parsed with
		// Integer.parseInt as the duplicate position; the rest is the attribute value.
		DUPLICATES_LENGTH = 10;
		setSidDashIndexes(new Integer[]{});
	 }
	
	
	    @Override
	    public void initializeProvider(DirectoryInfo[] dirInfos) 
	    {
	        try 
	        {
	            mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
	            mUserPropertyToAttributeMap.put("DisplayName", ATTR_CN);
	           mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
	            mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
	           mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_MEMBER_OF);

	            mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
	            mGroupPropertyToAttributeMap.put("DisplayName", ATTR_CN);
	           mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
	           mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_MEMBER_OF);
	           mGroupPropertyToAttributeMap.put("Groups", ATTR_MEMBER);
	           mGroupPropertyToAttributeMap.put("Users", ATTR_MEMBER);

	            // resolveRealmInfos throws when no realm can be built, so index 0 exists below;
	            // only the first realm's membership filter is consulted.
	            mRealmInfoArr = resolveRealmInfos(dirInfos, EDIRECTORY_REALM_DN_VALIDATOR, false);

	            // If the configured group membership filter has the form "<attrName>", that
	            // attribute name replaces the default membership attribute for both user and group.
	            String membershipFilter = mRealmInfoArr[0].getGroupMembershipFilter();
	            if (membershipFilter == null) membershipFilter = "";
	            membershipFilter = membershipFilter.trim();  
	            int flen = membershipFilter.length();
	            // Example: "<groupMembership>" has length 17 and yields "groupMembership"; "<>"
	            // fails flen > 2 and leaves the default membership attribute in place.
	            if (flen > 2 && membershipFilter.charAt(0) == '<' && membershipFilter.charAt(flen-1) == '>') {
	                String membershipAttr = membershipFilter.substring(1,flen-1);  
	                mUserPropertyToAttributeMap.put("MemberOfGroups", membershipAttr);
	                mGroupPropertyToAttributeMap.put("MemberOfGroups", membershipAttr);
	                mIsMembershipAttr = true;
	            }
	        } 
	        catch (EngineRuntimeException e) 
	        {
	            // Engine exceptions (such as a realm not found) pass through unchanged; anything
	            // else is wrapped below.
	            throw e;
	        } catch (Throwable t) 
	        { 
	            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
	        }
	    }
	    
	    /**
	     * Created when the provider is constructed, so it exists before initializeProvider passes
	     * it to resolveRealmInfos.
	     */
	    private final RealmDNValidator EDIRECTORY_REALM_DN_VALIDATOR = new RealmDNValidator();

	    private class RealmDNValidator 
	    {
	        /**
	         * Lists the normalized DNs of country, domain and organization entries one level below
	         * the empty root DN, then returns baseDN's last RDN if it is among them, else null;
	         * the context and enumeration are closed in the finally block even when the search
	         * fails.
	         */
	        String validate(BaseDirectoryProvider prov, DirectoryInfo dirInfo, String baseDN) throws NamingException 
	        {
	            DirectoryContext context = null;
	            ArrayList rootObjList = new ArrayList();
	            NamingEnumeration entries = null;
	            String minNC = null;
	            try 
	            {
	                // Get the Naming Context for the User Base DN,  Validate that it is one of the
	                // Naming Context on the server.
	                context = prov.getContext(dirInfo.getHost(),
	                                          dirInfo.getPort(),
	                                          dirInfo.getPrincipal(),
	                                          dirInfo.getCredential(),
	                                          dirInfo.isSSLEnabled(),
	                                          null);
	                String[] returningAtt = { DEFAULT_ATTR_OBJECT_SID };
	                SearchControls controls = new SearchControls();
	                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	                controls.setReturningAttributes(returningAtt);
	                entries = context.getInitialLdapContext().search("", "(|(objectClass=country)(objectClass=domain)(objectClass=organization))", controls);
	                while (entries != null && entries.hasMore()) 
	                {
	                    SearchResult res = (SearchResult) entries.next();
	                    rootObjList.add(ProviderUtil.normalizeDN(res.getNameInNamespace()));
	                }
	            } 
	            finally 
	            {
	                prov.closeResources(entries, context);
	            }

	            // Example: "cn=users,o=acme" gives "o=acme"; a DN with no comma gives lastIndexOf
	            // -1, so the whole string is used.
	            String suffixDN = baseDN.substring(baseDN.lastIndexOf(",") + 1);
	            if (rootObjList.contains(suffixDN)) 
	            {
	                minNC = suffixDN;
	            }
	            return minNC;
	        }
	    }

	    /**
	     * Builds one RealmInfo per distinct normalized user base DN, in input order, and names
	     * each realm by the shortest DN suffix that separates it from its neighbours. With isTest
	     * set, duplicate, nested or misplaced-group configurations throw IllegalArgumentException
	     * instead of only being logged.
	     */
	    RealmInfo[] resolveRealmInfos(DirectoryInfo[] dirInfos, RealmDNValidator rdv, boolean isTest) throws NamingException {      
	        int dirCnt = dirInfos.length;
	        List realmInfoList = new ArrayList(dirCnt);
	        // Orders strings by their characters read from the end; when one is a suffix of the
	        // other, the shorter sorts first. Example: "o=a" against "ou=x,o=a" matches three
	        // chars, then returns 0 - 5, so "o=a" comes first; identical strings compare equal,
	        // which is what containsKey detects.
	        Map realmInfoMap = new TreeMap(new Comparator() {
	            public int compare(Object o1, Object o2) {
	                String s1 = (String)o1;
	                String s2 = (String)o2;
	                int inx1 = s1.length();
	                int inx2 = s2.length();
	                int minInx = (inx1 < inx2)? inx1 : inx2;
	                // Compare in reverse order, for convenience
	                while (--minInx > -1) {                  
	                    char c1 = s1.charAt(--inx1);
	                    char c2 = s2.charAt(--inx2);
	                    if (c1 != c2)
	                        return c1 - c2;
	                } 
	                return inx1 - inx2;
	            }});

	        // normalize the user base DN, validate that it is one of the Naming Context in Server and
	        // create RealmInfo with it.
	        String baseDN = null;
	        String minNC = null;
	        RealmInfo realmInfo = null;
	        for (int i = 0; i < dirCnt; i++)
	        {
	            DirectoryInfo dirInfo = dirInfos[i];
	            baseDN = dirInfo.getUserBaseDN();
	            // convert typed-name format to LDAP DN, if possible
	            baseDN = ProviderUtil.normalizeDN(baseDN);
	            // A null result means the base DN's last RDN is not a root entry, reported as a
	            // realm not found.
	            minNC = rdv.validate(this, dirInfo, baseDN);
	            if (minNC == null)
	            {
	                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.SECURITY_REALM_NOT_FOUND,
	                           new Object[] {" for base DN '" + baseDN + "'"});
	            }
	            // The realm name starts as the matched root RDN; qualifyRealmName may later
	            // replace it with a longer suffix of the base DN.
	            realmInfo = new RealmInfo(minNC,
	                                      dirInfo.getProvider(), 
	                                      dirInfo.getHost(), dirInfo.getPort(), 
	                                      dirInfo.getPrincipal(), dirInfo.getCredential(),
	                                      dirInfo.isSSLEnabled(),
	                                      dirInfo.getSSLSocketFactory(),
	                                      dirInfo.getUserBaseDN(), dirInfo.getUserSearchFilter(),
	                                      dirInfo.getUserShortNameAttribute(), dirInfo.getUserDisplayNameAttribute(),
	                                      dirInfo.getUserUniqueIDAttribute(),
	                                      dirInfo.getGroupBaseDN(), dirInfo.getGroupSearchFilter(),
	                                      dirInfo.getGroupMembershipFilter(), dirInfo.getGroupShortNameAttribute(),
	                                      dirInfo.getGroupDisplayNameAttribute(), dirInfo.getGroupUniqueIDAttribute(),
	                                      dirInfo.isRestrictMembershipToConfiguredRealms());
	            setBinaryAttrs(realmInfo, binarySidAttributeName);
	            // The first realm with a given base DN wins; the list keeps input order while the
	            // map is sorted, and both hold the same RealmInfo objects, so renaming through the
	            // map shows in the returned array.
	            if (!realmInfoMap.containsKey(baseDN)) 
	            {
	                realmInfoMap.put(baseDN, realmInfo);
	                realmInfoList.add(realmInfo);
	            } 
	            else 
	            {
	                logger.error("The same user base DN '" + baseDN + "' is used in two realms. The second realm is ignored.");
	                if (isTest) throw new IllegalArgumentException();
	            }
	        }
	        // Also guarantees the iterator below has a first entry.
	        if (realmInfoMap.size() == 0)
	            throw new EngineRuntimeException(ExceptionCode.E_FAILED, null);

	        // The base DNs are sorted by their reversed text, so neighbours share the longest common
	        // suffix. Each neighbouring pair is compared from the end; a base DN entirely contained in
	        // another is reported. Each realm name is then qualified with its base DN's common suffix,
	        // starting after the preceding ','.
	        Iterator iterator = realmInfoMap.entrySet().iterator();
	        Map.Entry entry = (Map.Entry)iterator.next();
	        String prevBaseDN = (String)entry.getKey();
	        RealmInfo prevInfo = (RealmInfo)entry.getValue();
	        int prevMin;
	        int prevIdx = prevBaseDN.length();      
	        if (iterator.hasNext()) {
	            do {
	                entry = (Map.Entry)iterator.next();
	                String currBaseDN = (String)entry.getKey();
	                RealmInfo currInfo = (RealmInfo)entry.getValue();

	                // prevMin carries the comma position found for this DN in the comparison with
	                // its previous neighbour, or its full length for the first DN.
	                prevMin = prevIdx;
	                prevIdx = prevBaseDN.length();
	                int currIdx = currBaseDN.length();
	                assert(prevIdx > 0 && currIdx > 0);
	                // Compare chars backwards, bear in mind exclusive positioning, length vs. index.
	                while (prevIdx > 0 && currIdx > 0 && prevBaseDN.charAt(--prevIdx) == currBaseDN.charAt(--currIdx));
	                // prevIdx reaching 0 with a comma just before the matched part of currBaseDN
	                // means prevBaseDN is a whole trailing RDN sequence of currBaseDN.
	                if (prevIdx == 0 && currIdx > 0 && currBaseDN.charAt(currIdx-1) == ',') {
	                    logger.error("One realm's user base DN '" + currBaseDN + "' is entirely contained within another realm's user base DN '" + prevBaseDN + "'. This might lead to duplicate shortnames.");
	                    if (isTest) throw new IllegalArgumentException();
	                }   
	                // position {prevIdx,currIdx} just before the immediately preceding ',', 
	                // or before entire string up to its preceding ','.    
	                while (prevBaseDN.charAt(prevIdx) != ',' && --prevIdx >= 0);
	                while (currBaseDN.charAt(currIdx) != ',' && --currIdx >= 0);
	                // Taking the smaller comma position keeps the suffix that separates prevBaseDN
	                // from both neighbours. Example: "ou=a,o=x" then "ou=b,o=x" mismatch at index
	                // 3, no comma precedes it, prevIdx becomes -1, so the first realm is named
	                // "ou=a,o=x" and, after the loop, the second "ou=b,o=x".
	                int commonMin = (prevIdx < prevMin)?prevIdx:prevMin; 
	                String qualName = prevBaseDN.substring(commonMin+1);
	                qualifyRealmName(prevInfo, qualName, isTest); 

	                prevBaseDN = currBaseDN;
	                prevInfo = currInfo;
	                prevIdx = currIdx;
	            } while (iterator.hasNext());
	        } else {
	            // With a single realm the qualifying name is just the last RDN, for example
	            // "o=acme" from "cn=users,o=acme", which equals the validated name and leaves it
	            // unchanged.
	            prevIdx = prevBaseDN.lastIndexOf(',');
	        }
	        String qualName = prevBaseDN.substring(prevIdx+1);
	        qualifyRealmName(prevInfo, qualName, isTest); 

	        return (RealmInfo[]) realmInfoList.toArray(new RealmInfo[realmInfoList.size()]);
	    }
	    
	    /**
	     * Replaces the realm name only with a longer qualifying name, then checks that the
	     * normalized group base DN equals the realm name or ends with it right after a comma.
	     * Example: realm "o=acme" and group base "ou=g,o=acme" give lengths 6 and 11, and
	     * charAt(4) is ','; a mismatch is logged, or throws when isTest is set.
	     */
	    private static void qualifyRealmName(RealmInfo info, String qualName, boolean isTest) {
	        String realmName = info.getRealmName();
	        if (realmName.length() < qualName.length()) {
	            realmName = qualName;
	            info.setRealmName(realmName);
	        }
	        // Check whether group base DN is a subtree of realm DN.
	        boolean isNotOk = true;
	        String groupBaseDN = info.getGroupBaseDN();
	        groupBaseDN = ProviderUtil.normalizeDN(groupBaseDN);
	        if (groupBaseDN.endsWith(realmName)) {
	            int lenRealmName = realmName.length();
	            int lenGroupBaseDN = groupBaseDN.length();
	            if (lenRealmName == lenGroupBaseDN || groupBaseDN.charAt(lenGroupBaseDN-lenRealmName-1) == ',')
	                isNotOk = false;  // An exact match or if the group base DN is below the realm DN, then it's also ok.
	        }
	        if (isNotOk) {
	            logger.error("A realm's group base DN '" + groupBaseDN + "' is not a subtree of the realm's DN '" + realmName + "'. This will make DN lookups for the group fail.");
	            if (isTest) throw new IllegalArgumentException();
	        }
	    }
	   
	  @Override
	public PrincipalInfoSet searchUsers(
	 				String realmDN, 
	 				String searchPattern, 
	 				PrincipalSearchAttribute searchProperty, 
	 				PrincipalSearchSortType sort, 
	 				int pageSize,
	 				String[] requestedProperties,
	 				String continueFrom) throws NamingException 
	  		{
	  	
		   // The inherited method takes searchProperty before searchPattern, the reverse of this
		   // method's parameter order; false selects user search.
		   return searchPrincipals(realmDN, searchProperty, sort, searchPattern,  requestedProperties, pageSize,
		                continueFrom, false) ;
	}
	  	  	
	@Override
	public PrincipalInfoSet searchGroups(
				 String realmDN, 
				 String searchPattern, 
				 PrincipalSearchAttribute searchProperty, 
				 PrincipalSearchSortType sort,
				 int pageSize, 
				 String[] requestedProperties, 
				 String continueFrom) throws NamingException 
		  		{

		     // Same delegation as searchUsers, with true selecting group search.
		     return searchPrincipals(realmDN, searchProperty, sort, searchPattern,  requestedProperties, pageSize,
		              continueFrom, true);
		
	}


	@Override
	protected byte[] getPackedDefaultSid(
			Attributes entry,
			String sidAttrName,
			InitialLdapContext ctxt,
			RealmInfo realmInfo,
			boolean isGroup)
					throws NamingException
	{
		// The raw bytes come from the entry, or from a fresh directory search when the entry does
		// not carry the attribute; convertSidString turns them into the packed form.
		byte[] idByteArr = getGuid(entry, sidAttrName, ctxt, realmInfo, isGroup);		
		return convertSidString(idByteArr);
	}

	private byte[] getGuid(
			Attributes entry,
			String attrName,
			InitialLdapContext ctxt,
			RealmInfo realmInfo,
			boolean isGroup)
					throws NamingException
	{
		byte[] idBytes = null;

		try
		{
			// getRequiredByteAttribute signals an absent attribute with EngineRuntimeException,
			// which leads to the re-search below.
			idBytes = ProviderUtil.getRequiredByteAttribute(entry, attrName);
		}
		catch (EngineRuntimeException e)
		{			
			// The attribute was not returned with the entry; look the entry up again.
			NamingEnumeration results = recheckCtxt(entry,attrName,ctxt,realmInfo,isGroup);			

			// Each search result overwrites idBytes, so the last result's value is returned; with
			// no results it stays null.
			while (results.hasMore()){
				SearchResult entryResult = (SearchResult)results.next();
				Attributes attrs = entryResult.getAttributes();
				idBytes = ProviderUtil.getRequiredByteAttribute(attrs, attrName);
			}
		}
		return idBytes;
	}
	
	
	/**
	 * Same fallback as getGuid for a string value: getAttributeValue is tried on the entry itself,
	 * then on each re-searched result, with the last result's value kept. getPrincipalList treats
	 * the returned strings "null" and "retainContinueFrm" as markers.
	 */
	private String chckRequiredAttriubute(
			Attributes entry,
			String attrName,
			InitialLdapContext ctxt,
			RealmInfo realmInfo,
			boolean isGroup,
			String searchPattern,
			String ContinueFrom)
					throws NamingException
	{
		String result = null;

		try
		{
			result= getAttributeValue(entry, realmInfo, attrName, ContinueFrom,searchPattern);
		}
		catch (EngineRuntimeException e)
		{		
			NamingEnumeration enumeration = recheckCtxt(entry,attrName,ctxt,realmInfo,isGroup);
			while (enumeration.hasMore()){
				SearchResult entryResult = (SearchResult)enumeration.next();
				Attributes attrs = entryResult.getAttributes();	
				result= getAttributeValue(attrs, realmInfo, attrName, ContinueFrom,searchPattern);
			}
		}
			return result;
	}
	
	/**
	 * Builds a filter by putting the value of the entry's first RDN into the realm's user or group
	 * search filter through MessageFormat's {0}, and searches the matching base DN's subtree for
	 * just attrName. Example: DN "cn=jdoe,ou=people,o=acme" gives "cn=jdoe", then "jdoe"; a filter
	 * "(cn={0})" becomes "(cn=jdoe)". The open enumeration goes back to the caller.
	 */
	private NamingEnumeration recheckCtxt(
			Attributes entry,
			String attrName,
			InitialLdapContext ctxt,
			RealmInfo realmInfo,
			boolean isGroup) throws NamingException
	{
			String[] returningAtt = new String[]{attrName};
			String baseDN = isGroup ? realmInfo.getGroupBaseDN() : realmInfo.getUserBaseDN();
			String baseFilter = isGroup ? realmInfo.getGroupSearchFilter() : realmInfo.getUserSearchFilter();			
						
			// Search for the entry by the value of the first RDN of its distinguished name.
			String searchString = getAttribute(realmInfo, entry, "DistinguishedName", isGroup, null,null);
			String [] dnString = searchString.split(",");
		    // Removes the first "cn" and then the first "=" from the RDN text.
		    searchString = dnString[0].replaceFirst("cn", "").replaceFirst("=", "");
		    Object[] values = {searchString};
			String filter= MessageFormat.format(baseFilter, values);
			SearchControls searchCtrls = new SearchControls();
			searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchCtrls.setReturningAttributes(returningAtt);			
			return ctxt.search(baseDN, filter, searchCtrls);		
	}

	@Override
	protected PrincipalInfoSet searchPrincipalsByPage(
			String searchPattern,
			String[] requestedProperties,
			int pageSize,
			String continueFrom,
			boolean isGroup,
			RealmInfo realmInfo,
			String baseDN,
			String searchAttribute,
			String filter,
			SearchControls searchCtrls,
			DirectoryContext context,
			PrincipalInfoSet pinfoSet)
					throws NamingException
	{
        	
        // Only a short page that is not null is topped up; a full page is returned untouched.
        if(pinfoSet.getPrincipalInfos() != null && pinfoSet.getPrincipalInfos().length < pageSize) { 
    	String oldString=null;
    	int loop = 1;
      // Keep searching from the continuation point until the page is full or no continuation is left.
      while (pinfoSet.getPrincipalInfos().length < pageSize && pinfoSet.getContinueFrom() != null){
      	PrincipalInfoSet pinfoSetLoop = null;
      	int continConstructionSetLength = pageSize - pinfoSet.getPrincipalInfos().length;
      	// A continuation of the literal text "null" falls back to the caller's original
      	// continueFrom.
      	String continueFrmString = pinfoSet.getContinueFrom().equals("null") ? continueFrom : pinfoSet.getContinueFrom();
      	int begDupPos=1;
      	
      	String continFromNew=null;
      	if(continueFrmString != null){
				String dups = continueFrmString.substring(0,DUPLICATES_LENGTH);
				begDupPos =  Integer.parseInt(dups);
				String continueFrmCopy = continueFrmString.substring(DUPLICATES_LENGTH);
				continFromNew = ProviderUtil.escapeForSearchEx(continueFrmCopy);
	      		// Seeing the same resume value twice in a row means the last pass added nothing,
	      		// so loop grows and the next search fetches a larger window past that run of equal
	      		// values.
	      		if(continFromNew.equals(oldString)){
	    			loop++;
	    		}
	      		oldString = continFromNew;
			}
   		
					
      	
		    Object[] args = { filter, searchAttribute, continFromNew };
			// Example: filter "(objectClass=person)", attribute "cn" and value "smith" give
			// "(&(objectClass=person)(cn>=smith))".
			String finalContinFilter = MessageFormat.format("(&{0}({1}>={2}))", args);
			int entriesSize = loop * pageSize;
			// Matches entryCount in getPrincipalList: begDupPos - 1 entries to skip, the window,
			// and one extra that yields the next continuation. Example: begDupPos 3, pageSize 20,
			// loop 1 gives 23.
			searchCtrls.setCountLimit(begDupPos - 1 + entriesSize + 1);
            NamingEnumeration entriesLoop = execSearch(context, baseDN, finalContinFilter, searchCtrls, realmInfo.getHost(), realmInfo.getPort());   
        	
        	
        	
        	try {
        		// Only the free slots of the page are requested as its page size, while
        		// entriesSize bounds how many entries it may read.
        		pinfoSetLoop = getPrincipalList(context, realmInfo, requestedProperties, entriesLoop, continConstructionSetLength, entriesSize, continueFrmString, searchAttribute, isGroup, searchPattern);
        	} finally {
        		entriesLoop.close();
        	}
        	int sizeInitial = pinfoSet.getPrincipalInfos().length;
        	int sizeLater=1;
            // The merged set always takes pinfoSetLoop's continuation, so the loop ends once a
            // pass returns none.
            pinfoSet = mergerPrincipalInfos(pinfoSet, pinfoSetLoop, pageSize);
        	sizeLater = pinfoSet.getPrincipalInfos().length;
    		// Progress resets the window back to one page.
    		if(sizeLater-sizeInitial > 0) loop = 1;
        	}
        }
        return pinfoSet;
	}
	
	/**
	 * Copies parent's entries, then child's, into an array sized for both, with the group flag
	 * taken from child. Checked case by case, the result's continuation is always child's: the
	 * child loop sets it when child has entries, and the final check sets it when child is empty.
	 */
	private PrincipalInfoSet mergerPrincipalInfos(PrincipalInfoSet parent, PrincipalInfoSet child, int pageSize){

			PrincipalInfoSet infoSet = new PrincipalInfoSet();
			// Parent entries come first, then the child's. The child's continuation wins when it
			// has one or adds no entries.
			int setSize = parent.getPrincipalInfos().length + child.getPrincipalInfos().length;
			PrincipalInfo[] infoObj = new PrincipalInfo[setSize];
			infoSet.setGroup(child.isGroup());
			for(int loop = 0; loop < parent.getPrincipalInfos().length; loop++){
				infoObj[loop] = parent.getPrincipalInfos()[loop];
				infoSet.setContinueFrom(parent.getContinueFrom()); 
			}
			for(int childLoop = 0; childLoop < child.getPrincipalInfos().length; childLoop++){
				infoObj[parent.getPrincipalInfos().length + childLoop] = child.getPrincipalInfos()[childLoop];
				infoSet.setContinueFrom(child.getContinueFrom()); 
				if(infoObj.length == pageSize)
					if(infoObj[pageSize-1] != null)
						break;
			}
			if(child != null ){
				if(child.getContinueFrom() != null || child.getPrincipalInfos().length == 0)
						infoSet.setContinueFrom(child.getContinueFrom());
				
				}
			
			infoSet.setPrincipalInfos(infoObj);

			return infoSet;
	}
	
	/**
	 * Reads up to entryCount results, skipping the first begDupPos - 1 already returned for the
	 * current value, and keys principals by DN in insertion order. It returns at most pageSize
	 * principals and a continuation built from the value at the extra entry, or at the entry that
	 * found the page full.
	 */
	private PrincipalInfoSet getPrincipalList(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties, NamingEnumeration entries,
			int pageSize, int sizeToFetch, String continueFrom, String searchAttribute, boolean isGroup, String searchPattern ) throws NamingException 
	    {
		
        // Parse the ContinueFrom...
			
			int begDupPos = 1;
			String begDupStr = null;
			if (continueFrom != null) {
				String dups = continueFrom.substring(0,DUPLICATES_LENGTH);
				begDupPos =  Integer.parseInt(dups);
				begDupStr = continueFrom.substring(DUPLICATES_LENGTH);
			}
			
			String prevDupStr = null;
			String thisDupStr = null;
			int thisDupNum = 1;
			String previousDN = "";
			String currentDN = "";
			
        // Prepare the return object, Read the entries...
        
        Map principalsByDn = null;
        String newContinueFrom = null;
        
        	// Access order is off, so results keep the order in which each DN first appeared.
        	principalsByDn = new LinkedHashMap(50, 0.5f, false);

        	int i = 0; 
        // Example: continuation "0000000002smith" (if the position is written as 10 digits) gives
        // begDupPos 2 and "smith"; with sizeToFetch 20 the count is 2 - 1 + 20 + 1 = 22.
        int entryCount = begDupPos - 1 + sizeToFetch + 1;
        try 
            {
        	
            	for (i = 1; i <= entryCount && entries.hasMore(); ++i) 
                {
                    SearchResult entryResult = (SearchResult)entries.next();
                    if (i >= begDupPos) //skip dup entries that line up with continueFrom
                        {
	                          Attributes entry = entryResult.getAttributes();
								currentDN = entryResult.getNameInNamespace();
								// Stores the full DN under the "DN" attribute name so DN-based
								// properties can be read from the attributes.
								entry.put(ATTR_DISTINGUISHED_NAME, currentDN);
		
								// A repeated DN reuses the value read for the previous entry
								// instead of reading it again.
								if (!(currentDN.equals(previousDN))){
									thisDupStr = chckRequiredAttriubute(entry,searchAttribute,context.getInitialLdapContext(),realmInfo,isGroup,searchPattern,begDupStr);                            
									if( thisDupStr.equals("null")){
		                        		// entry is not added
		                                continue;
	                                }
	                                else if(thisDupStr.equals("retainContinueFrm")){
	                                	// When the extra entry carries this marker, everything
	                                	// collected is dropped and the incoming continuation is
	                                	// kept, so the next call starts again from the same point.
	                                	if(i==entryCount){	                               
		                                	newContinueFrom = continueFrom;
		                                	principalsByDn.clear();
	                                	}
	                                	continue;
	                                }
								}
									
                            // thisDupNum counts consecutive entries sharing a value, compared
                            // case-insensitively; at the resume point it continues from begDupPos.
                            // Example: values a, b, b with page 2 and begDupPos 1 give counts 1,
                            // 1, 2, so the continuation is the position 2 followed by "b".
                            if (i == begDupPos)
                            {
                                thisDupNum = begDupPos;
                            }
                            else if (thisDupStr.equalsIgnoreCase(prevDupStr))
                            {
                                thisDupNum++;
                            }
                            else
                            {
                                thisDupNum = 1;
                            }
                            prevDupStr = thisDupStr;

                            if (i == entryCount)
                            {	
                                String newDupNum = getNumberString(thisDupNum);
                            	newContinueFrom = newDupNum + thisDupStr;
                                
                            }
                            else if (principalsByDn.size() == pageSize)
                            {
                                String newDupNum = getNumberString(thisDupNum);
                            	newContinueFrom = newDupNum + thisDupStr;                               
                                break;
                            }
                            else{
                            	PrincipalInfo pi = null;
		                        if (isGroup) 
		                        {
		                            pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
		                        }
		                        else 
		                        {  pi = convertToUserInfo(context, realmInfo, requestedProperties, entry, continueFrom, searchPattern);
		                        }
	
		                         previousDN = currentDN;
		                         // entries of the same group are merged into one GroupInfo
		                         if (principalsByDn.get(currentDN) == null) {
		                        	 principalsByDn.put(currentDN, pi); 
			                        } else if (isGroup) {
			                            GroupInfo previous = (GroupInfo)principalsByDn.get(currentDN);
			                            PrincipalInfo mergedPrincipal = mergeGroupInfo(pi, previous); 
			                            principalsByDn.put(currentDN, mergedPrincipal);
			                     }
		                     }
		            
                        }
                }
            }
            catch (SizeLimitExceededException ex) 
            {
            	// What was collected so far is still returned, with whatever continuation had been
            	// set, possibly null.
            	logger.error("Exceeded Edirectory Directory server-side limit " + i, ex);
            } 
            catch (LdapReferralException rex) 
            {
            	// Ignore any LDAP referrals
               }
        if (logger.isModerateTraceEnabled()) 
        {
            logger.traceModerate("ContinueFrom: " + newContinueFrom);
        }
        String printContString = System.getProperty("com.fentanix.engine.security.PrintContinuationString");
        // Setting the system property to "true", in any case, also prints each continuation to
        // standard output.
        if (printContString != null && printContString.equalsIgnoreCase("true")) 
        {
        	System.out.println("ContinueFrom: " + newContinueFrom);
        }
        PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(isGroup);
        piSet.setContinueFrom(newContinueFrom);
        piSet.setPrincipalInfos((PrincipalInfo[])principalsByDn.values().toArray(new PrincipalInfo[principalsByDn.size()]));
		return piSet;
    }
	
	/**
	 * Mutates and returns previous, the object already stored in the map: user lists are
	 * concatenated, previous first, with a null list treated as empty, and every other listed
	 * field is copied from current only where previous has null. Groups and memberOfGroups are not
	 * concatenated.
	 */
	private GroupInfo mergeGroupInfo(PrincipalInfo currentPrincipal, GroupInfo previous) 
	{

		   GroupInfo current = (GroupInfo)currentPrincipal;
		   
		   if(current.getUsers() != null){
			   if (previous.getUsers() == null) previous.setUsers(new String[0]);
			   
		   
	            String [] allListUsers = new String[previous.getUsers().length + current.getUsers().length];
	            int previousIter =0;
	            for (previousIter=0; previousIter<previous.getUsers().length; previousIter++){
	                allListUsers[previousIter] = previous.getUsers()[previousIter] ;
	            }
	            int currentIter = 0;
	            for (currentIter=0; currentIter<current.getUsers().length; currentIter++){
	                allListUsers[previousIter + currentIter] = current.getUsers()[currentIter] ;
	            }

	            previous.setUsers(allListUsers);
		   }
		   
	            //Set null values
		if (previous.getDisplayName() == null && current.getDisplayName() != null){
			previous.setDisplayName(current.getDisplayName());
		}
		
		if (previous.getDistinguishedName() == null && current.getDistinguishedName() != null){
			previous.setDistinguishedName(current.getDistinguishedName());
		}
	    
		if (previous.getGroups() == null && current.getGroups() != null){
			previous.setGroups(current.getGroups());
		}
		
		if (previous.getId() == null && current.getId() != null){
			previous.setId(current.getId());
		} 
		
		if (previous.getMemberOfGroups() == null && current.getMemberOfGroups() != null){
			previous.setMemberOfGroups(current.getMemberOfGroups());
		} 
		   
		if (previous.getName() == null && current.getName() != null){
			previous.setName(current.getName());
		}
		
		 
		if (previous.getShortName() == null && current.getShortName() != null){
			previous.setShortName(current.getShortName());
		}
		 
		return previous;
	}

}
