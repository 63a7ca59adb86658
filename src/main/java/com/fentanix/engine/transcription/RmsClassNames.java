/*
 * Holds the class name strings the transcription code checks objects against, such as the
 * transcript annotation class the preprocessor reads and the settings class it asks about
 * conversions for.
 */
package com.fentanix.engine.transcription;

/**
 * Class names used by CE transcription processing.
 */
public interface RmsClassNames
{
    public static final String TRANSCRIPT_ANNOTATION = "RmsTranscriptAnnotation";
    public static final String TRANSCRIPTION_SETTINGS = "RmsTranscriptionSettings";
    public static final String TRANSCRIPTION_REQUEST = "RmsTranscriptionRequest";
    public static final String TRANSCRIPTION_REQUEST_SUBSCRIPTION = "RmsTranscriptionRequestSubscription";
    public static final String TRANSCRIPTION_JOB = "RmsTranscriptionJob";
    public static final String TRANSCRIPTION_REQUEST_SWEEP = "RmsTranscriptionRequestSweep";
}
