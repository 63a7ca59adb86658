/*
 * Classifies a principal as a user, a group, or unknown.
 */
package com.fentanix.engine.security;

public enum PrincipalType
{
    USER,
    GROUP,
    UNKNOWN
}
