package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.Crypto;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.IsolatedRegionRetriever;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PeApiKac;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>IsolatedRegionPersister</code> represents the object persister
 * for the ISOLATED_REGION object type.
 * 
 * API Methods supported:
 *    Create 
 *    Update 
 *    Delete
 *    
 */
public class IsolatedRegionPersister extends BaseGCDPersister
{
   
   /** Logger for this class. */
   private static final Logger logger = Logger.getLogger(IsolatedRegionPersister.class,
			                                                 SubSystem.Engine);

   
   public IsolatedRegionPersister()
   {
      super();
   }
   
   
   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#reset()
    */
   public void reset()
   {
      super.reset();
   }
   
   
   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#getGCDPropertyMap()
    */
   protected Map getGCDPropertyMap()
   {
      return IsolatedRegionRetriever.GCDProperties;
   }
   
   
   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#getContainingCollectionType()
    */
   protected GCDObjectType getContainingCollectionType()
   {
      return GCDObjectType.ISOLATED_REGIONS;
   }
   
   
   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#initializeNewObject(com.fentanix.api.action.Create)
    */
   protected void initializeNewObject(Create ca)
   {
      super.initializeNewObject(ca);
      gcdObj.setFlags(16L);
      gcdObj.setObjectType(GCDObjectType.ISOLATED_REGION);
   }
   
   
   /**
    * Override of the superclass method to perform persister-specific pre-change 
    * operations prior to persisting the changes to this persister's object.
    */
   protected void preExecuteChange()
   {
      // On create, the Site is always overwritten with the site of the resolved
      // DatabaseConnection. A caller-supplied Site that differs only produces a warning.
      if (executeChangeOp == ExecuteChangeOperation.CREATE)
      {
         Id siteId;
         
         // For new IR's, get the siteId from the DatabaseConnection object
         // and put that siteId on the IR's "Site" property.  This is to
         // suport a legacy Site property that is deprecated, but remains
         // to support legacy code.
         Id dbcId = this.getDatabaseConnectionId();
         // A create ends here when no connection can be resolved. That covers no
         // DatabaseConnection on a legacy region and an ObjectStore whose GCD record has no
         // connection. The error names ObjectStore as the missing value.
         if (dbcId == null)
         {
            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT,
                                             null,
                                             ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                                             new Object[] {"ObjectStore"});
         }
         // In CREATE mode the connection comes from the region's own DatabaseConnection for legacy
         // regions, otherwise from the referenced ObjectStore.
         siteId = GCDHelper.getObjectSiteId(GCDHelper.getObject(dbcId));
               
         if (obj.getProperties().isPropertyPresent("Site"))
         {
            if (! obj.getProperties().get("Site").getState().equals(PropertyState.NO_VALUE))
            {
               // Site property was explicitly provided on the IR.
               // Pull the ID of that Site from the IR object's Site 
               // property and compare it to the site ID from the 
               // DatabaseConnection object.  If they differ then log a
               // warning that we will use the DatabaseConnection's Site.
               Id irSiteId = obj.getProperties().getIdValue("Site");
               
               // This only warns; the derived Site replaces the supplied one below either way.
               if (!siteId.equals(irSiteId))
                  logger.warn("The Site provided on the IsolatedRegion object differs from the Site on the corresponding DatabaseConnection object - using Site from DatabaseConnection!");   
            }
         }
         
         // put DatabaseConnection's site onto the IR's Site.
         GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", siteId);
         PropertiesImpl pi = obj.getProperties();
         // The Site is written into the pending properties before super.preExecuteChange runs, so
         // the base class persists the derived value.
         pi.putObjectValue("Site", siteReference);
      }
      
      else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
      {
         // For existing IR's, ensure that site has been updated.  
         // During creation, or if an update is needed, retrieve the
         // Durable property (DatabaseConnection), and put the corresponding 
         // site onto the IsolatedRegion object (there is no provision for
         // updating the DatabaseConnection, so there can only be a single
         // Site associated with the IsolatedRegion).
         if (obj.getProperties().get("Site").isDirty())
         {
            // If DatabaseConnection was present when we created the IR then
            // we should get the site from DBC.  If not present then we log
            // a warning that we will stop deriving site from anything.
            if (obj.getProperties().isPropertyPresent("DatabaseConnection"))   
            {
               Id dbcId = obj.getProperties().getIdValue("DatabaseConnection");
               Id siteId = GCDHelper.getObjectSiteId(GCDHelper.getObject(dbcId));
         
               // A Site equal to the connection's site, or one set to NO_VALUE, is left as the
               // caller set it. Only a differing Site is replaced.
               if (! obj.getProperties().get("Site").getState().equals(PropertyState.NO_VALUE))
               {
                  // Site property was explicitly provided on the IR.
                  // Pull the ID of that Site from the IR object's Site 
                  // property and compare it to the site ID from the 
                  // DatabaseConnection object.  If they differ then log a
                  // warning that we will set the Site
                  Id irSiteId = obj.getProperties().getIdValue("Site");
                  
                  if (!siteId.equals(irSiteId))
                  {
                     logger.warn("The Site provided on the IsolatedRegion object differs from the Site on the corresponding DatabseConnection object - updating Site from DatabaseConnection!");
                     
                     // Update the IsolatedRegion.Site from the siteId.
                     GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", siteId);
                     PropertiesImpl pi = obj.getProperties();
                     pi.putObjectValue("Site", siteReference);      
                  }
               }      
            }
            else
            {
               // Without a DatabaseConnection property, the dirty Site is kept exactly as
               // supplied.
               logger.warn("IsolatedRegion.Site is deprecated and the site should be derived from the IsolatedRegion's ObjectStore's DatabaseConnection object.  Updating the IsolatedRegion.Site property at this time.");
            }
         }   
         
         // If OS has been set, disallow changes to durable properties.
         // Query gcd for initially set objectStore data 
         Id curOsId = gcdObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
         // Once the stored region has an ObjectStore, DatabaseConnection and DatabaseSchemaName
         // are read-only. Any dirty value is rejected, even one equal to the stored value.
         if (curOsId != null)
         {
             // Check if any durable properties are changed
             Property prop = obj.getDirtyProperty("DatabaseConnection");
             if (prop != null)
             {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                        						ExceptionContext.PERSIST_READONLY_PROPERTY,
                        						new Object[] {"DatabaseConnection"});
             }
             
             prop = obj.getDirtyProperty("DatabaseSchemaName");
             if (prop != null)
             {
                 throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                  null,
                         						 ExceptionContext.PERSIST_READONLY_PROPERTY,
                         						 new Object[] {"DatabaseSchemaName"});
             }
         }
      }
      
      // This block must run after the read-only check above. The nulls it writes into
      // DatabaseConnection and DatabaseSchemaName would otherwise count as dirty durable
      // properties and be rejected.
      if (executeChangeOp == ExecuteChangeOperation.CREATE || executeChangeOp == ExecuteChangeOperation.UPDATE)
      {
         Property osProp = obj.getDirtyProperty("ObjectStore");
         if (osProp != null)
         {
            // Setting an ObjectStore clears the region's own connection and schema name, so both
            // come from the ObjectStore. Setting ObjectStore to NO_VALUE leaves them untouched.
            if (!osProp.getState().equals(PropertyState.NO_VALUE))
            {
               // Reset to null
               obj.getProperties().putValue("DatabaseConnection", (EngineObject)null);
               obj.getProperties().putValue("DatabaseSchemaName", (String)null);
            }
               
            // On update, a stored ObjectStore may only be sent again with the same id; clearing it
            // also fails, since null differs from the stored id. A region with no stored
            // ObjectStore may receive one.
            if (executeChangeOp == ExecuteChangeOperation.UPDATE)
            {
                Id newOsId = osProp.getIdValue();
                Id curOsId = gcdObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
                if (curOsId != null && !curOsId.equals(newOsId))
                {
                   // ObjectStore cannot be changed
                   throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                    null,
                           						    ExceptionContext.PERSIST_OBJECT_STORE_CANNOT_BE_CHANGED,
                           						    null);
                }
            }
         }
      }
      
      // This runs last so the base class sees the derived Site and the cleared durable properties.
      super.preExecuteChange();
   }
   
   
   /**
    * A legacy region carries its own DatabaseConnection and DatabaseSchemaName; any other region
    * takes both from its ObjectStore.
    */
   private boolean isLegacyIsolatedRegion()
   {
      // If during create and ObjectStore is not present or set to null then assume this
      // is a legacy IR with DatabaseConnection and DatabaseSchemaName (which are also
      // later checked for null).
      if (executeChangeOp == ExecuteChangeOperation.CREATE)
      {
         if ( ! obj.getProperties().isPropertyPresent("ObjectStore") || 
               obj.getProperties().get("ObjectStore").getState().equals(PropertyState.NO_VALUE))
         {
            return true;
         }
      }
      // If during update and ObjectStore was not present during creation then treat the
      // IR as legacy.
      else
      {
         // On update only the stored ObjectStore counts; a pending ObjectStore value is not
         // consulted.
         Id osId = gcdObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
         if (osId == null)
         {
            return true;
         }
      }
      
      return false;
   }
   
   
   /**
    * Returns null when no connection can be determined. On create it reads the pending properties;
    * on update it reads the stored GCD object.
    */
   private Id getDatabaseConnectionId()
   {
      Id dbcId = null;
      if (executeChangeOp == ExecuteChangeOperation.CREATE)
      {
         if (isLegacyIsolatedRegion())
         {
            // If DatabaseConnection is present and not set to null then return that value 
            if (obj.getProperties().isPropertyPresent("DatabaseConnection"))   
            {
               if (!obj.getProperties().get("DatabaseConnection").getState().equals(PropertyState.NO_VALUE))
               {
                  dbcId = obj.getProperties().getIdValue("DatabaseConnection");
               }
            }
         }
         else
         {
            // We are not a legacy IsolatedRegion, so the ObjectStore dependency has been confirmed.
            // Retrieve and return the DatabaseConnection value from the ObjectStore
            if (obj.getProperties().isPropertyPresent("ObjectStore"))   
            {
               if (!obj.getProperties().get("ObjectStore").getState().equals(PropertyState.NO_VALUE))
               {
                  Id osId = obj.getProperties().getIdValue("ObjectStore");
                  GCDObject os = GCDHelper.getObject(osId);
                  // This is null when the ObjectStore's record has no connection, which makes
                  // preExecuteChange fail on create.
                  dbcId = os.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);   
               }
            }
         }
      }
      else
      {
          dbcId = getDatabaseConnectionId(gcdObj);
          Property dbcProp = obj.getDirtyProperty("DatabaseConnection");
          if (dbcProp != null && isLegacyIsolatedRegion() && obj.getDirtyProperty("ObjectStore") == null
              && !dbcProp.getState().equals(PropertyState.NO_VALUE))
          {
             dbcId = dbcProp.getIdValue();
          }
      }

      return dbcId;
   }
   
   
   /**
    * Resolves the schema name the same way as getDatabaseConnectionId. Null is a possible result,
    * and the uniqueness check treats it as a value of its own.
    */
   private String getSchemaName()
   {
      String schemaName = null;
      if (executeChangeOp == ExecuteChangeOperation.CREATE)
      {
         if (isLegacyIsolatedRegion())
         {
            // If DatabaseSchemaName is present then return that value 
            if (obj.getProperties().isPropertyPresent("DatabaseSchemaName"))   
            {
               // Unlike the connection lookup, there is no NO_VALUE check here.
               schemaName = obj.getProperties().getStringValue("DatabaseSchemaName");
            }
         }
         else
         {
            // We are not a legacy IsolatedRegion, so the ObjectStore dependency has been confirmed.
            // Retrieve and return the DatabaseSchemaName value from the ObjectStore
            if (obj.getProperties().isPropertyPresent("ObjectStore"))   
            {
               if (!obj.getProperties().get("ObjectStore").getState().equals(PropertyState.NO_VALUE))
               {
                  Id osId = obj.getProperties().getIdValue("ObjectStore");
                  GCDObject os = GCDHelper.getObject(osId);
                  schemaName = os.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);   
               }
            }
         }
      }
      else
      {
         schemaName = getSchemaName(gcdObj);  
         if (obj.getDirtyProperty("DatabaseSchemaName") != null && isLegacyIsolatedRegion()
             && obj.getDirtyProperty("ObjectStore") == null)
         {
            schemaName = obj.getProperties().getStringValue("DatabaseSchemaName");
         }
      }
      
      return schemaName;
   }
    
   
   /** 
    * @see com.fentanix.engine.persist.BaseGCDPersister#executeDelete() 
    */
   protected void executeDelete()
   {
       // An IR may only be deleted if it is not referenced by a
       // PE_CONNECTION_POINT.  If an IR is referenced by a
       // PE_CONNECTION_POINT, it should be removed from the
       // PE_CONNECTION_POINT object before deleting the IR.
       
       // Check for references from CP's before proceeding with the deletion
       List<GCDObject> cps = GCD.getCollectionByType(0, GCDObjectType.PE_CONNECTION_POINT);
       // Scans every connection point in the GCD. The first one whose ISOLATED_REGION id equals
       // this region's id aborts the delete and is named in the error.
       for (int i=0; i<cps.size(); i++)
       {
           GCDObject cp = cps.get(i);
           
           // If the isolatedRegion is null, there is no reference to check
           Id irId = cp.getIdValue(GCDAttributeId.ISOLATED_REGION, 0);
           if (irId == null)
           {
               continue;
           }
           
           if (!irId.equals(obj.getObjectId()))
           {
               continue;
           }
  
           // Found a reference from a CP object - get the name and symbolic name and throw an exception
           String className = cp.getObjectType().getName();
           String instanceName = GCDHelper.getName(cp);
           throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, 
                   null, ExceptionContext.E_REFERENCING_OBJECT, 
                   new Object[] {className, instanceName});
       }
       
       // Reached only when no connection point refers to this region.
       super.executeDelete();
   }
   
   
   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#verifyProperties()
    */
   protected void verifyProperties()
   {
      super.verifyProperties();
        
      if (executeChangeOp == ExecuteChangeOperation.CREATE || executeChangeOp == ExecuteChangeOperation.UPDATE)
      {
         // Uniqueness is checked only when one of the four properties forming the key is dirty.
         // Unrelated updates therefore skip the scan over all regions.
         if (checkUniqueness())
         {
            Id dbcId = getDatabaseConnectionId();
            String schemaName = getSchemaName();
            Integer regionNumber = obj.getProperties().getInteger32Value("IsolatedRegionNumber");  
            verifyIsolateRegionUniqueness(obj.getObjectId(), dbcId, schemaName, regionNumber);
         }
      }
   }
     
   
   private boolean checkUniqueness()
   {
      if (obj.getDirtyProperty("DatabaseConnection") != null)
         return true;
      if (obj.getDirtyProperty("DatabaseSchemaName") != null)
         return true;
      if (obj.getDirtyProperty("ObjectStore") != null)
         return true;
      if (obj.getDirtyProperty("IsolatedRegionNumber") != null)
         return true;
      return false;
   }
   
   
   /**
    * Two regions clash when connection, schema name and region number all match. Each other
    * region's connection and schema are resolved through its ObjectStore when it has one. Example:
    * region 3 on connection A with a null schema clashes with any other region 3 on A whose schema
    * is also null.
    */
   protected static void verifyIsolateRegionUniqueness(Id irId, Id dbcId, String schemaName, Integer regionNumber)
   {
      List<GCDObject> irs = GCD.getCollectionByType(0, GCDObjectType.ISOLATED_REGION);
      
      Iterator<GCDObject> iter =  irs.iterator();
      while (iter.hasNext())
      {
         GCDObject isolatedRegion = iter.next();
         // The region itself is skipped, so an update that re-saves its own key does not report
         // itself.
         if (!irId.equals(isolatedRegion.getId()))
         {
            Integer irRegionNumber = 
                  isolatedRegion.getIntegerValue(GCDAttributeId.REGION_NUMBER, 0, 0);
            if (regionNumber.intValue() == irRegionNumber.intValue())
            {
               Id irDbcId = getDatabaseConnectionId(isolatedRegion);
               if (dbcId.equals(irDbcId))
               {
                  String irSchemaName = getSchemaName(isolatedRegion);
                  // && binds tighter than ||, so this reads (both non-null and equal) or (both
                  // null).
                  if ((schemaName != null) && schemaName.equals(irSchemaName) ||
                      (schemaName == null && irSchemaName == null))
                  {
                     // The message names the other region's connection, schema name and number.
                     String dbcName = GCDHelper.getName(GCDHelper.getObject(irDbcId));
                     throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                                                      ExceptionContext.PERSIST_ISOLATED_REGION_NOT_UNIQUE,
                                                      new Object[] {dbcName, irSchemaName, irRegionNumber});
                  }
               }
            }
         }
      }
   }
   
   
   /**
    * Works from a stored GCD record only. It is static so it can be applied to every region in the
    * uniqueness scan.
    */
   private static Id getDatabaseConnectionId(GCDObject irObj)
   {
      Id dbcId = null;
      Id osId = irObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
      if (osId == null)
      {
         // No ObjectStore, so DatabaseConnection must be present.  Pull
         // the DatabaseConnection from the IR
         dbcId = irObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
      }
      else
      {
         GCDObject os = GCDHelper.getObject(osId);
         dbcId = os.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);   
      }
      
      return dbcId;
   }
   
   private static String getSchemaName(GCDObject irObj)
   {
      String schemaName = null;
      Id osId = irObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
      if (osId == null)
      {
         // No ObjectStore, so DatabaseSchemaName should be present.
         schemaName = irObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
      }
      else
      {
         // There is an ObjectStore, so pull the DatabaseSchemaName 
         // from that.
         GCDObject os = GCDHelper.getObject(osId);
         schemaName = os.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);   
      }
      
      return schemaName;
   }

   
   /**
    * @see com.fentanix.engine.persist.BasePersister#updateProperty(com.fentanix.engine.gcd.GCDObject, com.fentanix.apiimpl.property.PropertyImpl)
    */
   protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
   {
      // RegionPassword is never stored as given. It is decrypted with the master key and turned
      // into a PBKDF2 key, and only that key, re-encrypted, is stored. RegionPassword and
      // RegionKey both end in the REGION_KEY attribute.
      String propName = prop.getPropertyName();
      if ("RegionPassword".equals(propName))
      {
         // The IsolatedRegion password is provided in the object model as an
         // encrypted binary value. That value must be decrypted and then used
         // to create and store a PBKDF2 key.
         char charPlainText[] = DomainContext.getCurrent().masterDecryptDecode(prop.getBinaryValue());
         
         // Zero out password
         byte [] bytePassword = new byte[charPlainText.length];
         Arrays.fill(bytePassword, (byte)0);
         // The property keeps a zero-filled array of the plaintext's length in place of the
         // supplied value.
         prop.setInstanceValue(bytePassword);
         
         // Generate an a PBKDF2 key using the password
         byte [] regionKey = Crypto.pkcs5Pbkdf2(charPlainText, PeApiKac.getVectorLength());
         
         // Encrypt PBKDF2 key with master key and put it on the gcd object
         byte[] encryptedRegionKey = DomainContext.getCurrent().masterEncrypt(regionKey);
         gcdObj.putBinaryValue(GCDAttributeId.REGION_KEY, encryptedRegionKey);    
      }
      
      else if ("RegionKey".equals(propName))
      {
         // The IsolatedRegion key is deprecated. Use the current domain context to encrypt the value
         byte[] plainText = prop.getBinaryValue();
         // The key must be encrypted before the array is zeroed; reversing these steps would store
         // an encrypted block of zeros.
         byte[] encryptedRegionKey = DomainContext.getCurrent().masterEncrypt(plainText);
         gcdObj.putBinaryValue(GCDAttributeId.REGION_KEY, encryptedRegionKey);
         
         // Zero out regionKey
         Arrays.fill(plainText, (byte)0);
         prop.setInstanceValue(plainText);
      }
      
      else if (prop.getPropertyName().equals("DatabaseConnection"))
      {
         // DatabaseConnection and ObjectStore are stored as plain ids on the GCD object, not
         // through the generic property map.
         gcdObj.putIdValue(GCDAttributeId.DATABASE_CONNECTION, prop.getIdValue());   
      }
      
      else if (prop.getPropertyName().equals("ObjectStore"))
      {
         gcdObj.putIdValue(GCDAttributeId.OBJECT_STORE, prop.getIdValue());
      }
      
      else
      {
         super.updateProperty(gcdObj, prop);
      }
   }
}
