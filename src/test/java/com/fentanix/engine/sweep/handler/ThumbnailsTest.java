/*
 * Checks thumbnail generation end to end. It installs the thumbnail add-on, creates two checked-in
 * documents, one holding a generated 400 by 200 PNG and one holding plain text, and then polls a
 * CmThumbnail row search until the image document's thumbnail appears. The document helper first
 * uploads the bytes through the request broker to get a continuation value, then builds the
 * ContentTransfer from it. The search helper runs a row query filtered on InputDocument and
 * collects the returned rows.
 */
package com.fentanix.engine.sweep.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.EngineWorld;

import host.Host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Thumbnails: with the Thumbnail Extensions add-on installed, a new document with a PNG image
 * gets a CmThumbnail (made by ImageThumbnailGeneration through the add-on's request sweep, in
 * the sweep's default format, JPEG); a plain text document gets none.
 */
public class ThumbnailsTest {

  @Test
  public void anImageDocumentGetsAThumbnailAndATextDocumentNone() throws Exception {
    EngineWorld w = EngineWorld.get();
    w.installAddOn(SystemAddOnId.THUMBNAIL_EXTENSIONS);
    // A solid 400 by 200 image whose width is twice its height, so the thumbnail's proportions can
    // be checked.
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 400, 200);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    Id picture = document(w, "image/png", "picture.png", png.toByteArray());
    Id text = document(w, "text/plain", "text.txt", "plain text\n".getBytes(StandardCharsets.UTF_8));

    List<RepositoryRow> thumbnails = new ArrayList<RepositoryRow>();
    // Polls every 500 ms, up to about 60 seconds, until at least one thumbnail row exists.
    for (int i = 0; i < 120 && thumbnails.isEmpty(); i++) {
      Thread.sleep(500);
      thumbnails = thumbnails(w, picture);
    }
    assertEquals(1, thumbnails.size()); // its creation and check-in ask for one thumbnail
    RepositoryRow t = thumbnails.get(0);
    assertEquals("image/jpeg", t.getProperties().getStringValue("MimeType"));
    BufferedImage small = ImageIO.read(new ByteArrayInputStream(t.getProperties().getBinaryValue("Image")));
    // Worked: 400 by 200 scaled by a quarter gives 100 by 50, so the 2:1 shape is kept with the
    // longer side at 100.
    assertEquals(100, small.getWidth());
    assertEquals(50, small.getHeight());
    // The text document is checked once, after the image's thumbnail appeared, rather than polled.
    assertTrue(thumbnails(w, text).isEmpty());
  }

  private static Id document(EngineWorld w, String type, String name, byte[] data) throws Exception {
    EngineObjectImpl d = w.newObject("Document");
    // The continuation value from putContent is what the ContentTransfer's Content property takes.
    String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] {
        new PutContentRequest(d.getObjectReference(), true, null, null, name, new ByteArrayInputStream(data),
            true, null, null) })[0].getContinueFrom());
    EngineObjectImpl ct = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
    ct.getProperties().putValue("Content", cookie);
    ct.getProperties().putValue("ContentType", type);
    ct.getProperties().putValue("RetrievalName", name);
    SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
    elements.add(ct);
    // The file name doubles as the document title.
    d.getProperties().putValue("DocumentTitle", name);
    d.getProperties().putObjectValue("ContentElements", elements);
    d.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, d);
    return d.getObjectId();
  }

  private static List<RepositoryRow> thumbnails(EngineWorld w, Id document) throws Exception {
    return Host.call(w.admin, c -> {
      List<RepositoryRow> rows = new ArrayList<RepositoryRow>();
      // ROWS mode yields RepositoryRow entries; the document id is put into the query text through
      // its string form.
      for (Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(
          new RepositorySearch("SELECT MimeType, Image FROM CmThumbnail WHERE InputDocument = " + document, null),
          new ObjectStoreScope(w.objectStore), SearchMode.ROWS, null, null, null)).getEngineSet().iterator(); it.hasNext();)
        rows.add((RepositoryRow) it.next());
      return rows;
    });
  }
}
