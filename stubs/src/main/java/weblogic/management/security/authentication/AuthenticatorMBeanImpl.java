/*
 * Stand-in for the application server's configuration bean base class of authentication
 * providers. Plain stand-in: the server's management layer is not rebuilt; this class holds the
 * control flag that every authentication provider has.
 */
package weblogic.management.security.authentication;

import java.io.Serializable;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;

/**
 * The configuration bean of an authentication provider. It owns property index 7, the control
 * flag; the subclass of a provider owns the others.
 */
public abstract class AuthenticatorMBeanImpl extends AbstractDescriptorBean implements AuthenticatorMBean, Serializable {

    private static final long serialVersionUID = 1L;

    private static final int CONTROL_FLAG = 7;
    private static final String DEFAULT_CONTROL_FLAG = "REQUIRED";
    private static final String[] CONTROL_FLAGS = { "REQUIRED", "REQUISITE", "SUFFICIENT", "OPTIONAL" };

    private String _ControlFlag = DEFAULT_CONTROL_FLAG;

    public AuthenticatorMBeanImpl() {
        super();
    }

    public AuthenticatorMBeanImpl(DescriptorBean parent, int propIndex) {
        super(parent, propIndex);
    }

    public String getControlFlag() {
        return _ControlFlag;
    }

    /**
     * Sets the control flag, one of REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL in any case.
     * @throws InvalidAttributeValueException for any other value
     */
    public void setControlFlag(String value) throws InvalidAttributeValueException {
        String flag = null;
        for (int i = 0; value != null && i < CONTROL_FLAGS.length; i++) {
            if (CONTROL_FLAGS[i].equalsIgnoreCase(value.trim()))
                flag = CONTROL_FLAGS[i];
        }
        if (flag == null)
            throw new InvalidAttributeValueException("invalid control flag: " + value);
        String oldVal = _ControlFlag;
        _ControlFlag = flag;
        _postSet(CONTROL_FLAG, oldVal, flag);
    }

    /** The provider's name identifies it in its realm. */
    public Object _getKey() {
        return getName();
    }

    protected void _unSet(int idx) {
        if (idx == CONTROL_FLAG) {
            _ControlFlag = DEFAULT_CONTROL_FLAG;
            _markSet(idx, false);
        } else {
            super._unSet(idx);
        }
    }

    public String _getElementName(int propIndex) {
        if (propIndex == CONTROL_FLAG)
            return "control-flag";
        return super._getElementName(propIndex);
    }

    /**
     * Names, compares, updates and copies the control flag.
     */
    protected static class Helper extends AbstractDescriptorBeanHelper {

        private AuthenticatorMBeanImpl bean;

        protected Helper(AuthenticatorMBeanImpl bean) {
            super(bean);
            this.bean = bean;
        }

        public String getPropertyName(int propIndex) {
            if (propIndex == CONTROL_FLAG)
                return "ControlFlag";
            return super.getPropertyName(propIndex);
        }

        public int getPropertyIndex(String propName) {
            if (propName.equals("ControlFlag"))
                return CONTROL_FLAG;
            return super.getPropertyIndex(propName);
        }

        protected void computeDiff(AbstractDescriptorBean other) {
            super.computeDiff(other);
            computeDiff("ControlFlag", bean.getControlFlag(), ((AuthenticatorMBeanImpl) other).getControlFlag(), false);
        }

        protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
            if (!update.getPropertyName().equals("ControlFlag")) {
                super.applyPropertyUpdate(event, update);
                return;
            }
            AuthenticatorMBeanImpl original = (AuthenticatorMBeanImpl) event.getSourceBean();
            AuthenticatorMBeanImpl proposed = (AuthenticatorMBeanImpl) event.getProposedBean();
            try {
                original.setControlFlag(proposed.getControlFlag());
            } catch (InvalidAttributeValueException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            original._conditionalUnset(update.isUnsetUpdate(), CONTROL_FLAG);
        }

        protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete) {
            AuthenticatorMBeanImpl copy = (AuthenticatorMBeanImpl) super.finishCopy(initialCopy, includeObsolete);
            if (bean._isSet(CONTROL_FLAG)) {
                try {
                    copy.setControlFlag(bean.getControlFlag());
                } catch (InvalidAttributeValueException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
            return copy;
        }
    }
}
