/*
 * Management interface for the Kerberos service authenticator, extending WebLogic's authenticator
 * MBean with attributes for debug output, short-name principals, GSS context storage, service
 * account name, keytab path and TGT login configuration name. The provider reads these getters
 * during initialize, and the setters may reject a value with InvalidAttributeValueException.
 */
package com.fentanix.engine.authentication.kerberos.provider_wl;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.commo.StandardInterface;
import weblogic.management.security.authentication.AuthenticatorMBean;

public interface EngineKerberosServiceAuthenticatorMBean extends StandardInterface, DescriptorBean, AuthenticatorMBean
{
	String getProviderClassName();

	String getDescription();

	String getVersion();

	boolean isDebug();

	void setDebug(boolean value) throws InvalidAttributeValueException;

	boolean isUseShortNameAsPrincipal();

	void setUseShortNameAsPrincipal(boolean value) throws InvalidAttributeValueException;

	boolean isStoreGssContext();

	void setStoreGssContext(boolean value) throws InvalidAttributeValueException;

	String getServiceAccountName();

	void setServiceAccountName(String value) throws InvalidAttributeValueException;

	String getKeytabPath();

	void setKeytabPath(String value) throws InvalidAttributeValueException;

	String getTgtLoginConfigName();

	void setTgtLoginConfigName(String value) throws InvalidAttributeValueException;

	String getName();
}
