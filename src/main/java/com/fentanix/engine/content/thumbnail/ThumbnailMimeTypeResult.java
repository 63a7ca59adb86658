package com.fentanix.engine.content.thumbnail;

import com.fentanix.engine.cbr.br.MimeTypeResult;

/*************************************************************************************
 * Value object used to wrap the raw result of the recognizer.
 **************************************************************************************/
public class ThumbnailMimeTypeResult extends MimeTypeResult
{
    /**
     * All three fields stay null or false until a setter is called, so toString shows "null" for
     * any unset value.
     */
    private MimeTypeAction mimeTypeAction = null;
    private String processedAsMimetype = null; 
    private boolean detectedByRecognizer = false;
    
    /**
     * <p/>
     *
     * @return Returns the detectedByRecognizer.
     */
    boolean isDetectedByRecognizer() {
        return detectedByRecognizer;
    }
    
    /**
     * <p/>
     *
     * @param detectedByRecognizer The detectedByRecognizer to set.
     */
    void setDetectedByRecognizer(boolean detectedByRecognizer) {
        this.detectedByRecognizer = detectedByRecognizer;
    }
    
    /**
     * <p/>
     *
     * @return Returns the mimeTypeAction.
     */
    MimeTypeAction getMimeTypeAction() {
        return mimeTypeAction;
    }
    /**
     * <p/>
     *
     * @param mimeTypeAction The mimeTypeAction to set.
     */
    void setMimeTypeAction(MimeTypeAction mimeTypeAction) {
        this.mimeTypeAction = mimeTypeAction;
    }
    /**
     * <p/>
     *
     * @return Returns the processedAsMimeType.
     */
    String getProcessedAsMimeType() {
        return processedAsMimetype;
    }
    /**
     * <p/>
     *
     * @param mimeType The processedAsMimeType to set.
     */
    void setProcessedAsMimeType(String mimeType) {
        this.processedAsMimetype = mimeType;
    }
    
    /**
     * Combines the values inherited from MimeTypeResult with the thumbnail-specific ones into a
     * single line for logging.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("Recognized MimeType: " + getRecognizedMimeType());
        sb.append(", Comments: " + getComments());
        sb.append(", Processed As MimeType: " + getProcessedAsMimeType());
        sb.append(", Action: " + getMimeTypeAction());
        
        return sb.toString();
    }
}
