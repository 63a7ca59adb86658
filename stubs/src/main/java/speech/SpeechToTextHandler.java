/*
 * Stand-in for an outside speech transcription service's content conversion handler: the handler
 * class a CmContentConversionAction names by its ProgId (the engine loads it by class name through
 * handlers.HandlerFactory) for the output conversion RmsTranscriptionSettings, which the Rich
 * Media Transcription add-on's request sweep asks for. A plain stand-in that lets the engine's
 * code run: no speech recognizer can be had here, so every conversion ends failed and says why,
 * naming what it was given (the audio's length and format as javax.sound reads it, else its size).
 */
package speech;

import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.api.admin.CmContentConversionSettings;
import com.fentanix.api.engine.ContentConversionHandler;
import com.fentanix.api.engine.ContentConversionResult;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SpeechToTextHandler implements ContentConversionHandler {

    public boolean requiresFile(String outputConversionClassName) {
        return false;
    }

    public boolean isSynchronous(String outputConversionClassName) {
        return true;
    }

    public void convertStream(InputStream inputContentStream, String inputContentType, String retrievalName,
            CmContentConversionAction action, CmContentConversionSettings outputSettings, ContentConversionResult result) {
        throw cannotTranscribe(describe(inputContentStream, inputContentType), outputSettings);
    }

    public void convertFile(String inputContentFile, String inputContentType, String retrievalName,
            CmContentConversionAction action, CmContentConversionSettings outputSettings, ContentConversionResult result) {
        throw cannotTranscribe(inputContentType + " in " + inputContentFile, outputSettings);
    }

    public void resumeConversion(CmContentConversionAction action, byte[] deferralData,
            CmContentConversionSettings outputSettings, ContentConversionResult result) {
        throw cannotTranscribe("a deferred conversion", outputSettings);
    }

    private static EngineRuntimeException cannotTranscribe(String what, CmContentConversionSettings outputSettings) {
        return new EngineRuntimeException(ExceptionCode.E_FAILED, "no speech recognizer behind the transcription stand-in "
            + SpeechToTextHandler.class.getName() + " could transcribe " + what + " to " + outputSettings.get_CmOutputContentType());
    }

    /** The audio's length and format, read from the stream; else the stream's size in bytes. */
    private static String describe(InputStream in, String contentType) {
        BufferedInputStream audio = new BufferedInputStream(in);
        try {
            try {
                AudioInputStream ais = AudioSystem.getAudioInputStream(audio);
                AudioFormat f = ais.getFormat();
                return String.format(Locale.ROOT, "%.1f s of %s (%s, %.0f Hz, %d channel(s))",
                    ais.getFrameLength() / f.getFrameRate(), contentType, f.getEncoding(), f.getSampleRate(), f.getChannels());
            } catch (UnsupportedAudioFileException e) {
                return audio.transferTo(OutputStream.nullOutputStream()) + " bytes of " + contentType;
            }
        } catch (IOException e) {
            return contentType + " (unreadable: " + e.getMessage() + ")";
        }
    }
}
