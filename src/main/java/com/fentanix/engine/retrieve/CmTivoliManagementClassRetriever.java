/*
 * Serves Tivoli management classes as engine objects read live from a fixed content device.
 * getObject splits a path made of a braced device Id followed by a class name, queries the device
 * for that one class, and fillTSMMgmtClassInstance copies the selected properties from the reply.
 * getObjectEnumeration queries every class of a device and pages through them by name. Each device
 * query borrows a provider from FixedContentProviderCache and returns it in a finally block, so
 * every exit path, early returns included, releases it. An object's Id string is the device Id
 * followed by the class name, the same form getObject parses.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.CmTivoliManagementClass;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;

/**
 * @exclude from jdocs
 */

public class CmTivoliManagementClassRetriever extends BaseFabricatedClassRetriever
{
    private static final Logger logger =
            Logger.getLogger(CmTivoliManagementClassRetriever.class, SubSystem.Engine);


    @Override
    protected EngineObjectImpl getObject(
            int recLevel, Id objectId, String objectNameOrPath, ClassInfo parentClass,
            PropertyInfo pi, PropertyFilter selectFilter, PropertyFilter loadFilter)
    {
        recordObjectRetrieval();

        // objectNameOrPath holds the device id (in braces) followed by
        // the management class name.

        int rightBrace = objectNameOrPath.indexOf('}');
        // The device Id keeps its closing brace: for a braced Id followed by GOLD, substring(0,
        // rightBrace+1) is the braced Id and substring(rightBrace+1) is GOLD.
        Id fcdId = new Id(objectNameOrPath.substring(0, rightBrace+1));
        String mgmntClassName = objectNameOrPath.substring(rightBrace+1);

        // When initializeFiltering returns false, no device is queried and null is returned.
        if(initializeFiltering(Constants.Class_CmTivoliManagementClass, loadFilter, recLevel))
        {

            // The request object carries only the class name, as the single value of
            // PROV_TSM_MGMTCLASS_NAME.
            GCDObject objin = new GCDObject();
            GCDAttribute atb = objin.addAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_NAME);
            atb.addValue(mgmntClassName);
            if(logger.isDetailTraceEnabled())
                logger.traceDetail("CmTivoliManagementClassRetriever.getObject: " + mgmntClassName);

            FixedContentProvider fcp = null;
            try
            {
                fcp = FixedContentProviderCache.getProvider(fcdId);
                // Query a single management class by name
                GCDObject mgmtClass = fcp.deviceQuery(FixedContentProvider.TSM_EX_GET_MANAGEMENT_CLASS, 0, objin);
                // A null reply gives a null result; otherwise the reply holds one class and is
                // read at value index 0.
                if(mgmtClass == null)
                {
                    logger.traceDetail("TivoliMgmtClass [" + objectNameOrPath + "] doesn't exist in TSM server");
                    return null;
                }

                return fillTSMMgmtClassInstance(fcdId, mgmtClass, 0, recLevel, loadFilter);
            }
            finally
            {
                if(fcp != null)
                    FixedContentProviderCache.releaseProvider(fcp);
            }
        }

        return null;
    }

    @Override
    public IndependentObjectSet getObjectEnumeration(
            int recLevel, Id parentObjectId, String parentObjectNameOrPath, ClassInfo parentClassInfo,
            PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter)
    {
        recordObjectEnumerationRetrieval(continueFrom);

        if(initializeFiltering(Constants.Class_CmTivoliManagementClass, filter, recLevel))
        {
            FixedContentProvider fcp = null;
            ArrayList objSet = new ArrayList();
                        
            try
            {
                // Here parentObjectId is the device Id itself, and the query passes no input
                // object, so every class comes back in one GCDObject whose attributes hold
                // parallel value lists with one index per class.
                fcp = FixedContentProviderCache.getProvider(parentObjectId);
                // Query all management classes of the device
                GCDObject mgmtClasses = fcp.deviceQuery(FixedContentProvider.TSM_EX_GET_ALL_MANAGEMENT_CLASSES, 0, null);
                if(mgmtClasses == null)
                {
                    if(logger.isDetailTraceEnabled())
                        logger.traceDetail("TSM Management Class DeviceQuery returned zero mgmt classes");
                    return null;
                }
                
                // Paging is by name: continueFrom is the Name of the last class returned on the
                // previous page, its position is looked up, and the page starts just after it. An
                // unknown name ends the enumeration with null.
                int count = mgmtClasses.getAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_NAME).getValuesCount();
                int start = 0;

                if(continueFrom != null)
                {
                    start = findMgmtClass(mgmtClasses, continueFrom);
                    
                    if(start == -1)
                        return null;

                    start++;
                }

                // Example: with 5 classes and continueFrom naming index 1, start is 2. A maxRecs
                // of 2 gives finish 4 and returns indexes 2 and 3, while a maxRecs of 10 is capped
                // at 5 and returns indexes 2 to 4. A maxRecs of 0 or less, or a start at or past
                // the end, returns null.
                int finish = start + maxRecs;
                if(finish >= count)
                    finish = count;
    
                if(finish <= start)
                    return null;
    
                int mgmtClassCount = 0; // Count for maxRecs.
                EngineObjectImpl eo = null;
                while(start < finish)
                {
                    eo = fillTSMMgmtClassInstance(parentObjectId, mgmtClasses, start, recLevel, filter);
                    objSet.add(eo);
                    start++;
                    mgmtClassCount++;
                }

                // lastMgmClass stays empty only when no object was built; otherwise it is the Name
                // property of the last one.
                String lastMgmClass = "";
                if (eo != null)
                    lastMgmClass = eo.getProperty("Name").getStringValue();

                SubSetImpl theSet = new SubSetImpl(CmTivoliManagementClass.class, objSet);
                // Paging is attached only when the page came out exactly full; a short page ends
                // the set. A full final page still carries paging, and the next call computes
                // start equal to count and returns null.
                if ((maxRecs > 0) && (mgmtClassCount == maxRecs))
                {
                    // Set paging object
                    ObjectReferenceBase parent = new GlobalIdentity(parentClassInfo.getSymbolicClassName(), parentObjectId);
                    String name = parentPropInfo.getSymbolicPropertyName();
                    PropertySetPaging paging = new PropertySetPaging();
                    paging.setConnection(getConnection());
                    paging.setContinuation(lastMgmClass);
                    paging.setUnevaluatedValue(new UnevaluatedPropertyValue(parent, name));
                    paging.setPropertyFilter(filter);
                    paging.setPageSize(maxRecs);
                    theSet.setPaging(paging);
                }

                return theSet;
            }
            finally
            {
                if(fcp != null)
                    FixedContentProviderCache.releaseProvider(fcp);
            }
        }    

        // When filtering is not set up, an empty set is returned, unlike the null returned when
        // the device reports no classes.
        return new SubSetImpl(CmTivoliManagementClass.class, new ArrayList());
    }

    /**
     * Builds one management class object from entry idx of the parallel attribute lists, with an
     * Id string made of the device Id plus the class name. Only selected properties matching one
     * of the listed names are filled; any other selected name is skipped here.
     */
    private EngineObjectImpl fillTSMMgmtClassInstance(Id fcdId, GCDObject mgmtClasses,
            int idx, int recLevel, PropertyFilter filter)
    {
        GCDAttribute nmAtb = mgmtClasses.getAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_NAME);
        GCDAttribute dsAtb = mgmtClasses.getAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_DESCR);
        GCDAttribute retInitAtb = mgmtClasses.getAttribute(GCDAttributeId.PROV_TSM_RETINIT);
        GCDAttribute retVerAtb = mgmtClasses.getAttribute(GCDAttributeId.PROV_TSM_RETVER);
        GCDAttribute retMinAtb = mgmtClasses.getAttribute(GCDAttributeId.PROV_TSM_RETMIN);

        String mgmtClassId = fcdId.toString() + nmAtb.getStringValue(idx);
        ObjectReferenceBase mgmtClassRef = new GlobalIdentity(
                "CmTivoliManagementClass",
                mgmtClassId);
        EngineObjectImpl eo = EngineObjectFactory.getInstance(mgmtClassRef);

        PropertiesImpl props = eo.getPropertiesImpl();

        for(int iProp=0; iProp<numSelectedProperties(); iProp++)
        {
            SelectedProperty sp = getSelectedProperty(iProp);
            String propName = sp.getPropName();

            if(propName.equals("Name"))
            {
                String val = nmAtb.getStringValue(idx);
                props.putValue(propName, val, (byte) 1);
            }
            else if(propName.equals("DescriptiveText"))
            {
                String val = dsAtb.getStringValue(idx);
                props.putValue(propName, val, (byte) 1);
            }
            else if(propName.equals("TSMRetentionInitiation"))
            {
                Integer val = retInitAtb.getIntegerValue(idx);
                props.putValue(propName, val, (byte) 1);
            }    
            else if(propName.equals("TSMRetentionPeriod"))
            {
                Integer val = retVerAtb.getIntegerValue(idx);
                props.putValue(propName, val, (byte) 1);
            }    
            else if(propName.equals("TSMMinimumRetention"))
            {
                Integer val = retMinAtb.getIntegerValue(idx);
                props.putValue(propName, val, (byte) 1);
            }    
            else if(propName.equals("ClassDescription"))
            {
                // ClassDescription is filled through fillOVP with the recursion level and filter,
                // not from the device reply.
                fillOVP(props, propName, recLevel, filter, sp, "ClassDescription", Constants.Class_CmTivoliManagementClass, (byte) 1); 
            }
        }
        
        // Every value has just been written, so the whole property set is reset to not dirty
        // before the object is returned.
        props.setDirty(false);

        // The access value depends only on canUpdate: 3 when it is true and 1 otherwise.
        if(canUpdate())
            eo.setInternalAccessAllowed(3);
        else
            eo.setInternalAccessAllowed(1);

        return eo;
    }

    /**
     * A linear search that returns the first index whose name equals className exactly,
     * case-sensitive, or -1 when none does.
     */
    private int findMgmtClass(GCDObject mgmtClasses, String className)
    {
        GCDAttribute nmAtb = mgmtClasses.getAttribute(GCDAttributeId.PROV_TSM_MGMTCLASS_NAME);
        int count = nmAtb.getValuesCount();
        for(int found=0; found<count; found++)
        {
            if(className.equals(nmAtb.getStringValue(found)))
                return found;
        }
        return -1;
    }
}
