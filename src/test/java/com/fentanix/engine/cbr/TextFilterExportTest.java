package com.fentanix.engine.cbr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text filter's export program as shipped in res/INSO.zip, laid down as INSODeployment does
 * (unpacked, made executable) and run through INSOConverter with the settings StellentFilter
 * gives it: the text of a PDF comes out, a format it cannot convert is refused with its status.
 */
public class TextFilterExportTest {

  @TempDir
  Path dir;

  private INSOConverter converter;

  @BeforeEach
  void layDown() throws Exception {
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("res/INSO.zip");
         ZipInputStream zip = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zip.getNextEntry()) != null) {
        Path f = dir.resolve(e.getName());
        Files.createDirectories(f.getParent());
        Files.copy(zip, f);
        f.toFile().setExecutable(true);
      }
    }
    Path bin = dir.resolve("linux");
    Properties props = new Properties();
    props.setProperty("exepath", bin.resolve("exporter").toString());
    props.setProperty("outputid", "FI_SEARCHTEXT");
    converter = new INSOConverter(props, bin + "/");
  }

  @Test
  public void theTextOfAPdfIsExported() throws Exception {
    Path pdf = dir.resolve("report.pdf");
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      PDPageContentStream cs = new PDPageContentStream(doc, page);
      cs.beginText();
      cs.setFont(PDType1Font.HELVETICA, 12);
      cs.moveTextPositionByAmount(50, 700);
      cs.drawString("Quarterly zebra census");
      cs.endText();
      cs.close();
      doc.save(pdf.toFile());
    }
    Path out = dir.resolve("report.txt");
    ExportStatusCode status = converter.convert(pdf.toString(), out.toString(), "FI_SEARCHTEXT", 60000);
    assertEquals(ExportStatusCode.SCCERR_OK, status.getCode());
    assertEquals("Quarterly zebra census", new String(Files.readAllBytes(out), StandardCharsets.UTF_8).trim());
  }

  @Test
  public void aFormatItCannotConvertIsRefused() throws Exception {
    Path bin = dir.resolve("image.bin");
    Files.write(bin, new byte[] { 1, 2, 0, 3, (byte) 0xC8, 0, 7 });
    Path out = dir.resolve("image.txt");
    ExportStatusCode status = converter.convert(bin.toString(), out.toString(), "FI_SEARCHTEXT", 60000);
    assertEquals(ExportStatusCode.SCCERR_UNSUPPORTEDFORMAT, status.getCode());
    assertFalse(Files.exists(out));
  }
}
