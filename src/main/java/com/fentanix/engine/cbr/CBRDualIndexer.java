/*
 * Indexes one object into two text-search back ends by handing each request to two sub-indexers,
 * mVerityIndexer and mCascadeIndexer. It then merges the indexation id each one leaves in the
 * object's IndexationId property into one pair id from IndexPairsCache. The base class fills the
 * request fields and calls doSubmitRequest, which moves IndexationId between the cascade id, the
 * Verity id and the pair id around each sub-indexer call. shouldGenerateVerityIR decides per
 * request whether the Verity side is still needed by asking a text search server, with failover
 * across servers. Statement counts and the finish step are passed through to both sub-indexers.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexRequester;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.cbr.spi.IndexPairsCache;
import com.fentanix.engine.cbr.spi.TextSearchServerCache;
import com.fentanix.engine.cbr.spi.TextSearchServerData;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CBRDualIndexer extends CBREngineIndexer
{
    private static Logger logger = Logger.getLogger(CBRDualIndexer.class, SubSystem.CBR);
    /**
     * Read from configuration once per instance, default false; while false,
     * shouldGenerateVerityIR always returns true, so the Verity side is always indexed.
     */
    private boolean enableICCDualMigration = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.enableICCDualMigration", false);
    private VerityTextSearchIndexer mVerityIndexer;
    private CSEIndexRequester mCascadeIndexer;

    /**
     * Both sub-indexers share the statement list given here with this indexer.
     */
    public CBRDualIndexer(DBStatementList stmtList) {
        super(stmtList);
        mVerityIndexer = new VerityTextSearchIndexer(stmtList);
        mCascadeIndexer = new CSEIndexRequester(stmtList);
    }

    /**
     * Returns true when the Verity request must still be made: when there is no cascade id, when
     * dual migration is off, or when the server's admin reports no constructor for this object
     * store and target class. A server that cannot be reached even after failover raises
     * CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_ICC_CHECK.
     */
    private boolean shouldGenerateVerityIR(Id cascadeId)
    {
       if (cascadeId == null) {
         return true;
       }

       if (!enableICCDualMigration) {
         return true;
       }
       else
       {
         if (logger.isDetailTraceEnabled()) {
           logger.traceDetail("shouldGenerateVerityIR: " + cascadeId.toString());
         }
         // failover drives the loop: it is set only by a connect failure, and any other exception
         // leaves the method at once.
         boolean failover = false;
         // Number of extra attempts allowed, taken from the count of search servers known for this
         // cascade id.
         int maxFailoverRetries = CSEIndexAreaCache.getNumSearchServers(osc, cascadeId);
         Exception lastException = null;

         int numRetries = 0;
         List<Id> excludedServers = new ArrayList<>();
         CSEAdmin cseAdmin = null;
         do
         {
           TextSearchServerData tsServer = null;
           CSEConnection conn = null;
           try
           {
             tsServer = CSEIndexAreaCache.pickSearchServer(cascadeId, osc, excludedServers);
             conn = tsServer.getCSEConnection();
             cseAdmin = CSEManager.getAdmin(conn);
             // A successful connection clears failover, so the loop ends after this attempt with
             // cseAdmin set.
             failover = false;
           } catch (Exception e) {
             if ((e instanceof EngineRuntimeException)) {
               EngineRuntimeException ere = (EngineRuntimeException)e;
               // Only connect failures are retried, and the failing server is marked unavailable
               // before the next pick.
               if (TextSearchServerCache.isTextSearchServerConnectFailure(ere)) {
                 lastException = e;
                 logger.warn("Problem occurred connecting to text search server " + tsServer + " on attempt " + (numRetries + 1) + " of " + maxFailoverRetries + ".  An alternate text search server will be tried.", e);
                 failover = true;

                 TextSearchServerCache.markServerAsUnavailable(tsServer);

                 failover = true;

                 TextSearchServerCache.markServerAsUnavailable(tsServer);
               }
               else
               {
                 lastException = e;
                 // Any other engine error is rethrown unchanged, ending the check without
                 // failover.
                 throw ((EngineRuntimeException)lastException);
               }
             }
             else {
               // Non-engine exceptions are wrapped as E_UNEXPECTED_EXCEPTION, so callers see only
               // EngineRuntimeException.
               lastException = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
               throw ((EngineRuntimeException)lastException);
             }
           }
         }
         while ((failover) && (numRetries++ < maxFailoverRetries));
         // Still in failover means every attempt failed to connect; the error names the object
         // store and wraps the last connect failure when there is one.
         if (failover)
         {
           if (lastException != null) {
             throw new EngineRuntimeException(
               lastException, 
               ExceptionCode.CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_ICC_CHECK, 
               new Object[] { this.osc.getObjectStoreId() });
           }

           throw new EngineRuntimeException(
             ExceptionCode.CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_ICC_CHECK, 
             new Object[] { this.osc.getObjectStoreId() });
         }

         // A constructor found for this object store, store name and target class makes the Verity
         // request unnecessary, so the result is its negation.
         return !cseAdmin.hasConstructor(this.osc.getObjectStoreId(), this.osc.getObjectStoreName(), this.toCI.getSymbolicClassName());
       }
     }

    /**
     * Completes both sub-indexers' pending requests, then calls getNextCount on the shared
     * statement list once for each statement counted by incStatementCount.
     */
    @Override
    public void finishSubmittedRequest() {
        mVerityIndexer.finishSubmittedRequest();
        mCascadeIndexer.finishSubmittedRequest();
        for (int i = 0; i < this.numStmts; i++) {
            stmtList.getNextCount();
        }
        
    }

    @Override
    public int getCurrentStatementCount() {
        // Reports the sum of both sub-indexers' counts, since the statements are issued by them
        // rather than by this indexer.
        return mVerityIndexer.getCurrentStatementCount() + mCascadeIndexer.getCurrentStatementCount();
    }

    @Override
    public int getCurrentDeleteStatementCount() {
        return mVerityIndexer.getCurrentDeleteStatementCount() + mCascadeIndexer.getCurrentDeleteStatementCount();
    }

    /**
     * Handles create (op 0) and update or delete (op 1 or 2) requests; any other operation value
     * submits nothing. IndexationId is the hand-off: it is cleared or set before each sub-indexer
     * call and read back after it. At the end it holds the pair id or null.
     */
    @Override
    public void doSubmitRequest()
    {
        Id verityId = null;
        Id cascadeId = null;	      
        Id dualId = null;
        Id objectStoreId = this.osc.getObjectStoreId();
        IndexPairsCache ipc = IndexPairsCache.getCacheForObjectStore(objectStoreId);
    
        // Create: the cascade side always runs first, so its id is known before deciding whether a
        // Verity request is needed.
        if (this.cbrOperationType == 0)
        {
          this.mCascadeIndexer.submitRequest(this.oldEngObj, this.newEngObj,this.osc,this.toCI,this.cbrOperationType,this.indexJobId,this.updateType);
          if (this.newEngObj.getProperties().isPropertyPresent("IndexationId")) {
            cascadeId = this.newEngObj.getProperties().getIdValue("IndexationId");
          }
          boolean shouldGenerateVerityIR = shouldGenerateVerityIR(cascadeId);
          if (shouldGenerateVerityIR)
          {
            // Removed so that whatever IndexationId holds after the Verity submit is the Verity
            // indexer's own id, not the cascade id.
            this.newEngObj.getProperties().removeFromCache("IndexationId");
            this.mVerityIndexer.submitRequest(this.oldEngObj, this.newEngObj,this.osc,this.toCI,this.cbrOperationType,this.indexJobId,this.updateType);
            if (this.newEngObj.getProperties().isPropertyPresent("IndexationId")) {
              verityId = this.newEngObj.getProperties().getIdValue("IndexationId");
              this.newEngObj.getProperties().removeFromCache("IndexationId");
            }
          }
          else {
            // ZERO_ID marks that no Verity request was made for this object.
            verityId = Id.ZERO_ID;
          }
          // With neither side producing an id there is nothing to pair, so IndexationId ends up
          // null.
          if ((verityId == null) && (cascadeId == null))
            dualId = null;
          else {
            dualId = ipc.getDualId(verityId, cascadeId);
          }
          // The object leaves this method carrying only the pair id; later updates recover the
          // separate ids through ipc.getEntry.
          this.newEngObj.getProperties().putValue("IndexationId", dualId);
        }
        else if ((this.cbrOperationType == 1) || (this.cbrOperationType == 2))
        {
          boolean indexationIdIsDualId = false;
          Id origIndexationId = null;
          if (this.newEngObj.getProperties().isPropertyPresent("IndexationId")) {
            origIndexationId = this.newEngObj.getProperties().getIdValue("IndexationId");
          }

          if (origIndexationId != null) {
            // An id found as an entry in the pairs cache is a pair id; otherwise the stored id is
            // treated as a plain Verity id.
            IndexPairsCache.Entry entry = ipc.getEntry(origIndexationId);
            if (entry != null)
            {
              indexationIdIsDualId = true;
              dualId = origIndexationId;
              verityId = entry.mVerityId;
              cascadeId = entry.mCascadeId;
            }

          }

          if (indexationIdIsDualId)
          {
            boolean shouldGenerateVerityIR = shouldGenerateVerityIR(cascadeId);
            if (shouldGenerateVerityIR) {
              // Each sub-indexer is shown its own id in IndexationId during its call, and the pair
              // id is put back afterwards so the stored value is unchanged.
              this.newEngObj.getProperties().putValue("IndexationId", verityId);
              this.mVerityIndexer.submitRequest(this.oldEngObj, this.newEngObj,this.osc,this.toCI,this.cbrOperationType,this.indexJobId,this.updateType);
            }
            this.newEngObj.getProperties().putValue("IndexationId", cascadeId);
            this.mCascadeIndexer.submitRequest(this.oldEngObj, this.newEngObj,this.osc,this.toCI,this.cbrOperationType,this.indexJobId,this.updateType);
            this.newEngObj.getProperties().putValue("IndexationId", dualId);
          }
          else {	      
            // An existing id without a pair entry is kept as the Verity id and removed, so the
            // cascade submit starts without it.
            if (this.newEngObj.getProperties().isPropertyPresent("IndexationId")) {
              verityId = this.newEngObj.getProperties().getIdValue("IndexationId");
              this.newEngObj.getProperties().removeFromCache("IndexationId");
            }
            this.mCascadeIndexer.submitRequest(this.oldEngObj, this.newEngObj,this.osc,this.toCI,this.cbrOperationType,this.indexJobId,this.updateType);
            if (this.newEngObj.getProperties().isPropertyPresent("IndexationId")) {
              cascadeId = this.newEngObj.getProperties().getIdValue("IndexationId");
            }
            // Cleared again so the Verity submit below sees only the restored Verity id, or none.
            this.newEngObj.getProperties().removeFromCache("IndexationId");
            boolean shouldGenerateVerityIR = shouldGenerateVerityIR(cascadeId);	
            if (shouldGenerateVerityIR) {
              if (verityId != null) {
                this.newEngObj.getProperties().putValue("IndexationId", verityId);
              }
              this.mVerityIndexer.submitRequest(this.oldEngObj, this.newEngObj,this.osc,this.toCI,this.cbrOperationType,this.indexJobId,this.updateType);
              if (this.newEngObj.getProperties().isPropertyPresent("IndexationId")) {
                verityId = this.newEngObj.getProperties().getIdValue("IndexationId");
                this.newEngObj.getProperties().removeFromCache("IndexationId");
              }
            }
            else {
              verityId = Id.ZERO_ID;
            }
            if ((verityId == null) && (cascadeId == null))
              dualId = null;
            else if ((Id.ZERO_ID.equals(verityId)) && (cascadeId == null))
              dualId = null;
            else {
              dualId = ipc.getDualId(verityId, cascadeId);
            }
            this.newEngObj.getProperties().putValue("IndexationId", dualId);
          }
        }
    }
   
}
