/*
 * Drives the manifest import end to end in a test engine world. One test installs an add-on and
 * then fetches what its import data made; the others build small manifests as XML text and run
 * ImportXML.importManifest themselves. importManifest parses the text, begins a user transaction
 * found through JNDI, and runs the import as the system with security checks off. It then commits
 * or rolls back according to the error report it returns. classDefinition fetches a class with its
 * definition lists, and propertyNames turns the property definitions into a set of symbolic names
 * for the checks.
 */
package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The import of an add-on's object definitions into an object store: through an add-on
 * installation (InstallAddOn) the E-mail Services add-on's import data makes its property
 * templates, its queue class and its sweep; the manifest's own rules (subclasses, changes of an
 * inherited definition or of an existing class, the first failing object stopping the import)
 * are checked by importing manifests as the installation does, inside a server call.
 */
public class ImportXMLTest {

  /**
   * Id of the add-on being installed; the loop below finds its installation record by this id.
   */
  private static final Id EMAIL_SERVICES = new Id("{B992182F-FF04-38C4-A36D-03CBC8D79EAD}");

  @Test
  public void anAddOnInstallationCreatesTheObjectsOfItsImportData() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Runs the installation through the email sweep test's install helper, so this test shares
    // that helper's setup.
    com.fentanix.engine.email.EmailQueueSweepTest.install(w, EMAIL_SERVICES);

    PropertyFilter f = new PropertyFilter();
    // Includes the installation records and, inside each one, the AddOn reference and the status
    // the loop reads.
    f.addIncludeProperty(2, null, null, "AddOnInstallationRecords AddOn InstallationStatus InstallationReport", null);
    // The store may hold records of other installations, so the loop finds the record whose AddOn
    // id matches and checks only that record's status.
    boolean recorded = false;
    for (Object r : (List) EngineWorld.fetch(w.admin, w.objectStore, f).getProperties().getObjectValue("AddOnInstallationRecords")) {
      EngineObjectImpl record = (EngineObjectImpl) r;
      if (EMAIL_SERVICES.equals(((EngineObjectImpl) record.getProperties().getObjectValue("AddOn")).getObjectId())) {
        recorded = true;
        assertEquals(1, record.getProperties().getInteger32Value("InstallationStatus").intValue());
      }
    }
    assertTrue(recorded);

    // The queue class must exist under its symbolic name and carry the imported EmsToNames
    // property definition.
    EngineObjectImpl queueClass = classDefinition(w, "{7AA7F402-710C-3202-B6FA-3195D2F6FE8B}");
    assertEquals("EmsEmailQueueEntry", queueClass.getProperties().getStringValue("SymbolicName"));
    assertTrue(propertyNames(queueClass).contains("EmsToNames"));
    EngineObjectImpl sweep = EngineWorld.fetch(w.admin,
        w.object("CmCustomQueueSweep", new Id("{598E4E82-1ACB-39DF-A618-968DBFDFC833}")).getObjectReference(), null);
    assertEquals("E-mail Queue Sweep", sweep.getProperties().getStringValue("DisplayName"));
  }

  /**
   * A subclass changes an inherited definition (its default value), an existing class gets a
   * property, a class keeps its change preprocessor definitions.
   */
  @Test
  public void subclassesChangesOfExistingClassesAndPreprocessorDefinitions() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Eight characters taken after the first character of a fresh id make the symbolic names
    // unique, so repeated runs against the same store do not clash.
    String suffix = Id.createId().toString().substring(1, 9);
    Id template = Id.createId();
    Id settingsClass = Id.createId();
    Id preprocessor = Id.createId();
    // Order in the manifest matters: the template comes before the existing class that takes a
    // definition from it, and the preprocessor action comes before the class whose definition
    // refers to it. Objects given an Id are created, while an Identity points at an object already
    // there.
    Document report = importManifest("<ImportManifest>"
        + "<Object Class='PropertyTemplateString' Id='" + template + "'>"
        + "<String Name='SymbolicName'>Imported" + suffix + "</String>" + displayNames("Imported")
        + "<Integer32 Name='Cardinality'>0</Integer32><Integer32 Name='PersistenceType'>1</Integer32></Object>"
        + "<Object Class='ClassDefinition' Identity='{31FF54D5-4CEA-3167-87F4-B35578826EAF}'>"
        + "<DependentObjects Name='PropertyDefinitions'><Object Class='PropertyDefinitionString'>"
        + "<Object Name='PropertyTemplate' Class='PropertyTemplateString' Identity='" + template + "'/></Object></DependentObjects></Object>"
        + "<Object Class='CmChangePreprocessorAction' Id='" + preprocessor + "'><String Name='DisplayName'>Settings preprocessor</String>"
        + "<String Name='ProgId'>JavaScript</String><String Name='ScriptText'>function preprocessObjectChange(o) { return false; }</String></Object>"
        + "<Object Class='ClassDefinition' Id='" + settingsClass + "'>"
        + "<Object Name='SuperclassDefinition' Class='ClassDefinition' Identity='{850C40D9-BFE4-3775-BAB6-2A10915C1E1A}'/>"
        + "<String Name='SymbolicName'>Settings" + suffix + "</String>" + displayNames("Settings")
        + "<DependentObjects Name='PropertyDefinitions'><Object Class='PropertyDefinitionString' Inherited='CmOutputContentType'>"
        + "<String Name='PropertyDefaultString'>text/x-imported</String></Object></DependentObjects>"
        + "<DependentObjects Name='ChangePreprocessorDefinitions'><Object Class='CmChangePreprocessorDefinition'>"
        + "<String Name='DisplayName'>Settings preprocessor</String>"
        + "<Object Name='PreprocessorAction' Class='CmChangePreprocessorAction' Identity='" + preprocessor + "'/>"
        + "<Boolean Name='IsEnabled'>true</Boolean></Object></DependentObjects></Object>"
        + "</ImportManifest>");
    // The report text is the assertion message, so a failure shows which object went wrong.
    assertFalse(ImportXML.manifestHasErrors(report), ImportXML.getErrorReportString(report, false));

    assertTrue(propertyNames(classDefinition(w, "{31FF54D5-4CEA-3167-87F4-B35578826EAF}")).contains("Imported" + suffix));
    EngineObjectImpl settings = classDefinition(w, settingsClass.toString());
    // Only the inherited CmOutputContentType definition is checked, since that is the one whose
    // default the subclass overrides.
    for (Object pd : (List) settings.getProperties().getObjectValue("PropertyDefinitions"))
      if ("CmOutputContentType".equals(((EngineObjectImpl) pd).getProperties().getStringValue("SymbolicName")))
        assertEquals("text/x-imported", ((EngineObjectImpl) pd).getProperties().getStringValue("PropertyDefaultString"));
    // Exactly one preprocessor definition is expected: the one the manifest added.
    assertEquals(1, ((List) settings.getProperties().getObjectValue("ChangePreprocessorDefinitions")).size());
  }

  @Test
  public void theFirstObjectThatFailsStopsTheImportAndIsReported() throws Exception {
    // Sets up the engine world before importing; it is fetched again further down for the lookup.
    EngineWorld.get();
    Id after = Id.createId();
    // The first object names a property its class lacks, so it fails. The valid second object must
    // then not be made at all.
    Document report = importManifest("<ImportManifest>"
        + "<Object Class='CustomObject'><String Name='NoSuchProperty'>x</String></Object>"
        + "<Object Class='CmSweepAction' Id='" + after + "'><String Name='DisplayName'>never made</String>"
        + "<String Name='ProgId'>JavaScript</String></Object>"
        + "</ImportManifest>");
    assertTrue(ImportXML.manifestHasErrors(report));
    String text = ImportXML.getErrorReportString(report, false);
    assertTrue(text.startsWith("Object CustomObject"), text);
    // There is exactly one Error element, because the import stops at the first failing object
    // instead of reporting every object.
    assertEquals(1, report.getElementsByTagName("Error").getLength());
    EngineWorld w = EngineWorld.get();
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.fetch(w.admin,
        w.object("CmSweepAction", after).getObjectReference(), null));
    // The sweep action listed after the failing object was never made, and importManifest rolled
    // back because the report had errors.
    assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
  }

  /**
   * Builds a DisplayNames dependent list holding one en-us localized string, which both the
   * template and the new class in these manifests carry.
   */
  private static String displayNames(String text) {
    return "<DependentObjects Name='DisplayNames'><Object Class='LocalizedString'><String Name='LocaleName'>en-us</String>"
        + "<String Name='LocalizedText'>" + text + "</String></Object></DependentObjects>";
  }

  /** Imports the manifest into OS1 as the installation of an add-on does, inside a server call; returns the report. */
  private static Document importManifest(String xml) throws Exception {
    // One factory makes two builders: one parses the manifest text, and the other gives the empty
    // document that the import fills as its report.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    Document manifest = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    Document report = dbf.newDocumentBuilder().newDocument();
    // The transaction wraps the whole import, so a manifest that reports an error leaves nothing
    // behind.
    UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
    ut.begin();
    try {
      // Runs as the system with security checks off, as the server's own call would. The domain
      // and the object store are looked up inside that call, with no connection.
      CallState.doAsSystem(() -> {
        CallState.getCallContext().setSecurityCheckingDisabled(true); // the server's own call, as RequestPathsTest makes one
        DomainImpl domain = (DomainImpl) Factory.Domain.getInstance((Connection) null, null);
        ImportXML.importManifest(domain, (ObjectStoreImpl) Factory.ObjectStore.getInstance(domain, EngineWorld.OBJECT_STORE),
            manifest, report, Integer.valueOf(0));
        return null;
      });
    } finally {
      // The outcome is read from the report: any error rolls back, otherwise the import commits.
      // This runs even if the import throws.
      if (ImportXML.manifestHasErrors(report))
        ut.rollback();
      else
        ut.commit();
    }
    return report;
  }

  private static EngineObjectImpl classDefinition(EngineWorld w, String id) throws Exception {
    PropertyFilter f = new PropertyFilter();
    // Includes the names the checks read: the class's SymbolicName and its two definition lists,
    // and each definition's SymbolicName and PropertyDefaultString.
    f.addIncludeProperty(2, null, null, "SymbolicName PropertyDefinitions ChangePreprocessorDefinitions PropertyDefaultString", null);
    return EngineWorld.fetch(w.admin, new RepositoryIdentity("ClassDefinition", w.objectStore, new Id(id)), f);
  }

  /**
   * A set makes the membership checks ignore the order of the definitions and any repeated names.
   */
  private static java.util.Set<String> propertyNames(EngineObjectImpl classDefinition) {
    java.util.Set<String> names = new java.util.HashSet<String>();
    for (Object pd : (List) classDefinition.getProperties().getObjectValue("PropertyDefinitions"))
      names.add(((EngineObjectImpl) pd).getProperties().getStringValue("SymbolicName"));
    return names;
  }
}
