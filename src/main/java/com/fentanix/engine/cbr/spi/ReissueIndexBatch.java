/*
 * Gathers the index requests of one move batch taken from an original cascade indexation, loads
 * the target objects they refer to, and rewrites indexation ids in the database through JDBC batch
 * statements. The static fetchObjects runs chunked IN-list queries and falls back to per-object
 * retrieval; a request whose object cannot be found is marked succeeded and dropped. setDBContext
 * must come before the add methods, which read the context and the per-table statement map it
 * creates. executeStmtBatch then runs the collected batches, and closeStmtBatch releases whatever
 * is still open. Timings and attempt counts are stored through setters and reported by
 * getMoveRequestBatchSummary.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRDispatcher;
import com.fentanix.engine.cbr.IndexRequest;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Groups reissue batch information
 *
 * Index requests are fetched in batches. Similar operations can be done on the batch instead of treating
 * each individual request.
 */ 
class ReissueIndexBatch 
{

	/**
	 * Shared by all batches; fetchObjects sends detail traces through it and the summary sends its
	 * noop warning through it.
	 */
	private static Logger logger = Logger.getLogger( ReissueIndexBatch.class, SubSystem.CBR);

	/** Original cascade indexationId from which the IndexRequests were imported. */
	private Id origCascadeIndexationId;
	private Id origIndexAreaId;	
	/**
	 * Read only to label the summary text.
	 */
	private int batchNum;

	/* list of index request objects to move */
	private List<IndexRequest> indexRequestList = new ArrayList<IndexRequest>();

	/** Associated database context. */
	private DBContext dbcntx = null;
	/** Update statement for index request table.  For the case where the request has a removal indexation id.
	 * 
	 */
	private DBStatement updateIndexRequestStmt = null;
	/** Update statement for index request table.  For the case where the request has no removal indexation id.
	 * 
	 */
	private DBStatement updateIndexRequestStmt2 = null;
	/**
	 * Delete batch statement.
	 * 
	 */
	private DBStatement deleteIndexRequestStmt = null;
	/** Update statements for the class tables of the objects, keyed by qualified table name. */
	private Map<String, DBStatementForEO> ciTableUpdateStmtMap = null;	

	/**
	 * These are stored only through the setters below; this class never measures them.
	 * batchDuration (printed as ms) and jdbcBatchCommitAttempts appear in the summary.
	 */
	private long batchDuration = 0;
	private long prepareJdbcBatchDuration = 0;
	private long commitJdbcBatchDuration = 0;
	private int jdbcBatchCommitAttempts = 0;

	/**
	 * All statements and the per-table map stay null until setDBContext is called.
	 */
	ReissueIndexBatch( Id origIndexationId, Id origIndexAreaId, int batchNum) 
	{
		this.origCascadeIndexationId = origIndexationId;	
		this.origIndexAreaId = origIndexAreaId;
		this.batchNum = batchNum;	
	}

	/**
	 * Builds a select list and a matching property filter: Id and IndexationId always, plus
	 * ContentElements and StorageArea, plus each configured text search partition property,
	 * whenever the base class or any subclass defines them. Non-failed requests are then queried
	 * in chunks. A second pass keeps each request that ends up with an object, in the map's
	 * iteration order.
	 */
	static List<IndexRequest> fetchObjects(ObjectStoreCache osc, ClassInfo baseClass, Map<Id, IndexRequest> indexRequests)
	{
		Id objectStoreId = osc.getObjectStoreId();

		String selectedProperties = "Id, IndexationId";
		PropertyFilter selectedPf = new PropertyFilter();
		selectedPf.setLevelDependents(Boolean.TRUE);
		selectedPf.addIncludeProperty(0, null, null, "Id", null);
		selectedPf.addIncludeProperty(0, null, null, "IndexationId", null);
		
		String className = baseClass.getSymbolicClassName();

		// A property defined only on a subclass still counts, so it is selected as well.
		if (baseClass.getPropertyInfoNoError(Constants.Prop_ContentElements) != null || baseClass.getSubClassProperty(Constants.Prop_ContentElements) != null) 
		{
			selectedProperties += ", ContentElements";
			selectedProperties += ", StorageArea";
			selectedPf.addIncludeProperty(0, null, null, "ContentElements", null);
			selectedPf.addIncludeProperty(0, null, null, "StorageArea", null);
		}

		// need for special handling of text search date and string partitioning objects
		String tsDatePartitioningPropName = CSEIndexAreaCache.getTextSearchPartitionDateProperty(objectStoreId);
		String tsStringPartitioningPropName = CSEIndexAreaCache.getTextSearchPartitionStringProperty(objectStoreId);			
		if ( tsDatePartitioningPropName != null && (baseClass.getPropertyInfoNoError(tsDatePartitioningPropName) != null || baseClass.getSubClassProperty(tsDatePartitioningPropName) != null)) 
		{
			selectedProperties += ", " + tsDatePartitioningPropName;
			selectedPf.addIncludeProperty(0, null, null, tsDatePartitioningPropName, null);
		}
		if ( tsStringPartitioningPropName != null && (baseClass.getPropertyInfoNoError(tsStringPartitioningPropName) != null || baseClass.getSubClassProperty(tsStringPartitioningPropName) != null)) 
		{
			selectedProperties += ", " + tsStringPartitioningPropName;
			selectedPf.addIncludeProperty(0, null, null, tsStringPartitioningPropName, null);
		}

		// A value of 0 makes the check below true for every id, so each query carries one id. A
		// negative value makes the ArrayList constructor throw.
		int selectSize = ConfigValueLookup.getValueAsInt("CBR.TS.ReissueIndexSelectSize", 100);

		List<Id> idsToRetrieve = new ArrayList<Id>(selectSize);
		int numObjs = 0;
		for (IndexRequest ir : indexRequests.values()) 
		{
			// Failed requests are skipped here and again in the second pass, so they never get an
			// object and never appear in the result.
			if (ir.getResult() == IndexRequest.ResultFailed) 
				continue;

			idsToRetrieve.add(ir.getTargetId());
			// The increment runs before the check, so a chunk holds selectSize ids. With the
			// default of 100, a chunk holds 100 ids.
			if (++numObjs >= selectSize) 
			{
				fetchObjects(objectStoreId, indexRequests, idsToRetrieve, selectedProperties, selectedPf, className);
				numObjs = 0;
				idsToRetrieve = new ArrayList<Id>(selectSize);
			}
		}

		// Flushes the last partial chunk. For example, 250 usable requests with size 100 give
		// queries of 100, 100 and 50 ids. A zero count means the last chunk was already sent.
		if (numObjs > 0) 
			fetchObjects(objectStoreId, indexRequests, idsToRetrieve, selectedProperties, selectedPf, className);

		List<IndexRequest> fetchedObjects = new ArrayList<IndexRequest>(indexRequests.size());

		// ClassInfo is looked up only when the class id differs from the previous request's, so
		// consecutive requests of one class share a lookup.
		Id lastClassId = Id.ZERO_ID;
		Id classId = null;
		ClassInfo ci = null;
		for (IndexRequest ir : indexRequests.values()) 
		{
			if (ir.getResult() == IndexRequest.ResultFailed) 
				continue;

			classId = ir.getTargetIdClass();
			if (!classId.equals(lastClassId)) 
			{
				ci = osc.getClassInfoNoError(classId);
				lastClassId = classId;
			}

			// A null object means the chunked query did not return this target, so it is read
			// again by id using the concrete class info and the same filter.
			EngineObjectImpl eo = ir.getEo();
			if (eo == null) 
			{
				if (logger.isDetailTraceEnabled()) 
					logger.traceDetail("ReissueIndexBatch.fetchObjects: AdHocClassRetreiver failed to retrieve " + ir.getTargetId() + "; className="+ci.getSymbolicClassName()+" so attempting to retrieve explicityly using IndependentClassRetriever");
				
				eo = (EngineObjectImpl) IndependentClassRetriever.getObjectById( osc, ci, ir.getTargetId(), selectedPf, selectedPf, true, false);
				if (eo == null) 
				{
					// since object was not found, that must mean it is deleted. 
					if (logger.isDetailTraceEnabled()) 
						logger.traceDetail("Engine object null on reissue request.  Assuming it has been deleted and removing request for object Id="+ir.getTargetId());
					
					// A target that cannot be read is treated as deleted: the request is closed as
					// succeeded with a note and left out of the returned list.
					ir.setResult(IndexRequest.ResultSucceeded);
					ir.setNote("Index not open, object not found, assume object deleted");
					continue;
				}
				ir.setEo(eo);
			}
			fetchedObjects.add(ir);
		}
		return fetchedObjects;
	}


	/**
	 * Runs one ad hoc query with an Id IN list and attaches each returned object to its request.
	 * The map must be keyed by target id, because results are matched back by eo.getObjectId().
	 */
	private static void fetchObjects(Id objectStoreId, Map<Id, IndexRequest> indexRequests, List<Id> idsToRetrieve, String selectedProperties, PropertyFilter selectedPf, String className)
	{
		String objectIdInList = objectIdsToString(idsToRetrieve);

		// Build select statement based off of IN list from previous section.
		IndependentObjectSet ios = AdHocClassRetriever.fetchObjects(objectStoreId, 
				"select " + selectedProperties + " from " + className + " where Id in " + objectIdInList, 
				selectedPf, idsToRetrieve.size(), false, true, false );

		Iterator it = ios.iterator();
		while ( it.hasNext()) 
		{
			EngineObjectImpl eo = (EngineObjectImpl)it.next();

			// now look up the index request using object id.
			IndexRequest ir = indexRequests.get(eo.getObjectId());
			ir.setEo(eo);
		}
	}

	/**
	 * Renders ids as a parenthesised comma list; two ids give "(id1, id2)". Callers here pass only
	 * non-empty chunks, so "()" never reaches the query.
	 */
	private static String objectIdsToString( List<Id> idsToRetrieve )
	{
		StringBuffer objectIdInList = new StringBuffer();
		int numObjs = 0;
		objectIdInList.append("(");
		Iterator<Id> iter = idsToRetrieve.iterator();
		while (iter.hasNext()) 
		{
			Id objectId = iter.next();
			if (numObjs > 0) 
			{
				objectIdInList.append(", ");
			}
			objectIdInList.append(objectId.toString());
			numObjs++;
		}
		objectIdInList.append(")");

		return objectIdInList.toString();
	}

	/**
	 * Requests queued by the caller for this batch; the summary and the id list both read this
	 * list.
	 */
	void addToMoveRequestList(IndexRequest batchItem) 
	{
		indexRequestList.add(batchItem);
	}

	/**
	 * Returns the live list, so later changes to it show up in the summary.
	 */
	List<IndexRequest> getMoveRequestList() 
	{
		return indexRequestList;
	}

	int getMoveRequestListSize() 
	{
		return indexRequestList.size();
	}

	/**
	 * return a string of all object Ids in move transaction.
	 * @return list of all object Ids for move 
	 */
	String getMoveRequestListIds() 
	{
		// Gives a comma-separated list of the requests' object ids, or an empty string for an
		// empty batch.
		StringBuffer idsInBatch = new StringBuffer();
		boolean first = true;
		for (IndexRequest indexRequestsForEOBatchItem : indexRequestList)
		{
			if (!first) 
				idsInBatch.append(", ");
			idsInBatch.append(indexRequestsForEOBatchItem.getObjectId().toString());
			first = false;
		}
		return idsInBatch.toString();
	}

	/**
	 * information to describe batch status
	 * @return summary string for batch.  can be used for logging administration messages.
	 */
	String getMoveRequestBatchSummary() 
	{
		// now summarize return results of IndexRequest table updates
		int numFailed = 0;
		// A failed or succeeded result is counted as such. Otherwise the request's operation is
		// tallied, and any operation other than create, update or delete counts as a noop, with
		// its object id recorded. For example, 2 failed, 3 succeeded and 5 pending creates give
		// success=3; failures=2; moved creates=5.
		int numSuccess = 0;
		int numCreate = 0, numDelete = 0, numUpdate = 0, numNoop = 0;
		StringBuffer noopRequests = null;
		for (IndexRequest ir : indexRequestList) 
		{
			if (ir.getResult() == IndexRequest.ResultFailed) 
			{
				numFailed++;
			}
			else if (ir.getResult() == IndexRequest.ResultSucceeded)
			{
				numSuccess++;
			}
			else
			{				
				int returnOp = ir.getOperation();				
				switch (returnOp) 
				{
				case IndexRequest.OperationCreate:
					numCreate++;
					break;
				case IndexRequest.OperationUpdate:
					numUpdate++;
					break;
				case IndexRequest.OperationDelete:
					numDelete++;
					break;
				default:
					numNoop++;
					if (noopRequests == null) 
						noopRequests = new StringBuffer("Move request");
					noopRequests.append(" ");
					noopRequests.append(ir.getObjectId());
					break;
				}
			}
		}

		StringBuffer summary = new StringBuffer("Move index batch for original index " + origCascadeIndexationId+" batch="+batchNum+"; containing " + indexRequestList.size() +" index requests resulted in ");
		if (numNoop > 0)
		{
			// Logs the fixed prefix, before the counts are appended, together with the noop ids.
			// Each call to this method logs the warning again.
			logger.warn(summary+"NOOPs for objectIds: "+noopRequests);
		}
		summary.append("success=");
		summary.append(numSuccess);
		summary.append("; failures=");
		summary.append(numFailed);
		summary.append("; moved creates=");
		summary.append(numCreate);
		summary.append("; moved deletes=");
		summary.append(numDelete);
		summary.append("; moved updates=");
		summary.append(numUpdate);
		summary.append("; moved noops=");
		summary.append(numNoop);
		summary.append(" Move update duration for batch: ");
		summary.append(batchDuration);
		summary.append(" ms with ");
		// The stored attempt counter is printed exactly as set.
		summary.append(jdbcBatchCommitAttempts);
		summary.append(" retries.");
		return summary.toString();
	}

	/**
	 * set batch statement updater to specified DB Context
	 * @param dbcntx - DB Context
	 */
	void setDBContext(DBContext dbcntx)
	{
		// The old statements are closed before the map is replaced, because closeStmtBatch walks
		// the old map and then nulls it. The fresh empty map lets addStmtUpdateEOIndexationId run.
		this.dbcntx = dbcntx;

		closeStmtBatch();

		ciTableUpdateStmtMap = new HashMap<String, DBStatementForEO>();		
	}

	/**
	 * update IndexRequest with new index
	 * adds the request to the batch statement matching whether it has a removal indexation id
	 * @param ir - batch item to add to update statement
	 */
	void addStmtUpdateIndexRequest(IndexRequest ir) 
	{
		// Two statements are kept because a missing removal id is written as a SQL NULL literal,
		// with one fewer placeholder. Each statement is prepared on first use under the current
		// context and reused for every later row. Bindings follow placeholder order: status,
		// operation, indexation_id, removal id if present, index_area_id, seqnum_identity.
		Id removalIndexationId = ir.getRemovalIndexationId();
		DBStatement stmt;
		if (removalIndexationId == null) 
		{	
			if (updateIndexRequestStmt2 == null) 
			{
				updateIndexRequestStmt2 = new DBStatement(dbcntx);
				updateIndexRequestStmt2.addSQL("UPDATE " + getIndexRequestTableName() + " set status = ?, operation = ?, indexation_id = ?, removal_indexation_id = NULL, index_area_id = ? WHERE seqnum_identity = ?");
				CBRDispatcher.addDeleteOrUpdateHint(updateIndexRequestStmt2);
			}
			stmt = updateIndexRequestStmt2;
		}
		else 
		{
			if (updateIndexRequestStmt == null) 
			{
				updateIndexRequestStmt = new DBStatement(dbcntx);
				updateIndexRequestStmt.addSQL("UPDATE " + getIndexRequestTableName() + " set status = ?, operation = ?, indexation_id = ?, removal_indexation_id = ?, index_area_id = ? WHERE seqnum_identity = ?");
				CBRDispatcher.addDeleteOrUpdateHint(updateIndexRequestStmt);
			}
			stmt = updateIndexRequestStmt;
		}

		stmt.addInBinding(ir.getStatus());
		stmt.addInBinding(ir.getOperation());
		stmt.addInBinding(ir.getIndexationId());
		// Skipping this binding keeps the five placeholders of the NULL variant aligned.
		if (removalIndexationId != null) 
			stmt.addInBinding(removalIndexationId);		

		stmt.addInBinding(ir.getIndexAreaId());
		stmt.addInBinding(ir.getSeqnumIdentity());	
		stmt.addBatch();
	}

	/**
	 * update the value of the IndexationId property in the specified class table
	 * @param origTableName
	 * @param ir
	 * @param ipc
	 */
	void addStmtUpdateEOIndexationId(String origTableName, IndexRequest ir, IndexPairsCache ipc)
	{
		// One statement is kept per qualified table. The WHERE clause also matches the indexation
		// id read at fetch time, so a row updates only if the object still carries that id;
		// executeStmtBatch treats any other row count as a changed object.
		String tableName = dbcntx.getQualifiedDBObjectName(origTableName);	

		DBStatementForEO stmtForTable = ciTableUpdateStmtMap.get(tableName);
		if (stmtForTable == null) 
		{	
			DBStatement stmt = new DBStatement(dbcntx);

			stmt.addSQL("UPDATE " + tableName + " set indexation_id = ? where object_id = ? and indexation_id = ? ");
			stmtForTable = new DBStatementForEO(stmt);
			ciTableUpdateStmtMap.put(tableName, stmtForTable);
		}

		Id indexationId = ir.getIndexationId();
		// Needs the object attached by fetchObjects, with IndexationId included in its property
		// filter.
		Id indexationIdEO = ir.getEo().getProperties().getIdValue("IndexationId");

		// With a pairs cache that has an entry for the object's current indexation id, the new id
		// becomes getDualId(entry.mVerityId, new id). Otherwise the request's indexation id is
		// written unchanged.
		if (ipc != null) 
		{
			IndexPairsCache.Entry dualIdEntry = ipc.getEntry(indexationIdEO);
			if ( dualIdEntry != null ) 
			{
				indexationId = ipc.getDualId(dualIdEntry.mVerityId, indexationId);
			}
		}

		DBStatement stmt = stmtForTable.getStatement();
		// The request is recorded in the same order as addBatch, so result index i of executeBatch
		// maps back to getIndexRequest(i).
		stmtForTable.addIndexRequest(ir);
		stmt.addInBinding(indexationId);
		stmt.addInBinding(ir.getTargetId());
		stmt.addInBinding(indexationIdEO);
		stmt.addBatch();
	} 

	/**
	 * execute tables individual batch statements, and capture results as individual failures or 
	 * batch failure.
	 */
	void executeStmtBatch() 
	{
		// Runs the index request table batches first, then each class table batch. Every statement
		// is closed and nulled once it has run. If an exception is thrown partway, the later
		// statements and the map stay in place for closeStmtBatch.
		if (updateIndexRequestStmt != null) 
		{
			updateIndexRequestStmt.executeBatch();
			updateIndexRequestStmt.close();
			updateIndexRequestStmt = null;
		}
		if (updateIndexRequestStmt2 != null) 
		{
			updateIndexRequestStmt2.executeBatch();
			updateIndexRequestStmt2.close();
			updateIndexRequestStmt2 = null;
		}

		if (deleteIndexRequestStmt != null) 
		{
			deleteIndexRequestStmt.executeBatch();
			deleteIndexRequestStmt.close();
			deleteIndexRequestStmt = null;
		}

		if (ciTableUpdateStmtMap != null) 
		{
			Collection<DBStatementForEO> stmtForTable = ciTableUpdateStmtMap.values();
			Iterator<DBStatementForEO> iter = stmtForTable.iterator();
			StringBuffer failureEoIds = null;
			StringBuffer failureEoClasses = null;			
			while (iter.hasNext())
			{
				DBStatementForEO stmtForEo = iter.next();				
				DBStatement stmt = stmtForEo.getStatement();
				int [] numUpdates = stmt.executeBatch();
				stmt.close();
				int numExpectedUpdates = stmtForEo.getNumObjects();				

				// A missing or mis-sized count array means results cannot be paired with requests,
				// so the whole batch is rejected.
				if (numUpdates == null || numUpdates.length != numExpectedUpdates) 
				{
					throw new EngineRuntimeException( ExceptionCode.CBR_TS_REISSUE_INDEX_REQUEST_FAILED, new Object[] { origCascadeIndexationId });
				}

				// verify that there are no update issues
				for (int i=0; i<numUpdates.length; i++)
				{
					switch (numUpdates[i])
					{
					case Statement.SUCCESS_NO_INFO: // update was valid, but row count not returned
						break;
					case Statement.EXECUTE_FAILED:
						throw new EngineRuntimeException( ExceptionCode.CBR_TS_REISSUE_INDEX_REQUEST_FAILED, new Object[] { origCascadeIndexationId });
					default:
						// gather object information of the objects the failed
						if (numUpdates[i] != 1)
						{
							if (failureEoIds == null)
								failureEoIds = new StringBuffer();
							else
								failureEoIds.append(", ");
							failureEoIds.append(stmtForEo.getObjectId(i));
							if (failureEoClasses == null)
								failureEoClasses = new StringBuffer();
							else
								failureEoClasses.append(", ");
							failureEoClasses.append(stmtForEo.getObjectClass(i));
							IndexRequest ir = stmtForEo.getIndexRequest(i);
							ir.setResult(IndexRequest.ResultSucceeded);
							ir.setNote("Index not open, IndexationId of move request != IndexationId of object, assume IndexJob has reissued it.");
						}

						break;
					}

				}
			}
			// Requests were already marked succeeded above, so a caller catching this still sees
			// their results and notes.
			if ( failureEoIds != null)
			{
				EngineRuntimeException cause = new EngineRuntimeException( ExceptionCode.E_OBJECT_MODIFIED, new Object[] { failureEoIds, failureEoClasses });
				throw new EngineRuntimeException( cause, ExceptionCode.CBR_TS_REISSUE_INDEX_REQUEST_FAILED, new Object[] { this.origCascadeIndexationId });
			}
			// Only a fully checked run clears the map, so a later addStmtUpdateEOIndexationId
			// needs setDBContext again.
			ciTableUpdateStmtMap = null;
		}
	}

	/**
	 * Make sure all the statements are closed.  
	 */
	void closeStmtBatch() 
	{
		// Every close error is swallowed so that one bad statement cannot keep the rest open.
		// Fields are nulled, so repeated calls do nothing.
		if (updateIndexRequestStmt != null) 
		{
			try 
			{
				updateIndexRequestStmt.close();
			}
			catch (Throwable e) {  /* nothing we can do */   }
			updateIndexRequestStmt = null;
		}
		if (updateIndexRequestStmt2 != null) 
		{
			try 
			{
				updateIndexRequestStmt2.close();
			}
			catch (Throwable e) {  /* nothing we can do */   }
			updateIndexRequestStmt2 = null;
		}
		if (deleteIndexRequestStmt != null) 
		{
			try
			{
				deleteIndexRequestStmt.close();
			}
			catch (Throwable e) {  /* nothing we can do */   }
			deleteIndexRequestStmt = null;
		}
		if (ciTableUpdateStmtMap != null) 
		{
			Collection<DBStatementForEO> stmtForTable = ciTableUpdateStmtMap.values();
			Iterator<DBStatementForEO> iter = stmtForTable.iterator();
			while (iter.hasNext()) 
			{
				DBStatementForEO stmtForEo = iter.next();
				DBStatement stmt = stmtForEo.getStatement();
				try 
				{
					stmt.close();
				}
				catch (Throwable e) {  /* nothing we can do */}
			}
			ciTableUpdateStmtMap = null;
		}
	}

	/**
	 * Helper function to get the qualified index request table name.
	 * @return qualified name of index request table in database.
	 */
	private String getIndexRequestTableName()
	{
		// Qualified by the current context, so setDBContext must have run first.
		return dbcntx.getQualifiedDBObjectName("IndexRequests");
	}
	/**
	 * Plain accessors for the stored timing values and attempt count.
	 */
	long getPrepareJdbcBatchDuration()
	{
		return prepareJdbcBatchDuration;
	}
	void setPrepareJdbcBatchDuration(long prepareJdbcBatchDuration)
	{
		this.prepareJdbcBatchDuration = prepareJdbcBatchDuration;
	}

	long getCommitJdbcBatchDuration()
	{
		return commitJdbcBatchDuration;
	}
	void setCommitJdbcBatchDuration(long commitJdbcBatchDuration)
	{
		this.commitJdbcBatchDuration = commitJdbcBatchDuration;
	}

	int getJdbcBatchCommitAttempts()
	{
		return jdbcBatchCommitAttempts;
	}
	void setJdbcBatchCommitAttempts(int jdbcBatchCommitAttempts)
	{
		this.jdbcBatchCommitAttempts = jdbcBatchCommitAttempts;
	}

	long getBatchDuration()
	{
		return batchDuration;
	}
	void setBatchDuration(long batchDuration)
	{
		this.batchDuration = batchDuration;
	}
	
	/**
	 * Pairs one class table statement with its requests in addBatch order. This lets result index
	 * i of executeBatch be traced to the object id, class and request of row i.
	 */
	class DBStatementForEO
	{
		DBStatement stmt;
		ArrayList<IndexRequest> eoBatchItems = new ArrayList<IndexRequest>();
		
		DBStatementForEO(DBStatement stmt)
		{
			this.stmt = stmt;
		}
		void addIndexRequest(IndexRequest ir)
		{
			eoBatchItems.add(ir);
		}
		DBStatement getStatement()
		{
			return stmt;
		}
		Id getObjectId( int idx )
		{
			IndexRequest batchItem = eoBatchItems.get(idx);
			return batchItem.getObjectId();
		}
		/**
		 * Uses the loaded object's class name when an object is attached, else the target class id
		 * as text.
		 */
		String getObjectClass( int idx )
		{
			IndexRequest batchItem = eoBatchItems.get(idx);
			EngineObject eo = batchItem.getEo();
			if (eo != null)
				return eo.getClassName();
			return batchItem.getTargetIdClass().toString();
		}		
		IndexRequest getIndexRequest( int idx )
		{
			return eoBatchItems.get(idx);
		}
		int getNumObjects()
		{
			return eoBatchItems.size();
		}
	}
}
