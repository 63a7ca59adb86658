package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
* Dummy object store upgrade class - throws an exception occasionally for
* debug purposes
*/
public class DummyObjectStoreUpgrader extends ObjectStoreUpgrader {
	
	/* Maximum random sleep time in seconds, configurable */
	static long sleepSecs = ConfigValueLookup.getValueAsInt("com.fentanix.engine.upgrade.DummySleepSeconds", 90);
	/**
	 * Public with this exact signature because getLockedInstance builds upgraders through
	 * reflection.
	 */
	public DummyObjectStoreUpgrader(Id targetId, String startPhase, UpgraderTask ut) {
		super(targetId, startPhase, ut);
	}

	@Override
	public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode) {
		// Representative logging for initial call...
		logStart(retryCount, lastExceptionCode);

		// Randomly sleep for a period between 0 and sleepSecs seconds
		Random r = new Random(new Date().getTime());
		// Uniform in [0, sleepSecs) seconds: with the default of 90 and a draw of 0.5, this sleeps
		// 45000 ms.
		long sleepAmount = (long)(r.nextDouble() * sleepSecs * 1000.0);
		logger.traceDetail("Sleeping for " + sleepAmount + " ms..." );
		try {
			Thread.sleep(sleepAmount);
		} catch (InterruptedException ie) {
			// Interruption only shortens the sleep
		}

		// The phase advances before the simulated failure, so a thrown deadlock still leaves the
		// next phase recorded.
		updateNextPhase();		

		// About 26% of calls fail with E_DEADLOCK_ERROR after doing their work.
		if (r.nextDouble() < 0.26) {
			logger.warn("Throwing deadlock exception for debug purposes..." );
			throw new EngineRuntimeException(ExceptionCode.E_DEADLOCK_ERROR, null);
		}

		// Log completion of the phase.
		logEnd();
	}

	/**
	 * Each phase maps to its successor; the chain ends at the add-on phase. A start phase missing
	 * from the map gives setEndPhase a null end phase.
	 */
	private static HashMap<String, String> dummyPhaseMap;

	static {
		dummyPhaseMap = new HashMap<String, String>();
		dummyPhaseMap.put("13.1.128", "13.1.128 foo");
		dummyPhaseMap.put("13.1.128 foo", "13.1.128 bar");
		dummyPhaseMap.put("13.1.128 bar", "13.1.128 pika");
		dummyPhaseMap.put("13.1.128 pika", "13.1.128 chu");
		dummyPhaseMap.put("13.1.128 chu", UpgraderRegistry.UpgradeAddOnPhase);
	}

	@Override
	protected void initEndPhase() {
		// End phase comes from the dummy phase map:
		this.setEndPhase(dummyPhaseMap.get(this.getStartPhase()));
	}

}
