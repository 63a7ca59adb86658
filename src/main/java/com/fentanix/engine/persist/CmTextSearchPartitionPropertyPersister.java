/*
 * Supplies the type-specific hooks that a dependent GCD persister needs to write text search
 * partition property objects. The property map and the class-name-to-type lookup both come from
 * the matching retriever, and the containing collection type and object flags are fixed values.
 * reset only defers to the parent.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.CmTextSearchPartitionPropertyRetriever;

import java.util.Map;

/**
 * Persistor class for the TextSearchPartitionProperties.
 */
public class CmTextSearchPartitionPropertyPersister extends DependentGCDPersister
{
    /**
     * Package-private, so only code in this package can build one, handing over the owning
     * persister, its GCD object and the collection being written.
     */
    CmTextSearchPartitionPropertyPersister(BaseGCDPersister parentPersister, GCDObject parentGcdObj,
        EngineCollection eoc)
    {
        super(parentPersister, parentGcdObj, eoc);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.DependentGCDPersister#reset()
     */
    @Override
    public void reset()
    {
        super.reset();
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.DependentGCDPersister#getGCDPropertyMap()
     */
    @Override
    protected Map getGCDPropertyMap()
    {
        // Writes use the same property map that the retriever exposes for reads.
        return CmTextSearchPartitionPropertyRetriever.GCDProperties;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.DependentGCDPersister#getContainingCollectionType()
     */
    @Override
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.TEXT_SEARCH_PARTITIONING_PROPERTIES;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.DependentGCDPersister#getObjectFlags()
     */
    @Override
    protected long getObjectFlags()
    {
        // The same constant flag value is returned for every object this persister writes.
        return 32L;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.DependentGCDPersister#getObjectType(java.lang.String)
     */
    @Override
    protected GCDObjectType getObjectType(String className)
    {
        // The object type is resolved through the retriever rather than here.
        return CmTextSearchPartitionPropertyRetriever.getObjectType(className);
    }

}
