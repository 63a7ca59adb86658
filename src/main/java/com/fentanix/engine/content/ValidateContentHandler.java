/*
 * Checks that one content element of a stored object is actually present in its storage area, and
 * can optionally repair a misfiled element. The static initializer reads a repair flag once, at
 * class load. validateContent fetches the object with only its content element data, and picks the
 * element at the request's index. It then resolves the content area from the object store, storage
 * area and storage location, and passes the element's details to that area's validateContent. When
 * the repair flag is on and a file storage area reports the content as not found, it tries
 * repairMisfiled and rethrows the original error if the repair does not succeed.
 */
package com.fentanix.engine.content;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

public class ValidateContentHandler
{
    private static Logger logger = Logger.getLogger(ValidateContentHandler.class, SubSystem.ContentStorage);
    
    /**
     * Set once during class initialization from the Content.RepairMisfileDuringValidate setting,
     * defaulting to false when it is absent.
     */
    private static boolean repairMisfileDuringValidate = false;
    static {
        repairMisfileDuringValidate = ConfigValueLookup.getValueAsBoolean("Content.RepairMisfileDuringValidate", false);
        if (repairMisfileDuringValidate) {
            logger.info("Repair for misfiled documents enabled during validate content.");
        }
    }
    
    /**
     * Validates an element of content.
     */
    public static void validateContent(ContentRequest request, ContentResponse response) 
    {
        // Restricts the fetch to the content element list and element sequence numbers, the only
        // properties read below.
        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "ContentElements", null);
        filter.addIncludeProperty(2, null, null, "ElementSequenceNumber", null);

        IndependentlyPersistableObjectImpl obj = (IndependentlyPersistableObjectImpl)
                        IndependentClassRetriever.getObject(request.getObjectReference(), 
                                        filter, null, null, true, false);
        
        ContentTransferImpl ctMatch = null;
        ContentElementList ceList = (ContentElementList) obj.getProperties().getDependentObjectListValue("ContentElements");
        // A missing index fails here with no argument, before any bounds check.
        if (null == request.getItemIndex())
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_GC_CANNOT_FIND_INDEX_NUMBER, null);
        }
        else
        {
            int index = request.getItemIndex();
            int maxSize = 0;
            // A null element list leaves maxSize at 0, so every index is rejected; for example,
            // index 0 on an object with no elements throws with argument 0.
            if (null != ceList)
                maxSize = ceList.size();
            if (index < 0 || index >= maxSize)
                throw new EngineRuntimeException(ExceptionCode.CONTENT_GC_CANNOT_FIND_INDEX_NUMBER, 
                                                                            new Object[] {Integer.valueOf(index)});
            ContentElement ce = (ContentElement) ceList.get(index);
            // Any element that is not a ContentTransferImpl returns without being validated.
            if (false == ce instanceof ContentTransferImpl)
            {
                return;
            }
            ctMatch = (ContentTransferImpl)ce;
            ContentElementInfo cei = ContentElementInfo.fromContentElement(ctMatch);
            String retrievalName = ctMatch.getInternalRetrievalName();
            Id osId = obj.getObjectStore().getObjectId();
            Id saId = obj.getInternalStorageAreaId();
            String storageLocation = obj.getInternalStorageLocation();
            // All three values together select the area, so the object's storage area id and
            // location must be loaded before this call.
            BaseContentArea ca = ContentStorage.getContentArea(osId, saId, storageLocation);
            Id objId = obj.getObjectId();
            byte refBlob[] = obj.getInternalReferralBlob();
            // get the original class Id for advanced content areas
            if (ca instanceof AdvancedContentArea) {
                // The class Id comes from the object store's metadata cache, looked up by the
                // object's class identity, and its bytes are sent to the area instead of the
                // stored referral blob.
                ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
                ClassInfo info = osc.getClassInfo(obj.getObjectReference().getClassIdentity());
                Id objectClassId = info.getClassId();
                refBlob = objectClassId.getBytes();  // override the referral blob
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("validateContent for objId=" + objId+ "; seqNo=" + Integer.toString(cei.getElementSeqNo()) +
                        "; retrievalName=" + retrievalName + "; size=" + Long.toString(cei.getContentSize()) +
                        "; referral=" + refBlob);
            }
            
            // With repair disabled, any validation failure reaches the caller unchanged.
            if (!repairMisfileDuringValidate) {
                ca.validateContent(objId, cei, retrievalName, refBlob);
            }
            else {
                try {
                    ca.validateContent(objId, cei, retrievalName, refBlob);
                } catch (EngineRuntimeException ert) {
                    // Only missing content in a file storage area can be repaired
                    if (ExceptionCode.CONTENT_CA_VALIDATION_FAILED_NOT_FOUND != ert.getExceptionCode() || !(ca instanceof FileContentArea)) {
                        // This label is used only in the log message; a content area of any other
                        // class is logged as Unknown.
                        String storageAreaType = "Unknown";
                        if (ca instanceof FileContentArea) {
                            storageAreaType = "File";
                        }
                        else if (ca instanceof FixedContentArea) {
                            storageAreaType = "Fixed";
                        }
                        else if (ca instanceof DatabaseContentArea) {
                            storageAreaType = "Database";
                        }
                        logger.error("Unable to repair object with missing content " + objId
                                    + " in " + storageAreaType + " storage area " + ca.getStorageAreaId() + " with error " + ert.getExceptionCode().getKey());
                        // Rethrows the original validation error so the caller sees the real
                        // failure code rather than a repair-related one.
                        throw ert;
                    }
                    
                    if (logger.isSummaryTraceEnabled()) {
                        logger.traceSummary("Attempting to repair object with missing content " + objId);
                    }
                    boolean repaired = false;
                    try {
                        // The repair receives the object and its full element list. If it throws
                        // or returns false, the original not-found error is rethrown rather than
                        // the repair's own error.
                        repaired = ((FileContentArea)ca).repairMisfiled(objId, cei, retrievalName, obj, ceList);
                    }
                    catch (EngineRuntimeException ert2) {
                        logger.error("Repair failed for object with missing content " + objId
                                    + " due to " + ert2.getExceptionCode().getKey());
                        // The repair's error code is only logged; the validation error is what
                        // propagates.
                        throw ert;
                    }
                    catch (Exception e2) {
                        logger.error("Repair failed for object with missing content " + objId
                                    + " due to " + e2.getMessage());
                        throw ert;
                    }
                    if (!repaired) {
                        logger.error("Repair failed for object with missing content " + objId);
                        throw ert;  // throw the original exception
                    }
                    // Returning normally after a successful repair means the caller treats the
                    // element as validated.
                    logger.info("Successfully repaired object with missing content " + objId);
                }
            }
        }
    }

}
