package com.fentanix.engine.metadatacache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Set of constants stored by GUID
 */
public class GUIDConstants {

    /**
     * Fixed Id for the root folder, usable without going through the name lookup.
     */
    public static final Id fnId_RootFolder = new Id("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");

    // Indexed by matching int datatype constant; names are resolved through getNamedId.
    private static final String[] idPropDefClass = { 
         null
        ,"Class_PropertyDefinitionBinary"        // 1
        ,"Class_PropertyDefinitionBoolean"       // 2
        ,"Class_PropertyDefinitionDateTime"      // 3
        ,"Class_PropertyDefinitionFloat64"       // 4
        ,"Class_PropertyDefinitionId"            // 5
        ,"Class_PropertyDefinitionInteger32"     // 6
        ,"Class_PropertyDefinitionObject"        // 7
        ,"Class_PropertyDefinitionString"        // 8
    };

    ////////////////////////////////////////////////////////////////////////
    private static Map constantsCache = new HashMap();

    static {
        // Get all Id constants out by name to a map.
        // Used by getNamedId method below to retrieve by symbolic name.
        try {
            // getFields returns public fields only. Just those declared exactly as Id are kept,
            // keyed by field name, and get(null) reads them as static values.
            Field[] fields = Constants.class.getFields();
            for (int i = 0; i < fields.length; i++) {
                if (Id.class.equals(fields[i].getType())) {
                    constantsCache.put(fields[i].getName(), fields[i].get(null));
                }
            }
        } catch (IllegalAccessException ex) {
            // implies bug in Constants class
            throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    private static Map conversions = new HashMap();
    static {
        // Maps old FNCF/DMA names to the engine's own constants.

        conversions.put("dmaClass_DocSpace",         Constants.Class_ObjectStore);
        // Consulted only after the Constants lookup, with and without prefix stripping, finds
        // nothing.
        conversions.put("dmaClass_DocVersion",       Constants.Class_Document);
        conversions.put("dmaClass_Container",        Constants.Class_Folder);
        conversions.put("dmaClass_DMA",              Constants.Class_EngineObject);

        conversions.put("dmaProp_ParentContainer",   Constants.Prop_Parent);
        conversions.put("fnProp_DatabaseVendor",     Constants.Prop_DatabaseType);
        conversions.put("fnProp_IsFrozen",           Constants.Prop_IsFrozenVersion);
        conversions.put("fnProp_Subfolders",         Constants.Prop_SubFolders);
        conversions.put("fnProp_FilteredProperty",   Constants.Prop_FilteredPropertyId);

        ////////////////////////////////////////////////////////////////////////
        conversions.put("FCD_CENTERA_COMCLASSID",              new Id("{135DC31A-0CC2-47EF-B731-1AFAF9573056}"));
        conversions.put("FCD_IM_COMCLASSID",             new Id("{CF2912C9-6289-4C57-8FF6-C9020825949F}"));
    }

    ////////////////////////////////////////////////////////////////////////
    /**
     * getNamedId. Retrieves an Id by symbolic name
     * <ul>
     * <li> from the Id constants of the Constants class...
     * <li> from locally defined conversion tables, if need be
     * <li> <b>unless</b> it is an Id and converts directly via Id.asIdOrNull()
     * </ul> <p>
     * @param constName the symbolic name of the Id to locate
     * @return the Id for requested constant
     */
    public static Id getNamedId(String constName)
    {
        // A null or empty name yields null rather than an exception.
        if(null == constName || 0 == constName.length()) return null;
        // is it a GUID string, return it if so
        Id id = Id.asIdOrNull(constName);
        // A parseable GUID string is returned as is, before any name lookup.
        if(id != null) return id;
        // try from locally stored Id symbolic names, then without an fn or dma prefix, should it be present
        id = (Id)constantsCache.get(constName);
        // Example: "fnProp_Parent" falls back to "Prop_Parent" and "dmaClass_Folder" to
        // "Class_Folder". Only one prefix is stripped.
        if( null == id)
            if(constName.startsWith("fn")) 
                id = (Id)constantsCache.get(constName.substring(2));
            else if (constName.startsWith("dma"))
                id = (Id)constantsCache.get(constName.substring(3));
        if(null != id) return id;
        // now check for conversions
        id = (Id)conversions.get(constName);
        // An unresolved name ends in E_OBJECT_NOT_FOUND carrying the requested name.
        if(null != id) return id;
        // failure, otherwise
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.METADATA_GUID_CONSTANT_NOT_FOUND, new Object[] { constName });
    }

    /**
     * getDatatypeId
     * 
     * Gets the Id of the property definition class that corresponds to the datatype.
     * 
     * @param datatype
     * @return Id of the corresponding property definition class.
     */
    public static Id getDatatypeId(int datatype)
    {
        // datatype must be 0 to 8, or the array access throws.
        return getNamedId(idPropDefClass[datatype]);
    }
}
