package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class lists the files in the thumbnail working temp folders for the cleanup
 * task.  It employs most of the ContentTempFileLister and differs only in how to lookup the 
 * listing files.
 * 
 */
public class ThumbnailTempFileLister extends ContentTempFileLister {

	private static Logger logger = Logger.getLogger(ThumbnailTempFileLister.class,SubSystem.ContentStorage);
	
	private static final String LISTING_FILE_SUFFIX = "_listing.txt";
	private static final String LISTING_IDX_SUFFIX = "_listing.idx";

	/**
	 * matches() needs the whole name, so FN0 to FN22 and "verify" match, but "FN23" and "verify1"
	 * do not.
	 */
	private static final Pattern FOLDER_NAME_PATTERN = Pattern.compile("^(FN([0-9]|1[0-9]|2[0-2])|verify)");

	/**
	 * Accepts directory for listing the files and lifetime of said files to delete.
	 * The default is used for the maximum files.  The _listing files are placed in the given root.
	 * 
	 * @param dir root of thumbnail files
	 * @param fileLifetime time to keep files
	 */
	public ThumbnailTempFileLister(File dir, long fileLifetime) {
		tempWorkingDir = dir;
		this.fileLifetime = fileLifetime;
		// Defaults to 10240 when the key is not configured.
		maxFiles = ConfigValueLookup.getValueAsInt("Content.ThumbnailCleanupMax", 10240);
		
		// The listing files sit directly in dir, named only by their suffix, for example
		// dir/_listing.txt.
		tempListing = new File(dir.getPath()+File.separator+LISTING_FILE_SUFFIX);
		tempIndex = new File(dir.getPath()+File.separator+LISTING_IDX_SUFFIX);
	}


	protected String getCleanupTaskName() {
		return "ThumbnailWorkingDirectoryCleanup";
	}
	
	protected Logger getLogger() {
		return logger;
	}
	
	protected ContentTempFileFilter getTempFileFilter(ContentTempFileLister lister, long fileLifeTime, int maxFiles) {
		return new ThumbnailTempFileFilter((ThumbnailTempFileLister) lister, fileLifeTime,maxFiles);
	}


	/**
	 * Returns null for a null or non-directory argument, otherwise an array that may be empty.
	 */
	protected File[] listTempFiles(File tempDir, ContentTempFileFilter filter) {
		if(tempDir==null || tempDir.isDirectory()==false){
			return null;
		}
		List<File> result = new ArrayList<File>();
		
		getAllFiles(tempDir, result, filter, true);
		
		return result.toArray(new File[0]);
	}
	
	/**
	 * The root is always entered. Any subdirectory, at any depth, is entered only if its own name
	 * matches FOLDER_NAME_PATTERN.
	 */
	private void getAllFiles(File file, List<File> result, ContentTempFileFilter filter, boolean isRoot) {		
		if(file.isDirectory()){
			
			String name = file.getName();

			//always descend into the root folder; below it only into thumbnail working folders
			if (isRoot || FOLDER_NAME_PATTERN.matcher(name).matches()) {
				File[] files = file.listFiles();
				// listFiles returns null on an I/O error, and that folder is then skipped.
				if (files == null) {
					return;
				}
				for (File f : files) {
					if(f.isDirectory()){
						getAllFiles(f, result, filter, false);
					}
					else{
						if(filter.accept(f)){
							result.add(f);
						}
					}
				}
			}
		}
		else{
			if(filter.accept(file)){
				result.add(file);
			}
		}
	}
	

	/**
	 * Entries are written as absolute paths, matching the full path the filter appends.
	 */
	protected boolean isAbsolutePathInList() {
		return true;
	}
	
	
	/**
	 * A lifetime of 0 makes any file with a valid, past lastModified old enough.
	 */
	public static void main(String[] args) {
		String folder = "C:\\example\\domains\\testdomain\\FileNet\\TestServer\\content\\{A77CE131-525D-4E86-BB17-B9D98A00DC3A}";
		ThumbnailTempFileLister lister = new ThumbnailTempFileLister(new File(folder), 0L);
		File [] fa = lister.listFiles();
		int i=0;
		for(File f:fa){
		}
		System.out.println("DONE");
		System.out.println(lister.examinedFiles);
		System.out.println(lister.acceptedFiles);
	}
}
