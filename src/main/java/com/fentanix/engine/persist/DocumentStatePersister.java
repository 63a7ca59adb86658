/*
 * Writes the document states that belong to a lifecycle policy, as a dependent of
 * DocumentLifecyclePolicyPersister. It adds a security_id column built from the
 * TemplatePermissions property. An insert always gets a security id: from the permission list when
 * the property is present and dirty, otherwise from a descriptor built with nulls. An update sets
 * security_id only when the permissions are dirty, so the stored id is otherwise left as it is.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;

class DocumentStatePersister extends DependentPersister
{
	public DocumentStatePersister(DocumentLifecyclePolicyPersister parent)
	{
		super(Constants.Class_DocumentState, parent);
	}

	public void reset() 
	{
		super.reset();
	}

	@Override
	protected void buildInsertStatements(DBStatementInsert sql)
	{
        // Superclass columns are added first; security_id is appended after them.
        super.buildInsertStatements(sql);
    	// Add the security descriptor for this Document State
    	PropertyImpl permsProp = (PropertyImpl)obj.getProperty("TemplatePermissions");
    	SecurityDescriptor newSD;
    	// A missing or unchanged TemplatePermissions property still gets a descriptor, created
    	// with a null list and a null name.
    	if ( (permsProp != null) && (permsProp.isDirty()) )
    	{
    		newSD = SecurityDescriptor.createNewFromList( (AccessPermissionList)permsProp.getDependentObjectListValue(), "TemplatePermissions" );
    	}
    	else
    	{
    		newSD = SecurityDescriptor.createNewFromList( null, null );
    	}
		// findOrCreateSD resolves the descriptor to a cache entry through this persister's DB
		// context; only that entry's id goes into the row.
		SDCacheEntry newSDCE = SecurityServer.findOrCreateSD( getDBContext(), newSD);
		sql.addInsertOrUpdateValue( "security_id", newSDCE.getSecurityId() );
	}
	
	@Override
	protected void buildUpdateStatements(DBStatementUpdate sql)
	{
        super.buildUpdateStatements(sql);
    	// Replace the security descriptor for this Document State
    	PropertyImpl permsProp = (PropertyImpl)obj.getProperty("TemplatePermissions");
    	if ( (permsProp != null) && (permsProp.isDirty()) )
    	{
        	SecurityDescriptor newSD = SecurityDescriptor.createNewFromList( (AccessPermissionList)permsProp.getDependentObjectListValue(), "TemplatePermissions" );
            SDCacheEntry newSDCE = SecurityServer.findOrCreateSD( getDBContext(), newSD);
			sql.addInsertOrUpdateValue( "security_id", newSDCE.getSecurityId() );	
    	}
	}
}
