package com.fentanix.engine.publish;

/**
 * DITA PDF publish request handler.
 */
public class PublishRequestDITAPDFHandler extends PublishRequestDITAHandlerBase  {

    /**
     * Return the DITA rendition engine transtype option to use.
     */
    protected String getOutputTranstypeOption() {
        // The transtype option passed to the DITA rendition engine for PDF output.
        return "/transtype:pdf"; //$NON-NLS-1$
    }

}
