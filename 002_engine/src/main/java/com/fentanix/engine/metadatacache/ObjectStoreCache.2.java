package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.IndexDefinition;
import com.fentanix.engine.schema.IndexEntry;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.util.Logger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ObjectStoreCache extends MetadataCacheBase
{	
	private static boolean removeGCD = true;

	private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);

 // the "root" classes (classes without a parent class)
    protected ClassInfo[] rootClassInfo = new ClassInfo[2];
    protected int numRootClasses = 0;
        
    private boolean cacheLoadError = false;

    private static ObjectStoreCache staticObjectStoreCache = null;
    private static CaseInsensitiveMap staticProperties = null;
	
	 /**
     *  Statically load metadata for classes and properties.
     */
    private void loadStaticClassAndPropertyInfo(MetadataRoot mdr, boolean isObjectStore)
    {
    	int i, k;
    	    	    	
    	// Load localized metadata strings
    	SupportedLocales.localesSupported();
    
    	// Load the MetaClasses and store them in an array indexed by class id.
    	List list = mdr.getClasses().getClassDef();
        // The array is sized by the largest id, so ids must be non-negative. For example, ids 3
        // and 7 give an array of length 8 with nulls in the other slots. An empty list still gives
        // length 1 because k starts at 0.
        for (i=0,k=0; i<list.size(); i++)
        { // Scan the list to find the maximum id
        	if (((MetaClass)list.get(i)).getId() > k)
        		k = ((MetaClass)list.get(i)).getId();
        }
        MetaClass[] metaClassArray = new MetaClass[k+1];
        // If two classes share an id, the later one in the list overwrites the earlier one.
        for (i=0,k=0; i<list.size(); i++)
        { // Scan the list again, adding the elements to the array
	        metaClassArray[((MetaClass)list.get(i)).getId()] = (MetaClass)list.get(i);
        }
        
        // Load the TableDefs and store them in an array indexed by table id.
        list = mdr.getTableDefs().getTableDef();
        for (i=0,k=0; i<list.size(); i++)
        {
        	if (((TableDef)list.get(i)).getId() > k)
        		k = ((TableDef)list.get(i)).getId();
        }
        TableDef[] tableDefArray = new TableDef[k+1];
        for (i=0,k=0; i<list.size(); i++)
        {
	        tableDefArray[((TableDef)list.get(i)).getId()] = (TableDef)list.get(i);
        }
                
        // Load the ColumnDefs and store them in a HashMap using the column id as the key.
        list = mdr.getColumnDefs().getColumnDef();
        HashMap columnDefMap = new HashMap();
        for (i=0; i<list.size(); i++)
        {
        	ColumnDef cd = (ColumnDef)list.get(i);
    		columnDefMap.put(cd.getId(), cd);
        }
        
        // Determine the columns that are in UNIQUE indices. We'll need this info later.
        list = mdr.getIndexDefinitions().getDefinitions();
        // A null Unique flag counts as not unique. Every index entry is scanned for each unique
        // definition, so the cost is definitions times entries.
        HashSet uniqueIndexColumnSet = new HashSet();
        for (i = 0; i < list.size(); i++)
        {
        	IndexDefinition id = (IndexDefinition) list.get(i);
        	if (id.getUnique() != null && id.getUnique().booleanValue())
        	{
        		// Get the index entries for this definition, to find which columns it covers.
        		List entryList = mdr.getIndexEntries().getEntries();
        		for (int idx2 = 0; idx2 < entryList.size(); idx2++)
        		{
        			IndexEntry ie = (IndexEntry) entryList.get(idx2);
        			if (id.getId() == ie.getIndexDefinitionId())
        				uniqueIndexColumnSet.add(ie.getColumnId());
        		}
        	}
        }
        
        // Load the PropertyTemplates and store them in an array indexed by property template id.
        list = mdr.getPropertyTemplates().getPropertyTemplate();
        for (i=0,k=0; i<list.size(); i++)
        {
        	if (((MetaPropertyTemplate)list.get(i)).getId() > k)
        		k = ((MetaPropertyTemplate)list.get(i)).getId();
        }
        MetaPropertyTemplate[] metaPropertyTemplateArray = new MetaPropertyTemplate[k+1];
        for (i=0; i<list.size(); i++)
        {
	        MetaPropertyTemplate template = (MetaPropertyTemplate)list.get(i);
	        metaPropertyTemplateArray[template.getId()] = template;
        }

        // For every property template, register its symbolic name under its property Id.
        for (i=0; i<list.size(); i++)
        {
        	MetaPropertyTemplate propTemplate = (MetaPropertyTemplate)list.get(i);
        	
        	// Get the PropertyId
        	Id propIdVal = getUniqueIdInstance(propTemplate.getPropertyGuid());
        	String symbolicName = propTemplate.getSymbolicName();
            // Templates whose GUID gives no Id, or that have no symbolic name, are not registered
            // by name.
            if (propIdVal != null && symbolicName != null)
            {
            	addPropertySymbolicName(propIdVal, symbolicName);
            }
        }

        // Build a ClassInfo, with its properties, for every MetaClass.
        for (i=0; i < metaClassArray.length; i++)
        {            
            MetaClass metaClass = metaClassArray[i];
                        
            // The class may not exist in the meta data, this is normal.
            if (metaClass != null)
            {	
            	Id classIdVal = getUniqueIdInstance(metaClass.getClassGuid());
            	boolean isDomainObject = false;
            	boolean isRepositoryObject = true;
                // Classes in groups 10 and 12 stay non-domain repository objects. Every other
                // group is a domain object, and groups 3 and 13 and the ObjectStore class are
                // additionally not repository objects.
                if (metaClass.getGroupId() != 10 && metaClass.getGroupId() != 12)
                {
                	isDomainObject = true;
                	if (metaClass.getGroupId() == 3 || metaClass.getGroupId() == 13
                		|| classIdVal.equals(Constants.Class_ObjectStore))
                		isRepositoryObject = false;
                }
                
                // When loading for an object store, every class marked as not a repository object
                // is dropped here. It gets no ClassInfo, never becomes a root and contributes no
                // properties. The ObjectStore class itself is one of these, which is why its
                // lookup below is null-checked.
                if (removeGCD && isObjectStore && !isRepositoryObject)
                    continue;
                
            	ClassInfo ci = new ClassInfo(classIdVal);

            	ci.aasymbolicClassName = metaClass.getSymbolicName();
            	ci.isRepositoryObject = isRepositoryObject;
            	ci.isDomainObject = isDomainObject;
            	ci.groupId = metaClass.getGroupId();
            	if (metaClass.getName() != null) {
            		ci.classDisplayNameArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("CLASS",
                                ci.aasymbolicClassName, "NAME");
            	}
            	if (metaClass.getDescription() != null) {
            		ci.classDescTextArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("CLASS",
                                ci.aasymbolicClassName, "DESC");
            	}
            	ci.isLoadedFromDB = false;
            	ci.isStatic = true;

            	// The superclass id must be in range, refer to a class present in the metadata,
            	// and not be the class itself. Otherwise the class is treated as a root. A
            	// superclass dropped by the filter above still counts here, because metaClassArray
            	// keeps it.
            	if (metaClass.getSuperclassId() >= 0 && metaClass.getSuperclassId() < metaClassArray.length &&
            			metaClassArray[metaClass.getSuperclassId()] != null &&
            			metaClass.getSuperclassId() != i)
            	{
            		ci.superClassId = getUniqueIdInstance(metaClassArray[metaClass.getSuperclassId()].getClassGuid());
            	}
            	if (ci.superClassId == null)
            	{
            		// Add this to our ClassRoot array since its root is itself
            		if (numRootClasses >= rootClassInfo.length)
            			throw new com.fentanix.api.exception.EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.METADATA_TOO_MANY_ROOTS, ci.aasymbolicClassName);
            		rootClassInfo[numRootClasses++] = ci;
            	}
            	
            	// The class's table id must be non-null and within tableDefArray. A slot holding
            	// no TableDef just leaves the table fields unset.
            	TableDef tableDef = tableDefArray[metaClass.getTableId().intValue()];
            	if (tableDef != null)
            	{
            		ci.tableName = tableDef.getName();
            		ci.tableId = getUniqueIdInstance(tableDef.getGuid());
            	}
            	
            	if (metaClass.getObjectType() != null)
            		ci.idmObjectType = metaClass.getObjectType();
            	if (metaClass.getSearchable() != null && metaClass.getSearchable().booleanValue())
            		ci.isSearchable = true;
            	if (metaClass.getSupportsDescendants() != null && metaClass.getSupportsDescendants().booleanValue())
            		ci.supportsDescendantProps = true;
            	if (metaClass.getUserCreatable() != null && metaClass.getUserCreatable().booleanValue())
            		ci.isUserCreatable = true;
            	if (metaClass.getPersistent() != null && metaClass.getPersistent().booleanValue())
            		ci.isPersistentClass = true;
            	if (metaClass.getSupportsSubclassesQuery() != null && metaClass.getSupportsSubclassesQuery().booleanValue())
            		ci.supportsSubclasses = true;
            	if (metaClass.getHidden() != null)
            	  ci.isHiddenClass = metaClass.getHidden();
            	if (metaClass.getAllowsSubclasses() != null && metaClass.getAllowsSubclasses().booleanValue())
            		ci.allowsSubclasses = true;
            	// The root-definition flag changes only when NotRoot is given; otherwise the
            	// ClassInfo default stands.
            	if (metaClass.getNotRoot() != null)
            	  ci.hasRootClassDefinition = !metaClass.getNotRoot();
            	// Only an explicit false marks the class dependent; null leaves it as is.
            	if (metaClass.getWsiAddressable() != null && !metaClass.getWsiAddressable().booleanValue())
            		ci.isDependent = true;
            	
            	ci.classDefClass = metaClass.getClassDefClass();
            	
            	ClassInfo templateCi = null;            	
            	// This stays null on the first load, so every property is built from the metadata
            	// then.
            	if (staticObjectStoreCache != null)
            		templateCi = staticObjectStoreCache.getClassInfo(ci.getClassId());
            	
            	// Process all the properties in this class
            	list = metaClass.getProperties().getProperty();            	
            	MetaProperty[] metaPropertyArray = new MetaProperty[list.size()];
                for (int idx = 0; idx<list.size(); idx++)
            	{                        	    
                	metaPropertyArray[idx] = (MetaProperty)list.get(idx);
            	}
            	for (int j2 = 0; j2 < metaPropertyArray.length; j2++)
            	{
            		PropertyInfo pi = null;
            		MetaProperty metaProp = metaPropertyArray[j2];
            		// The property template id must be a valid index into
            		// metaPropertyTemplateArray.
            		MetaPropertyTemplate propTemplate = metaPropertyTemplateArray[metaProp.getPropertyTemplateId()];

            		// When a static template class exists and the property is not customizable,
            		// the PropertyInfo is taken from the template by position j2. This relies on
            		// both class definitions listing their properties in the same order.
            		if (templateCi != null && !isCustomizableProperty(templateCi, propTemplate, metaProp))
            		{
            			pi = templateCi.getPropertyInfo(j2);
            		}
            		else
            		{
            			ColumnDef columnDef = (ColumnDef)columnDefMap.get(metaProp.getColumnId());
            			TableDef propTableDef = null;
            			if (columnDef != null && columnDef.getTableId() != null)
            				propTableDef = tableDefArray[columnDef.getTableId().intValue()];
            			
            			Id propIdVal = getUniqueIdInstance(propTemplate.getPropertyGuid());
            			pi = new PropertyInfo(propIdVal);

            			pi.aasymbolicPropertyName = propTemplate.getSymbolicName();
            			String sf = propTemplate.getSpecialFeatures();
            			// The feature name is matched without regard to case.
            			if (sf != null && sf.equalsIgnoreCase("Encrypted String"))
            				pi.isEncrypted = true;
            			pi.objectId = null;
            			pi.cardinality = Cardinality.getInstanceFromInt(propTemplate.getCardinality());
            			if (columnDef != null)
            			{
            				pi.columnId = getUniqueIdInstance(columnDef.getId());
            				pi.columnName = columnDef.getName();
            				// A null AllowsNull counts as a column that accepts nulls.
            				pi.isColumnNotNull = (columnDef.getAllowsNull() == null ? false : !columnDef.getAllowsNull());
            				pi.isColumnInUniqueIndex = uniqueIndexColumnSet.contains(columnDef.getId());
            			}
            			if (propTableDef != null)
            				pi.tableName = propTableDef.getName();
            			pi.dataType = propTemplate.getDatatype();
            			pi.defaultValue = com.fentanix.engine.metadatacache.StaticMetadataLoader.processDefaultValue(pi.dataType, metaProp.getDefaultValue());

            			switch (pi.dataType)
            			{
            			case 1:
            			case 8:
            				// if it exists, get the max size constraint
            				if (metaProp.getConstraintValue() != null)
            				{
            					int maxlen = PropConstraintsConsts.convertConstant(metaProp.getConstraintValue());
            					pi.setMaximumLength(Integer.valueOf(maxlen));
            				}
            				break;

            			case 2:
            			case 3:
            			case 4:
            			case 5:
            			case 6:
            				break;

            			case 7:
            				// For object-valued properties the default value holds the
            				// required class Id, not a real default value
            				if (pi.defaultValue != null)
            				{
            					// For this data type, processDefaultValue must yield an Id, or
            					// this cast fails.
            					pi.requiredClass = (Id) pi.defaultValue;
            					pi.defaultValue = null;
            				}
            				// Get the reflective property name
            				if (metaProp.getConstraintValue() != null)
            				{
            					pi.reflectivePropName = metaProp.getConstraintValue();
            					// Strips the 9-character "&dmaProp_" or the 8-character "&fnProp_"
            					// prefix, so "&fnProp_Foo" becomes "Foo". Any other form aborts
            					// the load.
            					if (pi.reflectivePropName.startsWith("&dmaProp_"))
            						pi.reflectivePropName = pi.reflectivePropName.substring(9).intern();
                                else
                                  if (pi.reflectivePropName.startsWith("&fnProp_"))
                                    pi.reflectivePropName = pi.reflectivePropName.substring(8).intern();
            					else
            						throw new com.fentanix.api.exception.EngineRuntimeException(
            								com.fentanix.api.exception.ExceptionCode.METADATA_REFLECTIVE_PROPERTY_INVALID,
            								new Object[] { metaProp.getConstraintValue(), ci.aasymbolicClassName, pi.aasymbolicPropertyName });
            				}
            				break;
            				
                          default:
                            {
                              // An unrecognized data type is only traced; the property is still
                              // built and added.
                              if (logger.isDetailTraceEnabled())
                              {
                                logger.traceDetail("Unrecognized dataType (" + pi.dataType +
                                    ") found for static property '" + pi.aasymbolicPropertyName + ")!");
                              }
                            }
            			}            			

            			pi.reflectiveProp = null;
            			if (pi.dataType == 6 || pi.dataType == 5)
            			{
            				if (metaProp.getConstraintValue() != null)
            				{
            					// The constraint value must have at least one character. For
            					// example, "&X" is looked up as "X".
            					String constName = metaProp.getConstraintValue().substring(1); // drop the leading character
            					PropertyConstraint pc = PropertyConstraint.getConstraint(constName);
            					if (pc == null)
            						logLoadWarning("Unknown constraint: " + metaProp.getConstraintValue());
            					else
            					{
            						if (pc.minValue != null)
            							pi.minimumValue = pc.minValue;
            						if (pc.maxValue != null)
            							pi.maximumValue = pc.maxValue;
            						if (pc.idVals != null)
            						{
            							pi.cvl = new ConstantValueList(null);
            							for (k = 0; k < pc.idVals.length; k++)
            								pi.cvl.addValue(pc.idVals[k]);
            						}
            						// If a constraint carries both id and integer values, this
            						// list replaces the id list built just above.
            						if (pc.intVals != null)
            						{
            							pi.cvl = new ConstantValueList(null);
            							for (k = 0; k < pc.intVals.length; k++)
            								pi.cvl.addValue(pc.intVals[k]);
            						}
            					}
            				}
            			}

            			// Add the localized display name and description
            			if (propTemplate.getName() != null) {
            				pi.propDisplayNameArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("PROP",
                                pi.aasymbolicPropertyName, "NAME");
            			}
            			if (propTemplate.getDescription() != null) {
            				pi.propDescTextArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("PROP",
                                pi.aasymbolicPropertyName, "DESC");
            			}

            			pi.isStatic = true;
            			if(metaProp.getIsReadOnly() != null && metaProp.getIsReadOnly().booleanValue())
            				pi.setSettability(3);
            			if(metaProp.getIsSelectable() != null && metaProp.getIsSelectable().booleanValue())
            				pi.isSelectable = true;
            			if(metaProp.getIsOrderable() != null && metaProp.getIsOrderable().booleanValue())
            				pi.isOrderable = true;
            			if(metaProp.getIsValueRequired() != null)
            				pi.setIsValueRequired(metaProp.getIsValueRequired());
            			if(metaProp.getIsHidden() != null && metaProp.getIsHidden().booleanValue())
            				pi.isHidden = true;
            			if(metaProp.getDynamicSystemProp() != null && metaProp.getDynamicSystemProp().booleanValue())
            				pi.isDynamicSystemProp = true;
            			if(metaProp.getListIsSet() != null && metaProp.getListIsSet().booleanValue())
            				pi.isListIsSet = true;
            			if(metaProp.getPersistentProperty() != null && metaProp.getPersistentProperty().booleanValue())
            				pi.persistenceType = 1;
            			if(metaProp.getNameProperty() != null && metaProp.getNameProperty().booleanValue())
            				pi.setIsNameProperty(true);
            			// This must follow the persistence assignment above. ClassDescription is
            			// always queryable, whatever its persistence or column.
            			if ((pi.isPersistentProperty() && pi.dataType != 1 && pi.cardinality != Cardinality.ENUM && metaProp.getColumnId() != null) ||
            					Constants.Prop_ClassDescription.equals(pi.getPrimaryId()))
            				pi.isQueryable = true;
            			
            			// This runs after the read-only check, so an explicit settability
            			// overrides the value 3 set for read-only properties.
            			if (metaProp.getSettability() != null)
            				pi.setSettability(metaProp.getSettability());
            			pi.idCvl = null;
            			if (metaProp.getModificationAccess() != null)
            				pi.modificationAccess = metaProp.getModificationAccess();
            			if (metaProp.getCopyToReservation() != null)
            				pi.copyToReservation = metaProp.getCopyToReservation();
            			if (metaProp.getAllowsForeignObject() != null)
            				pi.allowsForeignObject = metaProp.getAllowsForeignObject();
            			if (metaProp.getDeletionAction() != null)
            				pi.deletionAction = metaProp.getDeletionAction();
            			if (metaProp.getSecurityPropagation() != null)
            				pi.securityPropagation = metaProp.getSecurityPropagation();
            			if (metaProp.getRequiredAccess() != null)
            				pi.requiredAccess = metaProp.getRequiredAccess();
            			if (metaProp.getCbrPropagationType() != null)
            				pi.cbrPropagationType = metaProp.getCbrPropagationType();
            			
            			// This is called after every other field is set, so the volatile flag sees
            			// the final property state.
            			setVolatileFlag(ci, pi);

            			// Without a static cache yet, record the property definition
            			// so its Id can be found later from its symbolic name
            			if (staticObjectStoreCache == null)
            			{
            				staticProperties.putMember(pi);
            			}
            		}
            		// A rejected property only flags the load error, and loading continues with
            		// the next property.
            		if (ci.addPropertyInfo(pi))
            			cacheLoadError = true;
            	}
            	    
            	// The class is registered only after all its properties are added.
            	addClassInfo(ci, false);
            }
        }
        
        // After all classes are loaded, mark the CurrentVersion property of Document as persistent.
        ClassInfo ci = getCachedClassInfoByName("Document");
		PropertyInfo cpi = ci.getPropertyInfo("CurrentVersion");
		cpi.persistenceType = 1;
        
        // Set the security propagation of the Tail property on the relationship classes.
        ci = getCachedClassInfoByName("ContainmentRelationship");
		cpi = ci.getPropertyInfo("Tail");
		cpi.securityPropagation = 8;
		
        ci = getCachedClassInfoByName("Relationship");
		cpi = ci.getPropertyInfo("Tail");
		cpi.securityPropagation = 8;
        
        // For the SQL columns 'lock_token', 'lock_timeout', and 'lock_owner'
        ci = getCachedClassInfoByName("Versionable");
        cpi = ci.getPropertyInfo("LockToken");
        cpi.columnName = "lock_token";
        cpi = ci.getPropertyInfo("LockTimeout");
        cpi.columnName = "lock_timeout";
        cpi = ci.getPropertyInfo("LockOwner");
        cpi.columnName = "lock_owner";
		
        // The ClassDescriptions property of the ObjectStore class is an enumeration.
        ci = getCachedClassInfoByName("ObjectStore");
        if (ci != null)
        {
        	cpi = ci.getPropertyInfo("ClassDescriptions");
        	cpi.cardinality = Cardinality.ENUM;
        }
		
        // The ImmediateSubclassDescriptions property of the ClassDescription class is an enumeration.
        ci = getCachedClassInfoByName("ClassDescription");
        cpi = ci.getPropertyInfo("ImmediateSubclassDescriptions");
    	cpi.cardinality = Cardinality.ENUM;
    }
    
	/**
	*	Determines if a property can potentially be modified so as to vary 
	*   from its preloaded schema-based metadata definition.
	*   This method will provide the same result for a particular property
	*   regardless of context information (such as OS id), so one could 
	*   if need be just run this once per prop definition.
	*
	* @param ci
	* @param propTemplate
	* @param metaProp
	* @return true or false
	*/
	private static boolean isCustomizableProperty(ClassInfo ci, MetaPropertyTemplate propTemplate, MetaProperty metaProp)
	{
	    // A template class not stored in the database is never customizable, whatever the property
	    // flags say.
	    if (!(ci.isInDB())) 
	    {
            return false;
	    }  
			
		if (metaProp.getAllowsDefaultChange() != null && metaProp.getAllowsDefaultChange().booleanValue())
		{
			return true;  
		}

		// Properties of data type 8 are always treated as customizable.
		if (propTemplate.getDatatype() == 8)
		{
			return true;
		}
		
		// Since name default value varies based on class and locale, just say it is 
		// customizable from the beginning, so we needn't do quite so much extra work
		// on constructing the cached value.		
		if (propTemplate.getSymbolicName().equals("Name"))
		{
			return true;
		}
		
		return false;
	}
}
