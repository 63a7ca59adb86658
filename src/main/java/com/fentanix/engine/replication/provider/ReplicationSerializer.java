package com.fentanix.engine.replication.provider;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.DuplicateObjectCache;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.engine.context.CallState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Marker keys 1 to 5 are written to the stream as shorts, so renumbering them would break reading
 * data written with the old numbers.
 */
public class ReplicationSerializer {
    // data list marker identifiers
    private static final Short INITIAL_OBJECT = new Short((short) 1);
    private static final Short FINAL_OBJECT = new Short((short) 2);
    private static final Short NEW_SERIES = new Short((short) 3);
    private static final Short FINAL_VERSION = new Short((short) 4);
    private static final Short CHANGE_REQUEST = new Short((short) 5);

    /**
     * Wraps the change request, the final object and the new-series flag of
     * an initiate operation.
     */
    public static class InitiateData extends BaseData {
        /**
         * All data classes here share one serialVersionUID. Changing it makes streams written
         * before the change unreadable.
         */
        private static final long serialVersionUID = 8492142620051978010L;

        public InitiateData(ChangeRequest changeRequest,
                IndependentlyPersistableObject finalObj, boolean newSeries) {
            super(finalObj);
            putValue(CHANGE_REQUEST, changeRequest);
            // Flags are stored as Boolean objects, which are never null, so putValue always keeps
            // them and getNewSeries can unbox safely.
            putValue(NEW_SERIES, newSeries ? Boolean.TRUE : Boolean.FALSE);
        }

        public ChangeRequest getChangeRequest() {
            // Returns null when changeRequest was null, because putValue skipped it.
            return (ChangeRequest) vals.get(CHANGE_REQUEST);
        }

        public boolean getNewSeries() {
            return ((Boolean) vals.get(NEW_SERIES)).booleanValue();
        }

        // This subclass writes no state of its own; BaseData writes the values.
        private void writeObject(ObjectOutputStream s) {
        }

        // This subclass reads no state of its own; BaseData reads the values.
        private void readObject(ObjectInputStream s) {
        }

        // No default serializable fields for this class.
        private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];
    }

    /**
     * Wraps the initial object, the change request, the final object and the
     * final-version flag of an update operation.
     */
    public static class UpdateData extends BaseData {
        private static final long serialVersionUID = 8492142620051978010L;

        public UpdateData(IndependentlyPersistableObject initialObj,
                ChangeRequest changeRequest,
                IndependentlyPersistableObject finalObj, boolean finalVersion) {
            super(finalObj);
            putValue(INITIAL_OBJECT, initialObj);
            putValue(CHANGE_REQUEST, changeRequest);
            putValue(FINAL_VERSION, finalVersion ? Boolean.TRUE : Boolean.FALSE);
        }

        public IndependentlyPersistableObject getInitialObject() {
            return (IndependentlyPersistableObject) vals.get(INITIAL_OBJECT);
        }

        public ChangeRequest getChangeRequest() {
            return (ChangeRequest) vals.get(CHANGE_REQUEST);
        }
        
        public boolean getFinalVersion() {
            return ((Boolean) vals.get(FINAL_VERSION)).booleanValue();
        }           

        // This subclass writes no state of its own; BaseData writes the values.
        private void writeObject(ObjectOutputStream s) {
        }

        // This subclass reads no state of its own; BaseData reads the values.
        private void readObject(ObjectInputStream s) {
        }

        // No default serializable fields for this class.
        private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];
    }

    /**
     * Wraps the final object of a dereplicate (deletion) operation.
     */
    public static class DereplicateData extends BaseData {
        private static final long serialVersionUID = 8492142620051978010L;

        public DereplicateData(IndependentlyPersistableObject finalObj) {
            super(finalObj);
        }

        // This subclass writes no state of its own; BaseData writes the values.
        private void writeObject(ObjectOutputStream s) {
        }

        // This subclass reads no state of its own; BaseData reads the values.
        private void readObject(ObjectInputStream s) {
        }

        // No default serializable fields for this class.
        private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];
    }

    /**
     * Holds the information supplied by the provider as confirmation of group
     * and class mapping changes.
     */
    public static class NotificationData extends BaseData {
        private static final long serialVersionUID = 8492142620051978010L;

        public NotificationData() {
            // There is no final object, and putValue skips null, so the map starts empty.
            super(null);
        }

        // This subclass writes no state of its own; BaseData writes the values.
        private void writeObject(ObjectOutputStream s) {
        }

        // This subclass reads no state of its own; BaseData reads the values.
        private void readObject(ObjectInputStream s) {
        }

        // No default serializable fields for this class.
        private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];
    }

    /**
     * Holds values keyed by marker identifier; null values are not stored.
     * The values are serialized through a BinaryOutputStream so that new
     * values can be added without changing the class layout.
     */
    protected static class BaseData implements Serializable {
        // Written and read by the custom writeObject() and readObject() below.
        protected transient HashMap vals = new HashMap();

        private static final long serialVersionUID = 8492142620051978010L;

        protected BaseData(IndependentlyPersistableObject finalObj) {
            putValue(FINAL_OBJECT, finalObj);
        }

        /**
         * A null value is skipped rather than stored, so it neither adds a key nor removes an
         * existing one. getValue then returns null both for keys never set and for keys given
         * null.
         */
        public void putValue(Short key, Object val) {
            if (val != null) {
                vals.put(key, val);
            }
        }

        public Object getValue(Short key) {
            return vals.get(key);
        }

        public IndependentlyPersistableObject getFinalObject() {
            return (IndependentlyPersistableObject) vals.get(FINAL_OBJECT);
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
           
            // HashMap order is unspecified, so the entries may appear in any order.
            for (Iterator it = vals.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                sb.append("{").append(entry.getKey()).append("=").append(
                    entry.getValue()).append("}");
            }
            return sb.toString();
        }

        // Writes the version, the value count and each key/value pair.
        private void writeObject(ObjectOutputStream s) throws IOException {
            // Always serialize the data in the version 10 serialization format.
            s.writeShort(10);
            // The version short is written first, so readObject can build the matching
            // BinaryInputStream before reading anything else.
            BinaryOutputStream tos = BinaryOutputStream.getInstance((short) 10, s);
            tos.writeInt(vals.size());
            Iterator iter = vals.keySet().iterator();
            while (iter.hasNext()) {
                Short key = (Short) iter.next();
                Object val = vals.get(key);
                tos.writeShort(key.shortValue());
                tos.putObject(val);
                // A fresh DuplicateObjectCache after each value keeps duplicate references from
                // spanning values. readObject resets its cache at the same points, so both sides
                // stay in step.
                tos.setObjectCache(new DuplicateObjectCache());
            }
        }

        // Reads the data written by writeObject().
        private void readObject(ObjectInputStream s) throws IOException,
                ClassNotFoundException {
            // Look at the serialization version that was used to serialize this
            // data.
            short serializationVersion = s.readShort();
            // Reading needs a current call context with a connection on this thread.
            BinaryInputStream tis = 
                    BinaryInputStream.getInstance(serializationVersion, 
                                                  s, 
                                                  CallState.getCallContext().getConnection());
            int size = tis.readInt();
            // vals is transient, and field initializers do not run during deserialization, so the
            // map must be created here.
            vals = new HashMap();

            for (int lp = 0; lp < size; lp++) {
                // Pairs arrive in the writer's HashMap order; putting them into a map makes that
                // order irrelevant.
                Short key = new Short(tis.readShort());
                Object val = tis.getObject();
                vals.put(key, val);
                tis.setObjectCache(new DuplicateObjectCache());
            }
        }

        // No default serializable fields; the readObject() and writeObject()
        // methods read and write the serialized data.
        private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];
    }
}
