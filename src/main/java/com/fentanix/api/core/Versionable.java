/*
 * A containable item with major and minor version numbers and a link back to its VersionSeries.
 */
package com.fentanix.api.core;

public interface Versionable extends Containable {

    Integer get_MajorVersionNumber();

    Integer get_MinorVersionNumber();

    VersionSeries get_VersionSeries();
}
