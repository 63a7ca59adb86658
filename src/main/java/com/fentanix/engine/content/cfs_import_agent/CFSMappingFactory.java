package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.admin.CMODFixedContentDevice;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.core.Factory;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;

import java.util.HashMap;

/**
 * Factory for object mapping and mapping of external fixed content device object
 */
public class CFSMappingFactory {
  // local FCD cache
  private HashMap cache = new HashMap();

  // local domain
  private DomainImpl localDomain = null;

  // GCD epoch id
  private Id gcdEpochId = null;

  /**
   * Constructs the CFS Mapping Factory
   */
  public CFSMappingFactory() {

    // set the default GCD epochId
    gcdEpochId = Id.createId();
  }

  /**
   * Gets an instance of the fixed content device mapping based on fcd id
   *
   * @param fcdId id of the fixed content device
   * @param forceRefresh true, forces a refresh of the underlying FCD object
   * @return the base mapping for the fixed content device type
   */
  protected synchronized BaseMapping getInstance(Id fcdId, boolean forceRefresh) {

    // With forceRefresh true the cache is bypassed and a new mapping always replaces the entry.
    BaseMapping mapping = null;

    if (!forceRefresh) {
      mapping = (BaseMapping) cache.get(fcdId);
      // A cached mapping is reused only while its refreshNeeded check against the current
      // gcdEpochId returns false.
      if ((mapping != null) && !mapping.refreshNeeded(gcdEpochId)) {
        return mapping;
      }
    }

    loadDomain();

    FixedContentDevice device = Factory.FixedContentDevice.fetchInstance(localDomain, fcdId, null);

    if (device instanceof CMODFixedContentDevice) {
      mapping = new CMODMapping();
    }
    else {
      mapping = new BaseMapping();
    }
    mapping.initialize(device, localDomain, gcdEpochId);
    // This overwrites any earlier mapping cached for the same device id.
    cache.put(fcdId, mapping);

    return mapping;
  }

  /**
   * Reset the GCD epoch id
   */
  protected synchronized void resetEpochId() {
    // Cached mappings were initialized with the previous id. The new id is what refreshNeeded
    // receives on later lookups.
    gcdEpochId = Id.createId();
  }

  /**
   * Load the local domain if not already done
   */
  private void loadDomain() {
    // The domain is fetched once and kept for the factory's lifetime. It is reached only through
    // getInstance, under its lock.
    if (localDomain == null) {
      // Id.ZERO_ID is used when the GCD has no domain yet.
      Id domainId = Id.ZERO_ID;
      if (GCD.domainExists()) {
        domainId = GCDHelper.getDomain().getId();
      }

      localDomain = (DomainImpl) ObjectFactory.getInstance(CallState.getCallContext().getConnection(), "Domain", null,
          domainId, null);
    }
  }

}
