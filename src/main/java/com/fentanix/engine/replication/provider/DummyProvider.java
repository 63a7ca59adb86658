package com.fentanix.engine.replication.provider;

import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.util.Random;

/**
 * Test replication provider that returns fixed class and property infos and
 * can simulate delays and failures when pushing and pulling work.
 */
public class DummyProvider implements ReplicationProvider {

    // Logging
    private static Logger logger = Logger.getLogger(DummyProvider.class,
            SubSystem.Replication);

    /**
     * If true, DummyProvider pauses a random amount of time during pushWork, to
     * simulate delays in pushing data to the target repository. Property
     * definition is:
     * 
     * <p>
     * com.fentanix.replication.DummySimulatePushDelay = (true | <b>false</b>)
     */
    private static boolean SIMULATE_PUSH_DELAY = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.replication.DummySimulatePushDelay", false);

    /**
     * If true, DummyProvider randomly reports failure for some work items,
     * during pushWork, simulating transient and persistent failures when
     * pushing data to the target repository. Property definition is:
     * 
     * <p>
     * com.fentanix.replication.DummySimulatePushErrors = (true |
     * <b>false</b>)
     */
    private static boolean SIMULATE_PUSH_ERRORS = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.replication.DummySimulatePushErrors", false);

    /**
     * If true, DummyProvider pauses a random amount of time during pullWork, to
     * simulate delays in pulling data from the target repository. Property
     * definition is:
     * 
     * <p>
     * com.fentanix.replication.DummySimulatePullDelay = (true | <b>false</b>)
     */
    private static boolean SIMULATE_PULL_DELAY = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.replication.DummySimulatePullDelay", false);

    /**
     * If true, DummyProvider randomly throws failures during pullWork,
     * simulating transient failures when pulling data from the
     * target repository. Property definition is:
     * 
     * <p>
     * com.fentanix.replication.DummySimulatePullErrors = (true | <b>false</b>)
     */
    private static boolean SIMULATE_PULL_ERRORS = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.replication.DummySimulatePullErrors", false);

    /** Id of the ExternalRepository this provider was initialized with */
    private Id repoId;

    /** DummyProvider ExternalRepository id for test - conf causes joinGroup to fail */
    private static Id vetoJoinId = new Id("{AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA}");

    /** DummyProvider ExternalRepository id for test - conf causes updateGroup to fail */
    private static Id vetoUpdateId = new Id("{BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB}");

    /** DummyProvider ExternalRepository id for test - conf causes leaveGroup to fail */
    private static Id vetoLeaveId = new Id("{CCCCCCCC-CCCC-CCCC-CCCC-CCCCCCCCCCCC}");

    /** DummyProvider ExternalRepository id for test - conf causes validateConfiguration to throw */
    private static Id vetoConfigId = new Id("{DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD}");

    // Used when simulating error conditions
    private Random random = new Random(42L);

    // enumerateClasses, for DummyProvider, enumerates this many Classes
    private static int MAX_CLASS_INFO = 13;

    // listProperties, for DummyProvider, lists this many Properties per Class
    private static int MAX_PROPERTY_INFO = 8;

    /**
     * Only the repository id is kept; the worker counts and batch size are not used. joinGroup,
     * updateGroup and leaveGroup compare repoId against the veto ids, so initialize must run
     * first.
     */
    public void initialize(ExternalRepository repo, int maxInboundWorkers,
            int maxOutboundWorkers, int inboundBatchSize) {
        logger.traceDetail("DummyProvider: initialize()");
        repoId = repo.get_Id();
    }

    public void close() {
        logger.traceDetail("DummyProvider: close()");
    }

    public void validateConfiguration(ExternalRepository repo) {
        logger.traceDetail("DummyProvider: validateConfiguration()");
        // This compares the id of the repository passed in, not repoId, so it does not depend on
        // initialize.
        if (repo.get_Id().equals(vetoConfigId)) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                new Object[] { " - ExternalRepositoryId indicates to "
                        + "throw exception from validateConfiguration "
                        + "for test purposes" });
        }
    }

    /**
     * Every capability is reported as 0.
     */
    public int getCapability(int capability) {
        logger.traceDetail("DummyProvider: getCapability()");
        return 0;
    }

    /**
     * Returns a fixed number of class infos, of fixed content being class
     * descriptors for class with identities equal to the integer sequence.
     */
    public ExternalClassInfo[] enumerateClasses(String continueFrom, int maxItems) {
        logger.traceDetail("DummyProvider: enumerateClasses");
        // Find starting index into the class list (0-based).
        int first = 0;
        if (continueFrom != null) {
            // continueFrom is the classIdentity of the last class in the previous batch, so
            // listing resumes one past it. A non-numeric string throws NumberFormatException.
            first = Integer.parseInt(continueFrom) + 1;
        }
        // Find one past final index into the class list. E.g. 10 infos
        // starting at class list element 13 => last ElementToReturn, 23.
        int last = first + maxItems;
        // At most MAX_CLASS_INFO (13) classes exist. For example, continueFrom "9" with maxItems
        // 10 gives first 10 and last 20, clamped to 13, so classes 10 to 12 are returned.
        if (last > MAX_CLASS_INFO) {
            last = MAX_CLASS_INFO;
        }
        // Reached end of class info list?
        if (first >= last) {
            // The end of the list is signalled by null, not an empty array. A maxItems of 0 or
            // less also returns null.
            return null;
        }
        // Build the desired class info list elements and return.
        ExternalClassInfo[] ecis = new ExternalClassInfo[last - first];
        // i indexes the result array while first walks the class numbers.
        for (int i = 0; first < last; i++, first++) {
            ecis[i] = new ExternalClassInfo();
            ecis[i].classIdentity = Integer.toString(first);
            ecis[i].displayName = "Class " + first;
            ecis[i].descriptiveText = "Class " + first + " description";
            ecis[i].classFamily = "Document";
            ecis[i].replicableDirection = ReplicationDirection.BOTH;
        }
        return ecis;
    }

    /**
     * Returns a fixed content of class descriptor, for the class identified by
     * the passed-in class identity being the integer string expected to be
     * returned by enumerateClasses.
     */
    public ExternalClassInfo getClassInfo(String classIdentity) {
        logger.traceDetail("DummyProvider: getClassInfo");
        // Any integer string is accepted, including numbers at or above MAX_CLASS_INFO; a
        // non-numeric string throws NumberFormatException.
        int first = Integer.parseInt(classIdentity);
        ExternalClassInfo eci = new ExternalClassInfo();
        eci.classIdentity = Integer.toString(first);
        eci.displayName = "Class " + first;
        eci.descriptiveText = "Class " + first + " description";
        eci.classFamily = "Document";
        eci.replicableDirection = ReplicationDirection.BOTH;
        return eci;        
    }

    /**
     * Returns a fixed number of property infos, for the given class identity.
     */
    public ExternalPropertyInfo[] listProperties(String classIdentity) {
        logger.traceDetail("DummyProvider: listProperties");
        // Build the desired property info list elements and return.
        ExternalPropertyInfo[] epis = new ExternalPropertyInfo[MAX_PROPERTY_INFO];
        // Property identities are "<classIdentity>.0" to "<classIdentity>.7", for any
        // classIdentity, unchecked.
        for (int iProp = 0; iProp < MAX_PROPERTY_INFO; iProp++) {
            epis[iProp] = new ExternalPropertyInfo();
            epis[iProp].propertyIdentity = classIdentity + "." + iProp;
            epis[iProp].displayName =
                    "Property " + iProp + " of class " + classIdentity;
            epis[iProp].descriptiveText =
                    "Description of property " + iProp + " of class "
                            + classIdentity;
            epis[iProp].datatype = TypeID.STRING;
            epis[iProp].cardinality = Cardinality.SINGLE;
            epis[iProp].mappableDirection = ReplicationDirection.BOTH;
        }
        return epis;
    }

    public Serializable joinGroup(ReplicationGroupContext groupCtx) {
        logger.traceDetail("DummyProvider: joinGroup()");
        if (repoId.equals(vetoJoinId)) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                new Object[] { " - ExternalRepositoryId indicates to "
                        + "throw exception from confirmJoinGroup "
                        + "for test purposes" });
        }
        // Op code 1 marks a join; the flag is always false.
        return getGroupConfirmationObj(1, false);
    }

    public Serializable updateGroup(ReplicationGroupContext groupCtx,
            boolean partDirty) {
        logger.traceDetail("DummyProvider: updateGroup()");
        if (repoId.equals(vetoUpdateId)) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                new Object[] { " - ExternalRepositoryId indicates to "
                        + "throw exception from confirmUpdateGroup "
                        + "for test purposes" });
        }
        // Op code 2 marks an update; partDirty is recorded as the flag.
        return getGroupConfirmationObj(2, partDirty);
    }

    public Serializable leaveGroup(ReplicationGroupContext groupCtx,
            boolean deleteGroup) {
        logger.traceDetail("DummyProvider: leaveGroup()");
        if (repoId.equals(vetoLeaveId)) {
            // The veto applies only when the repository has a GCD object whose display name does
            // not start with "AllowLeave". With no GCD object, or with that prefix, the leave goes
            // ahead.
            GCDObject gcdRepo = GCDHelper.getObjectNoError(repoId);
            if (gcdRepo != null) {
                String repoName = gcdRepo
                        .getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
                if (!repoName.startsWith("AllowLeave")) {
                    throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                            new Object[] { " - ExternalRepositoryId indicates to "
                                    + "throw exception from confirmLeaveGroup "
                                    + "for test purposes" });
                }
            }
        }
        // Op code 3 marks a leave; deleteGroup is recorded as the flag.
        return getGroupConfirmationObj(3, deleteGroup);
    }

    public void confirmGroupChange(Serializable confirmationObject) {
        logger.traceDetail("DummyProvider: confirmGroupChange(): confirmationObj = " + confirmationObject);
    }

    /**
     * Key 101 holds the op code and key 102 the flag. confirmGroupChange only logs the object.
     */
    private Serializable getGroupConfirmationObj(int opCode, boolean param) {
        ReplicationSerializer.NotificationData confirmObj = new ReplicationSerializer.NotificationData();
        confirmObj.putValue((short) 101, opCode);
        confirmObj.putValue((short) 102, param);
        logger.traceDetail("DummyProvider: getGroupConfirmationObj() "
                + confirmObj);
        return confirmObj;
    }

    public Serializable addClassMapping(Id objStoreId,
            String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction) {
        logger.traceDetail("DummyProvider: addClassMapping");
        return getClassConfirmationObj(1, classSymbolicName,
                externalClassIdentity, direction);
    }

    public Serializable updateClassMapping(Id objStoreId,
            String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction) {
        logger.traceDetail("DummyProvider: updateClassMapping");
        return getClassConfirmationObj(2, classSymbolicName,
                externalClassIdentity, direction);
    }

    public Serializable removeClassMapping(Id objStoreId,
            String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction) {
        logger.traceDetail("DummyProvider: removeClassMapping");
        return getClassConfirmationObj(3, classSymbolicName,
                externalClassIdentity, direction);
    }

    /**
     * Key 101 holds the op code (1 add, 2 update, 3 remove); keys 102 to 104 hold the names and
     * direction. Null names are not stored, because putValue skips nulls.
     */
    private Serializable getClassConfirmationObj(int opCode,
            String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction) {
        ReplicationSerializer.NotificationData confirmObj = new ReplicationSerializer.NotificationData();
        confirmObj.putValue((short) 101, opCode);
        confirmObj.putValue((short) 102, classSymbolicName);
        confirmObj.putValue((short) 103, externalClassIdentity);
        confirmObj.putValue((short) 104, direction);
        logger.traceDetail("DummyProvider: getClassConfirmationObj() "
                + confirmObj);
        return confirmObj;
    }

    public void confirmClassMappingChange(Id objStoreId,
            Serializable confirmationObject) {
        logger.traceDetail("DummyProvider: confirmClassMappingChange(): confirmationObj = "
                + confirmationObject);
    }

    public Serializable getInitiateData(ObjectStore srcObjStore,
            ReplicationGroupContext groupCtx, boolean vetoOnly,
            ChangeRequest changeRequest, IndependentlyPersistableObject finalObj,
            boolean newSeries) {
        logger.traceDetail("DummyProvider: getInitiateData()");
        // The final object itself is returned as the data; vetoOnly, changeRequest and newSeries
        // are not used.
        return finalObj;
    }

    public Serializable getUpdateData(ObjectStore srcObjStore,
            ReplicationGroupContext groupCtx, boolean vetoOnly,
            IndependentlyPersistableObject initialObj,
            ChangeRequest changeRequest, IndependentlyPersistableObject finalObj,
            boolean finalVersion) {
        logger.traceDetail("DummyProvider: getUpdateData()");
        return finalObj;
    }

    public Serializable getDereplicateData(ObjectStore srcObjStore,
            ReplicationGroupContext groupCtx, boolean vetoOnly,
            IndependentlyPersistableObject finalObj) {
        logger.traceDetail("DummyProvider: getDereplicateData()");
        return finalObj;
    }

    /**
     * All simulations draw from one Random seeded with 42, so outcomes repeat for the same
     * sequence of calls. Push and pull calls on one instance share that sequence, so the outcome
     * of each call depends on the order of calls before it.
     */
    public Object[] pushWork(ObjectStore srcObjStore, ReplicationWorkItem[] workItems) {
        logger.traceDetail("DummyProvider: pushWork()");

        if (SIMULATE_PUSH_DELAY) {
            // Random, up to 2-minute delay
            int waitMillis = 100 + Math.abs(random.nextInt() % 120000);
            // wait() needs this object's monitor, or it throws IllegalMonitorStateException. An
            // interrupt or any other throwable is swallowed, and the push goes ahead early.
            synchronized (this) {
                try {
                    this.wait(waitMillis);
                }
                catch (Throwable t) {
                }
            }
        }

        if (SIMULATE_PUSH_ERRORS) {
            // A single-item batch first gets a 1 in 4 chance of a deadlock error for the whole
            // call. It then still faces the 1 in 8 check below, so single items fail more often
            // than larger batches.
            if (workItems.length == 1 && random.nextBoolean() && random.nextBoolean()) {
                throw new RepositoryErrorException(
                    3,
                    ExceptionCode.E_DEADLOCK_ERROR);
            }
            // A 1 in 8 chance of failing the whole batch. Half of these throw a
            // RepositoryErrorException with the deadlock code, the other half a plain
            // RuntimeException.
            if (random.nextBoolean() && random.nextBoolean()
                    && random.nextBoolean()) {
                if (random.nextBoolean()) {
                    throw new RepositoryErrorException(
                        3,
                        ExceptionCode.E_DEADLOCK_ERROR);
                }
                else {
                    throw new RuntimeException("Blanket failure "
                            + random.nextInt());
                }
            }
        }

        // results[i] answers workItems[i]. Here it is an Exception for a failed item, null for
        // success with nothing to add, or a Replicable or ExternalIdentity carrying a new external
        // identity.
        Object[] results = new Object[workItems.length];
        for (int i = 0; i < workItems.length; i++) {
            // Each item fails with a 1 in 4 chance, independently of the others.
            if (SIMULATE_PUSH_ERRORS && random.nextBoolean() && random.nextBoolean()) {
                if (workItems[i].retryCount < 4) {
                    results[i] = new Exception("Random failure "
                            + random.nextInt());
                } else {
                    // Retry limit exceeded - report a poisoned replica.
                    results[i] =
                            new ReplicaPoisonException(ExceptionCode.E_UNEXPECTED);
                }
            }
            else {
                logger.traceDetail("Reporting success for item " + i
                        + " operation " + workItems[i].operation);
                // Only items with operation 0 may get an external identity, with a 1 in 2 chance.
                // Each identity uses a newly created Id string as its external object identity.
                if (workItems[i].operation == 0 && random.nextBoolean()) {
                    logger.traceDetail("Adding external identity for item "
                            + i);
                    ExternalRepository repo =
                            ((ExternalParticipant) workItems[i].groupCtx
                                    .getParticipant()).get_ExternalRepository();
                    if (random.nextBoolean()) {
                        IndependentObject io =
                                (IndependentObject) workItems[i].journalData;
                        ObjectReference oref = io.getObjectReference();
                        // The object is fetched again from srcObjStore by class and object
                        // identity. The identity is added to that instance, which is then returned
                        // as the result.
                        Replicable repl =
                                (Replicable) srcObjStore.getObject(
                                    oref.getClassIdentity(),
                                    oref.getObjectIdentity());
                        ReplicationUtil.addExternalIdentity(repl, repo,
                                Id.createId().toString(), null);
                        results[i] = repl;
                    }
                    else {
                        results[i] =
                                ReplicationUtil.createExternalIdentityInstance(
                                    repo, Id.createId().toString(), null);
                    }
                }
                else {
                    results[i] = null;
                }
            }
        }
        return results;
    }

    /**
     * Adds to the next version's 'ExternalReplicaIdentities' an
     * ExternalIdentity built from the previous version number with a ":+1"
     * suffix, unless an identity for the same ExternalRepository with that
     * value is already present.
     */
    public void rollForwardVersion(ObjectStore srcObjStore,
            ReplicationGroupContext groupCtx, Versionable previousVersion,
            Versionable nextVersion) {
        logger.traceDetail("DummyProvider: rollForwardVersion()");
        //Get the version number of the previous version
        Integer prevMajor = previousVersion.get_MajorVersionNumber();
        Integer prevMinor = previousVersion.get_MinorVersionNumber();
        
        //Create the ExternalIdentity to be added
        //Get the ObjectId of the ExternalRepository to which you are replicating
        ExternalParticipant ep =
                (ExternalParticipant) groupCtx.getParticipant();
        ExternalRepository er =
                ep.get_ExternalRepository();
        ObjectReferenceBase orb = (ObjectReferenceBase) er.getObjectReference();
        // erId is taken before the loop, because the loop reuses orb for each existing identity's
        // repository.
        Id erId = orb.getObjectId();

        //Create a unique identifier to identifiy the "next version"
        String externalObjectIdentity = "" + prevMajor + "." + prevMinor + ":+1";
        ExternalIdentity ei =
                ReplicationUtil.createExternalIdentityInstance(er,
                        externalObjectIdentity, null);
        
        //Get the ExternalReplicaIdentities from the NextVersion that are passed in
        ExternalIdentityList eil =
                ((Replicable) nextVersion).get_ExternalReplicaIdentities();
        boolean found = false;
        //Compare each ExternalIdentity in the list to see if it exists
        for (int i = 0; i < eil.size() && !found; i++) {
            ExternalIdentity curEI = (ExternalIdentity) eil.get(i);
            PropertyImpl prop =
                    (PropertyImpl) curEI.getProperties().get(
                            "ExternalRepository");
            orb = prop.getObjectReference();
            if (erId.equals(orb.getObjectId())
                    && externalObjectIdentity.equals(curEI.get_ExternalObjectIdentity())) {
                found = true;
            }
        }
        //If the ExternalIdentity does not exist then add it to the collection
        if (!found) {
            // This only changes the list on nextVersion; nothing here saves the object.
            eil.add(ei);
        }
    }   

    /**
     * Optionally simulates delays and failures, then randomly reports whether
     * work was pulled.
     */
    public boolean pullWork(ObjectStore destObjStore,
            ReplicationGroupContext groupCtx, int workerIndex) {
        logger.traceDetail("DummyProvider: pullWork()");

        if (SIMULATE_PULL_DELAY) {
            // Random, up to 30-second delay
            int waitMillis = 100 + Math.abs(random.nextInt() % 30000);
            synchronized (this) {
                try {
                    this.wait(waitMillis);
                }
                catch (Throwable t) {
                }
            }
        }

        // A 1 in 4 chance of failing: half throw the deadlock RepositoryErrorException, the other
        // half a plain RuntimeException.
        if (SIMULATE_PULL_ERRORS && random.nextBoolean() && random.nextBoolean()) {
            if (random.nextBoolean()) {
                throw new RepositoryErrorException(
                    3,
                    ExceptionCode.E_DEADLOCK_ERROR);
            }
            else {
                throw new RuntimeException("Blanket failure "
                        + random.nextInt());
            }
        }

        // Randomly state whether work was pulled (true by 50% chance)
        return random.nextBoolean();
    }
}
