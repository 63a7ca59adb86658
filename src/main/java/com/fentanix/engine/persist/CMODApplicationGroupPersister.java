package com.fentanix.engine.persist;

import com.fentanix.api.action.Update;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.cfs_import_agent.CFSMapHandler;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.retrieve.IndependentClassRetriever;

/**
 Independent persister for an CMODApplicationGroup object.
 */
public class CMODApplicationGroupPersister extends IndependentPersister
{

    /**
     * {@inheritDoc}
     */
    protected void validateCurPendingAction()
    {
        super.validateCurPendingAction();
        // Only Update actions are accepted. Any other action fails here, after the base validation
        // has passed.
        if (!(curPendingAction instanceof Update))
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                    ExceptionContext.PERSIST_BAD_ACTION_FOR_CLASS, new Object[] { curPendingAction.getClass()
                            .getName(), "CMODApplicationGroup" });
        }
    }

    /**
      No security preparation is done for this class.
     */
    protected void preChangeSecurity()
    {
        // do nothing
    }

    /*
     * @see com.fentanix.engine.persist.IndependentPersister#executeChangeWork(boolean, PropertyFilter)
     */
    protected void executeChangeWork(boolean fetchAfterChange, PropertyFilter filter)
    {

    // get the property value for TargetObjectStore
    // firstly get that property from the object being modifyed.
    PropertyImpl tosProp = (PropertyImpl)obj.getDirtyProperty("TargetObjectStore");
    // Nothing is remapped unless TargetObjectStore was changed. Otherwise only the optional
    // re-fetch below happens.
    if (null != tosProp && tosProp.isDirty())
    {
        // get the object identity from ObjectReference
        String objIdent = preloadedObject.getObjectReference().getObjectIdentity();
        // The identity is in the format of {FixedContentDevice Id}ApplicationGroupIdentity
        // We need to extract the 2 parts FCD Id and AppGroup Id separately for the GCD update call
        int rightBrace = objIdent.indexOf('}');
        // Example: the identity "{X}G" splits into "{X}" for the device id and "G" for the group
        // identity. The device id keeps both braces.
        Id fcdId = new Id(objIdent.substring(0, rightBrace + 1)); // +1 to include the '}'
        String groupIdentity = objIdent.substring(rightBrace + 1);
        Id objStoreId = null;
        // get this IndepObjectRef from the property, and its identity
        if (null != tosProp.getObjectReference())
        {
            String osIdentity = tosProp.getObjectReference().getObjectIdentity();
            // Without a reference objStoreId stays null, and the group is then mapped with a null
            // P8 identity.
            objStoreId = new Id(osIdentity);
        }
        String jndiName = null;
        String jndiNameXA = null;
        FixedContentProvider fcp = null;
        try
        {
            // get the fcdProvider object
            fcp = FixedContentProviderCache.getProvider(fcdId);
            // query the device's GCD object to read its federation data sources
            GCDObject obj = fcp.deviceQuery(FixedContentProvider.CMOD_EX_GET_FEDDB_JNDI_NAMES, 0, null);
            obj.getAttribute(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE);
            jndiName = obj.getValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, "");
            jndiNameXA = obj.getValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, "");
        }
        finally
        {
            // The provider is released in finally, so a failed device query does not leave it
            // checked out of the cache.
            if (null != fcp)
            {
                FixedContentProviderCache.releaseProvider(fcp);
            }
        }
        String p8Id = (objStoreId == null) ? null : objStoreId.toString();
        CFSMapHandler cfsmap = new CFSMapHandler(jndiName, jndiNameXA);
        // The mapping runs only after the provider has been released. It needs nothing from the
        // device except the two data source names read above.
        cfsmap.mapP8Ident(p8Id, groupIdentity, 200);
    }
    if (fetchAfterChange)
    {
        // The re-fetch replaces obj, so the caller gets the stored state shaped by filter instead
        // of the pending object.
        this.obj = (EngineObjectImpl)IndependentClassRetriever.getObject(this.obj.getObjectReference(), filter, null,
                null, false, false);
    }

    }
}
