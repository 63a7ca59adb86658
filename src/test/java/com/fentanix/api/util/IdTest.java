/*
 * Checks the id value type: parsing with or without braces in either letter case, printing as
 * upper-case braced text, equality and hashing that match when built from bytes, fresh ids, and
 * refusal of malformed text.
 */
package com.fentanix.api.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import org.junit.jupiter.api.Test;

/**
 * Ids parse, print and compare in the {8-4-4-4-12} form; a bad one is refused with its code.
 */
public class IdTest {

  @Test
  public void idParsesPrintsAndCompares() {
    Id id = new Id("{0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9}");
    assertEquals("{0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9}", id.toString());
    assertEquals(id, new Id("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9"));
    assertEquals(id.hashCode(), new Id(id.getBytes()).hashCode());
    Id fresh = Id.createId();
    assertNotEquals(id, fresh);
    assertEquals(fresh, new Id(fresh.toString()));
    assertTrue(Id.isId(fresh.toString()));
  }

  @Test
  public void badIdIsRefusedWithItsCodeAndValue() {
    // The constructor throws E_BAD_VALUE on malformed text, while isId and asIdOrNull answer false
    // and null without throwing.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> new Id("{not-an-id}"));
    assertSame(ExceptionCode.E_BAD_VALUE, e.getExceptionCode());
    assertFalse(Id.isId("{0A1B2C3D-4E5F-6071-8293}"));
    assertNull(Id.asIdOrNull("x"));
  }
}
