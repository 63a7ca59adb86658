package com.fentanix.engine.content.cfs_import_agent;

/**
 * Common base of the import agent's specifier objects (document version,
 * version series, content element and property specifiers), which hold the
 * values read from the imported XML metadata.
 */
public abstract class XmlGenerator {
}
