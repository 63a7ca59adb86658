package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

/**
 * Relationship retriever whose security-parent loads are keyed on head_id and tail_id, with extra
 * paging by containment name.
 */
public class RCRClassRetriever extends ReplicableRetriever{

	/**
     * The SecurityParent based Loads use this to add an additional WHERE constraint to the table being scanned for 
     * values. This is overridden by RCR to use the security folder tail_id reference
     * @param selectStmt Select Statement Extension
     * @param objectId Object ID for the load
     * @param parentClass ClassInfo of the parent
     * @param pi PropertyInfo of the Security Parent property or null
     */ 
	protected void addIndLoadWhereClauseToSelect(SelectStatementEx selectStmt,
			Id objectId, ClassInfo parentClass, PropertyInfo pi) 
	{
        // A security-parent load always matches head_id to the object, then narrows tail_id in one
        // of three ways.
        if( pi != null && pi.getPrimaryId().equals(Constants.Prop_SecurityParent) )
        {
            selectStmt.appendWhereClauseWithBinding("head_id = ?", objectId );
            // An explicit securityFolder takes priority over the subselect forms.
            if( securityFolder != null )
            {
            	selectStmt.appendWhereClauseWithBinding("tail_id = ?", securityFolder );
            }
            else if(AsyncUpgradeType.isTaskCompleted(objStoreCache.getAsyncUpgradeState(), 1))
            {
                // Once async upgrade task 1 has completed, the tail must be the parent's
                // security_folder_id.
                selectStmt.appendWhereClauseWithBinding("tail_id = (SELECT XX.security_folder_id  FROM " + 
                        selectStmt.getQualifiedTableName( parentClass ) + " XX WHERE XX.object_id = ?)", objectId );            	
            }
            else
            {
            	// Before that, rows with propagate_security = 1 also qualify. The parentheses keep
            	// the OR inside the ANDed where clause.
            	selectStmt.appendWhereClauseWithBinding("(propagate_security = 1 OR tail_id = (SELECT XX.security_folder_id  FROM " + 
                selectStmt.getQualifiedTableName( parentClass ) + " XX WHERE XX.object_id = ?))", objectId );
            }
        }
        else
        {
        	super.addIndLoadWhereClauseToSelect(selectStmt, objectId, parentClass, pi);
        }
	}
 	
	/**
	 * Adds access rights derived from the rights returned by the superclass.
     *
     * @param access    Access mask to filter
     * @return          Filtered access mask
     */
    protected int filterAccess(int access)    
    {
        // Access adjustments build on the superclass result. Example: 0x30 has 0x20 and 0x10 set,
        // so it becomes 0x10032. 0x20 alone becomes 0x10020.
        int sAccess = super.filterAccess(access);    
        if( (sAccess & 0x20) != 0 )
        {
        	sAccess |= 0x10000;
        	if( (sAccess & 0x10) != 0 )
        	{
        		sAccess |= 2;
        	}
        }
        return sAccess;
    }
	
	/**
	 * Generate SelectListStatement for Enumeration Load
	 * 
	 * @param selectStmt    Select statement object to add clauses to.
	 * @param parentObjectId Parent object Id
	 * @param parentClassInfo Parent object class
	 * @param parentPropInfo Parent object property
	 * @param maxRecs  Maximum records to return.
	 * @param continueFrom  String of previously retrieved values (used to recreate original select statement)
	 * @param filter    Property Filter for selected items.
	 */

	protected void buildEnumLoadStmt(SelectStatementEx selectStmt,
			Id parentObjectId, ClassInfo parentClassInfo,
			PropertyInfo parentPropInfo, int maxRecs, String continueFrom,
			PropertyFilter filter) 
	{
		//Containment enumerations continue by containment name,
		//so the name is needed in the selection list too.
		if( parentPropInfo.getPrimaryId().equals( Constants.Prop_Containees ) ||
				   parentPropInfo.getPrimaryId().equals( Constants.Prop_Containers ) )
		{
			
			// ContainmentName may be defined only on a subclass, hence the fallback lookup.
			PropertyInfo pi = requiredClass.getPropertyInfoNoError( Constants.Prop_ContainmentName );
			if( pi == null )
			{
				pi = requiredClass.getSubClassProperty(Constants.Prop_ContainmentName);
			}
			// The continue string positions the next page by containment name.
			setupContinueFromProp(new PropertyInfo[] { pi }, selectStmt, continueFrom, -1, true);
			// nameIdx lets augmentLoadObject capture each row's name for building the continue
			// string.
			nameIdx = selectStmt.addToSelectList("name");
		}

		super.buildEnumLoadStmt(selectStmt, parentObjectId, parentClassInfo,
				parentPropInfo, maxRecs, continueFrom, filter);
	}

	/**
	 * Holds the name of the most recently loaded row. getEnumContinueWith builds from it.
	 */
	protected Object[] nameArray = null;
	/**
	 * -1 means no containment enumeration was built, so no name is captured.
	 */
	int nameIdx = -1;

	/**
	 * Returns continueWith String of the last object load
	 * @param parentClassInfo Parent Object Class
	 * @param parentPropInfo Property for Parent relationship
	 * @param lastObject Last Object retrieved in previous result set.
	 * @return continue string for the next enumeration page
	 */
	protected String getEnumContinueWith(ClassInfo parentClassInfo,
					PropertyInfo parentPropInfo, EngineObjectImpl lastObject) 
	{
		String continueWith;

		if( parentPropInfo.getPrimaryId().equals( Constants.Prop_Containees ) || parentPropInfo.getPrimaryId().equals( Constants.Prop_Containers ))
		{
			PropertyInfo orderProps[] = new PropertyInfo[1];

			//Use the required class to get these IDs
			orderProps[0] = requiredClass.getPropertyInfoNoError(Constants.Prop_ContainmentName);
			if( orderProps[0] == null )
			{
				orderProps[0] = requiredClass.getSubClassProperty(Constants.Prop_ContainmentName);
			}
	        // Built from the last captured name, so augmentLoadObject must have run for the final
	        // row of the page.
	        continueWith = buildContinueString( 1, nameArray, orderProps, -1 );
		}
		else
		{
			continueWith = super.getEnumContinueWith(parentClassInfo,
					parentPropInfo, lastObject);
		}
		return continueWith;
	}

	protected EngineObjectImpl augmentLoadObject(DBResult res, PropertyFilter filter, boolean origReturnNull)
	{
		if( nameIdx >= 0 )
		{
			// Replaced on every row, so after a page it holds the last row's name.
			nameArray = new Object[1];
			nameArray[0] = res.getValue(nameIdx, 8);
		}
		// Always returns null; this override only records the name.
		return null;
	}
	
}
