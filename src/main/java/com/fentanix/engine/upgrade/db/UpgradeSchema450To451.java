/*
 * Moves an object store's schema from the 450 layout to 451 through public steps that an outside
 * driver calls. The pre-upgrade step widens two table-name columns and removes column-definition
 * metadata for IndexRequest and ContentRef. The main step drops the ContentRef table and, on
 * Oracle, converts a replication sequence. indexRequestUpgrade moves IndexRequest rows into
 * IndexRequests in seqnum_identity batches, copying and then deleting each batch inside one
 * callback run by UpgradeSchema, and drops the old table once it is empty. Helper objects come
 * from getInstance factories keyed by DB context and revision prefix, and every database statement
 * is closed in a finally block.
 */
package com.fentanix.engine.upgrade.db;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.schema.TableDef;

import java.util.Iterator;

public class UpgradeSchema450To451 extends UpgradeDb {
	private UpgradeSchema upgradeSchema;
	private UpgradeTableColumnDefinition upgradeTableColumnDefinition;  
	
	/**
	 * Resolves both helpers for the same store, context and prefix, so every later step works
	 * against one schema view.
	 */
	private UpgradeSchema450To451(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
		super(objectStoreName, dbContext, inRevisionPrefix);
		upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
		upgradeTableColumnDefinition = UpgradeTableColumnDefinition.getInstance(objectStoreName, dbContext, inRevisionPrefix);		
	}

	/**
	 * Builds a new object only when needsCreateInstance asks for one for this context, prefix and
	 * class. Otherwise null is passed on, and the inherited getInstance supplies the result for
	 * that key.
	 */
	public static UpgradeSchema450To451 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
		UpgradeSchema450To451 upgradeSchema450To451 = null;
		if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema450To451.class)) {
			upgradeSchema450To451 = new UpgradeSchema450To451(objectStoreName, dbContext, inRevisionPrefix);
		}
		
		return getInstance(dbContext, inRevisionPrefix, UpgradeSchema450To451.class, 
				upgradeSchema450To451);
	} 
	
	/**
	 * Resizes the name columns and then clears the IndexRequest and ContentRef column definitions.
	 * It only removes metadata and leaves the ContentRef table itself to miscSchemaChange450To451.
	 */
	public void miscSchemaChangePre450To451() {
		
		if (logger.isSummaryTraceEnabled()){
			logger.traceSummary("performing 450 to 451 db pre-upgrade.");
		}
		
		resizeTableName(); 
		
		indexRequestPreUpgrade();		
		
		singleInstancingPreUpgrade();
		
		if (logger.isSummaryTraceEnabled()){
			logger.traceSummary("done 450 to 451 db pre-upgrade.");
		}
	}
	
	public void miscSchemaChange450To451() {
		
		if (logger.isSummaryTraceEnabled()){
			logger.traceSummary("performing 450 to 451 db upgrade.");			
		}
		
		singleInstancingUpgrade();
		
		// Only Oracle gets this step. It borrows the 401-to-450 helper to convert replsequence,
		// which backs ReplicationQueue.seqnum_identity.
		if(DatabaseType.ORACLE.equals(dbContext.getDBType())){
	
			UpgradeSchema401To450 upgradeSchema401To450 = 
				UpgradeSchema401To450.getInstance(objectStoreName, dbContext, inRevisionPrefix);
			
			upgradeSchema401To450.oracleSequenceToBigint(dbContext, "replsequence", "ReplicationQueue", "seqnum_identity");			
		}	
					
		if (logger.isSummaryTraceEnabled()){
			logger.traceSummary("done 450 to 451 db upgrade.");
		}
	}
	
	private void resizeTableName(){
		// Both the column-definition and the table-definition name columns get the same length of
		// 30, which keeps them equal.
		upgradeSchema.resizeStringColumn("ColumnDefinition", "dbg_table_name", 30);
		upgradeSchema.resizeStringColumn("TableDefinition", "table_name", 30);		
	}
	
	private void singleInstancingPreUpgrade() {
		upgradeSchema.dropTableColumnDefinition("ContentRef");
	}

	private void singleInstancingUpgrade() {
		// Drops the physical ContentRef table, which completes the metadata removal done in
		// singleInstancingPreUpgrade.
		upgradeSchema.dropTableIfExists("ContentRef", false);
	}
	
	private void indexRequestPreUpgrade() {
		// Clears only the column-definition metadata for IndexRequest. The table itself stays
		// until indexRequestUpgrade has emptied and dropped it.
		upgradeSchema.dropTableColumnDefinition("IndexRequest");
	}
	
	public void indexRequestUpgrade() {
		String tableName = "IndexRequest";			
		
		// A missing table ends the method quietly, so running it again after a finished upgrade,
		// which dropped the emptied IndexRequest, does nothing.
		if(!upgradeSchema.tableExists(tableName)){
			if (logger.isSummaryTraceEnabled()){
				logger.traceSummary(tableName +" table doesn't exist. It may have been upgraded.");
			}
			return;
		}
		// The copy must come before the emptiness check, because the table is dropped only after
		// the batches have copied or deleted its rows.
		copyToIndexRequests();
		dropIndexRequestIfEmpty();	
	}
	
	@SuppressWarnings("unchecked")
	public void ddStateUpgrade(){
		// Scans the loaded table definitions for DDState, matched without regard to case, and
		// upgrades its system columns once. If no definition matches, nothing happens.
		Iterator<TableDef> iterTables = tableMetadata.getTableDefs().iterator();
        while (iterTables.hasNext()) 
        {
            TableDef tableDef = iterTables.next();
            String tableName =  tableDef.getName();
            if ("DDState".equalsIgnoreCase(tableName)) {
            	upgradeTableColumnDefinition.upgradeSystemColumns(tableDef);
            	break;
            }
        }
	}
	
	public boolean isDDStateUpgraded() {
		// Uses the presence of the DDState.last_purge_time column as the test for the upgraded
		// state.
		return upgradeSchema.columnExists("DDState", "last_purge_time");
	}		


	private void dropIndexRequestIfEmpty() {
				
		UpgradeSchema.UpgradeDbCallBack cb = new UpgradeSchema.UpgradeDbCallBack(){
			public Object doIn(DBContext _dbContext) {
				DBStatement stmt = new DBStatement(_dbContext);
				// Counts the rows first and runs the drop only when the count is zero. Rows
				// outside the copied range, such as rows added after the maximum was read,
				// therefore keep the table in place.
				String countSql = "select count(*) from "+ stmt.getQualifiedDBObjectName("IndexRequest");
				String dropIndexRequest = "drop table "+ stmt.getQualifiedDBObjectName("IndexRequest");
				try {
					if (logger.isSummaryTraceEnabled()) {
						logger.traceSummary("checking if IndexRequest table is empty.");
					}
					stmt.addSQL(countSql);
					DBResult result = stmt.execute();
					result.nextRow();
					int count = result.getInt(0);
					stmt.close();
					if (count == 0){
						if (logger.isSummaryTraceEnabled()) {
							logger.traceSummary("IndexRequest table is empty, to drop the table.");
						}
						stmt = new DBStatement(_dbContext, true);
						stmt.addSQL(dropIndexRequest);
						stmt.execute();
					} else {
						if (logger.isSummaryTraceEnabled()) {
							logger.traceSummary("IndexRequest table is not empty.");
						}
					}
					
				} finally {
				    stmt.close();
				}
				return null;
			}
		};
		
		// The error text goes to executeDdl together with the callback, which holds the count and
		// the conditional drop.
		String errorMessage = "trying to drop IndexRequest table failed.";
		upgradeSchema.executeDdl(cb, errorMessage);
	}

	private void createIndexSeqnumIdentityIfNotExists() {
		final String indexName = dbContext.getIndexName("IR", "seqnum_id", "idx");
		final String tableName = "IndexRequest";
		final String columnName = "seqnum_identity";
		
		// create index will fail if it exists in mssql 
		if(DatabaseType.MSSQL.equals(dbContext.getDBType()) && tableMetadata.existsIndex(dbContext, "IndexRequest", indexName)){
			return;
		}
		
		String errorMessage = "can't create index on IndexRequest.seqnum_identity";
		// The callback builds the index name, qualified on every database except MSSQL, and
		// creates the index inside executeInLt.
		UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack(){

			public Object doIn(DBContext _dbContext) {
				
				DBStatement stmt = new DBStatement(_dbContext, true);
		
				String qualifiedIndexName = indexName;
				//qualifed index for all db but mssql
				if(!DatabaseType.MSSQL.equals(_dbContext.getDBType())){
					qualifiedIndexName = stmt.getQualifiedDBObjectName(qualifiedIndexName);
				}
				
				// Produces create index <name> on <qualified table> (seqnum_identity). The column
				// name itself is not qualified.
				String sql = "create index "+ qualifiedIndexName +" on "+ stmt.getQualifiedDBObjectName(tableName) + " (" +  columnName + ")" ;
				try {
					stmt.addSQL(sql);
					if (logger.isSummaryTraceEnabled()) {
						logger.traceSummary(sql);
					}
					stmt.execute();				
					
				} catch (EngineRuntimeException e)	{
					// On databases other than MSSQL, an existing index shows up as DB_NOT_UNIQUE.
					// That code is logged and swallowed so the step can be repeated, and any other
					// failure is rethrown.
					if (ExceptionCode.DB_NOT_UNIQUE.equals(e.getExceptionCode())) {
						if (logger.isSummaryTraceEnabled()) {							
							logger.traceSummary("Index "+indexName+" in table "+tableName +" already exists.");
						}
					} else {
						throw e;
					}
				} finally {
				    stmt.close();
				}
		
				return null;
			
			}
			
		};
			
		upgradeSchema.executeInLt(upgradeDbCallBack, errorMessage);
	}
	
	/**
	 * insert into IndexRequests from IndexRequest 
	 */
	public void copyToIndexRequests(){
		
		// The index on seqnum_identity is in place before the min, max and per-batch range queries
		// below filter on that column.
		createIndexSeqnumIdentityIfNotExists();

		DBStatement stmt = new DBStatement(dbContext);
		long min;
		long max;
		try {
			// try to determine if there is anything the IndexRequest
			stmt.addSQL("select min(seqnum_identity) from "
					+ stmt.getQualifiedDBObjectName("IndexRequest"));
			DBResult result = stmt.execute();
			if (result.nextRow()) {
				// The smallest seqnum_identity becomes the start of the first batch, and together
				// with max it bounds the copy loop.
				min = result.getLong(0);
			} else {
				// no row in the index
				if (logger.isSummaryTraceEnabled()) {
					logger.traceSummary("no row of IndexRequest to copy.");
				}
				return;
			}
			stmt.close();
			// determine the upper bound of the range to copy
			stmt = new DBStatement(dbContext);
			stmt.addSQL("select max(seqnum_identity) from "
					+ stmt.getQualifiedDBObjectName("IndexRequest"));

			result = stmt.execute();
			if (result.nextRow()) {
				max = result.getLong(0);
			} else {
				// a minimum was found above, so a maximum is expected here
				logger.error("No max seqnum_identity found.");
				throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
			}
		} finally {
			stmt.close();
		}
		
		// copy in batches of seqnum_identity ranges
		while (min <= max) {
			long lowEnd = min;
			// A batch spans at most 20001 ids because both ends are inclusive. With min 1 and max
			// 50000 the ranges are 1-20001, 20002-40002 and 40003-50000, and min = highEnd + 1
			// moves past max to end the loop.
			long highEnd = Math.min(min + 20000, max);
			copyBetweenInclusive(lowEnd, highEnd);
			min = highEnd + 1;
		}
	}

	/**
	 * Builds a database-specific insert-select for one seqnum_identity range, then deletes that
	 * same range from IndexRequest within the same callback.
	 */
	private void copyBetweenInclusive(final long min, final long max) {
		
		String errorMessage = "can't copy data from IndexRequest to IndexRequests for seqnum_identity between "+min+" and "+max;
		
		UpgradeSchema.UpgradeDbCallBack copyIRToIRs = new UpgradeSchema.UpgradeDbCallBack() {
			@SuppressWarnings("fallthrough")
			public Object doIn(DBContext _dbContext) {
				
				String qualifiedIndexRequests = _dbContext.getQualifiedDBObjectName("IndexRequests");
				String qualifiedIndexRequest = _dbContext.getQualifiedDBObjectName("IndexRequest");
				String qualifiedCisequence = _dbContext.getQualifiedDBObjectName("cisequence");
				String qualifiedVerityCollection = _dbContext.getQualifiedDBObjectName("VerityCollection");

				StringBuffer stringBuffer = new StringBuffer();
								
				// Every branch joins VerityCollection to take index_area_id from vc.parent_id and
				// skips operation 3. Branch 1 leaves seqnum_identity out for IndexRequests to
				// supply. Branches 2 and 3 draw it from cisequence with their own nextval syntax,
				// and branch 2 does so through a wrapping subquery.
				switch (_dbContext.getDBType().getValue()) {
				case 1:
					stringBuffer.append("insert into " + qualifiedIndexRequests
							+ " (target_id, target_id_class, operation, "
							+ "indexation_id, index_area_id, status, request_time, retry_count, "
							+ "element_sequence_number, retrieval_name_ext, index_job_id) ");
					stringBuffer.append("select ir.target_id, ir.target_id_class, ir.operation, ir.indexation_id, vc.parent_id, ir.status, ir.request_time, ir.retry_count, ir.element_sequence_number, ir.retrieval_name_ext, ir.index_job_id ");
					stringBuffer.append("from " + qualifiedIndexRequest
							+ " ir inner join " + qualifiedVerityCollection
							+ " vc on " + "ir.indexation_id = vc.object_id ");
					stringBuffer.append("where ir.operation != 3 and "
							+ "ir.seqnum_identity >= " + min + " "
							+ "and ir.seqnum_identity <= " + max + " ");
					stringBuffer.append("order by ir.seqnum_identity");
					break;
				case 2:
					stringBuffer.append("insert into " + qualifiedIndexRequests
							+ " (seqnum_identity, target_id, target_id_class, operation, "
							+ "indexation_id, index_area_id, status, request_time, retry_count, "
							+ "element_sequence_number, retrieval_name_ext, index_job_id) ");
					stringBuffer.append("select " + qualifiedCisequence
							+ ".nextval, x.* from (");
					stringBuffer.append("select ir.target_id, ir.target_id_class, ir.operation, ir.indexation_id, vc.parent_id, ir.status, ir.request_time, ir.retry_count, ir.element_sequence_number, ir.retrieval_name_ext, ir.index_job_id ");
					stringBuffer.append("from " + qualifiedIndexRequest
							+ " ir inner join " + qualifiedVerityCollection
							+ " vc on " + "ir.indexation_id = vc.object_id ");
					stringBuffer.append("where ir.operation != 3 and "
							+ "ir.seqnum_identity >= " + min + " "
							+ "and ir.seqnum_identity <= " + max + " ");
					stringBuffer.append("order by ir.seqnum_identity");
					stringBuffer.append(" ) x");
					break;
				case 3:
					stringBuffer.append("insert into " + qualifiedIndexRequests
							+ " (seqnum_identity, target_id, target_id_class, operation, "
							+ "indexation_id, index_area_id, status, request_time, retry_count, "
							+ "element_sequence_number, retrieval_name_ext, index_job_id) ");
					stringBuffer.append("select nextval for " + qualifiedCisequence + ", "
							+ "ir.target_id, ir.target_id_class, ir.operation, "
							+ "ir.indexation_id, vc.parent_id, ir.status, ir.request_time, ir.retry_count, "
							+ "ir.element_sequence_number, ir.retrieval_name_ext, ir.index_job_id ");
					stringBuffer.append("from " + qualifiedIndexRequest
							+ " ir inner join " + qualifiedVerityCollection
							+ " vc on " + "ir.indexation_id = vc.object_id ");
					stringBuffer.append("where ir.operation != 3 and "
							+ "ir.seqnum_identity >= " + min + " "
							+ "and ir.seqnum_identity <= " + max + " ");
					stringBuffer.append("order by ir.seqnum_identity");
					
				default:
					break;
				}
				
				String copyData = stringBuffer.toString();
						
				// The delete covers the whole range with no join and no operation filter. Rows
				// with operation 3, or with no matching VerityCollection row, are therefore
				// removed without being copied.
				String deleteData = "delete from " + qualifiedIndexRequest
						+ " where seqnum_identity >= " + min + " "
						+ "and seqnum_identity <= " + max;

				DBStatement stmt = new DBStatement(_dbContext);
				
				try {
					
					stmt.addSQL(copyData);	
					
					if (logger.isSummaryTraceEnabled()) {
						logger.traceSummary(stmt.getSQL());
					}
					stmt.execute();
					// Closing here before the variable is reassigned leaves the finally block to
					// close only the delete statement.
					stmt.close();
			
					stmt = new DBStatement(_dbContext);	
					stmt.addSQL(deleteData);	
					
					if (logger.isSummaryTraceEnabled()) {
						logger.traceSummary(stmt.getSQL());
					}
					stmt.execute();
					
				} finally {
				    stmt.close();
				}
				
				return null;
			}
		};
		// The range written into errorMessage identifies which batch failed.
		upgradeSchema.executeInLt(copyIRToIRs, errorMessage);
	}
}
