/*
 * A Repository subtype whose one added member is a display name getter.
 */
package com.fentanix.api.replication;

public interface ExternalRepository extends Repository {

    String get_DisplayName();
}
