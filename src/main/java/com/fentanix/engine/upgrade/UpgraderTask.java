/*
 * Runs one upgrade phase as a background worker for the object store or domain identified by the
 * task id. Each loop pass opens a user transaction, takes a locked BaseUpgrader instance, and then
 * either notes that the upgrade is complete or runs doUpgrade and records the phase table entry
 * before committing. This way the lock and the upgrade share one transaction. Failures go to
 * handleTransactionError and are retried with the last exception code and an adjusted timeout, and
 * a lock that took too long to obtain causes a rollback and a fresh pass. The finally block logs
 * why the task ended, closes the call context and runs per-store upgrade database cleanup.
 */
package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.util.Logger;

public class UpgraderTask extends WorkerBackgroundTask 
{
    /**
     * Created lazily by getLogger. getUpgraderName casts it to UpgradeLogger, so it must stay that
     * type.
     */
    UpgradeLogger logger = null;

	//
	// When the upgrader first gets a lock, it checks how long it's been there.  If it's
	// been over this long, it rolls back and tries again.
	//
	final int waitThreshold = ConfigValueLookup.getValueAsInt("com.fentanix.engine.upgrade.WaitThreshold", 0);	// default to automatic

	/**
	 * Loops until the phase finishes, the lock cannot be obtained, or a stop is requested. Each
	 * pass either returns or, after an error or a long lock wait, goes round again in a new
	 * transaction.
	 */
	@Override
	protected void execute(Id id, String target) 
	{

		if (getLogger().isSummaryTraceEnabled())
			getLogger().traceSummary("Starting upgrader task...");

		// Counts failures within the current phase. It is passed to doUpgrade and
		// handleTransactionError and reset to 0 when the phase changes.
		int retries = 0;
		// These two flags choose the termination message in finally. phaseStarted is cleared at
		// the top of every pass, so it reflects only the last attempt.
		boolean phaseStarted = false;
		boolean phaseCompleted = false;
		
		try
		{
			String workingPhase = null;
			ExceptionCode lastExceptionCode = null;
			// In seconds, 180 by default. On each retry it is replaced by
			// recommendUserTransactionTimeout's value, computed from the previous timeout.
			int timeout = ConfigValueLookup.getValueAsInt ("com.fentanix.engine.upgrade.TransactionTimeout", 180);
	
			// Security checking stays disabled for the whole task, and the call context is closed
			// in finally.
			CallState.getCallContext().setSecurityCheckingDisabled(true);
	
			while (!shouldStop())
			{
				phaseStarted = false;
				try
				{				
					if (lastExceptionCode != null)
					{
						// Adjust the timeout every time through on retry.         
						timeout = recommendUserTransactionTimeout(timeout);
	                    if (getLogger().isDetailTraceEnabled())
	                        getLogger().traceDetail("Upgrader: " + getUpgraderName() + " adjusting transaction timeout on retry to " + timeout + " secs.  " + 
	                        		"Last transaction was approximately " + getLastUserTransactionTime() + " secs.");
					}
	
					// Start a transaction here so that getting the lock and the upgrade
					// run in the same transaction.
					beginUserTransaction(timeout);
					
					BaseUpgrader bu = null;
					
					try
					{
						// If this fails, the transaction is rolled back and the task returns
						// without retrying. phaseStarted is still false, so finally reports the
						// exit as a table lock timeout.
						bu = BaseUpgrader.getLockedInstance(id, this);
					}
					catch (Throwable t)
					{
						if (getLogger().isDetailTraceEnabled())
							getLogger().traceDetail("Received exception waiting for locked instance: " + t.getMessage());
						rollbackUserTransaction();
                        if (t instanceof EngineRuntimeException)
                            lastExceptionCode = ((EngineRuntimeException) t).getExceptionCode();
						return;
					}
					
					// Checked after the lock is obtained, against the elapsed time of the same
					// transaction. continue starts a new pass without changing retries.
					if (waitedTooLong())
					{
						// Roll back and restart if we waited too long to get into work.
						rollbackUserTransaction();
						getLogger().warn("Auto-upgrade has determined this task has waited too long to start its "
								+ "work and will be restarted.  This condition is expected following long phases and "
								+ "is designed to correct itself automatically.  ");
						continue;
					}
					
					// Reset potentially stale retry info if the phase has changed.
	                if (workingPhase != null && !bu.getStartPhase().equals(workingPhase))
	                {
	                    if (getLogger().isDetailTraceEnabled())
	                        getLogger().traceDetail("Upgrader: " + getUpgraderName() + " undergoing phase switch from '" + 
	                        		workingPhase + 
	                        		"' to '" + bu.getStartPhase() + "'.  Resetting retry count and last exception code.");
	                    retries = 0;
	                    lastExceptionCode = null;
	                }
					// Remembered so that a later pass can tell whether its retry count and
					// exception code belong to the same phase.
					workingPhase = bu.getStartPhase();
					phaseStarted = true;	// past the table lock wait
	
					// A completed upgrade has nothing to write, so its transaction is rolled back
					// instead of committed, and the task still ends normally.
					if (bu.isComplete())
					{
						rollbackUserTransaction();
	                    if (getLogger().isSummaryTraceEnabled())
	                        getLogger().traceSummary("Upgrade has completed - task queue drain is in progress...");
					}
					else
					{
						// doUpgrade, the table entry and the commit run in that order within the
						// lock's transaction. An exception in any of them skips the commit and
						// reaches the catch below.
						bu.doUpgrade(retries, lastExceptionCode);
	                    bu.postUpgradeTableEntry();
	                    commitUserTransaction();
					}
	                phaseCompleted = true;
	                if (getLogger().isDetailTraceEnabled())
	                    getLogger().traceDetail("Upgrader has completed its phase in " + getLastUserTransactionTime() + " secs;  upgraderTask exiting...");
	                return;
				}
				catch (Throwable t)
				{
					 // retries++ passes the old count and then increments it, so the first failure
					 // is analyzed with 0. Exceptions that are not engine exceptions are recorded
					 // as E_UNEXPECTED, so the next pass still counts as a retry and adjusts the
					 // timeout.
					 handleTransactionError(t, retries++, "Exception encountered with upgrader task");
                     if (t instanceof EngineRuntimeException)
                         lastExceptionCode = ((EngineRuntimeException) t).getExceptionCode();
                     else
                         lastExceptionCode = ExceptionCode.E_UNEXPECTED;
				}
			}
		}
		finally
		{
			// shouldStop is checked first, so a stop request is reported as such even when a phase
			// also failed.
			if (shouldStop())
			{
				getLogger().info("Upgrader task is terminating due to stop request...");
			}
            else if (phaseStarted && !phaseCompleted)
            {
                getLogger().error("Upgrader task is terminating due to error!");                
            }
            else if (!phaseStarted && getLogger().isDetailTraceEnabled())
            {
                getLogger().traceDetail("Upgrader task is terminating due to table lock timeout.  maxUpgraderTasks=" + UpgradeDispatcher.maxUpgraderTasks);                
            }

            CallState.getCallContext().close();
            
			// Runs on every exit path, including the early return when the locked instance cannot
			// be obtained.
			UpgradeDbBase.cleanupOneOS(getId());
		}
	}

	/**
	 * Example: with no threshold set and a 180-second timeout, the criterion is 60, so a
	 * transaction already over 60 seconds old when the lock is obtained counts as too long. With a
	 * timeout of 0 the result is always false.
	 */
	private boolean waitedTooLong()
	{
		// Without a configured threshold, use a third of the transaction timeout.
		int criteria = (waitThreshold > 0) ? waitThreshold : getUserTransactionTimeout() / 3;
		return (getUserTransactionTimeout() > 0) && (getCurrentUserTransactionTime() > criteria);
	}

	private String getUpgraderName()
	{
		return ((UpgradeLogger) getLogger()).getPrefix();
	}

	@Override
	protected Logger getLogger() 
	{
		// The logger is marked as a domain logger when the task id equals the domain upgrader id.
		if (logger == null)
			logger = UpgradeLogger.getLogger(UpgraderTask.class, 
					getTaskName(), DomainUpgrader.DomainUpgraderId.equals(getTaskId()));
		return logger;
	}

	@Override
	protected String getName(Id id, String target) 
	{
		return getTaskName();
	}

	
	protected Id getId() 
	{
		return getTaskId();
	}

    /**
     * Both the superclass analysis and the count must allow a retry. Counts 0 through 4 may retry,
     * and a count of 5 returns false.
     */
    @Override
    public boolean analyzeTransactionError(Throwable error, int retryCount, String errorMessage)
    {
    	boolean analysis = super.analyzeTransactionError(error, retryCount, errorMessage);
    	// Give up after five retries.
    	return (analysis && retryCount < 5);
    }
}
