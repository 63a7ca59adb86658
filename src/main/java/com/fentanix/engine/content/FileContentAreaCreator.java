package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Creates the directory structure of a file content area.
 */
public class FileContentAreaCreator
{
	private static Logger logger = Logger.getLogger(FileContentAreaCreator.class, SubSystem.ContentStorage);

	public static final String CONTENT_DIR = "content";
	protected static final String INBOUND_DIR = "inbound";
	public static final String SYSTEM_DIR = "system";
	protected static final String OUTBOUND_DIR = "outbound";

	public static final String INBOUND_PREFIX_CHAR = "I";

	/**
	 * Create directory structure for the FCA.
	 * @param id Content Area ID
	 * @param rootDirName Root directory path
	 * @param name Content Area name
	 * @param structureType Directory structure type
	 * @param bitsPerSlice Number of bits requested per slice
	 * @param directoriesPerLevel Number of subdirectories per level requested
	 * @param phase 1 = create stakefile and directorystructure; 2 = create subdirectories; 0 = both phases 
	 */
	public static void createFileStore(Id id, String rootDirName, String name, int structureType, int bitsPerSlice,
			int directoriesPerLevel, int phase)
	{
		// Phase 0 runs phase 1 and then phase 2 in that order. Any other phase value does nothing.
		if(phase == 1 || phase == 0)
			createCommonStore(id, rootDirName, name, structureType, bitsPerSlice, directoriesPerLevel, "FN", 1, INBOUND_DIRECTORIES);
		if(phase == 2 || phase == 0)
			createCommonStore(id, rootDirName, name, structureType, bitsPerSlice, directoriesPerLevel, "FN", 2, INBOUND_DIRECTORIES);
	}

	/**
	 *  Number of inbound subdirectories created for a file store
	 */
	protected static final int INBOUND_DIRECTORIES = 64;

	/**
	 * Create the directory structure for the SCA.
	 *
	 * @param id Content Area ID
	 * @param rootDirName Root directory path
	 * @param name Content Area name
	 * @param structureType Directory structure type
	 * @param bitsPerSlice Number of bits requested per slice
	 * @param directoriesPerLevel Number of subdirectories per level requested
	 * @param phase 1 = create stakefile, directorystructure and .version file in system directory;
	 *              2 = create subdirectories; 0 = both phases
	 */
	public static void createCacheStore(Id id, String rootDirName, String name, int structureType, int bitsPerSlice,
			int directoriesPerLevel, int phase)

	{
		if(phase == 1 || phase == 0)
		{
			// Cache stores pass 0 inbound directories, so the inbound directory is created but
			// stays empty.
			createCommonStore(id, rootDirName, name, structureType, bitsPerSlice, directoriesPerLevel, "C", 1, 0);

			File outboundDir = new File(rootDirName + File.separator + OUTBOUND_DIR);
			boolean created = outboundDir.mkdir();
			// mkdir returns false when the directory already exists. Failing only when it is still
			// absent lets phase 1 be rerun on a partly built area.
			if(!created)
			{
			    if (!outboundDir.exists())
			    {
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED, OUTBOUND_DIR);
			    }
			}

			File systemDir = new File(rootDirName + File.separator + SYSTEM_DIR);
			// createCommonStore only logs a warning when it cannot create the system directory.
			// Here that is fatal, because the .version file must be written into it.
			if (!systemDir.exists() || !systemDir.isDirectory())
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED, SYSTEM_DIR);
			}

			// write the cache version into the system directory
			String versionFileName = systemDir.getPath() + File.separator + ".version";
			File versionFile = new File(versionFileName);
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(versionFile), "UTF-8"));
				// The cache version goes in as decimal text followed by the platform line
				// separator, in UTF-8.
				bw.write(String.valueOf(52100));
				bw.newLine();
				bw.flush();
			} catch(Exception e) {
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_VERSION_FILE_CREATION_FAILED, new Object[]{name, id});
			} finally {
				if (bw != null) {
					try {
						// A close failure is ignored because the content was already flushed.
						bw.close();
					} catch (Exception e) {
						//eat it
					}
				}
			}

		}
		if(phase == 2 || phase == 0)
		{
			createCommonStore(id, rootDirName, name, structureType, bitsPerSlice, directoriesPerLevel, "C", 2, 0);
		}
	}

	/**
	 * Create the directory structure for the FCA.
	 * @param id Content Area ID
	 * @param rootDirName Root directory path
	 * @param name Content Area name
	 * @param structureType Directory structure type
	 * @param bitsPerSlice Number of bits requested per slice
	 * @param directoriesPerLevel Number of subdirectories per level requested
	 * @param dirPrefix Directory prefix for the content subdirectories
	 * @param phase 1 = create stakefile and directorystructure; 2 = create subdirectories
	 * @param inboundDirectories number of inbound subdirectories; used only by FileContentAreas
	 */
	private static void createCommonStore(Id id, String rootDirName, String name, int structureType,
			int bitsPerSlice, int directoriesPerLevel, String dirPrefix, int phase, int inboundDirectories)
	{
		// Open the root directory.
		File rootDir = new File(rootDirName);
		// The root must already exist and be a directory. It is never created here.
		boolean dirExists = RetryableFileIO.checkFileExists(rootDir);
		if (!dirExists)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_ROOT_DOES_NOT_EXIST, rootDirName);
		}
		dirExists = RetryableFileIO.checkIsDirectory(rootDir);
		if (!dirExists)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_ROOT_NOT_A_DIRECTORY, rootDirName);
		}

		// Create a stakefile with the appropriate information.
		try {
			if(phase == 1)
			{
				// The stakefile is written before any subdirectory, so a stakefile failure leaves
				// no directories behind.
				Stakefile.createStakefile(id, rootDirName, name, structureType, bitsPerSlice, directoriesPerLevel, inboundDirectories);
				File contentDir = new File(rootDir.getCanonicalPath() + File.separator + CONTENT_DIR);
				boolean created = contentDir.mkdir();
				if(!created)
				{
				    if (!contentDir.exists())
				    {
					    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED, CONTENT_DIR);
				    }
				}

				File inboundDir = new File(rootDir.getCanonicalPath() + File.separator + INBOUND_DIR);
				created = inboundDir.mkdir();
				if(!created)
				{
				    if (!inboundDir.exists())
				    {
					    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED, INBOUND_DIR);
				    }
				}

				// The inbound parent was created just above. This is required because each child
				// uses a single-level mkdir.
				createInboundDirectories(rootDir.getCanonicalPath(), INBOUND_DIR, inboundDirectories);

				File systemDir = new File(rootDir.getCanonicalPath() + File.separator + SYSTEM_DIR);
				created = systemDir.mkdir();
				if(!created)
				{
				    if (!systemDir.exists())
				    {
					    // For cache stores, createCacheStore checks afterwards for a missing
					    // system directory and throws.
					    EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED, SYSTEM_DIR);
					    logger.warn(ert);
				    }
				}
			}

			if(phase == 2)
			{
				File contentDir = new File(rootDir.getCanonicalPath() + File.separator + CONTENT_DIR);
				// createSubdirectories counts the levels below the current one, hence levels - 1.
				// If levels is 0 or less, one layer is still created.
				int levels = FileStoreUtil.getLevels(structureType, bitsPerSlice);
				createSubdirectories(contentDir.getCanonicalPath(), directoriesPerLevel, levels - 1, dirPrefix);
			}
		}
		catch(IOException e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_CREATE_FAILED, new Object[]{rootDirName, name});
		}
	}

	/**
	 * Recursively creates a directory structure.
	 * @param parentName Directory under which the new directories are created
	 * @param numDirectories Number of directories to create
	 * @param level Current position in directory hierarchy
	 * @param dirPrefix Directory prefix for content directory
	 * @exception IOException IO error
	 */
	private static void createSubdirectories(String parentName, int numDirectories, int level, String dirPrefix)
	   throws IOException
	{
      	// This creates n + n^2 + ... + n^(level+1) directories. For example, with 3 per level and
      	// level 1 it creates 3 + 9 = 12: FN0..FN2, each holding FN0..FN2. Directories that already
      	// exist are accepted, so phase 2 can be rerun.
      	for (int idx=0; idx<numDirectories; idx++)
      	{
			String dirName = parentName + File.separatorChar + dirPrefix + idx;
			File newDir = new File(dirName);
			if (true != newDir.exists() && false == newDir.mkdir())
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED, dirName);
			}
			if (level > 0)
			{
				createSubdirectories(newDir.getCanonicalPath(), numDirectories, level-1, dirPrefix);
			}
		}
	}

	/**
	 * Creates the subdirectories for inbound content.
	 * @param parentName Root directory of the content area
	 * @param dirPrefix Name of the inbound directory
	 * @param inboundDirectories Number of inbound subdirectories to create
     */
	private static void createInboundDirectories(String parentName, String dirPrefix, int inboundDirectories)
	{
       	for (int idx=0; idx<inboundDirectories; idx++)
       	{
			// This produces inbound/I0 .. inbound/I63 for file stores.
			String dirName = parentName + File.separatorChar + dirPrefix + File.separatorChar + INBOUND_PREFIX_CHAR + idx;
			File newDir = new File(dirName);
			if (true != newDir.exists() && false == newDir.mkdir())
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_DIR_CREATE_FAILED, dirName);
			}
		}
	}
}
