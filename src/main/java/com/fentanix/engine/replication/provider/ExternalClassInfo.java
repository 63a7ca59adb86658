package com.fentanix.engine.replication.provider;

import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.util.Id;

/**
 * Description of one class of an external repository, as a replication provider reports it from
 * enumerateClasses and getClassInfo. The fields are filled in by the provider and read by the
 * ExternalClassDescription retriever.
 */
public class ExternalClassInfo
{
    /** Identity of the class within the external repository */
    public String classIdentity;

    /** Name shown for the class */
    public String displayName;

    /** Description of the class */
    public String descriptiveText;

    /** Kind of object the class holds, such as "Document" */
    public String classFamily;

    /** Identity of the parent class within the external repository, or null */
    public String superclassIdentity;

    /** Object store that objects of this class are replicated into, or null */
    public Id targetObjectStoreId;

    /** Directions in which objects of this class may be replicated, or null */
    public ReplicationDirection replicableDirection;
}
