package com.fentanix.engine.schema;

/**
 * Root type that adds nothing to StaticMetadata. Both have the same accessors.
 */
public interface MetadataRoot extends StaticMetadata {
}
