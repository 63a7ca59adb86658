package com.fentanix.engine.persist;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.TimeslotRetriever;

import java.util.Map;

/**
 * Persists timeslots as members of a collection inside the parent GCD object, using the parent
 * persister.
 */
public class TimeslotPersister extends DependentGCDPersister
{

    /**
     * Constructor
     * Initialize the object with its parent persister
     */
    TimeslotPersister(BaseGCDPersister parentPersister,
                      GCDObject parentGcdObj,
                      EngineCollection collection)
    {
        // The parent persister, the parent GCD object and the collection are all handed to the
        // base class.
        super(parentPersister, parentGcdObj, collection);
    }

    /**
     * Reset the object
     */
    public void reset()
    {
        super.reset();
    }

    /**
     * Get the GCD property map that defines the GCD properties and how to map
     * and convert them to FileNet properties
     *
     * @return                      The GCD property map for the Timeslot
     */
    protected Map getGCDPropertyMap()
    {
        // Uses the retriever's map, so stored attributes read back with the same mapping.
        return TimeslotRetriever.GCDProperties;
    }

    /**
     * Returns the GCDObjectType representing the Objects parent collection in GCD.
     */
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.TIMESLOTS_COLLECTION;
    }

    /**
     * Return the object flags for a timeslot
     * @return      the object flags for the type of object being persisted
     */
    protected long getObjectFlags()
    {
        // Every timeslot gets the same flags, whatever its class.
        return 16L;
    }

    /**
     * Return the GCDObjectType based on the class name of the object
     *
     * @param className     The class name of the object being persisted
     * @return              The type of the object being persisted for the particular object
     *                      store type
     */
    protected GCDObjectType getObjectType(String className)
    {
        // The type is chosen by TimeslotRetriever from the class name, so persistence and
        // retrieval agree on it.
        return TimeslotRetriever.getObjectType(className);
    }
}
