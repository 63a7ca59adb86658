package com.fentanix.engine.cbr.indexjob;

import com.fentanix.api.admin.IndexJobItem;
import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatementSelect;

import java.io.IOException;
import java.util.Iterator;

/**
 * Indexes the items in the indexer's job item list one at a time. itemNum counts the items already
 * handled and is persisted, so a resumed job skips them.
 */
public class IndexJobSingleItemToIndex extends IndexJobBaseClassInfo
{
    private IndexJobItemList items = null;
    private int itemNum = 0;
    
    /**
     * Constructor
     */
    public IndexJobSingleItemToIndex(CBRIndexer indexer)
    {
        items = indexer.getIndexJobItemList();
        init(indexer);
    }
    
    private void init(CBRIndexer indexer)
    {
        this.indexer = indexer;
        indexJobLogInfo = "Index job single item index job ";
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#deleteOldIndexes()
     */
    @Override
    protected boolean deleteOldIndexes()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#buildEngineObjectsQuery(int)
     */
    @Override
    protected String buildEngineObjectsQuery(int maxQueryRows)
    {
        return null;    // Not querying the content engine object table directly
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#getInBindings()
     */
    @Override
    protected DBInBindingList getInBindings()
    {
        return null;    // Not querying the content engine object table directly
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#addToSelectList(com.fentanix.engine.dbpersist.DBStatementSelect)
     */
    @Override
    protected void addToSelectList(DBStatementSelect stmt)
    {
        // Not querying the content engine object table directly
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#setOrderBy(com.fentanix.engine.dbpersist.DBStatementSelect)
     */
    @Override
    protected void setOrderBy(DBStatementSelect stmt)
    {
        // Not querying the content engine object table directly
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#generateIndexRequests()
     */
    @Override
    public boolean generateIndexRequests()
    {
        if (!isComplete())
        {
            /* Skip to the current item in the list */
            Iterator iterItems = items.iterator();
            // The item list is iterated afresh on each call, so the first itemNum items are
            // skipped. If the list is shorter than itemNum, the skip just ends early.
            for (int n = 0; n < itemNum; n++)
            {
                if (iterItems.hasNext())
                {
                    iterItems.next();
                }
            }
            
            /* Index the remaining items, checking every 500 items whether the job may still run */         
            int oldItemNum = itemNum;
            while (iterItems.hasNext())
            {
                IndexJobItem ijItem = (IndexJobItem)iterItems.next();
                fetchEngineObject(ijItem, itemNum);
                int nSubmitted = insertIndexRequests();
                indexer.addAndLogCountSubmitted(indexJobLogInfo, nSubmitted, false);
                // itemNum advances before the run check, so a stop resumes at the next item.
                itemNum++;
                // The run check happens every 500 items handled in this call, counted from
                // oldItemNum. For example, resuming at 1200 checks at 1700 and 2200. There is no
                // check before the first item, so each call handles at least one remaining item.
                if ((itemNum - oldItemNum) % 500 == 0)
                {
                    if (!indexer.canRunJobNow(indexJobLogInfo))
                    {
                        break;
                    }
                }
            }
        }
        return isComplete();
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#isComplete()
     */
    @Override
    public boolean isComplete()
    {
        // An empty item list counts as complete at once.
        return (itemNum >= items.size());
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#getJobItemId()
     */
    @Override
    public Id getJobItemId()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#write(com.fentanix.apiimpl.util.BinaryOutputStream)
     */
    @Override
    public void write(BinaryOutputStream tos) throws IOException
    {
        super.write(tos);
        // itemNum is written after the superclass data, and read() reads it back in the same
        // order.
        tos.writeInt(itemNum);
    }

    /**
     * Deserialize the job item and set any transient values that need to be set/reset 
     * @param indexer CBRIndexer of the deserializing caller
     * @param tis IndexJobSingleItemToIndex binary stream
     * @return IndexJobSingleItemToIndex object
     * @throws IOException on a read exception
     * @throws ClassNotFoundException if an object read from stream can't be found
     */
    public static IndexJobSingleItemToIndex read(CBRIndexer indexer, BinaryInputStream tis) throws IOException, ClassNotFoundException
    {
        // The constructor loads the item list from the indexer before the saved position is
        // restored, so itemNum refers to that list's order.
        IndexJobSingleItemToIndex sti = new IndexJobSingleItemToIndex(indexer);
        sti.read(tis);
        sti.itemNum = tis.readInt();
        return sti;
    }

}
