// Stand-in for the full-text engine client library's open collection, as a workspace of an index
// service hands it out. It really indexes: a bulk insert file's documents go into the collection's
// Lucene index (see com.verity.rpc.LocalServer) and a document batch deletes by key; the outcome of
// each batch goes to the status listeners before the submitting call returns.
//
// Bulk insert file: documents of "Name: value" lines, each ended by a line "<<EOD>>". VdkVgwKey is
// the document key, DOC_FN the text file to index (in double quotes when it holds spaces),
// _TOKENMAP_FN a file of zones "<Name>text</Name>" (text may sit in a CDATA section), mime-type
// text/xml or text/html has the markup dropped from the text; every other line is a field, kept
// as given and, when it is a whole number, also comparable as one. A file to index that is a PDF
// has its text extracted (PDFBox), as the engine hands PDFs over unfiltered when no text filter
// is installed.
package com.verity.coll;

import com.verity.coll.collevent.VCollectionIndexingStatus;
import com.verity.coll.collevent.VCollectionStatusListener;
import com.verity.rpc.LocalServer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection opened for indexing.
 */
public class VCollection {

    /** Optimize option: merge the index into one segment. */
    private static final int MAX_MERGE = 1;
    /** Optimize option: reclaim the space of deleted documents. */
    private static final int SQUEEZE = 2;

    private static final Pattern ZONE = Pattern.compile("<([^<>/!?\\s]+)>(.*?)</\\1>", Pattern.DOTALL);

    private final String name;
    private final Charset charset;
    private final List<VCollectionStatusListener> listeners = new ArrayList<VCollectionStatusListener>();
    private List<String> batch;
    private boolean closed;

    /**
     * Opens the collection; the workspace passes the character set of its files.
     */
    public VCollection(String name, Charset charset) {
        this.name = name;
        this.charset = charset;
    }

    public void addStatusListener(VCollectionStatusListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts a batch of deletions. The batch type and the flags come from the caller's protocol;
     * the stand-in keeps a single kind of batch and uses neither.
     */
    public void beginDocumentBatch(short batchType, int flags) {
        checkOpen();
        batch = new ArrayList<String>();
    }

    /**
     * Adds the deletion of the document with the given key to the batch.
     */
    public void deleteDocument(String key) {
        checkOpen();
        if (batch == null) {
            throw new IllegalStateException("No document batch begun on collection " + name);
        }
        batch.add(key);
    }

    /**
     * Deletes the documents of the batch; a key that is not in the collection fails with -25.
     */
    public void submitDocumentBatch() throws IOException {
        checkOpen();
        if (batch == null) {
            throw new IllegalStateException("No document batch begun on collection " + name);
        }
        List<String> keys = batch;
        batch = null;
        List<String> deleted = new ArrayList<String>();
        List<VInvalidDocumentKeyException> errors = new ArrayList<VInvalidDocumentKeyException>();
        IndexWriter writer = LocalServer.writer(name, false);
        DirectoryReader reader = DirectoryReader.open(writer);
        try {
            for (String key : keys) {
                Term term = new Term(LocalServer.FIELD_KEY, key);
                if (reader.docFreq(term) > 0 && !deleted.contains(key)) {
                    writer.deleteDocuments(term);
                    deleted.add(key);
                } else {
                    errors.add(new VInvalidDocumentKeyException(key, -25,
                            "No document with key " + key + " in collection " + name));
                }
            }
        } finally {
            reader.close();
        }
        writer.commit();
        report(new String[0], new String[0], deleted.toArray(new String[deleted.size()]), errors, new ArrayList<String>());
    }

    /**
     * Indexes the documents of a bulk insert file; a document whose key is in the collection
     * already replaces it. A file to index that is missing fails with -26, one that is neither text
     * nor a PDF with -151, a PDF that cannot be read (or has no pages) with -140 and an encrypted one
     * with -142.
     * @param mode how the file is submitted; the stand-in has a single way and does not use it
     */
    public void submitBulkFile(File bulkFile, short mode) throws IOException {
        checkOpen();
        List<Map<String, String>> docs = readBulkFile(bulkFile);
        List<String> inserted = new ArrayList<String>();
        List<String> updated = new ArrayList<String>();
        List<VInvalidDocumentKeyException> errors = new ArrayList<VInvalidDocumentKeyException>();
        List<String> diags = new ArrayList<String>();
        Set<String> written = new HashSet<String>();
        IndexWriter writer = LocalServer.writer(name, false);
        DirectoryReader reader = DirectoryReader.open(writer);
        try {
            for (Map<String, String> fields : docs) {
                String key = take(fields, "VdkVgwKey");
                String docFile = unquote(take(fields, "DOC_FN"));
                String tokenMapFile = unquote(take(fields, "_TOKENMAP_FN"));
                String mimeType = take(fields, "mime-type");
                if (key == null) {
                    diags.add("Document without VdkVgwKey in " + bulkFile + " skipped");
                    continue;
                }
                Document doc = new Document();
                doc.add(new StringField(LocalServer.FIELD_KEY, key, Field.Store.YES));
                StringBuilder all = new StringBuilder();
                try {
                    if (docFile != null) {
                        String text = readText(key, new File(docFile));
                        if (mimeType != null && (mimeType.toLowerCase().contains("xml") || mimeType.toLowerCase().contains("html"))) {
                            text = text.replaceAll("<[^>]*>", " ");
                        }
                        all.append(text);
                    }
                    if (tokenMapFile != null) {
                        Matcher m = ZONE.matcher(readText(key, new File(tokenMapFile)));
                        while (m.find()) {
                            String zoneText = m.group(2).replace("<![CDATA[", " ").replace("]]>", " ").trim();
                            doc.add(new TextField(LocalServer.zoneField(m.group(1)), zoneText, Field.Store.NO));
                            all.append('\n').append(zoneText);
                        }
                    }
                } catch (VInvalidDocumentKeyException e) {
                    errors.add(e);
                    continue;
                }
                doc.add(new TextField(LocalServer.FIELD_BODY, all.toString(), Field.Store.NO));
                String summary = all.toString().replaceAll("\\s+", " ").trim();
                if (summary.length() > LocalServer.SUMMARY_LENGTH) {
                    summary = summary.substring(0, LocalServer.SUMMARY_LENGTH);
                }
                doc.add(new StoredField(LocalServer.FIELD_SUMMARY, summary));
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    doc.add(new StringField(LocalServer.valueField(f.getKey()), f.getValue(), Field.Store.YES));
                    try {
                        doc.add(new LongPoint(LocalServer.numberField(f.getKey()), Long.parseLong(f.getValue())));
                    } catch (NumberFormatException e) {
                        // not a number: compared as given only
                    }
                }
                Term term = new Term(LocalServer.FIELD_KEY, key);
                boolean exists = written.contains(key) || reader.docFreq(term) > 0;
                writer.updateDocument(term, doc);
                written.add(key);
                if (exists) {
                    updated.add(key);
                } else {
                    inserted.add(key);
                }
            }
        } finally {
            reader.close();
        }
        writer.commit();
        report(inserted.toArray(new String[inserted.size()]), updated.toArray(new String[updated.size()]),
                new String[0], errors, diags);
    }

    /**
     * Optimizes the collection's index: bit 1 merges it into one segment, bit 2 reclaims the space
     * of deleted documents. The other bits tune structures the Lucene index does not have.
     */
    public void optimize(int options) throws IOException {
        checkOpen();
        IndexWriter writer = LocalServer.writer(name, false);
        if ((options & MAX_MERGE) != 0) {
            writer.forceMerge(1);
        }
        if ((options & SQUEEZE) != 0) {
            writer.forceMergeDeletes();
        }
        writer.commit();
    }

    /**
     * Closes the collection; the index stays.
     */
    public void close() {
        closed = true;
        batch = null;
        listeners.clear();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Collection " + name + " is closed");
        }
    }

    private void report(String[] inserted, String[] updated, String[] deleted,
            List<VInvalidDocumentKeyException> errors, List<String> diags) {
        VCollectionIndexingStatus status = new VCollectionIndexingStatus(inserted, updated, deleted,
                errors.toArray(new VInvalidDocumentKeyException[errors.size()]), diags.toArray(new String[diags.size()]));
        for (VCollectionStatusListener l : new ArrayList<VCollectionStatusListener>(listeners)) {
            l.processCollectionStatus(status);
        }
    }

    /**
     * Reads the documents of a bulk insert file, each as its lines' names and values in order.
     */
    private List<Map<String, String>> readBulkFile(File bulkFile) throws IOException {
        List<Map<String, String>> docs = new ArrayList<Map<String, String>>();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(bulkFile), charset));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().equals("<<EOD>>")) {
                    docs.add(fields);
                    fields = new LinkedHashMap<String, String>();
                } else {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
        } finally {
            in.close();
        }
        if (!fields.isEmpty()) {
            docs.add(fields);
        }
        return docs;
    }

    /**
     * Removes a field by name, matched without regard to case, and returns its value.
     */
    private static String take(Map<String, String> fields, String fieldName) {
        for (String n : fields.keySet()) {
            if (n.equalsIgnoreCase(fieldName)) {
                return fields.remove(n);
            }
        }
        return null;
    }

    private static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Reads a file of a document as text in the collection's character set, or the text of a PDF.
     */
    private String readText(String key, File f) throws IOException, VInvalidDocumentKeyException {
        if (!f.isFile()) {
            throw new VInvalidDocumentKeyException(key, -26, "File to index not found: " + f);
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (new String(bytes, 0, Math.min(bytes.length, 5), "ISO-8859-1").equals("%PDF-")) {
            return pdfText(key, f);
        }
        for (int i = 0; i < bytes.length && i < 8192; i++) {
            if (bytes[i] == 0) {
                throw new VInvalidDocumentKeyException(key, -151, "Not a text file, skipped: " + f);
            }
        }
        return new String(bytes, charset);
    }

    private static String pdfText(String key, File f) throws VInvalidDocumentKeyException {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(f);
            if (doc.isEncrypted()) {
                throw new VInvalidDocumentKeyException(key, -142, "Encrypted PDF, skipped: " + f);
            }
            if (doc.getNumberOfPages() == 0) {
                throw new VInvalidDocumentKeyException(key, -140, "PDF without pages, skipped: " + f);
            }
            return new PDFTextStripper().getText(doc);
        } catch (IOException e) {
            throw new VInvalidDocumentKeyException(key, -140, "Unreadable PDF, skipped: " + f + ": " + e.getMessage());
        } finally {
            if (doc != null) {
                try {
                    doc.close();
                } catch (IOException e) {
                    // the text is read already
                }
            }
        }
    }
}
