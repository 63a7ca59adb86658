package com.fentanix.engine.content.handlers.filesystem;

import com.fentanix.api.util.Id;

import java.io.File;

/**
 * Builds paths under the root: root/device.txt for the device file, and root/content/top/bottom/id
 * for content files.
 */
public class Filenames {

	    private String rootDirectory = null;
	    private String contentRoot = null;

	    public Filenames(String rootDirectory)
	    {
	      this.rootDirectory = rootDirectory;
	      contentRoot = rootDirectory + File.separator + "content";
	    }

	    public String getDeviceFilePath()
	    {
	      return rootDirectory + File.separator + "device.txt";
	    }

	    public String getContentRootPath()
	    {
	      return contentRoot;
	    }

	    public String getSubdirectoryPath(int top)
	    {
	      return contentRoot + File.separator + top;
	    }

	    public String getSubdirectoryPath(int top, int bottom)
	    {
	      return contentRoot + File.separator + top + File.separator + bottom;
	    }

	    public String getFilePath(int top, int bottom, Id contentId)
	    {
	      // filename is based on the Id, but we cant't store the { } chars, they're not safe for Windows file names.
	      String ids = contentId.toString();
	      // toString always returns format {guid} we just strip off the first and last char 
	      String path = getSubdirectoryPath(top, bottom) + File.separator + ids.substring(1,ids.length()-1);
	      return path;
	    }

}
