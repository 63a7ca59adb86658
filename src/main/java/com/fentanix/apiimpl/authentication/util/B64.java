package com.fentanix.apiimpl.authentication.util;

import java.util.Base64;

/**	Base64 (standard alphabet, padded, no line breaks) conversion of byte
	arrays to and from characters.
*/
public class B64
{
	private B64()
	{
	}

	/**	Encode bytes as base64 characters.
	*/
	public static char[] encodeToChars( byte[] bytes )
	{
		return encodeToString( bytes ).toCharArray();
	}

	/**	Encode bytes as a base64 string.
	*/
	public static String encodeToString( byte[] bytes )
	{
		return Base64.getEncoder().encodeToString( bytes );
	}

	/**	Decode base64 characters. Whitespace, such as line breaks, is skipped.
		@return the bytes, or null if the input is null or not base64.
	*/
	public static byte[] decodeToBytes( char[] chars )
	{
		if( chars == null ) return null;

		byte[] in = new byte[ chars.length ];
		int len = 0;
		for( int i=0; i<chars.length; i++ )
		{
			char c = chars[i];
			if( Character.isWhitespace( c ) ) continue;
			// A character outside ASCII cannot be base64.
			if( c > 0x7F ) return null;
			in[len++] = (byte) c;
		}

		byte[] text = new byte[ len ];
		System.arraycopy( in, 0, text, 0, len );
		// The copies hold the credential's text, so they are cleared after use.
		for( int i=0; i<in.length; i++ ) in[i] = 0;
		try
		{
			return Base64.getDecoder().decode( text );
		}
		catch( IllegalArgumentException e )
		{
			return null;
		}
		finally
		{
			for( int i=0; i<text.length; i++ ) text[i] = 0;
		}
	}

	/**	Decode a base64 string. Whitespace, such as line breaks, is skipped.
		@return the bytes, or null if the input is null or not base64.
	*/
	public static byte[] decodeToBytes( String str )
	{
		if( str == null ) return null;
		return decodeToBytes( str.toCharArray() );
	}
}
