/*
 * Dependent persister for index job items, created with its parent IndexJobPersister. It rejects a
 * ResyncModificationDate in the future. On insert it resolves the index_area_id column from the
 * item's IndexationId by looking up that id's parent in one table and, failing that, in a second.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;

import java.util.Date;

public class IndexJobItemPersister extends DependentPersister
{
    @Override
    public void reset()
    {
        super.reset();
    }

    public IndexJobItemPersister(IndexJobPersister ijp)
    {
        super(Constants.Class_IndexJobItem, ijp);
    }

    /**
     * Check the resync modification date is valid or not. Resync date cannot be later than current date.
     */
    @Override
    protected void preprocessDirtyProperty(PropertyImpl prop, boolean securityCheckingEnabled)
    {
        super.preprocessDirtyProperty(prop, securityCheckingEnabled);

        // Only ResyncModificationDate is checked; null passes, and because the comparison is
        // strictly after the current time, a value equal to now passes too.
        if (prop.getPropertyName().equals("ResyncModificationDate"))
        {
            Date resyncDate = prop.getDateTimeValue();
            if (resyncDate != null && resyncDate.after(new Date()))
            {
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                    "The resync modification date specified is in the future");
            }
        }
    }

    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);
        // When IndexationId is not dirty or has no value, no index_area_id is added to the insert.
        Property prop = obj.getDirtyPropertyWithValueSet("IndexationId");
        if (prop != null)
        {
            Id id = prop.getIdValue();
            // The first lookup's result wins, and the second table is queried only when the first
            // has no row; if neither finds the id, the insert fails with
            // PERSIST_INVALID_JOB_IDX_ID naming the id.
            Id indexAreaId = getParentIdFromVerityCollection(id);
            if (indexAreaId == null)
            {
                indexAreaId = getParentIdFromTextIndex(id);
            }
            
            if (indexAreaId == null)
            {
                throw new EngineRuntimeException(ExceptionCode.PERSIST_INVALID_JOB_IDX_ID, id);
            }            
            sql.addInsertOrUpdateValue("index_area_id", indexAreaId);
        }
    }

    /**
     * Returns parent_id from the first matching row, or null when there is none; the finally
     * closes the statement on both return paths and on exceptions.
     */
    private Id getParentIdFromVerityCollection(Id childId)
    {
        DBStatement stmt = new DBStatement(getDBContext());        
        try
        {
            stmt.addSQL("select parent_id from "
                    + stmt.getQualifiedDBObjectName("VerityCollection") + " where object_id = ?");
            stmt.addInBinding(childId);
            DBResult res = stmt.execute();
            if (!res.nextRow())
            {
                return null;
            }    
            return res.getId(0);
        }
        finally
        {
            stmt.close();
        }
    }

    private Id getParentIdFromTextIndex(Id childId)
    {
        DBStatement stmt = new DBStatement(getDBContext());        
        try
        {
            stmt.addSQL("select parent_id from "
                    + stmt.getQualifiedDBObjectName("TextIndex") + " where object_id = ?");
            stmt.addInBinding(childId);
            DBResult res = stmt.execute();
            if (!res.nextRow())
            {
                return null;
            }    
            return res.getId(0);
        }
        finally
        {
            stmt.close();
        }
    }
}
