/*
 * Loads the single Domain object from the GCD (global configuration data) and turns its attributes
 * into engine properties. A static map links each symbolic property name to a GCD attribute and
 * value type, and the base retriever uses it for ordinary attributes. convertToProperty and
 * attributeToProperty intercept computed or tenant-specific properties first: permissions,
 * directory configurations, an object store upgrade list, the schema revision, per-database schema
 * scripts, the revision number, the realm name, the default site and the documentation URL. Tenant
 * paths that need master values switch the current DomainContext to the master and restore it in a
 * finally block. determineSelectedProperties adds two fabricated '@'-prefixed properties when the
 * filter names them, and convertToProperty fills them in later.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DBHandle;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBDB2Context;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomainClassRetriever extends BaseGCDRetriever
{
	private static Logger logger = Logger.getLogger( DomainClassRetriever.class, SubSystem.Engine );
	/**
	 * Set by selectDependentProperty and read by loadDependentProperty, so the select pass must
	 * run before the load pass for PermissionDescriptions. While it stays false, the property is
	 * left unevaluated.
	 */
	private boolean loadPermissionDescriptions = false;
	/**
	 * Not a class property: determineSelectedProperties builds a fabricated PropertyInfo under
	 * this exact name when a filter asks for it, and convertToProperty matches on the same
	 * constant.
	 */
	public static final String upgradeObjectStores = "@upgrade_objectStores";
	private static final String osSchemaRevision = "@osSchemaRevision";
	/**
	 * Keys are symbolic property names; each value pairs a GCD attribute id with a Java value
	 * type. Several entries carry a null attribute id, and the code in this class computes some of
	 * those properties instead of reading an attribute. The map is public, static and mutable, and
	 * getGCDPropertyMap returns this same instance.
	 */
	public static final Map symbolsToGCDProperties = new HashMap();

	/**
	 * Static caches shared by every instance and filled lazily in convertToProperty; null means
	 * the script or metadata has not been built yet. Once built, a script is reused for the life
	 * of the class.
	 */
	private static TableMetadata tableData	= null;
	private static String osSchemaDB2	= null;
	private static String osSchemaMSSQL	= null;
	private static String osSchemaOracle	= null;

	static
	{
		symbolsToGCDProperties.put ( "Creator",						new GCDHelper.GCDProperty( GCDAttributeId.CREATED_BY,				String.class ) );
	    symbolsToGCDProperties.put ( "DateCreated",					new GCDHelper.GCDProperty( GCDAttributeId.TIME_CREATED,				Date.class ) );
	    symbolsToGCDProperties.put ( "DateLastModified",			new GCDHelper.GCDProperty( GCDAttributeId.TIME_MODIFIED,				Date.class ) );
	    symbolsToGCDProperties.put ( "Id",							new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID,				Id.class ) );
	    symbolsToGCDProperties.put ( "LastModifier",				new GCDHelper.GCDProperty( GCDAttributeId.MODIFIED_BY,				String.class ) );
	    symbolsToGCDProperties.put ( "Name",						new GCDHelper.GCDProperty( GCDAttributeId.DOMAIN_NAME,				String.class ) );
	    symbolsToGCDProperties.put ( "MarkingSets",					new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID,				null ) );
	    symbolsToGCDProperties.put ( "ObjectStores",				new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID,				null ) );
	    symbolsToGCDProperties.put ( "Permissions",					new GCDHelper.GCDProperty( GCDAttributeId.SECURITY_DESCRIPTOR,		null ) );
	    symbolsToGCDProperties.put ( "Sites",						new GCDHelper.GCDProperty( null,									null ) );
	    symbolsToGCDProperties.put ( "DefaultSite",					new GCDHelper.GCDProperty( GCDAttributeId.DEFAULT_SITE,				null ) );
	    symbolsToGCDProperties.put ( "FixedContentDevices",			new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID,				null ) );
	    symbolsToGCDProperties.put ( "SubsystemConfigurations",		new GCDHelper.GCDProperty( null,									null ) );
	    symbolsToGCDProperties.put ( "ContentCacheAreas",			new GCDHelper.GCDProperty( null,									null ) );
	    symbolsToGCDProperties.put ( "IsolatedRegions",				new GCDHelper.GCDProperty( null,									null ) );
	    symbolsToGCDProperties.put ( "PEConnectionPoints",			new GCDHelper.GCDProperty( null,									null ) );
	    symbolsToGCDProperties.put ( "EventExportStores",			new GCDHelper.GCDProperty( null,									null ) );
	    symbolsToGCDProperties.put ( "VerityDomainConfiguration",	new GCDHelper.GCDProperty( GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, null ) );
	    symbolsToGCDProperties.put ( "VerityDomainConfigurations",	new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID,				null ) );
	    symbolsToGCDProperties.put ( "TextSearchServers",			new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID, 				null ) );

	    // Information properties
	    symbolsToGCDProperties.put ( "DocumentationURL",			new GCDHelper.GCDProperty( GCDAttributeId.DOCUMENTATION_URL,		String.class ) );
	    symbolsToGCDProperties.put ( "ObjectStoreSchemaDB2",		new GCDHelper.GCDProperty( GCDAttributeId.OS_SCHEMA_DB2, null) );
	    symbolsToGCDProperties.put ( "ObjectStoreSchemaMSSQL",      new GCDHelper.GCDProperty( GCDAttributeId.OS_SCHEMA_MSSQL, null) );
	    symbolsToGCDProperties.put ( "ObjectStoreSchemaOracle",     new GCDHelper.GCDProperty( GCDAttributeId.OS_SCHEMA_ORACLE, null) );
	    symbolsToGCDProperties.put ( "ReplicationGroups",           new GCDHelper.GCDProperty( null,     null) );
	    
	    symbolsToGCDProperties.put ( "ExternalRepositories",		new GCDHelper.GCDProperty( null,   null) );
	    
	    symbolsToGCDProperties.put ( "DatabaseConnections",			new GCDHelper.GCDProperty( null,   null) );
	    symbolsToGCDProperties.put ( "GCDRevisionNumber",			new GCDHelper.GCDProperty( null,   null) );
	    symbolsToGCDProperties.put ( "DomainType",					new GCDHelper.GCDProperty( GCDAttributeId.DOMAIN_TYPE, Integer.class) );
	    symbolsToGCDProperties.put ( "AuthenticationRealmName",		new GCDHelper.GCDProperty( GCDAttributeId.REALM_NAME,  null) );
	}
    
	/**
	 * Returns the shared static map itself, so changes made by a caller affect every retriever.
	 */
	public Map getGCDPropertyMap()
	{
		return symbolsToGCDProperties;
	}

	public GCDObjectType getObjectType()
	{
		return GCDObjectType.DOMAIN;
	}

	/**
	 * Only one Domain exists, so this method checks the request against it instead of searching.
	 * An id is checked only when it is given and parentClass or pi is null; otherwise a non-empty
	 * name is compared. When there is neither an id nor a name, the domain is returned without any
	 * check.
	 */
	protected GCDObject loadGCDObject( Id objectId, String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi )
	{
		// Get the Domain object from the GCD
		GCDObject gcdobj = GCDHelper.getDomain();

		// Check the Id or path to determine if the Domain object was found.
		if ( ( null != objectId ) && ( ( parentClass == null ) || ( pi == null ) ) )
		{
			// Any id other than the domain's own raises not-found, with the requested id in the
			// message arguments.
			if ( false == objectId.equals( gcdobj.getId() ) )
			{
				throw new EngineRuntimeException( ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[] { objectId } );
			}
		}
		else if ( ( null != objectNameOrPath ) && ( objectNameOrPath.length() > 0 ) )
		{
			// The name compare ignores case, so a request for "mydomain" matches a domain named
			// "MyDomain".
			String domainName = gcdobj.getStringValue( GCDAttributeId.DOMAIN_NAME, 0 );
			if ( false == domainName.equalsIgnoreCase( objectNameOrPath ) )
				throw new EngineRuntimeException( ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[] { objectNameOrPath } );
		}

		// Stores the id in the inherited gcdId field on every successful load, for later steps in
		// the base retriever to use.
		gcdId = gcdobj.getId();

		return gcdobj;
	}

	/**
	 * For PermissionDescriptions, this method adds nothing to stmtList; it only records whether
	 * the filter wants the value. All other dependent properties take the base path.
	 */
	protected void selectDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter)
	{
		// PermissionDescriptions are only flagged here and loaded in loadDependentProperty.
		if( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PermissionDescriptions) )
		{
			loadPermissionDescriptions = evaluateDependent(recursionLevel, sp, filter);
		}
		else
		{
			super.selectDependentProperty(stmtList, sp, filter);
		}
	}

	protected void loadDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter, HashMap objectMap)
	{
		if( sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PermissionDescriptions) )
		{
			if( loadPermissionDescriptions )
			{
				// Builds the list through a separate retriever, passing this retriever, the
				// selected property, the "Domain" label and the current recursion level.
				PermissionDescriptionRetriever pdr = new PermissionDescriptionRetriever(this, sp, "Domain", filter, recursionLevel);
				sp.setValue(pdr.getPermissionDescriptionList());
			}
			else
			{
				setUnevaluatedObject(sp);
			}
			// Marked processed in both branches so later processing does not treat the property as
			// still pending.
			sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
		}
		else
		{
			super.loadDependentProperty(stmtList, sp, filter, objectMap);
		}
	}

	/**
	 * Convert and set the GCD value
	 */
	protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parent, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter)
	{
		// Read once here and used by the DirectoryConfigurations, AuthenticationRealmName and
		// DefaultSite branches.
		boolean isTenant = DomainContext.getCurrent().isTenant();

		if( "Permissions".equals(selProp.getPropName()))      // Permissions
		{
			// The filter and recursion level decide whether the permissions are built by
			// activeSecurity or left as an unevaluated placeholder.
			if( evaluateDependent(recursionLevel, selProp, filter) )
			{
				selProp.setValue( activeSecurity.getPermissionsPropertyValue(this, selProp, filter, recursionLevel) );
			}
			else
			{
				setUnevaluatedObject(selProp);
			}
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if( "VerityDomainConfiguration".equals(selProp.getPropName()) )
		{
			// Always returns a null value for this property, even though the map links it to an
			// attribute.
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), null);
		}
		else if( selProp.propertyInfo.getSymbolicPropertyName().equals("DirectoryConfigurations"))
		{
			if( evaluateDependent(recursionLevel, selProp, filter) )
			{
				EngineCollection eoc = (new DirectoryConfigurationRetriever()).getDependentList( getObjStoreCache(),
					getDependentRecursionLevel(recursionLevel, filter, selProp.filterElement), gcdobj, filter);
				// In a tenant, the result is the master domain's configurations followed by the
				// tenant's own. For example, 2 master entries and 1 tenant entry give a 3-entry
				// list, master first. The tenant list eoc is fetched before the context switch, so
				// it comes from the tenant's domain.
				if (isTenant)
				{
					// setCurrent returns the previous context. The finally block restores it, so a
					// failure while reading the master does not leave the master context active
					// for the rest of the call.
					DomainContext domCtx = DomainContext.setCurrent(DomainContext.getMaster());
					try
					{
						GCDObject masterDomain = GCDHelper.getDomain();
						EngineCollection masterDCs = (new DirectoryConfigurationRetriever()).getDependentList( getObjStoreCache(),
								getDependentRecursionLevel(recursionLevel, filter, selProp.filterElement), masterDomain, filter);
						// The master collection is cast to ListImpl so the tenant entries can be
						// appended to it in place; that list then becomes the value.
						ListImpl liMasterDCs = (ListImpl)masterDCs;
						if (eoc != null && !eoc.isEmpty())
						{
							for (Iterator tenantDcIter = eoc.iterator(); tenantDcIter.hasNext(); )
							{
								EngineObject tenantDc = (EngineObject)tenantDcIter.next();
								liMasterDCs.add(tenantDc);
							}
						}
						eoc = (EngineCollection)liMasterDCs;
					}
					finally
					{
						DomainContext.setCurrent(domCtx);
					}
				}
				selProp.setValue( eoc );
			}
			else
			{
				setUnevaluatedObject(selProp);
			}
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if( upgradeObjectStores.equals(selProp.getPropName()) )
		{
			// Builds "displayName:localJndi,globalJndi" for each object store and joins the stores
			// with ";". For example, two stores A and B give "A:la,ga;B:lb,gb"; with no stores the
			// value is "".
			StringBuffer sbOSs = new StringBuffer();
			List osList = GCDHelper.getRawObjectStores();
			for (int i = 0; i < osList.size(); i++)
			{
				GCDObject os = (GCDObject) osList.get(i);
				sbOSs.append(os.getStringValue(GCDAttributeId.DISPLAY_NAME,0));
				sbOSs.append(":");
				sbOSs.append(os.getStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME,0));
				sbOSs.append(",");
				sbOSs.append(os.getStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME,0));
				// The separator goes only between entries, so the last one has no trailing ";".
				if (i < (osList.size() - 1))
					sbOSs.append(";");
			}
			selProp.setValue( sbOSs.toString() );
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if( osSchemaRevision.equals(selProp.getPropName()) )
		{
			selProp.setValue( ObjectStoreCache.getObjectStoreSchemaRevision() );
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if( selProp.getPropName().equals("ObjectStoreSchemaDB2") )
		{
			// The DB2 script is generated on the first request only; later requests reuse the
			// cached string.
			if ( osSchemaDB2 == null )
			{
				// Create a table metadata object and create DB2 TableMetaData to generate the schema script for DB2.
				if( tableData == null )
				{
					tableData = new TableMetadata();
				}

				// Only the DB2 handle gets a data source name, the XA one from the GCD, because it
				// needs a live context to read the database model and the table location clause.
				// The MSSQL and Oracle handles pass null.
				String jndiXAName                  = GCDHelper.getDataSourceName(null, true);
				DBHandle dbHandleDB2                    = new DBHandle(CallState.getCallContext(),jndiXAName,null,DatabaseType.DB2,null,false);
				DBDB2Context dbContextDB2            = (DBDB2Context) DBContext.getInstance(dbHandleDB2, Id.ZERO_ID);

				boolean useSubstitutionTags = false; // indicates if non-default tablespace was specified

				// on z/OS, substitution tokens are used when a table location clause is configured
				if ( dbContextDB2.getDBModel().equals(DatabaseModel.DB2zOS) )
				{   // Retrieve table location clause
					String tableLocation     = dbContextDB2.getTableLocationClause(null);

					if (tableLocation.length() > 0 )
					{
						useSubstitutionTags = true;
					}
				}
				if ( useSubstitutionTags ) {
					osSchemaDB2  = tableData.generateSchemaScript(dbContextDB2, "?zOSDefaultTablespace?", "?zOSDefaultSTOGROUP?", "?LOBTablespaceNNNNNN?", false, true);
				}
				else
				{
					osSchemaDB2  = tableData.generateSchemaScript(dbContextDB2, null, null, null, false, true);
				}
			}

			// Return the cached schema script
			selProp.setValue( osSchemaDB2 );
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());

		}
		else if (selProp.getPropName().equals("ObjectStoreSchemaMSSQL"))
		{
			if ( osSchemaMSSQL == null )
			{
				// Create a table metadata object and create MSSQL TableMetaData to generate the schema script for MSSQL.
				if( tableData == null )
				{
					tableData = new TableMetadata();
				}

				// The MSSQL handle has no data source name; the context is used only to generate
				// the script.
				DBHandle dbHandleMSSQL = new DBHandle(CallState.getCallContext(),null,null,DatabaseType.MSSQL,null,false);
				DBContext dbContextMSSQL    = DBContext.getInstance(dbHandleMSSQL, Id.ZERO_ID);

				osSchemaMSSQL   = tableData.generateSchemaScript(dbContextMSSQL, null, null, null, false, true);
			}

			// Return the cached schema script
			selProp.setValue( osSchemaMSSQL );
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if( selProp.getPropName().equals("ObjectStoreSchemaOracle") )
		{
			if ( osSchemaOracle == null )
			{
				// Create a table metadata object and create Oracle TableMetaData to generate the schema script for Oracle.
				if( tableData == null )
				{
					tableData = new TableMetadata();
				}

				DBHandle dbHandleOracle = new DBHandle(CallState.getCallContext(),null,null,DatabaseType.ORACLE,null,false);
				DBContext dbContextOracle = DBContext.getInstance(dbHandleOracle, Id.ZERO_ID);

				osSchemaOracle = tableData.generateSchemaScript(dbContextOracle, null, null, null, false, true);
			}

			selProp.setValue( osSchemaOracle );
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());

		}
		else if ( selProp.getPropName().equals("GCDRevisionNumber") )
		{
			// The GCD epoch is exposed as the revision number, and the cast narrows it to an int
			// value.
			selProp.setValue( (int)GCDHelper.getEpoch() );
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if ( selProp.getPropName().equals("AuthenticationRealmName") )
		{
			// A tenant reports the realm name held in its DomainContext, and its settability is
			// set to 1. A non-tenant domain reads REALM_NAME from its GCD object and keeps its
			// settability.
			if (isTenant)
			{
				// A Tenant reports the realm name held by its DomainContext.
				String realmName = DomainContext.getCurrent().getRealmName();
				// This marker string means the tenant has no valid realm yet, so null is returned
				// in its place.
				if ("<InvalidAuthenticationRealmName>".equals(realmName))
				{
					// If the Domain does not yet contain a valid AuthRealm name, then just set this to null
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("RealmName for Tenant '"+DomainContext.getCurrent().getSymbolicName()+"' is marked as invalid.  Returning null.");

					realmName = null;
				}

				selProp.setValue( realmName );
				selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
				selProp.setSettability((byte) 1);
			}
			else
			{
				selProp.setValue( GCDHelper.getDomain().getStringValue(GCDAttributeId.REALM_NAME, 0) );
				selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			}
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if( isTenant && selProp.getPropName().equals("DefaultSite") )
		{
			DomainContext domCtx = DomainContext.setCurrent(DomainContext.getMaster());
			try
			{
				// Have to get the Master domain in order to retrieve the DefaultSiteId
				GCDObject masterDomain = GCDHelper.getDomain();
				Id defaultSiteId = masterDomain.getIdValue(GCDAttributeId.DEFAULT_SITE, 0);
				// Get DefaultSite from MasterDomain.
				createObjectValuedProperty(selProp, defaultSiteId, filter);
				selProp.setSettability((byte) 1);
				// The return sits inside the try, so the finally block restores the tenant context
				// before the caller gets the property.
				return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
			}
			finally
			{
				DomainContext.setCurrent(domCtx);
			}

		}
		else
		{
			return super.convertToProperty(recLevel, parent, selProp, prop, gcdobj, filter);
		}
	}

	protected PropertyImpl attributeToProperty(SelectedProperty selProp, GCDObject gcdObj, GCDHelper.GCDProperty gcdProperty)
	{
		// Tenancy is tested here by comparing the domain type with TENANT, rather than through
		// isTenant() as in convertToProperty.
		boolean isTenant = DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT);
		if( isTenant &&
			selProp.getPropName().equals("DocumentationURL") )
		{
			// A tenant's DocumentationURL is taken from the master domain, and its settability is
			// set to 1. Every other attribute, and every attribute of a non-tenant domain, goes
			// through the base mapping.
			DomainContext domCtx = DomainContext.setCurrent(DomainContext.getMaster());
			try
			{
				// Have to get the Master domain in order to retrieve the Tenant's DocumentationURL
				GCDObject masterDomain = GCDHelper.getDomain();
				String docUrl = masterDomain.getStringValue(GCDAttributeId.DOCUMENTATION_URL, 0);
				selProp.setValue(docUrl);
				selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
				selProp.setSettability((byte) 1);
				return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
			}
			finally
			{
				DomainContext.setCurrent(domCtx);
			}
		}
		else
		{
			return super.attributeToProperty(selProp, gcdObj, gcdProperty);
		}
	}

	/**
	 * The base selection runs first; this method then adds the fabricated properties on top of it.
	 * Filter names are matched ignoring case, and if a name appears more than once, the last
	 * matching element wins.
	 */
	protected void determineSelectedProperties(PropertyFilter selectFilter)
	{
		super.determineSelectedProperties(selectFilter);

		FilterElement	upgradeOSsFE		= null;
		FilterElement	osSchemaRevisionFE	= null;

		if( selectFilter != null )
		{
			FilterElement[] eleArray = selectFilter.getIncludeProperties();
			if (eleArray != null)
			{
				for (int i = 0; i < eleArray.length; i++)
				{
					String propName = eleArray[i].getValue();

					if( (propName != null))
					{
						if (propName.equalsIgnoreCase(upgradeObjectStores))
						{
							upgradeOSsFE = eleArray[i];
						}
						else if (propName.equalsIgnoreCase(osSchemaRevision))
						{
							osSchemaRevisionFE = eleArray[i];
						}
					}
				}
			}

			// A fabricated property is added only when the current recursionLevel does not exceed
			// the recursion count allowed for its filter element.
			if( upgradeOSsFE != null && recursionLevel <= getRecursionCount(selectFilter, upgradeOSsFE) )
			{
				// Creates a single-valued PropertyInfo with type code 8 under the constant name,
				// with property id 0. convertToProperty then recognises the property by that name.
				PropertyInfo		pi	= PropertyInfo.getFabricatedPropertyInfo(upgradeObjectStores, 8, Cardinality.SINGLE);
				SelectedProperty	sp	= SelectedProperty.createForSearch(requiredClass, pi, 0 /*new property id*/, this);
				sp.filterElement 		= upgradeOSsFE;
				addSelectedProperty(sp);
			}
			if( osSchemaRevisionFE != null && recursionLevel <= getRecursionCount(selectFilter, osSchemaRevisionFE) )
			{
				PropertyInfo		pi	= PropertyInfo.getFabricatedPropertyInfo(osSchemaRevision, 8, Cardinality.SINGLE);
				SelectedProperty	sp	= SelectedProperty.createForSearch(requiredClass, pi, 0 /* new property id */, this);
				sp.filterElement 		= osSchemaRevisionFE;
				addSelectedProperty(sp);
			}
		}
	}
}
