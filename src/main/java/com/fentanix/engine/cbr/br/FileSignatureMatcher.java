package com.fentanix.engine.cbr.br;

import java.util.List;

/**
 * Matches magic number signatures against the leading bytes of a data stream.
 */
public class FileSignatureMatcher {

	/**
	 * Match the data against a specific signature
	 */
	public static boolean match(byte[] data, MagicNumber s ) {
		
		// The check keeps the loop below inside the data: a signature at offset 4 with 3 bytes
		// needs at least 7 bytes of data, or the match fails.
		if (data.length < s.getStart() + s.getLength()) {
			return false;
		}

		boolean matches = true;
		final int signatureLength = s.getLength();
		final int startPosition = s.getStart();
		for (int i = 0; i < signatureLength; i++) {
			if (s.getSignature()[i] != data[startPosition + i]) {
				matches = false;
				break;
			}
		}
		return matches;
	}
	
	/**
	 * Match the data against a collection of known signatures.
	 * Returns the first signature at offset 0 whose length equals the longest matching prefix of the
	 * data, else the first signature at a later offset that matches there, or null.
	 */
	public static MagicNumber match (byte[] data, Trie signatures) {
		
		// Prefixes are never longer than the longest signature or the data. With empty data the
		// loop does not run and the result is null.
		int maxSignatureLength = Math.min(signatures.getMaxWordLength(), data.length);
		
		for (int i = 0; i < maxSignatureLength; i++) {
			// try prefixes of the data from the longest down to a single byte
			byte[] searchArray = new byte[maxSignatureLength - i];
			System.arraycopy(data, 0, searchArray, 0, maxSignatureLength - i);
			final List<MagicNumber> result = signatures.getWords(searchArray);
			if (result.size() > 0) {
				for (MagicNumber m_number : result ) {
					// Only a signature whose whole byte array is exactly this prefix length is
					// accepted.
					if (m_number.getStart() == 0 && m_number.getSignature().length == searchArray.length) {
						return m_number;
					}
				}
			}
		}
		
		for (MagicNumber m_number : signatures.getWords(new byte[0])) {
			if (m_number.getStart() > 0 && match(data, m_number)) {
				return m_number;
			}
		}
		return null;
	}

}
