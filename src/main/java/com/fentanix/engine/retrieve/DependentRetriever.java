package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Retriever for dependent objects such as document renditions. The
 * dependents are loaded from their class table by parent id and parent
 * property, ordered by ordinal.
 */
public class DependentRetriever extends RetrieverClassBase
{
    protected ClassInfo     requiredClass   = null;
    protected SelectedProperty selectedProp    = null;

    protected Id            selectedObjectId= null;
    protected Id            actualClassId   = null;

    /**
     * These column positions stay -1 until augmentScalarProperties adds the columns to the select
     * list. loadDependents relies on them being set first.
     */
    protected int       	colObjectId     = -1;
    protected int       	colObjectClassId= -1;
    protected int       	colOrdinal      = -1;
    
    /**
     * 
     * @param  depClassId   Id of the dependent class
     * @param  sp           the parent multi property on which we are selecting
     * @param  rcb          a retriever we are creating from (a document retriever, for example)
     */
    public DependentRetriever(Id depClassId, SelectedProperty sp, RetrieverClassBase rcb)
    {
        // Shares the creating retriever's database context, cache and connection, so the dependent
        // query runs in the same context as the parent load.
        dbContext        = rcb.dbContext;
        objStoreCache    = rcb.objStoreCache;
        connection       = rcb.connection;
        getInternalValues= rcb.getInternalValues;
        clientVersion    = rcb.clientVersion;

        requiredClass      = objStoreCache.getClassInfo(depClassId);
        selectedProp       = sp;

        reset();
    }

    @Override
    protected void reset()
    {
        super.reset();

        // Replaced after super.reset() so that each reset starts with an empty selection list.
        selectionList = new ArrayList();
    }
    /**
     * Build the (select) query that queries the Dependent table.
     * 
     * @param  recurseLevel the recursion level
     * @param  stmtList     the DB query statement list to which we add a query and
     *                      the required orderby clause
     * @param  filter       the PropertyFilter on the top-level object
     * @param  parentObjId  the ID of the object being dehydrated whose dependents we are loading
     */
    protected void selectDependents(int recurseLevel, DBStatementList stmtList, 
			PropertyFilter filter, Id parentObjId)
    {
        recursionLevel = recurseLevel;

        SelectStatementEx selectDep = new SelectStatementEx(dbContext);
        // Ordering by ordinal within parent and property makes the list built in loadDependents
        // follow ordinal order.
        selectDep.appendOrderBy("parent_id, parent_prop_id, ordinal");
        selectDep.appendFromClause(dbContext.getQualifiedTableName(requiredClass));
        stmtList.addStatement(selectDep);
        buildDepLoadStmt(selectDep, filter, parentObjId);
    }
    
    
    /**
     * This method takes the generic DBResult set from the query and 
     * retrieves values in to a typed list.
     * 
     * @param  parentIdentity  The Global Identity of the parent
     * @param  stmtList        the DBStatmentList with our SQL
     * @param  filter          the PropertyFilter from the top-level object
     * @param  objectMap       the existing cache (map) of loaded objects
     * @return the list of dependents, or null if there is no further result
     */
    protected List loadDependents(ObjectReferenceBase parentIdentity, DBStatementList stmtList, 
                                     PropertyFilter filter, HashMap objectMap)
    {
        // Each call consumes the next result of the statement list, so calls must follow the order
        // in which selectDependents added statements. Null means no result is left.
        DBResult result = stmtList.getNextResult();
        if (result == null) 
        {
            return null;
        }
        // The list's element class is the required class, even when rows belong to subclasses.
        SubListImpl listObj = new SubListImpl(EngineObjectUtil.getClassByName(requiredClass.getSymbolicClassName(), null));

	    // For each row, instantiate an EngineObjectImpl 
	    // and load the properties.
        while (result.nextRow())
        {
            // These are kept in fields because getSelectedObjectId, used when loading the Id
            // property, reads the current row's id from here.
            selectedObjectId = result.getId(colObjectId);
            actualClassId    = result.getId(colObjectClassId);

            ClassInfo actualClass = objStoreCache.getClassInfo(actualClassId);

            EngineObjectImpl depObj = EngineObjectFactory.getDependentInstance(
                    actualClass.getSymbolicClassName(),	parentIdentity, 
                    selectedProp.getPropName(), Integer.valueOf(result.getInt(colOrdinal)));

	        // The map is keyed by object id, so a dependent whose id is already in the map
	        // replaces the earlier entry.
	        objectMap.put(selectedObjectId, depObj);
	        
	        selectedObjectReference = depObj.getObjectReference();

	        for (int j = 0; j < numSelectedProperties(); j++)
	        {
	            // Every selected property is pointed at this row's actual class before loading,
	            // since rows may be of different subclasses.
	            getSelectedProperty(j).actualClass = actualClass;
	        }

	        loadObjectFromRow(result, filter, false);
	        loadNonScalarProperties(filter, false);

	        loadDependentFromSelectionList(depObj, filter, result);
	        listObj.loadElement(depObj);
	        
	        // Cleared per row so that values loaded for one dependent do not carry over to the
	        // next.
	        clearValuesLoadedInSelectionList();
        }
        return listObj;
    }

    
    /**
     *
     * The query to which selected objects will be added and loaded.
     * 
     * 
     * @param  selectStmt   the SelectStatementEx to which we will add fields
     * @param  filter       the filter for the top level object
     * @param  parentObjId  the ID of the object being dehydrated
     */
    protected void buildDepLoadStmt(SelectStatementEx selectStmt, PropertyFilter filter, Id parentObjId)
    {
    	// add the parent document = parentObjId to the statement and the constraint on the property.
        selectStmt.appendWhereClauseWithBinding("parent_id = ?"           , parentObjId);
        // The property is matched by its primary id, which is the value stored in parent_prop_id.
        selectStmt.appendWhereClauseWithBinding("parent_prop_id = ?"      , selectedProp.propertyInfo.getPrimaryId());

        selectScalarProperties(selectStmt, filter, requiredClass, 0);
    }
    
    /**
     * Augments the statement with the dependent's object id, class id and
     * ordinal columns before the columns added by the super class.
     * 
     * @param  selectStmt    the select statement to which we will add our column expressions
     * @param  ci            information about the object's class (and optional columns)
     * @param  tableNum      the table constant to which we are adding our columns
     * @param  includeSubclasses Are subclass select properties supposed to be included?
     * @param  nameToPropIndexMap a Map into which we stuff the selected property index against its name
     * @param  filter        the property filter - can remove certain columns
     */
    protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, 
    		int tableNum, boolean includeSubclasses, HashMap nameToPropIndexMap,
    		PropertyFilter filter)
    {
    	// These columns are added before the super class columns. The returned positions are kept
    	// for reading the object id, class id and ordinal from each row.
    	colObjectId    = selectStmt.addToSelectList(tableNum, "object_id");
        colObjectClassId = selectStmt.addToSelectList(tableNum, "object_class_id");
        colOrdinal      = selectStmt.addToSelectList(tableNum, "ordinal");
    	
        super.augmentScalarProperties(selectStmt, ci, tableNum, 
				includeSubclasses, nameToPropIndexMap, filter);
    }
    
    /**
     * Sets the object id of the EngineObjectImpl and 
     * populates it from the SelectionList.
     * 
     * @param  engObj  the dependent object to populate
     * @param  filter  the Property Filter
     * @param  result  the result from the query
     */
    protected void loadDependentFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult result)
    {
        engObj.setObjectId(result.getId(colObjectId));
    	loadObjectFromSelectionList(engObj, filter, result);
    }
    
    /**
     * Get the ID of the object that we've been working on in loadObjectFromRow().
     * 
     * @return The Id of the object being processed, from the column object_id.
     */
    protected Id    getSelectedObjectId()
    {
        return selectedObjectId;
    }

    /**
     * <p>Loads an individual scalar property. The Id property is set to
     * the selected object id; all others are loaded by the super class.</p>
     * 
     * @param   sp       the Selected Property to load
     * @param   result   the result from the query
     * @param   filter   the Property Filter
     * 
     * @return  true if the property is loaded, false if the property is not loaded
     */
    protected boolean loadScalarProperty(SelectedProperty sp, DBResult result, PropertyFilter filter)
    {
		PropertyInfo            pi              = sp.propertyInfo;
		// Id is not taken from a selected column value but from the object_id read for the current
		// row.
		if (pi.getPrimaryId().equals(Constants.Prop_Id))
        {
			sp.setValue(getSelectedObjectId());
			return true;
        }
		else
		{
			return super.loadScalarProperty(sp, result, filter);
		}
    }
}
