package com.fentanix.apiimpl.constants;

/**
 * Converts the constant values written in the static metadata (datatypes, sizes, table types,
 * constraint values) to the ints the engine works with.
 */
public final class PropConstraintsConsts {

    private PropConstraintsConsts() {
    }

    /**
     * Converts a metadata constant. Decimal and hexadecimal ("0x...") values are accepted; a
     * value beyond the int range is read as an unsigned 32-bit value, so "4294967295" gives -1
     * (the metadata's "unlimited").
     *
     * @param value the constant as written in the metadata
     * @return its int value
     * @throws IllegalArgumentException for a null or unknown constant
     */
    public static int convertConstant(String value) {
        if (value == null)
            throw new IllegalArgumentException("Metadata constant is null");
        String s = value.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X"))
                return (int) Long.parseLong(s.substring(2), 16);
            return (int) Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown metadata constant: " + value);
        }
    }
}
