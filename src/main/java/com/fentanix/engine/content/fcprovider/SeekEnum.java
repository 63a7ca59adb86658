package com.fentanix.engine.content.fcprovider;

/**
 * The origin of a seek in fixed content: the start of the content, the
 * current position, or the end of the content.
 */
public enum SeekEnum {
    BEGIN,
    CURRENT,
    END
}
