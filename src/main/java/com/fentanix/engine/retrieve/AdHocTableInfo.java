package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.HashMap;

/**
 * Represents the information we have to track about a particular alias.
 *
 */

public class AdHocTableInfo
{
    /**
     * The required class (and hence properties) for thie entry.
     */
    
    protected ClassInfo requiredClass = null;

    /**
     * The required class (and hence properties) for thie entry - merged to include
     * the subclasses if needed.
     */
    
    protected ClassInfo mergedClass = null;
    
    /**
     * The actual class (and hence properties) for thie entry - may be a subclass
     * if subclasses required.
     */
    
    protected ClassInfo actualClass = null;
    
    /**
     * The class retriever used for put/get of properties.
     */
    
    protected IndependentClassRetriever retriever = null;

    /**
     * The column number in the result set that has the epoch for
     * this purpose - will be -1 if not represented in the result set.
     */
    
    protected int epochIdColumn = -1;
    
    /**
     * The actual object identity for this object.
     */
    
    protected RepositoryIdentity objectIdentity = null;

    /**
     * If this table is to return and instance of an engine class other than our required 
     * class.  If this table is searching for subclasses this will be true.
     */
    
    protected boolean includeSubClasses = true;

    /**
     * The actual table number that this alias came from.
     */
    
    protected int tableNum = 0;
    
    /**
     * The alias name that is used for this table.
     */
    
    protected String aliasClassName = null;
    
    /**
     * Map of the properties names to the property index.
     */
    
    protected HashMap nameToPropIndexMap =
        new HashMap();

    /**
     * The content table name in use for this alias if any
     */
    
    protected String contentTableName = null;

    /**
     * The information needed for secondary content column if any.
     */
    
    protected AdHocTableInfo joinedContentTable = null;

    /**
     * This is true if this is a optionally included inner joined table (with
     * attribute joined also optional).
     */
    
    protected boolean optionallyIncluded = false;

    /**
     * This is true if this is an inner joined table with attribute joined
     * to the table defined before it in the list.
     */
    
    protected boolean includedViaInnerJoin = false;
    
    /**
     * True if this entry represents a dependent class (not root class).
     * These entries will not be included in the alias set.
     */
    
    protected boolean isDependent = false;
    
    /**
     * The indexation id of the property that we used to 
     * join to the previous AliasInfo joinedContentTable. If this
     * is non-null - it means that this table needs the indexation
     * table included to be joined.
     */
    
    protected Id indexationId = null;
    
    /**
     * The flags of who may need all access rights.
     */
    
    protected int allAccessRequired = 0;
    
    /**
     * Returns true if this is the alias used for the contentTable - false otherwise.
     *
     * @return The isContentTable flag
     */
    
    public boolean 
    isContentTable()
    {
        // An alias is treated as the content table only when a content table name has been set.
        return contentTableName != null;        
    }

    /**
     * Gets the property info for the given path or alias name in the context of this
     * particular table (so it could be it's subclass) - no exception on failure.
     *
     * @param propName The name to lookup
     * @return The property info or null if not found.
     */
    
    public PropertyInfo
    getMergedPropertyNoError(
        String propName)
    {
        // First strip the quotes or braces from the name

        if (propName.charAt(0) == '[' || propName.charAt(0) == '\"')
        {
            // This strips one character from each end, so "[Title]" becomes "Title". An empty name
            // throws StringIndexOutOfBoundsException at the charAt check.
            propName = propName.substring(1, propName.length() - 1);
        }
        
        // First test the alias name with a naive non-scanner lookup in the merged
        // class object.
        
        PropertyInfo pi = mergedClass.getPropertyInfoNoError(propName);
        
        // Subclasses are searched only when this alias includes them.
        if (pi == null && includeSubClasses)
        {
             // Try a lookup in the subclasses.
             
             pi = mergedClass.getSubClassProperty(propName);
        }                            

        // Display names are tried only after every symbolic name lookup fails, so a symbolic match
        // always wins over a display name match.
        if (pi == null)
        {
            // Try a display name lookup in the merged class.
        
            pi = mergedClass.getPropertyInfoByDisplayNameNoError(propName);
        }                                        

        if (pi == null && includeSubClasses)
        {                             
             // Try a lookup in the subclasses by display name.
             
             pi = mergedClass.getSubClassPropertyInfoByDisplayNameNoError(propName);
        }                                            
      
        // Returns null when none of the four lookups match.
        return pi;
    }
        
    /**
     * Gets the property info for the given path or alias name in the context of this
     * particular table (so it could be it's subclass).
     *
     * @param propName The name to lookup
     * @return The property info - throws if not found.
     */
    
    public PropertyInfo
    getMergedProperty(
        String propName)
    {
        PropertyInfo pi = getMergedPropertyNoError(propName);

        if (pi == null)
        {
            // Unlike getMergedPropertyNoError, a name that is not found is reported as an error.
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED, propName);
        }

        return pi;
    }
}
