/*
 * Retrieves add-on objects from the GCD, mapping symbolic property names to GCD attributes through
 * a static table and leaving ordinary properties to the base retriever. The three large text
 * properties ImportData, PreImportScript and PostImportScript get separate handling.
 * determineSelectedProperties adds fabricated selection entries for them. convertToProperties runs
 * one select against FNGCD_ADDON for whichever of them are requested and keeps the row in the res
 * field. convertToProperty then reads each column from that row while the base conversion runs. A
 * four-argument createPropertyWithValue override wraps values of those names as content
 * properties.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddOnRetriever extends BaseGCDRetriever
{
	/**
	 * Static table shared by every instance, keyed by symbolic property name; each value pairs the
	 * GCD attribute id holding the property with the Java class the value is expected to have, and
	 * getGCDPropertyMap hands this same map to the base retriever.
	 */
	public static final Map GCDProperties = new HashMap();

	// initialize getter property name matching data
	static
	{
		// for each of the properties that are able to be fetched for this object type, please add a line for it in this format:
		// GCDProperties.put( <symbolic property name of property>, new GCDProperty( <gcd attribute id that contains this property>, <class of this property>) );
		GCDProperties.put( "Id", new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID, Id.class ) );
		GCDProperties.put( "Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR,String.class));
		GCDProperties.put( "DateCreated", new GCDHelper.GCDProperty( GCDAttributeId.DATE_CREATED, Date.class ) );
		GCDProperties.put( "DateLastModified", new GCDHelper.GCDProperty( GCDAttributeId.DATE_LAST_MODIFIED, Date.class ) );
		GCDProperties.put( "LastModifier", new GCDHelper.GCDProperty( GCDAttributeId.LAST_MODIFIER, String.class ) );
		GCDProperties.put( "DisplayName", new GCDHelper.GCDProperty( GCDAttributeId.DISPLAY_NAME, String.class ) );
		GCDProperties.put( "AddOnType", new GCDHelper.GCDProperty( GCDAttributeId.ADDON_TYPE, Integer.class ) );
		GCDProperties.put( "Prerequisites", new GCDHelper.GCDProperty( GCDAttributeId.PREREQUISITES, IdList.class ) );

		//ADDON_APPLICATION_MANIFEST (clob), ADDON_PREIMPORT_script (clob), ADDON_POSTIMPORT_SCRIPT (clob): these are big, so handled specially below
		GCDProperties.put( "ImportData", new GCDHelper.GCDProperty( GCDAttributeId.ADDON_APPLICATION_MANIFEST, null ));
		GCDProperties.put( "PreImportScript", new GCDHelper.GCDProperty( GCDAttributeId.ADDON_PREIMPORT_SCRIPT, null ));
		GCDProperties.put( "PostImportScript", new GCDHelper.GCDProperty( GCDAttributeId.ADDON_POSTIMPORT_SCRIPT, null ));

		GCDProperties.put( "ScriptType", new GCDHelper.GCDProperty( GCDAttributeId.ADDON_SCRIPT_TYPE, String.class ) );
		GCDProperties.put( "DescriptiveText", new GCDHelper.GCDProperty( GCDAttributeId.DESCRIPTION, String.class ) );
		GCDProperties.put( "SupersededAddOnIds", new GCDHelper.GCDProperty( GCDAttributeId.SUPERSEDED_ADDON_IDS, IdList.class ) );
		GCDProperties.put( "FromVersions", new GCDHelper.GCDProperty( GCDAttributeId.FROM_VERSIONS, IdList.class ) );
		GCDProperties.put( "ToVersions", new GCDHelper.GCDProperty( GCDAttributeId.TO_VERSIONS, IdList.class ) );
	}

    /**
     * Result row for the large columns of the object currently being converted; it is set in
     * convertToProperties, read by convertToProperty, and closed and nulled when the conversion
     * finishes.
     */
    private DBResult res = null;

	
	/**
	 * Closes any result still open, for example after a conversion that did not reach its cleanup,
	 * before the base state is reset.
	 */
	protected void reset() {
		if (res != null){
			res.close();
		}
		res = null;
		super.reset();
	}
	  
	  
	public Map getGCDPropertyMap()
	{
		return GCDProperties;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	public GCDObjectType getObjectType()
	{
		return GCDObjectType.ADDON;
	}

	/**
	 * The Domain.AddOns collection resolves to DOMAIN and ObjectStore.AddOnInstallationRecords
	 * resolves to OBJECT_STORE; every other class and property pair is decided by the base class.
	 */
	protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo) 
	{
		if (parentClassInfo.getSymbolicClassName().equals("Domain") && parentPropInfo.getSymbolicPropertyName().equals("AddOns"))
			return GCDObjectType.DOMAIN;

		if (parentClassInfo.getSymbolicClassName().equals("ObjectStore") && parentPropInfo.getSymbolicPropertyName().equals("AddOnInstallationRecords"))
			return GCDObjectType.OBJECT_STORE;

		return super.getParentObjectType(parentClassInfo, parentPropInfo);
	}

    
	/**
	 * Retrieve the GCD Collection entries.  For TENANT, return objects owned by master plus 
	 * GCD shared global collection objects (with tenant ID==0).  
	 */
	protected List getGCDCollectionEntries(
			DomainContext domCtx) {
		if (domCtx.getDomainType().equals(DomainType.TENANT)){
			List retList = new ArrayList();
			// for TENANT objects, add GCD Collection entries which are shared among all domains and 
			// are owned by the master domain
			DomainContext.setCurrent(DomainContext.getMaster());
			try {
				retList.addAll(super.getGCDCollectionEntries(domCtx));
			}
			finally {
				DomainContext.setCurrent(domCtx);
			}
			
			// then add GCD Collection entries which are shared among all domains and owned by 
			// the Tenant ID of 0
			retList.addAll(GCD.getCollectionByType(0,getObjectType()));
			return retList;
		}
		else {
			return super.getGCDCollectionEntries(domCtx);
		}
	}

	/**
	 * Queries the import blobs if any of ImportData, preImportScript, or postImportScript is
	 * being asked for in the select list, then calls the base class.
	 */

	protected PropertiesImpl convertToProperties(
				int recLevel,
				ObjectReferenceBase parentReference, 
				GCDObject gcdObj, 
				List selectedPropertyList, 
				Map symbols, 
				PropertyFilter theFilter
			)
	{
		// The statement is built lazily on the first large property found, so a selection without
		// any of them runs no extra query.
		DBStatementSelect stmt = null;
		Iterator iter = selectedPropertyList.iterator();
		while (iter.hasNext()){
			SelectedProperty selProp = (SelectedProperty) iter.next();
			String propName = selProp.getPropName();
			if (propName.equals("ImportData") || propName.equals("PreImportScript") || propName.equals("PostImportScript")){
				if (stmt == null){
					// In file fallback mode the database cannot be reached, so only requests that
					// include a large property fail here; other properties still convert.
					if (GCD.inFileFallbackMode()) {
						throw new EngineRuntimeException(ExceptionCode.GCD_DATABASE_UNAVAILABLE, null,
								ExceptionContext.GCD_ADDON_PROPERTIES_NOT_AVAIALBLE, null);
					} /* end of fileFallback mode if */
					stmt = new DBStatementSelect(CallState.getCallContext().getDBContext(ObjectStoreCache.zeroId));
					stmt.setFromClause(stmt.getQualifiedDBObjectName("FNGCD_ADDON"));
					// The select is restricted by a bound object id, so at most the row for this
					// one add-on is read.
					stmt.appendWhereClauseWithBinding("object_id = ?", gcdObj.getId());
				}
				// Each requested large property adds its own column; selecting ImportData and
				// PostImportScript, for example, gives a select list of xml_manifest and
				// post_import_script.
				if (propName.equals("ImportData")){
					stmt.addToSelectList("xml_manifest");
				}
				else if (propName.equals("PreImportScript")){
                    stmt.addToSelectList("pre_import_script");
				}
				else if (propName.equals("PostImportScript")){
                                        stmt.addToSelectList("post_import_script");
				}
			}
		}
		
		PropertiesImpl props = null;
		try {
			if (stmt != null){
				// The row must be positioned before the base conversion runs, because that
				// conversion calls convertToProperty, which reads the columns from res.
				res = stmt.execute();
				res.nextRow();
			}
			props = super.convertToProperties(recLevel, parentReference, gcdObj, selectedPropertyList, symbols, theFilter);
		}
		finally {
			// Cleanup runs whether the conversion succeeds or throws; res is nulled so a later
			// reset does not close it a second time.
			if (res != null){
				res.close();
				res = null;
			}
			if (stmt != null){
				stmt.close();
			}
		}
		return props;
	}

	
	/**
	 * Special handles cases when the selected property is one of 
	 * the CLOBs. 
	 */
	protected PropertyImpl convertToProperty(
			int recLevel, 
			ObjectReferenceBase parentReference, 
			SelectedProperty selProp, 
			Object prop,
			GCDObject gcdobj, 
			PropertyFilter theFilter) 
	{
		String propName = selProp.getPropName();
		if ("ImportData".equals(propName)){
			// This relies on res holding a row with this column, which convertToProperties
			// arranges whenever the property is in the selection list.
			selProp.setValue(res.getString("xml_manifest"));
			// Marking the entry as processed records that its value has been supplied here and not
			// from a GCD attribute.
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if ("PreImportScript".equals(propName)){
			selProp.setValue(res.getString("pre_import_script"));
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		else if ("PostImportScript".equals(propName)){
                        // Get content as String
                        selProp.setValue(res.getString("post_import_script"));
                        selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                        return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
		}
		// Properties other than the three large ones take the base path, which reads them through
		// the GCDProperties table.
		return super.convertToProperty(recLevel, parentReference, selProp, prop, gcdobj, theFilter);
	}
	
	
	/**
	 * Determines the SelectedProperty's for the filter passed
	 * in, and adds fabricated SelectedProperty entries for ImportData,
	 * PreImportScript and PostImportScript when they are requested by
	 * name or through the ContentData type.
	 */
    protected void determineSelectedProperties(PropertyFilter selectFilter)
    {
    	// The base class builds the normal selection first; the scan below only adds entries for
    	// the three large properties.
    	super.determineSelectedProperties(selectFilter);
		FilterElement manifestFE = null;
		FilterElement preImportFE = null;
		FilterElement postImportFE = null;
    	
		// A null filter adds no large properties, so they are returned only when a filter asks for
		// them.
		if (selectFilter != null){
			FilterElement[] eleArray = selectFilter.getIncludeProperties();
			if (eleArray != null){
				// Names are matched case-insensitively; if the same name appears twice, the later
				// element wins.
				for (int i = 0; i < eleArray.length; i++){
					String propName = eleArray[i].getValue(); 
					if (propName != null){
						if (propName.equalsIgnoreCase("ImportData")){
							manifestFE = eleArray[i];
						}
						else if (propName.equalsIgnoreCase("PreImportScript")){
							preImportFE = eleArray[i];
						}
						else if (propName.equalsIgnoreCase("PostImportScript")){
							postImportFE = eleArray[i];
						}
					}
				}
			}
			// The type scan runs only while at least one large property is still unmatched, and
			// the first ContentData type element fills only the gaps. With a property include of
			// importdata plus a ContentData type include, ImportData keeps the property element
			// while the two scripts take the type element.
			if (manifestFE == null || preImportFE == null || postImportFE == null){
				eleArray = selectFilter.getIncludeTypes();
				if (eleArray != null){
					for (int i = 0; i < eleArray.length; i++){
						String propTypeName = eleArray[i].getValue(); 
						if (propTypeName != null){
							if (propTypeName.equalsIgnoreCase("ContentData")){
								if (manifestFE == null)
									manifestFE = eleArray[i];
								if (preImportFE == null)
									preImportFE = eleArray[i];
								if (postImportFE == null)
									postImportFE = eleArray[i];
								break;
							}
						}
					}
				}
			}
			updateSelectedProperties("ImportData", manifestFE, selectFilter);
			updateSelectedProperties("PreImportScript", preImportFE, selectFilter);
			updateSelectedProperties("PostImportScript", postImportFE, selectFilter);
		}

    }
    
    /**
     * Adds a fabricated single-valued selection entry for one large property, but only when an
     * element requested it and the current recursion level does not exceed the recursion count
     * allowed for that element.
     */
    private void updateSelectedProperties(String propertyName, FilterElement propFE, PropertyFilter selectFilter){
		if (propFE != null){				
			if (recursionLevel <= getRecursionCount(selectFilter, propFE)){
				PropertyInfo pi = PropertyInfo.getFabricatedPropertyInfo(propertyName, 8, Cardinality.SINGLE);
				SelectedProperty sp = SelectedProperty.createForSearch(requiredClass, pi, 0, this);
				if (propFE != null){
					sp.filterElement = propFE; 
				}
				addSelectedProperty(sp );
			}
		}	
	}


	/**
	 * Special handles cases when the selected property is one of 
	 * the CLOBs. 
	 */
	protected PropertyImpl createPropertyWithValue(PropertyInfo pi, String propName, byte propertyAccess, Object theValue)
	{
		PropertyImpl prop = null;
		// For the three large properties, the value is wrapped in a content property whatever form
		// it arrives in. A String is converted to bytes with Charsets.getBytes, and a
		// ClientInputStream is tested before a plain InputStream. A null value passes as a null
		// byte array. Any other type fails with RETRIEVE_INVALID_PROPERTY_VALUE.
		if (pi.getSymbolicPropertyName().equals("ImportData") || pi.getSymbolicPropertyName().equals("PreImportScript") || pi.getSymbolicPropertyName().equals("PostImportScript")){
			if (theValue instanceof String){
				prop = new PropertyContentImpl(propName, Charsets.getBytes( (String) theValue), propertyAccess);
			}
			else if (theValue instanceof ClientInputStream){
				prop = new PropertyContentImpl(propName, (ClientInputStream) theValue, propertyAccess);
			}
			else if (theValue instanceof InputStream){
				prop = new PropertyContentImpl(propName, (InputStream) theValue, propertyAccess);
			}
			else if (theValue instanceof byte[] || theValue == null){
				prop = new PropertyContentImpl(propName, (byte[]) theValue, propertyAccess);
			}
			else {
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_PROPERTY_VALUE, pi.getSymbolicPropertyName());
			}
		}
		else {
			prop = super.createPropertyWithValue(pi, propName, propertyAccess, theValue);
		}
		return prop;
	}


}
