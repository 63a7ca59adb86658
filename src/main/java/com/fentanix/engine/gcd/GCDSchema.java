package com.fentanix.engine.gcd;

import com.fentanix.api.util.Id;

/**
 * GCD specific schema for constants, IDs and so forth.
 */
public class GCDSchema
{
    /** Current GCD domain version. */
    public static final String DOMAIN_CURRENT_VERSION = "5.2.1.0.71";

    /** Base GCD domain version. */
    public static final String DOMAIN_BASE_VERSION = "4.0.1.00";

    /** Default Site ID. */
    public static final Id INITIAL_SITE_ID = new Id("{07539A4C-DD66-492b-8A0B-BC2363C9BDB9}");

    /**
     * Return the known name for the given attribute Id.
     * 
     * @param attrId
     *            The attribute Id.
     * 
     * @return The name, or null.
     */
    public static String getNameById(int attrId)
    {
        // lookupById yields null for an id it does not know, and that null is passed straight back
        // to the caller.
        GCDAttributeId id = GCDAttributeId.lookupById(attrId);

        if (null != id)
        {
            return id.getName();
        }
        else
        {
            return null;
        }
    }

    /**
     * Return the readable name of the object's type
     * 
     * @param typeId
     *            The object-type ID of the object in question.
     * 
     * @return The object type's name or "<unknownType>" if not recognized
     */
    public static String getObjectTypeName(Id typeId)
    {
        GCDObjectType gcdType = GCDObjectType.lookupById(typeId);
        if (gcdType != null)
        {
            return gcdType.getName();
        }

        // XMLOutput writes this placeholder as the ObjectTypeName attribute, so objects of an
        // unrecognised type still serialise.
        return "<unknownType>";
    }
}
