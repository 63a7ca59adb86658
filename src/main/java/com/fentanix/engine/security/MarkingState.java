package com.fentanix.engine.security;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a set of markings applied to a value of a non-protected property.
 */
public class MarkingState implements Serializable {

    private Id classId = null;
    private PropertyInfo propertyInfo = null;
    private Id markingSetId = null;
    private ArrayList values = new ArrayList();

    /**
     * Changing this breaks Java deserialization of instances written with the old value. serialize
     * and deserialize below do not use it.
     */
    private static final long serialVersionUID = -689050182764384929L;

    /**
     * Private MarkingState constructor
     */
    private MarkingState() {
    }

    /**
     * MarkingState constructor
     *
     * @param classId
     * @param propInfo
     * @param markingSetId
     */
    public MarkingState(Id classId, PropertyInfo propInfo, Id markingSetId) {
        // All three are required. deserialize also builds through this constructor, so the check
        // applies to streamed data too.
        if ((classId == null) || (propInfo == null) || (markingSetId == null))
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "classId, propInfo, markingSetId");
        this.classId = classId;
        this.propertyInfo = propInfo;
        this.markingSetId = markingSetId;
    }

    /**
     * Verifies the requested access for the given MarkingValue Ids. That is,
     * if accessRequired is set to 3 (0011b), this method will check if the client
     * has at least 3 (0011b) rights on the given MarkingValues
     *
     * @param accessRequired The access rights required for this property.
     * @return True if system allows the given operation, false if not.
     */
    public boolean checkMarkingValuesAccess(int accessRequired) {
        // Every value must grant accessRequired, and the first failing value returns false. With
        // no values the result is true.
        MarkingSet markingSet = SecurityServer.findMarkingSet(this.markingSetId);
        for (int lp = 0; lp < this.valueCount(); lp++) {
            if (!CallState.getCallContext().getSecurityContext().checkMarkingAccess(this.getValueId(lp),
                    markingSet, accessRequired))
                return false;
        }
        return true;
    }

    /**
     * getter for property Id - returns the primary id of the property
     *
     * @return Id
     */
    public Id getPropertyId() {
        // propertyInfo is never null for instances built through the public constructor.
        return propertyInfo.getPrimaryId();
    }

    /**
     * getter for property Info
     *
     * @return PropertyInfo
     */
    public PropertyInfo getPropertyInfo() {
        return propertyInfo;
    }

    /**
     * getter for class Id
     *
     * @return Id
     */
    public Id getClassId() {
        return classId;
    }

    /**
     * getter for marking set Id
     *
     * @return Id
     */
    public Id getMarkingSetId() {
        return markingSetId;
    }

    /**
     * getter to retrieve the count of values this MarkingState holds
     *
     * @return int
     */
    public synchronized int valueCount() {
        return values.size();
    }

    /**
     * getter to retrieve a value of this MarkingState
     *
     * @param index
     * @return Id
     */
    public synchronized Id getValueId(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..valueCount()-1.
        return (Id) values.get(index);
    }

    /**
     * check if a value is present, returns true if specified value is present
     *
     * @param value
     * @return boolean
     */
    public synchronized boolean isValuePresent(Id value) {
        return values.contains(value);
    }

    /**
     * add a value to this MarkingState
     * returns true if item added successfully, false if already present
     *
     * @param value
     * @return boolean
     */
    public synchronized boolean add(Id value) {
        // Duplicates are rejected, so values keeps insertion order without repeats. The contains
        // check is a linear scan.
        if (!values.contains(value))
            return values.add(value);
        return false;
    }

    /**
     * @param pi
     * @return
     * @throws IOException
     */
    private static byte[] toBytes(PropertyInfo pi) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(pi);
        return bos.toByteArray();
    }

    /**
     * @param bytes
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static PropertyInfo fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        return (PropertyInfo) ois.readObject();
    }

    /**
     * method for writing MarkingState to DataOutputStream
     *
     * @param out
     * @throws IOException
     */
    public synchronized void serialize(DataOutputStream out) throws IOException {
        // write classId
        out.write(this.classId.getBytes());

        // write PropertyInfo object
        byte[] propI = toBytes(propertyInfo);
        // The length prefix lets deserialize size its buffer for the PropertyInfo bytes.
        out.writeInt(propI.length);
        out.write(propI);

        // write markingSetId
        out.write(this.markingSetId.getBytes());

        // write marking values
        int numValues = values.size();
        out.writeInt(numValues);

        // write each value
        for (int i = 0; i < numValues; i++) {
            Id value = (Id) values.get(i);
            out.write(value.getBytes());
        }
    }

    /**
     * method for reading MarkingState from DataInputStream
     * Creates a new MarkingState object from an input stream of data.
     *
     * @param in
     * @return
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static MarkingState deserialize(DataInputStream in) throws IOException, ClassNotFoundException {
        // read classId
        byte classIdBytes[] = new byte[16];
        // Reads the layout written by serialize, in the same order: 16-byte classId, int length
        // and serialized PropertyInfo, 16-byte markingSetId, int count, then 16 bytes per value.
        // With n PropertyInfo bytes and 2 values that is 72 + n bytes. Each Id is read as exactly
        // 16 bytes, so Id.getBytes must produce 16 for the two to agree.
        in.readFully(classIdBytes);
        Id classId = new Id(classIdBytes);

        // read Property Info object
        int sz = in.readInt();
        byte propIdBytes[] = new byte[sz];
        in.readFully(propIdBytes);
        PropertyInfo pi = fromBytes(propIdBytes);

        // read marking set id
        byte msIdBytes[] = new byte[16];
        in.readFully(msIdBytes);
        Id markingSetId = new Id(msIdBytes);

        // create temporary MarkingState object
        MarkingState markingState = new MarkingState(classId, pi, markingSetId);

        // read each marking value
        int numValues = in.readInt();
        for (int i = 0; i < numValues; i++) {
            byte idBytes[] = new byte[16];
            in.readFully(idBytes);
            Id value = new Id(idBytes);
            // Duplicate Ids in the stream are dropped by add.
            markingState.add(value);
        }

        return markingState;
    }

    public Iterator iterator() {
        return this.values.iterator();
    }
}
