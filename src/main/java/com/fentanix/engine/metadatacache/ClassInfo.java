/*
 * Caches one class's metadata: its identity and alias ids, flags, table info, localized names, and
 * its own and subclass properties, each findable by index, id or case-insensitive name. Callers
 * build an instance with the protected add/insert/replace methods and then read it through the
 * public getters. Several derived lists (marking-set properties, security-proxy properties,
 * audit-as properties, CBR-enabled properties) are built lazily on first read from the property
 * lists and then kept. Preprocessor and audit definitions are kept in lists that can be extended
 * with a superclass's entries, and clone rebuilds the property indexes so a copy can be changed
 * without touching the original's maps.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UtilityMap;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassInfo extends UtilityMap.SelfKeyedMember implements Serializable, Cloneable {
	private static final Logger logger = Logger.getLogger(ClassInfo.class,
			SubSystem.MetaDataCache);
	protected int iIndex;
	protected int numSuperClasses;

	private Id classId;

	protected String aasymbolicClassName;

	protected boolean isLoadedFromDB;
	protected boolean isStatic;
	protected Id superClassId;
	protected String[] superclassNames;
	protected Id tableId;
	protected String tableName;
	protected ClassInfo[] scopeClassInfos;
	protected int indexOfNameProperty;
	protected int idmObjectType;
	protected int groupId;
	protected boolean isSearchable;
	protected boolean supportsSubclasses;
	protected boolean supportsDescendantProps;
	protected boolean isUserCreatable;
	protected boolean isCBREnabled;
	protected boolean isPersistentClass;
	protected boolean isHiddenClass;
	protected boolean allowsSubclasses;
    protected boolean isRepositoryObject;
    protected boolean isDomainObject;
	protected Class retrieverClass;
	protected Class persisterClass;
	protected Class recoveryPersisterClass;
	protected Id defaultInstanceSecurityId;
	protected Id securityId;
	protected boolean isDependent;
	protected boolean isComplete;
	protected String classDefClass;
	protected Integer defaultRetentionPeriod;
	protected int retentionUnits;
	protected boolean hasValidSubclassProperties;
	protected boolean hasRootClassDefinition; 
	private HashMap propertiesById;
	/**
	 * Transient, so default serialization does not write this map, unlike the id map and index
	 * list next to it.
	 */
	private transient CaseInsensitiveMap propertiesBySymbolicName;
	private ArrayList propertiesByIndex;
	private ArrayList subClassIds;
    /**
     * Slot 0 always holds the class id (the constructor adds it first), which changeClassId relies
     * on when it overwrites that slot.
     */
    private ArrayList aliasClassIds;
	/**
	 * The three subclass property collections start null and must be created before
	 * addSubClassProperty is used; the getters only read them while hasValidSubclassProperties is
	 * true.
	 */
	protected ArrayList subClassPropertiesByIndex;
	protected transient CaseInsensitiveMap subClassPropertiesBySymbolicName;
	protected HashMap subClassPropertiesById;
	/**
	 * The marking-set and security-proxy counts start at -1, meaning not yet computed; the getNum
	 * methods fill them and their lists on first call.
	 */
	private int numMarkingSets;
	private int numMarkingSetsInSubclasses;
	private ArrayList markingSetProperties;
	private int numFullSecurityProxies;
	private int numFullSecurityProxiesInSubclasses;
	private ArrayList fullSecurityProxiesProperties;
	private int numPartialSecurityProxies;
	private int numPartialSecurityProxiesInSubclasses;
	private ArrayList partialSecurityProxiesProperties;
	protected LocaleString[] classDisplayNameArray;
	protected LocaleString[] classDescTextArray;
	protected ArrayList auditDefinitions;
    protected ArrayList changePreprocessorDefinitions;
    /**
     * Number of change preprocessor definitions at the front of the list that were copied from the
     * superclass; the rest are this class's own.
     */
    private int numInheritedCPDs;
    protected ArrayList textPreprocessorDefinitions;
    private int numInheritedTPDs;
	protected Id[] nameProperties;
	private ArrayList cbrEnabledProperties;
	private ArrayList<PropertyInfo> auditAsProperties;
    /** key is the column name, value is the table name */
    protected HashMap<String,String> slicedColumns;
    /** indicates sliced columns exist */
    protected boolean hasSlicedColumns;
    /** key is the column name, value is the table name */
    protected HashMap<String,String> virtualColumns;
    /** indicates virtual columns exist */
    protected boolean hasVirtualColumns;
    /**
     * True if this class supports marking for deletion.
     */
    protected boolean supportsIsMarkedForDeletion;

	private static final long serialVersionUID = 349853603020216966L;

	/**
	 * Starts from super.clone and then gives the copy fresh property maps filled with cloned
	 * PropertyInfo objects, so later changes to the copy's properties do not reach the original.
	 * Any Throwable is wrapped in an EngineRuntimeException.
	 */
	public Object clone() {
		try {
			ClassInfo newCi = (ClassInfo)super.clone();
			newCi.subClassIds = new ArrayList(this.subClassIds); 
	        newCi.aliasClassIds = new ArrayList(this.aliasClassIds); 
	        newCi.propertiesById = new HashMap();
	        newCi.propertiesBySymbolicName = new CaseInsensitiveMap();
	        newCi.propertiesByIndex = new ArrayList();
	        // addPropertyInfo registers each clone under its primary id and name; the loop below
	        // then adds alias ids from index 1 onward to the id map.
	        for( int i = 0; i < this.getNumProperties(); i++ ) {
	        	PropertyInfo pi = this.getPropertyInfo(i);
	        	PropertyInfo newPi = (PropertyInfo)pi.clone();
	        	newCi.addPropertyInfo( newPi );
	        	for( int alias = 1; alias < newPi.getNumAliasIds(); alias++ ) {
	        		Id aliasId = newPi.getAliasId(alias);
	        		newCi.propertiesById.put(aliasId, newPi);
	        	}
	        }
	        int subProps = this.getNumSubClassProperties();
	        // With no subclass properties the subclass maps are left as super.clone set them.
	        if( subProps != 0 ) {
	        	newCi.subClassPropertiesByIndex = new ArrayList();
	        	newCi.subClassPropertiesBySymbolicName = new CaseInsensitiveMap();
	        	newCi.subClassPropertiesById = new HashMap();
	        	for( int i = 0; i < subProps; i++ ) {
		        	PropertyInfo pi = this.getSubClassProperty(i);
		        	PropertyInfo newPi = (PropertyInfo)pi.clone();
		        	// addSubClassProperty registers every alias id of the clone, so no separate
		        	// alias loop is needed here.
		        	newCi.addSubClassProperty(newPi, "ignore");	        		
	        	}
	        }
	        // Each audit-as entry is looked up by primary id in the copy's id map, so the copy's
	        // list points at the cloned properties rather than the original's.
	        if( this.auditAsProperties != null && this.auditAsProperties.size() > 0) {
	        	newCi.auditAsProperties = new ArrayList();
	        	for( int i = 0; i < this.auditAsProperties.size();i++) {
	        		PropertyInfo pi = this.auditAsProperties.get(i);
	        		pi = (PropertyInfo)newCi.propertiesById.get(pi.getPrimaryId());
	        		newCi.auditAsProperties.add(pi);
	        	}
	        }
	        return newCi;
		}
		catch( Throwable t ) {
			throw new EngineRuntimeException(t,ExceptionCode.E_UNEXPECTED_EXCEPTION,null);
		}
	}

	/**
	 * The symbolic class name serves as this member's key.
	 */
	public Object getMembershipKey() {
		return this.aasymbolicClassName;
	}

    public PropertyInfo getMarkingSetProperty(int index) {
        return (PropertyInfo) markingSetProperties.get(index);
    }
    
    public PropertyInfo getFullSecurityProxyProperty(int index) {
    	return (PropertyInfo) fullSecurityProxiesProperties.get(index);
    }

    public PropertyInfo getPartialSecurityProxyProperty(int index) {
    	return (PropertyInfo) partialSecurityProxiesProperties.get(index);
    }    

    /**
     * On first call, scans own properties and then subclass properties for a non-null marking-set
     * id, storing own matches first in the list. Example: 2 own matches and 1 subclass match give
     * numMarkingSets 2 and numMarkingSetsInSubclasses 3, so index 2 of getMarkingSetProperty is
     * the subclass one. The result is computed once; properties added later do not change it.
     */
    public int getNumMarkingSetProperties(boolean includeSubclasses) {
    	if (numMarkingSetsInSubclasses < 0) {
    		ArrayList tmpMarkSet = new ArrayList();
    		int tmpNumMarkingSets=0;
    		for( int i=0; i < getNumProperties(); i++ ) {
    			PropertyInfo pi = getPropertyInfo( i );
    			if (pi.getMarkingSetId() != null) {
    				tmpNumMarkingSets++;
    				tmpMarkSet.add(pi);
    			}    			
    		}
    		int tmpNumMarkingSetsInSubclasses = tmpNumMarkingSets;
    		for( int i=0; i < getNumSubClassProperties(); i++ ) {
    			PropertyInfo pi = getSubClassProperty( i );
    			if (pi.getMarkingSetId() != null) {
    				tmpNumMarkingSetsInSubclasses++;
    				tmpMarkSet.add(pi);
    			}    			
    		}
    		this.markingSetProperties = tmpMarkSet;
    		this.numMarkingSets = tmpNumMarkingSets;
    		this.numMarkingSetsInSubclasses = tmpNumMarkingSetsInSubclasses;
    	}	
    	if (includeSubclasses)
    		return this.numMarkingSetsInSubclasses;
    	else
    		return this.numMarkingSets;
    }

    /**
     * Same lazy scheme as getNumMarkingSetProperties, selecting properties whose security
     * propagation value equals 8; own matches come before subclass matches in the list read by
     * getFullSecurityProxyProperty.
     */
    public int getNumFullSecurityProxies(boolean includeSubclasses) {
    	if (numFullSecurityProxiesInSubclasses < 0) {
    		ArrayList tmpProps = new ArrayList();
    		int tmpNumSecurityPropagations=0;
    		for( int i=0; i < getNumProperties(); i++ ) {
    			PropertyInfo pi = getPropertyInfo( i );
    			if (pi.getSecurityPropagation() == 8) {
    				tmpNumSecurityPropagations++;
    				tmpProps.add(pi);
    			}    			
    		}
    		int tmpNumSecurityPropagationsInSubclasses = tmpNumSecurityPropagations;
    		for( int i=0; i < getNumSubClassProperties(); i++ ) {
    			PropertyInfo pi = getSubClassProperty( i );
    			if (pi.getSecurityPropagation() == 8) {
    				tmpNumSecurityPropagationsInSubclasses++;
    				tmpProps.add(pi);
    			}    			
    		}
    		this.fullSecurityProxiesProperties = tmpProps;
    		this.numFullSecurityProxies = tmpNumSecurityPropagations;
    		this.numFullSecurityProxiesInSubclasses = tmpNumSecurityPropagationsInSubclasses;
    	}	
    	if (includeSubclasses)
    		return this.numFullSecurityProxiesInSubclasses;
    	else
    		return this.numFullSecurityProxies;
    }

    /**
     * Same lazy scheme, selecting properties whose security propagation value equals 2, for
     * getPartialSecurityProxyProperty.
     */
    public int getNumPartialSecurityProxies(boolean includeSubclasses) {
    	if (numPartialSecurityProxiesInSubclasses < 0) {
    		ArrayList tmpProps = new ArrayList();
    		int tmpNumSecurityPropagations=0;
    		for( int i=0; i < getNumProperties(); i++ ) {
    			PropertyInfo pi = getPropertyInfo( i );
    			if (pi.getSecurityPropagation() == 2) {
    				tmpNumSecurityPropagations++;
    				tmpProps.add(pi);
    			}    			
    		}
    		int tmpNumSecurityPropagationsInSubclasses = tmpNumSecurityPropagations;
    		for( int i=0; i < getNumSubClassProperties(); i++ ) {
    			PropertyInfo pi = getSubClassProperty( i );
    			if (pi.getSecurityPropagation() == 2) {
    				tmpNumSecurityPropagationsInSubclasses++;
    				tmpProps.add(pi);
    			}    			
    		}
    		this.partialSecurityProxiesProperties = tmpProps;
    		this.numPartialSecurityProxies = tmpNumSecurityPropagations;
    		this.numPartialSecurityProxiesInSubclasses = tmpNumSecurityPropagationsInSubclasses;
    	}	
    	if (includeSubclasses)
    		return this.numPartialSecurityProxiesInSubclasses;
    	else
    		return this.numPartialSecurityProxies;
    }
    

	/**
	 * Sets every field to its default before storing the class id; the -1 counts mark the lazy
	 * caches as empty, and hasValidSubclassProperties starts true.
	 */
	protected ClassInfo( Id classId ) {
		super();
		this.iIndex = 0;
		this.numSuperClasses = 0;
		this.classId = null;
		this.aasymbolicClassName = null;
		this.isLoadedFromDB = false;
		this.isStatic = false;
		this.superClassId = null;
		this.superclassNames = null;
		this.tableId = null;
		this.tableName = null;
		this.scopeClassInfos = null;
		this.indexOfNameProperty = -1;
		this.idmObjectType = 0;
		this.groupId = -1;
		this.isSearchable = false;
		this.supportsSubclasses = false;
		this.supportsDescendantProps = false;
		this.isUserCreatable = false;
		this.isCBREnabled = false;
		this.isPersistentClass = false;
		this.isHiddenClass = false;
		this.allowsSubclasses = false;
	    this.isRepositoryObject = true;
	    this.isDomainObject = false;
		this.retrieverClass = null;
		this.persisterClass = null;
		this.recoveryPersisterClass = null;
		this.defaultInstanceSecurityId = null;
		this.securityId = null;
		this.isDependent = false;
		this.isComplete = false; 
		this.classDefClass = null;
		this.defaultRetentionPeriod = null;
		this.retentionUnits = 2;
		this.hasValidSubclassProperties = true;
		this.hasRootClassDefinition = false;
		this.propertiesById = new HashMap();
		this.propertiesBySymbolicName =  new CaseInsensitiveMap();
		this.propertiesByIndex = new ArrayList();
		this.subClassIds = new ArrayList();
		this.aliasClassIds = new ArrayList(1);
		this.subClassPropertiesByIndex = null;
		this.subClassPropertiesBySymbolicName = null;
		this.subClassPropertiesById = null;
		this.numMarkingSets = -1;
		this.numMarkingSetsInSubclasses = -1;
		this.markingSetProperties = null;
		this.numFullSecurityProxies = -1;
		this.numFullSecurityProxiesInSubclasses = -1;
		this.fullSecurityProxiesProperties = null;
		this.numPartialSecurityProxies = -1;
		this.numPartialSecurityProxiesInSubclasses = -1;
		this.partialSecurityProxiesProperties = null;
		this.classDisplayNameArray = null;
		this.classDescTextArray = null;
		this.auditDefinitions = null;
		this.changePreprocessorDefinitions = null;
		this.numInheritedCPDs = 0;
        this.textPreprocessorDefinitions = null;
        this.numInheritedTPDs = 0;
		this.nameProperties = null;
		this.cbrEnabledProperties = null;
		this.auditAsProperties = null;
        this.slicedColumns = null;
        this.hasSlicedColumns = false;
        this.virtualColumns = null;
        this.hasVirtualColumns = false;
        this.supportsIsMarkedForDeletion = false;
        
		this.classId = classId;
        // Makes the class id alias slot 0.
        addAliasId(classId);

	}


	public Id getClassId() {
		return this.classId;
	}


	/**
	 * Removes the property from the index list, every one of its alias ids from the id map, and
	 * its name from the name map, so no lookup still finds it.
	 */
	protected void removePropertyInfo( int index ) {
		PropertyInfo pi = (PropertyInfo)this.propertiesByIndex.remove(index);
		for( int i = 0; i < pi.getNumAliasIds(); i++ ) {
			Id id = pi.getAliasId(i);
			this.propertiesById.remove(id);
		}
		this.propertiesBySymbolicName.remove(pi.getSymbolicPropertyName());
	}


	protected void removeSubClassPropertyInfo( int index ) {
		PropertyInfo pi = (PropertyInfo)this.subClassPropertiesByIndex.remove(index);
		for( int i = 0; i < pi.getNumAliasIds(); i++ ) {
			Id id = pi.getAliasId(i);
			this.subClassPropertiesById.remove(id);
		}
		this.subClassPropertiesBySymbolicName.remove(pi.getSymbolicPropertyName());
	}


	/**
	 * Keeps alias slot 0 in step with the new class id; hasAlias then matches the new id and no
	 * longer the old one.
	 */
	protected void changeClassId( Id newClassId ) {
		this.classId = newClassId;
        this.aliasClassIds.set(0, newClassId);
	}


	public Id getSuperClassId() {
		return this.superClassId;
	}

    public String getClassDefClass() {
        return this.classDefClass;
    }

	public int getNumSubClasses() {
		return this.subClassIds.size();
	}


	public Id getSubClassId( int index ) {
		return (Id)this.subClassIds.get(index);
	}


	public String getSymbolicClassName() {
		return this.aasymbolicClassName;
	}


	public String getTableName() {
		return this.tableName;
	}


	/**
	 * With no scope array every index yields this instance itself; otherwise the index must be
	 * within the array.
	 */
	public ClassInfo getScopeClassInfo( int index ) {
		if( this.scopeClassInfos == null ) {
			return this;
		}
		else {
			return this.scopeClassInfos[index];
		}
	}


	public boolean isStatic() {
		return this.isStatic;
	}


	public int getNumProperties() {
		return this.propertiesByIndex.size();
	}


	/**
	 * Treats own and subclass properties as one sequence: indexes below the own count read own
	 * properties, higher ones read the subclass list. Example: with 5 own properties, index 7
	 * returns subclass property 2.
	 */
	public PropertyInfo getAnyProperty( int index ) {
		if( index < this.propertiesByIndex.size() ) {
			return (PropertyInfo)this.propertiesByIndex.get(index);
		} else {
			return (PropertyInfo)this.subClassPropertiesByIndex.get(index - this.propertiesByIndex.size());
		}
	}


	public int getNumAnyProperties() {
		return getNumProperties() + getNumSubClassProperties();
	}


	public Id getTableId() {
		return this.tableId;
	}


	public boolean isAllowsSubclasses() {
		return this.allowsSubclasses;
	}


	public int getIdmObjectType() {
		return this.idmObjectType;
	}


	public int getGroupId() {
		return this.groupId;
	}


	/**
	 * False only when groupId is 13 and the class id is none of User, Group and SecurityPrincipal.
	 */
	public boolean isPermittedAsOVP() {
		return( (this.groupId != 13) ||
				this.classId.equals(Constants.Class_User) || this.classId.equals(Constants.Class_Group) ||
				this.classId.equals(Constants.Class_SecurityPrincipal) );
	}


	public int getIndexOfNameProperty() {
		return this.indexOfNameProperty;
	}


	public boolean isHiddenClass() {
		return this.isHiddenClass;
	}


	public boolean isPersistentClass() {
		return this.isPersistentClass;
	}


	public boolean isSearchable() {
		return this.isSearchable;
	}


	public boolean isUserCreatable() {
		return this.isUserCreatable;
	}


	public boolean isSupportsDescendantProps() {
		return this.supportsDescendantProps;
	}


	public boolean isSupportsSubclasses() {
		return this.supportsSubclasses;
	}

	/**
	 * True for any non-static class, and for a static class only when it has a class definition
	 * class.
	 */
	public boolean isInDB() {
		return !this.isStatic || this.classDefClass != null;
	}

	public PropertyInfo getPropertyInfoNoError(Id primary_Id) {
		return (PropertyInfo)this.propertiesById.get(primary_Id);
	}
	
	/**
	 * Unlike getPropertyInfoNoError, an unknown id raises E_BAD_PROPERTYID naming the id and this
	 * class.
	 */
	public PropertyInfo getPropertyInfo( Id primary_Id ) {
		PropertyInfo pi = (PropertyInfo)this.propertiesById.get(primary_Id);
		if( pi == null ) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PROPERTYID,new Object[] {primary_Id.toString(),this.aasymbolicClassName});
		}
		return pi;
	}


	/**
	 * A name wrapped in braces is parsed as an Id and looked up in the id map (primary and alias
	 * ids); any other string is looked up by name, ignoring case.
	 */
	public PropertyInfo getPropertyInfoNoError( String propertyName ) {
        if(propertyName.charAt(0) == '{' && propertyName.charAt(propertyName.length() - 1) == '}')
        {
            return (PropertyInfo)this.propertiesById.get(new Id(propertyName));
        }else{
            return (PropertyInfo)this.propertiesBySymbolicName.get(propertyName);
        }
	}


	public PropertyInfo getPropertyInfo( String propertyName ) {
		PropertyInfo pi = getPropertyInfoNoError(propertyName);
		if( pi == null ) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PROPERTYID,new Object[] {propertyName,this.aasymbolicClassName});
		}
		return pi;
	}


	/**
	 * Out-of-range indexes raise E_BAD_PROPERTYID with the index and current count, for example
	 * "#7 (of 5)".
	 */
	public PropertyInfo getPropertyInfo( int index ) {
		if ((index < 0) || (index >= this.propertiesByIndex.size())) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PROPERTYID,new Object[] {("#" + index + " (of " + this.propertiesByIndex.size() + ")"),this.aasymbolicClassName});
		}
		PropertyInfo pi = (PropertyInfo)this.propertiesByIndex.get(index);
		if( pi == null ) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PROPERTYID,new Object[] {("#" + index),this.aasymbolicClassName});
		}
		return pi;
	}
	
	/**
	 * Linear scan of own properties, comparing the given text case-insensitively with each
	 * property's display name for the operative locale of the current call. Properties with no
	 * display names are skipped; the first match wins and null means none matched.
	 */
	public PropertyInfo getPropertyInfoByDisplayNameNoError(String displayName){
		PropertyInfo piReturn = null;
		int localeIndex = CallState.getCallContext().getExecutionValues().getOperativeLocaleIndex();
		for (int i = 0; i < getNumProperties(); i++) {
			PropertyInfo pi =getPropertyInfo(i);
			if( pi.propDisplayNameArray != null && 
				displayName.equalsIgnoreCase(getLocalizedText(localeIndex, pi.propDisplayNameArray))){
				piReturn = pi;
				break;
			}
		}
		return piReturn;
	}
	
	/**
	 * Same search as getPropertyInfoByDisplayNameNoError, over the subclass properties.
	 */
	public PropertyInfo getSubClassPropertyInfoByDisplayNameNoError(String displayName){
		PropertyInfo piReturn = null;
		int localeIndex = CallState.getCallContext().getExecutionValues().getOperativeLocaleIndex();
		for (int i = 0; i < getNumSubClassProperties(); i++) {
			PropertyInfo pi =getSubClassProperty(i);
			if( pi.propDisplayNameArray!= null && 
				displayName.equalsIgnoreCase(getLocalizedText(localeIndex, pi.propDisplayNameArray))){
				piReturn = pi;
				break;
			}
		}
		return piReturn;
	}

	/**
	 * Returns null for a null array; otherwise picks an entry using the operative locale index of
	 * the current call context.
	 */
	static LocaleString getEffectiveLocaleString(LocaleString[] localizedStrings)
	  {
	    if (localizedStrings == null)
	      return null;

	    ExecutionValues ev = CallState.getCallContext().getExecutionValues();
	    int index = ev.getOperativeLocaleIndex();
	    return getLocaleString(index, localizedStrings);
	  }

	  /**
	   * Entries up to the supported-language count are indexed by locale index; any extra entries
	   * beyond it are searched for one whose language matches the current user's locale language.
	   * Example: 3 supported languages and an array of 5 check indexes 3 and 4, and the first
	   * match replaces the default index.
	   */
	  private static LocaleString getLocaleString(int defaultIndex, LocaleString[] localizedStrings) {
	    int index = defaultIndex;
	    int numSupportedLanguages = SupportedLocales.languagesSupported().length;
	    if (localizedStrings.length > numSupportedLanguages) {
	      String userLang = UserContext.get().getLocale().getLanguage()
	        .toLowerCase();

	      for (int i = numSupportedLanguages; i < localizedStrings.length; i++) {
	        if (localizedStrings[i].lang.equals(userLang)) {
	          index = i;
	          break;
	        }
	      }
	    }

	    return localizedStrings[index];
	  }

	  /**
	   * Returns the chosen entry's text, or null when that entry is null.
	   */
	  private static String getLocalizedText(int defaultIndex, LocaleString[] localizedStrings)
	  {
	    LocaleString ls = getLocaleString(defaultIndex, localizedStrings);

	    if (ls != null)
	      return ls.text;

	    return null;
	  }


	public LocaleString[] getDisplayNames() {
		return this.classDisplayNameArray;
	}

	public LocaleString getEffectiveDisplayName() {
		return getEffectiveLocaleString(this.classDisplayNameArray);
	}


	public LocaleString[] getDescriptiveTexts() {
		return this.classDescTextArray;
	}

	public LocaleString getEffectiveDescriptiveText() {
		return getEffectiveLocaleString(this.classDescTextArray);
	}


	/**
	 * Appends at the end, so no existing name-property index shifts.
	 */
	protected boolean addPropertyInfo( PropertyInfo pi ) {
		return insertPropertyInfo(this.propertiesByIndex.size(),pi);
	}


	/**
	 * Returns true when the primary id (other than the zero id) or the name is already registered;
	 * the warning is logged but the property is still inserted and replaces the earlier map
	 * entries.
	 */
	protected boolean insertPropertyInfo( int index, PropertyInfo pi ) {
		// Add the property to the indexes
		boolean retval = false;
		if ( this.propertiesById.containsKey(pi.getPrimaryId()) 
				&& !pi.getPrimaryId().equals(ObjectStoreCache.zeroId) )
		{
			logger.warn("***Duplicate property id.  Property id " +
				pi.getPrimaryId().toString() + " name " + 
				pi.getSymbolicPropertyName() + " on class " + 
				getSymbolicClassName());
			retval = true;
		}
		if ( this.propertiesBySymbolicName.containsKey(pi.getSymbolicPropertyName()) ){
			logger.warn("***Duplicate property name.  Property name " +
				pi.getSymbolicPropertyName() + " conflicts with " +
				((PropertyInfo)this.propertiesBySymbolicName.get(pi.getSymbolicPropertyName())).getSymbolicPropertyName() +
				" on class " + getSymbolicClassName());
			retval = true;
		}
		// Keeps indexOfNameProperty pointing at the same property when insertion shifts later
		// entries. Example: name property at 3, 5 properties, insert at 2 gives 4; inserting at
		// index 5 leaves it unchanged.
		if( (this.propertiesByIndex.size() > index) && (this.indexOfNameProperty >= index) ) {
			this.indexOfNameProperty++ ;
		}
		if( pi.isNameProperty() ) {
			this.indexOfNameProperty = index;
		}
		this.propertiesById.put( pi.getPrimaryId(), pi );
		this.propertiesBySymbolicName.putMember(pi);
		this.propertiesByIndex.add(index,pi);
		return retval;
	}


	/**
	 * Overwrites the list slot and adds the new property to both maps; entries of the property
	 * previously at that index are not removed from the maps here.
	 */
	protected void replacePropertyInfo( int index, PropertyInfo pi ) {
		this.propertiesById.put( pi.getPrimaryId(), pi );
		this.propertiesBySymbolicName.putMember(pi);
		this.propertiesByIndex.set(index,pi);
	}


	/**
	 * Rejects an alias that is already a key in the id map, then checks the property is registered
	 * under its primary id before adding the alias entry.
	 */
	protected void addAliasedPropertyInfo( Id aliasId, PropertyInfo pi ) {
		if( this.propertiesById.containsKey(aliasId) ) {
			throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_PROP_ALIAS,new Object[] {aliasId.toString(),pi.getSymbolicPropertyName()});
		}
		if( this.getPropertyInfo(pi.getPrimaryId()) == null ) {
			throw new EngineRuntimeException(ExceptionCode.METADATA_PRIMARY_ID_NULL,pi.getSymbolicPropertyName());
		}
		this.propertiesById.put( aliasId, pi );
	}


	/**
	 * Adds the subclass id only if not already listed, so repeated calls for the same subclass
	 * keep one entry.
	 */
	protected void addSubClassId ( ClassInfo subClassInfo ) {
        for (int ii = 0; ii < this.getNumSubClasses(); ii++) {
            if (this.getSubClassId(ii).equals(subClassInfo.classId))
                // Already exists
                return;
        }

        this.subClassIds.add(subClassInfo.classId);
    }


	/**
	 * A property with the same name and primary id as one already present is skipped; otherwise it
	 * is appended and every alias id is mapped to it. The subclassname argument is not used.
	 */
	protected void addSubClassProperty( PropertyInfo pi, String subclassname ) {
         // Skip a property already present with the same name and primary id.
         PropertyInfo pi2 = (PropertyInfo)this.subClassPropertiesBySymbolicName.get(pi.getSymbolicPropertyName());
         if ((pi2 != null) && pi2.getPrimaryId().equals(pi.getPrimaryId()))
             return;
         
		this.subClassPropertiesByIndex.add(pi);
		this.subClassPropertiesBySymbolicName.putMember(pi);
		for( int i = 0; i < pi.getNumAliasIds(); i++ ) {
			Id id = pi.getAliasId(i);
			this.subClassPropertiesById.put(id,pi);
		}
	}


	/**
	 * Does nothing if the property already carries the alias; throws if the alias maps to a
	 * different subclass property. Otherwise the alias is recorded both in the id map and on the
	 * property itself.
	 */
	protected void addSubclassPropertyAlias( PropertyInfo targetPi, Id aliasId ) {
		for( int i = 0; i < targetPi.getNumAliasIds(); i++ ) {
			if( targetPi.getAliasId(i).equals(aliasId) ) {
				return;
			}
		}
		PropertyInfo tmpPi = (PropertyInfo)this.subClassPropertiesById.get(aliasId);
		if( (tmpPi != null) && (tmpPi != targetPi) ) {
			throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_PROP_ALIAS,new Object[] {aliasId,targetPi.getSymbolicPropertyName()});
		}
		this.subClassPropertiesById.put(aliasId,targetPi);
		targetPi.addAliasId(aliasId);
	}


	/**
	 * Removes the property from all three subclass collections, including every alias id.
	 */
	protected void removeSubclassProperty( int index ) {
		PropertyInfo pi = (PropertyInfo)this.subClassPropertiesByIndex.remove(index);
		this.subClassPropertiesBySymbolicName.remove(pi.getSymbolicPropertyName());
		for( int i = 0; i < pi.getNumAliasIds(); i++ ) {
			Id id = pi.getAliasId(i);
			this.subClassPropertiesById.remove(id);
		}
	}


	/**
	 * Reports 0 while hasValidSubclassProperties is false, so the loops elsewhere that use this
	 * count skip subclass properties.
	 */
	public int getNumSubClassProperties() {
		if( !this.hasValidSubclassProperties ) {
			return 0;
		}
		else {
			return this.subClassPropertiesByIndex.size();
		}
	}


	/**
	 * Strings that Id.asIdOrNull can parse are looked up by id, everything else by
	 * case-insensitive name; null while subclass properties are marked invalid.
	 */
	public PropertyInfo getSubClassProperty( String symbolicNameOrId ) {
		if( !this.hasValidSubclassProperties ) {
			return null;
		}
		else {
			Id id = Id.asIdOrNull(symbolicNameOrId);
			if( id != null ) {
				return getSubClassProperty(id);
			}
			else {
				return (PropertyInfo)this.subClassPropertiesBySymbolicName.get(symbolicNameOrId);
			}
		}
	}


	public PropertyInfo getSubClassProperty( Id primaryId ) {
		if( !this.hasValidSubclassProperties ) {
			return null;
		}
		else {
			return (PropertyInfo)this.subClassPropertiesById.get(primaryId);
		}
	}


	public PropertyInfo getSubClassProperty( int index ) {
		if( !this.hasValidSubclassProperties ) {
			return null;
		}
		else {
			return (PropertyInfo)this.subClassPropertiesByIndex.get(index);
		}
	}


	protected void addAliasId( Id aliasClassId ) {
		this.aliasClassIds.add(aliasClassId);
	}


	public boolean hasAlias(Id idTest) {
		return this.aliasClassIds.contains(idTest);
	}


	public int getNumAliasIds() {
		return this.aliasClassIds.size();
	}


	public Id getAliasId(int index) {
		return (Id)this.aliasClassIds.get(index);
	}


	public Class getPersisterClass() {
		return this.persisterClass;
	}

    public Class getRecoveryPersisterClass() {
        return this.recoveryPersisterClass;
    }

	public Class getRetrieverClass() {
		return this.retrieverClass;
	}


	protected int getNumSuperClasses() {
		return this.numSuperClasses;
	}


	public Id getDefaultInstanceSecurityId() {
		return this.defaultInstanceSecurityId;
	}    


	public Id getSecurityId() {
		return this.securityId;
	}


	public boolean isDependent() {
		return this.isDependent;
	}

	public boolean hasRootClassDefinition() {
		return this.hasRootClassDefinition;
	}

    public boolean isRepositoryObject() {
        return this.isRepositoryObject;
    }

    public boolean isDomainObject() {
        return this.isDomainObject;
    }

	
	/**
	 * Passes the table count to every own and subclass property and then clears the class's single
	 * table id and name.
	 */
	protected void handleMultipleDatabaseTables( int tableCount ) {
		// Let every property handle the multiple tables
		for( int i = 0; i < getNumProperties(); i++ ) {
			PropertyInfo pi = getPropertyInfo(i);
			pi.handleMultipleDatabaseTables(tableCount);
		}
		for( int i = 0; i < getNumSubClassProperties(); i++ ) {
			PropertyInfo pi = getSubClassProperty(i);
			pi.handleMultipleDatabaseTables(tableCount);
		}
		// Unassign the primary table
		this.tableId = null;
		this.tableName = null;
	}


	public Id[] getNameProperties() {
		return this.nameProperties;
	}


	public int getNumChangePreprocessorDefinitions() {
		if (this.changePreprocessorDefinitions == null)
			return 0;
		return this.changePreprocessorDefinitions.size();
	}


	public ChangePreprocessorDefinition getChangePreprocessorDefinition(int index) {
		return (ChangePreprocessorDefinition) this.changePreprocessorDefinitions.get(index);
	}
	

	protected void addChangePreprocessorDefinition(ChangePreprocessorDefinition ad) {
		if (this.changePreprocessorDefinitions == null)
			this.changePreprocessorDefinitions = new ArrayList();
		this.changePreprocessorDefinitions.add(ad);
	}

	/**
	 * Copies only the superclass's own definitions (those after its inherited ones), inserting
	 * from the last down at position 0 so they keep their order and sit before this class's
	 * entries. Example: superclass with 2 inherited and 3 own (size 5) inserts indexes 4, 3, 2,
	 * giving s2, s3, s4 first and raising numInheritedCPDs by 3.
	 */
	protected void addInheritedChangePreprocessorDefinitions(ClassInfo superClass) {
		int numSuperCPDs = superClass.getNumChangePreprocessorDefinitions();
		if ((numSuperCPDs> 0) && (numSuperCPDs > superClass.numInheritedCPDs)){
			// Insert the inherited change preprocessors before the current class's own definitions.
			for (int i = numSuperCPDs - 1; i >= superClass.numInheritedCPDs; i--){
				if (this.changePreprocessorDefinitions == null)
					this.changePreprocessorDefinitions = new ArrayList();
				this.changePreprocessorDefinitions.add(0,superClass.getChangePreprocessorDefinition(i));		//Insert to front of list
				this.numInheritedCPDs++;
			}
		} 
	}

	  public int getNumTextPreprocessorDefinitions()
	  {
	    if (this.textPreprocessorDefinitions == null) {
	      return 0;
	    }
	    return this.textPreprocessorDefinitions.size();
	  }

	  public TextPreprocessorDefinition getTextPreprocessorDefinition(int index)
	  {
	    return (TextPreprocessorDefinition)this.textPreprocessorDefinitions.get(index);
	  }

	  protected void addTextPreprocessorDefinition(TextPreprocessorDefinition ad) {
	    if (this.textPreprocessorDefinitions == null) {
	      this.textPreprocessorDefinitions = new ArrayList();
	    }
	    this.textPreprocessorDefinitions.add(ad);
	  }

	  /**
	   * Same scheme as addInheritedChangePreprocessorDefinitions, for text preprocessor
	   * definitions and numInheritedTPDs.
	   */
	  protected void addInheritedTextPreprocessorDefinitions(ClassInfo superClass)
	  {
	    int numSuperCPDs = superClass.getNumTextPreprocessorDefinitions();
	    if ((numSuperCPDs > 0) && (numSuperCPDs > superClass.numInheritedTPDs))
	    {
	      for (int i = numSuperCPDs - 1; i >= superClass.numInheritedTPDs; i--)
	      {
	        if (this.textPreprocessorDefinitions == null)
	          this.textPreprocessorDefinitions = new ArrayList();
	        this.textPreprocessorDefinitions.add(0, superClass.getTextPreprocessorDefinition(i));
	        this.numInheritedTPDs += 1;
	      }
	    }
	  }

	public int getNumAuditDefinitions() {
		if (this.auditDefinitions == null)
			return 0;
		return this.auditDefinitions.size();
	}

	public AuditDefinition getAuditDefinition(int index) {
		return (AuditDefinition) this.auditDefinitions.get(index);
	}
	

	/**
	 * Duplicate event ids are still added; when moderate tracing is on and the list already
	 * exists, each earlier definition with the same event id produces a trace line.
	 */
	protected void addAuditDefinition(AuditDefinition ad) {
		if (this.auditDefinitions == null)
			this.auditDefinitions = new ArrayList();
		else if (logger.isModerateTraceEnabled()){
			for (int i = 0; i < this.auditDefinitions.size(); i++)
				if (getAuditDefinition(i).getEventId().equals(ad.getEventId()))
					logger.traceModerate("Duplicate audit definition for event: " + ad.getEventId().toString() + ", displayName: '" +ad.getDisplayName()+"'");
		}

		this.auditDefinitions.add(ad);
	}
	
	/**
	 * Collects enabled definitions for the event; when mustIncludeSubclasses is true only those
	 * that include subclasses qualify. A null exception code selects success auditing,
	 * E_ACCESS_DENIED selects failure auditing, and any other code matches nothing. Returns null,
	 * not an empty list, when nothing matches.
	 */
	protected List isEventAudited(Id eventId, ExceptionCode ec, boolean mustIncludeSubclasses) {
		List adList = null;
		for (int i = 0; i < getNumAuditDefinitions(); i++) {
			AuditDefinition ad = getAuditDefinition(i);
			if (   ad.getIsEnabled() && ad.getEventId().equals(eventId)
				&& ((mustIncludeSubclasses && ad.getIncludeSubclasses()) || !mustIncludeSubclasses)
				&& (   (ec == null && ad.getAuditSuccess())
						|| (isAuditableFailure(ec) && ad.getAuditFailure())) ) {
				if (adList == null)
					adList = new ArrayList();
				adList.add(ad);
			}
		}
		return adList;
	}

	/**
     * Returns true if the indicated ExceptionCode should be audited as a failure
     */
    public static boolean isAuditableFailure(ExceptionCode ec) {
    	if (ec != null && ec.equals(ExceptionCode.E_ACCESS_DENIED))
        	return true;
        return false;
    }

	/**
	 * Builds the list once from own properties that have an audit-as id; subclass properties are
	 * not included.
	 */
	private void loadAuditAsProperties()
	{
		if( this.auditAsProperties == null )
		{
			ArrayList tmp = new ArrayList();
			for( int i = 0; i < this.getNumProperties(); i++ )
			{	
				PropertyInfo pi = this.getPropertyInfo(i);
				if( pi.auditAsId != null )
					tmp.add(this.getPropertyInfo(i));
			}
			this.auditAsProperties = tmp;
		}
	}
	public int getNumAuditAsProperties()
	{
		if( this.auditAsProperties == null )
			loadAuditAsProperties();
		return this.auditAsProperties.size();
	}
	
	public PropertyInfo getAuditAsPropertyInfo( int idx )
	{
		if( this.auditAsProperties == null )
			loadAuditAsProperties();
		return this.auditAsProperties.get(idx);
	}

	/**
	 * Builds the list once from own properties flagged CBR-enabled, plus the content elements
	 * property when the class itself is CBR-enabled.
	 */
	private void loadCBREnabledProperties()
	{
		if( this.cbrEnabledProperties == null )
		{
			ArrayList tmp = new ArrayList();
			for( int i = 0; i < this.getNumProperties(); i++ )
			{	
				PropertyInfo pi = this.getPropertyInfo(i);
				if( pi.isCBREnabled )
					tmp.add(this.getPropertyInfo(i));
				else if( pi.getPrimaryId().equals(Constants.Prop_ContentElements) && this.isCBREnabled )
					tmp.add(this.getPropertyInfo(i));
			}
			this.cbrEnabledProperties = tmp;
		}
	}

	public int getNumCBREnabledProperties()
	{
		if( this.cbrEnabledProperties == null )
			loadCBREnabledProperties();
		return this.cbrEnabledProperties.size();
	}
	
	public PropertyInfo getCBREnabledPropertyInfo( int idx )
	{
		if( this.cbrEnabledProperties == null )
			loadCBREnabledProperties();
		return (PropertyInfo)this.cbrEnabledProperties.get(idx);
	}
	
	public boolean isCBREnabled()
	{
		return this.isCBREnabled;
	} 

	/**
     * Gets the default retention period for this class. 
     * Null indicates no defined retention period.
     */
    public Integer getDefaultRetentionPeriod() {
        return defaultRetentionPeriod ;
    }

    /**
     * Gets the default retention units for this class.
     */
    public int getRetentionUnits() {
        return retentionUnits;
    }

    /**
     * Place the name of the physical table for a virtual column
     */
    protected void putVirtualColumn( String columnName, String tableName )
    {
        if( this.virtualColumns == null )
            this.virtualColumns = new HashMap();
        this.virtualColumns.put(columnName,tableName);
    }

    /**
     * Returns true if the column is a virtual column
     */
    public boolean isVirtualColumn( String columnName)
    {
        if( this.virtualColumns == null )
            return false;
        else
            return this.virtualColumns.containsKey(columnName);
    }

    /**
     * True if the flag was set explicitly or any virtual column has been recorded.
     */
    public boolean hasVirtualColumns()
    {
      return (this.hasVirtualColumns) || ((this.virtualColumns != null) && (this.virtualColumns.size() > 0));
    }

    public void setHasVirtualColumns()
    {
      this.hasVirtualColumns = true;
    }

    /**
     * Place the name of the physical table for a sliced column
     */
    protected void putSlicedColumn( String columnName, String tableName )
    {
        if( this.slicedColumns == null )
            this.slicedColumns = new HashMap();
        this.slicedColumns.put(columnName,tableName);
    }
    
    /**
     * Returns true if the column is a sliced column
     */
    public boolean isSlicedColumn( String columnName)
    {
        if( this.slicedColumns == null )
            return false;
        else
            return this.slicedColumns.containsKey(columnName);
    }
    
    /**
     * Return the table that contains the sliced column
     */
    public String getSlicedTable( String columnName )
    {
        if( this.slicedColumns == null )
            return null;
        else
            return this.slicedColumns.get(columnName);
    }

    /**
     * True if the flag was set explicitly or any sliced column has been recorded.
     */
    public boolean hasSlicedColumns()
    {
        return this.hasSlicedColumns || (this.slicedColumns != null && this.slicedColumns.size() > 0);
    }

    public void setHasSlicedColumns()
    {
        this.hasSlicedColumns = true;
    }
    
    /**
     * True if this class supports marking for deletion.
     */
    public boolean supportsIsMarkedForDeletion() {
        return this.supportsIsMarkedForDeletion;
    }
}
