package com.fentanix.apiimpl.util;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.DuplicateObjectCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

/**
 * Writes values in the engine's binary stream format, read back by {@link BinaryInputStream} of
 * the same version. Primitive values are written as by {@link DataOutput}. Objects written with
 * {@link #putObject(Object)} (or {@link #writeObject(Object)}) start with a tag byte:
 * <ul>
 * <li>null, String, boxed numbers, Boolean, Character, Date, byte[] and {@link Id} are written in
 * a compact form of their own;</li>
 * <li>an engine object is written by {@link #putEngineObject(EngineObjectImpl)}: its own state
 * (Java serialization without its property collection) followed by its properties, each written by
 * {@link #putProperty(PropertyImpl)}; a property holding an engine object is written without it,
 * followed by the object;</li>
 * <li>any other serializable object is written with Java serialization.</li>
 * </ul>
 * Engine objects and properties met again in the same stream are written as a reference to their
 * first occurrence, unless the duplicate object cache is disabled.
 */
public class BinaryOutputStream extends ObjectOutputStream
{
    static final byte TAG_NULL = 0;
    static final byte TAG_STRING = 1;
    static final byte TAG_INTEGER = 2;
    static final byte TAG_LONG = 3;
    static final byte TAG_SHORT = 4;
    static final byte TAG_BYTE = 5;
    static final byte TAG_BOOLEAN = 6;
    static final byte TAG_DOUBLE = 7;
    static final byte TAG_FLOAT = 8;
    static final byte TAG_CHARACTER = 9;
    static final byte TAG_DATE = 10;
    static final byte TAG_BYTES = 11;
    static final byte TAG_ID = 12;
    static final byte TAG_ENGINE_OBJECT = 13;
    static final byte TAG_PROPERTY = 14;
    static final byte TAG_SERIALIZED = 15;
    static final byte TAG_DUPLICATE = 16;
    static final byte TAG_OBJECT_PROPERTY = 17;

    /** The version of the stream format. */
    protected final short version;

    /** The stream written to. */
    protected final DataOutput delegated;

    /** Only set when this stream made its own buffered stream, which then must be flushed. */
    private final DataOutputStream ownStream;

    /** Objects already written, by identity. */
    protected DuplicateObjectCache dupObjectCache = new DuplicateObjectCache();

    /**
     * Returns a stream of the given version that writes into an object output stream.
     * @param version the stream format version
     * @param output the stream written to
     */
    public static BinaryOutputStream getInstance(short version, ObjectOutputStream output) throws IOException
    {
        return new BinaryOutputStream(version, output);
    }

    /**
     * Creates a stream of the given version. A plain output stream is buffered: {@link #flush()}
     * or {@link #close()} writes the buffered bytes.
     * @param version the stream format version
     * @param output the stream written to
     */
    protected BinaryOutputStream(short version, OutputStream output) throws IOException
    {
        super();
        this.version = version;
        if (output instanceof DataOutput)
        {
            this.delegated = (DataOutput) output;
            this.ownStream = null;
        }
        else
        {
            this.ownStream = new DataOutputStream(new BufferedOutputStream(output, 8192));
            this.delegated = ownStream;
        }
    }

    /** Replaces the cache of objects already written. */
    public void setObjectCache(DuplicateObjectCache cache)
    {
        this.dupObjectCache = cache;
    }

    // ---- objects ----

    /** Writes an object with {@link #putObject(Object)}. */
    protected void writeObjectOverride(Object obj) throws IOException
    {
        putObject(obj);
    }

    /**
     * Writes an object in the tagged form described in the class comment.
     * @param obj the object; may be null
     * @throws java.io.NotSerializableException if the object has no form in this stream
     */
    public void putObject(Object obj) throws IOException
    {
        if (obj == null)
        {
            delegated.writeByte(TAG_NULL);
        }
        else if (obj instanceof String)
        {
            delegated.writeByte(TAG_STRING);
            writeLongString((String) obj);
        }
        else if (obj instanceof Integer)
        {
            delegated.writeByte(TAG_INTEGER);
            delegated.writeInt(((Integer) obj).intValue());
        }
        else if (obj instanceof Long)
        {
            delegated.writeByte(TAG_LONG);
            delegated.writeLong(((Long) obj).longValue());
        }
        else if (obj instanceof Short)
        {
            delegated.writeByte(TAG_SHORT);
            delegated.writeShort(((Short) obj).shortValue());
        }
        else if (obj instanceof Byte)
        {
            delegated.writeByte(TAG_BYTE);
            delegated.writeByte(((Byte) obj).byteValue());
        }
        else if (obj instanceof Boolean)
        {
            delegated.writeByte(TAG_BOOLEAN);
            delegated.writeBoolean(((Boolean) obj).booleanValue());
        }
        else if (obj instanceof Double)
        {
            delegated.writeByte(TAG_DOUBLE);
            delegated.writeDouble(((Double) obj).doubleValue());
        }
        else if (obj instanceof Float)
        {
            delegated.writeByte(TAG_FLOAT);
            delegated.writeFloat(((Float) obj).floatValue());
        }
        else if (obj instanceof Character)
        {
            delegated.writeByte(TAG_CHARACTER);
            delegated.writeChar(((Character) obj).charValue());
        }
        else if (obj instanceof Date)
        {
            delegated.writeByte(TAG_DATE);
            delegated.writeLong(((Date) obj).getTime());
        }
        else if (obj instanceof byte[])
        {
            byte[] b = (byte[]) obj;
            delegated.writeByte(TAG_BYTES);
            delegated.writeInt(b.length);
            delegated.write(b);
        }
        else if (obj instanceof Id)
        {
            delegated.writeByte(TAG_ID);
            delegated.write(((Id) obj).getBytes());
        }
        else if (obj instanceof EngineObjectImpl)
        {
            putEngineObject((EngineObjectImpl) obj);
        }
        else if (obj instanceof PropertyImpl)
        {
            putProperty((PropertyImpl) obj);
        }
        else if (obj instanceof Serializable)
        {
            delegated.writeByte(TAG_SERIALIZED);
            putSerialized(obj);
        }
        else
        {
            throw new java.io.NotSerializableException(obj.getClass().getName());
        }
    }

    /**
     * Writes an engine object: its state without its property collection (Java serialization),
     * then its properties with {@link #putProperties(PropertiesImpl)}.
     * @param eo the engine object
     */
    public void putEngineObject(EngineObjectImpl eo) throws IOException
    {
        if (putDuplicate(eo))
            return;
        delegated.writeByte(TAG_ENGINE_OBJECT);
        final PropertiesImpl props = eo.getPropertiesImpl();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes)
        {
            {
                enableReplaceObject(true);
            }

            protected Object replaceObject(Object o)
            {
                // the properties follow separately, through putProperties
                return (o == props && o != null) ? null : o;
            }
        };
        oos.writeObject(eo);
        oos.close();
        byte[] b = bytes.toByteArray();
        delegated.writeInt(b.length);
        delegated.write(b);
        putProperties(props);
    }

    /**
     * Writes a property collection: the number of properties as a short, then each property with
     * {@link #putProperty(PropertyImpl)}. A null collection is written as no properties.
     */
    public void putProperties(PropertiesImpl props) throws IOException
    {
        if (props == null)
        {
            writeShort(0);
            return;
        }
        writeShort((short) props.size());
        for (Iterator iter = props.iterator(); iter.hasNext();)
        {
            putProperty((PropertyImpl) iter.next());
        }
    }

    /** Writes a property (Java serialization). */
    public void putProperty(PropertyImpl prop) throws IOException
    {
        if (prop == null)
        {
            delegated.writeByte(TAG_NULL);
            return;
        }
        if (putDuplicate(prop))
            return;
        final Object value = prop.getInstanceValue();
        if (value instanceof EngineObjectImpl)
        {
            // the property without its object, then the object as an engine object
            delegated.writeByte(TAG_OBJECT_PROPERTY);
            putSerialized(prop, value);
            putEngineObject((EngineObjectImpl) value);
            return;
        }
        delegated.writeByte(TAG_PROPERTY);
        putSerialized(prop);
    }

    /** Writes an id (or null) in its tagged form. */
    public void putId(Id id) throws IOException
    {
        putObject(id);
    }

    /**
     * Writes a reference to an object already written, and returns true; or remembers the object
     * and returns false.
     */
    private boolean putDuplicate(Object obj) throws IOException
    {
        if (dupObjectCache == null || dupObjectCache.isDisabled())
            return false;
        int index = dupObjectCache.getIndex(obj);
        if (index >= 0)
        {
            delegated.writeByte(TAG_DUPLICATE);
            delegated.writeInt(index);
            return true;
        }
        dupObjectCache.add(obj);
        return false;
    }

    private void putSerialized(Object obj) throws IOException
    {
        putSerialized(obj, null);
    }

    /** Writes the object with Java serialization, leaving out the one object given (as null). */
    private void putSerialized(Object obj, final Object left) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes)
        {
            {
                enableReplaceObject(left != null);
            }

            protected Object replaceObject(Object o)
            {
                return o == left ? null : o;
            }
        };
        oos.writeObject(obj);
        oos.close();
        byte[] b = bytes.toByteArray();
        delegated.writeInt(b.length);
        delegated.write(b);
    }

    /** Writes a string of any length: its length as an int, then its UTF-16 chars. */
    private void writeLongString(String s) throws IOException
    {
        delegated.writeInt(s.length());
        delegated.writeChars(s);
    }

    // ---- primitives, written to the underlying stream ----

    public void write(int b) throws IOException
    {
        delegated.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        delegated.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        delegated.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException
    {
        delegated.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException
    {
        delegated.writeByte(v);
    }

    public void writeShort(int v) throws IOException
    {
        delegated.writeShort(v);
    }

    public void writeChar(int v) throws IOException
    {
        delegated.writeChar(v);
    }

    public void writeInt(int v) throws IOException
    {
        delegated.writeInt(v);
    }

    public void writeLong(long v) throws IOException
    {
        delegated.writeLong(v);
    }

    public void writeFloat(float v) throws IOException
    {
        delegated.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException
    {
        delegated.writeDouble(v);
    }

    public void writeBytes(String s) throws IOException
    {
        delegated.writeBytes(s);
    }

    public void writeChars(String s) throws IOException
    {
        delegated.writeChars(s);
    }

    public void writeUTF(String s) throws IOException
    {
        delegated.writeUTF(s);
    }

    /** Writes the buffered bytes to the underlying stream and flushes it. */
    public void flush() throws IOException
    {
        if (ownStream != null)
            ownStream.flush();
        else if (delegated instanceof OutputStream)
            ((OutputStream) delegated).flush();
    }

    /** Flushes; a stream this class buffered itself is closed, with the stream under it. */
    public void close() throws IOException
    {
        flush();
        if (ownStream != null)
            ownStream.close();
    }
}
