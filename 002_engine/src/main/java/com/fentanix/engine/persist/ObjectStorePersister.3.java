package com.fentanix.engine.persist;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.AuditConfigurationEventImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ImportXML;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.script.ScriptHandler;
import com.fentanix.engine.util.Logger;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ObjectStorePersister extends BaseGCDPersister
{
	private static final Logger logger = Logger.getLogger(ObjectStorePersister.class,SubSystem.Engine);
	
	/** allow superseding "super" add-ons */
	private static final boolean allowSupersededAddOns = ConfigValueLookup.getValueAsBoolean("com.fentanix.persist.allowSupersededAddOns",false);
	
	/** Optional JVM property listing the AddOn IDs whose post import scripts should NOT be run. */
	private static final String skipPostImportScript = ConfigValueLookup.getValue("com.fentanix.engine.SkipPostImportScript", null);
	
	/** GCDObject representation of the AddOn being installed. */
	GCDObject addOn = null;
	
	/** 
	 * Get GUID of add on that is being installed 
	 * 
	 * For normal add ons this is the ID of the addOnObj.  For UAO's it's the
	 * ID of the AddOn installed by the UAO.
	 * 
	 * @param addOnObj which defines the UAO
	 * @return GUID of AddOn being installed
	 */
	private Id getInstallingAddOnId(GCDObject addOnObj)
	{
		// The UAO's own ID is returned when it is not an upgrade or when TO_VERSIONS is missing or
		// empty.
		Id aoId = addOnObj.getId();

		// for UAO's use the first version the upgrade installs
		if (AddOnPersister.isUpgradeAddOn(addOnObj))
		{
			GCDAttribute attr = addOnObj.getAttribute(com.fentanix.engine.gcd.GCDAttributeId.TO_VERSIONS);
			if (attr != null && attr.getValuesCount() > 0)
			{
				aoId = attr.getIdValue(0);
			}
		}
		return aoId;
	}

	/**
	 * Check environment configuration for requesting no execution of the post 
	 * import script. The JVM property com.fentanix.engine.SkipPostImportScript holds
	 * a comma separated list of AddOn IDs whose post import script is skipped.
	 * Values that are not IDs are logged and ignored.
	 *
	 * @return true if configuration is set to instruct system to execute post import script.
	 */
	private boolean shouldInvokePostImportScript(String addOnName, Id addOnId)
	{	
		// Only run post install script if not configured otherwise.
		if (skipPostImportScript != null)
		{
			String[] skippedScripts = skipPostImportScript.split(",");
			for (int i = 0; i < skippedScripts.length; i++)
			{
				// Entries are trimmed, so "id1, id2" matches as well as "id1,id2". An entry that
				// is not an ID is warned about on every call and then ignored.
				String skipAddOnId = skippedScripts[i].trim();
				Id skippedId = Id.asIdOrNull(skipAddOnId);
				if (skippedId != null)
				{
					// Only an exact ID match skips the script. Names are not compared.
					if (skippedId.equals(addOnId))
					{
						logger.info("Skipping the invocation of the post import script for addOn '" 
								+ addOnName + "' due to setting of JVM property: " 
								+ "com.fentanix.engine.SkipPostImportScript" + ".");
						return false;
					}
				}
				else
				{
					logger.warn("Value of JVM property '" + "com.fentanix.engine.SkipPostImportScript" 
							+ "' is not an AddOn ID: '" + skipAddOnId 
							+ "'.  Fix the value and retry the operation.  Processing will continue as if value was not set ...");
				}
			}
		}
		
		return true;
	}
	
	/** get script type; normalized to javascript when unset or given as java/jscript */
	private String getScriptType()
	{
		String scriptType = addOn.getStringValue(GCDAttributeId.ADDON_SCRIPT_TYPE, 0);
		
		// if script type is jscript or "java", make it javascript.
		if (scriptType == null || scriptType.equalsIgnoreCase("java") || scriptType.equalsIgnoreCase("jscript"))
		{
			scriptType = "javascript";
		}
		
		return scriptType;
	}
	
	/**
	 * write Installation records
	 * 
	 * @param osContext database context of the object store
	 * @param osId ID of the object store
	 * @param addOn
	 * @param status add on installation status:  success or failure
	 * @param errReportString installation report stored in the record
	 */
	private static void persistInstallationRecords(DBContext osContext, Id osId, GCDObject addOn, int status, String errReportString)
	{
	    ArrayList addList = new ArrayList();
	    ArrayList removeList = new ArrayList();
	    
	    if (AddOnPersister.isUpgradeAddOn(addOn))
	    {
	    	// for upgrades with errors, add the UAO ID, not the ones that are being upgraded
	        if (status == 2)
	        {
	        	addList.add(addOn.getId());
	        }
	        else
	        {
	        	// add the versions installed by this upgrade
		        addIdsToList(addList, addOn.getAttribute(GCDAttributeId.TO_VERSIONS));
		        // ArrayList.remove(Object) drops one occurrence of ZERO_ID from the TO_VERSIONS
		        // values, so no record is written for it.
		        addList.remove(Id.ZERO_ID);
		        
		        // delete install records that the upgrade replaces.  This
		        // includes the regular AddOn's and UAO's that have (had)
		        // this UAO as their upgrade path.
		        addIdsToList(removeList, addOn.getAttribute(GCDAttributeId.FROM_VERSIONS));
		        // The UAO's own ID is removed too, so a record from an earlier failed run of this
		        // UAO (status 2 stores the UAO ID) is replaced.
		        removeList.add(addOn.getId());
	        }
	    }
	    else
	    {
	        // add add on
	        addList.add(addOn.getId());
	        
            removeList.add(addOn.getId());
           
            if (allowSupersededAddOns)
            {
            	// also remove the records of any add-on's that this AddOn supersedes
            	addIdsToList(removeList, addOn.getAttribute(GCDAttributeId.SUPERSEDED_ADDON_IDS));
            }
	    }
	    
	    // The delete runs before any insert, so reinstalling the same AddOn ID replaces its
	    // earlier record instead of leaving two. Swapping the order would delete the record just
	    // written. The size check also skips the statement when the list is empty, as it is for an
	    // upgrade with status 2.
	    if (removeList.size() > 0)
	    {
	    	// build the delete where clause with installed addon ids
	        DBStatementDelete stmt = new DBStatementDelete(osContext);
	        try
	        {
	            stmt.setTableName("AddOnRecord");
	            StringBuffer addonList = new StringBuffer(50);
	            // The first placeholder is written here and the loop adds ", ?" only for i > 0, so
	            // placeholders match bindings one to one. For example, three IDs give "addon_id IN
	            // (?, ?, ?)".
	            addonList.append("addon_id IN (?");
	
	            for (int i = 0; i < removeList.size(); i++)
	            {
	                Id installedId = (Id)removeList.get(i);
	
	                if (i > 0)
	                {
	                	addonList.append(", ?");
	                }
	                stmt.addWhereInBinding(installedId);	// binds must be in the same order as the clauses
	            }
	            
	            addonList.append(")");
	            stmt.appendWhereClause(addonList.toString());
	            stmt.execute();
	        }
	        finally
	        {
	            stmt.close();
	        }
	    }
	        
        // Every record written in one call shares this timestamp.
        Date installDate = new Date();
        for (int i = 0; i < addList.size(); i++)
        {
        	Id installedAddOnId = (Id)addList.get(i);
        	
        	GCDObject installRecord = new GCDObject();
        	installRecord.setObjectType(GCDObjectType.INSTALLATION_RECORD);
        	installRecord.putIdValue(GCDAttributeId.OBJECT_ID, Id.createId());
        	installRecord.putIdValue(GCDAttributeId.ADDON, installedAddOnId);
        	installRecord.putStringValue(GCDAttributeId.INSTALLER, CallState.getCallContext().getSecurityContext().getShortName());
        	installRecord.putDateValue(GCDAttributeId.INSTALLATION_DATE, installDate);
        	installRecord.putIntegerValue(GCDAttributeId.INSTALLATION_STATUS, status);
        	installRecord.putStringValue(GCDAttributeId.INSTALLATION_REPORT, errReportString);
        	installRecord.putStringValue(GCDAttributeId.ADDON_NAME, addOn.getStringValue(GCDAttributeId.ADDON_NAME, 0));
        
        	insertInstallRecord(osContext, osId, installRecord);
        }
        
        // increment epoch for object store cache.  This is used to invalidate
        // any cached metadata.
        if (status == 1)
        {
	        DBStatementList stmtList = new DBStatementList(osContext);
	        MetadataDefinitionPersister.updateEpoch(stmtList, false);
	
	        try
	        {
	        	stmtList.executeAndCheckStatements();
	        }
	        catch (EngineRuntimeException ere)
	        {
	            // eat the exception; metadata cached isn't updated, but
	        	// system can continue without error.
	        	logger.warn("Failure occurred when resetting metadata cache epoch following "
	        				+ "successful addOn installation.  Error is ignored but logged "
	        				+ "here. Server restart is advised.", ere);
	        }
	        finally
	        {
	        	stmtList.close();
	        }
	    
	        ObjectStoreCache.flushCache(osId);
        }
    }
	
	/**
	 * Create installation records
	 * 
	 * @param objStore GCDObject for ObjectStore
	 * @param addOn GCDObject for AddOn
	 * @param status add on installation status:  success or failure
	 */
	private static void prepareInstallationRecords(GCDObject objStore, GCDObject addOn, int status, String errReportString)
	{
	    ArrayList addList = new ArrayList();
	    
        // add add on
        addList.add(addOn.getId());
           
        // Unlike persistInstallationRecords, this only adds a record to the in-memory collection
        // of objStore. It deletes nothing and touches neither the database nor the epoch.
        GCDObject installRecord = null;

        GCDObject installRecObjs = getCollection(objStore, GCDObjectType.INSTALLATION_RECORDS_COLLECTION);
        List installRecords = installRecObjs.getChildren();
        
        Date installDate = new Date();
        for (int i = 0; i < addList.size(); i++)
        {
        	Id installedAddOnId = (Id)addList.get(i);
        	installRecord = new GCDObject();
        	installRecord.setObjectType(GCDObjectType.INSTALLATION_RECORD);
        	installRecord.putIdValue(GCDAttributeId.OBJECT_ID, Id.createId());
        	installRecord.putIdValue(GCDAttributeId.ADDON, installedAddOnId);
        	installRecord.putStringValue(GCDAttributeId.INSTALLER, CallState.getCallContext().getSecurityContext().getShortName());
        	installRecord.putDateValue(GCDAttributeId.INSTALLATION_DATE, installDate);
        	installRecord.putIntegerValue(GCDAttributeId.INSTALLATION_STATUS, status);
        	installRecord.putStringValue(GCDAttributeId.INSTALLATION_REPORT, errReportString);
            
            try
            {
                // The name comes from the AddOn's DISPLAY_NAME. If the lookup throws, the ID
                // string is stored instead, so the record always has a name.
                GCDObject installedAddOn = GCDHelper.getObject(installedAddOnId);
                String addOnName = installedAddOn.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
                installRecord.putStringValue(GCDAttributeId.ADDON_NAME, addOnName);
            }
            // if this fails for any reason, use the Id instead!
            catch (EngineRuntimeException ere)
            {
                logger.warn("Failure occurred retrieving AddOn name for AddOnInstallationRecord; using AddOnId.", ere);  //$NON-NLS-1$
                installRecord.putStringValue(GCDAttributeId.ADDON_NAME, installedAddOnId.toString());
            }
        	
        	installRecords.add(installRecord);        	
        }
    }
	
	/**
	 * Invoke script for specified property.
	 * 
	 * Handles both the pre import and the post import script; the property
	 * name selects which script method is called.
	 * 
	 * @param addOnName name of add-on
	 * @param scriptType type of script to execute
	 * @param pi property to execute
	 * @param osName name of the object store, used in the failure report
	 */
	private void invokeImportScript(String addOnName, String scriptType, PropertyImpl pi, String osName)
	{
		String propName = pi.getPropertyName();
		String scriptMethod = "PostImportScriptMethod"; // default is post import; updated later for pre import
		// Any property name other than "PreImportScript" runs the post import method.
		if (propName.equals("PreImportScript"))
		{
			scriptMethod = "PreImportScriptMethod";
		}			
			
		// if the script input stream is empty, there is nothing to run.
		// any errors are turned into an add-on installation failure
		// carrying the install report
		try
		{
			ClientInputStream cis = (ClientInputStream)pi.getInputStreamValue();
			
			// A missing stream or content is not an error. The script is skipped and nothing is
			// thrown.
			if (cis != null && cis.getContent() != null)
			{
				String scriptText;
				
				try
				{
    				scriptText = new String(cis.getContent(), "UTF-8");
    			}
    			catch (UnsupportedEncodingException e)
    			{
    				// UTF-8 should always be supported by the JVM, so this should never happen.
    				throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED, null);
    			}
                
				// The object being persisted is the single argument handed to the script method.
				Object[] params = {obj};
									
				if (logger.isModerateTraceEnabled())
				{
					logger.traceModerate("Invoking " + pi.getPropertyName() + " for AddOn: " + addOnName);
				}
				
				ScriptHandler.execute(scriptType, scriptText, scriptMethod, params);
				
				if (logger.isModerateTraceEnabled())
				{
					logger.traceModerate("Completed " + pi.getPropertyName() + " for AddOn: " + addOnName);
				}
			}
		}
		catch (EngineRuntimeException ere)
		{
		    // failure results in an import failure exception.
		    String errReportString = scriptMethod + " failed with exception: " + ere.getMessage();
		    throw new EngineRuntimeException(ere, 
		            ExceptionCode.PERSIST_ADDON_INSTALLATION_FAILED, new Object[] {addOnName, osName},
		            ExceptionContext.PERSIST_ADDON_INSTALLATION_REPORT, new Object[] {errReportString});
		}
	}
	
	/**
	 * import manifest specified in property passed in
	 * 
	 * @param addOnName name of addOn to install
	 * @param pi property value which has the InputStream of manifest
	 * @param errReport error report where any results or messages from parsing should go
	 * @param isUAO indicates we are importing a UAO "inline", not a regular crosswalk
	 */
	private void invokeImportManifest(String addOnName, PropertyImpl pi, Document errReport, boolean isUAO)
	{
		ClientInputStream cis = (ClientInputStream)pi.getInputStreamValue();
		
		if (logger.isModerateTraceEnabled())
		{
			logger.traceModerate("Invoking " + pi.getPropertyName() + " for AddOn: " + addOnName);
		}
		
		// build document from manifest xml
		Document manifest = null;
		try
		{
			// External general and parameter entities and external DTD loading are turned off
			// before parsing the manifest bytes.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        documentBuilderFactory.setNamespaceAware(false);
	        // keep external entities and DTDs from being resolved
	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder dp = documentBuilderFactory.newDocumentBuilder();
	        manifest= dp.parse(new ByteArrayInputStream(cis.getContent()));
			
			// isUAO chooses between 2048 and 1024, which is OR'd with 0x201 to form the import
			// flags.
			int installType = (isUAO)? 2048 : 1024;
			Integer importFlags = 0x201 | installType;
			// The following import does not expect or log exceptions, but rather all problems should just be
			// added to the report and returned.  However, exceptions can/will be thrown and need to be
			// wrapped up.
			ImportXML.importManifest(CallState.getCallContext().getDomain(), (ObjectStoreImpl)obj, manifest, errReport, importFlags);
		}
		catch (ParserConfigurationException pce)
		{
			throw new EngineRuntimeException(pce, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		catch (SAXException se)
		{
			// A manifest that is not well-formed XML is reported as an invalid ImportData value.
			throw new EngineRuntimeException(se, ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, new Object[] {"ImportData"});
		}
		catch (IOException ioe)
		{
			throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		
		if (logger.isSummaryTraceEnabled())
		{
			// The outcome is logged only when summary tracing is on. A null report is logged as
			// success.
			if (errReport != null && ImportXML.manifestHasErrors(errReport))
			{
				logger.traceSummary("ImportManifest for AddOn '" + addOnName + "'' failed.");
			}
			else
			{
				logger.traceSummary("Successfully completed importManifest for AddOn: " + addOnName);
			}
		}
	}
	
	protected void executeCreate() 
	{
		createObjectStore();
	}

	protected void executeUpdate() 
	{
		// This must run before super.executeUpdate, since it compares the new AuditLevel with
		// preloadedObject's value.
		checkForAuditEvent();
		
		super.executeUpdate();
	}
	
	protected void executeDelete() 
	{
	    // Deletion is refused while anything still references this object store. Only the first
	    // referencing object found is reported.
	    GCDObject referencingObject = checkExistingReferences();

	    if (referencingObject != null)
	    {
	        String className = referencingObject.getObjectType().getName();
	        String instanceName = GCDHelper.getName(referencingObject);
	        
	        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED,
                    null, ExceptionContext.E_REFERENCING_OBJECT, new Object[] {className, instanceName} );
	    }

		super.executeDelete();
	}

	private GCDObject checkExistingReferences() 
	{
	    Id deletingOSId = obj.getObjectId();
	    
	    // Checked in order: replication groups, isolated regions, event export stores. Later
	    // checks run only if earlier ones find nothing.
	    GCDObject referencingObject = hasReplicationGroupReferences(deletingOSId);
	    
	    if (referencingObject == null)
	         referencingObject = hasIsolatedRegionReferences(deletingOSId);
	    
	    if (referencingObject == null)
	        referencingObject = hasEventExportStoreReferences(deletingOSId);
	    
	    return referencingObject;
    }

    private GCDObject hasReplicationGroupReferences(Id osId) 
    {
        List groups = GCDHelper.getRootedCollection(0,
	            GCDObjectType.REPLICATION_GROUPS, GCDObjectType.REPLICATION_GROUP);
        
        for (int i = 0; i < groups.size(); i++)
        {
            GCDObject group = (GCDObject)groups.get(i);
            
            GCDObject container = ObjectStorePersister.getCollection(
    		        group, GCDObjectType.REPLICATION_PARTICIPANTS);
    		
    		// A group without a participants collection is skipped.
    		if (container != null)
    		{
    		    List participants = container.getChildren();

    		    Iterator iter = participants.iterator();
    		    
    		    while (iter.hasNext())
    		    {
    		        GCDObject participant = (GCDObject)iter.next();
    		        
    		        // Only object store participants are compared. The group itself is returned,
    		        // not the matching participant.
    		        if (participant.getObjectType().equals(GCDObjectType.OBJECT_STORE_PARTIPANT))
    		        {
        		        Id repoId = participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
        		        
        		        if (repoId != null && repoId.equals(osId))
        		        {
        		            return group;
        		        }
    		        }
    		    }
    		}
        }

        return null;
    }
        
    private GCDObject hasIsolatedRegionReferences(Id osId) 
    {
        List regions = GCDHelper.getRawIsolatedRegions();

        for (int i = 0; i < regions.size(); i++)
        {
            GCDObject region = (GCDObject)regions.get(i);
            
            Id regionOsId = region.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
            
            if (regionOsId != null && regionOsId.equals(osId))
            {
                return region;
            }
        }

        return null;
    }

    private GCDObject hasEventExportStoreReferences(Id osId) 
    {
        List eestores = GCDHelper.getRawEventExportStores();
        
        for (int i = 0; i < eestores.size(); i++)
        {
            GCDObject eestore = (GCDObject)eestores.get(i);
            
            Id eesOsId = eestore.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
            
            if (eesOsId != null && eesOsId.equals(osId))
            {
                return eestore;
            }
        }
        
        return null;
    }

    /**
	 * If property exists, return it as a List<String>.
	 * 
	 * @param propertyName name of property
	 * @return List<String> or null if property is not defined.
	 */
	protected List getOptionalListProperty(String propertyName) 
	{
		// Both optional getters return null when the property is absent, not an empty value.
		Property prop = obj.getProperty(propertyName);

		if (null != prop)
		{
			return prop.getStringListValue();
		}

		return null;
	}

	/**
	 * If property exists, return it as a String.
	 * 
	 * @param propertyName name of property
	 * @return String or null if property is not defined.
	 */
	protected String getOptionalStringProperty(String propertyName) 
	{
		Property prop = obj.getProperty(propertyName);

		if (null != prop)
		{
			return prop.getStringValue();
		}

		return null;
	}
	
	private void checkForAuditEvent() 
	{
		// An audit event is written only when AuditLevel is dirty with a value and differs from
		// the preloaded level.
		Property alProp = obj.getDirtyPropertyWithValueSet("AuditLevel");
		
		if (null != alProp)
		{
			int newAuditLevel = alProp.getInteger32Value();
			int curAuditLevel = ((ObjectStoreImpl) preloadedObject).get_AuditLevel().getValue();
			
			if (newAuditLevel != curAuditLevel) 
			{
				AuditConfigurationEventImpl acei = EventPersister.createAuditConfigurationEventInstance((ObjectStoreImpl) obj);
				
				acei.getProperties().putValue("AuditLevel", newAuditLevel);
				acei.setEventId(Constants.Class_AuditConfigurationEvent);
				EventPersister.writeAuditEvent(obj.getObjectId(), acei, null, true);
			}	
		}
	}
	
	/**
	 * GCDPersistableObject property assignment.
	 * Updates index_area_id 
	 * @param gcdObj GCD object being updated
	 * 
	 * @param prop property that is dirty and needs updating
	 */
	protected void updateProperty(GCDObject gcdObj, PropertyImpl prop) 
	{
		
		if ( prop.getPropertyName().equals("IndexAreaID") )
		{
			Id iai = prop.getIdValue();
			gcdObj.putIdValue(GCDAttributeId.INDEX_AREA_ID, iai );
			// Only this branch clears the dirty flag itself.
			prop.setDirty(false);
			return;
		}
		
		if ( prop.getPropertyName().equals("VerityDomainConfiguration") )
		{
			IndependentObjectImpl vdc = (IndependentObjectImpl) prop.getObjectValue();
			// Only the ID of the referenced object is stored. A null value stores a null ID.
			gcdObj.putIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 
					vdc != null ? vdc.getObjectId() : null );
			return;
		}
		
		// Check if we are dealing with Partitioning Properties
		else if ( prop.getPropertyName().equals("PartitioningProperties") )
		{			
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("ObjectStorePersister.updateProperty: Update partitioning properties: " + prop.toString());
			}
			
			// Delegate the writing to a CmTextSearchPartitionProperty persister which will do the property updates
			CmTextSearchPartitionPropertyPersister tsppp = new CmTextSearchPartitionPropertyPersister(this, gcdObj, prop.getDependentObjectListValue());		
			// There is no return here, so after the dependents are written the property still goes
			// on to super.updateProperty.
			tsppp.updateDependents();			
		}
		else if ( prop.getPropertyName().equals("DatabaseConnection") )
		{
			// Only the ID of the DatabaseConnection is recorded.
			gcdObj.putIdValue(GCDAttributeId.DATABASE_CONNECTION, prop.getIdValue() );
			return;
		}
		
		super.updateProperty(gcdObj, prop);
	}
	
	/**
	 * Get DB context with the data source names etc. set for the 
	 * specified object store.
	 * @param dbcId The ID of the DatabaseConnection where the ObjectStore resides.
	 * @param schemaName The name of the schema where the ObjectStore tables reside.
	 * @return DBContext set up for the specified object store (contains connection information).
	 */
	private static DBContext getDBContextOfObjectStore(Id dbcId, String schemaName)
	{
		DBContext dbContext = null;
				
		String jndiDataSource       =  GCDHelper.getDataSourceName(dbcId, false /*not XA*/);
		String jndiXADataSource     =  GCDHelper.getDataSourceName(dbcId, true /*is XA*/);		
		// The database type is looked up from the DatabaseConnection. The other overload rejects
		// unsupported types.
		DatabaseType databaseType = DatabaseType.getInstanceFromInt(GCDHelper.getDatabaseType(dbcId));
		
		// let the helper method assemble all possible DS info for the DB type.
		dbContext = getDBContextOfObjectStore(jndiDataSource, jndiXADataSource, databaseType, schemaName);		
		
		return dbContext;
	}
	
	/**
	 * Get DB context with the data source names etc. set for the 
	 * specified object store.
	 * @param dsName
	 * 		DB Datasource name 
	 * @param xADsName
	 * 		DB XADatasource name 
	 * @param dbType 
	 * 		The database type
	 * @param schemaName
	 * 		Schema that owns the object store tables
	 * @return DBContext set up for the specified object store (carries connection info).
	 */	
	private static DBContext getDBContextOfObjectStore(String dsName, String xADsName, DatabaseType dbType, String schemaName)
	{		
		DBContext dbContext = null;
		
		switch(dbType.getValue())
		{
			// Only database types 1, 2 and 3 get a context. Any other value throws
			// PERSIST_UNSUPPORTED_DATABASE carrying the numeric type.
			case 1 :
			case 2 :
			case 3 :
				// create the DBContext with specified database markers.
				dbContext = CallState.getCallContext().getDBContextFromJNDIValues(dsName, xADsName, dbType);
				// A null schema name leaves the context's default schema in place.
				if ( schemaName != null )
					dbContext.setSchemaName(schemaName);
				break;
			default :
				throw new EngineRuntimeException(ExceptionCode.PERSIST_UNSUPPORTED_DATABASE, Integer.valueOf(dbType.getValue()) );
		}
		
		return dbContext;
	}
	
}
