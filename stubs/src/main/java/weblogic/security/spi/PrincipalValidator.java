/*
 * Stand-in for the application server's principal validator interface. Plain stand-in: the
 * server that calls validators is not rebuilt.
 */
package weblogic.security.spi;

/**
 * Validates the principals that an authentication provider puts into a subject.
 */
public interface PrincipalValidator {
}
