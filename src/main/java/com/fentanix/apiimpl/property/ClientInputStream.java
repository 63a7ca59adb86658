package com.fentanix.apiimpl.property;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.transport.ContentElementInfoData;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.apiimpl.wsi.ServiceSessionNst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The content of a content element as the server returns it: a first chunk, and the cookie that
 * asks for the next one (null after the last chunk). Reading past a chunk asks the server for
 * the next, through the service session if one is set, else through the connection.
 */
public class ClientInputStream extends InputStream implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient ConnectionImpl connection;
    private final ObjectReferenceBase objectReference;
    private final Integer elementSequenceNumber;
    private String cookie;
    private byte[] buffer;
    private int position;
    private final Long totalSize;
    private transient ServiceSessionNst session;
    private transient UniToken uniToken;
    private ContentElementInfoData contentElementInfoData;
    /** The whole content, once {@link #getContent()} read it. */
    private byte[] content;

    /**
     * @param objectReference the object holding the content element
     * @param elementSequenceNumber the element's sequence number
     * @param cookie asks for the chunk after this one, or null if this is the last
     * @param buffer the bytes of this chunk
     * @param totalSize the size of the whole content, or null if not known
     */
    public ClientInputStream(ConnectionImpl connection, ObjectReferenceBase objectReference, Integer elementSequenceNumber,
            String cookie, byte[] buffer, Long totalSize) {
        this.connection = connection;
        this.objectReference = objectReference;
        this.elementSequenceNumber = elementSequenceNumber;
        this.cookie = cookie;
        this.buffer = buffer == null ? new byte[0] : buffer;
        this.totalSize = totalSize;
    }

    public void setConnection(ConnectionImpl connection) {
        this.connection = connection;
    }

    public void setSession(ServiceSessionNst session) {
        this.session = session;
    }

    /** @param uniToken the token the session's requests are made with; it is given up on close */
    public void setUniToken(UniToken uniToken) {
        this.uniToken = uniToken;
    }

    public void setContentElementInfoData(ContentElementInfoData contentElementInfoData) {
        this.contentElementInfoData = contentElementInfoData;
    }

    /**
     * @return the whole content (the rest of it, if some was read already)
     * @throws EngineRuntimeException E_UNEXPECTED_EXCEPTION if the content cannot be read
     */
    public byte[] getContent() {
        if (content == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(totalSize == null ? 8192 : (int) Math.min(
                totalSize.longValue(), Integer.MAX_VALUE));
            byte[] b = new byte[8192];
            int n;
            try {
                while ((n = read(b, 0, b.length)) > 0)
                    out.write(b, 0, n);
            } catch (IOException e) {
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, (Object[]) null);
            }
            content = out.toByteArray();
        }
        return content;
    }

    public int read() throws IOException {
        if (!fill())
            return -1;
        return buffer[position++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, buffer.length - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    public int available() {
        return buffer.length - position;
    }

    /** Makes bytes available, asking for the next chunk when this one is read. */
    private boolean fill() throws IOException {
        while (position >= buffer.length) {
            if (cookie == null)
                return false;
            ClientInputStream next;
            if (session != null) {
                next = session.getContentStream(connection, null, objectReference, elementSequenceNumber, null, null,
                    null, cookie, contentElementInfoData);
            } else {
                if (connection == null)
                    throw new IOException("No connection to read the rest of the content with");
                ContentRequest cr = new ContentRequest(objectReference, elementSequenceNumber, null, null, null, cookie,
                    null, contentElementInfoData);
                ContentResponse r = connection.getContent(
                    new GetContentRequest(new ContentRequest[] { cr }, false, false)).getBatch()[0];
                if (r.getException() != null)
                    throw r.getException();
                next = r.getClientInputStream();
            }
            if (next == null) {
                cookie = null;
                return false;
            }
            buffer = next.buffer;
            cookie = next.cookie;
            position = 0;
        }
        return true;
    }

    public void close() {
        cookie = null;
        position = buffer.length;
        if (uniToken != null) {
            uniToken.destroy();
            uniToken = null;
        }
    }
}
