package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapReferralException;

/**
 * Directory provider for OID; the constructor sets the LDAP attribute names and paging settings
 * that the base class and the methods below read.
 */
public class OIDProviderSub extends BaseDirectoryProvider
{
  private static final Logger logger = Logger.getLogger(OIDProviderSub.class, SubSystem.Security);

  private String mSidFilter;

  public OIDProviderSub()
  {
    this.DIRECTORY_PROVIDER_NAME = "OID";

    //Initialize LDAP attribute names
    ATTR_DISTINGUISHED_NAME = "dn";
    // The SID attribute must match the attribute named in mSidFilter and the one returned by the
    // naming-context search.
    DEFAULT_ATTR_OBJECT_SID = "orclguid";
    ATTR_UNIQUE_MEMBER = "uniqueMember";
    ATTR_MEMBER = "member";
    ATTR_EMAIL = "mail";
    ATTR_OBJECT_CLASS = "objectClass";
    // The first DUPLICATES_LENGTH characters of a continuation string are parsed as a number in
    // getPrincipalList; the rest is an attribute value.
    DUPLICATES_LENGTH = 10;
    mSupportReferral = false;
    addAdditionalBackSlashes = true;
    checkSidAttrDN= true;
    usePrincipalByDNEx = true;
    // Upper bound on each request made by _searchPrincipals, whatever the caller's page size.
    defaultLdapPageSize = 1010;
    setSidDashIndexes(new Integer[0]);
  }

  protected void initializeProvider(DirectoryInfo[] dirInfos) throws EngineRuntimeException
  {
    try
    {
      mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
      mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
      mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
      mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);

      mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
      mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
      mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);
      mGroupPropertyToAttributeMap.put("Groups", ATTR_UNIQUE_MEMBER);
      mGroupPropertyToAttributeMap.put("Users", ATTR_UNIQUE_MEMBER);

      // The {0} placeholder takes the SID value and matches on the same attribute as
      // DEFAULT_ATTR_OBJECT_SID.
      mSidFilter = "(orclguid={0})";
               
      // Resolve all the Directory infos in the Dir provider configuration
      mRealmInfoArr = resolveRealmInfos(dirInfos);
    }
    catch (EngineRuntimeException e)
    {
      // Rethrown unchanged so its exception code survives; any other Throwable is wrapped as
      // E_UNEXPECTED_EXCEPTION.
      throw e;
    }
    catch (Throwable t)
    {
      throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    }

  }

  @SuppressWarnings("rawtypes")
  protected Map createRealmForDirInfo(DirectoryInfo[] dirInfos) throws NamingException
  {
    //We return a map that has the root naming context DN's as keys and the Directory Info object as value
    Map realmInfoMap = new LinkedHashMap();

    for (int i = 0; i < dirInfos.length; ++i)
    {
      DirectoryInfo dirInfo = dirInfos[i];

      // Get naming contexts...

      InitialLdapContext context = null;
      DirectoryContext cntxt = null;

      NamingEnumeration entries = null;
      String baseDN = null;
      baseDN = dirInfo.getUserBaseDN();

      baseDN = ProviderUtil.normalizeDN(baseDN);
      ArrayList rootObjList = new ArrayList();

      String minNC = null;

      try
      {
        cntxt = getContext(dirInfo.getHost(), dirInfo.getPort(), dirInfo.getPrincipal(), dirInfo.getCredential(), dirInfo.isSSLEnabled(), null);

        String[] returningAtt =
        { DEFAULT_ATTR_OBJECT_SID };

        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        controls.setReturningAttributes(returningAtt);
        context = cntxt.getInitialLdapContext();
          
        // A one-level search under the empty base returns the top-level country, domain and
        // organization entries.
        entries = context.search("", "(|(objectClass=country)(objectClass=domain)(objectClass=organization))", controls);

        while (entries != null && entries.hasMore())
        {
          SearchResult res = (SearchResult) entries.next();
          String namingContextDN = res.getNameInNamespace();
          rootObjList.add(ProviderUtil.normalizeDN(namingContextDN));
        }
      }
      finally
      {
        // Runs even if the search throws, so the connection is always released.
        closeResources(entries, cntxt);
      }
        
      //Check to see if last DC of baseDN is in the rootObjList i.e root object of Directory information Base
      String suffixDN = baseDN.substring(baseDN.lastIndexOf(",") + 1);

      // Only a single-RDN root can match, e.g. base DN "cn=users,o=acme" gives "o=acme"; a base DN
      // without a comma is compared whole.
      if (rootObjList.contains(suffixDN))
      {
        minNC = suffixDN;
      }

      // No matching root means no realm for this directory, which fails the whole call.
      if (minNC == null)
      {
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.SECURITY_REALM_NOT_FOUND,
            new Object[]
            { " for base DN '" + baseDN + "'" });
      }
      if (logger.isSummaryTraceEnabled())
      {
        logger.traceSummary(" Found Security Realm: " + minNC);
      }

      // If key (realm name) exists already, do not overwrite.  We would like to use the DirectoryInfo
      // that was specified first.  Otherwise, just store the realm name and directory info object.
      if (!realmInfoMap.containsKey(minNC))
      {
        realmInfoMap.put(minNC, dirInfo);
      }
    }

    return realmInfoMap;
  }

  // Render a list of at most requestingSize principals and compute the continuation string
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected PrincipalInfoSet getPrincipalList(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties, NamingEnumeration entries,
      int requestingSize, String continueFrom, String searchAttribute, boolean isGroup) throws NamingException
  {
    PrincipalInfo pi = null;
    int begDupPos = 1;
    String begDupStr = null;

    if (continueFrom != null)
    {
      // the substring is the number of duplicates group names
      String dups = continueFrom.substring(0, DUPLICATES_LENGTH);
      begDupPos = Integer.parseInt(dups);

      // dup name string is the rest of the continueFrom
      begDupStr = continueFrom.substring(DUPLICATES_LENGTH);
    }

    String prevDupStr = null;
    String thisDupStr = null;
    int thisDupNum = 1;
    String newContinueFrom = null;
        
    List list = new ArrayList();

    int i = 0;
    try
    {
      // Reads the begDupPos - 1 skipped entries, then one entry past requestingSize so the loop
      // knows more remain; that extra entry is encoded into the continuation and never returned.
      for (i = 1; i <= (begDupPos + requestingSize) && entries.hasMore(); i++)
      {
        SearchResult entryResult = (SearchResult) entries.next();

        //Skip entries positioned before begDupPos
        if (i >= begDupPos)
        {
          Attributes entry = entryResult.getAttributes();
          if(entry.get(ATTR_DISTINGUISHED_NAME) == null)
          {
            // The DN may not come back as an attribute, so it is filled from the full name for the
            // conversion and for a "dn" search attribute.
            entry.put(ATTR_DISTINGUISHED_NAME, entryResult.getNameInNamespace());
          }
          // check duplicates
          thisDupStr = ProviderUtil.getRequiredAttribute(entry, searchAttribute);

          if (i == begDupPos)
          {
            // First record.
            // The first record of a new result set is different.
            // This record has the number of duplicates provided by the continuation string.
            thisDupNum = begDupPos;
          }
          else
          {
            // Runs of equal values, compared case-insensitively, are numbered 1, 2, 3 and so on; a
            // new value restarts at 1.
            if (thisDupStr.equalsIgnoreCase(prevDupStr))
              thisDupNum++;
            else
              thisDupNum = 1;
          }

          prevDupStr = thisDupStr;

          // we only save one more entry than the max number
          // requestingSize is not the real limit of the number of records being gathered
          if (i == (begDupPos + requestingSize))
          {
            // get new duplicate number for record 'rn+1'
            String newDupNum = getNumberString(thisDupNum);
            // The continuation is the count and value of the first unreturned entry.
            newContinueFrom = newDupNum + thisDupStr;
            break;
          }

          //Add the Entry to the PrincipalInfoSet list
          if (isGroup)
          {
            pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
          }
          else
          {
            pi = convertToUserInfo(context, realmInfo, requestedProperties, entry);
          }
            
          if (pi != null) list.add(pi);
        }
      }// end for
    }
    catch (SizeLimitExceededException ex)
    {
      // Handle Server-side Size Limit
      // When we get this exception, we return partial result set, so calculate the continue string
      String newDupNum = getNumberString(thisDupNum);
      // Built from the last entry read before the server limit stopped the enumeration.
      newContinueFrom = newDupNum + thisDupStr;

      // cut off the last one
      if (!list.isEmpty()) list.remove(list.size() - 1);

      if (logger.isModerateTraceEnabled())
        logger.traceModerate("OID search Exceeded OID Directory server-side limit, this means more entries are available " + ex.getMessage());
    }
    catch (LdapReferralException rex)
    {
    }

    if (logger.isModerateTraceEnabled())
    {
      logger.traceModerate("ContinueFrom: " + newContinueFrom);
    }

    // Printing to standard output happens only when the system property equals "true", ignoring
    // case.
    String printContString = System.getProperty("com.fentanix.engine.security.PrintContinuationString");

    if (printContString != null && printContString.equalsIgnoreCase("true"))
      System.out.println("ContinueFrom: " + newContinueFrom);

    PrincipalInfoSet piSet = new PrincipalInfoSet();

    piSet.setGroup(isGroup);
    piSet.setContinueFrom(newContinueFrom);
    piSet.setPrincipalInfos((PrincipalInfo[]) list.toArray(new PrincipalInfo[list.size()]));

    return piSet;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected PrincipalInfoSet _searchPrincipals(String realmDN, PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
      String searchPattern, String[] requestedProperties, int pageSize, String continueFrom, boolean isGroup) throws NamingException
  {
    
    PrincipalInfoSet newPrins = new PrincipalInfoSet();
    List list = new ArrayList();
    PrincipalInfoSet prins = null;
    
    int totalNumberOfRecordGot = 0;
    int requestSize = 0;
    
    do
    {
      if(prins != null)
      {
        // Each later request resumes from the previous call's continuation.
        continueFrom = prins.getContinueFrom();
      }
      requestSize = pageSize - totalNumberOfRecordGot;
      if(requestSize > defaultLdapPageSize)
      {
        requestSize = defaultLdapPageSize;
      }
      
      prins = searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties, requestSize, continueFrom, isGroup);
      
      list.addAll(Arrays.asList(prins.getPrincipalInfos()));
      totalNumberOfRecordGot = list.size();
    }while (totalNumberOfRecordGot < pageSize && prins.getContinueFrom() != null);
  
    //Fill the information
    newPrins.setGroup(isGroup);
    // The last call's continuation is returned, so the caller can resume after the gathered page.
    newPrins.setContinueFrom(prins.getContinueFrom());
    newPrins.setPrincipalInfos((PrincipalInfo[]) list.toArray(new PrincipalInfo[list.size()]));
    
    return newPrins;
  }

}
