/*
 * Stand-in for the collaboration directory services' directory object. Part of a plain stand-in
 * of the directory client (see com.ibm.connections.directory.services.DSProviderFactory).
 */
package com.ibm.connections.directory.services.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory entry: a user (type 0), a group (type 1) or a community (type 32).
 */
public class DSObject {
    private final String id;
    private final int type;
    private final String name;
    private final String dn;
    private final String email;
    private final String principal;
    private final boolean privacy;

    public DSObject(String id, int type, String name, String dn, String email, String principal, boolean privacy) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.dn = dn;
        this.email = email;
        this.principal = principal;
        this.privacy = privacy;
    }

    /**
     * The entries of the array with the given type.
     */
    public static DSObject[] getSubsetByType(DSObject[] objects, int type) {
        List<DSObject> l = new ArrayList<DSObject>();
        if (objects != null) {
            for (DSObject o : objects) {
                if (o != null && o.type == type) {
                    l.add(o);
                }
            }
        }
        return l.toArray(new DSObject[l.size()]);
    }

    public String get_id() {
        return id;
    }

    public int get_type() {
        return type;
    }

    public String get_name() {
        return name;
    }

    public String get_dn() {
        return dn;
    }

    public String get_email() {
        return email;
    }

    /**
     * The login name.
     */
    public String get_principal() {
        return principal;
    }

    public boolean is_privacy() {
        return privacy;
    }

    public String toString() {
        return "DSObject[id=" + id + ", type=" + type + ", name=" + name + ", dn=" + dn + ", email=" + email
                + ", principal=" + principal + ", privacy=" + privacy + "]";
    }
}
