package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.ChoiceImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.HashMap;
import java.util.List;

/**
 * Retriever for the CVLElementNames dependent retrieve.
 *
 */

public class CVLElementNamesRetriever extends DependentRetriever
{
    /** The Id of the parent CVL object. */
    private Id idParentCVL;

    /** The column ID for the parent id column. */
    private int colParentId;

    /**
     * Constructor.
     * @param cvlr The retriever of the CVL to which this dependent is associated.
     * @param sp The selected property of this dependent retriever.
     * @param cvlId The id of the parent CVL.
     */
    public CVLElementNamesRetriever(CVLRetriever cvlr, SelectedProperty sp, Id cvlId)
    {
        // Call parent constructor with required class type.
        super(Constants.Class_LocalizedString, sp, cvlr);

        // Save the parent CVL ID.
        idParentCVL = cvlId;
    }

    /**
     * A single statement loads the localized strings of every element of the parent CVL. It is
     * limited to the selected property via parent_prop_id.
     */
    @Override
    protected void buildDepLoadStmt(SelectStatementEx selectStmt, PropertyFilter filter, Id parentObjId)
    {
        // Where clause is parent_id in (select object_id from CvlElement where parent_cvl_id = idParentCVL)
        selectStmt.appendWhereClauseWithBinding("parent_id IN (SELECT object_id FROM " + selectStmt.getQualifiedDBObjectName("CvlElement") + " WHERE parent_cvl_id =  ?)", idParentCVL);

        // AND parent_prop_id = id of the selected property
        selectStmt.appendWhereClauseWithBinding("parent_prop_id = ?", selectedProp.propertyInfo.getPrimaryId());

        // Select scalar fields first, later fill in the dependents.
        selectScalarProperties(selectStmt, filter, requiredClass, 0);
    }


    /**
     * The parent_id column and the LocaleName/LocalizedText properties are added before the
     * superclass call runs. colParentId is read for every row in loadDependents.
     */
    @Override
    protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum, boolean includeSubclasses, HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        // Save the unique id of the parent.

        colParentId = selectStmt.addToSelectList(tableNum, "parent_id");

        // Add locale name and localized text to the select list.
        updateSelectionList(ci, tableNum);

        super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
    }


    @Override
    protected List loadDependents(ObjectReferenceBase parentIdentity, DBStatementList stmtList, PropertyFilter filter, HashMap objectMap)
    {
        // We expect one and only one select statement which is the statement created by this dependent retriever.
        // Get previous results (only one at most).
        DBResult result = stmtList.getNextResult();
        // No result means nothing was loaded. Null is returned and no parent is touched.
        if (result == null)
            return null;            // Enumeration not done, not dependents returned.

        // For each row, create a new dependent object manually, since we have a data set to fill.
        // Each time the parent object id changes, then we need to fixup the name fields of the
        // parent. The most efficient is to fill in the locstr properties, then once we have them 
        // all set the name and displayName.
        
        Id previousParentId = null;             // No previous id yet.
        SubListImpl displayNames = null;
        ClassInfo actualClass;
        ChoiceImpl parentObj = null;

        // Rows for one parent are expected to be adjacent. When parent_id changes, the previous
        // parent's Name and DisplayName are set from its finished list.
        while (result.nextRow()) {
            // See if the parent object id changed.
            Id currentParentId = result.getId(colParentId);
            if (!currentParentId.equals(previousParentId)) {
                // Reset for the next displayNames list.
                // Do a SubList load for the DisplayNames property.
                // Wait until parent object changes before doing the load, since then local display names are ready.
                
                if (parentObj != null)  // Initial case
                    setNameProperties(parentObj, displayNames, previousParentId); // First time parentObj is null.
                
                // Get the parent object and most-derived LocalizedText object to add to the sub-list.
                parentObj = (ChoiceImpl)objectMap.get(currentParentId);
                // Rows of a parent that is not in objectMap are all skipped. previousParentId is
                // not advanced, so each of its rows re-enters this branch.
                if (parentObj == null)  // Parent is not in our object map (set of objects they want to retrieve)
                    continue;           // Go to next row
                parentIdentity = parentObj.getObjectReference();
            }

            // Get object class ID.
            actualClassId = result.getId(colObjectClassId);
            actualClass = objStoreCache.getClassInfo(actualClassId);
            EngineObjectImpl locStrObj = EngineObjectFactory.getDependentInstance(actualClass.getSymbolicClassName(), parentIdentity, selectedProp.getPropName(), Integer.valueOf(result.getInt(colOrdinal)));
            
            // This is checked again here because previousParentId changes only after locStrObj
            // exists. Its class gives the element type of the new list.
            if (!currentParentId.equals(previousParentId)) {
                displayNames = new SubListImpl(locStrObj.getClass());
                
                // We need to populate the DisplayNames property of the Parent.
                if (parentObj.getWantsDisplayNames()) {
                    // The list is built even when DisplayNames is not wanted, because Name and
                    // DisplayName are derived from it.
                    parentObj.getPropertiesImpl().putValue("DisplayNames", displayNames, (byte)0x07, ListMode.UPDATE);
                }
                
                // Update current parent id.
                previousParentId = currentParentId;
            }

            // Set the actualClassId of all selected properties, since they may be loaded by 
            // a scalar property retrieve.
            
            for (int j=0; j < numSelectedProperties(); ++j) {
                // The class can differ from row to row, so it is reset for each row.
                getSelectedProperty(j).actualClass = actualClass;
            }

            // Load the properties present in the select list.
            loadObjectFromRow(result, filter, false);

            // Load into 'DisplayNames' list, clear previous set of properties
            loadDependentFromSelectionList(locStrObj, filter, result);
            displayNames.loadElement(locStrObj);
            // Clearing here stops one row's values from carrying into the next element.
            clearValuesLoadedInSelectionList();
        }  // End while nextRow

        // Set the last item
        if (parentObj != null) {
            // The last parent has no following change of parent_id, so its names are set here.
            setNameProperties(parentObj, displayNames, previousParentId);
        }

        // The dependents are loaded directly into the parent objects, so nothing is returned.
        return null;
    }

    /**
     * Sets the Name and DisplayName properties of the parent from its display names.
     * @param parentObj
     * @param displayNames
     * @param previousParentId
     */
    private void setNameProperties(ChoiceImpl parentObj, List displayNames, Id previousParentId)
    {
        // Nothing is set when neither Name nor DisplayName is wanted, or when no list was built.
        if ((parentObj.getWantsDisplayName() || parentObj.getWantsName()) && displayNames != null) {
            String effectiveName = MetadataDefinitionRetriever.getEffectiveStringFromList(displayNames);
            if (parentObj.getWantsDisplayName())
                parentObj.getProperties().putValue("DisplayName", effectiveName);
            if (parentObj.getWantsName()) {
                // Name falls back to the parent's id string when the list yields no effective
                // string. DisplayName may be set to null.
                if (effectiveName == null) {
                    effectiveName = previousParentId.toString();
                }
                parentObj.getProperties().putValue("Name", effectiveName);
            }
        }
    }

    /**
     * Tweak the selection list with the two properties for each dependent item.
     * @param ci
     * @param tableNum
     */
    private void updateSelectionList(ClassInfo ci, int tableNum)
    {
        // Add the locale_id and localized_text columns to the existing select list.
        boolean hasLocaleName = false;
        boolean hasLocalizedText = false;
        for (int i = 0; i < numSelectedProperties(); i++) {
            SelectedProperty sp = getSelectedProperty(i); 
            if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_LocaleName))
                hasLocaleName = true;
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_LocalizedText))
                hasLocalizedText = true;
            
            // Stop scanning once both properties are already selected.
            if (hasLocaleName && hasLocalizedText)
                break;
        }

        // Add the scalar properties in the right order
        if (!hasLocaleName)
            addSelectedProperty(SelectedProperty.createForNonSearch(ci, ci.getPropertyInfo(Constants.Prop_LocaleName)));
        // LocaleName is added before LocalizedText when either is missing.
        if (!hasLocalizedText)
            addSelectedProperty(SelectedProperty.createForNonSearch(ci, ci.getPropertyInfo(Constants.Prop_LocalizedText)));
    }


    /**
     * ClassDescription is not reported as unprocessed. All other properties go to the default
     * reporting.
     */
    @Override
    protected void printUnprocessedProperty(SelectedProperty sp) 
    {        
        // ClassDescription is processed.
        if (!sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ClassDescription)) {
            super.printUnprocessedProperty(sp);
        }
    }
}
