package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the global configuration tree: a set of typed attributes keyed by
 * GCDAttributeId, a flags word, and the contained child objects.
 * <p>
 * The object's id, type and epoch are themselves attributes (OBJECT_ID,
 * OBJECT_TYPE and OBJECT_EPOCH), so they travel with the attributes when the
 * tree is written to and read from XML.
 * <p>
 * Flag bits used by the GCD: 1 protected, 2 type unique within the parent,
 * 0x10 display name unique, 0x20 symbolic name unique, 0x100 collection that
 * may be replaced as a whole, 0x1000000 deleted.
 */
public class GCDObject
{
    /** Flag bit of a protected object. */
    private static final long FLAG_PROTECTED = 1L;

    /** Flag bit of an object whose type may occur only once among its live siblings. */
    private static final long FLAG_UNIQUE_TYPE = 2L;

    /** Flag bit of an object tagged as deleted. */
    private static final long FLAG_DELETED = 0x1000000L;

    private long flags;

    /** Attributes in the order they were added, so XML output keeps that order. */
    private Map<GCDAttributeId, GCDAttribute> attributes = new LinkedHashMap<GCDAttributeId, GCDAttribute>();

    /** The live list of children; GCD removes purged children through its iterator. */
    private List children = new ArrayList();

    private GCDObject parent;

    /**
     * Creates an empty, detached object.
     */
    public GCDObject()
    {
    }

    /**
     * Deep copy: the attributes and the whole subtree are copied, and the copied
     * children point at the copy as their parent. The copy itself is detached.
     *
     * @param src The object to copy.
     */
    public GCDObject(GCDObject src)
    {
        this.flags = src.flags;

        Iterator<GCDAttribute> iter = src.attributes.values().iterator();
        while (iter.hasNext())
        {
            GCDAttribute attr = iter.next();
            this.attributes.put(attr.getAttrId(), new GCDAttribute(attr));
        }

        Iterator childIter = src.children.iterator();
        while (childIter.hasNext())
        {
            addObject(new GCDObject((GCDObject) childIter.next()));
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

    public GCDObject getParent()
    {
        return this.parent;
    }

    //---------------------------------------------------------------------
    // System attributes

    /**
     * @return The value of the OBJECT_ID attribute, or null if it has none.
     */
    public Id getId()
    {
        return getIdValue(GCDAttributeId.OBJECT_ID, 0);
    }

    /**
     * @return The value of the OBJECT_EPOCH attribute, or -1 for an object that
     *         has not been stamped yet.
     */
    public long getEpoch()
    {
        return getLongValue(GCDAttributeId.OBJECT_EPOCH, 0, -1L);
    }

    /**
     * Raises the OBJECT_EPOCH attribute by one; an object without an epoch gets 1.
     */
    public void incrementEpoch()
    {
        long epoch = getEpoch();
        putLongValue(GCDAttributeId.OBJECT_EPOCH, Long.valueOf(epoch < 0 ? 1L : epoch + 1));
    }

    /**
     * @return The type named by the OBJECT_TYPE attribute, or null if it has none
     *         or the type is unknown.
     */
    public GCDObjectType getObjectType()
    {
        Id typeId = getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
        return (typeId == null) ? null : GCDObjectType.lookupById(typeId);
    }

    public void setObjectType(GCDObjectType type)
    {
        putIdValue(GCDAttributeId.OBJECT_TYPE, type.getId());
    }

    //---------------------------------------------------------------------
    // Attributes

    /**
     * @return The attribute, or null if the object does not hold it.
     */
    public GCDAttribute getAttribute(GCDAttributeId attrId)
    {
        return this.attributes.get(attrId);
    }

    /**
     * @return The ids of the attributes held, in the order they were added.
     */
    public Set<GCDAttributeId> getAttributeIdSet()
    {
        return this.attributes.keySet();
    }

    /**
     * Adds a new attribute without values, replacing any attribute of the same id.
     */
    public GCDAttribute addAttribute(GCDAttributeId attrId)
    {
        return addAttribute(attrId, 0L);
    }

    /**
     * Adds a new attribute without values, replacing any attribute of the same id.
     * An attribute with an unknown (null) id is returned detached, so its values
     * are dropped.
     */
    public GCDAttribute addAttribute(GCDAttributeId attrId, long attrFlags)
    {
        GCDAttribute attr = new GCDAttribute(attrId, attrFlags);
        if (attrId != null)
        {
            this.attributes.put(attrId, attr);
        }
        return attr;
    }

    public void deleteAttribute(GCDAttribute attr)
    {
        this.attributes.remove(attr.getAttrId());
    }

    /**
     * Returns the attribute, adding an empty one if the object does not hold it.
     */
    private GCDAttribute getOrAddAttribute(GCDAttributeId attrId)
    {
        GCDAttribute attr = getAttribute(attrId);
        if (attr == null)
        {
            attr = addAttribute(attrId);
        }
        return attr;
    }

    /**
     * @return The raw value at the index, or null if there is none.
     */
    public Object getObjectValue(GCDAttributeId attrId, int index)
    {
        GCDAttribute attr = getAttribute(attrId);
        return (attr == null) ? null : attr.getValue(index);
    }

    /**
     * Returns the first value when it is of the default value's type, else the default.
     */
    public <T> T getValue(GCDAttributeId attrId, T defaultValue)
    {
        Object val = getObjectValue(attrId, 0);
        if (val == null)
            return defaultValue;
        if (defaultValue != null && !defaultValue.getClass().isInstance(val))
            return defaultValue;
        return (T) val;
    }

    public byte[] getBinaryValue(GCDAttributeId attrId, int index)
    {
        GCDAttribute attr = getAttribute(attrId);
        return (attr == null) ? null : attr.getBinaryValue(index);
    }

    public Boolean getBooleanValue(GCDAttributeId attrId, int index)
    {
        GCDAttribute attr = getAttribute(attrId);
        return (attr == null) ? null : attr.getBooleanValue(index);
    }

    public boolean getBooleanValue(GCDAttributeId attrId, int index, boolean defaultValue)
    {
        Boolean val = getBooleanValue(attrId, index);
        return (val == null) ? defaultValue : val.booleanValue();
    }

    public Date getDateValue(GCDAttributeId attrId, int index)
    {
        GCDAttribute attr = getAttribute(attrId);
        return (attr == null) ? null : attr.getDateValue(index);
    }

    public Id getIdValue(GCDAttributeId attrId, int index)
    {
        GCDAttribute attr = getAttribute(attrId);
        return (attr == null) ? null : attr.getIdValue(index);
    }

    public int getIntegerValue(GCDAttributeId attrId, int index, int defaultValue)
    {
        GCDAttribute attr = getAttribute(attrId);
        Integer val = (attr == null) ? null : attr.getIntegerValue(index);
        return (val == null) ? defaultValue : val.intValue();
    }

    public long getLongValue(GCDAttributeId attrId, int index, long defaultValue)
    {
        GCDAttribute attr = getAttribute(attrId);
        Long val = (attr == null) ? null : attr.getLongValue(index);
        return (val == null) ? defaultValue : val.longValue();
    }

    public String getStringValue(GCDAttributeId attrId, int index)
    {
        GCDAttribute attr = getAttribute(attrId);
        return (attr == null) ? null : attr.getStringValue(index);
    }

    public String getStringValue(GCDAttributeId attrId, int index, String defaultValue)
    {
        String val = getStringValue(attrId, index);
        return (val == null) ? defaultValue : val;
    }

    /**
     * The put methods replace all values of the attribute with the one given,
     * adding the attribute if needed. A null value leaves the attribute without
     * values.
     */
    public void putBinaryValue(GCDAttributeId attrId, byte[] value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    public void putBooleanValue(GCDAttributeId attrId, Boolean value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    public void putDateValue(GCDAttributeId attrId, Date value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    public void putIdValue(GCDAttributeId attrId, Id value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    public void putIntegerValue(GCDAttributeId attrId, Integer value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    public void putIntegerValue(GCDAttributeId attrId, int value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    public void putLongValue(GCDAttributeId attrId, Long value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    public void putStringValue(GCDAttributeId attrId, String value)
    {
        getOrAddAttribute(attrId).putValue(value);
    }

    /**
     * Untyped put; the value must be of a type an attribute can hold.
     */
    public void putValue(GCDAttributeId attrId, Object value)
    {
        GCDAttribute attr = getOrAddAttribute(attrId);
        attr.deleteAllValues();
        if (value != null)
        {
            attr.addValue(value);
        }
    }

    /**
     * Sets the value at the index of a multi-valued attribute, adding the
     * attribute if needed.
     */
    public void setValue(GCDAttributeId attrId, Object value, int index)
    {
        getOrAddAttribute(attrId).setValue(value, index);
    }

    //---------------------------------------------------------------------
    // Children

    /**
     * @return The live list of the direct children.
     */
    public List getChildren()
    {
        return this.children;
    }

    /**
     * Returns a new list of the children that pass the filter.
     *
     * @param recursive Whether the whole subtree is searched rather than the direct children.
     * @param includeProtected Whether protected objects are included.
     * @param includeDeleted Whether objects tagged as deleted are included.
     * @param objType The type wanted, or null for any type.
     */
    public List getChildren(boolean recursive, boolean includeProtected, boolean includeDeleted, GCDObjectType objType)
    {
        List result = new ArrayList();
        collectChildren(result, recursive, includeProtected, includeDeleted, objType);
        return result;
    }

    private void collectChildren(List result, boolean recursive, boolean includeProtected, boolean includeDeleted, GCDObjectType objType)
    {
        Iterator iter = this.children.iterator();
        while (iter.hasNext())
        {
            GCDObject child = (GCDObject) iter.next();
            boolean wanted = true;
            if (!includeProtected && (child.getFlags() & FLAG_PROTECTED) != 0)
                wanted = false;
            if (!includeDeleted && (child.getFlags() & FLAG_DELETED) != 0)
                wanted = false;
            if (objType != null && !objType.getId().equals(child.getIdValue(GCDAttributeId.OBJECT_TYPE, 0)))
                wanted = false;
            if (wanted)
                result.add(child);
            if (recursive)
                child.collectChildren(result, recursive, includeProtected, includeDeleted, objType);
        }
    }

    /**
     * Appends a child and makes this object its parent.
     */
    public void addObject(GCDObject child)
    {
        child.parent = this;
        this.children.add(child);
    }

    /**
     * Appends a child. When uniqueType is set and the child's flags make its type
     * unique within the parent, no live child of the same object type may exist already.
     */
    public void addObject(GCDObject child, boolean uniqueType)
    {
        if (uniqueType && (child.getFlags() & FLAG_UNIQUE_TYPE) != 0)
        {
            Id type = child.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
            Iterator iter = this.children.iterator();
            while (iter.hasNext())
            {
                GCDObject sibling = (GCDObject) iter.next();
                if (sibling == child || (sibling.getFlags() & FLAG_DELETED) != 0)
                    continue;
                if (type != null && type.equals(sibling.getIdValue(GCDAttributeId.OBJECT_TYPE, 0)))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                            ExceptionContext.GCD_OBJECT_TYPE_NOT_UNIQUE, new Object[] { type });
                }
            }
        }
        addObject(child);
    }

    /**
     * Puts newChild in the place of oldChild; it is appended when oldChild is not
     * a child of this object.
     */
    public void replaceObject(GCDObject oldChild, GCDObject newChild)
    {
        int index = -1;
        for (int i = 0; i < this.children.size(); i++)
        {
            if (this.children.get(i) == oldChild)
            {
                index = i;
                break;
            }
        }
        newChild.parent = this;
        if (index >= 0)
            this.children.set(index, newChild);
        else
            this.children.add(newChild);
    }

    /**
     * Starts a new, empty child list. A list obtained from getChildren before
     * stays as it was.
     */
    public void resetChildList()
    {
        this.children = new ArrayList();
    }

    /**
     * Depth-first search of this object and its subtree.
     *
     * @return The object with the id, or null.
     */
    public GCDObject scanForObject(Id objectId)
    {
        if (objectId == null)
            return null;
        if (objectId.equals(getId()))
            return this;

        Iterator iter = this.children.iterator();
        while (iter.hasNext())
        {
            GCDObject found = ((GCDObject) iter.next()).scanForObject(objectId);
            if (found != null)
                return found;
        }
        return null;
    }
}
