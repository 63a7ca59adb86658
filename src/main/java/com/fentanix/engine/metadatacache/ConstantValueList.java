package com.fentanix.engine.metadatacache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class is used to represent a constant value list for boolean and enumeration properties.
 */

public class ConstantValueList implements Serializable {
    /**
     * May be null. toString then prints the shorter form.
     */
    protected Id cvlId; // The id of the constant value list.
    /**
     * Holds only non-null String, Integer or Id values. Lookups use equals, so Integer 5 and
     * String "5" are different entries.
     */
    private HashSet setOfValues;

    protected ConstantValueList(Id cvlId)
    {
        this.setOfValues = new HashSet();
        this.cvlId = cvlId;
    }

    /**
     * Add a value to the constant value list
     * 
     * @param value
     *            an Integer, String, or Id constant value
     * @throws EngineRuntimeException
     *             if the value is null or the type of the value is not supported
     */
    protected void addValue(Object value)
    {
        // Validate the new constant value.
        if (value == null)
            throw new EngineRuntimeException(ExceptionCode.METADATA_INVALID_CVL, null);

        // Any other type, such as Long, is rejected with the same exception code as null.
        if (!(value instanceof String || value instanceof Integer || value instanceof Id))
            throw new EngineRuntimeException(ExceptionCode.METADATA_INVALID_CVL, null);

        // Do not allow duplicates.
        if (setOfValues.contains(value))
            return;

        // Add the new value.
        setOfValues.add(value);
    }

    /**
     * Checks to see if the value list contains a value.
     * 
     * @param value
     *            value to be found
     * @return true, if the item was found
     */

    public boolean contains(Object value)
    {
        return setOfValues.contains(value);
    }

    /**
     * Returns the ID of the constant value list
     * 
     * @return the GUID of the constant value list.
     */

    protected Id getCvlId()
    {
        return cvlId;
    }

    /**
     * Returns an iterator over the constant values
     * 
     * @return the iterator
     */
    public Iterator iterator()
    {
        // Iteration order is that of a HashSet and is not the order the values were added.
        return setOfValues.iterator();
    }

    /**
     * Returns the string representation of a choice list
     */
    @Override
    public String toString()
    {
        // With a null id this prints "Cvl Values= [...]" instead of "CvlId= ..., Values= [...]".
        if (cvlId != null)
            return "CvlId= " + cvlId.toString() + ", Values= " + setOfValues.toString();
        else
            return "Cvl Values= " + setOfValues.toString();
    }
}
