package com.fentanix.engine.security;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A Security Descriptor: owner, template id, protection information and a Discretionary ACL.
 * <br>
 * Only the Discretionary ACL is kept; a Mandatory ACL is read and discarded, and written as empty.
 */
public final class SecurityDescriptor
{
	private static final Logger logger = Logger.getLogger(SecurityDescriptor.class,SubSystem.Security); 
	protected static final byte SERIALIZED_VERSION_ONE = 1;
	protected static final byte SERIALIZED_VERSION_TWO = 2;
	protected static final byte SERIALIZED_VERSION_THREE = 3;
	
	// legacy flag: non-zero when everything is protected
	private byte isProtected = 0;	
	
	// a list of property ids indicating which properties are protected from being updated;
	// null when only the legacy representation is used
	private HashSet<Id> protectedFrom = null;
	
	private Id templateId = null;	// null or zero ID indicates not based off of a template
	private SecurityId owner = null;
	private AccessControlList discretionaryAcl = null;
	private byte[] bytes = null;
	private boolean readOnly = false;
	/**
	 * Identity marker, compared with == in the constructor and returned by getProtectedFrom. A set
	 * with equal contents is not treated as legacy protection. The one instance is shared by every
	 * descriptor, so callers must not add to it.
	 */
	private static HashSet<Id> LEGACY_PROTECTION_ON = new HashSet<Id>();
	
	private SecurityDescriptor()
	{
	}
	
	/**
	 * 	clone constructor
	 * @param copyFrom the securityDescriptor to clone
	 */
	public SecurityDescriptor(SecurityDescriptor copyFrom)
	{
		// readOnly and the cached bytes are not copied, so the copy is writable. The owner and
		// template id are shared references.
		this.isProtected = copyFrom.isProtected;
		this.templateId = copyFrom.templateId;
		this.owner = copyFrom.owner;
		// The DACL is copied, so changing the copy's ACEs leaves the source untouched.
		this.discretionaryAcl = new AccessControlList(copyFrom.getDiscretionaryAcl());
		
		if (copyFrom.protectedFrom != null)
		{
			this.protectedFrom = new HashSet<Id>(copyFrom.protectedFrom);
		}
	}
	
	/**
	 * Constructs a SecurityDescriptor from its components. <br>
	 * <br>
	 * @param protection a set of ids of properties that are protected
	 *        from updates, or the legacy marker set when everything is protected
	 *        (as produced by deserialize for the older format), or null.
	 *         
	 * @param templateId ID of the template SD to use for this SD. 
	 *                   templateId can be null or Id.ZERO_ID
	 * 
	 * @param owner the security id of the owner
	 * @param discretionaryAcl the DACL
	 */
	public SecurityDescriptor (HashSet<Id> protection,
		Id templateId,
		SecurityId owner,
		AccessControlList discretionaryAcl
		)
	{
		// Passing the result of getProtectedFrom() back in keeps legacy "everything protected".
		// Any other set is copied, so later changes to the caller's set do not reach this
		// descriptor.
		if (protection == LEGACY_PROTECTION_ON)
		{
			this.isProtected = 1;
		}
		else if (protection != null)
		{
			this.protectedFrom = new HashSet<Id>(protection);
		}
		
		// A null template id is normalized to Id.ZERO_ID, meaning no template.
		if (templateId == null)
		{
			this.templateId = Id.ZERO_ID;
		}
		else
		{
			this.templateId = templateId;
		}

		this.owner = owner;
		
		if (discretionaryAcl != null)
		{
			// Stored by reference: the caller's list becomes this descriptor's DACL.
			this.discretionaryAcl = discretionaryAcl;
		}
		else
		{
			this.discretionaryAcl = new AccessControlList();
		}
	}

	/**
	 * Creates a new Security Descriptor from a default
	 * @return instance of SecurityDescriptor
	 */
	public static SecurityDescriptor createFromDefault(SecurityDescriptor sourceSD,
			SecurityId owner)
	{
		AccessControlList acl = AccessControlList.createFromDefault(sourceSD.getDiscretionaryAcl(), owner);
		
		return new SecurityDescriptor(null, null,
				owner, acl);
	}

	/**
	 * creates a copy of the descriptor
	 * @return instance of SecurityDescriptor
	 */
	public static SecurityDescriptor createCopy(SecurityDescriptor sourceSD)
	{
		return new SecurityDescriptor(sourceSD);
	}

	/**
	 * Creates a new security descriptor for a subclass from the given one.
	 * @return instance of SecurityDescriptor
	 */
	public static SecurityDescriptor createSubclassSD(SecurityDescriptor sourceSD,
			SecurityId owner)
	{
		AccessControlList acl = AccessControlList.createForSubclass(sourceSD.getDiscretionaryAcl(), owner);
		return new SecurityDescriptor(null, null, owner, acl);
	}
	
	/**
	 * Flips the readOnly flag on this SD and its DACL.  Used when making
	 * a security descriptor immutable.
	 */
	void setReadOnly()
	{
		this.readOnly = true;
		// The DACL is locked too. Only methods that call checkReadOnly are blocked on the
		// descriptor itself.
		this.discretionaryAcl.setReadOnly();
	}
	
	/**
	 * Applies the template to this security descriptor, records the new template id
	 * and re-sorts the resulting ACL.
	 * 
	 * @param templateSD the template security descriptor
	 * @param preserveDirectACEs whether direct ACEs are kept
	 * @param newTemplateId the id of the applied template
	 */
	public void applyTemplate(SecurityDescriptor templateSD, boolean preserveDirectACEs, Id newTemplateId)
	{
		checkReadOnly();
		
		this.discretionaryAcl.applyTemplate( 
				templateSD.getDiscretionaryAcl(), this.owner, preserveDirectACEs);

		this.templateId = newTemplateId;
		this.bytes = null;

		// Sorting runs after the template ACEs are merged in, so their order is set here.
		SecurityServer.sortAccessControlList(this);
	}

	/**
	 * Create a new SecurityDescriptor for a class based on this instance and
	 * the supplied SecurityId, which becomes the new owner.
	 *  
	 * @param newOwner SecurityId to create new descriptor with
	 * @return SecurityDescriptor for subclass
	 */
	public SecurityDescriptor createSubclassSD(SecurityId newOwner)
	{
		AccessControlList acl = AccessControlList.createForSubclass(discretionaryAcl, newOwner);
		return new SecurityDescriptor (null, null, newOwner, acl);
	}
    
	/**
	 * @return instance of SecurityDescriptor
	 */
	public static SecurityDescriptor deserialize(DataInputStream in)
	{

		byte version = 0;
		HashSet<Id> protectedFrom = null;
		Id templateId = null;
		SecurityId owner = null;
		AccessControlList discretionaryAcl = null;
				
		try 
		{
			// we will be getting a 1 byte version number to start with
			version = in.readByte();
			if (version == SERIALIZED_VERSION_ONE)
			{
				throw new EngineRuntimeException(
					ExceptionCode.SECURITY_UNEXPECTED_VERSION, 
					Integer.toString(version));
			}
			else if (version == SERIALIZED_VERSION_TWO)
			{
				// Reads in the pack bits and restores protected 
				// to the boolean value
				byte packedBits = in.readByte();
				
				// Only whether a bit in 0x81 is set survives. serialize writes 0 or 1 back, not
				// the original packed byte.
				if ((packedBits & 0x81) != 0)
				{
					// something is protected, but we don't know what,
					// so treat it as everything being protected
					protectedFrom = LEGACY_PROTECTION_ON;
				}
			}
			else if (version == SERIALIZED_VERSION_THREE)
			{
				int protectedCount = in.readInt();
				
				// A count of zero leaves protectedFrom null, so the descriptor re-serializes as
				// version 2 with flag 0 rather than version 3.
				if (protectedCount != 0)
				{
					protectedFrom = new HashSet<Id> ();
					byte[] guidbytes;
					
					for (int i=0; i<protectedCount; ++i)
					{
						guidbytes = new byte[16];
						in.readFully (guidbytes);
						
						protectedFrom.add (new Id (guidbytes));
					}
				}
				else
					logger.traceDetail("Read SD with zero count of protected-from ids");
			}
			else
			{
				throw new EngineRuntimeException(
					ExceptionCode.SECURITY_UNEXPECTED_VERSION, 
					Integer.toString(version));
			}
			
			// The field order is sid length, template id, then sid bytes. serialize writes in the
			// same order, so both methods must change together.
			short sidLength = LittleEndianUtil.readShort(in);
			
			byte[] guidbytes = new byte[16];
			in.readFully(guidbytes);
			templateId = new Id(guidbytes);
					
			owner = null;
			
			if (sidLength != 0)
			{
				byte[] sidBytes = new byte[sidLength];
				in.readFully(sidBytes);
				
				owner = new SecurityId(sidBytes);
			}
		
			discretionaryAcl = AccessControlList.deserialize(in, version);
			// The return value is dropped, but the read is still needed to consume the bytes.
			AccessControlList.deserialize(in, version);	// read and discard the Mandatory ACL

			SecurityDescriptor sd = new SecurityDescriptor(protectedFrom, templateId, owner, discretionaryAcl);
			
			return sd;
		}
		catch (IOException e)
		{
			throw new EngineRuntimeException(e,
					ExceptionCode.SECURITY_EXCEPTION_READING_OBJECT, null);
		}
	}
	
	/**
	 * Compares two SDs by their serialized form.
	 * @return boolean
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SecurityDescriptor))
			return false;

		SecurityDescriptor sd = (SecurityDescriptor)obj;
		// Equality depends on the cached toBytes(). Any mutator that leaves bytes non-null makes
		// equals compare the old serialized form.
		return Arrays.equals(toBytes(), sd.toBytes());
	}

	/**
	 * Returns, as a 32 bit integer, all the rights in the Discretionary AccessControlList
	 * that are allowed to a grantee present in the caller's security context.
	 * 
	 * @return int
	 */
	protected int getAllowAccessRights()
	{
		int allows = 0;
		Iterator iter = discretionaryAcl.getAces().iterator();
		ServerCallContext context = CallState.getCallContext();
		
		while (iter.hasNext())
		{
			AccessControlEntry ace = (AccessControlEntry) iter.next();
			if ( !context.getSecurityContext().isSidPresent(ace.getGrantee()) )
				continue;
			
			if (ace.getAccessType() == AceAccess.ACE_ACCESS_ALLOW)
				allows |= ace.getAccessMask();
		} // for each ACE
		
		return allows;
	}

	/**
	 * Returns, as a 32 bit integer, all the rights in the Discretionary AccessControlList
	 * that are denied to a grantee present in the caller's security context.
	 *
	 * @return int
	 */
	protected int getDenyAccessRights ()
	{
		int denies = 0;
		Iterator iter = discretionaryAcl.getAces().iterator();
		ServerCallContext context = CallState.getCallContext();
		
		// Mandatory ACEs whose grantee is not in the context also count as denies.
		while (iter.hasNext()) 
		{
			AccessControlEntry ace = (AccessControlEntry) iter.next();
			if ( context.getSecurityContext().isSidPresent(ace.getGrantee()) )
			{
				if (ace.getAccessType() == AceAccess.ACE_ACCESS_DENY)
					denies |= ace.getAccessMask();

				continue;
			}
			
			// A mandatory ACE removes its rights exactly when the caller is not its grantee. If
			// the caller is present, only plain DENY entries count.
			if (ace.getAccessType() == AceAccess.ACE_ACCESS_MANDATORY)
				denies |= ace.getAccessMask();

		} // for each ACE
		
		return denies;
	}
	
	/**
	 * Returns the Discretionary ACL
	 * @return AccessControlList
	 */
	public AccessControlList getDiscretionaryAcl ()
	{
		return discretionaryAcl;
	}
	
	/**
	 * Returns, as a 32 bit integer, all the effective rights in the 
	 * Discretionary AccessControlList for the calling user.   
	 * Effective rights are determined by the context in which the
	 * application runs.
	 * 
	 * @return int
	 */
	public int getEffectiveAccess()
	{
		// One slot per PermissionSource, indexed by getValue(), so source values must stay within
		// 0 to 3.
		int[] allowed = {0,0,0,0};
		int[] denied = {0,0,0,0};
		
		ServerCallContext context = CallState.getCallContext();
		
		// With no call or security context nothing is granted, so isAccessGranted fails for any
		// non-zero request.
		if (context == null)
			return 0;

		SecurityContext securityContext = context.getSecurityContext();
		
		if (securityContext == null)
		{
			return 0;
		}
		
		ArrayList aces = discretionaryAcl.getAces();
		Iterator iter = aces.iterator();
		
		while (iter.hasNext())
		{
			AccessControlEntry ace = (AccessControlEntry) iter.next();	

			// Ignore inherit-only ACEs unless they come from the parent.
			if (ace.getInheritableDepth() <= -2 && ace.getSourceType() != PermissionSource.SOURCE_PARENT) 
			{
				continue;
			}
	
			if (securityContext.isSidPresent(ace.getGrantee()))
			{
				// Any type other than ALLOW is collected as a deny here, including mandatory
				// entries whose grantee is present.
				if (ace.getAccessType() == AceAccess.ACE_ACCESS_ALLOW)
					allowed[ace.getSourceType().getValue()] |= ace.getAccessMask();
				else
					denied[ace.getSourceType().getValue()] |= ace.getAccessMask();
			}
		}
		
		// Layers are applied from broadest to most specific, so a later layer can restore a right
		// an earlier one denied. Example: parent allow 0x3 and parent deny 0x1 give 0x2; a
		// template allow of 0x1 makes it 0x3; a direct deny of 0x2 leaves 0x1.
		int effectiveAccess = allowed[PermissionSource.SOURCE_PARENT.getValue()];    
		effectiveAccess &= ~denied[PermissionSource.SOURCE_PARENT.getValue()];       // Selectively remove parent rights.
		effectiveAccess |= allowed[PermissionSource.SOURCE_TEMPLATE.getValue()];  	 // Add template rights
		effectiveAccess &= ~denied[PermissionSource.SOURCE_TEMPLATE.getValue()]; 	 // Selectively remove template rights
		effectiveAccess |= allowed[PermissionSource.SOURCE_DEFAULT.getValue()]   	 // Add default and direct rights
							| allowed[PermissionSource.SOURCE_DIRECT.getValue()];
		effectiveAccess &= ~(denied[PermissionSource.SOURCE_DEFAULT.getValue()] 	 // Selectively remove default and direct rights
							| denied[PermissionSource.SOURCE_DIRECT.getValue()]);

		return effectiveAccess;
	}
	
	/**
	 * Get a SecurityDescriptor instance
	 * @return instance of SecurityDescriptor
	 */
	public static SecurityDescriptor getInstance (DBContext dbContext, Id secId)
	{
		// null when the descriptor could not be loaded.
		SDCacheEntry sdce =  SecurityServer.loadSecDesc (dbContext, secId);
		if (sdce != null)
		{
			return sdce.getSecurityDescriptor();
		}

		return null;
	}
	
	/**
	 * Creates Security Descriptor from the given AccessPermissionList.
	 * Owner will be the current user. Returns the new SecurityDescriptor.
	 */
	public static SecurityDescriptor createNewFromList(AccessPermissionList apl, String propName)
	{	
		// owner will be the current user, returned as a security id from the current call context
		ServerCallContext context = CallState.getCallContext();
		SecurityId userIdentity = context.getSecurityContext().getCurrentUserSid();
		
		// This creates an empty DACL
		SecurityDescriptor newSD = new SecurityDescriptor(null, null, userIdentity, null);
		
		// Each entry is built with no existing ACE, so AccessMask, AccessType and GranteeName must
		// all be present.
		if (apl != null)
		{
			AccessControlList acl = newSD.getDiscretionaryAcl();
			Iterator iter = apl.iterator();
			
			while (iter.hasNext())
			{
				AccessPermission ap = (AccessPermission) iter.next();
				acl.addAce(updateOrCreateAce(null, ap, propName));
			}
		}
		
		return newSD;
	}

	/**
	 * Applies a list of ListUpdate entries to the Discretionary ACL.
	 * @param list - list of ListUpdate entries
	 */
	public void updateAccessPermissionList(List list, String propName)
	{
		checkReadOnly();
		AccessControlEntry[] originalList = discretionaryAcl.toArray();
		
		if (list instanceof ListImpl.ListUpdates)
		{
			ListImpl.ListUpdates lupdates = (ListImpl.ListUpdates)list;
			// REPLACE appends a removal for every direct or default entry to the caller's own
			// list, so that list is mutated. Parent and template entries are never removed this
			// way.
			if (lupdates.getListMode() == ListMode.REPLACE)
			{
				// Add a removal for every current entry.  This will effectively clear
				// the AccessPermissionList before adding in the updates if any.
				for (int originalIndex = 0; originalIndex < originalList.length; originalIndex++)
				{
					AccessControlEntry ace = originalList[originalIndex];
					if ((ace.getSourceType() == PermissionSource.SOURCE_PARENT) ||
						(ace.getSourceType() == PermissionSource.SOURCE_TEMPLATE))
					{
						// Skip SOURCE_PARENTs and SOURCE_TEMPLATEs.
						continue;
					}
					list.add(new ListUpdate(2, null, originalIndex, -1));	// remove
				}
			}
		}
		
		// Checked after the REPLACE step, so a REPLACE with no other updates still clears the
		// direct and default entries.
		if ( list == null || list.size() < 1)
		{
			return; // no list updates to perform
		}

		int checkPos = 0;
		int entriesInList = 0;
		int origIndex = 0;
		
		// Works on a copy; the DACL is only touched after every update has been validated. Any
		// exception leaves the ACL unchanged.
		Object[] entries = (Object[])originalList.clone();
		
		// Marks each original index once used, so a second remove or update of the same entry
		// fails with E_CONFLICTING_OPERATION.
		Object[] conflicts = new Object[entries.length];
		Vector newList = new Vector();
		Iterator iter = list.iterator();
		ArrayList appends = new ArrayList();

		while (iter.hasNext())
		{
			ListUpdate lu = (ListUpdate) iter.next();							
			origIndex = lu.getOrigIndex();
			int newIndex = lu.getNewIndex();
			int action = lu.getAction();
			
			// Any update naming an existing entry must target a DEFAULT or DIRECT ACE. Parent and
			// template entries raise E_ACCESS_DENIED whatever the action.
			if (origIndex >= 0 && origIndex < entries.length)
			{
				// Entries already removed or moved by earlier updates are null.
				AccessControlEntry ace = (AccessControlEntry) entries[origIndex];
				if (ace != null)
				{
					if (ace.getSourceType() == PermissionSource.SOURCE_DEFAULT ||
							ace.getSourceType() == PermissionSource.SOURCE_DIRECT)
					{
						// Client can only set or remove DIRECTS or DEFAULTs
					}
					else
					{
						throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
					}
				}
			}
			
			if (2 == action)	// remove
			{
				if (origIndex >= 0 && origIndex < entries.length)
				{
					// two updates for the same index conflict
					if ( conflicts[origIndex] != null)
						throw new EngineRuntimeException(ExceptionCode.E_CONFLICTING_OPERATION); 
					conflicts[origIndex] = new Object();
					entries[origIndex] = null;
				}
				else
				{
					throw new EngineRuntimeException(
						ExceptionCode.E_BAD_INDEX,
						new Object[] {},
						ExceptionContext.E_INVALID_LIST_INDEX,
						new Object[] {new Integer(origIndex), "Permissions"});
				}
				continue;
			}
			
			if (1 == action || 3 == action)	// update an existing entry, optionally moving it
			{
				if (origIndex >= 0 && origIndex < entries.length)
				{
					// two updates for the same index conflict
					if ( conflicts[origIndex] != null)
						throw new EngineRuntimeException(ExceptionCode.E_CONFLICTING_OPERATION); 
					
					conflicts[origIndex] = new Object();
					
					// An in-place update stays in entries and is placed later by the fill loop.
					// Its final position can shift if moved or added entries claim earlier slots.
					if (newIndex == -1)
					{	
						// update in place
						entries[origIndex] = updateOrCreateAce((AccessControlEntry)entries[origIndex], 
								(AccessPermission)lu.getObject(),
								propName);
					}
					else
					{
						AccessControlEntry newAce = updateOrCreateAce((AccessControlEntry)entries[origIndex], 
								(AccessPermission)lu.getObject(),
								propName);
						
						entries[origIndex] = null;
						
						// Grows the vector with null slots up to newIndex; checkForNonNull then
						// rejects two updates aiming at the same slot.
						if ( newList.size() <= newIndex )
							newList.setSize(newIndex+1);
						
						checkForNonNull(newList, newIndex);
						newList.set(newIndex, newAce);
						
						entriesInList++;
						
					}
				}
				else
				{
					throw new EngineRuntimeException(
						ExceptionCode.E_BAD_INDEX,
						new Object[] {},
						ExceptionContext.E_INVALID_LIST_INDEX,
						new Object[] {new Integer(origIndex), "Permissions"});
				}
			}
			else if (0 == action )	// add
			{
			    // Adds without a position are kept aside and appended after all original entries
			    // are placed.
			    if (lu.getNewIndex() == -1)
			    {
			        appends.add(lu);
			    }
			    else 
			    {
					if ( newList.size() <= lu.getNewIndex() )
						newList.setSize(lu.getNewIndex()+1);
					
					checkForNonNull(newList, newIndex);
					AccessControlEntry newAce = updateOrCreateAce(null,(AccessPermission)lu.getObject(), propName);
					newList.set(newIndex, newAce);
					entriesInList++;
			    }
			}
			else
			{
				throw new EngineRuntimeException(
						ExceptionCode.TRANSPORT_WSI_INVALID_DEPENDENT_OBJ_ACTION,
						new Integer(lu.getAction()));
			}
		}

		// fill the remaining original entries into the free slots
		checkPos = 0;
		// Surviving originals fill the null slots in their original order, skipping slots taken by
		// moved or positioned entries.
		for (int lp = 0; lp < entries.length; ++lp)
		{
			if (entries[lp] != null)
			{
				while (true)
				{
					if ( newList.size() <= checkPos)
						newList.setSize(checkPos+1);

					if (newList.get(checkPos) == null)
					{												
						newList.set(checkPos++, entries[lp]);
						entriesInList ++;
						break;
					}
					else
						checkPos++;
				} // end while
			} // end if not null clone
		} // end foreach clone entry

		iter = appends.iterator();
		while (iter.hasNext())
		{
			ListUpdate lu = (ListUpdate) iter.next();
			AccessControlEntry newAce = updateOrCreateAce(null, (AccessPermission)lu.getObject(), propName);
			newList.add(newAce);
			entriesInList++;
		}
		
		// Any slot still null means a newIndex left a gap. Example: with two surviving entries, an
		// add at newIndex 5 gives size 6 but only 3 entries, so E_BAD_INDEX is thrown.
		if (entriesInList != newList.size())
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX);	
		}

		// Clearing only here keeps the earlier validation all-or-nothing.
		discretionaryAcl.clear();
		bytes = null;
		Iterator nIter = newList.iterator();
		while (nIter.hasNext())
		{
			discretionaryAcl.addAce((AccessControlEntry)nIter.next());
		} // for each ACE
	}

	public void dump(String title)
	{
		System.out.println ("**********" + title + "********************************");
		Iterator iter = discretionaryAcl.getAces().iterator();
		
		while (iter.hasNext())
		{
			AccessControlEntry ace = (AccessControlEntry) iter.next();

			System.out.println("Ace Grantee (" + SecurityProvider.getPrincipalName(ace.getGrantee()) + ")");
		}
		System.out.println ("******************************************");

	}

	/**
	 * Throws if the given position of the list is already occupied.
	 */
	private void checkForNonNull(List list, int pos) 
	{
		if (pos >= list.size()) 
		{
			return;
		} 

		if (list.get(pos) != null) 
		{
			throw new EngineRuntimeException (ExceptionCode.E_DUPLICATE_LIST_UPDATE, 
				new Integer(pos));
		}
	}
	
	/**
	 * Create a new ace or update an existing ace. If a new ace is created,
	 * then all the fields have to be provided. In an update case, only those
	 * fields which have changed are specified. If the parameter ace is not
	 * null, then the fields set in the apiAce will replace the fields in the
	 * original ace.
	 * 
	 * @param ace - ace to update. can be null in case we want to create a
	 *              new ace
	 * @param apiAce - API ACE to be converted into a internal rep ace
	 * @return - fully updated ace
	 */
	protected static AccessControlEntry updateOrCreateAce (AccessControlEntry ace, 
			AccessPermission apiAce,
			String propName)
	{
		// All values are required only when ace is null. Otherwise the
		// missing values will be picked up from the ace.
		
		Integer accessMask = null;
		AceAccess accessType = null;
		SecurityId granteeId = null;
		// Defaults to 0 for a new ACE, so InheritableDepth is reported missing only if the
		// property is present with a null value.
		Integer inheritableDepth = new Integer (0);
		
		if (null != ace)					
		{
			accessMask = new Integer(ace.getAccessMask());
			accessType = ace.getAccessType();
			granteeId = ace.getGrantee();
			inheritableDepth = new Integer(ace.getInheritableDepth());
		}
		
		//properties
		PropertiesImpl properties =  (PropertiesImpl)apiAce.getProperties();

		if (properties.isPropertyPresent("AccessMask"))
		{
			Property prop = properties.get("AccessMask");
			accessMask = prop.getInteger32Value();
		}
		
		if (properties.isPropertyPresent("AccessType"))
		{
			Property prop = properties.get("AccessType");
			AccessType setAccessType = AccessType.getInstanceFromInt(prop.getInteger32Value());
			
			// Every AccessType other than ALLOW is stored as DENY.
			if (AccessType.ALLOW == setAccessType)
				accessType = AceAccess.ACE_ACCESS_ALLOW;
			else
				accessType = AceAccess.ACE_ACCESS_DENY;
		}
		
		if (properties.isPropertyPresent("GranteeName"))
		{
			Property prop = properties.get("GranteeName");
			granteeId = SecurityProvider.preGetSecurityId(prop.getStringValue(), propName);
		}
		
		if (properties.isPropertyPresent("InheritableDepth"))
		{
			Property prop = properties.get("InheritableDepth");
			inheritableDepth = prop.getInteger32Value();
		}
		
		// The source is not taken from ace. Updating a DEFAULT entry returns it as DIRECT unless
		// PermissionSource says parent.
		PermissionSource pSource = PermissionSource.SOURCE_DIRECT;
		
		if (properties.isPropertyPresent("PermissionSource"))
		{	// defaults to direct
			Property prop = properties.get("PermissionSource");
			if (prop.getState() == PropertyState.VALUE)
			{
				pSource = PermissionSource.getInstanceFromInt(prop.getInteger32Value());
				
				// anything other than a parent source is stored as direct
				if (pSource != PermissionSource.SOURCE_PARENT)
					pSource = PermissionSource.SOURCE_DIRECT;
			}	// if value
		}	// if present

		// Throw required property absent exception, if at this point, any of the values
		// required are still null. This can happen only in the case where the entire ace
		// is being created.
		
		if (null == ace)
		{
			String missingProperty = null; 
			
			// Reports only the first absent value in this order.
			if (null == accessMask)
			{
				missingProperty = "AccessMask";
			}
			else if (null == accessType)
			{
				missingProperty = "AccessType";
			}
			else if (null == granteeId)
			{
				missingProperty = "GranteeName";
			}
			else if (null == inheritableDepth)
			{
				missingProperty = "InheritableDepth";
			}
			
			if (null != missingProperty)
			{
				throw new EngineRuntimeException(
					ExceptionCode.E_REQUIRED_VALUE_ABSENT,
					null,
					ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
					new Object [] {missingProperty});
			}
		}
		
		// Always a new ACE; the ace passed in is never modified.
		AccessControlEntry tmpAce = new AccessControlEntry(
				pSource,
				accessType, 
				inheritableDepth.intValue(), 
				accessMask.intValue(), 
				granteeId);
		return tmpAce;
	}

	/**
	 * get owner name for display purposes
	 */
	public String getOwnerName()
	{
    		if (owner == null)
    		{
    			return null;
    		}
    		
    		return SecurityProvider.getPrincipalName(owner,true);
	}
		
	/**
	 * Gets the owner for the Security Descriptor.
	 * @return owner
	 */
	public SecurityId getOwner ()
	{
		return owner;
	}	

	/**
	 * Gets the Id of the template used for the Security Descriptor.
	 * @return template id
 	 */
	public Id getTemplateId ()
	{
		return templateId;
	}

	@Override
	public int hashCode() 
	{
		int hashCode = 0;
		
		if (owner == null)
		{
			hashCode = discretionaryAcl.hashCode();
		}
		else
		{
			// Rotate the value returned by Owner.hashCode
			// then XOR it with the value from discretionaryAcl
			int ownerHash = owner.hashCode();
			// Swaps the 16-bit halves of the owner hash before XOR, e.g. 0x12345678 becomes
			// 0x56781234. The mask discards the sign extension of >> 16.
			int mix = ((ownerHash & 0xFFFF ) << 16 ) | (((ownerHash >> 16) & 0xFFFF ) << 0);
			hashCode = discretionaryAcl.hashCode() ^ mix;
		}
		
		return hashCode;
	}
	
	/*
	 * Checks the calling user's effective access against the desired access.
	 * @param desiredAccess bitmap containing desired access.
	 */
	public boolean isAccessGranted(int desiredAccess)
	{
		EffectiveAccessDetails details = null;
		
		if (logger.isDetailTraceEnabled())
		{
			details = new EffectiveAccessDetails();
			
			// The intermediate timestamps are set equal because no steps run between them here.
			long t = System.nanoTime();
			details.startNano = t;
			details.effectiveSDNano = t;
		}
		
		int effectiveAccess = getEffectiveAccess(); //calling user privileges.
		
		if (details != null)
		{
			long t = System.nanoTime();
			details.effectiveAccessNano = t;
			details.osCheckNano = t;
			details.markingsNano=t;
			logger.traceSecurity(this, null, effectiveAccess, null, details);
			logger.traceSecurity(this, effectiveAccess, desiredAccess, null);
		}

		// Every desired bit must be granted; a desiredAccess of 0 is always granted.
		return ((effectiveAccess & desiredAccess) == desiredAccess);
	}

	/**
	 * Determine whether an SD protects the given property.
	 *  
	 * If protectedFrom is null then the legacy flag isProtected decides.
	 *
	 * @return boolean 
	 */
	public boolean isProtectedFrom(Id propertyId) 
	{
		// When an id set exists, the legacy flag is ignored.
		if (protectedFrom == null)
			return (isProtected != 0);
		return protectedFrom.contains(propertyId);
	}
	
	/**
	 * Returns the protected property ids, or the legacy marker set when everything is protected.
	 * @return HashSet
	 */
	public HashSet<Id> getProtectedFrom()
	{
		// Returns the live set, not a copy; changes by the caller affect this descriptor without
		// resetting the cached bytes.
		if (isProtected == 1)
			return LEGACY_PROTECTION_ON;
		
		return protectedFrom;
	}
		
	/**
	 * @return instance of SecurityDescriptor
	 */
	public static SecurityDescriptor loadFromBytes(byte[] bytes)
	{
		return SecurityDescriptor.deserialize(new DataInputStream(new ByteArrayInputStream(bytes)));
	}
		
	/**  
	 * Write this object 
	 * 
	 * If protectedFrom == null the older format (version 2) is written; else the newer format (version 3)
	 * with the list of protected ids.
	 */
	void serialize(DataOutputStream out, boolean persistable)
	{
		try
		{
			// protectedFrom null selects version 2. An empty non-null set, possible via the
			// constructor, still writes version 3 with count 0.
			if (protectedFrom == null)
			{
				// legacy protection flag
				out.writeByte (SERIALIZED_VERSION_TWO);
				out.writeByte (isProtected);
			}
			else
			{
				// write those protected id's
				out.writeByte (SERIALIZED_VERSION_THREE);
				out.writeInt (protectedFrom.size());
				
				for (Id id : protectedFrom)
					out.write (id.getBytes());
			}
	
		    // A null templateId is written as 16 zero bytes, the same as Id.ZERO_ID, so
		    // unapplyTemplate's null and the constructor's ZERO_ID serialize alike.
		    byte templateIdBytes[] = new byte[16];
		    
		    if (templateId != null)
		    {
		    	templateIdBytes = templateId.getBytes();
		    }
	
			// With no owner the length is 0 and no sid bytes follow; deserialize then leaves owner
			// null.
			if (owner != null)
			{
				byte[] sidBytes = owner.getBytes();
				LittleEndianUtil.writeShort(out, (short)sidBytes.length);
				out.write (templateIdBytes);
				out.write(sidBytes);
			}
			else
			{
				LittleEndianUtil.writeShort(out, (short)0);
				out.write (templateIdBytes);
			}
			
			discretionaryAcl.serialize(out, persistable);
			// The empty Mandatory ACL is written as a zero count, which the discarding read in
			// deserialize expects.
			out.writeInt(0);  // mandatory ACL
		}
		catch (IOException e)
		{
			throw new EngineRuntimeException(
					e,
					ExceptionCode.SECURITY_EXCEPTION_WRITING_OBJECT,
					null
					);
		}
	}

	/**
	 * Sets the owner for this Security Descriptor.
	 * @param owner
	 */
	public void setOwner(SecurityId owner)
	{
		checkReadOnly();
		this.owner = owner;
		this.bytes = null;
	}

	/**  add an id to the protected_from list.  will cause securityDescriptor instance to
	 * 	write its V3 format
	 * @param propertyId
	 */
	public void addProtectedFrom(Id propertyId)
	{
               checkReadOnly();
	    if (protectedFrom == null)
                    protectedFrom = new HashSet<Id>();
		protectedFrom.add(propertyId);
		// Switching to the id list drops the legacy everything-protected flag. Only the listed ids
		// stay protected.
		isProtected = 0;
		bytes = null;
	}

	/**
	 * remove an id from the protected_from list
	 * @param propertyId
	 */
	public void removeProtectedFrom(Id propertyId)
	{
		checkReadOnly();
		if (protectedFrom != null)
		{
			protectedFrom.remove(propertyId);

			// An empty set goes back to null, so the descriptor writes version 2 with flag 0
			// again.
			if (protectedFrom.size() == 0)
				protectedFrom = null;
		}
		isProtected = 0;
		bytes = null;
	}
		
	/**
	 * @return bytes
	 */
	public byte[] toBytes()
	{
		// The cached form is the non-persistable one; toPersistableBytes never reads or fills this
		// cache.
		if (bytes == null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			serialize(new DataOutputStream(baos), false);
			bytes = baos.toByteArray();
		}
		return bytes;
	}

	/*
	 * Convert a security descriptor to its persistable byte format.
	 */
   	public byte[] toPersistableBytes()
   	{	
   		byte[] ret = null;
   		// Built fresh on every call; the persistable flag only changes how the DACL is written.
   		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), true);
		ret = baos.toByteArray();
   		
		return ret;
   	}

	/**
	 * @return String
	 */
	@Override
	public String toString ()
	{
		return toString(false);
	}
	
	public String toString (boolean detail)
	{
		StringBuffer sb = new StringBuffer(512);
		
		if (detail)
		{
			sb.append("Hash:");
			sb.append(hashCode());
			sb.append(", Protected: ");
			sb.append(isProtected);
			sb.append(", template: ");
			sb.append(templateId);
			sb.append(", owner: ");
		}
		else
		{
			sb.append(isProtected + ", ");
			sb.append(templateId + ", ");
		}
	
		
		if ((null != owner) && (false != detail))
		{
			sb.append(SecurityProvider.getPrincipalName(owner, true));
			sb.append(" (");
			sb.append(owner);
			sb.append(")");
		}
		else
		{
			sb.append(owner);
		}
		
		sb.append(", ");
		
		if (detail)
		{
			sb.append("acls: ");
			sb.append(discretionaryAcl.toString(detail));
		}
		else
		{
			sb.append(discretionaryAcl);
		}
		
		return sb.toString();
	}

	/**
	 * Removes the template from the Security Descriptor's ACL and clears the template id.
	 */
	public void unapplyTemplate()
	{
		checkReadOnly();
		discretionaryAcl.unapplyTemplate();
		// Set to null rather than Id.ZERO_ID; getTemplateId callers may see either.
		templateId = null;
		bytes = null;
	}
	
	private void checkReadOnly()
	 {
		 if (readOnly)
		 {
			 throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY);
		 }
	 }
}
