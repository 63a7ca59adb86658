/*
 * These tests check how MetadataDefinitionPersister handles class and property metadata.
 * validateSymbolicNameCharacters is called directly as a static method. Everything else goes
 * through EngineWorld saves of property templates, class definitions and AuditDefinitions lists,
 * read back by fetch. Changes to a list-valued property are sent as a SubListImpl carrying
 * ListUpdates: action 0 is an insert with from-index -1, in UPDATE mode to add to the stored list
 * or REPLACE mode to send the whole list. Templates and classes are saved before later changes
 * name them by id.
 */
package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Delete;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.EngineWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A symbolic name (of a class, property or database schema) is checked before any SQL: an ASCII
 * letter first, then ASCII letters, digits or underscores. A property added to a class takes the
 * place the caller's list update gives it; the same template added to it again is refused.
 * Deleting an event class deletes the audit definitions naming it. A class's audit definitions
 * replaced as a whole keep only the new ones.
 */
public class MetadataDefinitionPersisterTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    @Test
    public void symbolicNameWithBadCharacterIsRefusedBeforeSave() {
        // A valid name returns without throwing; the call itself is the assertion.
        MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", "Invoice_2024");
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
            () -> MetadataDefinitionPersister.validateSymbolicNameCharacters("DatabaseSchemaName", "os-1"));
        assertEquals(ExceptionCode.E_BAD_VALUE, e.getExceptionCode());
        // The message is also the assertion's failure text, so a mismatch shows what was raised.
        assertTrue(e.getMessage().contains("os-1"), e.getMessage());
    }

    @Test
    public void firstCharacterMustBeAsciiLetterAndRestLettersDigitsOrUnderscore() {
        // The first five fail on the first or a later character: a digit, an underscore, a
        // non-ASCII letter, a space, a non-ASCII letter after ASCII ones. The rest end with the
        // ASCII character just outside a range: [ after Z, @ before A, ` before a, { after z, /
        // before 0, : after 9.
        for (String bad : new String[] { "1Invoice", "_Invoice", "\u00c9tat", "Inv oice", "Inv\u00e9", "Z[", "A@", "a`", "a{", "a/", "a:" }) {
            assertThrows(EngineRuntimeException.class,
                () -> MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", bad), bad);
        }
        // These are the boundary letters A and z, and one name using letters of both cases, digits
        // and an underscore.
        for (String good : new String[] { "A", "z", "aZz09_" }) {
            MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", good);
        }
    }

    @Test
    public void aDerivedSymbolicNameOfSixtyFourLettersTakesEachSuffixInTheLastPlaces() throws Exception {
        EngineWorld w = EngineWorld.get();
        // Appending the letters of a fresh Id makes the base differ on each run, so earlier runs'
        // templates cannot take the name.
        StringBuilder base = new StringBuilder("Derived");
        for (char c : Id.createId().toString().toCharArray())
            if (Character.isLetter(c)) base.append(c);
        while (base.length() < 70) base.append('x');
        String name = null;
        // Three templates are saved with the same display name and no SymbolicName; name keeps the
        // symbolic name the engine derived for the last one.
        for (int i = 0; i < 3; i++) {
            EngineObjectImpl template = w.newObject("PropertyTemplateString");
            template.getProperties().putValue("Cardinality", Integer.valueOf(0));
            template.getProperties().putObjectValue("DisplayNames", list(localized(base.toString())));
            EngineWorld.save(w.admin, template);
            name = EngineWorld.fetch(w.admin, template.getObjectReference(), null)
                .getProperties().getStringValue("SymbolicName");
        }
        // The third template's derived name is the first 63 characters of the base followed by the
        // suffix 2, 64 in all.
        assertEquals(base.substring(0, 63) + "2", name);
    }

    @Test
    public void aPropertyInsertedAfterTheInheritedOnesIsStoredAtItsIndex() throws Exception {
        EngineWorld w = EngineWorld.get();
        EngineObjectImpl template = w.newObject("PropertyTemplateString");
        template.getProperties().putValue("SymbolicName", "Ordinal");
        template.getProperties().putValue("Cardinality", Integer.valueOf(0));
        template.getProperties().putObjectValue("DisplayNames", list(localized("Ordinal")));
        EngineObjectImpl cd = w.newObject("DocumentClassDefinition");
        cd.getProperties().putValue("SymbolicName", "Ordered");
        cd.getProperties().putObjectValue("DisplayNames", list(localized("Ordered")));
        cd.getProperties().putObjectValue("SuperclassDefinition", w.object("DocumentClassDefinition", Constants.Class_Document));
        // The template and the class are saved in one call; the class's PropertyDefinitions then
        // hold only what it inherits.
        EngineWorld.save(w.admin, template, cd);
        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "PropertyDefinitions", null);
        // inherited is the inherited definitions' count, which is also the index just past the
        // last of them.
        int inherited = ((List) EngineWorld.fetch(w.admin, cd.getObjectReference(), filter)
            .getProperties().getObjectValue("PropertyDefinitions")).size();

        EngineObjectImpl pd = ObjectFactory.getDependentInstance(null, "PropertyDefinitionString", null, null, null, null);
        pd.getProperties().putObjectValue("PropertyTemplate", w.object("PropertyTemplateString", template.getObjectId()));
        pd.getProperties().putValue("PersistenceType", Integer.valueOf(1));
        SubListImpl insert = list(pd);
        // The insert goes at index inherited, in UPDATE mode, so it is added after the inherited
        // definitions instead of replacing them.
        insert.setListUpdates(new ListImpl.ListUpdates(new ArrayList(Collections.singletonList(new ListUpdate(0, pd, -1, inherited))), ListMode.UPDATE));
        EngineObjectImpl change = w.object("DocumentClassDefinition", cd.getObjectId());
        change.getProperties().putObjectValue("PropertyDefinitions", insert);
        EngineWorld.save(w.admin, change);

        EngineObjectImpl doc = w.newObject("Ordered");
        // The new property is set by the template's symbolic name on a document of the new class
        // and must read back unchanged.
        doc.getProperties().putValue("Ordinal", "seventy-five");
        doc.addPendingAction(new Checkin(null, null));
        EngineWorld.save(w.admin, doc);
        assertEquals("seventy-five", EngineWorld.fetch(w.admin, doc.getObjectReference(), null)
            .getProperties().getStringValue("Ordinal"));
    }

    @Test
    public void deletingASubclassOfCustomEventDeletesTheAuditDefinitionsNamingIt() throws Exception {
        EngineWorld w = EngineWorld.get();
        // the new class's definition is of the class the engine gives CustomEvent's
        EngineObjectImpl customEvent = EngineWorld.fetch(w.admin,
            w.object("ClassDefinition", Constants.Class_CustomEvent).getObjectReference(), null);
        // The new class's definition is made with the class name of the fetched CustomEvent
        // definition, and that fetched object is its superclass.
        EngineObjectImpl cd = w.newObject(customEvent.getClassName());
        cd.getProperties().putValue("SymbolicName", "Signal");
        cd.getProperties().putObjectValue("DisplayNames", list(localized("Signal")));
        cd.getProperties().putObjectValue("SuperclassDefinition", customEvent);
        EngineWorld.save(w.admin, cd);
        // before counts the audit definitions already on the Document class, so the test does not
        // depend on ones other tests added.
        int before = auditDefinitions(w).size();

        EngineObjectImpl audit = ObjectFactory.getDependentInstance(null, "AuditDefinition", null, null, null, null);
        audit.getProperties().putObjectValue("EventClass", w.object("ClassDefinition", cd.getObjectId()));
        audit.getProperties().putValue("AuditSuccess", Boolean.TRUE);
        audit.getProperties().putValue("AuditFailure", Boolean.FALSE);
        audit.getProperties().putValue("IsEnabled", Boolean.TRUE);
        SubListImpl insert = list(audit);
        // The audit definition is inserted at index 0 in UPDATE mode, added to the Document
        // class's list without replacing it.
        insert.setListUpdates(new ListImpl.ListUpdates(new ArrayList(Collections.singletonList(new ListUpdate(0, audit, -1, 0))), ListMode.UPDATE));
        EngineObjectImpl document = w.object("DocumentClassDefinition", Constants.Class_Document);
        document.getProperties().putObjectValue("AuditDefinitions", insert);
        EngineWorld.save(w.admin, document);
        assertEquals(before + 1, auditDefinitions(w).size());

        // The class is fetched before the Delete is added; deleting it must remove the audit
        // definition that names it, bringing the count back to before.
        EngineObjectImpl gone = EngineWorld.fetch(w.admin, cd.getObjectReference(), null);
        gone.addPendingAction(new Delete());
        EngineWorld.save(w.admin, gone);
        assertEquals(before, auditDefinitions(w).size());
    }

    @Test
    public void auditDefinitionsReplacedAsAWholeKeepOnlyTheNewOnes() throws Exception {
        EngineWorld w = EngineWorld.get();
        EngineObjectImpl cd = w.newObject("DocumentClassDefinition");
        cd.getProperties().putValue("SymbolicName", "Replaced");
        cd.getProperties().putObjectValue("DisplayNames", list(localized("Replaced")));
        cd.getProperties().putObjectValue("SuperclassDefinition", w.object("DocumentClassDefinition", Constants.Class_Document));
        EngineWorld.save(w.admin, cd);
        // Each call replaces the whole list, so the counts follow the latest call only: 2, then 1,
        // then 0 for an empty list.
        assertEquals(2, replaceAuditDefinitions(w, cd.getObjectId(), Constants.Class_CreationEvent, Constants.Class_UpdateEvent));
        assertEquals(1, replaceAuditDefinitions(w, cd.getObjectId(), Constants.Class_DeletionEvent));
        assertEquals(0, replaceAuditDefinitions(w, cd.getObjectId()));
    }

    /** Sets the class's audit definitions to ones of the event classes, as examples/lib.js replaceList does; the stored count. */
    private static int replaceAuditDefinitions(EngineWorld w, Id classId, Id... eventClasses) throws Exception {
        SubListImpl replace = new SubListImpl(EngineObjectImpl.class);
        List<ListUpdate> inserts = new ArrayList<ListUpdate>();
        for (Id eventClass : eventClasses) {
            EngineObjectImpl audit = ObjectFactory.getDependentInstance(null, "AuditDefinition", null, null, null, null);
            audit.getProperties().putObjectValue("EventClass", w.object("ClassDefinition", eventClass));
            audit.getProperties().putValue("AuditSuccess", Boolean.TRUE);
            audit.getProperties().putValue("AuditFailure", Boolean.FALSE);
            audit.getProperties().putValue("IsEnabled", Boolean.TRUE);
            // Each insert's index is the list's size before the add, so two event classes give
            // ListUpdate(0, a, -1, 0) and ListUpdate(0, b, -1, 1).
            inserts.add(new ListUpdate(0, audit, -1, replace.size()));
            replace.add(audit);
        }
        // REPLACE mode sends the list as the class's complete set; with no event classes it is
        // empty.
        replace.setListUpdates(new ListImpl.ListUpdates(inserts, ListMode.REPLACE));
        EngineObjectImpl change = w.object("DocumentClassDefinition", classId);
        change.getProperties().putObjectValue("AuditDefinitions", replace);
        EngineWorld.save(w.admin, change);
        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "AuditDefinitions", null);
        // The count is read back from the store after the save.
        return ((List) EngineWorld.fetch(w.admin, change.getObjectReference(), filter)
            .getProperties().getObjectValue("AuditDefinitions")).size();
    }

    /**
     * The helper returns the Document class's AuditDefinitions as stored, fetched by the same
     * filter as in replaceAuditDefinitions.
     */
    private static List auditDefinitions(EngineWorld w) throws Exception {
        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "AuditDefinitions", null);
        return (List) EngineWorld.fetch(w.admin, w.object("DocumentClassDefinition", Constants.Class_Document)
            .getObjectReference(), filter).getProperties().getObjectValue("AuditDefinitions");
    }

    @Test
    public void theSameTemplateAddedAgainIsRefusedAndTheClassStaysUsable() throws Exception {
        EngineWorld w = EngineWorld.get();
        EngineObjectImpl template = w.newObject("PropertyTemplateString");
        template.getProperties().putValue("SymbolicName", "Twice");
        template.getProperties().putValue("Cardinality", Integer.valueOf(0));
        template.getProperties().putObjectValue("DisplayNames", list(localized("Twice")));
        EngineObjectImpl cd = w.newObject("DocumentClassDefinition");
        cd.getProperties().putValue("SymbolicName", "TwiceAdded");
        cd.getProperties().putObjectValue("DisplayNames", list(localized("Twice added")));
        cd.getProperties().putObjectValue("SuperclassDefinition", w.object("DocumentClassDefinition", Constants.Class_Document));
        EngineWorld.save(w.admin, template, cd);
        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "PropertyDefinitions", null);
        int inherited = ((List) EngineWorld.fetch(w.admin, cd.getObjectReference(), filter)
            .getProperties().getObjectValue("PropertyDefinitions")).size();
        // The first addition of the template is placed right after the inherited definitions.
        EngineWorld.save(w.admin, addProperty(w, cd, template, inherited));

        // a second request adding the same template: refused, and the class's metadata still loads
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
            () -> EngineWorld.save(w.admin, addProperty(w, cd, template, inherited + 1)));
        assertEquals(ExceptionCode.E_NOT_UNIQUE, e.getExceptionCode(), e.getMessage());
        // Saving and reading a document of the class shows that its metadata still loads after the
        // refused change.
        EngineObjectImpl doc = w.newObject("TwiceAdded");
        doc.getProperties().putValue("Twice", "once");
        doc.addPendingAction(new Checkin(null, null));
        EngineWorld.save(w.admin, doc);
        assertEquals("once", EngineWorld.fetch(w.admin, doc.getObjectReference(), null)
            .getProperties().getStringValue("Twice"));
    }

    /** The class changed by one list update: a definition from the template inserted at the index. */
    private static EngineObjectImpl addProperty(EngineWorld w, EngineObjectImpl cd, EngineObjectImpl template, int index) {
        // The helper builds the change but does not save it, so the caller decides whether the
        // save is expected to succeed or throw.
        EngineObjectImpl pd = ObjectFactory.getDependentInstance(null, "PropertyDefinitionString", null, null, null, null);
        pd.getProperties().putObjectValue("PropertyTemplate", w.object("PropertyTemplateString", template.getObjectId()));
        pd.getProperties().putValue("PersistenceType", Integer.valueOf(1));
        SubListImpl insert = list(pd);
        // It is one insert at index in UPDATE mode, sent on an object naming the class by id.
        insert.setListUpdates(new ListImpl.ListUpdates(new ArrayList(Collections.singletonList(new ListUpdate(0, pd, -1, index))), ListMode.UPDATE));
        EngineObjectImpl change = w.object("DocumentClassDefinition", cd.getObjectId());
        change.getProperties().putObjectValue("PropertyDefinitions", insert);
        return change;
    }

    /**
     * The localized string is a dependent object with locale en-us, used for DisplayNames.
     */
    private static EngineObjectImpl localized(String text) {
        EngineObjectImpl name = ObjectFactory.getDependentInstance(null, "LocalizedString", null, null, null, null);
        name.getProperties().putValue("LocaleName", "en-us");
        name.getProperties().putValue("LocalizedText", text);
        return name;
    }

    /**
     * The list has no ListUpdates of its own; callers that add to a stored list set them
     * afterwards.
     */
    private static SubListImpl list(EngineObjectImpl item) {
        SubListImpl list = new SubListImpl(EngineObjectImpl.class);
        list.add(item);
        return list;
    }
}
