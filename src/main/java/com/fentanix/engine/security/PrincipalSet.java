/*
 * Holds one page of security principals, its continuation string, and a cache flag.
 */
package com.fentanix.engine.security;

import com.fentanix.api.collection.SecurityPrincipalSet;

public class PrincipalSet
{
    public SecurityPrincipalSet spSet;
    public String continueFrom;
    public boolean fromCache = false;
}
