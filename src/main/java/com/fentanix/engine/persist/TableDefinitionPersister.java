package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmIndexDefinition;
import com.fentanix.api.admin.ColumnDefinition;
import com.fentanix.api.admin.TableDefinition;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.List;

/**
 * The persister for TableDefinition objects.
 */
public class TableDefinitionPersister
        extends IndependentPersister
{
    /**
     * Number of statements the column and index persisters queue in preExecuteChange;
     * postExecuteChange reads and drops exactly that many results.
     */
    private int tableStmts = 0;

    /**
     * Reset all internal states.
     */
    public void reset()
    {
        // Cleared so a reused persister does not skip results counted for an earlier object.
        tableStmts = 0;
        super.reset();
    }

    /**
     *  TableDefinition only allows certain modifications of its lists (ie. ColumnDefinitions and IndexDefinitions).
     *  We need to check for this, since we preprocess lists before processing this object.
     *  Will check for those cases and throw
     *  E_CONSTRAINT_VIOLATED otherwise.
     */
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        if (propInfo.getPrimaryId().equals(Constants.Prop_ColumnDefinitions ))
        {
            List modifiedColumns = getModifiedDependentPropertyValues("ColumnDefinitions");
            for (int i = 0; i < modifiedColumns.size(); i++)
            {
                ListUpdate listUpdate = (ListUpdate) modifiedColumns.get(i);
                // Any column-list entry with action code 0 or 2 is rejected; entries with other
                // action codes pass this check.
                if ( (listUpdate.getAction() == 0) || (listUpdate.getAction() == 2) )
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                     null,
                                                     ExceptionContext.PERSIST_COLUMN_DEF_ONLY_UPDATE_ALLOWED,
                                                     null);
                }
            }
        }
        else if (propInfo.getPrimaryId().equals(Constants.Prop_IndexDefinitions))
        {
            List modifiedIndexes = getModifiedDependentPropertyValues("IndexDefinitions");
            for (int i = 0; i < modifiedIndexes.size(); i++)
            {
                ListUpdate listUpdate = (ListUpdate) modifiedIndexes.get(i);
                // For index definitions, only entries with action code 3 are rejected.
                if (listUpdate.getAction() == 3)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                     null,
                                                     ExceptionContext.PERSIST_COLUMN_DEF_ONLY_UPDATE_ALLOWED,
                                                     null);
                }
            }
        }
        else
        {
            // All other properties follow the inherited read-only rules.
            super.checkForReadOnlyUpdate(propInfo, isCreate);
        }
    }

    /**
     * Additional setup for create and update.
     */
    protected void preExecuteChange()
    {
        super.preExecuteChange();

        // for both Create and Update we will run the index and column persisters.
        int currentStmts = stmtList.size();

        // The dependent persisters append to the shared stmtList. The size before and after gives
        // how many they added; for example, 7 before and 10 after gives 3.
        ColumnDefinitionPersister columnPersister = new ColumnDefinitionPersister(this);
        columnPersister.preChangeDependentList(Constants.Prop_ColumnDefinitions);

        IndexDefinitionPersister indexDefPersister = new IndexDefinitionPersister(this);
        indexDefPersister.preChangeDependentList(Constants.Prop_IndexDefinitions);

        tableStmts = stmtList.size() - currentStmts;
    }

    /**
     * Additional post-processing for create and update.
     */
    protected void postExecuteChange()
    {
        super.postExecuteChange();

        // discard the results of the column and index statements
        for (int i=0; i < tableStmts; i++)
        {
            // Reads and drops one result for each statement counted in tableStmts.
            stmtList.getNextResult();
        }
    }

    /**
     * Returns the column definition at the given position of the preloaded
     * table definition, or null if there is none.
     */
    protected ColumnDefinition getReferenceColumnDefinition(int element)
    {
        if (preloadedObject != null)
        {
            TableDefinition referenceTD = (TableDefinition) preloadedObject;
            // Returns null when there is no preloaded object or the position is at or past the end
            // of its list.
            if (element < referenceTD.get_ColumnDefinitions().size())
            {
                return (ColumnDefinition) referenceTD.get_ColumnDefinitions().get(element);
            }
        }
        return null;
    }

    /**
     * Returns the index definition at the given position of the preloaded
     * table definition, or null if there is none.
     */
    protected CmIndexDefinition getReferenceIndexDefinition(int element)
    {
        if (preloadedObject != null)
        {
            TableDefinition referenceTD = (TableDefinition) preloadedObject;
            if (element < referenceTD.get_IndexDefinitions().size())
            {
                // Same lookup as for columns, applied to the preloaded index definitions.
                return (CmIndexDefinition) referenceTD.get_IndexDefinitions().get(element);
            }
        }
        return null;
    }
}
