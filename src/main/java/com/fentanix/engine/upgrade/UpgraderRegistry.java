/*
 * Maps each upgrade phase string to the upgrader class that runs it, for object stores and for the
 * domain, and answers whether a phase is known, intra-release, post-load, final or unsupported.
 * The phase keys are built as static strings, and a static block then fills four lookup maps:
 * supported and unsupported mappings for each target kind. The unsupported mappings are honored
 * only when the allowUnsupportedUpgrades setting, read once at class load, is true. Otherwise the
 * check methods reject those phases and getUpgraderClass throws a not-supported error. Object
 * store post-load and intra-release phases are derived from the schema revision that
 * ObjectStoreCache reports at class load.
 */
package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Map;

public class UpgraderRegistry
{
	// *** This is obsolete ***
	static final String ObjectStore401StartPhase = "13.1.82";
	static final String ObjectStore401DBPhase = ObjectStore401StartPhase + " DB";

	static final String ObjectStore450StartPhase = "14.1.47";
    /**
     * Each release has a start phase plus sub-phases made by appending a word to the start phase
     * string, so this one is the start phase followed by " DB". Start phases map to
     * PrerequisitesUpgrader and sub-phases to that release's own upgrader.
     */
    static final String ObjectStore450DBPhase = ObjectStore450StartPhase + " DB";
    static final String ObjectStore450IRPhase = ObjectStore450StartPhase + " IR";

	static final String ObjectStore451StartPhase = "15.1.30";
    static final String ObjectStore451DBPhase = ObjectStore451StartPhase + " DB";
    static final String ObjectStore451MISCPhase = ObjectStore451StartPhase + " MISC";

	static final String ObjectStore451FP2StartPhase = "15.1.31";
    static final String ObjectStore451FP2DBPhase = ObjectStore451FP2StartPhase + " DB";
    static final String ObjectStore451FP2MISCPhase = ObjectStore451FP2StartPhase + " MISC";
    
	static final String ObjectStore500StartPhase = "16.1.71";
    static final String ObjectStore500DBPhase = ObjectStore500StartPhase + " DB";
    static final String ObjectStore500MISCPhase = ObjectStore500StartPhase + " MISC";

	static final String ObjectStore510StartPhase = "17.1.24";
    static final String ObjectStore510DBPhase = ObjectStore510StartPhase + " DB";
    static final String ObjectStore510MISCPhase = ObjectStore510StartPhase + " MISC";

	static final String ObjectStore520StartPhase = "18.1.81";
    static final String ObjectStore520DBPhase = ObjectStore520StartPhase + " DB";
    static final String ObjectStore520MISCPhase = ObjectStore520StartPhase + " MISC";
    
	static final String ObjectStore520FP1StartPhase = "18.2.2";
    static final String ObjectStore520FP1DBPhase = ObjectStore520FP1StartPhase + " DB";
    static final String ObjectStore520FP1MISCPhase = ObjectStore520FP1StartPhase + " MISC";
    
	static final String ObjectStore520FP2StartPhase = "18.3.7";
    static final String ObjectStore520FP2DBPhase = ObjectStore520FP2StartPhase + " DB";
    static final String ObjectStore520FP2MISCPhase = ObjectStore520FP2StartPhase + " MISC";
    
    
    // Post-load phases are derived from the current object store schema revision.
	private static final String finalObjectStorePhase = ObjectStoreCache.getObjectStoreSchemaRevision();
    /**
     * Static fields are initialized in textual order, so finalObjectStorePhase must stay declared
     * above these. Declared below them, it would still be null here and every derived phase would
     * begin with "null". If the revision were "R", this field would be "R MISC", which
     * isPostLoadPhase accepts.
     */
    static final String PostLoadMiscPhase = finalObjectStorePhase + " MISC";
    static final String TimestampConversionPhase = finalObjectStorePhase + " TIME";
    static final String UpgradeReplicationPhase = finalObjectStorePhase + " REPL";
    static final String UpgradeAddOnPhase = finalObjectStorePhase + " InstallUAOs";

	public static final String AddedInRevision450 = "14.1";
	public static final String AddedInRevision451 = "15.1";
	public static final String AddedInRevision460 = "16.1";
	public static final String AddedInRevision501 = "17.1";
	public static final String AddedInRevision511 = "18.1";
	public static final String AddedInRevision520FP1 = "18.2";
	public static final String AddedInRevision520FP2 = "18.3";
    public static final String AddedInRevision521 = "19.1";
	/**
	 * Concatenation gives "19.1.16".
	 */
	static public final String UppercutSchemaRevision = AddedInRevision521 + ".16";

	/*
	 * Intra-release phases are the intra-release prefix followed by a phase number.
	 */
	static final String IntraReleasePrefix = AddedInRevision521 + ".";
	/**
	 * The prefix is "19.1.". This start phase is the same string as the 520 FP2 DB phase, so both
	 * names refer to one key in objectStoreMappings.
	 */
	static final String IntraReleaseStartPhase = ObjectStore520FP2DBPhase;

	static final String DummyTestStartPhase = "13.1.128";	// test-only phases
	/**
	 * The dummy phases are registered in objectStoreMappings exactly like real phases, so
	 * isObjectStoreUpgraderPhase and getUpgraderClass accept them in any run.
	 */
	static final String DummyTestSecondPhase = DummyTestStartPhase + " foo";
	static final String DummyTestThirdPhase = DummyTestStartPhase + " bar";
	static final String DummyTestFourthPhase = DummyTestStartPhase + " pika";
	static final String DummyTestFifthPhase = DummyTestStartPhase + " chu";

	static final String Domain401Upgrade = "4.0.1.00"; // for domain
	static final String Domain450Upgrade = "4.5.0.00"; // for domain
    static final String Domain451Upgrade = "4.5.1.06"; // for domain
    static final String Domain451FP1Upgrade = "4.5.1.07"; // for domain
    static final String Domain451FP2Upgrade = "4.5.1.08"; // for domain
    static final String Domain500Upgrade = "4.6.0.09"; // for domain
	static final String Domain510Upgrade = "5.0.1.04"; // for domain
	static final String Domain520Upgrade = "5.1.1.61"; // for domain
	static final String Domain520FP1Upgrade = "5.2.0.7"; // for domain
	static final String Domain520FP2Upgrade = "5.2.0.2.9"; // for domain
	/**
	 * Domain phases that start with this prefix are accepted as intra-release and resolved to
	 * DomainUpgrader. isDomainUpgraderPhase excludes finalDomainPhase, which shares the prefix.
	 */
	static final String DomainIntraReleasePrefix = "5.2.1.0.";
    /**
     * Read once when the class loads and defaults to false. Later changes to the configuration
     * value are not seen by this field.
     */
    private static final boolean allowUnsupportedUpgrades =
	ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.upgrade.allowUnsupportedUpgrades", false);
	
    /**
     * The four maps are filled only in the static block and only read afterwards. Keys are exact
     * phase strings, so any difference in spacing or suffix misses the lookup.
     */
    private static final Map<String, Class<? extends ObjectStoreUpgrader>> objectStoreMappings = new HashMap<>();
    private static final Map<String, Class<? extends ObjectStoreUpgrader>> unsupportedObjectStoreMappings = new HashMap<>();
    private static final Map<String, Class<? extends DomainUpgrader>> domainMappings = new HashMap<>();
    private static final Map<String, Class<? extends DomainUpgrader>> unsupportedDomainMappings = new HashMap<>();

    /**
     * Unlike finalObjectStorePhase, this is a fixed literal. Because it starts with
     * DomainIntraReleasePrefix, the domain prefix checks must exclude it explicitly where needed.
     */
    private static final String finalDomainPhase = "5.2.1.0.71";

    static
    {
        // Supported object store upgrades.
    	objectStoreMappings.put(DummyTestStartPhase, PrerequisitesUpgrader.class);
    	objectStoreMappings.put(DummyTestSecondPhase, DummyObjectStoreUpgrader.class);
    	objectStoreMappings.put(DummyTestThirdPhase, DummyObjectStoreUpgrader.class);
    	objectStoreMappings.put(DummyTestFourthPhase, DummyObjectStoreUpgrader.class);
    	objectStoreMappings.put(DummyTestFifthPhase, DummyObjectStoreUpgrader.class);
    	objectStoreMappings.put(ObjectStore450StartPhase, PrerequisitesUpgrader.class);
    	objectStoreMappings.put(ObjectStore450DBPhase, ObjectStore450Upgrader.class);
        objectStoreMappings.put(ObjectStore450IRPhase, ObjectStore450Upgrader.class);
    	objectStoreMappings.put(ObjectStore451StartPhase, PrerequisitesUpgrader.class);
    	objectStoreMappings.put(ObjectStore451DBPhase, ObjectStore451Upgrader.class);
        objectStoreMappings.put(ObjectStore451MISCPhase, ObjectStore451Upgrader.class);
    	objectStoreMappings.put(ObjectStore451FP2StartPhase, PrerequisitesUpgrader.class);
    	objectStoreMappings.put(ObjectStore451FP2DBPhase, ObjectStore451Upgrader.class);
        objectStoreMappings.put(ObjectStore451FP2MISCPhase, ObjectStore451Upgrader.class);
        objectStoreMappings.put(ObjectStore500StartPhase, PrerequisitesUpgrader.class);
        objectStoreMappings.put(ObjectStore500DBPhase, ObjectStore500Upgrader.class);
        objectStoreMappings.put(ObjectStore500MISCPhase, ObjectStore500Upgrader.class);
        objectStoreMappings.put(ObjectStore510StartPhase, PrerequisitesUpgrader.class);
        objectStoreMappings.put(ObjectStore510DBPhase, ObjectStore510Upgrader.class);
        objectStoreMappings.put(ObjectStore510MISCPhase, ObjectStore510Upgrader.class);
        objectStoreMappings.put(ObjectStore520StartPhase, PrerequisitesUpgrader.class);
        objectStoreMappings.put(ObjectStore520DBPhase, ObjectStore520Upgrader.class);
        objectStoreMappings.put(ObjectStore520MISCPhase, ObjectStore520Upgrader.class);
        objectStoreMappings.put(ObjectStore520FP1StartPhase, PrerequisitesUpgrader.class);
        objectStoreMappings.put(ObjectStore520FP1DBPhase, ObjectStore520FP1Upgrader.class);
        objectStoreMappings.put(ObjectStore520FP1MISCPhase, ObjectStore520FP1Upgrader.class);
        objectStoreMappings.put(ObjectStore520FP2StartPhase, PrerequisitesUpgrader.class);
        objectStoreMappings.put(ObjectStore520FP2DBPhase, ObjectStore520FP2Upgrader.class);
        objectStoreMappings.put(ObjectStore520FP2MISCPhase, ObjectStore520FP2Upgrader.class);
        objectStoreMappings.put(PostLoadMiscPhase, ObjectStore500Upgrader.class);	// miscellaneous changes after load.
        objectStoreMappings.put(TimestampConversionPhase, ObjectStore500Upgrader.class);	// timestamp conversion.
        objectStoreMappings.put(UpgradeReplicationPhase, ReplicationUpgrader.class);	// replication upgrade.
        objectStoreMappings.put(UpgradeAddOnPhase, UpgradeAddOnInstaller.class);
        // The final phase itself is also a key, so getUpgraderClass resolves it even though
        // isPostLoadPhase and isObjectStoreIntraReleasePhase both return false for it.
        objectStoreMappings.put(finalObjectStorePhase, UpgradeAddOnInstaller.class);

        // Unsupported object store upgrades.
        unsupportedObjectStoreMappings.put(ObjectStore401StartPhase, PrerequisitesUpgrader.class);
        // These entries can be reached only through the NoJVM checks and getUpgraderClass, and
        // getUpgraderClass throws unless allowUnsupportedUpgrades is true.
        unsupportedObjectStoreMappings.put(ObjectStore401DBPhase, ObjectStore401Upgrader.class);
        
        // Supported domain upgrades.
        domainMappings.put(Domain450Upgrade, DomainUpgrader.class);
        // Every domain phase maps to the same DomainUpgrader class, so this map in effect serves
        // as the list of accepted domain start phases.
        domainMappings.put(Domain451Upgrade, DomainUpgrader.class);
        domainMappings.put(Domain451FP1Upgrade, DomainUpgrader.class);
        domainMappings.put(Domain451FP2Upgrade, DomainUpgrader.class);
        domainMappings.put(Domain500Upgrade, DomainUpgrader.class);
        domainMappings.put(Domain510Upgrade, DomainUpgrader.class);
        domainMappings.put(Domain520Upgrade, DomainUpgrader.class);
        domainMappings.put(Domain520FP1Upgrade, DomainUpgrader.class);
        domainMappings.put(Domain520FP2Upgrade, DomainUpgrader.class);

        // Unsupported domain upgrades.
        unsupportedDomainMappings.put(Domain401Upgrade, DomainUpgrader.class);
    }


    /**
     * True for any phase that extends the final object store phase with more text, such as its "
     * MISC", " TIME", " REPL" or " InstallUAOs" variants. False for null and for the final phase
     * itself.
     */
    public static boolean isPostLoadPhase(final String startPhase)
    {
        if (null == startPhase)
            return false;
        return (startPhase.startsWith(finalObjectStorePhase) && !startPhase.equals(finalObjectStorePhase));
    }

    /**
     * A phase passes if it is a supported key or an intra-release phase below the final one. A
     * phase in the unsupported map passes only when allowUnsupportedUpgrades is true. Null fails
     * every test: HashMap finds no null key here, and the intra-release check tests for null.
     */
    public static boolean isObjectStoreUpgraderPhase(final String startPhase)
    {
        boolean okay = objectStoreMappings.containsKey(startPhase) || isObjectStoreIntraReleasePhase(startPhase); 
    	if (!okay)
        {
        	// otherwise accept unsupported phases only when they are allowed
    		okay = allowUnsupportedUpgrades && isUnsupportedObjectStoreUpgraderPhaseNoJVM(startPhase);
        }
        return okay;
    }

    /**
     * Answers whether a phase is blocked. With unsupported upgrades allowed nothing is blocked and
     * this returns false; otherwise it returns true only for phases in the unsupported map.
     */
    public static boolean isUnsupportedObjectStoreUpgraderPhase(String startPhase)
    {
        if (allowUnsupportedUpgrades)
        	return false;
        return unsupportedObjectStoreMappings.containsKey(startPhase);
    }

    // no jvm == ignore config parameter.  Vet existence against the unsupported mappings only.
    static boolean isUnsupportedObjectStoreUpgraderPhaseNoJVM(String startPhase)
    {
        return unsupportedObjectStoreMappings.containsKey(startPhase);
    }

    public static boolean isObjectStoreIntraReleasePhase(String phase)
    {
	    // The containsKey test stops a registered phase that happens to start with the prefix from
	    // being counted as intra-release.
	    boolean intra = !objectStoreMappings.containsKey(phase) && (phase != null) && phase.startsWith(IntraReleasePrefix);
	    
	    if (intra)
	    {
	    	// Compare the phase number against that of the final phase.
			int irl = IntraReleasePrefix.length();
	    	// Example: with prefix "19.1." and a final phase of "19.1.16", the phase "19.1.9"
	    	// gives 16 > 9 and is intra-release, while "19.1.16" and "19.1.20" are not.
	    	int final_val = Integer.parseInt(finalObjectStorePhase.substring(irl));
	    	try 
	    	{
				// Suffixed phases such as "19.1.9 DB", or tails that are not numbers, fail to
				// parse and are treated as not intra-release by the catch below.
				int db_val = Integer.parseInt(phase.substring(irl));
				intra = final_val > db_val;
			} 
	    	catch (NumberFormatException e) 
	    	{
				intra = false;
			}
	    }
		return intra;
    }
    
    static boolean isFinalObjectStorePhase(String phase)
    {
    	return finalObjectStorePhase.equals(phase);
    }
    
    static String getFinalObjectStorePhase()
    {
    	return finalObjectStorePhase;
    }

    /**
     * Because && binds tighter than ||, the test reads: either a supported key, or a non-null
     * phase with the domain prefix that is not the final domain phase. So "5.2.1.0.12" passes and
     * "5.2.1.0.71" does not. Phases in the unsupported map pass only when allowUnsupportedUpgrades
     * is true.
     */
    public static boolean isDomainUpgraderPhase(String startPhase)
    {
    	boolean okay = domainMappings.containsKey(startPhase) || 
    		(startPhase != null) && startPhase.startsWith(DomainIntraReleasePrefix) && !startPhase.equals(finalDomainPhase);
    	if (!okay)
        {
        	// otherwise accept unsupported phases only when they are allowed
    		okay = allowUnsupportedUpgrades && isUnsupportedDomainUpgraderPhaseNoJVM(startPhase);
        }
        return okay;
    }

    /**
     * Same rule as the object store version: it returns false whenever unsupported upgrades are
     * allowed, and otherwise reports membership in the unsupported domain map.
     */
    public static boolean isUnsupportedDomainUpgraderPhase(String startPhase)
    {
        if (allowUnsupportedUpgrades)
        	return false;
        return unsupportedDomainMappings.containsKey(startPhase);
    }

    // no jvm == ignore config parameter.  Vet existence against the unsupported mappings only.
    static boolean isUnsupportedDomainUpgraderPhaseNoJVM(String startPhase)
    {
        return unsupportedDomainMappings.containsKey(startPhase);
    }
    
    /**
     * Unlike isDomainUpgraderPhase, this neither excludes finalDomainPhase nor compares phase
     * numbers. Any unregistered phase with the prefix counts, including "5.2.1.0.71".
     */
    public static boolean isDomainIntraReleasePhase(String phase)
    {
    	boolean intra = !domainMappings.containsKey(phase) && (phase != null) && phase.startsWith(DomainIntraReleasePrefix);
	    return intra;
    }

    static boolean isFinalDomainPhase(String phase)
    {
    	return finalDomainPhase.equals(phase);
    }
    
    static String getFinalDomainPhase()
    {
    	return finalDomainPhase;
    }

    
    /**
     * The domain upgrader id selects the domain maps, and any other id selects the object store
     * maps. A null phase, or one found in neither map for its target, falls through to the
     * invalid-argument error at the bottom. A phase in the unsupported map throws the
     * not-supported error unless allowUnsupportedUpgrades is true, in which case its unsupported
     * mapping is returned.
     */
    static Class<? extends BaseUpgrader> getUpgraderClass(Id targetId, String phase)
    {
        Class<? extends BaseUpgrader> clazz = null;
        if (null != phase)
        {
            if (DomainUpgrader.DomainUpgraderId.equals(targetId))
            {
                clazz = domainMappings.get(phase);
                if (clazz == null)
                {
                	if (phase != null)
                	{
                		// 5.2.1.0.x phases are handled by the domain upgrader.
                		if (phase.startsWith(DomainIntraReleasePrefix)) 
                		{
                			// Domain phases with the intra-release prefix that are not map keys
                			// resolve to DomainUpgrader, and this includes the final domain phase.
                			clazz = DomainUpgrader.class;
                		}
                		if (clazz == null && isUnsupportedDomainUpgraderPhaseNoJVM(phase))
                		{
                			if (!allowUnsupportedUpgrades)
                				throw new EngineRuntimeException(ExceptionCode.E_DOMAIN_UPGRADE_NOT_SUPPORTED, 
                					new Object[] { phase });
                			clazz = unsupportedDomainMappings.get(phase);
                		}
                	}
                }
            }
            else
            {
            	clazz = objectStoreMappings.get(phase);
            	if (clazz == null)
            	{
            		if (isUnsupportedObjectStoreUpgraderPhaseNoJVM(phase))
            		{
            			if (!allowUnsupportedUpgrades)
	                        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED,
	                        		new Object[] { GCDHelper.getName(GCDHelper.getObject(targetId)), phase });
            			clazz = unsupportedObjectStoreMappings.get(phase);
            		}
            	}
            }
        }
        if (clazz == null)
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                    new Object[] { "phase" }, ExceptionContext.E_INVALID_UPGRADE_START_PHASE, new Object[] { phase });
        return clazz;
    }            
}
