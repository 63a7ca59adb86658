/*
 * Binds named configuration attributes, supplied as strings, onto an
 * EngineKerberosServiceAuthenticatorMBeanImpl bean. bindAttribute handles the seven attributes
 * specific to this authenticator and converts the three boolean ones with Boolean.valueOf. Any
 * other name goes to the inherited AuthenticatorMBeanBinder. One constructor wraps a given
 * descriptor bean, which must be that implementation class; the other creates a fresh bean.
 * Checked exceptions from setters are turned into unchecked ones.
 */
package com.fentanix.engine.authentication.kerberos.provider_wl;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanAlreadyExistsException;
import weblogic.descriptor.DescriptorBean;
import weblogic.management.DistributedManagementException;
import weblogic.management.internal.mbean.SecurityReadOnlyMBeanBinder;
import weblogic.management.security.authentication.AuthenticatorMBeanBinder;
import weblogic.utils.codegen.AttributeBinder;

public class EngineKerberosServiceAuthenticatorMBeanBinder extends AuthenticatorMBeanBinder implements AttributeBinder
{
    /**
     * Typed reference to the bean being configured, so the authenticator-specific setters can be
     * called without casting each time.
     */
    private EngineKerberosServiceAuthenticatorMBeanImpl bean;

    protected EngineKerberosServiceAuthenticatorMBeanBinder(DescriptorBean descriptorBean)
    {
        super(descriptorBean);
        // Throws ClassCastException if the descriptor bean is any other type.
        this.bean = ((EngineKerberosServiceAuthenticatorMBeanImpl)descriptorBean);
    }

    public EngineKerberosServiceAuthenticatorMBeanBinder()
    {
        super(new EngineKerberosServiceAuthenticatorMBeanImpl());
        // Starts from a new, unconfigured bean and keeps a typed reference to it.
        this.bean = ((EngineKerberosServiceAuthenticatorMBeanImpl)getBean());
    }

    public AttributeBinder bindAttribute(String name, Object value)
        throws IllegalArgumentException
    {
        try
        {
            // Stays this unless the name is delegated, in which case the superclass's returned
            // binder becomes the result.
            AttributeBinder binder = this;
            // Blank values are skipped unless this binder is a SecurityReadOnlyMBeanBinder,
            // leaving the attribute unchanged; for example "  " trims to length 0 and returns
            // before any setter runs. A null value is not skipped here.
            if ((!(binder instanceof SecurityReadOnlyMBeanBinder)) &&
              (value != null) && (value.toString().trim().length() == 0))
            {
                return binder;
            }

            // A null name binds nothing and returns this.
            if (name != null)
            {
                // Names match exactly and case-sensitively; "keytabPath" would fall through to the
                // superclass.
                if (name.equals("KeytabPath")) {
                    try
                    {
                        // A value that is not a String fails this cast and reaches the
                        // ClassCastException handler below.
                        this.bean.setKeytabPath((String)value);
                    }
                    catch (BeanAlreadyExistsException e)
                    {
                        // A duplicate name is only logged; binding goes on and this binder is
                        // returned.
                        System.out.println("Warning: multiple definitions with same name: " + e.getMessage());
                    }

                } else if (name.equals("Name"))
                {
                    try
                    {
                        this.bean.setName((String)value);
                    }
                    catch (BeanAlreadyExistsException e)
                    {
                        System.out.println("Warning: multiple definitions with same name: " + e.getMessage());
                    }

                } else if (name.equals("ServiceAccountName"))
                {
                    try
                    {
                        this.bean.setServiceAccountName((String)value);
                    }
                    catch (BeanAlreadyExistsException e)
                    {
                        System.out.println("Warning: multiple definitions with same name: " + e.getMessage());
                    }

                } else if (name.equals("TgtLoginConfigName"))
                {
                    try
                    {
                        this.bean.setTgtLoginConfigName((String)value);
                    }
                    catch (BeanAlreadyExistsException e)
                    {
                        System.out.println("Warning: multiple definitions with same name: " + e.getMessage());
                    }

                } else if (name.equals("Debug"))
                {
                    try
                    {
                        // Boolean.valueOf yields true only for "true" in any case; "yes", "1" or
                        // null all give false.
                        this.bean.setDebug(Boolean.valueOf((String)value).booleanValue());
                    }
                    catch (BeanAlreadyExistsException e)
                    {
                        System.out.println("Warning: multiple definitions with same name: " + e.getMessage());
                    }

                } else if (name.equals("StoreGssContext"))
                {
                    try
                    {
                        this.bean.setStoreGssContext(Boolean.valueOf((String)value).booleanValue());
                    }
                    catch (BeanAlreadyExistsException e)
                    {
                        System.out.println("Warning: multiple definitions with same name: " + e.getMessage());
                    }

                } else if (name.equals("UseShortNameAsPrincipal"))
                {
                    try
                    {
                        this.bean.setUseShortNameAsPrincipal(Boolean.valueOf((String)value).booleanValue());
                    }
                    catch (BeanAlreadyExistsException e)
                    {
                        System.out.println("Warning: multiple definitions with same name: " + e.getMessage());
                    }

                }
                else binder = super.bindAttribute(name, value);
            }

            return binder;
        }
        catch (ClassCastException classCastException)
        {
            // Logs the attribute name and the value's class, then rethrows the same exception.
            System.out.println(classCastException + " name: " + name + " class: " + value.getClass().getName());
            throw classCastException;
        }
        catch (RuntimeException runtimeException)
        {
            // Other unchecked exceptions, such as IllegalArgumentException, pass through untouched
            // instead of reaching the generic handler below.
            throw runtimeException;
        }
        catch (Exception exception)
        {
            // Of the checked exceptions, InvalidAttributeValueException becomes
            // IllegalArgumentException with the same message, matching the declared throws clause.
            // DistributedManagementException and anything else become AssertionError.
            if ((exception instanceof DistributedManagementException))
                throw new AssertionError("impossible exception: " + exception);
            if ((exception instanceof InvalidAttributeValueException))
                throw new IllegalArgumentException(exception.getMessage());
            throw new AssertionError("unexpected exception: " + exception);
        }
    }
}
