/*
 * A RepositoryObject exposing a set of versions and two of them singled out, current and released.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.VersionableSet;

public interface VersionSeries extends RepositoryObject {

    Versionable get_CurrentVersion();

    Versionable get_ReleasedVersion();

    VersionableSet get_Versions();
}
