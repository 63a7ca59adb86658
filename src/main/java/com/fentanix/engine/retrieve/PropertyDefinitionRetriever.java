package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.LocaleString;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.HashMap;

/**
 * Class to perform direct retrieval PropertyDefinition objects.
 * 
 * This class supports all the standard retrievals which are handled in the base retriever classes.
 * Also includes code to mark PropertyDefinitions as read-only based on their inherited and
 * system-owned settings.
 */
public class PropertyDefinitionRetriever extends DependentRetriever
{
    /**
     * Owning class retriever. This retriever writes back into it (protectedPropCount,
     * selPropPDAliasIds) and reads its selected object identity and root class id.
     */
    private ClassDefinitionRetriever    cdr = null;

    /**
     * Per-row cache of the three names taken from the property template. loadObjectFromRow clears
     * it, so one template fetch serves all three name properties of the same row.
     */
    private String                displayName = null;
    private String                descriptiveText = null;
    private String                symbolicName = null;
    /**
     * Set by selectScalarProperty and cleared by augmentScalarProperties. They decide which names
     * the template filter includes, and which names are set from dbg_display_name when there is no
     * template.
     */
    private boolean      requestedDisplayName = false;
    private boolean      requestedDescriptiveText = false;
    private boolean      requestedSymbolicName = false;

    // Selection list column indexes
    private int            colSecurityPropagation;      // internal
    /**
     * Indexes returned by addToSelectList. They are valid only for the statement built by the
     * latest augmentScalarProperties/selectScalarProperty pass.
     */
    private int            colInheritedBool;
    private int            colAllowedChanges;
    private int         colDbgDisplayName;              // internal
    private int         colSysOwnedBool;

    private int                colPrimaryId;
    private int                colCardinality;
    private int                colPersistenceType;
    private int                colLongDefaultString;

    /** Bit in allowed_changes that permits changing the default value */
    public static final int PROPDEF_CHANGE_DEFAULT  =  0x01;

    /**
     * PropertyDefinition constructor.
     * 
     * @param cdr                       The ClassDefinitionRetriever owning this PropertyDefinitionRetriever
     * @param sp                        The Selected Property for which this class is opened as a dependent retriever
     */
    public PropertyDefinitionRetriever(ClassDefinitionRetriever cdr, SelectedProperty sp)
    {
        super(Constants.Class_PropertyDefinition, sp, cdr);

        this.cdr = cdr;
    }

    // ==============================================================================================
    // ==============================================================================================
    // Metadata iteration functions

    /**
     * Add the columns always needed for property definitions, then let the base class add the rest.
     * 
     * @param selectStmt                SelectStatementEx being used to construct the query
     * @param ci                        A class to augment with its property info
     * @param tableNum                  Table number to assign to these properties
     * @param includeSubclasses         True to include subclass data
     * @param nameToPropIndexMap        Map of property symbolic name to index for selection list
     *                                  and ordering
     * @param filter                    PropertyFilter for query.
     */
    @Override
    protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum,
                                            boolean includeSubclasses, HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        // Clear the flags for each new statement; otherwise a name requested by an earlier query
        // would still be fetched from the template.
        requestedDisplayName = false;
        requestedDescriptiveText = false;
        requestedSymbolicName = false;

        // These columns are always selected because loadObjectFromRow, protectProperties and the
        // name loading read them for every row, whatever the filter asked for.
        colPrimaryId = selectStmt.addToSelectList(tableNum, "primary_id");

        colInheritedBool = selectStmt.addToSelectList(tableNum, "inherited_bool");
        colSysOwnedBool = selectStmt.addToSelectList(tableNum, "sys_owned_bool");
        colAllowedChanges = selectStmt.addToSelectList(tableNum, "allowed_changes");
        colCardinality = selectStmt.addToSelectList(tableNum, "cardinality");
        colPersistenceType = selectStmt.addToSelectList(tableNum, "persistence_type");
        // loadDependentFromSelectionList reads these two columns only under the same condition, so
        // they must be selected together.
        if (getInternalValues)
        {
            colSecurityPropagation = selectStmt.addToSelectList(tableNum, "security_propagation");
            colDbgDisplayName = selectStmt.addToSelectList(tableNum, "dbg_display_name");
        }

        super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
    }

    /** 
     * Override base method to select any extra columns which may be needed 
     */
    @Override
    protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
    {
        PropertyInfo pi = sp.propertyInfo;

        // SecurityProxyType has no column of its own. Its value is derived from
        // security_propagation in loadScalarProperty, so the return keeps the base class from
        // selecting it.
        if (pi.getPrimaryId().equals(Constants.Prop_SecurityProxyType))
        {
            colSecurityPropagation = selectStmt.addToSelectList(sp.tableNum, "security_propagation");
            return;
        }
        else if (pi.getPrimaryId().equals(Constants.Prop_DisplayName) ||
                 pi.getPrimaryId().equals(Constants.Prop_DescriptiveText) ||
                 pi.getPrimaryId().equals(Constants.Prop_SymbolicName))
        {
            // The names are not read from their own columns. sys_owned_bool picks the source
            // (cached metadata or template), and dbg_display_name is the fallback when there is no
            // template. The return skips base selection.
            colDbgDisplayName = selectStmt.addToSelectList(sp.tableNum, "dbg_display_name");
            colSysOwnedBool = selectStmt.addToSelectList(sp.tableNum, "sys_owned_bool");
            // Remember which names were requested so the property template query includes them.
            if (pi.getPrimaryId().equals(Constants.Prop_DisplayName))
            {
                requestedDisplayName = true;
            }
            else if (pi.getPrimaryId().equals(Constants.Prop_DescriptiveText))
            {
                requestedDescriptiveText = true;
            }
            else if (pi.getPrimaryId().equals(Constants.Prop_SymbolicName))
            {
                requestedSymbolicName = true;
            }
            return;
        }
        else if (pi.getPrimaryId().equals(Constants.Prop_PropertyDefaultString))
        {
            // For long string default value on variable string property
            colLongDefaultString = selectStmt.addToSelectList(sp.tableNum, "long_default_string");
        }

        // Unlike the cases above, MarkingSet and AliasIds also go through base selection below.
        // The marking_set_id index is stored on sp itself.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_MarkingSet))
        {
            sp.setColumnIndex(selectStmt.addToSelectList(sp.tableNum, "marking_set_id"));
        }

        // AliasIds is kept on the class retriever. addListProperty keeps it out of the list
        // tables.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_AliasIds))
        {
            // Save a pointer in the class retriever for later use.
            cdr.selPropPDAliasIds = sp;
        }
        super.selectScalarProperty(selectStmt, sp);
    }

    /**
     * Load properties that need special handling for property definitions.
     * 
     * @param sp                        A SelectedProperty whose value may be derivable from this row.
     * @param result                    DBResult from which we may derive the value.
     * @param filter                    PropertyFilter for this query
     * 
     * @return                          True if the property value was set; false to have the base class query for it.
     */
    @Override
    public boolean loadScalarProperty(SelectedProperty sp, DBResult result, PropertyFilter filter)
    {
        PropertyInfo pi = sp.propertyInfo;

        // Mapping of the stored value: 8 gives 1, 2 gives 2, and any other value gives 0. The base
        // class never loads this property.
        if (pi.getPrimaryId().equals(Constants.Prop_SecurityProxyType))
        {
            int iSecPropagation = result.getInt(colSecurityPropagation);
            if (iSecPropagation == 8)
            {
                sp.setValue(1);
            }
            else if (iSecPropagation == 2)
            {
                sp.setValue(2);
            }
            else
            {
                sp.setValue(0);
            }
            return true;
        }

        // A null long_default_string falls through so the base class loads the value.
        if (pi.getPrimaryId().equals(Constants.Prop_PropertyDefaultString))
        {
            String defaultString = result.getString(colLongDefaultString);
            if (defaultString != null) {
                sp.setValue(defaultString);
                return true;
            }
        }
        if (pi.getPrimaryId().equals(Constants.Prop_DisplayName) ||
                 pi.getPrimaryId().equals(Constants.Prop_DescriptiveText) ||
                 pi.getPrimaryId().equals(Constants.Prop_SymbolicName))
        {
            // If the property definition is system-owned, we can get the displayName/DescriptiveText/SymbolicName from the cached PropertyInfo.
            // If it's not system-owned, get them from the property template, falling back to dbg_display_name.
            if (result.getBoolean(colSysOwnedBool))
            {
                // Look up the class being retrieved. If the object store cache does not know it,
                // try the root class in the static cache.
                String classId = cdr.selectedObjectReference.getObjectIdentity();
                ClassInfo ci = objStoreCache.getClassInfoNoError(classId);
                if (ci == null)
                {
                    // Fall back to the static ObjectStoreCache for the root class.
                    ObjectStoreCache sosc = ObjectStoreCache.getStaticObjectStoreCache();
                    ci = sosc.getClassInfoNoError(cdr.rootClassId);
                }
                // If neither cache has the class, or the class lacks this property definition,
                // control falls to the base class, not to the template.
                if (ci != null)
                {
                    Id pdId = result.getId(colPrimaryId);
                    PropertyInfo pidef = ci.getPropertyInfoNoError(pdId);
                    if (pidef != null)
                    {
                        if (pi.getPrimaryId().equals(Constants.Prop_DisplayName))
                        {
                            LocaleString ls = pidef.getEffectiveDisplayName();
                            // A missing localized string yields a null value rather than an error.
                            sp.setValue((ls==null) ? null : ls.text);
                        }
                        else if (pi.getPrimaryId().equals(Constants.Prop_DescriptiveText))
                        {
                            LocaleString ls = pidef.getEffectiveDescriptiveText();
                            sp.setValue((ls==null) ? null : ls.text);
                        }
                        else if (pi.getPrimaryId().equals(Constants.Prop_SymbolicName))
                        {
                            sp.setValue(pidef.getSymbolicPropertyName());
                        }
                        return true;
                    }
                }
            }
            // Pull the values from the PropertyTemplate.
            else if (pullStringFromPropertyTemplate(sp, result))
                return true;
        }

        return super.loadScalarProperty(sp, result, filter);
    }

    /**
     * Override loadObjectFromRow to count protected property definitions and mark
     * PropertyDefinition properties read-only where required.
     * 
     * @param result                DBResult holding the current row.
     * @param returnFilter          PropertyFilter for this query.
     * @param forceNullNonSelected  True to set non-selected properties to null so users don't get defaults when they access them later.
     */
    @Override
    protected void loadObjectFromRow(DBResult result, PropertyFilter returnFilter, boolean forceNullNonSelected)
    {
        // Clear the name cache before the base loads this row, so the template is fetched for this
        // row and not reused from the previous one.
        displayName = null;
        descriptiveText = null;
        symbolicName = null;
        // Count inherited or system-owned property definitions for the class retriever.
        if (cdr.selPropProtectedPropCount != null &&
            (result.getBoolean(colInheritedBool) || result.getBoolean(colSysOwnedBool)))
        {
            // Counted only when the class retriever selected the protected property count. A row
            // that is both inherited and system-owned counts once.
            cdr.protectedPropCount++;
        }
        super.loadObjectFromRow(result, returnFilter, forceNullNonSelected);
        // Runs after the base load because it acts on properties whose column status was set while
        // this row was loaded.
        protectProperties(result);
    }

    /**
     * Override loadDependentFromSelectionList to also load internal values.
     * 
     * @param engObj           The object just created by AllocEngineObject.
     * @param filter            PropertyFilter for this query.
     * @param result            DBResult holding the current row.
     */
    @Override
    protected void loadDependentFromSelectionList(EngineObjectImpl engObj,
            PropertyFilter filter, DBResult result)
    {
        // The cast requires every object loaded by this retriever to be a PropertyDefinitionImpl;
        // any other type throws ClassCastException.
        PropertyDefinitionImpl pdiObj = (PropertyDefinitionImpl)engObj;

        if (getInternalValues)
        {
            pdiObj.setInheritedBool(result.getBoolean(colInheritedBool));

            pdiObj.setAllowedChanges(result.getBoolean(colAllowedChanges));
            pdiObj.setDbgDisplayName(result.getString(colDbgDisplayName));

            // security_propagation is applied only when the actual class is
            // PropertyDefinitionObject.
            if (actualClassId.equals(Constants.Class_PropertyDefinitionObject)) {
                // only for PropertyDefinitionObject
                pdiObj.setSecurityPropagation(result.getInt(colSecurityPropagation));
            }
        }

        super.loadDependentFromSelectionList(engObj, filter, result);
    }

    /**
     * Subclass adapter method to add a property to the appropriate list in our PropertyListInfo. 
     * 
     * PropertyDefinition.AliasIds is not selected as a list; it is marked as completed instead.
     * 
     * @param sp                    SelectedProperty to add.
     * @param pli                   PropertyListInfo from the parent Retriever for which to add this property.
     */
    @Override
    protected void addListProperty(SelectedProperty sp, PropertyListInfo pli)
    {
        // -2 is the same status that pullStringFromPropertyTemplate sets and protectProperties
        // selects on. Returning early keeps AliasIds out of pli.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_AliasIds)) {
            // AliasIds are not selected from a list table.
            sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            return;
        }
        super.addListProperty(sp, pli);
    }

    /**
     * Load DisplayName/DescriptiveText/SymbolicName for the current property from associated property template.
     * 
     * @param sp                    SelectedProperty on PropertyDefinitions for which the name is being loaded
     * @param result                Result for the PropertyDefinitions statement.
     * 
     * @return                      true if the value was set (from the template, or from dbg_display_name
     *                              if there is no template); false if sp is not one of these properties.
     */
    private boolean pullStringFromPropertyTemplate(SelectedProperty sp, DBResult result)
    {
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DisplayName) ||
            sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DescriptiveText) ||
            sp.propertyInfo.getPrimaryId().equals(Constants.Prop_SymbolicName))
        {
            // Only the first name property loaded in a row fetches the template; the later ones
            // reuse the cached strings. If every requested name comes back null, the fetch repeats
            // for the next name property.
            if (displayName == null && descriptiveText == null && symbolicName == null)
            {
                // Fetch only the requested names from the template.
                PropertyFilter filter = new PropertyFilter();
                // The filter holds only the names selected in this query, so the template fetch
                // reads no more than is needed.
                if (requestedDisplayName)
                    filter.addIncludeProperty(0, null, null, "DisplayName", null);
                if (requestedDescriptiveText)
                    filter.addIncludeProperty(0, null, null, "DescriptiveText", null);
                if (requestedSymbolicName)
                    filter.addIncludeProperty(0, null, null, "SymbolicName", null);

                // The template is looked up by this row's primary_id.
                PropertyTemplate propertyTemplate = (PropertyTemplate)IndependentClassRetriever.getObjectById(objStoreCache,
                    ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(Constants.Class_PropertyTemplate),
                                            result.getId(colPrimaryId), filter, filter, false, false);

                if (propertyTemplate != null)
                {
                    if (requestedDisplayName)
                        displayName = propertyTemplate.get_DisplayName();
                    if (requestedDescriptiveText)
                        descriptiveText = propertyTemplate.get_DescriptiveText();
                    if (requestedSymbolicName)
                        symbolicName = propertyTemplate.get_SymbolicName();
                }
                else
                {
                    // With no template, every requested name gets the same dbg_display_name value.
                    if (requestedDisplayName)
                        displayName = result.getString(colDbgDisplayName);
                    if (requestedDescriptiveText)
                        descriptiveText = result.getString(colDbgDisplayName);
                    if (requestedSymbolicName)
                        symbolicName = result.getString(colDbgDisplayName);
                }
            }
            if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DisplayName))
            {
                sp.setValue(displayName);
                // The -2 status makes protectProperties apply the settability rules to this
                // property.
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                return true;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DescriptiveText))
            {
                sp.setValue(descriptiveText);
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                return true;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_SymbolicName))
            {
                sp.setValue(symbolicName);
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                return true;
            }
        }
        // Reached only for properties other than the three names; the caller then goes on to the
        // base class.
        return false;
    }

    /**
     * Mark PropertyDefinition properties read-only based on Inherited and/or SystemOwned.
     * 
     * @param result                DBResult holding the current row.
     */
    private void protectProperties(DBResult result)
    {
        // Debugging hook for the Creator property.
        if (result.getId(0).equals(Constants.Prop_Creator))
        {
            int i = 0;
        }
        // Only properties with column status -2 are checked. Properties already read-only in
        // metadata are skipped.
        for (int j=0; j < numSelectedProperties(); j++)
        {
            SelectedProperty sp = getSelectedProperty(j);
            if (sp.getColumnStatus() != SelectedProperty.PROCESSED_PROPERTY)
                continue;
            
            // Skip properties that are already read-only - nothing to do here. 
            if (sp.propertyInfo.isReadOnly())
                continue;
            
            // These row values are the same for every property, but they are read again on each
            // pass.
            Id ptId = result.getId(colPrimaryId);
            Id propId = sp.propertyInfo.getPrimaryId();
            boolean isInherited = result.getBoolean(colInheritedBool);
            boolean isSystemOwned = result.getBoolean(colSysOwnedBool);
            int allowedChanges = result.getInt(colAllowedChanges);
            int cardinality = result.getInt(colCardinality);
            boolean isPersistent = (result.getInt(colPersistenceType) > 0);    // 0==Non-persistent

            boolean isWritable = PropertyDefinitionRetriever.isPropertyWritable(ptId, propId, isSystemOwned, isInherited, isPersistent,
                cardinality, allowedChanges);

            // ReflectivePropertyId and DeletionAction are never writable here;
            // IsNameProperty is read-only unless cardinality is 0.
            if (isWritable &&
                (propId.equals(Constants.Prop_ReflectivePropertyId) ||
                 propId.equals(Constants.Prop_DeletionAction) ||
                 (propId.equals(Constants.Prop_IsNameProperty) && cardinality != 0)))
            {
                isWritable = false;
            }

            // Settability is only ever lowered here; a writable result leaves the existing
            // settability unchanged.
            if (!isWritable)
            {
                // Mark the property as not settable.
                sp.setSettability((byte) 1);
            }
        }
    }

    /**
     * Determine whether a PropertyDefinition property may be writable.
     * 
     * @param ptId                  Id of PropertyTemplate for this property definition.
     * @param propId                Id of property for which to determine writability.
     * @param isSystemOwned         True if this PropertyDefinition is system-owned.
     * @param isInherited           True if this PropertyDefinition is inherited.
     * @param isPersistent          True if this PropertyDefinition is persistent.
     * @param cardinality           Cardinality of this PropertyDefinition.
     * @param allowedChanges        Allowed changes for this PropertyDefinition.
     * @return                      True if the property might be writable, false if the property must be ReadOnly.
     */
    public static boolean isPropertyWritable(Id ptId, Id propId, boolean isSystemOwned, boolean isInherited, boolean isPersistent, int cardinality, int allowedChanges)
    {
        // Starts writable, and each rule below can only clear it. Example: system-owned,
        // inherited, persistent, RequiredClassId, template not This gives writable; the same case
        // not inherited gives read-only.
        boolean isWritable = true;

        if (isSystemOwned)
        {
            if (propId.equals(Constants.Prop_RequiredClassId) ||
                propId.equals(Constants.Prop_ReflectivePropertyId) ||
                propId.equals(Constants.Prop_DeletionAction) ||
                propId.equals(Constants.Prop_Settability))
            {
                // Only writable for inherited, persistent definitions other than This.
                if (!isInherited || !isPersistent || ptId.equals(Constants.Prop_This))
                {
                    isWritable = false;
                }
            }
            else if (isDefaultValueProp(propId) && (allowedChanges & PropertyDefinitionRetriever.PROPDEF_CHANGE_DEFAULT) == PropertyDefinitionRetriever.PROPDEF_CHANGE_DEFAULT)
            {
                // Default value properties stay writable when allowedChanges permits it.
            }
            else if (propId.equals(Constants.Prop_IsCBREnabled) ||
                     propId.equals(Constants.Prop_ExternalAliases) ||
                     propId.equals(Constants.Prop_AuditAs) ||
                     propId.equals(Constants.Prop_CBRPropagationType))
            {
                // These stay writable on system-owned property definitions.
            }
            else
            {
                // Any other property of a system-owned definition is read-only.
                isWritable = false;
            }
        }

        else
        {
            // Default value properties are read-only unless cardinality is 0;
            // ChoiceList is read-only when cardinality is 1.
            if (isDefaultValueProp(propId) &&
                cardinality != 0)
            {
                // Example: on a definition that is not system-owned, cardinality 1 or 2 makes
                // every PropertyDefault* property read-only; cardinality 0 leaves them writable.
                isWritable = false;
            }
            else if (propId.equals(Constants.Prop_ChoiceList) &&
                cardinality == 1)
            {
                isWritable = false;
            }
        }
        return isWritable;
    }

    /**
     * True if the property is one of the PropertyDefault* properties.
     * @param propId         Id of property to check
     * @return               true if the property holds a (type-specific) default value.
     */
    public static boolean isDefaultValueProp(Id propId)
    {
        // Exactly these eight typed default properties. A default property missing here would not
        // get the default-value rules in isPropertyWritable.
        return propId.equals(Constants.Prop_PropertyDefaultBinary) ||
                propId.equals(Constants.Prop_PropertyDefaultBoolean) ||
                propId.equals(Constants.Prop_PropertyDefaultDateTime) ||
                propId.equals(Constants.Prop_PropertyDefaultFloat64) ||
                propId.equals(Constants.Prop_PropertyDefaultId) ||
                propId.equals(Constants.Prop_PropertyDefaultInteger32) ||
                propId.equals(Constants.Prop_PropertyDefaultObject) ||
                propId.equals(Constants.Prop_PropertyDefaultString);
    }



}
