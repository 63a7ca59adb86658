/*
 * Stand-in for the application server's base class of generated configuration beans. Plain
 * stand-in: the server's descriptor framework is not rebuilt; this base keeps which properties
 * are set and ties beans to their descriptor.
 */
package weblogic.descriptor.internal;

import java.io.Serializable;
import java.util.BitSet;

import weblogic.application.descriptor.Munger;
import weblogic.application.descriptor.SchemaHelper;
import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;

/**
 * A configuration bean whose properties are known by index. A property is set once a setter has
 * stored a value in it, until it is unset again, when it goes back to its default.
 */
public abstract class AbstractDescriptorBean implements DescriptorBean, Serializable {

    private static final long serialVersionUID = 1L;

    private final DescriptorBean parent;
    private Descriptor descriptor;
    private final BitSet setProperties = new BitSet();

    /** Creates a root bean. */
    protected AbstractDescriptorBean() {
        this(null, -1);
    }

    /**
     * Creates a bean held by another bean.
     * @param parent the bean that holds this one, or null for a root bean
     * @param propIndex the index of the parent's property that holds this bean (the parent
     *     keeps it; the bean itself does not need it)
     */
    protected AbstractDescriptorBean(DescriptorBean parent, int propIndex) {
        this.parent = parent;
    }

    public DescriptorBean getParentBean() {
        return parent;
    }

    /** The descriptor of the tree: the parent's, or a new one for a root bean. */
    public Descriptor getDescriptor() {
        if (descriptor == null)
            descriptor = (parent != null) ? parent.getDescriptor() : new Descriptor();
        return descriptor;
    }

    /** Makes this bean the root of the descriptor, unless the descriptor has one already. */
    protected void _initializeRootBean(Descriptor d) {
        if (d.getRootBean() == null)
            d.setRootBean(this);
    }

    /** True if the property has been set. */
    protected boolean _isSet(int propIndex) {
        return setProperties.get(propIndex);
    }

    /** Marks the property as set or not set. */
    protected void _markSet(int propIndex, boolean set) {
        setProperties.set(propIndex, set);
    }

    /** Called by a setter after it stored a new value: the property is now set. */
    protected void _postSet(int propIndex, Object oldValue, Object newValue) {
        _markSet(propIndex, true);
    }

    /**
     * Puts the property back to its default. A subclass resets the properties it owns; here the
     * property is only marked not set.
     */
    protected void _unSet(int propIndex) {
        _markSet(propIndex, false);
    }

    /** Unsets the property if the update asks for it. */
    public void _conditionalUnset(boolean unset, int propIndex) {
        if (unset)
            _unSet(propIndex);
    }

    /** True if any property of this bean has been set. */
    public boolean _isAnythingSet() {
        return !setProperties.isEmpty();
    }

    /** The value that identifies the bean among its siblings; null for a bean of a kind that has none. */
    public Object _getKey() {
        return null;
    }

    /**
     * Checks the bean's values. This base class has no properties and so nothing to check; a
     * subclass checks its own and calls this.
     */
    public void _validate() throws IllegalArgumentException {
    }

    /** The XML element name of a property, or null if the bean has no property of that index. */
    public String _getElementName(int propIndex) {
        return null;
    }

    /** Creates the helper that names, compares, updates and copies this bean's properties. */
    protected abstract AbstractDescriptorBeanHelper _createHelper();

    /** The schema helper of the bean's XML form. */
    public abstract Munger.SchemaHelper _getSchemaHelper();

    /** The second form of the schema helper of the bean's XML form. */
    public abstract SchemaHelper _getSchemaHelper2();
}
