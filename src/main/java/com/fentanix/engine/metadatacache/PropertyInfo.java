package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.UtilityMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Cached metadata of one property of a class: its ids, name, type, storage
 * and the rules that govern its values. The metadata cache loaders fill the
 * fields directly; everything else reads them through the accessors.
 */
public class PropertyInfo extends UtilityMap.SelfKeyedMember implements Serializable, Cloneable {

	private static final long serialVersionUID = 7462203358712045512L;

	/** Settability of a read-only property. */
	private static final int READ_ONLY = 3;

	/** Persistence type of a property that is not stored. */
	private static final int NOT_PERSISTENT = 0;

	/**
	 * The OIID pseudo-column of ad hoc searches: the object id as a string.
	 */
	public static final PropertyInfo oiidProperty = createPseudoProperty(
			new Id("{5AF1C2E0-4D61-4B0B-9E7A-0C1E5A7F1D01}"), "OIID", 8);

	/**
	 * The ObjectType pseudo-column of ad hoc searches: the object type of the class.
	 */
	public static final PropertyInfo objectTypeProperty = createPseudoProperty(
			new Id("{5AF1C2E0-4D61-4B0B-9E7A-0C1E5A7F1D02}"), "ObjectType", 6);

	/** The ids of the property; the primary id is alias 0. */
	private ArrayList<Id> aliasIds;

	protected String aasymbolicPropertyName;
	protected Id objectId;
	protected Cardinality cardinality;
	protected int dataType;
	protected Object defaultValue;

	// storage
	protected Id columnId;
	protected String columnName;
	protected String tableName;
	protected int persistenceType;
	protected boolean isColumnNotNull;
	protected boolean isColumnInUniqueIndex;
	protected boolean isSingleIndexed;
	protected boolean isLongColumn;
	protected boolean isSliced;

	// value rules
	private Number maximumLength;
	protected Object maximumValue;
	protected Object minimumValue;
	protected ConstantValueList cvl;
	protected Id idCvl;
	private int settability;
	/** Set when a read-only property is given another settability: settable with privileged write only. */
	private boolean isSettableSystemProperty;
	private boolean isValueRequired;
	private boolean isNameProperty;
	protected boolean isListIsSet;
	protected boolean isDateOnly;
	protected boolean isEncrypted;
	protected Id markingSetId;

	// object valued properties
	protected Id requiredClass;
	protected String requiredClassName;
	protected boolean hasAbstractRequiredClass;
	protected Id reflectiveProp;
	protected String reflectivePropName;
	protected int deletionAction;
	protected int securityPropagation;
	protected int requiredAccess;
	protected int modificationAccess;
	protected boolean copyToReservation;
	protected boolean allowsForeignObject;

	// flags
	protected boolean isStatic;
	protected boolean isSelectable;
	protected boolean isOrderable;
	protected boolean isQueryable;
	protected boolean isHidden;
	protected boolean isVolatile;
	protected boolean isDynamicSystemProp;
	protected boolean inheritedBool;
	protected boolean isCBREnabled;
	protected int cbrPropagationType;
	protected Id auditAsId;

	// localized texts
	protected LocaleString[] propDisplayNameArray;
	protected LocaleString[] propDescTextArray;

	/** Per object store properties of a property merged over several object stores. */
	protected PropertyInfo[] scopePropertyInfos;

	/**
	 * @param primaryId the primary id, which becomes alias 0
	 */
	public PropertyInfo(Id primaryId) {
		super();
		this.aliasIds = new ArrayList<Id>(1);
		this.aliasIds.add(primaryId);
		this.cardinality = Cardinality.SINGLE;
		this.settability = 0;
		this.persistenceType = NOT_PERSISTENT;
	}

	private static PropertyInfo createPseudoProperty(Id id, String name, int dataType) {
		PropertyInfo pi = new PropertyInfo(id);
		pi.aasymbolicPropertyName = name;
		pi.dataType = dataType;
		pi.isStatic = true;
		pi.isSelectable = true;
		pi.settability = READ_ONLY;
		return pi;
	}

	/**
	 * A property that exists only for one query or result, such as a selected
	 * function or a value computed by the server: it has its own new id and no
	 * column.
	 *
	 * @param name the property name
	 * @param dataType the data type
	 * @param cardinality the cardinality
	 */
	public static PropertyInfo getFabricatedPropertyInfo(String name, int dataType, Cardinality cardinality) {
		PropertyInfo pi = new PropertyInfo(Id.createId());
		pi.aasymbolicPropertyName = name;
		pi.dataType = dataType;
		pi.cardinality = cardinality;
		pi.isSelectable = true;
		return pi;
	}

	/**
	 * Gives a fabricated property a column of the table of another property.
	 *
	 * @param columnName the column
	 * @param basePi the property whose table holds the column
	 */
	public void setFabricatedColumnInfo(String columnName, PropertyInfo basePi) {
		this.columnName = columnName;
		this.tableName = basePi.getTableName();
		this.isSliced = basePi.isSliced();
		this.persistenceType = basePi.persistenceType();
	}

	/**
	 * Symbolic property name used as this member's key in a UtilityMap.
	 */
	public Object getMembershipKey() {
		return this.aasymbolicPropertyName;
	}

	/**
	 * The copy gets its own alias list, choice list and scope array, so adding
	 * aliases or choices to it leaves this instance as it is.
	 */
	public Object clone() {
		try {
			PropertyInfo newPi = (PropertyInfo) super.clone();
			newPi.aliasIds = new ArrayList<Id>(this.aliasIds);
			if (this.cvl != null) {
				newPi.cvl = new ConstantValueList(this.cvl.getCvlId());
				for (Iterator it = this.cvl.iterator(); it.hasNext();) {
					newPi.cvl.addValue(it.next());
				}
			}
			if (this.scopePropertyInfos != null) {
				newPi.scopePropertyInfos = this.scopePropertyInfos.clone();
			}
			return newPi;
		}
		catch (CloneNotSupportedException e) {
			throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
	}

	//---------------------------------------------------------------------
	// ids and names

	public Id getPrimaryId() {
		return this.aliasIds.get(0);
	}

	public int getNumAliasIds() {
		return this.aliasIds.size();
	}

	public Id getAliasId(int index) {
		return this.aliasIds.get(index);
	}

	/**
	 * Adds an alias id; an id the property already has is not added again.
	 */
	public void addAliasId(Id aliasId) {
		if (!this.aliasIds.contains(aliasId))
			this.aliasIds.add(aliasId);
	}

	public String getSymbolicPropertyName() {
		return this.aasymbolicPropertyName;
	}

	public LocaleString[] getDisplayNames() {
		return this.propDisplayNameArray;
	}

	public LocaleString getEffectiveDisplayName() {
		return ClassInfo.getEffectiveLocaleString(this.propDisplayNameArray);
	}

	public LocaleString getEffectiveDescriptiveText() {
		return ClassInfo.getEffectiveLocaleString(this.propDescTextArray);
	}

	//---------------------------------------------------------------------
	// type and storage

	public Cardinality getCardinality() {
		return this.cardinality;
	}

	public int getDataType() {
		return this.dataType;
	}

	public Object getDefaultValue() {
		return this.defaultValue;
	}

	public Id getColumnId() {
		return this.columnId;
	}

	public String getColumnName() {
		return this.columnName;
	}

	public String getTableName() {
		return this.tableName;
	}

	/**
	 * @return 0 not stored, 1 stored in a column of the class table, 2 stored in a
	 *         list table, 3 stored in a shared (virtual column) persistence
	 */
	public int persistenceType() {
		return this.persistenceType;
	}

	public boolean isPersistentProperty() {
		return this.persistenceType != NOT_PERSISTENT;
	}

	public boolean isColumnNotNull() {
		return this.isColumnNotNull;
	}

	public boolean isColumnInUniqueIndex() {
		return this.isColumnInUniqueIndex;
	}

	public boolean isSingleIndexed() {
		return this.isSingleIndexed;
	}

	public boolean isLongColumn() {
		return this.isLongColumn;
	}

	/**
	 * @return whether the column lives in a vertically sliced table
	 */
	public boolean isSliced() {
		return this.isSliced;
	}

	/**
	 * Prepares the property of a class merged over several object stores: it
	 * gets one slot per store for the store's own property, and it has no
	 * column or table of its own.
	 */
	protected void handleMultipleDatabaseTables(int tableCount) {
		this.scopePropertyInfos = new PropertyInfo[tableCount];
		this.columnId = null;
		this.columnName = null;
		this.tableName = null;
	}

	/**
	 * @return the property of the object store at the index, for a merged property; without scope
	 * property infos, this property is its own scope for every index (as ClassInfo.getScopeClassInfo)
	 */
	public PropertyInfo getScopePropertyInfo(int objStoreIndex) {
		if (this.scopePropertyInfos == null)
			return this;
		return this.scopePropertyInfos[objStoreIndex];
	}

	//---------------------------------------------------------------------
	// value rules

	public Number getMaximumLength() {
		return this.maximumLength;
	}

	public void setMaximumLength(Number maximumLength) {
		this.maximumLength = maximumLength;
	}

	public Object getMaximumValue() {
		return this.maximumValue;
	}

	public Object getMinimumValue() {
		return this.minimumValue;
	}

	public ConstantValueList getCvl() {
		return this.cvl;
	}

	public Id getIdCvl() {
		return this.idCvl;
	}

	public int getSettability() {
		return this.settability;
	}

	/**
	 * Setting a read-only property to another settability makes it a settable
	 * system property: read-only for ordinary callers and settable with that
	 * settability for callers with the privileged write right. Setting it
	 * read-only again ends that.
	 */
	public void setSettability(int settability) {
		if (settability == READ_ONLY)
			this.isSettableSystemProperty = false;
		else if (this.settability == READ_ONLY)
			this.isSettableSystemProperty = true;
		this.settability = settability;
	}

	/**
	 * @return the settability for callers with the privileged write right
	 */
	public int getPrivilegedSettability() {
		return this.settability;
	}

	public boolean isSettableSystemProperty() {
		return this.isSettableSystemProperty;
	}

	public boolean isReadOnly() {
		return this.settability == READ_ONLY;
	}

	public boolean isValueRequired() {
		return this.isValueRequired;
	}

	public void setIsValueRequired(boolean isValueRequired) {
		this.isValueRequired = isValueRequired;
	}

	public boolean isNameProperty() {
		return this.isNameProperty;
	}

	public void setIsNameProperty(boolean isNameProperty) {
		this.isNameProperty = isNameProperty;
	}

	public boolean isListIsSet() {
		return this.isListIsSet;
	}

	public boolean isDateOnly() {
		return this.isDateOnly;
	}

	public boolean isEncrypted() {
		return this.isEncrypted;
	}

	public Id getMarkingSetId() {
		return this.markingSetId;
	}

	//---------------------------------------------------------------------
	// object valued properties

	/**
	 * @return the symbolic name of the required class
	 */
	public String getRequiredClass() {
		return this.requiredClassName;
	}

	public Id getRequiredClassId() {
		return this.requiredClass;
	}

	public boolean hasAbstractRequiredClass() {
		return this.hasAbstractRequiredClass;
	}

	public Id getReflectiveProp() {
		return this.reflectiveProp;
	}

	public int getDeletionAction() {
		return this.deletionAction;
	}

	public int getSecurityPropagation() {
		return this.securityPropagation;
	}

	public int getRequiredAccess() {
		return this.requiredAccess;
	}

	public int getModificationAccess() {
		return this.modificationAccess;
	}

	public boolean isCopyToReservation() {
		return this.copyToReservation;
	}

	public boolean isAllowsForeignObject() {
		return this.allowsForeignObject;
	}

	//---------------------------------------------------------------------
	// flags

	public boolean isStatic() {
		return this.isStatic;
	}

	public boolean isSelectable() {
		return this.isSelectable;
	}

	public boolean isOrderable() {
		return this.isOrderable;
	}

	public boolean isQueryable() {
		return this.isQueryable;
	}

	public boolean isHidden() {
		return this.isHidden;
	}

	public boolean isVolatile() {
		return this.isVolatile;
	}

	public boolean isDynamicSystemProp() {
		return this.isDynamicSystemProp;
	}

	/**
	 * @return whether the property is defined by the system: in the static
	 *         metadata, or marked system owned in the object store
	 */
	public boolean isSystemOwnedProperty() {
		return this.isStatic || this.isDynamicSystemProp;
	}

	/**
	 * @return whether the server alone sets the value: a read-only system owned property
	 */
	public boolean isSystemGenerated() {
		return isReadOnly() && isSystemOwnedProperty();
	}

	public boolean isCBREnabled() {
		return this.isCBREnabled;
	}

	public int getCbrPropagationType() {
		return this.cbrPropagationType;
	}

	public Id getAuditAsId() {
		return this.auditAsId;
	}

	/**
	 * Whether a class's own copy of an inherited property holds the same
	 * metadata as the superclass's property, so the superclass's instance can be
	 * shared in its place.
	 */
	public boolean canBeFoldedWith(PropertyInfo other) {
		return eql(getPrimaryId(), other.getPrimaryId())
			&& this.aliasIds.equals(other.aliasIds)
			&& eql(this.aasymbolicPropertyName, other.aasymbolicPropertyName)
			&& this.cardinality == other.cardinality
			&& this.dataType == other.dataType
			&& eql(this.defaultValue, other.defaultValue)
			&& eql(this.columnId, other.columnId)
			&& eql(this.columnName, other.columnName)
			&& eql(this.tableName, other.tableName)
			&& this.persistenceType == other.persistenceType
			&& this.isLongColumn == other.isLongColumn
			&& eql(this.maximumLength, other.maximumLength)
			&& eql(this.maximumValue, other.maximumValue)
			&& eql(this.minimumValue, other.minimumValue)
			&& eql(this.idCvl, other.idCvl)
			&& this.settability == other.settability
			&& this.isSettableSystemProperty == other.isSettableSystemProperty
			&& this.isValueRequired == other.isValueRequired
			&& this.isNameProperty == other.isNameProperty
			&& this.isListIsSet == other.isListIsSet
			&& this.isDateOnly == other.isDateOnly
			&& this.isEncrypted == other.isEncrypted
			&& eql(this.markingSetId, other.markingSetId)
			&& eql(this.requiredClass, other.requiredClass)
			&& eql(this.requiredClassName, other.requiredClassName)
			&& this.hasAbstractRequiredClass == other.hasAbstractRequiredClass
			&& eql(this.reflectiveProp, other.reflectiveProp)
			&& this.deletionAction == other.deletionAction
			&& this.securityPropagation == other.securityPropagation
			&& this.requiredAccess == other.requiredAccess
			&& this.modificationAccess == other.modificationAccess
			&& this.copyToReservation == other.copyToReservation
			&& this.allowsForeignObject == other.allowsForeignObject
			&& this.isStatic == other.isStatic
			&& this.isSelectable == other.isSelectable
			&& this.isOrderable == other.isOrderable
			&& this.isQueryable == other.isQueryable
			&& this.isHidden == other.isHidden
			&& this.isVolatile == other.isVolatile
			&& this.isDynamicSystemProp == other.isDynamicSystemProp
			&& this.isCBREnabled == other.isCBREnabled
			&& this.cbrPropagationType == other.cbrPropagationType
			&& eql(this.auditAsId, other.auditAsId);
	}

	private static boolean eql(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
