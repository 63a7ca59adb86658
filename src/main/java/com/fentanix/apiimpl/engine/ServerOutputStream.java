package com.fentanix.apiimpl.engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes engine objects to a stream. Objects are written through a delegated object stream;
 * subclasses forward {@link #writeObjectOverride(Object)} to it.
 */
public class ServerOutputStream extends ObjectOutputStream {

    /** The stream the objects are written to. */
    protected final ObjectOutputStream delegated;

    public ServerOutputStream(OutputStream out) throws IOException {
        super();
        this.delegated = new ObjectOutputStream(out);
    }

    /** Writes the object. */
    public void putObject(Object obj) throws IOException {
        writeObject(obj);
    }

    protected void writeObjectOverride(Object obj) throws IOException {
        delegated.writeObject(obj);
    }

    public void flush() throws IOException {
        delegated.flush();
    }

    public void close() throws IOException {
        delegated.close();
    }
}
