package com.fentanix.engine.replication;

import com.fentanix.api.util.Id;

/**
 * An external repository that an object store pulls from, within one replication group. Two
 * sources are equal when both ids are, so they can key the inbound dispatcher's subtask lists
 * across GCD updates.
 */
public class ReplicationSource
{
    private final Id source;
    private final Id replicationGroup;

    public ReplicationSource(Id repositoryId, Id replicationGroupId)
    {
        this.source = repositoryId;
        this.replicationGroup = replicationGroupId;
    }

    /**
     * @return the id of the external repository
     */
    public Id getSource()
    {
        return source;
    }

    /**
     * @return the id of the replication group
     */
    public Id getReplicationGroup()
    {
        return replicationGroup;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ReplicationSource))
        {
            return false;
        }
        ReplicationSource other = (ReplicationSource)obj;
        return source.equals(other.source) && replicationGroup.equals(other.replicationGroup);
    }

    @Override
    public int hashCode()
    {
        return source.hashCode() * 31 + replicationGroup.hashCode();
    }

    @Override
    public String toString()
    {
        return "repository " + source + " in replication group " + replicationGroup;
    }
}
