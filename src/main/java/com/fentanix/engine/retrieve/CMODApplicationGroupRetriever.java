package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.CMODApplicationGroup;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.cfs_import_agent.CFSMapHandler;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Retriever for the CMODApplicationGroup fabricated class.
 *
 */

public class CMODApplicationGroupRetriever extends BaseFabricatedClassRetriever {
   
    private static final Logger logger = Logger.getLogger(CMODApplicationGroupRetriever.class, SubSystem.Engine);
    /**
     * Get the specified object as an EngineObjectImpl.
     * @param recLevel Recursion level of the object.
     * @param objectId Unique ID of the object.
     * @param objectNameOrPath Name of the Egine Object to return. If this is non-null then it will be used to retrieve the object rather than the UniqueId.
     * @param parentClass Parent ClassInfo if available, else null.
     * @param pi PropertyInfo of the property for which this Object is being retrieved as Child Object. Null if this object is not being retrieve as a Child Object.
     * @param selectFilter PropertyFilter for the properties to retrieve.
     * @param loadFilter PropertyFilter for the properties to retrieve.
     * @return The requested object.
     */
    @Override
    protected EngineObjectImpl getObject(int recLevel, Id objectId, String objectNameOrPath, 
                             ClassInfo parentClass, PropertyInfo pi, 
                             PropertyFilter selectFilter, PropertyFilter loadFilter)
    {
        recordObjectRetrieval();
        
        //////////////////////////////////////////////////////////////////////////
        // First compute the compound ID of the AppGroup based on its name which
        // is how the user is identifying it. We have to have an objectId for our
        // implementation so look at the objectNameOrPath as: {ContentProviderId}ApplicationGroupNumber
        //////////////////////////////////////////////////////////////////////////
        int rightBrace = objectNameOrPath.indexOf('}');
        // objectNameOrPath must be non-null and shaped
        // "{ContentProviderId}ApplicationGroupNumber". The Id is taken through the closing brace
        // and the rest is the group number, so "{...}12" gives group "12".
        Id fcdId = new Id(objectNameOrPath.substring(0,rightBrace+1));
        String groupIdentity = objectNameOrPath.substring(rightBrace+1);
        
        // Determine whether we can filter and set the parameters if possible.
        if (initializeFiltering(Constants.Class_CMODApplicationGroup,loadFilter,recLevel))
        {
            // Use the supplied name to query the OD for the object
            GCDObject objin = new GCDObject();
            GCDAttribute atb = objin.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID);
            // This throws NumberFormatException if the text after the brace is not a decimal
            // number. It runs before any provider is acquired, so nothing needs releasing.
            Long lgGroupIdentity = Long.valueOf(groupIdentity);
            atb.addValue(lgGroupIdentity);            
            
            if (logger.isDetailTraceEnabled()) 
                logger.traceDetail("CMODApplicationGroupRetriever.getObject: " + fcdId + " : " + lgGroupIdentity);
            
            // Do the query
            FixedContentProvider fcp = null;
            // Every exit from here, including the early null return and any exception, releases
            // the provider in the finally block.
            try
            {
                fcp = FixedContentProviderCache.getProvider(fcdId);
    
                // Device Query for the specified application group (402)
                GCDObject appGroup = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_APP_GROUP, 0, objin);
                // No matching application group means a null result rather than an exception.
                if (appGroup == null) {
                    logger.traceDetail("CMODApplicationGroup " + objectNameOrPath + " doesn't exist in OD");
                    return null;                
                }
                // The JNDI data source names come from the device itself and default to "" when
                // the attribute is absent. They feed the CFS map that links group numbers to
                // object stores.
                GCDObject obj = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_FEDDB_JNDI_NAMES,0,null);
                obj.getAttribute(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE); // Discover the jndi sources from the CMOD device
                String jndiName = obj.getValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, "");
                String jndiNameXA = obj.getValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, "");                
                CFSMapHandler cfsmap = new CFSMapHandler(jndiName, jndiNameXA);
                //Create the app group hash
                HashMap appGroupMap = cfsmap.loadObjects(200, groupIdentity);
                //Fill the EngineObjectImpl
                return fillAGInstance(fcdId, appGroup,0,recLevel,loadFilter,appGroupMap);
            }
            finally
            {
                // Release only what was acquired. getProvider may throw before fcp is assigned.
                if (fcp != null)
                    FixedContentProviderCache.releaseProvider(fcp);            
            }
        }

        // Filtering could not be initialized.
        return null;
    }
    
    
    /**
     * Get an Object Enumeration for the Parent Object and Parent Property. 
     * Based on the values input, create and return the enumeration.
     * @param recLevel Recursion level of the object.
     * @param parentObjectId Unique ID of the parent object for which this property is being retrieved as a Child Object.
     * @param parentObjectNameOrPath Name of the parent object for which this property is being retrieved as a Child Object. If this is non-null it will be used rather than the UniqueId.
     * @param parentClassInfo ClassDefinitionInfo of the Parent Object. Can be cast based on the type of the parent object.
     * @param parentPropInfo PropertyDefinitionInfo of the property for which this Object is being retrieved as Child Object.
     * @param maxRecs Max number of objects to return.
     * @param continueFrom The continuationID to use on the <code>EnumResource</code> object generated by this method.
     * @param filter PropertyFilter for the properties to retrieve.
     * @return An IndependentObjectSet for the parent object and property passed.
     */
     @Override
     public IndependentObjectSet getObjectEnumeration(int recLevel, Id parentObjectId, String parentObjectNameOrPath,
         ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter) {

        recordObjectEnumerationRetrieval(continueFrom);

        // Determine whether we can filter and set the parameters if possible.
        if(initializeFiltering(Constants.Class_CMODApplicationGroup, filter, recLevel)) {
            FixedContentProvider fcp = null;
            ArrayList objSet = new ArrayList();
            try {
                
                // Use the Provider ID to query the device
                fcp = FixedContentProviderCache.getProvider(parentObjectId);
    
                // Device Query for all application groups (401)
                GCDObject appGroups = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_CANDIDATE_APP_GROUPS, 0, null);
                // Return null if no application groups exist
                if (appGroups == null) {
                    // Unlike the filtering-failed path below, no groups on the device yields null
                    // rather than an empty set.
                    if (logger.isDetailTraceEnabled()) logger.traceDetail("CMOD DeviceQuery returned zero OD application groups");
                    return null;
                }
                
                //Get JNDI resource data
                GCDObject obj = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_FEDDB_JNDI_NAMES,0,null);
                obj.getAttribute(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE); // Discover the jndi sources from the CMOD device
                String jndiName = obj.getValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, "");
                String jndiNameXA = obj.getValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, "");                
                CFSMapHandler cfsmap = new CFSMapHandler(jndiName, jndiNameXA);                     
                //Create the app group hash
                HashMap appGroupMap = cfsmap.loadObjects(200, null);
 
                //Loop through each app group, create a new EngineObject for each and add to objSet
                int count = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_NAME).getValuesCount();                    
                // The count comes from the name attribute. The id and description attributes are
                // read at the same index, so they must hold at least as many values.
                for (int i=0;i<count;i++) {
                    EngineObjectImpl eo = fillAGInstance(parentObjectId, appGroups, i, recLevel, filter, appGroupMap);
                    objSet.add(eo);
                }
                
                // Create and return a SubSet object
                return new SubSetImpl(CMODApplicationGroup.class, objSet);
            } finally {
                if (fcp != null) {
                    FixedContentProviderCache.releaseProvider(fcp);
                }
            }
        }

        // Filtering could not be initialized; return an empty set.
        return new SubSetImpl(CMODApplicationGroup.class, new ArrayList());
     }
     
     /**
      * Builds one CMODApplicationGroup object from entry grpidx of the query result. Only the
      * selected properties are filled, and the object is returned marked clean.
      */
     private EngineObjectImpl fillAGInstance(Id fcdId, GCDObject appGroups, int grpidx, int recLevel, PropertyFilter filter,
                                             HashMap appGroupMap) {
        // Get the name, id and description attributes
        GCDAttribute nmAtb = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_NAME); 
        GCDAttribute idAtb = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID); 
        GCDAttribute dsAtb = appGroups.getAttribute(GCDAttributeId.PROV_CMOD_APPGRP_DESCRIPTION); 
        
        // Compute the ID to assign to the CMODApplicationGroup object. Since the GCD doesn't
        // have one per object we have to make up our own so take the ContentProviderID  
        // and append the Application Group Number. This will ensure it is unique per object
        // store.    
        Long lgGrpNum = idAtb.getLongValue(grpidx);
        // Group numbers outside the int range wrap on narrowing. The id, ApplicationGroupNumber
        // and the map lookup all use this narrowed value.
        int grpNum = lgGrpNum.intValue();
        // The id repeats the getObject name format, e.g. provider id "{...}" and group 12 give
        // "{...}12". This keeps it unique per provider.
        String agId = fcdId.toString() + grpNum;
        ObjectReferenceBase agRef = new GlobalIdentity("CMODApplicationGroup", agId);
        
        //Create engine object
        EngineObjectImpl eo = EngineObjectFactory.getInstance(agRef);
        PropertiesImpl props = eo.getPropertiesImpl();
        
        // Properties that are not matched below are left unset.
        for (int iProp = 0; iProp < numSelectedProperties(); ++iProp) {
            SelectedProperty sp = getSelectedProperty(iProp);
            String propName = sp.getPropName();

            if (propName.equals("ApplicationGroupNumber")) {
                props.putValue(propName, grpNum, (byte)0x01);
            }
            else if (propName.equals("Name")) {
                String name = nmAtb.getStringValue(grpidx);
                props.putValue(propName, name, (byte)0x01);
            } 
            else if (propName.equals("DescriptiveText")) {
                String descr = dsAtb.getStringValue(grpidx);
                 props.putValue(propName, descr, (byte)0x01);
            } 
            else if (propName.equals("TargetObjectStore")) {
                // TargetObjectStore is the only property given access 0x07, and only when
                // canUpdate() holds. All others stay at 0x01.
                byte access = (byte)0x01;
                if (canUpdate()) {
                    access = (byte)0x07;
                }
                // appGroupMap is keyed by the decimal string of the group number. A group with no
                // entry maps to null.
                String osid = (String) appGroupMap.get(Integer.valueOf(grpNum).toString());
                Id objectStoreId = null;
                if (osid != null) {
                    objectStoreId = new Id(osid);
                }        
                if (objectStoreId == null) {
                     // Associated ObjectStore does not exist.  This AppGroup is invalid.
                     props.putValue(propName, (EngineObject)null, access);
                }
                else {
                     fillOVP(props,propName,recLevel,filter,sp,"ObjectStore",objectStoreId,access);
                }
            }
            else if (propName.equals("ClassDescription")) {
                fillOVP(props,propName,recLevel,filter,sp,"ClassDescription",Constants.Class_CMODApplicationGroup,(byte)0x01);                  
            }                 
        }
        // Mark as not dirty
        props.setDirty(false);
        
        // Object-level access follows canUpdate(), as the TargetObjectStore access does.
        if (canUpdate()) {
            eo.setInternalAccessAllowed(3);
        }
        else {
            eo.setInternalAccessAllowed(1);
        }
        return eo;

     }
    
}
