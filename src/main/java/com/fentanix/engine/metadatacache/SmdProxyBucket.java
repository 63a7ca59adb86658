/*
 * Holds schema metadata read from DOM elements in generic property buckets that stand in for the
 * schema interfaces. A loader maps each element name to a schema interface through the two static
 * element maps. getNodeObjectFromClass then builds either a nested ...Impl subclass or a plain
 * bucket for it. Values arrive through the static put, which appends to the item list for ArrayOf
 * types and stores a named field otherwise. Typed getters read back through g, which lowercases
 * the name and turns stored strings into Boolean or Integer on demand, while two static interning
 * maps and counters shared by every instance feed getLogStats.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.engine.schema.ArrayOfColumnDef;
import com.fentanix.engine.schema.ArrayOfConstraint;
import com.fentanix.engine.schema.ArrayOfIndexDefinition;
import com.fentanix.engine.schema.ArrayOfIndexEntry;
import com.fentanix.engine.schema.ArrayOfMetaClass;
import com.fentanix.engine.schema.ArrayOfMetaProperty;
import com.fentanix.engine.schema.ArrayOfMetaPropertyTemplate;
import com.fentanix.engine.schema.ArrayOfOperand;
import com.fentanix.engine.schema.ArrayOfOperator;
import com.fentanix.engine.schema.ArrayOfTableDef;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.Constraint;
import com.fentanix.engine.schema.IndexDefinition;
import com.fentanix.engine.schema.IndexEntry;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.schema.Operand;
import com.fentanix.engine.schema.Operator;
import com.fentanix.engine.schema.TableDef;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * 
 * Lookups are case-insensitive
 *
 */
@SuppressWarnings("all")
public class SmdProxyBucket
implements
			ArrayOfTableDef,
			ArrayOfColumnDef,
			ArrayOfMetaProperty,
			ArrayOfMetaClass,
			ArrayOfIndexDefinition,
			ArrayOfIndexEntry,
			ArrayOfOperator,
			ArrayOfOperand,
			ArrayOfMetaPropertyTemplate,
			MetaProperty
{
	
	/**
	 * Named scalar fields, keyed by lowercase canonical names, so "Abstract" and "abstract" reach
	 * the same entry; values are whatever put or p received, such as strings, integers, booleans
	 * or nested buckets.
	 */
	private Map<String,Object> bucket = new TreeMap<String,Object>();
	/**
	 * Children of a collection bucket, kept in the order they arrived; every List-typed read
	 * returns this same list whatever name is passed, and p replaces it outright when handed a
	 * List.
	 */
	private List itemList = new ArrayList();
	/**
	 * The schema interface this bucket stands for; its simple name decides in the static put
	 * whether values become list items (names starting "ArrayOf") or named fields, and it also
	 * heads toString.
	 */
	private Class myRepresentedClass;
	/**
	 * Private, so instances come only from getNodeObjectFromClass, ObjectFactory and the nested
	 * Impl subclasses, each of which must pass the interface it represents.
	 */
	private SmdProxyBucket (Class nodeClass) {
		myRepresentedClass = nodeClass;
	}
	
    /**
     * The map and list blocks are printed only when non-empty, and the identity hash in hex tells
     * apart buckets whose contents are equal.
     */
    @Override
    public String toString() {
        return "Proxy for " + myRepresentedClass.getSimpleName() + (bucket != null && bucket.size() > 0 ? " {B{" + bucket + "}B}" : "") + (itemList != null && itemList.size() > 0 ? " {L{" + itemList + "}L}" : "") + " 0x" + Integer.toHexString(System.identityHashCode(this));
    }

	/**
	 * Interning maps shared by all instances: each maps a string to the single instance kept for
	 * it, so repeated names and values across many buckets share one String object instead of many
	 * equal copies.
	 */
	private final static Map<String,String> canonicalFieldNames = new HashMap<String,String>();
	private final static Map<String,String> canonicalFieldValues = new HashMap<String,String>();
	
	/**
	 * Empties both interning maps, so later strings start new canonical instances; values already
	 * stored in buckets keep their references, and the counters are not reset.
	 */
	static final void clearMaps ( ) {
		canonicalFieldNames.clear();
		canonicalFieldValues.clear();
	}
	
	/**
	 * Running totals across every bucket: nameCounter counts each named put, and the other three
	 * split those puts by value type; the two canonical counts copy the map sizes at the latest
	 * put that touched them.
	 */
	private static int stringCounter = 0, intCounter = 0, nameCounter = 0, otherCounter = 0;
	private static int canonicalNameCount = 0;
	private static int canonicalValueCount = 0;
	/**
	 * After 10 puts (6 strings, 3 integers, 1 other) over 4 distinct names and 5 distinct values,
	 * this returns "names  10 reduced to 4" and "values 6s/3i/1o reduced to 5"; clearMaps does not
	 * refresh these figures until the next put.
	 */
	public static String[] getLogStats ( ) {
		String n = "StaticMetadataLoader: names  " + nameCounter + " reduced to " + canonicalNameCount;
		String v = "StaticMetadataLoader: values " 
				+ stringCounter + "s/" + intCounter + "i/" + otherCounter + "o"
				+ " reduced to " + canonicalValueCount;
		return new String[] {n, v};
	}
	
	/**
	 * Named-field store used by the static put: normalizes the name, interns String values and
	 * counts the call by value type; a later put under the same name, in any case, overwrites the
	 * earlier value.
	 */
	private void put (String s, Object o) {
		nameCounter += 1;
		s = toLowerCanonical(s, canonicalFieldNames);
		canonicalNameCount = canonicalFieldNames.size();
		if (o instanceof String) {
			stringCounter += 1;
			// Equal strings from different elements collapse to the first instance seen, so many
			// identical values share one String.
			o = toCanonical((String) o, canonicalFieldValues);
			canonicalValueCount = canonicalFieldValues.size();
		} else if (o instanceof Integer) {
			intCounter += 1;
			Integer oi = (Integer) o;
			// Unboxing and then autoboxing goes through Integer.valueOf, so the stored value is an
			// equal Integer, shared from the JVM cache when it lies in -128..127.
			o = oi.intValue();
		} else {
			otherCounter += 1;
		}
		bucket.put(s, o);
	}
	
	/**
	 * Entry point for loaders holding only an Object; container must be an SmdProxyBucket or the
	 * cast throws ClassCastException.
	 */
	public static void put (Object container, String s, Object o) {
		SmdProxyBucket spb = (SmdProxyBucket) container;
		// For a collection the name s is dropped, so each child added to a tableDefs bucket lands
		// in itemList in call order; this also covers ArrayOfConstraintImpl, whose represented
		// class is ArrayOfConstraint.
		if (spb.myRepresentedClass.getSimpleName().startsWith("ArrayOf")) {
			spb.itemList.add(o);
		} else {
			spb.put(s,o);
		}
	}
	
	// Put into the requested canonical form.
	private final static String toLowerCanonical (String s, Map<String, String> m) {
		// The raw name is tried first, but only lowercase keys are ever added. A mixed-case name
		// such as "AllowsNull" misses, is lowercased with Locale.ENGLISH (which avoids locale
		// rules such as the Turkish dotted i), then finds or registers "allowsnull". An
		// already-lowercase name hits on the first lookup.
		String canonical = m.get(s);
		if (canonical == null) {
			s = s.toLowerCase(Locale.ENGLISH);
			canonical = m.get(s);
			if (canonical == null) {
				canonical = s;
				m.put(s,canonical);
			}
		}
		return canonical;
	}
	/**
	 * Plain interning without case folding, used for values where case matters; the first instance
	 * seen for each string becomes the shared one.
	 */
	private final static String toCanonical (String s, Map<String, String> m) {
		String canonical = m.get(s);
		if (canonical == null) {
			canonical = s;
			m.put(s,canonical);
		}
		return canonical;
	}
	
	/**
	 * The typed readers all go through g. gb and gi turn a missing field into false and 0, while
	 * gB and gI return null. The casts throw ClassCastException if the stored value has another
	 * type, for example an Integer stored by setId(int) and then read through gS.
	 */
	protected String gS (String n) {
		return (String) g(n, java.lang.String.class);
	}
	protected Boolean gB (String n) {
		return (Boolean) g(n, java.lang.Boolean.class);
	}
	protected boolean gb (String n) {
		Boolean b = gB(n);
		return b == null ? false : b.booleanValue();
	}
	protected Integer gI (String n) {
		return (Integer) g(n, java.lang.Integer.class);
	}
	protected int gi (String n) {
		Integer i = gI(n);
		return i == null ? 0 : i.intValue();
	}
	/**
	 * The name n has no effect here, since g returns itemList as soon as the class is List.
	 */
	protected List gL (String n) {
		return (List) g(n, java.util.List.class);
	}
	/**
	 * Any List request yields the item list; every other request normalizes the name the same way
	 * put and p do, so callers may pass any case.
	 */
	protected Object g (String n, Class c) {
		if (c == java.util.List.class)
			return itemList;
		n = toLowerCanonical(n, canonicalFieldNames);
		Object o = bucket.get(n);
		return coercedItem(c, o);
	}
	
	/**
	 * Used by the setters: a List replaces itemList by reference, so the caller's list becomes
	 * this bucket's list. Anything else, including null and nested bucket objects, is stored under
	 * the lowercased name without interning or counting.
	 */
	protected void p (String n, Object o) {
		if (o instanceof List) {
			itemList = (List) o;
		} else {
			n = toLowerCanonical(n, canonicalFieldNames);
			bucket.put(n, o);
		}
	}
    
    	/**
    	 * Only String values are converted. For Boolean, Boolean.valueOf yields true just for
    	 * "true" in any case, so "TRUE" becomes true and "yes" false. For Integer, Integer.valueOf
    	 * parses decimal text and throws NumberFormatException on text such as "12a". Other types
    	 * and null come back unchanged.
    	 */
    	private Object coercedItem ( Class c, Object o ) {
    		if (o instanceof String) {
    			String s = (String) o;
    			if (c == java.lang.Boolean.class) {
    				return Boolean.valueOf(s);
    			} else if (c == java.lang.Integer.class) {
    				return Integer.valueOf(s);
    			}
    		}
    		return o;
    	}

	/**
	 * Resolves the element by its exact, case-sensitive node name; an unknown name gives a null
	 * class, and getNodeObjectFromClass then throws NullPointerException when it reads the simple
	 * name.
	 */
	static Object getNodeObjectFromNode(final Node child) {
		String nodeName = child.getNodeName();
		Class nodeClass = getNodeClass(nodeName);
		final Object nodeObject = getNodeObjectFromClass(nodeClass);
		return nodeObject;
	}
	/**
	 * Nested classes load by binary name, the outer name plus '$' plus the simple name, which is
	 * how the Impl lookup below is built.
	 */
	private final static String THIS_CLASS_FQ_NAME = SmdProxyBucket.class.getName();
	/**
	 * For MetaClass the lookup builds "...SmdProxyBucket$MetaClassImpl", which exists and is
	 * constructed; ArrayOfTableDef or MetaProperty find no such class and get a plain bucket
	 * instead.
	 */
	static Object getNodeObjectFromClass(final Class nodeClass) {
		// Use a nested ...Impl class if one exists, else a plain bucket.
		String specificClassName = THIS_CLASS_FQ_NAME + "$" + nodeClass.getSimpleName() + "Impl";
		Class specificClass = null;
		try {
			specificClass = Class.forName(specificClassName);
		} catch ( ClassNotFoundException cnfe ) {
			// A plain bucket still records nodeClass, which the static put needs to tell
			// collections from items.
			return new SmdProxyBucket(nodeClass);
		}
		try {
			// getConstructor finds only public constructors, so each Impl class needs a public
			// constructor taking a Class; reflection failures and exceptions thrown by the
			// constructor are rethrown wrapped in RuntimeException.
			Constructor specificConstructor = specificClass.getConstructor(Class.class);
			Object specificInstance = specificConstructor.newInstance(nodeClass);
			return specificInstance;
		} catch ( Exception e ) {
			throw new RuntimeException(e); // rethrow
		}
	}
    
	/**
	 * Collection names are checked first; no key appears in both maps, so the order matters only
	 * if one is added to both.
	 */
	static Class getNodeClass( final String nodeName) {
    	Class nodeClass = ELEMENT_COLLECTIONS.get(nodeName);
    	if (nodeClass == null) {
    		nodeClass = ELEMENT_SINGLES.get(nodeName);
    	}
    	return nodeClass;
	}
    
    /**
     * Plural element names mapped to collection interfaces, whose buckets gather their children in
     * itemList.
     */
    static private Map<String,Class> ELEMENT_COLLECTIONS = new TreeMap<String,Class>();
    /**
     * Singular element names mapped to item interfaces, whose values become named fields; keys are
     * case-sensitive, so "Operator" matches but "operator" does not.
     */
    static private Map<String,Class> ELEMENT_SINGLES;
    
    static {
    	ELEMENT_COLLECTIONS.put ("tableDefs", com.fentanix.engine.schema.ArrayOfTableDef.class);
    	ELEMENT_COLLECTIONS.put ("columnDefs", com.fentanix.engine.schema.ArrayOfColumnDef.class);
    	ELEMENT_COLLECTIONS.put ("constraints", com.fentanix.engine.schema.ArrayOfConstraint.class);
    	ELEMENT_COLLECTIONS.put ("properties", com.fentanix.engine.schema.ArrayOfMetaProperty.class);
    	ELEMENT_COLLECTIONS.put ("classes", com.fentanix.engine.schema.ArrayOfMetaClass.class);
    	ELEMENT_COLLECTIONS.put ("indexDefinitions", com.fentanix.engine.schema.ArrayOfIndexDefinition.class);
    	ELEMENT_COLLECTIONS.put ("indexEntries", com.fentanix.engine.schema.ArrayOfIndexEntry.class);
    	ELEMENT_COLLECTIONS.put ("operators", com.fentanix.engine.schema.ArrayOfOperator.class);
    	ELEMENT_COLLECTIONS.put ("operands", com.fentanix.engine.schema.ArrayOfOperand.class);
    	ELEMENT_COLLECTIONS.put ("propertyTemplates", com.fentanix.engine.schema.ArrayOfMetaPropertyTemplate.class);
    	
    	ELEMENT_SINGLES = new TreeMap<String,Class>();
    	ELEMENT_SINGLES.put ("MetadataRoot", com.fentanix.engine.schema.MetadataRoot.class);
    	ELEMENT_SINGLES.put ("Operator", com.fentanix.engine.schema.Operator.class);
    	ELEMENT_SINGLES.put ("Operand", com.fentanix.engine.schema.Operand.class);
    	ELEMENT_SINGLES.put ("classDef", com.fentanix.engine.schema.MetaClass.class);
    	ELEMENT_SINGLES.put ("columnDef", com.fentanix.engine.schema.ColumnDef.class);
    	ELEMENT_SINGLES.put ("Constraint", com.fentanix.engine.schema.Constraint.class);
    	ELEMENT_SINGLES.put ("propertyTemplate", com.fentanix.engine.schema.MetaPropertyTemplate.class);
    	ELEMENT_SINGLES.put ("property", com.fentanix.engine.schema.MetaProperty.class);
    	ELEMENT_SINGLES.put ("tableDef", com.fentanix.engine.schema.TableDef.class);
    	ELEMENT_SINGLES.put ("Definitions", com.fentanix.engine.schema.IndexDefinition.class);
    	ELEMENT_SINGLES.put ("Entries", com.fentanix.engine.schema.IndexEntry.class);
    }
    
    /**
     * These getters read nested buckets that the matching setters stored as named fields
     * (setColumnDefs stores under "columndefs"). Passing a non-List class keeps g from taking the
     * itemList shortcut, and a missing field returns null.
     */
    public ArrayOfColumnDef getColumnDefs () {
    	return (ArrayOfColumnDef) g("columnDefs", ArrayOfColumnDef.class);
    }
    public ArrayOfIndexDefinition getIndexDefinitions () {
    	return (ArrayOfIndexDefinition) g("indexDefinitions", ArrayOfIndexDefinition.class);
    }
    public ArrayOfIndexEntry getIndexEntries () {
    	return (ArrayOfIndexEntry) g("indexEntries", ArrayOfIndexEntry.class);
    }
    public ArrayOfMetaClass getClasses () {
    	return (ArrayOfMetaClass) g("classes", ArrayOfMetaClass.class);
    }
    public ArrayOfMetaProperty getProperties () {
    	return (ArrayOfMetaProperty) g("properties", ArrayOfMetaProperty.class);
    }
    public ArrayOfMetaPropertyTemplate getPropertyTemplates () {
    	return (ArrayOfMetaPropertyTemplate) g("propertyTemplates", ArrayOfMetaPropertyTemplate.class);
    }
    public ArrayOfOperator getOperators () {
    	return (ArrayOfOperator) g("operators", ArrayOfOperator.class);
    }
    public ArrayOfTableDef getTableDefs () {
    	return (ArrayOfTableDef) g("tableDefs", ArrayOfTableDef.class);
    }
    
    
    /**
     * Boolean getters pass names that are already lowercase, so they hit on the first lookup; a
     * stored string is converted, so "false" from the document reads as Boolean.FALSE, and a
     * missing field returns null.
     */
    public Boolean getAbstract () {
    	return gB("abstract");
    }
    public Boolean getAllowsDefaultChange () {
    	return gB("allowsdefaultchange");
    }
    public Boolean getAllowsForeignObject () {
    	return gB("allowsforeignobject");
    }
    public Boolean getAllowsNull () {
    	return gB("allowsnull");
    }
    public Boolean getAllowsSubclasses () {
    	return gB("allowssubclasses");
    }
    public Boolean getAllowsUserIndex () {
    	return gB("allowsuserindex");
    }
    public Boolean getAllowsUserProps () {
    	return gB("allowsuserprops");
    }
    public Boolean getApiOnly () {
    	return gB("apionly");
    }
    public Boolean getCheetahDefined () {
    	return gB("cheetahdefined");
    }
    public Boolean getClustered () {
    	return gB("clustered");
    }
    public Boolean getClusteredPrimary () {
    	return gB("clusteredprimary");
    }
    public Boolean getConstantAllowed () {
    	return gB("constantallowed");
    }
    public Boolean getCopyToReservation () {
    	return gB("copytoreservation");
    }
    public Boolean getDescending () {
    	return gB("descending");
    }
    public Boolean getDispatchable () {
    	return gB("dispatchable");
    }
    public Boolean getDynamicSystemProp () {
    	return gB("dynamicsystemprop");
    }
    public Boolean getExpressionAllowed () {
    	return gB("expressionallowed");
    }
    public Boolean getFlag1 () {
    	return gB("flag1");
    }
    public Boolean getFlag2 () {
    	return gB("flag2");
    }
    public Boolean getFlag3 () {
    	return gB("flag3");
    }
    public Boolean getFlag4 () {
    	return gB("flag4");
    }
    public Boolean getFlag5 () {
    	return gB("flag5");
    }
    public Boolean getHidden () {
    	return gB("hidden");
    }
    public Boolean getIsHidden () {
    	return gB("ishidden");
    }
    public Boolean getIsOrderable () {
    	return gB("isorderable");
    }
    public Boolean getIsQueue () {
    	return gB("isqueue");
    }
    public Boolean getIsReadOnly () {
    	return gB("isreadonly");
    }
    public Boolean getIsSelectable () {
    	return gB("isselectable");
    }
    public Boolean getIsSupported () {
    	return gB("issupported");
    }
    public Boolean getIsValueRequired () {
    	return gB("isvaluerequired");
    }
    public Boolean getListAllowed () {
    	return gB("listallowed");
    }
    public Boolean getListIsSet () {
    	return gB("listisset");
    }
    public Boolean getNameProperty () {
    	return gB("nameproperty");
    }
    public Boolean getNotRoot () {
    	return gB("notroot");
    }
    public Boolean getPersistent () {
    	return gB("persistent");
    }
    public Boolean getPersistentProperty () {
    	return gB("persistentproperty");
    }
    public Boolean getPrimaryKey () {
    	return gB("primarykey");
    }
    public Boolean getPropertyAllowed () {
    	return gB("propertyallowed");
    }
    public Boolean getRequiresUniqueElements () {
    	return gB("requiresuniqueelements");
    }
    public Boolean getResultIsList () {
    	return gB("resultislist");
    }
    public Boolean getSafeToEliminate () {
    	return gB("safetoeliminate");
    }
    public Boolean getSearchable () {
    	return gB("searchable");
    }
    public Boolean getSingletonAllowed () {
    	return gB("singletonallowed");
    }
    public Boolean getSupportsDescendants () {
    	return gB("supportsdescendants");
    }
    public Boolean getSupportsSubclassesQuery () {
    	return gB("supportssubclassesquery");
    }
    public Boolean getUnique () {
    	return gB("unique");
    }
    public Boolean getUserCreatable () {
    	return gB("usercreatable");
    }
    public Boolean getWsiAddressable () {
    	return gB("wsiaddressable");
    }
    /**
     * Unlike the other flags this one returns a primitive, so a missing "ismixin" reads as false.
     */
    public boolean isIsMixin () {
    	return gb("ismixin");
    }
    /**
     * Integer getters return null when the field is absent and parse stored text, so a field
     * holding "3" reads as 3.
     */
    public Integer getCbrPropagationType () {
    	return gI("cbrpropagationtype");
    }
    public Integer getClassesInGroupsId () {
    	return gI("classesingroupsid");
    }
    public Integer getDeletionAction () {
    	return gI("deletionaction");
    }
    public Integer getJoinParticipation () {
    	return gI("joinparticipation");
    }
    public Integer getMaxOperands () {
    	return gI("maxoperands");
    }
    public Integer getMinOperands () {
    	return gI("minoperands");
    }
    public Integer getModificationAccess () {
    	return gI("modificationaccess");
    }
    public Integer getObjectType () {
    	return gI("objecttype");
    }
    public Integer getOperatorDatatype () {
    	return gI("operatordatatype");
    }
    public Integer getOperatorId () {
    	return gI("operatorid");
    }
    public Integer getRequiredAccess () {
    	return gI("requiredaccess");
    }
    public Integer getResCategory () {
    	return gI("rescategory");
    }
    public Integer getSecurityPropagation () {
    	return gI("securitypropagation");
    }
    public Integer getSequenceNumber () {
    	return gI("sequencenumber");
    }
    public Integer getSettability () {
    	return gI("settability");
    }
    /**
     * Primitive int getters turn a missing field into 0, so callers cannot tell absence from an
     * explicit zero.
     */
    public int getCardinality () {
    	return gi("cardinality");
    }
    public int getGroupId () {
    	return gi("groupid");
    }
    public int getIndexDefinitionId () {
    	return gi("indexdefinitionid");
    }
    public int getOrdinal () {
    	return gi("ordinal");
    }
    public int getPropertyTemplateId () {
    	return gi("propertytemplateid");
    }
    public int getSuperclassId () {
    	return gi("superclassid");
    }
    /**
     * Every one of these returns the same itemList, since g ignores the name for List; what the
     * list holds depends only on what was appended to this bucket.
     */
    public List getClassDef () {
    	return gL("classdef");
    }
    public List getColumnDef () {
    	return gL("columndef");
    }
    public List getDefinitions () {
    	return gL("definitions");
    }
    public List getEntries () {
    	return gL("entries");
    }
    public List getOperand () {
    	return gL("operand");
    }
    public List getOperator () {
    	return gL("operator");
    }
    public List getProperty () {
    	return gL("property");
    }
    public List getPropertyTemplate () {
    	return gL("propertytemplate");
    }
    public List getTableDef () {
    	return gL("tabledef");
    }
    /**
     * String getters return the stored value unchanged; values stored through put are the shared
     * instances from canonicalFieldValues.
     */
    public String getClassDefClass () {
    	return gS("classdefclass");
    }
    public String getClassDefineName () {
    	return gS("classdefinename");
    }
    public String getClassGuid () {
    	return gS("classguid");
    }
    public String getClassSecurity () {
    	return gS("classsecurity");
    }
    public String getColumnId () {
    	return gS("columnid");
    }
    public String getComponentName () {
    	return gS("componentname");
    }
    public String getConstraintValue () {
    	return gS("constraintvalue");
    }
    public String getDefaultValue () {
    	return gS("defaultvalue");
    }
    public String getDefineName () {
    	return gS("definename");
    }
    public String getDescription () {
    	return gS("description");
    }
    public String getDispatchGuid () {
    	return gS("dispatchguid");
    }
    public String getGuid () {
    	return gS("guid");
    }
    public String getImplType () {
    	return gS("impltype");
    }
    public String getInRevision () {
    	return gS("inrevision");
    }
    public String getJavaAlias () {
    	return gS("javaalias");
    }
    public String getMetadataVersion () {
    	return gS("metadataversion");
    }
    public String getName () {
    	return gS("name");
    }
    public String getNameSpace () {
    	return gS("namespace");
    }
    public String getOperandDatatype () {
    	return gS("operanddatatype");
    }
    public String getOperatorContext () {
    	return gS("operatorcontext");
    }
    public String getOperatorDefineName () {
    	return gS("operatordefinename");
    }
    public String getOperatorDescription () {
    	return gS("operatordescription");
    }
    public String getOperatorName () {
    	return gS("operatorname");
    }
    public String getPropertyDefineName () {
    	return gS("propertydefinename");
    }
    public String getPropertyGuid () {
    	return gS("propertyguid");
    }
    public String getResourceCategory () {
    	return gS("resourcecategory");
    }
    public String getSchemaRevision () {
    	return gS("schemarevision");
    }
    public String getSize () {
    	return gS("size");
    }
    public String getSpecialFeatures () {
    	return gS("specialfeatures");
    }
    public String getSymbolicName () {
    	return gS("symbolicname");
    }
    public String getTableType () {
    	return gS("tabletype");
    }
    public String getUseCase () {
    	return gS("usecase");
    }
    
    /**
     * Setters pass mixed-case names that p lowercases, so setAbstract and getAbstract meet at the
     * key "abstract"; unlike put, p neither interns values nor updates the counters.
     */
    public void setAbstract (Boolean value) {
    	p("Abstract",value);
    }
    public void setAllowsDefaultChange (Boolean value) {
    	p("AllowsDefaultChange",value);
    }
    
    public void setAllowsForeignObject (Boolean value) {
    	p("AllowsForeignObject",value);
    }
    
    public void setAllowsNull (Boolean value) {
    	p("AllowsNull",value);
    }
    
    public void setAllowsSubclasses (Boolean value) {
    	p("AllowsSubclasses",value);
    }
    
    public void setAllowsUserIndex (Boolean value) {
    	p("AllowsUserIndex",value);
    }
    
    public void setAllowsUserProps (Boolean value) {
    	p("AllowsUserProps",value);
    }
    
    public void setApiOnly (Boolean value) {
    	p("ApiOnly",value);
    }
    
    /**
     * The int is autoboxed to Integer before p stores it, so getCardinality reads it back through
     * gi as the same number.
     */
    public void setCardinality (int value) {
    	p("Cardinality",value);
    }
    
    public void setCbrPropagationType (Integer value) {
    	p("CbrPropagationType",value);
    }
    
    public void setCheetahDefined (Boolean value) {
    	p("CheetahDefined",value);
    }
    
    public void setClassDefClass (String value) {
    	p("ClassDefClass",value);
    }
    
    public void setClassDefineName (String value) {
    	p("ClassDefineName",value);
    }
    
    public void setClassGuid (String value) {
    	p("ClassGuid",value);
    }
    
    public void setClassSecurity (String value) {
    	p("ClassSecurity",value);
    }
    
    /**
     * Nested collection buckets are not Lists, so p stores them as named fields and getClasses
     * finds them under "classes".
     */
    public void setClasses (ArrayOfMetaClass value) {
    	p("Classes",value);
    }
    
    public void setClassesInGroupsId (Integer value) {
    	p("ClassesInGroupsId",value);
    }
    
    public void setClustered (Boolean value) {
    	p("Clustered",value);
    }
    
    public void setClusteredPrimary (Boolean value) {
    	p("ClusteredPrimary",value);
    }
    
    public void setColumnDefs (ArrayOfColumnDef value) {
    	p("ColumnDefs",value);
    }
    
    public void setColumnId (String value) {
    	p("ColumnId",value);
    }
    
    public void setComponentName (String value) {
    	p("ComponentName",value);
    }
    
    public void setConstantAllowed (Boolean value) {
    	p("ConstantAllowed",value);
    }
    
    public void setConstraintValue (String value) {
    	p("ConstraintValue",value);
    }
    
    public void setConstraints (ArrayOfConstraint value) {
    	p("Constraints",value);
    }
    
    public void setCopyToReservation (Boolean value) {
    	p("CopyToReservation",value);
    }
    
    /**
     * The overload that ran last decides the stored type, which has to match the reader:
     * ColumnDefImpl and OperandImpl read "datatype" as String, while MetaPropertyTemplateImpl
     * reads it as int.
     */
    public void setDatatype (String value) {
    	p("Datatype",value);
    }
    
    public void setDatatype (int value) {
    	p("Datatype",value);
    }
    
    public void setDefaultValue (String value) {
    	p("DefaultValue",value);
    }
    
    public void setDefineName (String value) {
    	p("DefineName",value);
    }
    
    public void setDeletionAction (Integer value) {
    	p("DeletionAction",value);
    }
    
    public void setDescending (Boolean value) {
    	p("Descending",value);
    }
    
    public void setDescription (String value) {
    	p("Description",value);
    }
    
    public void setDispatchGuid (String value) {
    	p("DispatchGuid",value);
    }
    
    public void setDispatchable (Boolean value) {
    	p("Dispatchable",value);
    }
    
    public void setDynamicSystemProp (Boolean value) {
    	p("DynamicSystemProp",value);
    }
    
    public void setExpressionAllowed (Boolean value) {
    	p("ExpressionAllowed",value);
    }
    
    public void setFlag1 (Boolean value) {
    	p("Flag1",value);
    }
    
    public void setFlag2 (Boolean value) {
    	p("Flag2",value);
    }
    
    public void setFlag3 (Boolean value) {
    	p("Flag3",value);
    }
    
    public void setFlag4 (Boolean value) {
    	p("Flag4",value);
    }
    
    public void setFlag5 (Boolean value) {
    	p("Flag5",value);
    }
    
    public void setGroupId (int value) {
    	p("GroupId",value);
    }
    
    public void setGuid (String value) {
    	p("Guid",value);
    }
    
    public void setHidden (Boolean value) {
    	p("Hidden",value);
    }
    
    /**
     * ColumnDefImpl reads "id" as String, while the other Impl classes read it as int, so the
     * overload used must suit the object's type.
     */
    public void setId (String value) {
    	p("Id",value);
    }
    
    public void setId (int value) {
    	p("Id",value);
    }
    
    public void setImplType (String value) {
    	p("ImplType",value);
    }
    
    public void setInRevision (String value) {
    	p("InRevision",value);
    }
    
    public void setIndexDefinitionId (int value) {
    	p("IndexDefinitionId",value);
    }
    
    public void setIndexDefinitions (ArrayOfIndexDefinition value) {
    	p("IndexDefinitions",value);
    }
    
    public void setIndexEntries (ArrayOfIndexEntry value) {
    	p("IndexEntries",value);
    }
    
    public void setIsHidden (Boolean value) {
    	p("IsHidden",value);
    }
    
    /**
     * Stored as a Boolean and read back by isIsMixin.
     */
    public void setIsMixin (boolean value) {
    	p("IsMixin",value);
    }
    
    public void setIsOrderable (Boolean value) {
    	p("IsOrderable",value);
    }
    
    public void setIsQueue (Boolean value) {
    	p("IsQueue",value);
    }
    
    public void setIsReadOnly (Boolean value) {
    	p("IsReadOnly",value);
    }
    
    public void setIsSelectable (Boolean value) {
    	p("IsSelectable",value);
    }
    
    public void setIsSupported (Boolean value) {
    	p("IsSupported",value);
    }
    
    public void setIsValueRequired (Boolean value) {
    	p("IsValueRequired",value);
    }
    
    public void setJavaAlias (String value) {
    	p("JavaAlias",value);
    }
    
    public void setJoinParticipation (Integer value) {
    	p("JoinParticipation",value);
    }
    
    public void setListAllowed (Boolean value) {
    	p("ListAllowed",value);
    }
    
    public void setListIsSet (Boolean value) {
    	p("ListIsSet",value);
    }
    
    public void setMaxOperands (Integer value) {
    	p("MaxOperands",value);
    }
    
    public void setMetadataVersion (String value) {
    	p("MetadataVersion",value);
    }
    
    public void setMinOperands (Integer value) {
    	p("MinOperands",value);
    }
    
    public void setModificationAccess (Integer value) {
    	p("ModificationAccess",value);
    }
    
    public void setName (String value) {
    	p("Name",value);
    }
    
    public void setNameProperty (Boolean value) {
    	p("NameProperty",value);
    }
    
    public void setNameSpace (String value) {
    	p("NameSpace",value);
    }
    
    public void setNotRoot (Boolean value) {
    	p("NotRoot",value);
    }
    
    public void setObjectType (Integer value) {
    	p("ObjectType",value);
    }
    
    public void setOperandDatatype (String value) {
    	p("OperandDatatype",value);
    }
    
    /**
     * OperatorImpl reads "operandindex" as Integer (null when absent), and OperandImpl reads it as
     * int (0 when absent).
     */
    public void setOperandIndex (Integer value) {
    	p("OperandIndex",value);
    }
    
    public void setOperandIndex (int value) {
    	p("OperandIndex",value);
    }
    
    public void setOperatorContext (String value) {
    	p("OperatorContext",value);
    }
    
    public void setOperatorDatatype (Integer value) {
    	p("OperatorDatatype",value);
    }
    
    public void setOperatorDefineName (String value) {
    	p("OperatorDefineName",value);
    }
    
    public void setOperatorDescription (String value) {
    	p("OperatorDescription",value);
    }
    
    public void setOperatorId (Integer value) {
    	p("OperatorId",value);
    }
    
    public void setOperatorName (String value) {
    	p("OperatorName",value);
    }
    
    public void setOperators (ArrayOfOperator value) {
    	p("Operators",value);
    }
    
    public void setOrdinal (int value) {
    	p("Ordinal",value);
    }
    
    public void setPersistent (Boolean value) {
    	p("Persistent",value);
    }
    
    public void setPersistentProperty (Boolean value) {
    	p("PersistentProperty",value);
    }
    
    public void setPrimaryKey (Boolean value) {
    	p("PrimaryKey",value);
    }
    
    public void setProperties (ArrayOfMetaProperty value) {
    	p("Properties",value);
    }
    
    public void setPropertyAllowed (Boolean value) {
    	p("PropertyAllowed",value);
    }
    
    public void setPropertyDefineName (String value) {
    	p("PropertyDefineName",value);
    }
    
    public void setPropertyGuid (String value) {
    	p("PropertyGuid",value);
    }
    
    public void setPropertyTemplateId (int value) {
    	p("PropertyTemplateId",value);
    }
    
    public void setPropertyTemplates (ArrayOfMetaPropertyTemplate value) {
    	p("PropertyTemplates",value);
    }
    
    public void setRequiredAccess (Integer value) {
    	p("RequiredAccess",value);
    }
    
    public void setRequiresUniqueElements (Boolean value) {
    	p("RequiresUniqueElements",value);
    }
    
    public void setResCategory (Integer value) {
    	p("ResCategory",value);
    }
    
    public void setResourceCategory (String value) {
    	p("ResourceCategory",value);
    }
    
    public void setResultIsList (Boolean value) {
    	p("ResultIsList",value);
    }
    
    public void setSafeToEliminate (Boolean value) {
    	p("SafeToEliminate",value);
    }
    
    public void setSchemaRevision (String value) {
    	p("SchemaRevision",value);
    }
    
    public void setSearchable (Boolean value) {
    	p("Searchable",value);
    }
    
    public void setSecurityPropagation (Integer value) {
    	p("SecurityPropagation",value);
    }
    
    public void setSequenceNumber (Integer value) {
    	p("SequenceNumber",value);
    }
    
    public void setSettability (Integer value) {
    	p("Settability",value);
    }
    
    public void setSingletonAllowed (Boolean value) {
    	p("SingletonAllowed",value);
    }
    
    public void setSize (String value) {
    	p("Size",value);
    }
    
    public void setSpecialFeatures (String value) {
    	p("SpecialFeatures",value);
    }
    
    public void setSuperclassId (int value) {
    	p("SuperclassId",value);
    }
    
    public void setSupportsDescendants (Boolean value) {
    	p("SupportsDescendants",value);
    }
    
    public void setSupportsSubclassesQuery (Boolean value) {
    	p("SupportsSubclassesQuery",value);
    }
    
    public void setSymbolicName (String value) {
    	p("SymbolicName",value);
    }
    
    public void setTableDefs (ArrayOfTableDef value) {
    	p("TableDefs",value);
    }
    
    /**
     * MetaClassImpl and ColumnDefImpl read "tableid" as Integer, and IndexDefinitionImpl reads it
     * as int.
     */
    public void setTableId (Integer value) {
    	p("TableId",value);
    }
    
    public void setTableId (int value) {
    	p("TableId",value);
    }
    
    public void setTableType (String value) {
    	p("TableType",value);
    }
    
    public void setUnique (Boolean value) {
    	p("Unique",value);
    }
    
    public void setUseCase (String value) {
    	p("UseCase",value);
    }
    
    public void setUserCreatable (Boolean value) {
    	p("UserCreatable",value);
    }
    
    public void setWsiAddressable (Boolean value) {
    	p("WsiAddressable",value);
    }
	
	
	
	
    /**
     * Builds empty instances directly, without reflection, and each call returns a new object.
     * Collection interfaces and MetaProperty get plain buckets. Item types that need their own
     * getId, getDatatype or getTableId get the matching Impl subclass.
     */
    public static final class ObjectFactory {

        public ArrayOfColumnDef createArrayOfColumnDef() {
            return new SmdProxyBucket(ArrayOfColumnDef.class);
        }

        public ArrayOfIndexDefinition createArrayOfIndexDefinition() {
            return new SmdProxyBucket(ArrayOfIndexDefinition.class);
        }

        public ArrayOfIndexEntry createArrayOfIndexEntry() {
            return new SmdProxyBucket(ArrayOfIndexEntry.class);
        }

        public ArrayOfMetaClass createArrayOfMetaClass() {
            return new SmdProxyBucket(ArrayOfMetaClass.class);
        }

        public ArrayOfMetaProperty createArrayOfMetaProperty() {
            return new SmdProxyBucket(ArrayOfMetaProperty.class);
        }

        public ArrayOfMetaPropertyTemplate createArrayOfMetaPropertyTemplate() {
            return new SmdProxyBucket(ArrayOfMetaPropertyTemplate.class);
        }

        public ArrayOfOperator createArrayOfOperator() {
            return new SmdProxyBucket(ArrayOfOperator.class);
        }

        public ArrayOfTableDef createArrayOfTableDef() {
            return new SmdProxyBucket(ArrayOfTableDef.class);
        }

        public ColumnDef createColumnDef() {
            return new ColumnDefImpl(ColumnDef.class);
        }

        public IndexDefinition createIndexDefinition() {
            return new IndexDefinitionImpl(IndexDefinition.class);
        }

        public IndexEntry createIndexEntry() {
            return new IndexEntryImpl(IndexEntry.class);
        }

        public MetaClass createMetaClass() {
            return new MetaClassImpl(MetaClass.class);
        }

        public MetaProperty createMetaProperty() {
            return new SmdProxyBucket(MetaProperty.class);
        }

        public MetaPropertyTemplate createMetaPropertyTemplate() {
            return new MetaPropertyTemplateImpl(MetaPropertyTemplate.class);
        }

        public MetadataRoot createMetadataRoot() {
            return new MetadataRootImpl(MetadataRoot.class);
        }

        public Operator createOperator() {
            return new OperatorImpl(Operator.class);
        }

        public TableDef createTableDef() {
            return new TableDefImpl(TableDef.class);
        }

    }
    
    
    
    /**
     * getConstraints returns a List here but an ArrayOfConstraint in MetadataRootImpl, and one
     * Java class cannot declare both, so each lives in its own subclass; this one returns the
     * constraint children appended by put.
     */
    public final static class ArrayOfConstraintImpl
		extends SmdProxyBucket
		implements ArrayOfConstraint
	{
	    public ArrayOfConstraintImpl(final Class representedClass) { super(representedClass); }

	    public List getConstraints () {
	    	return gL("constraints");
	    }
	}

    /**
     * getOperandIndex returns Integer here but int in OperandImpl, which again needs separate
     * subclasses; a missing value gives null.
     */
    public final static class OperatorImpl
		extends SmdProxyBucket
		implements Operator
	{

	    public OperatorImpl(final Class representedClass) { super(representedClass); }

		public Integer getOperandIndex() {
	        return gI("operandindex");
	    }

	}
	
    /**
     * getTableId is boxed, giving null when absent, while getId is primitive and gives 0.
     */
    public final static class MetaClassImpl
		extends SmdProxyBucket
		implements MetaClass
	{
	    public MetaClassImpl(final Class representedClass) { super(representedClass); }

		public Integer getTableId() {
	        return gI("tableid");
	    }

	 	public int getId() {
	        return gi("id");
	    }
	}

    /**
     * Built by getNodeObjectFromClass for a "Constraint" element; getId gives 0 when no id was
     * stored.
     */
    public final static class ConstraintImpl 
    	extends SmdProxyBucket 
    	implements Constraint
	{
	    public ConstraintImpl(final Class representedClass) { super(representedClass); }
	
		public int getId() {
	        return gi("id");
	    }
	
	}

    /**
     * Adds the int getId that the shared base cannot declare alongside ColumnDefImpl's String
     * form.
     */
    public final static class TableDefImpl
    	extends SmdProxyBucket
    	implements TableDef
    {
    	public TableDefImpl(final Class representedClass) { super(representedClass); }
    
    	public int getId() {
    	    return gi("id");
    	}
    
    }


    /**
     * Reads "datatype" and "id" as Strings, so they must have been stored as text, through put or
     * the String setters; an Integer under either name makes the cast throw ClassCastException.
     */
    public final static class ColumnDefImpl
    	extends SmdProxyBucket
    	implements ColumnDef
    {
    	public ColumnDefImpl(final Class representedClass) { super(representedClass); }
    
    	public String getDatatype() {
    	    return gS("datatype");
    	}
    
    	public Integer getTableId() {
    	    return gI("tableid");
    	}
    
    	public String getId() {
    	    return gS("id");
    	}
    }

    /**
     * Adds only an int getId; other fields come from the base getters.
     */
    public final static class IndexEntryImpl
    	extends SmdProxyBucket
    	implements IndexEntry
    {
    	public IndexEntryImpl(final Class representedClass) { super(representedClass); }
    	
    	public int getId() {
    	    return gi("id");
    	}
    }

  /**
   * Reads "datatype" as int, so text such as "5" stored by put is parsed by coercedItem, and a
   * missing value gives 0.
   */
  public final static class MetaPropertyTemplateImpl
    	extends SmdProxyBucket
    	implements MetaPropertyTemplate
    {
    
    	public MetaPropertyTemplateImpl(final Class representedClass) { super(representedClass); }
    
    	public int getDatatype() {
    	    return gi("datatype");
    	}
    
    	public int getId() {
    	    return gi("id");
    	}
    
    }
  
    /**
     * Returns the nested bucket stored by setConstraints under "constraints", not this bucket's
     * itemList.
     */
    public final static class MetadataRootImpl
    	extends SmdProxyBucket
    	implements MetadataRoot
    {

    	public MetadataRootImpl(final Class representedClass) { super(representedClass); }
    
    	public ArrayOfConstraint getConstraints() {
    	    return (ArrayOfConstraint) g("constraints", ArrayOfConstraint.class);
    	}
    
    }
    
    /**
     * getTableId is primitive here, so a missing table id reads as 0, whereas MetaClassImpl
     * returns null.
     */
    public final static class IndexDefinitionImpl
    	extends SmdProxyBucket
    	implements IndexDefinition
    {
       	public IndexDefinitionImpl(final Class representedClass) { super(representedClass); }

    	public int getTableId() {
    	    return gi("tableid");
    	}
    
    	public int getId() {
    	    return gi("id");
    	}
    
    }
    
    /**
     * Built reflectively by getNodeObjectFromClass for an "Operand" element, which relies on this
     * public Class constructor; operandindex and id default to 0 when absent.
     */
    public final static class OperandImpl
	    extends SmdProxyBucket
	    implements Operand
    {
    	public OperandImpl(final Class representedClass) { super(representedClass); }

    	public int getOperandIndex() {
    	    return gi("operandindex");
    	}
    
    	public String getDatatype() {
    	    return gS("datatype");
    	}
    
    	public int getId() {
    	    return gi("id");
    	}
    
    }



}
