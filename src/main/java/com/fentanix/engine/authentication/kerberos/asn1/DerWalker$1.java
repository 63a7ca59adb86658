/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.fentanix.engine.authentication.kerberos.asn1;

class DerWalker$1 {}
