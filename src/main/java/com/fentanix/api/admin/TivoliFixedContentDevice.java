/*
 * Fixed content device subtype exposing TSM connection, node, filespace and buffer settings. All
 * of them are read-only, with flags as Booleans and sizes and counts as Integers.
 */
package com.fentanix.api.admin;

public interface TivoliFixedContentDevice extends FixedContentDevice {

    String get_TSMApplicationType();

    /**
     * Boxed Booleans, like the compression flag below, so null is possible.
     */
    Boolean get_TSMArchiveProtectionFlag();

    Boolean get_TSMCompressionFlag();

    Integer get_TSMConcurrentTapeReaders();

    String get_TSMConfigurationFilesShare();

    String get_TSMDSMIDirectory();

    String get_TSMFilespaceName();

    Integer get_TSMMountWaitDuration();

    String get_TSMNodeName();

    String get_TSMOptions();

    String get_TSMOwnerName();

    /**
     * Port is a boxed Integer; no range is declared here.
     */
    Integer get_TSMPort();

    String get_TSMServerAddress();

    Integer get_TSMWriteBufferSize();
}
