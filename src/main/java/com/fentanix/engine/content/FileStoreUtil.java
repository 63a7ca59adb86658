package com.fentanix.engine.content;

import com.fentanix.api.util.Id;

import java.io.File;

/** File system storage utility functions */
public class FileStoreUtil
{

	/**
	 * Used both as the directory-name prefix and as the filename prefix.
	 */
	public static final String DEFAULT_DIR_AND_FILE_PREFIX = "FN";
	
	/**
	 * Get the complete pathname and target filename for a content file.
	 *  
	 * @param rootDirPath
	 * 		The root path to use.
	 * @param objStoreOrSaId
	 * 		The Id of the {@code ObjectStore} or {@code StorageArea} contianing the content.
	 * @param objId
	 * 		The Id of the {@code Document} which owns the content.
	 * @param seqNo
	 * 		The sequnce number for the {@code ContentElement} of the content (0 for the primary content).
	 * @param retrievalName
	 * 		The filename to use for retrieval (used to determine extension for the target filename).  May be {@code null}.
	 * @param structureType
	 * 		Type of directory structure
	 * @param directoriesPerLevel
	 * 		Number of directories in each level
	 * @param bitsPerSlice
	 * 		Number of bits in each slice
	 * @return
	 * 		The full path.
	 */
	public static String getPathAndFile( String rootDirPath, Id objStoreOrSaId, Id objId, int seqNo, String retrievalName, int structureType, int directoriesPerLevel, int bitsPerSlice)
	{
		return getPathAndFile(rootDirPath, objStoreOrSaId, objId, seqNo, retrievalName, structureType, directoriesPerLevel, bitsPerSlice,
				DEFAULT_DIR_AND_FILE_PREFIX, DEFAULT_DIR_AND_FILE_PREFIX);
	}
	/**
	 * Get the complete pathname and target filename for a content file.
	 *  
	 * @param rootDirPath
	 * 		The root path to use.
	 * @param objStoreOrSaId
	 * 		The Id of the {@code ObjectStore} or {@code StorageArea} contianing the content.
	 * @param objId
	 * 		The Id of the {@code Document} which owns the content.
	 * @param seqNo
	 * 		The sequnce number for the {@code ContentElement} of the content (0 for the primary content).
	 * @param retrievalName
	 * 		The filename to use for retrieval (used to determine extension for the target filename).  May be {@code null}.
	 * @param structureType
	 * 		Type of directory structure
	 * @param directoriesPerLevel
	 * 		Number of directories in each level
	 * @param bitsPerSlice
	 * 		Number of bits in each slice
	 * @param dirPrefix
	 * 			The prefix string to use for generating directory names, provided to {@code FilenameHash.getRelativePath}.
	 * 			Typically {@code DEFAULT_DIR_AND_FILE_PREFIX} 
	 * @param filePrefix
	 * 			The prefix string to use for generating filenames, provided to {@code FileStoreUtil.getFilename}.
	 * @return
	 * 		The full path.
	 */
	public static String getPathAndFile( String rootDirPath, Id objStoreOrSaId, 
			Id objId, int seqNo, String retrievalName, int structureType, 
			int directoriesPerLevel, int bitsPerSlice, String dirPrefix,
			String filePrefix)
	{
		//NOTE:  The extension is determined with getExtension, not getExtension35xEX
		return getFilePath(rootDirPath, objId, structureType, directoriesPerLevel, bitsPerSlice, dirPrefix) + getFilename(objStoreOrSaId, objId, seqNo, FileStoreUtil.getExtension(retrievalName), filePrefix);
	}

	/**
	 * Get the complete path (no filename) for a content file.
	 * 
	 * @param dirPath
	 * 		The root path to use.
	 * @param objId	
	 * 		The Id of the {@code Document} which owns the content.
	 * @param structureType
	 * 		Type of directory structure
	 * @param directoriesPerLevel
	 * 		Number of directories in each level
	 * @param bitsPerSlice
	 * 		Number of bits in each slice
	 * @return
	 * 		The full path.
	 */
	public static String getFilePath(String dirPath, Id objId, int structureType, int directoriesPerLevel, int bitsPerSlice)
	{
		return getFilePath(dirPath, objId.getBytes(), structureType, directoriesPerLevel, bitsPerSlice, DEFAULT_DIR_AND_FILE_PREFIX);
	}
	
	/**
	 * Get the complete path (no filename) for a content file.
	 * 
	 * @param dirPath
	 * 		The root path to use.
	 * @param idBytes
	 * 		The content bytes of the Id of the {@code Document} which owns the content.
	 * @param structureType
	 * 		Type of directory structure
	 * @param directoriesPerLevel
	 * 		Number of directories in each level
	 * @param bitsPerSlice
	 * 		Number of bits in each slice
	 * @return
	 * 		The full path.
	 */
	public static String getFilePath(String dirPath, byte idBytes[], int structureType, int directoriesPerLevel, int bitsPerSlice)
	{
		return getFilePath(dirPath, idBytes, structureType, directoriesPerLevel, bitsPerSlice, DEFAULT_DIR_AND_FILE_PREFIX);
	}
	
	/**
	 * Get the complete path (no filename) for a content file.
	 * 
	 * @param dirPath
	 * 			The root path to use.
	 * @param objId	
	 * 			The Id of the {@code Document} which owns the content.
	 * @param structureType
	 * 			Type of directory structure
	 * @param directoriesPerLevel
	 * 			Number of directories in each level
	 * @param bitsPerSlice
	 * 			Number of bits in each slice
	 * @param dirPrefix
	 * 			The prefix string for each directory in the path (typically {@code DEFAULT_DIR_AND_FILE_PREFIX}).
	 */
	public static String getFilePath(String dirPath, 
			Id objId, int structureType, int directoriesPerLevel, int bitsPerSlice,
			String dirPrefix)
	{		
		return getFilePath(dirPath, objId.getBytes(), structureType, directoriesPerLevel, bitsPerSlice, dirPrefix);
	}
	
	/**
	 * Get the complete path (no filename) for a content file.
	 * 
	 * @param dirPath
	 * 			The root path to use.
	 * @param idBytes
	 * 			The content bytes of the Id of the {@code Document} which owns the content.
	 * @param structureType
	 * 			Type of directory structure
	 * @param directoriesPerLevel
	 * 			Number of directories in each level
	 * @param bitsPerSlice
	 * 			Number of bits in each slice
	 * @param dirPrefix
	 * 			The prefix string for each directory in the path (typically {@code DEFAULT_DIR_AND_FILE_PREFIX}).
	 */
	public static String getFilePath(String dirPath, 
			byte idBytes[], int structureType, int directoriesPerLevel, int bitsPerSlice,
			String dirPrefix)
	{		
		StringBuffer sb = new StringBuffer(dirPath.length() + 256);
		sb.append(dirPath);
		sb.append(File.separator);
		// Example on Unix: dirPath "/store" gives "/store/content/" followed by the hashed
		// relative path.
		sb.append("content");
		sb.append(File.separator);		
		
		String relPath = FilenameHash.getRelativePath(idBytes, structureType,
				directoriesPerLevel, bitsPerSlice, dirPrefix);
		sb.append(relPath);
		
	    return sb.toString();
	}
	
	/**
	 * Get the target filename to use for a content file.
	 * 
	 *  The filename is built from the prefix {@link #DEFAULT_DIR_AND_FILE_PREFIX}, the document Id,
	 *  the object store or storage area Id, "-", the sequence number and the optional extension.
	 *  
	 * @param objStoreOrSaId
	 * 		The Id of the {@code ObjectStore} or {@code StorageArea} contianing the content.
	 * @param objId
	 * 		The Id of the {@code Document} which owns the content.
	 * @param seqNo
	 * 		The sequence number for the {@code ContentElement} of the content (0 for the primary content).
	 * @param extension
	 * 		The file extension to use.  May be {@code null} (for no extension).
	 * @return
	 * 		The filename.
	 */
	public static String getFilename(Id objStoreOrSaId, Id objId, int seqNo, String extension)
	{
		return getFilename(objStoreOrSaId, objId, seqNo, extension, DEFAULT_DIR_AND_FILE_PREFIX);
	}
	
	/**
	 * Get the target filename to use for a content file.
	 * 	
	 * @param objStoreOrSaId
	 * 		The Id of the {@code ObjectStore} or {@code StorageArea} contianing the content.
	 * @param objId
	 * 		The Id of the {@code Document} which owns the content.
	 * @param seqNo
	 * 		The sequence number for the {@code ContentElement} of the content (0 for the primary content).
	 * @param extension
	 * 		The file extension to use.  May be {@code null} (for no extension).
	 * @param filePrefix
	 * 		The prefix string for the filename (typically {@code DEFAULT_DIR_AND_FILE_PREFIX}).
	 * @return
	 * 		The filename.
	 */
	public static String getFilename(Id objStoreOrSaId, Id objId, int seqNo, String extension, String filePrefix)
	{
		// Example: seqNo 0 and extension "pdf" give "FN" + objId + objStoreOrSaId + "-0.pdf". The
		// two Ids are concatenated without a separator.
		StringBuffer sb = new StringBuffer(512);
		sb.append(filePrefix);
		sb.append(objId);
		sb.append(objStoreOrSaId);
		sb.append("-");
		sb.append(seqNo);
		
		if(null != extension)
		{
			sb.append(".");
			sb.append(extension);
		}
		
		return sb.toString();
		
	}
	
	
	/**
	 * Get the file extension of a name, or null if there is none or it contains invalid characters.
	 * Long extensions are truncated.
	 * @param name
	 * @return
	 */
	public static String getExtension(String name)
	{
		// Validate input parameter
		if (null == name || 0 == name.length())
		{
			return null;
		}
		
		int pos = name.lastIndexOf('.');
		
		// Only use an extension when the '.' is not the first character
		if (pos > 0)
		{
			// We should validate the characters after the extension
			if(containsInvalidChar(name,pos+1))
			{
				return null;
			}
			
			// This keeps at most 29 characters. A 29-character extension is kept whole, and a
			// 30-character one is cut to its first 29.
			if(name.length()-pos>30)
			{
				return name.substring(pos+1,pos+30);
			}
			return name.substring(pos + 1);
		}
		
		return null;
	}
	/**
	 * Alternative extension lookup used by the File System Content CA.
	 * @param name
	 * @return
	 */
	public static String getExtension35xEX(String name)
	{
		// Validate input parameter
		if (null == name || 0 == name.length())
		{
			return null;
		}
		
		int pos = name.lastIndexOf('.');
		
		// Unlike getExtension, a leading-dot name yields everything after the dot.
		if (pos == 0)
		{
			return name.substring(pos + 1);
		}
			
		else if (pos > 0)
		{
			// Unlike getExtension, invalid characters do not give null. The raw extension is
			// returned.
			if(containsInvalidChar(name,pos+1))
			{
				return name.substring(pos + 1);
			}
			// Extensions of 29 or more characters are returned whole, not truncated.
			if(name.length()-pos>=30)
			{
				return name.substring(pos + 1);
			}
			
			String s = name.substring(pos + 1);
			String slim = s.trim();
			
			if (slim.length() == 0)
				return slim;
		}
		
		return null;
	}
	/**
	 * This checks from startPosition to the end and returns true on the first match. An empty
	 * range, including startPosition at or past the end, returns false. The listed characters are
	 * those Windows forbids in file names.
	 */
	public static boolean containsInvalidChar(String val, int startPosition)
	{
		boolean st = false;
		
		// Reject characters not allowed in file names, as well as
		// ISO control and identifier-ignorable characters
		for(int i=startPosition;i<val.length();i++)
		{
			char tst = val.charAt(i);
			if(tst == '\\' || tst=='/' || tst==':' || tst=='*' || tst=='?' || tst=='"' || tst =='<' || tst=='>' || tst=='|')
			{
				st = true;
				break;
			}
			if(Character.isISOControl(tst))
			{
				st = true;
				break;
			}
			if(Character.isIdentifierIgnorable(tst))
			{
				st = true;
				break;
			}				
		}
		return st;
	}
	
	/**
	 * Levels equal 32-bit values times 32, divided by bitsPerSlice. Types 1, 2 and 3 use 1, 2 and
	 * 4 values, and any other type uses 4. Example: type 2 with 8 bits gives 64 / 8 = 8. Division
	 * truncates, so type 1 with 5 bits gives 6. A bitsPerSlice of 0 throws ArithmeticException.
	 */
	public static int getLevels(int structureType, int bitsPerSlice) {
		int valuesUsed = 0;
		switch (structureType) {
		case 1:
			valuesUsed = 1;
			break;
		case 2:
			valuesUsed = 2;
			break;
		case 3:
			valuesUsed = 4;
			break;
		default:
			valuesUsed = 4;
			break;
		}
		
		return (valuesUsed * 32) / bitsPerSlice;
	}


}
