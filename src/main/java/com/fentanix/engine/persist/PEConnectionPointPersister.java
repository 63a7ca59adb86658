package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.PEConnectionPointRetriever;

import java.util.Map;

/**
 * Persister for PE connection point objects kept in the GCD. Only IsolatedRegion needs its own
 * handling on update; every other property goes through the base class.
 */
public class PEConnectionPointPersister
    extends BaseGCDPersister
{
    /**
     * Reset all members
     */
    public void reset()
    {
        super.reset();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Object Caching and Retrieval
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Methods need to implement to support base caching and retrieval
     */
    protected Map getGCDPropertyMap()
    {
        return PEConnectionPointRetriever.GCDProperties;
    }

    /**
     * Get the type of object that will contain this object
     */
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.PE_CONNECTION_POINTS;        
    }

    /**
     * Set the object type flags and type when initializing an object
     */
    protected void initializeNewObject(Create ca)
    {
        super.initializeNewObject(ca);
        
        // These are set after the base initialization, so they win over any flags or type the base
        // call assigns.
        gcdObj.setFlags( 32L );
        gcdObj.setObjectType( GCDObjectType.PE_CONNECTION_POINT );

    }
    
    /**
     * Update a property
     */
    protected void updateProperty( GCDObject gcdObj, PropertyImpl prop )
    {
        String propName = prop.getPropertyName();

        // The isolated region is stored only as the id of the referenced object, not as the object
        // itself.
        if ("IsolatedRegion".equals(propName))
        {
            // A null reference still reaches putIdValue, with a null id, so the attribute is
            // written rather than skipped.
            Id irId = null;

            GlobalIdentity ir = (GlobalIdentity)prop.getObjectReference();
            if (ir != null)
            {
                irId = ir.getObjectId();
            }
            
            gcdObj.putIdValue( GCDAttributeId.ISOLATED_REGION, irId);
        }
        else
        {
            super.updateProperty(gcdObj, prop);
        }
    }
    
}
