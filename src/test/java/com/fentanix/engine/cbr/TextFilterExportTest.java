/*
 * Unpacks res/INSO.zip from the classpath into a temporary directory before each test, marks every
 * entry executable and builds an INSOConverter that runs linux/exporter with output id
 * FI_SEARCHTEXT. Tests run that exporter on a generated PDF and on bytes of no known format, and
 * run small shell scripts in its place to check that heavy output on stdout and stderr does not
 * stall a conversion and that a stuck run is ended before its retry. The last test races two
 * threads through INSODeployment.startDeploy fifty times and expects exactly one to go on in each
 * round.
 */
package com.fentanix.engine.cbr;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.engine.util.J2EEServerUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text filter's export program as shipped in res/INSO.zip, laid down as INSODeployment does
 * (unpacked, made executable) and run through INSOConverter with the settings StellentFilter
 * gives it: the text of a PDF comes out, a format it cannot convert is refused with its status, and
 * an exporter that writes more than a pipe holds still finishes, and a stuck one is gone before its
 * restart starts. Of two deployments that start together, one goes on.
 */
public class TextFilterExportTest {

  @TempDir
  Path dir;

  private INSOConverter converter;

  @BeforeEach
  void layDown() throws Exception {
    // Entries are copied in zip order, with parent directories made first; Files.copy fails if a
    // target already exists, which the fresh @TempDir of each test rules out.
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
    // The final argument passes 60000 as the limit for this run.
    ExportStatusCode status = converter.convert(pdf.toString(), out.toString(), "FI_SEARCHTEXT", 60000);
    assertEquals(ExportStatusCode.SCCERR_OK, status.getCode());
    // trim makes the check ignore whitespace and line endings around the exported text.
    assertEquals("Quarterly zebra census", new String(Files.readAllBytes(out), StandardCharsets.UTF_8).trim());
  }

  @Test
  public void aFormatItCannotConvertIsRefused() throws Exception {
    Path bin = dir.resolve("image.bin");
    // Seven arbitrary bytes, zeros included, that form no format the exporter can convert.
    Files.write(bin, new byte[] { 1, 2, 0, 3, (byte) 0xC8, 0, 7 });
    Path out = dir.resolve("image.txt");
    ExportStatusCode status = converter.convert(bin.toString(), out.toString(), "FI_SEARCHTEXT", 60000);
    assertEquals(ExportStatusCode.SCCERR_UNSUPPORTEDFORMAT, status.getCode());
    assertFalse(Files.exists(out));
  }

  @Test
  @Timeout(value = 30, unit = TimeUnit.SECONDS)
  public void anExporterThatWritesMuchOutputFinishes() throws Exception {
    Path in = dir.resolve("note.txt");
    Files.write(in, "note".getBytes(StandardCharsets.US_ASCII));
    // This overload takes no time limit, so only the 30 s @Timeout ends the test if full pipes
    // block the exporter.
    ExportStatusCode status = talkativeConverter().convert(in.toString(), dir.resolve("note.out").toString(), "FI_SEARCHTEXT");
    assertEquals(ExportStatusCode.SCCERR_OK, status.getCode());
  }

  @Test
  public void aTimedExporterThatWritesMuchOutputFinishesInTime() throws Exception {
    Path in = dir.resolve("note.txt");
    Files.write(in, "note".getBytes(StandardCharsets.US_ASCII));
    // The same script with a limit of 5000, so the timed path must also drain both pipes before
    // that limit runs out.
    ExportStatusCode status = talkativeConverter().convert(in.toString(), dir.resolve("note.out").toString(), "FI_SEARCHTEXT", 5000);
    assertEquals(ExportStatusCode.SCCERR_OK, status.getCode());
  }

  @Test
  public void aStuckExporterIsGoneBeforeItsRestartStarts() throws Exception {
    Path in = dir.resolve("note.txt");
    Files.write(in, "note".getBytes(StandardCharsets.US_ASCII));
    // The runs file path is single-quoted in the script, so a temporary path with spaces still
    // works.
    String runs = "'" + dir.resolve("runs") + "'";
    Path script = dir.resolve("stuck");
    // Each run appends its own pid. The first run, finding one line, replaces itself with sleep
    // 30; a later run exits 1 if that first pid still answers kill -0 and 0 otherwise, so the test
    // passes only when the first run was ended before the retry began.
    Files.write(script, ("#!/bin/sh\n"
        + "echo $$ >> " + runs + "\n"
        + "[ $(wc -l < " + runs + ") -eq 1 ] && exec sleep 30\n"
        + "kill -0 $(head -n 1 " + runs + ") 2>/dev/null && exit 1\n"
        + "exit 0\n").getBytes(StandardCharsets.US_ASCII));
    script.toFile().setExecutable(true);
    Properties props = new Properties();
    props.setProperty("exepath", script.toString());
    // A limit of 200 and a final true; the script returns 0 only on a second run, so this call
    // must retry after the first run times out.
    ExportStatusCode status = new INSOConverter(props, dir + "/").convert(in.toString(), dir.resolve("note.out").toString(), "FI_SEARCHTEXT", 200, true);
    assertEquals(ExportStatusCode.SCCERR_OK, status.getCode());
  }

  /**
   * A converter whose exporter writes more to stdout and to stderr than a pipe holds, then exits.
   */
  private INSOConverter talkativeConverter() throws Exception {
    // Each stream gets far more than a pipe buffer usually holds: 20000 lines of "progress\n" are
    // 180000 bytes on stdout, and 20000 of "warning\n" are 160000 bytes on stderr, written only
    // after stdout is done.
    Path script = dir.resolve("talkative");
    Files.write(script, ("#!/bin/sh\n"
        + "yes progress | head -n 20000\n"
        + "yes warning | head -n 20000 >&2\n"
        + "exit 0\n").getBytes(StandardCharsets.US_ASCII));
    script.toFile().setExecutable(true);
    Properties props = new Properties();
    props.setProperty("exepath", script.toString());
    return new INSOConverter(props, dir + "/");
  }

  @Test
  public void onlyOneOfTwoDeploymentsStartingTogetherGoesOn() throws Exception {
    // Reflection sets the private temporaryFilesDir on the J2EEServerUtil singleton before init
    // runs, so the test works in its own directory.
    Field tempDir = J2EEServerUtil.class.getDeclaredField("temporaryFilesDir");
    tempDir.setAccessible(true);
    tempDir.set(J2EEServerUtil.getInstance(), dir.toString());
    INSODeployment.init();
    Path marker = Path.of(INSODeployment.getDeployBasePath(), "install.properties");
    ExecutorService pool = Executors.newFixedThreadPool(2);
    try {
      for (int round = 0; round < 50; round++) {
        // Deleting install.properties before each round makes every round start as a first
        // deployment.
        Files.deleteIfExists(marker);
        // A two-party barrier releases both tasks together, so their startDeploy calls overlap as
        // closely as possible.
        CyclicBarrier start = new CyclicBarrier(2);
        Future<Integer> a = pool.submit(() -> { start.await(); return INSODeployment.startDeploy(); });
        Future<Integer> b = pool.submit(() -> { start.await(); return INSODeployment.startDeploy(); });
        // get waits for both tasks; exactly one DEPLOY_CONTINUE per round passes, while zero or
        // two fail with the round number in the message.
        int goingOn = (a.get() == INSODeployment.DEPLOY_CONTINUE ? 1 : 0) + (b.get() == INSODeployment.DEPLOY_CONTINUE ? 1 : 0);
        assertEquals(1, goingOn, "deployments going on in round " + round);
      }
    } finally {
      // shutdownNow interrupts any task still waiting, such as one left at the barrier after a
      // failed round.
      pool.shutdownNow();
    }
  }
}
