package com.fentanix.engine.persist;

/*
 * This enum-like class defines four constants that represent the operation
 * being performed by the executeChange method
 */
public class ExecuteChangeOperation
{
    /**
     * The private constructor limits instances to these four, so callers compare them with ==
     * instead of equals.
     */
    public static final ExecuteChangeOperation NOTHING = new ExecuteChangeOperation(0);
    public static final ExecuteChangeOperation CREATE  = new ExecuteChangeOperation(1);
    public static final ExecuteChangeOperation UPDATE  = new ExecuteChangeOperation(2);
    public static final ExecuteChangeOperation DELETE  = new ExecuteChangeOperation(3);
    
    //Prevent others from instantiating this class but keep enum-like capability.
    private ExecuteChangeOperation(int op) {super(); operation = op;}
    
    private int  operation;
    
}
