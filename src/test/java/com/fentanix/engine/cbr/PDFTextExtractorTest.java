/*
 * Builds PDFs with PDFBox in a JUnit temporary directory and checks PDFTextExtractor's status
 * codes and output file. A two-page document run through an instance's convert yields both pages'
 * text, a hand-built PDF whose trailer names an encryption dictionary yields
 * ENCRYPTED_DOCUMENT_ERROR and an empty output file through the static extractText, and a plain
 * text file yields UNKNOWN. The @BeforeAll step sets two configuration values before any extractor
 * runs.
 */
package com.fentanix.engine.cbr;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text extraction of a PDF into a UTF-8 text file, as the batch extractor's tasks run it.
 */
public class PDFTextExtractorTest {

  @TempDir
  Path dir;

  @BeforeAll
  static void names() {
    // names the engine's logger would otherwise ask the application server for
    ConfigValueLookup.setValue("com.fentanix.gcd.VirtualServerName", "test");
    ConfigValueLookup.setValue("com.fentanix.gcd.ServerInstanceName", "test");
  }

  /**
   * Writes one page per argument, each with its text at 72, 700 in Helvetica 12; the finally block
   * closes the document even if a page fails.
   */
  private Path pdf(String name, String... pages) throws Exception {
    Path p = dir.resolve(name);
    PDDocument doc = new PDDocument();
    try {
      for (String text : pages) {
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 12);
        cs.moveTextPositionByAmount(72, 700);
        cs.drawString(text);
        cs.endText();
        cs.close();
      }
      doc.save(p.toString());
    } finally {
      doc.close();
    }
    return p;
  }

  @Test
  public void extractsTheTextOfEveryPage() throws Exception {
    Path in = pdf("two.pdf", "Quarterly report", "Second page text");
    Path out = dir.resolve("two.txt");
    // Both page texts are checked on their own, so losing the text of either page fails the test.
    assertEquals(PDFExtractStatusCodes.SUCCESS, new PDFTextExtractor().convert(in.toString(), out.toString()));
    String text = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
    assertTrue(text.contains("Quarterly report"), text);
    assertTrue(text.contains("Second page text"), text);
  }

  @Test
  public void anEncryptedPdfLeavesAnEmptyTextFile() throws Exception {
    // a one-page document whose trailer names an encryption dictionary (RC4, 40 bits)
    String[] objs = {
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
        "<< /Filter /Standard /V 1 /R 2 /O <" + "00".repeat(32) + "> /U <" + "00".repeat(32) + "> /P -4 >>"};
    // The file is assembled by hand: each object's offset is recorded before it is appended, and
    // the cross-reference table lists those offsets in object order.
    StringBuilder sb = new StringBuilder("%PDF-1.4\n");
    int[] offsets = new int[objs.length];
    for (int i = 0; i < objs.length; i++) {
      offsets[i] = sb.length();
      sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
    }
    int xref = sb.length();
    // The table covers objects 0 to 4, the free entry 0 and the four objects above, which matches
    // /Size 5 in the trailer.
    sb.append("xref\n0 5\n0000000000 65535 f \n");
    // Each entry is 20 bytes: a ten-digit offset, generation 00000 and n; the first object starts
    // right after "%PDF-1.4\n", so its entry begins 0000000009.
    for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
    // The /ID entry is given because the standard security handler takes its first element into
    // the key computation.
    sb.append("trailer\n<< /Size 5 /Root 1 0 R /Encrypt 4 0 R /ID [<0102> <0102>] >>\nstartxref\n")
        .append(xref).append("\n%%EOF\n");
    Path in = dir.resolve("locked.pdf");
    // Every character is ASCII, so string length equals byte length and the recorded offsets match
    // the written file.
    Files.write(in, sb.toString().getBytes(StandardCharsets.US_ASCII));
    Path out = dir.resolve("locked.txt");
    assertEquals(PDFExtractStatusCodes.ENCRYPTED_DOCUMENT_ERROR, PDFTextExtractor.extractText(in.toString(), out.toString()));
    assertTrue(Files.exists(out));
    assertEquals(0, Files.size(out));
  }

  @Test
  public void somethingThatIsNoPdfIsAnUnknownFailure() throws Exception {
    Path in = dir.resolve("not.pdf");
    Files.write(in, "just some words".getBytes(StandardCharsets.US_ASCII));
    // The output path is given, but this test checks only the status.
    assertEquals(PDFExtractStatusCodes.UNKNOWN, PDFTextExtractor.extractText(in.toString(), dir.resolve("not.txt").toString()));
  }
}
