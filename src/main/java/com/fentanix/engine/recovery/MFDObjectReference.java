/*
 * Holds a serializable record of one object taken into a recoverable delete: its object reference,
 * a status short (REQUIRED, NOT_REQUIRED or ROOT) and a containment name. The name is filled only
 * when the object is a ReferentialContainmentRelationship. Equality and hash code depend on the
 * reference alone, so lists of these records treat two records for the same object as duplicates
 * whatever their status. Custom writeObject and readObject write and read a version int followed
 * by the three fields in a fixed order.
 */
package com.fentanix.engine.recovery;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.apiimpl.core.EngineObjectImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MFDObjectReference implements Serializable
{
    private static final long serialVersionUID = -4398801134412928483L;
    public static final short REQUIRED = 1;
    public static final short NOT_REQUIRED = -1;
    public static final short ROOT = 0;
    public static final int version = 1;
    protected ObjectReference objectRef;
    /**
     * Starts as NOT_REQUIRED until setStatus changes it.
     */
    protected short status = NOT_REQUIRED;

    protected String containmentName = null;

    public MFDObjectReference(EngineObjectImpl eobj)
    {
        objectRef = eobj.getObjectReference();
        if(eobj instanceof ReferentialContainmentRelationship)
        {
            containmentName = ((ReferentialContainmentRelationship)eobj).get_ContainmentName();
        }
    }

    /**
     * Returns this so a caller can build and tag a record in one expression.
     */
    public MFDObjectReference setStatus(short status_)
    {
        status = status_;
        return this;
    }

    public ObjectReference getReference()
    {
        return objectRef;
    }

    public short getStatus()
    {
        return status;
    }

    public void setFileName(String name)
    {
        containmentName = name;
    }

    public String getFileName()
    {
        return containmentName;
    }
    
    /**
     * Status and containment name are ignored, so a REQUIRED and a ROOT record for the same
     * reference are equal.
     */
    public boolean equals(Object another)
    {
        if((another == null) || !(another instanceof MFDObjectReference) )
            return false;
          
        return objectRef.equals(((MFDObjectReference)another).getReference());

    }
    
    public int hashCode()
    {
        if(objectRef != null)
            return objectRef.hashCode();
        
        return 0;
    }

    private void writeObject(ObjectOutputStream objOut) throws IOException
    {
        // Field order here must match readObject: version, reference, status, name.
        objOut.writeInt(version);
        objOut.writeObject(objectRef);
        objOut.writeShort(status);
        objOut.writeObject(containmentName);
    }

    private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException
    {
        int v = objIn.readInt();
        // Fields are read only when the stored version is 1, the value writeObject always writes.
        if (v == 1)
        {
            objectRef = (ObjectReference)objIn.readObject();
            status = objIn.readShort();
            containmentName = (String)objIn.readObject();
        }
    }

}
