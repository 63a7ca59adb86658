/*
 * Deletes the policy-controlled sweep a deleted sweep relationship pointed to once no other
 * relationship references it. The parent hook runs first; then the Sweep id is read from the
 * preloaded copy and the relationship table is queried for any remaining row with that id.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.util.Logger;

public class SweepRelationshipPersister extends SubscribablePersister {
	private static final Logger logger 
	= Logger.getLogger(SweepRelationshipPersister.class, SubSystem.Engine);
	
	@Override
	protected void postExecuteChange() {
		super.postExecuteChange();
		
		// Only deletes whose preloaded copy holds Sweep are acted on; other operations add nothing
		// here.
		if (executeChangeOp == ExecuteChangeOperation.DELETE
				&& this.preloadedObject != null
				&& this.preloadedObject.getProperties().isPropertyPresent(
						"Sweep")) {
			Property sweepProp = (PropertyImpl) this.preloadedObject
					.getProperties().get("Sweep");

			Id pcsId = null;
			pcsId = sweepProp.getIdValue();
			
			// If this was last relationship with a PolicyControlledSweep object,
			// delete the PolicyControlledSweep as well
			if (checkForDanglingPolicyControlledSweep(pcsId)) {
				CmPolicyControlledSweep pcs = (CmPolicyControlledSweep)sweepProp.getEngineObjectValue();
				pcs.delete();
				pcs.save(RefreshMode.NO_REFRESH);
			}
		}
	}
	
	/**
	 * Returns true when no SweepRelationship row references the sweep id; reading the first row is
	 * enough to decide.
	 */
	private boolean checkForDanglingPolicyControlledSweep(Id pcsId){
		boolean isDangling = false;
		
		DBStatementSelect sql = new DBStatementSelect(this.getDBContext());
		try {
			sql.addToSelectList("object_id");
			sql.setFromClause(sql
					.getQualifiedDBObjectName("SweepRelationship"));
			sql.appendWhereClauseWithBinding("sweep_id = ?", pcsId);
			
			DBResult res = sql.execute();
			if(res.nextRow() == false){
				isDangling = true;
			}
		} finally {
			sql.close();
		}
		
		return isDangling;
	}
}
