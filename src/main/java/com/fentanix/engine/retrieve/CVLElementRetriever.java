package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ChoiceImpl;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the ChoiceValues of a choice list in one query and rebuilds the nesting from each row's
 * nesting_level and parent_id. Name properties are loaded afterwards with a second retriever.
 */
public class CVLElementRetriever extends DependentRetriever
{
    private static final Logger logger = Logger.getLogger(CVLElementRetriever.class, SubSystem.Engine);
    private CVLRetriever cvlr = null;
    /**
     * Set when DisplayName, DisplayNames or Name was requested. loadDependents then runs the extra
     * names query.
     */
    private boolean requestedElementNames = false;

    /**
     * Column indexes stay -1 until buildDepLoadStmt adds these columns.
     */
    private int colNestLevel = -1;
    private int colChoiceType = -1;
    private int colParentId = -1;

    /**
     * Saves a reference to the SelectedProperty object corresponding
     * to the DisplayNames property.  This is used by loadDependents
     * to load ChoiceElement.CHOICE_VALUES.DISPLAY_NAMES if asked for.
     */
    private SelectedProperty displayNamesSP = null;

    public CVLElementRetriever(CVLRetriever cvlr, SelectedProperty sp)
    {
        super(Constants.Class_Choice, sp, cvlr);
        this.cvlr = cvlr;
    }

    /**
     * Augment the list of scalar properties to be selected with those that must
     * be fetched for derived requests (when not explicitly requested)
     *
     * @param selectStmt is the select statement being built
     * @param ci is the ClassInfo object for the class being loaded
     * @param tableNum is the table number associated with the symbolic table
     * name
     * @param includeSubclasses is true if instances of subclasses of the class
     * corresponding to <code>symClassName</code> should be retrieved
     * @param nameToPropIndexMap is a hashtable that can be used to lookup the
     * index of a SelectedProperty object (associated with
     * <code>filter</code>) given its symbolic name
     * @param filter is the PropertyFilter object that identifies the properties
     * being loaded
     */
    protected void augmentScalarProperties(
        SelectStatementEx selectStmt, ClassInfo ci, int tableNum,
        boolean includeSubclasses, HashMap nameToPropIndexMap,
        PropertyFilter filter)
    {
        SelectedProperty sp;
        boolean requestedDisplayName = false;
        boolean requestedDisplayNames = false;
        boolean requestedName = false;
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            sp = getSelectedProperty(i);
            if (sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_DisplayName))
                requestedDisplayName = true;
            else if (sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_DisplayNames))
            {
                displayNamesSP = sp;
                requestedDisplayNames = true;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Id))
            {
                this.colObjectId =
                    selectStmt.addToSelectList(tableNum, "object_id");
                sp.setColumnIndex(this.colObjectId);
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Name))
            {
                requestedName = true;
            }
        }
        // DisplayName and Name are derived from DisplayNames. The synthesized DisplayNames
        // property is kept only in displayNamesSP for the names retriever and is not added to the
        // selection list.
        if ((requestedDisplayName || requestedName) && !requestedDisplayNames)
        {
            // the display name is derived from DisplayNames.  Make sure we
            // fetch that as well.

            sp = SelectedProperty.createForNonSearch(ci, ci.getPropertyInfo(
                Constants.Prop_DisplayNames));
            displayNamesSP = sp;
        }
        // colObjectId is reassigned here even if the Id branch already set it, because the names
        // query needs each element's object_id.
        if (requestedDisplayName || requestedName || requestedDisplayNames)
        {
            // The names are loaded separately, so we must query the object_id
            // value in order to run the query in loadDependents
            this.colObjectId = selectStmt.addToSelectList(tableNum, "object_id");
            this.requestedElementNames = true;
        }
        super.augmentScalarProperties(selectStmt, ci, tableNum,
            includeSubclasses, nameToPropIndexMap, filter);
    }

    /**
     * Construct the SQL statement used to load dependent objects.  It is assumed
     * that when this method completes, a SELECT statement will have been constructed,
     * but not executed.  The query may result in multiple rows being retrieved (which
     * is why the DBResults is handled by loadDependents as well)
     *
     * @param selectStmt - the SelectStatement object to be built
     * @param filter - filter indicating what should be loaded.
     * @param parentObjId is the ID of the parent object
     */
    protected void buildDepLoadStmt(SelectStatementEx selectStmt,
        PropertyFilter filter, Id parentObjId)
    {
        //Sort the query the way we need

        selectStmt.setOrderBy("nesting_level, parent_id, ordinal");
        // The ORDER BY above is required by loadDependents. All rows of one level come before
        // deeper ones, rows sharing a parent are contiguous, and ordinal orders each sibling list.
        // Any other order would attach rows to the wrong sublist.
        selectStmt.appendWhereClauseWithBinding("parent_cvl_id = ?",
            parentObjId);

        // select the selected properties (the list is pre-defined)

        selectScalarProperties(selectStmt, filter, requiredClass, 0);

        // select the additional columns we need to identify nesting and parents.

        this.colChoiceType = selectStmt.addToSelectList("choice_type");
        // These indexes must be taken after selectScalarProperties so they do not collide with the
        // scalar columns.
        this.colNestLevel = selectStmt.addToSelectList("nesting_level");
        this.colParentId = selectStmt.addToSelectList("parent_id");
    }

    /**
     * Loads a dependent object from a DBResult.
     * <p>
     * This is different from a normal loadDependents retriever as we have to
     * associate ChoiceValue objects to each other based on the nesting_level
     * and the parent_id of the ChoiceValue.
     *
     * @param parentIdentity is the persistent identity of the parent object
     * @param stmtList is the list of statements from which the results are
     * extracted
     * @param filter is a PropertyFilter containing the properties that should
     * be loaded (and the associated properties)
     * @param objectMap is a hashtable in which the dependent object will be
     * stored (for future reference)
     * @return the loaded dependents
     */
    protected List loadDependents(ObjectReferenceBase parentIdentity, DBStatementList stmtList, PropertyFilter filter, HashMap objectMap)
    {
        // With no result, null is returned rather than an empty list.
        DBResult result = stmtList.getNextResult();
        if (result == null)
            return null;

        int nestLevel = 0;
        int currentLevel = 0;

        // recursionLevel rises at each nesting change. The names retriever must start from the
        // level in effect on entry.
        int startRecursionLevel = this.recursionLevel;

        Id parentId = null;
        Id currentParentId = ((RepositoryIdentity) parentIdentity).getObjectId();

        // currentParentId moves as parents change. The names query needs the choice list's own id.
        Id retainParentId = currentParentId;

        ChoiceImpl depObj = null;

        SubListImpl returnList = new SubListImpl(EngineObjectUtil.getClassByName(requiredClass.getSymbolicClassName(), null));
        SubListImpl workList = returnList;
        HashMap choiceValuesMap = new HashMap();
        HashMap workListMap = new HashMap();
        // Sublists are keyed by the parent id of their rows. Top-level rows must carry the list's
        // own id as parent_id to land in returnList.
        workListMap.put(currentParentId, workList);

        while (result.nextRow())
        {
            selectedObjectId = result.getId(colObjectId);
            ClassInfo actualClass = this.objStoreCache.getClassInfo(result.getId(colObjectClassId));
            parentId = result.getId(colParentId);
            nestLevel = result.getInt(colNestLevel);

            // The level change is handled once, on the first row of the deeper level.
            if (currentLevel != nestLevel)
            {
                // We've nested

                // Check to see if we've hit the recursion limit!

                if (this.recursionLevel > getRecursionCount(filter, this.selectedProp.filterElement))
                    break;

                this.recursionLevel =
                    getDependentRecursionLevel(this.recursionLevel, filter,
                    this.selectedProp.filterElement);

                // recalculate the properties we care about in the property
                // list (this will be a superset of those in the filter).

                recalculateSelectionList(filter);

                // A parent must be an earlier row of choice type 2 or 3. An orphan row is skipped
                // before any object is created.
                ChoiceImpl cv = (ChoiceImpl) choiceValuesMap.get(parentId);
                if (cv == null)
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("CvlElement parent_id(nesting change) not found! " + parentId);
                    continue;
                }

                // assign the parent reference and track the new level

                parentIdentity = cv.getObjectReference();
                // Reached only when the parent was found. A skipped row leaves currentLevel
                // unchanged, so the next row repeats the level change and raises recursionLevel
                // again.
                currentLevel = nestLevel;
            }

            // create the new object in memory.

            depObj = (ChoiceImpl) EngineObjectFactory.getDependentInstance(
                actualClass.getSymbolicClassName(), parentIdentity,
                this.selectedProp.getPropName(),
                Integer.valueOf(result.getInt(this.colOrdinal)));
            // Runs after recalculateSelectionList so the wants flags follow the column statuses
            // for this level.
            checkElementNames(depObj);
            // The names retriever finds elements through this map by object id.
            objectMap.put(this.selectedObjectId, depObj);

            // This also runs on the first row after a nesting change, since currentParentId still
            // holds the previous parent. That row creates the first sublist of the new parent.
            if (!currentParentId.equals(parentId))
            {
                // the parent object has changed but we haven't nested! --
                // create a new sublist and place it under the parent

                workList = new SubListImpl(depObj.getClass());
                workListMap.put(parentId, workList);

                ChoiceImpl cv =
                    (ChoiceImpl) choiceValuesMap.get(parentId);
                if (cv == null)
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("CvlElement parent_id(parent change) not found! " + parentId);
                    // Skipping here leaves the new sublist registered and depObj in objectMap, but
                    // the object is not loaded or added to any list.
                    continue;
                }

                // This replaces the null ChoiceValues given to the parent when it was read.
                setPropertyOfObject(cv, this.selectedProp, workList);
                parentIdentity = cv.getObjectReference();
                currentParentId = parentId;
            }

            // Choice types 2 and 3 can hold nested values; remember them as
            // possible parents of later rows

            int choiceType = result.getInt(this.colChoiceType);
            if (choiceType == 2 || choiceType == 3)
            {
                choiceValuesMap.put(this.selectedObjectId, depObj);
                // A group with no children keeps null ChoiceValues. Its first child row replaces
                // it with a sublist.
                setPropertyOfObject(depObj, this.selectedProp, null);

                // hasHierarchy is recorded only when HasHierarchy was selected.
                if (this.cvlr.selPropHasHierarchy != null)
                    this.cvlr.hasHierarchy = true;
            }

            // Load the object itself

            loadObjectFromRow(result, filter, false);

            fetchObjectValuedProperties(filter);

            // Load up the dependents from the selection list.

            loadDependentFromSelectionList(depObj, filter, result);

            // Place the objects in the current nesting list then cleanup the selection
            // list for the next iteration.

            ((SubListImpl) workListMap.get(parentId)).loadElement(depObj);
            // This must follow loadElement so values from this row do not carry into the next
            // object.
            clearValuesLoadedInSelectionList();
        }

        if (this.requestedElementNames)
        {
            // The names of the loaded elements are looked up with a
            // separate retriever
            if (objectMap.size() > 0)
            {
                // One extra statement loads names for all elements of the list, keyed by
                // retainParentId. It is skipped when no element was loaded.
                DBStatementList stmtList2 = new DBStatementList(dbContext);
                try
                {
                    CVLElementNamesRetriever cenr = new CVLElementNamesRetriever(cvlr, this.displayNamesSP, retainParentId);
                    cenr.selectDependents(startRecursionLevel, stmtList2, filter, null);
                    cenr.loadDependents(null, stmtList2, filter, objectMap);
                }
                finally
                {
                    // Closed even when the names load throws.
                    stmtList2.close();
                }
            }
        }

        return returnList;
    }

    /**
     * Recalculates the selected property list.  Each iteration of loadDependents
     * can cause us to change the filter we're using (based on the recursion level).
     * This code will unmark any unnecessary properties and re-mark values we're
     * now interested in.
     * @param filter is the object filter for the class being loaded
     */
    protected void recalculateSelectionList(PropertyFilter filter)
    {
        SelectedProperty sp = null;
        boolean isRoot = false;

        HashMap applicableProperties = new HashMap();
        getFilteredPropertyList(filter, this.requiredClass, isRoot,
            new ArrayList(), applicableProperties, this.recursionLevel);

        // Mark the unwanted stuff -- we don't try to remove ints, bools, etc
        // since we have to be able to recalculate for the next iteration.

        for (int i = 0; i < numSelectedProperties(); i++)
        {
            sp = getSelectedProperty(i);
            // Properties outside the filter at the current recursion level are marked -3. They
            // stay in the list so the indexes remain stable.
            if (!applicableProperties.containsKey(sp.propertyInfo.getSymbolicPropertyName()))
                sp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
            // Every value is cleared, whether or not it was excluded.
            sp.setValue(null);
        }
    }

    /**
     * Clears the various flags/fields used to track loaded values in the
     * selection list.  This is called after we load an object and are
     * getting ready to load a new one on the next iteration.  Any
     * properties that were selected on this iteration have their value
     * nulled out so they don't go to our new guy.
     * <p>
     * This method is not intended to be called from outside of the Retriever
     * framework.
     */
    protected void clearValuesLoadedInSelectionList()
    {
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);
            // Status -3 survives the reset, so excluded properties stay excluded for later rows.
            // All others return to -1 with no value.
            if (sp.getColumnStatus() != SelectedProperty.SKIPPED_PROPERTY)
            {
                sp.setColumnStatus(SelectedProperty.UNPROCESSED_PROPERTY);
                sp.setValue(null);
            }
        }
    }

    /**
     * Sets whether we should bother to load DisplayName, DisplayNames and
     * Name or not.
     */

    private void checkElementNames(ChoiceImpl choice)
    {
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);
            if (sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_DisplayName))
            {
                // A property marked -3 at this level is not wanted on the element.
                choice.setWantsDisplayName(sp.getColumnStatus() != SelectedProperty.SKIPPED_PROPERTY);
            }
            else if (sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_DisplayNames))
            {
                choice.setWantsDisplayNames(sp.getColumnStatus() != SelectedProperty.SKIPPED_PROPERTY);
            }
            else if (sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_Name))
            {
                choice.setWantsName(sp.getColumnStatus() != SelectedProperty.SKIPPED_PROPERTY);

            }
        }
    }

    /**
     * Checks to see whether we consider this property "not implemented"
     * and issues the appropriate error message if so.  This instance
     * adds handling for derived display names.
     *
     * @param sp is a <code>SelectedProperty</code> object identifying the
     * property that has not yet been implemented.
     */
    protected void printUnprocessedProperty(SelectedProperty sp)
    {
        // These properties are filled by the names retriever, derived, or loaded as dependents, so
        // they are not reported as unprocessed.
        if (!sp.propertyInfo.getPrimaryId().equals(
            Constants.Prop_ClassDescription)
            && !sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_DisplayName)
            && !sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_DisplayNames)
            && !sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Name)
            && !sp.propertyInfo.getPrimaryId().equals(
                Constants.Prop_ChoiceValues))
        {
            super.printUnprocessedProperty(sp);
        }
    }
}
