/*
 * Exposes activity stream settings by reading one map from the collaboration configuration for the
 * given object store at construction and answering each setting lookup from that map.
 */
package com.fentanix.engine.collaboration.renderfeed;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.engine.collaboration.CollaborationConfiguration;
import com.fentanix.engine.collaboration.activitystream.Configuration;

import java.util.Map;

/**
 * Interface to the activity stream configuration properties
 */
public class ConfigurationImpl extends Configuration
   {
   private Map data = null;
   
   private ConfigurationImpl()
      {
      }
   
   public ConfigurationImpl(ObjectStore objectStore)
      {
      data = CollaborationConfiguration.getActivityStreamConfigurationData(objectStore);
      }

   /* (non-Javadoc)
    * @see com.fentanix.engine.collaboration.activitystream.Configuration#getSetting(java.lang.String)
    */
   public String getSetting(String param)
      {
      // Values are cast to String, so a key mapped to another type throws ClassCastException; a
      // key that is absent returns null.
      return (String)data.get(param);
      }
   }
