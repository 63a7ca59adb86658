/*
 * Before each test, builds a ClassInfo named Report with two properties, DocumentTitle at position
 * 0 and Pages at position 1. The tests then look these up by name, by id, by braced id text, by
 * position and by alias. The other tests check how failed lookups and a duplicate alias are
 * reported, and how the index of the name property moves as properties are inserted or appended.
 */
package com.fentanix.engine.metadatacache;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A class's properties are looked up in the in-memory class metadata by name, by id and by
 * position.
 */
public class ClassInfoTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    private ClassInfo ci;
    private PropertyInfo title;
    private PropertyInfo pages;

    /**
     * Makes a property with a new random id and sets its symbolic name field directly; no other
     * field is set.
     */
    private static PropertyInfo property(String name) {
        PropertyInfo pi = new PropertyInfo(Id.createId());
        pi.aasymbolicPropertyName = name;
        return pi;
    }

    @BeforeEach
    public void setUp() {
        ci = new ClassInfo(Id.createId());
        ci.aasymbolicClassName = "Report";
        title = property("DocumentTitle");
        pages = property("Pages");
        ci.addPropertyInfo(title);
        ci.addPropertyInfo(pages);
    }

    @Test
    public void propertyIsFoundByNameIgnoringCaseByIdAndByPosition() {
        assertSame(title, ci.getPropertyInfo("documenttitle"));
        // Braces are stripped and put back, so the lookup gets the braced text of the id whatever
        // toString returns.
        assertSame(pages, ci.getPropertyInfo("{" + pages.getPrimaryId().toString().replaceAll("[{}]", "") + "}"));
        assertSame(pages, ci.getPropertyInfo(pages.getPrimaryId()));
        assertSame(pages, ci.getPropertyInfo(1));
        Id alias = Id.createId();
        // An alias is an extra id mapped to an existing property, and a lookup by it returns that
        // same object.
        ci.addAliasedPropertyInfo(alias, title);
        assertSame(title, ci.getPropertyInfo(alias));
    }

    @Test
    public void missingPropertyOrTakenAliasIsRefused() {
        assertNull(ci.getPropertyInfoNoError("Author"));
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> ci.getPropertyInfo("Author"));
        assertEquals(ExceptionCode.E_BAD_PROPERTYID, e.getExceptionCode());
        // Position 2 is one past the last of two properties; the message reports both the index
        // and the count.
        e = assertThrows(EngineRuntimeException.class, () -> ci.getPropertyInfo(2));
        assertEquals(ExceptionCode.E_BAD_PROPERTYID, e.getExceptionCode());
        assertTrue(e.getMessage().contains("#2 (of 2)"), e.getMessage());
        assertThrows(EngineRuntimeException.class, () -> ci.getPropertyInfo(-1));
        // An alias equal to another property's primary id is refused.
        e = assertThrows(EngineRuntimeException.class, () -> ci.addAliasedPropertyInfo(pages.getPrimaryId(), title));
        assertEquals(ExceptionCode.METADATA_DUP_PROP_ALIAS, e.getExceptionCode());
    }

    @Test
    public void namePropertyIndexFollowsInsertions() {
        PropertyInfo name = property("Name");
        name.setIsNameProperty(true);
        ci.addPropertyInfo(name);
        assertEquals(2, ci.getIndexOfNameProperty());
        // Inserting at position 2 shifts the name property from 2 to 3, and its index follows it;
        // appending Size at the end leaves the index at 3.
        ci.insertPropertyInfo(2, property("Creator"));
        assertEquals(3, ci.getIndexOfNameProperty());
        assertSame(name, ci.getPropertyInfo(ci.getIndexOfNameProperty()));
        ci.addPropertyInfo(property("Size"));
        assertEquals(3, ci.getIndexOfNameProperty());
    }
}
