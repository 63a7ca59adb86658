package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import org.junit.jupiter.api.Test;

/**
 * A symbolic name (of a class, property or database schema) is checked before any SQL: an ASCII
 * letter first, then ASCII letters, digits or underscores.
 */
public class MetadataDefinitionPersisterTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    @Test
    public void symbolicNameWithBadCharacterIsRefusedBeforeSave() {
        MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", "Invoice_2024");
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
            () -> MetadataDefinitionPersister.validateSymbolicNameCharacters("DatabaseSchemaName", "os-1"));
        assertEquals(ExceptionCode.E_BAD_VALUE, e.getExceptionCode());
        assertTrue(e.getMessage().contains("os-1"), e.getMessage());
    }

    @Test
    public void firstCharacterMustBeAsciiLetterAndRestLettersDigitsOrUnderscore() {
        for (String bad : new String[] { "1Invoice", "_Invoice", "\u00c9tat", "Inv oice", "Inv\u00e9", "Z[", "A@", "a`", "a{", "a/", "a:" }) {
            assertThrows(EngineRuntimeException.class,
                () -> MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", bad), bad);
        }
        for (String good : new String[] { "A", "z", "aZz09_" }) {
            MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", good);
        }
    }
}
