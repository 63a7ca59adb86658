/*
 * Declares a handler that writes its conversion outcome into a caller-supplied
 * ContentConversionResult instead of returning it. Input arrives either as a stream or as a file
 * name, each with a content type and a retrieval name. A deferred conversion is continued later
 * through resumeConversion.
 */
package com.fentanix.api.engine;

import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.api.admin.CmContentConversionSettings;

import java.io.InputStream;

/**
 * Handler that converts content into another content type.
 */
public interface ContentConversionHandler {

    /**
     * Answered per output conversion class name, as is isSynchronous.
     */
    boolean requiresFile(String outputConversionClassName);

    boolean isSynchronous(String outputConversionClassName);

    void convertStream(InputStream inputContentStream, String inputContentType, String retrievalName,
            CmContentConversionAction action, CmContentConversionSettings outputSettings,
            ContentConversionResult result);

    void convertFile(String inputContentFile, String inputContentType, String retrievalName,
            CmContentConversionAction action, CmContentConversionSettings outputSettings,
            ContentConversionResult result);

    /**
     * Takes no input content, only the deferral bytes, so everything needed to continue a deferred
     * conversion must be carried in those bytes.
     */
    void resumeConversion(CmContentConversionAction action, byte[] deferralData,
            CmContentConversionSettings outputSettings, ContentConversionResult result);
}
