/*
 * Identifies one cached element by object store id bytes, object id bytes and a sequence number;
 * ElementAnalyzer uses it for element-state lookups. Equality and hashing compare array contents,
 * not references. Ordering goes by store id, then object id, then sequence number, with bytes
 * compared as unsigned values. The arrays are kept by reference, not copied.
 */
package com.fentanix.engine.content.cache;

import java.util.Arrays;

/**
 * Key identifying a cached element by object store id, object id and sequence number.
 *
 */
class ElementKey implements Comparable
{
   private byte[] osIdBytes;
   private byte[] objIdBytes;
   private int seqNo;
   /**
    * Lazily computed hash; 0 means it has not been computed yet.
    */
   private int hash;

   ElementKey( byte[] osIdBytes, byte[] objIdBytes, int seqNo )
   {
      this.osIdBytes = osIdBytes;
      this.objIdBytes = objIdBytes;
      this.seqNo = seqNo;
      this.hash = 0;
   }

   byte[] getObjectStoreIdBytes()
   {
      return this.osIdBytes;
   }

   byte[] getObjectIdBytes()
   {
      return this.objIdBytes;
   }

   int getSequenceNumber()
   {
      return this.seqNo;
   }

   /**
    * A combined hash that is itself 0 is recomputed on every call. Example: two null arrays hash
    * to 0, so seqNo 3 gives 0 ^ 0 ^ 3 = 3.
    */
   public int hashCode()
   {
      // Computed lazily and cached.
      if ( this.hash == 0 )
      {
         int h = ( hashCode( this.osIdBytes ) );
         h ^= ( hashCode( this.objIdBytes ) );
         h ^= (this.seqNo);
         this.hash = h;
      }
      return this.hash;
   }

   public boolean equals( Object otherKey )
   {
      if ( otherKey == this )
      {
         return true;
      }
      // Use instanceof rather than a null check in order to
      // make sure that the input object is of the proper type.
      if ( !( otherKey instanceof ElementKey ) )
      {
         return false;
      }
      ElementKey key2 = (ElementKey) otherKey;
      return ( Arrays.equals( this.osIdBytes, key2.osIdBytes ) && Arrays.equals( this.objIdBytes, key2.objIdBytes ) && this.seqNo == key2.seqNo );
   }

   /**
    * Non-ElementKey arguments raise IllegalArgumentException, and the byte comparison raises
    * IllegalStateException for null arrays or arrays of different lengths, so only keys with
    * matching id lengths can be ordered.
    */
   public int compareTo( Object arg )
   {
      if ( !( arg instanceof ElementKey ) )
      {
         throw new IllegalArgumentException();
      }
      if ( arg == this )
      {
         return 0;
      }
      ElementKey argKey = (ElementKey) arg;

      int cmp = compareTo( this.osIdBytes, argKey.osIdBytes );
      if ( cmp != 0 )
      {
         return cmp;
      }
      cmp = compareTo( this.objIdBytes, argKey.objIdBytes );
      if ( cmp != 0 )
      {
         return cmp;
      }
      if ( this.seqNo != argKey.seqNo )
      {
         return this.seqNo < argKey.seqNo ? -1 : 1;
      }
      return 0;
   }

   /**
    * Uses the same base-31 polynomial as Arrays.hashCode(byte[]), and null gives 0. Example: {1,
    * 2} gives 31*(31*1+1)+2 = 994.
    */
   static int hashCode( byte[] bytes )
   {
      if ( bytes == null )
      {
         return 0;
      }

      int code = 1;
      for ( int i = 0; i < bytes.length; i++ )
      {
         code = 31 * code + (int) bytes[i];
      }
      return code;
   }

   static int compareTo( byte[] bytes1, byte[] bytes2 )
   {
      if ( bytes1 == null
            || bytes2 == null )
      {
         throw new IllegalStateException();
      }
      if ( bytes1.length != bytes2.length )
      {
         throw new IllegalStateException();
      }
      for ( int i = 0; i < bytes1.length; i++ )
      {
         // Mask with 0xFF so the bytes compare as unsigned values.
         int cmp = ( bytes1[i] & 0xFF ) - ( bytes2[i] & 0xFF );
         if ( cmp != 0 )
         {
            // Example: 0x80 against 0x7F compares 128 with 127 and returns 1, where signed bytes
            // would have given -128 < 127.
            return cmp < 0 ? -1 : 1;
         }
      }
      return 0;
   }

}
