/*
 * Defines which GCD properties a DITA rendition engine connection exposes. A static table, built
 * once when the class loads, maps each property name to its GCD attribute id and the Java class of
 * its value, and the retriever returns that table and its object type to the base retriever.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DITARenditionEngineConnectionRetriever extends BaseGCDRetriever
{
  /**
   * Keyed by property name with GCDHelper.GCDProperty values; static, so every instance returns
   * the same map.
   */
  public static final Map GCDProperties = new HashMap();

  @Override
  public Map getGCDPropertyMap()
  {
    return GCDProperties;
  }

  @Override
  public GCDObjectType getObjectType()
  {
    return GCDObjectType.DITA_RENDITION_ENGINE_CONNECTION;
  }
  
  static
  {      
    GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
    GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
    GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
    GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
    GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
    GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
    // Site is the only entry registered without a value class, passing null.
    GCDProperties.put("Site", new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));
    GCDProperties.put("DITAHome", new GCDHelper.GCDProperty(GCDAttributeId.DITA_HOME, String.class));
    GCDProperties.put("DITAWorkingDirectory", new GCDHelper.GCDProperty(GCDAttributeId.DITA_WORKING_DIRECTORY, String.class));
    // The timeout is the only entry whose values are Integer.
    GCDProperties.put("DITADatabaseTimeout", new GCDHelper.GCDProperty(GCDAttributeId.DITA_DATABASE_TIMEOUT, Integer.class));
    GCDProperties.put("DITAJVMArguments", new GCDHelper.GCDProperty(GCDAttributeId.DITA_JVM_ARGUMENTS, String.class));
  }

}
