/*
 * Holds one GCD table row in memory: an attribute id, a flags word and an ordered list of values,
 * each a String, byte array, Integer, Long, Id or Date. Writers use addValue to append, setValue
 * to place a value at an index (padding with nulls) or putValue to replace everything with at most
 * one value. Every write path stores a Boolean as Integer 1 or 0. Readers fetch by index through
 * typed getters that cast the stored object and return null for a missing index. Except for
 * binary, they also return null for a value of another type. The copy constructor builds a new
 * list with fresh byte arrays and Dates.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the contents of a row in an GCD table instance; the attribute id
 * and the value(s).
 * <p>
 */
public class GCDAttribute
{
    /**
     * Type codes returned by getValueType. UNKNOWN covers null and any class outside the six
     * supported ones, and the INTEGER code also covers Boolean.
     */
    public static final int VALUE_TYPE_UNKNOWN = 0;
    public static final int VALUE_TYPE_STRING = 1;
    public static final int VALUE_TYPE_BINARY = 2;
    public static final int VALUE_TYPE_LONG = 3;
    public static final int VALUE_TYPE_ID = 4;
    public static final int VALUE_TYPE_DATE = 5;
    public static final int VALUE_TYPE_INTEGER = 6;

    /**
     * Must be non-null for getId, getName and toString, which all dereference it.
     */
    private GCDAttributeId attrId;
    private long flags;
    /**
     * Raw list whose order matters, since every getter addresses values by index; it can hold null
     * entries left as padding by setValue.
     */
    private List values = new ArrayList();

    private GCDAttribute()
    {
    }

    /**
     * Object used to represent the contents of a row in an GCD table; the
     * attribute id, value(s)
     * 
     * @param attrId
     * @param flags
     */
    protected GCDAttribute(GCDAttributeId attrId, long flags)
    {
        this.attrId = attrId;
        this.flags = flags;
    }

    /**
     * Flags start at 0, and the id is resolved through GCDAttributeId.lookupById.
     */
    protected GCDAttribute(int id)
    {
        this(GCDAttributeId.lookupById(id), 0);
    }

    /**
     * copy constructor
     */
    protected GCDAttribute(GCDAttribute src)
    {
        this.attrId = src.attrId;
        this.flags = src.flags;

        Iterator iter = src.values.iterator();
        while (iter.hasNext())
        {
            Object srcValue = iter.next();
            switch (getValueType(srcValue, false))
            {
            case GCDAttribute.VALUE_TYPE_STRING:
            {
                this.addValue((String) srcValue);
                break;
            }
            case GCDAttribute.VALUE_TYPE_BINARY:
            {
                // Byte arrays get a fresh copy so that changing one attribute's bytes cannot show
                // through the other.
                byte[] srcBytes = (byte[]) srcValue;
                byte[] newValue = new byte[srcBytes.length];
                System.arraycopy(srcBytes, 0, newValue, 0, srcBytes.length);
                this.addValue(newValue);
                break;
            }
            case GCDAttribute.VALUE_TYPE_LONG:
                this.addValue((Long) srcValue);
                break;
            case GCDAttribute.VALUE_TYPE_ID:
                this.addValue((Id) srcValue);
                break;
            case GCDAttribute.VALUE_TYPE_DATE:
                // Date is mutable, so it is copied by its millisecond time; the other supported
                // values are added as the same references.
                this.addValue(new Date(((Date) srcValue).getTime()));
                break;
            case GCDAttribute.VALUE_TYPE_INTEGER:
                this.addValue((Integer) srcValue);
                break;
            // Null gaps left by setValue and unsupported types are kept as the same references, so
            // later values keep their indexes in the copy.
            case GCDAttribute.VALUE_TYPE_UNKNOWN:
            default:
                this.values.add(srcValue);
                break;
            }
        }
    }

    public long getFlags()
    {
        return this.flags;
    }

    public void setFlags(long flags)
    {
        this.flags = flags;
    }

    public GCDAttributeId getAttrId()
    {
        return this.attrId;
    }

    public int getId()
    {
        return this.attrId.getId();
    }

    public String getName()
    {
        return this.attrId.getName();
    }

    public void deleteAllValues()
    {
        this.values.clear();
    }

    public int getValuesCount()
    {
        return this.values.size();
    }

    /**
     * @param indexValue
     * @return the value(s) or NULL if there are no values.
     */
    protected Object getValue(int indexValue)
    {
        // An index at or past the end gives null rather than an exception, but a negative index
        // still reaches ArrayList.get and throws IndexOutOfBoundsException.
        if (this.values.size() <= indexValue)
            return null;
        return this.values.get(indexValue);
    }

    public byte[] getBinaryValue(int indexValue)
    {
        Object val = getValue(indexValue);
        // Unlike the other typed getters, a non-null value of another type raises
        // GCD_UNEXPECTED_STATE with its class name instead of returning null.
        if (val instanceof byte[])
            return (byte[]) val;
        if (null != val)
            // happens 'by contract', not that much a 'real error'
            throw new EngineRuntimeException(
                    ExceptionCode.GCD_UNEXPECTED_STATE,
                    (Exception) null,
                    ExceptionContext.GCD_BAD_ATTRIBUTE_TYPE,
                    new Object[]
                        { val.getClass().getName() });
        else
            return null;
    }

    public Date getDateValue(int indexValue)
    {
        Object val = getValue(indexValue);
        if (val instanceof Date)
            return (Date) val;
        else
            return null;
    }

    public Id getIdValue(int indexValue)
    {
        Object val = getValue(indexValue);
        if (val instanceof Id)
            return (Id) val;
        else
            return null;
    }

    public Integer getIntegerValue(int indexValue)
    {
        Object val = getValue(indexValue);
        if (val instanceof Integer)
            return (Integer) val;
        else
            return null;
    }

    public Long getLongValue(int indexValue)
    {
        Object val = getValue(indexValue);
        if (val instanceof Long)
            return (Long) val;

        // Any other Number is widened. Only Integer can get here, so a Boolean written as 1 reads
        // back as 1L.
        if (val instanceof Number)
            return ((Number) val).longValue();

        return null;
    }

    public String getStringValue(int indexValue)
    {
        Object val = getValue(indexValue);
        if (val instanceof String)
            return (String) val;
        else
            return null;
    }

    /**
     * Integer 1 reads as TRUE, and any other Integer, such as 0 or 2, reads as FALSE; other types
     * and missing indexes give null.
     */
    public Boolean getBooleanValue(int indexValue)
    {
        Object val = getValue(indexValue);
        // 'real storage' of this values will be INTEGER (SQL Server: INTEGER or
        // TINYINT) values will be translated (but this should be also triggered
        // via 'getValue' method, if values were stored without type.
        if (val instanceof Integer)
            return integerToBoolean((Integer) val);
        if (val instanceof Boolean)
            return (Boolean) val;
        else
            return null;
    }

    /**
     * Unboxes val, so a null argument throws NullPointerException; putValue(Boolean) checks for
     * null before it reaches here.
     */
    protected static Integer booleanToInteger(Boolean val)
    {
        return val ? 1 : 0;
    }

    protected static Boolean integerToBoolean(Integer val)
    {
        return intToBoolean(val);
    }

    protected static Boolean intToBoolean(int val)
    {
        // Only exactly 1 maps to TRUE.
        return (val == 1) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Gives VALUE_TYPE_UNKNOWN, not an exception, for null gaps and for indexes past the end.
     */
    public int getValueType(int indexValue)
    {
        Object obj = getValue(indexValue);
        return getValueType(obj, false);
    }

    private void validateValueType(Object obj)
    {
        getValueType(obj, true);
    }

    /**
     * Boolean maps to the INTEGER code because it is always stored converted. The checks use
     * instanceof, so null matches none of them and becomes UNKNOWN, or an E_BAD_VALUE error when
     * throwUnknown is set.
     */
    private int getValueType(Object obj, boolean throwUnknown)
    {
        if (obj instanceof String)
            return GCDAttribute.VALUE_TYPE_STRING;

        if (obj instanceof byte[])
            return GCDAttribute.VALUE_TYPE_BINARY;

        // 'real storage' of this values will be INTEGER (SQL Server: INTEGER or
        // TINYINT)
        if ((obj instanceof Integer) || (obj instanceof Boolean))
            return GCDAttribute.VALUE_TYPE_INTEGER;

        if (obj instanceof Long)
            return GCDAttribute.VALUE_TYPE_LONG;

        if (obj instanceof Id)
            return GCDAttribute.VALUE_TYPE_ID;

        if (obj instanceof Date)
            return GCDAttribute.VALUE_TYPE_DATE;

        if (throwUnknown)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                    ExceptionContext.GCD_VALUE_TYPE,
                    new Object[]
                        { obj });
        }
        else
            return GCDAttribute.VALUE_TYPE_UNKNOWN;
    }

    public void addValue(byte[] val)
    {
        this.values.add(val);
    }

    public void addValue(Boolean val)
    {
        this.values.add(booleanToInteger(val));
    }

    public void addValue(Date val)
    {
        this.values.add(val);
    }

    public void addValue(Id val)
    {
        this.values.add(val);
    }

    public void addValue(int val)
    {
        this.values.add(Integer.valueOf(val));
    }

    public void addValue(Integer val)
    {
        this.values.add(val);
    }

    public void addValue(long val)
    {
        this.values.add(Long.valueOf(val));
    }

    public void addValue(Long val)
    {
        this.values.add(val);
    }

    public void addValue(String val)
    {
        this.values.add(val);
    }

    /**
     * Validation runs first, so null or an unsupported class is rejected before anything is
     * appended. A Boolean is routed to its own overload so it is stored as 1 or 0.
     */
    public void addValue(Object val)
    {
        validateValueType(val);
        if (val instanceof Boolean)
            addValue((Boolean) val);
        else
            this.values.add(val);
    }

    /**
     * Validation rejects null, so gaps can only come from padding, never from the value itself.
     */
    public void setValue(Object val, int index)
    {
        validateValueType(val);
        if (val instanceof Boolean)
            val = booleanToInteger((Boolean) val);
        if (index >= values.size())
        {
            // Padding starts one below the size, so the loop adds index - size + 1 nulls. With 2
            // values and index 4 it adds three, making the size 5 so that set(4) lands on the last
            // slot. With an empty list and index 0 it adds one.
            int numElements = values.size() - 1;
            for (int i = numElements; i < index; i++)
            {
                values.add(null);
            }
        }
        values.set(index, val);
    }

    /**
     * Clears, then appends, which leaves zero values for a null argument and exactly one value
     * otherwise.
     */
    public void putValue(byte[] val)
    {
        deleteAllValues();
        if (null != val)
            addValue(val);
    }

    public void putValue(Date val)
    {
        deleteAllValues();
        if (null != val)
            addValue(val);
    }

    public void putValue(Boolean val)
    {
        deleteAllValues();
        if (null != val)
            addValue(val);
    }

    public void putValue(Id val)
    {
        deleteAllValues();
        if (null != val)
            addValue(val);
    }

    public void putValue(Integer val)
    {
        deleteAllValues();
        if (null != val)
            addValue(val);
    }

    /**
     * Primitive overloads have no null case, so they always leave exactly one value.
     */
    public void putValue(int val)
    {
        deleteAllValues();
        addValue(val);
    }

    public void putValue(Long val)
    {
        deleteAllValues();
        if (null != val)
            addValue(val);
    }

    public void putValue(long val)
    {
        deleteAllValues();
        addValue(val);
    }

    public void putValue(String val)
    {
        deleteAllValues();
        if (null != val)
            addValue(val);
    }

    /**
     * Writes "value" or "values" depending on the count, then the values joined by " , " through
     * their own toString. A byte array therefore shows its array identity, not its contents.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("ID: ");
        sb.append(getId());
        sb.append(", name: ");
        sb.append(getName());
        sb.append(", flags: ");
        sb.append(getFlags());
        sb.append(", value");
        if (0 == this.values.size())
            sb.append(": [no values]");
        else if (1 == this.values.size())
            sb.append(": ");
        else
            sb.append("s: ");
        for (int idx = 0; idx < this.values.size(); idx++)
        {
            if (idx >= 1)
                sb.append(" , ");
            sb.append(this.values.get(idx));
        }
        return sb.toString();
    }

}
