package com.fentanix.engine.gcd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import host.Host;

import java.io.File;
import java.time.Duration;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A database error while the start reads the domain (GCD) ends the start with that error: the
 * check for a file copy to fall back on must not wait on the load lock its own thread holds.
 */
public class GCDDatabaseErrorTest {

  @TempDir
  File dir;

  @Test
  public void aDatabaseErrorWhileTheStartReadsTheDomainEndsTheStart() throws Exception {
    System.setProperty("host.dir", dir.getPath());
    // the engine's folder (FileNet/<instance>, with its local GCD copy) is under user.dir: a copy
    // left by another test would be a fallback and the start would not end
    System.setProperty("user.dir", dir.getPath());
    System.setProperty("host.services", ""); // the start needs none of the host's services
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
    // H2's own error codes: the Oracle dialect reads the missing domain table as a database error
    JdbcDataSource raw = new JdbcDataSource();
    raw.setURL("jdbc:h2:mem:gcd;MODE=Oracle");
    Context naming = new InitialContext();
    naming.rebind("java:/jdbc/GCD", raw);
    naming.rebind("java:/jdbc/GCDXA", raw);

    EngineRuntimeException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
        () -> assertThrows(EngineRuntimeException.class, Host::deploy));
    assertEquals(ExceptionCode.DB_ERROR, e.getExceptionCode());
  }
}
