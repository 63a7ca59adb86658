/*
 * Declares a serializable collection of properties that callers read and write by name or by Id.
 * The Float64, Id, Integer32, Object and String getters accept either key, while the other typed
 * getters take a name only. The putValue overloads each store one value kind, mostly by name, with
 * Integer and String also by Id. Size, iteration, an array form, presence checks, a dirty flag and
 * per-name cache removal round out the collection.
 */
package com.fentanix.api.property;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

public interface Properties extends Serializable {

    Property find(String propertyName);

    Property get(String propertyName);

    Property get(Id propertyId);

    /**
     * The Id-keyed getters mirror the name-keyed ones declared further down for the same value
     * kinds.
     */
    Double getFloat64Value(Id propertyId);

    Id getIdValue(Id propertyId);

    Integer getInteger32Value(Id propertyId);

    Object getObjectValue(Id propertyId);

    String getStringValue(Id propertyId);

    boolean isPropertyPresent(Id propertyId);

    void putValue(Id propertyId, Integer propertyValue);

    void putValue(Id propertyId, String propertyValue);

    byte[] getBinaryValue(String propertyName);

    Boolean getBooleanValue(String propertyName);

    Date getDateTimeValue(String propertyName);

    DependentObjectList getDependentObjectListValue(String propertyName);

    EngineObject getEngineObjectValue(String propertyName);

    Double getFloat64Value(String propertyName);

    IdList getIdListValue(String propertyName);

    Id getIdValue(String propertyName);

    IndependentObjectSet getIndependentObjectSetValue(String propertyName);

    Integer getInteger32Value(String propertyName);

    Object getObjectValue(String propertyName);

    StringList getStringListValue(String propertyName);

    String getStringValue(String propertyName);

    boolean isDirty();

    boolean isPropertyPresent(String propertyName);

    /**
     * Returns a raw Iterator, so each element comes back as Object and needs a cast.
     */
    Iterator iterator();

    /**
     * Takes an untyped value, unlike the putValue overloads, which each fix one value kind.
     */
    void putObjectValue(String propertyName, Object propertyValue);

    void putValue(String propertyName, Boolean propertyValue);

    void putValue(String propertyName, Date propertyValue);

    void putValue(String propertyName, Double propertyValue);

    void putValue(String propertyName, EngineCollection propertyValue);

    void putValue(String propertyName, EngineObject propertyValue);

    void putValue(String propertyName, Id propertyValue);

    void putValue(String propertyName, Integer propertyValue);

    void putValue(String propertyName, String propertyValue);

    void putValue(String propertyName, byte[] propertyValue);

    void removeFromCache(String propertyName);

    int size();

    Property[] toArray();
}
