/*
 * Keeps an ordered list of access control entries. An added entry is merged into an existing one
 * when their source, access type, inheritable depth and grantee match; otherwise it is appended.
 * Entries come in through addAce/addAces, from a template via applyTemplate, or from another list
 * via the static factories. The factories and applyTemplate rewrite source types, adjust
 * inheritable depths and add an entry for the supplied owner in place of a creator-owner grantee.
 * Each mutator invalidates a cached hash, which hashCode recomputes lazily. serialize/deserialize
 * use a little-endian entry count followed by each entry.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.util.LittleEndianUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class AccessControlList {
	/**
	 * Holds AccessControlEntry objects in insertion order; equals and hashCode both depend on this
	 * order.
	 */
	private ArrayList aces = null;
	private boolean hashValid = false; // flag telling if hashValue valid
	private int hashValue = 0; // hashed rep. of ACL
	/**
	 * Once true, every method that calls checkReadOnly throws instead of changing the list.
	 */
	private boolean readOnly = false;

	public AccessControlList() {
		aces = new ArrayList();
	}

	/**
	 * Adopts the given list as it is, with the hash marked invalid; deserialize uses this to wrap
	 * the entries it reads.
	 */
	private AccessControlList(ArrayList acesVal) {
		aces = acesVal;
	}

	// need to deep-copy acl
	public AccessControlList(AccessControlList copyFrom) {
		// toArray returns a new copy of each entry, so this list shares no entry objects with
		// copyFrom. The cached hash is carried over because the contents are equal.
		this.aces = new ArrayList(Arrays.asList(copyFrom.toArray()));
		this.hashValid = copyFrom.hashValid;
		this.hashValue = copyFrom.hashValue;
	}

	/**
	 * Marks this list and each entry it currently holds.
	 */
	void setReadOnly() {
		this.readOnly = true;
		Iterator iter = this.aces.iterator();
		while (iter.hasNext()) {
			AccessControlEntry ace = (AccessControlEntry) iter.next();
			ace.setReadOnly();
		}
	}

	/**
	 * Merges newAce into the first matching entry, or appends it when nothing matches. A match
	 * needs a compatible source, the same access type, the same inheritable depth and an equal
	 * grantee. The !duplicate loop condition stops the scan after the first merge, so at most one
	 * existing entry absorbs the new mask.
	 */
	public void addAce(AccessControlEntry newAce) {
		checkReadOnly();
		boolean duplicate = false;
		Iterator iter = aces.iterator();
		while (!duplicate && iter.hasNext()) {
			AccessControlEntry ace = (AccessControlEntry) iter.next();
			if (compatibleSource(newAce.getSourceType(), ace.getSourceType())
					&& (newAce.getAccessType() == ace.getAccessType())
					&& (newAce.getInheritableDepth() == ace
							.getInheritableDepth())) {
				// A null grantee on newAce matches an entry with any grantee.
				if (newAce.getGrantee() == null
						|| newAce.getGrantee().equals(ace.getGrantee())) {
					duplicate = true;
					ace.addToMask(newAce);
					// A default entry that receives an explicit addition is promoted to direct.
					if (ace.getSourceType() == PermissionSource.SOURCE_DEFAULT) {
						ace.setSourceType(PermissionSource.SOURCE_DIRECT);
					}
					this.hashValid = false;
				}
			}
		}
		if (!duplicate) {
			aces.add(newAce);
			this.hashValid = false;
		}
	}
	
	/**
	 * A null list is ignored. Each element goes through addAce, so duplicates within newAces merge
	 * as well.
	 */
	public void addAces(ArrayList newAces) {
	    checkReadOnly();
	    if (newAces == null) {
	    	return;
	    }
	    for ( int i = 0 ; i < newAces.size() ; ++i ) {
		addAce( (AccessControlEntry) newAces.get( i ) );
	    }
	}

	public void applyTemplate(AccessControlList templateAcl, SecurityId owner,
			boolean preserveDirectACEs) {
		checkReadOnly();
		// Drops the previous template entries, and also the direct and default entries unless
		// preserveDirectACEs is set, before the new template entries are added.
		removeAcesBySource(PermissionSource.SOURCE_TEMPLATE,
				preserveDirectACEs);
		copyAcesAsType(templateAcl, PermissionSource.SOURCE_TEMPLATE, owner);
	}

	/**
	 * Empties the list and marks the cached hash stale.
	 */
	public void clear() {
		aces.clear();
		hashValid = false;
	}

	// Direct and Default ACEs are considered compatible by this method,
	// other source types are only compatible with themselves.
	private boolean compatibleSource(PermissionSource srcType1,
			PermissionSource srcType2) {
		// Example: DEFAULT with DIRECT is true, and TEMPLATE with TEMPLATE is true. TEMPLATE with
		// DIRECT is false.
		return (srcType1 == srcType2)
				|| (srcType1 == PermissionSource.SOURCE_DEFAULT && srcType2 == PermissionSource.SOURCE_DIRECT)
				|| (srcType2 == PermissionSource.SOURCE_DEFAULT && srcType1 == PermissionSource.SOURCE_DIRECT);
	}

	// copy all aces in source Acl as the indicated new source type
	private void copyAcesAsType(AccessControlList sourceAcl,
			PermissionSource newSrcType, SecurityId owner) {
		// Works on copies, so sourceAcl itself is never changed.
		AccessControlEntry[] newAces = sourceAcl.toArray();
		for (int i = 0; newAces != null && i < newAces.length; i++) {
			SecurityId grantee = newAces[i].getGrantee();
			boolean substituteCO = (grantee != null) ? grantee
					.isCreatorOwnerId() : false;

			int inheritableDepth = newAces[i].getInheritableDepth();
			boolean copy = true;
			// Depth is adjusted only for parent-sourced copies. For example, 3 becomes 2 and 0 is
			// skipped. -1 is left unchanged, -2 becomes -1, -3 becomes 0 and -4 becomes 1.
			if (newSrcType == PermissionSource.SOURCE_PARENT) {
				if (inheritableDepth == 0) {
					copy = false;
				} else if (inheritableDepth > 0) // positive integers are
				// decremented when going
				// down a hierarchy
				{
					inheritableDepth--;
				} else if (inheritableDepth <= -2) {
					inheritableDepth = -3 - inheritableDepth;
				}
			}

			if (copy) {
				// A creator-owner entry becomes a depth-0 entry for owner when one is given. The
				// creator-owner entry itself is kept only while its depth is nonzero, so it can
				// keep propagating.
				if (substituteCO) {
					if (owner != null) // Generate add a copy of this ACE for
					// the original owner
					{
						addAce(new AccessControlEntry(newSrcType, newAces[i]
								.getAccessType(), 0, newAces[i].getAccessMask(),
								owner));
					}

					if (inheritableDepth != 0) // preserve the original CO ACE
					// if propagating it
					{
						addAce(new AccessControlEntry(newSrcType, newAces[i]
								.getAccessType(), inheritableDepth, newAces[i]
								.getAccessMask(), newAces[i].getGrantee()));
					}
				} else // copy all others as is
				{
					addAce(new AccessControlEntry(newSrcType, newAces[i]
							.getAccessType(), inheritableDepth, newAces[i]
							.getAccessMask(), newAces[i].getGrantee()));
				}
			}
		}
	}

	// get all non-inheritable ACEs from the source ACL and copy them into
	// "this"
	private void copyNonInheritableAces(AccessControlList sourceAcl,
			SecurityId owner) {
		AccessControlEntry[] newAces = sourceAcl.toArray();
		for (int i = 0; newAces != null && i < newAces.length; i++) {
			SecurityId grantee = newAces[i].getGrantee();
			boolean substituteCO = (grantee != null) ? grantee
					.isCreatorOwnerId() : false;

			int inheritableDepth = newAces[i].getInheritableDepth();
			// Only entries that did not come from a parent and have depth 0 are copied. Each is
			// copied as a depth-0 default entry.
			if ((newAces[i].getSourceType() != PermissionSource.SOURCE_PARENT)
					&& (inheritableDepth == 0)) {
				// For a creator-owner grantee, an owner entry is added and the creator-owner entry
				// is added too, by the unconditional addAce below.
				if (substituteCO) {					
					if (owner != null) // Generate add a copy of this ACE for the original owner
					{
						addAce(new AccessControlEntry(
								PermissionSource.SOURCE_DEFAULT, newAces[i]
										.getAccessType(), 0, newAces[i]
										.getAccessMask(), owner));
					}
				}
				addAce(new AccessControlEntry(PermissionSource.SOURCE_DEFAULT,
						newAces[i].getAccessType(), 0, newAces[i]
								.getAccessMask(), newAces[i].getGrantee()));
			}
		}
	}

	public static AccessControlList createFromDefault(
			AccessControlList sourceAcl, SecurityId owner) {
		AccessControlList acl = new AccessControlList();
		// Every source entry becomes a default-sourced copy; depths stay unchanged because the
		// source type is not parent.
		acl.copyAcesAsType(sourceAcl, PermissionSource.SOURCE_DEFAULT, owner);
		return acl;
	}

	public static AccessControlList createForSubclass(
			AccessControlList sourceAcl, SecurityId owner) {
		AccessControlList acl = new AccessControlList();
		acl.copyNonInheritableAces(sourceAcl, owner);
		return acl;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// SERIALIZATION
	// ///////////////////////////////////////////////////////////////////////////////////

	static AccessControlList deserialize(DataInputStream in, byte version) {
		int count = 0;
		// Only versions 1 to 3 are accepted; any other version throws with the version number as
		// text.
		if (version == 1 || version == 2 || version == 3) {
			count = LittleEndianUtil.readInt(in);
		} else {
			throw new EngineRuntimeException(
					ExceptionCode.SECURITY_UNEXPECTED_VERSION,
					Integer.toString(version));
		}
		ArrayList aces = new ArrayList(count);
		for (int i = 0; i < count; i++) {
			aces.add(i, AccessControlEntry.deserialize(in, version));
		}
		return new AccessControlList(aces);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AccessControlList)) {
			return false;
		}
		AccessControlList acl = (AccessControlList) obj;
		// Entry lists are compared in order; readOnly and the cached hash are ignored.
		return aces.equals(acl.getAces());
	}

	public ArrayList getAces() {
		// Returns the backing list itself, not a copy.
		return aces;
	}

	public void setAces(ArrayList acesVal) {
		checkReadOnly();
		aces = acesVal;
		hashValid = false;
	}

	// sets the hash to be 0 for empty acl.. this isn't very distinctive but its
	// standard stuff
	public int hashCode() {
		if (!this.hashValid) {
			this.hashValue = 0;
			Iterator iter = aces.iterator();
			while (iter.hasNext()) {
				AccessControlEntry ace = (AccessControlEntry) iter.next();
				// Shift-xor fold, so order matters: two entries with hashes h1 and h2 give
				// (h1<<1)^h2, and an empty list gives 0.
				this.hashValue = (this.hashValue << 1) ^ ace.hashCode();
			}
			this.hashValid = true;
		}
		return this.hashValue;
	}

	private void removeAcesBySource(PermissionSource srcType,
			boolean preserveDirectACEs) {
		// Iterates backwards so removing index i does not shift the entries still to be visited.
		for (int i = aces.size() - 1; i >= 0; --i) {
			AccessControlEntry ace = (AccessControlEntry) aces.get(i);
			PermissionSource aceSourceType = ace.getSourceType();
			if (aceSourceType == srcType
					|| (!preserveDirectACEs && (aceSourceType == PermissionSource.SOURCE_DIRECT || aceSourceType == PermissionSource.SOURCE_DEFAULT))) {

				aces.remove(i);
				this.hashValid = false;
			}
		}
	}

	void serialize(DataOutputStream out, boolean persistable) {
		int count = aces.size();
		LittleEndianUtil.writeInt(out, count);
		for (int i = 0; i < count; i++) {
			AccessControlEntry ace = (AccessControlEntry) aces.get(i);
			// Parent-sourced entries cannot be persisted. The exception may come after the count
			// and earlier entries have already been written to out.
			if (persistable) {
				if (ace.getSourceType() == PermissionSource.SOURCE_PARENT)
					throw new RuntimeException(
							"Can not persist security descriptor with a source of parent");
			}

			ace.serialize(out);
		}
	}

	// copies the ACEs so that the cached ACL is not modified by the caller
	public AccessControlEntry[] toArray() {
		// Each element is a new AccessControlEntry built from the stored one, so changes to the
		// array do not reach this list.
		AccessControlEntry[] acesarray = new AccessControlEntry[aces.size()];
		Iterator iter = aces.iterator();
		int pos = 0;
		while (iter.hasNext()) {
			acesarray[pos++] = new AccessControlEntry(
					(AccessControlEntry) iter.next());
		}
		return acesarray;
	}

	public String toString() {
		return toString(false);
	}

	public String toString(boolean detail) {
		StringBuffer sb = new StringBuffer(512);
		// Produces "{ a, b }"; an empty list yields "{  }".
		sb.append("{ ");
		Iterator iter = aces.iterator();
		while (iter.hasNext()) {
			AccessControlEntry ace = (AccessControlEntry) iter.next();
			if (detail) {
				sb.append(ace.toString(detail));
			} else {
				sb.append(ace);
			}
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(" }");
		return sb.toString();
	}

	public void unapplyTemplate() {
		checkReadOnly();
		// Removes template entries only, because passing true keeps direct and default entries.
		removeAcesBySource(PermissionSource.SOURCE_TEMPLATE, true);
	}

	private void checkReadOnly() {
		if (this.readOnly) {
			throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY);
		}
	}
}
