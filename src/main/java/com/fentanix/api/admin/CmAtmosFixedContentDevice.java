/*
 * Fixed content device subtype adding one retrieval timeout getter.
 */
package com.fentanix.api.admin;

public interface CmAtmosFixedContentDevice extends FixedContentDevice {

    Integer get_RetrievalTimeout();
}
