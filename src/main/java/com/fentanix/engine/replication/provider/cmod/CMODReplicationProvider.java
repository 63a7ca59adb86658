/*
 * Serves CMOD application groups and their fields as external classes and properties for
 * replication, by running device queries against the fixed content device of the repository.
 * initialize must run first, because it stores the device id that every later query uses. Each
 * query method borrows a FixedContentProvider from FixedContentProviderCache and returns it in a
 * finally block. The class queries also load a map from group number to object store id through
 * CFSMapHandler, using JNDI data source names that a second device query returns. The group,
 * mapping, data and work operations only trace and return null, false or nothing.
 */
package com.fentanix.engine.replication.provider.cmod;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.replication.ContentFederatingRepository;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.cfs_import_agent.CFSMapHandler;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.replication.provider.ExternalClassInfo;
import com.fentanix.engine.replication.provider.ExternalPropertyInfo;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.replication.provider.ReplicationProvider;
import com.fentanix.engine.replication.provider.ReplicationWorkItem;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This is a ReplicationProvider for CMOD.
 * This provider could be used to import document instance data from CMOD to FileNet P8.
 */
public class CMODReplicationProvider implements ReplicationProvider {

   private static Logger logger = Logger.getLogger(CMODReplicationProvider.class, SubSystem.Replication);

   // Id of the fixed content device backing the repository; used to obtain the content provider
   private Id fcdId;

    public void initialize(
                      ExternalRepository externalRepository,
                      int maxConcurrentInboundOperations,
                      int maxConcurrentOutboundOperations,
                      int outboundPageSize) {

        logger.traceDetail("CMODReplicationProvider: initialize()");

        // The repository must be a ContentFederatingRepository, or this cast throws
        // ClassCastException; the device id kept here is the only state later queries depend on.
        FixedContentDevice fcd = ((ContentFederatingRepository)externalRepository).get_FixedContentDevice();
        fcdId = fcd.get_Id();
    }

    public void close() {
        logger.traceDetail("CMODReplicationProvider: close()");
    }

    public void validateConfiguration(ExternalRepository externalRepository) {
        logger.traceDetail("CMODReplicationProvider: validateConfiguration()");
    }

    public int getCapability(int capabilityId) {
        logger.traceDetail("CMODReplicationProvider: getCapability()");
        // Reports 0 for every capability id, whatever is asked.
        return 0;
    }

    public ExternalClassInfo[] enumerateClasses(String startingPoint, int pageSize) {

        logger.traceDetail("CMODReplicationProvider: enumerateClasses");

        FixedContentProvider fcp = null;
        try {

           // The provider is borrowed from the shared cache, and the finally block below releases
           // it even when a query or the map load throws.
           fcp = FixedContentProviderCache.getProvider(fcdId);

           GCDObject appGroups = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_CANDIDATE_APP_GROUPS, 0, null);

           // A null result means there are no candidate application groups, and the method then
           // returns null rather than an empty array, so callers must check for null.
           if (appGroups == null) {

              if (logger.isDetailTraceEnabled()) {
                 logger.traceDetail("CMOD DeviceQuery returned zero OD application groups");
              }

              return null;
           }

           GCDObject obj = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_FEDDB_JNDI_NAMES, 0, null);
           obj.getAttribute(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE);
           // An absent attribute yields the empty-string default, which is then passed unchanged
           // to CFSMapHandler.
           String jndiName = obj.getValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, "");
           String jndiNameXA = obj.getValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, "");

           CFSMapHandler cfsmap = new CFSMapHandler(jndiName, jndiNameXA);

           // The loaded map is read in fillECI with the group number as a decimal string key, and
           // its values are treated as object store id strings; null is passed here, while
           // getClassInfo passes the requested class identity instead.
           HashMap appGroupMap = cfsmap.loadObjects(200, null);

           // The array size comes from the count of name values, and fillECI reads the id and
           // description attributes at the same indexes, so those attributes must hold at least as
           // many values; for example, three names give entries 0, 1 and 2.
           int count = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_NAME).getValuesCount();
           ExternalClassInfo[] ecis = new ExternalClassInfo[count];
           for (int i = 0; i < count; i++) {
              ecis[i] = fillECI(appGroups, i, appGroupMap);
           }

           return ecis;
        }
        finally {

           if (fcp != null) {
            FixedContentProviderCache.releaseProvider(fcp);
           }
        }
    }

    public ExternalClassInfo getClassInfo(String externalClassIdentity) {

        logger.traceDetail("CMODReplicationProvider: getClassInfo");
        // The input object carries only the application group id, which the device query uses to
        // select one group.
        GCDObject objin = new GCDObject();

        GCDAttribute atb = objin.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID);
        // A non-numeric identity throws NumberFormatException here, before any provider is
        // borrowed, so nothing needs to be released.
        Long lgGroupIdentity = Long.valueOf(externalClassIdentity);
        atb.addValue(lgGroupIdentity);

        if (logger.isDetailTraceEnabled()) {
           logger.traceDetail("getClassInfo: " + fcdId + " : " + lgGroupIdentity);
        }

        FixedContentProvider fcp = null;

        try {

           fcp = FixedContentProviderCache.getProvider(fcdId);

           GCDObject appGroup = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_APP_GROUP, 0, objin);

           // A missing group returns null instead of throwing, matching the empty case in
           // enumerateClasses.
           if (appGroup == null) {

              logger.traceDetail("CMOD application group " + externalClassIdentity + " doesn't exist in OD");
              return null;
           }

           GCDObject obj = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_FEDDB_JNDI_NAMES, 0, null);
           obj.getAttribute(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE);
           String jndiName = obj.getValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, "");
           String jndiNameXA = obj.getValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, "");

           CFSMapHandler cfsmap = new CFSMapHandler(jndiName, jndiNameXA);

           HashMap appGroupMap = cfsmap.loadObjects(200, externalClassIdentity);

           // Index 0 is read because this query returns a single group, so each attribute holds
           // one value at position 0.
           return fillECI(appGroup, 0, appGroupMap);
        }
        finally {

           if (fcp != null) {
            FixedContentProviderCache.releaseProvider(fcp);
           }
        }
    }

    public ExternalPropertyInfo[] listProperties(String externalClassIdentity) {

        logger.traceDetail("CMODReplicationProvider: listProperties");
        // Builds the same single-id input as getClassInfo, this time to select the fields of one
        // application group.
        GCDObject objin = new GCDObject();

        GCDAttribute atb = objin.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID);
        Long lgGroupIdentity = Long.valueOf(externalClassIdentity);
        atb.addValue(lgGroupIdentity);

        if (logger.isDetailTraceEnabled()) {
           logger.traceDetail("listProperties: " + fcdId + " : " + lgGroupIdentity);
        }

        FixedContentProvider fcp = null;

        try {

           fcp = FixedContentProviderCache.getProvider(fcdId);

           GCDObject fields = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_APP_GROUP_FIELDS, 0, objin);

           // The field name attribute sets the array length, and fillEPI reads the type and
           // mappable attributes at the same indexes.
           int count = fields.getAttribute(GCDAttributeId.PROV_CMOD_FIELD_NAME).getValuesCount();
           ExternalPropertyInfo[] epis = new ExternalPropertyInfo[count];
           for (int i = 0; i < count; i++) {
              epis[i] = fillEPI(fields, i);
           }

           return epis;
        }
        finally {

           if (fcp != null) {
            FixedContentProviderCache.releaseProvider(fcp);
           }
        }
    }

    /**
     * The group lifecycle calls do nothing beyond tracing and return null as their confirmation
     * object.
     */
    public Serializable joinGroup(ReplicationGroupContext groupContext) {
        logger.traceDetail("CMODReplicationProvider: joinGroup()");
        return null;
    }

    public Serializable updateGroup(ReplicationGroupContext groupContext, boolean processMappingTables) {
        logger.traceDetail("CMODReplicationProvider: updateGroup()");
        return null;
    }

    public Serializable leaveGroup(ReplicationGroupContext groupContext, boolean forceRemove) {
        logger.traceDetail("CMODReplicationProvider: leaveGroup()");
        return null;
    }

    /**
     * The confirmation status is only written to the trace, and nothing is stored.
     */
    public void confirmGroupChange(Serializable status) {
        logger.traceDetail("CMODReplicationProvider: confirmGroupChange(): confirmationObj = " + status);
    }

    /**
     * Class mapping changes are accepted without any action, and each returns null.
     */
    public Serializable addClassMapping(Id replicationGroupId, String symbolicName, String externalClassIdentity, ReplicationDirection direction) {
        logger.traceDetail("CMODReplicationProvider: addClassMapping");
        return null;
    }

    public Serializable updateClassMapping(Id replicationGroupId, String symbolicName, String externalClassIdentity, ReplicationDirection direction) {
        logger.traceDetail("CMODReplicationProvider: updateClassMapping");
        return null;
    }

    public Serializable removeClassMapping(Id replicationGroupId, String symbolicName, String externalClassIdentity, ReplicationDirection direction) {
        logger.traceDetail("CMODReplicationProvider: removeClassMapping");
        return null;
    }

    public void confirmClassMappingChange(Id classId, Serializable status) {
        logger.traceDetail("CMODReplicationProvider: confirmClassMappingChange(): confirmationObj = " + status);
    }

    /**
     * No replication data is produced for initiate, update or dereplicate events, so each returns
     * null.
     */
    public Serializable getInitiateData(ObjectStore objectStore, ReplicationGroupContext groupContext, boolean last, ChangeRequest serverChangeRequest, IndependentlyPersistableObject newInstance, boolean multiValueChanged) {
        logger.traceDetail("CMODReplicationProvider: getInitiateData()");
        return null;
    }

    public Serializable getUpdateData(ObjectStore objectStore, ReplicationGroupContext groupContext, boolean last, IndependentlyPersistableObject originalInstance, ChangeRequest serverChangeRequest, IndependentlyPersistableObject newInstance, boolean multiValueChanged) {
        logger.traceDetail("CMODReplicationProvider: getUpdateData()");
        return null;
    }

    public Serializable getDereplicateData(ObjectStore objectStore, ReplicationGroupContext groupContext, boolean last, IndependentlyPersistableObject versionSeriesInstance) {
        logger.traceDetail("CMODReplicationProvider: getDereplicateData()");
        return null;
    }

    /**
     * No outbound work is carried out, and pushWork returns null instead of a result per work
     * item.
     */
    public Object[] pushWork(ObjectStore replicationInternalObjectStore, ReplicationWorkItem[] workItems) {
        logger.traceDetail("CMODReplicationProvider: pushWork()");
        return null;
    }

    public void rollForwardVersion(ObjectStore replicationObjectSource, ReplicationGroupContext groupContext, Versionable previousVersion, Versionable currentVersion) {
        logger.traceDetail("CMODReplicationProvider: rollForwardVersion()");
    }

    /**
     * Returns false without pulling any work for the given worker index.
     */
    public boolean pullWork(ObjectStore replicationInternalObjectStore, ReplicationGroupContext groupContext, int workerIndex) {
        logger.traceDetail("CMODReplicationProvider: pullWork()");
        return false;
    }

    /**
     * Builds one ExternalClassInfo from the values at position grpidx of the parallel name, id and
     * description attributes.
     */
    private ExternalClassInfo fillECI(GCDObject appGroups, int grpidx, HashMap appGroupMap) {

        GCDAttribute nmAtb = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_NAME);
        GCDAttribute idAtb = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID);
        GCDAttribute dsAtb = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_DESCRIPTION);

        ExternalClassInfo eci = new ExternalClassInfo();

        Long lgGrpNum = idAtb.getLongValue(grpidx);
        // The identity is the int form of the long group id; for example, id 42 becomes "42",
        // which getClassInfo and listProperties later parse back with Long.valueOf.
        int grpNum = lgGrpNum.intValue();

        eci.classIdentity = Integer.toString(grpNum);
        eci.displayName = nmAtb.getStringValue(grpidx);
        eci.descriptiveText = dsAtb.getStringValue(grpidx);
        // Every CMOD group is presented in the Document class family.
        eci.classFamily = "Document";

        // The lookup key is the same decimal string as the class identity, so group 42 looks up
        // "42"; with no entry, targetObjectStoreId stays null.
        String osid = (String)appGroupMap.get((new Integer(grpNum)).toString());
        Id objectStoreId = null;
        if (osid != null) {
           objectStoreId = new Id(osid);
        }
        eci.targetObjectStoreId = objectStoreId;
        // Every class is marked replicable only in the inbound direction.
        eci.replicableDirection = ReplicationDirection.INBOUND;

        return eci;
    }

    /**
     * Builds one ExternalPropertyInfo from the values at position fldidx of the name, type and
     * mappable attributes.
     */
    private ExternalPropertyInfo fillEPI(GCDObject fields, int fldidx) {

        GCDAttribute nmAtb = fields.getAttribute(GCDAttributeId.PROV_CMOD_FIELD_NAME);
        GCDAttribute ftAtb = fields.getAttribute(GCDAttributeId.PROV_CMOD_FIELD_TYPE);
        GCDAttribute mpAtb = fields.getAttribute(GCDAttributeId.PROV_CMOD_MAPPABLE_FIELD);

        ExternalPropertyInfo epi = new ExternalPropertyInfo();

        epi.propertyIdentity = nmAtb.getStringValue(fldidx);
        // The field name serves both as the property identity and as its display name.
        epi.displayName = epi.propertyIdentity;
        // The integer field type reported by the device is converted directly to a TypeID.
        epi.datatype = TypeID.getInstanceFromInt(ftAtb.getIntegerValue(fldidx));
        // Every CMOD field is reported as single-valued.
        epi.cardinality = Cardinality.SINGLE;
        // A field whose mappable flag equals Boolean.FALSE gets a null direction, and any other
        // value gives BOTH.
        if (mpAtb.getBooleanValue(fldidx) == Boolean.FALSE) {
           epi.mappableDirection = null;
        }
        else {
           epi.mappableDirection = ReplicationDirection.BOTH;
        }

        return epi;
    }
}
