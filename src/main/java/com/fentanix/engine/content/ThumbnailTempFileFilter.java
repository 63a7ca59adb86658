package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter used to identify thumbnail temporary files.  This filter is used in two scenarios:
 * <br>
 * It is used to find the aged files left in the temp folder.  The maximum number of files 
 * is also a factor.  If there are no date range provided in initialization, the lifetime 
 * check is skipped.
 * <br>
 * It is used to find specific thumbnail temporary files left in the temp folder.  Here no 
 * date range need be set and lifetime is not considered.  Max number of files is considered.
 * 
 */
public class ThumbnailTempFileFilter extends ContentTempFileFilter {

	private static Logger logger = Logger.getLogger(ThumbnailTempFileFilter.class,SubSystem.ContentStorage);
	
    /**
     * "FN", two braced GUIDs, an optional "-digits" suffix and an optional extension. matches()
     * requires the whole name to fit.
     */
    private static final Pattern INPUT_PATTERN = 
    	Pattern.compile("^FN\\{[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}\\}\\{[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}\\}(-[0-9]+)?(\\..*)?");
	/**
	 * An optional prefix ending in "_", a braced GUID, then "_thumb." with jpeg, gif or png.
	 */
	private static final Pattern THUMBNAIL_PATTERN = Pattern.compile("(.+_)?\\{[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}\\}_thumb\\.(jpeg|gif|png)");
	
	/**
	 * Control, result or trace text files, optionally ending in ".copy".
	 */
	private static final Pattern THUMBNAIL_BATCH_PATTERN = Pattern.compile("^batch_\\{[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}\\}_(control|result|trace)\\.txt(\\.copy)?");
	
	/**
	 * 17 digits, "_", 5 digits, then a name ending in _thumb_error.txt or
	 * _thumb_restore.<jpeg|png|gif>.
	 */
	private static final Pattern THUMBNAIL_VERIFY_PATTERN = Pattern.compile("^\\d{17}_\\d{5}_.*(_thumb_error\\.txt|(_thumb_restore\\.(jpeg|png|gif)))");

	ThumbnailTempFileLister fileLister=null;
	
	/**
	 * Construct the filter.
	 * 
	 * @param lister a listing writer if you want it to save files
	 * @param fileLifetime lifetime of files to age out
	 * @param maximumFiles maximum number of files to save to the list
	 */
	public ThumbnailTempFileFilter(ThumbnailTempFileLister lister, long fileLifetime, int maximumFiles) {
		// The long is boxed here, so fileLifetime is never null and this constructor always
		// enables the age check.
		this.fileLister = lister;
		this.fileLifetime = fileLifetime;
		this.maximumFiles = maximumFiles;
	}


	public boolean accept(File file) {
		if (!file.isFile()) {
			return false;
		}
		// Counts every regular file seen, including ones rejected later.
		examinedFiles++;

		boolean fileMatched = false;

		String name = file.getName();
		String fullPathName = file.getAbsolutePath();
		
		if (fileLifetime != null) {
			long lastModified = file.lastModified();
			// File.lastModified returns 0 when the file is missing or on an I/O error.
			if (lastModified <= 0) {
				//Invalid lastModified from the file
				logger.traceSummary("The cleanup task has found the lastModified time on " + fullPathName + " is invalid (" + lastModified + "), ignored.");
				return false;
			}
			// Strict age test. A file modified at 1,000,000 with a lifetime of 3,600,000 qualifies
			// only once now exceeds 4,600,000.
			if ((lastModified + fileLifetime.longValue()) >= System.currentTimeMillis()) {
				// Skip files that are not yet older than the lifetime.

				return false;
			}

		} 
		
		Matcher mat;		
		String matchType=null;

        // Patterns are tried in a fixed order, and the first match sets matchType.
        mat = THUMBNAIL_PATTERN.matcher(name);
        
        if (!mat.matches()) {
            // check input file
            mat = INPUT_PATTERN.matcher(name);
            if (!mat.matches()) {
            	mat = THUMBNAIL_BATCH_PATTERN.matcher(name);
        		if (!mat.matches()) {
        			mat = THUMBNAIL_VERIFY_PATTERN.matcher(name);
        			if(mat.matches()){
        				matchType="thumbnail verification file";
        				fileMatched=true;
        			}
        		}
        		else {
        			matchType="thumbnail batch file";
        			fileMatched=true;
        		}
            }
            else{
            	matchType="thumbnail input file";
            	fileMatched=true;
            }
        }
        else {
        	matchType="generated thumbnail file";
        	fileMatched=true;
        }
		
		if (!fileMatched) {
			return false;
		}

		// Matching files beyond maximumFiles go to the lister's listing instead of being accepted.
		// With a max of 10240, the 10241st match is listed.
		totalFiles++;
		if (totalFiles > maximumFiles)
		{
			if(fileLister!=null){
				fileLister.appendTotempListing(fullPathName);
				
			}
			return false;
		}

		acceptedFiles++;
		if (fileLifetime != null && logger.isDetailTraceEnabled()) {
			long lastModified = file.lastModified();
			logger.traceDetail("The thumbnail cleanup filter has selected " + fullPathName + " for cleanup as a "+matchType+". lastModified time is " + lastModified + ", current time is " + System.currentTimeMillis() + ", cleanup time is " + (lastModified + fileLifetime.longValue()));
		}
		return true;
	}
	
	/**
	 * Manual check that the batch pattern accepts a ".copy" name.
	 */
	public static void main(String[] args) {
		String s = "batch_{8659E811-26BE-4697-9E70-997B2D1F44B8}_result.txt.copy";
		Matcher m = THUMBNAIL_BATCH_PATTERN.matcher(s);
		System.out.println(m.matches());
		

	}
}
