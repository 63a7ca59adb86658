package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * A directory structure defines the way in which a storage area arranges the content files into
 * a tree if needed. The structure type, the number of bits per hierarchy level and the (prime)
 * number of directories per level are packed into a single int.
 * 
 * Structure types:
 * 0: unary, no directory hierarchy.
 * 1: 32 bit hierarchy.
 * 2: 64 bit hierarchy.
 * 3: 128 bit hierarchy.
 */
public class DirStruct
{
    private static final Logger logger = Logger.getLogger(DirStruct.class, SubSystem.ContentStorage);
    
	/**
	 * Packing example: type 2, 8 bits per slice, 23 directories gives 2 | (8 << 4) | (23 << 12) =
	 * 0x17082 = 94338.
	 */
	private static final int MASK_DIRSTRUCT 	 = 0x0000000F; // bits 0-3
	private static final int MASK_BITSPERSLICE   = 0x00000FF0; // bits 4-11
	/**
	 * Directories per level takes the upper 20 bits.
	 */
	private static final int MASK_DIRPERLEVEL    = 0xFFFFF000; // bits 12-31
	private static final int SHIFT_DIRSTRUCT     = 0;
	private static final int SHIFT_BITSPERSLICE  = 4;
	private static final int SHIFT_DIRPERLEVEL   = 12;
	
	private int     structureType;       // the structure type
	private int     bitsPerSlice;        // the number of bits per hierarchy level
	private int     directoriesPerLevel; // the number of directories for each hierarchy level
	private int     dirStruct;           // the value containing all the above

	/**
	 * constructor with all three fields specified
	 * 
	 * @param structureType the structure type
	 * @param directoriesPerLevel the number of directories for each hierarchy level
	 * @param bitsPerSlice the number of bits per hierarchy level
	 */
	public DirStruct(int structureType, int directoriesPerLevel, int bitsPerSlice)
	{
		super();
		
		this.structureType       = structureType;
		this.bitsPerSlice        = bitsPerSlice;
		this.directoriesPerLevel = directoriesPerLevel;
		// Fields are stored as given and the packed value is built from them before validation.
		this.dirStruct           = packDirStruct(structureType,directoriesPerLevel,bitsPerSlice);

		// this call may throw an exception if any of the fields are out of bounds
		validateDirStruct();
	}
	
	/**
	 * constructor with a packed dirStruct
	 * @param dirStruct packed value of all three fields
	 */
	public DirStruct(int dirStruct)
	{	
		super();
		
        // Fields are derived from the packed value, so both constructors yield the same state for
        // the same packed int.
        unpackDirStruct(dirStruct);
        this.dirStruct = dirStruct;

        // this call may throw an exception
        validateDirStruct();
	}

	/**
	 * getter for the structure type
	 * @return The structure type
	 */
	public int getStructureType()
	{
		return this.structureType;
	}

	/**
	 * getter for the number of bits per slice
	 * @return The bits per slice
	 */
	public int getBitsPerSlice()
	{
		return this.bitsPerSlice;
	}

	/**
	 * getter for the number of directories per level
	 * @return The directories per level
	 */
	public int getDirectoriesPerLevel()
	{
		return this.directoriesPerLevel;
	}

	/**
	 * getter for the dirStruct
	 * @return The dirStruct
	 */
	public int getDirStruct()
	{
		return this.dirStruct;
	}

	/**
	 * calculate the number of levels for this dirStruct
	 * @return the number of levels
	 */
	public int getDirectoryLevels()
	{
		// Type 0 also yields 0 levels, since none of the branches below match it.
		if (this.bitsPerSlice <= 0)
		{
	        return 0;
		}
		else
		{		
            int dirLevels = 0;
            if (this.structureType == 1)
            {
                // Integer division, e.g. type 2 with 8 bits gives 64 / 8 = 8 levels, and with 6
                // bits gives 64 / 6 = 10.
                dirLevels = 32 / this.bitsPerSlice;
            }
            else if (this.structureType == 2)
            {
                dirLevels = 64 / this.bitsPerSlice;
            }
            else if (this.structureType == 3)
            {
                dirLevels = 128 / this.bitsPerSlice;
            }
            
            return dirLevels;
		}
	}
	
	/**
	 * This validates the dirStruct and throws an exception if the structure type,
	 * bits per slice or directories per level are invalid.
	 */
	private void validateDirStruct()
	{
	    if (this.structureType != 0 && 
	        this.structureType != 1 && 
	        this.structureType != 2 &&
	        this.structureType != 3 )
	    {
	        throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_DIRECTORY_STRUCTURE, 
	                new Object[]{this.dirStruct}, 
	                ExceptionContext.CONTENT_INVALID_STRUCTURE_TYPE, 
	                new Object[]{this.structureType});
	    }
	    
        // Type 0 has no hierarchy, so bits per slice and directories per level are not checked for
        // it.
        if (this.structureType != 0)
	    {
            if (this.bitsPerSlice < 1 || this.bitsPerSlice > 32)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_DIRECTORY_STRUCTURE, 
                        new Object[]{this.dirStruct}, 
                        ExceptionContext.CONTENT_INVALID_BITS_PER_SLICE,
                        new Object[]{this.bitsPerSlice});
            }
            
            // Directories per level must be a prime greater than 1.
            if (!isPrime(this.directoriesPerLevel))
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_DIRECTORY_STRUCTURE, 
                        new Object[]{this.dirStruct}, 
                        ExceptionContext.CONTENT_INVALID_DIRECTORIES_PER_LEVEL,
                        new Object[]{this.directoriesPerLevel});
            }
            
            // warn if there are more than 8 levels of directory
            int directoryLevels = this.getDirectoryLevels();
            // Only a warning; e.g. type 3 with 8 bits per slice gives 128 / 8 = 16 levels and is
            // still accepted.
            if (directoryLevels > 8)
            {
                logger.warn("The number of directory levels [" + directoryLevels + "] is greater than the recommended maximum of 8");
            }            
	    }
	}
	
	
    /**
     * unpack dirStruct into individual values
     * @param dirStruct the packed value of all three fields
     */
    private void unpackDirStruct(int dirStruct)
    {
        int t;
        
        // structure type
        t = dirStruct;
        t = t & MASK_DIRSTRUCT;
        t = t >> SHIFT_DIRSTRUCT;
        this.structureType = t;
        
        //  bits per slice
        t = dirStruct;
        t = t & MASK_BITSPERSLICE;
        t = t >> SHIFT_BITSPERSLICE;
        this.bitsPerSlice = t;
        
        //  directories per level
        t = dirStruct;
        t = t & MASK_DIRPERLEVEL;
        t = t >>> SHIFT_DIRPERLEVEL;
        this.directoriesPerLevel = t;            
    }
    
	/**
	 * pack the three fields into an int (dirStruct)
	 * @param dirType the structure type
	 * @param directoriesPerLevel the number of directories per level
	 * @param bitsPerSlice the number of bits per level
	 * @return the packed dirStruct
	 */
	private int packDirStruct(int dirType, int directoriesPerLevel, int bitsPerSlice)
	{
		int ds = 0;
		int t;

		// dir type
		t = dirType;
		t = t << SHIFT_DIRSTRUCT;
		ds = ds | t;

		// bits per slice
		t = bitsPerSlice;
		t = t << SHIFT_BITSPERSLICE;
		ds = ds | t;

		// directories per level
		t = directoriesPerLevel;
		t = t << SHIFT_DIRPERLEVEL;
		ds = ds | t;

		return ds;
	}

    private boolean isPrime(int value)
    {
		if (value <= 1) 
		{
			return false;
		}

		// Trial division up to value / 2, e.g. 23 is tested against 2 to 11.
		for (int n = 2; n <= value / 2; n++)
		{
			if (value % n == 0)
			{
				return false;
			}
		}
			  
		return true;
	} 

    /**
     * Compares the packed value as well as the three fields; equals(Object) delegates here.
     */
    public boolean equals(DirStruct aDirStruct)
    {
    	if (aDirStruct.getStructureType() == this.structureType &&
					aDirStruct.getBitsPerSlice() == this.bitsPerSlice &&
					aDirStruct.getDirectoriesPerLevel() == this.directoriesPerLevel &&
                    aDirStruct.getDirStruct() == this.dirStruct)
    	{
    		return true;
    	}
    	else 
    	{
    		return false;
    	}
    }

    public boolean equals(Object aDirStruct)
    {
        if (aDirStruct instanceof DirStruct)
        {
            return this.equals((DirStruct) aDirStruct);
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        // Built from the same four fields equals compares, so equal objects hash alike.
        return this.structureType + this.bitsPerSlice + this.directoriesPerLevel + this.dirStruct; 
    }

    public String toString() 
    {
        return "Structure Type [" + this.structureType + "]; " +
               "Directories Per Level [" + this.directoriesPerLevel + "]; " +
               "Bits Per Slice [" + this.bitsPerSlice + "]; " +
               "Directory Levels [" + this.getDirectoryLevels() + "]; " +
               "packed dirStruct [" + this.dirStruct + 
               "]";
    }
	
}
