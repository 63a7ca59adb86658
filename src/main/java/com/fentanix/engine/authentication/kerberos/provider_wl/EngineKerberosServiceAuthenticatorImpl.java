/*
 * MBean implementation for the Kerberos service authenticator that adds nothing to WebLogic's
 * AuthenticatorImpl; the constructor only hands the CommoMBeanInstance to the superclass.
 */
package com.fentanix.engine.authentication.kerberos.provider_wl;

import java.io.Serializable;

import javax.management.MBeanException;

import weblogic.management.commo.CommoMBeanInstance;
import weblogic.management.security.authentication.AuthenticatorImpl;

public class EngineKerberosServiceAuthenticatorImpl extends AuthenticatorImpl implements Serializable
{

	static final long serialVersionUID = 1L;

	public EngineKerberosServiceAuthenticatorImpl(final CommoMBeanInstance commoBase) throws MBeanException
	{
		super(commoBase);
	}

}
