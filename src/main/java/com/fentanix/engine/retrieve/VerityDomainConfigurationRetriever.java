/*
 * Builds VerityDomainConfiguration objects from GCD data and fills three collection properties
 * straight from the Verity administration API. A static map ties each scalar property name to its
 * GCD attribute id and Java type for the inherited GCD loading. A zero id yields no object, and an
 * ObjectStore's VerityDomainConfiguration reference is resolved by reading that attribute from the
 * store's GCD object. Before the engine object is loaded, preEngineObjectLoad marks the search
 * server, index server and broker properties as processed, with lists gathered over one admin
 * connection, or with empty lists when the configuration is flagged invalid.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.VerityLogonManager;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;
import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.BrokerServiceConfiguration;
import com.verity.api.administration.ConfigurationException;
import com.verity.api.administration.VAdministration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates objects of type VerityDomainConfiguration.
 * The following properties are retrieved directly from Verity: 
 *   VeritySearchServers, VerityIndexServers, VerityBrokers
 */
public class VerityDomainConfigurationRetriever
        extends BaseGCDRetriever
{

    /**
     * Keyed by symbolic property name, shared by every instance and filled once in the static
     * block. VeritySearchServers, VerityIndexServers and VerityBrokers have no entry;
     * preEngineObjectLoad sets them.
     */
    public static final Map GCDProperties = new HashMap();
    private static Logger logger = Logger.getLogger(VerityDomainConfigurationRetriever.class,
                                                    SubSystem.Engine);

    static {
        GCDProperties.put("DisplayName",            new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("Id",                     new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("Creator",                new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
        GCDProperties.put("DateCreated",            new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
        GCDProperties.put("DateLastModified",       new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
        GCDProperties.put("LastModifier",           new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
        GCDProperties.put("UserName",               new GCDHelper.GCDProperty(GCDAttributeId.USER_NAME, String.class));
        // Typed as a byte array rather than a String, unlike the other user fields.
        GCDProperties.put("UserPassword",           new GCDHelper.GCDProperty(GCDAttributeId.USER_PASSWORD, byte[].class));
        GCDProperties.put("UserGroup",              new GCDHelper.GCDProperty(GCDAttributeId.USER_GROUP, String.class));
        GCDProperties.put("UserDomain",             new GCDHelper.GCDProperty(GCDAttributeId.USER_DOMAIN, String.class));
        GCDProperties.put("VerityMasterAdminServerHostname",
                                                    new GCDHelper.GCDProperty(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_HOSTNAME, String.class));
        // Port and the sizing and interval settings below are read as Integer values.
        GCDProperties.put("VerityMasterAdminServerPort",
                                                    new GCDHelper.GCDProperty(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_PORT, Integer.class));
        GCDProperties.put("MaxBatchSize",           new GCDHelper.GCDProperty(GCDAttributeId.MAX_BATCH_SIZE, Integer.class));
        GCDProperties.put("LeaseDuration",          new GCDHelper.GCDProperty(GCDAttributeId.LEASE_DURATION, Integer.class));
        GCDProperties.put("MaxObjectsPerCollection",
                                                    new GCDHelper.GCDProperty(GCDAttributeId.MAX_OBJECTS_PER_COLLECTION, Integer.class));
        // The only list-valued attribute in the map.
        GCDProperties.put("ExcludedBrokers",        new GCDHelper.GCDProperty(GCDAttributeId.EXCLUDED_BROKERS, StringList.class));
        GCDProperties.put("OptimizationInterval",   new GCDHelper.GCDProperty(GCDAttributeId.OPTIMIZATION_INTERVAL, Integer.class));
    }


    /**
     * Returns the static map itself, so changes made through it affect every instance.
     */
    public Map getGCDPropertyMap()
    { return GCDProperties; }


    public GCDObjectType getObjectType()
    { return GCDObjectType.VERITY_DOMAIN_CONFIGURATION; }

    /**
     * A zero ID refers to no VDC object.
     */
    protected GCDObject loadGCDObject(Id objectId, String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi) {
        // A zero id means no VDC, so null is returned before any GCD lookup is made.
        if (Id.ZERO_ID.equals(objectId)) {
            return null;
        }
        
        return super.loadGCDObject(objectId, objectNameOrPath, parentClass, pi);
    }
    
    protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
    { 
      // Handled here only when the parent is an ObjectStore and the property is its
      // VerityDomainConfiguration reference; every other case goes to the base class. pi is tested
      // for null before use, parentClass is not.
      if ((pi != null)
          && (Constants.Class_ObjectStore.equals(parentClass.getClassId()))
          && pi.getPrimaryId().equals(Constants.Prop_VerityDomainConfiguration))
      {
        Id vdcId = null; 

        // find the VDC for the ObjectStore 
        GCDObject parentObj = GCDHelper.getObject(objectId);
        // If the store's GCD object or its attribute is missing, vdcId stays null and null is
        // returned, with no fallback to the base class.
        if(parentObj != null) {
          GCDAttribute attr = parentObj.getAttribute(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION);
          if (attr != null) {
            // Only the first value of the attribute is used.
            vdcId = attr.getIdValue(0);
          }
        }  
        return vdcId;          
      }
      
      // other wise proceed with existing business logic
      return super.getIdFromParentReference(objectId, parentClass, pi);
    }    
    
    
    /**
     * Intercept loading of colection properties to load them directly from verity.
     */
    protected void preEngineObjectLoad()
    {
        // If the VDC configuration is invalid - return "empty" values for 
        // searchServers, indexServers, brokers
        if (CBRConfiguration.isVDCInvalidLCSEConfiguration()) {
            // When the configuration is flagged invalid, each of the three Verity properties gets
            // a fresh empty list and is marked processed, and no Verity connection is opened;
            // other selected properties are left untouched.
            SelectedProperty sp = null;
            Id propId = null;
            for (int i=0; i < this.selectionList.size(); i++) {
                sp = this.getSelectedProperty(i);
                propId = sp.propertyInfo.getPrimaryId();
                if (propId.equals(Constants.Prop_VeritySearchServers) || 
                    propId.equals(Constants.Prop_VerityIndexServers)||
                    propId.equals(Constants.Prop_VerityBrokers)) 
                {
                    StringList list = Factory.StringList.createList();
                    sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY); 
                    sp.setValue(list);
                }
            }
            return;
        }
        
        AdminServiceConfiguration vadminConfig = null;
        // One connection, opened by whichever of the three properties comes first in the selection
        // list and reused by the others; if none is selected, no connection is made.
        VAdministration vadmin = null;
        try {
            SelectedProperty sp = null;
            Id propId = null;
            for (int i=0; i < this.selectionList.size(); i++) {
                sp = this.getSelectedProperty(i);
                propId = sp.propertyInfo.getPrimaryId();
                if (propId.equals(Constants.Prop_VeritySearchServers)) {
                    if (vadmin == null) {
                        // The connection may come back null; the property then still gets an empty
                        // list and is marked processed.
                        vadmin = VerityLogonManager.adminConnectByVDC(this.gcdId, false, null);
                    }
                    StringList list = Factory.StringList.createList();
                    if (vadmin != null) {
                        try {
                            // Server aliases from every admin alias are appended in order without
                            // removing duplicates: admin aliases giving [a] and then [b, a]
                            // produce [a, b, a].
                            String [] adminAliases = vadmin.getAdminAliasList();
                            for (int k=0; k < adminAliases.length; k++) {
                                vadminConfig = AdminServiceConfiguration.getConfiguration(
                                        vadmin, adminAliases[k]);
                                String[] searchSvrs = vadminConfig.getServerAliasList();
                                for (int j=0; j < searchSvrs.length; j++) {
                                    list.add(searchSvrs[j]);
                                }
                            }
                        } 
                        catch (Exception e) {
                            if (e instanceof ConfigurationException) {
                                 logger.error("Can't get VeritySearchServers property (continuing)", e);
                            }
                            else {
                                logger.error("Unexpected error getting VeritySearchServers property (continuing)",
                                        e);
                            }
                        }
                    }
                    // Marked processed in every case, with whatever list was gathered, even an
                    // empty one.
                    sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY); 
                    sp.setValue(list);
                } else
                if (propId.equals(Constants.Prop_VerityIndexServers)) {
                    if (vadmin == null) {
                        vadmin = VerityLogonManager.adminConnectByVDC(this.gcdId, false, null);
                    }
                    StringList list = Factory.StringList.createList();
                    if (vadmin != null) {
                        try {
                            String [] adminAliases = vadmin.getAdminAliasList();
                            for (int k=0; k < adminAliases.length; k++) {
                                vadminConfig = AdminServiceConfiguration.getConfiguration(
                                        vadmin, adminAliases[k]);
                                // Same gathering as for search servers, but from each admin
                                // alias's index server list.
                                String[] indexSvrs = vadminConfig.getIndexServerAliasList();
                                for (int j=0; j < indexSvrs.length; j++) {
                                    list.add(indexSvrs[j]);
                                }
                            }
                        } 
                        catch (Exception e) {
                            if (e instanceof ConfigurationException) {
                                logger.error("Can't get VerityIndexServers property (continuing)", e);
                            }
                            else {
                                logger.error("Unexpected error getting VerityIndexServers property (continuing)",
                                        e);
                            }
                        }
                    }
                    sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY); 
                    sp.setValue(list);
                } else
                if (propId.equals(Constants.Prop_VerityBrokers)) {
                    if (vadmin == null) {
                        vadmin = VerityLogonManager.adminConnectByVDC(this.gcdId, false, null);
                    }
                    StringList list = Factory.StringList.createList();
                    if (vadmin != null) {
                        try {
                            String [] adminAliases = vadmin.getAdminAliasList();
                            for (int k=0; k < adminAliases.length; k++) {
                                vadminConfig = AdminServiceConfiguration.getConfiguration(
                                        vadmin, adminAliases[k]);
                                // Each broker alias needs its own configuration lookup to read its
                                // state.
                                String[] brokers = vadminConfig.getBrokerAliasList();
                                for (int j=0; j < brokers.length; j++) {
                                    BrokerServiceConfiguration bsc = 
                                        BrokerServiceConfiguration.getConfiguration(vadmin, brokers[j]);
                                    // Only brokers whose state equals exactly "Running" are kept;
                                    // any other state is skipped.
                                    if (bsc.getState().equals("Running")) {
                                        list.add(brokers[j]);
                                    }
                                    else {
                                        // The guard keeps the trace message from being built when
                                        // detail tracing is off.
                                        if (logger.isDetailTraceEnabled()) {
                                            logger.traceDetail("Broker:" + brokers[j] + " state is not online (" + 
                                                    bsc.getState() + ")"); 
                                        }
                                    }
                                }
                            }
                        } 
                        catch (Exception e) {
                            if (e instanceof ConfigurationException) {
                                logger.error("Can't get VerityBrokers property (continuing)", e);
                            }
                            else {
                                logger.error("Unexpected error getting VerityBrokers property (continuing)",
                                        e);
                            }
                        }
                    }
                    sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY); 
                    sp.setValue(list);
                }
            }
        }
        finally {
            if (vadmin != null) {
                // Runs even when the loop throws outside the inner try blocks, so an opened
                // connection is always disconnected.
                VerityLogonManager.adminDisconnect(vadmin);
            }
            vadmin = null;
        }
    }


}
