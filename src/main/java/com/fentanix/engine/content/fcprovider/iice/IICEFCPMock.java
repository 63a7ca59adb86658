/*
 * Swaps in the mock adaptor and sends content creation through its _test_saveDocument, then wraps
 * the returned item URN in an IICEReferral blob. createMultipart reads the folder path and item
 * class from configuration on each call and hands them to _test_createContent. That method checks
 * the arguments, requires a connection and then saves through the adaptor. cloneProvider builds a
 * fresh instance that is initialized and connected rather than copied, and capability answers with
 * fixed values except for versioning, which depends on the adaptor.
 */
package com.fentanix.engine.content.fcprovider.iice;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.util.Logger;

import java.io.File;

public class IICEFCPMock extends IICEFCP {
    private static final Logger    logger       = Logger.getLogger(IICEFCPMock.class, SubSystem.FixedContentProvider);
    private static final String    PROVIDER_NAME = IICEFCPMock.class.getName();
    /**
     * Returned by _test_createContent in place of a real referral when the current adaptor is not
     * an IICEAdaptorMock.
     */
    protected static final byte[]  UNDEFINED_REFERRAL_BLOB = {1, 1, 1, 1};

    @Override
	protected IICEAdaptor createIICEAdaptor(String repositoryName, String userName, String password, String iiceUrl, boolean isConfigUrl, String namingFactory, String namingUrl, int maxDeleteRetry) {
        logger.traceDetail("Creating Mock IICE Adapter ...");
        return new IICEAdaptorMock(repositoryName, userName, password, iiceUrl, isConfigUrl, namingFactory, namingUrl,-1);
    }
    /**
     * Method to clone this instance.
     * Creates a new mock instance, then initializes and connects it.
     */
    @Override
	public FixedContentProvider cloneProvider() {
        try {
            // The clone is initialized with this provider's device and site id before connect is
            // called; any failure in either step is rethrown as CONTENT_FCP_OPERATION_FAILED
            // tagged with cloneProvider.
            FixedContentProvider fcp = new IICEFCPMock();

            // Initialize and connect instead of doing a shallow clone
            fcp.initialize(getFixedContentDevice(), getSiteId());
            fcp.connect();
            return fcp;
        } catch (Exception e) {
            throw new EngineRuntimeException(e,
                                             ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                                             new Object[] { getProviderName(), "cloneProvider" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.iice.IICEFCP#capability(int)
     */
    @Override
	public long capability(int capabilityId) {
        // Return 1 for a supported capability, 0 otherwise.
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;
        switch (capabilityId) {
        case CAPABILITY_SUPPORTS_RETENTION:
        case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
            logger.traceDetail("Retention is not supported through IICE.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_NEW_CONTENT:
            logger.traceDetail("Adding new content is supported through Mock IICE FCP.");
            capabilityValue = CAPABILITY_SUPPORTED; // Mock supports storing new content
            break;

        case CAPABILITY_SUPPORTS_LOCK_DOWN:
            capabilityValue = CAPABILITY_SUPPORTED;
            logger.traceDetail("Content lockdown is supported through IICE.");
            break;

        case CAPABILITY_SUPPORTS_DELETE:
            logger.traceDetail("Delete is supported through IICE.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_DEVICE_QUERY:
            logger.traceDetail("IICE supports device query.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
           break;

        case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
            logger.traceDetail("Device Update is not supported through IICE.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
           break;

        case CAPABILITY_SUPPORTS_VERSIONING:
            // Decided per call from the adaptor, so the answer can differ between repositories.
            if (iiceAdaptor.usesVersions()) {
                logger.traceDetail("Versioning is supported by this IICE repository.");
                capabilityValue = CAPABILITY_SUPPORTED;
            }
            else {
                logger.traceDetail("Versioning is not supported by this IICE repository.");
            }
            break;
            
            // Defensive code: treat undefined capabilities as FALSE.
        default:
        	// Unknown ids fall through with capabilityValue still CAPABILITY_NOT_SUPPORTED.
        	logger.traceDetail("Unknown capability id ignored: " + capabilityId);
        }
        return capabilityValue;
    }

    @Override
    public byte[] createMultipart(File[] source, String name, Id ceDocumentId, int[] seqNumbers, long retentionPeriod,
                                                     Id migrationId, String resourceString) {
    	// retentionPeriod, migrationId and resourceString are not passed on; only the configured
    	// folder path and item class reach the adaptor.
    	return _test_createContent(source, name, ceDocumentId, seqNumbers, getFolderPath(), getItemClass());
    }
    
    @Override
    public byte[] _test_createContent(File[] source, String name, Id contentId, int[] seqNumbers, String folderName, String className) {
        try {
            FCPUtil.validateParam(source, "source", 1, -1);
            FCPUtil.validateParam(name, "name", 1);
            FCPUtil.validateParam(contentId, "contentId");
            FCPUtil.validateParam(seqNumbers, "seqNumbers", 1, -1);

            // Every file needs its own sequence number; for example, 3 files with 2 numbers fail
            // with parameter "source/seqNumbers" and value "3/2".
            if (source.length != seqNumbers.length) {
                String lengths = source.length + "/" + seqNumbers.length;
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {
                                                    "source/seqNumbers", lengths });
            }

            // Checked only after the arguments pass, so bad arguments are reported before a
            // missing connection is.
            checkConnected();
            byte[] buf = null;
            if (iiceAdaptor instanceof IICEAdaptorMock ) {
                logger.traceDetail(getProviderName() + " creating new document.");
                // The adaptor returns the URN of the saved item's handle, and the referral blob
                // ties that URN to contentId and the sequence numbers.
                String repoItem = ((IICEAdaptorMock )iiceAdaptor)._test_saveDocument(source, className, name, folderName, contentId);
                IICEReferral referral = new IICEReferral(contentId, repoItem, seqNumbers);
                buf = referral.getReferralBlob();
            }
            else {
                logger.warn("Failed to create mock content using adaptor of class: " + iiceAdaptor.getClass().getName());
                buf = UNDEFINED_REFERRAL_BLOB;
            }

            return buf;
        }
        catch (Exception e) {
            throw new EngineRuntimeException(e,
                                             ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT,
                                             new Object[] { getProviderName(), "createMultipart", contentId, FCPUtil.intArrayToString(seqNumbers)
            });
        }
    }
    
    /**
     * Yields null when the key is unset, and the adaptor then skips the path lookup and folder
     * creation, using a matching top-level folder, a random one or the root folder.
     */
    String getFolderPath() {
		return ConfigValueLookup.getValue("Content.IICEFolderPath", null);	
	}
	
    String getItemClass() {
		return ConfigValueLookup.getValue("Content.IICEItemClass", null);	
	}

    @Override
	protected String getProviderName() {
        // Appending providerId tells instances apart in log and exception messages, since the
        // class name alone is the same for every clone.
        return PROVIDER_NAME + "(" + providerId + ")";
    }
    
    /**
     * These fixed answers match what capability() returns for the same three capability ids.
     */
    @Override
    public long supportsNewContent() {
        return CAPABILITY_SUPPORTED;
    }
    
    @Override
	public long supportsRetention() {
        return CAPABILITY_NOT_SUPPORTED;
    }

    @Override
	public long supportsComputeRetentionWithoutConnection() {
        return CAPABILITY_NOT_SUPPORTED;
    }
}
