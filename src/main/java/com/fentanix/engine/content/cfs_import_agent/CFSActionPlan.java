package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/** action plan to be carried out during an import operation. */
public class CFSActionPlan
{
    // action codes supported by the import-agent
    public static final int actionCodeCreateFirstMajorVersion = 1;
    /**
     * Action codes are written into serialized plans as plain ints, so a value already in use must
     * keep its meaning.
     */
    public static final int actionCodeCreateFirstMinorVersion = 2;
    public static final int actionCodeCheckinMajorVersion     = 3;
    public static final int actionCodeCheckinMinorVersion     = 4;
    public static final int actionCodeCheckout                = 5;
    public static final int actionCodeUpdateProperties        = 10;
    public static final int actionCodeValidateCurrentVersion  = 20;
    public static final int actionCodeMoveContent             = 30;
    public static final int actionCodeFinalize35xConversion   = 99;
    
    // private logger
    private static Logger logger = Logger.getLogger(CFSActionPlan.class, SubSystem.CFSImportAgent);
    
    // serialized format signature value, supported versions for deserialization, current serialization-version
    private static final int serializedSignature         = 294243775;
    /**
     * Older versions that fromBytes still accepts besides serializedVersion. Version 1 items carry
     * no freezeContent flag.
     */
    private static final int[] supportedSerializedVersions = { 1 };
    /**
     * Written by getBytes. Version 2 adds the per-item freezeContent boolean.
     */
    private static final int serializedVersion           = 2;
    
    // deserialized from bytes?
    private boolean preexistingPlan = false;

    // action plan items
    private LinkedList items = null;
    /**
     * -1 means no current item. From -1, next() moves to index 0, so it can start an iteration as
     * well as first().
     */
    private int currentItemIndex = -1;
    private CFSActionPlanItem currentItem = null;
    
    // mapping data read from a serialized plan
    private byte[] newMapping = null;
    
    /** returns true if plan was preexisting (i.e. deserialized). */
    public boolean isPreexistingPlan()
    {
        return preexistingPlan;    
    }
    
    /** return the new mapping data as a byte array. */
    public byte[] getNewMapping()
    {
        // Only fromBytes sets newMapping, so on a plan built only with add this always throws.
        if (newMapping == null)
        {
            throw new EngineRuntimeException (
                ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                null,
                ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                new Object[] { "assert newMapping != null (currentItemIndex: " + currentItemIndex + ")" } );    
        }
        else
        {
            return newMapping;    
        }    
    }

    /** empty ActionPlan object (not deserialized yet). */
    public CFSActionPlan()
    {
        // create linked list to hold action plan items
        items = new LinkedList();
    }
    
    /** add a new action plan item to the plan container. */
    public void add(
        int actionCode,
        int sourceIndex,
        Id objectId,
        Id versionSeriesId,
        Id reservationId,
        boolean identicalMetaChecksums,
        boolean copyContent,
        boolean lockContent,
        boolean freezeContent)
    {
        CFSActionPlanItem item = new CFSActionPlanItem(
            actionCode,
            sourceIndex,
            objectId,
            versionSeriesId,
            reservationId,
            identicalMetaChecksums,
            copyContent,
            lockContent,
            freezeContent);

        // add the new item
        items.add(item);
    }

    /** returns number of actionplan items. */
    public int getItemCount()
    {
        return items.size();
    }
    
    /** set current item to first item in set. */
    public boolean first()
    {
        // if plan has items, reset current item to first item
        if (items.size() > 0)
        {
            // currentItem and currentItemIndex must change together, since next() advances from
            // the index.
            currentItem = (CFSActionPlanItem)items.getFirst();
            currentItemIndex = 0;
            
            // signal success
            return true;
        }
        else
        {
            // signal failure, empty plan
            return false;
        }
    }
    
    /** true if next item is available. */
    public boolean next()
    {
        // check current item index, return FALSE if current item is last item
        if ( (currentItemIndex + 1) >= items.size() )
            return false;
        
        // alright, advance current item index to next item in set
        currentItemIndex++;
        
        // retrieve new current item
        currentItem = (CFSActionPlanItem)items.get(currentItemIndex);
        
        // return success
        return true;
    }
    
    /** returns true if current item is the last item. */
    public boolean isLastItem()
    {
        // return TRUE if current item is last item, FALSE if not
        if ( (currentItemIndex + 1) == items.size() )
            return true;
        else
            return false;
    }

    /** returns action code of current item. */
    public int getActionCode()
    {
        // The item getters read currentItem, which is null until first() or next() has returned
        // true. Calling them earlier throws NullPointerException.
        return currentItem.actionCode;
    }
    /** returns source index of current item. */
    public int getSourceIndex()
    {
        return currentItem.sourceIndex;
    }
    
    /** returns object id of current item. */
    public Id getObjectId()
    {
        return currentItem.objectId;
    }
    
    /** returns version series id of current item. */ 
    public Id getVersionSeriesId()
    {
        return currentItem.versionSeriesId;
    }

    /** returns reservation id of current item. */
    public Id getReservationId()
    {
        return currentItem.reservationId;        
    }
    
    /** returns identical meta checksums flag of current item. */
    public boolean getIdenticalMetaChecksums()
    {
        return currentItem.identicalMetaChecksums;
    }
    
    /** returns copy content flag of current item. */
    public boolean getCopyContent()
    {
        return currentItem.copyContent;    
    }
    
    /** returns lock content flag for current item. */
    public boolean getLockContent()
    {
        return currentItem.lockContent;
    }
    
    /** returns freeze content flag of current item. */
    public boolean getFreezeContent()
    {
        return currentItem.freezeContent;
    }
    
    /** returns the ActionPlan as a serialized byte array. */
    public byte[] getBytes(byte[] newMappingData)
    {
        // Mapping data is required because fromBytes reads it as the last object of every plan.
        if (newMappingData == null)
            throw new EngineRuntimeException (
                ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                null,
                ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                new Object[] { "assert newMappingData != null" } );

        // A serialized plan always holds at least one item.
        if (items.size() <= 0)
            throw new EngineRuntimeException (
                ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                null,
                ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                 new Object[] { "assert items.size() GT 0" } );
        
        int count = items.size();
                
        // create byte array to serialize action plan to
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        
        try
        {            
            // create an object output stream
            ObjectOutputStream s = new ObjectOutputStream(ba);

            // write signature and version
            s.writeInt(serializedSignature);
            // Stream layout is signature, version, item count, per-item fields, then mapping data.
            // fromBytes reads in this same order, so a change here needs a matching change there
            // and a new serializedVersion.
            s.writeInt(serializedVersion);
            
            // write action plan items
            s.writeInt(count);
            for (int i=0; i<count; i++)
            {
                // fetch action plan item
                CFSActionPlanItem item = (CFSActionPlanItem)items.get(i);
                
                // write item to stream
                s.writeInt(item.actionCode);
                s.writeInt(item.sourceIndex);
                // Ids are written as byte arrays. All three must be non-null; a null Id throws
                // NullPointerException, which the IOException handler below does not catch.
                s.writeObject(item.objectId.getBytes());
                s.writeObject(item.versionSeriesId.getBytes());
                s.writeObject(item.reservationId.getBytes());
                s.writeBoolean(item.identicalMetaChecksums);
                s.writeBoolean(item.copyContent);
                s.writeBoolean(item.lockContent);
                // Last field of an item, present only from version 2 on.
                s.writeBoolean(item.freezeContent);
            }
            
            // write mapping data
            s.writeObject(newMappingData);
            
            // flush/close stream
            s.flush();
            s.close();
        }
        catch (IOException e)
        {
            // The item count is the only detail reported; the IOException itself is not passed on.
            throw new EngineRuntimeException (
                ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                null,
                ExceptionContext.CONTENT_CFS_SERIALIZE_ACTIONPLAN,
                new Object[] { Integer.valueOf(count) } );
        }
        
        // extract byte array to be returned
        byte[] serialized = ba.toByteArray();
            
        // return the serialized byte[]
        return serialized;
    }
    
    /** populates the action plan from its serialized form in a byte[]. */
    public void fromBytes(byte[] serialized, String urn)
    {
        // flag plan as preexisting
        this.preexistingPlan = true;
        
        // wrap a byte array stream around bytes
        ByteArrayInputStream bi = new 
        ByteArrayInputStream(serialized);
        
        // enter try/catch scope to deserialize
        try
        {
            // create an ObjectInputStream to carry out the deserializing
            ObjectInputStream in = new ObjectInputStream(bi);
            
            // verify signature
            int signature = in.readInt();
            // Both header ints are read before either is checked. A truncated stream throws
            // EOFException here or in a later read, which ends in the Throwable handler.
            int version = in.readInt();           
            // This exception is thrown inside the try, so the Throwable handler below replaces it
            // with DESERIALIZE_ACTIONPLAN. Only the error log line keeps the signature details,
            // and the same holds for the version check.
            if (signature != serializedSignature)
            {
                logger.error("ActionPlan failed to deserialize, signature: " + signature +
                    " expected: " + serializedSignature + " vs-urn: " + urn);

                // signature is wrong, ActionPlan is not understood
                throw new EngineRuntimeException (
                    ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                    null,
                    ExceptionContext.CONTENT_CFS_DESERIALIZE_SIGNATURE,
                    new Object[] { "Action Plan",
                                   Integer.valueOf(signature),
                                   Integer.valueOf(serializedSignature),
                                   urn } );
            }
            
            // verify version
            if (version != serializedVersion)
            {   
                // assume unsupported until disproven
                boolean supportedVersion = false;
                // A version other than the current one passes only if it is listed in
                // supportedSerializedVersions.
                for (int vx=0; vx<supportedSerializedVersions.length; vx++)
                {
                    if (supportedSerializedVersions[vx] == version)
                    {
                        // this serialized version is supported, break out
                        // of version loop to allow deserialization to continue
                        supportedVersion = true;
                        break;    
                    }
                }

                // if serialized version not supported, throw error
                if (!supportedVersion)
                {
                    logger.error("ActionPlan failed to deserialize, version: " + version +
                        " expected: " + serializedVersion + " vs-urn: " + urn);

                    // version is wrong, ActionPlan is not understood
                    throw new EngineRuntimeException (
                        ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                        null,
                        ExceptionContext.CONTENT_CFS_DESERIALIZE_VERSION,
                        new Object[] { "Action Plan",
                                       Integer.valueOf(version),
                                       Integer.valueOf(serializedVersion),
                                       urn } );
                }
            }

            // read action plan items
            int count = in.readInt();            
            // Items are appended to the existing list, so items added before fromBytes stay ahead
            // of the read ones. A zero or negative count reads no items.
            for (int i=0; i<count; i++)
            {
                // create plan item
                CFSActionPlanItem item = new CFSActionPlanItem();

                // read item from stream
                item.actionCode = in.readInt();
                item.sourceIndex = in.readInt();
                
                // A stream holding anything but a byte array here throws ClassCastException, which
                // the Throwable handler catches.
                byte[] idBytes = (byte[])in.readObject();
                item.objectId = new Id(idBytes);
                
                idBytes = (byte[])in.readObject();
                item.versionSeriesId = new Id(idBytes);
                
                idBytes = (byte[])in.readObject();
                item.reservationId = new Id(idBytes);
                
                item.identicalMetaChecksums = in.readBoolean();
                item.copyContent = in.readBoolean();
                item.lockContent = in.readBoolean();
                
                // if version is 1, don't read a freeze-content flag from the stream
                // since version: 1 didn't persist this value in the stream
                if (version > 1)
                    item.freezeContent = in.readBoolean();
                
                // add the item to the set
                items.add(item);
            }

            // read a mapping
            newMapping = (byte[])in.readObject();
            
            // close stream
            in.close();
        }
        catch (Throwable t)
        {
            // -1 reports a null input in the error parameters.
            int serializedLength = -1;
            if (serialized != null)
                serializedLength = serialized.length;
           
            // The cause t is not passed on, so only the input length identifies the failure.
            // preexistingPlan is already true, and items read before the failure stay in the list.
            throw new EngineRuntimeException (
                ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                null,
                ExceptionContext.CONTENT_CFS_DESERIALIZE_ACTIONPLAN,
                new Object[] { Integer.valueOf(serializedLength) } );
        }
    }
    
    /** traces contents to the supplied logger. */
    public void trace(Logger log)
    {
        log.traceDetail("CFSActionPlan instance");
        log.traceDetail("preexistingPlan: " + preexistingPlan);
        log.traceDetail("plan-items: " + items.size());
        for (int i=0; i<items.size(); i++)
        {
            CFSActionPlanItem itm = (CFSActionPlanItem) items.get(i);
            log.traceDetail("(" + i + ") actionCode: " + itm.actionCode +
                ", sourceIndex: " + itm.sourceIndex +
                ", identicalMetaChecksums: " + itm.identicalMetaChecksums);
            log.traceDetail("objectId: " + itm.objectId +
                ", versionSeriesId: " + itm.versionSeriesId +
                ", reservationId: " + itm.reservationId + 
                ", copyContent: " + itm.copyContent +
                ", lockContent: " + itm.lockContent +
                ", freezeContent: " + itm.freezeContent);
        }
    }
    
    // --------------------------------------------------------
    // private implementation
    // --------------------------------------------------------
    
    /** nested internal class which comprises a single item of an ActionPlan. */
    private class CFSActionPlanItem
    {
        // attributes of an ActionPlan item
        protected int actionCode = -1;      // action code (e.g. VALIDATE_CURRENT_VERSION)
        /**
         * -1 marks an unset item; items read by fromBytes always overwrite it.
         */
        protected int sourceIndex = -1;     // source-to-import index
        
        // identifier values
        protected Id objectId = null;
        protected Id versionSeriesId = null;
        protected Id reservationId = null;
        
        // behavior flags
        protected boolean identicalMetaChecksums = false;
        protected boolean copyContent = false;
        protected boolean lockContent = false;
        /**
         * Stays false for items read from a version 1 plan.
         */
        protected boolean freezeContent = false;
        
        // default constructor
        public CFSActionPlanItem()
        {
            // all values are default initialized above for now
        }

        // constructor called by ActionPlan add method
        public CFSActionPlanItem(
            int actionCode,
            int sourceIndex,
            Id objectId,
            Id versionSeriesId,
            Id reservationId,
            boolean identicalMetaChecksums,
            boolean copyContent,
            boolean lockContent,
            boolean freezeContent)
        {
            // set values from arguments
            this.actionCode = actionCode;
            this.sourceIndex = sourceIndex; 
            this.objectId = objectId;
            this.versionSeriesId = versionSeriesId;
            this.reservationId = reservationId;
            
            // set boolean members
            this.identicalMetaChecksums = identicalMetaChecksums;
            this.copyContent = copyContent;
            this.lockContent = lockContent;
            this.freezeContent = freezeContent;
        }
    }
}
