/*
 * Computes the access mask a caller has on one securable object. It combines the object's own
 * security descriptor, entries inherited from the parent objects in partialProxies, extra owner
 * rights, selected object-store rights and markings denials. The effective descriptor is built
 * lazily and cached in effectiveSD until setSecurityDescriptor replaces sd. It is built
 * recursively: each parent's AccessManager is fetched through SecurityServer, and a nested map
 * keyed by object store, table and object id stops repeated visits. getEffectiveAccess reads the
 * current call context to skip checks when they are disabled and to test whether the caller holds
 * the owner SID. writeObject and readObject serialize all state by hand in one fixed order.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AccessManager implements Serializable {

	private final static Logger logger = Logger.getLogger(
			AccessManager.class, SubSystem.Security);
	private static Perflog perfLogger = Perflog.Instance();

	/**
	 * The temporary manager has no securable id and no partial proxies, so only sd, md and the
	 * object-store rules apply; the Class_ObjectStore test is skipped.
	 */
	public static int getEffectiveAccess(Id osId, SecurityDescriptor sd,
			MarkingsDescriptor md) {
		AccessManager am = new AccessManager(osId);
		am.setSecurityDescriptor(sd);
		am.setMarkingsDescritor(md);
		return am.getEffectiveAccess();
	}

	public static AccessManager createInstance(CompactObjectId securableObjectId,
			SecurityDescriptor sd, MarkingsDescriptor md) {
		AccessManager am = new AccessManager(securableObjectId);
		am.setSecurityDescriptor(sd);
		am.setMarkingsDescritor(md);
		return am;
	}

	private CompactObjectId securableObjectId = null;
	private SecurityDescriptor sd = null;
	/**
	 * Cached result of the inheritance walk; null means it must be rebuilt on next use.
	 */
	private SecurityDescriptor effectiveSD = null; // computed from sd and inherited ACEs
	private MarkingsDescriptor md = null;
	private Id osId = null; // for gcd checking
	/**
	 * Replacing this array does not reset effectiveSD, so a descriptor that is already cached
	 * stays in use until setSecurityDescriptor is called.
	 */
	private CompactObjectId[] partialProxies = null; // holds inheritance lineage
	private static final long serialVersionUID = -3953796360367435819L;

	private AccessManager(Id objectStoreId) {
		this.osId = objectStoreId;
	}

	public AccessManager(CompactObjectId securedObject) {
		this.securableObjectId = securedObject;
		this.osId = securedObject.getObjectStoreId();
	}

	public CompactObjectId getSecurableId() {
		return this.securableObjectId;
	}

	public boolean isAccessGranted(int requiredAccess) {
		// Every required bit must be present: required 0x3 against effective 0x1 gives false. When
		// security checking is disabled, getEffectiveAccess returns -1, and all bits pass.
		return (getEffectiveAccess() & requiredAccess) == requiredAccess;
	}

	/**
	 * 
	 * Get partialProxies
	 */
	public synchronized CompactObjectId[] getPartialProxies() {
		return partialProxies;
	}

	/**
	 * 
	 * Set partial proxies
	 */
	public void setPartialProxies(CompactObjectId[] partialObjectProxies) {
		partialProxies = partialObjectProxies;
	}
	
	/**
	 * Copies every entry except parent-sourced ones, which serialize rejects when persisting, then
	 * sorts the result into the order SecurityServer expects.
	 */
	private SecurityDescriptor createPersistableSD(SecurityDescriptor nsd) {
		SecurityDescriptor n = new SecurityDescriptor(nsd.getProtectedFrom(), nsd
				.getTemplateId(), nsd.getOwner(), null);

		for (final Iterator i = nsd.getDiscretionaryAcl().getAces().iterator(); i
				.hasNext();) {
			final AccessControlEntry ace = (AccessControlEntry) i.next();
			if (ace.getSourceType() != PermissionSource.SOURCE_PARENT) {
				n.getDiscretionaryAcl().addAce(new AccessControlEntry(ace));
			}
		}

		// make sure the ACEs are in the proper order
		SecurityServer.sortAccessControlList(n);

		return n;
	}

	public synchronized SecurityDescriptor createPersistableSDFromUpdate(
			List updateList, String propName) {
		// The following does not update data in persistent layer. Merely updates
		// the security descriptor in object instance.

		final SecurityDescriptor newSD = SecurityDescriptor.createCopy(getEffectiveSecurityDescriptor((EffectiveAccessDetails) null));
		newSD.updateAccessPermissionList(updateList, propName);

		return createPersistableSD(newSD);
	}

	public synchronized SecurityDescriptor getSecurityDescriptor() {
		return sd;
	}

	public synchronized SecurityDescriptor getEffectiveSecurityDescriptor(EffectiveAccessDetails details) {
		if (this.effectiveSD != null) {
			return this.effectiveSD;
		} else {
			// Seeds the visited map with this object at level 0, so a parent chain leading back
			// here is not walked again.
			HashMap circularRefChecks = new HashMap();
			if (this.securableObjectId != null) {
				circCachePut(securableObjectId, circularRefChecks, 0);
			}
			this.effectiveSD = getEffectiveSecurityDescriptor(details,
					circularRefChecks, 0);
			return this.effectiveSD;
		}
	}

	private SecurityDescriptor getEffectiveSecurityDescriptor(
			EffectiveAccessDetails details, HashMap circularRefChecks, int level) {
		SecurityDescriptor calculatedSD = null;
		if (partialProxies != null && partialProxies.length > 0) {
			final long t1 = TimerMeasurement.getMillis();
			try {
				if (details != null) {
					details.inheritedParents += partialProxies.length;
					// inheritedDepth records the deepest level reached plus one.
					if (level >= details.inheritedDepth) {
						details.inheritedDepth = level + 1;
					}
				}
				for (int lp = 0; lp < partialProxies.length; lp++) {
					Integer levelInt = circCacheGet(partialProxies[lp], circularRefChecks);
					// A parent is walked if it has not been seen, or if it was seen only at a
					// deeper level. For example, an object recorded at level 2 and now reached at
					// level 1 is walked again.
					if (levelInt == null || levelInt.intValue() > level) { // if lower level
						circCachePut(partialProxies[lp], circularRefChecks,
								level);
						long nano0 = details != null ? System.nanoTime() : 0;
						AccessManager partialProxy = SecurityServer.getObjectSecurity(partialProxies[lp],
								SecurityPropagation.PROPAGATION_PULL);
						if (details != null) {
							details.fetchParentsTime += System.nanoTime() - nano0;
						}
						if (partialProxy == null) {
							if (details != null) {
								details.nullParents++;
							}
						} else {
							// The recursion returns the parent's own effective descriptor, so
							// entries from grandparents arrive with their depth already lowered
							// once.
							SecurityDescriptor proxySD = partialProxy
									.getEffectiveSecurityDescriptor(details,
											circularRefChecks, level + 1);
							AccessControlList acl = proxySD
									.getDiscretionaryAcl();
							Iterator iter = acl.getAces().iterator();
							int inheritableAces = 0;
							while (iter.hasNext()) {
								AccessControlEntry ace = (AccessControlEntry) iter
										.next();
								int depth = ace.getInheritableDepth();

								if (details != null) {
									details.inheritedTotalAces++;
									if (depth != 0) {
										details.inheritedAces++;
									}
								}

								// Depth-0 entries apply only to the parent itself and are not
								// inherited.
								if (depth == 0)
									continue;
								AccessControlEntry iace = new AccessControlEntry(
										ace);
								inheritableAces++;
								iace
										.setSourceType(PermissionSource.SOURCE_PARENT);
								// Same depth mapping as AccessControlList.copyAcesAsType: 2
								// becomes 1, -1 is unchanged and -2 becomes -1.
								if (depth > 0) // positive integers are
								// decremented
								{
									iace.setInheritableDepth(depth - 1);
								} else if (depth <= -2) {
									iace.setInheritableDepth(-3 - depth);
								}
								// sd is copied only when the first inheritable entry appears, so
								// an object with nothing to inherit returns sd itself.
								if (calculatedSD == null) {
									calculatedSD = new SecurityDescriptor(sd);
								}
								calculatedSD.getDiscretionaryAcl().addAce(iace);
								// for creator-owner perms, add an indirect ACE
								// for
								// the original owner
								if (iace.getGrantee().isCreatorOwnerId())
								{
									if (sd.getOwner() != null) {
										if (details != null) {
											details.inheritedCreatorOwners++;
										}
										calculatedSD.getDiscretionaryAcl()
												.addAce(
														new AccessControlEntry(
																PermissionSource.SOURCE_PARENT,
																iace
																		.getAccessType(),
																0,
																iace
																		.getAccessMask(),
																sd.getOwner()));
									}
								}

							}
							if (details != null && inheritableAces == 0) {
								details.skippedParents++;
							}
						}
					}
				}
			} finally {
				// Timing is recorded in finally so it is logged even when a parent lookup throws.
				perfLogger.countIn(" Partial-Proxy-getEffectiveAccess ",
						TimerMeasurement.getMillis() - t1, true);
			}
		}
		// Sorting is needed only when inherited entries were merged in.
		if (calculatedSD == null) {
			calculatedSD = sd;
		} else {
			SecurityServer.sortAccessControlList(calculatedSD);
		}
		return calculatedSD;
	}

	private HashMap getCircCacheHandle(CompactObjectId coid, HashMap circCache) {
		// A null store id is grouped under ZERO_ID, and so is a class with no class info or no
		// table id. The object id is then the key inside that table's map.
		Id osId = coid.getObjectStoreId() != null ? coid.getObjectStoreId()
				: Id.ZERO_ID;
		HashMap cache = (HashMap) circCache.get(osId);
		if (cache == null) {
			cache = new HashMap();
			circCache.put(osId, cache);
		}
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(coid
				.getObjectStoreId());
		ClassInfo ci = osc.getClassInfoNoError(coid.getClassId());
		Id tableId = ci != null ? ci.getTableId() != null ? ci.getTableId()
				: Id.ZERO_ID : Id.ZERO_ID;
		HashMap tCache = (HashMap) cache.get(tableId);
		if (tCache == null) {
			tCache = new HashMap();
			cache.put(tableId, tCache);
		}
		return tCache;
	}

	private void circCachePut(CompactObjectId coid, HashMap circCache,
			int level) {
		HashMap handle = getCircCacheHandle(coid, circCache);
		handle.put(coid.getObjectId(), level);
	}

	private Integer circCacheGet(CompactObjectId coid, HashMap circCache) {
		HashMap handle = getCircCacheHandle(coid, circCache);
		return (Integer) handle.get(coid.getObjectId());
	}

	public synchronized void setSecurityDescriptor(
			SecurityDescriptor securityDescriptor) {
		sd = securityDescriptor;
		// Clearing the cache forces the next call to rebuild the effective descriptor from the new
		// sd.
		effectiveSD = null;
	}

	public synchronized MarkingsDescriptor getMarkingsDescriptor() {
		return md;
	}

	public synchronized void setMarkingsDescritor(
			MarkingsDescriptor markingsDescriptor) {
		// Markings are not part of effectiveSD, so the cache is kept.
		md = markingsDescriptor;
	}

	/**
	 * Get the effective access from the security descrip/markings descrip PLUS
	 * the inheritable ACEs
	 * 
	 * @return the access mask
	 */
	public synchronized int getEffectiveAccess() {
		return getEffectiveAccess(false);
	}

	/**
	 * similar to getEffectiveAccess(), but the security enforcements can be
	 * checked even when security check is disabled
	 * 
	 * @param forceComputation
	 *            compute the access even if security checking is disabled
	 * @return the access mask
	 */
	public synchronized int getEffectiveAccess(boolean forceComputation) {
		// If security checking is disabled, grant FULL Access
		// unless computation is forced
		if (!forceComputation) {
			// -1 has every bit set, so it grants all access.
			if (CallState.getCallContext().isSecurityCheckingDisabled()) {
				return -1;
			}
		}
		EffectiveAccessDetails details = null;
		// Timing details are gathered only when detail tracing is on. Otherwise details stays null
		// and every details branch is skipped.
		if (logger.isDetailTraceEnabled()) {
			details = new EffectiveAccessDetails();
			details.startNano = System.nanoTime();
		}

		// get the effective security descriptor from sd and parents
		SecurityDescriptor security = getEffectiveSecurityDescriptor(details);
		if (details != null) {
			details.effectiveSDNano = System.nanoTime();
		}

		// get the permission mask for the ACEs in this security descriptor
		int accessMask = security.getEffectiveAccess();

		if (details != null) {
			details.effectiveAccessNano = System.nanoTime();
		}

		// check the owner
		SecurityId owner = security.getOwner();
		SecurityContext context = CallState.getCallContext()
				.getSecurityContext();
		// The fixed bits 0xe0000 are added when the caller's context contains the owner SID.
		if (owner != null && context.isSidPresent(owner)) {
			// the owner is granted additional rights
			accessMask |= 0xe0000;
		}

		// Object-store rules are skipped when osId is null or ZERO_ID.
		if (null != osId && !osId.equals(Id.ZERO_ID)) {
			// Masking with 0xaeffffff clears bits 0x51000000. The lines below then set 0x10000000
			// and 0x40000000 again only if the store's own mask has them. The store bit 0x1000000
			// is mapped to 0x80000 rather than copied.
			if (securableObjectId != null && !GuidConstants.Class_ObjectStore.equals(securableObjectId.getClassId())) {
				// objects other than object stores drop these rights here
				accessMask &= 0xaeffffff;
			}

			// get the permission mask for the ACEs in the object stores
			SecurityDescriptor osSD = GCDHelper.getSecurityDescriptor(osId);
			int osAccessMask = osSD.getEffectiveAccess();

			// carry selected object store rights over to this object
			if ((osAccessMask & 0x1000000) == 0x1000000) {
				accessMask |= 0x80000;
			}

			if ((osAccessMask & 0x10000000) == 0x10000000) {
				accessMask |= 0x10000000;
			}

			if ((osAccessMask & 0x40000000) == 0x40000000) {
				accessMask |= 0x40000000;
			}

		}
		if (details != null) {
			details.osCheckNano = System.nanoTime();
		}
		// check the access denied by markings
		if (md != null) {
			// Denied bits are removed after everything else is granted. For example, a mask of 0x7
			// with 0x2 denied gives 0x5.
			int denied = md.getMarkingAccessDenied(context);
			// remove the permission masks from the effective mask because they
			// are denied
			accessMask &= ~denied;
			if (details != null) {
				details.markingsNano = System.nanoTime();
			}
		} else {
			if (details != null) {
				// With no markings the markings phase takes no time, so its timestamp copies the
				// previous one.
				details.markingsNano = details.osCheckNano;
			}
		}
		if (details != null) {
			logger.traceSecurity(security, md, accessMask, securableObjectId,
					details);
		}
		return accessMask;
	}

	// For custom serialization
	private final static ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] {	};

	/**
	 * write the object
	 * 
	 * @param s
	 * @throws IOException
	 */
	private void writeObject(java.io.ObjectOutputStream s) throws IOException {
		// readObject reads the values in exactly this order, so both methods must change together.
		s.writeObject(this.securableObjectId);
		s.writeObject(this.sd != null ? this.sd.toBytes() : null);
		s.writeObject(this.effectiveSD != null ? this.effectiveSD.toBytes()
				: null);
		// Only the applied markings are written; readObject rebuilds the MarkingsDescriptor from
		// them.
		byte[] appliedMarkingBytes = this.md != null
				&& this.md.getAppliedMarkings() != null ? this.md
				.getAppliedMarkings().toBytes() : null;
		s.writeObject(appliedMarkingBytes);
		s.writeObject(this.osId);
		// A null array is written as count 0.
		int partialProxySize = this.partialProxies == null ? 0
				: this.partialProxies.length;
		s.writeInt(partialProxySize);
		for (int lp = 0; lp < partialProxySize; lp++) {
			s.writeObject(this.partialProxies[lp]);
		}
	}

	/**
	 * read the object
	 * 
	 * @param s
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(java.io.ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		byte[] sdBytes = null;
		this.securableObjectId = (CompactObjectId) s.readObject();
		sdBytes = (byte[]) s.readObject();
		if (sdBytes != null)
			this.sd = SecurityDescriptor.loadFromBytes(sdBytes);
		sdBytes = (byte[]) s.readObject();
		if (sdBytes != null)
			this.effectiveSD = SecurityDescriptor.loadFromBytes(sdBytes);
		byte[] appliedMarkingBytes = (byte[]) s.readObject();
		if (appliedMarkingBytes != null)
			this.md = new MarkingsDescriptor(AppliedMarkings
					.fromBytes(appliedMarkingBytes));
		this.osId = (Id) s.readObject();

		int partialProxySize = s.readInt();
		// A count of 0 leaves partialProxies null, so a null array and an empty array both come
		// back as null.
		if (partialProxySize > 0) {
			this.partialProxies = new CompactObjectId[partialProxySize];
			for (int lp = 0; lp < partialProxySize; lp++) {
				this.partialProxies[lp] = (CompactObjectId) s.readObject();
			}
		}
	}
}
