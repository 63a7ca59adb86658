/*
 * Persists property template objects: it validates a template before it is created, updated or
 * deleted, fills in derived values, and writes its columns, including a long or short column for
 * the default string. prepareChanges derives or reads the data type, the cardinality and, for data
 * type 8, the marking set ID, and keeps them in instance fields. preExecuteChange and its private
 * checks then read those fields, and reset clears them. The static helpers receive the database
 * context and the working object as arguments, so they hold no state of their own. Symbolic names
 * are checked for uniqueness with SQL over the class and property definition tables.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.admin.PropertyTemplateBinary;
import com.fentanix.api.admin.PropertyTemplateBoolean;
import com.fentanix.api.admin.PropertyTemplateDateTime;
import com.fentanix.api.admin.PropertyTemplateFloat64;
import com.fentanix.api.admin.PropertyTemplateId;
import com.fentanix.api.admin.PropertyTemplateInteger32;
import com.fentanix.api.admin.PropertyTemplateObject;
import com.fentanix.api.admin.PropertyTemplateString;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ExternalMappingCache;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.MarkingSet;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.DateCompare;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class PropertyTemplatePersister extends MetadataDefinitionPersister {
	
	/**
	 * Read once, when the class loads, from configuration, with false as the default. It chooses
	 * which uniqueness rule validateSymbolicNameUniqueness applies: per class when false, across
	 * the whole hierarchy when true.
	 */
	static final boolean allowFamilyDuplicateNames = ConfigValueLookup.getValueAsBoolean("com.fentanix.persist.allowFamilyDuplicateNames", false);
	
	/**
	 * Numeric data type code. getDefaultPropertyName shows how codes pair with types, for example
	 * 8 with PropertyDefaultString and 1 with PropertyDefaultBinary. It stays 0 until
	 * prepareChanges sets it.
	 */
	private int dataType;
	/**
	 * Cardinality code read from the Cardinality property in prepareChanges. The checks compare it
	 * with 0, 1 and 2.
	 */
	private int cardinality;
	/**
	 * Filled only for data type 8 when a MarkingSet reference resolves to a name. Otherwise it
	 * stays null, which turns off the marking set checks in the static constraint method.
	 */
	private Id markingSetId = null;
	
	/**
	 * Clears all three derived fields, so a reused persister cannot carry one object's type,
	 * cardinality or marking set into the next.
	 */
	public void reset() {
		dataType = 0;
		cardinality = 0;
		markingSetId = null;
		
		super.reset();
	}
	
	/**
	 * For CREATE and UPDATE it runs the checks in a fixed order: symbolic name, persistence type
	 * (CREATE only), single-property constraints, alias reuse, then cross-property rules. These
	 * checks read the dataType and cardinality fields that prepareChanges fills in. The superclass
	 * hook runs last, after every check here has passed.
	 */
	protected void preExecuteChange() {
		if (executeChangeOp.equals(ExecuteChangeOperation.CREATE) ||
				executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
			
			checkSymbolicName();

			if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))
				checkForPersistenceType();
			
			validatePropertyConstraints();
			
			// Check if any aliases have already been used.
			checkAliases("GlobalPropertyDef", "GlobalPropAliasId");

			// perform inter-property verifications
			verifyInterPropertyConstraints();
			
		} else if (executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
			// Verify that no property definitions derive from this property template.
			DBInBindingList inBinding = new DBInBindingList();
			// Any PropertyDefinition row whose primary_id equals this template's object ID counts
			// as an instance. In that case deleting the template fails with E_OBJECT_REFERENCED.
			inBinding.add(obj.getObjectId());
			if (checkExists("PropertyDefinition", "primary_id = ?", inBinding)) {
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null,
						ExceptionContext.PERSIST_PROPERTY_TEMPLATE_HAS_INSTANCES, null);
			}
		}
		
		super.preExecuteChange();
	}
	
	/**
	 * Turns the IsPersistent flag into a PersistenceType value and then checks that value against
	 * the cardinality and data type. If PersistenceType was already supplied, it wins and
	 * IsPersistent is dropped unused. For example, IsPersistent = true with no PersistenceType
	 * stores PersistenceType 1, and false stores 0.
	 */
	private void checkForPersistenceType() {
		if (obj.getProperties().isPropertyPresent("IsPersistent")) {
			if (false == obj.getProperties().isPropertyPresent("PersistenceType")) {
				boolean isPersistent = obj.getProperties().getBooleanValue("IsPersistent");
				int persistenceType = isPersistent ? 1 : 0;
				obj.getProperties().putValue("PersistenceType", persistenceType);
			}
			
			// remove IsPersistent property from property cache so that it will not get persisted
			obj.getProperties().removeFromCache("IsPersistent");
		}
		
		if (obj.getProperties().isPropertyPresent("PersistenceType")) {
			Integer persistenceTypeObj = obj.getProperties().getInteger32Value("PersistenceType");
			if (persistenceTypeObj != null) {
				// PersistenceType 2 needs cardinality 2 and any data type but 7. Cardinality 0, or
				// data type 7 with cardinality 2, raises PERSIST_SCALAR_LISTS_ONLY.
				if (persistenceTypeObj.intValue() == 2) {
					// only multi-valued, non-object properties can be placed in lists
					if (cardinality != 2 ||
							dataType == 7) {
						throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
								ExceptionContext.PERSIST_SCALAR_LISTS_ONLY, null);
					}
				} else {
					// For any other persistence type, a cardinality 2 string template (data type
					// 8) may not set UsesLongColumn to true. The error message carries the
					// symbolic name.
					if (cardinality == 2 &&
							dataType == 8) {
						Property usesLongColumnProp = obj.getPropertyWithValueSet("UsesLongColumn");
						if (usesLongColumnProp != null && usesLongColumnProp.getBooleanValue()) {
							String symName = obj.getProperties().getStringValue("SymbolicName");
							throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
									ExceptionContext.PERSIST_INVALID_LONG_MVP_STRING, 
									new Object[] { symName });
							}
					}
				}
			}
		}
	}

	/**
	 * A name is treated as static if the object store cache holds static property info for it, or
	 * if it equals "content" in any letter case, so "Content" and "CONTENT" also match.
	 */
	protected boolean isStaticSymbolicName(String symbolicName) {
		boolean isStatic = false;
		
		PropertyInfo propInfo = ObjectStoreCache.getStaticPropertyInfo(symbolicName);
		if (propInfo != null) {
			isStatic = true;
		} else if (symbolicName.equalsIgnoreCase("content")) {
			isStatic = true;
		}
		
		return isStatic;
	}
	
	/**
	 * The superclass runs first. On CREATE the data type comes from the object's Java type and is
	 * written back as DataType. On any other operation it is read from the stored DataType
	 * property. Cardinality is read from the properties in every case.
	 */
	protected void prepareChanges(int protectionLevel, boolean refresh) {
		super.prepareChanges(protectionLevel, refresh);
		if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {

			deriveDataType();
			
			// Set the settability as read-and-write if not specified.
			if (obj.getDirtyPropertyWithValueSet("Settability") == null)
				obj.getProperties().putValue("Settability", 0);
						
		} else {
			
			dataType = obj.getProperties().get("DataType").getInteger32Value();
		}

		cardinality = obj.getProperties().get("Cardinality").getInteger32Value();
		
		// A marking set is looked up only for data type 8 templates. The resolved reference's
		// identity string is passed to GCDHelper to get the marking set ID. If the property, the
		// reference or the identity is missing, the ID stays null.
		if (dataType == 8) {
			PropertyImpl markingSetProp = (PropertyImpl)obj.getPropertyWithValueSet("MarkingSet");
			if (markingSetProp != null) {
				ObjectReferenceBase orb = getResolvedObjectReference(markingSetProp);
				if (orb != null) {
					
					// Get marking set ID
					String markingName = orb.getObjectIdentity();
					if (markingName != null) {
						markingSetId = GCDHelper.getMarkingSetId(markingName);
					}
				}
			}
		}
	}

	/**
	 * Only the default-string property is diverted. Every other property takes the superclass path
	 * with its given column name.
	 */
	protected void addValueToStatement(PropertyInfo pi,
			DBStatementUpdateOrInsert sql, String columnName,
			Object inBindingValue, boolean isSharedColumn) {

		// Special handling for default string value. Use long_default_string column if value length >
		// the maximum length string that can be stored in a varchar column.
		if (pi.getPrimaryId().equals(Constants.Prop_PropertyDefaultString)) {
			// Each branch writes both columns and sets the unused one to null. A value that moves
			// between them therefore leaves no old copy behind. For example, with a varchar limit
			// of 4000, a 4001-character default goes to long_default_string, while a
			// 4000-character or null default goes to default_string.
			String defaultValue = (String)inBindingValue;
			if (defaultValue != null &&
					(defaultValue.length() > ((DBStatementBase)sql).getDBContext().getMaxVarcharSize())) {
				sql.addInsertOrUpdateValue("long_default_string", inBindingValue, isSharedColumn);
				sql.addInsertOrUpdateValue("default_string", null, isSharedColumn);
			}
			else {
				sql.addInsertOrUpdateValue("long_default_string", null, isSharedColumn);
				sql.addInsertOrUpdateValue("default_string", inBindingValue, isSharedColumn);
			}
		}
		else {
			super.addValueToStatement(pi, sql, columnName, inBindingValue, isSharedColumn);
		}
	}

	/**
	 * The instanceof chain checks the eight template interfaces in order, and the first match sets
	 * the type. An object that implements none of them fails with E_BAD_OBJECT before DataType is
	 * written.
	 */
	private void deriveDataType() {
		TypeID objType;
		if (obj instanceof PropertyTemplateString)
			objType = TypeID.STRING;
		else if (obj instanceof PropertyTemplateInteger32)
			objType = TypeID.LONG;
		else if (obj instanceof PropertyTemplateBinary)
			objType = TypeID.BINARY;
		else if (obj instanceof PropertyTemplateBoolean)
			objType = TypeID.BOOLEAN;
		else if (obj instanceof PropertyTemplateDateTime)
			objType = TypeID.DATE;
		else if (obj instanceof PropertyTemplateId)
			objType = TypeID.GUID;
		else if (obj instanceof PropertyTemplateFloat64)
			objType = TypeID.DOUBLE;
		else if (obj instanceof PropertyTemplateObject)
			objType = TypeID.OBJECT;
		else
			throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null);
		
		dataType = objType.getValue();
		obj.getProperties().putValue("DataType", dataType);
	}

	/**
	 * Runs the shared static checks, then applies two rules that depend on this instance.
	 * Cardinality 1 always forces Settability to 3, overwriting any other value. A ChoiceList set
	 * in this request is checked against the Cvl table.
	 */
	private void verifyInterPropertyConstraints() {
		verifyInterPropertyConstraints(
				getDBContext(),
				obj,
				dataType,
				cardinality,
				markingSetId);

		if (cardinality == 1
				&& obj.getProperties().getInteger32Value(
						"Settability") != 3) {
			obj.getProperties()
					.putValue("Settability",
							3);
		}

		PropertyImpl cvlProp = (PropertyImpl) obj
				.getDirtyPropertyWithValueSet("ChoiceList");
		if (cvlProp != null) {
			// The choice list reference's identity string is parsed as an Id, which the Cvl lookup
			// binds as object_id.
			Id cvlId = new Id(cvlProp.getObjectReference().getObjectIdentity());

			validateChoiceType(getDBContext(), dataType, cvlId);
		}
	}

	/**
	 * Per-type checks that need only this object. For data type 8, UsesLongColumn counts only when
	 * present in the VALUE state and is otherwise false. MaximumLengthString is range-checked only
	 * when it too is present in the VALUE state.
	 */
	private void validatePropertyConstraints() {
		if (dataType == 8) {
			
			boolean usesLongColumn = false;
			if (obj.getProperties().isPropertyPresent("UsesLongColumn") &&
					obj.getProperties().get("UsesLongColumn").getState().equals(PropertyState.VALUE)) {
				
				usesLongColumn = obj.getProperties().getBooleanValue("UsesLongColumn");
			}
			
			if (obj.getProperties().isPropertyPresent("MaximumLengthString") &&
					obj.getProperties().get("MaximumLengthString").getState().equals(PropertyState.VALUE)) {
				
				int length = obj.getProperties().getInteger32Value("MaximumLengthString");
				validateStringLength(usesLongColumn, length, getDBContext());
			}
		}
		else if (dataType == 3 && executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
			
			// If property is CBR Verity Partitioning Property Template
			// then we don't allow changing of symbolic name
			String curSymbolicName = preloadedObject.getProperties().getStringValue("SymbolicName");
			// The partitioning property name comes from the index area cache for this object
			// store. The compare is case-sensitive, so only a template whose stored name exactly
			// matches it is locked. A request that sets SymbolicName to the same string still
			// passes.
			String partitioningPropName = IndexAreaCache.getPartitioningPropName(getOSCache());
			if (partitioningPropName != null && partitioningPropName.equals(curSymbolicName)) {
				String newSymbolicName = null;
				Property newProp = obj.getPropertyWithValueSet("SymbolicName");
				if (newProp != null) {
					newSymbolicName = newProp.getStringValue();
					if (false == curSymbolicName.equals(newSymbolicName)) {
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
								ExceptionContext.CBR_VERITY_PARTITIONING_PROPTEMPLATE_SYMBOLIC_NAME, null);
					}	
				}
			}
		}
	}
	
	// -----------------------------------------------------------
	// static helper methods
	// -----------------------------------------------------------
	static void validateStringLength(boolean useLongColumn, int length, DBContext dbContext) {
		// The limit depends on the column kind: the ntext size when a long column is used,
		// otherwise the varchar maximum. The upper bound is tested before the negative check. For
		// example, length -1 with a limit of 4000 passes the first test and fails the second with
		// E_BAD_VALUE and minimum "0".
		if ((useLongColumn && length > dbContext.getNtextSize()) ||
				(!useLongColumn && length > dbContext.getMaxVarcharSize())) {
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
					ExceptionContext.PERSIST_GREATER_THAN_MAX_VALUE, 
					new Object[] { "MaximumLengthString", 
						(useLongColumn) ? dbContext.getNtextSize() : dbContext.getMaxVarcharSize(), length });
		} else if (length < 0) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
					ExceptionContext.PERSIST_LESS_THAN_MIN_VALUE,
					new Object[] { "MaximumLengthString", "0", length });
		}
	}

	/**
	 * Cross-property rules shared through static access. Every value it reads comes from
	 * getDirtyPropertyWithValueSet or locateProperty, except UsesLongColumn and PersistenceType,
	 * so unchanged stored values are invisible to most checks. A default value or a true
	 * IsNameProperty is rejected whenever cardinality is not 0. Data types with no case below,
	 * such as 2 and 5, get only these two common checks.
	 */
	static void verifyInterPropertyConstraints(
			DBContext dbContext, EngineObjectImpl workObj,
			int dataType, int cardinality, Id markingSetId) {
		Property isNameProp = workObj
				.getDirtyPropertyWithValueSet("IsNameProperty");
		Property defaultProp = workObj
				.getDirtyPropertyWithValueSet(getDefaultPropertyName(dataType));

		if (defaultProp != null && cardinality != 0) {
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
					null, ExceptionContext.PERSIST_LISTENUM_DEFAULT_NOT_ALLOWED,
					null);
		}
		if (isNameProp != null && isNameProp.getBooleanValue()
				&& cardinality != 0) {
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
					null, ExceptionContext.PERSIST_LISTENUM_NAME_NOT_ALLOWED, null);
		}
		Property prop;
		switch (dataType) {
		// Binary templates: read protection rules out non-zero cardinality, a default and the
		// name-property flag. Separately, a default longer than MaximumLengthBinary fails, but
		// only when that maximum was set in this request.
		case 1: {
			Property readProtected = workObj
					.getDirtyPropertyWithValueSet("IsReadProtected");
			boolean isReadProtected = (readProtected != null ? readProtected
					.getBooleanValue().booleanValue() : false);
			if (isReadProtected) {
				if (cardinality != 0) {
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null,
							ExceptionContext.PERSIST_READ_PROTECTED_LISTENUM_NOT_ALLOWED,
							null);
				}
				if (defaultProp != null) {
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null,
							ExceptionContext.PERSIST_READ_PROTECTED_DEFAULT_NOT_ALLOWED,
							null);
				}
				if (isNameProp != null && isNameProp.getBooleanValue()) {
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null,
							ExceptionContext.PERSIST_READ_PROTECTED_NAME_NOT_ALLOWED,
							null);
				}
			}
			
			// Compare default value to maximum length binary.
			if (defaultProp != null) {
				prop = locateProperty("MaximumLengthBinary", workObj);
				if (prop != null) {
					int maxLenBinary = prop.getInteger32Value();
					if (defaultProp.getBinaryValue().length > maxLenBinary) {
						throw new EngineRuntimeException(
								ExceptionCode.E_CONSTRAINT_VIOLATED,
								null,
								ExceptionContext.PERSIST_DEFAULT_BINARY_EXCEEDS_MAXLEN,
								new Object[]{defaultProp.getBinaryValue().length,prop.getInteger32Value()});
					}
				}
			}
			break;
		}
		// For the integer, date-time and float codes, the default is compared with the minimum and
		// maximum properties of the matching type through verifyMinMaxDefault.
		case 6: {
			if (defaultProp != null) {
				verifyMinMaxDefault(defaultProp,
						locateProperty("PropertyMinimumInteger32",
								workObj),
						locateProperty("PropertyMaximumInteger32",
								workObj), dataType);
			}
			break;
		}
		case 3: {
			if (defaultProp != null) {
				verifyMinMaxDefault(defaultProp,
						locateProperty("PropertyMinimumDateTime",
								workObj),
						locateProperty("PropertyMaximumDateTime",
								workObj), dataType);
			}
			break;
		}
		case 4: {
			if (defaultProp != null) {
				verifyMinMaxDefault(defaultProp,
						locateProperty("PropertyMinimumFloat64",
								workObj),
						locateProperty("PropertyMaximumFloat64",
								workObj), dataType);
			}
			break;
		}
		// String templates: a default is checked against MaximumLengthString when that maximum is
		// set in this request. Otherwise a varchar-size limit applies, but only if UsesLongColumn
		// is unset or false and PersistenceType is set to a non-zero value. For example, with no
		// maximum, UsesLongColumn false, PersistenceType 1 and a 5000-character default against a
		// 4000 limit, it throws PERSIST_MAX_LENGTH_EXCEEDED.
		case 8: {
			if (defaultProp != null) {
				// Compare default string to maximum string length.
				prop = locateProperty("MaximumLengthString", workObj);
				if (prop != null) {
					int maxLenString = prop.getInteger32Value();
					if (defaultProp.getStringValue().length() > maxLenString) {
						throw new EngineRuntimeException(
								ExceptionCode.E_CONSTRAINT_VIOLATED,
								null,
								ExceptionContext.PERSIST_DEFAULT_STRING_EXCEEDS_MAXLEN,
								new Object[]{defaultProp.getStringValue().length(),prop.getInteger32Value()});
					}
				} else {
					// MaximumLengthString is not set. In this case we accept
					// any length of default string when UsesLongColumn is true;
					// otherwise, the length of the default string must not exceed the
					// maximum length of a string stored in a varchar column.
					prop = workObj.getPropertyWithValueSet("UsesLongColumn");
					if (prop == null || prop.getBooleanValue().equals(Boolean.FALSE)) {
						prop = workObj.getPropertyWithValueSet("PersistenceType");
						if (prop != null && prop.getInteger32Value() != 0 &&
								defaultProp.getStringValue().length() > dbContext.getMaxVarcharSize()) {
							throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
									ExceptionContext.PERSIST_MAX_LENGTH_EXCEEDED,
									new Object[] { "PropertyDefaultString",
										dbContext.getMaxVarcharSize(), defaultProp.getStringValue().length() });
						}
					}
				}
			}
			// These rules apply only when prepareChanges resolved a marking set. A ChoiceList set
			// in this request conflicts with it. With cardinality 2, a marking set found through
			// the security server that reports itself hierarchical is rejected. If no marking set
			// is found for the ID, this check passes.
			if (markingSetId != null) {
				// Cannot have a ChoiceList and a MarkingSet together
				prop = workObj.getDirtyPropertyWithValueSet("ChoiceList");
				if (prop != null) {
					throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
						null, ExceptionContext.PERSIST_MARKING_SET_AND_CVL, null);
				}
				
				// In addition, if you specify a multi-valued property, then the marking set
				// can not be hierarchical.
				if (cardinality == 2) {
					MarkingSet ms = SecurityServer.findMarkingSet(markingSetId);
					if (ms != null && ms.isHierarchical()) {
						throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
							null, ExceptionContext.PERSIST_HIERARCHICAL_MARKING_SET_AND_LIST, null);
					}
				}
			}
			break;
		}
		// Object-valued templates with non-zero cardinality may not set AllowsForeignObject to
		// true or SecurityProxyType to a non-zero value. The attribute name is passed into the
		// shared error context.
		case 7: {
			if (cardinality != 0) {
				Property otherProp;
				otherProp = workObj
						.getDirtyPropertyWithValueSet("AllowsForeignObject");
				if (otherProp != null && otherProp.getBooleanValue()) {
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null,
							ExceptionContext.PERSIST_LISTENUM_ATTRIBUTE_NOT_ALLOWED,
							new Object[]{"AllowsForeignObject"});
				}
				otherProp = workObj
						.getDirtyPropertyWithValueSet("SecurityProxyType");
				if (otherProp != null && otherProp.getInteger32Value()!= 0) {
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null,
							ExceptionContext.PERSIST_LISTENUM_ATTRIBUTE_NOT_ALLOWED,
							new Object[]{"SecurityProxyType"});
				}
			}
			break;
		}
		}
	}

	/**
	 * Checks only the bounds that are in the VALUE state. When both bounds are set, it requires
	 * min <= max and default <= max, and then default >= min. When only a max is set, it requires
	 * default <= max. For example, min 1, max 10 and default 12 fail with
	 * PERSIST_DEFAULT_GREATER_MAX, while min 10 and max 5 fail first with PERSIST_MIN_EXCEEDS_MAX.
	 */
	static void verifyMinMaxDefault(Property defaultProp, Property minProp,
			Property maxProp, int dataType) {
		if (defaultProp == null)
			return;
		PropertyState defState = defaultProp.getState();
		PropertyState minState = null;
		PropertyState maxState = null;
		if (minProp != null) {
			minState = minProp.getState();
		}
		if (maxProp != null) {
			maxState = maxProp.getState();
		}
		if (minState != null && minState.equals(PropertyState.VALUE)) {
			if (maxState != null && maxState.equals(PropertyState.VALUE)) {
				if (compareValues(dataType, minProp, maxProp) > 0)
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED,
							null, ExceptionContext.PERSIST_MIN_EXCEEDS_MAX,
							new Object[] { getValue(dataType, minProp),
									getValue(dataType, maxProp) });
				if (defState.equals(PropertyState.VALUE)) {
					if (compareValues(dataType, maxProp, defaultProp) < 0)
						throw new EngineRuntimeException(
								ExceptionCode.E_CONSTRAINT_VIOLATED, null,
								ExceptionContext.PERSIST_DEFAULT_GREATER_MAX,
								new Object[] { getValue(dataType, defaultProp),
										getValue(dataType, maxProp) });
				}
			}
			if (defState.equals(PropertyState.VALUE)) {
				if (compareValues(dataType, minProp, defaultProp) > 0)
					throw new EngineRuntimeException(
							ExceptionCode.E_CONSTRAINT_VIOLATED, null,
							ExceptionContext.PERSIST_DEFAULT_LESS_MIN,
							new Object[] { getValue(dataType, defaultProp),
									getValue(dataType, minProp) });
			}
		} else {
			if (maxState != null) {
				if (maxState.equals(PropertyState.VALUE) && defState.equals(PropertyState.VALUE)) {
					if (compareValues(dataType, maxProp, defaultProp) < 0)
						throw new EngineRuntimeException(
								ExceptionCode.E_CONSTRAINT_VIOLATED, null,
								ExceptionContext.PERSIST_DEFAULT_GREATER_MAX,
								new Object[] { getValue(dataType, defaultProp),
										getValue(dataType, maxProp) });
				}
			}

		}
	}

	/**
	 * Returns the sign of prop1 compared with prop2. For data type codes that getValue does not
	 * handle, both values are null and the result is 0, so callers raise no error for those types.
	 */
	static int compareValues(int dataType, Property prop1, Property prop2) {
		Comparable val1 = (Comparable) getValue(dataType, prop1);
		Comparable val2 = (Comparable) getValue(dataType, prop2);
		if (val1 == null || val2 == null)
			return 0;// one of the properties doesn't have value set.
		if (val1 instanceof Date && val2 instanceof Date) {
			// Dates are compared through DateCompare rather than Date.compareTo.
			return DateCompare.compareDates((Date) val1, (Date) val2);
		} else {
			return val1.compareTo(val2);
		}
	}

	/**
	 * Reads the property through the typed getter that matches the code (6 integer, 4 float, 3
	 * date-time). Any other code yields null.
	 */
	private static Object getValue(int dataType, Property prop) {
		switch (dataType) {
		case 6:
			return prop.getInteger32Value();
		case 4:
			return prop.getFloat64Value();
		case 3:
			return prop.getDateTimeValue();
		default:
			return null;
		}
	}

	/**
	 * Maps each data type code to the name of its default-value property, and returns null for an
	 * unknown code.
	 */
	static String getDefaultPropertyName(int dataType) {
		switch (dataType) {
		case 2:
			return "PropertyDefaultBoolean";
		case 3:
			return "PropertyDefaultDateTime";
		case 4:
			return "PropertyDefaultFloat64";
		case 6:
			return "PropertyDefaultInteger32";
		case 5:
			return "PropertyDefaultId";
		case 7:
			return "PropertyDefaultObject";
		case 8:
			return "PropertyDefaultString";
		case 1:
			return "PropertyDefaultBinary";
		default:
			return null;
		}
	}

	/**
	 * Returns only a property that is both changed in this request and has a value set. A value
	 * already stored and left unchanged is treated as absent.
	 */
	static Property locateProperty(String propertyName, EngineObjectImpl workObj) {
		Property prop = workObj
				.getDirtyPropertyWithValueSet(propertyName);
		return prop;
	}

	/**
	 * Verifies that the choice list exists and that its data type matches the property's data type.
	 * 
	 * @param dbContext
	 * @param propertyType
	 * @param cvlId
	 *            Object ID for the CVL.
	 */
	static void validateChoiceType(DBContext dbContext, int propertyType, Id cvlId) {
		// The exception is saved so the statement is closed before it is rethrown, whatever failed
		// inside the try. Other runtime exceptions still pass through the finally block, which
		// also closes the statement.
		EngineRuntimeException savedEx = null;
		// Choice Lists must match the data type of their associated properties.
		DBStatementSelect sql = new DBStatementSelect(dbContext);
		try {
			sql.setFromClause(sql.getQualifiedDBObjectName("Cvl"));
			sql.addToSelectList("cvl_data_type");
			sql.appendWhereClauseWithBinding("object_id = ?", cvlId);

			DBResult result = sql.execute();
			// No row means the referenced choice list does not exist, and the error carries its
			// ID. Otherwise the first column of the first row holds the choice list's data type,
			// and it must equal propertyType exactly.
			if (!result.nextRow()) {
				throw new EngineRuntimeException(
						ExceptionCode.E_OBJECT_NOT_FOUND,
						null,
						ExceptionContext.PERSIST_CVL_DOES_NOT_EXIST,
						new Object[] { cvlId });
			}

			// Check the data type in the result to the expected data type.
			int cvlDataType = result.getInt(0);
			if (cvlDataType != propertyType) {
				throw new EngineRuntimeException(
						ExceptionCode.E_CONSTRAINT_VIOLATED,
						null,
						ExceptionContext.PERSIST_CVL_INCOMPATIBLE_PROPERTY_TYPE,
						null);
			}
		}
		catch (EngineRuntimeException ex) {
			savedEx = ex;
		}
		finally {
			sql.close();

			if (savedEx != null)
				throw savedEx;
		}
	}
	
	/**
	 * A symbolic name that is set and changed in this request is checked for allowed characters.
	 * On UPDATE it is checked for uniqueness only if it differs from the stored name by more than
	 * letter case and the superclass uniqueness test fails. On CREATE with no name supplied, a
	 * name is derived instead. The name in the properties afterwards becomes the debug display
	 * name.
	 */
	private void checkSymbolicName() {
		
		String symbolicName = null;
		Property symbolicNameProp = obj.getPropertyWithValueSet("SymbolicName");
		if (symbolicNameProp != null) {
			symbolicName = symbolicNameProp.getStringValue();
			if (symbolicNameProp.isDirty()) {
				validateSymbolicNameCharacters("SymbolicName", symbolicName);
				
				if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
					// Symbolic name needs to be unique within all property definitions that derive
					// from the property template, except for those properties whose symbolic name
					// is the same as the current symbolic name, ignoring case.
					
					String origSymbolicName = preloadedObject.getProperties().getStringValue("SymbolicName");
					if (!symbolicName.equalsIgnoreCase(origSymbolicName) &&
							!isUniqueSymbolicName("GlobalPropertyDef", symbolicName)) {
						validateSymbolicNameUniqueness(getDBContext(), symbolicName, obj.getObjectId());
					}
					// Reached on every UPDATE that changes the symbolic name, including a change
					// of letter case only.
					ExternalMappingCache.prepareForCacheChange(getObjectStoreId());
				}
			}
		} else if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {
			deriveSymbolicName("GlobalPropertyDef", symbolicName);
		}
		
		dbgDisplayName = obj.getProperties().getStringValue("SymbolicName");
	}	
	
	/**
	 * Throws when the new name would clash. When allowFamilyDuplicateNames is false, it collects
	 * the table IDs of classes that declare a non-inherited property definition from this
	 * template. The HashSet drops repeats, so each table is validated once. When the flag is true,
	 * it searches the whole hierarchy and reports the first conflicting class.
	 */
	public static void validateSymbolicNameUniqueness(DBContext dbContext, String symbolicName, Id primaryId) {
		
		// Check if symbolic name uniqueness is enforced by family
		if (!allowFamilyDuplicateNames) {
			// Symbolic name must be unique for property templates within a property definition's family
			// Find all property definitions that are derived from the specified property template
			HashSet tableIds = new HashSet();
			DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
			try {
				selectStmt.addToSelectList("table_id");
				selectStmt.setFromClause(
						selectStmt.getQualifiedDBObjectName("ClassDefinition"));
				selectStmt.appendWhereClauseWithBinding(
						"object_id IN (select parent_id from " + 
						selectStmt.getQualifiedDBObjectName("PropertyDefinition") +
						" where inherited_bool = 0 AND global_prop_id = ?)", 
						primaryId);
				
				DBResult res = selectStmt.execute();
				while (res.nextRow()) {
					tableIds.add(res.getId(0));
				}
			}
			finally {
				selectStmt.close();
			}
			
			Iterator iter = tableIds.iterator();
			while (iter.hasNext()) {
				// Table ID of a class that defines a property from this template
				Id tableId = (Id)iter.next();
				
				validateSymbolicPropertyName(dbContext, symbolicName, primaryId, tableId);
			}
		}
		else {
			// Symbolic name must be unique in the entire Hierarchy
			// Find all classes that contain the same SymbolicName
			// Static property definitions require special handling below
			
			Id staticPrimaryId = null;
			
			// Check if the new symbolic name is another's static property
			PropertyInfo propInfo = ObjectStoreCache.getStaticPropertyInfo(symbolicName);
			// A static property whose primary ID equals this template's ID is not a conflict, so
			// only another static property switches the query to the static form.
			if (propInfo != null && !propInfo.getPrimaryId().equals(primaryId)) {		
				// Static property is not the property itself
				staticPrimaryId = propInfo.getPrimaryId();
			}
			
			String conflictingClass = null;
			DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
			try {
				String subquery = null;
				String qualifiedClassDefinition = selectStmt.getQualifiedDBObjectName("ClassDefinition");
				String qualifiedPropertyDefinition = selectStmt.getQualifiedDBObjectName("PropertyDefinition");
				
				// Non-static form: it finds other templates whose names match when lowercased,
				// defined on classes that also hold a definition of this template. Lowercasing
				// both sides makes "Title" clash with "title".
				if (staticPrimaryId == null) {
			
					selectStmt.addToSelectList("T0.symbolic_name");
					selectStmt.setFromClause(
							qualifiedClassDefinition + " T0 INNER JOIN " +
							"     (" + selectStmt.getQualifiedDBObjectName("GlobalPropertyDef") +
							" T1 INNER JOIN" +
							"      " + qualifiedPropertyDefinition + " T2 ON" +
							"      T1.object_id = T2.global_prop_id)" +
							" ON T2.parent_id = T0.object_id ");
					
					selectStmt.appendWhereClauseWithBinding("LOWER(T1.symbolic_name) = ?", symbolicName.toLowerCase());
					selectStmt.appendWhereClauseWithBinding("T1.object_id <> ?", primaryId);
					
					subquery = "T2.parent_id IN (select parent_id from " + qualifiedPropertyDefinition + 
							" where global_prop_id = ?)";
					
				} else {
					// Static form: it finds classes that define the clashing static property and
					// also hold a definition whose primary_id is this template's ID.
					selectStmt.addToSelectList("T1.symbolic_name");
					selectStmt.setFromClause(
							qualifiedPropertyDefinition + " T0 INNER JOIN " +
							qualifiedClassDefinition + " T1" +
							" ON T0.parent_id = T1.object_id ");
					
					selectStmt.appendWhereClauseWithBinding(
							"T0.primary_id = ?", 
							staticPrimaryId);
					
					subquery = "T0.parent_id IN (select parent_id from " + qualifiedPropertyDefinition + 
							" where primary_id = ?)";
				}
				
				selectStmt.appendWhereClauseWithBinding(
						subquery,
						primaryId);
			
				DBResult res = selectStmt.execute();
				// Only the first row is read. Its class symbolic name goes into the E_NOT_UNIQUE
				// error along with the name and template ID.
				if (res.nextRow()) {
					conflictingClass = res.getString(0);
				}
			}
			finally {
				selectStmt.close();
			}
			
			if (conflictingClass != null) {
				throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
						ExceptionContext.PERSIST_SYMBOLIC_NAME_NOT_UNIQUE_IN_HIERARCHY, new Object[] { symbolicName, conflictingClass, primaryId });
			}			
		}
	}
}
