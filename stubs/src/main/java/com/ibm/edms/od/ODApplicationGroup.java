/*
 * Stand-in for the archive server web client's application group. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * An application group: a subfolder of the archive folder with a group.properties file that gives
 * its id, its description and its fields as field.<n>.name, field.<n>.qual and field.<n>.type (the
 * codes as single characters).
 */
public class ODApplicationGroup {
    final File dir;
    private final long id;
    private final String description;
    private final Vector<ODApplicationGroupField> fields = new Vector<ODApplicationGroupField>();

    ODApplicationGroup(File dir, Properties p) throws ODException {
        this.dir = dir;
        try {
            this.id = Long.parseLong(p.getProperty("id", "").trim());
        } catch (NumberFormatException e) {
            throw new ODException(ODException.BAD_PARAMETER, "no numeric id in " + new File(dir, "group.properties"));
        }
        this.description = p.getProperty("description", "");
        for (int i = 0; p.getProperty("field." + i + ".name") != null; i++) {
            fields.add(new ODApplicationGroupField(p.getProperty("field." + i + ".name"),
                    code(p.getProperty("field." + i + ".qual")), code(p.getProperty("field." + i + ".type"))));
        }
    }

    public String getName() {
        return dir.getName();
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Enumeration<ODApplicationGroupField> getFields() {
        return fields.elements();
    }

    private static byte code(String s) {
        return s == null || s.length() == 0 ? 0 : (byte) s.charAt(0);
    }
}
