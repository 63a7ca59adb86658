package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.Crypto;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UTF8Helper;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.context.ServerCallContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.crypto.spec.SecretKeySpec;

/*
 * builds and decodes encrypted, checksummed identity tokens
 * carrying the issue date, lifespan, user short name and a
 * generated symmetric key.
 */
public class P8IdentityToken
{
	// trace info
	protected static final Logger logger = Logger.getLogger(P8IdentityToken.class, SubSystem.Security);
	
	public static final int DEFAULT_LIFESPAN = 1440;
	
	// version number of identity token
	public static final byte VERSION_NUMBER = 0x01;
	
	public P8IdentityToken()
	{
		// sets issueDate to now
		issueDate = getNetworkTimeString();
		
		// sets lifeSpan
		lifeSpan = Integer.toString(DEFAULT_LIFESPAN);

		// generate random encryption key
		Kab = generateKab();
		
		// get the current call context
		ServerCallContext scc = CallState.getCallContext();
		// get the security context from this
		SecurityContext sc = scc.getSecurityContext();
		// get the shortname of the current user.
		name = sc.getShortName();
	}

	public P8IdentityToken(byte[] Kbc, byte[] token)
	{
		decodeToken(Kbc, token);
	}
	
	public String getIssueDate()
	{
		return issueDate;
	}
	
	public String getLifeSpan()
	{
		return lifeSpan;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getKab()
	{
		return Kab;
	}

	protected String issueDate = null;
	protected String lifeSpan = null;
	protected String Kab = null;
	protected String name = null;
	protected byte versionNumber = -1;
	
	public static String getNetworkTimeString()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// ensure UTC since "Z" means UTC time
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Java is accurate to millis, token has required accuracy only to second, 
		// so drop that...
		return sdf.format(new Date());
		
	}
	
	public static String hexEncode(byte[] input)
	{
		StringBuffer sb = new StringBuffer();
		String oneByte;
		
		for( int i = 0; i < input.length; i++)
		{
			oneByte = Integer.toHexString(input[i] & 0xff);
			
			if ( 1 == oneByte.length() )
				sb.append('0');
			
			sb.append(oneByte);
		}
		
		return sb.toString();
		

	}
	
	/**
	 * generate random bits for a symmetric key
	 * @return the generated key
	 */
	protected static String generateKab()
	{
		Crypto   c = new Crypto();
		c.init(PeApiKac.getDesc(), PeApiKac.getVectorLength()*8);
		c.generateSymmetricKey();
		return hexEncode(c.getKey().getEncoded());
	}
	
	/**
	 * take the individual components and produce a formatted token string
	 * @return the formatted string
	 */
	protected String getTokenString()
	{
		StringBuffer sb = new StringBuffer();
		
		// 1) setup the elements in order
		// comma-separated
		sb.append(issueDate).append(',');
		sb.append(lifeSpan).append(',');
		sb.append(name).append(',');
		// trace before the key is appended so the key is not logged
		if ( logger.isSummaryTraceEnabled() )
		{
			logger.traceSummary("P8IdentityToken=" + sb.toString());
		}
		sb.append(Kab);
		
		return sb.toString();
	}
	
	protected static final byte[] COMMA = { ',' };
	/**
	 * generate a checksum for the data passed and prepend it
	 * @param encodedToken the data to checksum
	 */
	protected byte[] prependChecksum(byte[] encodedToken)
	{
		// 2) calc CRC32 of the string-encoded IDENTITY token
		CRC32 crc = new CRC32();
		crc.update(encodedToken);

		// the CRC32 as a decimal UTF-8 string, then a comma, then the data
		byte[] encodedCheckSum = UTF8Helper.encode(Long.toString(crc.getValue()));
		
		return concatenate(encodedCheckSum, COMMA, encodedToken);
	}
	
	protected String getIdentityKeyString()
	{
		StringBuffer sb = new StringBuffer();
		
		// comma separated
		sb.append(Kab).append(',');
		sb.append(name);

		return sb.toString();		
	}
	
	protected byte[] prependVersionNumber(byte[] token)
	{
		// make byte array longer by 1
		byte[] result = new byte[token.length + 1];
		
		// copy bytes from one array to the other at an offset of 1 byte
		System.arraycopy(token, 0, result, 1, token.length);
		
		// now set bytes[0] to the version number
		result[0] = VERSION_NUMBER;
		
		return result;
	}
	
	public byte[] getToken(byte[] Kbc)
	{
		// get the string of packaged values
		byte[] encodedIdentityToken = UTF8Helper.encode(getTokenString());
		
		// generate CRC and prepend it
		byte[] checksummedIdentityToken = prependChecksum(encodedIdentityToken);
	
		// encrypt it and get the data
		byte[] encryptedIdentityToken = encrypt(Kbc, checksummedIdentityToken);
		
		// UTF-8 encoded identity key
		byte[] encodedIdentityKey = UTF8Helper.encode(getIdentityKeyString());
		
		// 1) cat the IDENTITY_KEY and IDENTITY_TOKEN together, comma separated
		byte[] concatenatedToken = concatenate(encodedIdentityKey, COMMA, encryptedIdentityToken);
		// calc CRC and prepend it
		byte[] checksummedToken = prependChecksum(concatenatedToken);
		// encrypt the thing with preagreed key Kac.
		byte[] encryptedToken = encrypt( PeApiKac.getVector(), checksummedToken);		
		// prepend the version number to the binary data
		byte[] versionedToken = prependVersionNumber(encryptedToken);
		
		return versionedToken;
	}
	
	protected void decodeToken(byte[] Kbc, byte[] versionedToken)
	{
		byte[] encryptedToken = validateVersionNumber(versionedToken);
		byte[] checksummedToken = decrypt(PeApiKac.getVector(), encryptedToken);
		byte[] concatenatedToken = validateChecksum(checksummedToken);
		
		// find the 2nd comma
		int commaPos = findNthCommaPosition(2, concatenatedToken);
		
		byte[] encodedIdentityKey = subArray(concatenatedToken, 0, commaPos);
		byte[] encryptedIdentityToken = subArray(concatenatedToken, commaPos + 1, concatenatedToken.length - commaPos -1 );

		// the result is not used, since the identity key is sent in the clear
		UTF8Helper.decodeString(encodedIdentityKey);
		
		byte[] checksummedIdentityToken = decrypt(Kbc, encryptedIdentityToken);
		byte[] encodedIdentityToken = validateChecksum(checksummedIdentityToken);
		
		String identityTokenString = UTF8Helper.decodeString(encodedIdentityToken);
		
		// there should be 3 commas separating the 4 values that we expect in a tokenString
		String[] tokenParts = identityTokenString.split(",");
		
		if ( 4 != tokenParts.length )
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
					new Object[] {"token decoding error: want 4 comma-separated values: " + identityTokenString } );

		issueDate = tokenParts[0];
		lifeSpan = tokenParts[1];
		name = tokenParts[2];
		Kab = tokenParts[3];
	}
	
	// util to print buffer in hex and ascii
	public static void printHex(String msg, byte[] buf)
	{
		
		System.out.println(msg + ": " + hexEncode(buf));
		System.out.print(msg + ": ");
		char cur;
		
		for ( int i = 0; i < buf.length; i++)
		{
			cur = (char)buf[i];
			
			System.out.print( " " + ((32 <= cur) && (126 >= cur) ? cur : '.'));
		}
		
		System.out.println(" ");
	}
	
	protected byte[] validateVersionNumber(byte[] token)
	{
		versionNumber = token[0];
		
		if ( versionNumber != VERSION_NUMBER )
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
					new Object[] {"version number mismatch: expected " + VERSION_NUMBER + " got " + versionNumber } );

		// create byte array at length - 1
		byte[] result = new byte[token.length - 1];
		// position 0 was the version number
		// deleted, so take 1 off the length
		// and copy into the result
		System.arraycopy(token, 1, result, 0, token.length - 1);
		return result;
	}
	
	protected byte[] validateChecksum(byte[] checksummedData)
	{
		// the bytes before the first comma are the checksum for the rest of the data in the array
		
		// find the 1st comma
		int commaPos = findNthCommaPosition(1, checksummedData);
		
		byte[] encodedChecksum = subArray(checksummedData, 0, commaPos);
		byte[] encodedData = subArray(checksummedData, commaPos + 1, checksummedData.length - commaPos -1 );
		
		CRC32 crc = new CRC32();
		crc.update(encodedData);
		
		String checkSumString = UTF8Helper.decodeString(encodedChecksum);
		long expectedCheckSum = Long.decode(checkSumString);
		
		if (expectedCheckSum != crc.getValue())
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
					new Object[] {"checksum mismatch: expected " + expectedCheckSum + " got " + crc.getValue() } );		
		
		return encodedData;
	}
	
	public static SecretKeySpec decodeEncryptionKey(byte[] encodedKey)
	{
		SecretKeySpec		ks = null;
		
		String algorithm = PeApiKac.getDesc().split("/")[0];

		// create the key from the encoded byte array and the algorithm
		try {
			ks = new SecretKeySpec(encodedKey, algorithm);
		} catch (Exception e) {
			throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
	
		return ks;
	}		
	
	public static byte[] encrypt(byte[] encodedKey, byte[] plainText)
	{
		// convert the encodedKey back into a SecretKeySpec object
		return Crypto.encryptBytes(PeApiKac.getDesc(), decodeEncryptionKey(encodedKey), plainText);
	}
	
	/**
	 * decrypt the passed data
	 * @param encodedKey the encryption key in binary form
	 * @param cipherText the encrypted data.
	 * @return the decrypted bytes
	 */
	public static byte[] decrypt(byte[] encodedKey, byte[] cipherText)
	{
		return Crypto.decryptBytes(PeApiKac.getDesc(), decodeEncryptionKey(encodedKey), cipherText);
	}
	
	
	// return the array position of the nth comma, or of the last comma found if there are fewer
	protected int findNthCommaPosition(int n, byte[] data)
	{
		int commaPos = -1;
		int commasFound = 0;
		
		for (int i = 0; (i < data.length) && (commasFound < n) ; i++)
		{
			// start from the beginning
			if ( (int)',' == (int)data[i] )
			{
				commaPos = i;
				commasFound++;
			} 
		}

		// panic if not found
		if ( -1 == commaPos )
		{
			System.out.println("Could not find position of comma number " + n);
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
					new Object[] { "could not find position of comma number " + n} );
		}
		
		return commaPos;
	}	
	
	protected byte[] concatenate(byte[] array1, byte[] array2, byte[] array3)
	{
		byte[] result = new byte[array1.length + array2.length + array3.length];
		
		int pos = 0;
		
		System.arraycopy(array1, 0, result, pos, array1.length);
		pos += array1.length;
		System.arraycopy(array2, 0, result, pos, array2.length);
		pos += array2.length;
		System.arraycopy(array3, 0, result, pos, array3.length);
		
		return result;
	}

	protected byte[] subArray(byte[] in, int start, int length)
	{
		byte[] result = new byte[length];
		System.arraycopy(in, start, result, 0, length);
		return result;
	}
	
}
