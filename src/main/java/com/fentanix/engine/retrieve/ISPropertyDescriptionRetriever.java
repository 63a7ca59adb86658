/*
 * Produces the ImageServicesPropertyDescription objects of one document class, as a helper for
 * ISClassDescriptionRetriever. The constructor fixes the selection list, recursion level, owner
 * reference and provider. getISPropDescriptions then queries the provider for that class's
 * properties and builds one dependent object for each returned property. This class never shuts
 * the provider down; ISClassDescriptionRetriever does so after its loop, so getISPropDescriptions
 * must be called before then.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.is.ImageServicesFCP;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class ISPropertyDescriptionRetriever extends DependentRetriever{

    // Filter applied to the retrieved property descriptions
    private PropertyFilter filter;
    private RetrieverClassBase parent;
    /**
     * Provider taken from the creating retriever; this class only queries it.
     */
    private FixedContentProvider theFcp = null;
    
    
	public ISPropertyDescriptionRetriever(ObjectStoreCache osCache, FixedContentProvider fcp, RetrieverClassBase parentCR, SelectedProperty sp, PropertyFilter pf, int curRecursionLevel)
	{
		super(Constants.Class_ImageServicesPropertyDescription, sp, parentCR);
		this.filter = pf;
		this.parent = parentCR;
        // Sized for every property of ImageServicesPropertyDescription, then filled by
        // getFilteredPropertyList from the filter at the given recursion level.
        selectionList = new ArrayList(requiredClass.getNumProperties());
        recursionLevel = curRecursionLevel;
        // Dependent objects created here take the parent retriever's selected object reference as
        // their owner.
        selectedObjectReference = parent.getSelectedObjectReference();
        theFcp = fcp;
        RetrieverClassBase.getFilteredPropertyList(filter, requiredClass, true, selectionList, null, recursionLevel);
	}
		
	/**
	 * Retrieve the IS Property Descriptions of an IS document class
	 * @param isClassName the IS document class name
	 */
	protected EngineCollection getISPropDescriptions(String isClassName) {
		SubListImpl sli = new SubListImpl(EngineObject.class);
	    // This also throws for a null provider, because instanceof is false for null.
	    if ( false == theFcp instanceof ImageServicesFCP ){
	        throw new EngineRuntimeException(new Exception("FCP not instanceof ImageServicesFCP"), ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
	    }
		GCDObject deviceQueryParms = new GCDObject();
		// The query is limited to one document class by passing its name as a parameter.
		deviceQueryParms.putStringValue(GCDAttributeId.PROV_DEVICE_DOC_CLASS_NAME, isClassName);
		GCDObject docClassProperties = theFcp.deviceQuery(FixedContentProvider.IS_EX_GET_DOC_CLASS_PROPERTIES, 0, deviceQueryParms);
		
		// Name and data type come back as parallel attributes, so index i in each describes the
		// same property; the name attribute sets the count.
		GCDAttribute propertyNameAttr  = docClassProperties.getAttribute(GCDAttributeId.PROV_DEVICE_PROPERTY_NAME);
		GCDAttribute propertyTypeAttr = docClassProperties.getAttribute(GCDAttributeId.PROV_DEVICE_DATA_TYPE);
		
		int numResults = propertyNameAttr.getValuesCount();		
		EngineObjectImpl depObj = null;
		for (int i=0; i < numResults; i++) {						
			 // Indexes restart at 0 for every class queried, because the loop index is the key
			 // within ImageServicesPropertyDescriptions.
			 depObj = EngineObjectFactory.getDependentInstance(Constants.Class_ImageServicesPropertyDescription.toString(), selectedObjectReference, "ImageServicesPropertyDescriptions", Integer.valueOf(i));
			  PropertiesImpl props = new PropertiesImpl();
				    for(Iterator iter = selectionList.iterator(); iter.hasNext(); ) {
					    SelectedProperty selProp = (SelectedProperty)iter.next();
					    String propName = selProp.getPropName();
					    if(selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ImageServicesPropertyName)){
					        props.putValue(propName, propertyNameAttr.getStringValue(i), (byte) 1);
					    }
					    else if(selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ImageServicesDataType)){
		                    // The data type is stored as the integer the provider returned,
		                    // without conversion.
		                    props.putValue(propName, propertyTypeAttr.getIntegerValue(i), (byte) 1);			    
		               }
		               else if(selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ClassDescription)){ 
		                    int recurCount = RetrieverClassBase.getRecursionCount(filter, selProp.filterElement);
		                    // The same rule as in ISClassDescriptionRetriever applies: at or past
		                    // the filter's recursion count only a reference is stored, otherwise
		                    // the full ClassDescription is loaded at recursionLevel+1. For
		                    // example, level 2 with count 3 loads it at level 3.
		                    if (recursionLevel >= recurCount) {
		                        GlobalIdentity cd = ObjectFactory.getGlobalReference("ClassDescription", Constants.Class_ImageServicesPropertyDescription);
		                        props.putEngineObjectReference("ClassDescription", cd, null, (byte) 1);
		                    }
		                    else {
		                        IndependentClassRetriever icr = IndependentClassRetriever.getInstance(getObjStoreCache(), getObjStoreCache().getClassInfo(Constants.Class_ClassDescription), true, false);
		                        EngineObjectImpl engObjProp =  icr.getObjectWithDupCheck(recursionLevel+1, Constants.Class_ImageServicesPropertyDescription, filter);
		                        props.putValue("ClassDescription", engObjProp, (byte) 1);
		                    }
		               }		             
				    }
				    // Selected properties with no matching branch are left out of props before
				    // initialisation.
				    EngineObjectFactory.initialize(depObj, props, null);
				    sli.loadElement(depObj) ;
		}		
		return sli;	
	}
	
}
