package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.AddOnType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.AddOnImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.UpgradeAddOnImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyUpdateList;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDDomainInstaller;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.DomainClassRetriever;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PropertyMerge;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
* This class contains methods for the solitary GCD Domain Object (Domain).  
 * Because there is only one Domain Object and because the Domain Object does 
 * not have database storage identifiers or schema-related members, some 
 * methods in the base class are overridden here. 
 */
public class DomainPersister extends BaseGCDPersister
{

	/** The logger for object access. */
	private static final Logger logger =
		Logger.getLogger(DomainPersister.class, SubSystem.Engine);

	/** indicates the domain already existed when this change request started */
	private boolean domainExists = false;

	/** indicates the domain was available when this change request started */
	private boolean domainAvailable = false;

	/** indicates this change request is from add directory configs */
	private boolean addDirConfigs = false;
	
	/** indicates this change request is from add permissions */
	private boolean addPermissions = false;

	/** Tracks whether this is an upgrade request */
	private boolean isUpgradeRequest = false;

	/** Property name presented during an update of the GCD Domain to request an upgrade. */
	public static final String upgradeKey = "@UpgradeGCD";

	/** Property name requesting the creation of the System AddOns during an upgrade. */
	public static final String createAddOns = "@CreateSystemAddOns";

	/**
	 * Reset the object for another persist.
	 */
	public void reset()
	{
		// Clears the per-request flags so values from the previous persist cannot affect the next
		// one.
		this.domainExists = false;
		this.domainAvailable = false;
		this.addDirConfigs = false;
		this.addPermissions = false;
		this.isUpgradeRequest = false;
		super.reset();
	}

	/**
	 * Return the map of Symbols to GCD Properties for the Object Type being 
	 * persisted.
	 * @return The map of symbols to GCD properties.
	 */
	protected Map getGCDPropertyMap()
	{
		// Domain properties are mapped through the domain class retriever's table.
		return DomainClassRetriever.symbolsToGCDProperties;
	}

	/**
	 * Initialize required data and construct pending operations objects. 
	 * @param req The request given to the Persister, a batch of pending actions. 
	 * @param resp The response object used to return object refresh data to the client.
	 * @param refresh Passed on to the base class.
	 * 
	 * For the CREATE case, the domain must not exist yet and a Name must be
	 * present.  The AuthenticationRealmName, if present, is validated for a
	 * master domain only.  The DirectoryConfigurations, if present, are
	 * converted to a list of GCD objects (they are not created here) that is
	 * passed to createDomain together with the name and the realm name.
	 * 
	 * If the domain is not yet available, Permissions may only be set when
	 * DirectoryConfigurations already exist and are not added in the same request.
	 */
	public void executeChange(ChangeRequest req, ChangeResponse resp,
			boolean refresh)
	{
		// set this indicator as we enter this method
		this.domainExists = GCD.domainExists();
		// Both flags are captured before anything is created. postExecuteChange and executeUpdate
		// compare against the state at the start of the request, not the state after createDomain.
		this.domainAvailable = GCD.isDomainAvailable();

		// check whether we have a create request and it is valid
		Create ca = (Create) getAction(Create.class, req.getPendingActions());
		// Only a Create action installs the domain; otherwise the request updates the existing
		// one.
		if (ca != null)
		{
			// throw an error if the domain already exists
			if (this.domainExists)
			{
				throw new EngineRuntimeException(
						ExceptionCode.GCD_DOMAIN_ALREADY_EXISTS,
						null);
			}

			// Get the Name
			if (!obj.getProperties().isPropertyPresent("Name"))
			{
				throw new EngineRuntimeException(
						ExceptionCode.E_REQUIRED_VALUE_ABSENT,
						null,
						ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
						new Object[]{"Name"});
			}
			String domainName = obj.getProperties().getStringValue("Name");
			// A present Name with a null or empty value is rejected too, with a different context
			// than an absent Name.
			if ((domainName == null) || (domainName.length() == 0))
			{
				throw new EngineRuntimeException(
						ExceptionCode.E_REQUIRED_VALUE_ABSENT,
						null,
						ExceptionContext.PERSIST_REQUIRED_SINGLETON_PROPERTY_NO_VALUE,
						new Object[]{"Name"});
			}
			// Obtain and check the AuthenticationRealmName - only master
			String realmName = null;
			if (obj.getProperties().isPropertyPresent("AuthenticationRealmName"))
			{
				realmName = obj.getProperties().getStringValue("AuthenticationRealmName");
			}
			DomainContext curCtx = DomainContext.getCurrent();
			// The realm name is validated only for a master domain. For other domain types it
			// reaches createDomain unchecked, and an empty string skips validation.
			if (curCtx.getDomainType().equals(DomainType.MASTER))
			{
				if (realmName != null && realmName.length() > 0)
				{
					//Verify the passed in ARN - if invalid, an exception will be thrown
					SecurityContext.validateARN(realmName, true);
				}
			}

			// Calls the base implementation on purpose. The override in this class reads the
			// domain from the GCD, and this branch has just established that the domain does not
			// exist yet.
			super.initializeNewObject(ca);

			// Check the Database for correct charset - do it here rather than in
			// executeCreate to ensure that it is checked before any GCD objects
			// are created
			ObjectStorePersister.checkDBCharset(getDBContext());

			// obtain the DirectoryConfiguration List - if it is Present
			// if an update list is presented, have to get the add items (it
			// can then be handled like a create). Otherwise, we can use the 
			// property as it is.
			GCDObject directoryConfigs = null;
			if (obj.getProperties().isPropertyPresent("DirectoryConfigurations"))
			{
				// The surrogate only collects the configurations as children, so they can be
				// passed to createDomain without attaching them to a domain object.
				GCDObject surrogate = new GCDObject();
				PropertyImpl prop = (PropertyImpl) obj.getProperties().get("DirectoryConfigurations");
				// An update list is reduced to its additions so the property can be handled like a
				// create. The property is then read back from the bag so prop refers to the
				// converted list.
				if (prop instanceof PropertyUpdateList)
				{
					PropertyEngineObjectListImpl peoc = PropertyMerge.convertForCreate((PropertyUpdateList)prop);
					obj.getPropertiesImpl().put(peoc);
					prop = (PropertyImpl) obj.getProperties().get("DirectoryConfigurations");
				}
				// Call method to establish list of relevant GCD objects
                DirectoryConfigurationPersister dcp = new DirectoryConfigurationPersister(this, surrogate, prop.getDependentObjectListValue());
                dcp.updateDependents();
				directoryConfigs = getCollection(surrogate, GCDObjectType.DIRECTORY_CONFIGURATIONS);
			}

			// Create the required domain object and initialize it
			long t1 = System.currentTimeMillis();
			// The new domain takes the object id of the client's object; the line after the if
			// reads it back from the GCD.
			GCDDomainInstaller.createDomain(domainName,	obj.getObjectId(), directoryConfigs, realmName);
			if (logger.isTimerTraceEnabled())
			{
				logger.traceTimer("createDomain: ", t1, System.currentTimeMillis());
			}

			// remove this from the cache to avoid duplicate work later
			obj.getProperties().removeFromCache("DirectoryConfigurations");
		}
		
		// use the id of the existing domain object
		obj.setObjectId(GCDHelper.getDomain().getId());

		// handle add permissions if not available, otherwise skip to base class
		if (!domainAvailable)
		{
			// These flags stay false (see reset) when the domain is already available, so
			// executeCreate and executeUpdate then add nothing of their own.
			addDirConfigs = obj.getProperties().isPropertyPresent("DirectoryConfigurations");
			addPermissions = obj.getProperties().isPropertyPresent("Permissions");

			// Ensure that if addPermissions is present, that there is one (or
			// more) DirectoryConfigurations
			if (addPermissions)
			{
				// Checks the configurations already stored in the GCD, not the ones in this
				// request.
				GCDObject dirConfObjs = getCollection(GCDHelper.getDomain(), GCDObjectType.DIRECTORY_CONFIGURATIONS);
				List dirConfigs = dirConfObjs.getChildren();
				// permissions cannot be set together with new configurations or without existing ones
				if ( addDirConfigs || (dirConfigs.size()==0) )
				{
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null,
							ExceptionContext.PERSIST_DOMAIN_PERMISSION_UPDATE_NOT_ALLOWED,
							null);
				}
			}
		}

		// execute the update	
		super.executeChange(req, resp, refresh);
	}

	/**
	 * Create the gcdObj that will be used as the basis for later analysis.
	 * The gcdObj is used as the target for the Create Pending Action Object.
	 * 
	 * @param ca The create pending action object.
	 */
	protected void initializeNewObject(Create ca)
	{
		// This object always exists - use the GCD
		gcdObj = GCDHelper.getDomain();
	}


	/**
	 * addPermission will indicate that an individual needs to set up new default
	 * domain permissions.  So, at this point, merely call setdomain security to 
	 * reset the security.
	 */
	protected void executeCreate()
	{
		// The domain itself was already installed in executeChange. This only resets security from
		// the descriptor currently stored on the domain and asks for the domain to be marked
		// available.
		if (addPermissions)
		{
			setDomainSecurity(
					true, gcdObj.getBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, 0));
		}
	}
	
	/**
	 * Marks the domain as available when permissions are added to a domain that
	 * was not yet available, then executes the update.
	 */
	protected void executeUpdate()
	{
		// Only a permission update on a domain that was unavailable at the start of the request
		// flips IS_AVAILABLE.
		if (!domainAvailable && addPermissions)
		{
			gcdObj.putBooleanValue(GCDAttributeId.IS_AVAILABLE, Boolean.TRUE);
		}
		super.executeUpdate();
	}

	/**
	 * set or replace the default security for the domain
	 * @param setAvailable
	 * @param securityDescriptor
	 */
	private void setDomainSecurity(boolean setAvailable, byte[] securityDescriptor)
	{
		// Uses the short name of the caller's security context.
		GCDDomainInstaller.setDomainSecurity(
				CallState.getCallContext().getSecurityContext().getShortName(),
				securityDescriptor,
				setAvailable);
		// refresh the domain object now that its security has been set
		gcdObj = GCDHelper.getDomain();
	}

	/**
	 * This method is not supported.
	 */
	protected void executeDelete()
	{
		// Delete is rejected unconditionally for the domain.
		throw new EngineRuntimeException(
				ExceptionCode.E_NOT_SUPPORTED,
				null,
				ExceptionContext.PERSIST_DOMAIN_CREATE_DELETE_NOT_ALLOWED,
				null);
	}

	/**
	 * executes following ExecuteChange callbacks, in this case, create of the system addons.
	 */
	protected void postExecuteChange()
	{
		// only create the add-ons if the domain was created by this request
		if (GCD.domainExists() && !domainExists)
		{
			// GCD.domainExists() is read again here and compared with the value captured at entry.
			// The add-ons are built only by the request that created the domain, never by a later
			// update.
			long t1 = System.currentTimeMillis();
			createSystemAddOns(gcdObj);
			if (logger.isTimerTraceEnabled())
			{
				logger.traceTimer("createSystemAddOns: ", t1, System.currentTimeMillis());
			}
		}
		super.postExecuteChange();
	}
	
	/**
	 * verifyRequiredValue is involved in the verification of required single property
	 * values during creation.  If this is a create operation for the Domain Object
	 * and if the propertyInfo name is the DefaultSite, it is not required.
	 * Otherwise the base class method is called.
	 */
	protected void verifyRequiredValue(PropertyInfo propInfo, Property prop)
	{
		// DefaultSite is exempt only on CREATE; on updates the base check applies.
		if ((executeChangeOp == ExecuteChangeOperation.CREATE)
				&& propInfo.getPrimaryId().equals(Constants.Prop_DefaultSite))
		{
			// DefaultSite is not required when creating the domain
			return;
		}
		super.verifyRequiredValue(propInfo, prop);
	}
	
	/**
	 * Update a subitem of the GCD type being persisted. This method is called 
	 * with each object and each property, with the corresponding GCDObject type 
	 * and subitem.  This implementation is specific to the Domain GCD class.
	 * The properties listed here get special handling; afterwards, except for
	 * the DefaultSite, the default implementation is called as well.
	 *   
	 * The DefaultSite property is stored as the id of the site in the gcdObj.
	 *
	 * @param gcdObj The object whose property to convert to the GCD version.
	 * @param prop The property of the object to convert to a GCD property.
	 */
	protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
	{
		// Update the default site while ensuring it is not nulled.
		if (prop.getPropertyName().equals("DefaultSite"))
		{
			// The early return skips the base updateProperty, so only the site's id is stored for
			// DefaultSite.
			IndependentObjectImpl site = (IndependentObjectImpl) prop.getObjectValue();
			if (site == null)
			{
				throw new EngineRuntimeException(
						ExceptionCode.E_REQUIRED_VALUE_ABSENT,
						null,
						ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
						new Object[]{"DefaultSite"});
			}
			gcdObj.putIdValue(GCDAttributeId.DEFAULT_SITE, site.getObjectId());
			return;
		}
		// Update the DirectoryConfiguration objects and then validate the
		// directory
		else if (prop.getPropertyName().equals("DirectoryConfigurations"))
		{
            // Validation runs after the dependents have been written into gcdObj, so it sees the
            // resulting list.
            DirectoryConfigurationPersister dcp = new DirectoryConfigurationPersister(this, gcdObj, prop.getDependentObjectListValue());
            dcp.updateDependents();
            SecurityProvider.validateDirectoryConfiguration(gcdObj);
		}
		else if (prop.getPropertyName().equals("SubsystemConfigurations"))
		{
			// Note that we don't ever really delete or replace objects here; we merely
			// have to check if the lists contain any DELETES or REPLACES
			List modifiedConfigs = getModifiedDependentPropertyValues("SubsystemConfigurations");
			// We only allow updates for these types of objects, unless this is an upgrade.
			for (int i=0;i<modifiedConfigs.size();i++)
			{
				ListUpdate lu = (ListUpdate) modifiedConfigs.get(i);
				// Actions 0 and 2 are rejected unless this is an upgrade; any other action passes.
				// Because && is evaluated left to right, isGCDUpgrade runs only for those two
				// actions, and it may write the version string into gcdObj as a side effect.
				if ( ((lu.getAction() == 0) ||
						(lu.getAction() == 2) )
						&& !isGCDUpgrade(gcdObj))
				{
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null,
							ExceptionContext.PERSIST_DOMAIN_CONFIG_ONLY_UPDATE_ALLOWED,
							null);
				}
			}
		}
		else if (prop.getPropertyName().equals(DomainPersister.createAddOns))
		{
			// If this is an upgrade request - create the missing system add-ons.
			if (isGCDUpgrade(gcdObj))
			{
				// The property has an effect only during an upgrade; otherwise it is ignored, and
				// sweepBag removes it either way.
				createSystemAddOns(gcdObj);
			}
		}
		else if (prop.getPropertyName().equals("AuthenticationRealmName"))
		{
			String updatedRealmName = prop.getStringValue();
			DomainContext curCtx = DomainContext.getCurrent();
			if (curCtx.getDomainType().equals(DomainType.MASTER))
			{
				// Obtain the current ARN
				String currentRealmName = gcdObj.getStringValue(GCDAttributeId.REALM_NAME, 0);
				// A null or empty value clears the realm name. This is blocked only when a current
				// value exists and some tenant has a non-empty realm name; the "" default counts a
				// tenant with no value as empty.
				if (updatedRealmName == null || updatedRealmName.length() == 0)
				{
					// Because the current ARN value is not null or empty, ARN has to be
					// nullifiable
					if (currentRealmName != null && currentRealmName.length() > 0)
					{
						// Obtain the list of tenants
						List<GCDObject> tenants = GCDHelper.getRawTenants();
						if (tenants.size() > 0)
						{
							// No tenant may have an ARN
							Iterator<GCDObject> iter = tenants.iterator();
							while (iter.hasNext())
							{
								GCDObject tenantObj = iter.next();
								String tenantARN = tenantObj.getStringValue(GCDAttributeId.REALM_NAME, 0, "");
								if (tenantARN.length() > 0)
								{
									throw new EngineRuntimeException(
											ExceptionCode.E_CONSTRAINT_VIOLATED,
											null,
											ExceptionContext.PERSIST_REALM_NAME_CANNOT_BE_NULLIFIED,
											null);
								}
							}
						}
					}
				}
				else
				{
					//Verify the passed in ARN - if invalid, an exception will be thrown
					SecurityContext.validateARN(updatedRealmName, true);
				}
			}
			else if (curCtx.getDomainType().equals(DomainType.TENANT))
			{
				//Cannot change AuthenticationRealmName for a Tenant domain
				throw new EngineRuntimeException(
						ExceptionCode.E_CONSTRAINT_VIOLATED,
						null,
						ExceptionContext.PERSIST_PROPERTY_IS_READ_ONLY,
						new Object[] { "AuthenticationRealmName" });
			}
			// Reached for a master domain and for any type other than tenant, which throws above.
			// The base updateProperty still runs afterward.
			gcdObj.putStringValue(GCDAttributeId.REALM_NAME, updatedRealmName);
		}
		// Runs for every property except DefaultSite.
		super.updateProperty(gcdObj, prop);
	}

	/**
	 * Indicate whether this is an upgrade request.  The first time a valid upgrade
	 * request is seen for a domain below the required version, the version string
	 * is updated and the result is remembered for later calls.
	 */
	private boolean isGCDUpgrade(GCDObject gcdObj)
	{
		// Once set, the flag stays true until reset(). Later calls neither re-check the key nor
		// write the version again.
		if (isUpgradeRequest)
		{
			// upgrade has been set already, so just return
			return true;
		}
		if (obj.getProperties().isPropertyPresent(DomainPersister.upgradeKey))
		{
			String upgradeVersion = obj.getProperties().getStringValue(DomainPersister.upgradeKey);
			// Only this exact string starts an upgrade. Any other value leaves the request a
			// normal update.
			if (upgradeVersion.equals("5.2.1.0.71")) 
			{
				//Only attempt the upgrade if the gcd is not already up to the required value
				String currentDomainVersion = gcdObj.getStringValue(GCDAttributeId.VERSION_STRING, 0);
				// Compared character by character rather than numerically, so "5.2.0.0.99" sorts
				// below "5.2.1.0.71" because '0' < '1' at the fifth character. A current version
				// string of exactly seven characters is also treated as needing the upgrade,
				// whatever its value.
				if (currentDomainVersion == null || 
						currentDomainVersion.compareTo("5.2.1.0.71") < 0 ||
						currentDomainVersion.length() == 7)
				{
					gcdObj.putStringValue(GCDAttributeId.VERSION_STRING, "5.2.1.0.71");
					isUpgradeRequest = true;
				}
			}
		}
		return isUpgradeRequest;
	}
	
	/**
	 * sweepBag is a callback here to remove the upgradeKey and createAddOns
	 * properties from the property bag.
	 */
	protected void sweepBag()
	{
		// These keys are request markers, not domain properties, so they are dropped before the
		// base class sweeps the bag.
		obj.getProperties().removeFromCache(DomainPersister.upgradeKey);
		obj.getProperties().removeFromCache(DomainPersister.createAddOns);
		super.sweepBag();
	}

	/**
	 * Builds the System Add-Ons from their descriptor resources, with security
	 * checking disabled while they are built.
	 * 
	 * @param domainObj the domain GCD object
	 */
	public static void createSystemAddOns(GCDObject domainObj)
	{
		// The previous setting is restored in finally, so a caller that already had checking
		// disabled keeps it. The descriptors are built one at a time in this order, and an
		// exception from one stops the rest.
		boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
		try
		{
			buildAddOn(domainObj, "FNCE_ContentEngineAddOn.xml");
			buildAddOn(domainObj, "FNCE_ContentEngineISAddOn.xml");
			buildAddOn(domainObj, "FNCE_ProcessEngineAddOn.xml");
			buildAddOn(domainObj, "FNCE_PublishingCommonEngineAddOn.xml");
			buildAddOn(domainObj, "FNCE_StoredSearchAddOn.xml");
			buildAddOn(domainObj, "FNCE_PublishingAddOn.xml");
			buildAddOn(domainObj, "FNCE_WorkplaceCommonAddOn.xml");
			buildAddOn(domainObj, "FNCE_WorkplaceTemplatesAddOn.xml");
			buildAddOn(domainObj, "FNCE_WorkplaceEmailAddOn.xml");
			buildAddOn(domainObj, "FNCE_WorkplaceAccessRolesAddOn.xml");
			buildAddOn(domainObj, "FNCE_WorkplaceFormsAddOn.xml");
			buildAddOn(domainObj, "FNCE_DITAPublishingAddOn.xml");
			buildAddOn(domainObj, "FNCE_WorkplaceXTAddOn.xml");
			buildAddOn(domainObj, "FNCE_CFS-ICIAddOn.xml");
			buildAddOn(domainObj, "FNCE_ThumbnailAddOn.xml");
			buildAddOn(domainObj, "FNCE_TeamspaceAddOn.xml");
			buildAddOn(domainObj, "FNCE_CustomRoleAddOn.xml");
			buildAddOn(domainObj, "FNCE_SocialCollaborationRoleAddOn.xml");
			buildAddOn(domainObj, "FNCE_SocialCollaborationAddOn.xml");
			buildAddOn(domainObj, "FNCE_SeedlistAddOn.xml");
			buildAddOn(domainObj, "FNCE_ActivityStreamAddOn.xml");
			buildAddOn(domainObj, "FNCE_DocumentReviewAddOn.xml");
			buildAddOn(domainObj, "FNCE_UserIdentityMappingAddOn.xml");
			buildAddOn(domainObj, "FNCE_ICN-NotificationAddOn.xml");
			buildAddOn(domainObj, "FNCE_ReportingEnablementAddOn.xml");
			buildAddOn(domainObj, "FNCE_EmailServicesAddOn.xml");
			buildAddOn(domainObj, "FNCE_RichMediaTranscriptionExtensionsAddOn.xml");
		}
		finally
		{
			CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
		}
	}

	/**
	 * Builds the add-on described by the named descriptor resource and creates
	 * or updates it.  If an error occurs, the exception reports the display name
	 * of the add-on (or the descriptor name if none was read) and the domain name.
	 */
	public static void buildAddOn(GCDObject domObj, String addOnDescriptorName)
	{
		String importData = null;
		String displayName = null;
		String descriptiveText = null;
		Id addOnId = null;
		AddOnType addontype = null;
		String scriptType = null;
		IdList toVersions = null;
		IdList fromVersions = null;
		IdList prerequisites = null;
		IdList supersededIds = null;
		String preImportScript = null;
		String postImportScript = null;

		long t1 = System.currentTimeMillis();  //just for timing purposes
		try
		{
			// Open the resource as a stream
			InputSource inputStream = new InputSource(loadResource(addOnDescriptorName));
	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        //To prevent the XXE vulnerability - do not allow any external entity processing in the xml
	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        documentBuilderFactory.setNamespaceAware(false);
			DocumentBuilder parser = documentBuilderFactory.newDocumentBuilder(); 
			// Parse into DOM representation
			Document descDOMDoc = parser.parse(inputStream);
			// Get the top level element
			Element docElem = descDOMDoc.getDocumentElement();
			// Merges adjacent text nodes, so item(0) of an element's child nodes holds its whole
			// text.
			docElem.normalize();

			// Get the file hosting the AddOn itself
			Element eleImportData = (Element)docElem.getElementsByTagName("ImportData").item(0);
			if (eleImportData != null && eleImportData.getElementsByTagName("FileName").getLength() > 0 )
			{
				importData = eleImportData.getElementsByTagName("FileName").item(0).getChildNodes().item(0).getNodeValue().trim();
			}	  

			// Get the display name
			Element eleDisplayName = (Element)docElem.getElementsByTagName("DisplayName").item(0);
			if (eleDisplayName != null)
			{
				// An element that is present but empty has no child node. Reading its value then
				// throws, and the error is reported through the catch below.
				displayName = eleDisplayName.getChildNodes().item(0).getNodeValue().trim();
			}

			// Get the descriptive text
			Element eleDescriptiveText = (Element)docElem.getElementsByTagName("DescriptiveText").item(0);
			if (eleDescriptiveText != null)
			{
				descriptiveText = eleDescriptiveText.getChildNodes().item(0).getNodeValue().trim();
			}

			// Obtain the key id
			Element eleId = (Element)docElem.getElementsByTagName("Id").item(0);
			if (eleId != null)
			{
				String idString = eleId.getChildNodes().item(0).getNodeValue().trim();
				addOnId = new Id(idString);
			}

			// Get the addOn type
			addontype = AddOnType.RECOMMENDED;
			Element eleAddOnType = (Element)docElem.getElementsByTagName("AddOnType").item(0);
			if (eleAddOnType != null)
			{
				String Type = eleAddOnType.getChildNodes().item(0).getNodeValue().trim();
				if (Type.compareToIgnoreCase("Optional") == 0)
				{
					addontype = AddOnType.OPTIONAL;
				}
			}

			// Get the prerequisites
			Element elePrerequisites = (Element)docElem.getElementsByTagName("Prerequisites").item(0);
			if (elePrerequisites != null)
			{
				NodeList idList = elePrerequisites.getElementsByTagName("Id");
				int nId = idList.getLength();
				// A present but empty Prerequisites element gives an empty list, while an absent
				// one leaves null.
				prerequisites = Factory.IdList.createList();
				
				for (int i = 0; i < nId; i++)
				{
					prerequisites.add(new Id(idList.item(i).getChildNodes().item(0).getNodeValue().trim()));
				}	
			}

			// Get the SupersededAddOnIds
			Element eleSupersededIds = (Element)docElem.getElementsByTagName("SupersededAddOnIds").item(0);
			if (eleSupersededIds != null)
			{
				NodeList idList = eleSupersededIds.getElementsByTagName("Id");
				int nId = idList.getLength();
				supersededIds = Factory.IdList.createList();
				for (int i = 0; i < nId; i++)
				{
					supersededIds.add(new Id(idList.item(i).getChildNodes().item(0).getNodeValue().trim()));
				}	
			}
			
			// Get the Script type
			Element eleScriptType = (Element)docElem.getElementsByTagName("ScriptType").item(0);
			if (eleScriptType != null)
			{
				scriptType = eleScriptType.getChildNodes().item(0).getNodeValue().trim();
			}
			
			// Get the PreImportScript
			Element elePreScript = (Element)docElem.getElementsByTagName("PreImportScript").item(0);
			if (elePreScript != null && elePreScript.getElementsByTagName("FileName").getLength() > 0 )
			{
				preImportScript = elePreScript.getElementsByTagName("FileName").item(0).getChildNodes().item(0).getNodeValue().trim();
			}	  

			// Get the PostImportScript
			Element elePostScript = (Element)docElem.getElementsByTagName("PostImportScript").item(0);
			if (elePostScript != null && elePostScript.getElementsByTagName("FileName").getLength() > 0 )
			{
				postImportScript = elePostScript.getElementsByTagName("FileName").item(0).getChildNodes().item(0).getNodeValue().trim();
			}	  

			// Get the UpGrade To Version if there are any
			Element eleToVersions = (Element)docElem.getElementsByTagName("ToVersions").item(0);
			if (eleToVersions != null)
			{
				NodeList idList = eleToVersions.getElementsByTagName("Id");
				int nId = idList.getLength();
				toVersions = Factory.IdList.createList();
				for (int i = 0; i < nId; i++)
				{
					toVersions.add(new Id(idList.item(i).getChildNodes().item(0).getNodeValue().trim()));
				}	
			}

			// Get the UpGrade From Version if there are any
			Element eleFromVersions = (Element)docElem.getElementsByTagName("FromVersions").item(0);
			if (eleFromVersions != null)
			{
				NodeList idList = eleFromVersions.getElementsByTagName("Id");
				int nId = idList.getLength();
				fromVersions = Factory.IdList.createList();
				for (int i = 0; i < nId; i++)
				{
					fromVersions.add(new Id(idList.item(i).getChildNodes().item(0).getNodeValue().trim()));
				}	
			}
			// Every optional field still null here is passed on as null.
			createOrUpdateAddOn(displayName, descriptiveText, addOnId, importData, addontype, scriptType, prerequisites, supersededIds,
					preImportScript, postImportScript, toVersions, fromVersions);
		}	  				
		catch (Exception e)
		{
			String domainName = domObj.getStringValue(GCDAttributeId.DOMAIN_NAME, 0);
			// displayName is still null if the failure came before it was read, so the descriptor
			// name is reported instead.
			String name = (displayName == null) ? addOnDescriptorName : displayName;

			throw new EngineRuntimeException(
					e,
					ExceptionCode.PERSIST_ADDON_CREATION_FAILED,
					new Object[]{name, domainName});
		}

		if (logger.isTimerTraceEnabled())
		{
			logger.traceTimer("buildAddOn (" + addOnDescriptorName + "): ", t1, System.currentTimeMillis());
		}
	}
	
	/**
	 * Creates the add on object if it does not exist yet, otherwise updates it,
	 * and saves it.  An UpgradeAddOn is used when both to and from versions are given.
	 * 
	 * @param name the display name of the add on
	 */
	private static void createOrUpdateAddOn(String name, String descriptiveText, Id addOnId, String importData, AddOnType addOnType,
			String scriptType,	IdList prerequisites, IdList supersededIds, String preScript, String postScript, 
			IdList toVersions, IdList fromVersions)	
	{
		String classType = "AddOn";
		// An UpgradeAddOn is used only when both lists are non-empty; one empty or missing list
		// gives a plain AddOn.
		if (toVersions != null && toVersions.size() > 0 && fromVersions != null && fromVersions.size() > 0)
		{
			classType = "UpgradeAddOn";
		}

		// Get the Add-On using the factory
		AddOnImpl addon = (AddOnImpl)EngineObjectFactory.getInstance(classType, addOnId);
		// Whether the add-on already exists decides create versus update. Superseded ids are set
		// only on create, so an existing add-on keeps its list.
		GCDObject aoObj = GCDHelper.getObjectNoError(addOnId);
		if (aoObj == null)
		{
			AddOnImpl.addCreatePendingAction(addon, addOnId);
			addon.set_SupersededAddOnIds(supersededIds);
		}
		addon.set_DisplayName(name);
		addon.set_DescriptiveText(descriptiveText);
		addon.set_AddOnType(addOnType);
		addon.set_ScriptType(scriptType);
		addon.set_Prerequisites(prerequisites);
		// The import data is always set; the scripts are set only when the descriptor names them.
		addon.setImportDataStream(loadResource(importData));
		if (preScript != null)
		{
			addon.setPreImportScriptStream(loadResource(preScript));
		}
		if (postScript != null)
		{
			addon.setPostImportScriptStream(loadResource(postScript));
		}
		if (classType.equals("UpgradeAddOn"))
		{
			((UpgradeAddOnImpl)addon).set_ToVersions(toVersions);
			((UpgradeAddOnImpl)addon).set_FromVersions(fromVersions);
		}

		// Save the new/replacement add on
		long t1 = System.currentTimeMillis(); //timing

		// Saved without refresh; nothing here reads the add-on back.
		addon.save(RefreshMode.NO_REFRESH);
		if (logger.isTimerTraceEnabled())
		{
			logger.traceTimer("createOrUpdateAddOn (" + name + "): ", t1, System.currentTimeMillis());
		}

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("createOrUpdateAddOn - " + classType + " '" + name + "' " +
				((aoObj == null)?"created.":"updated."));
		}
	}

	/**
	 * loadResource opens the named AddOn resource from the res folder of the class path.
	 * @param resourceName the name of the resource
	 * @return the stream of the resource, or null if it is not found
	 */
	private static InputStream loadResource(String resourceName)
	{
		// Resolved through the class loader under "res/". Returns null when the resource is
		// absent.
		return (DomainPersister.class.getClassLoader().getResourceAsStream("res/" + resourceName));
	}

}
