package com.fentanix.engine.content;

/**
 * Class returned from FileStoreUtil.getFilenames() to allow caller to determine
 * returned filenames and file extension.
 */
public class GetFilenamesResult
{
  private int status;
  private String filename;
  private boolean callerOwned;
  private long contentSize;
  // derived from the retrieval name passed to the constructor.
  private String extension;
  
  /**
   * Constructor without content size.  Sets content size to zero.
   * @param status the value from CopyContentFile or MakeContentFile.
   * @param filename the output absolute filename.
   * @param retrievalName the retrieval name (which supplies the filename extension).
   * @param callerOwned whether the file is owned by the caller and should not be deleted upon request.
   */
  protected GetFilenamesResult(int status, String filename, String retrievalName, boolean callerOwned)
  {
    // A contentSize of 0 here means the size was not supplied, not that the content is empty.
    this(status, filename, retrievalName, callerOwned, 0L);
  }
  
  /**
   * Constructor with content size.
   * @param status the value from CopyContentFile or MakeContentFile.
   * @param filename the output absolute filename.
   * @param retrievalName the retrieval name (which supplies the filename extension).
   * @param callerOwned whether the file is owned by the caller and should not be deleted upon request.
   * @param contentSize the size of the returned content (for compressed files this is the uncompressed
   * size).
   */
  protected GetFilenamesResult(int status, String filename, String retrievalName, boolean callerOwned, long contentSize)
  {
    this.status = status;
    this.filename = filename;
    // The extension comes from retrievalName, not from filename.
    this.extension = FileStoreUtil.getExtension(retrievalName);
    this.callerOwned = callerOwned;
    this.contentSize = contentSize;
  }

  /**
   * Return the status  Positive or 0 (zero) means the file was successfully copied into the
   * temp directory.  Negative means the copy attempt failed and the file should be
   * treated as though it did not exist. If status is negative, getFilename()
   * returns null.
   * @return the status of the request
   */
  public int getStatus()
  {
    return this.status;
  }
  
  /**
   * The size of the content (for compressed files this is the uncompressed size).
   * @return the content size.
   */
  public long getContentSize() {
    return this.contentSize;
  }

  /**
   * This method will return the fully qualified filename to a working file
   * created from the source file.
   * @return the full path name of the working file made, or null if the status is negative
   */
  public String getFilename()
  {
    // A failed copy hides the stored filename even if one was passed in.
    if (status < 0)
    {
      return null;
    }
    return this.filename;
  }

  /**
   * Indicates if the caller owns this file.  If the caller owns the file, it
   * should not be deleted.
   * @return whether the caller owns the file.
   */
  public boolean getCallerOwned()
  {
    // True means the file must not be deleted on the caller's behalf.
    return this.callerOwned;
  }
  
  /**
   * Return the file extension.
   * @return the file extension.
   */
  public String getExtension()
  {
    return this.extension;
  }
}
