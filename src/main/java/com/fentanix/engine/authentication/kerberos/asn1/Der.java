package com.fentanix.engine.authentication.kerberos.asn1;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Abstract Syntax Notation One (ASN.1) Distinguished Encoding Rules
 * (DER) parsing and formatting.
 *
 * <p>This class can be used to parse a byte array containing DER
 * objects or to construct DER objects and convert them to byte
 * arrays.</p>
 *
 * <p><b>Usage Examples</b></p>
 *
 * <p>Parse a byte array that may contain many individual DER objects:</p>
 *
 * <pre>{@code byte[] b = ...;
 * int pos = 0;
 * while (pos < b.length) {
 *    Der der = new Der(b, pos);
 *    pos = der.getEndPos();
 *    System.out.println(der.toString());
 * }
 * }</pre>
 *
 * <p>The <code>getEndPos</code> method retrieves the byte position
 * where the parsed DER object ends -- in this case, the position where
 * the next object begins.</p>
 *
 * <p>If the byte array is expected to contain a DER <code>SEQUENCE</code>
 * (type 16, normally encoded and displayed as type 0x30), you can
 * parse it as follows:</p>
 *
 * <pre>{@code byte[] b = ...;
 * Der seq = new Der(b);
 * Der[] objects = seq.getConstructedContent();
 * for (Der der : objects) {
 *    System.out.println(der.toString());
 * }
 * }</pre>
 *
 * <p>Just like the outer <code>SEQUENCE</code> class, any constructed
 * DER type (that is, whose tag's bit 0x20 is set) can be further
 * parsed if it fits the DER byte array structure.</p>
 *
 * <p>Primitive values can be extracted using one of the <code>
 * getXXXContent</code> methods, such as <code>getStringContent</code>,
 * <code>getIntContent</code>, <code>getLongContent</code>, <code>
 * getBooleanContent</code>, <code>getDateContent</code>, and <code>
 * getContent</code> for the raw byte content of the primitive DER
 * object.</p>
 *
 * <p>Constructing a <code>SEQUENCE</code> of two <code>INTEGERs</code>
 * can be done as follows. The content of the new DER object may or
 * may not be prepared in advance, depending on the programmer's
 * preference.</p>
 *
 * <pre>{@code Der[] wrapper = new Der[] {
 *    new Der(Der.INTEGER_TYPE, 9),
 *    new Der(Der.INTEGER_TYPE, 19)
 * };
 * Der seq = new Der(Der.SEQUENCE_TYPE, wrapper);
 * System.out.println(seq.toString());
 * }</pre>
 *
 * <p>This class also implements the <code>equals</code> and <code>hash
 * Code</code> methods and caches the hash code in an <code>int</code>
 * field. This feature can be used to compare Der objects and store them
 * in hash maps quickly. The cached hash code is reset when the
 * constructed content is replaced through
 * <code>setRawConstructedContent</code>.</p>
 */

public class Der implements DerConstants, Cloneable {

    /**
     * The class bits sit in the top two bits (CLASS_MASK_32) and the tag number in the low bits.
     * The constructed bit is never stored here; it follows from constructs being non-null.
     */
    private int tag;            // Tag byte and value.
    /**
     * Header size in bytes, tag bytes plus length bytes, kept in step with tag and contentLen by
     * calcExtraLen.
     */
    private int extraLen;   // Length of bytes before content bytes.
    /**
     * Negative for indefinite length. The absolute value is still the content byte count,
     * including a trailing end mark.
     */
    private int contentLen; // Length of content bytes.
    /**
     * Null for constructed objects and after dispose.
     */
    private byte[] content; // Primitive content bytes.

    /**
     * If a constructed Der object (i.e., bit 0x20 in the tag is set),
     * then this array has zero or more objects.
     */
    private Der[] constructs;

    /**
     * Set only when parsing, to the position just after this object; 0 for objects built from
     * values.
     */
    private int endPos;         // Used with parsing constructor.
    /**
     * A hash that really computes to 0 is recomputed on every call.
     */
    private transient int hash; // 0 to recalculate.

    private static final TimeZone UTC =
        TimeZone.getTimeZone("UTC");

    private static final String GEN_DATE_FORMAT =
        "yyyyMMddHHmmss.SSS'Z'";

    private static final String UTC_DATE_FORMAT =
        "yyMMddHHmmss'Z'";

    private static final byte[] BYTE_FALSE = new byte[] { 0 };
    private static final byte[] BYTE_TRUE  = new byte[] {-1 };
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final Der[] EMPTY_DERS = new Der[0];

    /**
     * Represents a Der object labelled "END MARK" that may only
     * appear at the end of a Der array, which represents an
     * "indefinite length" DER object.
     */
    public static final Der END_MARK = new Der(0);

    private Der() { }

    /**
     * Creates a Der from a byte array containing exactly one
     * DER object.
     *
     * @throws IllegalArgumentException if <code>b</code> is
     * not a valid DER object or if there are additional bytes
     * left over.
     */
    public Der(byte[] b) {
        int blen = b.length;
        try {
            // Nested constructed objects are parsed by recursing through the constructor, so each
            // nesting level costs stack; overflow is reported as bad input.
            parseInit(b, 0);
        } catch (StackOverflowError soe) {
            throw new IllegalArgumentException(
                "ASN.1 DER byte array is nested too deeply.");
        }
        // Accepts only an array holding exactly one object with nothing after it.
        if (endPos != blen) {
            throw new IllegalArgumentException(
                "Extra bytes left over at end of ASN.1 DER byte array.");
        }
    }

    /**
     * Creates a Der from a byte array starting at the given offset.
     *
     * @throws IllegalArgumentException If the byte data is
     * bad or if <code>start</code> is beyond the end of the
     * array.
     */
    public Der(byte[] b, int start) {
        try {
            // No check for trailing bytes here; callers step through the array with getEndPos.
            parseInit(b, start);
        } catch (StackOverflowError soe) {
            throw new IllegalArgumentException(
                "ASN.1 DER byte array is nested too deeply.");
        }
    }

    /**
     * Creates an empty primitive Der object with the given
     * tag number and class.
     */
    public Der(int tag) {
        // Written as the tag plus a zero length byte; new Der(0) has the shape setContent treats
        // as an end mark.
        bytesInit(tag, EMPTY_BYTES, 0, 0);
    }

    /**
     * Creates a Der object of a primitive data type
     * from a byte array containing the content byte
     * data.  The data are copied into the object.
     */
    public Der(int tag, byte[] value) {
        bytesInit(tag, value, 0, value.length);
    }

    /**
     * Creates a Der primitive data object from a
     * byte array containing the content byte data.  The
     * data are copied into the object.
     */
    public Der(int tag, byte[] value, int start,
            int len) {
        bytesInit(tag, value, start, len);
    }

    /**
     * Creates a Der constructed object enclosing
     * one inner Der object.
     */
    public Der(int tag, Der der) {
        dersInit(tag, new Der[] { der });
    }

    /**
     * Creates a Der constructed object enclosing
     * one or more inner Der objects.  The objects
     * are copied into a new array.
     */
    public Der(int tag, Der[] ders) {
        // Copied because setContent may overwrite the last slot with the shared END_MARK. The
        // inner Der objects themselves are shared, not copied.
        int len = ders.length;
        Der[] b = new Der[len];
        System.arraycopy(ders, 0, b, 0, len);
        dersInit(tag, b);
    }

    /**
     * Creates a Der object from a string, using a tag-dependent
     * conversion.
     *
     * @throws IllegalArgumentException Is thrown if there is an error
     * in the string conversion.  If an OID begins with 0, 1, or 2,
     * there needs to be at least one more component in it.
     */
    public Der(int tag, String value) {
        stringInit(tag, value, cnvFromTag(tag));
    }

    /**
     * Creates a Der object from a string, using the given
     * conversion.
     *
     * @throws IllegalArgumentException Is thrown if the conversion is
     * invalid or if there is an error in the string conversion.  If an
     * OID begins with 0, 1, or 2, there needs to be at least one more
     * component in it.
     */
    public Der(int tag, String value, int cnv) {
        stringInit(tag, value, cnv);
    }

    /**
     * Creates a Der object from a string, using a character set name.
     *
     * @throws IllegalArgumentException Is thrown if the character set
     * is not supported.
     */
    public Der(int tag, String value, String charset) {
        stringInit(tag, value, charset);
    }

    /**
     * Creates a Der object from an <code>int</code>.
     */
    public Der(int tag, int value) {
        // Big-endian two's complement; integerInit then strips redundant leading bytes, e.g. 9
        // becomes 09 and 128 becomes 00 80.
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8)  & 0xFF);
        b[3] = (byte) (value         & 0xFF);
        integerInit(tag, b, value < 0);
    }

    /**
     * Creates a Der object from a <code>long</code>.
     */
    public Der(int tag, long value) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; --i) {
            b[i] = (byte) (value & 255);
            value >>= 8;
        }
        // After eight arithmetic shifts value is 0 for a non-negative input and -1 for a negative
        // one, so this test still gives the original sign.
        integerInit(tag, b, value < 0);
    }

    /**
     * Creates a Der object from a <code>BigInteger</code>.
     */
    public Der(int tag, BigInteger value) {
        // toByteArray already gives the minimal two's-complement form with at least one byte, so
        // b[0] carries the sign.
        byte[] b = value.toByteArray();
        integerInit(tag, b, b[0] < 0);
    }

    /**
     * Creates a Der object from a <code>boolean</code>.
     */
    public Der(int tag, boolean value) {
        // TRUE is encoded as the single byte FF and FALSE as 00.
        bytesInit(tag, value ? BYTE_TRUE : BYTE_FALSE, 0, 1);
    }

    /**
     * Creates a Der object from a <code>Date</code>.
     */
    public Der(int tag, Date value) {
        // Only the exact universal tag UTC_TIME_TYPE gets the two-digit-year form; any other tag,
        // even a context tag numbered 0x17, gets GeneralizedTime text.
        dateInit(tag, value, tag == UTC_TIME_TYPE ? UTC_TIME :
            GENERALIZED_TIME);
    }

    /**
     * Creates a Der object from a <code>Date</code>, using the given
     * time format.
     */
    public Der(int tag, Date value, int cnv) {
        dateInit(tag, value, cnv);
    }

    /**
     * Converts the Der object to a byte array.
     */
    public byte[] toBytes() {
        // For indefinite length extraLen counts one length byte, the single 0x80, and the end
        // mark's two bytes are already inside the content length, so the buffer is filled exactly.
        byte[] b = new byte[
            (contentLen < 0 ? -contentLen : contentLen) + extraLen];
        placeDer(b, 0);
        return b;
    }

    // // // // // // // // // // // // // // // // // // //
    // Getters and helper functions.
    // // // // // // // // // // // // // // // // // // //

    public int getTag() {
        return tag;
    }

    public int getTagNum() {
        return tag & ~CLASS_MASK_32;
    }

    public int getClassNum() {
        return tag & CLASS_MASK_32;
    }

    public boolean isConstructed() {
        return constructs != null;
    }

    public boolean isPrimitive() {
        return constructs == null;
    }

    public boolean isIndeterminateLength() {
        return contentLen < 0;
    }

    /**
     * True for a non-universal tag wrapping exactly one universal object, such as a context tag
     * around an INTEGER.
     */
    public boolean isExplicitTag() {
        return constructs != null &&
            constructs.length == 1 &&
            (tag & CLASS_MASK_32) != UNIVERSAL_CLASS &&
            constructs[0].getClassNum() == UNIVERSAL_CLASS;
    }

    public int getContentLength() {
        return contentLen < 0 ? -contentLen : contentLen;
    }

    /**
     * Returns a copy; null for constructed objects and after dispose.
     */
    public byte[] getContent() {
        if (content == null) {
            return null;
        }
        byte[] c = new byte[contentLen];
        System.arraycopy(content, 0, c, 0, contentLen);
        return c;
    }

    /**
     * This method returns the underlying byte array under
     * the <code>content</code> field, for
     * internal use only, so no need to copy for efficiency.
     */
    byte[] getRawContent() {
        // Shared, not copied: writing into it changes this object without clearing the cached
        // hash.
        return content;
    }

    public String getStringContent() {
        return getStringContent(cnvFromTag(tag));
    }

    /**
     * Returns "" when there is no content, so constructed objects give "" for any cnv. An unknown
     * cnv is rejected only when there is content.
     */
    public String getStringContent(int cnv) {
        String result = "";
        if (content != null) {
            try {
                switch (cnv) {
                case DEFAULT_CNV:
                    result = new String(content, "ISO-8859-1");
                    break;
                case UTF8_CNV:
                    result = new String(content, "UTF-8");
                    break;
                case OID_CNV:
                    result = OIDToString(content, false);
                    break;
                case RELATIVE_OID_CNV:
                    result = OIDToString(content, true);
                    break;
                default:
                    throw new IllegalArgumentException();
                }
            } catch (UnsupportedEncodingException uee) {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    public String getStringContent(String charset) {
        try {
            return new String(content, charset);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Empty or constructed content gives 0. Content wider than 32 bits keeps only its low 32 bits,
     * as BigInteger.intValue does.
     */
    public int getIntContent() {
        int result = 0;
        if (content != null && contentLen > 0) {
            BigInteger n = new BigInteger(content);
            result = n.intValue();
        }
        return result;
    }

    /**
     * Same rules as getIntContent, keeping the low 64 bits.
     */
    public long getLongContent() {
        long result = 0;
        if (content != null && contentLen > 0) {
            BigInteger n = new BigInteger(content);
            result = n.longValue();
        }
        return result;
    }

    /**
     * Null, not zero, for empty or constructed content.
     */
    public BigInteger getBigIntegerContent() {
        BigInteger n = null;
        if (content != null && contentLen > 0) {
            n = new BigInteger(content);
        }
        return n;
    }

    /**
     * Any non-zero first byte counts as true, not only FF; empty content gives false.
     */
    public boolean getBooleanContent() {
        boolean result = false;
        if (content != null && contentLen >= 1) {
            result = content[0] != 0;
        }
        return result;
    }

    public Date getDateContent() {
        return getDateContent(tag == UTC_TIME_TYPE ? UTC_TIME :
            GENERALIZED_TIME);
    }

    /**
     * Any failure, including text too short to index or a field out of range, becomes
     * IllegalArgumentException.
     */
    public Date getDateContent(int cnv) {
        try {
            StringBuffer date = new StringBuffer(new String(
                content, "US-ASCII"));

            TimeZone tz = null;
            if (cnv == DerConstants.UTC_TIME) { // UTC time
                // Two-digit years 50 to 99 map to 19xx and 00 to 49 to 20xx, so the text then has
                // the four-digit-year layout of GEN_DATE_FORMAT.
                date.insert(0, date.charAt(0) >= '5' ? "19" : "20");
            }

            // Guess the character length, including trailing Z for GMT,
            // if any.
            int len = date.length();
            int len0 = len;
            if (date.charAt(len - 1) == 'Z') {
                tz = UTC;
                --len;
            } else {
                char c;
                // A trailing +hhmm or -hhmm becomes a GMT offset zone. With neither Z nor an
                // offset, tz stays null and the text is read in the default time zone.
                if ((c = date.charAt(len - 5)) == '+' || c == '-') {
                    tz = TimeZone.getTimeZone("GMT" + date.substring(
                        len - 5, len));
                    len -= 5;
                }
            }

            //Limit to 3 decimal places.
            if (len > 18) {
                // 18 is the length of yyyyMMddHHmmss.SSS; further fraction digits are cut off, not
                // rounded.
                len = 18;
            }

            // Remove excess characters, if any
            if (len < len0) {
                date.setLength(len);
            }

            // Extend representation if less than 3 decimals.
            if (len >= 16 && len < 18) {
                // A one- or two-digit fraction is padded to milliseconds, e.g. .5 becomes .500, so
                // the pattern covers the whole text.
                for (; len < 18; ++len) {
                    date.append('0');
                }
            }

            // UTC times have already been given a four-digit year.
            SimpleDateFormat df = new SimpleDateFormat(
                GEN_DATE_FORMAT.substring(0, len));
            // The pattern is cut to the text length, so 14 characters parse to seconds and 12 to
            // minutes. Non-lenient parsing rejects fields such as month 13.
            df.setLenient(false);
            if (tz != null) {
                df.setTimeZone(tz);
            }
            return df.parse(date.toString());

        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns a copy of the child array; null for primitives.
     */
    public Der[] getConstructedContent() {
        if (constructs == null) {
            return null;
        }
        Der[] c = new Der[constructs.length];
        System.arraycopy(constructs, 0, c, 0, constructs.length);
        return c;
    }

    /**
     * This method returns the <code>Der</code> array under the underlying
     * <code>constructs</code> field, for
     * internal use only, so no need to copy for efficiency.
     */
    Der[] getRawConstructedContent() {
        // Shared: the array and its slots belong to this object.
        return constructs;
    }

    /**
     * Replaces the content of this ASN.1 node.
     */
    void setRawConstructedContent(Der[] ders) {
        // Only this node's lengths and hash are refreshed; an enclosing Der keeps the totals it
        // computed when built. ders is not copied, and its last slot may be replaced by END_MARK.
        hash = 0; // Recalculate hashcode.
        setContent(ders);
        calcExtraLen();
    }

    public int getEndPos() {
        return endPos;
    }

    /**
     * Fills a Der byte array and returns the position of
     * the next element (end of this array).
     */
    private int placeDer(byte[] bytes, int start) {
        int pos = start;

        // Place the tag number and first length byte.
        int tnum = tag & ~CLASS_MASK_32;
        boolean isConstructed = constructs != null;
        // Class bits move from bits 31-30 down to bits 7-6 of the tag byte; e.g. a constructed
        // CONTEXT_SPECIFIC_CLASS | 1 is written as A1.
        int tag0 = (tag >> 24) & CLASS_MASK | (isConstructed ?
            CONSTRUCTED_BIT : 0);
        // Tag numbers from 31 up use the high-tag form: low five bits all ones, then the number in
        // base 128. For example, universal primitive tag 200 is written as 1F 81 48.
        if (tnum >= TAG_MASK) { // >= 31
            bytes[pos++] = (byte) (tag0 + TAG_MASK);
            pos = placeBase128(tnum, bytes, pos);
        } else {
            bytes[pos++] = (byte) (tag0 + tnum);
        }
        if (contentLen < 0) {
            // Indefinite length writes only 0x80; the closing 00 00 comes from the END_MARK child.
            bytes[pos++] = (byte) 0x80;
        } else if (contentLen >= 128) {
            // Long form: 0x80 plus the count of length bytes, then the length big-endian, e.g. 300
            // gives 82 01 2C.
            int pos2 = placeBase256(contentLen, bytes, pos + 1);
            bytes[pos] = (byte) (0x80 + (pos2 - pos - 1));
            pos = pos2;
        } else {
            bytes[pos++] = (byte) contentLen;
        }

        // Place the content bytes.
        if (isConstructed) {
            for (int i = 0; i < constructs.length; ++i) {
                pos = constructs[i].placeDer(bytes, pos);
            }
        } else { // Primitive.
            System.arraycopy(content, 0, bytes, pos, contentLen);
            pos += contentLen;
        }
        return pos;
    }

    /**
     * Parses one DER object starting at <code>start</code>, recursing
     * into constructed content, and records where the object ends.
     */
    private void parseInit(byte[] bytes, int start) {
        int pos = start;
        int blen = bytes.length;

        if (pos < 0 || pos >= blen) {
            throw new IllegalArgumentException(); // Beyond end of array.
        }
        // tag0 is the sign-extended byte; masking with CLASS_MASK and TAG_MASK still yields the
        // unsigned bits.
        int tag0 = bytes[pos++];
        int tnum = tag0 & TAG_MASK;
        if (tnum == TAG_MASK) {
            tnum = 0;
            byte b;
            do {
                if (pos >= blen) {
                    throw new IllegalArgumentException(); // Truncated.
                }
                b = bytes[pos++];
                // Base-128 digits, most significant first; a negative byte has the high bit set
                // and means more digits follow.
                tnum = (tnum << 7) + (b & 127);
            } while (b < 0);
        }
        // The constructed bit is not kept in tag; it is tested on tag0 below.
        int tag = ((tag0 & CLASS_MASK) << 24) + tnum;

        if (pos >= blen) {
            throw new IllegalArgumentException(); // Truncated.
        }
        int len = bytes[pos++];
        boolean isIndetermined = false;
        // A negative byte has bit 0x80 set: long form, with the low bits giving the count of
        // length bytes, and 0 meaning indefinite.
        if (len < 0) {
            int j = len & 127;
            // At most four length bytes. Four can still overflow int, which the len < 0 test below
            // rejects.
            if (j > 4) {
                throw new IllegalArgumentException();
            }
            len = 0;
            if (j == 0) {
                isIndetermined = true; // Indefinite length;
            } else {
                if (j > blen - pos) {
                    throw new IllegalArgumentException(); // Truncated.
                }
                do {
                    len = (len << 8) + (bytes[pos++] & 255);
                } while (--j > 0);
            }
        }

        // The content must fit in what is left of the array.
        if (len < 0 || len > blen - pos) {
            throw new IllegalArgumentException(); // Too long.
        }

        if ((tag0 & CONSTRUCTED_MASK) == CONSTRUCTED_MASK) {
            // Indefinite content is bounded only by the array end and closed by 00 00.
            int end0 = isIndetermined ? blen : pos + len;
            ArrayList<Der> list = new ArrayList<Der>();
            for (; pos < end0; ) {
                // The 00 00 terminator is kept as END_MARK, the last child, so setContent marks
                // the length as indefinite and re-encoding writes it back.
                if (isIndetermined && pos + 1 < end0 && bytes[pos] == 0 && (
                    bytes[pos + 1] == 0)) {
                    // Setting end0 to pos lets the pos != end0 test below pass.
                    end0 = pos += 2; // For both "break" and pos check.
                    list.add(Der.END_MARK);
                    break;
                }
                // Children are parsed against the whole array, so one that runs past the parent's
                // declared length is caught only by the end check below.
                Der der = new Der(bytes, pos);
                pos = der.getEndPos();
                list.add(der);
            }
            if (pos != end0 || isIndetermined && (list.isEmpty() ||
                list.get(list.size() - 1) != Der.END_MARK)) {
                throw new IllegalArgumentException(); // Invalid value.
            }
            dersInit(tag, list.toArray(
                new Der[list.size()]));
            endPos = pos;
            return;
        }

        // Only constructed objects may have indefinite length.
        if (isIndetermined) {
            throw new IllegalArgumentException(); // Invalid representation.
        }

        // Content bytes are copied out of the input array.
        bytesInit(tag, bytes, pos, len);
        endPos = pos + len;
    }

    private void bytesInit(int tag, byte[] bytes, int start, int len) {
        this.tag = tag;
        byte[] b;
        // Null or empty input shares EMPTY_BYTES.
        if (bytes == null || len == 0) {
            b = EMPTY_BYTES;
        } else {
            b = new byte[len];
            System.arraycopy(bytes, start, b, 0, len);
        }
        setContent(b);
        calcExtraLen();
    }

    private void dersInit(int tag, Der[] value) {
        this.tag = tag;
        // value is kept, not copied.
        setContent(value);
        calcExtraLen();
    }

    private void stringInit(int tag, String value, int cnv) {
        this.tag = tag;
        byte[] b = null;
        try {
            switch (cnv) {
            case DEFAULT_CNV:
                b = value.getBytes("ISO-8859-1");
                break;
            case UTF8_CNV:
                b = value.getBytes("UTF-8");
                break;
            case OID_CNV:
                b = convertOID(value);
                break;
            case RELATIVE_OID_CNV:
                b = convertRelativeOID(value, -1);
                break;
            default:
                throw new IllegalArgumentException();
            }
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(
                "Cannot convert string: bad charset");
        }
        setContent(b);
        calcExtraLen();
    }

    private void stringInit(int tag, String value,
            String charset) {
        this.tag = tag;
        byte[] b = null;
        try {
            b = value.getBytes(charset);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(
                "Cannot convert string: bad charset");
        }
        setContent(b);
        calcExtraLen();
    }

    private void integerInit(int tag, byte[] bytes,
            boolean isNegative) {
        // Drops leading sign-extension bytes: a leading 00 when the next byte's high bit is clear,
        // a leading FF when it is set. At least one byte stays; e.g. -129 (FF FF FF 7F) keeps FF
        // 7F and -128 keeps 80.
        int blen = bytes.length;
        int sign = 0;
        int ext = 0;
        if (isNegative) {
            sign = 0x80;
            ext = 0xFF;
        }
        int i = 0;
        for (; i < blen - 1 && bytes[i] == (byte) ext && (
            bytes[i + 1] & 0x80) == sign; ++i) {
        }
        bytesInit(tag, bytes, i, blen - i);
    }

    private void dateInit(int tag, Date date, int cnv) {
        String d = null;
        switch (cnv) {
        case GENERALIZED_TIME:
            SimpleDateFormat genDf = new SimpleDateFormat(GEN_DATE_FORMAT);
            genDf.setTimeZone(UTC);
            d = genDf.format(date);
            // Index 17 is the last millisecond digit of yyyyMMddHHmmss.SSS'Z'. Trailing fraction
            // zeros are dropped. If all three are zero, i stops at the dot at 14 and is moved to
            // 13 so the dot goes too: .500 becomes .5Z and .000 becomes just Z after the seconds.
            int i = 17;
            for (; d.charAt(i) == '0'; --i) {
            }
            if (i == 14) {
                i = 13;
            }
            if (i < 17) {
                d = d.substring(0, i + 1) + 'Z';
            }
            break;
        case UTC_TIME:
            SimpleDateFormat utcDf = new SimpleDateFormat(UTC_DATE_FORMAT);
            utcDf.setTimeZone(UTC);
            // UTCTime is written with a two-digit year, seconds and Z, never a fraction.
            d = utcDf.format(date);
            break;
        default:
            throw new IllegalArgumentException();
        }
        // GENERALIZED_TIME has the value 0, the same as DEFAULT_CNV, so the text is stored as
        // ISO-8859-1 bytes.
        stringInit(tag, d, GENERALIZED_TIME);
    }

    private void calcExtraLen() {
        int tag0 = tag & ~CLASS_MASK_32;
        int tagLen;
        // One tag byte for numbers under 31, then one more per 7 bits, matching placeBase128; e.g.
        // 200 needs 3.
        if (tag0 < TAG_MASK) {
            tagLen = 1;
        } else if (tag0 < 0x80) {
            tagLen = 2;
        } else if (tag0 < 0x4000) {
            tagLen = 3;
        } else if (tag0 < 0x200000) {
            tagLen = 4;
        } else {
            tagLen = 5;
        }
        int lenLen;
        // Short form under 128; otherwise one count byte plus the bytes placeBase256 writes, so
        // 300 needs 3. A negative, indefinite length falls in the first case: one byte for 0x80.
        if (contentLen < 0x80) {
            lenLen = 1;
        } else if (contentLen < 0x100) {
            lenLen = 2;
        } else if (contentLen < 0x10000) {
            lenLen = 3;
        } else if (contentLen < 0x1000000) {
            lenLen = 4;
        } else {
            lenLen = 5;
        }
        extraLen = tagLen + lenLen;
    }

    /**
     * Sets the content byte array (not copied) and the content length.
     */
    private void setContent(byte[] value) {
        // Not copied; callers pass a fresh array. Null or empty maps to the shared EMPTY_BYTES.
        content = value != null && value.length > 0 ?
            value : EMPTY_BYTES;
        contentLen = content.length;
    }

    /**
     * Sets the content Der array (not copied) and its content length.
     * A trailing end mark makes the length negative (indefinite length).
     */
    private void setContent(Der[] value) {
        if (value == null || value.length == 0) {
            value = EMPTY_DERS;
        }
        int len = value.length;
        int nestedLen = 0;
        int posEndMark = -1;
        // Sums each child's full encoding, using the absolute length for indefinite children.
        for (int i = 0; i < len; ++i) {
            Der v = value[i];
            nestedLen += v.extraLen + (v.contentLen < 0 ?
                     - v.contentLen : v.contentLen);
            // The first child shaped like END_MARK (universal tag 0, primitive, empty) counts. It
            // marks indefinite length only if it is the last child, and is then replaced by the
            // shared END_MARK.
            if (posEndMark == -1 && v.tag == 0 && v.
                contentLen == 0 && v.constructs == null) {
                posEndMark = i;
            }
        }
        if (posEndMark >= 0 && posEndMark == len - 1) {
            value[posEndMark] = END_MARK;
            contentLen = -nestedLen;
        } else {
            contentLen = nestedLen;
        }
        constructs = value;
    }

    /**
     * Retrieves the string conversion by tag value.  Returns
     * DEFAULT_CNV for tags without a specific conversion.
     */
    private static int cnvFromTag(int tag) {
        int cnv = DEFAULT_CNV;
        // Class bits are ignored, so a context tag numbered 0x0C also converts as UTF-8.
        switch (tag & ~CLASS_MASK_32) {
        case UTF8_STRING_TYPE:
            cnv = UTF8_CNV;
            break;
        case OBJECT_IDENTIFIER_TYPE:
            cnv = OID_CNV;
            break;
        case RELATIVE_OID_TYPE:
            cnv = RELATIVE_OID_CNV;
            break;
        }
        return cnv;
    }

    // // // // // // // // // // // // // // // // // // //
    // Static helper functions.
    // // // // // // // // // // // // // // // // // // //

    private static byte[] convertOID(String value) {
        // Needs at least two arcs: the first 0 to 2 and the second at most 39 under roots 0 and 1,
        // combined into one base-128 number 40 * v1 + v2; e.g. "1.2.840" encodes as 2A 86 48.
        // Non-numeric arcs throw NumberFormatException, a subclass of IllegalArgumentException.
        int p1 = value.indexOf('.');
        int len = value.length();
        if (p1 <= 0 || p1 == len - 1) {
            throw new IllegalArgumentException();
        }
        int v1 = Integer.parseInt(value.substring(0, p1));
        if (v1 > 2) {
            throw new IllegalArgumentException();
        }
        int p2 = value.indexOf('.', p1 + 1);
        if (p2 < 0) {
            p2 = len;
        }
        int v2 = Integer.parseInt(value.substring(p1 + 1, p2));
        if (v2 > 39 && v1 < 2) {
            throw new IllegalArgumentException();
        }
        int v = 40 * v1 + v2;
        return p2 >= len ? convertRelativeOID(Integer.toString(v), -1
            ) : convertRelativeOID(value.substring(p2 + 1),
                v);
    }

    private static byte[] convertRelativeOID(String value,
            int first2) {
        // Each arc takes at most five bytes, and the whole encoding must fit in these 512 bytes.
        byte[] b0 = new byte[512];
        int len = value.length();
        int i = 0;
        // first2 is -1 for a relative OID; otherwise it is the combined first arc value from
        // convertOID.
        if (first2 >= 0) {
            i = placeBase128(first2, b0, 0);
        }
        int p1 = 0;
        do {
            int p2 = value.indexOf('.', p1);
            if (p2 < 0) {
                p2 = len;
            } else if (p2 == p1 || p2 >= len - 1) {
                throw new IllegalArgumentException();
            }
            int v = Integer.parseInt(value.substring(p1, p2));
            p1 = p2 + 1;
            i = placeBase128(v, b0, i);
        } while (p1 < len);
        byte[] b = new byte[i];
        System.arraycopy(b0, 0, b, 0, i);
        return b;
    }

    /**
     * Writes a non-negative value as base-128 digits with continuation
     * bits and returns the position after the last byte written.
     */
    private static int placeBase128(int value, byte[] bytes, int i) {
        // Each 7-bit group takes one byte, with the high bit set on all but the last; e.g. 840
        // becomes 86 48 and 0 becomes a single 00.
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        byte[] b = new byte[5];
        b[4] = (byte) (value & 127);
        value >>= 7;
        int j = 4;
        for (; value > 0; value >>= 7) {
            b[--j] = (byte) (value & 127 | 128);
        }
        int len = 5 - j;
        System.arraycopy(b, j, bytes, i, len);
        return i + len;
    }

    /**
     * Writes a non-negative value as big-endian base-256 bytes and
     * returns the position after the last byte written.
     */
    private static int placeBase256(int value, byte[] bytes, int i) {
        // Always writes at least one byte; e.g. 300 becomes 01 2C.
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        byte[] b = new byte[4];
        int j = 4;
        do {
            b[--j] = (byte) (value & 255);
            value >>= 8;
        } while (value > 0);
        int len = 4 - j;
        System.arraycopy(b, j, bytes, i, len);
        return i + len;
    }

    private static String OIDToString(byte[] bytes,
            boolean isRelative) {
        StringBuffer buf = new StringBuffer();
        if (bytes != null) {
            int len = bytes.length;
            if (len > 0) {
                int i = 0;
                while (i < len) {
                    // For a relative OID the first arc gets no leading dot.
                    if (i > 0) {
                        buf.append('.');
                    }
                    int n = 0;
                    int x;
                    do {
                        x = bytes[i++] & 255;
                        n = (n << 7) + (x & 127);
                    } while ((x & 128) != 0 && i < len);
                    // The first number of an absolute OID holds two arcs, 40 * v1 + v2 with v1 at
                    // most 2; e.g. 2A gives "1.2" and 88 37 gives "2.999".
                    if (!isRelative && buf.length() == 0) {
                        int v1 = Math.min(n / 40, 2);
                        buf.append(v1).append('.');
                        n -= 40 * v1;
                    }
                    buf.append(n);
                }
            }
        }
        return buf.toString();
    }

    // // // // // // // // // // // // // // // // // // //
    // Standard utility methods.
    // // // // // // // // // // // // // // // // // // //

    /**
     * Zeroes the content byte array and drops it, or disposes
     * the nested objects and drops the array holding them.
     */
    public void dispose() {
        // Primitive bytes are zeroed before being dropped; a constructed object disposes each
        // child. Afterwards content and constructs are both null, so getContent returns null and
        // the object equals no other Der.
        if (content != null) {
            Arrays.fill(content, 0, content.length,
                (byte) 0);
            content = null;
        } else if (constructs != null) {
            // The shared END_MARK of an indefinite length is left as it is.
            for (int i = 0; i < constructs.length; ++i) {
                if (constructs[i] != END_MARK) {
                    constructs[i].dispose();
                }
                constructs[i] = null;
            }
            constructs = null;
        }
    }

    /**
     * Returns true if the tag value and the contents are the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Der) {
            Der that = (Der) obj;
            if (this == that) {
                return true;
            }
            // A primitive and a constructed object never compare equal. Children are compared with
            // this equals in turn.
            if (this.tag != that.tag ||
                this.contentLen != that.contentLen) {
                return false;
            }
            if (this.content != null && that.content != null)
            {
                return Arrays.equals(this.content, that.content);
            }
            if (this.constructs != null && that.constructs != null) {
                return Arrays.equals(this.constructs, that.constructs);
            }
        }
        return false;
    }

    /**
     * Returns a hash code for this object.
     */
    @Override
    public int hashCode() {
        // Seeded with tag + 123, then multiplied by 31 per content byte or 37 per child hash;
        // children cache their own hashes.
        if (hash == 0) {
            hash = tag + 123;
            if (content != null) {
                for (int i = 0; i < content.length; ++i) {
                    hash = 31 * hash + content[i];
                }
            } else if (constructs != null) {
                for (int i = 0; i < constructs.length; ++i) {
                    hash = 37 * hash + constructs[i].hashCode();
                }
            }
        }
        return hash;
    }

    /**
     * Returns a deep copy of the object.
     */
    @Override
    public Object clone() {
        if (content != null) {
            // Der(tag, content) copies the bytes.
            return new Der(tag, content);
        }
        if (constructs != null) {
            Der[] c = new Der[constructs.length];
            for (int i = 0; i < constructs.length; ++i) {
                c[i] = (Der) constructs[i].clone();
            }
            // A cloned end mark is a new Der(0), which setContent recognises and replaces with the
            // shared END_MARK, so indefinite length survives the copy.
            return new Der(tag, c);
        }
        // Reached only after dispose; the clone is an empty primitive with the same tag.
        return new Der(tag);
    }
}
