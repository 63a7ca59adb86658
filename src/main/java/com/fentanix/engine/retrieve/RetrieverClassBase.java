/*
 * Reads one object's property values from the database and turns them into typed properties on an
 * engine object. A property filter and the class metadata are first expanded into a list of
 * SelectedProperty entries. Single-valued columns are added to the caller's select statement and
 * read back from one result row. List and dependent-object values are then read through extra
 * statements, and object-valued properties are fetched by nested IndependentClassRetriever calls,
 * one recursion level deeper each time. Each entry's column status records how far it has got, and
 * each stage only touches entries still unprocessed. The same class also builds and parses
 * continuation strings and the keyset clauses used to resume paged enumerations, and it updates
 * PCH counters.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertyBinaryImpl;
import com.fentanix.apiimpl.property.PropertyBinaryListImpl;
import com.fentanix.apiimpl.property.PropertyBooleanImpl;
import com.fentanix.apiimpl.property.PropertyBooleanListImpl;
import com.fentanix.apiimpl.property.PropertyDateTimeImpl;
import com.fentanix.apiimpl.property.PropertyDateTimeListImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectSetImpl;
import com.fentanix.apiimpl.property.PropertyFloat64Impl;
import com.fentanix.apiimpl.property.PropertyFloat64ListImpl;
import com.fentanix.apiimpl.property.PropertyIdImpl;
import com.fentanix.apiimpl.property.PropertyIdListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyInteger32Impl;
import com.fentanix.apiimpl.property.PropertyInteger32ListImpl;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.apiimpl.property.PropertyStringListImpl;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UTF8Helper;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.MetadataMergedScopeCache;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SidToGuidCache;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PCHEngineHelper;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/*
* Abstract base class of the retrievers. It selects the property values of an object from the
* database and builds the properties returned to the client.
*
* Object-valued properties are fetched recursively, up to the recursion level allowed by the
* property filter.
*
* Column status values used on SelectedProperty: -1 not loaded, -2 loaded, -3 skipped.
*/
public abstract class RetrieverClassBase 
{

    private static final Logger logger =
        Logger.getLogger(RetrieverClassBase.class, SubSystem.Engine);

	protected Connection connection = null;
	protected ObjectStoreCache objStoreCache = null;
	protected DBContext dbContext = null;
	private DomainImpl domain = null;
    /**
     * Handed to the nested retriever when the SecurityParent property is fetched; while it is
     * null, SecurityParent is set to null without any query.
     */
    protected Id securityFolder;
    /**
     * Holds SelectedProperty entries and is only ever appended to, so an index once handed out (in
     * selectedNameIndexes or in a name-to-index map) keeps pointing at the same entry; reset sets
     * it to null, so it must be assigned again before any of the selection methods run.
     */
    protected ArrayList selectionList = null;	// list of selected properties
    /**
     * One slot per name-property id of the class, in the order of getNameProperties(), each
     * holding the selection-list index of that name component; loadSelectedName reads the
     * component through it.
     */
    protected int[] selectedNameIndexes = null;
	protected SelectedProperty selectedNameProp = null;	// the name property we're selecting (if any)

	protected ObjectReferenceBase selectedObjectReference = null;	// reference of the object whose properties are retrieved
    /**
     * Compared with the filter's max recursion to decide whether object values are fetched or left
     * as references; nested retrievers are called with this value plus one.
     */
    protected int recursionLevel = 0;   // track object recursion depths
	/**
	 * When true, encrypted binary values are handed out as read instead of being replaced by
	 * emptyByteArray; the flag is also passed to nested retrievers and widens the levelDependents
	 * case in getDependentRecursionLevel.
	 */
	protected boolean getInternalValues = false;	// set if returning internal values from DB
	/**
	 * Passed unchanged to every nested IndependentClassRetriever.getInstance call.
	 */
	protected boolean getWriteLock = false;	// set if we need to lock objects we read
	protected boolean returnEngineObjects = true;
    /**
     * Compared against 350 in evaluateDependent and getDependentRecursionLevel to choose between
     * the two rules for how deep dependent objects are evaluated.
     */
    protected int clientVersion = 511;

    /**
	* Clears the selection list and the selected object.
	**/
	protected void reset()
	{
		selectionList = null;
		selectedObjectReference = null;
        selectedNameIndexes = null;
	    selectedNameProp = null;
	}

    /**
     * @return the object id of the selected object or null
     */
	protected Id getSelectedObjectId()
	{
		return getObjectId(selectedObjectReference);
	}

    /**
     * @return the object store id of the selected object
     */
    protected Id getSelectedObjectStoreId() {
        Id objectStoreId = null;
        if (dbContext != null) {
            objectStoreId = dbContext.getObjectStoreId();
        }
        // A missing or zero store id from the context is taken to mean the selected object is
        // itself an object store, and then its own id is the store id; this branch needs a
        // selected object reference.
        if ((objectStoreId == null || objectStoreId.equals(Id.ZERO_ID))
            && ObjectReferenceBase.isObjectStoreClassIdentity(getSelectedObjectReference().getClassIdentity())) {
            objectStoreId = getSelectedObjectId();
        }
        return objectStoreId;
    }

	protected ObjectReferenceBase getSelectedObjectReference()
	{
		return selectedObjectReference;
	}
	
    /*
    * Maps the type names used in property filters to property data type codes.
    */
	protected static final HashMap typeNameStrToInt = new HashMap(17);
	static {

		typeNameStrToInt.put("SingletonBinary", 1);
		typeNameStrToInt.put("SingletonBoolean", 2);
		typeNameStrToInt.put("SingletonDateTime", 3);
		typeNameStrToInt.put("SingletonFloat64", 4);
		typeNameStrToInt.put("SingletonId", 5);
		typeNameStrToInt.put("SingletonInteger32", 6);
		typeNameStrToInt.put("SingletonObject", 7);
		typeNameStrToInt.put("SingletonString", 8);

		typeNameStrToInt.put("ListOfBinary", 1);
		typeNameStrToInt.put("ListOfBoolean", 2);
		typeNameStrToInt.put("ListOfDateTime", 3);
		typeNameStrToInt.put("ListOfFloat64", 4);
		typeNameStrToInt.put("ListOfId", 5);
		typeNameStrToInt.put("ListOfInteger32", 6);
		typeNameStrToInt.put("ListOfObject", 7);
		typeNameStrToInt.put("ListOfString", 8);

		typeNameStrToInt.put("EnumOfObject", 7);
        typeNameStrToInt.put("ContentData", 0);   // matches no property data type
	}
    /**
     * Shared zero-length array shown in place of an encrypted binary value, so the caller sees a
     * non-null but empty value while the real bytes are kept as the property's encrypted value.
     */
    static byte[] emptyByteArray = new byte[0]; 	

	/**
	 * Builds the list of properties to select for an object. If the filter is null or names
	 * no types or properties, all properties are selected.
	 */
	protected static void getFilteredPropertyList(PropertyFilter filter, ClassInfo ci,
			boolean returnSubclassProperties, ArrayList propertyList, HashMap returnedProperties, int recursionLevel)
	{
		// Shared by both passes; besides the filter's own exclusions it also collects properties
		// that are too deep at the current recursion level, which blocks later type elements from
		// adding them.
		HashSet excludeProperties = new HashSet(100);
		FilterElement[] includeProperties = null;
		FilterElement[] includeTypes = null;
		// With no map from the caller, a local one still prevents duplicates within this call, but
		// the caller cannot see the indexes.
		if(returnedProperties == null)
			returnedProperties = new HashMap();
		int numProps;
		// Only the count depends on the flag; the type loops below always read entries through
		// getAnyProperty(j).
		if(returnSubclassProperties)
			numProps = ci.getNumAnyProperties();
		else
			numProps = ci.getNumProperties();
		if(filter != null)
		{
			String[] excludePropAry = null;
			excludePropAry = filter.getExcludeProperties();
			if((excludePropAry != null) && (excludePropAry.length > 0))
			{
				for(int i = 0; i < excludePropAry.length; i++)
				{
					// One exclude entry may hold several names separated by spaces or tabs, for
					// example "A B" excludes both A and B.
					String[] excludeProps = excludePropAry[i].split("[ \t]");
					for(int k = 0; k < excludeProps.length; k++)
						excludeProperties.add(excludeProps[k]);
				}
			}
			
			includeProperties = filter.getIncludeProperties();
			includeTypes = filter.getIncludeTypes();
		}

		// if no types or properties specified, use all properties, all levels
		
		if(((includeTypes == null) || (includeTypes.length == 0))
			&& ((includeProperties == null) || (includeProperties.length == 0)))
		{
			// The default element carries no max recursion, so getRecursionCount falls back to the
			// filter's setting, or 0 when there is no filter.
			includeTypes = new FilterElement[1];
			includeTypes[0] = new FilterElement(null, null, null, "*", null);
		}

		// first do all properties specified by property name
		
		if(includeProperties != null)
		{
			for(int i = 0; i < includeProperties.length; i++)
			{
				FilterElement filtelem = includeProperties[i];
				if(filtelem.getValue() != null)
				{
					String[] propNames = filtelem.getValue().split("[ \t]");
					for(int k = 0; k < propNames.length; k++)
					{
						PropertyInfo pi = ci.getPropertyInfoNoError(propNames[k]);
                        // Properties that only subclasses define are looked up only when subclass
                        // properties were requested; otherwise unknown names are ignored without
                        // an error.
                        if(pi == null && returnSubclassProperties)
                            pi = ci.getSubClassProperty(propNames[k]);
						if(pi != null)
						{
							// A named property deeper than its element allows is excluded, not
							// just skipped, so a wildcard later in the filter cannot select it.
							if (recursionLevel > getRecursionCount(filter, filtelem))
							    excludeProperties.add(pi.getSymbolicPropertyName());
						    else
                                addFilteredProp(ci, pi, filtelem, propertyList, excludeProperties, returnedProperties,
                                    true, 0, null, false);
                        }
					}
				}
			}
		}

		// now do the wild cards and data types
		
		if(includeTypes != null)
		{
			// Specific types come before wildcards, so a property matched by both gets the
			// specific element's recursion count and page size.
			FilterElement[] specificTypes = getOrderedFilterTypes(includeTypes);
			Cardinality filterElementCard;
			int filterElementType;
			for(int i = 0; i < specificTypes.length; i++)
			{
				FilterElement filtelem = specificTypes[i];
				if(filtelem.getValue() != null)
				{
					String[] typeNames = filtelem.getValue().split("[ \t]");
					for(int k = 0; k < typeNames.length; k++)
					{
						String typeName = typeNames[k];
						if(typeName.equals("*"))
						{
							// Unlike the other branches, a "*" element that is too deep adds
							// nothing to excludeProperties; it simply contributes no properties.
							if (recursionLevel > getRecursionCount(filter, filtelem))
							    continue;
							for(int j = 0; j < numProps; j++)
							{
								addFilteredProp(ci, ci.getAnyProperty(j), filtelem, propertyList, 
							         excludeProperties, returnedProperties, true, 0, null, false);
							}
						}
						else if (typeName.equals("!Object"))
						{
							// Selects every property whose data type is not object-valued,
							// whatever its cardinality.
							for(int j = 0; j < numProps; j++)
							{
								// properties of all data types except object valued
								PropertyInfo pi = ci.getAnyProperty(j);
								if (pi.getDataType() != TypeID.OBJECT_AS_INT)
								{
								    if (recursionLevel > getRecursionCount(filter, filtelem))
								    	excludeProperties.add(pi.getSymbolicPropertyName());
								    else
									    addFilteredProp(ci, ci.getAnyProperty(j), filtelem, propertyList, 
									    	excludeProperties, returnedProperties, true, 0, null, false);
								}

							}
						}
						else
						{
						    if(typeName.equals("List*"))	// all lists
						    {
						    	filterElementCard = Cardinality.LIST;
						        // 9 is never a data type from the map, so the test in the loop
						        // below treats it as "match any type" and only compares the
						        // cardinality.
						        filterElementType = 9;	// any data type
						    }
						    else if(typeName.equals("Singleton*"))	// all singletons
						    {
						    	filterElementCard = Cardinality.SINGLE;
						        filterElementType = 9;	// any data type
						    }
						    else			// it's a specific type
						    {
						    	// A type name missing from the map, such as a misspelled name,
						    	// fails the whole retrieval instead of being ignored.
						    	Integer tmp = (Integer)typeNameStrToInt.get(typeName);
						    	if(tmp == null)
						    		throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_PROPERTY_FILTER_TYPE, typeName);
						    	filterElementType = tmp.intValue();
						        // The first letter decides the cardinality: "SingletonString"
						        // gives SINGLE, "ListOfId" gives LIST, and "EnumOfObject" gives
						        // ENUM.
						        if(typeName.charAt(0) == 'S')
						        	filterElementCard = Cardinality.SINGLE;
						        else if(typeName.charAt(0) == 'L')
						        	filterElementCard = Cardinality.LIST;
						        else
						        	filterElementCard = Cardinality.ENUM;
						    }
							for(int j = 0; j < numProps; j++)
							{
								PropertyInfo pi = ci.getAnyProperty(j);
								// Both data type and cardinality must match; for example
								// "ListOfString" matches only list properties of the string type
								// code, not single string properties.
								if(((filterElementType == 9) || (pi.getDataType() == filterElementType))
								  && pi.getCardinality() == filterElementCard)
								{
									if (recursionLevel > getRecursionCount(filter, filtelem))
										excludeProperties.add(pi.getSymbolicPropertyName());
						            else
									    addFilteredProp(ci, pi, filtelem, propertyList, 
									        excludeProperties, returnedProperties, true, 0, null, false);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reorders the filter types: specific types first, then List* and Singleton*,
	 * then the first '!Object' and last the first '*'.
	 */
	public static FilterElement[] getOrderedFilterTypes(FilterElement[] includeTypes) {		
		if(includeTypes == null)
			return null;
		ArrayList wildTypes = new ArrayList(includeTypes.length);	// Singleton* and List*
		FilterElement[] specificTypes = new FilterElement[includeTypes.length];
        FilterElement starType = null;
        FilterElement nonObjectType = null;
		int cnt = 0;	
		for(int i = 0; i < includeTypes.length; i++)
		{
			FilterElement filtelem = includeTypes[i];
			String typeName = filtelem.getValue();
			if(typeName.equals("*") && starType == null) {
				starType = filtelem;
			    }
			else if(typeName.equals("!Object") && nonObjectType == null) {
                nonObjectType = filtelem;
				}             
			else if(typeName.equals("List*")) {
				wildTypes.add(filtelem);
				}
			else if(typeName.equals("Singleton*")) {
				wildTypes.add(filtelem);
				}
			else {  	// it's a specific type
			    // Specific types keep their input order, and wildcard types are copied after all
			    // of them.
			    specificTypes[cnt++] = filtelem;
				}
			}
		for(int i = 0; i < wildTypes.size(); i ++)
			specificTypes[cnt++] = (FilterElement)wildTypes.get(i);

        if (nonObjectType != null)
            specificTypes[cnt++] = nonObjectType;
        
        // '*' goes last
        if (starType != null)
            specificTypes[cnt] = starType;

		return specificTypes;
	}

	
	/**
	 * Adds the property to the selection list unless it is excluded or already present.
	 * 
	 * @return index of the property in the list, or -1 if excluded
	 */
	protected static int addFilteredProp(ClassInfo ci, PropertyInfo pi, FilterElement filterElement,
			ArrayList propList, HashSet excludeProps, HashMap returnedProps, boolean returnToClient,
			int tableNum, IndependentClassRetriever icr, boolean forSearch)
	{
		if((excludeProps != null) && excludeProps.contains(pi.getSymbolicPropertyName()))
			return -1;
		Integer idx = (Integer)returnedProps.get(pi.getSymbolicPropertyName());
		if(idx != null)
			return idx.intValue();
		SelectedProperty sp;
		if(forSearch)
			sp = SelectedProperty.createForSearch(ci, pi, tableNum, icr);
		else
			sp = SelectedProperty.createForNonSearch(ci, pi);
		if(filterElement != null)
			sp.filterElement = filterElement;
		sp.returnToClient = returnToClient;
		returnedProps.put(pi.getSymbolicPropertyName(), Integer.valueOf(propList.size()));
		propList.add(sp);
		return propList.size() - 1;
	}

	/**
	 * Returns the first element in the given order that matches the property's data type and
	 * cardinality, so callers pass the list from getOrderedFilterTypes to let specific types win
	 * over wildcards. A "*" matches at once; "!Object" is not handled here and is looked up like
	 * any other type name. An unknown type name throws.
	 */
	public static FilterElement getFilterElement(PropertyInfo pi, FilterElement[] orderedTypeNames) {
		if (orderedTypeNames == null)
			return null;
		Cardinality filterElementCard;
		int filterElementType;
		for (int i = 0; i < orderedTypeNames.length; i++) {
			FilterElement filtElem = orderedTypeNames[i];
			String typeName = filtElem.getValue();
			FilterElement rtnVal = null;

			if (typeName.equals("*")) {
				rtnVal = filtElem;
				return rtnVal;
			}
			else {
				if (typeName.equals("List*")) 	// all lists
				{
					filterElementCard = Cardinality.LIST;
					filterElementType = 9;
				}
				else if (typeName.equals("Singleton*")) // all singletons
				{
					filterElementCard = Cardinality.SINGLE;
					filterElementType = 9;
				}
				else // it's a specific type
				{
					// Uses the same type codes and first-letter cardinality rule as
					// getFilteredPropertyList, so both methods agree on which element covers a
					// property.
					Integer tmp = (Integer) IndependentClassRetriever.typeNameStrToInt.get(typeName);
					if (tmp == null)
						throw new EngineRuntimeException(
								ExceptionCode.RETRIEVE_BAD_PROPERTY_FILTER_TYPE, typeName);
					filterElementType = tmp.intValue();
					if (typeName.charAt(0) == 'S')
						filterElementCard = Cardinality.SINGLE;
					else if (typeName.charAt(0) == 'L')
						filterElementCard = Cardinality.LIST;
					else
						filterElementCard = Cardinality.ENUM;
				}
				if (((filterElementType == 9) || (pi.getDataType() == filterElementType))
						&& pi.getCardinality() == filterElementCard) {
					rtnVal = filtElem;
					return rtnVal;
				}
			}
		}
		return null;
	}
	
	/**
	 * Loads the scalar values of the not yet loaded selected properties from the result row.
	 */
	protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull) {
		for (int i = 0; i < numSelectedProperties(); i++) {
			SelectedProperty sp = getSelectedProperty(i);
			if (sp.getColumnStatus() == SelectedProperty.UNPROCESSED_PROPERTY) {
				Id propertyId = sp.propertyInfo.getPrimaryId();
				sp.actualProperty = sp.actualClass.getPropertyInfoNoError(propertyId);
				if (sp.actualProperty == null) {
					sp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
					if (setSkippedToNull) {
						sp.setValue(null);
					}
				}
				else {
					// Settability is reset before loading, so a value left from a previous row
					// does not carry over.
					sp.resetSettability();
					if (sp.retriever.loadScalarProperty(sp, result, filter)) {
						sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
					}
				}
			}
		}
		// count this as a loaded object
		recordObjectRetrieval();
	}

	/**
	 * Set the selected object name property from the returned name components
	 *
	 */
	protected void loadSelectedName()
	{
		if((selectedNameProp == null) || (selectedNameProp.getColumnStatus() == SelectedProperty.SKIPPED_PROPERTY))
			return;
		if((selectedNameIndexes == null) || (selectedNameProp.actualClass.getIndexOfNameProperty() < 0))
		{
			Id objId = getSelectedObjectId();
			if(objId != null)
				selectedNameProp.setValue(objId.toString());
			else
				selectedNameProp.setValue("");
		}
		else				// name composed of name components
		{

			PropertyInfo npi =
			    selectedNameProp.actualClass.getPropertyInfo(selectedNameProp.actualClass.getIndexOfNameProperty());
			Id[] nameIds = selectedNameProp.requiredClass.getNameProperties();
			int i;
			for(i = 0; i < nameIds.length; i++)
			{
				if(nameIds[i].equals(npi.getPrimaryId()))
				{
					SelectedProperty nameProp = getSelectedProperty(selectedNameIndexes[i]);
					if(nameProp.getValue() == null)
					    selectedNameProp.setValue("");
					else
					    selectedNameProp.setValue(nameProp.getValue().toString());
					break;
				}
			}
			// Reached only when no name-property id matched the actual class's name property.
			if(i >= nameIds.length)
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_NAME_PROPERTY, selectedNameProp.actualClass.getSymbolicClassName());    
		}
		selectedNameProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
	}
	
	/**
	 * Sets the loaded selected properties that are returned to the client on the object.
	 */
	protected void loadObjectFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult res)
	{
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);
            if(sp.returnToClient)
			{
			    if ((sp.propertyInfo == null) || (sp.getColumnStatus() != SelectedProperty.PROCESSED_PROPERTY))
			        continue;
			    setPropertyOfObject(engObj, sp, sp.getValue());    
			}
        }
        printUnprocessedProperties();
	}
	
	/**
	 * Loads list, dependent and object-valued properties and the name property.
	 */
	protected void loadNonScalarProperties(PropertyFilter filter, boolean skipNonMarkingListProps)
	{
		
        PropertyListInfo pli = new PropertyListInfo();
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);
            if (sp.getColumnStatus() != SelectedProperty.SKIPPED_PROPERTY && sp.getColumnStatus() != SelectedProperty.PROCESSED_PROPERTY)
            {
				if(sp.propertyInfo.getCardinality() == Cardinality.LIST)
				{
					// With the flag set, only list properties that have a marking set are loaded;
					// the others are marked skipped and never reach a query or the client.
					if((skipNonMarkingListProps) && (sp.propertyInfo.getMarkingSetId() == null))
					{
						sp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
						continue;
					}
					int dataType = sp.propertyInfo.getDataType();
	                // Object-valued lists are left for the dependent-object path, and volatile
	                // lists or lists without a table get no statement; they stay unprocessed.
	                if (dataType != TypeID.OBJECT_AS_INT && !sp.propertyInfo.isVolatile()
		                && sp.propertyInfo.getTableName() != null)
		            {

		                // add property to a list for selecting independently from the main select statement

		                addListProperty(sp, pli);
		            }
		        }
		    }
		}
		DBStatementList stmtList = new DBStatementList(dbContext);
		try {
			selectDependentProperties(stmtList, filter);
	        selectListProperties(stmtList, pli);
	        
	        // Shared by the dependent and list loaders and passed on to setListValue and
	        // loadDependents; the base setListValue ignores it.
	        HashMap objectMap = new HashMap();
	        loadDependentProperties(stmtList, filter, objectMap);
	        loadListProperties(stmtList, pli, filter, pli.getNumTables(), objectMap);
		}
		finally {
			stmtList.close();
		}
		postLoadSecurity(filter);
		fetchObjectValuedProperties(filter);
		loadSelectedName();	
	}

	/**
	 * Hook called after the non-scalar properties are loaded; does nothing here.
	 */
	protected void postLoadSecurity(PropertyFilter filter)
	{
		return;
	}

	/**
	 * Adds a list property to the list properties selected by the selected object id.
	 */
	protected void addListProperty(SelectedProperty sp, PropertyListInfo pli)
	{
        sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY); 	// hide from normal evaluation, since we will fetch these next		                
		pli.addProperty(sp, getSelectedObjectId());
	}

	/**
	 * Returns every entry to the unprocessed state with no value, so the same selection list and
	 * column indexes can be used for the next row.
	 */
	protected void clearValuesLoadedInSelectionList()
	{
		for(int i = 0; i < numSelectedProperties(); i++)
		{
			SelectedProperty sp = getSelectedProperty(i);
			sp.setColumnStatus(SelectedProperty.UNPROCESSED_PROPERTY);
			sp.setValue(null);
			sp.resetSettability();
			
		}
	}
	
	/**
	 * Does nothing unless detail tracing is enabled, so normal retrievals pay only for one level
	 * check.
	 */
	protected void printUnprocessedProperties()
	{
		if (logger.isDetailTraceEnabled())
		{
			for(int i = 0; i < numSelectedProperties(); i++)
			{
				SelectedProperty sp = getSelectedProperty(i);
				PropertyInfo pi = sp.propertyInfo;
				if (pi != null)
				{
					printUnprocessedProperty(sp);
				}
			}
		}		
	}
	
	/**
	 * Logs only entries still unprocessed that the client asked for, with the metadata reasons
	 * that usually keep a property from loading.
	 */
	protected void printUnprocessedProperty(SelectedProperty sp)
	{
		PropertyInfo pi = sp.propertyInfo;
		String nm = pi.getSymbolicPropertyName();
		
		if (sp.getColumnStatus() == SelectedProperty.UNPROCESSED_PROPERTY)
		{
			if(sp.returnToClient)
			{
				String info = "";
				if (pi.isVolatile())
					info += ", volatile";
				if (pi.getCardinality() == Cardinality.ENUM)
					info += ", enum";
				else if (pi.getCardinality() == Cardinality.LIST)
					info += ", list";
				if (pi.getColumnName() == null)
					info += ", no DB column";
				if (!pi.isPersistentProperty())
					info += ", not persistent";
				logger.traceDetail("Class: " + sp.actualClass.getSymbolicClassName() 
				    + ", property: " + nm + " requested but not retrieved" + info);
			}
		}		
	}
	
 	/**
 	 * Fetches the values of the not yet loaded singleton and enum object-valued properties.
	 **/
	protected void fetchObjectValuedProperties(PropertyFilter filter)		
	{
		for(int i = 0; i < numSelectedProperties(); i++)
		{
			SelectedProperty sp = getSelectedProperty(i);
			PropertyInfo pi = sp.propertyInfo;
			if(sp.getColumnStatus() == SelectedProperty.SKIPPED_PROPERTY 
			  || sp.getColumnStatus() == SelectedProperty.PROCESSED_PROPERTY)
				continue;		// exclude this item
			
			if((pi.getDataType() != TypeID.OBJECT_AS_INT) )
				continue;		// exclude this item

            if (pi.getCardinality() == Cardinality.SINGLE)
            {
                fetchSingleObject(filter, sp);
            }
            else if (pi.getCardinality() == Cardinality.ENUM)
            {
                fetchEnumObject(filter, sp);
            }
		}
	}
	
    /**
     * At or beyond the allowed depth the value becomes an unevaluated placeholder. Example with
     * maxRecursion 1: at level 0 the enumeration is run with level 1, and at level 1 a placeholder
     * is stored instead. When no retriever exists for the required class, the entry stays
     * unprocessed and gets no value.
     */
    protected void fetchEnumObject(PropertyFilter filter, SelectedProperty sp)
    {
        PropertyInfo pi = sp.actualProperty;
        if (pi.getRequiredClass() == null)
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_REQUIRED_CLASS, pi.getSymbolicPropertyName());
            
        int recurCount = getRecursionCount(filter, sp.filterElement);
        
        // beyond the allowed recursion level the value is left unevaluated
        if (recursionLevel >= recurCount)
        {
            setUnevaluatedObject(sp);
            sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            return;
        }

        // The enumeration is looked up with the owning object's id, its actual class and property,
        // and its page size.
        IndependentClassRetriever icr = IndependentClassRetriever.getInstance(
                getSelectedObjectStoreId(),
                pi.getRequiredClass(), getInternalValues, getWriteLock);
        if(icr == null)
        {
            System.out.println("*****No retriever for class: " + pi.getRequiredClass() + 
             ", trying to get property: " + pi.getSymbolicPropertyName());
            return;
        }
        
		int maxRecs = getPageSize(filter,sp.filterElement);
        IndependentObjectSet ios = icr.getObjectEnumeration(
            recursionLevel + 1, getSelectedObjectId(), null, sp.actualClass, pi, maxRecs, null, filter);
        sp.setValue(ios);
        sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
    }

    /**
     * A page size on the filter element takes precedence over the filter's own; ServerConfigHelper
     * turns the request, which may be null, into the page size actually used.
     */
    protected int getPageSize(PropertyFilter pf, FilterElement fe)
    {
        Integer requestedPageSize = (fe != null) ? fe.getPageSize() : null;
        if(requestedPageSize == null && pf != null)     // if page size wasn't set in the filter element
            requestedPageSize = pf.getPageSize();

        return ServerConfigHelper.getQueryPageSize(requestedPageSize);
    }

    /**
     * retrieve an object for a singleton object property.
     * 
     * @param filter
     * @param sp
     */
    protected void fetchSingleObject(PropertyFilter filter, SelectedProperty sp)
    {
        if (sp.getColumnStatus() != SelectedProperty.UNPROCESSED_PROPERTY)
            return;
            
        PropertyInfo pi = sp.actualProperty;
        int recurCount = getRecursionCount(filter, sp.filterElement);
        if (sp.getValue() == null)		// fetch the value from data base
        {
			// the "This" property refers to the selected object itself
            if (pi.getPrimaryId().equals(Constants.Prop_This))
            {
                if (pi.getRequiredClass() == null)
                    return;
                sp.setValue(getSelectedObjectReference());
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                return;
            }
            
            // beyond the allowed recursion level only a reference is returned
            if (recursionLevel >= recurCount)
            {
                if (pi.getRequiredClass() == null)
                    return;

				// Even past the depth limit, ClassDescription gets a real reference to the
				// object's actual class instead of a placeholder.
				if (pi.getPrimaryId().equals(Constants.Prop_ClassDescription))
				{
				    setObjectReference(sp, getObjStoreCache(), sp.actualClass.getClassId(), "ClassDescription");
				}
				else
                {
                    setUnevaluatedObject(sp);
				}
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                return;
            }
			// Without a required class there is nothing to retrieve, and the entry stays
			// unprocessed.
			if(pi.getRequiredClass() == null)
				return;
				
			String classID = pi.getRequiredClass();

			IndependentClassRetriever icr = IndependentClassRetriever.getInstance(getSelectedObjectStoreId(),
					classID, getInternalValues, getWriteLock);
			if (icr == null)
				return;

			// The nested retriever needs the security folder to resolve SecurityParent; without
			// one the value is null and no query is run.
			if (pi.getPrimaryId().equals(Constants.Prop_SecurityParent))
			{
				// without a security folder the security parent is null
				if (securityFolder == null)
				{
					sp.setValue(null);
					sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
					return;
				}
				else
					icr.securityFolder = securityFolder;
			}

			EngineObjectImpl engObjProp = null;
            // A class description is looked up by the object's actual class id; any other target
            // is found through the owning object, its class and the property.
            if (classID.equals("ClassDescription"))
            {
				try
				{
                    engObjProp = icr.getObjectWithDupCheck(recursionLevel + 1, sp.actualClass.getClassId(), filter);
				}
				catch (EngineRuntimeException ere)
				{
					// A missing target, or one the caller may not read, becomes a null value;
					// every other error still fails the retrieval.
					if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND
							|| ere.getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
						engObjProp = null;
					}
					else
						throw ere;
				}
            }
            else
            {
				try
				{
                    engObjProp = icr.getObject(recursionLevel + 1, getSelectedObjectId(), null, sp.actualClass, 
						pi, filter, filter);
				}
				catch (EngineRuntimeException ere)
				{
					if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND
							|| ere.getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
						engObjProp = null;
					}
					else
						throw ere;
				}
            }
            sp.setValue(engObjProp);
            sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);           
		}
		else		// reference fetched in another select
		{
			EngineObjectImpl engObjProp = (EngineObjectImpl)sp.getValue();
            String className = engObjProp.getClassName();
	        // The dbContext is passed so that references to users, groups and security principals
	        // held by SID can be mapped back to an id.
	        Id objectID = getObjectId(engObjProp, dbContext);
            GlobalIdentity gi = engObjProp.getObjectStoreReference();
			if(recursionLevel >= recurCount)    // then don't fetch the referenced object
	        {
                ObjectStoreCache osc;
                // A reference that names a home object store uses that store's cache, except when
                // the value is an object store itself, which uses the current cache.
                if (gi != null && !(engObjProp instanceof ObjectStore))
	                 osc = ObjectStoreCache.getObjectStoreCache(gi.getObjectId());
                else
                    osc = getObjStoreCache();
				setObjectReference(sp, osc, objectID, className);
				sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
				return;
			}
            // The retriever is chosen for the referenced object's own store and class, so
            // references to objects in other stores are fetched from their home store.
            IndependentClassRetriever icr = IndependentClassRetriever.getInstance(
                    gi==null ? null : gi.getObjectId(),
                    className, getInternalValues, getWriteLock);
			if (icr == null)
			{
				System.out.println("*****No retriever for class: " + className + 
				 ", trying to get property: " + pi.getSymbolicPropertyName());
				return;
			}
			
			// a missing or inaccessible object yields a null value
			try
			{
		        engObjProp = icr.getObjectWithDupCheck(recursionLevel + 1, objectID, 
		         engObjProp.getObjectReference(), filter); 
			}
			catch (EngineRuntimeException ere)
			{
				if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND
						|| ere.getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
					engObjProp = null;
				}
				else
					throw ere;
			}
			sp.setValue(engObjProp);
            sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
	    }   
    }

	/**
	 * Records the owning object's reference and the property name, from which
	 * createPropertyWithValue builds an uninitialized list or set property that can be fetched
	 * later.
	 */
	protected void setUnevaluatedObject(SelectedProperty sp) 
	{
		sp.setValue(new UnevaluatedPropertyValue(getSelectedObjectReference(), sp.propertyInfo.getSymbolicPropertyName()));
	}

    /**
     * Goes through the dbContext variant, so users, groups and security principals get a SID-based
     * identity when one is known.
     */
    protected void setObjectReference(SelectedProperty sp, ObjectStoreCache osc, Id objectId, String classIdentity) 
	{
        ObjectReferenceBase objSpec = RetrieverClassBase.createEngineObjectIdentity(
                osc.getObjectStoreId(), osc.getClassInfo(classIdentity), objectId, getDbContext());
		sp.setValue(objSpec);
	}

    /**
     * Adds one select statement per list table to the statement list.
     */
	protected void selectListProperties(DBStatementList stmtList, PropertyListInfo pli)
	{
		for(int tblNum = 0; tblNum < pli.getNumTables(); tblNum++)		// iterate all tables we need to select
		{
			Id objectId = getSelectedObjectId();

	        DBStatementSelect stmt = new DBStatementSelect(stmtList.getDBContext());
			buildListLoadStmt(stmt, pli, objectId, tblNum);
            stmtList.addStatement(stmt);
		}
	}

	/**
	 * Builds the select statement for the list properties stored in the given table.
	 */
	protected void buildListLoadStmt(DBStatementSelect stmt, PropertyListInfo pli, Id objectId, int tblNum)
	{
		// Id of class for classed changed root
		ClassInfo ci = objStoreCache.getClassInfo(selectedObjectReference.getClassIdentity());
		ClassInfo pci = objStoreCache.getClassChangeRootClass(ci);
		Id parentClass_id = pci.getClassId();

        // Table and column come from the first property of the table, so every property grouped
        // into one table must share them.
        PropertyInfo pi = pli.getPropertyInfo(tblNum, 0).propertyInfo;
        stmt.addToSelectList("parent_id, parent_prop_id, ordinal, " + pi.getColumnName());
	    stmt.setFromClause(stmt.getQualifiedTableName(pi));

	    // Rows of the AliasId table are keyed by class_id instead of parent_id, and they are
	    // matched against the selected object's id.
	    if(pi.getTableName().equals("AliasId"))	
		{
	        stmt.appendWhereClause("class_id = ?");
	        stmt.addWhereInBinding(objectId);
		}
		else if (pi.getTableName().toUpperCase().startsWith("LISTOF") ||
			      pi.persistenceType() == 2)
		{
	        stmt.appendWhereClause("parent_id = ? and (parent_id_class=? or parent_id_class is null)");
	        stmt.addWhereInBinding(objectId);
			stmt.addWhereInBinding(parentClass_id);
		}
	    else
		{
		    stmt.appendWhereClause("parent_id = ?");
		    stmt.addWhereInBinding(objectId);
		}					

	    // now restrict to the requested properties of this table
	    StringBuffer propList = new StringBuffer(50);
	    propList.append("parent_prop_id IN (?");
	    for(int propNum = 0; propNum < pli.getNumPropertiesInTable(tblNum); propNum++)
	    {
	        pi = pli.getPropertyInfo(tblNum, propNum).propertyInfo;
	        if(propNum > 0)
	            propList.append(", ?");
	        stmt.addWhereInBinding(pi.getPrimaryId());
	    }
	    propList.append(")");
	    stmt.appendWhereClause("and", propList.toString());
	    // This ordering keeps each property's rows together and in ordinal order, which
	    // loadListProperties relies on to start a new list only when the key changes.
	    stmt.setOrderBy("parent_id, parent_prop_id, ordinal");
	}

	/**
	 * Reads the list values from the results of the list select statements.
	 */
	protected void loadListProperties(DBStatementList stmtList, PropertyListInfo pli, 
			PropertyFilter filter, int numTables, HashMap objectMap)
	{
		for(int i = 0; i < numTables; i++)		// iterate all tables we need to select
		{
            DBResult res = stmtList.getNextResult();
			Id prevParentId = ObjectStoreCache.zeroId;
			Id prevPrimaryId = ObjectStoreCache.zeroId;
			PropertyInfo pi = null;
			SelectedProperty sp = null;
			Object o = null;
	        while(res.nextRow())	// one row for each list element
	        {
	       		Id parentId = res.getId("parent_id");
		        Id primaryId = res.getId("parent_prop_id");
				if((prevParentId.equals(parentId) == false) 
				   || (prevPrimaryId.equals(primaryId) == false))
				{
					prevParentId = parentId;
					prevPrimaryId = primaryId;
					sp = pli.getPropertyInfo(i, primaryId);
					// Find the correct actual class for this property
					pi = sp.actualClass.getPropertyInfo(primaryId);
					switch(pi.getDataType())
					{
						case TypeID.BINARY_AS_INT:
							o = Factory.BinaryList.createList();
							break;
						case TypeID.BOOLEAN_AS_INT:
							o = Factory.BooleanList.createList();
							break;
						case TypeID.DATE_AS_INT:
							o = Factory.DateTimeList.createList();
							break;
		                case TypeID.DOUBLE_AS_INT:
							o = Factory.Float64List.createList();
		                    break;
						case TypeID.GUID_AS_INT:
							o = Factory.IdList.createList();
							break;
						case TypeID.LONG_AS_INT:
							o = Factory.Integer32List.createList();
							break;
						case TypeID.STRING_AS_INT:
							o = Factory.StringList.createList();
							break;
						default:
                            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_LIST_DATATYPE, 
							 pi.getSymbolicPropertyName());
					}
					// The new list is stored on the entry at once and filled in as later rows
					// arrive.
					setListValue(parentId, sp, objectMap, (List)o);
				}
				Object obj = res.getValue(3, pi.getDataType());
				((List)o).add(obj);
			}
		}
	}

	/**
	 * Subclasses can use parentId and objectMap to spread lists over several objects; here the
	 * list simply becomes the entry's value, so a later list for the same property replaces it.
	 */
	protected void setListValue(Id parentId, SelectedProperty sp, HashMap objectMap, List list)
	{
		sp.setValue(list);
	}

	/**
	 * Adds statements to select the keys of dependent objects.
	 * 
	 * @param stmtList
	 * @param filter
	 */
	protected void selectDependentProperties(DBStatementList stmtList, PropertyFilter filter)
	{		
		for(int i = 0; i < numSelectedProperties(); i++)
		{
			SelectedProperty sp = getSelectedProperty(i);
			if(sp.getColumnStatus() != SelectedProperty.UNPROCESSED_PROPERTY)
				continue;
				
			if(sp.propertyInfo.getCardinality().equals(Cardinality.LIST)
			     && sp.propertyInfo.getDataType() == TypeID.OBJECT_AS_INT) 
			{	
                if(evaluateDependent(recursionLevel, sp, filter))
			        selectDependentProperty(stmtList, sp, filter);
			}
		}
	}

	/**
	 * Load the keys of dependent objects into memory.
	 * 
	 * @param stmtList
	 * @param filter
	 * @param objectMap
	 */
	protected void loadDependentProperties(DBStatementList stmtList, PropertyFilter filter, HashMap objectMap)
	{
		for(int i = 0; i < numSelectedProperties(); i++)
		{
			SelectedProperty sp = getSelectedProperty(i);
			if(sp.getColumnStatus() != SelectedProperty.UNPROCESSED_PROPERTY)
				continue;
				
			if(sp.propertyInfo.getCardinality().equals(Cardinality.LIST)
			     && sp.propertyInfo.getDataType() == TypeID.OBJECT_AS_INT) 
			{
		    	loadDependentProperty(stmtList, sp, filter, objectMap);
			}
		}
	}

	/**
	 * Get method for DependentRetriever to allow subclasses to return
	 * subclassed DependentRetriever.
	 * 
	 * @param sp
	 * @return DependentRetriever
	 */
	protected DependentRetriever getDependentRetriever(SelectedProperty sp)
	{
		return new DependentRetriever(sp.propertyInfo.getRequiredClassId(), sp,this);
	}

	/**
	 * Construct a select statement to retrieve the keys of dependent property.
	 * 
	 * @param stmtList
	 * @param sp
	 * @param filter
	 */
	protected void selectDependentProperty(DBStatementList stmtList, 
		SelectedProperty sp, PropertyFilter filter)
	{		
		sp.dependentRetriever = getDependentRetriever(sp);		
		
		sp.dependentRetriever.selectDependents(getDependentRecursionLevel(recursionLevel, filter, sp.filterElement),
										stmtList, filter, getSelectedObjectId());
	}

	/**
	 * Load the key of dependent objects into memory.
	 * 
	 * @param stmtList
	 * @param sp
	 * @param filter
	 * @param objectMap
	 */
	protected void loadDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter,
		HashMap objectMap)
	{		
		if (sp.dependentRetriever != null) {
			List listObj = sp.dependentRetriever.loadDependents(getSelectedObjectReference(),
					stmtList, filter, objectMap);				
			
			sp.setValue(listObj);
		}
		else {
			setUnevaluatedObject(sp);
		}
		sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
	}

    /**
	 * Create a property from a SelectedProperty and add this property to an EngineObject.
	 * 
	 * @param eo
	 * @param sp
	 * @param theValue
	 */
	protected final void setPropertyOfObject(EngineObjectImpl eo, SelectedProperty sp, Object theValue)
	{
	    PropertyImpl prop = createPropertyWithValue(sp.propertyInfo, sp.getSettability(), theValue);
	    prop.setDirty(false);
	    eo.getPropertiesImpl().put(prop);
	}
	
	/**
	 * Factory method for creating a property with a value.
	 * Wraps the call to the more generalized method.
	 * 
	 * @param pi PropertyInfo
	 * @param settability Property access mode settability
	 * @param theValue Value of the property
	 */
	protected PropertyImpl createPropertyWithValue(PropertyInfo pi, byte settability, Object theValue) {
		return createPropertyWithValue(pi, pi.getSymbolicPropertyName(), settability, theValue);
	}

	/**
	 * Factory method for creating a property with a value.
	 * 
	 * @param pi PropertyInfo
	 * @param propName property name
	 * @param propertyAccess Property access mode
	 * @param theValue Value of the property
	 */
	protected PropertyImpl createPropertyWithValue(PropertyInfo pi, String propName, byte propertyAccess,
			Object theValue) {
		PropertyImpl prop = null;
		switch(pi.getDataType())
		{
			case TypeID.BINARY_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
				{
					Object protectedValue = null;	
					// This property holds protected content
					if (pi.isEncrypted())
					{
						protectedValue = theValue;						
						// A null encrypted value stays null instead of becoming the empty array,
						// so callers can still tell an empty value from a missing one.
						if (null != theValue)	// null value is null value
						{
							if (!getInternalValues)
							{
								// hide the protected value from the caller
								theValue = emptyByteArray;		
							}
						}
					}
					prop = new PropertyBinaryImpl(propName, (byte[])theValue, propertyAccess);
					if (protectedValue != null) {
						((PropertyBinaryImpl)prop).setEncryptedValue(protectedValue);
					}
				}
				else
					prop = new PropertyBinaryListImpl(propName, (BinaryList)theValue, propertyAccess);
				break;
			case TypeID.BOOLEAN_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
					prop = new PropertyBooleanImpl(propName, (Boolean)theValue, propertyAccess);
				else
					prop = new PropertyBooleanListImpl(propName, (BooleanList)theValue, propertyAccess);
				break;
			case TypeID.DATE_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
					prop = new PropertyDateTimeImpl(propName, (Date)theValue, propertyAccess);
				else
					prop = new PropertyDateTimeListImpl(propName, (DateTimeList)theValue, propertyAccess);
				break;
            case TypeID.DOUBLE_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
                    prop = new PropertyFloat64Impl(propName, (Double)theValue, propertyAccess);
				else
                    prop = new PropertyFloat64ListImpl(propName, (Float64List)theValue, propertyAccess);
                break;
			case TypeID.GUID_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
					prop = new PropertyIdImpl(propName, (Id)theValue, propertyAccess);
				else
					prop = new PropertyIdListImpl(propName, (IdList)theValue, propertyAccess);
				break;
			case TypeID.LONG_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
					prop = new PropertyInteger32Impl(propName, (Integer)theValue, propertyAccess);
				else
					prop = new PropertyInteger32ListImpl(propName, (Integer32List)theValue, propertyAccess);
				break;
            case TypeID.OBJECT_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
				{
					// A bare reference produces a property bound to the connection, so the object
					// can be fetched later; a loaded object is stored directly.
					if (theValue instanceof ObjectReferenceBase) {
						prop = new PropertyEngineObjectImpl(propName, (ObjectReferenceBase)theValue, getConnection(), propertyAccess);
					}
					else {
						prop = new PropertyEngineObjectImpl(propName, (IndependentObject)theValue, propertyAccess);
					}
				}
				else
				{    
					// Unevaluated values are wrapped in an uninitialized 
					// property for later fetching and evaluation.
					if(theValue instanceof UnevaluatedPropertyValue)
					{	
		                if(pi.getCardinality() == Cardinality.LIST)
		                    prop = new PropertyEngineObjectListImpl((UnevaluatedPropertyValue) theValue, 
								getConnection(), propertyAccess);
						else
							prop = new PropertyEngineObjectSetImpl((UnevaluatedPropertyValue) theValue, 
								getConnection(), propertyAccess);
					}
					else
					{
		                if(pi.getCardinality() == Cardinality.LIST)
						{
                            // Dependent-object lists also pass the property's access mode down to
                            // their elements.
                            prop = new PropertyEngineObjectListImpl(propName, (DependentObjectList)theValue, propertyAccess);
							((PropertyEngineObjectListImpl)prop).propagatePropertyAccess();
						}
						else
                            prop = new PropertyEngineObjectSetImpl(propName, (IndependentObjectSet)theValue, propertyAccess);
					}
				}
				break;
            case TypeID.STRING_AS_INT:
				if(pi.getCardinality() == Cardinality.SINGLE)
					prop = new PropertyStringImpl(propName, (String)theValue, propertyAccess);
				else
					prop = new PropertyStringListImpl(propName, (StringList)theValue, propertyAccess);
                break;
			default:
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_PROPERTY_VALUE, pi.getSymbolicPropertyName());
		}		
        return prop;
	}

	/**
	 * Get a read-protected property binary value.
	 * <br>
	 * The property value returned is decrypted with the master key of the current domain
	 * context and is of the type PropertyBinaryImpl.
	 * 
	 * @param src EngineObject instance source
	 * @param propName symbolic name of property to fetch
	 * @return Property instance holding the decrypted value
	 */
	public static Property getReadProtectedProperty(EngineObject src, String propName)
	{
		PropertyImpl prop = (PropertyImpl)(src.getProperties().get(propName));
		if (!(prop instanceof PropertyBinaryImpl)) {
			throw new EngineRuntimeException(ExceptionCode.API_INVALID_PROPERTY_TYPE, new Object[] {
					prop.getClass().getName(), PropertyBinaryImpl.class.getName() });
		}
		// The PropertyBinaryImpl should contain the protected value, not its
		// decrypted value.
		Object encryptedValue = ((PropertyBinaryImpl) prop).getEncryptedValue();
		byte[] decryptedValue = null;
		if (encryptedValue != null) {
			if (!(encryptedValue instanceof byte[])) {
				throw new EngineRuntimeException(ExceptionCode.API_INVALID_PROPERTY_TYPE, new Object[] {
						encryptedValue.getClass().getName(), byte[].class.getName() });
			}
			decryptedValue = DomainContext.getCurrent().masterDecrypt((byte[]) encryptedValue);
		}

		return new PropertyBinaryImpl(prop.getPropertyName(), decryptedValue, prop.getPropertyAccess());
	}
	
    /**
     * Decrypts a read-protected property and returns it as a String.
     * 
     * @param src
     * @param propName
     * @return the decrypted string or null
     */
    
	public static String getDecryptedProperty(EngineObject src, String propName)
	{
		Property prop = getReadProtectedProperty(src, propName);
		byte[] decryptedValue = prop.getBinaryValue();
		if (decryptedValue == null)
			return null;
		else
			return new String(UTF8Helper.decodeChars(decryptedValue));
	}
				
    /**
     * Returns the max recursion of the filter element, else of the filter, else 0.
     * 
     * @param propertyFilter
     * @param filterElement
     * @return
     */
    protected static int getRecursionCount(PropertyFilter propertyFilter, FilterElement filterElement) {
        Integer maxRecursion = filterElement.getMaxRecursion();
        if (maxRecursion == null && propertyFilter != null)
            maxRecursion = propertyFilter.getMaxRecursion();
        if (maxRecursion == null)
            return 0;
        return maxRecursion.intValue();
    }
    
    /**
     * Tells whether a dependent property is evaluated at the given recursion level.
     * 
     * @param curLevel
     * @param sp
     * @param propertyFilter
     * @return
     */
	protected boolean evaluateDependent(int curLevel, SelectedProperty sp, PropertyFilter propertyFilter) 
	{
        if(!hasLevelDependents(propertyFilter, sp.filterElement) 
           && (clientVersion > 350
               || CallState.getCallContext().getExecutionValues().getNestedCallCount() != 0))    
			return curLevel < getRecursionCount(propertyFilter, sp.filterElement);

		return curLevel <= getRecursionCount(propertyFilter, sp.filterElement);
	}
	
	/**
	 * With levelDependents set, and a client above version 350, internal values, or a nested call,
	 * dependents stay at the parent's level, so they do not use up recursion depth; otherwise they
	 * go one level deeper. A negative level is always raised by one.
	 */
	protected int getDependentRecursionLevel(int curLevel, PropertyFilter propertyFilter, FilterElement filterElement) 
	{
        if(hasLevelDependents(propertyFilter, filterElement) 
               && (clientVersion > 350
                  || getInternalValues
                  || CallState.getCallContext().getExecutionValues().getNestedCallCount() > 0)) {
            
	        if(curLevel >= 0)
	            return curLevel;
		    return curLevel + 1;
	    }
        else
            return curLevel + 1;
    }
	
   /**
    * Returns the levelDependents setting of the filter element, else of the filter, else false.
    * 
    * @param propertyFilter
    * @param filterElement
    * @return
    */
   private static boolean hasLevelDependents(PropertyFilter propertyFilter, FilterElement filterElement) 
   {
       Boolean levelDependents = filterElement.getLevelDependents();
       if(levelDependents == null && propertyFilter != null)
           levelDependents = propertyFilter.getLevelDependents();
       if(levelDependents == null || !levelDependents.booleanValue())
           return false;
        
       return true;
   }
    
	/**
	 * Same as the static form, using this retriever's object store cache.
	 */
	protected String appendInClass(ClassInfo requiredClass, SelectStatementEx stmt, String tableName, boolean addSubClasses)
	{
		return appendInClass(getObjStoreCache(), requiredClass, stmt, tableName, addSubClasses);			
	}
	
	/**
	 * Add the specified class Ids to the where clause.  If addSubClasses is true then add
	 * subclasses also.
	 * 
	 * @param requiredClass
	 * @param stmt
	 * @param tableName
	 * @param addSubClasses
	 * @return the IN clause, or null if no class restriction is needed
	 */
	protected static String appendInClass(ObjectStoreCache objStoreCache, ClassInfo requiredClass, SelectStatementEx stmt, String tableName, boolean addSubClasses)
	{
		if (addSubClasses)
		{
			ClassInfo ci = objStoreCache.getTableRootClass(requiredClass);
			if (ci.getClassId().equals(requiredClass.getClassId()) &&
				(!ci.getClassId().equals(Constants.Class_StorageArea) &&
				!ci.getClassId().equals(Constants.Class_StoragePolicy) &&
				!ci.getClassId().equals(Constants.Class_Action) &&
				!ci.getClassId().equals(Constants.Class_ActionConsumer)))
				return null;
		}

		StringBuffer tmp = new StringBuffer();
		// Without a table name the column is left unqualified; otherwise it is prefixed, as in
		// "T1.object_class_id".
		if(tableName == null)
			tmp.append("object_class_id IN (?");
		else
		{
			tmp.append(tableName);
			tmp.append(".object_class_id IN (?");
		}
		stmt.addWhereInBinding(requiredClass.getClassId());
		if (addSubClasses)
			appendSubClasses(objStoreCache, stmt, tmp, requiredClass);
		tmp.append(")");

		return tmp.toString();
	}

	/**
	 * Recurses through the whole subclass tree; each subclass adds one binding and one ", ?"
	 * placeholder, so the two always stay in step.
	 */
	private static void appendSubClasses(ObjectStoreCache objStoreCache, SelectStatementEx stmt, StringBuffer sb,
			ClassInfo ci)
	{
		int numSubClasses = ci.getNumSubClasses();
		for (int i = 0; i < numSubClasses; i++)
		{				
			Id subClassId = ci.getSubClassId(i);
			stmt.addWhereInBinding(subClassId);
			sb.append(", ?");
			ClassInfo subCi = objStoreCache.getClassInfo(subClassId);
			appendSubClasses(objStoreCache, stmt, sb, subCi);
		}		
	}

    protected DBContext getDbContext() {
		return dbContext;
	}

	protected ObjectStoreCache getObjStoreCache()
	{
		return objStoreCache;
	}

	protected Connection getConnection()
	{
		return connection;
	}

	/**
	 * Resolved from the call context on first use and then cached for the life of this retriever.
	 */
	protected DomainImpl getDomain()
	{
		if(domain == null)
			domain = CallState.getCallContext().getDomain();
		return domain;
	}

	/**
	 * Acts only when the Name property was selected. Its value is assembled by loadSelectedName
	 * from the name-component properties, so each component must be in the selection list. A
	 * component that is already selected is reused; a missing one is appended as a hidden entry
	 * that is not returned to the client. Either way its index goes into selectedNameIndexes, in
	 * the order of the class's name-property ids.
	 */
	protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum, boolean includeSubclasses,
		HashMap nameToPropIndexMap, PropertyFilter filter)
	{
		Integer idx;	

		// Checking if the name property was selected
		idx = (Integer)nameToPropIndexMap.get("Name");
		if(idx == null)
			return;
		selectedNameProp = getSelectedProperty(idx.intValue());	// name property in the filter set

		// The name is built from the name component properties, so make sure they all get selected.
		Id[] npids = ci.getNameProperties();
		if (npids != null && npids.length > 0)
		{			
			selectedNameIndexes = new int[npids.length];
			for(int i = 0; i < npids.length; i++)
			{
				PropertyInfo pi = ci.getPropertyInfoNoError(npids[i]);
				// Name components may be defined only on a subclass, so the subclass properties
				// are searched next.
				if(pi == null)
					pi = ci.getSubClassProperty(npids[i]);
				idx = (Integer)nameToPropIndexMap.get(pi.getSymbolicPropertyName());
				if(idx != null)
					selectedNameIndexes[i] = idx.intValue();		// already selected
				else		// add component to the list, not returned to the client
				{
					SelectedProperty sp = SelectedProperty.createForSearch(
					 ci, pi, selectedNameProp.tableNum,(IndependentClassRetriever)selectedNameProp.retriever);
					sp.filterElement = selectedNameProp.filterElement;
					sp.returnToClient = false;
					selectedNameIndexes[i] = numSelectedProperties();
					addSelectedProperty(sp);
				}
			}		
		} 
	}

	/**
	 * Appends to the existing selection list, and only the entries added by this call, from
	 * origSize on, get the table number and this retriever and are added to the select. Example:
	 * with 5 existing entries, a filter adding 3 and one hidden name component, entries 5 to 8 are
	 * handled. The fresh map means duplicates are only detected among the new entries.
	 */
	protected void selectScalarProperties(SelectStatementEx selectStmt, PropertyFilter filter, ClassInfo ci, int tableNum)
	{
		int origSize = numSelectedProperties();
		HashMap nameToPropIndexMap = new HashMap();
		getFilteredPropertyList(filter, ci, true, selectionList, nameToPropIndexMap, recursionLevel);
		augmentScalarProperties(selectStmt, ci, tableNum, true, nameToPropIndexMap, filter);
		for(int i = origSize; i < numSelectedProperties(); i++)
		{
			SelectedProperty sp = getSelectedProperty(i);
			sp.tableNum = tableNum;
			sp.retriever = this;
			selectScalarProperty(selectStmt, sp);
		}
	}	

	/**
	 * Only stored, non-volatile single values with a column go into the select; other entries keep
	 * a negative column index, which loadScalarProperty reads as "not selected". A Name property
	 * whose actual property is not a name property has no column and is later filled by
	 * loadSelectedName.
	 */
	protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
	{
		// Only select the name property if the actual property is a name property
    	if (!sp.actualProperty.isNameProperty())
    	{
	        // Not in DB
	        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Name))
	            return;
    	}
		PropertyInfo pi = sp.propertyInfo;

		// non-volatile singletons that have a column
		if((pi.getColumnName() != null) && (pi.isVolatile() == false)
			  && (pi.getCardinality() == Cardinality.SINGLE))
		{
			// Extra columns follow the value column directly: the class column when the required
			// class is abstract, then the home-store column when foreign objects are allowed;
			// loadScalarProperty finds them by counting on from the value's index.
			sp.setColumnIndex(selectStmt.addToSelectList(sp.tableNum, pi.getColumnName(), pi));
			if(pi.getDataType() == TypeID.OBJECT_AS_INT)
			{
				if(pi.hasAbstractRequiredClass())
					selectStmt.addToSelectList(sp.tableNum, pi.getColumnName() + "_class");
				if(pi.isAllowsForeignObject())
		    		selectStmt.addToSelectList(sp.tableNum, pi.getColumnName() + "_home", pi);
			}
		}
	}
	
	/**
	 * Loads the value of a scalar property from the result row.
	 * 
	 * @param sp
	 * @param res
	 * @param filter
	 * @return true if the property value is fully loaded
	 */
	protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
	{
		Object val = null;
		boolean retVal;
		PropertyInfo pi = sp.actualProperty;
		
		if(sp.getColumnIndex() < 0)		// not selected from the query
		{
			retVal = false;
		}
		else
		{
			retVal = true;
			val = res.getValue(sp.getColumnIndex(), pi.getDataType());
			if((pi.getDataType() == TypeID.OBJECT_AS_INT))
			{
				EngineObjectImpl objProp = null;
				if(val != null)
				{
					String classId = null;
					int idx = sp.getColumnIndex();
					if(pi.hasAbstractRequiredClass())
					{
						// The class column exists only when selectScalarProperty added it, which
						// it did for exactly this abstract-class condition.
						++idx;	// if we got column X, class_id was expected in column x + 1
						Id classGuid = res.getId(idx);
						if((null != classGuid))
							classId = classGuid.toString();
					}
					else
					{
						if(pi.getRequiredClass() == null)
							throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_REQUIRED_CLASS, pi.getSymbolicPropertyName());    
						classId = pi.getRequiredClass();
					}
					Id objectStoreId = null;
					if(pi.isAllowsForeignObject())
					{
						++idx;
						objectStoreId = res.getId(idx);
					}

                    // if not allowing foreign objects or nothing was set, then use the object store the object came from
                    if (objectStoreId == null)
                    	objectStoreId = objStoreCache.getObjectStoreId();
					if(classId != null)
					{
                        ClassInfo ci = objStoreCache.getClassInfo(classId);
                        // The class id read from the row must be known to this store's cache,
                        // otherwise the retrieval fails.
                        if(ci == null)
                        	throw new EngineRuntimeException(ExceptionCode.RETRIEVE_INVALID_CLASSID_FOR_PROP,
                                    new Object[] {classId, pi.getSymbolicPropertyName()});
                        objProp = createEngineObject(getDomain(), objectStoreId, ci, (Id)val);
					}
				} 
				if(objProp != null)
					retVal = false;
				val = objProp;
			}
			sp.setValue(val);
		}

		// non-persistent properties get the default value if read-only, else null unless system owned
		if(!pi.isPersistentProperty())
		{
			if((val == null) && (pi.getDefaultValue() != null) && !pi.isVolatile() && (pi.getCardinality() == Cardinality.SINGLE) &&
                       pi.isReadOnly())
			{
				val = pi.getDefaultValue();
				sp.setValue(val);
				retVal = true;		// don't do any more loading of this property value
			}
            else if (pi.isSystemOwnedProperty())
            {
                // keep the value
            }
			else
            {
				sp.setValue(null);	// make sure no DB value is being retrieved for a non-persistent property
                retVal = true;
            } 
		}
		return retVal;
	}
	
	/**
	 * The identity goes through the dbContext variant, so security principals get SID-based
	 * identities before the factory builds the object.
	 */
	protected EngineObjectImpl createEngineObject(Domain aDmain, Id objectStoreId, ClassInfo ci, Id objectId)
	{
        ObjectReferenceBase or = createEngineObjectIdentity(objectStoreId, ci, objectId, getDbContext());
        return EngineObjectFactory.getInstance(or, objectStoreId, ci);
	}
	
	/**
	 * Repository objects get an identity scoped to their object store; other objects get a global
	 * identity of class name and id. Class descriptions are decided by determineCDIdentity,
	 * because the class they describe can be scoped either way.
	 */
	public static ObjectReferenceBase createEngineObjectIdentity(Id objectStoreId, ClassInfo ci, Id objectId)
	{
        if (ci.isRepositoryObject())
		{
            if (ci.getClassId().equals(Constants.Class_ClassDescription))
                return determineCDIdentity(objectStoreId, ci, objectId);
            return new RepositoryIdentity(ci.getSymbolicClassName(), new GlobalIdentity("ObjectStore", 
                    objectStoreId), objectId);
		}
		else
		{
			return new GlobalIdentity(ci.getSymbolicClassName(), objectId);
		}
	}

	/**
	 * For users, groups and security principals whose id maps to a SID in the cache, the identity
	 * is named by the SID string; an unmapped id, or any other class, falls back to the id-based
	 * identity.
	 */
	public static ObjectReferenceBase createEngineObjectIdentity(Id objectStoreId, ClassInfo ci, Id objectId, DBContext dbContext)
	{
		ObjectReferenceBase objSpec = null;
		if (objectId != null
        && (ci.getClassId().equals(Constants.Class_User) 
            || ci.getClassId().equals(Constants.Class_Group)
            || ci.getClassId().equals(Constants.Class_SecurityPrincipal))) 
		{
			SecurityId usernameOrSid = SidToGuidCache.getSidForTheGuid(dbContext, objectId);
			if (usernameOrSid != null)
				objSpec = new GlobalIdentity(ci.getSymbolicClassName(), usernameOrSid.toString());		
		}
		if (objSpec == null)
			objSpec = createEngineObjectIdentity(objectStoreId, ci, objectId);
		return objSpec;
	}
	
	/**
	 * Here objectId is the id of the described class, looked up in the store's own cache. Its
	 * description is store-scoped when that class is a repository class, unless it is a domain
	 * class and the store is the GCD data store, in which case it is global.
	 */
	private static ObjectReferenceBase determineCDIdentity(Id objectStoreId, ClassInfo ci, Id objectId) {
	    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
	    ClassInfo objCi = osc.getClassInfo(objectId);
	    if (objCi.isRepositoryObject() && (false == objCi.isDomainObject() || !GCDHelper.isGCDDataStore(objectStoreId)))
	        return new RepositoryIdentity(ci.getSymbolicClassName(), new GlobalIdentity("ObjectStore", 
	                objectStoreId), objectId);
	    return new GlobalIdentity(ci.getSymbolicClassName(), objectId);
	}
	
    /**
     * Fetch the objectId for the object.
     * 
     * @param eo EngineObjectImpl
     * @return ObjectId of the object
     */
    protected static Id getObjectId(EngineObjectImpl eo) {
        return getObjectId(eo, null);
    }

    /**
     * May need the dbContext, specifically for SecurityPrincipals
     * 
     * @param eo
     * @param dbContext
     * @return
     */
    protected static Id getObjectId(EngineObjectImpl eo, DBContext dbContext) {
        ObjectReference oi = (ObjectReference) eo.getObjectReference();
        return getObjectId(oi, dbContext);
	}
	
	protected static Id getObjectId(ObjectReference oi) {
        return getObjectId(oi, null);
    }

    /**
     * Work with any of the ways an object's real Id GUID can be accessed
     * 
     * @param oi
     * @return
     */
    protected static Id getObjectId(ObjectReference oi, DBContext dbContext) {
        if (oi instanceof RepositoryIdentity) 
            return ((RepositoryIdentity)oi).getObjectId();

        if (oi instanceof GlobalIdentity) {
            Id id = ((GlobalIdentity)oi).getObjectId();
            if(id == null) {
                String sid = ((GlobalIdentity)oi).getName();
                id = SidToGuidCache.getGuidForSid(dbContext, new SecurityId(sid)); 
            }
			return id;
		}
		
		return null;
	}

    /**
     * Builds the continuation string from the order-by values of the last returned row.
     * 
     * @param orderCount
     * @param orderValues
     * @param orderProps
     * @param recReturnedCount
     * @return
     */
    protected static String buildContinueString(int orderCount, Object[] orderValues,
					                              PropertyInfo[] orderProps, 
					                              int recReturnedCount)
	{	
		if(orderValues == null || orderCount == 0)
			return null;
		StringBuffer sb = new StringBuffer(500);
        // include the number of records retrieved so far
        if(recReturnedCount >= 0)
        {
            sb.append(recReturnedCount);
            sb.append(";");
        }
		for(int i = 0; i < orderCount; i++)
		{
            String s = encodeContinueString(orderValues[i], orderProps[i].getDataType());
	        if(s == null)
	        {
	            sb.append("*;");
	            continue;
	        }
			sb.append(s.length());
			sb.append(";");
			sb.append(s);
			sb.append(";");
		}
		return sb.toString();
	}

	/**
	 * Inverse of buildContinueString(), building an array with the continue-from string
	 * 
	 * @param orderCount
	 * @param continueString
     * @param orderProps list of order by properties
     * @param parseCount if true parse count at the beginning of the continue string
	 * @return
	 */
    protected Object[] parseContinueString(int orderCount, String continueString, PropertyInfo[] orderProps,
                                           boolean parseCount)
	{
		if(continueString == null)
			return null;
		Object[] objAry = null;
		int numObjects = 0;
        int idx = 0;
        
		// the count of records retrieved so far comes first
		if (parseCount) {
        	objAry = new Object[orderCount + 1];
	        idx = continueString.indexOf(";");
	        if(idx < 0)
	        	throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueString);
	        String countStr = continueString.substring(0, idx);
	        objAry[orderCount] = Integer.valueOf(countStr);
	        ++idx;
	    } else {
        	objAry = new Object[orderCount];
	    }
        
		while(idx < continueString.length() && numObjects < orderCount)
		{
		     // A '*' can only mean null here, because an encoded value always starts with its
		     // length digits, even when the value itself is "*".
		     if(continueString.charAt(idx) == '*')
		     {
		        objAry[numObjects] = null;
		        ++numObjects;
		        idx += 2;
		        continue;   // skip the '*' and its ';'
	        }
            int semiPos = continueString.indexOf(";", idx+1);
            if(semiPos < 0)
	   		    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueString);
            String lenStr = continueString.substring(idx, semiPos);
            int len = Integer.parseInt(lenStr);
            String valueStr = continueString.substring(semiPos + 1, semiPos + len + 1);    
            objAry[numObjects] = decodeContinueString(valueStr, orderProps[numObjects].getDataType());
			++numObjects;
            idx = semiPos + len + 2;    // skip the value and its ';'
			}
      	if(numObjects != orderCount || idx < continueString.length())
      	   throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING,
            "'" + continueString + "'");
		return objAry;
	}

    /**
     * Gives null for a null value, which buildContinueString writes as "*". Booleans become TRUE
     * or FALSE and binaries signed hexadecimal. Dates are formatted with milliseconds and zone,
     * followed by "+" and the Timestamp nanoseconds, or "+0" for a plain Date. Ids, numbers and
     * object values use toString. Any other type throws.
     */
    protected static String encodeContinueString(Object o, int datatype)
    {
        if(o == null)
                return null;
            switch(datatype)
            {
            case TypeID.BOOLEAN_AS_INT:
            {
                boolean b = ((Boolean)o).booleanValue();
                if(b)
                    return "TRUE";
                return "FALSE";
            }
            case TypeID.STRING_AS_INT:
            {
                return (String)o;
            }
            case TypeID.BINARY_AS_INT:
            {
                BigInteger bi = new BigInteger((byte[])o);
                return bi.toString(16);
            }    
            case TypeID.DATE_AS_INT:
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
                String str = sdf.format(o);
                if(o instanceof Timestamp)
                    str += "+" + ((Timestamp)o).getNanos();
                else 
                    str += "+0";
                return str;
            }

            case TypeID.LONG_AS_INT:
            case TypeID.GUID_AS_INT:
            case TypeID.DOUBLE_AS_INT:
            {
                return o.toString();
            }    
            case TypeID.OBJECT_AS_INT:
            {
                return o.toString();
            }    
            default:
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_ORDERBY_DATATYPE);
            }
        }

    /**
     * Booleans compare case-insensitively, and anything other than TRUE gives false. Integers are
     * read as 32-bit values. Ids and object values are rebuilt as Id, and other types throw.
     */
    protected Object decodeContinueString(String s, int datatype)
    {
        switch(datatype)
        {
        case TypeID.BOOLEAN_AS_INT:
            if(s.compareToIgnoreCase("TRUE") == 0)
                return Boolean.TRUE;
            return Boolean.FALSE;        
        case TypeID.STRING_AS_INT:
            return s;
        case TypeID.BINARY_AS_INT:
            BigInteger bi = new BigInteger(s, 16);
            return bi.toByteArray();
        case TypeID.DOUBLE_AS_INT:
    		return Double.valueOf(s);
        case TypeID.LONG_AS_INT:
    		return Integer.valueOf(s);
        case TypeID.DATE_AS_INT:
        {

            // get the dateStr which ends at the last plus sign, followed by the nanoseconds
            int idx = s.lastIndexOf('+');
            if(idx < 1)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_UNRECOGNIZED_QUERY_DATE, s);
            try
            {
	            String dateStr = s.substring(0, idx);
	            String nanoStr = s.substring(idx + 1);
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
	    		Date d = (Date)sdf.parseObject(dateStr);
	    		int nanos = Integer.valueOf(nanoStr);
	    		Timestamp ts = new Timestamp(d.getTime());
	    		// setNanos replaces the whole fractional second, so the parsed milliseconds are
	    		// overridden by the full nanosecond value.
	    		ts.setNanos(nanos);
	            return ts;
	        }
	        catch(Exception e)
	        {
	            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_UNRECOGNIZED_QUERY_DATE, s + ": " + e.getMessage());
	        }
        }
        case TypeID.GUID_AS_INT:
        case TypeID.OBJECT_AS_INT:
        {
            return new Id(s);
        }
        default:
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_ORDERBY_DATATYPE);
        }
    }

    /**
     * Builds the ORDER BY and, when continuing, a keyset condition that selects only rows after
     * the last returned one. Example with ascending a and b and continue values 5 and 7: "(a > ?
     * OR (a = ? AND (b > ?)))" bound 5, 5, 7. numParens starts at 1 and grows by 2 for every
     * column but the last, giving the three closing parentheses. The continue string has no count
     * prefix here.
     */
    protected void setupContinueFromProp(PropertyInfo[] orderProps,
                                         SelectStatementEx stmt, String continueFrom, int tableNum, boolean asc)
	{
		for(int i = 0; i < orderProps.length; i++)	
		{										
			if(i > 0)
				stmt.appendOrderBy(", ");
			if(tableNum >= 0)
				stmt.appendOrderBy("T" + tableNum + ".");
			stmt.appendOrderBy(orderProps[i].getColumnName());
			if(asc)
				stmt.appendOrderBy(" ASC");  
            else
                stmt.appendOrderBy(" DESC");  
		}

		if(continueFrom != null && continueFrom.length() > 0)
		{
            Object[] objAry = parseContinueString(orderProps.length, continueFrom, orderProps, false);

            // Results in text like: (t13.last_modified > ? OR (t13.last_modified = ? AND
            stmt.appendWhereClause("(");
            int numParens = 1;
    		for(int i = 0; i < orderProps.length; i++)
            {
                PropertyInfo pi = orderProps[i];
		        if(tableNum >= 0)
                    stmt.appendWhere("T" + tableNum + ".");
                stmt.appendWhere(pi.getColumnName());
                // A null continue value means later rows are those with a value in that column
                // when ascending, and those with null when descending; ties on a null key are then
                // matched with IS NULL.
                if(objAry[i] == null)
                {
                    if(asc)
                        stmt.appendWhere(" IS NOT NULL");
                    else
                        stmt.appendWhere(" IS NULL");
                }
                else
                {
                    if(asc)
                        stmt.appendWhere(" > ?");
                    else
                        stmt.appendWhere(" < ?");
                    stmt.addWhereInBinding(objAry[i]);
                }
                if(i + 1 < orderProps.length)
                {
                    stmt.appendWhere(" OR (");
                    if(tableNum >= 0)
                        stmt.appendWhere("T" + tableNum + ".");
                    stmt.appendWhere(pi.getColumnName());
                    if(objAry[i] == null)
                        stmt.appendWhere(" IS NULL AND (");
                    else
                    {
                        stmt.appendWhere(" = ? AND (");
                        stmt.addWhereInBinding(objAry[i]);
                    }
                    numParens += 2;
                }
			}
            for(int i = 0; i < numParens; i++)
                stmt.appendWhere(")");
		}
    }

    /**
     * Same ORDER BY and keyset clause as the single-direction version, except each column has its
     * own direction, so comparisons switch between '>' and '<' column by column; asc must have at
     * least as many entries as orderProps.
     */
    protected void setupContinueFromProp(PropertyInfo[] orderProps,
                                         SelectStatementEx stmt, String continueFrom, int tableNum, boolean[] asc)
	{        
		for(int i = 0; i < orderProps.length; i++)	
		{										
			if(i > 0)
				stmt.appendOrderBy(", ");
			if(tableNum >= 0)
				stmt.appendOrderBy("T" + tableNum + ".");
			stmt.appendOrderBy(orderProps[i].getColumnName());
			if(asc[i])
				stmt.appendOrderBy(" ASC");  
            else
                stmt.appendOrderBy(" DESC");  
		}

        // Results in text like: (t13.last_modified > ? OR (t13.last_modified = ? AND
		if(continueFrom != null && continueFrom.length() > 0)
		{
            Object[] objAry = parseContinueString(orderProps.length, continueFrom, orderProps, false);
            
            stmt.appendWhereClause("(");
            int numParens = 1;
    		for(int i = 0; i < orderProps.length; i++)
            {
                PropertyInfo pi = orderProps[i];
		        if(tableNum >= 0)
                    stmt.appendWhere("T" + tableNum + ".");
                stmt.appendWhere(pi.getColumnName());
                if(objAry[i] == null)
                {
                    if(asc[i])
                        stmt.appendWhere(" IS NOT NULL");
                    else
                        stmt.appendWhere(" IS NULL");
                }
                else
                {
                    if(asc[i])
                        stmt.appendWhere(" > ?");
                    else
                        stmt.appendWhere(" < ?");
                    stmt.addWhereInBinding(objAry[i]);
                }
                if(i + 1 < orderProps.length)
                {
                    stmt.appendWhere(" OR (");
                    if(tableNum >= 0)
                        stmt.appendWhere("T" + tableNum + ".");
                    stmt.appendWhere(pi.getColumnName());
                    if(objAry[i] == null)
                        stmt.appendWhere(" IS NULL AND (");
                    else
                    {
                        stmt.appendWhere(" = ? AND (");
                        stmt.addWhereInBinding(objAry[i]);
                    }
                    numParens += 2;
                }
			}
            for(int i = 0; i < numParens; i++)
                stmt.appendWhere(")");
		}
    }

	/**
	 * Appending keeps the new entry's index equal to the list size before the call, which
	 * augmentScalarProperties relies on when it records a hidden name component's index.
	 */
	protected void addSelectedProperty(SelectedProperty sp)
	{
		selectionList.add(sp);
	}

	protected SelectedProperty getSelectedProperty(int index)
	{
		return (SelectedProperty)selectionList.get(index);
	}

    protected int numSelectedProperties()
    {
        return selectionList.size();
    }

    /**
     * Called once for each loaded row from loadObjectFromRow.
     */
    protected void  recordObjectRetrieval()
    {
        updatePCHCounters();
    }

    protected void recordObjectRetrieval(String className, MetadataCacheBase cacheBase)
    {
        updatePCHCounters(className, cacheBase);
    }

    /**
     * Counts enumerations for repository retrievers only, and counts a continued enumeration a
     * second time as a continuation.
     */
    protected void recordObjectEnumerationRetrieval(String continueFrom)
    {
        if(PCH.isRunning && !(this instanceof BaseNonRepositoryRetriever))
		{
            objStoreCache.getPchEnumerations().recordEvent();
            if (continueFrom != null)
                objStoreCache.getPchEnumerationContinuations().recordEvent();
		}
    }

    /**
     * Uses the given cache if it is an object store cache, or else the first store of a merged
     * scope cache; with no store, or no loaded-objects counter, nothing is recorded. Content
     * elements and class descriptions also get their own per-store events.
     */
    private void updatePCHCounters(String className, MetadataCacheBase cacheBase)
    {
        if (PCH.isRunning)
        {
            ObjectStoreCache osCache = null;
            if (cacheBase instanceof ObjectStoreCache) 
                osCache = (ObjectStoreCache)cacheBase;
            else if (cacheBase instanceof MetadataMergedScopeCache) 
            {
                MetadataMergedScopeCache mmsCache = (MetadataMergedScopeCache)cacheBase;
                if (mmsCache.getNumStores() > 0) 
                    osCache = mmsCache.getStore(0);
            }

            if (osCache == null)
                return;

            if (osCache.getPchRepositoryObjectsLoaded() == null)
                return;

            osCache.getPchRepositoryObjectsLoaded().recordEvent();

            if (className.equals("ContentElement"))
                PCH.updateEventByObjectStore(osCache.getObjectStoreName(), "ContentElement", "Loads");
            else if (className.equals("ClassDescription"))
                PCH.updateEventByObjectStore(osCache.getObjectStoreName(), "Independent Object Retrieval", className);
        }
    }

    /**
     * Repository retrievers count a loaded object in their store. An IndependentClassRetriever
     * also records a retrieval event under its required class, per server for non-repository
     * retrievers, otherwise per store.
     */
    private void updatePCHCounters()
	{
        if(PCH.isRunning)
		{   
            if (false == PCHEngineHelper.isNonRepositoryRetriever(this))
                objStoreCache.getPchRepositoryObjectsLoaded().recordEvent();

            if (this instanceof IndependentClassRetriever)
            {
                IndependentClassRetriever icr = (IndependentClassRetriever)this;
                if (PCHEngineHelper.isNonRepositoryRetriever(this))
                    PCH.updateEventByServer("Independent Object Retrieval", icr.requiredClass.getSymbolicClassName());                
				else
                PCH.updateEventByObjectStore(getObjStoreCache().getObjectStoreName(), "Independent Object Retrieval", icr.requiredClass.getSymbolicClassName());
                
                updatePCHCountersInOtherGroups(icr);
		}
        }
    }
    
    /**
     * Only subscribable retrievers count loads by group. The exact runtime class is compared, so
     * the Document and RCR groups apply only to those two retriever classes, and any other class
     * is counted under its root class name when there is one.
     */
    private void updatePCHCountersInOtherGroups(IndependentClassRetriever icr)
	{
		if (!(this instanceof SubscribableClassRetriever))
            return;
            
		ClassInfo requiredClass = icr.requiredClass;
		String rootClassName = PCHEngineHelper.getRootClassName(getObjStoreCache(), requiredClass);
		Class clazz = getClass();
		
        String objectStoreName = getObjStoreCache().getObjectStoreName();
        if(clazz == DocumentClassRetriever.class) 
            PCH.updateEventByObjectStore(objectStoreName, "Document", "Loads");
        else if(clazz == RCRClassRetriever.class)
            PCH.updateEventByObjectStore(objectStoreName, "RCR", "Loads");
        else if(rootClassName != null) 
            PCH.updateEventByObjectStore(objectStoreName, rootClassName, "Loads");
	}
    
    /**
     * @return the effective access; 0 here
     */
    protected int getEffectiveAccess() {
        return 0;
    }

    /**
     * @param  additionalAccessRequired
     * @return false here
     */
    protected boolean postLoadAccessCheck(int additionalAccessRequired) {
        return false;
    }
    
}
