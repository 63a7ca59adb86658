package com.fentanix.apiimpl.engine;

import com.fentanix.api.core.Connection;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads engine objects written by a {@link ServerOutputStream}. A connection is not written with
 * an object, so each engine object and property read gets the connection the stream was made
 * with. Objects are read through a delegated object stream; subclasses forward
 * {@link #readObjectOverride()} to it.
 */
public class ServerInputStream extends ObjectInputStream {

    /** The stream the objects are read from. */
    protected final ObjectInputStream delegated;

    public ServerInputStream(InputStream in, final Connection connection) throws IOException {
        super();
        this.delegated = new ObjectInputStream(in) {
            {
                enableResolveObject(true);
            }

            protected Object resolveObject(Object obj) {
                if (obj instanceof EngineObjectImpl && connection instanceof ConnectionImpl)
                    ((EngineObjectImpl) obj).setConnection((ConnectionImpl) connection);
                else if (obj instanceof PropertyImpl)
                    ((PropertyImpl) obj).setConnection(connection);
                return obj;
            }
        };
    }

    /** Reads the next object. */
    public Object getObject() throws IOException, ClassNotFoundException {
        return readObject();
    }

    protected Object readObjectOverride() throws IOException, ClassNotFoundException {
        return delegated.readObject();
    }

    public void close() throws IOException {
        delegated.close();
    }
}
