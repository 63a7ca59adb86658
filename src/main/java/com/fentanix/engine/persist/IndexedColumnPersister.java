/*
 * Dependent persister for indexed columns under an index definition; it keeps the table id given
 * at construction and writes it as table_id on each insert.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.util.Logger;

public class IndexedColumnPersister extends DependentPersister
{
    private static final Logger logger = Logger.getLogger(IndexedColumnPersister.class,
        SubSystem.Engine);

    private Id tableId = null;

    @Override
    public void reset()
    {
        super.reset();
    }

    public IndexedColumnPersister(IndexDefinitionPersister idp, Id tableId)
    {
        super(Constants.Class_CmIndexedColumn, idp);
        this.tableId = tableId;
    }

    protected void buildInsertStatements(DBStatementInsert sql)
    {
        // table_id is added before the inherited insert values and is written as given, including
        // when it is null.
        sql.addInsertValue("table_id", tableId);
        super.buildInsertStatements(sql);
    }
}
