package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Group;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.DefaultPaging;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SecurityPrincipalImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.query.PrincipalSearch;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.PrincipalSet;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.ProviderUtil;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This is the base class for principal retrievers.
 *
 */
public class BaseDirectoryRetriever extends BaseNonRepositoryRetriever {
	
	protected static final String PRINCIPAL_RETRIEVAL = "PrincipalRetrieval";

	protected enum RecLevelPass {None, General, MemberOfGroup, Groups, Users};

    // For logging
    private static final Logger logger = Logger.getLogger(BaseDirectoryRetriever.class, SubSystem.Engine);

    // We synchronize on this object to get/set either of the scalar property lists
    private static final Object ScalarPropertiesLock = new Object();

    // This configuration property is checked to enable/disable the original filtering algorithm
    // in our Groups and MemberOfGroups evaluations.
    public static final boolean originalPropertyFiltering = ConfigValueLookup.getValueAsBoolean("ibm.filenet.ldap.originalPropertyFiltering", false);

    // These are set the first time the scalar property names are requested, and are used to get properties
    // for an unevaluated object.
    protected static ArrayList userScalarProperties;
    protected static ArrayList groupScalarProperties;

    // This is the SID of the principal currently being processed
    protected String principalSid;

    // We are at the top level only for the initial new or get
    protected boolean topLevel;

	/**
	 * Override this method if the base class cannot be used to do recursive copies of join properties of the same class
	 *
	 */
	protected IndependentObjectSet getPrincipalEnum(HashSet<String> sidSet, int recLevel, BaseDirectoryRetriever.RecLevelPass passProp,
				String parentObjectSid, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, String unevalProp, int pageSize, String continuationInfo,
				PropertyFilter filter) {
		// The base class returns nothing, so fetchOVP stores a null value unless a subclass
		// overrides this.
		return null;
	}

	/**
	 * Returns the principal type that matches the given class.
	 */
	protected PrincipalType determinePrincipalType(ClassInfo ci) {
		// A null class or any name other than exactly "User" or "Group" gives UNKNOWN.
		String className = (ci == null) ? null: ci.getSymbolicClassName();

    	if ("User".equals(className)) {
    		return PrincipalType.USER;
    	} else if ("Group".equals(className)) {
    		return PrincipalType.GROUP;
    	}
    	return PrincipalType.UNKNOWN;
	}

	/**
	 * This handles retrieval of a principal when it is evaluated, but did not come from a
	 * property of another principal. Besides the top level get, the direct get of a property
	 * (like User/Users) will also call here.
	 */
	protected SecurityPrincipalImpl processPropertiesForSingle(HashSet<String> sidSet, EngineObjectImpl principal, int recLevel,
				PropertyFilter selectFilter, PropertyFilter loadFilter) {
		// The top-level SID goes into sidSet so that recursive membership lookups never return to
		// the starting principal.
		ObjectReference or = principal.getObjectReference();
        principalSid = or.getObjectIdentity();
        sidSet.add(principalSid);

        // This is the base version. This property may get set again later if we do any
        // copies of join properties of the same class. That is rare.
        selectedObjectReference = new GlobalIdentity(actualClass.getSymbolicClassName(), principalSid);

        PropertiesImpl props = new PropertiesImpl();

        selectionList = getSelectedProperties(selectFilter);

        fillProperties(sidSet, recLevel, null, principal, selectionList, props, loadFilter, true, null);

        SecurityPrincipalImpl newPrincipal = (SecurityPrincipalImpl)EngineObjectFactory.getInstance(actualClass.getSymbolicClassName(), principalSid);

        EngineObjectFactory.initialize(newPrincipal, props, null /*orm*/);

        return newPrincipal;
	}

	/**
	 * This handles retrieval of principals when they are evaluated, but did not come directly
	 * from evaluated properties. This comes from the direct get of a property of a principal
	 * (like User/Users and Group/Groups) or from the search method.
	 *
	 */
	protected IndependentObjectSet processPropertiesForEnum(HashSet<String> sidSet, IndependentObjectSet eoSet, int recLevel,
				BaseDirectoryRetriever.RecLevelPass passProp, String unevalProp, PropertyFilter filter) {
		// Principals whose SID is already in sidSet are skipped entirely. Only groups are
		// recorded, so cycles in group nesting end, while a user can still appear under several
		// groups.
		ArrayList principalList = new ArrayList();
		SecurityPrincipalImpl principal;
		SecurityPrincipalImpl newPrincipal;

		if (eoSet != null) {
			Iterator it = eoSet.iterator();
	        while (it.hasNext()) {
	        	principal = (SecurityPrincipalImpl)it.next();
	    		ObjectReference or = principal.getObjectReference();
	            principalSid = or.getObjectIdentity();

	            PropertiesImpl propertyBag = principal.getPropertiesImpl();

	            boolean containsSid = sidSet.contains(principalSid);

	            String shortName = "";
	            if (propertyBag.isPropertyPresent("ShortName")) {
	            	shortName = propertyBag.getStringValue("ShortName");
	            }

	            if (! containsSid) {

	            	if ( (! containsSid) && (principal instanceof Group) ) {
	                    sidSet.add(principalSid);
	            	}

			        PropertiesImpl props = new PropertiesImpl();

			        selectedObjectReference = principal.getObjectReference();

			        // Get the selected properties for requested filter and class
			        selectionList = getSelectedProperties(filter, passProp);

			        // This will also handle any unevaluated properties and the possible copy over of join properties
			        fillProperties(sidSet, recLevel, passProp, principal, selectionList, props, filter, true, unevalProp);

			        newPrincipal = (SecurityPrincipalImpl)EngineObjectFactory.getInstance(actualClass.getSymbolicClassName(), principalSid);

			        EngineObjectFactory.initialize(newPrincipal, props, null /*orm*/);

			        principalList.add(newPrincipal);
	            }
	        } // End while
		}

        ArrayList newPrinList;
        // Only a top-level MemberOfGroups request is flattened into one list. All other requests
        // keep the nested sets.
        if ( topLevel && "MemberOfGroups".equals(unevalProp) ) {
	        newPrinList = new ArrayList();
	        flattenPrincipals(principalList, newPrinList, unevalProp);
        } else {
        	newPrinList = principalList;
        }

        // Construct the cached independent object set
        Class objectClass = IndependentClassRetriever.getJavaClass(actualClass.getSymbolicClassName(), objStoreCache);

        SubSetImpl newSet = new SubSetImpl(objectClass, newPrinList);

        return newSet;
	}

		/**
		 * Override this to get selected properties when you need to.
		 */
	    protected ArrayList getSelectedProperties(PropertyFilter selectFilter) {
	    	return getSelectedProperties(selectFilter, actualClass, recursionLevel);
	    }

	    /**
	     * Override this to get selected properties when you need to.
	     */
	    protected ArrayList getSelectedProperties(PropertyFilter selectFilter, RecLevelPass pass) {
	    	// When a pass is handed down, properties are selected as if at recursion level 0. This
	    	// keeps the filter's depth limit from cutting off the chain being followed.
	    	int recLevel = isRecursionLevelPassed(pass) ? 0: recursionLevel;

	    	return getSelectedProperties(selectFilter, actualClass, recLevel);
	    }

		/**
		 * This returns scalar property names for unevaluated objects.
		 */
	    protected ArrayList getSpecifiedScalarProperties(PropertyFilter filter) {
	    	ArrayList selectedProperties = getSelectedProperties(filter);
	    	return getScalarPropertyNames(selectedProperties);
	    }

		/**
		 * This returns scalar property names for unevaluated objects.
		 */
	    protected ArrayList getSpecifiedScalarProperties(PropertyFilter filter, RecLevelPass pass) {
	    	ArrayList selectedProperties = getSelectedProperties(filter, pass);
	    	return getScalarPropertyNames(selectedProperties);
	    }

	    /**
	     * This method adds all the properties of a newly created principal.
	     * <br><br>
	     * @param recLevel starts at zero here for MemberOfGroups
	     * @param oldPassProp can be MemberOfGroup, Groups or null
	     */
		protected PropertiesImpl fillProperties(HashSet<String> sidSet, int recLevel, RecLevelPass oldPassProp, EngineObjectImpl srcPrincipal , List selProps,
				PropertiesImpl propertyBag, PropertyFilter filter, boolean copyOver, String unevalProp) {
			// Acts as an out parameter for containsProp.
			SelectedProperty[] spArr = new SelectedProperty[1];

	    	// If unevaluated MemberOfGroups we can ignore the filter
			if ( containsProp("MemberOfGroups", selProps, spArr) ) {
				SelectedProperty sp = spArr[0];

            	RecLevelPass newPassProp = RecLevelPass.None;

            	boolean setUneval = false;
            	boolean canbeUneval = true;
            	boolean isCommunity = false;
            	String dn = null;

            	if (srcPrincipal.getProperties().isPropertyPresent("DistinguishedName")) {
            		dn = srcPrincipal.getProperties().getStringValue("DistinguishedName");
            	}
            	// For a community DN, MemberOfGroups is never fetched and the property keeps
            	// whatever value sp already holds.
            	if ( (dn != null) && (ProviderUtil.isCommunityDN(dn)) ) {
	            	isCommunity = true;
            	} else if ( unevalProp != null ) {
            		// A direct MemberOfGroups request hands the pass down so the membership chain
            		// is followed past the filter depth. A request for any other property leaves
            		// this one unevaluated.
            		if ( unevalProp.equals("MemberOfGroups") ) {
            			newPassProp = RecLevelPass.MemberOfGroup;
            		} else {
            			setUneval = true;
            		}
            	} else if ( filter != null ) {
	            	// Under the original filtering, the property is never set to unevaluated and
	            	// the depth check in fetchOVP decides what happens.
	            	if ( originalPropertyFiltering ) {
	            		canbeUneval = false;
	            	} else if ( oldPassProp == RecLevelPass.MemberOfGroup ) {
	            		newPassProp = RecLevelPass.MemberOfGroup;
            		} else {
                    	// Below the filter depth, the pass is handed down. At exactly the filter
                    	// depth, the property is marked unevaluated. Past the filter depth,
                    	// fetchOVP does its own depth check.
                    	int maxRecLevel = getRecursionCount(filter, sp.filterElement);
                    	if ( recLevel < maxRecLevel ) {
                    		newPassProp = RecLevelPass.MemberOfGroup;
                    	} else if ( recLevel == maxRecLevel ) {
                    		setUneval = true;
                    	}
                	}
            	}

            	if ( ! isCommunity ) {
					fetchOVP(sidSet, filter, unevalProp, sp, recLevel, newPassProp, setUneval, canbeUneval);
            	}

				// If we are getting the top level, then flatten the tree further
				if ( (topLevel) && (unevalProp == null) ) {
					flattenEnumProperty(sp);
				}

            	// Set the property value from its cached format to the PE format
				setProperty(sp, propertyBag);
			}

			if ( containsProp("Groups", selProps, spArr) ) {
				SelectedProperty sp = spArr[0];

            	RecLevelPass newPassProp = RecLevelPass.None;

            	boolean setUneval = false;

            	if ( unevalProp != null ) {
            		if ( unevalProp.equals("Groups") ) {
            			// We need to be one level deeper than previous pass
            			if ( originalPropertyFiltering ) {
                			newPassProp = RecLevelPass.Groups;
            			}
            		} else {
            			setUneval = true;
            		}
            	}

        		fetchOVP(sidSet, filter, unevalProp, sp, recLevel, newPassProp, setUneval, true);

        		// Set the property value from its cached format to the PE format
				setProperty(sp, propertyBag);
			}

			if ( containsProp("Users", selProps, spArr) ) {
				SelectedProperty sp = spArr[0];

            	boolean setUneval = false;

            	if ( (unevalProp != null) && (! unevalProp.equals("Users")) ) {
            		setUneval = true;
            	}

				// Assume we are a group, so fetch the users for this group
				fetchOVP(sidSet, filter, unevalProp, sp, recLevel, RecLevelPass.None, setUneval, true);

				// Set the property value from its cached format to the PE format
				setProperty(sp, propertyBag);
			}

			// ClassDescription is set only when a value was actually fetched, so an unfetched one
			// is left out of the bag.
			if ( containsProp("ClassDescription", selProps, spArr) && ! originalPropertyFiltering ) {
				SelectedProperty sp = spArr[0];

            	boolean setUneval = false;

            	if ( unevalProp != null ) {
                	setUneval = true;
            	}

				fetchOVP(sidSet, filter, unevalProp, sp, recLevel, RecLevelPass.None, setUneval, true);

				if ( sp.getValue() != null ) {
					// Set the property value from its cached format to the PE format
					setProperty(sp, propertyBag);
				}
			}

            // Copy the non-object properties of the source principal over to the new principal
			if ( copyOver ) {
				Iterator it = selProps.iterator();

		        while (it.hasNext()) {
		        	SelectedProperty sp = (SelectedProperty)it.next();
                    if (sp.propertyInfo.getDataType() != TypeID.OBJECT_AS_INT)  {
			        	String propName = sp.getPropName();
			        	Property srcProp = srcPrincipal.getProperties().find(propName);
			        	if (srcProp == null) {
			        		throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE,
			        				propName, ExceptionContext.E_CLASS_NAME, new Object[] { srcPrincipal.getClassName() });
			        	}
			        	PropertyImpl srcPropImpl = (PropertyImpl)srcProp;
			        	Property clone = (Property)srcPropImpl.clone();
			        	propertyBag.put(clone);
                    }
		        }
			}

            return propertyBag;
		}

		/**
		 * We are coming from a select of an associated property parent, and so we determined that
		 * fetching the real object here was needed.
		 */
		protected void fetchOVP(HashSet<String> sidSet, PropertyFilter filter, String unevalProp,
				SelectedProperty sp, int recLevel, RecLevelPass passProp, boolean setUneval, boolean canbeUneval) {
			// Get the property metadata
        	PropertyInfo pi = sp.actualProperty;

        	// Get the required class
			String piClassName = pi.getRequiredClass();
			if (piClassName == null) {
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_REQUIRED_CLASS, pi.getSymbolicPropertyName());
			}

	    	if ( ! isRecursionLevelPassed(passProp) ) {
	    		// null or RecLevelPass.None if we are coming by eval enumerated of principal only
	    		if (setUneval) {
	    			setUnevaluatedObject(sp);
	    			return;
	    		}

	        	// For example, with a filter depth of 2: level 1 fetches, level 2 gets an
	        	// unevaluated placeholder (if allowed), and level 3 is left unset.
	        	int maxRecLevel = getRecursionCount(filter, sp.filterElement);

	        	if (recLevel == maxRecLevel) {
	        		if (canbeUneval) {
	        			setUnevaluatedObject(sp);
	        		}
	        		return;
				} else if (recLevel > maxRecLevel) {
					return;
				}
			}

        	// Find the retriever if it exists
        	IndependentClassRetriever icr = IndependentClassRetriever.getInstance(null, piClassName);
        	if (icr == null) {
        		throw new EngineRuntimeException(ExceptionCode.METADATA_RETRIEVER_NOT_DEFINED, piClassName);
        	} else if (icr instanceof ClassDescriptionRetriever) {
        		// Nested fetches run at recLevel + 1 so the depth checks deeper down see the
        		// correct level.
        		EngineObjectImpl eoVal = icr.getObjectWithDupCheck(recLevel + 1, sp.actualClass.getClassId(), filter);
        		sp.setValue(eoVal);
        	} else if (icr instanceof BaseDirectoryRetriever) {
                int maxRecs = getPageSize(filter, sp.filterElement);

				BaseDirectoryRetriever bdr = (BaseDirectoryRetriever)icr;
				// principalSid must already hold the current principal's SID, because it is passed
				// as the parent. The shared sidSet keeps a group from being walked again further
				// down the same retrieval.
				IndependentObjectSet ios = bdr.getPrincipalEnum(sidSet, recLevel + 1, passProp, principalSid, sp.actualClass, pi, unevalProp, 
						maxRecs, null /*continuationInfo*/, filter);
                sp.setValue(ios);
        	}
		}

		/**
		 * This handles the case when the top level users or groups enum is actually unevaluated
		 * but we want to flatten it further to include the non distinct members of the groups.
		 * This is used if eager retrieval of join properties is being used.
		 * A new ios will be set in the select property, if there were further descendants found
		 * in the enum.
		 * When leveraging this logic to return the correct depth of evaluated objects, the flattening here will
		 * automatically cascade below the recursion depth specified. It would be more correct to stop the flattening
		 * when any level in the hierarchy that was previously evaluated gets below/deeper than the recursionLevel
		 * value. To do this would require several points of work to be added, basically the level number
		 * would need to be propagated down the hierarchy and recursively through the flattenPrincipals process.
		 *
		 * @param selProp
		 */
		protected void flattenEnumProperty(SelectedProperty selProp) {
			String propName = selProp.getPropName();

			Object propVal = selProp.getValue();

			if (propVal == null) {
				return;
			}

			if ( ! (propVal instanceof IndependentObjectSet) ) {
				return;
			}

			Iterator it = ((IndependentObjectSet)propVal).iterator();
			if (it.hasNext()) {
				ArrayList principalList = new ArrayList();
				SecurityPrincipalImpl principal;

	            HashSet<String> sidSet = new HashSet<String>();
	            boolean[] nested = {false};

	            sidSet.add(principalSid);

				do {
					principal = (SecurityPrincipalImpl)it.next();
					addPrincipal(sidSet, principalList, principal, propName, nested);
				} while (it.hasNext());

				if (nested[0]) {
			        // Construct the cached independent object set
					Class objectClass = IndependentClassRetriever.getJavaClass(actualClass.getSymbolicClassName(), objStoreCache);

					SubSetImpl newSet = new SubSetImpl(objectClass, principalList);

			        selProp.setValue(newSet);
				}
			}
		}

		/**
		 * This goes through the list of principals and flattens the tree.
		 * This is used if eager retrieval of join properties is being used.
		 *
		 * @param srcPrinList
		 * @param destPrinList
		 * @param unevalPropName
		 */
		protected void flattenPrincipals(ArrayList srcPrinList, ArrayList destPrinList, String unevalPropName) {
			SecurityPrincipalImpl principal;

			boolean[] nested = {false};

            HashSet<String> sidSet = new HashSet<String>();

			Iterator it = srcPrinList.iterator();
			while (it.hasNext()) {
				principal = (SecurityPrincipalImpl)it.next();
				addPrincipal(sidSet, destPrinList, principal, unevalPropName, nested);
			}
		}

		/**
		 * When the top level request is for MemberOfGroups we need to flatten the tree into the non distinct list.
		 *
		 * @param sidSet
		 * @param principalList
		 * @param principal
		 * @param propName
		 * @param nested
		 */
		protected void addPrincipal(HashSet<String> sidSet, ArrayList principalList,
				SecurityPrincipalImpl principal, String propName, boolean[] nested) {
    		ObjectReference or = principal.getObjectReference();
            String prinSid = or.getObjectIdentity();

            if (! sidSet.contains(prinSid)) {
            	sidSet.add(prinSid);
            	principalList.add(principal);
            }

            Property prop = principal.getProperties().find(propName);
            if (prop == null) {
            	;
            } else if (prop.getState() == PropertyState.UNEVALUATED) {
            	;
			} else {
				IndependentObjectSet set = prop.getIndependentObjectSetValue();
				if (set == null) {
					return;
				}
				Iterator it = set.iterator();
				if (it.hasNext()) {
					String className = null;
					do {
						SecurityPrincipalImpl p = (SecurityPrincipalImpl)it.next();
						if (className == null) {
							className = p.getClassName();
						}
						// Marks that at least one nested member exists, so callers know the flat
						// list differs from the original.
						nested[0] = true;
						addPrincipal(sidSet, principalList, p, propName, nested);
					} while (it.hasNext());

					// All the nested participants are now in the flat list, so replace the nested set with an empty one.
			        // Construct the cached independent object set
					Class objectClass = IndependentClassRetriever.getJavaClass(className, objStoreCache);

					// Once its members are in the flat list, the nested set is replaced with an
					// empty one of the first member's class. A later visit to the same principal
					// then finds nothing to add again.
					IndependentObjectSet newSet = new SubSetImpl(objectClass, new ArrayList(0));

					PropertiesImpl props = principal.getPropertiesImpl();
					props.putValue(propName, newSet, (byte) 1, ListMode.REPLACE);
				}
			}
		}


	    protected static ArrayList getSelectedProperties(PropertyFilter filter, ClassInfo ci, int recLevel) {
	        ArrayList selectedList = new ArrayList(ci.getNumProperties());

	        // List needs to be updated if this is called for uneval retrieval
	        RetrieverClassBase.getFilteredPropertyList(filter, ci, false, selectedList, null, recLevel);

	        return selectedList;
	    }

	    /**
	     * The data type test matches the one in fillProperties, so these names are the same
	     * properties that copyOver clones.
	     */
	    protected static ArrayList<String> getScalarPropertyNames(ArrayList selectionList) {
	        ArrayList<String> propertyNames = new ArrayList<String>();

	        Iterator it = selectionList.iterator();
	        while (it.hasNext()) {
	        	SelectedProperty selProp = (SelectedProperty)it.next();
	        	// Skip object-valued properties
	        	if (selProp.propertyInfo.getDataType() != TypeID.OBJECT_AS_INT)  {
	        		String propName = selProp.propertyInfo.getSymbolicPropertyName();
	        		propertyNames.add(propName);
	        	}
	        }

	        return propertyNames;
	    }

	    /**
	     * This returns a Users or Groups scalar property names. The lists will not change so this is made static.
	     */
	    public static ArrayList getScalarProperties(boolean isGroup) {
	        synchronized (ScalarPropertiesLock) {
	            if (isGroup) {
	                if (groupScalarProperties != null) {
	                    return groupScalarProperties;
	                } else {
	                    ObjectStoreCache objStoreCache = ObjectStoreCache.getStaticObjectStoreCache();
	                    ClassInfo ci = objStoreCache.getClassInfo("Group");
	                    ArrayList selectionList = getSelectedProperties(null, ci, 0);
	                    groupScalarProperties = getScalarPropertyNames(selectionList);
	                    return groupScalarProperties;
	                }
	            } else {
	                if (userScalarProperties != null) {
	                    return userScalarProperties;
	                } else {
	                    ObjectStoreCache objStoreCache = ObjectStoreCache.getStaticObjectStoreCache();
	                    ClassInfo ci = objStoreCache.getClassInfo("User");
	                    ArrayList selectionList = getSelectedProperties(null, ci, 0);
	                    userScalarProperties = getScalarPropertyNames(selectionList);
	                    return userScalarProperties;
	                }
	            }
	        } // end synchronized
	    }

	    /**
	     * This determines if we are getting the top level principal or are retrieving another level.
	     * This is called with the id of the parent object.
	     *
	     * @param objectId
	     * @return
	     */
	    protected static boolean isTopLevel(Id objectId) {
	    	// This compares by reference, so only the Id.ZERO_ID instance itself counts as not top
	    	// level.
	    	return objectId != Id.ZERO_ID;
	    }

	    /**
	     * Returns the first selected property with this exact name through spArr[0]. The slot is
	     * reset first so that a miss never leaves an earlier match behind.
	     */
	    protected static boolean containsProp(String propName, List selProps, SelectedProperty[] spArr) {
	    	spArr[0] = null;
	    	Iterator it = selProps.iterator();
	        while (it.hasNext()) {
	        	SelectedProperty sp = (SelectedProperty)it.next();
	        	String spPropName = sp.getPropName();

	        	if ( propName.equals(spPropName) ) {
	        		spArr[0] = sp;
	        		return true;
	        	}
	        }
	    	return false;
	    }

		/**
		 * Null and None both mean that no pass was handed down, so the normal recursion depth
		 * checks apply.
		 */
		protected static boolean isRecursionLevelPassed(RecLevelPass pass) {
			return ( (pass != null) && (pass != RecLevelPass.None) );
		}

	    protected void setProperty(SelectedProperty sp, PropertiesImpl propertyBag) {
	    	PropertyImpl newProp = createPropertyWithValue(sp.propertyInfo, sp.getSettability(), sp.getValue());

	    	newProp.setDirty(false);

	    	propertyBag.put(newProp);
	    }
	    

	    /**
	     * Handles one page of a principal search. The continuation string carries the group and
	     * user positions together, so a combined users-and-groups search returns all groups first
	     * and then moves on to users.
	     */
	    public static SearchResponse executeSearch(SearchRequest request) {
	    	PrincipalSearch search = (PrincipalSearch)request.getSearch();

	        // Zero is passed on as the page size when the request sets no maximum element count.
	        int pageSize = 0;
	    	if (null != request.getMaxElements()) {
	    		pageSize = request.getMaxElements().intValue();
	    	}
	    	
	    	// Split the continuation info into its group and user parts
	    	String continueFromForGroup = null;
	    	String continueFromForUser = null;
	    	// The continuation has the form written by getContinuationString: a three-digit index
	    	// where the user part starts, then the group part, then the user part. For example,
	    	// "006abcxyz" splits into group "abc" and user "xyz".
	    	if (request.getContinueFrom() != null) {
	    		String continueFrom = request.getContinueFrom();
	    		
	    		// Attempt to split continuation string:
	    		String strIndex = continueFrom.substring(0, CF_INDEX_LENGTH);
	    		// Integer.parseInt throws NumberFormatException if the first three characters are
	    		// not digits, and substring throws if the string is shorter than three characters.
	    		int intIdxCFUser = Integer.parseInt(strIndex);
	    		
	    		// An index past the end of the string cannot mark a user part, so the request is
	    		// rejected as an invalid argument.
	    		if (intIdxCFUser > continueFrom.length()) {
                    String msg = "Bad continueFrom string in SearchRequest, searchRealm " + search.getSearchRealm() +
                    	" searchPattern " + search.getSearchPattern() + " continueFrom " + continueFrom;
                	logger.error(msg);
                	throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, msg);
	    		}
	    		
	    		String cfGroup = continueFrom.substring(CF_INDEX_LENGTH, intIdxCFUser).trim();
	    		String cfUser = continueFrom.substring(intIdxCFUser).trim();
	    		
	    		// Depending on what we get and what we want, just copy in the right token to the right place...
	    		if ((cfGroup != null) && (cfGroup.length() > 0)) {
	    			continueFromForGroup = cfGroup;
	    		}
	    		if ((cfUser != null) && (cfUser.length() > 0)) {
	    			continueFromForUser = cfUser;
	    		}
	    	}
	    	
	    	String newContForGroup = null;
	    	String newContForUser = null;
	    	
	    	GroupSet groupSet = null;
	    	UserSet userSet = null;

	    	SearchResponse response = new SearchResponse();
	    	
	    	// Get at the paging information, if available:
	    	Object o = null;
	    	String newContinueFrom = null;
	    	
	    	// If both users & groups are wanted, return the merged set:
	    	if (Boolean.TRUE.equals(search.getIncludeUsers()) && Boolean.TRUE.equals(search.getIncludeGroups())) {
	    		
	    		// Group search
	    		if ((request.getContinueFrom() == null) || (!continueFromForGroup.equals("<<<END>>>"))) {
		    		PrincipalSet ps = findGroups(ProviderUtil.normalizeDN(search.getSearchRealm()), search.getSearchPattern(),
					    	 search.getSearchType(), search.getSearchAttribute(),
					    	 search.getSearchSortType(), pageSize, continueFromForGroup, search.getPropertyFilter());
		    		if (ps != null) {
		    			groupSet = (GroupSet) ps.spSet;
		    			newContForGroup = ps.continueFrom;
		    			
		    			// A group search with no further continuation is marked "<<<END>>>", so
		    			// the user search below runs on this same request.
		    			if ((newContForGroup == null)) {
		    				newContForGroup = "<<<END>>>";
		    			}
		    		}
	    		}
	    		
	    		// User search (if group search didn't consume the entire page)
	    		if ((newContForGroup == null) || (newContForGroup.equals("<<<END>>>"))) {
			    	// A continuation returned with groups carries the literal user part "null",
			    	// meaning the user search has not started yet. It is turned back into null so
			    	// the user search starts from its beginning.
			    	if (continueFromForUser != null && continueFromForUser.equals("null")) {
			    		continueFromForUser = null;
			    	}
		    		PrincipalSet psUsr = findUsers(ProviderUtil.normalizeDN(search.getSearchRealm()), search.getSearchPattern(),
					    	 search.getSearchType(), search.getSearchAttribute(),
					    	 search.getSearchSortType(), pageSize, continueFromForUser, search.getPropertyFilter());
		    		if (psUsr != null) {
			    		userSet = (UserSet) psUsr.spSet;
			    		newContForUser = psUsr.continueFrom;
		    		}
	    		} 
	    		
	    		// Non-empty groups take priority. If the user search also ran and found nothing,
	    		// no continuation is returned, because nothing is left to fetch.
	    		if ((groupSet != null) && (!groupSet.isEmpty())) {
    				o = groupSet;
	    			if ((userSet != null) && (userSet.isEmpty())) {
	    				newContinueFrom = getContinuationString(null, null);
	    			} else {
	    				// Give back the groups with the group continuation
	    				newContinueFrom = getContinuationString(newContForGroup, "null");
	    			}
	    		} else if ((userSet != null) && (!userSet.isEmpty())) {
	    			o = userSet;
	    			// A null group part is written as "<<<END>>>", so the next request skips the
	    			// group search.
	    			newContinueFrom = getContinuationString(null, newContForUser);
	    		} 
	    		
	    		// The only case we are done fetching everything is if we get an empty set of both:
	    		if (   (groupSet == null || groupSet.isEmpty()) 
	    			&& (userSet != null && userSet.isEmpty()))  {
	    			o = userSet;
	    			newContinueFrom = getContinuationString(null, null);
	    		}
	    		
	    	} else if (Boolean.TRUE.equals(search.getIncludeUsers())) {
	    		
	    		// User search
	    		PrincipalSet ps = findUsers(ProviderUtil.normalizeDN(search.getSearchRealm()), search.getSearchPattern(),
				    	 search.getSearchType(), search.getSearchAttribute(),
				    	 search.getSearchSortType(), pageSize, continueFromForUser, search.getPropertyFilter());
	    		if (ps != null) {
		    		userSet = (UserSet) ps.spSet;
		    		newContForUser = ps.continueFrom;
	    		}

	    		o = userSet;
    			newContinueFrom = getContinuationString(null, newContForUser);
    			
	    	} else if (Boolean.TRUE.equals(search.getIncludeGroups())) {
	    		
	    		// Group search
	    		PrincipalSet ps = findGroups(ProviderUtil.normalizeDN(search.getSearchRealm()), search.getSearchPattern(),
				    	 search.getSearchType(), search.getSearchAttribute(),
				    	 search.getSearchSortType(), pageSize, continueFromForGroup, search.getPropertyFilter());
	    		if (ps != null) {
		    		groupSet = (GroupSet) ps.spSet;
		    		newContForGroup = ps.continueFrom;
	    		}
	    		
	    		o = groupSet;

	    		newContinueFrom = getContinuationString(newContForGroup, null);
	    	}
	    	
	    	DefaultPaging defaultPaging = new DefaultPaging();
    		defaultPaging.setContinuation(newContinueFrom);
    		((SubSetImpl)o).setPaging(defaultPaging);
    		response.setIndependentObjectSet((IndependentObjectSet)o);

	    	return response;
    	}


    	/**
    	 * Return a PrincipalSet of users
    	 */
    	public static PrincipalSet findUsers(String realm, String searchPattern, PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute,
	    		   PrincipalSearchSortType sort, int pageSize, String continueFrom, PropertyFilter propFilter) {
	    	
	    	Duration pchDurationForUserSearch = null;
	    	
	    	try {
	    		// Timing is recorded only while PCH is running. The finally block stops it whether
	    		// the search returns or throws.
	    		if(PCH.isRunning) {
	    			pchDurationForUserSearch = PCH.lookupDurationByServerCategory(PRINCIPAL_RETRIEVAL, "UserSearch", "Requests", "Duration");
	    			pchDurationForUserSearch.start();
	    		}
		    	// Get the LDAP principal retriever
		    	IndependentClassRetriever icr = IndependentClassRetriever.getInstance(null, "SecurityPrincipal");
		    	SecurityPrincipalRetriever spr = (SecurityPrincipalRetriever)icr;
		    	// The last argument selects the search kind: false here for users, true in
		    	// findGroups for groups.
		    	return spr.searchPrincipals(realm, searchPattern, searchType, searchAttribute, sort, pageSize, continueFrom, propFilter, false);
	    	} finally {
	    		if(pchDurationForUserSearch != null){
	    			pchDurationForUserSearch.stop(true);
	    		}
	    	}
    	}
    	
    	/**
    	 * Return a PrincipalSet of groups
    	 */
    	public static PrincipalSet findGroups(String realm, String searchPattern, PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute,
	    		   PrincipalSearchSortType sort, int pageSize, String continueFrom, PropertyFilter propFilter) {

	    	Duration pchDurationForGroupSearch = null;
	    	try {
	    		if(PCH.isRunning) {
	    			pchDurationForGroupSearch = PCH.lookupDurationByServerCategory(PRINCIPAL_RETRIEVAL, "GroupSearch", "Requests", "Duration");
	    			pchDurationForGroupSearch.start();
	    		}
		    	// Get the LDAP principal retriever
		    	IndependentClassRetriever icr = IndependentClassRetriever.getInstance(null, "SecurityPrincipal");
		    	SecurityPrincipalRetriever spr = (SecurityPrincipalRetriever)icr;
		    	return spr.searchPrincipals(realm, searchPattern, searchType, searchAttribute, sort, pageSize, continueFrom, propFilter, true);
	    	} finally {
	    		if(pchDurationForGroupSearch != null){
	    			pchDurationForGroupSearch.stop(true);
	    		}
	    	}
    	}
    	
    	/**
    	 * Width of the numeric prefix. It must match between getContinuationString and the parsing
    	 * in executeSearch.
    	 */
    	private static final int CF_INDEX_LENGTH = 3;
    	
    	/**
    	 * Builds the continuation read back by executeSearch. If both parts are null, it returns
    	 * null to signal the end of the search. If only one part is null, that part is written as
    	 * "<<<END>>>".
    	 */
    	private static String getContinuationString(String groupContinuation, String userContinuation) {
    		if ((groupContinuation == null) && (userContinuation == null)) {
    			return null;
    		} else  if (groupContinuation == null) {
    			groupContinuation = "<<<END>>>";
    		} else if (userContinuation == null) {
    			userContinuation = "<<<END>>>";
    		}
    		
    		StringBuffer buf = new StringBuffer();
    		
    		int intIdxCFUser = groupContinuation.length();
    		
    		// Prefix with the index at which the user part starts
    		String idxCFUser = getNumberString(intIdxCFUser + CF_INDEX_LENGTH);
    		buf.append(idxCFUser);
    		
    		// Group information:
    		buf.append(groupContinuation);
    		
    		// User information:
    		buf.append(userContinuation);
    		
    		return buf.toString();
    	}
    	
    	/**
    	 * Left-pads with zeros to three digits, so 6 becomes "006". A number with three or more
    	 * digits is returned as it is.
    	 */
    	private static String getNumberString(int num) {
    		String s = String.valueOf(num);
    		int zeroCount = 3 - s.length();
    		
    		StringBuffer buf = new StringBuffer( 64);
    		for (int i = 0; i < zeroCount; i++) {
    			buf.append('0');
    		}
    		buf.append(s);
    		return buf.toString();
    	}
}
