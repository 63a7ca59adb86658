/*
 * Tracks one recoverable delete per server call. initRootRecoverableDelete checks the recovery
 * item and its root object and attaches a new context to the call context, and
 * stopRootRecoverableDelete detaches it. While the cascade runs, callers put objects on the
 * deleting or suspend list with startRecoverableDelete, ask canBeMarkedForDeletion and
 * isMarkForDeletion, take them off with stopRecoverableDelete, and record each finished object
 * with addObjForSerialization. getObjectStreamBytes then writes the root and every recorded
 * reference into a byte array, which getDeletedEngineObjects reads back. The lists are plain
 * ArrayLists with no locking of their own.
 */
package com.fentanix.engine.recovery;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.ClassNames;
import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.CmRecoveryBin;
import com.fentanix.api.util.CmRecoveryItem;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FixedContentArea;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class RecoverableDeleteContext
{
    private static final Logger logger = Logger.getLogger(RecoverableDeleteContext.class, SubSystem.Engine);
    protected Id rootObjectId;
    protected Id recoveryItemId;
    protected EngineObjectImpl rootObj;
    protected CmRecoveryItem currentRecoveryItem;
    protected CmRecoveryBin currentRecoveryBin;
    /**
     * Counts records accepted by addObjForSerialization, plus one when setRootObject fills a null
     * root; the constructor sets the root without counting it.
     */
    protected int objectCount = 0;
    /**
     * While true, canBeMarkedForDeletion refuses every object.
     */
    protected boolean inSyncEventHandler = false;
    /**
     * References added by markRequired; addObjForSerialization consumes one matching entry to tag
     * its record REQUIRED. Duplicates are allowed, and each removal takes only one of them.
     */
    protected ArrayList<ObjectReference> requiredList = new ArrayList<ObjectReference>();

    // The deletingList is the stack of objects which are currently under process of deletion,
    // It should follow the rule that the deleting operation only
    // puts the current object into the list, and remove it from the list
    // after deletion and put it to the serialization list.
    protected ArrayList<EngineObjectImpl> deletingList = new ArrayList<EngineObjectImpl>();

    // The suspendList holds the objects whose deletion is suspended under recoverable delete.
    // Removing the first object suspended clears the whole list.
    protected ArrayList<EngineObjectImpl> suspendList = new ArrayList<EngineObjectImpl>();

    // The retryList is the list of objects whose mark for deletion is to be retried.
    // They do not get put into the: deletingList, deletedObjForSerialization list, nor the suspendList.
    protected ArrayList<EngineObjectImpl> retryList = new ArrayList<EngineObjectImpl>();

    /**
     * Records in the order they were accepted; because record equality is by reference, each
     * object appears at most once. getObjectStreamBytes writes them after the root.
     */
    protected ArrayList<MFDObjectReference> deletedObjForSerialization = new ArrayList<MFDObjectReference>();

    /**
     * Checks run in order: root class, then same object store for the recovery item and the root,
     * then nesting. Each failure throws PERSIST_RECOVERYITEM_NOT_SUPPORTED with its own context,
     * and no context is attached.
     */
    public static void initRootRecoverableDelete(CmRecoveryItem recoveryItem)
    {
        EngineObjectImpl rootObj = (EngineObjectImpl)recoveryItem.get_OriginalObject();
        checkSupportedRootObject(rootObj);
        Id os1Id = GCDHelper.getObjectStoreId(((EngineObjectImpl)recoveryItem).getObjectStoreReference().getObjectIdentity());
        Id os2Id = GCDHelper.getObjectStoreId(rootObj.getObjectStoreReference().getObjectIdentity());
        if (!os1Id.equals(os2Id)) {
            throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, null,
                    ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_NOT_IN_SAME_OBJECT_STORE, new Object[] { os1Id, os2Id });
        }
                
        ServerCallContext svrContext = CallState.getCallContext();
        // allow only one rootObject
        RecoverableDeleteContext deleteContext = svrContext.getRecoverableDeleteContext();
        // A context is already attached when an earlier init was not followed by
        // stopRootRecoverableDelete, so a second root in the same call is rejected as nested.
        if (deleteContext != null)
        {
            throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, null,
                    ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_NESTED_MARK_FOR_DELETION, new Object[] { rootObj.getObjectId() });
        }
        deleteContext = new RecoverableDeleteContext(recoveryItem);
        svrContext.setRecoverableDeleteContext(deleteContext);
    }

    public static void stopRootRecoverableDelete()
    {
        ServerCallContext svrContext = CallState.getCallContext();
        // Dropping the context discards all of its lists; nothing is serialized here.
        svrContext.setRecoverableDeleteContext(null);
    }

    /**
     * The root is the recovery item's original object, and objectCount stays 0 here.
     */
    protected RecoverableDeleteContext(CmRecoveryItem recoveryItem)
    {
        rootObj = (EngineObjectImpl)recoveryItem.get_OriginalObject();
        CmRecoveryBin recoveryBin = recoveryItem.get_RecoveryBin();

        rootObjectId = rootObj.getObjectId();
        currentRecoveryItem = recoveryItem;
        currentRecoveryBin = recoveryBin;
        recoveryItemId = ((EngineObjectImpl)currentRecoveryItem).getObjectId();
    }

    // This method puts an object into the deletingList, or into the suspendList when suspending.
    // It has duplication control.
    public void startRecoverableDelete(EngineObjectImpl eo, boolean isSync)
    {
        // A sync request for an object not already being deleted goes to the suspend list. A
        // non-sync request, or a sync request for an object already on the deleting list, goes to
        // the deleting list. Both branches skip duplicates, so two non-sync calls for one object
        // leave a single entry.
        if (isSync && !deletingList.contains(eo))
        {
            logger.traceDetail("RecoverableDelete: put object in suspendlist " + eo.getObjectReference());
            if (!suspendList.contains(eo))
                suspendList.add(eo);
        }
        else
        {
            logger.traceDetail("RecoverableDelete: put object in deletinglist " + eo.getObjectReference());
            if (!deletingList.contains(eo))
                deletingList.add(eo);
        }
    }
    
    public boolean isSuspended()
    {
        // Any suspended object makes the whole context suspended, which makes
        // canBeMarkedForDeletion return false.
        return (suspendList.size() >= 1);
    }
    
    public boolean isRetry(EngineObjectImpl eo)
    {
        return retryList.contains(eo);
    }
    
    public void addRetry(EngineObjectImpl eo)
    {
        // There is no duplicate check, and removeRetry removes one occurrence, so an object added
        // twice needs two removals before isRetry turns false.
        retryList.add(eo);
    }
    
    public void removeRetry(EngineObjectImpl eo)
    {
        retryList.remove(eo);
    }

    public boolean isMarkForDeletion(EngineObjectImpl eo)
    {
        boolean isMFD = false;
        isMFD = deletingList.contains(eo);

        // A version series not on the list directly still counts as marked when a document on the
        // deleting list belongs to it. For example, if document D with version series id V is
        // being deleted, the call returns true for V.
        if(!isMFD && (eo instanceof VersionSeries))
        {
            Id passVsId = eo.getObjectId();
            for(EngineObjectImpl docEo : deletingList)
            {
                if(docEo instanceof DocumentImpl )
                {
                    Id vsid = ((DocumentImpl)docEo).getVersionSeriesId();
                    if(passVsId.equals(vsid) )
                    {
                        return true;
                    }
                }
            }
        }

        return isMFD;
    }

    public boolean isSuspendMarkForDeletion(EngineObjectImpl eo)
    {
        return suspendList.contains(eo);
    }
    
    public void stopRecoverableDelete(EngineObjectImpl eo)
    {
        // The deleting list is tried first. If the object is not there and it is the first
        // suspended object, the whole suspend list is cleared, which ends the suspension.
        // Otherwise only that object is removed.
        boolean removed = deletingList.remove(eo);
        if(!removed)
        {
            if(suspendList.size() >= 1 && suspendList.get(0).equals(eo))
            {
                suspendList.clear();
                removed = true;
            }
            else
            {
                removed = suspendList.remove(eo);
            }
        }
        if(!removed)
        {
            // An unmatched object is only logged; no exception is thrown.
            logger.warn("unmatched object when removing the deleting or suspend list, object is : " + eo.getClassName() + " ID: " + eo.getObjectId());
        }
    }

    public boolean addObjForSerialization(EngineObjectImpl eo)
    {
        // The status starts as NOT_REQUIRED, becomes REQUIRED when a matching required reference
        // is consumed, and ROOT overrides both for the root object. The required entry is consumed
        // before the duplicate check below.
        MFDObjectReference intended = new MFDObjectReference(eo);
        ObjectReference ref = removeFromRequired(eo.getObjectReference());
        
        if(ref != null)
        {
            intended.setStatus(MFDObjectReference.REQUIRED);
        }

        if(getRootObjectId().equals(eo.getObjectId()))
        {
            intended.setStatus(MFDObjectReference.ROOT);
        }
        
        // A duplicate returns false without being counted or rechecked.
        if(deletedObjForSerialization.contains(intended))
            return false;
        else
        {
            // Independently persistable objects are rejected when their referral blob shows
            // pending migration, or when their content area is a FixedContentArea that reports the
            // content as federated. The class id for that test comes from the object store cache,
            // by the object's class identity.
            if (eo instanceof IndependentlyPersistableObjectImpl)
            {
                // Objects with content pending migration can not be marked for deletion.
                byte[] referralBlob = ((IndependentlyPersistableObjectImpl) eo).getInternalReferralBlob();
                if (BaseContentArea.isPendingMigrationReferral(referralBlob))
                {
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, null,
                            ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_PENDING_MIGRATION,
                            new Object[] { eo.getObjectId() });
                }

                Id osId = eo.getObjectStoreReference().getObjectId();
                // Neither can objects with federated content.
                BaseContentArea ca = ContentStorage.getContentAreaForObject(osId, eo);
                ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
                Id classId = osc.getClassInfo(eo.getObjectReference().getClassIdentity()).getClassId();
                if (ca instanceof FixedContentArea && ca.isFederatedContent(eo.getObjectId(), classId, referralBlob))
                {
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, null,
                            ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_FEDERATED_OBJECT,
                            new Object[] { eo.getObjectId() });
                }
            }
            
            // Documents are rejected when they belong to a replication group, when they are
            // compound document parents, or when a ComponentRelation row names their version
            // series as a child.
            if (eo instanceof DocumentImpl)
            {
            	DocumentImpl docObj = (DocumentImpl)eo;
                if (docObj.get_ReplicationGroup() != null)
                {
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, null,
                            ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_REPLICATED_OBJECT,
                            new Object[] { eo.getObjectId() });
                }
                
                CompoundDocumentState cds = docObj.get_CompoundDocumentState();
                if (null != cds && cds.equals(CompoundDocumentState.COMPOUND_DOCUMENT))
                {
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, null,
                            ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_COMPOUND_DOCUMENT,
                            new Object[] { eo.getObjectId() });
                }
                
                Id osId = docObj.getObjectStoreReference().getObjectId();
                DBContext dbc = CallState.getCallContext().getDBContext(osId);
                
                DBStatementSelect select = new DBStatementSelect(dbc);
                try
                {
                    // One row is enough, since any row means the version series is a component
                    // child. select.close in the finally runs whether or not the throw happens.
                    select.setTopN(1);
                    select.addToSelectList("object_id");
                    select.setFromClause(select.getQualifiedDBObjectName("ComponentRelation"));
                    select.appendWhereClauseWithBinding("child_version_series_id = ?", docObj.getVersionSeriesId());
                    DBResult res = select.execute();
                    if (res.nextRow())
                    {
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED, null,
                            ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_COMPOUND_DOCUMENT_LEAF,
                            new Object[] { eo.getObjectId() });
                    }
                    
                    res.close();
                }
                finally
                {
                    select.close();
                }
            }
        }

        // The object is counted and appended only after every check passes; a thrown check leaves
        // the count and the list unchanged.
        objectCount++;

        deletedObjForSerialization.add(intended);
        return true;
    }
    
    
    public EngineObjectImpl getRootObject()
    {
        return rootObj;
    }

    public void setRootObject(EngineObjectImpl rootObj_)
    {
        // The count rises only when the root was null, so replacing an existing root does not
        // count again.
        if (rootObj == null)
            objectCount ++;
        rootObj = rootObj_;
    }
    
    public byte[] getObjectStreamBytes()
    {
        ObjectOutputStream out = null;
        try
        {
            ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
            out = new ObjectOutputStream(fileOut);
            // The header counts the stored records plus the root. For example, two recorded
            // objects give a header of 3, followed by the root and then the two records. Every
            // entry is a REQUIRED short marker followed by one MFDObjectReference.
            out.writeInt(deletedObjForSerialization.size() + 1);
            if (rootObj == null)
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                "Root Object can not be null ");
            out.writeShort(MFDObjectReference.REQUIRED);
            // The root is always written first with ROOT status, built fresh from rootObj rather
            // than taken from the list.
            out.writeObject(new MFDObjectReference(rootObj).setStatus(MFDObjectReference.ROOT));
            for (MFDObjectReference eo : deletedObjForSerialization)
            {
                out.writeShort(MFDObjectReference.REQUIRED);
                out.writeObject(eo);
            }
            out.flush();
            return fileOut.toByteArray();
        }
        catch (IOException ioe)
        {
            // Write failures come back as a serialization-failed EngineRuntimeException naming the
            // root id.
            throw new EngineRuntimeException(ioe,
                    ExceptionCode.PERSIST_RECOVERYITEM_OBJECT_SERIALIZATION_FAILED,
                    new Object[] { rootObj.getObjectId() });
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    logger.error("error closing the output stream", e);
                }
            }
        }
    }

    // Whether the current thread is being invoked within a sync event handler.
    public boolean isInSyncEventHandler()
    {
        return inSyncEventHandler;
    }
    
    public void setInSyncEventHandler(boolean inHandler)
    {
        inSyncEventHandler = inHandler;
    }

    static public ArrayList<MFDObjectReference> getAllDeletedEngineObjects(byte[] bytes)
    {
        // A negative count means no limit, so every entry is returned, root first.
        return getDeletedEngineObjects(bytes, -1);
    }

    // this method will return all objects when count <= 0, otherwise, return at most count object
    static public ArrayList<MFDObjectReference> getDeletedEngineObjects(byte[] bytes, int count)
    {
        ObjectInputStream objIn = null;
        try
        {
            ArrayList<MFDObjectReference> ret = new ArrayList<MFDObjectReference>();
            // Null bytes give an empty list, and no stream is opened.
            if (bytes == null)
                return ret;
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            objIn = new ObjectInputStream(bin);
            int num = objIn.readInt();
            // A positive count caps the read at the header value. With a header of 3, a count of 2
            // reads 2, a count of 5 reads 3, and a count of 0 or less reads all 3. A count of 1
            // returns only the root.
            if (count > 0)
                num = (count <= num)? count: num;
            for (int i = 0; i < num; i++)
            {
                // The short marker that getObjectStreamBytes writes before each record is read and
                // discarded.
                objIn.readShort();
                MFDObjectReference eo = (MFDObjectReference)objIn.readObject();
                ret.add(eo);
            }
            return ret;

        }
        catch (IOException ie)
        {
            throw new EngineRuntimeException(ie,
                        ExceptionCode.PERSIST_RECOVERYITEM_OBJECT_SERIALIZATION_FAILED, null);
        }
        catch (ClassNotFoundException ce)
        {
            throw new EngineRuntimeException(ce,
                    ExceptionCode.PERSIST_RECOVERYITEM_OBJECT_SERIALIZATION_FAILED, null);
        }
        finally
        {
            if (objIn != null)
            {
               try
               {
                   objIn.close();
               }
               catch (IOException e)
               {
                    logger.error("error when closing the stream", e);
               }
            }
        }
    }

    public int getObjectCount()
    {
        return objectCount;
    }
    
    protected static boolean checkSupportedRootObject(EngineObjectImpl rootObj)
    {
        // describedIsOfClass also accepts subclasses. The method returns true for version series
        // and custom objects and throws for anything else, so it never returns false.
        ClassDescription clazz = rootObj.get_ClassDescription();
        if (clazz.describedIsOfClass(ClassNames.VERSION_SERIES))
            return true;
        if (clazz.describedIsOfClass(ClassNames.CUSTOM_OBJECT))
            return true;

        throw new EngineRuntimeException(ExceptionCode.PERSIST_RECOVERYITEM_NOT_SUPPORTED,
                null,
                ExceptionContext.PERSIST_RECOVERYITEM_OBJECT_CLASS_NOT_SUPPORTED, 
                    new Object[]{clazz.get_DisplayName()});
    }

    public Id getRootObjectId()
    {
        return rootObjectId;
    }

    public boolean canBeMarkedForDeletion(EngineObjectImpl eo)
    {
        // The refusals come in order: suspension, sync handler, the CmIsMarkedForDeletion property
        // already set, and a different object store from the root.
        if (isSuspended()) return false;
        if (inSyncEventHandler) return false;

        boolean alreadymarked = eo.getBooleanPropVal("CmIsMarkedForDeletion");
        if (alreadymarked) return false;

        Id os1Id = GCDHelper.getObjectStoreId(eo.getObjectStoreReference().getObjectIdentity());
        Id os2Id = GCDHelper.getObjectStoreId(rootObj.getObjectStoreReference().getObjectIdentity());
        if (!os1Id.equals(os2Id)) return false;
        
        if (eo instanceof Versionable)
        {
            Versionable doc = (Versionable)eo;
            VersionSeries vs = doc.get_VersionSeries();
            EngineObjectImpl onStack = null;
            
            // If the object's version series is being deleted, the version can be marked
            int size = deletingList.size();
            // The scan runs from the end of the list, so it finds the most recently pushed
            // VersionSeries. If that series is this version's own, the version may be marked as
            // part of the series delete.
            for(int i = size-1; i >= 0; i--)
            {
                EngineObjectImpl temp = deletingList.get(i);
                if(temp instanceof VersionSeries)
                {
                    onStack = temp;
                    break;
                }
            }
           
            if(onStack != null && onStack.getObjectId().equals(vs.get_Id()))
                return true;
            
            // The versions fetch runs with security checking off, and the previous setting is
            // restored right after.
            boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
            IndependentObjectSet vers = ((IndependentObjectImpl)eo).fetchEnumProperty(PropertyNames.VERSIONS, null);
            CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
            
            // count up to two versions instead of size()
            Iterator it = vers.iterator();
            // Counting stops at the second version, so the whole set is never walked. For example,
            // three versions stop at count 2 and return false, while a lone version returns true.
            int count = 0;
            while(it.hasNext())
            {
                it.next();
                if(++count > 1)
                    break;
            }
            if (count == 1)
                return true;
            else
                return false;
        }

        // Objects that are not Versionable pass once the general checks have passed.
        return true;
    }

    public Id getRecoveryItemId()
    {
        return recoveryItemId;
    }
    
    public CmRecoveryItem getRecoveryItem()
    {
        return currentRecoveryItem;
    }
    
    public CmRecoveryBin getRecoveryBin()
    {
        return currentRecoveryBin;
    }
    

    public void markRequired(ObjectReference ref)
    {
        // No duplicate check; each added reference can tag one record.
        requiredList.add(ref);
    }
    
    public ObjectReference removeFromRequired(ObjectReference ref)
    {
        if(ref == null)
            return null;
        
        // The search runs from the newest entry and removes the first match only. It returns the
        // stored reference, or null when nothing matches or ref is null.
        for(int i = requiredList.size() - 1; i >= 0; i--)
        {
            if(ref.equals(requiredList.get(i)))
            {
                return requiredList.remove(i);
            }
        }
        return null;
    }
    
}
