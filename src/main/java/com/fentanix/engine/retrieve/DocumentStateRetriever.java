/*
 * Retrieves DocumentState dependent objects and handles two properties specially:
 * TemplatePermissions, which is stored as a security_id column, and
 * TemplatePermissionDescriptions, which has no column and is loaded separately. While the select
 * is built, security_id is added to the select list when internal values are requested or when
 * TemplatePermissions is selected. Its column index is kept in colSecurityId and read again at
 * load time. Selecting the descriptions property only sets a flag that loadDependentProperty
 * checks later, so selection must run before loading on the same instance.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DocumentStateImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.security.SecurityDescriptor;

import java.util.HashMap;

/***************************************************************************
 Retriever object for the DocumentState object.
 ***************************************************************************/
public class DocumentStateRetriever extends DependentRetriever
{
	/**
	 * Select-list index of the security_id column. It stays zero until one of the select overrides
	 * adds the column, and it is read back in loadDependentFromSelectionList.
	 */
	private int colSecurityId = 0;
	/**
	 * No column exists for the descriptions property, so this flag is the only record that
	 * selection carries to the load phase.
	 */
	private boolean loadPermissionDescriptions = false;

	/***********************************************************************
	 Constructor.
	 @param sp The SelectedProperty which referred to the DocumentState
		property on the parent object.
	 @param parent ActionConsumerRetriever that retrieved the parent object.
	 ***********************************************************************/
	public DocumentStateRetriever(SelectedProperty sp, ActionConsumerRetriever parent)
	{
		super(Constants.Class_DocumentState, sp, parent);
	}

	/***********************************************************************
	 Override to add the security ID column.
	 ***********************************************************************/
	@Override
	protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum,
		boolean includeSubclasses, HashMap nameToPropIndexMap, PropertyFilter filter)
	{
		if (getInternalValues)
		{
			// security_id is added ahead of the base class columns so the original id can be
			// recorded on the object when rows are loaded.
			colSecurityId = selectStmt.addToSelectList(tableNum, "security_id");
		}

		super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses,
			nameToPropIndexMap, filter);
	}

	/***********************************************************************
	 Override to save away the security id value that will be needed to
	 fetch the actual security descriptor.
	 ***********************************************************************/
	@Override
	protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
	{
		// TemplatePermissions has no column of its own and is backed by security_id. The
		// property's column index is pointed at that column before the base class processes it.
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissions))
		{
			colSecurityId = selectStmt.addToSelectList(sp.tableNum, "security_id");
			sp.setColumnIndex(colSecurityId);
		}
		super.selectScalarProperty(selectStmt, sp);
	}

	/***********************************************************************
	 Override to load a scalar property.
	 ***********************************************************************/
	@Override
	protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
	{
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissions))
		{
			// If evaluateDependent returns false, the value is set to null explicitly rather than
			// left unset.
			if (evaluateDependent(recursionLevel, sp, filter))
			{
				Object val = res.getValue(sp.getColumnIndex(), sp.actualProperty.getDataType());
				if (val == null)
				{
					sp.setValue(null);
				}
				else
				{
					// The column holds an id that is rebuilt through its string form. A lookup
					// that finds no descriptor also gives a null value, not an empty list.
					SecurityDescriptor secDesc = SecurityDescriptor.getInstance(dbContext, new Id(val.toString()));
					if (secDesc != null)
					{
						// Read the permission list associated with the security descriptor.
						PermissionRetriever pr = new PermissionRetriever(this, sp, secDesc, filter, recursionLevel);
						AccessPermissionList apl = pr.getAccessPermissionList(false, null);
						sp.setValue(apl);
					}
					else
						sp.setValue(null);
				} 
			}
			else
				sp.setValue(null);
			// True is returned for every TemplatePermissions outcome, including the null ones.
			// Other properties fall through to the base class.
			return true;
		}
		else
			return super.loadScalarProperty(sp, res, filter);
	}

	/***********************************************************************
	 Override to set the original security id value on the object value.
	 ***********************************************************************/
	@Override
	protected void loadDependentFromSelectionList(EngineObjectImpl engObj,
		PropertyFilter filter, DBResult result)
	{
		// colSecurityId is meaningful here because augmentScalarProperties added the column under
		// the same getInternalValues condition.
		if (getInternalValues)
		{
			((DocumentStateImpl)engObj).setOriginalSecurityId(result.getId(colSecurityId));
		}
		super.loadDependentFromSelectionList(engObj, filter, result);
	}

	/***********************************************************************
	 Override to save away that the permission descriptions need to be
	 loaded.
	 ***********************************************************************/
	@Override
	protected void selectDependentProperty(DBStatementList stmtList, SelectedProperty sp,
		PropertyFilter filter)
	{
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissionDescriptions))
		{
			// The base call is skipped, so nothing is added to stmtList for this property.
			loadPermissionDescriptions = true;
		}
		else
		{
			super.selectDependentProperty(stmtList, sp, filter);
		}
	}

	/***********************************************************************
	 Override load permission description property.
	 ***********************************************************************/
	@Override
	protected void loadDependentProperty(DBStatementList stmtList, SelectedProperty sp,
		PropertyFilter filter, HashMap objectMap)
	{
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TemplatePermissionDescriptions))
		{
			if (loadPermissionDescriptions)
			{
				// Descriptions are looked up by the object's actual class id as a string, not read
				// from the selected rows.
				PermissionDescriptionRetriever pdr = new PermissionDescriptionRetriever(this, sp, actualClassId.toString(), filter, recursionLevel);
				sp.setValue(pdr.getPermissionDescriptionList());
			}
			else
				sp.setValue(null);
			// The property is marked processed in both branches, including when no descriptions
			// were requested.
			sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
		}
		else
		{
			super.loadDependentProperty(stmtList, sp, filter, objectMap);
		}
	}
}
