package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyBinaryImpl;
import com.fentanix.apiimpl.property.PropertyIdImpl;
import com.fentanix.apiimpl.property.PropertyInteger32Impl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;

import java.util.HashMap;

/**
 *  Retriever specific to the IndexJob class, since it contains additional
 *  columns external to the usual properties.
 * 
 */
public class IndexJobRetriever extends IndependentClassRetriever
{
	/**
	 * These are positions in the current SELECT list. They stay -1 unless augmentScalarProperties
	 * added the internal columns.
	 */
	private int			phaseNumColNum = -1;
	private	int			itemNumColNum = -1;
	private int			serializedDataColNum = -1;
	private	int			priorObjectIdColNum = -1;
	
	public static final String phaseNumColName = "@phase_num";
	public static final String itemNumColName = "@item_num";
	public static final String serializedDataColName = "@serialized_data";
	public static final String priorObjectIdColName = "@prior_object_id";
	
	/**
	 * Restores default/transient field values.
	 */
	protected void reset()
	{
		// The positions are cleared so that none from a previous statement is read against a new
		// result.
		phaseNumColNum = -1;
		itemNumColNum = -1;
		serializedDataColNum = -1;
		priorObjectIdColNum = -1;
		
		super.reset();
	}
	
	
	/*
	 *  Adds the internal IndexJob columns to the SELECT column list
	 *  when internal values are requested.
	 */
	protected void augmentScalarProperties(
			SelectStatementEx selectStmt, 
			ClassInfo ci, 
			int tableNum, 
			boolean includeSubclasses,
        	HashMap nameToPropIndexMap,
        	PropertyFilter filter)
	{
		super.augmentScalarProperties(
				selectStmt, ci, tableNum, 
				includeSubclasses, nameToPropIndexMap, filter);
		// The positions are set only under this flag. loadObjectFromSelectionList must test the
		// same flag before it reads them.
		if (getInternalValues)
		{
			//  These columns local to the database.
			phaseNumColNum = selectStmt.addToSelectList(tableNum, "phase_num");
			itemNumColNum = selectStmt.addToSelectList(tableNum, "item_num");
			priorObjectIdColNum = selectStmt.addToSelectList(tableNum, "prior_object_id");
			
			serializedDataColNum = selectStmt.addToSelectList(tableNum, "serialized_data");
		}
	}
	
	
	/**
	 *  Extends the base class to load the additional column values.
	 */
	protected void loadObjectFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult result)
	{
		super.loadObjectFromSelectionList(engObj, filter, result);
		// This reads through the positions recorded in augmentScalarProperties, so both methods
		// must agree on getInternalValues.
		if (getInternalValues)
		{
			engObj.getProperties().put(new PropertyInteger32Impl(phaseNumColName, 
					result.getInteger(phaseNumColNum), (byte) 7));

			engObj.getProperties().put(new PropertyInteger32Impl(itemNumColName, 
					result.getInteger(itemNumColNum), (byte) 7));

			engObj.getProperties().put(new PropertyIdImpl(priorObjectIdColName, 
					result.getId(priorObjectIdColNum), (byte) 7));

			engObj.getProperties().put(new PropertyBinaryImpl(serializedDataColName, 
					result.getBytes(serializedDataColNum), (byte) 7));
			
			// Loading the internal values leaves the object clean.
			engObj.getPropertiesImpl().setDirty(false);
		}
	}
}
