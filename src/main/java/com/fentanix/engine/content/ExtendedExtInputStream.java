package com.fentanix.engine.content;

import com.fentanix.api.util.ExtendedInputStream;

import java.io.IOException;

/**
 * Positionable form of an ExtInputStream whose inner stream is itself an
 * ExtendedInputStream. Reads, skips and positioning go to the inner stream;
 * closing goes through the ExtInputStream so the connector reference is
 * given back.
 */
public class ExtendedExtInputStream extends ExtendedInputStream
{
    private ExtInputStream extStream;
    private ExtendedInputStream inner;

    /**
     * @param extStream a connector stream whose inner stream is an ExtendedInputStream
     */
    public ExtendedExtInputStream(ExtInputStream extStream)
    {
        this.extStream = extStream;
        this.inner = (ExtendedInputStream) extStream.getInnerStream();
    }

    public void position(long newPosition) throws IOException
    {
        inner.position(newPosition);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        return inner.read(buffer, offset, length);
    }

    public long skip(long n) throws IOException
    {
        return inner.skip(n);
    }

    public int available() throws IOException
    {
        return inner.available();
    }

    public void close() throws IOException
    {
        extStream.close();
    }
}
