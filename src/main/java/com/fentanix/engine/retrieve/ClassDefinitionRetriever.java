/*
 * Loads class definitions on top of the metadata retriever. It adds root class, system-owned and
 * security id columns to each row select, and keeps the current row's root class id and
 * system-owned flag in fields. It gives special handling to PropertyDefinitions,
 * ProtectedPropertyCount, AliasIds and the default instance security properties.
 * augmentScalarProperties records which of these were requested. The later select and load
 * callbacks read the flags and selections it leaves behind. reset clears that per-retrieval state
 * before the superclass resets its own.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityDescriptor;

import java.util.HashMap;
import java.util.List;

/**
 * @exclude
 */
public class ClassDefinitionRetriever extends MetadataDefinitionRetriever
{
    /**
     * True only when the caller's own selection lists AliasIds. setListValue uses it to decide
     * whether the class's alias list is returned, and selectListProperties uses it to decide
     * whether AliasIds must be added for property definitions.
     */
    protected boolean requestedAliasIds = false;

	/**
	 * Selection under which alias ids are stored on each loaded property definition. When it is
	 * non-null, loadListProperties and setListValue fill it in, and setPropertyAccess marks it
	 * settable on system owned classes.
	 */
	protected SelectedProperty selPropPDAliasIds = null;

    /**
     * Either the caller's PropertyDefinitions selection or one created internally with
     * returnToClient false, when only the protected count was requested.
     */
    protected SelectedProperty selPropPropertyDefinitions = null;

    /**
     * Non-null only if ProtectedPropertyCount was requested. Its value is filled from
     * protectedPropCount after the property definitions load.
     */
    protected SelectedProperty selPropProtectedPropCount = null;

    /**
     * Set to zero before each property definition load and copied into the count selection once
     * loadDependents returns.
     */
    protected int protectedPropCount = 0;

	/**
	 * root_class_id of the current row, read in loadObjectFromRow. It keys the permission
	 * description lookup and is copied onto the engine object for internal values.
	 */
	protected Id rootClassId = null;

	/**
	 * sys_owned_bool of the current row. It drives settability in loadScalarProperty and
	 * setPropertyAccess and the access mask change in setAccess.
	 */
	protected boolean isSystemOwned = false;

    /**
     * Column indexes returned by addToSelectList, valid only for the statement most recently
     * built.
     */
    private int colSystemOwned;

    private int colRootClassId;

    /**
     * Assigned in augmentScalarProperties under getInternalValues and again in
     * selectScalarProperty for owner or permissions, so it holds the index from the latest
     * addToSelectList call.
     */
    private int colDefaultSecurityId;

    private int colSecurityId;

    /**
     * Superclass verdict on evaluating PropertyDefinitions. When false, the list is loaded only to
     * compute the count and is reported to the client as unevaluated.
     */
    private boolean evaluatePropertyDefinitions = false;

    /**
     * Set in the select phase when DefaultInstancePermissionDescriptions is chosen. The load phase
     * fetches descriptions only when it is true.
     */
    private boolean loadPermissionDescriptions = false;

    protected void reset()
    {
        // Clears the selections and flags set by augmentScalarProperties and the load steps, so
        // one retrieval's choices do not carry into the next.
        selPropPropertyDefinitions = null;
        selPropProtectedPropCount = null;

        protectedPropCount = 0;

        selPropPDAliasIds = null;
        requestedAliasIds = false;

        evaluatePropertyDefinitions = false;
        rootClassId = null;
        isSystemOwned = false;

        super.reset();
    }

     protected void augmentScalarProperties(SelectStatementEx selectStmt,
                                           ClassInfo ci,
                                           int tableNum,
                                           boolean includeSubclasses,
                                           HashMap nameToPropIndexMap,
                                           PropertyFilter filter)
    {
        // add columns we need to load object, even if we're not loading them into properties
        colRootClassId = selectStmt.addToSelectList(tableNum, "root_class_id");

		colSystemOwned = selectStmt.addToSelectList(tableNum, "sys_owned_bool");

		// The two security columns are read only in loadObjectFromSelectionList, which runs its
		// body under the same getInternalValues check.
		if (getInternalValues)
		{
			colDefaultSecurityId = selectStmt.addToSelectList(tableNum, "default_instance_security_id");
			colSecurityId = selectStmt.addToSelectList(tableNum, "security_id");
		}

        // see if ProtectedPropertyCount or PropertyDefinitions or the AliasIds of the
        // requested property definitions were requested
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);

            if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ProtectedPropertyCount))
            {
                selPropProtectedPropCount = sp;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PropertyDefinitions))
            {
                selPropPropertyDefinitions = sp;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_AliasIds))
            {
                // Only flagged here, not captured. setListValue later tells the class's own alias
                // list apart from those of its property definitions by parent id.
                requestedAliasIds = true;
            }
        }

        // need to select intrinsic PropertyDefinitions if retrieving a protected property count
        if (selPropProtectedPropCount != null && selPropPropertyDefinitions == null)
        {
            // The added selection is hidden via returnToClient false, so loadDependentProperty
            // computes the count without returning the list. Example: a request for
            // ProtectedPropertyCount alone gets this selection, evaluateDependent forces it on,
            // and only the count goes back.
            selPropPropertyDefinitions = SelectedProperty.createForSearch(ci,
                    ci.getPropertyInfo(Constants.Prop_PropertyDefinitions), tableNum, this);
            selPropPropertyDefinitions.returnToClient = false;

            addSelectedProperty(selPropPropertyDefinitions);
        }

        super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter );
    }

     protected boolean evaluateDependent(int curLevel, SelectedProperty sp, PropertyFilter propertyFilter)
    {
        // if we need property definitions to be able to compute the count,
        // even though it wasn't explicitly requested
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PropertyDefinitions))
        {
            // The superclass result is kept so loadDependentProperty knows whether to return the
            // list or mark it unevaluated.
            evaluatePropertyDefinitions = super.evaluateDependent(curLevel, sp, propertyFilter);

            // force it on if only protected property count requested
            return (evaluatePropertyDefinitions || selPropProtectedPropCount != null);
        }

        return super.evaluateDependent(curLevel, sp, propertyFilter);
    }

     protected DependentRetriever getDependentRetriever(SelectedProperty sp)
    {
        // PropertyDefinitions gets its own dependent retriever, which loadDependentProperty asks
        // for the list.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PropertyDefinitions))
            return new PropertyDefinitionRetriever(this, sp);
        return super.getDependentRetriever(sp);
    }

    protected void selectDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter)
    {
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissionDescriptions))
        {
            // Nothing is added to the statement list for permission descriptions. Only the flag is
            // set, and the descriptions are fetched at load time by root class id.
            loadPermissionDescriptions = true;
        }
        else
        {
            super.selectDependentProperty(stmtList, sp, filter);
        }
    }

     protected void loadDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter, HashMap objectMap)
    {
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissionDescriptions))
        {
            if (loadPermissionDescriptions)
            {
                // Uses the root class id that loadObjectFromRow stored for the current row.
                PermissionDescriptionRetriever pdr = new PermissionDescriptionRetriever(this,
                        sp, rootClassId.toString(), filter, recursionLevel);
                sp.setValue(pdr.getPermissionDescriptionList());
            }
			else
			{
				setUnevaluatedObject(sp);
			}

            // Marked processed whether evaluated or not, and the method returns before reaching
            // the superclass path.
            sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            return;
        }
        else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PropertyDefinitions))
        {
            // Zeroed first so the count reflects only this object's property definitions.
            protectedPropCount = 0;

            List listObj = null;

            if (sp.dependentRetriever != null)
            {
                // The dependent retriever supplies the list. The count is taken from
                // protectedPropCount only after this call returns.
                listObj = sp.dependentRetriever.loadDependents( getSelectedObjectReference(), stmtList, filter, objectMap);

                if (selPropProtectedPropCount != null )
                {
                    selPropProtectedPropCount.setValue(protectedPropCount);
                    selPropProtectedPropCount.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }
            // An internal selection (returnToClient false) gets no value or status here, so only
            // the count is produced.
            if (sp.returnToClient)
            {
                if (evaluatePropertyDefinitions)
                    sp.setValue(listObj);
                else setUnevaluatedObject(sp);
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            }
            return;
        }

        super.loadDependentProperty(stmtList, sp, filter, objectMap);
    }


     protected void selectListProperties(DBStatementList stmtList, PropertyListInfo pli)
    {
        // make sure AliasIds is selected for property definitions
        // when it was not requested for the class itself
        if (selPropPDAliasIds != null && ! requestedAliasIds)
        {
            // need to add AliasIds to the property list for property definitions
            SelectedProperty sp = SelectedProperty.createForSearch(actualClass,
                    actualClass.getPropertyInfo(Constants.Prop_AliasIds),
                    0, this );

            // Registered against the class's own id, so the alias list comes back with the other
            // list properties.
            pli.addProperty(sp, getSelectedObjectId());
        }

        super.selectListProperties(stmtList, pli);
    }

     protected void loadListProperties(DBStatementList stmtList, PropertyListInfo pli, PropertyFilter filter, int numTables, HashMap objectMap )
    {
        // The superclass load runs first, and the pass below fills only the gaps it left.
        super.loadListProperties(stmtList, pli, filter, numTables, objectMap);

        // give property definitions without AliasIds an empty list
        if (selPropPDAliasIds != null)
        {
            // Works on the list stored by loadDependentProperty. If no list was stored, nothing is
            // filled in.
            List listObj = (List)selPropPropertyDefinitions.getValue();
            if (listObj != null)
            {

                for (int i = 0; i < listObj.size(); i++)
                {
                    PropertyDefinitionImpl pdi = (PropertyDefinitionImpl) listObj.get(i);
                    
                    // Covers both an absent AliasIds property and a present but null list, so each
                    // definition in the list ends with a list, possibly empty.
                    if ( ! pdi.getProperties().isPropertyPresent("AliasIds") || pdi.getProperties().getIdListValue("AliasIds") == null)
                    {
                        setPropertyOfObject(pdi, selPropPDAliasIds, Factory.IdList.createList());
                    }
                }
            }
        }
    }


    protected void setListValue(Id parentId, SelectedProperty sp, HashMap objectMap, List list)
    {
        // AliasIds rows arrive for both the class and its property definitions, and parentId
        // decides which one receives the list.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_AliasIds))
        {
            if (parentId.equals(getSelectedObjectId()))
            {
                // out it goes to the client if user requested
                if (requestedAliasIds)
                    sp.setValue(list);
            }
            else if (selPropPDAliasIds != null && objectMap != null)
            {
                // if loading for a property definition and sub-objects are loaded
                // lookup the object and set the AliasIds
                EngineObjectImpl eo = (EngineObjectImpl) objectMap.get(parentId);
                // Parents not found in objectMap are skipped.
                if (eo != null)
                    setPropertyOfObject(eo, selPropPDAliasIds, list);
            }
        }
        else
        {
            super.setListValue(parentId, sp, objectMap, list);
        }
    }

    protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
    {
		// default instance permissions and owner both come from the default instance security id
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissions))
        {
            // Owner and permissions read the same column. Each selection records the index it was
            // given, so either or both may be selected.
            colDefaultSecurityId = selectStmt.addToSelectList(sp.tableNum, "default_instance_security_id");
            sp.setColumnIndex(colDefaultSecurityId);
        }
        else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DefaultInstanceOwner))
        {
            colDefaultSecurityId = selectStmt.addToSelectList(sp.tableNum, "default_instance_security_id");
            sp.setColumnIndex(colDefaultSecurityId);
        }
        else
            super.selectScalarProperty(selectStmt, sp);
    }

     protected void loadObjectFromRow(DBResult result,
                                    PropertyFilter filter,
                                    boolean setSkippedToNull)
    {
        // Both values come from columns added unconditionally in augmentScalarProperties and are
        // kept in fields for the later per-row callbacks.
        isSystemOwned = result.getBoolean(colSystemOwned);

        // we need to extract the RootClassId for later use
        rootClassId = result.getId( colRootClassId);

        // handle the rest of the loading
        super.loadObjectFromRow(result, filter, setSkippedToNull );
    }

     protected void loadObjectFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter,
                                              DBResult result)
    {
        if (getInternalValues)
        {
            // Assumes the engine object is a ClassDefinitionImpl. colDefaultSecurityId and
            // colSecurityId were added under the same getInternalValues condition.
            ClassDefinitionImpl cdi = (ClassDefinitionImpl)engObj;
            // need to set real flag in engine object
            cdi.setSystemOwned( isSystemOwned );
            cdi.setRootClassId(rootClassId);
            cdi.setDefaultSecurityId( result.getId(colDefaultSecurityId) );
			cdi.setSecurityId( result.getId(colSecurityId) );
       }
        // handle the rest of the loading
        super.loadObjectFromSelectionList(engObj, filter, result);
    }

    protected void buildEnumLoadStmt(SelectStatementEx selectStmt, Id parentObjectId,
                                              ClassInfo parentClassInfo, PropertyInfo parentPropInfo,
                                              int maxRecs, String continueFrom, PropertyFilter filter)
    {
        // if a request for the classes a property template is used in
        if (parentPropInfo.getPrimaryId().equals(Constants.Prop_UsedInClasses) &&
            ! parentClassInfo.getClassId().equals(Constants.Class_TableDefinition))
        {
            selectStmt.setUsesJoin(true);
            // ClassDefinition T0 joined to PropertyDefinition T2 on T2.parent_id, and T2 to GlobalPropertyDef T1 on T2.global_prop_id

            selectStmt.setFromClause(selectStmt.getQualifiedDBObjectName("ClassDefinition")
                    +
                    " T0 INNER JOIN "
                    +
                    "     ("
                    + selectStmt.getQualifiedDBObjectName("GlobalPropertyDef")
                    + " T1 INNER JOIN"
                   + "      " + selectStmt.getQualifiedDBObjectName("PropertyDefinition") + " T2 ON"
                   + "      T1.object_id = T2.global_prop_id)"
            + " ON T2.parent_id = T0.object_id "
                    );
            // and how to connect
            selectStmt.appendWhereClauseWithBinding("T1.object_id = ?", parentObjectId);
            // The parent id is already bound in the join filter above, so null is passed on in its
            // place.
            super.buildEnumLoadStmt(selectStmt, null, parentClassInfo, parentPropInfo, maxRecs,
                              continueFrom, filter );

        }
        else
        {
            if (parentPropInfo.getPrimaryId().equals(Constants.Prop_RootClassDefinitions))
            {
                // Root class definitions are those with no superclass.
                selectStmt.appendWhere("superclass_id is NULL");
            }
            super.buildEnumLoadStmt(selectStmt, parentObjectId, parentClassInfo, parentPropInfo, maxRecs,
                              continueFrom, filter );
        }
    }

    protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
    {
        // owner and permissions are taken from the default instance security descriptor
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DefaultInstanceOwner))
        {
            // A negative index means no column was selected, so false is returned without a value.
            if (sp.getColumnIndex() < 0 )
                return false;
            Id secId = res.getId( sp.getColumnIndex() );
            SecurityDescriptor secDesc = SecurityDescriptor.getInstance(dbContext, secId);
            // Falls back to the security id text when no descriptor is found. A null id gives
            // null.
            String val = secId != null ? secId.toString() : null;
            if (secDesc != null)
            {
                val = secDesc.getOwnerName();
            }
            sp.setValue(val);
            return true;
        }
        else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissions))
        {
            // Permissions are built only when the dependent check passes. Otherwise the property
            // is marked unevaluated, and true is returned in both cases.
            if (evaluateDependent(recursionLevel, sp, filter))
            {
                Object val = res.getValue(sp.getColumnIndex(), sp.actualProperty.getDataType());
                if (val == null)
                    sp.setValue(null);
                else
                {
                    // extract the entire security descriptor since we need it for permissions
                    SecurityDescriptor secDesc = SecurityDescriptor.getInstance(dbContext, new Id(val.toString()));
                    if (secDesc != null)
                    {
                        PermissionRetriever pr = new PermissionRetriever(this, sp,
                                                                    secDesc, filter, recursionLevel);
                        AccessPermissionList apl = pr.getAccessPermissionList(false, null);

                        sp.setValue(apl);
                    }
                    else
                        sp.setValue(null);
                }
                return true;
            }
            else
            {
                setUnevaluatedObject(sp);
                return true;
            }
        }
        else if ( isSystemOwned &&
                  (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_SymbolicName) ||
                   sp.propertyInfo.getPrimaryId().equals(Constants.Prop_AllowsInstances) ||
                   sp.propertyInfo.getPrimaryId().equals(Constants.Prop_IsHidden) ) )
      {
         // mark SymbolicName, AllowsInstances and IsHidden settable if system owned
          sp.setSettability((byte) 1);
      }

        // let super deal with everything else
        return super.loadScalarProperty(sp, res, filter);
    }

    protected void setPropertyAccess()
    {
        // Superclass settings come first so the AliasIds override below takes effect after them.
        super.setPropertyAccess();
        // property definition AliasIds stay settable on system owned classes
        if (isSystemOwned && selPropPDAliasIds != null)
            selPropPDAliasIds.setSettability((byte) 1);
    }

    protected int setAccess(EngineObjectImpl engObj)
    {
        // call super to set the settable
        int accessMask = super.setAccess(engObj);
       // Example: a superclass mask of 0x10001 becomes 0x00001 for a system owned class. The
       // changed mask is stored on the object and also returned.
       if (isSystemOwned )
        {
            // system owned objects lose access right 0x10000
           accessMask  &= ~0x10000;
            // reset the mask
            engObj.setInternalAccessAllowed(accessMask);
        }
		return accessMask;
   }

    protected boolean isSystemOwned()
    {
        // Reports the system-owned flag of the most recently loaded row.
        return isSystemOwned;
    }
}
