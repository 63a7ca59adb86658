package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ExternalClassDescription;
import com.fentanix.api.replication.ExternalPropertyDescription;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.replication.ProviderSession;
import com.fentanix.engine.replication.provider.ExternalClassInfo;
import com.fentanix.engine.replication.provider.ExternalPropertyInfo;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;

/**
 * Fabricates ExternalClassDescription objects from a replication provider session rather than from
 * stored rows. Nothing built here is persisted.
 */
public class ExternalClassDescriptionRetriever extends BaseFabricatedClassRetriever
{
    private final static Logger logger = Logger.getLogger(ExternalClassDescriptionRetriever.class, SubSystem.Engine);

    /* ------------------------------------------------------------------------
     * Method:          ExternalClassDescriptionRetriever.getObject
     * --------------------------------------------------------------------- */
    /**
     * getObject - get Object from replication mechanism
     *
     * @param depth               recursion level
     * @param objectId            - symbolic or actual Id
     * @param objectNameOrPath    - external repository id followed by the class identity
     * @param parentClass         - classinfo of parent class
     * @param pi                  - propertyinfo if the object is part of a
     *                            property
     * @param selectFilter        - select filter
     * @param loadFilter          - load filter
     * @return EngineObjectImpl
     */
    protected EngineObjectImpl getObject(int depth, Id objectId, String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi, PropertyFilter selectFilter, PropertyFilter loadFilter)
    {
        // Recorded before filtering, so a retrieval counts even when the filter selects nothing
        // and null is returned.
        recordObjectRetrieval();

        // Break out the external repo id and the class identity from the passed-in Name
        int rightBrace = objectNameOrPath.indexOf('}');
        // The name must be the repository id up to and including the first '}', followed by the
        // class identity. For "{<repo id>}Invoice", repoId is "{<repo id>}" and classIdentity is
        // "Invoice". fillECDInstance builds ids in this same shape.
        Id repoId = new Id(objectNameOrPath.substring(0, rightBrace + 1));
        String classIdentity = objectNameOrPath.substring(rightBrace + 1);

        // Set up filtering; return null if nothing is to be retrieved
        if (!initializeFiltering(Constants.Class_ExternalClassDescription, loadFilter, depth))
            return null;

        // Get an external replication session to the specified ER instance
        ProviderSession sess = ProviderSession.getSession(repoId);
        // The session opened just above is closed on every path, including exceptions from the
        // provider or from filling. Filtering is checked before the session is opened, so an early
        // return opens none.
        try
        {
            // Get the specified class and construct an in-memory instance of ECD from it
            ExternalClassInfo eci = sess.getClassInfo(classIdentity);
            EngineObjectImpl eo = fillECDInstance(repoId, eci, depth, loadFilter, sess);

            return eo;
        }
        finally
        {
            sess.close();
        }
    }

    /* ------------------------------------------------------------------------
     * Method:          ExternalClassDescriptionRetriever.getObjectEnumeration
     * --------------------------------------------------------------------- */
    /**
     * getObjectEnumeration - a catch for all attibutes and properties that are
     * fulfilled through the replication layer
     *
     * @param depth
     *            recursion level
     * @param parentObjectId
     *            id of the containing object
     * @param parentObjectNameOrPath
     *            name or path of the containing object
     * @param parentClassInfo
     *            containing class
     * @param parentPropInfo
     *            property classinfo
     * @param maxRecs
     *            max recs to get
     * @param continueFrom
     *            continuation descriptor
     * @param filter
     *            property filter
     */
    public IndependentObjectSet getObjectEnumeration(int depth, Id parentObjectId, String parentObjectNameOrPath, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter)
    {
        // Recorded before filtering, as in getObject.
        recordObjectEnumerationRetrieval(continueFrom);

        // Set up filtering; return an empty set if nothing is to be retrieved
        if (!initializeFiltering(Constants.Class_ExternalClassDescription, filter, depth))
            return new SubSetImpl(ExternalClassDescription.class, new ArrayList());

        // Get an external replication session to the specified ER instance
        ProviderSession sess = ProviderSession.getSession(parentObjectId);
        try
        {
            // Get some/all external classes of the ER instance
            ExternalClassInfo[] ecis = sess.enumerateClasses(continueFrom, maxRecs);
            // A null array from the provider is treated as an empty page.
            int eciCount = (ecis == null) ? 0 : ecis.length;

            // Fabricate ExternalClassDescription instances from each ExternalClassInfo
            ArrayList objSet = new ArrayList();
            for (int iEci = 0; iEci < eciCount; iEci++)
            {
                // Every instance is filled through the one open session, which it needs when it
                // expands ExternalPropertyDescriptions.
                EngineObjectImpl eo = fillECDInstance(parentObjectId, ecis[iEci], depth, filter, sess);
                objSet.add(eo);
            }

            // Embed the list in a SubSetImpl
            SubSetImpl theSet = new SubSetImpl(ExternalClassDescription.class, objSet);

            // If a page-worth was fetched, set up an unevaluated value so paging can continue next time.
            if (maxRecs > 0 && eciCount == maxRecs)
            {
                ObjectReferenceBase parent = new GlobalIdentity(parentClassInfo.getSymbolicClassName(), parentObjectId);
                String name = parentPropInfo.getSymbolicPropertyName();

                PropertySetPaging paging = new PropertySetPaging();
                paging.setConnection(getConnection());
                // The next page resumes after the class identity of the last class returned.
                paging.setContinuation(ecis[eciCount - 1].classIdentity);
                paging.setUnevaluatedValue(new UnevaluatedPropertyValue(parent, name));
                paging.setPropertyFilter(filter);
                paging.setPageSize(maxRecs);

                theSet.setPaging(paging);
            }

            return theSet;
        }
        finally
        {
            sess.close();
        }
    }

    /*------------------------------------------------------------------------
     * Method:          ExternalClassDescriptionRetriever.fillECDInstance
     *----------------------------------------------------------------------*/
    /**
     * fillECDInstance - helper method that constructs in-memory ECD instance from ExternalClassInfo
     *
     * @param externalRepoId id of the external repository
     * @param eci classinfo to fill
     * @param depth recursion level
     * @param filter selection filter
     * @param sess replication provider session
     *
     * @return filled-in ECD instance
     */
    private EngineObjectImpl fillECDInstance(final Id externalRepoId, final ExternalClassInfo eci, final int depth, PropertyFilter filter, ProviderSession sess)
    {
        // Create a new ECD instance with a goofy dependent-like ID
        String ecdId = externalRepoId.toString() + eci.classIdentity;
        ObjectReferenceBase ecdRef = new GlobalIdentity("ExternalClassDescription", ecdId);
        EngineObjectImpl eo = EngineObjectFactory.getInstance(ecdRef);
        PropertiesImpl props = eo.getPropertiesImpl();

        // Fill in the values where they've been asked for
        for (int iProp = 0; iProp < numSelectedProperties(); iProp++)
        {
            SelectedProperty sp = getSelectedProperty(iProp);
            String propName = sp.getPropName();

            if (propName.equals("DisplayName"))
                props.putValue(propName, eci.displayName, (byte) 1);
            else if (propName.equals("DescriptiveText"))
                props.putValue(propName, eci.descriptiveText, (byte) 1);
            else if (propName.equals("ClassIdentity"))
                props.putValue(propName, eci.classIdentity, (byte) 1);
            else if (propName.equals("ClassFamily"))
                props.putValue(propName, eci.classFamily, (byte) 1);
            else if (propName.equals("SuperclassIdentity"))
                props.putValue(propName, eci.superclassIdentity, (byte) 1);
            else if (propName.equals("ReplicableDirection"))
            {
                // A missing direction is stored as the fixed value below rather than as null.
                if (eci.replicableDirection != null)
                    props.putValue(propName, eci.replicableDirection.getValue(), (byte) 1);
                else
                    props.putValue(propName, 3, (byte) 1);
            }
            else if (propName.equals("TargetObjectStore"))
            {
                // A class without a target store gets an explicit null object value.
                if (eci.targetObjectStoreId == null)
                    props.putValue(propName, (EngineObject) null, (byte) 1);
                else
                    fillOVP(props, propName, depth, filter, sp, "ObjectStore", eci.targetObjectStoreId, (byte) 1);
            }
            else if (propName.equals("ClassDescription"))
                fillOVP(props, propName, depth, filter, sp, "ClassDescription", Constants.Class_ExternalClassDescription, (byte) 1);
            else if (propName.equals("ExternalPropertyDescriptions"))
            {
                // Either expand the ExternalPropertyDescriptions collection now or leave it unevaluated
                if (evaluateDependent(depth, sp, filter))
                {
                    // Get the ExternalPropertyInfos corresponding to this class
                    ExternalPropertyInfo[] epis = sess.listProperties(eci.classIdentity);

                    // Grab the ClassInfo of ExternalPropertyDescription
                    ObjectStoreCache osCache = ObjectStoreCache.getStaticObjectStoreCache();
                    // Taken from the static cache, so it does not depend on any particular object
                    // store.
                    ClassInfo ciEPD = osCache.getClassInfo(Constants.Class_ExternalPropertyDescription);

                    // Collect the selected properties of ExternalPropertyDescription
                    final int recLevelEPD = getDependentRecursionLevel(depth, filter, sp.filterElement);
                    final ArrayList selListEPD = new ArrayList();
                    // Computed once per class and reused for every property description in the
                    // list.
                    getFilteredPropertyList(filter, ciEPD, false, selListEPD, null, recLevelEPD);

                    // Now fill up the list of ExternalPropertyDescriptions
                    SubListImpl pdl = new SubListImpl(ExternalPropertyDescription.class);
                    for (int iEpi = 0; iEpi < epis.length; iEpi++)
                    {
                        // iEpi becomes the dependent's ordinal, so list order follows the order
                        // the provider returned.
                        EngineObjectImpl epd = fillEPDInstance(epis[iEpi], ciEPD, eo, iEpi, selListEPD, recLevelEPD, filter);
                        pdl.loadElement(epd);
                    }

                    // And add it to the current EngineObjectImpl
                    props.putObjectValue(propName, pdl, (byte) 1);
                }
                else
                {
                    UnevaluatedPropertyValue listVal = new UnevaluatedPropertyValue(ecdRef, propName);
                    PropertyImpl prop = new PropertyEngineObjectListImpl(listVal, null, (byte) 1);
                    props.put(prop);
                }
            }
        }

        // Mark properties clean and return
        props.setDirty(false);
        eo.setInternalAccessAllowed(1);
        return eo;
    }

    /*------------------------------------------------------------------------
     * Method:          ExternalClassDescriptionRetriever.fillEPDInstance
     *----------------------------------------------------------------------*/
    /**
     * fillEPDInstance - helper method that constructs in-memory EPD instance from ExternalPropertyInfo
     *
     * @param epi property info to fill from
     * @param ciEPD classinfo of ExternalPropertyDescription
     * @param parentObject owning ECD instance
     * @param ordinal position in the parent's list
     * @param selListEPD selected properties
     * @param recLevelEPD recursion level
     * @param filter selection filter
     *
     * @return filled-in EPD instance
     */
    private EngineObjectImpl fillEPDInstance(final ExternalPropertyInfo epi, final ClassInfo ciEPD, EngineObjectImpl parentObject, int ordinal, ArrayList selListEPD, int recLevelEPD, PropertyFilter filter)
    {
        // Create a new dependent EPD instance
        EngineObjectImpl eo = EngineObjectFactory.getDependentInstance("ExternalPropertyDescription", parentObject, "ExternalPropertyDescriptions", ordinal);
        PropertiesImpl props = eo.getPropertiesImpl();

        // Fill in the desired properties of the EPD
        for (int iProp = 0; iProp < selListEPD.size(); iProp++)
        {
            SelectedProperty sp = (SelectedProperty) selListEPD.get(iProp);
            String propName = sp.getPropName();

            if (propName.equals("DisplayName"))
                props.putValue(propName, epi.displayName, (byte) 1);
            else if (propName.equals("DescriptiveText"))
                props.putValue(propName, epi.descriptiveText, (byte) 1);
            else if (propName.equals("PropertyIdentity"))
                props.putValue(propName, epi.propertyIdentity, (byte) 1);
            else if (propName.equals("DataType"))
                props.putValue(propName, epi.datatype.getValue(), (byte) 1);
            else if (propName.equals("Cardinality"))
                props.putValue(propName, epi.cardinality.getValue(), (byte) 1);
            else if (propName.equals("MappableDirection"))
            {
                // A missing MappableDirection is left null
                if (epi.mappableDirection != null)
                    props.putValue(propName, epi.mappableDirection.getValue(), (byte) 1);
                else
                    props.putValue(propName, (Integer) null, (byte) 1);
            }
            else if (propName.equals("ClassDescription"))
                fillOVP(props, propName, recLevelEPD, filter, sp, "ClassDescription", Constants.Class_ExternalPropertyDescription, (byte) 1);
        }

        // Mark properties clean and return
        props.setDirty(false);
        return eo;
    }

}
