/*
 * Declares one named value of an object. It is read either through a getter for each kind of value
 * (binary, boolean, date, number, id, string, list and object) or as a plain Object. It also
 * reports its name, state, whether it is dirty and whether it is settable. Extending Serializable
 * lets a property travel with its object through Java serialization.
 */
package com.fentanix.api.property;

import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

import java.io.Serializable;
import java.util.Date;

public interface Property extends Serializable {

    byte[] getBinaryValue();

    BooleanList getBooleanListValue();

    Boolean getBooleanValue();

    DateTimeList getDateTimeListValue();

    Date getDateTimeValue();

    DependentObjectList getDependentObjectListValue();

    EngineObject getEngineObjectValue();

    Float64List getFloat64ListValue();

    Double getFloat64Value();

    IdList getIdListValue();

    Id getIdValue();

    IndependentObjectSet getIndependentObjectSetValue();

    Integer32List getInteger32ListValue();

    Integer getInteger32Value();

    /**
     * Untyped counterpart of the typed getters above.
     */
    Object getObjectValue();

    String getPropertyName();

    PropertyState getState();

    StringList getStringListValue();

    String getStringValue();

    boolean isDirty();

    boolean isSettable();

    /**
     * The interface's only write method; a value of any kind goes in as an Object, unlike the
     * typed getters.
     */
    void setObjectValue(Object value);
}
