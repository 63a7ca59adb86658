package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.RenditionEngineConnectionRetriever;
import com.fentanix.engine.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * Persistence class for GCD-stored Rendition Engine Connection objects.
 */
public class RenditionEngineConnectionPersister extends BaseGCDPersister
{
    /**
     * The logger for the engine facility.
     */
    private static final Logger logger = Logger.getLogger(RenditionEngineConnectionPersister.class, SubSystem.Engine);

    /**
     * {@inheritDoc}
     */
    public void reset()
    {
        super.reset();
    }

    /**
     * {@inheritDoc}
     */
    protected Map getGCDPropertyMap()
    {
        // The retriever's map is returned, so persister and retriever share one property mapping.
        return RenditionEngineConnectionRetriever.GCDProperties;
    }

    /**
     * {@inheritDoc}
     */
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.RENDITION_ENGINE_CONNECTIONS;
    }

    /**
     * {@inheritDoc}
     */
    protected void initializeNewObject(Create createAction)
    {
        // Base initialization runs first, then flags and object type are set on the new GCD
        // object.
        super.initializeNewObject(createAction);
        gcdObj.setFlags(16L);
        gcdObj.setObjectType(GCDObjectType.RENDITION_ENGINE_CONNECTION);
    }
    
    /**
     * Delete a Rendition Engine Connection if it is not referenced by an existing Publishing Configuration. 
     * If it is referenced the delete will fail.
     */        
    protected void executeDelete()
    {
        boolean isReferenced = false;
               
        Id thisRECId = obj.getObjectId();
        
        //Check for a Publishing Configuration using this Connection.
        List pcl = GCD.getCollectionByType(0, GCDObjectType.PUBLISHING_CONFIGURATION);
        // Every publishing configuration is scanned, and the first match stops the loop.
        for(int i=0; i<pcl.size(); i++)
        {
        	GCDObject gcdobj = (GCDObject)pcl.get(i);
            // Configurations with no connection id set are skipped.
            Id ccaId = gcdobj.getIdValue(GCDAttributeId.RENDITION_ENGINE_CONNECTION, 0);
            if(ccaId != null && ccaId.equals(thisRECId))
            {
            	isReferenced = true;
            	break;
            }
        }
      
        if (isReferenced)
        {
            // A referenced connection is kept. The exception is thrown before the superclass
            // delete runs.
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
        }
                
        // We got out the bottom, so execute delete as normal.
        super.executeDelete();        
    }
}
