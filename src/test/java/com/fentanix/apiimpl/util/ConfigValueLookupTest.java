/*
 * Checks the order of sources in ConfigValueLookup: a value set at run time through setValue wins,
 * then a system property, then the caller's default. Numbers and booleans are parsed after
 * trimming, and an unparsable value falls back to the default. Each test changes JVM-wide state,
 * which clear() undoes.
 */
package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Settings come from system properties, a value set while the server runs wins, and the caller's
 * default applies when a setting is absent or not of its type.
 */
public class ConfigValueLookupTest {

  private static final String BACKUPS = "MaxRollingFileBackups";
  private static final String SERVER = "com.fentanix.gcd.ServerInstanceName";
  private static final String SKIP = "com.fentanix.engine.SkipLocalConfigService";

  /**
   * System properties and run-time values are process-wide, so they must be removed after each
   * test or the next one sees them. setValue with null drops the run-time entry.
   */
  @AfterEach
  public void clear() {
    for (String name : new String[] { BACKUPS, SERVER, SKIP }) {
      System.clearProperty(name);
      ConfigValueLookup.setValue(name, null);
    }
  }

  @Test
  public void settingIsReadWithTheEngineDefault() {
    assertEquals(5, ConfigValueLookup.getValueAsInt(BACKUPS, 5));
    // Blanks around the value are trimmed before parsing, so " 12 " gives 12.
    System.setProperty(BACKUPS, " 12 ");
    assertEquals(12, ConfigValueLookup.getValueAsInt(BACKUPS, 5));
  }

  @Test
  public void aValueSetAtRunTimeWinsUntilItIsCleared() {
    System.setProperty(SERVER, "fromCommandLine");
    ConfigValueLookup.setValue(SERVER, "server1");
    assertEquals("server1", ConfigValueLookup.getValue(SERVER, null));
    assertEquals("server1", ConfigValueLookup.getConfiguredValues().get(SERVER));
    // Clearing the run-time value lets the system property show through again.
    ConfigValueLookup.setValue(SERVER, null);
    assertEquals("fromCommandLine", ConfigValueLookup.getValue(SERVER, null));
  }

  @Test
  public void aValueNotOfTheTypeGivesTheDefault() {
    System.setProperty(BACKUPS, "many");
    assertEquals(5, ConfigValueLookup.getValueAsInt(BACKUPS, 5));
    // "yes" is not parsed as a boolean, so the default true comes back. " TRUE " is trimmed and
    // matched regardless of case.
    System.setProperty(SKIP, "yes");
    assertTrue(ConfigValueLookup.getValueAsBoolean(SKIP, true));
    System.setProperty(SKIP, " TRUE ");
    assertTrue(ConfigValueLookup.getValueAsBoolean(SKIP, false));
  }
}
