/*
 * Shared numbers for the DER code: universal tag numbers, tag class values, masks for the
 * identifier byte, and selectors for string and date conversion. Der implements this interface and
 * uses them unqualified.
 */
package com.fentanix.engine.authentication.kerberos.asn1;

public interface DerConstants {

    public static final int BOOLEAN_TYPE            = 0x01;
    public static final int INTEGER_TYPE            = 0x02;
    public static final int BIT_STRING_TYPE         = 0x03;
    public static final int OCTET_STRING_TYPE       = 0x04;
    public static final int NULL_TYPE               = 0x05;
    public static final int OBJECT_IDENTIFIER_TYPE  = 0x06;
    public static final int OBJECT_DESCRIPTOR_TYPE  = 0x07;
    public static final int EXTERNAL_TYPE           = 0x08;
    /**
     * Aliases share one value (also SEQUENCE/SEQUENCE_OF, SET/SET_OF), so a switch may list only
     * one name of each pair.
     */
    public static final int INSTANCE_OF_TYPE        = 0x08;
    public static final int REAL_TYPE               = 0x09;
    public static final int ENUMERATED_TYPE         = 0x0A;
    public static final int EMBEDDED_PDV_TYPE       = 0x0B;

    public static final int UTF8_STRING_TYPE        = 0x0C;
    public static final int RELATIVE_OID_TYPE       = 0x0D;

    public static final int SEQUENCE_TYPE           = 0x10;
    public static final int SEQUENCE_OF_TYPE        = 0x10;
    public static final int SET_TYPE                = 0x11;
    public static final int SET_OF_TYPE             = 0x11;

    public static final int NUMERIC_STRING_TYPE      = 0x12;
    public static final int PRINTABLE_STRING_TYPE    = 0x13;
    public static final int T61_STRING_TYPE          = 0x14;
    public static final int TELETEX_STRING_TYPE      = 0x14;
    public static final int VIDEOTEX_STRING_TYPE     = 0x15;
    public static final int IA5_STRING_TYPE          = 0x16;
    public static final int UTC_TIME_TYPE            = 0x17;
    public static final int GENERALIZED_TIME_TYPE    = 0x18;
    public static final int GRAPHIC_STRING_TYPE      = 0x19;
    public static final int VISIBLE_STRING_TYPE      = 0x1A;
    public static final int ISO646_STRING_TYPE       = 0x1A;
    public static final int GENERAL_STRING_TYPE      = 0x1B;

    public static final int UNIVERSAL_STRING_TYPE    = 0x1C;
    public static final int BMP_STRING_TYPE          = 0x1E;


    /**
     * Class values sit in the top two bits of Der's int tag, with the tag number below. Parsing
     * shifts the identifier byte's CLASS_MASK bits left by 24, so byte 0xA1 gives 0x80000000 + 1.
     */
    public static final int UNIVERSAL_CLASS        = 0;
    public static final int APPLICATION_CLASS      = 0x40000000;
    public static final int CONTEXT_SPECIFIC_CLASS = 0x80000000;
    public static final int PRIVATE_CLASS          = 0xC0000000;

    public static final int CLASS_MASK_32          = 0xC0000000;
    public static final int CONSTRUCTED_BIT        = 0x20;

    /**
     * Identifier-byte masks. A low-five-bit value of 31 means the tag number follows in base-128
     * bytes.
     */
    public static final int TAG_MASK         = 0x1F;
    public static final int CONSTRUCTED_MASK = 0x20;
    public static final int CLASS_MASK       = 0xC0;
    
    /**
     * String conversions: DEFAULT_CNV uses ISO-8859-1. Der picks UTF8, OID or relative OID from
     * the tag and the default for all other tags.
     */
    public static final int DEFAULT_CNV       = 0;
    public static final int UTF8_CNV          = 1;
    public static final int OID_CNV           = 2;
    public static final int RELATIVE_OID_CNV  = 3;
  
    /**
     * Date formats. With UTC_TIME a two-digit year from 50 up is read as 19xx and below as 20xx.
     */
    public static final int GENERALIZED_TIME = 0;
    public static final int UTC_TIME         = 1;
}
