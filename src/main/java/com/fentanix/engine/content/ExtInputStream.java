package com.fentanix.engine.content;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content stream opened through an external storage device connector. The
 * stream holds a reference on its connector from creation until it is closed,
 * so the connector is not disconnected while the content is still being read.
 */
public class ExtInputStream extends FilterInputStream
{
    private ExtConnector connector;

    /** Set once the connector reference has been given back. */
    private boolean closed = false;

    /**
     * @param inner the stream returned by the device handler
     * @param connector the connector the stream was opened through
     */
    public ExtInputStream(InputStream inner, ExtConnector connector)
    {
        super(inner);
        this.connector = connector;
        connector.streamReference();
    }

    /**
     * @return the stream returned by the device handler
     */
    public InputStream getInnerStream()
    {
        return in;
    }

    /**
     * @return the connector the stream was opened through
     */
    ExtConnector getConnector()
    {
        return connector;
    }

    /**
     * Closes the inner stream and gives the connector reference back; a second
     * close does nothing more.
     */
    public void close() throws IOException
    {
        synchronized (this)
        {
            if (closed)
                return;
            closed = true;
        }
        try
        {
            in.close();
        }
        finally
        {
            connector.streamDereference();
        }
    }
}
