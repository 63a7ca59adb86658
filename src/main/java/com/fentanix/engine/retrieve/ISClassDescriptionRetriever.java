/*
 * Builds the list of ImageServicesClassDescription objects that depends on a FixedContentDevice by
 * asking the device's ImageServicesFCP provider for all of its document classes. getDependentList
 * validates the parent type, opens the admin provider and runs one device query. It then turns
 * each returned index into a dependent object that holds the selected properties. Property
 * descriptions of each class are loaded through an ISPropertyDescriptionRetriever that shares the
 * same provider, so the provider is shut down in finally once the loop ends or fails.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.ImageServicesClassDescription;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.is.ImageServicesFCP;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.GCDSchema;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;
import java.util.Map;

public class ISClassDescriptionRetriever extends DependentGCDRetriever{
	private static final Logger logger = Logger.getLogger(ISClassDescriptionRetriever.class,SubSystem.FixedContentProvider);

	public Map getGCDPropertyMap() {
		return null;
	}

	public GCDObjectType getObjectType() {
		return null;
	}

	protected void validateParentObject(Id objType, String parentName)
	{
		// Only a parent whose object type name is FixedContentDevice is accepted; any other type
		// raises E_INVALID_OBJECT_TYPE carrying the type id.
		if (!parentName.equals("FixedContentDevice"))
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
	}

	/**
	 * @param parentObj   must be a Object of type FixedContentDevice
	 */
	protected EngineCollection getDependentList(ObjectStoreCache osc, int recLevel, GCDObject parentObj, PropertyFilter filter)
	{

		recursionLevel = recLevel;
		objStoreCache = osc;
		// The retriever's state is set before validation, so determineSelectedProperties works
		// from the ImageServicesClassDescription class and the caller's filter.
		actualClass = osc.getClassInfo("ImageServicesClassDescription");
		determineSelectedProperties(filter);
		Id objType = parentObj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
		String identityName = GCDSchema.getObjectTypeName(objType);
		validateParentObject(objType, identityName);
		// Every class description created below uses this identity, built from the class name and
		// the parent device's id, as its owner; the list index gives each one its position.
		selectedObjectReference = new GlobalIdentity("ImageServicesClassDescription", parentObj.getId());
		SubListImpl sli = new SubListImpl(ImageServicesClassDescription.class);
		EngineObjectImpl depObj = null;
		FixedContentProvider fcp = null ;
		try {
		    try {
                fcp = FixedContentProviderCache.getAdminProvider(parentObj.getId());
            }
            catch (EngineRuntimeException e) {
                // An operation failure while getting the provider is rewrapped with a code that
                // names the device; other engine errors pass through unchanged.
                if (e.getExceptionCode().equals(ExceptionCode.CONTENT_FCP_OPERATION_FAILED)){
                    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_IS_UNABLE_TO_RETRIEVE_IS_CLASS_DESC, new Object[] {parentObj.getId()});
                } else {
                    throw e;
                }
            }
		    
			// This also rejects a null provider, because instanceof is false for null.
			if ( false == fcp instanceof ImageServicesFCP ){
		        throw new EngineRuntimeException(new Exception("FCP not instanceof ImageServicesFCP"), ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		    }
			
			// The query returns parallel multi-value attributes: index i of the name, domain id
			// and object store id attributes all describe the same document class.
			GCDObject docClasses = fcp.deviceQuery(FixedContentProvider.IS_EX_GET_ALL_DOC_CLASSES, 0, null);
			GCDAttribute docClassNameAttr  = docClasses.getAttribute(GCDAttributeId.PROV_DEVICE_DOC_CLASS_NAME);
			GCDAttribute domainIdAttr = docClasses.getAttribute(GCDAttributeId.PROV_DEVICE_DOMAIN_ID);
			GCDAttribute objectStoreIdAttr = docClasses.getAttribute(GCDAttributeId.PROV_DEVICE_OBJECT_STORE_ID);

			// The name attribute sets the count; with zero names the returned list is empty.
			int numResults = docClassNameAttr.getValuesCount();
			for (int i=0; i < numResults; i++) {
			    // The loop index is also the dependent object's key within
			    // ImageServicesClassDescriptions, so the first class is index 0.
			    depObj = EngineObjectFactory.getDependentInstance(Constants.Class_ImageServicesClassDescription.toString(), selectedObjectReference, "ImageServicesClassDescriptions", Integer.valueOf(i));
			    PropertiesImpl props = new PropertiesImpl();
			    for(Iterator iter = selectionList.iterator(); iter.hasNext(); ) {
				    SelectedProperty selProp = (SelectedProperty)iter.next();
				    String propName = selProp.getPropName();
				    // Selected properties that match none of the handled ids are not put into
				    // props.
				    if(selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_DomainId)) {
				        props.putValue(propName, new Id(domainIdAttr.getStringValue(i)), (byte) 1);
				    }
				    else {
				        if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ObjectStoreId)) {
				            props.putValue(propName, new Id(objectStoreIdAttr.getStringValue(i)), (byte) 1);
				        }
				        else {
				            if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ImageServicesClassName)) {
				                props.putValue(propName, docClassNameAttr.getStringValue(i), (byte) 1);
				            }
				            else {
				                if(selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ImageServicesPropertyDescriptions)) {
					                // When the filter allows evaluation at this level, a nested
					                // retriever queries the same provider for this class's
					                // property descriptions at a recursion level derived from the
					                // filter; otherwise the value is left unevaluated.
					                if (evaluateDependent(recursionLevel, selProp, filter)) {
					                    // Get dependent property descriptions
					                    ISPropertyDescriptionRetriever ret = null;
					                    ret = new ISPropertyDescriptionRetriever(getObjStoreCache(), fcp, this, selProp, filter, getDependentRecursionLevel(recursionLevel, filter, selProp.filterElement));
					                    EngineCollection eoc = ret.getISPropDescriptions(docClassNameAttr.getStringValue(i));
					                    selProp.setValue(eoc);  			
					                }
					                else {
					                    setUnevaluatedObject(selProp);
					                }
					                // Unlike the scalar branches, this value passes through the
					                // SelectedProperty and is then copied into props with the
					                // property's own settability.
					                selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
					                PropertyImpl prop = createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
					                props.put(prop);
				                }
				                else
				                    if(selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ClassDescription)){
				                        int recurCount = RetrieverClassBase.getRecursionCount(filter, selProp.filterElement);
				                        // At or beyond the filter's recursion count, only a
				                        // reference to the class description is stored; below it,
				                        // the full object is loaded one level deeper. For example,
				                        // level 0 with count 1 loads the object at level 1, while
				                        // level 1 with count 1 stores a reference.
				                        if (recursionLevel >= recurCount) {
				                            GlobalIdentity cd = ObjectFactory.getGlobalReference("ClassDescription", Constants.Class_ImageServicesClassDescription);
				                            props.putEngineObjectReference("ClassDescription", cd, null, (byte) 1);
				                        }
				                        else {
				                            IndependentClassRetriever icr = IndependentClassRetriever.getInstance(getObjStoreCache(), getObjStoreCache().getClassInfo(Constants.Class_ClassDescription), true, false);
				                            EngineObjectImpl engObjProp =  icr.getObjectWithDupCheck(recursionLevel+1, Constants.Class_ImageServicesClassDescription, filter);
				                            props.putValue("ClassDescription", engObjProp, (byte) 1);
				                        }
				                    }				                
				            }
				        }
				    }
			    }

			    // Each object is initialised with its properties and added to the list in index
			    // order.
			    EngineObjectFactory.initialize(depObj, props, null);
			    sli.loadElement(depObj) ;
			}
		}
		finally {
		    // This runs on success and on failure, but only when a provider was obtained; the
		    // nested retrievers used the same provider, so nothing may use fcp after this.
		    if ( null != fcp ) {
		        if (logger.isDetailTraceEnabled()) {
		            logger.traceDetail("ISClassDescriptionRetriever: retrieved all document classes and properties for FCD: " + parentObj.getId() + ".  " + "Now disconnecting " + fcp);
		        }

		        /** Shut down the provider once the retrieval is done. */
		        fcp.processShutdown(1);
		    }		    
		}
		
		return sli;
	}	
}
