package com.fentanix.api.engine;

/**
 * Marks a directory service provider that supports migrating principals between directories.
 */
public interface DirectoryMigrationProvider {
}
