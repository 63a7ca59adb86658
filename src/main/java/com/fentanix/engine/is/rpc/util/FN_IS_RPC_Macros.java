package com.fentanix.engine.is.rpc.util;

import java.math.BigDecimal;

/**
 * Limits of the values the RPC types can carry.
 */
public class FN_IS_RPC_Macros
{
    private FN_IS_RPC_Macros()
    {
    }

    /**
     * Largest absolute value of an FPNumber. FN_IS_FPNumber writes seven groups of four decimal
     * digits and an exponent counted in groups of four digits, biased by 64 (plus one for the
     * first group); with the exponent held in seven bits the first group can stand at most 62
     * groups above the point.
     */
    public static final BigDecimal FPNUMBER_MAX_UNSIGNED =
        new BigDecimal("9999.999999999999999999999999").movePointRight(248);

    /**
     * Smallest absolute value of a non-zero FPNumber: a first group of 1, 64 groups below the
     * point.
     */
    public static final BigDecimal FPNUMBER_MIN_UNSIGNED = BigDecimal.ONE.movePointLeft(256);
}
