package com.fentanix.engine.conversion;

import com.fentanix.api.engine.ContentConversionHandler;

/**
 * Marker interface for content conversion handlers that are trusted.
 * 
 */
public interface TrustedContentConversionHandler extends ContentConversionHandler
{
}
