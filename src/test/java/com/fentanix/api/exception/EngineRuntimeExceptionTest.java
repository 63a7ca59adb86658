/*
 * Checks the engine's exception type from outside. It covers how the message joins a code's id,
 * text and arguments with each context added by wrapping, and how a cause chain becomes an error
 * stack whose records name their codes. It also covers which code is fatal, that code and message
 * survive Java serialization, and that the code constants have distinct ids and texts.
 */
package com.fentanix.api.exception;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.apiimpl.exception.ExceptionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The engine reports failures as an EngineRuntimeException whose message carries the code's error
 * id and text with its arguments, then each context added on the way up with its own arguments.
 */
public class EngineRuntimeExceptionTest {

  @Test
  public void messageCarriesCodeArgumentsAndAddedContext() {
    EngineRuntimeException inner = new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "{ABC}", "Document");
    // Wrapping keeps the inner exception as cause and adds a context; the expected message puts
    // the inner code's text and arguments first, then the context with its own arguments.
    EngineRuntimeException outer = new EngineRuntimeException(inner,
        ExceptionContext.PERSIST_UNABLE_TO_DELETE_OBJECT_IN_ENUM, new Object[] { "{ABC}", "Versions" });
    // The wrapper reports the inner exception's code, not one of its own.
    assertSame(ExceptionCode.E_OBJECT_NOT_FOUND, outer.getExceptionCode());
    assertSame(inner, outer.getCause());
    assertEquals("FNRCE0474: Object not found. [{ABC}, Document] "
        + "Persistence: Unable to delete object in enum. [{ABC}, Versions]", outer.getMessage());
  }

  @Test
  public void errorStackNamesEachCodeSoItCanBeLookedUpByKey() {
    // Three levels (outer code, middle code, and a plain IllegalStateException) give three
    // records, ordered from the outermost at index 0 to the bottom cause at index 2.
    EngineRuntimeException e = new EngineRuntimeException(
        new EngineRuntimeException(new IllegalStateException("disk"), ExceptionCode.E_BAD_VALUE, (Object[]) null),
        ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTEXT, (Object[]) null);
    ErrorRecord[] records = e.getAsErrorStack().getErrorRecords();
    assertEquals(3, records.length);
    // The record keeps the code's key as a diagnostic, and that key leads back to the same
    // constant; the non-engine cause has no key, only its message as description.
    String key = (String) records[1].getDiagnosticTypes().get("exceptionCode");
    assertSame(ExceptionCode.E_BAD_VALUE, ExceptionCode.getExceptionCode(key));
    assertNull(records[2].getDiagnosticTypes().get("exceptionCode"));
    assertEquals("disk", records[2].getDescription());
    // An unknown key yields null rather than an exception.
    assertNull(ExceptionCode.getExceptionCode("NO_SUCH_CODE"));
  }

  @Test
  public void onlyTransactionLossEndsTheWholeRequest() {
    assertTrue(ExceptionCode.E_TRANSACTION_FAILURE.isFatal());
    assertFalse(ExceptionCode.E_OBJECT_NOT_FOUND.isFatal());
  }

  @Test
  public void codeAndTextSurviveSerialization() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "x"));
    }
    EngineRuntimeException read = (EngineRuntimeException)
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertSame(ExceptionCode.E_BAD_VALUE, read.getExceptionCode());
    assertEquals("FNRCE0437: Bad value. [x]", read.getMessage());
  }

  @Test
  public void everyCodeHasItsOwnErrorIdAndMessage() throws Exception {
    Set<String> ids = new HashSet<String>();
    Set<String> texts = new HashSet<String>();
    // Every public field of type ExceptionCode is read by reflection and other fields are skipped;
    // Set.add returns false on a repeat, so a duplicate id or text fails with that code's key as
    // the message.
    for (Field f : ExceptionCode.class.getFields()) {
      if (f.getType() != ExceptionCode.class)
        continue;
      ExceptionCode c = (ExceptionCode) f.get(null);
      assertEquals(f.getName(), c.getKey());
      assertTrue(ids.add(c.getErrorId()), c.getKey());
      assertTrue(texts.add(c.getDefaultEnglishString()), c.getKey());
    }
  }
}
