package com.fentanix.engine.security;

import com.fentanix.api.constants.AccessLevel;
import com.fentanix.api.constants.AccessRight;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Table of fifteen default descriptor templates, indexed by the constants below. Each instance
 * generates its own security ids, so createSD and getSecurityId must use the same instance for the
 * ids to match.
 */
public class InitialSecurity
{
    /**
     * Each constant is an index into desc. The values must stay dense from 0, and the object store
     * entry must remain the highest, because createInitialSDs stops just before it.
     */
    public static final int CDP_FCClassDef_Read_FCClassDef         = 0;
    public static final int CDP_FCClassDef_CIRead_FCClassDef       = 1;
    public static final int CDP_FCClassDef_None_None               = 2;
    public static final int DIP_FCDocument_View_FCDocument         = 3;
    public static final int DIP_FCAnnotation_View_FCAnnotation     = 4;
    public static final int DIP_FCCustom_Read_FCCustom             = 5;
    public static final int DIP_FCFolder_Read_FCFolder             = 6;
    public static final int DIP_FCDefault_Read_FCDefault           = 7;
    public static final int DIP_FCDefault_None_None                = 8;
    public static final int OP_FCDefault_Read_None                 = 9;
    public static final int OP_FCFolder_WriteFolder_None           = 10;
    public static final int DIP_FCFTask_Read_FCTask                = 11;
    public static final int DIP_FCBin_None_FCBin                   = 12;
    public static final int DIP_FCBinEntry_None_FCBinEntry         = 13;
    public static final int OP_FCObjectStore_Use_None              = 14;
    
    /**
     * Array size; must be one more than the highest index constant.
     */
    public static final int NUM_DESCRIPTORS                        = 15;

    protected Descriptor[] desc = null;


    /**
     * Template for one default descriptor: a permission source and one rights mask per grantee
     * kind. A mask of zero means no ACE is written for that grantee.
     */
    protected static class Descriptor
    {
        private Descriptor(PermissionSource ast, int adminRights, int generalUserRights,
            int creatorOwnerRights, int authUserRights, boolean initCreatorOwner)
        {
            this.ast = ast;
            this.adminRights = adminRights;
            this.generalUserRights = generalUserRights;
            this.creatorOwnerRights = creatorOwnerRights;
            this.authUserRights = authUserRights;
            this.initCreatorOwner = initCreatorOwner;
        }

        /**
         * Generated once per Descriptor, so repeated createSD calls on the same InitialSecurity
         * reuse this id.
         */
        protected Id                   secId                = Id.createId();
        protected PermissionSource     ast                  = null;
        protected int                  adminRights          = 0;
        protected int                  generalUserRights    = 0;
        protected int                  creatorOwnerRights   = 0;
        protected int                  authUserRights       = 0;
        protected boolean              initCreatorOwner     = false;
    }


    // creates every descriptor except the object store one, which is handled by updateObjectStoreSecurity
    public static void createInitialSDs(DBContext dbContext, List adminUsers, List generalUsers,
            InitialSecurity initialSecurity)
    {
        // Covers indexes 0 through 13.
        for (int i = 0; i < OP_FCObjectStore_Use_None; i++)
        {
            initialSecurity.createSD(dbContext, adminUsers, generalUsers, i);
        }
    }


    /**
     * Builds the template at index, persists it under that template's id and returns the id. index
     * must be 0 to 14, and the lists must hold SecurityId elements.
     */
    public Id createSD(DBContext dbContext, List adminUsers, List generalUsers, int index)
    {
        SecurityDescriptor sd = getSecurityDescriptor(index, adminUsers, generalUsers);
        SecurityServer.createSecDesc(dbContext, desc[index].secId, sd);
        return desc[index].secId;
    }

    
    // Update object store security settings. This method updates the specified object store with
    // "use object store" access for GeneralUsers and full control for AdminUsers.
    public static void updateObjectStoreSecurity(Id objectStoreId,
            List adminUsers, List generalUsers, InitialSecurity initialSecurity)
    {
        SecurityDescriptor sd = initialSecurity.getSecurityDescriptor(OP_FCObjectStore_Use_None,
                adminUsers, generalUsers);

        // 128 is only the starting capacity; the stream grows as needed.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(128);
        try
        {
            sd.serialize(new DataOutputStream(byteOut), true);
        }
        catch (Exception e)
        {
            // Any serialization failure becomes an unchecked exception before the object store is
            // touched, so nothing is saved.
            throw new RuntimeException("Unable to serialize security descriptor.");
        }
        // The serialized bytes become the object store's security descriptor attribute and are
        // saved to the GCD.
        GCDObject objectStore = GCDHelper.getObject(objectStoreId);
        GCDAttribute attr = objectStore.addAttribute(GCDAttributeId.SECURITY_DESCRIPTOR);
        attr.addValue(byteOut.toByteArray());
        GCDHelper.saveObject(objectStore);
    }


    /**
     * A null user list, or a zero mask, adds no ACEs for that grantee kind. Every ACE is an allow
     * ACE with the template's source. List elements must be SecurityId, or the cast fails.
     */
    private SecurityDescriptor getSecurityDescriptor(int index, List adminUsers, List generalUsers)
    {
        AccessControlList acl = new AccessControlList();

        if (generalUsers != null && desc[index].generalUserRights != 0)
        {
            Iterator iter = generalUsers.iterator();
            while(iter.hasNext())
            {
            	SecurityId sidUser = (SecurityId) iter.next();
                AccessControlEntry ace = new AccessControlEntry(desc[index].ast,
                    AceAccess.ACE_ACCESS_ALLOW, 0, desc[index].generalUserRights,
                    sidUser);

                        acl.addAce(ace);
            }
        }

        if (adminUsers != null && desc[index].adminRights != 0)
        {

            Iterator iter = adminUsers.iterator();
            while(iter.hasNext())
            {
            	SecurityId sidAdmin = (SecurityId) iter.next();
                AccessControlEntry ace = new AccessControlEntry(desc[index].ast,
                    AceAccess.ACE_ACCESS_ALLOW, 0, desc[index].adminRights,
                    sidAdmin);
                acl.addAce(ace);
            }
        }
        
        
        
        // Creator owner and authenticated users each get at most one ACE, whatever the lists hold.
        if (desc[index].creatorOwnerRights != 0)
        {
            AccessControlEntry ace = new AccessControlEntry(desc[index].ast,
                AceAccess.ACE_ACCESS_ALLOW, 0, desc[index].creatorOwnerRights,
                SecurityId.CREATOR_OWNER_ID);
            acl.addAce(ace);
        }

        if (desc[index].authUserRights != 0)
        {
            AccessControlEntry ace = new AccessControlEntry(desc[index].ast,
                AceAccess.ACE_ACCESS_ALLOW, 0, desc[index].authUserRights,
                SecurityId.AUTHENTICATED_USERS_ID);
            acl.addAce(ace);
        }

        // The third argument is CREATOR_OWNER_ID when initCreatorOwner is set, otherwise null.
        SecurityDescriptor newSD = new SecurityDescriptor(null, null,
            desc[index].initCreatorOwner ? SecurityId.CREATOR_OWNER_ID : null, acl);
        // The final ACE order comes from this sort, not from the order in which grantees were
        // added above.
        SecurityServer.sortAccessControlList(newSD);
        return newSD;
    }

    /**
     * Fills every slot of desc; a slot left null would fail in getSecurityDescriptor. OP_
     * templates use SOURCE_DEFAULT, all others SOURCE_DIRECT. Masks built with + equal a bitwise
     * OR only while the added right is not already in the level.
     */
    public InitialSecurity()
    {
        desc = new Descriptor[NUM_DESCRIPTORS];
        desc[CDP_FCClassDef_Read_FCClassDef] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_CLASS_DEF.getValue(),  // admin
                AccessLevel.READ.getValue(),                    // allow read to all users
                AccessLevel.FULL_CONTROL_CLASS_DEF.getValue(),  // full control for creator owner
                AccessRight.NONE.getValue(),                    // no right for authenticated user
                false);                                         // NOT creator owner initialized
                
        // General users get READ plus CREATE_INSTANCE, for example read access and the right to
        // create instances of the class.
        desc[CDP_FCClassDef_CIRead_FCClassDef] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_CLASS_DEF.getValue(),  // admin
                AccessLevel.READ.getValue()+AccessRight.CREATE_INSTANCE.getValue(),  // allow read and createobjects to all users
                AccessLevel.FULL_CONTROL_CLASS_DEF.getValue(),  // full control for creator owner
                AccessRight.NONE.getValue(),                    // no right for authenticated user
                false);                                         // NOT creator owner initialized

        desc[CDP_FCClassDef_None_None] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_CLASS_DEF.getValue(),  // admin
                AccessRight.NONE.getValue(),                    // no right for users
                AccessRight.NONE.getValue(),                    // creator owner
                AccessRight.NONE.getValue(),                    // no right for authenticated user
                false);                                         // NOT creator owner initialized

        desc[DIP_FCDocument_View_FCDocument] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_DOCUMENT.getValue(),   // admin
                AccessLevel.VIEW.getValue(),                    // general users
                AccessLevel.FULL_CONTROL_DOCUMENT.getValue(),   // creator owner
                AccessRight.NONE.getValue(),                    // authenitcated users
                true);                                          // INITIALIZE creator owner

        desc[DIP_FCAnnotation_View_FCAnnotation] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_ANNOTATION.getValue(),   // admin
                AccessLevel.VIEW.getValue(),                    // general users
                AccessLevel.FULL_CONTROL_ANNOTATION.getValue(),   // creator owner
                AccessRight.NONE.getValue(),                    // authenitcated users
                true);                                          // INITIALIZE creator owner

        desc[DIP_FCCustom_Read_FCCustom] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_CUSTOM.getValue(),   // admin
                AccessLevel.READ.getValue(),                    // general users
                AccessLevel.FULL_CONTROL_CUSTOM.getValue(),   // creator owner
                AccessRight.NONE.getValue(),                    // authenitcated users
                true);                                          // INITIALIZE creator owner

        desc[DIP_FCFolder_Read_FCFolder] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_FOLDER.getValue(),     // admin
                AccessLevel.READ.getValue(),                    // general users
                AccessLevel.FULL_CONTROL_FOLDER.getValue(),     // creator owner
                AccessRight.NONE.getValue(),                    // authenticated users
                true);                                          // INITIALIZE creator owner
                
        desc[DIP_FCDefault_Read_FCDefault] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_DEFAULT.getValue(),         // admin
                AccessLevel.READ.getValue(),                    // general users
                AccessLevel.FULL_CONTROL_DEFAULT.getValue(),         // creator owner
                AccessRight.NONE.getValue(),                    // authenticated users
                true);                                          // INITIALIZE creator owner

        desc[DIP_FCDefault_None_None] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_DEFAULT.getValue(),         // admin
                AccessRight.NONE.getValue(),                    // general users
                AccessRight.NONE.getValue(),                    // creator owner
                AccessRight.NONE.getValue(),                    // authenticated users
                true);                                          // INITIALIZE creator owner

        // The only template that gives authenticated users an ACE, here READ; creator owner gets
        // none.
        desc[OP_FCDefault_Read_None] = new Descriptor(PermissionSource.SOURCE_DEFAULT,
                AccessLevel.FULL_CONTROL_DEFAULT.getValue(),    // admin
                AccessLevel.READ.getValue(),                    // general users
                AccessRight.NONE.getValue(),                    // creator owner
                AccessLevel.READ.getValue(),                    // auth users
                false);                                         // NOT creator owner initialized

        desc[OP_FCFolder_WriteFolder_None] = new Descriptor(PermissionSource.SOURCE_DEFAULT,
                AccessLevel.FULL_CONTROL_FOLDER.getValue(),     // admin
                AccessLevel.WRITE_FOLDER.getValue(),            // general users
                AccessRight.NONE.getValue(),                    // creator owner
                AccessRight.NONE.getValue(),                    // auth users
                false);                                         // NOT creator owner initialized

        // Skipped by createInitialSDs; updateObjectStoreSecurity applies it instead.
        desc[OP_FCObjectStore_Use_None] = new Descriptor(PermissionSource.SOURCE_DEFAULT,
                AccessLevel.FULL_CONTROL_OBJECT_STORE.getValue(), // admin
                AccessLevel.USE_OBJECT_STORE.getValue(),        // general users
                AccessRight.NONE.getValue(),                    // creator owner
                AccessRight.NONE.getValue(),                    // auth users
                false);                                         // NOT creator owner initialized

        // DIP for Task
        desc[DIP_FCFTask_Read_FCTask] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessLevel.FULL_CONTROL_CUSTOM.getValue()+
                    AccessRight.CHANGE_STATE.getValue(),         // admin
                AccessLevel.READ.getValue(),                     // general users
                AccessLevel.FULL_CONTROL_CUSTOM.getValue()+
                    AccessRight.CHANGE_STATE.getValue(),         // creator owner
                AccessRight.NONE.getValue(),                    // authenticated users
                false);                                          // NO creator owner initialized

        desc[DIP_FCBin_None_FCBin] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessPermissionInfo.LEVEL_FULL_CONTROL_RECOVERY_BIN,  // admin
                AccessRight.NONE.getValue(),                    // general users
                AccessPermissionInfo.LEVEL_FULL_CONTROL_RECOVERY_BIN,         // creator owner
                AccessRight.NONE.getValue(),                    // authenticated users
                true);                                          // INITIALIZE creator owner

        desc[DIP_FCBinEntry_None_FCBinEntry] = new Descriptor(PermissionSource.SOURCE_DIRECT,
                AccessPermissionInfo.LEVEL_FULL_CONTROL_RECOVERY_ITEM,  // admin
                AccessRight.NONE.getValue(),                    // general users
                AccessPermissionInfo.LEVEL_FULL_CONTROL_RECOVERY_ITEM,         // creator owner
                AccessRight.NONE.getValue(),                    // authenticated users
                true);                                          // INITIALIZE creator owner

        return;
    }

    /**
     * index must be 0 to 14. Returns the id that createSD stores under, even before createSD has
     * run.
     */
    public Id getSecurityId(int index)
    {
        return desc[index].secId;
    }


	/**
	 * Converts list of string principals to list of sid principals if list of string principals is
	 * not empty, else, obtain list of sid principals from the domain security descriptor.
	 * 
	 * @param principals -
	 *            list of string principals
	 * @param isAdminList -
	 *            specifies whether the principals being converted are admin user/groups
	 * @return list of sid principals
	 */
	public static List<SecurityId> convertPrincipals(List<String> principals, boolean isAdminList)
	{
		List<SecurityId> securityIds = new ArrayList<SecurityId>();
		// A null or empty list falls back to the domain descriptor; the two sources are never
		// combined.
		if (principals != null && !principals.isEmpty())
		{

			Iterator<String> iter = principals.iterator();
			while (iter.hasNext())
			{
		          // Each string is resolved in list order, and duplicates are kept.
		          SecurityId sid = SecurityProvider.getSecurityId(iter.next());

				// authenticated users are not added to the admin list
				if (isAdminList && sid.equals(SecurityId.AUTHENTICATED_USERS_ID))
				{
					continue;
				}
				securityIds.add(sid);
			}
			// list of principals was not specified; take the grantees of the allow ACEs
			// of the domain security descriptor
		} else
		{
			SecurityDescriptor sdDomain = GCDHelper.getSecurityDescriptor(GCDHelper.getDomain());
			ArrayList aces = sdDomain.getDiscretionaryAcl().getAces();
			Iterator iter = aces.iterator();
			while (iter.hasNext())
			{
				AccessControlEntry ace = (AccessControlEntry) iter.next();
				// Deny ACEs never contribute grantees.
				if (ace.getAccessType() != AceAccess.ACE_ACCESS_ALLOW)
				{
					continue;
				}
				boolean add = false;
				if (isAdminList)
				{

					// Admin grantees need at least one of the two bits in 0x202; general users
					// need the bit with value 1. A grantee matching several ACEs is added once per
					// ACE.
					if ((ace.getAccessMask() & 0x202) != 0)
					{
						add = true;
					}
				} else
				{
					add = (ace.getAccessMask() & 1) != 0;
				}
				
				if (add)
				{
					securityIds.add(ace.getGrantee());

				}
			}
		}
		// May be empty, never null.
		return securityIds;
	}

}
