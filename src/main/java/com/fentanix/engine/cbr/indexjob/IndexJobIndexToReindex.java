package com.fentanix.engine.cbr.indexjob;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatementSelect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Index job that reindexes the objects whose IndexationId equals indexId. Batches are ordered by
 * IndexationId and Id, and each batch resumes after lastObjectIdSubmitted.
 */
public class IndexJobIndexToReindex extends IndexJobBaseClassInfo
{
    protected Id indexId = null;                // E_ID. The index object id to reindex.
    protected Id indexAreaId = null;            // E_ID. The indexation area id that includes this index.
    protected CBRIndexer.CBREngineType cbrEngineType = CBRIndexer.CBREngineType.NONE;

    /**
     * Query data is built only when cbrEngineType is not NONE.
     */
    public IndexJobIndexToReindex(CBRIndexer indexer, CBRIndexer.CBREngineType cbrEngineType, Id indexAreaId, Id indexId, Id baseClassId)
    {
        this.cbrEngineType = cbrEngineType;

        this.indexAreaId = indexAreaId;
        this.indexId = indexId;
        this.baseClassId = baseClassId;

        init(indexer);
    }

    // Construct an index to delete for a base class. The query data is not built.
    IndexJobIndexToReindex(CBRIndexer indexer, Id indexAreaId, Id indexId, Id baseClassId)
    {
        this.indexAreaId = indexAreaId;
        this.indexId = indexId;
        this.baseClassId = baseClassId;

        init(indexer, baseClassId);
    }

    // Constructor for internal use
    protected IndexJobIndexToReindex()
    {
    }

    // Common initialization
    private void init(CBRIndexer indexer)
    {
        init(indexer, baseClassId);

        this.indexJobLogInfo = "Index job reindex index " + this.indexId + ": ";

        // A job with engine type NONE builds no query data.
        if (this.cbrEngineType != CBRIndexer.CBREngineType.NONE)
        {
            buildQueryData(false, null);
        }
    }

    /**
     * Return the id of the site, class, index, model, contentelement, property, token, or text object
     * containing the data for this CBR index job.
     *
     * @return The object id.
     */
    public Id getJobItemId()
    {
        return indexId;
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
                int maxJDBCBatchSize = ConfigValueLookup.getValueAsInt("CBRMaxJDBCBatchSize", 500);

                // Fetch classified docs with the configured maximum for one fetch/SQL statement.
                fetchEngineObjects(maxJDBCBatchSize);
                nSubmitted = insertIndexRequests();
                indexer.addAndLogCountSubmitted(indexJobLogInfo, nSubmitted, false);
            }
        }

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
        // The extra 200 characters only size the buffer for the fixed SQL text, the ids and the
        // number.
        StringBuilder sb = new StringBuilder(fetchEngineObjectsQuery.length() + 200);
        sb.append("SELECT ");

        if (maxQueryRows > 0)
        {
            sb.append("TOP ").append(maxQueryRows).append(" ");
        }

        sb.append(fetchEngineObjectsQuery);

        // Only objects indexed with this index.
        sb.append(" WHERE IndexationId = ").append(indexId);

        if (lastObjectIdSubmitted != null)
        {
            // For example, after a batch ending at object X, the clause becomes "WHERE
            // IndexationId = I AND Id > X".
            sb.append(" AND Id > ").append(lastObjectIdSubmitted);
        }

        // IndexationId is fixed by the WHERE clause, so rows come back in Id order, which the "Id
        // >" resume depends on.
        sb.append(" ORDER BY IndexationId, Id");

        return sb.toString();
    }

    /**
     * For indexes do not add any columns.
     */
    protected void addToSelectList(DBStatementSelect stmt)
    {
    }

    /**
     * For index jobs the index id goes in the IN clause.
     *
     * @return The generated list of DBInBindings.
     */
    protected DBInBindingList getInBindings()
    {
        DBInBindingList bindings = new DBInBindingList();

        // Unlike a class job, an index job always binds its index id.
        bindings.add(indexId);

        return bindings;
    }

    /**
     * Order by index id and object id.
     */
    protected void setOrderBy(DBStatementSelect stmt)
    {
        stmt.setOrderBy("indexation_id, object_id");
    }

    protected boolean skipFetchEngineObjectsResult(EngineObjectImpl eo)
    {
        Properties eoProps = eo.getProperties();

        return skipResult(eo.getObjectId(),
            eoProps.getInteger32Value("CmIndexingFailureCode"),
            eoProps.getIdValue("IndexationId"));
    }

    /**
     * A different or null IndexationId is skipped before the failure code is checked. indexId must
     * not be null here.
     */
    protected boolean skipResult(Id objectId, Integer indexFailureCode, Id indexationId)
    {
        // Don't reindex the object if the object is not indexed with this same index.
        if (!indexId.equals(indexationId))
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(indexJobLogInfo + "Not reindexing object (" + objectId +
                    ") with different indexation id");
            }

            return true;
        }

        return super.skipResult(objectId, indexFailureCode);
    }

    /**
     * @return true if this index has no indexation area.
     */
    public boolean isDualIndexId()
    {
        // True exactly when indexAreaId is null, and then deleteOldIndexes() is always false.
        return indexAreaId == null;
    }

    /**
     * Only attempt to delete old indexes from index job with a real IndexationArea id.
     */
    protected boolean deleteOldIndexes()
    {
        return super.deleteOldIndexes() && !isDualIndexId();
    }

    /**
     * Add the index to the accumulator of indexes to delete for its indexation area
     *
     * @param indexesToDelete The accumulator for indexes to delete before reindexing documents
     * for this base class.
     */
    public void addIndexesToDelete(ArrayList<IndexJobIndexToReindex> indexesToDelete)
    {
        // Adds itself, whereas a class job adds the indexes it has remembered.
        indexesToDelete.add(this);
    }

    /**
     * @return the id of the indexatio area for this index.
     */
    public Id getIndexAreaId()
    {
        return indexAreaId;
    }

    /**
     * @return The index id to be reindexed by this job.
     */
    public Id getIndexId()
    {
        return indexId;
    }

    /**
     * @return The CBR engine type for this index.
     */
    public CBRIndexer.CBREngineType getCBREngineType()
    {
        return cbrEngineType;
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
        tos.writeInt(cbrEngineType.ordinal());
        // The order must match read(BinaryInputStream): superclass fields, engine type ordinal,
        // area id, index id. The ordinal depends on the declaration order of CBREngineType, so
        // reordering its constants changes how stored jobs are read.
        tos.putId(indexAreaId);
        tos.putId(indexId);
    }

    // Deserialize the index to reindex from an older stream format.
    static public IndexJobIndexToReindex read(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        // The old format starts with a version. Version 15 and later is rejected with
        // E_UNSUPPORTED_STREAM.
        short serializationP8Version = s.readShort();

        if (serializationP8Version < 15)    // Only versions before 15 are supported.
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("CBRIndexer.deserializeIndexJobBlob deserializing one IndexJobIndexToReindex. serializationP8Version="
                    + serializationP8Version);
            }

            BinaryInputStream tis = null;

            // The stream is reused if it already is a CBRIndexJobInputStream. Otherwise it is
            // wrapped with the connection of the current call context.
            if (s instanceof CBRIndexer.CBRIndexJobInputStream)
            {
                tis = (CBRIndexer.CBRIndexJobInputStream) s;
            }
            else
            {
                // Wrap the stream using the current connection.
                tis = new CBRIndexer.CBRIndexJobInputStream(s, CallState.getCallContext().getConnection());
            }

            Id indexAreaId = tis.getId();

            IndexJobIndexToReindex itr = null;

            // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
            CBRIndexer.CBREngineType cbrEngineType = CBRIndexer.CBREngineType.values()[tis.readInt()];

            if (cbrEngineType == CBRIndexer.CBREngineType.CASCADE)
            {
                // CASCADE entries carry a resync flag. When it is set, a time, a stage and one
                // unused object follow.
                boolean resync = tis.readBoolean();

                if (resync)
                {
                    long time = tis.readLong();
                    Date resyncDate = null;

                    // A time of zero or less means there is no resync date.
                    if (time > 0)
                    {
                        resyncDate = new Date(time);
                    }

                    int stage = tis.readInt();

                    // Skip an unused object.
                    tis.readObject();

                    itr = new IndexJobIndexToResync(stage, resyncDate);
                }
                else
                {
                    itr = new IndexJobIndexToReindex(); // Construct without calling init()
                }
            }
            else if (cbrEngineType == CBRIndexer.CBREngineType.VERITY)
            {
                tis.readBoolean();  // Skip an unused flag.
                itr = new IndexJobIndexToReindex(); // Construct without calling init()
            }

            itr.indexAreaId = indexAreaId;
            itr.cbrEngineType = cbrEngineType;
            itr.indexId = tis.getId();
            // The final id of the old format is passed to setLastObjectIds, so the restored job
            // resumes from there.
            itr.setLastObjectIds(tis.getId());

            return itr;
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNSUPPORTED_STREAM,
                new Object[] { Integer.valueOf(serializationP8Version), "CBRIndexJob: IndexJobIndexToReindex" });
        }
    }

    // Deserialize the index to reindex.
    static public IndexJobIndexToReindex read(CBRIndexer indexer, BinaryInputStream tis)
    throws IOException, ClassNotFoundException
    {
        IndexJobIndexToReindex itr = new IndexJobIndexToReindex();

        // Read all fields of our super class
        itr.read(tis);

        // Call init() only after all fields have been read in.
        itr.init(indexer);

        return itr;
    }

    // Read all fields of this class
    protected void read(BinaryInputStream tis) throws IOException, ClassNotFoundException
    {
        // Read all fields of our super class
        super.read(tis);

        // Read in the same order write() uses.
        cbrEngineType = CBRIndexer.CBREngineType.values()[tis.readInt()];
        indexAreaId = tis.getId();
        indexId = tis.getId();
    }
}
