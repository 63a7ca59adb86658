package com.fentanix.engine.content.cache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * PruneLRUListFile is a helper class that handles the loading and
 * saving of the LRU list that goes with the ContentCacheCache.
 */
final class PruneLRUListFile extends ControlFile
{
    private static final Logger logger = Logger.getLogger(PruneLRUListFile.class,
                                                          SubSystem.ContentCache);

    /**
     * One LRU entry. objStoreIdx is a position in objStoreIds, so each object store GUID is
     * written once and entries refer to it by index.
     */
    private static class ElementInfo {
        private int objStoreIdx;
        private Id objId;
        private int seqNo;
    }
    
    static final short VERSION = 100;
    /**
     * Width in bytes of every GUID read or written; Id is rebuilt from exactly this many bytes.
     */
    private static final int GUID_BYTE_LEN = Id.ZERO_ID.getBytes().length;
    /**
     * objStoreIds and objStoreIdsToIndexes always change together: each map value is the list
     * position of its key, assigned in order of first appearance.
     */
    private final ArrayList objStoreIds = new ArrayList();  // Of Id instances
    private final HashMap objStoreIdsToIndexes = new HashMap();  // Key is the Id and value is the Integer index
    private final ArrayList elemInfos = new ArrayList();  // Of ElementInfo instances
    /**
     * -1 means no position has been set; the getters throw until setReadPosition succeeds.
     */
    private int readPos;
    private ElementInfo readElemInfo;

    // ***************************************************************************
    // ******************* Public Interfaces *************************************
    // ***************************************************************************

    /**
     * Default constructor needed for creating empty instance.
     */
    PruneLRUListFile()
    {
        commonInit();
    }

    /**
     * Get the total number of elements in the prune LRU list file, which will then be
     * 1 more than the maximum allowed position.
     */
    int getTotalElements()
    {
        return elemInfos.size();
    }

    // *************************** Read *****************************
    /**
     * Set the position for reading.  This will throw an exception if the
     * position is invalid.
     * 
     * @param pos
     */
    void setReadPosition(int pos)
    {
        // Valid positions are 0 to size-1, so on an empty list every position throws.
        if (pos < 0 || pos >= elemInfos.size()) {
            throw new IndexOutOfBoundsException();
        }
        readPos = pos;
        readElemInfo = (ElementInfo) elemInfos.get(readPos);
    }

    /**
     * Read the object store ID from the previously set element position.
     */
    Id getObjectStoreId()
    {
        // readPos is only ever -1 or a position checked by setReadPosition, so this check also
        // keeps readElemInfo from being used while null.
        if (readPos < 0) {
            throw new IndexOutOfBoundsException();
        }
        return (Id) objStoreIds.get(readElemInfo.objStoreIdx);
    }

    /**
     * Read the object id from the previously set element position.
     */
    Id getObjectId()
    {
        if (readPos < 0) {
            throw new IndexOutOfBoundsException();
        }
        return readElemInfo.objId;
    }

    /**
     * Read the object sequence number from the previously set element position.
     */
    int getSequenceNumber()
    {
        if (readPos < 0) {
            throw new IndexOutOfBoundsException();
        }
        return readElemInfo.seqNo;
    }

    // *************************** Modification *****************************
    /**
     * Add a new element to the end of the file.  If the object store does not yet exist, then it
     * will add it.
     * 
     * @param objStoreId
     * @param objId
     * @param seqNo
     */
    void addElement(Id objStoreId, Id objId, int seqNo)
    {
        // A known store keeps its index. A new store is appended and mapped to its list position,
        // e.g. the first store gets 0 and a second distinct store gets 1.
        Integer iObjStoreIdIdx = (Integer) objStoreIdsToIndexes.get(objStoreId);
        int objStoreIdIdx;
        if (iObjStoreIdIdx == null) {
            objStoreIds.add(objStoreId);
            iObjStoreIdIdx = objStoreIds.size() - 1;
            objStoreIdsToIndexes.put(objStoreId, iObjStoreIdIdx);
        }
        objStoreIdIdx = iObjStoreIdIdx;
        ElementInfo elemInfo = new ElementInfo();
        elemInfo.objStoreIdx = objStoreIdIdx;
        elemInfo.objId = objId;
        elemInfo.seqNo = seqNo;
        elemInfos.add(elemInfo);
        modified();
    }

    // ***************************************************************************
    // ******************* Actions *************************************
    // ***************************************************************************
    /**
     * Load the file from the random access file.
     * 
     * @param f
     */
    void load(RandomAccessFile f) throws IOException
    {
        super.load(f, false);
    }

    /**
     * Save the file to the random access file.
     * 
     * @param f
     */
    void save(RandomAccessFile f) throws IOException
    {
        save(f, false);
    }

    void save(RandomAccessFile f, boolean obtainExclusiveLock) throws IOException
    {
        super.save(f, obtainExclusiveLock, false);
    }

    // ***************************************************************************
    // ******************* Abstract Methods Implementation *************************************
    // ***************************************************************************
    /**
     * Get the logger of this object.  Subclasses should implement this.
     */
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Read the prune LRU list fields from the random access file starting immediately after the base
     * control file fields have been read.
     */
    protected void loadCustomFields() throws IOException
    {
        // On any invalid count or index this logs a warning and stops reading without throwing.
        int numObjStores = readFieldInt();
        if (numObjStores < 0) {
            logger.warn("Prune LRU list file is invalid because invalid number of object store IDs");
            return;
        }
        // Every store comes from at least one element, so the element count follows only when
        // stores exist. This matches saveCustomFields, which writes the element count only when
        // there are elements.
        if (numObjStores > 0) {
            for (int i = 0; i < numObjStores; i++) {
                byte[] guidBytes = new byte[GUID_BYTE_LEN];
                readFieldBytes(guidBytes);
                Id objStoreId = new Id(guidBytes);
                if (objStoreIdsToIndexes.containsKey(objStoreId)) {
                    logger.warn("Prune LRU list file is invalid because duplicate object store IDs");
                    return;
                }
                objStoreIds.add(objStoreId);
                Integer iidx = objStoreIds.size() - 1;
                objStoreIdsToIndexes.put(objStoreId, iidx);
            }
            int numElems = readFieldInt();
            // Each stored object store is referenced by at least one element, e.g. 3 stores need
            // at least 3 elements.
            if (numElems < numObjStores) {
                logger.warn("Prune LRU list file is invalid because invalid number of elements");
                return;
            }
            for (int i = 0; i < numElems; i++) {
                int objStoreIdx = readFieldInt();
                if (objStoreIdx >= objStoreIds.size()) {
                    logger.warn("Prune LRU list file is invalid because invalid object store ID index");
                    return;
                }
                byte[] guidBytes = new byte[GUID_BYTE_LEN];
                readFieldBytes(guidBytes);
                Id objId = new Id(guidBytes);
                int seqNo = readFieldInt();
                ElementInfo elemInfo = new ElementInfo();
                elemInfo.objStoreIdx = objStoreIdx;
                elemInfo.objId = objId;
                elemInfo.seqNo = seqNo;
                elemInfos.add(elemInfo);
            }
        }
    }

    /**
     * Validate the loaded version.
     * 
     * @return true if it is acceptable, false otherwise
     */
    protected boolean validateLoadedVersion(int ver)
    {
        // Only the exact current version is accepted.
        return (ver == VERSION);
    }

    /**
     * Get the current version used for writing out files of this type.  Each
     * subclass should provide its own implementation, potentially using the
     * shared constant.
     * 
     * @return current control file version
     */
    protected short getCurrentVersion()
    {
        return VERSION;
    }

    /**
     * Validate the loaded custom fields.
     */
    protected boolean validateLoadedCustomFields()
    {
        // The custom fields are already checked while loading
        return true;
    }

    /**
     * This method must be implemented to write all the containing fields.
     * 
     * @throws IOException
     */
    protected void saveCustomFields() throws IOException
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Saving prune LRU list file: timestamp=" + getTimestamp() + "; number object stores=" + objStoreIds.size() + "number elements=" + elemInfos.size());
        }
        // Field order must mirror loadCustomFields: store count, store GUIDs, element count, then
        // per element the store index, object GUID and sequence number.
        writeFieldInt(objStoreIds.size());
        for (int i = 0; i < objStoreIds.size(); i++) {
            Id objStoreId = (Id) objStoreIds.get(i);
            byte[] guidBytes = objStoreId.getBytes();
            writeFieldBytes(guidBytes);
        }
        if (elemInfos.size() > 0) {
            writeFieldInt(elemInfos.size());
            for (int i = 0; i < elemInfos.size(); i++) {
                ElementInfo elemInfo = (ElementInfo) elemInfos.get(i);
                writeFieldInt(elemInfo.objStoreIdx);
                byte[] guidBytes = elemInfo.objId.getBytes();
                writeFieldBytes(guidBytes);
                writeFieldInt(elemInfo.seqNo);
            }
        }
    }

    /**
     * This method must be implemented to accumulate all of the custom fields.
     * It is only used for the checksum.
     */
    protected void accumulateCustomChecksumFields()
    {
        // Covers the same values in the same order as saveCustomFields writes them, without the
        // counts.
        for (int i = 0; i < objStoreIds.size(); i++) {
            Id objStoreId = (Id) objStoreIds.get(i);
            accumChecksumBytes(objStoreId.getBytes());
        }
        for (int i = 0; i < elemInfos.size(); i++) {
            ElementInfo elemInfo = (ElementInfo) elemInfos.get(i);
            accumChecksumInt(elemInfo.objStoreIdx);
            accumChecksumBytes(elemInfo.objId.getBytes());
            accumChecksumInt(elemInfo.seqNo);
        }
    }

    /**
     * This method must be implemented to reset all of the custom fields.
     */
    protected void resetFields()
    {
        // Base fields are reset first, then the lists, map and read position.
        super.resetFields();
        commonInit();
    }

    /**
     * Shared by the constructor and resetFields. The lists and the map are cleared together so
     * indexes stay consistent, and the read position goes back to unset.
     */
    private void commonInit()
    {
        readPos = -1;
        readElemInfo = null;
        objStoreIds.clear();
        objStoreIdsToIndexes.clear();
        elemInfos.clear();
    }

    /**
     * Prepare for saving to a file.
     */
    protected void prepareSave()
    {
        super.prepareSave();
    }
}
