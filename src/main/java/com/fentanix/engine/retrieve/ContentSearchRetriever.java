package com.fentanix.engine.retrieve;

import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

public class ContentSearchRetriever extends IndependentClassRetriever {

    /**
     * This is the class used for the QueriedObject reference built in loadScalarProperty. It is
     * null until assigned.
     */
    protected ClassInfo queriedObjectClass = null;
    
	/**
	 * Property access is not set for ContentSearches
	 * @see com.fentanix.engine.retrieve.Retriever#setPropertyAccess()
	 */
	protected void setPropertyAccess()
	{
	}
	
	/**
	 * Don't retrieve security for ContentSearches
	 * @see com.fentanix.engine.retrieve.IndependentlyPersistableClassRetriever#loadActiveSecurity(com.fentanix.engine.dbpersist.DBResult)
	 */
	protected void loadActiveSecurity(DBResult result)
	{
	}

	/**
	 * Don't retrieve security for ContentSearches
	 * @see com.fentanix.engine.retrieve.IndependentClassRetriever#postLoadSecurity(com.fentanix.api.property.PropertyFilter)
	 */
	protected void postLoadSecurity(PropertyFilter filter)
	{
	}

	/**
	 * Add a property to a SELECT statement based on a metadata description 
	 * 
	 * @param selectStmt		The select statement being built
	 * @param sp				The property to add
	 */
	protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
	{
		// For QueriedObject only the ID column is selected. The object reference is built when the
		// row is loaded.
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_QueriedObject))
		{
 			// special-case to retrieve object ID and build object ref
			sp.setColumnIndex( selectStmt.addToSelectList(sp.tableNum, "queried_object_id") );
			return;
		}
		else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_HighlightOffsets))
		{
			// the superclass will skip null columns, so we have to specify the
			// Prop_HighlightOffsets column explicitly
			PropertyInfo pi = sp.propertyInfo;
			sp.setColumnIndex( selectStmt.addToSelectList(sp.tableNum, pi.getColumnName(), pi) );
			return;
		}
		else
			super.selectScalarProperty(selectStmt, sp);
	}

	protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
	{
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_QueriedObject))
		{
		    // This reads the column index saved by selectScalarProperty and builds the reference
		    // in this retriever's object store with queriedObjectClass.
		    Id objectId = res.getId(sp.getColumnIndex());
			EngineObjectImpl objProp = createEngineObject(getDomain(), objStoreCache.getObjectStoreId(), queriedObjectClass, objectId);
			sp.setValue(objProp);
			return false;
		}
		else
			return super.loadScalarProperty(sp, res, filter);
	}

	/**
	 * Set up a Property object for a ListPropertyInfo, if present in either the object or append section. If
	 * the list property is not present, this method does nothing.
	 * 
	 * NB: ContentSearch needs special processing here to avoid generating an enumeration object for the  
	 * HighlightOffsets property. Since the property is always set (even when null) we don't need to create
	 * the object.
	 * 
	 * @param sp		The list property descriptor object from the select list
	 * @param pli		The list property descriptor obtained from the supporting table
	 */
	protected void addListProperty(SelectedProperty sp, PropertyListInfo pli)
	{
		// HighlightOffsets gets an empty Integer32List here instead of a list load.
		// buildListLoadStmt also skips it, so this empty list is the value returned.
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_HighlightOffsets))
			{
				sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
				sp.setValue( Factory.Integer32List.createList());
			}
		else
			super.addListProperty(sp, pli);
	}

    /**
	 * Construct a SELECT statement for an enumerated property. HighlightOffsets is skipped.
	 * 
     * @param stmt				The object for receiving the SELECT information
     * @param pli				The enumerated property descriptor
     * @param objectId			The ID of the associated object, if any
     * @param tblNum			The table from which the property is selected
     */
    protected void buildListLoadStmt(DBStatementSelect stmt, PropertyListInfo pli, Id objectId, int tblNum)
    {
		// special case! do not retrieve HighlightOffsets. The value will be empty if it is
		// not already present when we get here 

		PropertyInfo pi = pli.getPropertyInfo(tblNum, 0).propertyInfo;
		// Only the first property entry for tblNum is checked. On a match the statement is left
		// unchanged.
		if (pi.getPrimaryId().equals(Constants.Prop_HighlightOffsets))
			return; // the value is already set to an empty list
		
		super.buildListLoadStmt(stmt, pli, objectId, tblNum);
	}
}
