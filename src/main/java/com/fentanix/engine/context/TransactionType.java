package com.fentanix.engine.context;

/**
 * The kind of transaction a database context takes part in: none, a local
 * transaction on its own connection, or the distributed (JTA) transaction of
 * the call.
 */
public enum TransactionType
{
    NONE,
    LOCAL,
    DISTRIBUTED
}
