package com.fentanix.engine.cbr;

import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.io.File;

/**
 * TextExtractionDriver
 * 
 */
public class TextExtractionDriver
{
    public String windowsCommand;
    public String unixCommand;

    public int success;
    public int abort;
    public int ioError;
    public int interruptedError;
    public int timeoutError;
    public int unknownError;
    public int noFileError;
    public int retry;
    
    private static boolean dgnDriverEnabled = false;
    private static boolean dgnDriverStatusChecked = false;
    
    /**
     * Config property to enable the DGN driver.
     * 
     * If the config property is not set to "true", the DGN driver will remain disabled even if the DGN driver executable
     * is found in the installation directory.
     */
    public static final boolean dgnEnabled = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.enableDGN", false);

    /**
     * Arrange for an INSO driver configuration.
     * 
     * @return The inso configuration
     */
    public static TextExtractionDriver INSOInstance()
    {
        // Each call builds a new instance with fixed values that are not read from config. Callers
        // such as the batch extractor compare returned codes against these fields.
        TextExtractionDriver ted = new TextExtractionDriver();
        ted.windowsCommand = "ibmfndcm.exe";
        ted.unixCommand    = "ibmfndcm";
        ted.success        = 0;
        // The value -1 marks a status that the batch extractor retries instead of recording as
        // permanent.
        ted.retry          = -1;

        ted.abort              = 32;
        ted.ioError            = 2049;
        ted.interruptedError   = 2048;
        ted.timeoutError       = 2050;
        ted.unknownError       = 977;
        ted.noFileError        = 16;

        return ted;
    }

    /**
     * Arrange for a DGN driver configuration.
     * 
     * @return The DGN configuration
     */
    public static TextExtractionDriver DGNInstance()
    {
        // Only the commands, success and retry are set here. The error code fields keep the int
        // default of 0.
        TextExtractionDriver ted = new TextExtractionDriver();
        ted.windowsCommand = "ibmfndgn.exe";
        ted.unixCommand    = "ibmfndgn";
        ted.success        = 0;
        ted.retry          = -1;

        return ted;
    }
    
    /**
     * Checks if the DGN driver is present and enabled for use by the Filter Pack. The status of the DGN driver can be
     * changed by configuring the property "com.fentanix.cbr.enableDGN" and by checking for the presence of the driver
     * executable ("ibmfndgn.exe")
     *
     * @return true if the DGN property is set to "true" and the driver executable is found, false otherwise
     */
    public static boolean isDGNEnabled()
    {
        // The file check runs at most once; later calls return the cached result even if the
        // executable appears or disappears afterwards. If the config property is false, the check
        // never runs and false is returned.
        if (!dgnDriverStatusChecked && dgnEnabled)
        {
            dgnDriverStatusChecked = true;
            File driverFile = new File(INSODeployment.getINSOBinaryPath() + File.separator + DGNInstance().windowsCommand);
            
            if (driverFile.exists())
                dgnDriverEnabled = true;
        }
        
        return dgnDriverEnabled;
    }

}
