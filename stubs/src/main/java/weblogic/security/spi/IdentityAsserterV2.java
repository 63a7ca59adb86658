/*
 * Stand-in for the application server's identity asserter interface. Plain stand-in: the server
 * that calls asserters is not rebuilt.
 */
package weblogic.security.spi;

/**
 * Maps a token to a user name for an authentication provider.
 */
public interface IdentityAsserterV2 {
}
