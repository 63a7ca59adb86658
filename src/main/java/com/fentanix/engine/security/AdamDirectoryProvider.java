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
 * <code>AdamDirectoryProvider</code> is an LDAP provider that is specific to Microsoft ADAM.
 * It performs connections to the ADAM repository and return a filled/resolved
 * UserInfo or GroupInfo via the associated interface methods.
 */
public class AdamDirectoryProvider extends BaseDirectoryProvider
{
    ///////////////////////////////////////////////////////////////////////////
    // Static Members
    ///////////////////////////////////////////////////////////////////////////
    private static final Logger logger = Logger.getLogger(AdamDirectoryProvider.class, SubSystem.Security);

    // total search size step
    private static int stepSize = 100;

    /**
     * Constructor sets the ADAM attribute names and provider defaults.
     */
    public AdamDirectoryProvider() {

        // These names are assigned in the constructor so they are in place before
        // initializeProvider builds the property maps from them.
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
        // Binary SIDs are read from the same attribute as the default SID.
        binarySidAttributeName = DEFAULT_ATTR_OBJECT_SID;

        // default LDAP page size
        defaultLdapPageSize = 999;

        DIRECTORY_PROVIDER_NAME = "ADAM Directory";
        
        setSidDashIndexes(new Integer[] {11, 15, 19});

        mIsMembershipAttr = true;
    }

    /**
     * initializeProvider composes User/Group property to ADAM attribute mapping.  This 
     * activity makes a distinction between the usages, however, the actual attributes 
     * are common (with few exceptions).
     * @throws EngineRuntimeException
     */
    protected void initializeProvider(DirectoryInfo[] dirInfos) throws EngineRuntimeException
    {
        // "Name" and "DistinguishedName" both map to the DN, so a principal's name is its DN.
        // "Groups" and "Users" both map to member.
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
            // EngineRuntimeException passes through unchanged. Any other Throwable is wrapped as
            // E_UNEXPECTED_EXCEPTION with its cause kept.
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
    	// The DN is read from the entry's attributes, not taken from entryDN.
    	String dnValue = ProviderUtil.getRequiredAttribute( oldEntry, ATTR_DISTINGUISHED_NAME);
    	
        String baseDN = (isGroup) ? realmInfo.getGroupBaseDN() : realmInfo.getUserBaseDN();
        String baseFilter = (isGroup) ? realmInfo.getGroupSearchFilter() : realmInfo.getUserSearchFilter();
                
        baseFilter = updateFilter(baseFilter, ATTR_DISTINGUISHED_NAME);
                
        // The DN is escaped before MessageFormat places it in the filter's {0} slot.
        Object[] searchArgs = { ProviderUtil.escapeForSearchEx(dnValue) };
        String filter = MessageFormat.format(baseFilter, searchArgs);
        
    	int totalResults =  0;			// Total results found

    	int Start       =  0;		    // Starting record position
    	// With stepSize 100, the first pass asks for values 0-99.
    	int Finish      =  stepSize-1;	// Ending record position
    	int Step		=  stepSize;	// Number of records to retrieve in a pass	
    	boolean Finished = false;	    // Have we found the end yet?
    	
    	List list = new ArrayList();
    	NamingEnumeration answer = null;

    	try	{
	    	// The loop stops on an empty result, on an entry with no attributes, or on a returned
	    	// attribute ID ending in '*', which marks the last slice.
	    	while ( ! Finished )
			{		
				// Specify the ranged attribute 
		    	String Range = Start + "-" + Finish;
		    	// The range option asks for one slice of memberOf, for example
		    	// "memberOf;Range=0-99".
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
		                    
		                    // The returned ID carries the range option, so a prefix match is
		                    // needed rather than equals.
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
		                  
		            // The window moves once per returned entry. With one matching entry, the next
		            // pass asks for 100-199.
		            Start  += Step;		// Re-position window to start
		            Finish += Step;		//  and the end of the next set
		        }	
			}
    	}
    	finally	{
    		// Closes the most recent answer even when a search throws.
    		closeResources(answer, null);
    	}

		// Values keep server order and duplicates are not removed. No values gives an empty array.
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
        // A custom attribute's bytes are converted to SID format, while the default SID is
        // returned raw.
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
    	// Each byte becomes a backslash and two uppercase hex digits, so {0x01, 0xAB} gives
    	// "\01\AB". Masking before the shift drops the sign extension of negative bytes. An empty
    	// array gives "".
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
