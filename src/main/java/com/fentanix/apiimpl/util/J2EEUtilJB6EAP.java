package com.fentanix.apiimpl.util;

import javax.naming.Context;
import javax.transaction.TransactionManager;

/**
 * {@link J2EEUtil} for JBoss EAP 6, which binds its transaction services in the "java:jboss"
 * namespace.
 */
public class J2EEUtilJB6EAP extends J2EEUtil
{
    protected J2EEUtilJB6EAP()
    {
    }

    public TransactionManager getTransactionManager(Context ctx)
    {
        return (TransactionManager) lookup(ctx, "java:jboss/TransactionManager");
    }

    public String getTransactionSynchronizationRegistryPath()
    {
        return "java:jboss/TransactionSynchronizationRegistry";
    }
}
