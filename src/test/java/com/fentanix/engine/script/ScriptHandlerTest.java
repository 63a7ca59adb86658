package com.fentanix.engine.script;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A scripted handler's JavaScript is compiled once and its functions are called by name with
 * Java objects as arguments.
 */
public class ScriptHandlerTest {

    static {
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
        // The engine classes come from the class path; the separate loader for the script
        // engine's own jars (js.jar beside BootstrapConfig.jar) is for an installed server.
        System.setProperty("com.fentanix.engine.script.UseCMCL", "false");
    }

    @Test
    public void runsAFunctionOfAJavaScriptHandler() {
        String script = "function onEvent(list, id) { list.add('seen ' + id);"
            + " var copy = new java.util.ArrayList(list); copy.add(id); return copy; }";
        List<String> seen = new ArrayList<String>();
        Object ret = ScriptHandler.execute("javascript", script, "onEvent", new Object[] { seen, "E1" });
        assertEquals(List.of("seen E1"), seen);
        // a Java object made by the script comes back as itself, not as a script wrapper
        assertEquals(List.of("seen E1", "E1"), ret);
        // the type name is matched without regard to case, and the engine is reused for the text
        assertSame(ScriptHandler.getEngine("JavaScript", script), ScriptHandler.getEngine("JAVASCRIPT", script));
    }

    private static void fails(ExceptionCode code, org.junit.jupiter.api.function.Executable x) {
        assertEquals(code, assertThrows(EngineRuntimeException.class, x).getExceptionCode());
    }

    @Test
    public void scriptErrorsAndMissingFunctionsAreReported() {
        String script = "var notAFunction = 3; function fail() { throw 'boom'; } function ok() { return 1; }";
        ScriptEngine engine = ScriptHandler.getEngine("JavaScript", script);
        fails(ExceptionCode.SCRIPT_NO_SUCH_METHOD, () -> engine.execute("missing", new Object[0]));
        fails(ExceptionCode.SCRIPT_NO_SUCH_METHOD, () -> engine.execute("notAFunction", new Object[0]));
        fails(ExceptionCode.SCRIPT_ERROR, () -> engine.execute("fail", new Object[0]));
        // verify checks every named function
        engine.verify(new String[] { "ok", "fail" });
        fails(ExceptionCode.SCRIPT_NO_SUCH_METHOD, () -> engine.verify(new String[] { "ok", "onEvent" }));
        // a script that does not compile is not cached
        fails(ExceptionCode.SCRIPT_ERROR, () -> ScriptHandler.getEngine("JavaScript", "function ( {"));
        fails(ExceptionCode.SCRIPT_ERROR, () -> ScriptHandler.getEngine("JavaScript", "function ( {"));
        // an unknown script type
        fails(ExceptionCode.SCRIPT_ERROR, () -> ScriptHandler.getEngine("Cobol", "x"));
    }
}
