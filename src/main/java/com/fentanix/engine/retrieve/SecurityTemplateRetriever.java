/*
 * Loads a security template's properties in two phases: first the select methods add columns to
 * the statement, then the load methods read those same columns from each result row. Id comes from
 * the object_id column, and TemplatePermissions is derived by resolving the row's security_id to a
 * SecurityDescriptor and expanding it with PermissionRetriever. TemplatePermissionDescriptions
 * needs no SQL column; a flag set during selection tells the load phase to build the list with
 * PermissionDescriptionRetriever. The column indexes and the flag live in instance fields, so one
 * instance must run selection before loading.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.SecurityTemplateImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.security.SecurityDescriptor;

import java.util.HashMap;

/***********************************************************
 * This class defines how to access TemplatePermissions and
 * TemplatePermissionDescriptions properties. Since TemplatePermissions is
 * derived here, a property retriever implementation is needed, which makes the
 * implementation more elaborate, especially with respect to selections and
 * filters. Basically, TemplatePermissions is calculated if and only if selected
 * and filter allows.
 ***********************************************************
 */
public class SecurityTemplateRetriever extends DependentRetriever
{
	/**
	 * Index of the security_id column in the select list, set by augmentScalarProperties or
	 * selectScalarProperty. If both add the same select component, SelectStatementEx returns the
	 * existing index rather than adding a second column.
	 */
	private int colTemplateSecurityId = 0;
	/**
	 * Index of the object_id column, set when Id is selected and read back in loadScalarProperty.
	 */
	private int colId = 0;
	/**
	 * Set only by selectDependentProperty when TemplatePermissionDescriptions is selected;
	 * loadDependentProperty stays at null until it is set.
	 */
	private boolean loadPermissionDescriptions = false;

	public SecurityTemplateRetriever(SecurityPolicyRetriever spr, SelectedProperty sp)
	{
		super(Constants.Class_SecurityTemplate, sp, spr);
	}

	/***********************************************************
	 * Adds the security_id column to selectStmt when internal values are
	 * requested.
	 ***********************************************************
	 */
	protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum, boolean includeSubclasses,
			HashMap nameToPropIndexMap, PropertyFilter filter)
	{
		// The original security id is read from this column in loadDependentFromSelectionList, so
		// the column must be selected whenever internal values are wanted.
		if ( getInternalValues )
		{
			colTemplateSecurityId = selectStmt.addToSelectList(tableNum, "security_id");
		}
		super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
	}

	/***********************************************************
	 * Selects object_id for Id, and security_id for TemplatePermissions,
	 * storing the latter's column index in the selected property.
	 ***********************************************************
	 */
	protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
	{
		// Id is matched here so that its column index is kept in colId, which loadScalarProperty
		// reads directly.
		if ( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Id) )
		{
			colId = selectStmt.addToSelectList(sp.tableNum, "object_id");
		}
		else if ( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissions) )
		{
			colTemplateSecurityId = selectStmt.addToSelectList(sp.tableNum, "security_id");
			// loadScalarProperty reads TemplatePermissions through sp.getColumnIndex(), not
			// through the field, so the index is also stored on the property.
			sp.setColumnIndex(colTemplateSecurityId);
		}
		super.selectScalarProperty(selectStmt, sp);
	}

	protected void loadDependentFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult result)
	{
		// Relies on colTemplateSecurityId having been set by augmentScalarProperties under the
		// same getInternalValues condition, and on engObj being a SecurityTemplateImpl.
		if ( getInternalValues )
		{
			((SecurityTemplateImpl) engObj).setOriginalSecurityId(result.getId(colTemplateSecurityId));
		}
		super.loadDependentFromSelectionList(engObj, filter, result);
	}

	/***********************************************************
	 * Load a scalar value. For TemplatePermissions we have to create and run
	 * the PermissionRetriever.
	 ***********************************************************
	 */
	protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
	{
		if ( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Id) )
		{
			Id id = res.getId(colId);
			sp.setValue(id);
			return true;
		}
		else if ( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissions) )
		{
			// When evaluateDependent declines (by recursion level or filter), no descriptor lookup
			// is done and the value is left null.
			if ( evaluateDependent(recursionLevel, sp, filter) )
			{
				Object val = res.getValue(sp.getColumnIndex(), sp.actualProperty.getDataType());
				// A null security_id means the template has no permissions, so the value is null
				// rather than an empty list.
				if ( val == null )
				{
					sp.setValue(null); // no permissions
				}
				else
				{
					// The raw column value is turned into an Id through its string form; if no
					// descriptor is found, the value is null.
					SecurityDescriptor secDesc = SecurityDescriptor.getInstance(dbContext, new Id(val.toString()));
					if ( secDesc != null )
					{
						// Builds the permission list from the descriptor, passing this retriever,
						// the filter and the current recursion level.
						PermissionRetriever pr = new PermissionRetriever(this, sp, secDesc, filter, recursionLevel);
						AccessPermissionList apl = pr.getAccessPermissionList(false, null);
						sp.setValue(apl);
					}
					else
					{
						sp.setValue(null);
					}
				}
				return true;
			}
			else
			{
				sp.setValue(null);
				return true;
			}
		}
		else
		{
			// Any property other than Id and TemplatePermissions is left to the base retriever.
			return super.loadScalarProperty(sp, res, filter);
		}
	}

	protected void selectDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter)
	{
		// Only the flag is recorded here; no statement is added to stmtList for this property.
		if ( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissionDescriptions) )
		{
			loadPermissionDescriptions = true;
		}
		else
		{
			super.selectDependentProperty(stmtList, sp, filter);
		}
	}

	protected void loadDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter, HashMap objectMap)
	{
		if ( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissionDescriptions) )
		{
			if ( loadPermissionDescriptions )
			{
				// Descriptions are built for the actual class id of this retriever, passed as a
				// string.
				PermissionDescriptionRetriever pdr = new PermissionDescriptionRetriever(this, sp, actualClassId.toString(), filter,
						recursionLevel);
				sp.setValue(pdr.getPermissionDescriptionList());
			}
			else
			{
				sp.setValue(null);
			}
			// Marked processed in both branches, so the property counts as loaded even when it was
			// not selected earlier.
			sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
		}
		else
		{
			super.loadDependentProperty(stmtList, sp, filter, objectMap);
		}
	}

}
