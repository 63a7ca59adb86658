/*
 * Drives two full-text engines end to end as an administrator would. Each test makes a fresh
 * object store with newStore, changes that engine's subsystem configuration with changeConfig,
 * saves its server or domain configuration and an index area, and CBR-enables the Document class.
 * It then creates a plain-text and a PDF document with newDocument and polls found until a
 * CONTAINS query returns them. Both tests expect "zeppelin" to match both documents and "hangar"
 * only the PDF. The helpers share no state beyond the EngineWorld admin session, and the second
 * test also sets and restores the verity.stub.dir system property.
 */
package com.fentanix.engine.cbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.util.Encryption;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

/**
 * Full-text indexing and search on each engine, configured as an administrator does on an object
 * store of its own: a text document and a PDF created through the connector are indexed by the
 * engine's own tasks and found by a CONTAINS query through executeSearch.
 */
public class FullTextJobTest {

    /**
     * Contains "zeppelin" but not "hangar", so the second query in each test must leave this
     * document out.
     */
    private static final byte[] TEXT = "The quarterly report mentions the zeppelin expansion plan.\n".getBytes(StandardCharsets.UTF_8);

    @Test
    public void theTextSearchServerFindsATextDocumentAndAPdf() throws Exception {
        EngineWorld w = EngineWorld.get();
        // Each test uses its own store name and so its own JNDI data sources: FTCSS gives
        // jdbc/FTCSS and jdbc/FTCSSXA.
        GlobalIdentity os = newStore(w, "FTCSS");
        // Sets DispatcherWaitInterval to 2 on the domain's text search configuration before any
        // index area exists.
        changeConfig(w, "CmTextSearchConfiguration", "DispatcherWaitInterval", Integer.valueOf(2));
        EngineObjectImpl server = newGlobal("CmTextSearchServer");
        server.getProperties().putValue("DisplayName", "Test text search server");
        server.getProperties().putValue("TextSearchServerHost", "localhost");
        server.getProperties().putValue("TextSearchServerPort", Integer.valueOf(8291));
        // The credential is stored as master-encrypted bytes, not as plain text.
        server.getProperties().putValue("TextSearchCredential", Encryption.masterEncrypt("token".getBytes(StandardCharsets.UTF_8)));
        EngineWorld.save(w.admin, server);
        // saved again without its SSL flags, which it holds no value for
        EngineObjectImpl renamed = ObjectFactory.getInstance(new GlobalIdentity("CmTextSearchServer", server.getObjectId()), null, null);
        renamed.getProperties().putValue("DisplayName", "Renamed text search server");
        EngineWorld.save(w.admin, renamed);

        // Enabling text search before the store has an index area must fail with
        // CBR_TS_TEXT_SEARCH_ENABLING_FAILED; the same unsaved instance is saved again once the
        // area exists.
        EngineObjectImpl enable = ObjectFactory.getInstance(os, null, null);
        enable.getProperties().putValue("TextSearchEnabled", Boolean.TRUE);
        enable.getProperties().putObjectValue("TextSearchIndexingLanguages", new StringListImpl(Arrays.asList("en")));
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, enable));
        assertSame(ExceptionCode.CBR_TS_TEXT_SEARCH_ENABLING_FAILED, e.getExceptionCode());

        EngineObjectImpl area = newIn(os, "CmTextSearchIndexArea");
        area.getProperties().putValue("DisplayName", "FTCSS Index Area");
        // Each run gets a new temporary root directory, so no index files from an earlier run are
        // reused.
        area.getProperties().putValue("RootDirectoryPath", Files.createTempDirectory("textindex").toString());
        area.getProperties().putValue("ResourceStatus", Integer.valueOf(0));
        EngineWorld.save(w.admin, area);
        // The change rejected above now succeeds, since the order is index area first and enabling
        // second.
        EngineWorld.save(w.admin, enable);
        // The Document class definition is CBR-enabled before any document is created.
        enableDocumentClass(w, os);

        Id text = newDocument(w, os, "text/plain", "plan.txt", TEXT);
        Id pdf = newDocument(w, os, "application/pdf", "survey.pdf", pdf("A survey of balloons and one zeppelin hangar."));
        // Waits up to 60 tries for both ids; once both are found both documents are indexed, so
        // the "hangar" query is given only 10 tries.
        assertEquals(set(text, pdf), found(w, os, "zeppelin", 2, 60));
        assertEquals(set(pdf), found(w, os, "hangar", 1, 10));
    }

    @Test
    public void theVerityEngineFindsATextDocumentAndAPdf() throws Exception {
        EngineWorld w = EngineWorld.get();
        // entry writes the server entries under this directory, whose path goes into the
        // verity.stub.dir system property; the finally block puts back the earlier value or clears
        // it.
        File stub = Files.createTempDirectory("verity").toFile();
        String before = System.setProperty("verity.stub.dir", stub.getPath());
        try {
            // Four entries: an admin server on 9950, a broker on 9900 whose child is vsearch, a
            // search server vsearch on 9920 and an index server vindex on 9960; the domain
            // configuration below uses port 9950 and user vadmin, and the index area names vindex
            // and vsearch.
            entry(stub, "admin", "vadmin", "port=9950", "adminType=1");
            entry(stub, "broker", "vbroker", "port=9900", "children=vsearch");
            entry(stub, "server", "vsearch", "port=9920");
            entry(stub, "index", "vindex", "port=9960");
            GlobalIdentity os = newStore(w, "FTV");
            // Here DispatcherWaitInterval and DispatcherEnabled go into one change of the same
            // configuration entry.
            changeConfig(w, "VerityServerConfiguration", "DispatcherWaitInterval", Integer.valueOf(2), "DispatcherEnabled", Boolean.TRUE);
            EngineObjectImpl vdc = newGlobal("VerityDomainConfiguration");
            vdc.getProperties().putValue("DisplayName", "Test full-text domain");
            vdc.getProperties().putValue("UserName", "vadmin");
            vdc.getProperties().putValue("UserPassword", Encryption.masterEncrypt("secret".getBytes(StandardCharsets.UTF_8)));
            vdc.getProperties().putValue("VerityMasterAdminServerHostname", "localhost");
            vdc.getProperties().putValue("VerityMasterAdminServerPort", Integer.valueOf(9950));
            EngineWorld.save(w.admin, vdc);
            // The store is linked to the domain configuration just saved through a fresh instance
            // fetched by that configuration's id.
            EngineObjectImpl store = ObjectFactory.getInstance(os, null, null);
            store.getProperties().putValue("CBRLocale", "uni");
            store.getProperties().putObjectValue("VerityDomainConfiguration",
                ObjectFactory.getInstance(new GlobalIdentity("VerityDomainConfiguration", vdc.getObjectId()), null, null));
            EngineWorld.save(w.admin, store);
            // This wait has to come before the index area is saved.
            awaitFailoverPass(os);

            // Fetches only the domain's DefaultSite, which becomes the index area's Site.
            PropertyFilter f = new PropertyFilter();
            f.addIncludeProperty(1, null, null, "DefaultSite", null);
            Object site = EngineWorld.fetch(w.admin, EngineWorld.domain().getObjectReference(), f).getProperties().getObjectValue("DefaultSite");
            EngineObjectImpl area = newIn(os, "VerityIndexArea");
            area.getProperties().putValue("DisplayName", "FTV Index Area");
            area.getProperties().putValue("RootDirectoryPath", Files.createTempDirectory("verityindex").toString());
            area.getProperties().putValue("ResourceStatus", Integer.valueOf(0));
            area.getProperties().putObjectValue("Site", site);
            // The index and search server names are the aliases of the entries written above.
            area.getProperties().putObjectValue("VerityIndexServers", new StringListImpl(Arrays.asList("vindex")));
            area.getProperties().putObjectValue("VeritySearchServers", new StringListImpl(Arrays.asList("vsearch")));
            EngineWorld.save(w.admin, area);
            enableDocumentClass(w, os);

            Id text = newDocument(w, os, "text/plain", "plan.txt", TEXT);
            Id pdf = newDocument(w, os, "application/pdf", "survey.pdf", pdf("A survey of balloons and one zeppelin hangar."));
            assertEquals(set(text, pdf), found(w, os, "zeppelin", 2, 60));
            assertEquals(set(pdf), found(w, os, "hangar", 1, 10));
        } finally {
            // before is null when the property was unset, so it is cleared; System.setProperty
            // with a null value would throw NullPointerException.
            if (before == null)
                System.clearProperty("verity.stub.dir");
            else
                System.setProperty("verity.stub.dir", before);
        }
    }

    /** A new object store on its own databases, with the Base Content Engine add-on. */
    private static GlobalIdentity newStore(EngineWorld w, String name) throws Exception {
        EngineObjectImpl store = newGlobal("ObjectStore");
        store.getProperties().putValue("DisplayName", name);
        store.getProperties().putValue("SymbolicName", name);
        // The data source names follow the store name, for example jdbc/FTCSS and jdbc/FTCSSXA for
        // FTCSS.
        store.getProperties().putValue("JNDIDataSource", "jdbc/" + name);
        store.getProperties().putValue("JNDIXADataSource", "jdbc/" + name + "XA");
        store.getProperties().putObjectValue("admins", new StringListImpl(new ArrayList(Arrays.asList("ContentAdmins"))));
        store.getProperties().putObjectValue("users", new StringListImpl(new ArrayList(Arrays.asList("Staff"))));
        EngineWorld.save(w.admin, store);
        // The add-on is installed in a second save, on a new instance built from the saved store's
        // id.
        GlobalIdentity os = new GlobalIdentity("ObjectStore", store.getObjectId());
        EngineObjectImpl install = ObjectFactory.getInstance(os, null, null);
        install.addPendingAction(new InstallAddOn(SystemAddOnId.CONTENT_ENGINE_BASE.toString()));
        EngineWorld.save(w.admin, install);
        return os;
    }

    private static EngineObjectImpl newGlobal(String className) {
        // Creates an unsaved instance with a new random id and a pending Create action; nothing
        // reaches the server until EngineWorld.save.
        Id id = Id.createId();
        return ObjectFactory.createInstance(new GlobalIdentity(className, id), null, null,
            new Create(className, id.toString(), null, null, null, null));
    }

    private static EngineObjectImpl newIn(GlobalIdentity os, String className) {
        // Like newGlobal, but the identity places the object inside the given object store.
        Id id = Id.createId();
        return ObjectFactory.createInstance(new RepositoryIdentity(className, os, id), null, null,
            new Create(className, id.toString(), null, null, null, null));
    }

    /** Changes the domain's subsystem configuration of the class in place (names and values alternate). */
    private static void changeConfig(EngineWorld w, String className, Object... values) throws Exception {
        // Reads the domain's current SubsystemConfigurations so every entry can be sent back in
        // its place.
        PropertyFilter f = new PropertyFilter();
        f.addIncludeProperty(1, null, null, "SubsystemConfigurations", null);
        EngineObjectImpl domain = EngineWorld.domain();
        List configs = (List) EngineWorld.fetch(w.admin, domain.getObjectReference(), f)
            .getProperties().getObjectValue("SubsystemConfigurations");
        // A dependent instance that holds only the given properties takes the place of the entry
        // of that class.
        EngineObjectImpl change = ObjectFactory.getDependentInstance(null, className, null, null, null, null);
        // values alternate name and value; an odd count makes values[i + 1] throw
        // ArrayIndexOutOfBoundsException for the last name.
        for (int i = 0; i < values.length; i += 2)
            change.getProperties().putObjectValue((String) values[i], values[i + 1]);
        SubListImpl list = new SubListImpl(EngineObjectImpl.class);
        List<ListUpdate> updates = new ArrayList<ListUpdate>();
        // Each entry whose class name equals className is replaced by the same change object and
        // gets an update at its own index; the others pass through unchanged, and if none matches
        // no update is recorded.
        for (int i = 0; i < configs.size(); i++) {
            boolean it = ((EngineObjectImpl) configs.get(i)).getClassName().equals(className);
            list.add(it ? change : configs.get(i));
            if (it)
                updates.add(new ListUpdate(3, change, i, i));
        }
        // The updates are attached in UPDATE mode, unlike the REPLACE mode newDocument uses for a
        // new content list.
        list.setListUpdates(new ListImpl.ListUpdates(updates, ListMode.UPDATE));
        domain.getProperties().putObjectValue("SubsystemConfigurations", list);
        EngineWorld.save(w.admin, domain);
    }

    private static void enableDocumentClass(EngineWorld w, GlobalIdentity os) throws Exception {
        // The store's Document class definition is addressed by the fixed id
        // Constants.Class_Document.
        EngineObjectImpl cd = ObjectFactory.getInstance(new RepositoryIdentity("ClassDefinition", os, Constants.Class_Document), null, null);
        cd.getProperties().putValue("IsCBREnabled", Boolean.TRUE);
        EngineWorld.save(w.admin, cd);
    }

    /** A document created and checked in with one content element uploaded by putContent. */
    private static Id newDocument(EngineWorld w, GlobalIdentity os, String type, String name, byte[] data) throws Exception {
        EngineObjectImpl doc = newIn(os, "Document");
        // The bytes are uploaded first against the reference of the still unsaved document;
        // getContinueFrom of the single response becomes the element's Content below, which ties
        // the upload to it.
        PutContentRequest put = new PutContentRequest(doc.getObjectReference(), true,
            null, null, name, data, true, null, null);
        String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] { put }))[0]
            .getContinueFrom();
        // One ContentTransfer element carries the MIME type, the retrieval name and that upload
        // value.
        EngineObjectImpl ct = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
        ct.getProperties().putValue("ContentType", type);
        ct.getProperties().putValue("RetrievalName", name);
        ct.getProperties().putObjectValue("Content", cookie);
        SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
        elements.add(ct);
        List<ListUpdate> inserts = new ArrayList<ListUpdate>();
        // A single insert at position 0 in REPLACE mode makes this element the document's only
        // content.
        inserts.add(new ListUpdate(0, ct, -1, 0));
        elements.setListUpdates(new ListImpl.ListUpdates(inserts, ListMode.REPLACE));
        doc.getProperties().putValue("DocumentTitle", name);
        doc.getProperties().putObjectValue("ContentElements", elements);
        // Checkin is queued on the same save as the Create, so one save both creates and checks in
        // the document.
        doc.addPendingAction(new Checkin(null, null));
        EngineWorld.save(w.admin, doc);
        return doc.getObjectId();
    }

    /**
     * The ids the CONTAINS query finds, asked every second until it finds at least that many (the
     * engine indexes in the background; until the full-text dispatcher first runs, the search table
     * it makes is not there).
     */
    private static Set<Id> found(EngineWorld w, GlobalIdentity os, String word, int atLeast, int seconds) throws Exception {
        // The word is placed inside the quoted CONTAINS argument as it is, so callers pass plain
        // single words such as "zeppelin".
        String sql = "SELECT d.Id FROM Document d INNER JOIN ContentSearch c ON d.This = c.QueriedObject WHERE CONTAINS(d.*, '" + word + "')";
        Set<Id> ids = new HashSet<Id>();
        // Stops once at least atLeast ids are found or after seconds tries, each one after a
        // one-second sleep; with atLeast 2 and seconds 60 that is at most about a minute, and on
        // timeout the last result is returned for the caller's assertion to show.
        for (int n = 0; n < seconds && ids.size() < atLeast; n++) {
            Thread.sleep(1000);
            try {
                // Each try replaces ids with a new result, so nothing carries over from an earlier
                // try.
                ids = Host.call(w.admin, c -> {
                    Set<Id> s = new HashSet<Id>();
                    // ROWS mode returns rows, and the Id of each row is collected.
                    Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(new RepositorySearch(sql, null),
                        new ObjectStoreScope(os), SearchMode.ROWS, null, null, null)).getEngineSet().iterator();
                    while (it.hasNext())
                        s.add(((RepositoryRow) it.next()).getProperties().getIdValue("Id"));
                    return s;
                });
            } catch (EngineRuntimeException e) {
                // Any error code other than DB_TABLE_DOES_NOT_EXIST is thrown again at once; that
                // one leaves ids as it was and the loop goes on.
                if (e.getExceptionCode() != ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
                    throw e;
            }
        }
        return ids;
    }

    private static Set<Id> set(Id... ids) {
        return new HashSet<Id>(Arrays.asList(ids));
    }

    /** A one-page PDF holding the line. */
    private static byte[] pdf(String line) throws Exception {
        // try-with-resources closes the document even if drawing fails, and the content stream is
        // closed before save so its text is on the page when it is written.
        try (PDDocument d = new PDDocument()) {
            PDPage page = new PDPage();
            d.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(d, page);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 12);
            // The text starts 72 points from the left edge and 700 up, inside the default page
            // size.
            cs.moveTextPositionByAmount(72, 700);
            cs.drawString(line);
            cs.endText();
            cs.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out);
            return out.toByteArray();
        }
    }

    /** A service entry of the full-text servers, as their administrator writes it (host localhost). */
    private static void entry(File stub, String kind, String alias, String... values) throws Exception {
        // Every entry gets host localhost and hostAlias vadmin, and each "key=value" argument is
        // split at its first '=', so a value may itself contain '='; an argument with no '=' makes
        // indexOf return -1 and substring throw.
        Properties p = new Properties();
        p.setProperty("host", "localhost");
        p.setProperty("hostAlias", "vadmin");
        for (String v : values)
            p.setProperty(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        // The path is config/kind/alias.properties under the stub directory, for example
        // config/broker/vbroker.properties; mkdirs creates the kind directory first.
        File f = new File(stub, "config/" + kind + "/" + alias + ".properties");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    /**
     * Checks that the engine's verity failover pass, woken by the change of the domain, gives the
     * object store to this server within 10 s (its periodic pass comes every 48 s here): an index
     * area's dispatcher that starts before that waits 3 minutes.
     */
    private static void awaitFailoverPass(GlobalIdentity os) throws Exception {
        // Reads the GCD database directly through JNDI rather than through the API, looking for
        // the store's row in FNGCD_OSCBROWNERS.
        DataSource gcd = (DataSource) new InitialContext().lookup("java:/jdbc/GCD");
        // At most 10 checks with a one-second sleep after each miss, so about 10 s pass before the
        // test fails.
        for (int n = 0; n < 10; n++) {
            try (Connection c = gcd.getConnection();
                 PreparedStatement s = c.prepareStatement("SELECT 1 FROM FNGCD_OSCBROWNERS WHERE object_store_id = ?")) {
                // The row is looked up by the raw bytes of the store's id.
                s.setBytes(1, os.getObjectId().getBytes());
                if (s.executeQuery().next())
                    return;
            }
            Thread.sleep(1000);
        }
        fail("object store not given to this server's verity dispatcher");
    }
}
