package com.fentanix.apiimpl.query.parser;

/**
 * Arithmetic at one precedence level: operands at the even indexes and ArithOp nodes between them,
 * applied left to right. Multiplication and division bind tighter than addition and subtraction,
 * so they form an ArithExp of their own inside the operand.
 */
public class ArithExp extends SimpleNode
{
    public ArithExp(int id)
    {
        super(id);
    }
}
