package com.fentanix.engine.handlers;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EventActionImpl;
import com.fentanix.apiimpl.core.UpdateEventImpl;

import org.junit.jupiter.api.Test;

/**
 * The engine loads the handler of an event action and calls it with the event; a scripted action
 * runs its JavaScript function. (A compiled handler is loaded through the code module loader of
 * the server's connection, which needs an application server.)
 */
public class HandlerFactoryTest {

    static {
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
        // script engine classes from the class path rather than from an installed server's jars
        System.setProperty("com.fentanix.engine.script.UseCMCL", "false");
    }

    private static final Id OS = new Id("{A1B2C3D4-0000-0000-0000-000000000001}");

    private static EventActionImpl action(String progId, String script) {
        EventActionImpl a = new EventActionImpl();
        a.getProperties().putValue("Id", new Id("{A1B2C3D4-0000-0000-0000-0000000000AA}"));
        if (progId != null)
            a.getProperties().putValue("ProgId", progId);
        if (script != null)
            a.getProperties().putValue("ScriptText", script);
        return a;
    }

    @Test
    public void aScriptedEventActionHandlesAnEvent() {
        String script = "function onEvent(event, subscriptionId) {"
            + " event.getProperties().putValue('Seen', 'by ' + subscriptionId); }";
        EventActionHandler h = HandlerFactory.getHandler(EventActionHandler.class, action("JavaScript", script), OS);
        UpdateEventImpl event = new UpdateEventImpl();
        Id sub = new Id("{A1B2C3D4-0000-0000-0000-0000000000BB}");
        h.onEvent(event, sub);
        assertEquals("by " + sub, event.getProperties().getStringValue("Seen"));
        HandlerFactory.validate(EventActionHandler.class, action("JavaScript", script), OS);
    }

    private static void fails(ExceptionCode code, org.junit.jupiter.api.function.Executable x) {
        assertEquals(code, assertThrows(EngineRuntimeException.class, x).getExceptionCode());
    }

    @Test
    public void badHandlersAreRefused() {
        // a script without the interface's function fails validation
        fails(ExceptionCode.SCRIPT_NO_SUCH_METHOD,
            () -> HandlerFactory.validate(EventActionHandler.class, action("JavaScript", "function other() {}"), OS));
        // a script that throws is reported as the handler's failure
        EventActionHandler h = HandlerFactory.getHandler(EventActionHandler.class,
            action("JavaScript", "function onEvent(e, s) { throw 'no'; }"), OS);
        fails(ExceptionCode.SCRIPT_ERROR, () -> h.onEvent(new UpdateEventImpl(), OS));
        // every action names its handler (for a script, the script type)
        fails(ExceptionCode.E_REQUIRED_VALUE_ABSENT,
            () -> HandlerFactory.getHandler(EventActionHandler.class, action(null, "function onEvent(e, s) {}"), OS));
    }
}
