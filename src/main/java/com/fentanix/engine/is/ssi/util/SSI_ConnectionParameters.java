package com.fentanix.engine.is.ssi.util;

/**
 * Everything needed to log on to an IS system, as the replication provider builds it from the
 * fixed content device.
 */
public class SSI_ConnectionParameters
{
    /** Name of the IS system ("DefaultIMS:domain:organization") */
    public String isNCHName;

    public String userName;

    public String password;

    /** Document class of new documents */
    public String defaultDocumentClass;

    /** Cache to use, or null for the system's default */
    public String cacheName;

    /** Directory of the SSI layer's temporary and cache files */
    public String tempFileDir;

    /** Index of this JVM among those sharing tempFileDir, or -1 to derive it */
    public int javaVirtualMachine = -1;

    /** Identity of this server towards the IS system */
    public String ceHostId;

    /** Id of the domain */
    public String domainGuid;

    /** Id of the fixed content device */
    public String fixedContentDeviceId;
}
