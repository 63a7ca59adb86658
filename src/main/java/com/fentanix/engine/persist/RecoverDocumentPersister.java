package com.fentanix.engine.persist;

import com.fentanix.engine.dbpersist.DBStatementInsert;

/**
 * Persister for the RecoverDocument class.
 */
public class RecoverDocumentPersister extends RecoveryPersister
{
        
    /**
     * {@inheritDoc}
     * @see com.fentanix.engine.persist.RecoveryPersister#buildInsertStatements(com.fentanix.engine.dbpersist.DBStatementInsert)
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        // Call our super class so normal insert processing is done.
        super.buildInsertStatements(sql);
    }    
}
