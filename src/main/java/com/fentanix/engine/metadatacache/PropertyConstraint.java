/*
 * Keeps a static registry of value constraints keyed by name, filled entirely by the static
 * initializer when the class loads. Each entry holds a single form: a minimum and/or maximum, a
 * list of allowed Integer values, or a list of allowed Id values, and its other fields stay null.
 * getConstraint only looks names up and returns the shared instance, or null for an unknown name.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import java.util.HashMap;

/** Holds the constraints that are applied to properties, keyed by
  * constraint name. A static initializer populates the collection.
  */
public class PropertyConstraint
{
	//Sentinel values meaning no lower or upper bound
	private static final int noMin = Integer.MIN_VALUE;
	/**
	 * Because -1 means no maximum and Integer.MIN_VALUE means no minimum, a range can never record
	 * -1 as its upper bound or MIN_VALUE as its lower one; addMnMxConstr tests the same two
	 * literals.
	 */
	private static final int noMax = -1;

	/**
	 * Written only during class initialization, through addConstraint.
	 */
	private static HashMap constraints = new HashMap();

	/** The minimum value in the range of allowed values.
	 */
	public Integer minValue = null;

	/** The maximum value of an allowed range of values.
	 */
	public Integer maxValue = null;

	/** Array of allowed integer (including enum type) values.
	 */
	public Integer intVals[] = null;

	/** Array of allowed ID values.
	 */
	public Id idVals[] = null;


	/**
	 * Returns the single shared instance, so a caller that changes its public fields changes them
	 * for every later caller.
	 */
	public static PropertyConstraint getConstraint(String constraintName)
	{
		return (PropertyConstraint)constraints.get(constraintName);
	}
	private static void addConstraint(String name, PropertyConstraint ci)
	{
		// A repeated name is rejected with E_INVALID_ARGUMENT rather than replacing the earlier
		// constraint.
		if(constraints.get(name) != null)
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "Constraint " + name);
		constraints.put(name, ci);
	}
	private static void addMnMxConstr(String name, int minValue, int maxValue)
	{
		PropertyConstraint ci = new PropertyConstraint();
		// A bound equal to its sentinel leaves that field null, so the range is open on that side.
		// For example, 1024 with noMax gives minValue 1024 and maxValue null.
		if(minValue != Integer.MIN_VALUE)
			ci.minValue = Integer.valueOf(minValue);
		if(maxValue != -1)
			ci.maxValue = Integer.valueOf(maxValue);
		addConstraint(name, ci);
	}
	private static void addListConstr(String name, int[] arrayOfInts)
	{
		PropertyConstraint ci = new PropertyConstraint();
		// Each int is boxed in the given order, so the list keeps the order written in the
		// initializer, such as 0, 2, 1 for icDeleteMethod.
		ci.intVals = new Integer[arrayOfInts.length];
		for(int i = 0; i < arrayOfInts.length; i++)
			ci.intVals[i] = Integer.valueOf(arrayOfInts[i]);
		addConstraint(name, ci);
	}
	private static void addListConstr(String name, Id[] arrayOfIds)
	{
		PropertyConstraint ci = new PropertyConstraint();
		// Stores the caller's array itself, not a copy.
		ci.idVals = arrayOfIds;
		addConstraint(name, ci);
	}
	/**
	 * Runs once when the class loads; an exception thrown here, such as one for a duplicate name,
	 * makes class initialization fail with ExceptionInInitializerError.
	 */
	static
	{
		addListConstr("icCardinalityNonObject", new int [] {0,2});
		addListConstr("icCardinalityObject",    new int [] {0,1});
		// This is stored as minValue 0 and maxValue 2, and intVals stays null.
		addMnMxConstr("icDeletionAction",       0,2);
		addMnMxConstr("icSettability",          0,3);
		addMnMxConstr("icOptimizationHint",     0,0x800);
		// 0x7FFFFFFF is Integer.MAX_VALUE, so the stored maximum is one that every int already
		// meets.
		addMnMxConstr("icNonNegative",          0,0x7FFFFFFF);
		addMnMxConstr("icPriority",             1,100);
		//Integer list follows
		addListConstr("icCvlDataType",          new int [] {6,8});
		addMnMxConstr("icChoiceType",           0,3);
		addMnMxConstr("icBatchSize",            0,64);
		// The four VersionStatusId constants go into idVals, while minValue, maxValue and intVals
		// stay null.
		addListConstr("icApplyStateId", new Id [] { VersionStatusId.RESERVATION, VersionStatusId.IN_PROCESS,
		                                                VersionStatusId.RELEASED, VersionStatusId.SUPERSEDED });
		addListConstr("icReservationType",      new int [] {0x10, 0x20});
		// -1 is an ordinary entry inside a list; only range bounds treat it as a sentinel.
		addListConstr("icContentAccessRecordingLevel", new int [] {-1,86400,3600,0});
		addListConstr("icSecurityProxyType",    new int [] {0,1,2});
		addListConstr("icAuditLevel",           new int [] {0,1});
		addMnMxConstr("icRetryCount",           0,         16);
		addMnMxConstr("icFolderCache",          1024,      noMax);
		addMnMxConstr("icSecurityCache",        256,       noMax);
		addListConstr("icAccessType",           new int [] {1,2});
		// 0xffffffff is the int -1, not MIN_VALUE, so minValue is stored as -1 and maxValue as 1.
		addMnMxConstr("icInheritableDepth",     0xffffffff, 1);
		addListConstr("icPropertyPersistence",  new int []{ 0, 1, 2, 3 });
		addListConstr("icDirectoryStructure",    new int [] {94546, 94465});

		// The range is 1 to 3600.
		addMnMxConstr("icGCDCacheTTL",          1,          3600);
		addMnMxConstr("icPruneAmount",          1,          50);
		// 3*24*60*60 evaluates to 259200.
		addMnMxConstr("icMaximumTimeToLive",    1,          3*24*60*60);
		// noMax leaves maxValue null, so only the lower bound 1 is recorded.
		addMnMxConstr("icPositive",             1,          noMax);
		addMnMxConstr("icRetrievalBufSize",     0,          10240);
		addMnMxConstr("icDBContentUploadBufSize", 0,        1024);
		addMnMxConstr("icDispatcherWait",       5,         600);
		addMnMxConstr("icQueueItemDatabaseTimeout", 10,    600);
		addMnMxConstr("icQueueItemRetry",       0,         16);
		addMnMxConstr("icQueueItemDispatchers", 1,         1000000);
		addMnMxConstr("icQIMaxbatchSize",       10,        1000000);
		// The range is 1 to 65535.
		addMnMxConstr("icPortNumber",           1,         65535);
		addMnMxConstr("icThreadCount",          1,         1000);
		addMnMxConstr("icOptimizationInterval", 0,         noMax);
		addMnMxConstr("icCBRBatchSize",         1,         65535);
		addMnMxConstr("icCBRDispatcherWait",    1,         noMax);
		// 2*60*60 gives a minimum of 7200, with no maximum.
		addMnMxConstr("icLeaseDuration",        2*60*60,   noMax);
		addMnMxConstr("icMaxObjPerCollection",  1,         8000000);
		// The range is 300 to 259200.
		addMnMxConstr("icCodeModuleCacheTTL",   5*60,      3*24*60*60);
		addMnMxConstr("icCodeModuleMaxInMemoryCacheSize", 2, 30);
		// The range is 1024 to 10240.
		addMnMxConstr("icCodeModuleMaxFileCacheSize", 1024, 10*1024);
		// EnumGroup: CenteraBlobWriteCollisionAvoidancePolicy
		addListConstr("icCenteraBlobWriteCollisionAvoidancePolicy", new int [] {0, 64, 128});
		// 100*1024 gives a maximum of 102400.
		addMnMxConstr("icEmbeddedDataThreshold", 0, 100*1024);
		// 10485760 equals 10*1024*1024.
		addMnMxConstr("icFPPoolBufferSize", 1024, 10485760);
		// The range is 120000 to 600000.
		addMnMxConstr("icFPPoolTimeOut",    2*60*1000, 10*60*1000);
		// The maximum is 1048576.
		addMnMxConstr("icFPPoolPrefetchSize",    0, 1024*1024);
		addMnMxConstr("icFPMaxConnections",      0, 999);
		addMnMxConstr("icFPRetryCount",          0, 99);
		addMnMxConstr("icFPRetrySleep",          0, 100000);
		// The maximum is 36000.
		addMnMxConstr("icFPClusterNonAvail",     0, 10*60*60);
		addListConstr("icFPOpenStrategies",    new int [] {0, 1});
		addListConstr("icFPMCStrategies",      new int [] {0, 1, 2});
		// EnumGroup: DeleteMethod
		addListConstr("icDeleteMethod", new int [] {0,2,1});
		// EnumGroup: CacheStatus
		addListConstr("icCacheStatus", new int [] {0,1,2});
		// EnumGroup: RenditionEngineConnectionState
		addListConstr("icRenditionEngineConnectionState", new int [] {0,1,2});
		// EnumGroup: RenditionEngineDatabaseType
		addListConstr("icRenditionEngineDatabaseType", new int [] {1,2});
		// EnumGroup: CachedContentOption
		addListConstr("icCachedContentOption", new int [] {0,1,2});
		// EnumGroup: AddOnType
		addListConstr("icAddOnType", new int [] {1,2});
		// EnumGroup: CompoundDocumentState
		addListConstr("icCompoundDocumentState", new int [] {0,1});
		// EnumGroup: ComponentRelationshipType
		addListConstr("icComponentRelationshipType", new int [] {0,1,2,3});
		// EnumGroup: ComponentCascadeDeleteAction
		addListConstr("icComponentCascadeDeleteAction", new int [] {1,0});
		// EnumGroup: ComponentPreventDeleteAction
		addListConstr("icComponentPreventDeleteAction", new int [] {0,3,1,2});
		// EnumGroup: VersionBindType
		addListConstr("icVersionBindType", new int [] {0,1});
		// The list order 1, 0, 3, 2, 4 is kept as written.
		addListConstr("icResourceStatus", new int [] {1, 0, 3, 2, 4});
		// Enum: Lockdown Principal Type
		addListConstr("icLockDownPrincipalType", new int [] {0, 1});
		// base integer constraints
		addMnMxConstr("icReplicationWorkers",         1, noMax);
		// 60*60 gives a maximum of 3600.
		addMnMxConstr("icReplicationLeaseDuration",   30,  60*60);
		// EnumGroup: ObjectStoreReplicationMode
		addListConstr("icReplicationMode", new int [] {0,-1});
		// EnumGroup: Object State Recording Level
		addListConstr("icObjectStateRecordingLevel", new int [] {0,1,2});
		// EnumGroup: CMODTraceLevels
		addListConstr("icCMODTraceLevel", new int [] {0,1,2,3,4});
		// The values are not contiguous, so numbers such as 5 or 7 are absent from the list.
		addListConstr("icVerityPartitionInterval", new int [] {0,1,2,3,4,6,12,60,120});
		addMnMxConstr("icCmTransactionTimeout", 30,60*60);
		addMnMxConstr("icAuditDispositionBatchSize",         10, 1000);
		addMnMxConstr("icAuditDispositionChunkSize",          1, 1000);
		addMnMxConstr("icAuditDispositionWaitInterval",      10, noMax);
		addMnMxConstr("icAuditLeaseDuration",                30,  60*60);

		// Seven values, 0 through 6.
		addListConstr("icTimeslotWeekday",         new int [] {0,1,2,3,4,5,6});
		addListConstr("icTextSearchServerStatus",  new int [] {0,1,2});
		// EnumGroup: TextSearchServerMode
		addListConstr("icTextSearchServerMode", new int [] {0,1,2});
		// EnumGroup: IndexingOperation
		addListConstr("icIndexingOperation", new int [] {0,1,2,3,4});
		addListConstr("icIndexRequestStatus",      new int [] {0,1,2});

		// 1073741824 is 2 to the 30th power.
		addMnMxConstr("icTextSearchMaxSizePerIndexKB",       0,     1073741824);
		addMnMxConstr("icMaxTextFiltersPerBatch",            1,     100);
		addMnMxConstr("icTotalTextFiltersAllowed",            1,    100);
		// The range is 15 to 86400.
		addMnMxConstr("icTextFilterTimeout",                15, 60*60*24);
		addMnMxConstr("icPoolThreads",                       10,    noMax);
		addMnMxConstr("icThreadTimeout",                     10,    noMax);
		// EnumGroup: CFS Retention Mode
		addListConstr("icRetentionMode", new int [] {0,1});
		// -2 is kept as the minimum, since only MIN_VALUE counts as no minimum.
		addMnMxConstr("icRetentionPeriod",                   -2,    noMax);
	    // EnumGroup: Indexing Failure Recording Level
	    addListConstr("icIndexingFailureRecordingLevel", new int [] {0,1});
	    // The range is 16384 to 1048576.
	    addMnMxConstr("icCompressionBlockSize", 16*1024, 1*1024*1024);
	    addMnMxConstr("icCompressionThreshold", 5, 95);
	    // Thumbnail constraints
	    addListConstr("icThumbnailImageFormat", new int [] {0,1,2});
	    addListConstr("icThumbnailImageSize", new int [] {0,1,2});
	    addListConstr("icThumbnailImageColor", new int [] {0,1,2});
	    // The minimum is 600, with no maximum.
	    addMnMxConstr("icAbandonedThumbnailCleanupInterval", 10*60, noMax);
	    // CBRBackgroundOptimization
	    addListConstr("icCBROptimization", new int [] {0,1});
	    // icCBRRankOverride
	    addListConstr("icCBRRankOverride", new int [] {0,1,2});
	    // Sweep Constraints
	    addMnMxConstr("icInterSweepDelay", 60*5, Integer.MAX_VALUE);
	    // The range is 30 to 3600.
	    addMnMxConstr("icSweepLeaseDuration", 30, 60*60);
	    // The minimum -1 is stored, and Integer.MAX_VALUE is stored as a real maximum rather than
	    // treated as no bound.
	    addMnMxConstr("icSweepResultIterationKeepCount", -1, Integer.MAX_VALUE);
	    addListConstr("icRetentionTimeUnits", new int []{1, 2, 3, 4, 5, 6, 7});
	    addListConstr("icSweepResultType", new int[] {0,1});
	    addListConstr("icSweepMode", new int[]{0,1,2});
			addMnMxConstr("icPEPrimaryThreads", 1, noMax);
	    addMnMxConstr("icPESecondaryThreads", 0, noMax);
	    addMnMxConstr("icPEHeartbeatThreads", 1, noMax);
	    addMnMxConstr("icEventCollectorThreads", 1, noMax);
	    addMnMxConstr("icEventExporterThreads", 1, noMax);
	    addMnMxConstr("icEELeaseWaitInterval", 5, noMax);
	    addMnMxConstr("icAEDimensionCacheSize", 1, noMax);
	    addMnMxConstr("icAEFactCacheSize", 1, noMax);
	    // The range is 10 to 60.
	    addMnMxConstr("icEEAccountingInterval", 10, 60);
	    addMnMxConstr("icEESleepDuration", 5, 60);
	    addListConstr("icEventExporterType", new int[]{1,2,3});
	    addListConstr("icCBRSummaryType", new int[] {0,1,2});
	    addMnMxConstr("icCBRSummaryIndexingSize", 64, noMax);
	    addMnMxConstr("icCBRSummaryResultSize", 64, 1024);
	    addListConstr("icSortOrder", new int[] {0,1,2});
	    // The range is 1 to 40000.
	    addMnMxConstr("icContentIdBatchSize", 1, 40000);
	    addMnMxConstr("icContentIdBatchTTL", 1, noMax);
	    addMnMxConstr("icContentUploadTTL", 10, noMax);
	    addMnMxConstr("icOpenTimeLimit", 1, 60);
	    addListConstr("icReplicaSynchronizationType", new int[] {0,1,2});
	    addMnMxConstr("icDirectoryNodes", 1, 20000);
	    addMnMxConstr("icUploadTimeout", 1, 600);
	    addMnMxConstr("icPipeBufferSize", 1024, 10240);
	    // Only the values 0 and 1 fit, held as a minimum and maximum rather than as a list.
	    addMnMxConstr("icBackgroundSearchWorkerThreads", 0, 1);
	    
	    //CBRPropagationType
	    addListConstr("icCBRPropagationType", new int[] {0,1});
	}
}
