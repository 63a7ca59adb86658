/*
 * Upgrades security for an object store in batches. It reads Relationship rows in object_id order
 * and, for each row that propagates security, sets security_folder_id on the DocVersion or Generic
 * rows at the relationship's head, but only where that column is still null. execute handles one
 * queue item: it reads the last processed id from the item's QueuedObject property and calls
 * upgradeChunk. It then either queues a new item carrying the last id read, or calls finish when a
 * batch reads no rows. finish marks the task completed in DDState and registers a listener that
 * flushes the object store cache and records the new state in memory. Progress between items is
 * carried only by the id passed in each queued item.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SecurityPropagationQueueItemImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.upgrade.UpgradeLogger;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;

public class SecurityPropagationQueueItemHandler extends com.fentanix.engine.queueitem.QueueItemHandler
{
	// How many items to update at a time
	static final int batchSize = ConfigValueLookup.getValueAsInt("securityConversionBatchSize", 200);
	
	private static final Logger logger = Logger.getLogger(SecurityPropagationQueueItemHandler.class, SubSystem.AsynchronousProcessing);

	/**
	 * Each item runs as the system user, whatever principal the queue item carries.
	 */
	@Override
	protected String getPrincipalName(QueueItem item) 
	{
		return CallState.getSystemUser();
	}

	/**
	 * Processes one chunk, starting after key. A zero key gets the "starting" info message, so
	 * only the first item of the upgrade logs it.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void execute(QueueItem item, Id objectStoreId) 
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Security Upgrade - execution is starting");
		
		SecurityPropagationQueueItemImpl qi = (SecurityPropagationQueueItemImpl) item;
		RepositoryIdentity spi = (RepositoryIdentity) qi.getObjectReference();
		Property queuedObject = qi.getProperties().get("QueuedObject");
		Id key = queuedObject.getIdValue();
		
		if (logger.isInfoEnabled() && Id.ZERO_ID.equals(key))
			logger.info("Security upgrade for ObjectStore " + objectStoreId + " is starting");
		
		UpgradeLogger upLogger = AsyncUpgradeQueueItemHandler.getUpgradeLogger(objectStoreId);
		upLogger.info(AsyncUpgradeQueueItemHandler.getMessagePrefix(1) + " processing from " + key + " ...");		
		try
		{
			// upgradeChunk returns the object_id of the last row read, or null when no
			// Relationship row follows key. A non-null result queues another item even if every
			// row in the batch was skipped, so the scan still moves forward.
			key = upgradeChunk(objectStoreId, key);
			if (key != null)
			{
				queueNextChunk(objectStoreId, key);
			}
			else
			{
				finish(objectStoreId);
			}
		}
		catch (EngineRuntimeException ere)
		{
			// Log exception message in upgrade log file.
			upLogger = AsyncUpgradeQueueItemHandler.getUpgradeLogger(objectStoreId);
			upLogger.error(AsyncUpgradeQueueItemHandler.getMessagePrefix(1) + " encountered an exception.", ere);
			// Rethrown after logging so the queue item fails. In that case no next chunk is queued
			// and finish is not reached.
			throw ere;
		}
		
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Security Upgrade - execution is done");
	}
	
	/**
	 * Wraps the resume id as a Document reference only so it can travel in the QueuedObject
	 * property; execute reads back just its id value.
	 */
	private void queueNextChunk(Id osId, Id objId) 
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Security Upgrade - queue next is starting");

		GlobalIdentity objectStore = new GlobalIdentity("ObjectStore", osId);
		RepositoryIdentity ri = new RepositoryIdentity("Document", objectStore, objId);
		PropertiesImpl props = new PropertiesImpl();
		props.put(new PropertyEngineObjectImpl("QueuedObject", ri, 
				CallState.getCallContext().getConnection(), (byte) 7));

		// Submitted under the current principal's name, while getPrincipalName still runs the new
		// item as the system user.
		QueueItemManager.submitQueueItem("SecurityPropagationQueueItem", osId,
				CallState.getCallContext().getSecurityContext().getPrincipal()
						.getName(), props);
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Security Upgrade - queue next is done");
	}
	
	/**
	 * Reads up to batchSize Relationship rows whose object_id is greater than objId and collects
	 * the security updates into three JDBC-style batches. For example, with batchSize 200 and a
	 * zero objId, the 200 lowest object_ids are read and the 200th is returned as the next start
	 * key.
	 */
	private Id upgradeChunk(Id osId, Id objId)
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Security Upgrade - upgrade chunk is starting");

		DBContext updateContext = CallState.getCallContext().getDBContext(osId);
		DBStatementSelect stmt = new DBStatementSelect(updateContext);
		
		try {
	        stmt.addToSelectList("object_id");
	        stmt.addToSelectList("tail_id");
	        stmt.addToSelectList("head_id");
	        stmt.addToSelectList("head_id_class");
	        stmt.addToSelectList("version_series_id");
	        stmt.addToSelectList("propagate_security");

			stmt.setFromClause(stmt.getQualifiedDBObjectName("Relationship"));
			// The row limit only yields a contiguous range because of the order by object_id
			// below. Without that ordering, returning the last row's id could skip relationships
			// that were never read.
			stmt.setTopN(batchSize);
			
			DBInBindingList whereVals = new DBInBindingList();
			whereVals.add(objId);

			String whereClause = " object_id > ? ";
			stmt.appendOrderBy("object_id");
			stmt.setWhereClauseWithBindings(whereClause, whereVals);
			
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Security Upgrade - executing query for batch:" + stmt.getSQL());
			DBResult res = stmt.execute();
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Security Upgrade - executing query for batch is done");

			// Stays null when the query returns no rows, which is the signal execute uses to call
			// finish instead of queuing more work.
			Id object_id = null;
			Id tail_id = null;
			Id head_id = null;
			Id head_id_class = null;
			Id version_series_id = null;
	        int docVersionUpdatesCount = 0;
			DBStatement docVersionUpdates = new DBStatement(updateContext);
			// The "security_folder_id is null" condition means a rerun of the same chunk after a
			// failure leaves already-set values alone.
			docVersionUpdates.addSQL("UPDATE " + docVersionUpdates.getQualifiedDBObjectName("DocVersion") + " set security_folder_id = ? WHERE object_id = ? and security_folder_id is null ");		
	        int docVersionSeriesUpdatesCount = 0;
			DBStatement docVersionSeriesUpdates = new DBStatement(updateContext);
			// Used for heads that belong to a version series: every version in that series gets
			// the tail id as its security folder, not just the head row.
			docVersionSeriesUpdates.addSQL("UPDATE " + docVersionUpdates.getQualifiedDBObjectName("DocVersion") + " set security_folder_id = ? WHERE version_series_id = ? and security_folder_id is null ");		
	        int genericUpdatesCount = 0;
			DBStatement genericUpdates = new DBStatement(updateContext);
			genericUpdates.addSQL("UPDATE " + genericUpdates.getQualifiedDBObjectName("Generic") + " set security_folder_id = ? WHERE object_id = ? and security_folder_id is null ");

			ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
			
			while (res.nextRow())
			{
				object_id = res.getId(0);
				tail_id = res.getId(1);
				head_id = res.getId(2);
				head_id_class = res.getId(3);
				version_series_id = res.getId(4);
				
				// Column 5 is propagate_security; rows with any value other than 1 are skipped but
				// still advance object_id.
				int  propagateSecurity = res.getInt(5);
				
				// Only relationships that propagate security are upgraded
				if (propagateSecurity != 1)
					continue;

				// The head's class picks the table. Kinds of Document go to DocVersion, kinds of
				// CustomObject go to Generic, and any other class is logged and skipped.
				if (osc.isKindOf(osc.getClassInfo(head_id_class), Constants.Class_Document))
				{
					// With no version series, only the single DocVersion row whose object_id is
					// the head id is updated.
					if (version_series_id == null)
					{
						docVersionUpdates.addInBinding(tail_id);
						docVersionUpdates.addInBinding(head_id);
						docVersionUpdates.addBatch();
						
						docVersionUpdatesCount ++;
					}
					else
					{
						docVersionSeriesUpdates.addInBinding(tail_id);
						docVersionSeriesUpdates.addInBinding(version_series_id);
						docVersionSeriesUpdates.addBatch();
						
						docVersionSeriesUpdatesCount ++;
					}
				}
				else if (osc.isKindOf(osc.getClassInfo(head_id_class), Constants.Class_CustomObject))
				{
					genericUpdates.addInBinding(tail_id);
					genericUpdates.addInBinding(head_id);
					genericUpdates.addBatch();
					
					genericUpdatesCount ++;
				}
				else
				{
					logger.warn("Failed to upgrade security for object " + head_id + " class " + head_id_class);
					continue;
				}
			}
			
			// The select is closed and nulled before the updates run, so the finally block does
			// not close it a second time.
			res.close();
			stmt.close();
			stmt = null;
			
			// A batch is executed only when at least one row was added; otherwise the statement is
			// simply dropped.
			if (docVersionUpdatesCount > 0)
			{
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Security Upgrade - executing update batch:" + docVersionUpdates.getSQL());
				docVersionUpdates.executeBatch();
				docVersionUpdates.close();
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Security Upgrade - executing update batch done");
			}
			else
			{
				docVersionUpdates = null;
			}
			if (docVersionSeriesUpdatesCount > 0)
			{
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Security Upgrade - executing update batch:" + docVersionSeriesUpdates.getSQL());
				docVersionSeriesUpdates.executeBatch();
				docVersionSeriesUpdates.close();
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Security Upgrade - executing update batch done");
			}
			else
			{
				docVersionSeriesUpdates = null;
			}
			if (genericUpdatesCount > 0)
			{
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Security Upgrade - executing update batch:" + genericUpdates.getSQL());
				genericUpdates.executeBatch();
				genericUpdates.close();
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Security Upgrade - executing update batch done");
			}
			else
			{
				genericUpdates = null;
			}

			// The last object_id read, whether or not its row was applied, becomes the resume key
			// for the next chunk.
			return object_id;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Security Upgrade - upgrade chunk is done");
		}
	}
	
	/**
	 * Reads async_upgrade_state from DDState with an update lock, so concurrent updaters of that
	 * row wait for this transaction. It clears task 1 through markTaskCompleted and writes the
	 * result back.
	 */
	private void finish(Id objectStoreId)
	{
		if (logger.isInfoEnabled())
			logger.info("Security upgrade for ObjectStore " + objectStoreId + " completed");
		
		DBContext updateContext = CallState.getCallContext().getDBContext(objectStoreId);
		DBStatementUpdate update = new DBStatementUpdate(updateContext);
		DBStatementSelect select = new DBStatementSelect(updateContext);
		try {
	        select.addToSelectList("async_upgrade_state");
	        select.setFromClause(select.getQualifiedDBObjectName("DDState"));
	        select.setUseUpdateLock(true);
	        DBResult res = select.execute();
	        // DDState must have a row; if it has none, the upgrade fails instead of being recorded
	        // as done.
	        if (!res.nextRow())
	        {
	        	throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
	        }

			// Task number 1 is the same one passed to getMessagePrefix in the upgrade log
			// messages.
			int newState = AsyncUpgradeType.markTaskCompleted(res.getInt(0), 1);
	        
			update.setTableName("DDState");
			update.appendUpdateClause("id = ?");
			update.addUpdateInBinding(Id.createId());
			update.appendUpdateClause("async_upgrade_state = ?");
			update.addUpdateInBinding(new Integer(newState));
			
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Security Upgrade - executing update to DDState");
			
			update.execute();
			
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Security Upgrade - update to DDState done");

			// The cache flush and the in-memory state are left to this listener rather than done
			// here, so they follow the transaction that wrote DDState.
			TransactionListener.register("SecurityPropagation_" + objectStoreId, new SecurityPropagationUpgradeStatus(objectStoreId, newState), null);	
		}
		finally
		{
			if (update != null)
				update.close();
			if (select != null)
				select.close();
		}
		
		UpgradeLogger upLogger = AsyncUpgradeQueueItemHandler.getUpgradeLogger(objectStoreId);
		upLogger.info(AsyncUpgradeQueueItemHandler.getMessagePrefix(1) + " completed.");
	}
	
	/**
	 * Called at the end of a transaction that successfully completes the updates so that the ObjectStoreCache can be flushed
	 */
	private class SecurityPropagationUpgradeStatus implements PrivilegedExceptionAction
	{
		/**
		 * Object store whose cache is flushed when run is called.
		 */
		Id osId;
		/**
		 * Upgrade state value recorded in memory for the object store when run is called.
		 */
		int newState;
		
		SecurityPropagationUpgradeStatus(Id objectStoreId, int newState)
		{
			this.osId = objectStoreId;
			this.newState = newState;
		}
		
		/**
		 * Flushes the object store cache, looks up the store's name from the cache, and records
		 * newState under that name. It always returns null.
		 */
		@Override
		public Object run()
		{
			ObjectStoreCache.flushCache(osId);
			// Set the in-memory upgrade state for the object store
			String osName = ObjectStoreCache.getObjectStoreCache(osId).getObjectStoreName();
			UpgradeLogger.setObjectStoreAsyncUpgradeStatus(osName, newState);
					
			if (logger.isInfoEnabled())
				logger.info("Security upgrade for ObjectStore " + osId + " has flushed the metadata cache");
			return null;
		}	
	}

}
