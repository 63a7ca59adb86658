/*
 * Writes objects to a wrapped output stream, handing each one straight to the delegated stream
 * held by the ServerOutputStream base class.
 */
package com.fentanix.engine.util;

import com.fentanix.apiimpl.engine.ServerOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class EngineUtilOutputStream extends ServerOutputStream
{
    public EngineUtilOutputStream(OutputStream outputStream) throws IOException
    {
        super(outputStream);
    }

    protected void writeObjectOverride(Object obj) throws IOException
    {
        delegated.writeObject(obj);
    }
}
