package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.ObjectStoreClassRetriever;
import com.fentanix.engine.retrieve.SiteRetriever;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Persister class for Site objects.
 */
public class SitePersister extends BaseGCDPersister {

    public void reset() {
        super.reset();
    }

    /**
     * Retrieves the GCD property map for sites.
     */
    protected Map getGCDPropertyMap() {
        return SiteRetriever.GCDProperties;
    }

    /**
     * Retrieves the ObjectType that corresponds to this class.
     * 
     * @return ObjectType
     */
    protected GCDObjectType getContainingCollectionType() {
        return GCDObjectType.SITES;
    }

    /**
     * Initialize the new object depending on the parameters defined in the CA object.
     * 
     * @param ca
     *            the CA object containing the information for the new object
     */
    protected void initializeNewObject(Create ca) {
        super.initializeNewObject(ca);
        // Set after the base initialization, so this flag value takes effect on every new site.
        gcdObj.setFlags(16L);
        gcdObj.setObjectType(GCDObjectType.SITE);
    }

    /**
     * SiteSettings are kept as dependents of the site's GCD object by SiteSettingsPersister.
     */
    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop) {
        if ("SiteSettings".equals(prop.getPropertyName()))
            new SiteSettingsPersister(this, gcdObj, prop.getDependentObjectListValue()).updateDependents();
        else
            super.updateProperty(gcdObj, prop);
    }

    /**
     * Perform delete operation while checking for references to this Site.
     */
    protected void executeDelete() {
        boolean isReferenced = false;
        Id thisSiteId = obj.getObjectId();
        // Site is referenced if it is the default Site.
        if (thisSiteId.equals(GCDHelper.getDefaultSiteId())) {
            isReferenced = true;

            // Or there are virtual servers that reference this Site.
        } else {
            List virtualServers = GCDHelper.getVirtualServers(obj.getObjectId());
            if (!virtualServers.isEmpty()) {
                isReferenced = true;

                // Or there are database connections that reference this Site.
            } else {
                List dbConnections = GCDHelper.getRawDatabaseConnections();
                isReferenced = checkCollectionReference(thisSiteId, dbConnections);

                // Or there are content cache areas that reference this Site.
                if (!isReferenced) {
                    List contentCAs = GCDHelper.getRawContentCacheAreas();
                    isReferenced = checkCollectionReference(thisSiteId, contentCAs);

                    // Or there are storage areas that reference this Site.
                    if (!isReferenced) {
                        isReferenced = checkStorageAreaReference(thisSiteId);
                    }
                }
            }
        }

        if (isReferenced) {
            // A referenced site is refused before any of the base delete work runs.
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
        }

        super.executeDelete();
    }

    /**
     * Checks whether a target site id is referenced from any of the list of GCD Objects provided.
     * 
     * @param targetSiteId
     *            <code>Id</code> of Site that is being checked for references.
     * @param gcdObjs
     *            <code>List</code> of GCD objects to be checked.
     * 
     * @return <code>boolean</code> indicating whether the Site is referenced
     */
    private boolean checkCollectionReference(Id targetSiteId, List gcdObjs) {
        boolean isReferenced = false;

        for (int i = 0; i < gcdObjs.size() && !isReferenced; i++) {
            GCDObject gcdObject = (GCDObject) gcdObjs.get(i);
            // Only the first SITE value (index 0) is compared. Objects with no site never match.
            Id siteId = gcdObject.getIdValue(GCDAttributeId.SITE, 0);
            if (siteId != null && siteId.equals(targetSiteId)) {
                isReferenced = true;
            }
        }

        return isReferenced;
    }

    /**
     * Checks whether a target site id is referenced from any Storage Areas belonging to any ObjectStores.
     * 
     * @param targetSiteId
     *            <code>Id</code> of Site that is being checked for references.
     * 
     * @return <code>boolean</code> indicating whether the Site is referenced
     */
    private boolean checkStorageAreaReference(Id targetSiteId) {
        boolean isReferenced = false;

        // Build a filter to retrieve the Storage Areas of the ObjectStore and their Site.
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeProperty(1, null, null, "StorageAreas", null);
        pf.addIncludeProperty(1, null, null, "Site", null);

        // For working around security checks
        boolean securityEnablement;

        // Iterate over all Object Stores to retrieve the Storage Areas collection and look at the local Site id's.
        List objStores = GCDHelper.getRawObjectStores();

        // Security checks are switched off so the storage areas of every object store are seen.
        // The previous setting is returned here and restored in finally, even when an exception is
        // thrown.
        securityEnablement = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try {
            for (int i = 0; i < objStores.size() && !isReferenced; i++) {
                GCDObject gcdOS = (GCDObject) objStores.get(i);
                Id osId = gcdOS.getIdValue(GCDAttributeId.OBJECT_ID, 0);

                // Object stores with no OBJECT_ID are skipped.
                if (osId != null) {
                    DBContext dbCtx = null;

                    try {
                        // Each object store is read in its own local transaction, which is
                        // committed and closed before the next store is read.
                        dbCtx = CallState.getCallContext().beginLocalTransaction(osId);

                        GlobalIdentity giOS = new GlobalIdentity("ObjectStore", osId);
                        ObjectStoreImpl objOS = (ObjectStoreImpl) ObjectStoreClassRetriever.getObject(giOS, pf, null,
                                null, false, false);

                        StorageAreaSet sas = objOS.get_StorageAreas();
                        Iterator iter = sas.iterator();

                        // The scan stops at the first match, but the transaction is still
                        // committed and closed.
                        while (iter.hasNext() && !isReferenced) {
                            StorageAreaImpl sai = (StorageAreaImpl) iter.next();
                            PropertyImpl pi = (PropertyImpl) sai.getProperty("Site");

                            // A storage area with no Site property or a null reference does not
                            // count as a reference.
                            if (pi != null) {
                                GlobalIdentity giSite = (GlobalIdentity) pi.getObjectReference();
                                if (giSite != null && targetSiteId.equals(giSite.getObjectId())) {
                                    isReferenced = true;
                                }
                            }
                        }

                        dbCtx.commitConnection();
                        dbCtx.close();
                    } catch (EngineRuntimeException ere) {
                        if (dbCtx != null) {
                            dbCtx.rollbackConnection();
                            dbCtx.close();
                        }
                        throw ere;
                    } catch (Exception ex) {
                        if (dbCtx != null) {
                            dbCtx.rollbackConnection();
                            dbCtx.close();
                        }
                        EngineRuntimeException ere = new EngineRuntimeException(ex,
                                ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                        throw ere;
                    }
                }
            }
        } finally {
            CallState.getCallContext().setSecurityCheckingDisabled(securityEnablement);
        }

        return isReferenced;
    }
}
