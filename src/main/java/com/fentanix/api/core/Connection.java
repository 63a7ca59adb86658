/*
 * Declares no methods; Factory.Connection.getConnection builds one from a server URI.
 */
package com.fentanix.api.core;

public interface Connection {
}
