/*
 * Maps a few ColumnDefinition properties onto specific columns of their table, overriding the
 * generic select and load steps of the dependent retriever. selectScalarProperty stores the
 * select-list position of each special column in instance fields, and loadScalarProperty later
 * reads the row at those positions, so selecting must come before loading on the same instance.
 * IsSingleIndexed also fetches allows_user_index to decide its settability, and DataType maps some
 * stored codes to other codes. All other properties go to the superclass.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.PropertyInfo;

/**
 * Object retriever for ColumnDefinition objects.
 */
public class ColumnDefinitionRetriever extends DependentRetriever
{
	/**
	 * Select-list positions are written by selectScalarProperty and read by loadScalarProperty.
	 * Each one is meaningful only after the matching property has been selected.
	 */
	private int colIsSingleIndex ;
	private int colAllowsUserIndex ;
	private int colDatatype ;

	/**
	 * @param tdr
	 * @param sp
	 */
	public ColumnDefinitionRetriever(TableDefinitionRetriever tdr, SelectedProperty sp) 
	{
		super(Constants.Class_ColumnDefinition, sp, tdr);
	}

	protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
    {
		int tblNum = sp.tableNum; 

		// ColumnId is the same thing as Id, and IsSingleIndexed and AllowsUserIndex
		// are given in the same record.
		
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_IsSingleIndexed))
			{
				colIsSingleIndex = selectStmt.addToSelectList(tblNum, "is_single_indexed");
				colAllowsUserIndex = selectStmt.addToSelectList(tblNum, "allows_user_index");
				return;
			}
		else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ColumnId) || sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Id))
		{
			// There is no return here, so after the DataType check the superclass still processes
			// Id and ColumnId as well.
			colObjectId = selectStmt.addToSelectList(tblNum, "object_id");
		}
		
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DataType))
		{
			colDatatype = selectStmt.addToSelectList(tblNum, "column_datatype");
			return;
		}
		
		super.selectScalarProperty(selectStmt, sp);
    }

	public boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
	{
		PropertyInfo pi = sp.propertyInfo ;
		
		if (pi.getPrimaryId().equals(Constants.Prop_IsSingleIndexed))
		{
			sp.setValue(res.getBoolean(colIsSingleIndex));
			// if allowsUserIndex, IsSingleIndexed is Settable.
			sp.setSettability(res.getBoolean(colAllowsUserIndex) ? (byte) 7 : (byte) 1);
			return true;
		}
		else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ColumnId) || sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Id))
		{
			sp.setValue(res.getId(colObjectId));
			return true;
		}
		else if (pi.getPrimaryId().equals(Constants.Prop_DataType))
		{
			// translate legacy datatypes
			Integer columnType = res.getInteger(colDatatype);
			
			// Example: a stored 7 or 10 loads as 5, a stored 21 loads as 4, and a stored 3 passes
			// through unchanged.
			if (columnType.intValue() == 7 || 
				  columnType.intValue() == 10 )
				sp.setValue(5);

			else if (columnType.intValue()==21 )
				sp.setValue(4);

			else
				sp.setValue(columnType);
			
			sp.setSettability((byte) 1);
			return true;
		}
		else
		{
			return super.loadScalarProperty(sp, res, filter);
		}
	}
}
