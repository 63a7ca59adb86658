package com.fentanix.engine.cbr.br;

/**
 * Check for presence of a string within a byte array
 * This is useful to figure out if a text file might be one we can read
 *
 */
public class PatternFinder {

	/**
	 * Case-insensitive search of the whole byte array for a string pattern.
	 * @param data - the array of searchable data
	 * @param pattern - the string to match
	 */
	public static boolean match(byte[] data, String pattern) {
		return match(data, pattern, data.length);
	}
		
		
	/**
	 * Case-insensitive search of an array of bytes for a string pattern.
	 * Only the first maxSize bytes are searched; the pattern must lie entirely within them.
	 * @param data - the array of searchable data
	 * @param pattern -XML, XHTML etc
	 * @param maxSize - number of bytes to search
	 */
	public static boolean match(byte[] data, String pattern, int maxSize) {
		maxSize = Math.min(data.length, maxSize);

		// An empty pattern makes charAt(0) throw StringIndexOutOfBoundsException whenever there is
		// data to scan.
		pattern = pattern.toLowerCase();

		for (int i = 0; i < maxSize; i++) {
			// Each byte is widened to char on its own. Bytes above 0x7F never match ASCII pattern
			// characters, and multi-byte text is not decoded.
			char firstCandidate = Character.toLowerCase((char) data[i]);
			if (firstCandidate == pattern.charAt(0)) {
				boolean flag = true;
				for (int j = 1; j < pattern.length(); j++) {
					// If this candidate runs past maxSize, no later start can fit either, so the
					// search ends.
					if ((i + j) >= maxSize) {
						return false;
					}
					// After a mismatch the scan resumes at the next byte, so overlapping text such
					// as "xxml" still matches "xml".
					if (Character.toLowerCase((char)(data[i + j])) != pattern.charAt(j)) {
						flag = false;
						break;
					}
				}
				if (flag) {
					return true;
				}

			}
		}
		return false;
	}	
}
