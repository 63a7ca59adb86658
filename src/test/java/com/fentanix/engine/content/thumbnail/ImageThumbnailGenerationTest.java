/*
 * Exercises the image thumbnail provider end to end. Each test writes blank RGB PNGs of chosen
 * sizes into a JUnit temporary folder, configures a provider through its setters, calls generate
 * with an array of inputs and reads the results back with ImageIO. Results come back in an array
 * parallel to the inputs. Each result holds either image bytes or an exception with a code and a
 * retriable flag. Nothing is shared between tests, so each one sets its own limits, batch size and
 * timeout before generating.
 */
package com.fentanix.engine.content.thumbnail;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image provider of the thumbnail service scales pictures to the configured sizes and writes
 * them in the requested format, in batches, leaving no file behind.
 */
public class ImageThumbnailGenerationTest {

  static {
    // The engine's logger names the server it runs in; a plain JVM has none.
    System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
    System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
  }

  /**
   * Writes a w-by-h all-black PNG under name and wraps its path with the PNG MIME type and
   * extension; only the dimensions matter to the provider.
   */
  private static ThumbnailInputFile picture(Path dir, String name, int w, int h) throws Exception {
    File f = dir.resolve(name).toFile();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    return new ThumbnailInputFile(f.getPath(), "image/png", "png");
  }

  /**
   * Only SMALL is configured here, and its results (800x600 to 133x100, 1000x2 to 200x1) show a
   * width limit of 200 and a height limit of 100.
   */
  private static ImageThumbnailGeneration provider(Path work) {
    ImageThumbnailGeneration p = new ImageThumbnailGeneration();
    p.setWorkingDir(work.toString());
    p.setBatchSize(10);
    p.setBatchProcessTimeout(600);
    p.setImageSizePixel(ThumbnailImageSize.SMALL, new ThumbnailSizeParamters(200, 0, 100, 0));
    return p;
  }

  /**
   * Fails the test when no image bytes came back, using the result's exception text as the
   * message; otherwise decodes the bytes.
   */
  private static BufferedImage image(ThumbnailGenerationResult r) throws Exception {
    assertTrue(r.isResultImageBytes(), String.valueOf(r.getThumbGenerationException()));
    return ImageIO.read(new ByteArrayInputStream(r.getThumbImageResult()));
  }

  /**
   * Assumes the result holds an EngineRuntimeException; any other exception type fails the test
   * with a ClassCastException.
   */
  private static ExceptionCode code(ThumbnailGenerationResult r) {
    return ((EngineRuntimeException) r.getThumbGenerationException()).getExceptionCode();
  }

  @Test
  public void scalesAPictureIntoAThumbnailAndLeavesNoFile(@TempDir Path dir) throws Exception {
    // A separate work folder, so the final walk sees only the provider's own files and not the
    // inputs written into dir.
    Path work = Files.createDirectory(dir.resolve("work"));
    Path text = Files.write(dir.resolve("notes.txt"), "not a picture".getBytes());
    // A picture, a null slot and a text file in one call show that a bad entry does not stop the
    // others and that results keep input positions.
    ThumbnailGenerationResult[] r = provider(work).generate(new ThumbnailInputFile[] {
        picture(dir, "photo.png", 800, 600), null,
        new ThumbnailInputFile(text.toString(), "text/plain", "txt")},
        new ThumbnailGenerationOptions(null, ThumbnailImageFormat.PNG, null));
    // A null size yields the SMALL limits: 800x600 scales by the smaller of 200/800 and 100/600,
    // giving 133x100.
    BufferedImage t = image(r[0]);
    assertEquals(133, t.getWidth());
    assertEquals(100, t.getHeight());
    assertNull(r[1]);
    assertSame(ExceptionCode.CONTENT_THUMBNAIL_FILETYPE_NOT_SUPPORTED, code(r[2]));
    assertFalse(r[2].isExceptionRetriable());
    // The walk proves the run left no regular files behind; the stream holds open directory
    // handles, hence try-with-resources.
    try (Stream<Path> left = Files.walk(work)) {
      assertTrue(left.noneMatch(Files::isRegularFile));
    }
  }

  @Test
  public void sizesFollowTheLimitsAndKeepTheAspect(@TempDir Path dir) throws Exception {
    ImageThumbnailGeneration p = provider(dir);
    // no limits, only a width: the height follows
    p.setImageSizePixel(ThumbnailImageSize.MEDIUM, new ThumbnailSizeParamters(0, 400, 0, 0));
    // a height whose width would pass the width limit: the limit wins
    p.setImageSizePixel(ThumbnailImageSize.LARGE, new ThumbnailSizeParamters(300, 0, 0, 300));
    ThumbnailInputFile[] in = {picture(dir, "p.png", 800, 600)};
    BufferedImage medium = image(p.generate(in,
        new ThumbnailGenerationOptions(ThumbnailImageSize.MEDIUM, ThumbnailImageFormat.PNG, ThumbnailImageColor.GRAY_SCALE))[0]);
    // Width 400 of 800 halves the picture, so the height becomes 300, and GRAY_SCALE yields a
    // byte-gray image.
    assertEquals(400, medium.getWidth());
    assertEquals(300, medium.getHeight());
    assertEquals(BufferedImage.TYPE_BYTE_GRAY, medium.getType());
    BufferedImage large = image(p.generate(in, new ThumbnailGenerationOptions(ThumbnailImageSize.LARGE, null, null))[0]);
    // A height of 300 would need width 400, over the 300 width limit, so the width is capped at
    // 300 and the height follows as 600*300/800 = 225.
    assertEquals(300, large.getWidth());
    assertEquals(225, large.getHeight());
    // limits larger than the picture: it is not enlarged
    BufferedImage small = image(p.generate(new ThumbnailInputFile[] {picture(dir, "s.png", 50, 40)}, null)[0]);
    // Null options again use the SMALL limits, and 50x40 already fits them, so the size is kept.
    assertEquals(50, small.getWidth());
    assertEquals(40, small.getHeight());
  }

  @Test
  public void aBatchOverItsTimeLeavesItsLaterFilesForTheNextRound(@TempDir Path dir) throws Exception {
    ImageThumbnailGeneration p = provider(dir);
    p.setBatchSize(3);
    p.setBatchProcessTimeout(0);
    // All four slots share one input object, so their results differ only by position in the
    // batches.
    ThumbnailInputFile pic = picture(dir, "big.png", 1600, 1200);
    ThumbnailGenerationResult[] r = p.generate(new ThumbnailInputFile[] {pic, pic, pic, pic}, null);
    assertTrue(r[0].isResultImageBytes());
    // Positions 1 and 2, the rest of the first batch of three, come back unprocessed with a
    // retriable code, so a caller can submit them again.
    for (int i = 1; i <= 2; i++) {
      assertSame(ExceptionCode.CONTENT_THUMBNAIL_NOT_PROCESSED, code(r[i]));
      assertFalse(r[i].hasBeenProcessed());
      assertTrue(r[i].isExceptionRetriable());
    }
    // Position 3 starts a new batch, whose first file is processed despite the zero timeout.
    assertTrue(r[3].isResultImageBytes());
  }

  @Test
  public void aSideThatScalesBelowOnePixelKeepsOne(@TempDir Path dir) throws Exception {
    // 1000x2 within the 200x100 limits: the height scales to 0.4 pixel
    BufferedImage t = image(provider(dir).generate(new ThumbnailInputFile[] {picture(dir, "strip.png", 1000, 2)}, null)[0]);
    // Scaling by 200/1000 = 0.2 makes the height 0.4, which is raised to 1 instead of 0.
    assertEquals(200, t.getWidth());
    assertEquals(1, t.getHeight());
  }
}
