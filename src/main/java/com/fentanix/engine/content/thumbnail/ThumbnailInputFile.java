/*
 * Holds one thumbnail input's file name, mime type and extension. Package-private setters let the
 * generation service replace the mime type with the detected one and attach detection comments,
 * which getFileDescription can show in log text.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.io.File;

public class ThumbnailInputFile {
	
	/**
	 * Both flags are read once when the class initializes, so later configuration changes do not
	 * affect them.
	 */
	private static final boolean LOG_MIMETYPE_COMMENTS = 
			ConfigValueLookup.getValueAsBoolean("Thumbnail.LogMimeTypeComments", false);
	
	private static final boolean LOG_FULL_FILE_PATH = 
			ConfigValueLookup.getValueAsBoolean("Thumbnail.LogFullFilePath", true);
	
	private String fileName;
	private String mimeType;
	
	private String extension;
	private String mimeTypeComments;
	
	public ThumbnailInputFile(String name, String mime, String ext){
		fileName = name;
		mimeType = mime;
		extension = ext;
	}
	
	public String getFileName(){
		return fileName;
	}
	
	public String getMimeType(){
		return mimeType;
	}
	
	public String getExtension(){
		return extension;
	}
	
	void setMimeType(String mimeType){
		this.mimeType = mimeType;
	}
	
	void setMineTypeComments(String comments){
		mimeTypeComments = comments;
	}
	
	/**
	 * Builds text such as "/a/b.png :: mimetype<image/png> extension<png>", with the path
	 * shortened to its base name when LOG_FULL_FILE_PATH is false. Any Throwable, such as new
	 * File(null) on a null name, falls back to the raw fileName.
	 */
	public String getFileDescription(){
		StringBuffer descr = new StringBuffer(1024);
		
		// we don't want this method to cause senseless error
		try{
			if(LOG_FULL_FILE_PATH){
				descr.append(fileName);
			}else{
				File f = new File(fileName);
				descr.append(f.getName());
			}
			
			if(mimeType != null){
				descr.append(" :: mimetype<" + mimeType + ">");
			}

			if(LOG_MIMETYPE_COMMENTS && mimeTypeComments != null){
				descr.append(" comments<" + mimeTypeComments + ">");
			}

			if(extension != null){
				descr.append(" extension<" + extension  + ">");
			}
			
			return descr.toString();
		}catch(Throwable t){
			return fileName;
		}
	}
	
}
