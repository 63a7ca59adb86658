/*
 * Stand-in for the repository bridge client's repository profile. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * What the stand-in's repositories can do: create single- and multi-part content, list item
 * classes, delete whole items and lock records down. They keep one version for each item, so they
 * neither use versions nor delete single versions.
 */
public class RepositoryProfile {
    RepositoryProfile() {
    }

    public boolean getCanCreateContent() {
        return true;
    }

    public boolean getCanCreateMultiFileContent() {
        return true;
    }

    public boolean getCanListContentClasses() {
        return true;
    }

    public boolean getCanDeleteContent() {
        return true;
    }

    public boolean getCanDeleteContentVersion() {
        return false;
    }

    public boolean getUsesVersions() {
        return false;
    }

    public boolean getCanLockDownRecords() {
        return true;
    }
}
