/*
 * Handles deletion events on ISAnnotation objects by removing the matching annotation from the
 * fixed content device that holds the annotated document. onEvent first checks the class and type,
 * then skips annotations carrying the import-agent marker property or a replication group. It
 * derives a document number and 1-based page from the annotation and resolves the device Id,
 * trying a static cache and domain device scan first and falling back to the document's storage
 * area. It then borrows the provider from FixedContentProviderCache, calls deleteAnnotation, and
 * always releases the provider.
 */
package com.fentanix.engine.content.fcprovider.is;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.FixedContentDeviceSet;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ISAnnotationDeleteEventHandler implements EventActionHandler {

	private static final Logger logger = 
		Logger.getLogger(ISAnnotationDeleteEventHandler.class, SubSystem.FixedContentProvider);

    private static final String IS_ANNOTATION = "ISAnnotation";

    /**
     * Property names read from the annotation; their values go to deleteAnnotation together with
     * the document and page numbers.
     */
    private static final String ANNOT_ID_HIGH = "AnnotIdHi";
    private static final String ANNOT_ID_LOW = "AnnotIdLow";
    /**
     * When this property is present, onEvent returns before any lookup or device call.
     */
    private static final String IS_IA_ANNO_DELETE = "@IS_IA_ANNO_DELETE";
    
    /**
     * Shared by every handler instance and thread; it maps the document Id substring from index 16
     * onward to a device Id, and the shown code only adds entries.
     */
    static Map docFCDMap = Collections.synchronizedMap(new HashMap());
    
    @Override
    public void onEvent(ObjectChangeEvent event, Id subId){
    	logger.traceEnter();
    	
        ObjectStore os = event.getObjectStore();
        IndependentObject obj = event.get_SourceObject();
        Id classId = event.get_SourceClassId();
        
    	ClassDescription cd = Factory.ClassDescription.fetchInstance(os, classId, null);
		if (false == cd.describedIsOfClass(IS_ANNOTATION))
		{
			throw new EngineRuntimeException(new Exception("Not an " + IS_ANNOTATION), 
					ExceptionCode.E_UNEXPECTED_EXCEPTION, 
					null);
		}
		
		if (false == obj instanceof Annotation)
		{
			throw new EngineRuntimeException(new Exception("Not instanceof Annotation"), 
					ExceptionCode.E_UNEXPECTED_EXCEPTION, 
					null);
		}
		        	
		Annotation isAnno = (Annotation)obj;
		if(isAnno.getProperties().isPropertyPresent(IS_IA_ANNO_DELETE)){
			logger.traceDetail("Ignoring deletion of IS Annotation by Import Agent");
			return;
		}
		
		Id docId = isAnno.getProperties().getIdValue(PropertyNames.ANNOTATED_OBJECT);
		String docIdStr = docId.toString();
		
		Id isAnnoId = isAnno.getProperties().getIdValue(PropertyNames.ID);
		
		logger.traceDetail(IS_ANNOTATION + "DeleteEventHandler" + 
				" deleting annotation " + isAnnoId + " for document " + docIdStr);

		// get document number from docIdStr
		String docNumStr = docIdStr.substring(1, 9);
		// The eight characters after the first are parsed as base 16, so "0000001A" gives docNum
		// 26; a non-hex character throws NumberFormatException.
		long docNum = Long.parseLong(docNumStr, 16);
		
		// page number is the 1-based annotated content element
		int pageNum = isAnno.getProperties().getInteger32Value("AnnotatedContentElement").intValue() + 1;
		
		int annotIdHi = 0;
		int annotIdLow = 0;
		
		// upgraded annotations (with a replication group) are ignored
		ReplicationGroup rg = (ReplicationGroup) isAnno.getProperties().getEngineObjectValue("ReplicationGroup");
		// This return comes before the FCD lookup, so that lookup does not run for upgraded
		// annotations.
		if (rg != null){
			logger.traceDetail(IS_ANNOTATION + "DeleteEventHandler" + 
					" annotation " + isAnnoId + " is upgraded. Event will be ignored.");
			return;
		}
		
		// Returns null when no device matches or several remain after narrowing; the fallback then
		// resolves the device from the annotated document's storage area.
		Id fcdId = getFCDIdFromDocId(docIdStr);
		
		if(fcdId == null) {
			DocumentImpl doc = (DocumentImpl) isAnno.getProperties().getEngineObjectValue(PropertyNames.ANNOTATED_OBJECT);
			fcdId = getFcdIdFromDoc(doc);
		}
				
		// These values are unboxed into int, so both properties must hold values.
		annotIdHi = isAnno.getProperties().getInteger32Value(ANNOT_ID_HIGH);				
		annotIdLow = isAnno.getProperties().getInteger32Value(ANNOT_ID_LOW);				
				
		FixedContentProvider fcp = null;
		
		try {
			// The finally block releases whatever provider was obtained, including when the type
			// check or deleteAnnotation throws.
			fcp = FixedContentProviderCache.getProvider(fcdId);
			
			if (false == fcp instanceof ImageServicesFCP)
			{
				throw new EngineRuntimeException(new Exception("FCP not instanceof " + ImageServicesFCP.class.getSimpleName()), 
						ExceptionCode.E_UNEXPECTED_EXCEPTION, 
						null);			
			}		
			
			ImageServicesFCP isFCP = (ImageServicesFCP) fcp;
			// Loads ObjectStoreId only when it is not already present, so get_ObjectStoreId has a
			// value to pass.
			if(false == os.getProperties().isPropertyPresent("ObjectStoreId")){
				PropertyFilter jpf = new PropertyFilter();
				jpf.addIncludeProperty(2, null, null, PropertyNames.OBJECT_STORE_ID, null);
				os.refresh(jpf);
			}
			isFCP.deleteAnnotation(docNum, pageNum, annotIdHi, annotIdLow, os.get_ObjectStoreId());
				
		} finally {
			FixedContentProviderCache.releaseProvider(fcp);
		}
	}

	/**
	 * Matches IMFixedContentDevice Ids against the tail of the document Id string and caches the
	 * result only when exactly one device remains.
	 */
	private Id getFCDIdFromDocId(String docIdStr) {
		
		String docFcdStr = docIdStr.substring(16);
		
		Id docFcdId = (Id)docFCDMap.get(docFcdStr);
		if(docFcdId != null){
			logger.traceDetail("Got docFCDId from cache.");
			return docFcdId;
		}
		
		Domain domain = CallState.getCallContext().getDomain();
		// Fetches the domain's device list, with each device's Id, only when it is not already
		// loaded.
		if(false == domain.getProperties().isPropertyPresent(PropertyNames.FIXED_CONTENT_DEVICES)){
			PropertyFilter jpf = new PropertyFilter();
			jpf.addIncludeProperty(2, null, null, PropertyNames.ID, null);
			jpf.addIncludeProperty(1, null, null, PropertyNames.FIXED_CONTENT_DEVICES, null);
			domain.refresh(jpf);
		}
		FixedContentDeviceSet fixedContentDevices = domain.get_FixedContentDevices();
		List matchingFCDs = new LinkedList();
		
		Iterator iter = fixedContentDevices.iterator();
		while(iter.hasNext()){
			FixedContentDevice fcd = (FixedContentDevice)iter.next();
			
			String fcdIdStr = fcd.get_Id().toString();
			
			// Only IMFixedContentDevice entries whose Id string ends with the document's tail are
			// candidates.
			if(fcd instanceof IMFixedContentDevice && fcdIdStr.endsWith(docFcdStr))
			{
				logger.traceDetail("Found IMFixedContentDevice for " + IS_ANNOTATION + ": " + fcd);
				matchingFCDs.add(fcd);
			}
		}
		
		// Ties are broken by also comparing characters 10 to 13 of both Id strings and dropping
		// devices that differ.
		if(matchingFCDs.size() > 1) {
			logger.traceDetail("More than one FixedContentDevice found for IS Annotated Object.  Number found=" + matchingFCDs.size());
			
			String docFCDStr2 = docIdStr.substring(10,14);
			
			iter = matchingFCDs.iterator();
			while(iter.hasNext()){
				FixedContentDevice fcd = (FixedContentDevice)iter.next();
				String fcdIdStr2 = fcd.get_Id().toString().substring(10, 14);
				
				logger.traceDetail("Comparing additional 4 bytes from IS Annotated Document: [" + docFCDStr2 + "] with 4 bytes from FCD: [" + fcdIdStr2 + "]");
				if(false == docFCDStr2.equals(fcdIdStr2)){
					logger.traceDetail("Removing non-matching IS Annotated Document FCD: " + fcd.get_Id());
					iter.remove();
				}
			}
		}
		
		// With zero or several matches nothing is cached and null is returned, since docFcdId is
		// still null from the cache miss.
		if(matchingFCDs.size() == 1)
		{
			FixedContentDevice fcd = (FixedContentDevice)matchingFCDs.get(0);
			docFcdId = fcd.get_Id();
			updateDocFCDMap(docFcdStr, docFcdId);
			
		} else {
			logger.traceDetail("Could not find FixedContentDevice based on IS Annotated Document GUID: " + docIdStr);
		}
		
		return docFcdId;
	}

	/**
	 * Reads the device Id from the document's storage area, throwing unless that area is a
	 * FixedStorageArea.
	 */
	private Id getFcdIdFromDoc(DocumentImpl doc) {
		
		StorageArea sa = doc.get_StorageArea();
		if (false == sa instanceof FixedStorageArea)
		{
			throw new EngineRuntimeException(new Exception("Document associated with " + IS_ANNOTATION + " is not in FixedStorageArea"), 
					ExceptionCode.E_UNEXPECTED_EXCEPTION, 
					null);						
		}
		else
		{
			Id fcdId = sa.getProperties().getIdValue(PropertyNames.FIXED_CONTENT_DEVICE);
			logger.traceDetail("Found fcd [" + fcdId + "] for " + IS_ANNOTATION + " Document: " + doc.get_Id());
			return fcdId;
		}
		
	}

	/**
	 * Put-if-absent: holding the map's lock makes the get and put one step, so the first device
	 * stored for a key is kept.
	 */
	private synchronized void updateDocFCDMap(String docFcdStr, Id fcdId) {
		
		synchronized (docFCDMap) {
			Id fcdIdFromMap = (Id)docFCDMap.get(docFcdStr);
			if(fcdIdFromMap == null){
				docFCDMap.put(docFcdStr, fcdId);
			} else {
				logger.traceDetail(IS_ANNOTATION + " docFCDMap already contains cache entry: " + docFcdStr);
			}
		}
		
	}
}
