package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

/**
 * <code>AdamDirectoryProviderSub</code> is an LDAP provider that is specific to Microsoft ADAM.
 * It performs connections to the ADAM repository and return a filled/resolved
 * UserInfo or GroupInfo via the associated interface methods.
 */
public class AdamDirectoryProviderSub extends BaseDirectoryProvider
{
    ///////////////////////////////////////////////////////////////////////////
    // Static Members
    ///////////////////////////////////////////////////////////////////////////
    private static final Logger logger = Logger.getLogger(AdamDirectoryProviderSub.class, SubSystem.Security);

    // total search size step
    private static int stepSize = 100;

    /**
     * Constructor sets the ADAM attribute names and provider defaults.
     */
    public AdamDirectoryProviderSub() {

        // Attribute names are set here so initializeProvider can build its maps from them.
        ATTR_CN                           = "cn";
        DEFAULT_ATTR_OBJECT_SID          = "objectSid";
        ATTR_DISTINGUISHED_NAME          = "distinguishedName";
        ATTR_EMAIL                       = "mail";
        ATTR_MEMBER_OF                   = "memberOf";
        ATTR_MEMBER                      = "member";
        ATTR_OBJECT_CLASS                = "objectClass";
        NAMING_CONTEXTS                   = "namingContexts";

        mSupportReferral                  = false;

        // need not check SidAttrDN for group and user search
        checkSidAttrDN = false;
        // Binary SIDs come from the same attribute as the default SID.
        binarySidAttributeName = DEFAULT_ATTR_OBJECT_SID;

        // default LDAP page size
        defaultLdapPageSize = 999;
    }

    /**
     * initializeProvider composes User/Group property to ADAM attribute mapping.  This 
     * activity makes a distinction between the usages, however, the actual attributes 
     * are common (with few exceptions).
     * @throws EngineRuntimeException
     */
    protected void initializeProvider(DirectoryInfo[] dirInfos) throws EngineRuntimeException
    {
        // "Name" and "DistinguishedName" both map to the DN. "Groups" and "Users" both map to
        // member, so members are not split by type.
        try
        {
            // User property to ADAM attribute map
            mUserPropertyToAttributeMap.put( "Name",                   ATTR_DISTINGUISHED_NAME );
            mUserPropertyToAttributeMap.put( "DistinguishedName",      ATTR_DISTINGUISHED_NAME );
            mUserPropertyToAttributeMap.put( "Email",                  ATTR_EMAIL );
            mUserPropertyToAttributeMap.put( "MemberOfGroups",         ATTR_MEMBER_OF );

            // Group property to ADAM attribute map
            mGroupPropertyToAttributeMap.put( "Name",                  ATTR_DISTINGUISHED_NAME );
            mGroupPropertyToAttributeMap.put( "DistinguishedName",     ATTR_DISTINGUISHED_NAME );
            mGroupPropertyToAttributeMap.put( "MemberOfGroups",        ATTR_MEMBER_OF );
            mGroupPropertyToAttributeMap.put( "Groups",                ATTR_MEMBER );
            mGroupPropertyToAttributeMap.put( "Users",                 ATTR_MEMBER );

            // construct realmInfoArr from dirInfos
            mRealmInfoArr = resolveRealmInfos(dirInfos);

            hasAttrUniqueMemebr = false;
        }
        catch (EngineRuntimeException ex)
        {
            // EngineRuntimeException is rethrown as is. Anything else is wrapped as
            // E_UNEXPECTED_EXCEPTION with its cause.
            throw ex;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    @Override
    protected String getDefaultSearchableSid(byte[] sid) {
        return convertSidToSearchableSid(sid);
    }

    /**
     * Collect all groups that a user or group belongs to, using ranged retrieval
     * of the memberOf attribute, and store them on the principal info.
     * 
     * @param ctx
     * @param realmInfo
     * @param principalInfo
     * @param entryDN
     * @param oldEntry
     * @param isGroup
     * @throws NamingException
     */
    protected void addParentGroups(DirectoryContext ctx, RealmInfo realmInfo, PrincipalInfo principalInfo, String entryDN, Attributes oldEntry, boolean isGroup) throws NamingException 
    {
    	// The DN comes from the entry's attributes; entryDN is not used for it.
    	String dnValue = ProviderUtil.getRequiredAttribute( oldEntry, ATTR_DISTINGUISHED_NAME);
    	
        String baseDN = (isGroup) ? realmInfo.getGroupBaseDN() : realmInfo.getUserBaseDN();
        String baseFilter = (isGroup) ? realmInfo.getGroupSearchFilter() : realmInfo.getUserSearchFilter();
                
        baseFilter = updateFilter(baseFilter, ATTR_DISTINGUISHED_NAME);
                
        // The escaped DN fills the {0} placeholder of the filter.
        Object[] searchArgs = { ProviderUtil.escapeForSearchEx(dnValue) };
        String filter = MessageFormat.format(baseFilter, searchArgs);
    	
    	
    	int totalResults =  0;			// Total results found

    	int Start       =  0;		    // Starting record position
    	// The first pass requests values 0-99 (stepSize 100).
    	int Finish      =  stepSize-1;	// Ending record position
    	int Step		=  stepSize;	// Number of records to retrieve in a pass	
    	boolean Finished = false;	    // Have we found the end yet?
    	
    	List list = new ArrayList();
    	NamingEnumeration answer = null;

    	try	{
	    	// The loop ends when a search returns nothing, an entry has no attributes, or an
	    	// attribute ID ends in '*', meaning the final slice.
	    	while ( ! Finished )
			{		
				// Specify the ranged attribute 
		    	String Range = Start + "-" + Finish;
		    	// This asks the server for one slice of memberOf, for example
		    	// "memberOf;Range=100-199".
		    	String[] returnedAtts = { ATTR_MEMBER_OF + ";Range=" + Range };
		    	
		        SearchControls searchCtls = ProviderUtil.createSearchControlsEx(returnedAtts);
		        
		        // Run the search
		        answer = execSearch(ctx, baseDN, filter, searchCtls, realmInfo.getHost(), realmInfo.getPort());
		                                    
		        // Step through each entry returned by the search
		        if ( !answer.hasMore() ) Finished = true; // Empty result signals the end
		        
		        while (answer.hasMoreElements()) {
		            SearchResult sr = (SearchResult) answer.next(); 
		              
		            Attributes attrs = sr.getAttributes();
		            if ( attrs != null ) 
		            {  
		                // Step through each returned attribute 
                        if ( attrs.size() == 0 ) Finished = true; // Empty attribute signals the end
                        
		            	NamingEnumeration ae = attrs.getAll();
		                while (ae.hasMore()) 
		                {
		                    Attribute attr = (Attribute)ae.next();

		                    // a range ending in '*' is the last chunk
		                    if ( attr.getID().endsWith("*") ) Finished = true;
		                    
		                    // Returned IDs include the range option, so startsWith is used.
		                    if ( attr.getID().startsWith(ATTR_MEMBER_OF) )
		                    {
			                    NamingEnumeration e = attr.getAll();
			                        
			                    while (e.hasMore())
			                    {
			                    	String parent = (String)e.next();
			                    	
			                		list.add(parent);
			                		totalResults++; // Found another
			            		}
		                    }
		                }
		            }
		                  
		            // The window advances once per returned entry. A single matching entry moves
		            // it from 0-99 to 100-199.
		            Start  += Step;		// Re-position window to start
		            Finish += Step;		//  and the end of the next set
		        }	
			}
    	}
    	finally	{
    		// Closes the latest answer even if a search throws.
    		closeResources(answer, null);
    	}

		// Server order is kept, duplicates stay, and no values gives an empty array.
		String[] arr = (String[]) list.toArray(new String[list.size()]);
        principalInfo.setMemberOfGroups(arr);
    }


    /**
     * Retrieve a custom binary sid attribute and convert it to sid format.
     * @param entry
     * @param sidAttrName
     * @return byte[]
     * @throws NamingException
     */
    protected byte[] getPackedCustomBinarySid(Attributes entry, String sidAttrName) throws NamingException 
    {
        byte[] idByteArr = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
        // Custom attribute bytes are converted to SID format. The default SID path returns raw
        // bytes.
        byte[] sid = ProviderUtil.bytesToSidFormat(idByteArr );

        return sid;
    }

    /**
     * Get the default sid of a group or user when using default sid attribute and not 
     * check sid attribute in DN.
     * 
     * @param entry
     * @param sidAttrName
     * @param ctxt
     * @param realmInfo
     * @param isGroup
     * @return byte[]
     * @throws NamingException
     */
    protected byte[] getPackedDefaultSid(Attributes entry, String sidAttrName, InitialLdapContext ctxt, RealmInfo realmInfo, boolean isGroup) throws NamingException
    {
        byte[] idByteArr = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
    	return idByteArr;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Local Methods
    ///////////////////////////////////////////////////////////////////////////

    protected static String convertSidToSearchableSid(byte[] sid)
    {
    	// Each byte becomes "\" plus two uppercase hex digits; for example, byte 0xFF gives "\FF".
    	// The mask before shifting removes sign extension. An empty array gives "".
    	StringBuffer sb = new StringBuffer(sid.length * 2);
        for (int idx = 0; idx < sid.length; idx++)
        {
            sb.append("\\");
            sb.append(Integer.toHexString((sid[idx] & 0xF0) >> 4).toUpperCase());
            sb.append(Integer.toHexString(sid[idx] &   0x0F).toUpperCase());
        }

        return sb.toString();
    }   

}
