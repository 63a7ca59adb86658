/*
 * Stand-in for the application server's default principal validator. Plain stand-in: the server
 * that calls validators is not rebuilt.
 */
package weblogic.security.provider;

import weblogic.security.spi.PrincipalValidator;

/**
 * The server's default validator for the principals of authentication providers.
 */
public class PrincipalValidatorImpl implements PrincipalValidator {
}
