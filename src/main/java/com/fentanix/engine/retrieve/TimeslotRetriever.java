/*
 * Reads timeslot objects held by certain GCD configuration objects, with one timeslots property
 * per owning class. A table of class and property name pairs drives parent validation, the choice
 * of property for a parent's timeslots, and both isTimeslotsProperty tests. Static initialisers
 * run in source order, so the table is filled before the loop that builds the class-to-property
 * map.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.CmTimeslot;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.GCDSchema;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Map;

/**
 * TimeslotRetriever
 * 
 * Retrieves Timeslot objects from the GCD.
 *
 */
public class TimeslotRetriever extends DependentGCDRetriever
{
    /*******************************************************************************************************
    *   PROP_CLASS_DEFS contains <class_name, prop_name> pairs
    ********************************************************************************************************/
    private static final String[] PROP_CLASS_DEFS = {
        "CmAuditingConfiguration", "AuditDispositionTimeslots", 
        "CmTextSearchConfiguration", "IndexingJobTimeslots",
        "CmSweepConfiguration", "SweepTimeslots",
    };
    
    public static final Map GCDProperties = new HashMap();
    static
    {
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("Weekday", new GCDHelper.GCDProperty(GCDAttributeId.WEEKDAY, Integer.class));
        GCDProperties.put("StartMinutesPastMidnight", new GCDHelper.GCDProperty(GCDAttributeId.START_MINUTES_PAST_MIDNIGHT, Integer.class));
        GCDProperties.put("Duration", new GCDHelper.GCDProperty(GCDAttributeId.DURATION, Integer.class));
    }
    
    // Map from class name to its timeslots property name
    private static final Map timeslotsPropInClass = new HashMap();
    
    static
    {
        // Entries are read in pairs, class name at the even index and property at the odd one, so
        // the table needs an even length; indexes 4 and 5 map CmSweepConfiguration to
        // SweepTimeslots.
        for (int i=0; i<PROP_CLASS_DEFS.length; i+=2)
            timeslotsPropInClass.put(PROP_CLASS_DEFS[i], PROP_CLASS_DEFS[i+1]);
    }
 
    // Set up name-to-object-type map
    private static final Map NameToObjectType;
    static
    {
        NameToObjectType = new HashMap();
        NameToObjectType.put("CmTimeslot", GCDObjectType.TIMESLOT);
    }
    
    public Map getGCDPropertyMap() { return GCDProperties; }
    
    public GCDObjectType getObjectType() { return GCDObjectType.TIMESLOTS_COLLECTION; }
    /**
     * Returns TIMESLOT only for CmTimeslot and null for any other name.
     */
    public static   GCDObjectType getObjectType(String className) { return (GCDObjectType) NameToObjectType.get(className); }

    protected void validateParentObject(Id objType, String parentName) {
        // The parent name must be a key of the map, and the failure reports objType.
        if (timeslotsPropInClass.get(parentName) == null)
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
    }
         
    protected EngineCollection getDependentList(ObjectStoreCache osc, int recLevel, GCDObject parentObj, PropertyFilter filter) {
        // The parent's object type becomes a class name, which selects the timeslots property
        // passed on with CmTimeslot as the element class.
        String idName = GCDSchema.getObjectTypeName(parentObj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0));
        return super.getDependentList(osc, recLevel, parentObj, filter, CmTimeslot.class, (String)timeslotsPropInClass.get(idName));
    }
    
    public static boolean isTimeslotsProperty( String prop)
    {
        // Starting at 1 in steps of 2 checks only property names, ignoring case, so sweeptimeslots
        // matches while CmSweepConfiguration does not.
        for (int i=1; i<PROP_CLASS_DEFS.length; i+=2)
            if (PROP_CLASS_DEFS[i].equalsIgnoreCase(prop))
                return true;    

        return false;
    }
    
    public static boolean isTimeslotsProperty( String prop, String className)
    {
        // The class name lookup is case-sensitive, while the property comparison ignores case.
        String classProp = (String)timeslotsPropInClass.get(className);
        if ( classProp != null && classProp.equalsIgnoreCase(prop)) return true;
        else return false;
    }
}
