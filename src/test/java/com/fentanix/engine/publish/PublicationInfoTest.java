/*
 * Round-trips publication info XML between PublishUtil.createPublicationInfo and
 * PublicationInfoConverter. It also checks how the converters treat unknown elements, upper-case
 * tag names, whitespace around values and unterminated XML, and how PublishUtil.escapeXML treats
 * markup characters and null.
 */
package com.fentanix.engine.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;

import org.junit.jupiter.api.Test;

/**
 * A publication records where it came from as publication info XML, which republishing reads
 * back into ids.
 */
public class PublicationInfoTest {

    static {
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * Braced GUID strings that new Id parses; their distinct digits make a swapped field visible.
     */
    private static final String FOLDER = "{11111111-1111-1111-1111-111111111111}";
    private static final String TEMPLATE = "{22222222-2222-2222-2222-222222222222}";
    private static final String SERIES = "{33333333-3333-3333-3333-333333333333}";

    @Test
    public void publicationInfoIsWrittenAndReadBack() {
        // A null style template id is written as an empty styletemplateid element, which the
        // converter reads back as null.
        String xml = PublishUtil.createPublicationInfo(FOLDER, TEMPLATE, SERIES, null);
        assertEquals("<publicationinfo><outputfolderid>" + FOLDER + "</outputfolderid>"
                + "<publishtemplateid>" + TEMPLATE + "</publishtemplateid>"
                + "<pubtemplversionseriesid>" + SERIES + "</pubtemplversionseriesid>"
                + "<styletemplateid></styletemplateid></publicationinfo>", xml);
        PublicationInfoConverter info = PublicationInfoConverter.getInstance(xml);
        assertEquals(new Id(FOLDER), info.getOutputFolderId());
        assertEquals(new Id(TEMPLATE), info.getPublishTemplateId());
        assertEquals(new Id(SERIES), info.getPublishTemplateVSId());
        assertNull(info.getStyleTemplateId());
    }

    @Test
    public void readerSkipsUnknownElementsAndRejectsBrokenXml() {
        // The unknown extra element is skipped, the upper-case tag still matches, and the spaces
        // around the id are dropped.
        PublicationInfoConverter info = PublicationInfoConverter.getInstance(
                "<publicationinfo>\n  <extra>x</extra>\n  <STYLETEMPLATEID> " + TEMPLATE
                + " </STYLETEMPLATEID>\n</publicationinfo>");
        assertEquals(new Id(TEMPLATE), info.getStyleTemplateId());
        assertNull(info.getOutputFolderId());
        // An element that is opened and never closed makes getInstance throw
        // EngineRuntimeException.
        assertThrows(EngineRuntimeException.class,
                () -> PublicationInfoConverter.getInstance("<publicationinfo><outputfolderid>"));
    }

    @Test
    public void anIndentedApplyDefinitionKeepsAValueOnALineOfItsOwn() {
        // A value on its own indented line comes back trimmed to "Document".
        ApplyDefConverter adc = ApplyDefConverter.getInstance("<applydefinition>\n  <applyproperties>\n"
                + "    <classdescriptionname>\n      Document\n    </classdescriptionname>\n  </applyproperties>\n</applydefinition>");
        assertEquals("Document", adc.getClassDescriptionName());
    }

    @Test
    public void markupCharactersAreEscaped() {
        // Angle brackets, ampersand and double quote are escaped, the single quote is left as it
        // is, and null gives null.
        assertEquals("a&lt;b &amp; &quot;c&quot; &gt; 'd'", PublishUtil.escapeXML("a<b & \"c\" > 'd'"));
        assertNull(PublishUtil.escapeXML(null));
    }
}
