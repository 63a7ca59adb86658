package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.security.AccessControlEntry;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Class that retrieves AccessPermissions for a Class from the
 * discretionary ACL of a security descriptor.
 *
 */
public class PermissionRetriever extends DependentRetriever {
  // Instance of PropertyFilter requesting only the Name property of
  // an AccessPermissions Grantee
    private static PropertyFilter granteeProperties = new PropertyFilter();

    static {
        granteeProperties.addIncludeProperty(0, null, null, "Name", null);
    }
    private SecurityDescriptor sd;
    private PropertyFilter filter;
    private ArrayList selectedProperties;
    private RetrieverClassBase parent;

    /**
     *Constructor for the PermissionRetriever class
     */
    public PermissionRetriever(RetrieverClassBase parentCR, SelectedProperty sp, SecurityDescriptor permSD, PropertyFilter pf, int curRecursionLevel) {

        super(Constants.Class_AccessPermission, sp, parentCR);
        this.sd = permSD;
        this.filter = pf;
        parent = parentCR;
        selectedProperties = new ArrayList(requiredClass.getNumProperties());
        recursionLevel = getDependentRecursionLevel(curRecursionLevel, filter, selectedProp.filterElement);
        RetrieverClassBase.getFilteredPropertyList(filter, requiredClass, true, selectedProperties, null, recursionLevel);
    }

    /**
     * Builds an AccessPermissionList from the ACEs of the discretionary ACL
     * that have a grantee, filled only with the properties which are
     * specified in the property filter. Returns null if there are none.
     * 
     * @param readOnly boolean flag if true creates AccessPermissions  that 
     *                 are made ReadOnly
     * @param sourceOverRide if not null, used as the permission source instead
     *                 of the source of each ace. Null must be passed for normal processing.
     */
    public AccessPermissionList getAccessPermissionList(boolean readOnly, PermissionSource sourceOverRide) {

        Iterator aceIter = sd.getDiscretionaryAcl().getAces().iterator();

        AccessPermissionList permList = null;
        ObjectReferenceBase parentReference = parent.getSelectedObjectReference();
        String propertyName = selectedProp.getPropName();
        AccessControlEntry ace;
        // Counts only ACEs that have a grantee, so dependent indexes stay 0..n-1 without gaps. For
        // example, ACEs [a, no grantee, b] give a index 0 and b index 1.
        int ordinal = 0;
        while (aceIter.hasNext()) {

            ace = (AccessControlEntry) aceIter.next();

            // ACEs without a grantee produce no permission and use no index.
            if (null != ace.getGrantee()) {

                AccessPermission permission = null;

                // Without a parent reference or property name, a standalone AccessPermission is
                // created instead of a dependent one.
                if ((parentReference != null) && (propertyName != null)) {
                    permission = (AccessPermission) EngineObjectFactory.getDependentInstance("AccessPermission", parentReference, propertyName, Integer.valueOf(ordinal));
                } else {
                    permission = Factory.AccessPermission.createInstance();
                }

                // The list is created from the first kept permission's runtime class. If no ACE
                // has a grantee, no list is made and null is returned.
                if (ordinal == 0) {
                    permList = ((AccessPermissionList) new SubListImpl(permission.getClass()));
                }
                initializeFromACE(permission, ace, readOnly, sourceOverRide);

                permList.add(permission);
                ordinal++;
            }
        }

        // The list's read-only flag always uses the caller's value. Forcing readOnly inside
        // initializeFromACE changes only that method's parameter copy.
        if (permList != null) {
            ((SubListImpl) permList).setReadOnly(readOnly);
        }
        return permList;
    }

    /**
     * Fills the permission with the selected properties taken from the ACE.
     * @param permission     - The permission for the particular ACE.
     * @param ace            - The ACE the permission is built from
     * @param readOnly       - If true, all properties are made read only
     * @param sourceOverRide - If not null, replaces the permission source of the ACE
     */
    private void initializeFromACE(AccessPermission permission, AccessControlEntry ace, boolean readOnly, PermissionSource sourceOverRide) {

        // The principal is looked up once per ACE, before the property loop. Both GranteeName and
        // GranteeType depend on its type.
        SecurityPrincipal principal = SecurityProvider.getPrincipalById(ace.getGrantee(), PrincipalType.UNKNOWN, true);

        // A fresh property set holds only the selected properties. It becomes the permission's
        // properties at the end.
        PropertiesImpl props = new PropertiesImpl();

        Iterator spIter = selectedProperties.iterator();
        Integer permissionSource = null;
        // A non-null override replaces the source of every ACE. The same value is reported as
        // PermissionSource and decides the forced read-only case below.
        if (sourceOverRide == null) {
            permissionSource = ace.getSourceType().getValue();
        } else {
            permissionSource = sourceOverRide.getValue();
        }

        // permissions from these sources are always returned read only
        if ((permissionSource.intValue() == 3) || (permissionSource.intValue() == 2)) {
            // For source values 3 and 2, every property is made read only, even when the caller
            // passed false.
            readOnly = true;
        }

        while (spIter.hasNext()) {
            SelectedProperty selProp = (SelectedProperty) spIter.next();
            String propName = selProp.getPropName();

            if (propName.equalsIgnoreCase("AccessMask")) {
                // While readOnly is set, every property uses settability 1 instead of the selected
                // property's own settability.
                props.putValue("AccessMask", Integer.valueOf(ace.getAccessMask()), readOnly ? (byte) 1 : selProp.getSettability());
            } else if (propName.equalsIgnoreCase("AccessType")) {
                // Any access type other than ACE_ACCESS_ALLOW is reported as 2.
                if (ace.getAccessType() == AceAccess.ACE_ACCESS_ALLOW) {
                    props.putValue("AccessType", Integer.valueOf(1), readOnly ? (byte) 1 : selProp.getSettability());
                }
                else {
                    props.putValue("AccessType", Integer.valueOf(2), readOnly ? (byte) 1 : selProp.getSettability());
                }
            } else if (propName.equalsIgnoreCase("InheritableDepth")) {
                props.putValue("InheritableDepth", Integer.valueOf(ace.getInheritableDepth()), readOnly ? (byte) 1 : selProp.getSettability());
            } else if (propName.equalsIgnoreCase("PermissionSource")) {

                props.putValue("PermissionSource", permissionSource, readOnly ? (byte) 1 : selProp.getSettability());
            } else if (propName.equalsIgnoreCase("GranteeName")) {

                //the grantee name is taken from the principal looked up for the grantee id
                if (principal instanceof User) {
                    User user = (User) principal;
                    props.putValue("GranteeName", user.get_Name(), readOnly ? (byte) 1 : selProp.getSettability());
                } else if (principal instanceof Group) {
                    Group group = (Group) principal;
                    props.putValue("GranteeName", group.get_Name(), readOnly ? (byte) 1 : selProp.getSettability());
                } else {
                    // A principal that is neither a User nor a Group falls back to the string form
                    // of the grantee id.
                    props.putValue("GranteeName", ace.getGrantee().toString(), readOnly ? (byte) 1 : selProp.getSettability());
                }
            } else if (propName.equalsIgnoreCase("GranteeType")) {

                if (principal instanceof User) {
                    props.putValue("GranteeType", Integer.valueOf(2000), readOnly ? (byte) 1 : selProp.getSettability());
                } else if (principal instanceof Group) {
                    props.putValue("GranteeType", Integer.valueOf(2001), readOnly ? (byte) 1 : selProp.getSettability());
                } else {
                    // GranteeType is 0 whenever the principal is neither a User nor a Group,
                    // matching the id fallback for GranteeName.
                    props.putValue("GranteeType", Integer.valueOf(0), readOnly ? (byte) 1 : selProp.getSettability());
                }
            } else if (propName.equalsIgnoreCase("ClassDescription")) {

                //get the class Description property
                int recurCount = RetrieverClassBase.getRecursionCount(filter, selProp.filterElement);

                //at the requested recursion depth only a reference is returned
                if (recursionLevel >= recurCount) {
                      GlobalIdentity cd = ObjectFactory.getGlobalReference("ClassDescription", Constants.Class_AccessPermission);

                    props.putEngineObjectReference("ClassDescription", cd, null, readOnly ? (byte) 1 : selProp.getSettability());
                } else {

                    IndependentClassRetriever icr = IndependentClassRetriever.getInstance(parent.objStoreCache, parent.objStoreCache.getClassInfo(Constants.Class_ClassDescription), parent.getInternalValues,
                            parent.getWriteLock);
                    // The nested fetch runs one recursion level deeper than this list, so the
                    // filter's count limits the depth.
                    EngineObjectImpl engObjProp = icr.getObjectWithDupCheck(recursionLevel + 1, selProp.actualClass.getClassId(), filter);

                    props.putValue("ClassDescription", engObjProp, readOnly ? (byte) 1 : selProp.getSettability());
                }
            }
        }

        // The permission receives exactly the collected properties. Properties that were not
        // selected stay absent.
        EngineObjectFactory.initialize((EngineObjectImpl) permission, props, null);

    }
}
