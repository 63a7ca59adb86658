package com.fentanix.engine.cbr.br;

import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Determine if a ZIP file is password protected.
 *
 * Walks the local file headers from the start of the stream and checks the
 * encryption bit (bit 0) of each entry's general purpose flags.
 * Entries using a data descriptor (bit 3) cannot be walked, as their sizes
 * are not in the local header.
 *
 */
public class ZipCheck {
	
	/**
	 * Extensive password search.
	 * True if we look for an unencrypted file inside the zip, 
	 * regardless of whether this requires reading the entire zip.
	 * False means that we only check the first file.
	 */
	 protected static boolean extensivePasswordSearch = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.cbr.extensivePasswordSearch", true);
	
	 /**
	  * Local file header signature, read as a 4 byte little-endian value.
	  */
   final static int zipSig  = 0x04034b50;
	  
	private int sig;
	private short gpbFlag;
	private int szCompressed;
	private short lenFName;
	private short lenExtraField;
	
	
	/**
	 * Work out whether the files in the zip are password protected or not.
	 * The stream is closed on return.
	 * @param is - a file stream positioned at offset 0.
	 * @return the result of the check
	 * @throws IOException
	 */
	public ZipCheckResult canExtractFromZip(InputStream is) throws IOException {
		try {
			int nFiles = 0;
			int nPasswordProtected = 0;
			// 30 bytes is the fixed part of a local file header. The file name and extra field
			// follow it.
			final byte[] b = new byte[30]; // big enough for the local header
		
			// If fewer than 30 bytes can be read, the result is an empty zip.
			if (readFully(is, b) < 30) {
				return ZipCheckResult.EMPTY_ZIP;
			}
		
			sig = readInt(b, 0);
		
			while (sig == zipSig) {
				gpbFlag = readShort(b, 6); 
				 
				if ((gpbFlag & 8) == 8) {
					// sizes are in a trailing data descriptor, so the entries can't be walked
					if ((gpbFlag & 1) == 1) {
						nPasswordProtected++;
					}
					nFiles++;
					break;
				}
				
				szCompressed = readInt(b, 18);
				lenFName = readShort(b, 26);
				lenExtraField = readShort(b, 28);
				// Offsets 18, 26 and 28 hold the compressed size, name length and extra field
				// length. Skipping their sum lands on the next local header.
				final long toSkip = ((szCompressed & 0xFFFFFFFFL) + (lenFName & 0xFFFF) + (lenExtraField & 0xFFFF));
		
				final long skipped = skipFully(is, toSkip);
				if (skipped == toSkip) {
					// Only entries that could be skipped in full are counted. A short skip ends
					// the walk without counting that entry.
					if ((gpbFlag & 1) == 1) {
						nPasswordProtected++;
						if (!extensivePasswordSearch) {
							return ZipCheckResult.ALL_FILES_PASSWORD_PROTECTED;
						}
					}
					nFiles++;
					if (readFully(is, b) < 30) { // read the next local header
						break;
					}
					// Any other signature, such as the central directory, ends the loop.
					sig = readInt(b, 0);
				} else {
					break;
				}
			}
			// A zip in which every walked entry is encrypted reports all files protected.
			if (nFiles == 0) {
				return ZipCheckResult.EMPTY_ZIP;
			} else if (nFiles == nPasswordProtected) {
				return ZipCheckResult.ALL_FILES_PASSWORD_PROTECTED;
			} else if (nPasswordProtected > 0) {
				return ZipCheckResult.SOME_FILES_PASSWORD_PROTECTED;
			} else {
				return ZipCheckResult.CAN_EXTRACT_ALL;
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	   /**
	    * Read a 4-byte little endian int.
	    */
	   private int readInt(final byte[] b, final int start) {
	      // Masking with 0xFF stops sign extension. Bytes 50 4B 03 04 give 0x04034b50.
	      return (b[start] & 0x0FF)
	            | ((b[start + 1] & 0x0FF) << 8)
	            | ((b[start + 2] & 0x0FF) << 16)
	            | ((b[start + 3] & 0x0FF) << 24);
	   }

	   /**
	    * Read a 2-byte little endian short.
	    */
	   private short readShort(final byte[] b, final int start) {
	      return (short) ((b[start] & 0x0FF)
	            | ((b[start + 1] & 0x0FF) << 8));
	   }	

	   /**
	    * Read until the buffer is full or the stream ends; returns the bytes read.
	    */
	   private int readFully(final InputStream is, final byte[] b) throws IOException {
	      int n = 0;
	      while (n < b.length) {
	         final int r = is.read(b, n, b.length - n);
	         if (r < 0) {
	            break;
	         }
	         n += r;
	      }
	      return n;
	   }

	   /**
	    * Skip n bytes unless the stream ends first; returns the bytes skipped.
	    */
	   private long skipFully(final InputStream is, final long n) throws IOException {
	      long total = 0;
	      while (total < n) {
	         long s = is.skip(n - total);
	         if (s <= 0) {
	            if (is.read() < 0) {
	               break;
	            }
	            s = 1;
	         }
	         total += s;
	      }
	      return total;
	   }
	
}
