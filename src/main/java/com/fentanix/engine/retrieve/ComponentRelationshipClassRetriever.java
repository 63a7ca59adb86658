package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

public class ComponentRelationshipClassRetriever extends ReplicableRetriever {

	/**
	 * Only ChildRelationships and ParentRelationships bind the parent ID here. The superclass
	 * always receives null for it.
	 */
	protected void buildEnumLoadStmt(SelectStatementEx selectStmt, Id parentObjectId, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter)
	{
		ClassInfo compRelClass;
		
		// Add SortOrder to our metadata props list. This is a component relationship-specific property
		if (parentPropInfo.getPrimaryId().equals(Constants.Prop_ChildRelationships))
		{
			compRelClass = getObjStoreCache().getClassInfo(Constants.Class_ComponentRelationship);
			boolean continueAscending = true;
			// These two order properties and their order must match getEnumContinueWith, because
			// the continue string built there comes back here as continueFrom. Rows are ordered
			// ascending by ComponentSortOrder, with Id breaking ties.
			setupContinueFromProp(new PropertyInfo[] {
				compRelClass.getPropertyInfo(Constants.Prop_ComponentSortOrder), // 0
				compRelClass.getPropertyInfo(Constants.Prop_Id) // 1
			} ,selectStmt, continueFrom, -1, continueAscending);
			componentSortOrderIdx = selectStmt.addToSelectList("component_sort_order");
			compRelObjectIdIdx = selectStmt.addToSelectList("object_id");
			// ChildRelationships lists the relationships whose parent_component_id is this object.
			selectStmt.appendWhereClauseWithBinding("parent_component_id = ?", parentObjectId);
		}
		else if (parentPropInfo.getPrimaryId().equals(Constants.Prop_ParentRelationships))
		{
			compRelClass = getObjStoreCache().getClassInfo(Constants.Class_ComponentRelationship);
			boolean continueAscending = true;
			setupContinueFromProp(new PropertyInfo[] {
				compRelClass.getPropertyInfo(Constants.Prop_ComponentSortOrder), // 0
				compRelClass.getPropertyInfo(Constants.Prop_Id) // 1
			},selectStmt, continueFrom, -1, continueAscending);
			componentSortOrderIdx = selectStmt.addToSelectList("component_sort_order");
			compRelObjectIdIdx = selectStmt.addToSelectList("object_id");
			// ParentRelationships is the reverse case: relationships whose child_component_id is
			// this object.
			selectStmt.appendWhereClauseWithBinding("child_component_id = ?", parentObjectId);
		}
		super.buildEnumLoadStmt(selectStmt, null, parentClassInfo, parentPropInfo, maxRecs, continueFrom, filter);
	}

	/**
	 * Generate the "continue from" string for a container being enumerated.
	 * 
	 * @param parentClassInfo		The "parent" object class (full metadata)
	 * @param parentPropInfo		The metadata describing how the "parent" object relates to the objects being enumerated (full metadata)
	 * @param lastObject			The last object retrieved in the browse, used to set the "continue from" parameters
	 * 
	 * @return	The "continue from" string to be used in a subsequent fetch
	 */
	protected String getEnumContinueWith(ClassInfo parentClassInfo, PropertyInfo parentPropInfo, EngineObjectImpl lastObject) {
		if (parentPropInfo.getPrimaryId().equals(Constants.Prop_ChildRelationships) ||
			parentPropInfo.getPrimaryId().equals(Constants.Prop_ParentRelationships))
		{
			PropertyInfo[] orderProps = new PropertyInfo[2];
			ClassInfo compRelClass = getObjStoreCache().getClassInfo(Constants.Class_ComponentRelationship);
			orderProps[0] = compRelClass.getPropertyInfo(Constants.Prop_ComponentSortOrder);
			orderProps[1] = compRelClass.getPropertyInfo(Constants.Prop_Id);
			// componentSortOrderArray holds the sort order and Id of the last row loaded, so the
			// next fetch resumes after it. lastObject is not used for these two properties.
			String continueWith = buildContinueString(2, componentSortOrderArray, orderProps, -1);
			return continueWith;
		}
		else
			return super.getEnumContinueWith(parentClassInfo, parentPropInfo, lastObject);
	}
	
	/**
	 * Load a component relationship object from a DBResult
	 * 
	 * @param result			The row to load in the DBResult
	 * @param filter			Properties to load
	 * @param setSkippedToNull	True to set to not-fetched any properties that aren't loaded
	 */
	protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull) {
		// The index is non-negative only when buildEnumLoadStmt selected the sort column. A new
		// array is built for each row, so after a page it holds the keys of the final row.
		if (componentSortOrderIdx >= 0)
		{
			componentSortOrderArray = new Object[2];
			componentSortOrderArray[0] = result.getValue(componentSortOrderIdx, 6);
			componentSortOrderArray[1] = result.getValue(compRelObjectIdIdx, 5);
		}
		
		super.loadObjectFromRow(result, filter, setSkippedToNull);
	}

	/**
	 * Add a property to a SELECT statement based on a metadata description 
	 * 
	 * @param selectStmt		The select statement being built
	 * @param sp				The property to add
	 */
	protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
    {
		super.selectScalarProperty(selectStmt, sp);
		
		// We don't directly select ChildComponent or ParentComponent because they are stored in the 
		// child_component_id and parent_component_id properties of these objects' ComponentRelationship
		// superclass tables.
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ChildComponent) || sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ParentComponent))
			sp.setColumnStatus(SelectedProperty.UNPROCESSED_PROPERTY);
    }
}
