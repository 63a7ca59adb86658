/*
 * Stand-in for the application server's base class of the helpers of generated configuration
 * beans. Plain stand-in: the server's descriptor framework is not rebuilt; this base holds what
 * the properties of a bean have in common.
 */
package weblogic.descriptor.internal;

import java.util.ArrayList;
import java.util.List;

import weblogic.descriptor.BeanUpdateEvent;

/**
 * Names the properties of a bean by index, computes the differences between two beans, applies
 * updates and finishes copies. Each subclass handles its own properties and passes the others up.
 */
public abstract class AbstractDescriptorBeanHelper {

    private final AbstractDescriptorBean bean;

    /** The property updates that the diffs computed so far found. */
    private final List diffs = new ArrayList();

    protected AbstractDescriptorBeanHelper(AbstractDescriptorBean bean) {
        this.bean = bean;
    }

    /** The name of a property, or null if the bean has no property of that index. */
    public String getPropertyName(int propIndex) {
        return null;
    }

    /** The index of a property, or -1 if the bean has no property of that name. */
    public int getPropertyIndex(String propName) {
        return -1;
    }

    /**
     * Computes the differences between the bean and another bean of its kind. The base class has
     * no properties of its own, so it only checks that the beans are of one kind.
     */
    protected void computeDiff(AbstractDescriptorBean other) {
        if (other.getClass() != bean.getClass())
            throw new IllegalArgumentException("cannot compare " + bean.getClass().getName() + " with "
                + other.getClass().getName());
    }

    /** Records an update of the property if the two values differ. */
    protected void computeDiff(String propName, Object value, Object otherValue, boolean derived) {
        boolean same = (value == null) ? otherValue == null : value.equals(otherValue);
        if (!same)
            diffs.add(new BeanUpdateEvent.PropertyUpdate(propName, BeanUpdateEvent.PropertyUpdate.CHANGE, false, derived));
    }

    /** Records an update of the property if the two values differ. */
    protected void computeDiff(String propName, boolean value, boolean otherValue, boolean derived) {
        computeDiff(propName, Boolean.valueOf(value), Boolean.valueOf(otherValue), derived);
    }

    /**
     * Applies the update of a property. An update that no subclass handled names a property the
     * bean does not have.
     */
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
        throw new IllegalArgumentException("no such property: " + update.getPropertyName());
    }

    /**
     * Copies the properties of the bean into a new bean of its kind. The base class has no
     * properties of its own, so the copy is returned as it is.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete) {
        return initialCopy;
    }
}
