package com.fentanix.engine.content.replication;

import com.fentanix.api.util.Id;
import com.fentanix.engine.content.ExtConnector;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides information to access the storage devices registered in this system,
 * sorted by site ID.
 * 
 */
public class ReplicasBySite {

  // map of connectors by site ID
  private HashMap<Id, List<ExtConnector>> replicasBySite = new HashMap<Id, List<ExtConnector>>();
  private List<ExtConnector> replicasInLocalSite = new LinkedList<ExtConnector>();

  /**
   * Only the first actual entries of connectors are read, so actual must not exceed the array
   * length. A connector is grouped by site only when it is not site-local, has a site URL and
   * server communication is enabled. Every other connector goes to the local list.
   */
  public ReplicasBySite(ExtConnector[] connectors, int actual, boolean serverCommunicationEnabled) {

    for (int i = 0; i < actual; i++) {
      ExtConnector conn = connectors[i];

      if (!conn.isSiteLocal() && conn.getStorageDeviceSiteURL() != null && serverCommunicationEnabled) {
        Id siteId = conn.getSiteId();
        List<ExtConnector> replicasInSite = replicasBySite.get(siteId);
        if (replicasInSite == null) {
          replicasInSite = new LinkedList<ExtConnector>();
          replicasBySite.put(siteId, replicasInSite);
        }
        replicasInSite.add(conn);
      } else {
        // either it is a local replica or if server communication has been disabled we only deal with local replicas
        replicasInLocalSite.add(conn);
      }
    }
  }

  /**
   * Access the list of local replicas.
   * 
   * @return
   */
  public List<ExtConnector> getLocalReplicas() {
    return this.replicasInLocalSite;
  }

  /**
   * Access the map of remote replicas
   * 
   * @return
   */
  public HashMap<Id, List<ExtConnector>> getRemoteReplicasBySite() {
    // Returns the internal map itself, so changes made by callers alter this object.
    return this.replicasBySite;
  }

  /**
   * Access the list of remote replicas for a specific site.
   * 
   * @param siteId
   * @return
   */
  public List<ExtConnector> getReplicasForSite(Id siteId) {
    // Returns null for a site that has no remote replicas.
    return this.replicasBySite.get(siteId);
  }

}
