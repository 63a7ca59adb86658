/*
 * Base persister for index area objects that keeps index area caches consistent with the database.
 * Every insert, update and delete appends a statement bumping index_area_epoch in DDState, and
 * deletes also purge IndexRequests rows tied to the object; the confirm methods consume one result
 * per extra statement in the same order. After execution, inside an active transaction, caches for
 * the object store are flushed at once and again on commit through a registered Synchronization.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.util.Logger;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

public abstract class IndexAreaPersister extends SubscribablePersister {
	private static final Logger logger = Logger.getLogger(
			IndexAreaPersister.class, SubSystem.Engine);

	/**
	 * Count of extra statement results that postExecuteChange consumes after the inherited work;
	 * cleared, along with openStandByIndexArea, in reset.
	 */
	protected int numStmts = 0;

	protected boolean openStandByIndexArea = false;

	public void reset() {
		numStmts = 0;
		openStandByIndexArea = false;
		super.reset();
	}

	/**
	 * Registered with the call context's transaction; on a committed status it flushes the index
	 * area caches of its object store, and on any other status it only traces.
	 */
	private static class TransactionListener implements Synchronization {
		Id objectStoreId;

		TransactionListener(Id objectStoreId) {
			this.objectStoreId = objectStoreId;
		}

		public void beforeCompletion() {
		}

		public void afterCompletion(int status) {
			if (status != Status.STATUS_COMMITTED) {
				if (logger.isSummaryTraceEnabled()) {
					logger.traceSummary("Transaction aborted, index area cache not unloaded");
				}
			} else {
				if (logger.isSummaryTraceEnabled()) {
					logger.traceSummary("Index area cache unloaded on transaction commit");
				}
				// IndexAreaCache is flushed only when CBRConfiguration reports its optional jar
				// installed, while CSEIndexAreaCache is always flushed.
				if (CBRConfiguration.isK2VerityJarInstalled()) {
					IndexAreaCache.flushCache(objectStoreId, -1);
				}
				CSEIndexAreaCache.flushCache(objectStoreId, -1);
			}
		}
	}

	protected void postExecuteChange() {
		super.postExecuteChange();
		for (int i = 0; i < numStmts; i++) {
			stmtList.getNextResult();
		}
		try {
			// Flushing happens only while the user transaction is active: the immediate flush
			// drops entries now, and the listener flushes again after commit so anything reloaded
			// in between is discarded. A SystemException from getStatus becomes an
			// unexpected-exception error.
			if (CallState.getCallContext().getUserTransaction().getStatus() == Status.STATUS_ACTIVE) {
				TransactionListener listener = new TransactionListener(
						getObjectStoreId());
				CallState.getCallContext().registerTransactionListener(listener);
				if (CBRConfiguration.isK2VerityJarInstalled()) {
					IndexAreaCache.flushCache(getObjectStoreId(), -1);
				}
				CSEIndexAreaCache.flushCache(getObjectStoreId(), -1);
			}
		} catch (SystemException e) {
			throw new EngineRuntimeException(e,
					ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
	}

	protected void updateIndexAreaCacheEpoch() {
		// The UPDATE has no WHERE clause, so the epoch of every DDState row is incremented.
		DBStatement sql = stmtList.createStatement();
		sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("DDState")
				+ " set index_area_epoch = index_area_epoch + 1");
	}

	protected void buildInsertStatements(DBStatementInsert sql) 
	{
		super.buildInsertStatements(sql);
		updateIndexAreaCacheEpoch();
	}

	protected void buildUpdateStatements(DBStatementUpdate sql) 
	{
		super.buildUpdateStatements(sql);
		updateIndexAreaCacheEpoch();
	}

	protected void buildDeleteStatements(DBStatementDelete sql) 
	{
		super.buildDeleteStatements(sql);

		// Both deletes bind the same object id, removing IndexRequests rows that reference this
		// object either as index area or as object.
		DBStatement indexAreaDelete = stmtList.createStatement();
		indexAreaDelete.addSQL("DELETE FROM "
				+ indexAreaDelete.getQualifiedDBObjectName("IndexRequests")
				+ " WHERE index_area_id = ?");
		indexAreaDelete.addInBinding(obj.getObjectId());

		DBStatement objectDelete = stmtList.createStatement();
		objectDelete.addSQL("DELETE FROM "
				+ objectDelete.getQualifiedDBObjectName("IndexRequests")
				+ " WHERE object_id = ?");
		objectDelete.addInBinding(obj.getObjectId());

		updateIndexAreaCacheEpoch();
	}
	
	protected void confirmInsert() 
	{
		super.confirmInsert();
		stmtList.checkNextResult();
	}

	protected void confirmUpdate() 
	{
		super.confirmUpdate();
		stmtList.checkNextResult();
	}

	/**
	 * Three checks match the three statements added by buildDeleteStatements, in creation order:
	 * the two IndexRequests deletes and the epoch update.
	 */
	protected void confirmDelete() 
	{
		super.confirmDelete();
		stmtList.checkNextResult();
		stmtList.checkNextResult();
		stmtList.checkNextResult();
	}
}
