/*
 * Adds to MimeTypeResult what content sniffing learns about text: the encoding name, whether the
 * content is treated as binary, and whether a file signature proved it binary. All start unset, as
 * null and false.
 */
package com.fentanix.engine.cbr.br;

public class ContentTypeResult extends MimeTypeResult
{

    private String encoding = null;

    private boolean binary = false;
    
    private boolean strictBinary = false;

    public boolean isBinary()
    {
        return binary;
    }

    public void setBinary(boolean binary)
    {
        this.binary = binary;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public boolean isStrictBinary()
    {
    	return strictBinary;
    }
    
    public void setStrictBinary(boolean strictBinary)
    {
    	this.strictBinary = strictBinary;
    }
    
}
