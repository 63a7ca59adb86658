/*
 * Defines a fixed set of authentication message constants, each pairing a key with a MessageFormat
 * pattern. The private constructor means the public static fields are the only instances.
 * toString(Object[]) formats the pattern with the given arguments and puts the key in front, and
 * toString() does the same with no arguments.
 */
package com.fentanix.apiimpl.exception;

import java.text.MessageFormat;

/**
 * Messages of the authentication modules (Kerberos login). Each constant is a message pattern in
 * the form of {@link MessageFormat}; {@link #toString(Object[])} fills in its arguments.
 */
public final class ExceptionAuthn
{
    public static final ExceptionAuthn E_AUTHN_UNEXPECTED_EXCEPTION = new ExceptionAuthn(
        "E_AUTHN_UNEXPECTED_EXCEPTION", "An unexpected exception occurred during authentication: {0}");
    public static final ExceptionAuthn SECURITY_CALLBACK_EXCEPTION = new ExceptionAuthn(
        "SECURITY_CALLBACK_EXCEPTION", "The callback handler failed to supply the credentials: {0}");
    /**
     * The position argument is formatted by MessageFormat in the default locale, so an Integer
     * 1234 appears as 1,234 in an English locale.
     */
    public static final ExceptionAuthn SECURITY_CREDENTIAL_NOT_VALID_AP_REQ = new ExceptionAuthn(
        "SECURITY_CREDENTIAL_NOT_VALID_AP_REQ", "The credential is not a valid Kerberos AP-REQ message (error at position {0}).");
    public static final ExceptionAuthn SECURITY_CREDENTIAL_NOT_VALID_ASN1_DER = new ExceptionAuthn(
        "SECURITY_CREDENTIAL_NOT_VALID_ASN1_DER", "The credential is not valid ASN.1 DER data: {0}");
    public static final ExceptionAuthn SECURITY_CREDENTIAL_NULL = new ExceptionAuthn(
        "SECURITY_CREDENTIAL_NULL", "No credential was supplied.");
    public static final ExceptionAuthn SECURITY_CREDENTIAL_TOO_SHORT_FOR_AP_REQ = new ExceptionAuthn(
        "SECURITY_CREDENTIAL_TOO_SHORT_FOR_AP_REQ", "The credential is too short to be a Kerberos AP-REQ message.");
    public static final ExceptionAuthn SECURITY_FAILED_GSS_ACCEPTING_CONTEXT = new ExceptionAuthn(
        "SECURITY_FAILED_GSS_ACCEPTING_CONTEXT", "Accepting the GSS security context failed: {0}");
    public static final ExceptionAuthn SECURITY_FAILED_GSS_CONTEXT_ESTABLISHMENT = new ExceptionAuthn(
        "SECURITY_FAILED_GSS_CONTEXT_ESTABLISHMENT", "The GSS security context could not be established.");
    public static final ExceptionAuthn SECURITY_FAILED_INITIAL_SPN_LOGIN = new ExceptionAuthn(
        "SECURITY_FAILED_INITIAL_SPN_LOGIN", "The initial login of the service principal failed: {0}");
    public static final ExceptionAuthn SECURITY_IDENTITY_ASSERTION_NAME_NULL = new ExceptionAuthn(
        "SECURITY_IDENTITY_ASSERTION_NAME_NULL", "The identity assertion did not supply a user name.");
    public static final ExceptionAuthn SECURITY_KERBEROS_TOKEN_NOT_SUPPORTED = new ExceptionAuthn(
        "SECURITY_KERBEROS_TOKEN_NOT_SUPPORTED", "The token is not a supported Kerberos token.");
    public static final ExceptionAuthn SECURITY_TICKET_UPDATE_FAILED = new ExceptionAuthn(
        "SECURITY_TICKET_UPDATE_FAILED", "Updating the service ticket failed: {0}");

    /**
     * The key is the constant's field name as text and starts every message, e.g.
     * SECURITY_CREDENTIAL_NULL: No credential was supplied.
     */
    private final String key;
    private final String pattern;

    private ExceptionAuthn(String key, String pattern)
    {
        this.key = key;
        this.pattern = pattern;
    }

    /** Returns the message of a constant that takes no arguments. */
    public String toString()
    {
        // On a pattern with a placeholder this leaves the placeholder as written, e.g.
        // E_AUTHN_UNEXPECTED_EXCEPTION: An unexpected exception occurred during authentication:
        // {0}.
        return toString(null);
    }

    /**
     * Returns the message, prefixed by its key, with the given arguments filled in.
     * @param args the arguments of the message; may be null
     */
    public String toString(Object[] args)
    {
        // Null arguments become an empty array so format always gets an array; any placeholder
        // without a matching argument is left in the text as written.
        String text = MessageFormat.format(pattern, (args != null) ? args : new Object[0]);
        return key + ": " + text;
    }
}
