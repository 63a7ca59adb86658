/*
 * Stand-in for the collaboration directory services' group collection. Part of a plain stand-in
 * of the directory client (see com.ibm.connections.directory.services.DSProviderFactory).
 */
package com.ibm.connections.directory.services.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups and communities found for a member, each with the role the member has in it
 * (1 owner, 2 member).
 */
public class DSGroupEntityCollection {
    private final List<DSObject> entities = new ArrayList<DSObject>();
    private final List<Integer> roles = new ArrayList<Integer>();

    public void add(DSObject entity, int role) {
        entities.add(entity);
        roles.add(Integer.valueOf(role));
    }

    /**
     * The groups (type 1) in which the member has the role; role 3 stands for any role.
     */
    public DSObject[] getGroupEntitiesByRole(int role) {
        List<DSObject> l = new ArrayList<DSObject>();
        for (int i = 0; i < entities.size(); i++) {
            DSObject o = entities.get(i);
            if (o.get_type() == 1 && (role == 3 || roles.get(i).intValue() == role)) {
                l.add(o);
            }
        }
        return l.toArray(new DSObject[l.size()]);
    }

    /**
     * The communities (type 32) of the collection.
     */
    public DSObject[] getRoleBasedLogicalCommunityEntities() {
        return DSObject.getSubsetByType(entities.toArray(new DSObject[entities.size()]), 32);
    }
}
