package com.fentanix.engine.replication;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.Random;

/**
 * Implements the subtask of the InboundReplicationDispatcher's worker system
 */
public class InboundReplicationSubtask extends ScheduledBackgroundTask
{
    private static Logger logger = Logger.getLogger(InboundReplicationSubtask.class, SubSystem.Replication);

    private ReplicationSource source;
    private int workerIndex;
    private String name;
    private Random random;

    /**
     * Shift applied to the idle wait after consecutive provider errors (capped at 6)
     */
    private int backoffMultiplier = 0;

    private ObjectStore destObjStore;

    /**
     * This is the audit's initiating user that is put on the CallState for the
     * thread in our unitOfWork method.
     */
    private String auditInitiatingUser = null;

    public InboundReplicationSubtask(ReplicationSource source, int workerIndex)
    {
        super();
        setGCDParameterForEnabledCheck(GCDObjectType.REPLICATION_CONFIGURATION, GCDAttributeId.INBOUND_DISPATCHER_ENABLED);
        this.source = source;
        this.workerIndex = workerIndex;
        this.name = "InboundReplicationSubtask #"+workerIndex+" for "+source.toString();
        logger.info("InboundReplicationSubtask starting : "+name);
        // Seeded from the identity hash so each subtask tends to get its own jitter sequence.
        random = new Random(this.hashCode());
    }

    /**
     * Override of default implementation.
     * @return the string representing this instance (for JM).
     */
    public String getName()
    {
        return name;
    }

    /**
     * Utility method for subclass to provide an appropriate instance name
     * for the task.  This name will be used for JM registration and logging.
     * @param objectStoreId ID for the object store (optional)
     * @param objectStoreName name of the object store (optional)
     * @return the instance name.
     */
    protected String getName(Id objectStoreId, String objectStoreName)
    {
        return getName();
    }

    /**
     * For subclass to provide the implementation's Logger.
     * @return the Logger to use for the task.
     */
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Initialize the task.
     */
    public boolean initialize(Id objectStoreId, GCDObject replConfig)
    {
        destObjStore = Factory.ObjectStore.fetchInstance(CallState.getCallContext().getDomain(), objectStoreId, null);
        // Determine the user to be used for our auditing
        ExternalRepository repo = Factory.ExternalRepository.fetchInstance(
                                                            CallState.getCallContext().getDomain(),
                                                            source.getSource(), null);
        // A repository displayed as "Docs" gives "[Replication(Docs)]", which unitOfWork sets as
        // the initiating user.
        auditInitiatingUser =  "[Replication(" + repo.get_DisplayName() + ")]";
        return true;
    }

    /**
     * The core method of this scheduled task. This method is typically called
     * repeatedly with a waiting period between each call to accomplish the
     * background processing.
     * @param objectStoreId ID for the object store (optional)
     * @param replConfig the current replication configuration singleton.
     * @return the number of milliseconds to wait before calling unitOfWork again.
     */
    public long unitOfWork(Id objectStoreId, GCDObject replConfig)
    {
        // Default to the idle wait before pulling again
        int nextWaitSecs = replConfig.getIntegerValue(GCDAttributeId.INBOUND_IDLE_WAIT, 0, 30);

        ReplicationGroupContext rgc = ReplicationGroupCache.getReplicationGroupContext(source.getReplicationGroup(), source.getSource());
        // With no group context no session is opened and nothing is pulled; the idle wait is still
        // returned with jitter.
        if (rgc != null)
        {
            ExternalRepository repo = ((ExternalParticipant)rgc.getParticipant()).get_ExternalRepository();

            // Get the provider
            ProviderSession sess = ProviderSession.getSession(repo);

            // Get and save the old initiatingUser (or null), and set our replication
            // initiator name.
            String prevOverride = CallState.getCallContext().setOverrideInitiatingUser(auditInitiatingUser);
            // The finally closes the session and restores the previous override even if the
            // error-recovery check throws.
            try
            {
                // During inbound error recovery only the first worker pulls work
                if (!sess.inInboundErrorRecovery() || workerIndex == 0)
                {
                    // Pull and process any changes
                    try
                    {
                        // During error recovery only worker 0 gets here; the others go straight to
                        // the finally and return the jittered idle wait with their backoff
                        // unchanged.
                        boolean moreWork = sess.pullWork(destObjStore, rgc, workerIndex);
                        // Any successful pull resets the backoff, so the next error starts again
                        // at double the idle wait.
                        backoffMultiplier = 0;// start over when no errors
                        if  (moreWork)
                        {
                            // Less wait before trying again because more work to do
                            nextWaitSecs = replConfig.getIntegerValue(GCDAttributeId.INBOUND_BUSY_WAIT, 0, 0);
                        }
                        // ELSE go with idle wait
                    }
                    catch (Throwable t)
                    {
                        logger.error(getName() + ": provider pullWork error ", t);
                        // Do not set busywait, we want at least idle wait, growing with repeated errors.
                        backoffMultiplier++;
                        if (backoffMultiplier > 6)
                            backoffMultiplier = 6;
                        // Doubles the wait per consecutive error, at most 64 times: with a 30
                        // second idle wait, errors 1, 2 and 7 onward give 60, 120 and 1920
                        // seconds.
                        nextWaitSecs = (nextWaitSecs << backoffMultiplier);
                    }
                }
            }
            finally
            {
                // Always close the provider session.
                sess.close();

                // Restore previous initiatingUser (or null)
                CallState.getCallContext().setOverrideInitiatingUser(prevOverride);
            }
        }
        // Wait 900->1100 times the selected wait seconds (90% to 110%)
        int mult = 900 + random.nextInt(200);
        // nextInt(200) gives 0 to 199, so mult is 900 to 1099 ms per wait second; a 30 second wait
        // becomes 27010 to 32980 ms. The extra 10 ms keeps a zero busy wait from returning 0.
        return 10 + (nextWaitSecs * mult);
    }
}
