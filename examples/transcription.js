// Rich media transcription on the object store OS1 (after events-addons.js, which installs the
// Rich Media Transcription add-on). Once per store it makes transcription settings
// (RmsTranscriptionSettings), a content conversion action that produces them from audio/wav (its
// handler, by ProgId: the speech transcription stand-in speech.SpeechToTextHandler) and a
// transcription request subscription to check-ins of documents, naming the add-on's Transcription
// Request Action and the settings, with a filter that keeps it to the script's recordings (titled
// Interview), so the other examples' check-ins are left alone. Each run checks in a recording (a
// WAV tone): the subscription's action queues a transcription request (RmsTranscriptionRequest)
// for its content element, the add-on's Transcription Request Sweep hands the request to the
// conversion action, and the script prints what the sweep records on the request (a transcript
// would be an RmsTranscriptAnnotation).
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
awaitContentQueue(os);
var Constants = Packages.com.fentanix.apiimpl.constants.Constants;
var T = Packages.com.fentanix.apiimpl.transport;
var TRANSCRIPTION_SETTINGS_CLASS = new Id("{2CC5217E-AEF5-32A2-B123-B7E2F9867B6C}");
var TRANSCRIPTION_REQUEST_ACTION = new Id("{DE335DFE-9425-3A89-A1FE-095D92DBEAC7}");
var SUBSCRIPTION = "Transcribe checked-in recordings";

if (rows(os, "SELECT Id FROM RmsTranscriptionRequestSubscription WHERE DisplayName = '" + SUBSCRIPTION + "'").length == 0) {
  var settings = newIn(os, "RmsTranscriptionSettings", { DisplayName: "English transcripts", RmsTranscriptionLocale: "en-US" });
  var action = newIn(os, "CmContentConversionAction", { DisplayName: "Speech to text", ProgId: "speech.SpeechToTextHandler",
    CmOutputConversion: inStore(os, "ClassDefinition", TRANSCRIPTION_SETTINGS_CLASS),
    CmSupportedInputContentTypes: new Packages.com.fentanix.apiimpl.collection.StringListImpl(java.util.Arrays.asList("audio/wav")),
    Priority: int32(1), IsEnabled: java.lang.Boolean.TRUE });
  var events = new core.SubListImpl(core.EngineObjectImpl);
  events.add(dependent("SubscribedEvent", { EventClass: inStore(os, "ClassDefinition", Constants.Class_CheckinEvent) }));
  host.save(settings, action, newIn(os, "RmsTranscriptionRequestSubscription", { DisplayName: SUBSCRIPTION,
    SubscriptionTarget: inStore(os, "ClassDefinition", Constants.Class_Document).getObjectReference(), SubscribedEvents: events,
    EventAction: inStore(os, "EventAction", TRANSCRIPTION_REQUEST_ACTION),
    RmsTranscriptionSettings: inStore(os, "RmsTranscriptionSettings", settings.getObjectId()),
    IsEnabled: java.lang.Boolean.TRUE, IsSynchronous: java.lang.Boolean.FALSE, IncludeSubclassesRequested: java.lang.Boolean.FALSE,
    FilterExpression: "DocumentTitle LIKE 'Interview%'" }));
  show("transcription settings", host.fetch(inStore(os, "RmsTranscriptionSettings", settings.getObjectId()).getObjectReference(),
    filter("CmOutputContentType RmsTranscriptionLocale")), "CmOutputContentType RmsTranscriptionLocale");
  show("conversion action", host.fetch(inStore(os, "CmContentConversionAction", action.getObjectId()).getObjectReference(),
    filter("ProgId CmOutputConversion CmSupportedInputContentTypes")), "ProgId CmOutputConversion CmSupportedInputContentTypes");
}

/** Two seconds of a 440 Hz tone as a WAV file (16 kHz, 16 bit, mono). */
function wav() {
  var rate = 16000, n = 2 * rate, pcm = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 2 * n);
  for (var i = 0; i < n; i++) {
    var s = Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / rate));
    pcm[2 * i] = (s & 0xff) << 24 >> 24;
    pcm[2 * i + 1] = (s >> 8) << 24 >> 24;
  }
  var A = javax.sound.sampled, out = new java.io.ByteArrayOutputStream();
  A.AudioSystem.write(new A.AudioInputStream(new java.io.ByteArrayInputStream(pcm), new A.AudioFormat(rate, 16, 1, true, false), n),
    A.AudioFileFormat.Type.WAVE, out);
  return out.toByteArray();
}

var data = wav();
var doc = newIn(os, "Document", { DocumentTitle: "Interview" });
var requests = java.lang.reflect.Array.newInstance(T.PutContentRequest, 1);
requests[0] = new T.PutContentRequest(doc.getObjectReference(), true, null, null, "interview.wav", new java.io.ByteArrayInputStream(data), true, null, null);
var cookie = host.call(function (c) { return c.getRequestBroker().putContent(new T.ClientCallContext(), requests); })[0].getContinueFrom();
set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: "audio/wav", RetrievalName: "interview.wav", Content: cookie })]) });
doc.addPendingAction(new Checkin(null, null));
host.save(doc);
print("recording checked in: Interview " + doc.getObjectId() + " (audio/wav, " + data.length + " bytes)");

var sql = "SELECT Id, RmsElementSequenceNumber, FailureCount, LastFailureReason FROM RmsTranscriptionRequest WHERE RmsInputDocument = OBJECT('" + doc.getObjectId() + "')";
var request = waitFor(120, function () {
  var r = rows(os, sql);
  return r.length > 0 && r[0].getProperties().getObjectValue("LastFailureReason") != null ? r[0] : null;
});
if (request == null) {
  print("transcription requests: " + rows(os, sql).length + ", none handled");
} else {
  print("transcription request " + value(request, "Id") + " for content element " + value(request, "RmsElementSequenceNumber")
    + ": FailureCount = " + value(request, "FailureCount"));
  print("  LastFailureReason = " + value(request, "LastFailureReason"));
}
print("transcript annotations of Interview: " + rows(os, "SELECT Id FROM RmsTranscriptAnnotation WHERE AnnotatedObject = OBJECT('" + doc.getObjectId() + "')").length);
