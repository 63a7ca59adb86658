package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A successful operation on one storage device, with the value the operation returned: the
 * external identity of created content, the status of a delete, the size found by a validation
 * or the stream of retrieved content.
 */
public class StorageDeviceOpSuccess extends StorageDeviceOpResponse
{
    private static final long serialVersionUID = 1L;

    private transient Object returnVal;

    public StorageDeviceOpSuccess()
    {
    }

    public StorageDeviceOpSuccess(Id storageDeviceId)
    {
        this(storageDeviceId, null, null);
    }

    public StorageDeviceOpSuccess(Id storageDeviceId, String externalIdentity)
    {
        this(storageDeviceId, externalIdentity, null);
    }

    public StorageDeviceOpSuccess(Id storageDeviceId, String externalIdentity, Object returnVal)
    {
        super(storageDeviceId, externalIdentity);
        this.returnVal = returnVal;
    }

    /**
     * The value the operation returned, or <code>null</code>.
     */
    public Object getReturnVal()
    {
        return returnVal;
    }

    public void setReturnVal(Object returnVal)
    {
        this.returnVal = returnVal;
    }

    /**
     * A stream of retrieved content travels as its bytes and arrives as a stream over them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        boolean stream = returnVal instanceof InputStream;
        out.writeBoolean(stream);
        out.writeObject(stream ? ((InputStream) returnVal).readAllBytes() : returnVal);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        boolean stream = in.readBoolean();
        returnVal = in.readObject();
        if (stream)
        {
            returnVal = new ByteArrayInputStream((byte[]) returnVal);
        }
    }
}
