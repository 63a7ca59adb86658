/*
 * Upgrades an object store from start phase "13.1.82 DB" to end phase "14.1.47": schema changes
 * run before and after the database upgrade, the "14.1" revision data is cleaned up, then the next
 * phase is recorded and completion logged.
 */
package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema401To450;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore401Upgrader extends ObjectStoreUpgrader {

	public ObjectStore401Upgrader(Id targetId, String startPhase, UpgraderTask ut) {
		super(targetId, startPhase, ut);
	}

	private static final Map<String, String> startToEndPhaseMap;
	static {
		startToEndPhaseMap = new HashMap<String, String>();
		startToEndPhaseMap.put("13.1.82 DB", "14.1.47");
	}

	@Override
	protected void initEndPhase() {
		// Only "13.1.82 DB" has an entry, so any other start phase passes null to setEndPhase,
		// which validates it.
		setEndPhase(startToEndPhaseMap.get(getStartPhase()));
	}

	@Override
	public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode) {
		// Representative logging for initial call...
		logStart(retryCount, lastExceptionCode);
		// One prefix feeds the schema helper, upgradeDb and the cleanup, so all three act on the
		// same revision.
		String inRevisionPrefix = "14.1";

		// For any other start phase no schema work runs, but the phase still advances and the end
		// is logged.
		if ("13.1.82 DB".equals(getStartPhase())) {
			UpgradeSchema401To450 upgradeSchema401To450 = UpgradeSchema401To450.getInstance(this.getTargetName(), this.getDBContext(), 
					 inRevisionPrefix);

			upgradeSchema401To450.miscSchemaChangePre401To450();
			upgradeDb(inRevisionPrefix);
			upgradeSchema401To450.miscSchemaChange401To450();

			UpgradeDbBase.cleanupOneOSOneRevision(getTargetId(), inRevisionPrefix);
		}
		
		updateNextPhase();
		
		// Log completion of the phase.
		logEnd();
	}

}
