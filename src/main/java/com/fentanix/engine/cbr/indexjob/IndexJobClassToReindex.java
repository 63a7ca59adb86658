package com.fentanix.engine.cbr.indexjob;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Index job that reindexes the objects of one class, or of a base class together with its
 * subclasses. Objects are fetched in batches ordered by Id, and each batch resumes after
 * lastObjectIdSubmitted.
 */
public class IndexJobClassToReindex extends IndexJobBaseClassInfo
{
    private Id classId = null;      // E_ID. Class object id.
    private ArrayList<IndexJobIndexToReindex> indexesToDelete = null;

    // Constructor for a class specified by the user.
    public IndexJobClassToReindex(CBRIndexer indexer, Id classId, boolean baseClassWithSubClasses)
    {
        this.baseClassWithSubClasses = baseClassWithSubClasses;
        this.classId = classId;
        // Both fields must be set before init() because it builds the log text and query data from
        // them.
        init(indexer);
    }

    // Common initialization
    private void init(CBRIndexer indexer)
    {
        init(indexer, classId);

        if (baseClassWithSubClasses)
        {
            indexJobLogInfo = "Index job reindex base class " + className + " with subclasses: ";
        }
        else
        {
            indexJobLogInfo = "Index job reindex class " + className + ": ";
        }

        // The query data is built last, after the base initialization and the log text are in
        // place.
        buildQueryData(false, null);
    }

    /**
     * Return the id of the site, class, index, model, contentelement, property, token, or text object
     * containing the data for this CBR index job.
     *
     * @return The object id.
     */
    public Id getJobItemId()
    {
        return classId;
    }

    /**
     * Generate index requests for engine objects meeting the class criteria.
     * Returns true if fetching engine objects is complete otherwise false.
     *
     * @return boolean true if all engine objects meeting this index job criteria have been fetched.
     */
    public boolean generateIndexRequests()
    {
        int nSubmitted = 0;

        if (!isComplete())
        {
            if (indexer.canRunJobNow(indexJobLogInfo))
            {
                // Defaults to 500 rows per fetch when CBRMaxJDBCBatchSize is not configured.
                int maxJDBCBatchSize = ConfigValueLookup.getValueAsInt("CBRMaxJDBCBatchSize", 500);

                // Fetch classified docs with the configured maximum for one fetch/SQL statement.
                fetchEngineObjects(maxJDBCBatchSize);
                nSubmitted = insertIndexRequests();
                indexer.addAndLogCountSubmitted(indexJobLogInfo, nSubmitted, false);
            }
        }

        // Returns false when the indexer declines to run the job now, so an unfinished job stays
        // pending and is tried again later.
        return isComplete();
    }

    /*************************************************************************************************************
     * Virtual methods defined by IndexJobBaseClassInfo
     ************************************************************************************************************/
    /**
     * Return the query for fetching engine objects meeting this index job criteria.
     *
     * @param maxQueryRows
     *            The maximum number of rows to fetch
     */
    protected String buildEngineObjectsQuery(int maxQueryRows)
    {
        // The extra 120 characters only size the buffer for the fixed SQL text and the number. The
        // builder still grows if that is too small.
        StringBuilder sb = new StringBuilder(fetchEngineObjectsQuery.length() + 120);
        sb.append("SELECT ");

        // A limit of zero or less means no TOP clause, so every remaining row is fetched.
        if (maxQueryRows > 0)
        {
            sb.append("TOP ").append(maxQueryRows).append(" ");
        }

        sb.append(fetchEngineObjectsQuery);

        // Null on the first batch, so the query starts from the lowest Id. For example, if the
        // last batch ended at object X, the next query is "SELECT TOP 500 ... WHERE Id > X ORDER
        // BY Id".
        if (lastObjectIdSubmitted != null)
        {
            // Return the engine objects for this batch, and all remaining batches.
            sb.append(" WHERE Id > ").append(lastObjectIdSubmitted);
        }

        // Resuming with "Id > last" is correct only if rows come back in Id order. Without this,
        // TOP could return arbitrary rows, and objects would be skipped or submitted twice.
        sb.append(" ORDER BY Id");

        return sb.toString();
    }

    /**
     * For classes do not add any columns.
     */
    protected void addToSelectList(DBStatementSelect stmt)
    {
    }

    /**
     * For index jobs the class or base class query criteria goes in the IN clause.
     *
     * @return The generated list of DBInBindings.
     */
    protected DBInBindingList getInBindings()
    {
        DBInBindingList bindings = new DBInBindingList();

        // A base class job binds no class id here. Only a single-class job is restricted to
        // classId.
        if (!baseClassWithSubClasses)
        {
            bindings.add(classId);
        }

        return bindings;
    }

    /**
     * Order by is special for base classes.
     */
    protected void setOrderBy(DBStatementSelect stmt)
    {
        if (baseClassWithSubClasses)
        {
            // Order by object id only across all subclasses of the base class.
            stmt.setOrderBy("object_id");
        }
        else
        {
            // The order by is important since we resume where we left off in the next batch.
            stmt.setOrderBy("object_class_id, object_id");
        }
    }

    protected boolean skipFetchEngineObjectsResult(EngineObjectImpl eo)
    {
        return skipResult(eo.getObjectId(), eo.getProperties().getInteger32Value("CmIndexingFailureCode"));
    }

    /**
     * Only attempt to delete old indexes from base class specified index job's
     */
    protected boolean deleteOldIndexes()
    {
        // True only for a base class job that has at least one remembered index, and only when the
        // base class also allows deleting old indexes.
        return super.deleteOldIndexes() &&
        baseClassWithSubClasses &&
        (this.indexesToDelete != null) &&
        !indexesToDelete.isEmpty();
    }

    /**
     * Add any indexes associated with this job to be deleted.
     *
     * @param itd The accumulator for indexes to delete before reindexing documents.
     */
    public void addIndexesToDelete(ArrayList<IndexJobIndexToReindex> itd)
    {
        // A null list adds nothing to the accumulator.
        if (this.indexesToDelete != null)
        {
            itd.addAll(this.indexesToDelete);
        }
    }

    // Get ClassInfo for this index job
    protected ClassInfo getClassInfo(ObjectStoreCache osc)
    {
        return osc.getClassInfo(classId);
    }

    /**
     * Remember an index of the base class that must be deleted. Only indexes that have old indexes to
     * delete are kept. They are serialized in {@link #write(BinaryOutputStream)} and read back in
     * {@link #read(CBRIndexer, BinaryInputStream)}.
     */
    public void addIndexToDelete(CBRIndexer.CBREngineType cbrEngineType, Id indexAreaId, Id indexId)
    {
        // Indexes are remembered only for base class jobs, and only when deleting old indexes is
        // allowed at all.
        if (super.deleteOldIndexes() && baseClassWithSubClasses)
        {
            // Determine whether the indexes associated with this index area must be deleted.
            IndexJobIndexToReindex indexToDelete =
                new IndexJobIndexToReindex(indexer, indexAreaId, indexId, classId);

            // Keeps only indexes that have an index area, because
            // IndexJobIndexToReindex.deleteOldIndexes() is false without one.
            if (indexToDelete.deleteOldIndexes())
            {
                if (this.indexesToDelete == null)
                {
                    // Created lazily, so the list stays null when no index qualifies.
                    this.indexesToDelete = new ArrayList<IndexJobIndexToReindex>();
                }

                this.indexesToDelete.add(indexToDelete);
            }
        }
    }

    /**
     * @return The name of the class being index job for reindexing.
     */
    String getClassName()
    {
        return className;
    }

    /**
     * Determine if the index job is for a base class and its sub-classes
     *
     * @return true if an index for the base class instances and all the subclasses of the base class must
     *         be reindexed.
     */
    public boolean reindexBaseClassWithSubclasses()
    {
        return baseClassWithSubClasses;
    }

    /**
     * Return the base class id.
     *
     * @return E_ID
     */
    public Id getBaseClassId()
    {
        return baseClassId;
    }

    /**
     * Return the class id for the class to be reindexed.
     *
     * @return E_ID
     */
    public Id getClassId()
    {
        return classId;
    }

    /**
     * Get any indexes that must be deleted before class is indexed.
     *
     * @return A list of indexes to delete.
     */
    public ArrayList<IndexJobIndexToReindex> getIndexesToDelete()
    {
        // May return null when no index was remembered.
        return this.indexesToDelete;
    }

    /*************************************************************************************************************
     * Job serialization and deserialization
     ************************************************************************************************************/

    // Serialize into a blob
    public void write(BinaryOutputStream tos) throws IOException
    {
        // Write all the fields of our superclass
        super.write(tos);

        // Write all fields of this class
        tos.putId(classId);
        // Field order here must match read(): superclass fields, classId, className, the count,
        // then each index.
        tos.writeObject(className);

        // A null list and an empty list are both written as 0, and read() restores either one as
        // null.
        if (indexesToDelete == null)
        {
            // No indexes to delete.
            tos.writeInt(0);
        }
        else
        {
            // Write the indexes to delete.
            tos.writeInt(indexesToDelete.size());

            // Each entry is read back through IndexJobBaseClassInfo.read() and cast to
            // IndexJobIndexToReindex.
            for (IndexJobIndexToReindex index : indexesToDelete)
            {
                // Write the superclass and class data.
                index.write(tos);
            }
        }
    }

    // Constructor used only by read().
    private IndexJobClassToReindex()
    {
    }

    // Deserialize from a blob
    static public IndexJobClassToReindex read(CBRIndexer indexer, BinaryInputStream tis)
    throws IOException, ClassNotFoundException
    {
        // Fields stay unset until they are read from the stream.
        IndexJobClassToReindex cti = new IndexJobClassToReindex();

        // Read all fields of our super class
        cti.read(tis);

        // Read all fields of our class
        cti.classId = tis.getId();

        cti.className = (String) tis.readObject();

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting IndexJobClassToReindex.indexesToDelete");
        }

        // A count of zero or less leaves indexesToDelete null.
        int nIndexesToModify = tis.readInt();
        if (nIndexesToModify > 0)
        {
            cti.indexesToDelete = new ArrayList<IndexJobIndexToReindex>(nIndexesToModify);

            // Read the indexes to delete.
            while (nIndexesToModify-- > 0)
            {
                // A ClassCastException is thrown if the stream holds another job type at this
                // position.
                cti.indexesToDelete.add((IndexJobIndexToReindex) IndexJobBaseClassInfo.read(indexer, tis));
            }
        }

        // init() runs only after every field is read, because it rebuilds the log text and query
        // data from them.
        cti.init(indexer);

        return cti;
    }
}
