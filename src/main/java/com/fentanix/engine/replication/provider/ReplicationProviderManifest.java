package com.fentanix.engine.replication.provider;

import com.fentanix.api.replication.CMODRepository;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.replication.provider.cmod.CMODReplicationProvider;
import com.fentanix.engine.replication.provider.is.ImageServicesReplicationProvider;

/**
 * Class to handle provider related maintainence.
 */
public class ReplicationProviderManifest {

    /**
     * Read once when the class is initialized, so a later change to this setting takes effect only
     * after the class is loaded again.
     */
    private static boolean forceDummy =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.replication.ForceDummyProvider", false);

    /**
     * Returns the appropriate provider for the given external repository.
     * Will be one of: - The dummy provider (sample) - If forceDummy is true
     * - The cmod provider - If the object passed in is a CMODRepository
     * - The ImageServices provider - If the object is an ImageServicesRepository
     * - The dummy provider - Otherwise
     *
     * @param cmodRepo The ExternalRepository object to retrieve replication
     *        provider for
     * @return The ReplicationProvider for handling the specified ExternalRepository
     */
    public static ReplicationProvider getProviderInstance(ExternalRepository cmodRepo) {

        ReplicationProvider replProv = null;

        // Checked before the repository type, so when set every repository gets the dummy
        // provider, CMOD and Image Services included.
        if (forceDummy) {
            replProv = new DummyProvider();
        }
        else if (cmodRepo instanceof CMODRepository) {
            replProv = new CMODReplicationProvider();
        }
        else if (cmodRepo instanceof ImageServicesRepository) {
            // Only this provider is given the repository at construction; the CMOD provider
            // receives it through initialize().
            replProv = new ImageServicesReplicationProvider(cmodRepo);
        }
        else {
            // A null repository also lands here, because instanceof is false for null.
            replProv = new DummyProvider();
        }
        return replProv;
    }
}
