package com.fentanix.apiimpl.query.parser;

/**
 * Arithmetic: operands at the even indexes and ArithOp nodes (+, -, * or /) between them, applied
 * left to right; a parenthesised operand is an expression of its own.
 */
public class ArithExp extends SimpleNode
{
    public ArithExp(int id)
    {
        super(id);
    }
}
