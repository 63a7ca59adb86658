package com.fentanix.engine.persist;

import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.metadatacache.TableMetadata;

/**
 * FileNet engine class for persisting sequential numbers
 */
public class AbstractSequentialPersister extends IndependentPersister
{

    /**
     * Adds the next sequence value for the seqnum_identity column
     * where the database needs it in the insert statement.
     */
    @Override
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);
        
        String sequenceName;
        // Only DB types 2 and 3 get a sequence expression, for example "<qualified sequence
        // name>.NEXTVAL" or "NEXTVAL FOR <qualified sequence name>". Other types add no
        // seqnum_identity value.
        switch (getDBContext().getDBType().getValue())
        {	            
            case 2: // sequence.NEXTVAL syntax
                sequenceName = TableMetadata.getSequenceName(classInfo.getTableName());
                sql.addInsertOrUpdateExpr("seqnum_identity", getDBContext().getQualifiedDBObjectName(sequenceName)
                        + ".NEXTVAL");
                break;
            case 3: // NEXTVAL FOR sequence syntax
                sequenceName = TableMetadata.getSequenceName(classInfo.getTableName());
                sql.addInsertOrUpdateExpr("seqnum_identity", "NEXTVAL FOR " + getDBContext().getQualifiedDBObjectName(sequenceName));
                break;
        }
    }

}
