package com.fentanix.engine.cbr.br;

/**
 * A magic number file type signature
 *
 */
public class MagicNumber {

	/**
	 * System name for the file type
	 */
	private String name = null;
	
	/**
	 * MIME type for the signature
	 */
	private String mimeType = null;
	
	/**
	 * Signature bytes, matched starting at the start offset
	 */
	private byte[] signature = null;
	
	/**
	 * Offset in the data where the signature must begin. Defaults to 0.
	 */
	private int start = 0;
	
	public MagicNumber() {
	}
	
	/**
	 * Create a signature. The length argument is not used; the length comes from the signature array.
	 */
	public MagicNumber(String name, byte[] signature, int start, int length) {
		this.name = name;
		this.signature = signature;
		this.start = start;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setMimeType(String mime) {
		this.mimeType = mime;
	}
	
	public String getMimeType() {
		return this.mimeType;
	}
	
	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Signature string must be in the form of hex values separated by spaces, no leading 0x
	 */
	public void setSignature(String signature) {
		// The string is split on single spaces, so "4D 5A" gives two bytes. A doubled space gives
		// an empty token, and parseInt throws NumberFormatException.
		String[] hexes = signature.split(" ");
		this.signature = new byte[hexes.length];
		for (int i = 0; i < hexes.length; i++) {
			this.signature[i] = (byte)Integer.parseInt(hexes[i], 16);  // parsed as int so values above 0x7f wrap into the byte range
		}
	}

	public int getStart() {
		return start;
	}

	public void setStart(String start) {
		// Throws NumberFormatException if the text is not a decimal integer.
		this.start = Integer.parseInt(start);
	}
	/**
	 * Length of the signature byte array
	 */
	public int getLength() {
		// Throws NullPointerException when no signature has been set, as after the no-argument
		// constructor.
		return signature.length;
	}
}
