/*
 * Describes how one external class maps onto an engine class: its identity, actual and requested
 * class names, replication direction, a property-name map and optional sets of unidirectional
 * properties. The constructor starts with an empty map and no sets. Package or subclass code then
 * fills the map or swaps in a shared one and registers unidirectional pairs, and callers read the
 * result through getters.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.ReplicationDirection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ExternalPropertyMap {
    private String externalClassIdentity;
    private String actualClassName;
    private String requestedClassName;
    private ReplicationDirection direction;
    private Map<String, String> propertyMap;
    private HashSet<String> unidirectionalExternalSet;
    private HashSet<String> unidirectionalContentEngineSet;

    protected ExternalPropertyMap(String externalClassIdentity, String actualClassName, String requestedClassName,
            ReplicationDirection direction)
    {
        this.externalClassIdentity = externalClassIdentity;
        this.actualClassName = actualClassName;
        this.requestedClassName = requestedClassName;
        this.direction = direction;
        this.propertyMap = new HashMap<String, String>();
        this.unidirectionalExternalSet = null;
        this.unidirectionalContentEngineSet = null;
    }

    public ReplicationDirection getDirection()
    {
        return direction;
    }

    public String getExternalClassIdentity()
    {
        return externalClassIdentity;
    }

    public String getActualClassName()
    {
        return actualClassName;
    }

    public String getRequestedClassName()
    {
        return requestedClassName;
    }

    /**
     * True when the names differ, such as actual "Doc" and requested "MyDoc". A null
     * actualClassName throws NullPointerException.
     */
    public boolean isComputed()
    {
        return !actualClassName.equals(requestedClassName);
    }

    public Map<String, String> getMappedProperties()
    {
        return propertyMap;
    }

    public boolean isUnidirectional(String externalPropertyIdentity, String symbolicName)
    {
        if (externalPropertyIdentity == null && symbolicName == null)
            return false;

        // A non-null external identity wins; symbolicName is consulted only when the external
        // identity is null. A set that was never created answers false.
        if (externalPropertyIdentity != null)
            return (unidirectionalExternalSet != null) ? unidirectionalExternalSet.contains(externalPropertyIdentity) : false;
        else
            return (unidirectionalContentEngineSet != null) ? unidirectionalContentEngineSet.contains(symbolicName) : false;
    }

    protected void shareMappedProperties(Map<String, String> sharedMap)
    {
        // The given map object is used directly, so later changes through any holder of it are
        // seen by every map sharing it.
        propertyMap = sharedMap;
    }

    /**
     * Both sets are created on first use. Each call adds one entry to each set, but lookups check
     * the two sets independently.
     */
    protected void addUnidirectional(String externalProperytIdentity, String symbolicName)
    {
        if (unidirectionalExternalSet == null)
            unidirectionalExternalSet = new HashSet<String>();
        unidirectionalExternalSet.add(externalProperytIdentity);
        if (unidirectionalContentEngineSet == null)
            unidirectionalContentEngineSet = new HashSet<String>();
        unidirectionalContentEngineSet.add(symbolicName);
    }

}
