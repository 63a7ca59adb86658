package com.fentanix.engine.util;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class just overrides the default behavior for some methods.
 */
public class ServerEventInputStream extends BinaryInputStream
{
    private static final Logger logger = Logger.getLogger(ServerEventInputStream.class,
            SubSystem.Engine);

    /**
     * Accepts versions up to 15, the version ServerEventOutputStream writes. A higher version
     * throws E_UNSUPPORTED_STREAM.
     */
    public static ServerEventInputStream getStream(short version, InputStream input, Connection conn)
            throws IOException
    {
        if (version <= 15)
            return new ServerEventInputStream(version, input, conn);
        else
            throw new EngineRuntimeException(ExceptionCode.E_UNSUPPORTED_STREAM, new Object[] {
                    Integer.valueOf(version), ServerEventInputStream.class.getName() });
    }

    /**
     * Deserialize the object.
     * 
     * @param data The byte array containing the object data.
     * @return The deserialized object.
     */
    public static Object deserializeObject(byte[] data, Connection conn)
    {
        // Null or empty data gives null, matching ServerEventOutputStream.serializeObject for a
        // null object.
        if (null != data && 0 != data.length)
        {
            try
            {
                // NOTE: No need to wrap the BAIS with a BufferedInputStream() since we
                // are reading the entire array in at once.
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                byte[] header = new byte[2];
                byteInput.read(header);
                // The first two bytes hold the version, high byte first. Masking the low byte
                // stops sign extension; for example, bytes 0x00 0x0F give 15.
                short streamVersion = (short) (header[0] << 8 | header[1] & 0xff);
                ServerEventInputStream input = ServerEventInputStream.getStream(streamVersion,
                        byteInput, conn);
                Object obj = input.getObject();
                input.close();
                byteInput.close();
                return obj;
            } catch (Exception e)
            {
                // This also rewraps the EngineRuntimeException that getStream throws for an
                // unsupported version.
                throw new EngineRuntimeException(e, ExceptionCode.E_UTIL_EXCEPTION_READING_OBJECT,
                        null);
            }
        } else
        {
            return null;
        }

    }

    /**
     * Protected so that instances come from getStream, which applies the version check.
     */
    protected ServerEventInputStream(short version, InputStream input, Connection conn)
            throws IOException
    {
        super(version, input, conn);

        // Set the same way in ServerEventOutputStream's constructor.
        dupObjectCache.setDisabled(true);
    }

    @Override
    public EngineObjectImpl getEngineObject() throws IOException, ClassNotFoundException
    {
        EngineObjectImpl obj = super.getEngineObject();

        // The version of the EngineObject on the server side references the
        // GlobalIdentity of independent objects, so it's a different
        // identity. We resolve this problem by setting the object reference
        // of the original object to that of the source object.
        resetOriginalObjectReference(obj);
        return obj;
    }

    /*
     * For object change events carrying both a source and an original object, replaces a
     * GlobalIdentity reference on the original object with the source object's reference.
     */
    private void resetOriginalObjectReference(Object obj)
    {
        if (obj != null)
        {
            if (obj instanceof ObjectChangeEvent)
            {
                EngineObjectImpl eo = (EngineObjectImpl) obj;
                if (eo.getProperties().isPropertyPresent("SourceObject") &&
                eo.getProperties().isPropertyPresent("OriginalObject"))
                {
                    EngineObjectImpl originalObj = (EngineObjectImpl) 
                        eo.getProperties().getEngineObjectValue("OriginalObject");

                    // Get the source object's object reference.
                    EngineObjectImpl srcObj = (EngineObjectImpl) 
                        eo.getProperties().getEngineObjectValue("SourceObject");

                    // Check if the original object is different from the source
                    // object.
                    ObjectReference origObjRef = originalObj.getObjectReference();
                    // Only a GlobalIdentity is replaced; any other reference on the original
                    // object is kept.
                    if (origObjRef instanceof GlobalIdentity)
                    {
                        // Set the original object reference.
                        originalObj.setObjectReference(srcObj
                                .getObjectReference());
                    }
                }
            }
        }
    }

    // Object-valued properties in reference state that point to a dependent object are
    // dropped instead of being added to the collection.
    @Override
    public void addPropertyToCollection(PropertiesImpl props, PropertyImpl pi)
    {
        // Only reference-state object values are checked. Value-state ones, and all other
        // properties, go to the parent unchanged.
        if (pi instanceof PropertyEngineObject
                && pi.getState().equals(PropertyState.REFERENCE))
        {
            PropertyEngineObjectImpl peoi = (PropertyEngineObjectImpl) pi;
            if (peoi.getObjectReference() instanceof DependentIdentity)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Dropping dependent OVP '" + peoi.getPropertyName()
                            + "' due to faulty serialization.");
                }
                return;
            }
        }
        // Use the parent behavior.
        super.addPropertyToCollection(props, pi);
    }
}
