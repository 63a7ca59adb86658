package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.engine.collaboration.CollaborationConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides methods that help with checking access to documents / folders.
 */
public class VerifyAccess {
	
	/**
	 * 129 is 0x80 | 0x1, and both bits must be allowed in one entry. Folders need only 0x1. These
	 * are the same two bits that verifyViewDeny treats as a view deny.
	 */
	private static int DOCUMENT_REQUIRED_VIEW_RIGHTS = 129;
	private static int FOLDER_REQUIRED_VIEW_RIGHTS = 1;
    /**
     * Names the property that getObjectStore needs before the authenticated-users lookup.
     */
    private static String [] objectStoreProp = {"ObjectStore"};
    
    
	/**
	 * Check if a group has viewing rights on a document. 
	 * @param group Group to be checked for view permissions
	 * @param document document to be checked for View permissions
	 * @return true if group has access, false otherwise
	 * @throws Exception DB or network failure
	 */
    public static boolean groupHasAccess(Group group, Document document) throws Exception
    {
    	boolean hasAccess = false;
    	
    	if (document != null)
    	{
    		AccessPermissionList apl = document.get_Permissions();
    		Map results = new HashMap();
    		checkGroupAccess(group, apl, results, DOCUMENT_REQUIRED_VIEW_RIGHTS);
    		// True if the group, or any group it belongs to directly or transitively, passes. A
    		// view deny anywhere in that walk throws SecurityException out of this method instead
    		// of returning false.
    		hasAccess = results.containsValue(Boolean.TRUE);
    	}
    	return hasAccess;
    }
    
	/**
	 * Check if a group has viewing rights on a folder. 
	 * @param group Group to be checked for view permissions
	 * @param folder folder to be checked for View permissions
	 * @return true if group has access, false otherwise
	 * @throws Exception DB or network failure
	 */
    public static boolean groupHasAccess(Group group, Folder folder) throws Exception
    {
    	boolean hasAccess = false;
    	
    	if (folder != null)
    	{
    	   AccessPermissionList apl = folder.get_Permissions();
    	   Map results = new HashMap();
    	   checkGroupAccess(group, apl, results, FOLDER_REQUIRED_VIEW_RIGHTS); // VIEW_FOLDER
    	   hasAccess = results.containsValue(Boolean.TRUE);
    	}
    	return hasAccess;
    }

	/**
	 * Check if a group has specified viewing rights on folder (or document). 
	 * @param group group to be checked for view permissions
	 * @param apl an access permission list
	 * @param results a map of groups and boolean indicating if the group has access rights
	 * @param requiredRights one or more binary ORed bits indicating required rights
	 */
    public static void checkGroupAccess(Group group, AccessPermissionList apl, Map results, int requiredRights)
    {
    	// Groups already evaluated are skipped. This ends recursion on shared or cyclic
    	// memberships.
    	if (results.containsKey(group))
    	{
    		return;
    	}
    	// Check if group is explicitly Allowed / Denied view rights.
    	boolean hasAccess =  false;
     	String groupName = group.get_Name();
    	
    	Iterator it = apl.iterator();
    	while (it.hasNext())
    	{
    		AccessPermission p = (AccessPermission) it.next();
    		String grantee = p.get_GranteeName();
    	
    		// Grantees are matched by exact, case-sensitive name.
    		if (grantee.equals(groupName))
    		{
    			Integer mask = p.get_AccessMask();
    			
    			// Check deny
    			if (p.get_AccessType() == AccessType.DENY)
    			{
    		    	// Throws, which aborts the whole walk regardless of ALLOW entries found
    		    	// elsewhere. A deny of other bits is ignored.
    		    	verifyViewDeny(mask);
    		    }
    			else if ((mask & requiredRights) == requiredRights && p.get_AccessType() == AccessType.ALLOW)
    			{
    				// Set only when a single ALLOW entry holds every required bit. For example,
    				// for 129, separate entries of 0x1 and 0x80 grant nothing.
    				hasAccess = true;
    			}
    		}
    	}
    	// put group to the map of groups that are in the acl
    	results.put(group,hasAccess);
    	    	
    	// check the groups this group is a member of
    	GroupSet groups = group.get_Groups();
    	
    	// This group's result is stored before its parent groups are visited, so a membership
    	// cycle stops at the containsKey check.
    	if (!groups.isEmpty())
    	{
            Iterator ix = groups.iterator();

            while (ix.hasNext())
            {
               Group g = (Group) ix.next();
               checkGroupAccess(g, apl, results, requiredRights);
            }
    	}
    }

    /**
     * Performs a security check on the Authenticated Users group for a Folder
     * associated with a Library.
     * @param folder the Folder associated with a Library, on which to perform
     * the security check for the Authenticated Users group.
     * @return true if the Authenticated Users group has "View Folder" rights,
     * false if not.
     */
    public static boolean authenticatedUsersHaveAccess(Folder folder)
    {
       boolean hasAccess = false;

       if (folder != null)
       {
          AccessPermissionList apl = folder.get_Permissions();
          
          // If the ObjectStore property cannot be merged into the cached properties, the whole
          // object is refreshed instead. Other fetch errors propagate.
          if(!folder.getProperties().isPropertyPresent("ObjectStore")) {
             try {
                folder.fetchProperties(objectStoreProp);
             }
             catch (EngineRuntimeException e) {
                ExceptionCode eCode = e.getExceptionCode();
                if(eCode.equals(ExceptionCode.API_FETCH_MERGE_PROPERTY_ERROR)) {
                   folder.refresh();
                }
                else
                    throw e;
            }
          }
          
          // Used to look up the organization group name that the ACL is matched against.
          ObjectStore os = folder.getObjectStore();
          hasAccess = authenticatedUsersHaveAccess(apl, FOLDER_REQUIRED_VIEW_RIGHTS, os);
       }

       return hasAccess;
    }

    /**
     * Performs a security check on the Authenticated Users group for a Document
     * associated with a Library.
     * @param document the Document associated with a Library, on which to
     * perform the security check for the Authenticated Users group.
     * @return true if the Authenticated Users group has "View Document & Meta"
     * rights, false if not.
     */
    public static boolean authenticatedUsersHaveAccess(Document document)
    {
       boolean hasAccess = false;

       if (document != null)
       {
          AccessPermissionList apl = document.get_Permissions();
          
          if(!document.getProperties().isPropertyPresent("ObjectStore")) {
             try {
                document.fetchProperties(objectStoreProp);
             }
             catch (EngineRuntimeException e) {
                ExceptionCode eCode = e.getExceptionCode();
                if(eCode.equals(ExceptionCode.API_FETCH_MERGE_PROPERTY_ERROR)) {
                   document.refresh();
                }
                else
                    throw e;
            }
          }
          
          ObjectStore os = document.getObjectStore();
          hasAccess = authenticatedUsersHaveAccess(apl, DOCUMENT_REQUIRED_VIEW_RIGHTS, os);
       }

       return hasAccess;
    }
    
    /**
     * Performs a security check on the Authenticated Users group, using the
     * provided access permission list.
     * @param apl the AccessPermissionList to use for performing the security check.
     * @param requiredRights the required rights to determine if the Authenticated
     * Users group has access to an object.
     * @param os the ObjectStore used to look up the organization group.
     * @return true if the Authenticated Users group has the required rights,
     * false if not.
     */
    private static boolean authenticatedUsersHaveAccess(AccessPermissionList apl, int requiredRights, ObjectStore os)
    {
       boolean hasAccess = false;
       String authGroupName = CollaborationConfiguration.getOrganizationGroupMemberId(os);

       // A null or empty configured name falls back to the built-in authenticated-users grantee.
       if (authGroupName == null || authGroupName.length() == 0)
          authGroupName = "#AUTHENTICATED-USERS";

       if (apl != null)
       {
          Iterator it = apl.iterator();
          while (it.hasNext())
          {
             AccessPermission p = (AccessPermission) it.next();
             String grantee = p.get_GranteeName();

             if (grantee.equals(authGroupName))
             {
                Integer mask = p.get_AccessMask();

                // Check deny
                if (p.get_AccessType() == AccessType.DENY)
                {
                   // Unlike checkGroupAccess, a view deny here returns false rather than throwing
                   // to the caller.
                   try {
                      verifyViewDeny(mask);
                   }
                   catch (SecurityException e) {
                      return false;
                   }
                }
                else if ((mask & requiredRights) == requiredRights &&
                         p.get_AccessType() == AccessType.ALLOW)
                {
                   hasAccess = true;
                }
             }
          }
       }

       return hasAccess;
    }

    /**
     * Check if a user principal owns the right to view an object.
     * @param principal User principal
     * @param objRef ObjectReference of the Folder or Document
     * @param requiredRights one or more binary ORed bits indicating required rights
     * @return true if user has access, false otherwise
     */
    public static boolean userHasAccess(String principal, ObjectReference objRef, int requiredRights)
    {
       HandlerCallContext hcc = HandlerCallContext.getInstance();
       int access = hcc.getAccessAllowedFor(objRef, principal);

       // The access != 0 test matters only when requiredRights is 0. In that case (access & 0) ==
       // 0 always holds, so some right must still be granted.
       if(access != 0 && (access & requiredRights) == requiredRights)
       {
          return true;
       }
       // The message is built only when detail tracing is on.
       if (hcc.isDetailTraceEnabled())
          hcc.traceDetail("View rights are not granted principal: "  + principal + ", objref = " + objRef.toString());
       return false;
    }

	/**
	 * A deny of bit 0x1 or 0x80 throws SecurityException so that a deny ends the recursive scan at
	 * once. Callers either catch it and report no access or let it propagate.
	 */
	private static void verifyViewDeny(int mask)
	{
	    // A deny of either the 0x1 or the 0x80 right removes view access
	    if ((mask & 1) == 1 ||
	    	(mask & 0x80) == 0x80)
	    {
	    	throw new SecurityException();
	    }
	}

}
