package com.fentanix.engine.content.cfs_import_agent;

/** content-specifier comprising relevant subset of ContentElement contents. */
public class CFSContentElementSpecifier extends XmlGenerator
{
    // content element attribute members:
    // mimeType, explicitly-null, retrievalName,
    // contentId, content-location
    private String mimeType;
    /**
     * When true, getMimeType returns null whatever mimeType holds, so getIsMimeTypeExplicitlyNull
     * can tell an explicit null apart from an unset value.
     */
    private boolean mimeTypeIsExplicitlyNull = false;
    private String retrievalName;
    private String contentId;
    private String contentLocation = null;
    
    // returns mime type
    public String getMimeType()
    {
        if (mimeTypeIsExplicitlyNull)            
            return null;
        else
            return mimeType;
    }
    
    // set MimeType
    public void setMimeType(String mimeType)
    {
        // Does not clear the explicit-null flag; while that flag is set, getMimeType hides the
        // value stored here.
        this.mimeType = mimeType;
    }
    
    // returns true if mime type explicitly set to null
    public boolean getIsMimeTypeExplicitlyNull()
    {
        return mimeTypeIsExplicitlyNull;
    }
    
    // set mimetype explicitly null
    public void setMimeTypeExplicitlyNull(boolean val)
    {
        this.mimeTypeIsExplicitlyNull = val;
    }
    
    // return retrieval name
    public String getRetrievalName()
    {
        return this.retrievalName;
    }
    
    // set retrieval name
    public void setRetrievalName(String retrievalName)
    {
        this.retrievalName = retrievalName;
    }
    
    // return content identifier
    public String getContentId()
    {
        return contentId;
    }
    
    // set content identifier
    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }
    
    // set content location
    public void setContentLocation(String contentLoc)
    {
        this.contentLocation = contentLoc;
    }
    
    // return content location
    public String getContentLocation()
    {
        return this.contentLocation;    
    }
}

//  eof "CFSContentElementSpecifier.java"
