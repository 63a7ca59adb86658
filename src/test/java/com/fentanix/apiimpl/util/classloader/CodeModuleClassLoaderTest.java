package com.fentanix.apiimpl.util.classloader;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A handler loaded by class name: one of the engine's own classes keeps the engine's loader (it
 * reaches its package's members), and a class the loader defines itself brings its nested classes.
 */
public class CodeModuleClassLoaderTest {

    @Test
    public void engineClassesKeepOneLoader() throws Exception {
        ClassLoader engine = CodeModuleClassLoader.class.getClassLoader();
        String handler = "com.fentanix.engine.content.fcprovider.handlers.filesystem.FilesysHandler";
        assertSame(Class.forName(handler, false, engine),
            CodeModuleClassLoader.getInstance(handler, false, false, engine).loadClass(handler));
        String outer = "com.fentanix.engine.transcription.TranscriptionRequestHandler";
        ClassLoader own = CodeModuleClassLoader.getInstance(null, List.of(outer), false, false, engine);
        assertSame(own, own.loadClass(outer + "$CCSCacheEntry").getClassLoader());
    }
}
