package com.fentanix.engine.persist;

import com.fentanix.api.admin.ColumnDefinition;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;

/**
 * Persister for ColumnDefinition objects; handles changes to the single-column index flag.
 */
public class ColumnDefinitionPersister extends DependentPersister
{
	private static final Logger logger = Logger.getLogger(ColumnDefinitionPersister.class, SubSystem.Engine);

	/** The associated TableDefinitionPersister. */
	private TableDefinitionPersister tdp = null;

    /** Reference persistent ColumnDefinition object used for diff computation */
	private ColumnDefinition referenceColumnDefinition = null;

	/**
	 * The presence of either internal property blocks turning IsSingleIndexed on.
	 */
	private static final String INTERNAL_COMPOUND_INDEX_PROP_NAME = "@CompoundIndex";

	private static final String INTERNAL_UNIQUE_INDEX_PROP_NAME = "@UniqueIndex";

	@Override
	public void reset()
	{
		super.reset();
		referenceColumnDefinition = null;
	}

	/**
	 * The constructor for this class.
	 */
	public ColumnDefinitionPersister(TableDefinitionPersister tdp)
	{
		// The table persister is kept to reach the table name, the table id and the stored column
		// definitions.
		super(Constants.Class_ColumnDefinition, tdp);
		this.tdp = tdp;
	}

	/* (non-Javadoc)
     * @see com.fentanix.engine.persist.DependentPersister#preExecuteChange()
     */
	@Override
    protected void preExecuteChange()
	{
	    // Only updates can change the single-column index here. Every operation still reaches the
	    // superclass.
	    if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
	    {   
    	    PropertiesImpl props = obj.getPropertiesImpl();
    		if (props.isPropertyPresent("ColumnName"))
    		{   	    
        	    String colName = props.getStringValue("ColumnName");
        	    Property isSingleIndexedProp = props.get("IsSingleIndexed");
        		// Index work runs only when the flag itself changed in this request.
        		if (isSingleIndexedProp.isDirty())
        		{
        		    handleSingleIndexUpdate(colName, isSingleIndexedProp.getBooleanValue(), props);
        		}
    		}
	    }
	    // Runs after any index statements have been queued.
	    super.preExecuteChange();
	}

    /**
     * Creates or drops the single-column index when the IsSingleIndexed flag changes.
     * @param columnName the name of the column
     * @param newValue the new IsSingleIndexed value
     * @param props the properties of the column definition
     */
    private void handleSingleIndexUpdate(String columnName, boolean newValue, PropertiesImpl props)
    {
        // Modification to IsSingleIndexed flag is allowed only if compound and unique indexes are not specified
		if (referenceColumnDefinition == null)
		{
		    // The 'reference' value of ColumnDefinition is the one saved in the CMDB
		    referenceColumnDefinition = tdp.getReferenceColumnDefinition(currentChange.getOrigIndex());
		}
		// With no stored definition found, the flag change causes no index work.
		if (referenceColumnDefinition != null)
		{
		    boolean dbValue = referenceColumnDefinition.get_IsSingleIndexed();
    
	        String tableName = tdp.obj.getProperties().getStringValue("TableName");
	        Id tableId = tdp.obj.getObjectId();
    
    		// The new value is compared with the stored one, so setting the current value again
    		// does nothing.
    		if (newValue != dbValue)
    		{
    			DBContext dbContext = this.stmtList.getDBContext();
    			ArrayList<String> columnNames = new ArrayList<String>();
    			columnNames.add(columnName);
    			// The name is derived from the qualified table name and this one column. Create
    			// and drop compute it the same way, so they refer to the same index.
    			String indexName = DBStatementAlter.getIndexName(dbContext, dbContext.getQualifiedDBObjectName(tableName), columnNames);
    	
    			if (newValue)
    			{    				
    				// cannot set IsSingleIndexed property flag while compound and unique indexes are specified
    				Property prop = props.find(INTERNAL_COMPOUND_INDEX_PROP_NAME);
    				// Compound and unique index markers are checked only when enabling. Disabling
    				// is allowed regardless.
    				if (prop != null)
    				{
    					throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.E_PROPERTY_NAME, new Object[]
    					{INTERNAL_COMPOUND_INDEX_PROP_NAME});
    				}
    				prop = props.find(INTERNAL_UNIQUE_INDEX_PROP_NAME);
    				if (prop != null)
    				{
    					throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.E_PROPERTY_NAME, new Object[]
    					{INTERNAL_UNIQUE_INDEX_PROP_NAME});
    				}
    	
    				// The data type defaults to LONG when DataType is absent.
    				TypeID dataType = TypeID.LONG;
    				if (props.isPropertyPresent("DataType"))
    				{
    		            dataType = TypeID.getInstanceFromInt(props.getInteger32Value("DataType"));
    				}
    				// The index is case-insensitive only when the store default asks for it and
    				// the database supports it.
    				boolean caseInsensitive = IndexDefinitionPersister.getDefaultCaseInsensitiveSearch(this.getOSCache()) && this.getDBContext().getSupportsCaseInsensitiveIndexes();
    	
    				// Create the new index (if not already present)
    				if (!this.getDBContext().indexExists(tableName, indexName))
    				{
        				// The existence check lets a retry succeed when the index was already
        				// created.
        				DBStatementAlter dbsa = DBStatementAlter.getInstance(stmtList,
        						this.getDBContext().getDBType().equals(DatabaseType.ORACLE), true);
        				dbsa.setTableName(tableName);
        				dbsa.createColumnIndex(columnName, dataType, caseInsensitive);
        				dbsa.setExpectedRowsAffected(0, -1);
        				dbsa.process();
    				}
    
    				// update the CMDB with the new is_single_indexed value
    				DBStatementUpdate bcStmt = new DBStatementUpdate(this.getDBContext());
    				bcStmt.setTableName("ColumnDefinition");
    				// Sets the stored flag for this column, matched by column name and parent
    				// table id.
    				bcStmt.appendUpdateClause("is_single_indexed = 1");
    				bcStmt.appendWhereClauseWithBinding("column_name = ?", columnName);
    				bcStmt.appendWhereClauseWithBinding("parent_id = ?", tableId);
    				stmtList.addStatement(bcStmt);
    	
    				// add the index to IndexDefinition table
    		        String indexLocation = null;
    		        Id osId = dbContext.getObjectStoreId();
    		        // For the zero id no storage location is looked up, and null is passed.
    		        if (!osId.equals(Id.ZERO_ID))
    		        {
    		            indexLocation = GCDHelper.getIndexStorageLocation(osId);
    		        }
    				// The index is recorded with no compound or unique settings and as non-unique.
    				IndexDefinitionPersister.addIndexDefinition(dbContext, indexName, tableId, columnName, null, null, false, caseInsensitive, indexLocation);
    			}
    			else
    			{
    				// update the CMDB with the new is_single_indexed value
    				DBStatementUpdate bcStmt = new DBStatementUpdate(this.getDBContext());
    				bcStmt.setTableName("ColumnDefinition");
    				// Disable order is the reverse of enable: metadata first, then the physical
    				// index.
    				bcStmt.appendUpdateClause("is_single_indexed = 0");
    				bcStmt.appendWhereClauseWithBinding("column_name = ?", columnName);
    				bcStmt.appendWhereClauseWithBinding("parent_id = ?", tableId);
    				stmtList.addStatement(bcStmt);
    	
    				// remove the index from the IndexDefinition table
    				IndexDefinitionPersister.dropIndexDefinition(dbContext, indexName, tableId);
    	
    				// remove the index from the database
    				if (this.getDBContext().indexExists(tableName, indexName))
    				{
        				// The existence check lets the drop succeed when the index is already
        				// gone.
        				DBStatementAlter dbsa = DBStatementAlter.getInstance(stmtList,
        						this.getDBContext().getDBType().equals(DatabaseType.ORACLE), true);
        				dbsa.setTableName(tableName);
        				dbsa.dropIndex(indexName);
        				dbsa.setExpectedRowsAffected(0, -1);
        				dbsa.process();
    				}
    			}
    		}
		}
    }
}
