// Document classification on the object store OS1 (after objectstore.js):
// - a code module (a jar holding a classifier class compiled here) and a document classification
//   action naming it for the content type text/x-memo: the classifier reads a memo's "Subject:"
//   line and makes it the document's title;
// - a memo checked in with auto-classification on: the check-in queues a classification request,
//   which the QueueItemDispatcher hands to the classifier in the background;
// - a plain text document checked in the same way: no action names its content type, its
//   classification fails.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var MIME = "text/x-memo";

// the classifier class, compiled and put into a jar
var src = "package example.classify;\n" +
  "import com.fentanix.api.core.*;\n" +
  "public class MemoClassifier implements com.fentanix.api.engine.DocumentClassifier {\n" +
  "  public void classify(Document doc) {\n" +
  "    ContentTransfer ct = (ContentTransfer) doc.get_ContentElements().get(0);\n" +
  "    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(ct.accessContentStream(),\n" +
  "      java.nio.charset.StandardCharsets.UTF_8));\n" +
  "    try {\n" +
  "      for (String line = in.readLine(); line != null; line = in.readLine()) {\n" +
  "        if (line.startsWith(\"Subject: \")) doc.getProperties().putValue(\"DocumentTitle\", line.substring(9));\n" +
  "      }\n" +
  "      in.close();\n" +
  "    } catch (java.io.IOException e) { throw new RuntimeException(e); }\n" +
  "  }\n" +
  "}\n";
var dir = java.nio.file.Files.createTempDirectory("classifier").toFile();
var srcFile = new java.io.File(dir, "MemoClassifier.java");
java.nio.file.Files.write(srcFile.toPath(), new java.lang.String(src).getBytes("UTF-8"));
javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
  ["-d", dir.getPath(), "-cp", java.lang.System.getProperty("java.class.path"), srcFile.getPath()]);
var jarBytes = new java.io.ByteArrayOutputStream();
var jar = new java.util.jar.JarOutputStream(jarBytes);
jar.putNextEntry(new java.util.jar.JarEntry("example/classify/MemoClassifier.class"));
jar.write(java.nio.file.Files.readAllBytes(new java.io.File(dir, "example/classify/MemoClassifier.class").toPath()));
jar.closeEntry();
jar.close();

/** Uploads the bytes (putContent) for the object; returns the upload's cookie. */
function upload(object, name, bytes) {
  return host.call(function (c) {
    return c.getRequestBroker().putContent(new T.ClientCallContext(), [new T.PutContentRequest(object.getObjectReference(), true,
      null, null, name, new java.io.ByteArrayInputStream(bytes), true, null, null)])[0].getContinueFrom();
  });
}

// the code module and the classification action naming its class for the memo content type
var cm = newIn(os, "CodeModule", { DocumentTitle: "Memo classifier" });
set(cm, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: "application/java-archive",
  RetrievalName: "memo-classifier.jar", Content: upload(cm, "memo-classifier.jar", jarBytes.toByteArray()) })]) });
cm.addPendingAction(new Checkin(null, null));
host.save(cm);
print("code module: " + cm.getObjectId() + " (" + jarBytes.size() + " bytes)");
var action = newIn(os, "DocumentClassificationAction", { DisplayName: "Memo classifier", MimeType: MIME,
  ProgId: "example.classify.MemoClassifier", CodeModule: inStore(os, "CodeModule", cm.getObjectId()),
  IsEnabled: java.lang.Boolean.TRUE });
host.save(action);
print("classification action: " + action.getObjectId() + " for " + MIME);

// a memo, checked in with auto-classification on
var memo = "Subject: Budget meeting moved to Friday\n\nThe budget meeting moves to Friday, 10:00.\n";
var doc = newIn(os, "Document", { DocumentTitle: "memo.txt" });
set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: MIME, RetrievalName: "memo.txt",
  Content: upload(doc, "memo.txt", new java.lang.String(memo).getBytes("UTF-8")) })]) });
doc.addPendingAction(new Checkin(java.lang.Boolean.TRUE, null));
host.save(doc);
var names = "DocumentTitle MimeType ClassificationStatus";
show("memo checked in", host.fetch(inStore(os, "Document", doc.getObjectId()).getObjectReference(), filter(names)), names);
waitFor(30, function () {
  return host.fetch(inStore(os, "Document", doc.getObjectId()).getObjectReference(), filter("DocumentTitle"))
    .getProperties().getStringValue("DocumentTitle") != "memo.txt";
});
show("memo classified", host.fetch(inStore(os, "Document", doc.getObjectId()).getObjectReference(), filter(names)), names);

// a document whose content type no classification action names
var note = newIn(os, "Document", { DocumentTitle: "note.txt" });
set(note, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: "text/plain", RetrievalName: "note.txt",
  Content: upload(note, "note.txt", new java.lang.String("Subject: Lunch\n").getBytes("UTF-8")) })]) });
note.addPendingAction(new Checkin(java.lang.Boolean.TRUE, null));
host.save(note);
waitFor(30, function () {
  return host.fetch(inStore(os, "Document", note.getObjectId()).getObjectReference(), filter("ClassificationStatus"))
    .getProperties().getInteger32Value("ClassificationStatus") != 1;
});
show("plain text document", host.fetch(inStore(os, "Document", note.getObjectId()).getObjectReference(), filter(names)), names);
