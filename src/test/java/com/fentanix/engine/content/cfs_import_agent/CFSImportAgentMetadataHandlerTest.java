package com.fentanix.engine.content.cfs_import_agent;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

/**
 * The import agent reads an import request's metadata: a version series with its documents,
 * their properties and content elements; misnested or malformed metadata is refused.
 */
public class CFSImportAgentMetadataHandlerTest {

  static {
    // The engine's logger names the server it runs in; a plain JVM has none.
    System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
    System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
  }

  private static SAXParser parser() throws Exception {
    // as the worker builds it
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return spf.newSAXParser();
  }

  private static final String FOLDER = "{0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9}";

  @Test
  public void readsAVersionSeriesWithItsDocumentsPropertiesAndElements() throws Exception {
    String xml = "<versionSeries><objectStoreName> OS1 </objectStoreName><className>Invoice</className>"
        + "<targetFolderId>" + FOLDER + "</targetFolderId><isContentVolatile>TRUE</isContentVolatile>"
        + "<document><urn encoding=\"url\">a%2Fb+c</urn><isMinorVersion>true</isMinorVersion>"
        + "<contentBehavior>move</contentBehavior><propertiesCheckSum>0aFF</propertiesCheckSum>"
        + "<properties><property name=\"Title\"><value>Q1</value><value> </value></property>"
        + "<property name=\"Gone\" isnull=\"true\"><value>x</value></property></properties>"
        + "<contentElements><contentElement><contentId>c1</contentId><mimeType isnull=\"true\">text/plain</mimeType>"
        + "<retrievalName>q1.txt</retrievalName></contentElement></contentElements></document>"
        + "<document><urn>second</urn><contentBehavior>lockdown</contentBehavior></document></versionSeries>";
    CFSVersionSeriesSpecifier vs = CFSImportAgentMetadataHandler.parseMetaData(parser(), xml).getVersionSeries();
    assertEquals("OS1", vs.getObjectStoreName());
    assertEquals("Invoice", vs.getClassName());
    assertEquals(new Id(FOLDER), vs.getFolderId());
    assertTrue(vs.getIsContentVolatile());
    CFSDocVersionSpecifier[] docs = vs.getVersionSeries();
    assertEquals(2, docs.length);
    CFSDocVersionSpecifier d = docs[0];
    assertEquals("a/b c", d.getUrn());
    assertTrue(d.getUrnIsURLEncoded());
    assertTrue(d.getCheckinMinorVersionFlag());
    assertTrue(d.getMoveContent() && d.getFreezeContent());
    assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, d.getCheckSum());
    CFSPropertySpecifier title = (CFSPropertySpecifier) d.getPropertyMap().get("title");
    assertArrayEquals(new Object[] {"Q1", ""}, title.getValues());
    CFSPropertySpecifier gone = (CFSPropertySpecifier) d.getPropertyMap().get("gone");
    assertTrue(gone.isExplicitlyNull());
    assertEquals(0, gone.getValues().length);
    CFSContentElementSpecifier ce = d.getContentElements()[0];
    assertEquals("c1", ce.getContentId());
    assertEquals("q1.txt", ce.getRetrievalName());
    assertNull(ce.getMimeType());
    assertTrue(docs[1].getLockContent());
    assertFalse(docs[1].getFreezeContent() || docs[1].getUrnIsURLEncoded());
  }

  @Test
  public void misnestedOrMalformedMetadataIsRefused() throws Exception {
    String[] bad = {
        "<versionSeries><document><value>x</value></document></versionSeries>",
        "<versionSeries><urn>u</urn></versionSeries>",
        "<versionSeries></versionSeries><versionSeries></versionSeries>",
        "<versionSeries><document><urn>u</document></versionSeries>"};
    for (String xml : bad) {
      EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
          () -> CFSImportAgentMetadataHandler.parseMetaData(parser(), xml), xml);
      assertSame(ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, e.getExceptionCode(), xml);
    }
  }

  @Test
  public void aSecondVersionSeriesInsideAnEnvelopeIsAParseError() throws Exception {
    String xml = "<request><versionSeries></versionSeries><versionSeries></versionSeries></request>";
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
        () -> CFSImportAgentMetadataHandler.parseMetaData(parser(), xml));
    assertSame(ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, e.getExceptionCode());
  }
}
