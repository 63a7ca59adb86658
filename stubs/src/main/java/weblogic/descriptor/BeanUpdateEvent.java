/*
 * Stand-in for the application server's event describing a proposed change of a configuration
 * bean. Plain stand-in: the server's descriptor framework is not rebuilt.
 */
package weblogic.descriptor;

import java.util.EventObject;

/**
 * A proposed change of a bean: the bean as it is (the source), the bean as it is to be, and the
 * property updates between them.
 */
public class BeanUpdateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DescriptorBean proposedBean;
    private final PropertyUpdate[] updates;

    public BeanUpdateEvent(DescriptorBean sourceBean, DescriptorBean proposedBean, PropertyUpdate[] updates) {
        super(sourceBean);
        this.proposedBean = proposedBean;
        this.updates = updates;
    }

    /** The bean that the updates are applied to. */
    public DescriptorBean getSourceBean() {
        return (DescriptorBean) getSource();
    }

    /** The bean that holds the new values. */
    public DescriptorBean getProposedBean() {
        return proposedBean;
    }

    /**
     * The update of one property.
     */
    public static class PropertyUpdate {

        public static final int CHANGE = 1;
        public static final int ADD = 2;
        public static final int REMOVE = 3;

        private final String propertyName;
        private final int updateType;
        private final boolean unsetUpdate;
        private final boolean derivedUpdate;

        /**
         * @param propertyName the property's name
         * @param updateType CHANGE, ADD or REMOVE
         * @param unsetUpdate true if the property goes back to its default and unset state
         * @param derivedUpdate true if the value follows from another update
         */
        public PropertyUpdate(String propertyName, int updateType, boolean unsetUpdate, boolean derivedUpdate) {
            this.propertyName = propertyName;
            this.updateType = updateType;
            this.unsetUpdate = unsetUpdate;
            this.derivedUpdate = derivedUpdate;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public int getUpdateType() {
            return updateType;
        }

        public boolean isUnsetUpdate() {
            return unsetUpdate;
        }

        public boolean isDerivedUpdate() {
            return derivedUpdate;
        }
    }
}
