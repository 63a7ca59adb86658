/*
 * Upgrades a domain's global configuration data (GCD objects) from the release its stored version
 * string names to the final domain phase. doUpgrade drives a fixed sequence of steps chosen by the
 * is*Upgrade version checks. Schema-revision defaults are applied cumulatively, so older starts
 * run more revisions, while add-on sets are chosen per release. Most steps fetch GCD objects,
 * change them in memory and persist them through GCD.replaceObject, with refreshGCDObject calls
 * between writes. New property defaults come from ObjectStoreUpgrader.tableMetadata and are
 * written only where an attribute is absent or has too few values. Tenant domains skip master-only
 * object types, add-on creation and the connection and text-search steps.
 */
package com.fentanix.engine.upgrade;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.collection.ExternalRepositorySet;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDDomainInstaller;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.BaseGCDPersister;
import com.fentanix.engine.persist.CmDatabaseConnectionPersister;
import com.fentanix.engine.persist.DomainPersister;
import com.fentanix.engine.retrieve.BaseGCDRetriever;
import com.fentanix.engine.retrieve.DirectoryConfigurationRetriever;
import com.fentanix.engine.retrieve.FixedContentDeviceRetriever;
import com.fentanix.engine.retrieve.SubsystemConfigurationRetriever;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on inherited members (logger, logStart/logEnd, getGCDObject, refreshGCDObject, start and
 * end phase); the end phase is set in initEndPhase.
 */
public class DomainUpgrader
  extends BaseUpgrader
{
  public static final Id DomainUpgraderId = Id.ZERO_ID;
  
  /**
   * Read once when the class loads, with false passed as the fallback; it gates the
   * directory-configuration conversion in upgradeDirectoryConfiguration.
   */
  public final static boolean isVMMWaltzImpl = ConfigValueLookup.getValueAsBoolean("ibm.filenet.security.vmmProvider.waltzImpl", false);

  /**
   * Documentation URL written by updateDocumentationURL; a stored value that is a case-insensitive
   * leading part of this one counts as already current.
   */
  private static final String currentDocURL = "http://pic.dhe.ibm.com/infocenter/p8docs/v5r2m1/topic/";
  
  /**
   * Earlier default documentation URLs: a stored URL matching one of them is replaced with the
   * current one, and any other non-empty value is left with a warning. Because this is a static
   * HashSet, repeated construction keeps the same entry only once.
   */
  private static final HashSet<String> previousDocURLs = new HashSet();
  
  /**
   * True for a TENANT domain; set once from the current DomainContext when the upgrader is built.
   */
  private boolean isTenant = false;

  /**
   * Needs a current DomainContext, since its domain type is read here; the previous-URL entry is
   * added before any upgrade step can consult the set.
   */
  public DomainUpgrader(Id targetId, String startPhase, UpgraderTask ut)
  {
    super(targetId, startPhase, ut);
    previousDocURLs.add("http://pic.dhe.ibm.com/infocenter/p8docs/v5r2m0/topic/");
    
    this.isTenant = DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT);
  }
  
  /**
   * Each is*Upgrade check reads the stored version string, and in this class only updateNextPhase
   * writes it, at the very end, so every check in this method sees the starting version. Steps run
   * in a fixed order: directory conversion, property defaults, isolated-region flags,
   * configuration objects, ISRs, add-ons and connection changes, then the version stamp.
   */
  public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode)
  {
    logStart(retryCount, lastExceptionCode);
    
    upgradeDirectoryConfiguration();
    
    if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade()) || (is500Upgrade()) || (is510Upgrade()) || (is520Upgrade()) || (is520FP1Upgrade()) || (is520FP2Upgrade())) {
      if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade()) || (is500Upgrade()) || (is510Upgrade()) || (is520Upgrade()) || (is520FP1Upgrade())) {
        if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade()) || (is500Upgrade()) || (is510Upgrade()) || (is520Upgrade())) {
          if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade()) || (is500Upgrade()) || (is510Upgrade())) {
            if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade()) || (is500Upgrade())) {
              // 16.1 runs before 14.1 and 15.1 for the oldest starts. Each call only fills
              // attributes that are still missing or short, so a later call never replaces a value
              // an earlier one wrote.
              setDefaultValuesOnExistingObjects("16.1");

              if (is401Upgrade()) {
                setDefaultValuesOnExistingObjects("14.1");
              }
              if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade())) {
                setDefaultValuesOnExistingObjects("15.1");
              }
            }

            setDefaultValuesOnExistingObjects("17.1");
          }

          setDefaultValuesOnExistingObjects("18.1");
        }

        setDefaultValuesOnExistingObjects("18.2");
      }

      setDefaultValuesOnExistingObjects("18.3");
    }

    // Revision 19.1 runs for every starting version, including one that matches none of the
    // checks.
    setDefaultValuesOnExistingObjects("19.1");
    setFcisOnIsolatedRegions();

    addRemoveProperties();

    // Only starts at 4.0.1, 4.5.0 or 4.5.1 migrate the old domain configuration. A missing version
    // also counts, because is401Upgrade treats it as 4.0.1.
    if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade())) {
      upgradeVerityDomainConfigurations();
    }

    // Runs for tenant and non-tenant domains alike; createISRs skips devices that already have a
    // repository.
    createISRs();
    
    // Add-on creation, database-connection creation and indexing-language migration are skipped
    // for tenant domains.
    if (!this.isTenant) {
      createSystemAddOns();
      createUpgradeAddOns();

      // Only starts up to 5.0.1 (is510Upgrade) get DatabaseConnection objects built here.
      if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade()) || (is500Upgrade()) || (is510Upgrade())) {
        upgradeDatabaseConnections();
      }
      if ((is500Upgrade()) || (is510Upgrade()))
        upgradeTextSearchIndexingLanguage();
    }

    // Kept last so the stored version moves to the end phase only after every other step has
    // returned.
    updateNextPhase();

    logEnd();
  }

  private boolean is401Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    return (thisVersion == null) || (thisVersion.startsWith("4.0.1"));
  }

  private boolean is450Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    return (thisVersion != null) && (thisVersion.startsWith("4.5.0"));
  }

  private boolean is451Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    return (thisVersion != null) && (thisVersion.startsWith("4.5.1."));
  }

  private boolean is500Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    // Matches versions beginning 4.6.0.; in doUpgrade this start sits at the level between
    // is451Upgrade and is510Upgrade.
    return (thisVersion != null) && (thisVersion.startsWith("4.6.0."));
  }

  private boolean is510Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    return (thisVersion != null) && (thisVersion.startsWith("5.0.1."));
  }

  private boolean is520Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    // Besides 5.1.1. versions, this is true whenever UpgraderRegistry.isDomainIntraReleasePhase
    // accepts the version, and so are is520FP1Upgrade and is520FP2Upgrade, so such a version
    // satisfies all three.
    return (thisVersion != null) && ((thisVersion.startsWith("5.1.1.")) || (UpgraderRegistry.isDomainIntraReleasePhase(thisVersion)));
  }

  private boolean is520FP1Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    return (thisVersion != null) && (((thisVersion.startsWith("5.2.0.")) && (thisVersion.length() == 7)) || (UpgraderRegistry.isDomainIntraReleasePhase(thisVersion)));
  }

  private boolean is520FP2Upgrade()
  {
    String thisVersion = getGCDObject().getStringValue(GCDAttributeId.VERSION_STRING, 0);

    return (thisVersion != null) && ((thisVersion.startsWith("5.2.0.2.")) || (UpgraderRegistry.isDomainIntraReleasePhase(thisVersion)));
  }
  
  /**
   * Passes a freshly refreshed domain to the persister, then refreshes again after it writes.
   */
  void createSystemAddOns()
  {
    this.logger.info("Creating new system AddOns (as necessary)...");
    DomainPersister.createSystemAddOns(refreshGCDObject());
    refreshGCDObject();
  }
  
  /**
   * Builds release-specific upgrade add-ons from XML definitions. A release's set is built when
   * the domain starts at that release, or when add-ons of that release already exist; in the
   * second case the log says Updating instead of Creating. Each buildAddOn call receives a newly
   * refreshed domain object.
   */
  void createUpgradeAddOns() {
    boolean has401UAOs = false;
    boolean has450UAOs = false;
    boolean has451UAOs = false;
    boolean has500UAOs = false;
    boolean has510UAOs = false;
    boolean has520UAOs = false;
    boolean has5201UAOs = false;
    boolean has5202UAOs = false;
    // Existing add-ons are scanned once; a null list leaves every flag false.
    List addOns = GCDHelper.getRootedCollection(0L, GCDObjectType.ADDONS, GCDObjectType.ADDON);

    // The scan stops early once all eight flags are set, since no further add-on can change a
    // flag.
    if (addOns != null)
      for (int i = 0; (i < addOns.size()) && ((!has401UAOs) || (!has450UAOs) || (!has451UAOs) || (!has500UAOs) || (!has510UAOs) || (!has520UAOs) || (!has5201UAOs) || (!has5202UAOs)); i++) {
        GCDObject addOn = (GCDObject)addOns.get(i);
        Id addOnId = addOn.getId();

        // Each Id prefix maps to one release flag. The else-if chain lets an add-on set at most
        // one flag, and Ids that match no prefix are ignored.
        if (addOnId.toString().startsWith("{CEADD000-4010-")) {
          has401UAOs = true;
        }
        else if (addOnId.toString().startsWith("{CEADD000-4500-")) {
          has450UAOs = true;
        }
        else if (addOnId.toString().startsWith("{CEADD000-4510-")) {
          has451UAOs = true;
        }
        else if (addOnId.toString().startsWith("{CEADD000-5000-")) {
          has500UAOs = true;
        }
        else if (addOnId.toString().startsWith("{CEADD000-5100-")) {
          has510UAOs = true;
        }
        else if (addOnId.toString().startsWith("{CEADD000-5200-")) {
          has520UAOs = true;
        }
        else if (addOnId.toString().startsWith("{CEADD000-5201-")) {
          has5201UAOs = true;
        }
        else if (addOnId.toString().startsWith("{CEADD000-5202-"))
          has5202UAOs = true;
      }
    String rev;
    // Unlike the revision defaults, these blocks are not cumulative: a 4.0.1 start builds only the
    // 4.0.1 set here, plus any set whose add-ons already exist.
    if ((is401Upgrade()) || (has401UAOs)) {
      this.logger.info((has401UAOs) ? "Updating 4.0.1 UpgradeAddOns..." : "Creating 4.0.1 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_ContentEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_ContentEngineISMappingObjectAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_ProcessEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_PublishingCommonEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_PublishingAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_StoredSearchAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_WorkplaceCommonAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_WorkplaceAccessRolesAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_WorkplaceEmailAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_WorkplaceFormsAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_401_WorkplaceTemplatesAddOn.xml");
      refreshGCDObject();
    }
    if ((is450Upgrade()) || (has450UAOs)) {
      rev = (has450UAOs) ? "Updating" : "Creating";
      this.logger.info(rev + " 4.5.0 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_ContentEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_ContentEngineISMappingObjectAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_DITAPublishingAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_ProcessEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_PublishingCommonEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_PublishingAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_StoredSearchAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_WorkplaceCommonAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_WorkplaceAccessRolesAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_WorkplaceEmailAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_WorkplaceFormsAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_450_WorkplaceTemplatesAddOn.xml");
      refreshGCDObject();
    }
    if ((is451Upgrade()) || (has451UAOs)) {
      rev = (has451UAOs) ? "Updating" : "Creating";
      this.logger.info(rev + " 4.5.1 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_ContentEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_ContentEngineISMappingObjectAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_DITAPublishingAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_ProcessEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_PublishingCommonEngineAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_PublishingAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_StoredSearchAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_WorkplaceCommonAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_WorkplaceAccessRolesAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_WorkplaceEmailAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_WorkplaceFormsAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_WorkplaceTemplatesAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_WorkplaceXTAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_451_CFS-ICIAddOn.xml");
      refreshGCDObject();
    }
    if ((is500Upgrade()) || (has500UAOs)) {
      rev = (has500UAOs) ? "Updating" : "Creating";
      this.logger.info(rev + " 5.0.0 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_500_StoredSearchAddOn.xml");
      refreshGCDObject();
    }
    if ((is510Upgrade()) || (has510UAOs)) {
      rev = (has510UAOs) ? "Updating" : "Creating";
      this.logger.info(rev + " 5.1.0 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_510_StoredSearchAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_510_TeamspaceAddOn.xml");
      refreshGCDObject();
    }
    if ((is520Upgrade()) || (has520UAOs)) {
      rev = (has520UAOs) ? "Updating" : "Creating";
      this.logger.info(rev + " 5.2.0 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_520_DocumentReviewAddOn.xml");
      refreshGCDObject();
    }
    // The three 5.2.0-family blocks are cumulative among themselves. A 5.2.0 start, or existing
    // 5.2.0 add-ons, also builds the FP1 set and the FP1|FP2 set, and an FP1 start also builds the
    // FP1|FP2 set.
    if ((is520Upgrade()) || (has520UAOs) || (is520FP1Upgrade()) || (has5201UAOs)) {
      // The Updating/Creating word follows only the FP1 flag, even when the block is entered
      // through a 5.2.0 condition.
      rev = (has5201UAOs) ? "Updating" : "Creating";
      this.logger.info(rev + " 5.2.0 FP1 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_520_ActivityStreamAddOn.xml");
      refreshGCDObject();
    }
    if ((is520Upgrade()) || (has520UAOs) || (is520FP1Upgrade()) || (has5201UAOs) || (is520FP2Upgrade()) || (has5202UAOs)) {
      rev = (has5202UAOs) ? "Updating" : "Creating";
      this.logger.info(rev + " 5.2.0 FP1|FP2 UpgradeAddOns...");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_521_ActivityStreamAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_521_DocumentReviewAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_521_SeedlistAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_521_SocialCollaborationAddOn.xml");
      DomainPersister.buildAddOn(refreshGCDObject(), "FNUPGRADE_521_SocialCollaborationRoleAddOn.xml");
      refreshGCDObject();
    }
  }

  /**
   * Makes three independent passes, each on a re-read domain. It adds missing domain-level
   * subsystem configuration objects, removes the stored security configuration username and
   * password for starts up to 4.5.1, and gives DOMAIN_TYPE a value when it has none.
   */
  void addRemoveProperties()
  {
    boolean configsAdded = false;
    GCDObject subsysConfig = null;
    ObjectStoreCache osc = ObjectStoreCache.getStaticObjectStoreCache();

    GCDObject domain = refreshGCDObject();
    GCDObject dirConfObjs = ServerConfigHelper.getSubsystemConfigurationCollection(domain);
    // Configuration objects are added only when the domain already has a non-empty subsystem
    // configuration collection; with none, or an empty one, this pass does nothing.
    if ((dirConfObjs != null) && (dirConfObjs.getChildren().size() > 0)) {
      List dirConfigs = dirConfObjs.getChildren();
      // Each of the eight configuration kinds is looked up by object type and built from its
      // static class info only when absent, so a rerun adds no duplicates.
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.REPLICATION_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_ReplicationConfiguration));
        // New objects go into the collection's child list in memory and reach the store through
        // the single replaceObject on the domain below.
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.TEXT_SEARCH_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_CmTextSearchConfiguration));
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.AUDITING_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_CmAuditingConfiguration));
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.THREAD_POOL_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_CmThreadPoolConfiguration));
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.SWEEP_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_CmSweepConfiguration));
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.PROCESS_ENGINE_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_CmProcessEngineConfiguration));
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.SMTP_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_CmSMTPConfiguration));
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }
      if (ServerConfigHelper.getSubsystemConfigurationObject(domain, GCDObjectType.CONTENT_CONVERSION_CONFIGURATION) == null) {
        subsysConfig = GCDDomainInstaller.buildConfigObject(osc.getClassInfo(Constants.Class_CmContentConversionConfiguration));
        dirConfigs.add(subsysConfig);
        configsAdded = true;
      }

      // One write covers all added objects; nothing is written when every kind already existed.
      if (configsAdded) {
        this.logger.info("Adding domain-level subsystem configuration objects ...");
        GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));
      }
    }

    // For starts up to 4.5.1, each of the two credential attributes is deleted if present, and the
    // domain is written only when at least one of them existed.
    if ((is401Upgrade()) || (is450Upgrade()) || (is451Upgrade())) {
      domain = refreshGCDObject();
      GCDAttribute attrUser = domain.getAttribute(GCDAttributeId.SECURITY_CONFIGURATION_USERNAME);
      if (attrUser != null) {
        domain.deleteAttribute(attrUser);
      }
      GCDAttribute attrPwd = domain.getAttribute(GCDAttributeId.SECURITY_CONFIGURATION_PASSWORD);
      if (attrPwd != null) {
        domain.deleteAttribute(attrPwd);
      }
      if ((attrUser != null) || (attrPwd != null)) {
        GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));
      }
    }

    //Initialize for the domain's new property, if needed
    domain = refreshGCDObject();
    // A missing attribute and one without an integer at index 0 both count as unset; either gets 0
    // and is written at once, and an existing value is never touched.
    GCDAttribute attrDomainType = domain.getAttribute(GCDAttributeId.DOMAIN_TYPE);
    if ((attrDomainType == null) || (attrDomainType.getIntegerValue(0) == null)) {
      domain.setValue(GCDAttributeId.DOMAIN_TYPE, 0, 0);

      GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));
    }
  }

  /**
   * Applies the defaults of properties introduced in one schema revision (inRevision, e.g. "19.1")
   * to existing GCD objects. getClassesWithNewProperties returns object type Id -> (ClassInfo ->
   * property names). For each type the matching instances are collected and handed to
   * updateGCDInstances, together with the attribute that tells instances of different classes
   * apart where one type covers several classes.
   */
  void setDefaultValuesOnExistingObjects(String inRevision)
  {
    HashMap classesWithNewProps = getClassesWithNewProperties(inRevision);

    // The map is also empty when ObjectStoreUpgrader.tableMetadata is null, so nothing happens
    // then beyond the optional trace.
    if (classesWithNewProps.isEmpty()) {
      if (this.logger.isDetailTraceEnabled()) {
        this.logger.traceDetail("No new properties on existing classes were found for schema prefix '" + inRevision + "'.");
      }

    }
    else
    {
      Iterator iter = classesWithNewProps.keySet().iterator();
      HashMap updatedClasses;
      while (iter.hasNext())
      {
        Id objTypeId = (Id)iter.next();
        GCDObjectType objType = GCDObjectType.lookupById(objTypeId);
        boolean doUpdates = false;
        List instances = null;
        GCDAttributeId identifyingAttribute = null;

        // Master-only object types are updated only on non-tenant domains; other types are updated
        // on both.
        if (objType.isMasterOnly()) {
          if (!this.isTenant)
            doUpdates = true;
        }
        else {
          doUpdates = true;
        }

        if (!doUpdates)
        {
          continue;
        }

        // The domain itself is the single instance for the DOMAIN type.
        if (objType.equals(GCDObjectType.DOMAIN)) {
          instances = new ArrayList();
          instances.add(GCD.getTop());
        }
        else if (objType.equals(GCDObjectType.FIXED_CONTENT_DEVICE))
        {
          // Fixed content devices, external repositories and add-ons are matched to their classes
          // by the ACTUAL_CLASS_NAME value.
          instances = GCDHelper.getRawFixedContentDevices();
          identifyingAttribute = GCDAttributeId.ACTUAL_CLASS_NAME;
        }
        else if (objType.equals(GCDObjectType.OBJECT_STORE))
        {
          instances = GCDHelper.getRawObjectStores();
        }
        else if (objType.equals(GCDObjectType.MARKING_SET))
        {
          instances = GCDHelper.getRawMarkingSets();
        }
        else if (objType.equals(GCDObjectType.CONTENT_CACHE_AREA))
        {
          instances = GCDHelper.getRawContentCacheAreas();
        }
        else if (objType.equals(GCDObjectType.SITE))
        {
          instances = GCDHelper.getSites();
        }
        else if (objType.equals(GCDObjectType.SERVER_INSTANCE))
        {
          instances = GCDHelper.getRootedCollection(0L, GCDObjectType.SERVER_INSTANCES, GCDObjectType.SERVER_INSTANCE);
        }
        else
        {
          if (objType.equals(GCDObjectType.VIRTUAL_SERVER))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.VIRTUAL_SERVERS, GCDObjectType.VIRTUAL_SERVER);
          } else if (objType.equals(GCDObjectType.REPLICATION_GROUP))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.REPLICATION_GROUPS, GCDObjectType.REPLICATION_GROUP);
          }
          else if (objType.equals(GCDObjectType.EXTERNAL_REPOSITORY))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.EXTERNAL_REPOSITORIES, GCDObjectType.EXTERNAL_REPOSITORY);

            identifyingAttribute = GCDAttributeId.ACTUAL_CLASS_NAME;
          }
          else if (objType.equals(GCDObjectType.VERITY_DOMAIN_CONFIGURATION))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.VERITY_DOMAIN_CONFIGURATIONS, GCDObjectType.VERITY_DOMAIN_CONFIGURATION);
          }
          else if (objType.equals(GCDObjectType.ADDON))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.ADDONS, GCDObjectType.ADDON);
            identifyingAttribute = GCDAttributeId.ACTUAL_CLASS_NAME;
          }
          else if (objType.equals(GCDObjectType.ISOLATED_REGION))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.ISOLATED_REGIONS, GCDObjectType.ISOLATED_REGION);
          }
          else if (objType.equals(GCDObjectType.RENDITION_ENGINE_CONNECTION))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.RENDITION_ENGINE_CONNECTIONS, GCDObjectType.RENDITION_ENGINE_CONNECTION);
          }
          else if (objType.equals(GCDObjectType.DIRECTORY_CONFIGURATIONS))
          {
            // Directory configurations are read without a child-type filter. They are told apart
            // by their OBJECT_TYPE Id, whose type name must equal the class's symbolic name.
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.DIRECTORY_CONFIGURATIONS, null);

            identifyingAttribute = GCDAttributeId.OBJECT_TYPE;
          }
          else if (objType.equals(GCDObjectType.SUBSYSTEM_CONFIGURATIONS))
          {
            // Subsystem configurations are gathered from the domain, every site, virtual server
            // and server instance, and matched by OBJECT_TYPE.
            instances = gatherSubsystemConfigurationInstances();
            identifyingAttribute = GCDAttributeId.OBJECT_TYPE;
          }
          else if (objType.equals(GCDObjectType.TEXT_SEARCH_SERVER))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.TEXT_SEARCH_SERVERS, GCDObjectType.TEXT_SEARCH_SERVER);
          }
          else if (objType.equals(GCDObjectType.EVENT_EXPORT_STORE))
          {
            instances = GCDHelper.getRootedCollection(0L, GCDObjectType.EVENT_EXPORT_STORES, GCDObjectType.EVENT_EXPORT_STORE);
          }
          else if (objType.equals(GCDObjectType.TEXT_SEARCH_PARTITIONING_PROPERTIES))
          {
            // Partitioning-property objects are gathered from under each object store and matched
            // by OBJECT_TYPE.
            instances = gatherPartitioningPropertyInstances();
            identifyingAttribute = GCDAttributeId.OBJECT_TYPE;
          }
          else
          {
            // An unlisted type leaves instances null, so its defaults are skipped after this
            // warning.
            this.logger.warn("The following object type contains property updates that have defaulted values and is not handled by the upgrade! " + objType.getName());
          }

        }

        if (instances != null) {
          updatedClasses = (HashMap)classesWithNewProps.get(objTypeId);
          updateGCDInstances(instances, updatedClasses, identifyingAttribute);
        }
      }
    }
  }

  /**
   * For each changed class, applies its new properties to the instances that belong to it. With an
   * identifying attribute, an instance is updated only when its ACTUAL_CLASS_NAME value, or the
   * name of the type its OBJECT_TYPE Id maps to, equals the class's symbolic name. Without one,
   * every instance is updated with the first class only.
   */
  private void updateGCDInstances(List instances, HashMap updatedClasses, GCDAttributeId identifyingAttribute)
  {
    // Null or empty instance lists end the call before the class map is read.
    if ((instances == null) || (instances.size() == 0)) {
      return;
    }
    Iterator clsIter = updatedClasses.keySet().iterator();
    while (clsIter.hasNext()) {
      ClassInfo ci = (ClassInfo)clsIter.next();

      if ((identifyingAttribute == null) && (updatedClasses.size() > 1)) {
        this.logger.warn("Multiple classes of the same object type contain changes, yet no identifying attribute has been provided.  Performing instance updates with first class in the list - '" + ci.getSymbolicClassName() + "'!");
      }

      String symbolicName = ci.getSymbolicClassName();

      for (int i = 0; i < instances.size(); i++) {
        GCDObject gcdObj = (GCDObject)instances.get(i);
        if (identifyingAttribute != null) {
          String identifier = null;
          if (identifyingAttribute.equals(GCDAttributeId.ACTUAL_CLASS_NAME))
          {
            identifier = gcdObj.getStringValue(identifyingAttribute, 0);
          } else {
            // Any other identifying attribute matches no instance, so each instance is skipped.
            if (!identifyingAttribute.equals(GCDAttributeId.OBJECT_TYPE))
              continue;
            Id objTypeId = gcdObj.getIdValue(identifyingAttribute, 0);
            GCDObjectType objType = GCDObjectType.lookupById(objTypeId);
            identifier = objType.getName();
          }

          // An instance without an identifier never matches.
          if ((identifier == null) || (!identifier.equals(symbolicName))) {
            continue;
          }

        }

        updateGCDInstance(gcdObj, ci, (ArrayList)updatedClasses.get(ci));
      }

      // Iteration continues over the classes when instances can be matched per class or only one
      // class exists; otherwise it stops after the first class.
      if ((identifyingAttribute != null) || (updatedClasses.size() <= 1))
        continue;
      break;
    }
  }

  /**
   * Maps each new property name through the class's retriever property map to a GCD attribute Id
   * and value index, and fills in the class's default there. The object is written only when at
   * least one value was added, with one replaceObject covering all its properties.
   */
  private void updateGCDInstance(GCDObject gcdObj, ClassInfo ci, ArrayList newProperties)
  {
    Map propertyMap = getPropertyMap(ci);
    if (propertyMap == null)
    {
      this.logger.warn("Can't get property map for class '" + ci.getSymbolicClassName() + "'.  Continuing...");
      return;
    }
    boolean setValues = false;

    for (int i = 0; i < newProperties.size(); i++) {
      String propertyName = (String)newProperties.get(i);
      // A name the class info does not know is warned about and skipped; the remaining properties
      // still apply.
      PropertyInfo pi = ci.getPropertyInfoNoError(propertyName);
      if (pi != null) {
        GCDHelper.GCDProperty gcdProp = (GCDHelper.GCDProperty)propertyMap.get(propertyName);
        if (addAttributeDefaultValue(gcdObj, gcdProp.getAttributeId(), pi.getDefaultValue(), gcdProp.getIndex()))
        {
          setValues = true;
        }

      }
      else
      {
        this.logger.warn("Could not locate property '" + propertyName + "' on class '" + ci.getSymbolicClassName() + "'" + " to update default values - continuing...");
      }
    }

    if (setValues) {
      String objName = GCDHelper.getName(gcdObj);
      // "<unknownName>" is treated like a missing name, and the log line then omits the name.
      if ((objName == null) || (objName.equals("<unknownName>")))
      {
        this.logger.info("Setting default values of new properties on " + ci.getSymbolicClassName() + "...");
      }
      else
      {
        this.logger.info("Setting default values of new properties on " + ci.getSymbolicClassName() + " '" + objName + "'...");
      }

      GCD.replaceObject(gcdObj, GCDHelper.getSecurityConfigurationUsername(null));
    }
  }

  /**
   * Never overwrites existing values. An absent attribute gets the contextual default. An existing
   * one is padded only when index is above 0 and it has no more than index values: every slot from
   * the current count up to index gets the plain default. Example: with 1 value and index 3, slots
   * 1, 2 and 3 are set; with index 0 an existing attribute is unchanged. Returns whether anything
   * was added.
   */
  private boolean addAttributeDefaultValue(GCDObject obj, GCDAttributeId attrId, Object defaultValue, int index)
  {
    boolean valueSet = false;
    GCDAttribute attr = obj.getAttribute(attrId);
    if (attr == null)
    {
      if (this.logger.isDetailTraceEnabled()) {
        this.logger.traceDetail("DomainUpgrader: adding default value to " + obj.getObjectType().getName() + "." + attrId.getName() + " = " + defaultValue);
      }

      defaultValue = getContextualDefault(obj, attrId, defaultValue, index);

      obj.putValue(attrId, defaultValue);
      valueSet = true;
    } else if ((index > 0) && (attr.getValuesCount() <= index))
    {
      if (this.logger.isDetailTraceEnabled()) {
        this.logger.traceDetail("DomainUpgrader: adding default value to " + obj.getObjectType().getName() + "." + attrId.getName() + "[" + index + "] = " + defaultValue);
      }

      int currentCount = attr.getValuesCount();
      for (int i = currentCount; i <= index; i++) {
        attr.setValue(defaultValue, i);
        valueSet = true;
      }
    }
    return valueSet;
  }

  /**
   * Only two attributes of a SERVER_CACHE_CONFIGURATION object get a derived default.
   * QUERY_MAX_RESULT_COUNT becomes twice QUERY_PAGE_MAX_SIZE, and QUERY_DEFAULT_RESULT_COUNT twice
   * QUERY_PAGE_DEFAULT_SIZE. 1000 and 500 are passed as fallbacks, giving 2000 and 1000. Every
   * other attribute keeps the class's default.
   */
  private Object getContextualDefault(GCDObject obj, GCDAttributeId attrId, Object defaultValue, int index)
  {
    if (obj.getObjectType().equals(GCDObjectType.SERVER_CACHE_CONFIGURATION)) {
      if (attrId.equals(GCDAttributeId.QUERY_MAX_RESULT_COUNT)) {
        int maxPageSize = obj.getIntegerValue(GCDAttributeId.QUERY_PAGE_MAX_SIZE, 0, 1000);

        // Doubling happens only below 1073741823, where the product still fits in an int
        // (1073741822 * 2 = 2147483644); larger page sizes are used unchanged.
        if (maxPageSize < 1073741823)
        {
          return Integer.valueOf(maxPageSize * 2);
        }
        return Integer.valueOf(maxPageSize);
      }
      if (attrId.equals(GCDAttributeId.QUERY_DEFAULT_RESULT_COUNT)) {
        int defaultPageSize = obj.getIntegerValue(GCDAttributeId.QUERY_PAGE_DEFAULT_SIZE, 0, 500);

        if (defaultPageSize < 1073741823)
        {
          return Integer.valueOf(defaultPageSize * 2);
        }
        return Integer.valueOf(defaultPageSize);
      }
    }

    return defaultValue;
  }

  /**
   * Runs only when is520Upgrade holds and isVMMWaltzImpl is set. Each directory configuration
   * whose OBJECT_TYPE is DIRECTORY_CONFIGURATION_VMM is retyped to
   * DIRECTORY_CONFIGURATION_CONNECTIONS, given a new provider class and server type, and written
   * on its own; other configurations are untouched.
   */
  void upgradeDirectoryConfiguration()
  {
    if ((is520Upgrade()) && (isVMMWaltzImpl)) {
      List instances = GCDHelper.getRootedCollection(0L, GCDObjectType.DIRECTORY_CONFIGURATIONS, null);

      for (int i = 0; i < instances.size(); i++) {
        GCDObject gcdObj = (GCDObject)instances.get(i);

        Id objTypeId = gcdObj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
        if (objTypeId.equals(GCDObjectType.DIRECTORY_CONFIGURATION_VMM.getId()))
        {
          gcdObj.setObjectType(GCDObjectType.DIRECTORY_CONFIGURATION_CONNECTIONS);

          gcdObj.setValue(GCDAttributeId.DIRECTORY_SERVER_PROVIDER_CLASS, "com.fentanix.engine.security.ConnectionsProvider", 0);

          gcdObj.setValue(GCDAttributeId.DIRECTORY_SERVER_TYPE, "CONNECTIONS", 0);

          String objName = GCDHelper.getName(gcdObj);
          if ((objName == null) || (objName.equals("<unknownName>")))
          {
            this.logger.info("Converting CmDirectoryConfigurationVMM instance to type CmDirectoryConfigurationConnections...");
          }
          else
          {
            this.logger.info("Converting CmDirectoryConfigurationVMM instance '" + objName + "' to type CmDirectoryConfigurationConnections...");
          }

          GCD.replaceObject(gcdObj, GCDHelper.getSecurityConfigurationUsername(null));
        }
      }
    }
  }

  static String getStartPhaseAndLockForUpgrade(Id targetId)
  {
    String startPhase = null;
    GCD.lockGCD();

    GCDObject obj = GCDHelper.getObjectNoError(targetId);
    startPhase = obj.getStringValue(GCDAttributeId.VERSION_STRING, 0);

    if (startPhase == null)
    {
      startPhase = "4.0.1.00";
    }

    return startPhase;
  }

  /**
   * Stamps the end phase as the domain's version and updates the documentation URL. It sets
   * IS_AVAILABLE to true only if the attribute was never set, so an existing false stays false,
   * then persists all changes with one write.
   */
  void updateNextPhase()
  {
    GCDObject domain = refreshGCDObject();
    domain.putStringValue(GCDAttributeId.VERSION_STRING, getEndPhase());

    updateDocumentationURL(domain);

    GCDAttribute isAvailable = domain.getAttribute(GCDAttributeId.IS_AVAILABLE);
    if (isAvailable == null) {
      domain.setValue(GCDAttributeId.IS_AVAILABLE, Boolean.TRUE, 0);
    }

    GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));
  }

  /**
   * Decides whether the stored URL may be replaced. A null or empty value gets the current URL. A
   * leading part of the current URL is already current and is not rewritten. A leading part of a
   * previous default is replaced. Any other value is kept, with a warning to update it by hand.
   * Only the in-memory domain changes here; updateNextPhase writes it.
   */
  private void updateDocumentationURL(GCDObject domain)
  {
    boolean previousFound = true;
    boolean alreadyUpToDate = false;

    String url = domain.getStringValue(GCDAttributeId.DOCUMENTATION_URL, 0);

    if ((url != null) && (url.length() > 0)) {
      // The comparison runs stored-into-constant: the stored value must be a leading part of the
      // constant, so a stored value longer than the constant never counts as current.
      if (currentDocURL.toLowerCase().startsWith(url.toLowerCase()))
      {
        alreadyUpToDate = true;
      } else {
        previousFound = false;
        Iterator prevURLs = previousDocURLs.iterator();
        while ((prevURLs.hasNext()) && (!previousFound)) {
          String prevURL = (String)prevURLs.next();

          if (prevURL.toLowerCase().startsWith(url.toLowerCase()))
            previousFound = true;
        }
      }
    }
    else {
      previousFound = true;
    }

    if (previousFound) {
      if (!alreadyUpToDate) {
        this.logger.info("Setting DocumentationURL property to 'http://pic.dhe.ibm.com/infocenter/p8docs/v5r2m1/topic/'...");
        domain.putStringValue(GCDAttributeId.DOCUMENTATION_URL, currentDocURL);
      }
    }
    else
      this.logger.warn("The domain's DocumentationURL property is not set to one of the previous default values.  As a result, it must be manually updated to point to the appropriate documentation for this release.  This release's default URL is 'http://pic.dhe.ibm.com/infocenter/p8docs/v5r2m1/topic/'.");
  }

  /**
   * Only the first configuration found is migrated. It is copied, the original is deleted, and the
   * copy gets a display name and migrated values before being added back under the same
   * collection. With none present, the domain is still written once and the method returns.
   */
  private void upgradeVerityDomainConfigurations()
  {
    GCDObject domain = GCDHelper.getDomain();
    GCDObject gcdCollection = BaseGCDPersister.getCollection(domain, GCDObjectType.VERITY_DOMAIN_CONFIGURATIONS);

    List l = domain.getChildren(false, false, false, GCDObjectType.VERITY_DOMAIN_CONFIGURATION);

    if (l.size() < 1)
    {
      GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));

      return;
    }

    GCDObject vdc = (GCDObject)l.get(0);
    GCDObject nvdc = new GCDObject(vdc);
    GCDHelper.deleteObject(vdc.getId());

    // An empty or missing display name is replaced by the master admin server host name.
    String dn = nvdc.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);

    if ((dn == null) || (dn.length() < 1)) {
      String adminHost = nvdc.getStringValue(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_HOSTNAME, 0);

      nvdc.putStringValue(GCDAttributeId.DISPLAY_NAME, adminHost);
    }

    // Old defaults that setVDCpropFromVSC compares the server configuration's values against.
    int P8_451_DefaultMaxBatchSize = 8000;
    int P8_451_DefaultCBRLeaseDuration = 14400;
    int P8_451_DefaultMaxObjectsPerCollection = 8000000;
    int P8_451_DefaultOptimizationInterval = 10;
    int P8_451_DefaultDispatcherWaitInterval = 180;
    int P8_451_DefaultThreadCount = 8;

    // For MAX_BATCH_SIZE, a server value of 8000 (the old default, also passed as fallback)
    // becomes 1000, while a tuned 5000 is kept. For LEASE_DURATION both defaults are 14400, so the
    // value carries over unchanged.
    setVDCpropFromVSC(nvdc, GCDAttributeId.MAX_BATCH_SIZE, P8_451_DefaultMaxBatchSize, 1000);

    setVDCpropFromVSC(nvdc, GCDAttributeId.LEASE_DURATION, P8_451_DefaultCBRLeaseDuration, 14400);

    setVDCpropFromVSC(nvdc, GCDAttributeId.MAX_OBJECTS_PER_COLLECTION, P8_451_DefaultMaxObjectsPerCollection, 2000000);

    setVDCpropFromVSC(nvdc, GCDAttributeId.OPTIMIZATION_INTERVAL, P8_451_DefaultOptimizationInterval, 32);

    GCD.addObject(gcdCollection.getId(), nvdc, GCDHelper.getSecurityConfigurationUsername(null));

    GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));
  }

  /**
   * Carries a value from the server configuration object to the domain configuration, with
   * oldDefault passed as the fallback. A value equal to oldDefault becomes newDefault; any other
   * value is copied as it is.
   */
  private void setVDCpropFromVSC(GCDObject vdc, GCDAttributeId attrId, int oldDefault, int newDefault)
  {
    // The server configuration object is fetched again on each call.
    GCDObject vsc = ServerConfigHelper.getConfigObject(GCDObjectType.VERITY_SERVER_CONFIGURATION);

    Integer vscVal = vsc.getIntegerValue(attrId, 0, oldDefault);

    if (vscVal.intValue() == oldDefault)
      vdc.setValue(attrId, newDefault, 0);
    else
      vdc.setValue(attrId, vscVal, 0);
  }

  /**
   * For each object store with a single-valued indexing language, "auto" or "generic" (any case)
   * clears it. Any other value is copied into the multi-valued TEXT_SEARCH_INDEXING_LANGUAGES, and
   * the single-valued one stays. One domain write covers every store, and none happens when no
   * store had a value.
   */
  private void upgradeTextSearchIndexingLanguage()
  {
    GCDObject domain = GCDHelper.getDomain();

    boolean changed = false;
    for (Iterator it = GCDHelper.getRawObjectStores().iterator(); it.hasNext(); ) {

      GCDObject os = (GCDObject)it.next();
      String tsIndexingLanguage = os.getStringValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGE, 0);

      if (tsIndexingLanguage != null) {
        if ((tsIndexingLanguage.equalsIgnoreCase("auto")) || (tsIndexingLanguage.equalsIgnoreCase("generic")))
        {
          os.putStringValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGE, null);
        }
        else {
          os.putValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGES, tsIndexingLanguage);
        }
        changed = true;
      }
    }
    if (changed)
      GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));
  }

  /**
   * Gives each object store lacking a DATABASE_CONNECTION one, built from its local and global
   * transaction JNDI names and its site, then removes those three attributes from the store.
   * Connections are shared by local JNDI name: if two stores use name A, the first builds it with
   * its own site and global name and the second reuses it with a warning. One replaceObject on the
   * domain writes everything.
   */
  private void upgradeDatabaseConnections()
  {
    this.logger.info("Creating DatabaseConnection instances for ObjectStores...");

    GCDObject domain = GCDHelper.getDomain();

    // Tracks only connections built in this call, keyed by local JNDI name; connections already in
    // the collection are not consulted. A null name is a valid HashMap key, so stores without one
    // share a connection too.
    HashMap existingDBCs = new HashMap();

    GCDObject dbcs = BaseGCDPersister.getCollection(GCDHelper.getDomain(), GCDObjectType.DATABASE_CONNECTIONS);

    List instances = GCDHelper.getRawObjectStores();
    for (int i = 0; i < instances.size(); i++) {
      GCDObject os = (GCDObject)instances.get(i);

      Id dbcId = os.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);

      if (dbcId == null) {
        GCDObject dbc = null;

        String jndiName = os.getStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, 0);

        if (existingDBCs.containsKey(jndiName))
        {
          this.logger.warn("Using existing DatabaseConnection instance '" + jndiName + "' for ObjectStore '" + GCDHelper.getName(os) + "'...");

          dbc = (GCDObject)existingDBCs.get(jndiName);
        } else {
          if (this.logger.isDetailTraceEnabled())
          {
            this.logger.traceDetail("Creating DatabaseConnection instance '" + jndiName + "' for ObjectStore '" + GCDHelper.getName(os) + "'...");
          }

          dbc = CmDatabaseConnectionPersister.buildDatabaseConnection(os.getIdValue(GCDAttributeId.SITE, 0), jndiName, os.getStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, 0), false);

          existingDBCs.put(jndiName, dbc);

          dbcs.addObject(dbc, true);
        }

        os.setValue(GCDAttributeId.DATABASE_CONNECTION, dbc.getId(), 0);

        os.deleteAttribute(os.getAttribute(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME));
        os.deleteAttribute(os.getAttribute(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME));
        os.deleteAttribute(os.getAttribute(GCDAttributeId.SITE));
      }
    }

    GCD.replaceObject(domain, GCDHelper.getSecurityConfigurationUsername(null));
  }

  /**
   * Each IMFixedContentDevice without an ImageServicesRepository pointing at it gets one; other
   * device kinds are ignored.
   */
  private void createISRs() {
    List fcds = FixedContentDeviceRetriever.getAllFixedContentDevices();
    Iterator fcdIterator = fcds.iterator();
    while (fcdIterator.hasNext()) {
      FixedContentDevice fcd = (FixedContentDevice)fcdIterator.next();
      if ((fcd instanceof IMFixedContentDevice) && (!isISRCreated(fcd))) {
        createISR(fcd);
      }
    }
  }

  /**
   * Builds the repository through the API objects, not raw GCD objects. It uses the domain's
   * default site, the device, and a display name of "isr" plus the device's name (device "X" gives
   * "isrX"). DefaultSite is fetched before get_DefaultSite reads it, and refreshGCDObject runs
   * after the save.
   */
  private void createISR(FixedContentDevice fcd) {
    DomainImpl domain = CallState.getCallContext().getDomain();
    domain.fetchProperty("DefaultSite", null);
    ImageServicesRepository isr = Factory.ImageServicesRepository.createInstance(domain, null);

    isr.set_Site(domain.get_DefaultSite());
    isr.set_FixedContentDevice(fcd);
    isr.set_DisplayName("isr" + fcd.get_DisplayName());
    this.logger.info("Creating ImageServicesRepository " + isr.get_DisplayName() + "...");
    isr.save(RefreshMode.REFRESH);
    refreshGCDObject();
  }

  /**
   * Fetches the domain's ExternalRepositories on every call. A null or empty set means no
   * repository exists. Only ImageServicesRepository entries are compared, by device Id.
   */
  private boolean isISRCreated(FixedContentDevice fcd) {
    boolean found = false;
    DomainImpl domain = CallState.getCallContext().getDomain();
    domain.fetchProperty("ExternalRepositories", null);
    ExternalRepositorySet ers = domain.get_ExternalRepositories();
    if ((ers == null) || (ers.isEmpty())) {
      return false;
    }
    Iterator i = ers.iterator();
    while (i.hasNext()) {
      Object externalRepository = i.next();

      if ((externalRepository instanceof ImageServicesRepository)) {
        ImageServicesRepository r = (ImageServicesRepository)externalRepository;

        FixedContentDevice isFcd = r.get_FixedContentDevice();

        if (fcd.get_Id().equals(isFcd.get_Id())) {
          found = true;
          break;
        }
      }
    }

    return found;
  }

  /**
   * The end phase is UpgraderRegistry's final domain phase, which updateNextPhase writes as the
   * version.
   */
  protected void initEndPhase()
  {
    setEndPhase(UpgraderRegistry.getFinalDomainPhase());
  }

  /**
   * Complete when the start phase already equals the final domain phase.
   */
  public boolean isComplete()
  {
    return UpgraderRegistry.getFinalDomainPhase().equals(getStartPhase());
  }

  /**
   * Scans ObjectStoreUpgrader.tableMetadata for properties whose InRevision equals schemaPrefix
   * and whose static PropertyInfo has a non-null default and a type other than OBJECT_AS_INT. Only
   * class definitions in group 3 and the Domain and ObjectStore classes are scanned. Returns
   * object type Id -> (ClassInfo -> property names), or an empty map when tableMetadata is null.
   */
  private HashMap getClassesWithNewProperties(String schemaPrefix)
  {
    HashMap classesWithNewProps = new HashMap();
    ObjectStoreCache staticOSC = ObjectStoreCache.getStaticObjectStoreCache();

    if (ObjectStoreUpgrader.tableMetadata != null) {
      // Property definitions refer to templates by Id, so template Ids are mapped to symbolic
      // names first.
      HashMap propIdToName = new HashMap();

      List propTemps = ObjectStoreUpgrader.tableMetadata.getPropertyTemplates();
      for (int i = 0; i < propTemps.size(); i++) {
        MetaPropertyTemplate mpt = (MetaPropertyTemplate)propTemps.get(i);
        propIdToName.put(mpt.getId(), mpt.getSymbolicName());
      }
      List classDefs = ObjectStoreUpgrader.tableMetadata.getClassDefs();

      for (int i = 0; i < classDefs.size(); i++) {
        MetaClass mc = (MetaClass)classDefs.get(i);
        if ((mc.getGroupId() == 3) || (mc.getSymbolicName().equals("Domain")) || (mc.getSymbolicName().equals("ObjectStore")))
        {
          List propDefs = mc.getProperties().getProperty();
          for (int j = 0; j < propDefs.size(); j++) {
            MetaProperty mp = (MetaProperty)propDefs.get(j);
            ClassInfo ci = staticOSC.getClassInfoNoError(mc.getSymbolicName());

            // A class without static info, or a property without it, ends the current scan of that
            // class with a warning.
            if (ci == null) {
              this.logger.warn("Can't get static class information for symbolic name '" + mc.getSymbolicName() + "'.  Continuing...");
              break;
            }

            String symbolicName = (String)propIdToName.get(mp.getPropertyTemplateId());
            PropertyInfo pi = ci.getPropertyInfoNoError(symbolicName);

            if (pi == null) {
              this.logger.warn("Can't get static property information for symbolic name '" + symbolicName + "'.  Continuing...");
              break;
            }
            // A property failing any filter is skipped, and the scan moves on to the next one.
            if ((!schemaPrefix.equals(mp.getInRevision())) || (pi.getDefaultValue() == null) || (pi.getDataType() == TypeID.OBJECT_AS_INT)) {
              continue;
            }

            // A class whose object type cannot be resolved also ends its scan; the warning is left
            // out only for the tolerated class name.
            GCDObjectType objType = getObjectType(ci);
            if (objType == null)
            {
              if (!tolerateMissingObjectType(ci)) {
                this.logger.warn("Can't determine object type for class '" + ci.getSymbolicClassName() + "'.  Continuing...");
              }

              break;
            }

            HashMap innerHash = (HashMap)classesWithNewProps.get(objType.getId());
            if (innerHash == null) {
              innerHash = new HashMap();
              classesWithNewProps.put(objType.getId(), innerHash);
            }

            // From the first qualifying property on, this inner loop collects the class's
            // remaining qualifying properties and advances the shared j. When it reaches the end,
            // the outer loop ends too and the class maps to this one list.
            ArrayList newProps = new ArrayList();
            newProps.add(symbolicName);
            for (j++; j < propDefs.size(); j++) {
              mp = (MetaProperty)propDefs.get(j);
              symbolicName = (String)propIdToName.get(mp.getPropertyTemplateId());
              pi = ci.getPropertyInfoNoError(symbolicName);

              if (pi == null) {
                this.logger.warn("Can't get static property information for symbolic name '" + symbolicName + "' (2).  Continuing...");

                break;
              }
              if ((schemaPrefix.equals(mp.getInRevision())) && (pi.getDefaultValue() != null) && (pi.getDataType() != TypeID.OBJECT_AS_INT))
              {
                newProps.add(symbolicName);
              }
            }
            // Keyed by ClassInfo, so classes sharing an object type get separate lists in the same
            // inner map.
            innerHash.put(ci, newProps);
          }
        }
      }
    }

    return classesWithNewProps;
  }

  /**
   * Resolves the GCD object type by instantiating the class's retriever reflectively and asking
   * it. If that fails for any reason, the static DirectoryConfigurationRetriever lookup, then the
   * SubsystemConfigurationRetriever one, picks the retriever. The type then comes from a new
   * instance of that retriever, or stays as the static lookup's result if instantiation fails.
   * Null means no route applied.
   */
  private GCDObjectType getObjectType(ClassInfo ci)
  {
    GCDObjectType objType = null;

    BaseGCDRetriever bgr = null;
    try
    {
      bgr = (BaseGCDRetriever)ci.getRetrieverClass().newInstance();
      objType = bgr.getObjectType();
    }
    catch (Throwable t) {
      objType = DirectoryConfigurationRetriever.getObjectType(ci.getSymbolicClassName());

      if (objType != null) {
        try {
          objType = DirectoryConfigurationRetriever.class.newInstance().getObjectType();
        }
        catch (Throwable t1)
        {
        }
      } else {
        objType = SubsystemConfigurationRetriever.getObjectType(ci.getSymbolicClassName());

        if (objType != null)
          try {
            objType = SubsystemConfigurationRetriever.class.newInstance().getObjectType();
          }
          catch (Throwable t1)
          {
          }
      }
    }
    return objType;
  }

  /**
   * Only the class named here is tolerated; its missing object type produces no warning.
   */
  private boolean tolerateMissingObjectType(ClassInfo ci)
  {
    boolean tolerated = false;

    if (ci.getSymbolicClassName().equals("CmReplicaSynchronizationSiteSettings"))
    {
      tolerated = true;
    }

    return tolerated;
  }

  /**
   * Follows the same fallback order as getObjectType but returns the retriever's GCD property map,
   * which updateGCDInstance uses to look up attribute Id and index. Returns null when no retriever
   * can be built, and updateGCDInstance then warns and skips the object.
   */
  private Map getPropertyMap(ClassInfo ci)
  {
    Map propertyMap = null;

    BaseGCDRetriever bgr = null;
    try {
      bgr = (BaseGCDRetriever)ci.getRetrieverClass().newInstance();
      propertyMap = bgr.getGCDPropertyMap();
    } catch (Throwable t) {
      //see if this is a directory configuration or subsystem configuration class
      GCDObjectType objType = DirectoryConfigurationRetriever.getObjectType(ci.getSymbolicClassName());

      if (objType != null) {
        try {
          propertyMap = DirectoryConfigurationRetriever.class.newInstance().getGCDPropertyMap();
        }
        catch (Throwable t1)
        {
        }
      } else {
        objType = SubsystemConfigurationRetriever.getObjectType(ci.getSymbolicClassName());

        if (objType != null)
          try {
            propertyMap = SubsystemConfigurationRetriever.class.newInstance().getGCDPropertyMap();
          }
          catch (Throwable t1)
          {
          }
      }
    }
    return propertyMap;
  }

  /**
   * Adds subsystem configurations from each site, virtual server and server instance, in that
   * order, to the list returned for the domain-level collection.
   */
  private List gatherSubsystemConfigurationInstances() {
    List instances = GCDHelper.getRootedCollection(0L, GCDObjectType.SUBSYSTEM_CONFIGURATIONS, null);

    List hostObjs = GCDHelper.getSites();
    for (int i = 0; i < hostObjs.size(); i++) {
      GCDObject site = (GCDObject)hostObjs.get(i);
      instances.addAll(getConfigInstances(site));
    }

    hostObjs = GCDHelper.getRootedCollection(0L, GCDObjectType.VIRTUAL_SERVERS, GCDObjectType.VIRTUAL_SERVER);

    for (int i = 0; i < hostObjs.size(); i++) {
      GCDObject virtualServer = (GCDObject)hostObjs.get(i);
      instances.addAll(getConfigInstances(virtualServer));
    }

    hostObjs = GCDHelper.getRootedCollection(0L, GCDObjectType.SERVER_INSTANCES, GCDObjectType.SERVER_INSTANCE);

    for (int i = 0; i < hostObjs.size(); i++) {
      GCDObject serverInstance = (GCDObject)hostObjs.get(i);
      instances.addAll(getConfigInstances(serverInstance));
    }

    return instances;
  }

  /**
   * A host without a subsystem configuration collection contributes nothing.
   */
  private List getConfigInstances(GCDObject parentObj)
  {
    ArrayList instances = new ArrayList();

    GCDObject configs = ServerConfigHelper.getSubsystemConfigurationCollection(parentObj);

    if (configs != null) {
      instances.addAll(configs.getChildren());
    }

    return instances;
  }

  private List gatherPartitioningPropertyInstances()
  {
    List instances = new ArrayList();

    List hostObjs = GCDHelper.getRootedCollection(0L, GCDObjectType.OBJECT_STORES, GCDObjectType.OBJECT_STORE);
    for (int i = 0; i < hostObjs.size(); i++) {
      GCDObject os = (GCDObject)hostObjs.get(i);
      instances.addAll(getPartitioningPropertyInstances(os));
    }

    return instances;
  }

  /**
   * Only an object store with exactly one partitioning-properties collection contributes that
   * collection's children; none or several contribute nothing.
   */
  private List getPartitioningPropertyInstances(GCDObject gcdObjectStore)
  {
    ArrayList instances = new ArrayList();
    List children = gcdObjectStore.getChildren(false, false, false, GCDObjectType.TEXT_SEARCH_PARTITIONING_PROPERTIES);

    if (children.size() == 1)
    {
      GCDObject gcdCollection = (GCDObject)children.get(0);
      instances.addAll(gcdCollection.getChildren());
    }

    return instances;
  }

  /**
   * Gives each isolated region lacking FORCE_CASE_INSENSITIVE_SEARCH the value false and writes
   * that region on its own; regions that already have the attribute keep their value.
   */
  private void setFcisOnIsolatedRegions()
  {
    List isolatedRegions = GCDHelper.getRootedCollection(0L, GCDObjectType.ISOLATED_REGIONS, GCDObjectType.ISOLATED_REGION);

    // The first read only checks whether regions exist; when some do, the GCD view is refreshed
    // and the list read again before editing.
    if (isolatedRegions.size() > 0) {
      refreshGCDObject();
      isolatedRegions = GCDHelper.getRootedCollection(0L, GCDObjectType.ISOLATED_REGIONS, GCDObjectType.ISOLATED_REGION);
      for (int i = 0; i < isolatedRegions.size(); i++) {
        GCDObject ir = (GCDObject)isolatedRegions.get(i);
        GCDAttribute fcisAttr = ir.getAttribute(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH);
        if (fcisAttr == null) {
          ir.putBooleanValue(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH, Boolean.FALSE);
          String objName = GCDHelper.getName(ir);
          if ((objName == null) || (objName.equals("<unknownName>")))
          {
            this.logger.info("Setting ForceCaseInsensitiveSearch property to false on IsolatedRegion ...");
          }
          else
          {
            this.logger.info("Setting ForceCaseInsensitiveSearch property to false on IsolatedRegion '" + objName + "'...");
          }

          GCD.replaceObject(ir, GCDHelper.getSecurityConfigurationUsername(null));
        }
      }
    }
  }
}
