/*
 * Each test starts from an empty "docs" collection under a temporary root, so indexing results
 * never carry over between tests. A test writes a bulk insert file for one PDF and submits it. It
 * then checks the first status report the collection sends to its listener and, for indexed text,
 * counts matching documents in the collection's Lucene directory. After each test the collection
 * is closed and deleted, and the root property is cleared.
 */
package com.verity.coll;

import static org.junit.jupiter.api.Assertions.*;

import com.verity.coll.collevent.VCollectionIndexingStatus;
import com.verity.rpc.LocalServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The full-text client replacement indexing a raw PDF, as the engine hands it over when no text
 * filter is installed (a bulk insert file naming the PDF as DOC_FN): its text is found.
 */
public class VCollectionPdfTest {

  @TempDir
  Path dir;

  private final List<VCollectionIndexingStatus> reports = new ArrayList<VCollectionIndexingStatus>();
  private VCollection coll;

  @BeforeEach
  void collection() throws Exception {
    // The root has to be set before the writer and VCollection are created, since both locate the
    // collection through it.
    System.setProperty(LocalServer.ROOT_PROPERTY, dir.toString());
    // Committing a writer for "docs" writes an empty index, so the collection opened next finds
    // one.
    LocalServer.writer("docs", true).commit();
    coll = new VCollection("docs", StandardCharsets.UTF_8);
    // Every status report is appended here; the tests read reports.get(0), the one report their
    // single submission produces.
    coll.addStatusListener(reports::add);
  }

  @AfterEach
  void close() throws Exception {
    coll.close();
    LocalServer.deleteCollection("docs");
    System.clearProperty(LocalServer.ROOT_PROPERTY);
  }

  private File bulk(String key, Path doc) throws Exception {
    Path b = dir.resolve(key + ".bif");
    // Each record gives the key line, the PDF path in quotes as DOC_FN, and ends at <<EOD>>;
    // bulk("k1", report.pdf) gives one record keyed k1.
    Files.write(b, ("VdkVgwKey: " + key + "\nDOC_FN: \"" + doc + "\"\n<<EOD>>\n").getBytes(StandardCharsets.UTF_8));
    return b.toFile();
  }

  private long hits(String word) throws Exception {
    // A new reader is opened on each call, so the count includes whatever the submission committed
    // just before.
    try (DirectoryReader r = DirectoryReader.open(FSDirectory.open(LocalServer.collectionDir("docs").toPath()))) {
      return new IndexSearcher(r).count(new TermQuery(new Term(LocalServer.FIELD_BODY, word)));
    }
  }

  @Test
  public void theTextOfAPdfIsIndexed() throws Exception {
    Path pdf = dir.resolve("report.pdf");
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      // The content stream is closed before save, so the text is written into the page first.
      PDPageContentStream cs = new PDPageContentStream(doc, page);
      cs.beginText();
      cs.setFont(PDType1Font.HELVETICA, 12);
      cs.moveTextPositionByAmount(50, 700);
      cs.drawString("Quarterly zebra census");
      cs.endText();
      cs.close();
      doc.save(pdf.toFile());
    }
    // submitBulkFile returns after indexing, so the report and the index can be checked right
    // away.
    coll.submitBulkFile(bulk("k1", pdf), (short) 0);
    assertArrayEquals(new String[] { "k1" }, reports.get(0).getInsertedDocs());
    assertEquals(1, hits("zebra"));
  }

  @Test
  public void aBrokenPdfIsReportedAsMalformedAndTheBatchGoesOn() throws Exception {
    Path pdf = dir.resolve("broken.pdf");
    // The file opens with a PDF header but the rest is not PDF, so parsing fails part way.
    Files.write(pdf, "%PDF-1.4\nnot really a pdf".getBytes(StandardCharsets.US_ASCII));
    coll.submitBulkFile(bulk("k2", pdf), (short) 0);
    VInvalidDocumentKeyException[] errors = reports.get(0).getExceptions();
    assertEquals(1, errors.length);
    // The bad document is reported in the status rather than thrown out of submitBulkFile, and it
    // is not counted as inserted.
    assertEquals(-140, errors[0].getErrorCode());
    assertEquals(0, reports.get(0).getInsertedDocs().length);
  }
}
