package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Class designed to retrieve choice lists, including their ChoiceValues
 * and the derived HasHierarchy property.
 */

public class CVLRetriever extends ReplicableRetriever
{
    /**
     * The selected property for HasHierarchy if it was requested.
     */

    protected SelectedProperty selPropHasHierarchy = null;

    /**
     * This flag is used to determine if we should retrieve the ChoiceValues
     * property for this context (based on the filter or dependent recursion
     * at this level)
     */
    protected boolean evaluateChoiceValues = false;

    /**
     * Flag indicating that the CV's we loaded had sublevels.
     */
    protected boolean hasHierarchy = false;

    /**
     * Sets the class state back to it's "as created" condition so it
     * can be reused
     */

    protected void reset()
    {
        // All three fields must be cleared before reuse. Otherwise a previous load's HasHierarchy
        // state would leak into the next one.
        this.selPropHasHierarchy = null;
        this.evaluateChoiceValues = false;
        this.hasHierarchy = false;
        super.reset();
    }

    /**
     * Augment the scalar properties in the select list.
     *
     * @param selectStmt is the SelectStatementEx object representing the statement
     * currently being constructed
     * @param ci is the ClassInfo object for the class being selected
     * @param tableNum is the table number associated with the table whose properties
     * are being selected
     * @param includeSubclasses is true if instances of subclasses are to be retrieved
     * @param nameToPropIndexMap holds the hashtable used for name-to-property lookup
     * @param filter holds the filter object
     */
    protected void augmentScalarProperties(SelectStatementEx selectStmt,
        ClassInfo ci,
        int tableNum, boolean includeSubclasses, HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        // HasHierarchy is evaluated from the ChoiceValues, so ChoiceValues
        // must be loaded whenever HasHierarchy is requested.

        SelectedProperty selPropChoiceValues = null;
        for (int i=0; i < this.numSelectedProperties(); i++)
        {
            SelectedProperty sp = this.getSelectedProperty(i);
            if (sp.propertyInfo.getPrimaryId().equals(
                    Constants.Prop_ChoiceValues))
            {
                selPropChoiceValues = sp;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(
                    Constants.Prop_HasHierarchy))
            {
                selPropHasHierarchy = sp;
            }
        }

        // HasHierarchy is derived from ChoiceValues. If only HasHierarchy was requested, a hidden
        // ChoiceValues selection is added.
        if (this.selPropHasHierarchy != null && selPropChoiceValues == null)
        {
            // create a ChoiceValues object to be selected AND loaded
            // (needed to support hierarchical lookups).  Setting
            // returnToClient to false causes the values to be
            // discarded after loading (Used for HasHierarchy stuff).

            selPropChoiceValues = SelectedProperty.createForSearch(ci,
                ci.getPropertyInfo(Constants.Prop_ChoiceValues), tableNum, this);
            selPropChoiceValues.returnToClient = false;
            // This must be added before super runs so the base class selects it with the others.
            addSelectedProperty(selPropChoiceValues);
        }

        super.augmentScalarProperties(selectStmt,ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
    }

    protected boolean evaluateDependent(int curLevel, SelectedProperty sp, PropertyFilter filter)
    {
        boolean evalDependent = super.evaluateDependent(curLevel, sp, filter);

        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ChoiceValues))
        {
            this.evaluateChoiceValues = evalDependent;
            // evaluateChoiceValues keeps the filter's own decision. The dependent is still loaded
            // when HasHierarchy needs it.
            return this.evaluateChoiceValues || this.selPropHasHierarchy != null;
        }
        return evalDependent;
    }

    /**
     * Returns a dependent retriever that can be used to retrieve the specified property
     *
     * @param sp is the SelectedProperty object that indicates the dependent property being loaded
     * @return the dependent retriever for the particular property
     */
    protected DependentRetriever getDependentRetriever(SelectedProperty sp)
    {
        // The retriever receives this so it can set hasHierarchy while reading rows.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ChoiceValues))
            return new CVLElementRetriever(this, sp);
        return super.getDependentRetriever(sp);
    }

    /**
     * Loads a the dependent property corresponding to the specified SelectedProperty
     * object and assigns the value of the property to the object whose ID is returned
     * by getSelectedObjectId().
     * <p>
     * CVLRetriever instances need to have HasHierarchy supported.
     *
     * @param stmtList is the list of SQL statements that contain results needed to load
     * the dependent object
     * @param sp identifies the property to be loaded
     * @param filter holds properties that should be loaded (and associated properties)
     * @param objectMap contains objects loaded during this load operation
     */
    protected void loadDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter, HashMap objectMap)
    {
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ChoiceValues))
        {
            // The element retriever only ever sets hasHierarchy to true, so it is reset before
            // each list is loaded.
            this.hasHierarchy = false;
            List listObj = null;
            if (sp.dependentRetriever != null)
            {
                listObj = sp.dependentRetriever.loadDependents(getSelectedObjectReference(), stmtList, filter, objectMap);

                if (this.selPropHasHierarchy != null)
                {
                    // Status -2 is the same status given to ChoiceValues once its value is set. A
                    // list that was never loaded also reports false.
                    this.selPropHasHierarchy.setValue(Boolean.valueOf(hasHierarchy));
                    this.selPropHasHierarchy.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }

            // The hidden ChoiceValues added for HasHierarchy is never given a value. listObj may
            // be null when there was no result.
            if (sp.returnToClient)
            {
                // Without the filter asking for ChoiceValues, an unevaluated placeholder stands in
                // for the list.
                if (this.evaluateChoiceValues)
                    sp.setValue(listObj);
                else
                    setUnevaluatedObject(sp);
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            }
        }
        else
            super.loadDependentProperty(stmtList, sp, filter, objectMap);
    }
}
