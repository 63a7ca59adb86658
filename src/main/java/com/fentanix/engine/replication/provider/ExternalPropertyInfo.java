package com.fentanix.engine.replication.provider;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.constants.TypeID;

/**
 * Description of one property of an external repository class, as a replication provider reports
 * it from listProperties.
 */
public class ExternalPropertyInfo
{
    /** Identity of the property within the external repository */
    public String propertyIdentity;

    /** Name shown for the property */
    public String displayName;

    /** Description of the property */
    public String descriptiveText;

    /** Data type of the property's values */
    public TypeID datatype;

    /** Single or multi-valued */
    public Cardinality cardinality;

    /** Directions in which the property may be mapped, or null when it cannot be mapped */
    public ReplicationDirection mappableDirection;
}
