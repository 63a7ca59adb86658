/*
 * Rebuilds engine objects from a compact binary serialization, reading fields one after another
 * from a single DataInputStream. Each object starts with an ObjectHeader that holds a magic value
 * and a class id, and the class id is resolved against the object store's metadata cache. A
 * by-value object then carries a property block, a persistable-state block and a tail that depends
 * on its type; a by-reference object carries only the ids that become an ObjectReferenceBase.
 * Object-valued properties and lists recurse through readObject and readEngineObject on the same
 * stream, so every field must be consumed even when it is discarded. An instance also keeps the
 * protected property count from a PropertyDefinitions list until readClassDefinition applies it.
 */
package com.fentanix.engine.util;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.BinaryListImpl;
import com.fentanix.apiimpl.collection.BooleanListImpl;
import com.fentanix.apiimpl.collection.DateTimeListImpl;
import com.fentanix.apiimpl.collection.Float64ListImpl;
import com.fentanix.apiimpl.collection.IdListImpl;
import com.fentanix.apiimpl.collection.Integer32ListImpl;
import com.fentanix.apiimpl.collection.Lists;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.AnnotationImpl;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.apiimpl.core.ContentElementImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.DocumentStateImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EventImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.apiimpl.core.PropertyTemplateImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SecurityTemplateImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyBinaryImpl;
import com.fentanix.apiimpl.property.PropertyBinaryListImpl;
import com.fentanix.apiimpl.property.PropertyBooleanImpl;
import com.fentanix.apiimpl.property.PropertyBooleanListImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.property.PropertyDateTimeImpl;
import com.fentanix.apiimpl.property.PropertyDateTimeListImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyFloat64Impl;
import com.fentanix.apiimpl.property.PropertyFloat64ListImpl;
import com.fentanix.apiimpl.property.PropertyIdImpl;
import com.fentanix.apiimpl.property.PropertyIdListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyInteger32Impl;
import com.fentanix.apiimpl.property.PropertyInteger32ListImpl;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.apiimpl.property.PropertyStringListImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityDescriptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * CEInputStream reads objects stored in the Content Engine's proprietary serialization format
 * and rebuilds them as <code>EngineObjectImpl</code> instances, using the metadata of the
 * local object store.
 **/
public class CEInputStream {

    /**
     * Used for the warning about classes missing from the metadata cache and for detail traces of
     * property handling.
     */
    private static final Logger logger = Logger.getLogger(CEInputStream.class, SubSystem.Engine);

    /**
     * Read once when the class loads. When true, readProperty returns properties that the class
     * metadata no longer lists instead of dropping them.
     */
    private static final boolean includeObsoleteProperties = ConfigValueLookup.getValueAsBoolean(
            "com.fentanix.engine.util.includeObsoleteProperties", false);

    /**
     * Set by readListCollection after a PropertyDefinitions list and cleared by
     * readClassDefinition. The property block is read before the class-definition tail, so within
     * one object the value is set before it is needed.
     */
    private Integer protectedPropertyCount = null;

    /**
     * Creates a stream that reads serialized objects from the given bytes.
     * 
     * @param bais       The <code>ByteArrayInputStream</code> holding the serialized data
     * @param osi        An instance of the local <code>ObjectStoreImpl</code>
     * @return           A <code>CEInputStream</code> instance.
     */
    public static CEInputStream getInstance(ByteArrayInputStream bais, ObjectStoreImpl osi) {
        // The constructor also looks up the object store cache by osi's object id, so osi must not
        // be null.
        return new CEInputStream(new DataInputStream(bais), osi);
    }

    /**
     * Deserializes an object from its serialized form. No assumptions are made about the
     * instance other than what is stored in its serialized form.
     *
     * @param data              The serialized bytes; null or empty yields null.
     * @param osi               An instance of the local <code>ObjectStoreImpl</code>
     * @return                  An instance of an <code>EngineObjectImpl</code> subclass.
     * 
     */
    public static Object deserializeObject(byte[] data, ObjectStoreImpl osi) {
        // Stays null for null or zero-length data, so no stream is created and the caller simply
        // receives null.
        Object obj = null;

        if (null != data && 0 != data.length) {
            // Any exception while reading is wrapped in E_UTIL_EXCEPTION_READING_OBJECT. This
            // includes an unknown magic value or an unexpected data type.
            try {
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                CEInputStream ceis = CEInputStream.getInstance(byteInput, osi);
                // Only one top-level object is read; any bytes after it are left unread.
                obj = ceis.getEngineObject();
                ceis.close();
                byteInput.close();
            } catch (Exception e) {
                throw new EngineRuntimeException(e, ExceptionCode.E_UTIL_EXCEPTION_READING_OBJECT,
                        null);
            }
        }
        return obj;
    }

    /**
     * Shared by every read helper and by the nested readers (ObjectHeader, ElementState, Blob,
     * ObjectSecurity, Content). The order of calls therefore defines the byte layout being parsed.
     */
    private DataInputStream is;

    private ObjectStoreImpl osi;

    /**
     * Metadata cache that every ObjectHeader uses to turn a class id into a ClassInfo.
     */
    private ObjectStoreCache osc = null;

    /**
     * Protected constructor: used only jointly with factory method, above.
     * 
     * @param inStrm
     * @param objStoreImpl
     */
    protected CEInputStream(DataInputStream inStrm, ObjectStoreImpl objStoreImpl) {
        is = inStrm;
        osi = objStoreImpl;
        // Resolved once per stream, so all nested objects are looked up against the same store's
        // metadata.
        osc = ObjectStoreCache.getObjectStoreCache(osi.getObjectId());
    }

    /**
     * This method closes the underlying input stream.
     */
    public void close() {
        // An IOException on close is ignored, because reading has already finished by the time
        // this is called.
        try {
            is.close();
        } catch (IOException ioe) {
        }
    }
    
    /**
     * Reads an object off the stream and creates an instance that has similar property values and
     * metadata as the instance serialized, provided that the class on which the serialized instance
     * was based still exists in the local ObjectStore's metadata cache.
     * 
     * @return An instance of an appropriate subclass of <code>EngineObjectImpl</code>.
     */
    public EngineObjectImpl getEngineObject() {
        // Building the header consumes the magic value and the class id from the stream.
        ObjectHeader oh = new ObjectHeader();
        EngineObjectImpl eoi = null;

        // Do not create instances for a classId which is not (or is no longer)
        // in the cache.
        if (oh.classInfo != null) {
            // Only classes known to the cache get an instance. For any other class, eoi stays null
            // and the object's bytes are still read below without a target.
            eoi = EngineObjectFactory.getInstance(oh.className, null, osi);
        } else {
            logger.warn("CE 3.5 class with Id'" + oh.className
                    + "' has no presence in this system's metadata "
                    + "and will not be returned in the deserialized SourceObject.");
        }
        // readEngineObject accepts a null eoi: it reads the same bytes and discards the values,
        // which keeps the stream aligned.
        readEngineObject(oh, eoi);
        return eoi;
    }

    /**
     * Reads in stream order. A by-value object has properties, then persistable state, then a tail
     * for dependent or independent objects. A by-reference object has only a reference. The same
     * eoi is returned, or null.
     */
    private EngineObjectImpl readEngineObject(ObjectHeader oh, EngineObjectImpl eoi) {
        if (oh.isValue) {
            // Properties come first in the stream and must be consumed before the persistable
            // state, even when eoi is null.
            PropertiesImpl props = readProperties(oh);
            
            if (eoi != null)
            {
                eoi.setProperties(props);
            }
            // Must precede the tails, because its pendingOp and isCreate values decide which
            // optional fields the tail readers expect.
            oh.readPersistableState();

            // A null eoi takes the else branch, so an object of an unknown class is consumed with
            // the independently persistable layout and a null target.
            if (eoi != null && (!(eoi instanceof IndependentlyPersistableObjectImpl))) {
                readDependentlyPersistable(oh, eoi);
            } else {
                if (eoi != null)
                {
                    // objectId comes from the persistable state read just above. It is written to
                    // both the object and its reference before This is built from that reference.
                    resetObjectReference(eoi, oh.objectId);

                    eoi.setInternalAccessAllowed(oh.accessRights);
                    // The epoch from the persistable state becomes the update sequence number; it
                    // stays at -1 only if the header never read state.
                    eoi.setUpdateSequenceNumber(oh.epoch);

                    // Set Id and This directly on the underlying PropertiesImpl and clear their
                    // dirty bits, so deserialization does not leave pending property changes.
                    eoi.getPropertiesImpl().putValue("Id", oh.objectId);
                    ((PropertyImpl) eoi.getPropertiesImpl().get("Id")).setDirty(false);

                    // Points at the object's own reference, which now carries the deserialized id.
                    eoi.getPropertiesImpl().putEngineObjectReference("This",
                            eoi.getObjectReference(),
                            osi.getConnection(),
                            (byte) 1);
                    ((PropertyImpl) eoi.getPropertiesImpl().get("This")).setDirty(false);
                }

                // Casting null is legal here, and readIndependentlyPersistable handles a null
                // target by skipping all setters and type-specific tails.
                readIndependentlyPersistable(oh, (IndependentlyPersistableObjectImpl) eoi);
            }
            // isCreate marks an object that was serialized before it was first saved. The Create
            // action makes a later save create it rather than update it.
            if (oh.isCreate && (eoi != null)) {
                eoi.addPendingAction(new Create(oh.className, null, null, null, null, null));
            }
        } else {
            // A by-reference object has only an object id and a store id after its header.
            ObjectReferenceBase oa = readObjectReference(oh);
            if (eoi != null)
            {
                eoi.setObjectReference(oa);
            }
        }
        return eoi;
    }

    /**
     * Reads an int count, then one primary Id and state block per property. A count of zero or
     * less reads nothing, and the result holds only ClassDescription.
     */
    private PropertiesImpl readProperties(ObjectHeader oh) {
        PropertiesImpl props = new PropertiesImpl();
        int numProps = readInt();
        for (int i = 0; i < numProps; i++) {
            Id primaryId = readId();
            PropertyImpl prop = readProperty(oh, primaryId);
            // readProperty returns null for properties dropped as obsolete and for data types
            // outside 1 to 9. Neither is put into the map.
            if (prop != null) {
                props.put(prop);
            }
        }

        // ClassDescription is built from the header's class id rather than read from the stream.
        // The class id is set even for classes unknown to the cache.
        ObjectReference classDescRef = new RepositoryIdentity("ClassDescription",
                osi.getObjectStoreReference(), oh.classId);
        
        props.putEngineObjectReference("ClassDescription",
                (ObjectReferenceBase) classDescRef,
                osi.getConnection(),
                (byte) 1);

        ((PropertyImpl) props.get("ClassDescription")).setDirty(false);
        
        return props;
    }

    /**
     * Looks up the property in the class metadata, reads its state block and value through
     * createProperty, and then decides whether to keep it. The value is always read, so the stream
     * stays aligned even when the property is dropped.
     */
    private PropertyImpl readProperty(ObjectHeader oh, Id primaryId) {
        PropertyInfo pi = null;
        ElementState es = null;
        boolean obsoleteProperty = false;

        /*
         *  Properties that the class metadata no longer knows are treated as obsolete and
         *  are left out of the result unless includeObsoleteProperties is configured.
         */ 
        if (oh.classInfo != null) {
            // The NoError lookup returns null for an unknown id instead of throwing.
            pi = oh.classInfo.getPropertyInfoNoError(primaryId);
            // A property is obsolete only when the class is known but the property is not. When
            // classInfo itself is null, obsoleteProperty stays false and every property is kept.
            if (pi == null) {
                obsoleteProperty = true;
            }
        }
        
        // A known property takes its symbolic name and cardinality from metadata. An unknown one
        // is named by its id string and treated as single-valued.
        if (pi != null) {
            es = new ElementState(pi);
        } else {
            es = new ElementState(primaryId);
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Creating property from elementState: " + es);
        }

        // Set the ElementState, then recursively read and cache the properties values.
        oh.currentElementState = es;

        PropertyImpl propImpl =  createProperty(oh);

        // The configuration flag overrides the obsolete check, so every property read is returned.
        if (CEInputStream.includeObsoleteProperties) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("CE 3.5 object deserialization, obsoleted property included in results: "
                    + propImpl);
            }
            return propImpl;
        }
        
        if (obsoleteProperty && logger.isDetailTraceEnabled()) {
            logger.traceDetail("CE 3.5 object deserialization, obsoleted property omitted from results: "
                    + propImpl);
        }
        
        // For example, a known class with an unlisted property id gives pi == null and
        // obsoleteProperty == true. Null is returned, and readProperties does not store the
        // property.
        return (obsoleteProperty ? null : propImpl);
    }

    /**
     * Consumes, in order: security, the optional proxy block, the reference count, lock and
     * pending-operation fields, foreign references, marking states, the optional marking
     * descriptor, and then a tail for the object's type. Only the lock sid and the type-specific
     * values are applied to ipoi; the rest is read and discarded.
     */
    private void readIndependentlyPersistable(ObjectHeader oh, IndependentlyPersistableObjectImpl ipoi) {
        // Reads the object's security id, its security state and, for some states, a serialized
        // security descriptor.
        ObjectSecurity securityInfo = new ObjectSecurity();
        boolean bCreateApplySecurity = readBoolean();
        boolean hasSecurityProxy = readBoolean();
        // The proxy block is an int followed by three ids, and it is present only when the flag is
        // set.
        if (hasSecurityProxy) {
            readInt(); // ProxyState
            readId(); // ProxyId
            readId(); // ProxiedId
            readId();
        }
        readInt(); // BaseRefCount
        // lock
        int lockSidLength = 0;
        boolean useCurrentValue = false;
        // These three pending operations carry a full pending-operation id at this point.
        if (oh.pendingOp == idmPendingMoveContent || // regard these 3 in the same way
                oh.pendingOp == idmPendingClassChange
                || oh.pendingOp == idmPendingApplySecurityPolicy) {
            readId(); // pendingOpId
        } else if (oh.pendingOp == idmPendingCheckout) {
            /*
             * The old CheckoutEvent format carries the remaining 12 bytes of the pendingOpId
             * here; those bytes are skipped.
             */
            byte[] rawInt = new byte[4];
            // Checkout reads four bytes as an int. If any bit above the low 24 is set, the int is
            // taken as the start of the old pending-operation id: 12 more bytes are skipped and
            // the lock sid carries its own length prefix. Otherwise the int is the lock sid
            // length. For example, 0x00000010 gives Blob(16), while 0x01000000 skips 12 bytes and
            // then reads a length-prefixed Blob.
            readBytes(rawInt, 4); // length of LockSid
            lockSidLength = LittleEndianUtil.readIntFromBytes(rawInt);
            // ~0xFFFFFF is 0xFF000000, so only lengths up to 16,777,215 are taken as a plain lock
            // sid length.
            if ((lockSidLength & ~0xFFFFFF) != 0) {
                logger.traceDetail("Encountered old format of CheckoutEvent - deserializing "
                        + "remaining portion of pendingOpId.  LockSidLength=" + lockSidLength);
                byte[] remainingGuidBytes = new byte[12];
                readBytes(remainingGuidBytes, 12);
            } else {
                useCurrentValue = true;
            }
        }
        if (oh.pendingOp == idmPendingMoveContent) {
            // Move-content objects carry a fixed-length string of length 64 here, which is read
            // and discarded.
            readFixedString(64);
        }
        Blob lockSid;
        // When the checkout length has already been read, Blob(int) reads exactly that many bytes.
        // Otherwise Blob() reads its own int length first.
        if (useCurrentValue) {
            lockSid = new Blob(lockSidLength);
        } else {
            lockSid = new Blob(); // LockSidBytes
        }
        // ipoi is null when the class is unknown. The lock sid bytes are still consumed, and they
        // are null when the length is zero or less.
        if (ipoi != null) {
            ipoi.setLockSid(lockSid.bytes);
        }
        // A pending lock adds a scope int, a two-byte shared flag and an expiration BSTR, and all
        // three are discarded.
        if (oh.pendingOp == idmPendingLock) {
            readInt(); // LockScope
            readBoolean(); // IsShared
            readBSTR(); // LockExpirationTime
        }
        if (oh.pendingOp == idmPendingRaiseEvent) {
            // The event is a complete nested serialized object with its own header. readObject
            // consumes it entirely, and the result is dropped.
            readObject(oh); // Event
        }

        // The ids are read only to advance the stream; a count of zero or less reads none.
        int numForeignRefs = readInt();
        if (numForeignRefs > 0) {
            Id[] foreignRefs = new Id[numForeignRefs];
            for (int i = 0; i < numForeignRefs; i++) {
                foreignRefs[i] = readId();
            }
        }

        // Each marking state is two ids followed by a counted list of value ids. A negative inner
        // count makes the array allocation throw, and deserializeObject wraps that exception.
        int numMarkingStates = readInt();
        for (int i = 0; i < numMarkingStates; i++) {
            readId();
            readId();
            int numValueIds = readInt();
            Id[] valueIds = new Id[numValueIds];
            for (int j = 0; j < numValueIds; j++) {
                valueIds[j] = readId();
            }
        }

        // This flag is a single byte, unlike readBoolean, which consumes two.
        boolean hasMarkingDesc = (readByte() != 0);
        if (hasMarkingDesc) {
            // The marking descriptor is three ids followed by marking states in the same layout as
            // the loop above.
            readId();
            readId();
            readId();
            int numMarkingDescStates = readInt();
            for (int i = 0; i < numMarkingDescStates; i++) {
                readId();
                readId();
                int numValueIds = readInt();
                Id[] valueIds = new Id[numValueIds];
                for (int j = 0; j < numValueIds; j++) {
                    valueIds[j] = readId();
                }
            }
        }

        // A null ipoi matches none of these checks, so no type-specific tail is read for an
        // unknown class.
        if ((ipoi instanceof DocumentImpl) || (ipoi instanceof AnnotationImpl)) {
            readWithContent(oh, ipoi);
        } else if (ipoi instanceof EventImpl) {
            readEvent(oh, (EventImpl) ipoi);
        } else if (ipoi instanceof ClassDefinitionImpl) {
            readClassDefinition(oh, (ClassDefinitionImpl) ipoi);
        } else if (ipoi instanceof PropertyTemplateImpl) {
            readPropertyTemplate(oh, (PropertyTemplateImpl) ipoi);
        }
    }

    /**
     * An event's tail is one length-prefixed binary value, which is consumed and not applied.
     */
    private void readEvent(ObjectHeader oh, EventImpl ei) {
        Blob binaryVariant;
        binaryVariant = new Blob();
    }

    /**
     * Reads the root class id, the class type, the instantiable flag and then a full security
     * block. Only the root class id and the default security id are applied.
     */
    private void readClassDefinition(ObjectHeader oh, ClassDefinitionImpl cdi) {
        Id rootClassId = readId();
        readInt(); // ClassType
        boolean isInstanciable = readBoolean();

        ObjectSecurity defaultInstanceSec = new ObjectSecurity();
        cdi.setRootClassId(rootClassId);
        // The default instance security id comes from the nested security block read just above.
        cdi.setDefaultSecurityId(defaultInstanceSec.securityId);

        // The protected property count is read with the PropertyDefinitions list.
        if (protectedPropertyCount != null) {
            cdi.set_ProtectedPropertyCount(protectedPropertyCount);
            ((PropertyImpl) cdi.getPropertiesImpl().get("ProtectedPropertyCount"))
                    .setDirty(false);
            // Cleared so that a later class definition read by the same instance cannot pick up a
            // stale count.
            protectedPropertyCount = null;
        }
    }

    private void readPropertyTemplate(ObjectHeader oh, PropertyTemplateImpl pti) {
        readId(); // BaseTemplateData
    }

    /**
     * Reads the version count, a length-prefixed commit string and a commit-comment blob.
     * Documents then continue with versionable data, while annotations end here.
     */
    private void readWithContent(ObjectHeader oh, IndependentlyPersistableObjectImpl ipoi) {
        readInt(); // cVersions
        int commitStringLen = readInt();
        String commitString = readFixedString(commitStringLen);
        // The two-byte terminator follows only a non-empty string. For example, a length of 0
        // reads no characters and skips nothing.
        if (commitString != null && commitStringLen > 0) {
            skipBytes(2); // '\0\0'
        }
        new Blob(); // CommitComment
        if (ipoi instanceof DocumentImpl) {
            readVersionable(oh, (DocumentImpl) ipoi);
        }
    }

    /**
     * Reads the version series id, a series operation code, the reservation flag with two bytes of
     * padding, the reservation owner sid and the doc-version int, and applies most of them to di.
     */
    private void readVersionable(ObjectHeader oh, DocumentImpl di) {
        Id versionSeriesId = readId();
        di.setVersionSeriesId(versionSeriesId);

        // The VersionSeries reference is built in the local object store from the id just read,
        // and it is marked clean below.
        ObjectReference vsRef = new RepositoryIdentity("VersionSeries",
                osi.getObjectStoreReference(),
                versionSeriesId);

        di.getPropertiesImpl().putEngineObjectReference("VersionSeries",
                (ObjectReferenceBase) vsRef,
                osi.getConnection(),
                (byte) 1);

        ((PropertyImpl) di.getPropertiesImpl().get("VersionSeries")).setDirty(false);
        int versionSeriesOp = readInt();
        di.setVersionSeriesOperation(versionSeriesOp);
        readBoolean(); // IsReservation
        skipBytes(2); // '\0\0'
        // The owner sid is length-prefixed; its bytes are null when the length is zero or less.
        Blob ownerSid = new Blob();
        di.setReservationOwnerSid(ownerSid.bytes);

        readDocVersion(oh, di);
    }

    private void readDocVersion(ObjectHeader oh, DocumentImpl di) {
        readInt();
    }

    /**
     * Dependent objects have two leading ints, followed by a tail chosen by the runtime type.
     * Types not listed here read nothing more.
     */
    private void readDependentlyPersistable(ObjectHeader oh, EngineObjectImpl eoi) {
        readInt();
        readInt();

        if (eoi instanceof ContentElementImpl) {
            readContentElement(oh, (ContentElementImpl) eoi);
        } else if (eoi instanceof PropertyDefinitionImpl) {
            readPropertyDefinition(oh, (PropertyDefinitionImpl) eoi);
        } else if (eoi instanceof DocumentStateImpl) {
            readDocumentState(oh, (DocumentStateImpl) eoi);
        } else if (eoi instanceof SecurityTemplateImpl) {
            readSecurityTemplate(oh, (SecurityTemplateImpl) eoi);
        }
    }

    /**
     * The layout is an id, a two-byte boolean, two bytes of padding, two ints and an id. The two
     * ids are discarded.
     */
    private void readPropertyDefinition(ObjectHeader oh, PropertyDefinitionImpl pdi) {
        readId();
        boolean isInherited = readBoolean();
        skipBytes(2); // '\0\0'
        int secPropagation = readInt(); // Security Propagation type flag
        int allowedChanges = readInt();
        readId();

        pdi.setInheritedBool(isInherited);
        pdi.setSecurityPropagation(secPropagation);
        // Any nonzero value means changes are allowed.
        pdi.setAllowedChanges(allowedChanges != 0);
    }

    private void readDocumentState(ObjectHeader oh, DocumentStateImpl pdi) {
        // Document states carry only a security block, which is consumed and discarded.
        new ObjectSecurity();
    }

    private void readSecurityTemplate(ObjectHeader oh, SecurityTemplateImpl sti) {
        // Security templates carry only a security block, which is consumed and discarded.
        new ObjectSecurity();
    }

    private void readContentElement(ObjectHeader oh, ContentElementImpl cei) {
        // The count is discarded; only content transfers have further data.
        readInt(); // Count
        if (cei instanceof ContentTransferImpl) {
            readContentTransfer(oh, (ContentTransferImpl) cei);
        }
    }

    /**
     * Reads one content location: two ids, then a storage-type-specific payload. Its fields are
     * filled but not applied to any object.
     */
    private class Content {

        Id withContentId;

        Id withContentClassId;

        Blob data; // (optimized) or location (non-optimized)

        String location;

        Content(ObjectHeader oh, int storageType) {
            withContentId = readId();
            withContentClassId = readId();
            // For database storage, a payload exists only for a create or a pending move. It is an
            // int flag, followed by a blob when the flag is nonzero.
            if (storageType == STORAGE_TYPE_DB) {
                if (oh.isCreate || oh.pendingOp == idmPendingMoveContent) {
                    boolean isOptimized = (readInt() != 0);
                    if (isOptimized) {
                        data = new Blob();
                    }
                }
            } else { // this should be STORAGE_TYPE_FS
                // Any storage type other than STORAGE_TYPE_DB is read with this layout: a length,
                // a fixed string, and a two-byte terminator when the string is non-empty.
                int len = readInt();
                location = readFixedString(len);
                if (location != null && location.length() > 0) {
                    skipBytes(2); // '\0\0'
                }
            }
        }
    }

    /**
     * Reads raw bytes, either with a four-byte length prefix (Blob()) or with a length the caller
     * has already read (Blob(int)).
     */
    private class Blob {

        int len;

        /**
         * Stays null when the length is zero or negative, which is why readBinary and the sid
         * setters can receive null.
         */
        byte[] bytes = null;

        Blob() {
            len = readInt();
            if (len > 0) {
                bytes = new byte[len];
                readBytes(bytes, len);
            }
        }

        Blob(int length) {
            len = length;
            if (len > 0) {
                bytes = new byte[len];
                readBytes(bytes, len);
            }
        }
    }

    /**
     * Reads the serial state, the storage type and the current content. A second storage type and
     * content follow only for a pending move on an object that already exists.
     */
    private void readContentTransfer(ObjectHeader oh, ContentTransferImpl cti) {
        readLong(); // SerialState

        int storageType = readInt();
        Content current = new Content(oh, storageType);

        // For a created object, the move data is read inside the first Content through its
        // isCreate check, so no second block follows.
        if (!oh.isCreate && oh.pendingOp == idmPendingMoveContent) {
            int newStorageType = readInt();
            Content newContent = new Content(oh, newStorageType);
        }
    }

    /**
     * A security block: an id and a state int. States 1 and 4 add a size int and a serialized
     * SecurityDescriptor.
     */
    private class ObjectSecurity {

        Id securityId;

        SecurityDescriptor sd = null;

        ObjectSecurity() {
            securityId = readId();

            int secState = readInt();

            if ((secState == 1)
                    || (secState == 4)) {
                // The size is discarded; SecurityDescriptor.deserialize reads the descriptor
                // directly from the shared stream.
                readInt(); // SecurityTemplateSize
                
                sd = SecurityDescriptor.deserialize(is);
            }
        }
    }

    /**
     * Writes objectId into the object and into its reference when the reference is a
     * RepositoryIdentity or a GlobalIdentity. Any other reference type is left unchanged.
     */
    private void resetObjectReference(EngineObjectImpl eoi, Id objectId) {
        eoi.setObjectId(objectId);
        ObjectReference oa = eoi.getObjectReference();

        if (oa instanceof RepositoryIdentity) {
            ((RepositoryIdentity) oa).setObjectId(objectId);
        } else if (oa instanceof GlobalIdentity) {
            ((GlobalIdentity) oa).setObjectId(objectId);
        }
    }

    /**
     * Reads an object id and a store id. For example, if the store id differs from osi's, the
     * result is a RepositoryIdentity inside a new GlobalIdentity for that store; if it matches,
     * the local store reference is used. ObjectStore objects become a GlobalIdentity.
     */
    private ObjectReferenceBase readObjectReference(ObjectHeader oh) {
        ObjectReferenceBase oa = null;

        Id objectId = readId();
        Id objectStoreId = readId();

        // For classes unknown to the cache, this is the class id's string form, and the reference
        // carries that name.
        String className = oh.className;
        if (className.equalsIgnoreCase("ObjectStore")) {
            oa = new GlobalIdentity("ObjectStore", objectId);
        } else {
            if (!(objectStoreId.equals(osi.getObjectId()))) {
                GlobalIdentity gi = new GlobalIdentity("ObjectStore", objectStoreId);
                oa = new RepositoryIdentity(className, gi, objectId);
            } else {
                oa = new RepositoryIdentity(className, osi.getObjectStoreReference(), objectId);
            }
        }

        return oa;
    }

    /**
     * Dispatches on the current element state's data type, using codes 1 to 8. Any other code
     * throws E_BAD_DATA_TYPE, including 9, for which createEmptyProperty builds an empty property.
     */
    private Object readPropertyValue(ObjectHeader oh) {
        Object objValue = null;

        switch (oh.currentElementState.dataType) {
            case 1: // binary
                objValue = readBinary();
                break;

            case 2: // boolean
                objValue = readBoolean();
                break;

            case 3: // date/time
                objValue = readDate();
                break;

            case 4: // float64
                objValue = new Double(readDouble());
                break;

            case 5: // id
                objValue = readId();
                break;

            case 6: // integer32
                objValue = Integer.valueOf(readInt());
                break;

            case 7: // object
                // Object values recurse. The current header is passed so the nested object can
                // read its property name and list index.
                objValue = readObject(oh);
                break;

            case 8: // string
                objValue = readBSTR();
                break;

            default:
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                        ExceptionContext.E_BAD_DATA_TYPE,
                        new Object[]{oh.currentElementState.dataType});
        }

        return objValue;
    }

    /**
     * Reads a nested header and handles four cases. A single by-value object becomes an engine
     * object, a list becomes a ListImpl, an enumeration yields null, and a by-reference header
     * becomes an ObjectReferenceBase.
     */
    private Object readObject(ObjectHeader parentOh) {
        Object objValue = null;

        ObjectHeader oh = new ObjectHeader();

        if (oh.isValue) {
            if (oh.isSingleValue) {
                // Do not create instances for classId which is not (or is no longer)
                // in the cache.
                if (oh.classInfo != null) {
                    if (oh.classInfo.isDependent()) {
                        // Dependent objects are created with the owning property's name and the
                        // element's index in the parent's current list, which is 0 outside a list.
                        objValue = EngineObjectFactory.getDependentInstance(oh.className,
                                (ObjectReferenceBase) null,
                                parentOh.currentElementState.propertyName,
                                Integer.valueOf(parentOh.currentIndex));
                    } else {
                        objValue = EngineObjectFactory.getInstance(oh.className, null, osi);
                    }
                } else {
                    logger.warn("CE 3.5 class with Id'" + oh.className
                            + "' has no presence in this system's metadata "
                            + "and will not be returned in the deserialized SourceObject.");
                }

                // Recursively read the data for this object.
                readEngineObject(oh, (EngineObjectImpl) objValue);
            } else if (oh.isList) {
                // List headers get their element data type from ohListMap in the ObjectHeader
                // constructor.
                objValue = readListCollection(parentOh, oh);
            } else if (oh.isEnumeration) {
                int whyAreWeHere = 0;
            }
        } else {
            objValue = readObjectReference(oh);
        }

        return objValue;
    }

    /**
     * Reads the elements of a list-valued property.
     * 
     * @param parentOh header of the object owning the property
     * @param oh header of the list
     * @return the list of values
     */
    private ListImpl readListCollection(ObjectHeader parentOh, ObjectHeader oh) {
        // The list starts with one flag byte followed by three bytes of padding, all discarded.
        readUnsignedByte(); // Flag
        skipBytes(3);

        int size = 0;
        int dependents = 0;

        // Object lists carry a dependent count and a size, and the dependent count sets the number
        // of elements read. For example, with 3 dependents and a size of 5, the loop runs 3 times.
        if (oh.dataType == 7) {
            dependents = readInt(); // NumDependents
            size = readInt(); // Size
            size = dependents;
        } else {
            size = readInt(); // Size
        }

        ArrayList vals = new ArrayList();
        // The list shares the owning property's element state. readPropertyValue then sees the
        // property's data type and name, and currentIndex numbers each dependent element.
        oh.currentElementState = parentOh.currentElementState;
        oh.currentIndex = 0;
        while (oh.currentIndex < size) {
            if (oh.dataType == 7) {
                // Each object element is a complete nested serialized object, so it is read
                // through readObject.
                Object objValue = readPropertyValue(oh);
                vals.add(objValue);
            } else {
                // Each scalar element has its own eight-byte state block. The list header has no
                // classInfo, so readProperty never treats the element as obsolete; it replaces
                // oh.currentElementState with the element's state, which keeps the same primary
                // id.
                PropertyImpl propImpl = readProperty(oh, parentOh.currentElementState.primaryId);
                vals.add(propImpl.getObjectValue());
            }
            oh.currentIndex++;
        }

        // A PropertyDefinitions list is followed by one int, the protected slot count. It is kept
        // until readClassDefinition of the same object applies it.
        if (oh.currentElementState.primaryId.equals(Constants.Prop_PropertyDefinitions)) {
            // Then, we should have one int
            int protectedSlots = readInt();
            protectedPropertyCount = Integer.valueOf(protectedSlots);
        }

        // An AliasIds list is followed by a count of (id, two-byte boolean) pairs, which are read
        // and discarded.
        if (oh.currentElementState.primaryId.equals(Constants.Prop_AliasIds)) {
            // Read the associated isSystem Booleans
            int numChanges = readInt();
            for (int i = 0; i < numChanges; i++) {
                readId(); // PropertyId
                readBoolean(); // Origin as isSystem
            }
        }

        // The list type is chosen by the header's element data type.
        return Lists.createPropertyList(oh.dataType, vals);
    }

    /**
     * Helper method to populate the underlying byte array.
     * 
     * @param b byte array to be populated
     * @param len number of bytes to read
     */
    private void readBytes(byte[] b, int len) {
        try {
            // Uses a single read call, and the byte count it returns is not checked.
            is.read(b, 0, len);
        } catch (IOException ioe) {
            // Only the IOException's cause is kept in the wrapped exception, and that cause may be
            // null.
            throw new EngineRuntimeException(ioe.getCause(),
                    ExceptionCode.E_INVALID_OBJ_FOR_SERIALIZATION, null);
        }
    }

    private Id readId() {
        // LittleEndianUtil reads the Id layout from the shared stream.
        return LittleEndianUtil.readId(is);
    }

    private byte[] readBinary() {
        Blob binary = new Blob();
        // The result is null when the stored length is zero or less.
        return binary.bytes;
    }

    /**
     * Parses a date serialized as a BSTR in GMT, first with comma-separated milliseconds and,
     * failing that, in the form without milliseconds.
     */
    private Date readDate() {
        // The first pattern expects comma-separated milliseconds after the seconds; both patterns
        // are parsed in GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss','SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        ParsePosition pos = new ParsePosition(0);

        // parse the buffer as a BSTR
        String dateToParse = LittleEndianUtil.readBSTR(is);

        // The ParsePosition form of parse returns null on a mismatch instead of throwing. That
        // null triggers the second pattern, and if both fail the method returns null.
        Date parsedDate = sdf.parse(dateToParse, pos);
        if (parsedDate == null) {
            sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            pos = new ParsePosition(0);
            parsedDate = sdf.parse(dateToParse, pos);
        }
        return parsedDate;
    }

    private int skipBytes(int n) {
        try {
            // skip can skip fewer than n bytes, and the count actually skipped is returned.
            return (int) is.skip(n);
        } catch (IOException ioe) {
            throw new EngineRuntimeException(ioe.getCause(),
                    ExceptionCode.E_INVALID_OBJ_FOR_SERIALIZATION, null);
        }
    }

    private boolean readBoolean() {
        // Booleans are serialized as 2-byte shorts.
        short s = LittleEndianUtil.readShort(is);
        return (s != 0);
    }

    private byte readByte() {
        try {
            // At end of stream, read returns -1, which this cast turns into the byte -1.
            return (byte) is.read();
        } catch (IOException ioe) {
            throw new EngineRuntimeException(ioe.getCause(),
                    ExceptionCode.E_INVALID_OBJ_FOR_SERIALIZATION, null);
        }
    }

    private int readUnsignedByte() {
        try {
            // Returns 0 to 255, or -1 at end of stream.
            return is.read();
        } catch (IOException ioe) {
            throw new EngineRuntimeException(ioe.getCause(),
                    ExceptionCode.E_INVALID_OBJ_FOR_SERIALIZATION, null);
        }
    }

    private short readShort() {
        return LittleEndianUtil.readShort(is);
    }

    private int readUnsignedShort() {
        return LittleEndianUtil.readShort(is);
    }

    private int readInt() {
        // This and the helpers below delegate to LittleEndianUtil on the shared stream.
        return LittleEndianUtil.readInt(is);
    }

    private long readLong() {
        return LittleEndianUtil.readLong(is);
    }

    private double readDouble() {
        return LittleEndianUtil.readDouble(is);
    }

    private String readBSTR() {
        return LittleEndianUtil.readBSTR(is);
    }

    private String readFixedString(int len) {
        return LittleEndianUtil.readFixedString(is, len);
    }

    /**
     * Codes compared against ObjectHeader.pendingOp. Only Checkout, ClassChange, MoveContent,
     * Lock, ApplySecurityPolicy and RaiseEvent change which fields the tail readers consume.
     */
    private static int idmPendingUpdate = -2;

    private static int idmPendingCreate = -1;

    private static int idmPendingNothing = 0;

    private static int idmPendingDelete = 1;

    private static int idmPendingCheckout = 2;

    private static int idmPendingCheckin = 3;

    private static int idmPendingFreeze = 5;

    private static int idmPendingClassChange = 6;

    private static int idmPendingStateChange = 7;

    private static int idmPendingMoveContent = 8;

    private static int idmPendingLock = 9;

    private static int idmPendingUnlock = 10;

    private static int idmPendingPromoteVersion = 11;

    private static int idmPendingDemoteVersion = 12;

    private static int idmPendingApplySecurityPolicy = 13;

    private static int idmPendingRaiseEvent = 14;

    /**
     * Content compares only against STORAGE_TYPE_DB; every other value is read with the file
     * layout.
     */
    private static int STORAGE_TYPE_DB = 0x22334455;

    private static int STORAGE_TYPE_FS = 0x66778899;

    /**
     * Construction reads the magic value and class id. readPersistableState must be called
     * separately, after the property block, because that state follows the properties in the
     * stream.
     */
    private class ObjectHeader {

        /**
         * Only these two magic values are accepted; one marks a by-value object and the other a
         * by-reference object.
         */
        private static final int BYVAL_MAGIC = -1305864992;

        private static final int BYREF_MAGIC = 11702000;

        private int magicValue;

        private Id classId;

        private Id objectId = null;

        private boolean isValue;

        private boolean isReference;

        private boolean isSingleValue = true;

        private boolean isList = false;

        private boolean isEnumeration = false;

        private ClassInfo classInfo;

        private String className;

        /**
         * Element data type for list headers, using the same codes as readPropertyValue; it stays
         * 7 for ordinary objects.
         */
        private int dataType;

        /**
         * Stays 0 until readPersistableState runs, and by-reference headers never run it.
         */
        private int pendingOp = 0;

        private boolean isCreate = false;

        private boolean isSerialDirty = false;

        private int accessRights = 0;

        private int epoch = -1; // update sequence number

        /**
         * Cursor for the property being read. It is set by readProperty and by readListCollection,
         * and readPropertyValue and readObject read it.
         */
        private ElementState currentElementState = null;

        /**
         * Index of the list element being read. It is passed to dependent objects as their
         * position.
         */
        private int currentIndex = 0;

        ObjectHeader() {
            magicValue = LittleEndianUtil.readInt(is);
            // Any other magic value throws immediately with that value as a parameter. Nothing
            // further is read for the object.
            if ((magicValue != BYVAL_MAGIC) && (magicValue != BYREF_MAGIC)) {
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJ_FOR_SERIALIZATION,
                        new Object[]{magicValue});
            }

            isValue = (magicValue == BYVAL_MAGIC);
            isReference = (magicValue == BYREF_MAGIC);

            // Object-valued unless the class id names one of the list types below.
            dataType = 7;

            classId = LittleEndianUtil.readId(is);
            // Null when the class id is not in this store's metadata.
            classInfo = osc.getClassInfoNoError(classId);
            if (classInfo == null) {
                // Classes unknown to the metadata may be list or enumeration types.
                className = classId.toString();
                // Ids in ohListMap mark list or enumeration headers. Any other unknown id stays a
                // single-valued header with no classInfo.
                if (ohListMap.containsKey(classId)) {
                    isSingleValue = false;
                    if (classId.equals(idEnum) || classId.equals(idEnumOfObject)) {
                        isEnumeration = true;
                    } else {
                        isList = true;
                    }
                    // The element data type is taken from the map entry for this class id.
                    dataType = ((Integer) ohListMap.get(classId)).intValue();
                }
            } else {
                className = classInfo.getSymbolicClassName();
            }
        }

        /**
         * Layout: the pending op, the object id, the epoch and the access rights, followed by two
         * two-byte flags.
         */
        void readPersistableState() {
            pendingOp = readInt();
            objectId = readId();
            epoch = readInt();
            accessRights = readInt();

            isCreate = readBoolean();
            isSerialDirty = readBoolean();
        }
    }

    /**
     * Decodes an eight-byte property state block. Byte 0 holds the data type in its low nibble;
     * byte 1 holds the access rights in its low nibble and the value-set, dirty and deleted flags
     * in bits 0x10, 0x20 and 0x40; the last six bytes are skipped.
     */
    private class ElementState {

        private static final int DATATYPE_MASK = 0x0F;

        private static final int ACCESS_RIGHTS_MASK = 0x0F;

        private static final int VALUE_SET_MASK = 0x10;

        private static final int IS_DIRTY_MASK = 0x20;

        private static final int IS_DELETED_MASK = 0x40;

        private static final int ELEMENT_ACCESS_READ = 0x001;

        private static final int ELEMENT_ACCESS_WRITE = 0x002;

        private static final int ELEMENT_ACCESS_DELETE = 0x004;

        private static final int ELEMENT_ACCESS_ALL = ELEMENT_ACCESS_READ
                | ELEMENT_ACCESS_WRITE | ELEMENT_ACCESS_DELETE;

        private int propMask = 0;

        private int dataType = 0;

        private int accessRights = 0;

        private boolean hasValue = false;

        private boolean isDirty = false;

        private boolean isDeleted = false;

        private boolean isMultiValue = false;

        private PropertyInfo propInfo = null;

        private String propertyName;

        private Id primaryId;

        /**
         * Used for properties unknown to the metadata. isMultiValue stays false, so
         * createEmptyProperty builds a single-valued property.
         */
        ElementState(Id primaryId) {
            this.primaryId = primaryId;
            propertyName = primaryId.toString();
            readState();
        }

        ElementState(PropertyInfo propInfo) {
            this.propInfo = propInfo;
            this.primaryId = propInfo.getPrimaryId();
            this.propertyName = propInfo.getSymbolicPropertyName();

            // ClassDescription is always object-valued and has no state bytes to read.
            if (propInfo.getPrimaryId().equals(Constants.Prop_ClassDescription)) {
                dataType = 7;
                propMask = dataType;
            } else {
                readState();
            }

            // Whether the property is a list comes from metadata cardinality, not from the stream.
            isMultiValue = !(propInfo.getCardinality().equals(Cardinality.SINGLE));
        }

        private void readState() {
            byte[] propAttrs = new byte[2];
            readBytes(propAttrs, 2);
            // For example, bytes 0x08 and 0x33 give data type 8, access rights 3, hasValue true
            // (0x10), isDirty true (0x20) and isDeleted false.
            dataType = propAttrs[0] & DATATYPE_MASK;
            accessRights = propAttrs[1] & ACCESS_RIGHTS_MASK;

            hasValue = ((propAttrs[1] & VALUE_SET_MASK) != 0);
            isDirty = ((propAttrs[1] & IS_DIRTY_MASK) != 0);
            isDeleted = ((propAttrs[1] & IS_DELETED_MASK) != 0);

            // Skips the remaining six bytes of the eight-byte block.
            skipBytes(6);
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append(" PrimaryId=");
            sb.append(primaryId);
            sb.append(" PropertyName=");
            sb.append(propertyName);
            sb.append(" DataType=");
            sb.append(dataType);
            sb.append(" HasValue=");
            sb.append(hasValue);
            sb.append(" IsDirty=");
            sb.append(isDirty);
            sb.append(" Access=");
            sb.append(accessRights);
            sb.append(" IsDeleted=");
            sb.append(isDeleted);
            sb.append(" IsMultiValue=");
            sb.append(isMultiValue);
            return sb.toString();
        }
    }

    /**
     * Builds an empty property for the data type, then reads the value when the state says one is
     * set. The property is replaced with a list type when the value turns out to be a list, and
     * the dirty bit is copied from the state.
     */
    protected PropertyImpl createProperty(ObjectHeader oh) {
        ElementState es = oh.currentElementState;

        String name = es.propertyName;
        boolean isList = es.isMultiValue;

        // Null for data types outside 1 to 9. If such a type has hasValue set, readPropertyValue
        // throws.
        Object o = createEmptyProperty(es);

        if (es.hasValue) {
            // The value is read whenever hasValue is set, even if no property could be built, so
            // the stream stays aligned.
            Object propVal = readPropertyValue(oh);

            if (o != null) {
                // For example, an unknown property treated as a single string whose value decodes
                // to a StringListImpl is replaced by a PropertyStringListImpl. Engine-object lists
                // are not in this chain and keep the property from createEmptyProperty.
                if (propVal instanceof StringListImpl) {
                    o = new PropertyStringListImpl(name, null, (byte) es.accessRights);
                } else if (propVal instanceof Integer32ListImpl) {
                    o = new PropertyInteger32ListImpl(name, null, (byte) es.accessRights);
                } else if (propVal instanceof BinaryListImpl) {
                    o = new PropertyBinaryListImpl(name, null, (byte) es.accessRights);
                } else if (propVal instanceof BooleanListImpl) {
                    o = new PropertyBooleanListImpl(name, null, (byte) es.accessRights);
                } else if (propVal instanceof DateTimeListImpl) {
                    o = new PropertyDateTimeListImpl(name, null, (byte) es.accessRights);
                } else if (propVal instanceof Float64ListImpl) {
                    o = new PropertyFloat64ListImpl(name, null, (byte) es.accessRights);
                } else if (propVal instanceof IdListImpl) {
                    o = new PropertyIdListImpl(name, null, (byte) es.accessRights);
                }
                ((PropertyImpl) o).setObjectValue(propVal);
            }
        }
        // The dirty state comes from the serialized state byte, so properties that were unchanged
        // stay clean.
        if (o != null) {
            ((PropertyImpl) o).setDirty(es.isDirty);
        }

        return (PropertyImpl) o;
    }

    /**
     * Chooses the property class from the data type (1 to 9) and uses the list variant when
     * isMultiValue is set. Content (9) ignores cardinality, and other codes return null.
     */
    protected PropertyImpl createEmptyProperty(ElementState es) {
        String name = es.propertyName;
        boolean isList = es.isMultiValue;
        Object o = null;

        switch (es.dataType) {
            case 1: // binary
                if (isList) {
                    o = new PropertyBinaryListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyBinaryImpl(name, null, (byte) es.accessRights);
                }
                break;

            case 2: // boolean
                if (isList) {
                    o = new PropertyBooleanListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyBooleanImpl(name, null, (byte) es.accessRights);
                }
                break;

            case 3: // date/time
                if (isList) {
                    o = new PropertyDateTimeListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyDateTimeImpl(name, null, (byte) es.accessRights);
                }
                break;

            case 4: // float64
                if (isList) {
                    o = new PropertyFloat64ListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyFloat64Impl(name, null, (byte) es.accessRights);
                }
                break;

            case 5: // id
                if (isList) {
                    o = new PropertyIdListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyIdImpl(name, null, (byte) es.accessRights);
                }
                break;

            case 6: // integer32
                if (isList) {
                    o = new PropertyInteger32ListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyInteger32Impl(name, null, (byte) es.accessRights);
                }
                break;

            case 7: // object
                if (isList) {
                    o = new PropertyEngineObjectListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyEngineObjectImpl(name, null, (byte) es.accessRights);
                }
                break;

            case 8: // string
                if (isList) {
                    o = new PropertyStringListImpl(name, null, (byte) es.accessRights);
                } else {
                    o = new PropertyStringImpl(name, null, (byte) es.accessRights);
                }
                break;

            case 9: // content
                o = new PropertyContentImpl(name, (byte[]) null, (byte) es.accessRights);
                break;

            default:
                break;
        }

        return (PropertyImpl) o;
    }

    /**
     * Enumeration class ids. ObjectHeader checks them by equality to set isEnumeration instead of
     * isList.
     */
    private static Id idEnum = new Id("{01A3A8A5-7AEC-11D1-A31B-0020AF9FBB1C}");

    private static Id idEnumOfObject = new Id("{01A3A8A6-7AEC-11D1-A31B-0020AF9FBB1C}");

    // Class ids of the serialized list and enumeration types, mapped to their element data type.
    private static HashMap ohListMap = new HashMap();

    static {
        // Each entry maps a list or enumeration class id to the element data type stored in
        // ObjectHeader.dataType. The values 1 to 8 match the codes in readPropertyValue.
        ohListMap.put(idEnum, Integer.valueOf(-1));
        ohListMap.put(idEnumOfObject, Integer.valueOf(7));
        ohListMap.put(new Id("{01A3A89C-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(-1));
        ohListMap.put(new Id("{01A3A89D-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(1));
        ohListMap.put(new Id("{01A3A89F-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(2));
        ohListMap.put(new Id("{01A3A8A2-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(3));
        ohListMap.put(new Id("{01A3A8A1-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(4));
        ohListMap.put(new Id("{01A3A8A3-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(5));
        ohListMap.put(new Id("{01A3A8A0-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(6));
        ohListMap.put(new Id("{01A3A8A4-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(7));
        ohListMap.put(new Id("{01A3A89E-7AEC-11D1-A31B-0020AF9FBB1C}"), Integer.valueOf(8));
    }
}
