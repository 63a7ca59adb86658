/*
 * Rewrites stored security descriptors in batches so that each row holds a normalized form: ACEs
 * whose source type is SOURCE_PARENT are dropped and the remaining ACEs are sorted into a fixed
 * order. execute calls updateHandler repeatedly. Each call reads up to batchSize rows from
 * SecurityDesc with security_id above the last id seen, rebuilds each descriptor through
 * createPersistableSD and sortAccessControlList, and batches an UPDATE only for rows that differ.
 * Each batch commits on the shared DBContext by itself, so a failure rolls back only the current
 * batch. Read, update and time counters accumulate across batches for the closing log line.
 */
package com.fentanix.engine.security;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class SecurityDescriptorUpdate
{
    private static final Logger logger = Logger.getLogger(SecurityDescriptorUpdate.class, SubSystem.Engine);
    /**
     * Rows read per batch, taken from the securityDescriptorBatchSize setting and 200 when it is
     * unset. With 450 rows and a size of 200, updateHandler runs four times: 200, 200 and 50 rows,
     * then an empty batch that returns null.
     */
    final static int batchSize = ConfigValueLookup.getValueAsInt("securityDescriptorBatchSize", 200);
    DBContext updateContext = null;

    long totalReads = 0;
    long totalUpdates = 0;
    long totalDuration = 0;

    /**
     * Only a local transaction is accepted because updateHandler commits and rolls back the
     * connection itself after each batch.
     */
    public SecurityDescriptorUpdate(DBContext context)
    {
        if (context.getTransactionType() != TransactionType.LOCAL)
        {
            throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null, ExceptionContext.E_ONLY_VALID_WITH_LOCAL_TRANSACTION, null);
        }
        updateContext = context;
    }

    /**
     * Loops until updateHandler returns null, which happens only when a batch reads no rows. Each
     * returned id becomes the exclusive lower bound for the next query.
     */
    public void execute()
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Security descriptor update process has started");
        }
        Id lastSecId = Id.ZERO_ID; //initial value small so all of them go through
        while (lastSecId != null)
        {
            long begin = TimerMeasurement.getMillis();
            lastSecId = updateHandler(lastSecId); // handle in batches, from last secId to next batch
            totalDuration += (TimerMeasurement.getMillis() - begin);
        }

        if (logger.isInfoEnabled())
        {
            // The average is integer division over updated rows only, and the duration also
            // includes batches that changed nothing. For example, 1000 ms across 3 updates logs
            // 333, and with no updates it logs 0.
            logger.info("Security descriptor update process has ended; " + "total reads=" + totalReads + " total updates=" + totalUpdates + " total duration=" + totalDuration + " average update time=" + ((totalUpdates > 0) ? (totalDuration / totalUpdates) : 0));
        }
    }

    /**
     * Returns t itself if it is an EngineRuntimeException, otherwise its direct cause when that is
     * one (only one level is checked), otherwise t wrapped as an unexpected exception.
     */
    private com.fentanix.api.exception.EngineRuntimeException determineException(Throwable t)
    {
        com.fentanix.api.exception.EngineRuntimeException ert = null;
        if (t instanceof EngineRuntimeException)
        {
            ert = (EngineRuntimeException) t;
        }
        else if (t.getCause() instanceof EngineRuntimeException)
        {
            ert = (EngineRuntimeException) t.getCause();
        }
        else
        {
            ert = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        return ert;
    }

    /**
     * Handles one batch starting after begin and returns the security_id of the last row read, or
     * null when the query finds no rows. Any failure rolls back this batch and rethrows, while
     * earlier batches stay committed.
     */
    private Id updateHandler(Id begin)
    {

        EngineRuntimeException exitingException = null;
        DBStatementSelect stmt = new DBStatementSelect(updateContext);
        DBResult rs = null;
        long updatedSD = 0;
        Id secId = null;
        DBStatement updates = null;
        try
        {
            stmt.addToSelectList("security_id");
            stmt.addToSelectList("hash");
            stmt.addToSelectList("nt_security_descriptor");

            stmt.setFromClause(stmt.getQualifiedDBObjectName("SecurityDesc"));
            stmt.setTopN(batchSize);
            DBInBindingList whereVals = new DBInBindingList();
            whereVals.add(begin);
            String whereClause = "  security_id > ? ";
            // Ordering by security_id makes the last row read the highest id, so the next batch,
            // which asks for ids above it, neither skips nor repeats rows.
            stmt.appendOrderBy("security_id");
            stmt.setWhereClauseWithBindings(whereClause, whereVals);

            rs = stmt.execute();
            updates = new DBStatement(updateContext);
            updates.addSQL("UPDATE " + updates.getQualifiedDBObjectName("SecurityDesc") + " set nt_security_descriptor = ?, hash = ? WHERE security_id = ? ");

            while (rs.nextRow())
            {
                totalReads++;
                secId = rs.getId("security_id");
                int hash = rs.getInt("hash");
                com.fentanix.engine.security.SecurityDescriptor sd = com.fentanix.engine.security.SecurityDescriptor.deserialize(new DataInputStream(new ByteArrayInputStream(rs.getBytes("nt_security_descriptor"))));
                com.fentanix.engine.security.SecurityDescriptor persistable = createPersistableSD(sd);

                // A row is rewritten when normalizing changed the descriptor or when the stored
                // hash does not match the normalized hashCode. A correct descriptor with a stale
                // hash still gets its hash column fixed.
                if (!sd.equals(persistable) || hash != persistable.hashCode())
                {

                    updatedSD++;
                    // Bindings follow the placeholder order of the UPDATE: descriptor bytes, then
                    // hash, then security_id.
                    updates.addInBinding(persistable.toPersistableBytes());
                    updates.addInBinding(new Integer(persistable.hashCode()));
                    updates.addInBinding(secId);
                    updates.addBatch();
                }
            }
            // The fields are nulled after closing so the finally block does not close them a
            // second time.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            // The batch runs only when something was added. Otherwise updates stays set and is
            // closed in the finally block.
            if (updatedSD > 0)
            {
                updates.executeBatch();
                updates.close();
                updates = null;
                totalUpdates += updatedSD;
            }

            updateContext.commitConnection();

        }
        catch (Throwable t)
        {
            exitingException = determineException(t);

        }
        finally
        {
            // Each close has its own try so one failing close does not skip the others. The first
            // exception seen is kept for rethrow and later ones are only logged.
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Throwable t)
            {
                if (exitingException == null)
                {
                    exitingException = determineException(t);
                }
                else
                {
                    logger.logError(determineException(t));
                }
            }

            try
            {
                if (stmt != null)
                    stmt.close();
            }
            catch (Throwable t)
            {
                if (exitingException == null)
                {
                    exitingException = determineException(t);
                }
                else
                {
                    logger.logError(determineException(t));
                }
            }

            try
            {
                if (updates != null)
                    updates.close();
            }
            catch (Throwable t)
            {
                if (exitingException == null)
                {
                    exitingException = determineException(t);
                }
                else
                {
                    logger.logError(determineException(t));
                }
            }
        }

        if (exitingException != null)
        {
            updateContext.rollbackConnection();

            throw exitingException;
        }
        return secId;

    }

    /**
     * Builds a new descriptor with the same protectedFrom, template and owner, copies only ACEs
     * whose source type is not SOURCE_PARENT, and sorts them so that the same direct entries
     * always end up in the same order.
     */
    private com.fentanix.engine.security.SecurityDescriptor createPersistableSD(com.fentanix.engine.security.SecurityDescriptor nsd)
    {

        com.fentanix.engine.security.SecurityDescriptor persistableSd = new com.fentanix.engine.security.SecurityDescriptor(nsd.getProtectedFrom(), nsd.getTemplateId(), nsd.getOwner(), null);

        Iterator aceIterator = nsd.getDiscretionaryAcl().getAces().iterator();
        while (aceIterator.hasNext())
        {

            com.fentanix.engine.security.AccessControlEntry ace = (com.fentanix.engine.security.AccessControlEntry) aceIterator.next();

            if (ace.getSourceType() == com.fentanix.api.constants.PermissionSource.SOURCE_PARENT)
            {
            }
            else
            {
                persistableSd.getDiscretionaryAcl().addAce(ace);
            }
        }

        sortAccessControlList(persistableSd);
        return persistableSd;
    }

    /**
     * Copies the ACEs to an array, sorts it with AclComparator and installs a new list.
     * Arrays.sort on objects is stable, so ACEs that compare equal keep their original relative
     * order.
     */
    private void sortAccessControlList(com.fentanix.engine.security.SecurityDescriptor sd)
    {
        com.fentanix.engine.security.AccessControlList acl = sd.getDiscretionaryAcl();

        java.util.ArrayList acesList = acl.getAces();
        com.fentanix.engine.security.AccessControlEntry[] aces = (com.fentanix.engine.security.AccessControlEntry[]) acesList.toArray(new com.fentanix.engine.security.AccessControlEntry[0]);
        Arrays.sort(aces, new AclComparator());
        java.util.ArrayList sortedList = new java.util.ArrayList();
        for (int index = 0; index < aces.length; index++)
        {
            sortedList.add(aces[index]);
        }
        sd.getDiscretionaryAcl().setAces(sortedList);
    }

    /**
     * Orders ACEs by source type value, then by access type value, then by the grantee's string
     * form. An ACE with a lower source value therefore sorts first whatever its access type.
     */
    private static class AclComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            com.fentanix.engine.security.AccessControlEntry ace1 = (com.fentanix.engine.security.AccessControlEntry) o1;
            com.fentanix.engine.security.AccessControlEntry ace2 = (com.fentanix.engine.security.AccessControlEntry) o2;
            int srcSort = ace1.getSourceType().getValue() - ace2.getSourceType().getValue();
            if (srcSort != 0)
                return srcSort;
            int typeSort = ace1.getAccessType().getValue() - ace2.getAccessType().getValue();
            if (typeSort != 0)
                return typeSort;
            return ace1.getGrantee().toString().compareTo(ace2.getGrantee().toString());
        }

        /**
         * Any two AclComparator instances count as equal since the comparator holds no state.
         */
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof AclComparator;
        }
    }
}
