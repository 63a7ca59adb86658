/*
 * Turns one page header into bytes in two independent ways: serialize streams each field through
 * its own serialize method with a caller-given character set, while getByteArray concatenates each
 * field's raw bytes into a per-instance buffer. Callers fill the public fields first and then call
 * either method, since neither one reads anything back. Both walk the fields in the same fixed
 * order. serialize replaces null fields with defaults, so running it before getByteArray keeps
 * getByteArray from hitting those nulls. m_byteArray and arrIndex belong to the instance and are
 * reused by every getByteArray call.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataOutputStream;

/**
 * Fixed-size page header: four strings followed by 23 long integers, written by serialize and
 * copied into a 96-byte buffer by getByteArray in the same declared order.
 */
public class FN_IS_Page_Header	{
	/**
	 * Declared before the four strings because instance initializers run in textual order and the
	 * string fields read it.
	 */
	byte[] zeroBytes	=	{0};
	/**
	 * getByteArray fills this buffer. The combined byte lengths of all 27 fields must not exceed
	 * 96, or the copy throws ArrayIndexOutOfBoundsException.
	 */
	byte[] m_byteArray	=	new byte[96];
	/**
	 * All four strings are constructed from the same one-element zeroBytes array object, so each
	 * starts from identical content rather than from a no-argument default.
	 */
	public FN_IS_String type	=	new FN_IS_String(zeroBytes);
	public FN_IS_String cdummy1	=	new FN_IS_String(zeroBytes);
	public FN_IS_String cdummy2	=	new FN_IS_String(zeroBytes);
	public FN_IS_String cdummy3	=	new FN_IS_String(zeroBytes);
	/**
	 * Each long starts as a no-argument FN_IS_LongInteger, and its byte length counts against the
	 * 96-byte buffer. For example, if each string gave 1 byte and each long 4, the total would be
	 * 4 + 23 × 4 = 96 and the buffer would fill exactly.
	 */
	public FN_IS_LongInteger   totalsize =          	new FN_IS_LongInteger();
	public FN_IS_LongInteger   headersize =         	new FN_IS_LongInteger();
	public FN_IS_LongInteger   datasize =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   printsize =          	new FN_IS_LongInteger();
	public FN_IS_LongInteger   filenameoffset =    		new FN_IS_LongInteger();
	public FN_IS_LongInteger   dataoffset =         	new FN_IS_LongInteger();
	public FN_IS_LongInteger   printoffset =        	new FN_IS_LongInteger();
	public FN_IS_LongInteger   fieldoffset =        	new FN_IS_LongInteger();
	public FN_IS_LongInteger   fieldsize =          	new FN_IS_LongInteger();
	public FN_IS_LongInteger   langoffset =         	new FN_IS_LongInteger();
	public FN_IS_LongInteger   langsize =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   magic_fn_char_set =  	new FN_IS_LongInteger();
	public FN_IS_LongInteger   fn_char_set =        	new FN_IS_LongInteger();
	public FN_IS_LongInteger   compression_type =   	new FN_IS_LongInteger();
	public FN_IS_LongInteger   decompressed_length =    new FN_IS_LongInteger();
	/**
	 * ldummy9 through ldummy16 are never read here, yet both methods still emit them, so they fix
	 * the layout size and must stay in place.
	 */
	public FN_IS_LongInteger   ldummy9 =            	new FN_IS_LongInteger();
	public FN_IS_LongInteger   ldummy10 =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   ldummy11 =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   ldummy12 =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   ldummy13 =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   ldummy14 =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   ldummy15 =           	new FN_IS_LongInteger();
	public FN_IS_LongInteger   ldummy16 =           	new FN_IS_LongInteger();

	/**
	 * Write position into m_byteArray, advanced by getByteArray.
	 */
	int arrIndex	=0;
	/**
	 * Writes every field in declaration order; a reader depends on that order, so fields must not
	 * be reordered, added or removed on one side only. A null field is replaced by a default
	 * instance so the field count stays fixed. Null strings get the no-argument FN_IS_String, not
	 * the zeroBytes-based one the initializers use.
	 */
	public void serialize(DataOutputStream dos,String charSetEncoding) throws FN_IS_RPCException {
		// This assignment changes the object itself, so after serialize returns, every field is
		// non-null even if the caller had set it to null.
		if ( type == null ) {
			type = new FN_IS_String();
		}
		// Any FN_IS_RPCException thrown by a field stops serialize at once, and the stream is left
		// holding only the fields written before the failure.
		type.serialize( dos,charSetEncoding);
		if ( cdummy1 == null ) {
			cdummy1 = new FN_IS_String();
		}
		cdummy1.serialize( dos,charSetEncoding);
		if ( cdummy2 == null ) {
			cdummy2 = new FN_IS_String();
		}
		cdummy2.serialize( dos,charSetEncoding);
		if ( cdummy3 == null ) {
			cdummy3 = new FN_IS_String();
		}
		cdummy3.serialize( dos,charSetEncoding);
		if ( totalsize == null ) {
			totalsize = new FN_IS_LongInteger();
		}
		// The first long follows directly after the four strings, with no length or count written
		// between the groups, so the reader has to know the string layout to find it.
		totalsize.serialize(dos,charSetEncoding);
		if ( headersize == null ) {
			headersize = new FN_IS_LongInteger();
		}
		headersize.serialize(dos,charSetEncoding);
		if ( datasize == null ) {
			datasize = new FN_IS_LongInteger();
		}
		datasize.serialize(dos,charSetEncoding);
		if ( printsize == null ) {
			printsize = new FN_IS_LongInteger();
		}
		printsize.serialize(dos,charSetEncoding);
		if ( filenameoffset == null ) {
			filenameoffset = new FN_IS_LongInteger();
		}
		filenameoffset.serialize(dos,charSetEncoding);
		if ( dataoffset == null ) {
			dataoffset = new FN_IS_LongInteger();
		}
		dataoffset.serialize(dos,charSetEncoding);
		if ( printoffset == null ) {
			printoffset = new FN_IS_LongInteger();
		}
		printoffset.serialize(dos,charSetEncoding);
		if ( fieldoffset == null ) {
			fieldoffset = new FN_IS_LongInteger();
		}
		fieldoffset.serialize(dos,charSetEncoding);
		if ( fieldsize == null ) {
			fieldsize = new FN_IS_LongInteger();
		}
		fieldsize.serialize(dos,charSetEncoding);
		if ( langoffset == null ) {
			langoffset = new FN_IS_LongInteger();
		}
		langoffset.serialize(dos,charSetEncoding);
		if ( langsize == null ) {
			langsize = new FN_IS_LongInteger();
		}
		langsize.serialize(dos,charSetEncoding);
		if ( magic_fn_char_set == null ) {
			magic_fn_char_set = new FN_IS_LongInteger();
		}
		magic_fn_char_set.serialize(dos,charSetEncoding);
		if ( fn_char_set == null ) {
			fn_char_set = new FN_IS_LongInteger();
		}
		fn_char_set.serialize(dos,charSetEncoding);
		if ( compression_type == null ) {
			compression_type = new FN_IS_LongInteger();
		}
		compression_type.serialize(dos,charSetEncoding);
		if ( decompressed_length == null ) {
			decompressed_length = new FN_IS_LongInteger();
		}
		// decompressed_length is the last named long. The eight ldummy fields written after it
		// keep the total at 23 longs.
		decompressed_length.serialize(dos,charSetEncoding);
		if ( ldummy9 == null ) {
			ldummy9 = new FN_IS_LongInteger();
		}
		ldummy9.serialize(dos,charSetEncoding);
		if ( ldummy10 == null ) {
			ldummy10 = new FN_IS_LongInteger();
		}
		ldummy10.serialize(dos,charSetEncoding);
		if ( ldummy11 == null ) {
			ldummy11 = new FN_IS_LongInteger();
		}
		ldummy11.serialize(dos,charSetEncoding);
		if ( ldummy12 == null ) {
			ldummy12 = new FN_IS_LongInteger();
		}
		ldummy12.serialize(dos,charSetEncoding);
		if ( ldummy13 == null ) {
			ldummy13 = new FN_IS_LongInteger();
		}
		ldummy13.serialize(dos,charSetEncoding);
		if ( ldummy14 == null ) {
			ldummy14 = new FN_IS_LongInteger();
		}
		ldummy14.serialize(dos,charSetEncoding);
		if ( ldummy15 == null ) {
			ldummy15 = new FN_IS_LongInteger();
		}
		ldummy15.serialize(dos,charSetEncoding);
		if ( ldummy16 == null ) {
			ldummy16 = new FN_IS_LongInteger();
		}
		// At this point all 27 fields have been written in declaration order, and nothing marks
		// the end of the header on the stream.
		ldummy16.serialize(dos,charSetEncoding);
	}

	/**
	 * Appends each field's bytes into m_byteArray in the same order as serialize and returns that
	 * internal buffer. Unlike serialize, it has no null checks, so a field set to null causes a
	 * NullPointerException. Strings use getByteString and integers use getByteArray.
	 */
	public byte[] getByteArray() {
		// Each call restarts at offset 0 because arrIndex is kept between calls. Without this
		// reset, a second call after a full 96-byte write would start at index 96 and throw on its
		// first copy.
		arrIndex	=	0;
		// No character set is passed here, so these string bytes come from getByteString alone and
		// can differ from what serialize writes for the same field.
		byte arr[]=type.getByteString();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	cdummy1.getByteString();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	cdummy2.getByteString();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	cdummy3.getByteString();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		// From here on the copies use each integer's getByteArray, so the buffer layout depends on
		// that method's byte width and byte order.
		arr		=	totalsize.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	headersize.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	datasize.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	printsize.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	filenameoffset.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	dataoffset.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	printoffset.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	fieldoffset.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	fieldsize.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	langoffset.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	langsize.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	magic_fn_char_set.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	fn_char_set.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	compression_type.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		// Each loop advances arrIndex by the length of the array it copies, so an earlier field
		// that grows pushes every later field to a higher offset.
		arr		=	decompressed_length.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	ldummy9.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	ldummy10.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	ldummy11.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	ldummy12.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	ldummy13.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	ldummy14.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		arr		=	ldummy15.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		// Last copy, after which arrIndex holds the number of meaningful bytes in the buffer. The
		// returned array is always 96 long regardless of that count.
		arr		=	ldummy16.getByteArray();
		for (int i=0;i<arr.length;i++) {
			m_byteArray[arrIndex++]	=arr[i];
		}
		// The same array object comes back on every call and is never cleared. If a later call
		// writes fewer bytes, the bytes beyond arrIndex still hold values from an earlier call,
		// and any reference a caller kept sees its contents overwritten.
		return m_byteArray;
	}
}
