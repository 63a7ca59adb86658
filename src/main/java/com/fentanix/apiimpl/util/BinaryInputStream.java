package com.fentanix.apiimpl.util;

import com.fentanix.api.core.Connection;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.DuplicateObjectCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Date;

/**
 * Reads values written by {@link BinaryOutputStream} of the same version. Objects read are bound
 * to the connection of the reader: a connection held by a deserialized object is replaced by the
 * connection this stream was created with.
 */
public class BinaryInputStream extends ObjectInputStream
{
    /** The version of the stream format. */
    protected final short version;

    /** The stream read from. */
    protected final ObjectInput delegated;

    /** The connection objects read are bound to; may be null. */
    protected final Connection connection;

    /** Objects already read, by their index in the stream. */
    protected DuplicateObjectCache dupObjectCache = new DuplicateObjectCache();

    /** A tag read by {@link #getObject()} and handed on to {@link #getEngineObject()}, or -1. */
    private int pendingTag = -1;

    /**
     * Returns a stream of the given version.
     * @param version the stream format version
     * @param input the stream read from
     * @param conn the connection objects read are bound to
     */
    public static BinaryInputStream getInstance(short version, InputStream input, Connection conn) throws IOException
    {
        return new BinaryInputStream(version, input, conn);
    }

    /**
     * Creates a stream of the given version.
     * @param version the stream format version
     * @param input the stream read from
     * @param conn the connection objects read are bound to; may be null
     */
    protected BinaryInputStream(short version, InputStream input, Connection conn) throws IOException
    {
        super();
        this.version = version;
        this.delegated = (input instanceof ObjectInput) ? (ObjectInput) input : new DataObjectInput(input);
        this.connection = conn;
    }

    /** Replaces the cache of objects already read. */
    public void setObjectCache(DuplicateObjectCache cache)
    {
        this.dupObjectCache = cache;
    }

    // ---- objects ----

    /** Reads an object with {@link #getObject()}. */
    protected Object readObjectOverride() throws IOException, ClassNotFoundException
    {
        return getObject();
    }

    /** Reads an object written by {@link BinaryOutputStream#putObject(Object)}. */
    public Object getObject() throws IOException, ClassNotFoundException
    {
        byte tag = nextTag();
        switch (tag)
        {
        case BinaryOutputStream.TAG_NULL:
            return null;
        case BinaryOutputStream.TAG_STRING:
            return readLongString();
        case BinaryOutputStream.TAG_INTEGER:
            return Integer.valueOf(delegated.readInt());
        case BinaryOutputStream.TAG_LONG:
            return Long.valueOf(delegated.readLong());
        case BinaryOutputStream.TAG_SHORT:
            return Short.valueOf(delegated.readShort());
        case BinaryOutputStream.TAG_BYTE:
            return Byte.valueOf(delegated.readByte());
        case BinaryOutputStream.TAG_BOOLEAN:
            return Boolean.valueOf(delegated.readBoolean());
        case BinaryOutputStream.TAG_DOUBLE:
            return Double.valueOf(delegated.readDouble());
        case BinaryOutputStream.TAG_FLOAT:
            return Float.valueOf(delegated.readFloat());
        case BinaryOutputStream.TAG_CHARACTER:
            return Character.valueOf(delegated.readChar());
        case BinaryOutputStream.TAG_DATE:
            return new Date(delegated.readLong());
        case BinaryOutputStream.TAG_BYTES:
        {
            byte[] b = new byte[delegated.readInt()];
            delegated.readFully(b);
            return b;
        }
        case BinaryOutputStream.TAG_ID:
            return readIdBytes();
        case BinaryOutputStream.TAG_ENGINE_OBJECT:
            // through getEngineObject, which subclasses may extend
            pendingTag = tag;
            return getEngineObject();
        case BinaryOutputStream.TAG_PROPERTY:
        {
            Object prop = getSerialized();
            addDuplicate(prop);
            return prop;
        }
        case BinaryOutputStream.TAG_OBJECT_PROPERTY:
        {
            PropertyImpl prop = (PropertyImpl) getSerialized();
            addDuplicate(prop);
            prop.setInstanceValue(getEngineObject());
            return prop;
        }
        case BinaryOutputStream.TAG_SERIALIZED:
            return getSerialized();
        case BinaryOutputStream.TAG_DUPLICATE:
            return dupObjectCache.get(delegated.readInt());
        default:
            throw new StreamCorruptedException("Unknown object tag " + tag);
        }
    }

    /**
     * Reads an engine object written by {@link BinaryOutputStream#putEngineObject}.
     * @throws StreamCorruptedException if the next object is not an engine object
     */
    public EngineObjectImpl getEngineObject() throws IOException, ClassNotFoundException
    {
        byte tag = nextTag();
        switch (tag)
        {
        case BinaryOutputStream.TAG_NULL:
            return null;
        case BinaryOutputStream.TAG_ENGINE_OBJECT:
            return readEngineObjectBody();
        case BinaryOutputStream.TAG_DUPLICATE:
        {
            Object obj = dupObjectCache.get(delegated.readInt());
            if (obj instanceof EngineObjectImpl)
                return (EngineObjectImpl) obj;
            throw new StreamCorruptedException("Not an engine object: " + obj);
        }
        default:
            throw new StreamCorruptedException("Not an engine object, tag " + tag);
        }
    }

    /** Returns the tag handed on by getObject, or reads the next one. */
    private byte nextTag() throws IOException
    {
        if (pendingTag >= 0)
        {
            byte tag = (byte) pendingTag;
            pendingTag = -1;
            return tag;
        }
        return delegated.readByte();
    }

    private EngineObjectImpl readEngineObjectBody() throws IOException, ClassNotFoundException
    {
        EngineObjectImpl eo = (EngineObjectImpl) getSerialized();
        addDuplicate(eo);
        if (connection instanceof ConnectionImpl)
            eo.setConnection((ConnectionImpl) connection);
        eo.setProperties(getProperties());
        return eo;
    }

    /**
     * Reads a property collection written by {@link BinaryOutputStream#putProperties}; each
     * property is added with {@link #addPropertyToCollection}.
     */
    public PropertiesImpl getProperties() throws IOException, ClassNotFoundException
    {
        PropertiesImpl props = new PropertiesImpl();
        int count = readShort();
        for (int i = 0; i < count; i++)
        {
            Object prop = getObject();
            if (prop != null)
                addPropertyToCollection(props, (PropertyImpl) prop);
        }
        return props;
    }

    /** Adds a property read from the stream to the collection being read. */
    public void addPropertyToCollection(PropertiesImpl props, PropertyImpl pi)
    {
        props.put(pi);
    }

    /** Reads an id (or null) written by {@link BinaryOutputStream#putId(Id)}. */
    public Id getId() throws IOException, ClassNotFoundException
    {
        Object obj = getObject();
        if (obj != null && !(obj instanceof Id))
            throw new StreamCorruptedException("Not an id: " + obj.getClass().getName());
        return (Id) obj;
    }

    private Id readIdBytes() throws IOException
    {
        byte[] b = new byte[16];
        delegated.readFully(b);
        return new Id(b);
    }

    private void addDuplicate(Object obj)
    {
        if (dupObjectCache != null && !dupObjectCache.isDisabled())
            dupObjectCache.add(obj);
    }

    /** Reads a Java-serialized object, binding connections it holds to this stream's. */
    private Object getSerialized() throws IOException, ClassNotFoundException
    {
        byte[] b = new byte[delegated.readInt()];
        delegated.readFully(b);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))
        {
            {
                enableResolveObject(true);
            }

            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl != null)
                {
                    try
                    {
                        return Class.forName(desc.getName(), false, cl);
                    }
                    catch (ClassNotFoundException e)
                    {
                        // fall back to the default resolution
                    }
                }
                return super.resolveClass(desc);
            }

            protected Object resolveObject(Object o)
            {
                return (o instanceof Connection && connection != null) ? connection : o;
            }
        };
        try
        {
            return ois.readObject();
        }
        finally
        {
            ois.close();
        }
    }

    private String readLongString() throws IOException
    {
        int len = delegated.readInt();
        char[] c = new char[len];
        for (int i = 0; i < len; i++)
            c[i] = delegated.readChar();
        return new String(c);
    }

    // ---- primitives, read from the underlying stream ----

    public int read() throws IOException
    {
        return delegated.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return delegated.read(b, off, len);
    }

    public void readFully(byte[] b) throws IOException
    {
        delegated.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        delegated.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException
    {
        return delegated.skipBytes(n);
    }

    public boolean readBoolean() throws IOException
    {
        return delegated.readBoolean();
    }

    public byte readByte() throws IOException
    {
        return delegated.readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        return delegated.readUnsignedByte();
    }

    public short readShort() throws IOException
    {
        return delegated.readShort();
    }

    public int readUnsignedShort() throws IOException
    {
        return delegated.readUnsignedShort();
    }

    public char readChar() throws IOException
    {
        return delegated.readChar();
    }

    public int readInt() throws IOException
    {
        return delegated.readInt();
    }

    public long readLong() throws IOException
    {
        return delegated.readLong();
    }

    public float readFloat() throws IOException
    {
        return delegated.readFloat();
    }

    public double readDouble() throws IOException
    {
        return delegated.readDouble();
    }

    public String readUTF() throws IOException
    {
        return delegated.readUTF();
    }

    public int available() throws IOException
    {
        return delegated.available();
    }

    /** Closes the stream read from. */
    public void close() throws IOException
    {
        delegated.close();
    }

    /**
     * The form of a plain input stream as an object input: the primitive values of a data input
     * stream. It holds no Java-serialized objects, so reading one fails.
     */
    private static class DataObjectInput extends DataInputStream implements ObjectInput
    {
        DataObjectInput(InputStream in)
        {
            super(in);
        }

        public Object readObject() throws IOException
        {
            throw new StreamCorruptedException("The stream holds no Java-serialized objects");
        }
    }
}
