/*
 * Reads objects from an input stream tied to a connection, handing each object read straight to
 * the delegated stream held by the ServerInputStream base class.
 */
package com.fentanix.engine.util;

import com.fentanix.api.core.Connection;
import com.fentanix.apiimpl.engine.ServerInputStream;

import java.io.IOException;
import java.io.InputStream;

public class EngineUtilInputStream extends ServerInputStream
{
    public EngineUtilInputStream(InputStream inputStream, Connection conn) throws IOException
    {
        super(inputStream, conn);
    }

    protected Object readObjectOverride() throws IOException, ClassNotFoundException
    {
        return delegated.readObject();
    }

}
