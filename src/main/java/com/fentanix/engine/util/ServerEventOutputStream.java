package com.fentanix.engine.util;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectSetImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.engine.context.CallState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Stack;

/**
 * This class just overrides the default behavior for some methods.
 */
public class ServerEventOutputStream extends BinaryOutputStream
{

    static final Id TEMP_ID_ORIGINAL_OBJECT = Id.createId();

    // This is used to save the object reference of the independent object. When an independent
    // object contains a property of type OVS, the object reference of this property will
    // be made up to make a UnevaluatedPropertyValue. The unevaluated server reference of the
    // UnevaluatedPropertyValue refers to its parent independent objects' object reference. So
    // the parent independent object's reference is held for the use of assembling the
    // UnevaluatedPropertyValue.
    Stack parentReferenceStack = new Stack();

    Id fabricatedOriginalObjectId = null;

    /**
     * Serialize the object.
     * 
     * @param obj The object to serialize.
     * @return The byte array.
     */
    public static byte[] serializeObject(Object obj)
    {
        // A null object gives null rather than an empty array;
        // ServerEventInputStream.deserializeObject maps null back to null.
        if (null == obj)
            return null;

        // NOTE: No need to wrap the BAOS with a BufferedOutputStream() since we do our own
        // buffering.
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(4096);

        try
        {
            // Set the version into this stream so the reader will know how to
            // decode things.
            short streamVersion = 15;
            // The version is written high byte first, before the stream wraps byteOutput, so it
            // precedes all object data. For 15 the bytes are 0x00 and 0x0F, which
            // deserializeObject reads back.
            byteOutput.write(0xff & (streamVersion >> 8));
            byteOutput.write(0xff & (streamVersion));

            // Create the stream and write the object.
            ServerEventOutputStream output = ServerEventOutputStream.getStream(streamVersion,
                    byteOutput);

            // Put the obj in the stream and close them.
            output.putObject(obj);
            // Closing output flushes its own buffering into byteOutput, so it must come before
            // toByteArray.
            output.close();
            byteOutput.close();

            // Get the buffer and return it as the result.
            return byteOutput.toByteArray();
        } catch (IOException e)
        {
            // Only IOException is wrapped; runtime exceptions from putObject propagate unchanged.
            throw new EngineRuntimeException(e, ExceptionCode.E_UTIL_EXCEPTION_WRITING_OBJECT,
                    new String[] { obj.getClass().getName() });
        }
    }

    /**
     * Same version limit as ServerEventInputStream.getStream.
     */
    public static ServerEventOutputStream getStream(short version, OutputStream output)
            throws IOException
    {

        if (version <= 15)
            return new ServerEventOutputStream(version, output);
        else
            throw new EngineRuntimeException(ExceptionCode.E_UNSUPPORTED_STREAM, new Object[] {
                    Integer.valueOf(version), ServerEventOutputStream.class.getName() });
    }

    protected ServerEventOutputStream(short version, OutputStream output) throws IOException
    {
        super(version, output);

        dupObjectCache.setDisabled(true);
    }

    // Keep track of the current object reference being marshaled. This value needs to be
    // saved off and restored when coming back up the tree.
    @Override
    public void putEngineObject(EngineObjectImpl eo) throws IOException
    {
        // Pushes and pops stay paired, so the stack top is the nearest enclosing independent
        // object while its properties are written. Dependent objects push nothing, so their
        // set-valued properties use the enclosing independent object's reference.
        if (eo instanceof IndependentObjectImpl)
        {
            IndependentObjectImpl ioi = (IndependentObjectImpl) eo;
            parentReferenceStack.push(ioi.getObjectReference());
        }

        super.putEngineObject(eo);

        if (eo instanceof IndependentObjectImpl)
        {
            parentReferenceStack.pop();
        }
    }

    /**
     * Writes the property count as a short, followed by the properties. Content properties are
     * left out of the count because the second loop never writes them; count and written
     * properties must agree. A size above 32767 wraps when cast to short. Null props writes a
     * count of zero.
     */
    public void putProperties(PropertiesImpl props) throws IOException
    {
        if (props != null)
        {
            // Content properties are not written, so they are not counted.
            Iterator iter;
            short numProps = (short) props.size();
            iter = props.iterator();
            while (iter.hasNext())
            {
                PropertyImpl prop = (PropertyImpl) iter.next();
                if (prop instanceof PropertyContentImpl)
                {
                    numProps--;
                }
            }

            super.writeShort(numProps);

            iter = props.iterator();
            while (iter.hasNext())
            {
                PropertyImpl prop = (PropertyImpl) iter.next();

                // Only value-state object properties are rewritten; other states reach the last
                // branch and are written as they are.
                if (prop instanceof PropertyEngineObjectImpl
                        && prop.getState().equals(PropertyState.VALUE))
                {
                    PropertyEngineObjectImpl peoi = (PropertyEngineObjectImpl) prop;
                    ObjectReferenceBase orb = peoi.getObjectReference();

                    // Source and original objects and dependent objects are written as they are;
                    // any other object value is written as an OVP holding only its object reference.
                    if (prop.getPropertyName().equals("SourceObject")
                            || prop.getPropertyName().equals("OriginalObject")
                            || orb instanceof DependentIdentity)
                    {
                        putProperty(prop);
                    } else
                    {
                        // The replacement carries only the reference, plus the original dirty flag
                        // and access, so the referenced object's own properties are not written.
                        // The connection requires a call context on this thread.
                        PropertyEngineObjectImpl objRefProp = new PropertyEngineObjectImpl(
                                        prop.getPropertyName(), orb,
                                        CallState.getCallContext().getConnection(),
                                        peoi.getPropertyAccess());
                        objRefProp.setDirty(peoi.isDirty());
                        putProperty(objRefProp);
                    }
                } else if (prop instanceof PropertyEngineObjectSetImpl
                        && prop.getState().equals(PropertyState.VALUE))
                {
                    // PropertyEngineObjectSet is replaced by a PropertyEngineObjectSetImpl
                    // property holding an UnevaluatedPropertyValue.
                    PropertyEngineObjectSetImpl peosi = (PropertyEngineObjectSetImpl) prop;

                    // The reference of the unevaluated value is the object
                    // reference of the parent independent object.
                    UnevaluatedPropertyValue unevalValue = new UnevaluatedPropertyValue(
                            (ObjectReferenceBase) parentReferenceStack.peek(), prop
                                    .getPropertyName());

                    // The value built above takes the stack top, so this branch needs an enclosing
                    // independent object; Stack.peek on an empty stack throws EmptyStackException.
                    // The set's members are not written, only the parent reference and property
                    // name.
                    PropertyEngineObjectSetImpl unevalProp = new PropertyEngineObjectSetImpl(
                            unevalValue, CallState.getCallContext().getConnection(),
                            peosi.getPropertyAccess());
                    unevalProp.setDirty(peosi.isDirty());
                    putProperty(unevalProp);
                }
                // Skip the PropertyContent while putting all the properties.
                else if (!(prop instanceof PropertyContentImpl))
                {
                    putProperty(prop);
                }
            }
        } else
        {
            super.writeShort((short) 0);
        }
    }
}
