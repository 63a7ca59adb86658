package com.fentanix.engine.content.cache;

import com.fentanix.engine.util.Checksum;
import com.fentanix.engine.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.Arrays;

/**
 * Base class for global and granular control files.
 */
abstract class ControlFile {
	/*
	 * NOTE TO DEVELOPERS: For binary compatibility across releases, the subclass is solely 
	 * responsible for:
	 * 1)  On reading:
	 *      a)  (Special restrictions here to ensure compatibility)  If the current binary version
	 *          is an out-of-date version, read the old fields as appropriate.
	 *      b)  Call the appropriate readField* methods to read fields and set the subclass fields 
	 *          accordingly.
	 * 2)  On saving:  Call the appropriate writeField* methods to save fields
	 * 3)  On checksum creation:  Call the appropriate accumChecksum* methods to accumulate data
	 * 4)  On validation:  Override validateLoadedVersion() and validateLoadedCustomFields() to 
	 *         perform any version specific and subclass specific field validation and default.
	 * 5)  On reset:  Override resetFields() to initialize subclass fields.
	 */
	
	// ------------------------ Constants ------------------------
	private static final int SAVE_BUFFER_ALLOC_LEN = 1024;
    /**
     * The only stored checksum length load accepts. Any other value leaves the checksum null, so
     * validation marks the file invalid.
     */
    private static final int CHECKSUM_LENGTH = 4;
    private static final int CHECKSUM_BUFFER_ALLOC_LEN = 1024;
    // Retrieved from the Checksum class once.
    private static volatile int CHECKSUM_BLOCK_SIZE = 0;
	
	// ------------------------ Instance Fields ------------------------
	private boolean fileValid;
	private boolean dirty;

	// =====================  These fields are persisted in the control file  =====================
	private byte[] checksum;
	private short version;
	private long timestamp;
	// =====================  End of persisted fields  =====================
	
	// When loading or saving, buffer for writing bytes
	private byte[] saveBbArr;
	private ByteBuffer saveBb;
	private RandomAccessFile saveRAF;
	private RandomAccessFile loadRAF;
	private byte[] csumBbArr;
	private ByteBuffer csumBb;
	private Checksum csumSum;
	
	
	// ------------------------ Constructor ------------------------
	
	protected ControlFile() {
		commonInit();
	}
	
	// ------------------------ Public Methods ------------------------
	
	final void reset() {
		resetFields();
	}

	/**
	 * File layout: short checksum length, the checksum bytes, short version, long timestamp, then
	 * subclass fields. Fields are reset first, so a short or unreadable file leaves defaults in
	 * place.
	 */
	final void load(RandomAccessFile f, boolean obtainSharedLock) throws IOException { 
		FileLock lock = null;

		resetFields();

		try
		{
		    if(obtainSharedLock)
	        {
	            // A shared lock over the whole file lets other readers in but keeps out a writer
	            // holding the exclusive lock from save.
	            lock = f.getChannel().lock(0, Long.MAX_VALUE, true);
	        }
	        
	        f.seek(0);
	        // The readField* methods read from this reference, so subclasses can only read during
	        // loadCustomFields.
	        loadRAF = f;
	        
	        short csumLen = readFieldShort();
	        if(csumLen == CHECKSUM_LENGTH)
	        {
	            byte[] csum = new byte[CHECKSUM_LENGTH];
	            readFieldBytes(csum);
	            checksum = csum;
	            
	            version = readFieldShort();
	            
	            timestamp = readFieldLong();
	            
	            // Read in subclass fields.
	            loadCustomFields();
	    
	            // Cleared only after every field was read. validateLoadedFields may set it again.
	            dirty = false;
	            
	            fileValid = true;
	        }
		}
		catch(EOFException ex)
		{
            // Control file could be invalid because we reached early EOF
			getLogger().warn("Control file is invalid because reached early EOF at " + 
			        loadRAF.getFilePointer() + ", file size is: " + loadRAF.length());
		}
		finally
		{
			// The lock is released before validation, which works only on the fields already in
			// memory. Validation runs even after early EOF or another IOException.
			loadRAF = null;
		
    		if(lock != null)
    		{
    			CacheUtil.safeUnlock(lock);
    		}
    		
    	    // Validate fields
    	    validateLoadedFields();
		}
	}
	
	void save(RandomAccessFile f, boolean obtainExclusiveLock)  throws IOException {        
	    save(f, obtainExclusiveLock, true);
	}

	/**
	 * Writes the same layout load reads. With useBuffer false, each field goes straight to the
	 * file.
	 */
	protected final void save(RandomAccessFile f, boolean obtainExclusiveLock, boolean useBuffer)  
	throws IOException { 
		FileLock lock = null;
		try
		{
		    if(obtainExclusiveLock)
	        {
	            lock = f.getChannel().lock(0, Long.MAX_VALUE, false);
	        }
	
	        // Stays false until the sync succeeds, so a save that throws part way leaves the
	        // object reported as invalid.
	        fileValid = false;

	        // Version and timestamp must be final before the checksum is computed, because the
	        // checksum covers both.
	        prepareSave();
	        
	        f.seek(0);
	        // Truncates so a shorter new image leaves no trailing bytes from the previous one.
	        f.setLength(0);		// Reset length
	        saveRAF = f;
	        // Allocate a byte buffer.
	        if(useBuffer)
	        {
	            saveBbArr = new byte[SAVE_BUFFER_ALLOC_LEN];
	            saveBb = ByteBuffer.wrap(saveBbArr);
	        }
	        
	        // Write fields.
	        writeFieldShort((short)checksum.length);        
	        writeFieldBytes(checksum);
	        writeFieldShort(version);
	        writeFieldLong(timestamp);
	        
	        saveCustomFields();
	        
	        // Must flush last bytes to file.
	        if(useBuffer)
	        {
	            int pos = saveBb.position();
	            if(getLogger().isDetailTraceEnabled())
	            {
	                if(pos > 0)
	                {
	                    getLogger().traceDetail("Flushing last " + pos + " bytes from save buffer to file after writing fields.");
	                }
	                else
	                {
	                    getLogger().traceDetail("All bytes from save buffer have already been flushed to file after writing fields.");
	                }
	            }
	            // The buffer is only written out when the next field would not fit, so the tail
	            // still has to be written here.
	            if(pos > 0)
	            {
	                f.write(saveBbArr, 0, pos);
	            }
	        }
	        
	        // Forces the bytes to the device before the object is marked clean and valid.
	        f.getFD().sync();
	        
	        dirty = false;
	        
	        fileValid = true;
		}
		finally
		{
			saveRAF = null;
			saveBb = null;
			saveBbArr = null;
	    
    		if(lock != null)
    		{
    			CacheUtil.safeUnlock(lock);
    		}
		}
	}
    
    final boolean isDirty()
    {
    	return dirty;
    }
	
    final boolean isFileValid()
    {
    	return fileValid;
    }
    
    /**
     * May be updated during load if loaded file is older version.
     */
    final short getVersion()
    {
        return version;
    }

    /**
     * Get the system time at which this control file was last saved.
     */
    final long getTimestamp()
    {
        return timestamp;
    }
    
	/**
	 * Returns the size of the checksum in bytes.
	 */
	final int getChecksumLength()
	{
	    // Calc the check sum if not cached.
	    if(checksum == null)
	    {
	        // Computing the length also caches the checksum. prepareSave calls this method for
	        // that side effect.
	        checksum = calcChecksum();
	    }
	    
	    return checksum.length;
	}
	
    /**
     * Copy the current checksum into the given checksum buffer.
     * @param destChecksum
     */
	final void copyChecksum(byte[] destChecksum)
	{
		// Calc the check sum if not cached.
		if(checksum == null)
		{
		    checksum = calcChecksum();
		}

        // The destination must be exactly the checksum length.
        if(destChecksum.length != checksum.length)
        {
            throw new IllegalStateException();
        }
        
        System.arraycopy(checksum, 0, destChecksum, 0, checksum.length);
	}

    /**
     * Return true if this object's checksum matches the given checksum.  
     * @param otherCsum
     */
	final boolean isChecksumEqual(byte[] otherCsum)
	{
        // Calc the check sum if not cached.
        if(checksum == null)
        {
            checksum = calcChecksum();
        }

	    // A null argument never matches. A caller that starts with a null checksum therefore sees
	    // the first file it reads as changed.
	    return (otherCsum != null && Arrays.equals(checksum, otherCsum));
	}

    /**
     * Get the current checksum as a string.
     */
    protected final String getChecksumString()
    {
        // Calc the check sum if not cached.
        if(checksum == null)
        {
            checksum = calcChecksum();
        }

        StringBuffer sb = new StringBuffer();
        sb.append("0x");
        for(int i=0; i<checksum.length; i++)
        {
            // The mask keeps negative bytes from producing eight hex digits. A zero is padded for
            // single digits, so byte -1 gives "FF" and byte 5 gives "05". A 4-byte checksum yields
            // "0x" plus 8 digits.
            String digits = Integer.toHexString(checksum[i] & 0x000000FF).toUpperCase();
            if(digits.length() == 0 || digits.length() > 2)
            {
                throw new IllegalStateException(digits);
            }
            
            if(digits.length() == 1)
            {
                sb.append('0');
            }
            sb.append(digits);
        }
        
        return sb.toString();
    }
    
	// ------------------------ Abstract and Virtual Methods ------------------------
    protected abstract Logger getLogger();

    
    /**
     * During a save operation, write the subclass specific fields.  This will 
     * always be called just after the checksum, version, and timestamp are written
     * to the file.
     */
    protected abstract void saveCustomFields() throws IOException;
    
    /**
     * During a load operation, read the subclass specific fields.  This will 
     * always be called just after the checksum, version, and timestamp are read
     * from the file.
     */
    protected abstract void loadCustomFields() throws IOException;
    
    /**
     * During checksum generation, write the subclass specific fields.  This will 
     * always be called just after the version and timestamp are written
     * to the checksum buffer.
     */
    protected abstract void accumulateCustomChecksumFields();


    /**
     * Refresh all fields in this object without deleting any collections.
     * @param that - copy from
     */
	protected final void copyControlFile(ControlFile that)
	{
		// The checksum array is shared rather than cloned. This class only ever replaces that
		// array and never writes into it.
		this.checksum = that.checksum;

		this.version = that.version;
		this.timestamp = that.timestamp;
		
		this.fileValid = that.fileValid; 
		this.dirty = that.dirty;
	}
	
	/**
	 * Dropping the cached checksum forces a recalculation from the changed fields the next time it
	 * is needed.
	 */
	protected void modified()
	{
		dirty = true;
		checksum = null;
	}
	
	protected void resetFields() 
	{
	    commonInit();
	}	
	
	/**
	 * Common code called to reset fields.
	 */
	private void commonInit()
	{
		this.checksum = null;
		// A reset object is treated as the current version and as needing a save.
		this.version = getCurrentVersion();
		this.timestamp = 0;
		this.dirty = true;
		this.fileValid = false;		
	}

	/**
	 * The stored checksum must equal one recomputed from the loaded version, timestamp and
	 * subclass fields. A null checksum means the length was wrong or EOF came first. Any failure
	 * marks the object dirty so the caller rewrites the file.
	 */
	private void validateLoadedFields()
    {
	    if(checksum != null)
        {
            byte[] calcSum = calcChecksum();
            
            if(!Arrays.equals(checksum, calcSum))
            {
                fileValid = false;
            }
        }
	    else
	    {
	        fileValid = false;
	    }
        
        if(!validateLoadedVersion(version))
        {
            fileValid = false;
            // Replaced only after the checksum check, which used the version as loaded.
            version = getCurrentVersion();
        }
        
        if(!validateLoadedCustomFields())
        {
            fileValid = false;
        }
        
        if(!fileValid)
        {
            dirty = true;
        }
    }
	
    
    /**
     * Called after all fields have been loaded.
     * This should validate LOADED subclass specific fields and set fields to defaults when 
     * not valid.
     */
	protected boolean validateLoadedCustomFields()
    {
        return true;
    }
    
    /**
     * Called during load.  Return true valid versions, false for invalid versions.
     * @param ver
     */
	protected boolean validateLoadedVersion(short ver)
    {
        // By default only the exact current version is accepted.
        return (ver == getCurrentVersion());
    }    
    
    /**
     * Return the current version.
     */
    protected abstract short getCurrentVersion();

    /**
     * Do work required before saving: recalc checksum, update timestamp, update version.
     */
	protected void prepareSave()
	{
		// Update the version, timestamp and recalc checksum
		version = getCurrentVersion();
		timestamp = System.currentTimeMillis();
		checksum = null;
		getChecksumLength();
	}
	
	protected final void writeFieldShort(short val) throws IOException
	{
	    if(saveBb != null)
	    {
	        // Sizes are in bytes: short 2, int 4, long 8, boolean 1.
	        checkFlushSaveBuffWhenFull(2);
	        saveBb.putShort(val);
	    }
	    else
	    {
	        saveRAF.writeShort(val);
	    }
	}
	
	protected final short readFieldShort() throws IOException
	{
	    return loadRAF.readShort();
	}
	
    protected final void writeFieldInt(int val) throws IOException
    {
        if(saveBb != null)
        {
            checkFlushSaveBuffWhenFull(4);
            saveBb.putInt(val);
        }
        else
        {
            saveRAF.writeInt(val);
        }
    }
	
    protected final int readFieldInt() throws IOException
    {
        return loadRAF.readInt();
    }
	
	protected final void writeFieldLong(long val) throws IOException
    {
        if(saveBb != null)
        {
            checkFlushSaveBuffWhenFull(8);
            saveBb.putLong(val);
        }
        else
        {
            saveRAF.writeLong(val);
        }
    }

    protected final long readFieldLong() throws IOException
    {
        return loadRAF.readLong();
    }
    
    
    protected final void writeFieldBoolean(boolean val) throws IOException
    {
        if(saveBb != null)
        {
            checkFlushSaveBuffWhenFull(1);
            // One byte, 1 or 0, matching RandomAccessFile.writeBoolean, so buffered and direct
            // saves give the same file.
            saveBb.put((byte)(val ? 1 : 0));
        }
        else
        {
            saveRAF.writeBoolean(val);
        }
    }

    protected final boolean readFieldBoolean() throws IOException
    {
        return loadRAF.readBoolean();
    }	
    
    
    /**
     * Stored as a short length followed by 2-byte chars. For example, "abc" takes 2 + 3*2 = 8
     * bytes, reserved up front so a string that fits the buffer lands after one flush check.
     */
    protected final void writeFieldString(String val) throws IOException
    {
    	if(saveBb != null)
    	{
    		int bufflen = 2;	// short
    		if(val != null)
    			bufflen += val.length()*2;
    		checkFlushSaveBuffWhenFull(bufflen);
    	}
    	
        // A null string is stored as length -1.
        short len = (short)(val != null ? val.length() : -1);
        if(saveBb != null)
        {
        	saveBb.putShort(len);
        }
        else
        {
        	saveRAF.writeShort(len);
        }
        if(len >= 0)
        {
	        for (short i = 0; i < len; i++) 
	        {
	            char c = val.charAt(i);
	            if(saveBb != null)
                {
                    checkFlushSaveBuffWhenFull(2);
                    saveBb.putChar(c);
                }
                else
                {
                    saveRAF.writeChar(c);
                }
	        }
        }
    }
    
    protected final String readFieldString() throws IOException
    {
        String val = null;
        short len = loadRAF.readShort();
        // Any negative length reads back as null. Zero gives an empty string.
        if(len >= 0)
        {
            char[] nameChars = new char[len];
            for (short i = 0; i < len; i++) 
            {
                nameChars[i] = loadRAF.readChar();
            }
            
            val = new String(nameChars);
        }
        
        return val;
    }
    
    protected final void writeFieldBytes(byte[] bytes) throws IOException
    {
        if(saveBb != null)
        {
            checkFlushSaveBuffWhenFull(bytes.length);
            saveBb.put(bytes);
        }
        else
        {
            saveRAF.write(bytes);
        }
    }

    protected final void readFieldBytes(byte[] bytes) throws IOException
    {
        loadRAF.readFully(bytes);
    }
    
    /**
     * When the next field would overflow, the whole buffer goes to the file first. For example, at
     * position 1020 a long needs 1028 > 1024, so 1020 bytes are written and the buffer restarts at
     * 0.
     */
    private void checkFlushSaveBuffWhenFull(int size) throws IOException
    {
        if(saveBb.position()+size > saveBb.limit())
        {
            // Must flush.
        	int bytesToFlush = saveBb.position();
        	if(getLogger().isDetailTraceEnabled())
        	{
        		getLogger().traceDetail("Flushing " + bytesToFlush + " bytes from field buffer to file.");
        	}
        	saveRAF.write(saveBbArr, 0, bytesToFlush);
            saveBb.clear();
        }
    }
    
	/**
	 * Covers version, timestamp and subclass fields only, not the stored checksum length or bytes.
	 * The buffers exist only for the duration of this call.
	 */
	private byte[] calcChecksum()
	{
	    // Allocate a byte buffer.
	    csumBbArr = new byte[CHECKSUM_BUFFER_ALLOC_LEN];
	    csumBb = ByteBuffer.wrap(csumBbArr);

	    csumSum = new Checksum(1);
	    // The block size is read from the first Checksum created and then kept for all instances.
	    if(CHECKSUM_BLOCK_SIZE == 0)
	    {
	    	CHECKSUM_BLOCK_SIZE = csumSum.getBlockSize();
	    }
	    
	    // Now accumulate all fields.
		accumChecksumInt(version);
		accumChecksumLong(timestamp);
		
		accumulateCustomChecksumFields();

		// Make sure all data written to the checksum buffer is accumulated.
		int pos = csumBb.position();
		if(getLogger().isDetailTraceEnabled())
		{
			getLogger().traceDetail("Accumulating last " + pos + " bytes from checksum buffer after writing fields");
		}
		// The final partial block is accumulated here; earlier flushes only pass whole blocks.
		csumSum.compute(csumBbArr, 0, pos);
	    
		byte[] csumBytes = new byte[CHECKSUM_LENGTH];
		csumSum.store(csumBytes, 0); 
		
		if(getLogger().isDetailTraceEnabled())
		{
			getLogger().traceDetail("Generated checksum: " + csumSum.toString());
		}
		
		csumBbArr = null;
		csumBb = null;
		csumSum = null;
		
		return csumBytes;
	}


	// Called in accumulateCustomChecksumFields()
	protected final void accumChecksumInt(int val)
	{
	    checkFlushCsumWhenFull(4);
	    csumBb.putInt(val);
	}
	
	protected final void accumChecksumLong(long val)
	{
	    checkFlushCsumWhenFull(8);
		csumBb.putLong(val);
	}
	
	protected final void accumChecksumBoolean(boolean val)
	{
	    // Accumulated as a 2-byte short, unlike the 1-byte boolean in the file.
	    checkFlushCsumWhenFull(2);
		csumBb.putShort((short)(val ? 1 : 0));
	}

	/**
	 * The string must not be null. It is accumulated as a 4-byte length followed by 2-byte chars.
	 */
	protected final void accumChecksumString(String val)
	{
        checkFlushCsumWhenFull(4+val.length()*2);
		csumBb.putInt(val.length());
		for(int i=0; i<val.length(); i++)
		{
			checkFlushCsumWhenFull(2);
			csumBb.putChar(val.charAt(i));
		}
	}

	protected final void accumChecksumBytes(byte[] bytes)
	{
        checkFlushCsumWhenFull(bytes.length);
		csumBb.put(bytes);
	}

	/**
	 * Only whole blocks go to compute; the remainder is moved to the front. For example, with a
	 * block size of 16 at position 1020, 1020 % 16 = 12 bytes stay and 1008 are computed.
	 */
	private void checkFlushCsumWhenFull(int size)
    {
        if(csumBb.position()+size > csumBb.limit())
        {
        	// We must flush only as much as we can based on the checksum block size, but leave any
        	// remaining bytes in our array.  Copy those bytes up to the start of the buffer.
        	// Note: we need to flush at least 1 block for this to work.
        	int bytesLeft = csumBb.position() % CHECKSUM_BLOCK_SIZE;
        	int bytesToFlush = csumBb.position() - bytesLeft;
        	if(getLogger().isDetailTraceEnabled())
    		{
    			getLogger().traceDetail("Accumulating " + bytesToFlush + " bytes from checksum buffer.  Bytes left " + bytesLeft);
    		}
            csumSum.compute(csumBbArr, 0, bytesToFlush);
        	for(int i=0; i<bytesLeft; i++)
        	{
        		csumBbArr[i] = csumBbArr[bytesToFlush+i];
        	}
        	csumBb.clear();
        	csumBb.position(bytesLeft);
        }
    }
}
