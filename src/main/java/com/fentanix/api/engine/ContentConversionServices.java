/*
 * Declares the conversion operations offered to handlers: starting a conversion on an object's
 * content, checking whether a conversion is available, copying settings, and resuming a deferred
 * conversion.
 */
package com.fentanix.api.engine;

import com.fentanix.api.admin.CmContentConversionSettings;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;

/**
 * Content conversion services offered to handlers.
 */
public interface ContentConversionServices {

    /**
     * allowAsync also appears on isConversionAvailable. The returned result carries a ResultType,
     * and the deferral bytes of a deferred result are what resume accepts.
     */
    ContentConversionResult convert(ObjectStore objStore, IndependentlyPersistableObject sourceObject,
            int elementSequenceNumber, CmContentConversionSettings outputSettings, boolean allowAsync);

    boolean isConversionAvailable(ObjectStore objStore, String inputContentType,
            String conversionSettingsClass, boolean allowAsync);

    /**
     * Returns a CmContentConversionSettings built from src.
     */
    CmContentConversionSettings copySettings(CmContentConversionSettings src);

    ContentConversionResult resume(ObjectStore objStore, byte[] deferralData,
            CmContentConversionSettings outputSettings);
}
