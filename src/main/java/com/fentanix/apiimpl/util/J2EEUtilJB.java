package com.fentanix.apiimpl.util;

import javax.naming.Context;
import javax.transaction.TransactionManager;

/**
 * {@link J2EEUtil} for JBoss, which binds its transaction manager under "java:/TransactionManager".
 */
public class J2EEUtilJB extends J2EEUtil
{
    protected J2EEUtilJB()
    {
    }

    public TransactionManager getTransactionManager(Context ctx)
    {
        return (TransactionManager) lookup(ctx, "java:/TransactionManager");
    }
}
