package com.fentanix.engine.content;

import com.fentanix.api.util.Id;

import java.io.File;

/**
 * This class is used to distribute files among subdirectories so that the number
 * of subdirectories is not overwhelming.  The files are distributed based on
 * the value of the portion of the document GUID.
 */
public class FilenameHash
{
  /**
   * Values for directoryStructure; any other value is handled like DIRSTRUCT_FLAT.
   */
  public static final int DIRSTRUCT_FLAT = 0;
  public static final int DIRSTRUCT_32_BIT = 1;
  public static final int DIRSTRUCT_64_BIT = 2;
  public static final int DIRSTRUCT_128_BIT = 3;

  public static String getRelativePath(Id guid,
                                       int directoryStructure,
                                       int directoriesPerLevel,
                                       int bitsPerLevel)
  {
    // Uses "FN" as the prefix of every directory level.
    return getRelativePath(guid, directoryStructure, directoriesPerLevel, bitsPerLevel, "FN");
  }
  
  public static String getRelativePath(Id guid,
      int directoryStructure,
      int directoriesPerLevel,
      int bitsPerLevel,
      String prefix)
  {
    return getRelativePath(guid.getBytes(), directoryStructure, directoriesPerLevel, bitsPerLevel, prefix);
  }
  
  public static String getRelativePath(byte[] guid,
                                       int directoryStructure,
                                       int directoriesPerLevel,
                                       int bitsPerLevel,
                                       String prefix)
  {
      return getRelativePath(guid, directoryStructure, directoriesPerLevel, bitsPerLevel, prefix, null);
  }
  /**
   * This method will determine a relative path for a file based on the GUID
   * of the reference.
   * @param guid the GUID to use for the hash
   * @param directoryStructure indicates the number of 32 bit blocks of the GUID
   *          to use to calculate the path (one of DIRSTRUCT values)
   * @param directoriesPerLevel the number of subdirectories per level
   * @param bitsPerLevel the number of bits to use at each level
   * @param prefix the string to prepend to the first set of sub-directories.
   * @param location an array which, if non-null, will be used to hold the location of the GUID within the tree.
   * @return a relative path to the file
   */
  public static String getRelativePath(byte[] guid,
                                       int directoryStructure,
                                       int directoriesPerLevel,
                                       int bitsPerLevel,
                                       String prefix,
                                       int[] location)
  {
    int[] id = new int[4];

    // guid needs at least 16 bytes. Bytes 0-3 are read low byte first, bytes 4-7 as two
    // low-byte-first 16-bit halves, and bytes 8-15 in order.
    id[0] = ((guid[3] & 0xFF) << 24) | ((guid[2] & 0xFF) << 16) | ((guid[1] & 0xFF) << 8) | (guid[0] & 0xFF);
    id[1] = ((guid[5] & 0xFF) << 24) | ((guid[4] & 0xFF) << 16) | ((guid[7] & 0xFF) << 8) | (guid[6] & 0xFF);
    id[2] = ((guid[8] & 0xFF) << 24) | ((guid[9] & 0xFF) << 16) | ((guid[10] & 0xFF) << 8) | (guid[11] & 0xFF);
    id[3] = ((guid[12] & 0xFF) << 24) | ((guid[13] & 0xFF) << 16) | ((guid[14] & 0xFF) << 8) | (guid[15] & 0xFF);

    // depending on the directory structure desired, we further hash the ids
    // into one or two ids.
    int valuesInUse = 1;
    switch (directoryStructure)
    {
      case DIRSTRUCT_32_BIT:
        // The int additions wrap on overflow; only the resulting bits matter.
        id[0] += id[1];
        id[0] += id[2];
        id[0] += id[3];
        valuesInUse = 1;
        break;
      case DIRSTRUCT_64_BIT:
        id[0] += id[2];
        id[1] += id[3];
        valuesInUse = 2;
        break;
      case DIRSTRUCT_128_BIT:
        valuesInUse = 4;
        break;
      // Only id[0], the first four bytes unmixed, is used.
      case DIRSTRUCT_FLAT:
      default:
        valuesInUse = 1;
        break;
    }

    // now we have at most 4 integers in id.  Generate an array containing
    // the bits of the relevant integers
    int amountOfBits = valuesInUse * 32;

    // Leftover bits are dropped. For example, 32 bits with bitsPerLevel 10 gives 3 levels and
    // ignores the last 2 bits. A bitsPerLevel of zero throws ArithmeticException.
    int numberOflevels = amountOfBits / bitsPerLevel;

    // Sized for the largest case, 4 values of 32 bits.
    byte[] relevantBits = new byte[128];
    int currentBitNumber = 0;
    for (int idxValue=0; idxValue<valuesInUse; idxValue++)
    {
      // Bits are stored most significant first. The int is sign-extended to long, so bit 31 still
      // tests correctly against this mask.
      long bitMask = 0x80000000L;
      int currentBit = 0;
      for (; currentBit < 32; currentBit++)
      {
        if (0 == (id[idxValue] & bitMask))
        {
          relevantBits[currentBitNumber] = 0;
        }
        else
        {
          relevantBits[currentBitNumber] = 1;
        }
        bitMask = bitMask >> 1;
        currentBitNumber++;
      }
    }

    // compute the directory name
    StringBuffer directoryName = new StringBuffer(256);
    for (int i = 0; i<numberOflevels; i++)
    {
      // The prefix starts every level, not just the first, as in "FN3/FN12/".
      directoryName.append(prefix);

      // Example: bits 1,0,1 with bitsPerLevel 3 give 5. With directoriesPerLevel 4 the level is
      // "FN1" followed by the separator.
      long value = 0L;
      int offset = i * bitsPerLevel;
      for (int count = 0; count < bitsPerLevel; count++)
      {
        value = value << 1;
        value = value | (long) relevantBits[count + offset];
      }
      if (value < 0L)
      {
        value = -1L*value;
      }

      // directoriesPerLevel must be non-zero; non-negative values give names from 0 to
      // directoriesPerLevel - 1.
      directoryName.append(value % directoriesPerLevel);
      directoryName.append(File.separator);
      // When given, location needs at least numberOflevels entries.
      if(location != null){
          location[i] = (int)(value % directoriesPerLevel);
      }
    }

    return directoryName.toString();
  }

}
