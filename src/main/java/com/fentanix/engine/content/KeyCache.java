package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.util.OSRCacheManager;
import com.fentanix.engine.util.ObjectStoreRelativeCache;

import javax.crypto.spec.SecretKeySpec;

//The unique key for an scf_id is the objectStoreId + scfId, so the keys are
//cached per object store through ObjectStoreRelativeCache/OSRCacheManager.

public class KeyCache extends ObjectStoreRelativeCache<Integer, SecretKeySpec>
{
    /**
     * One manager serves the whole class and keeps a separate cache for each object store, so
     * equal key indexes from different stores never collide.
     */
    private static OSRCacheManager<Integer, SecretKeySpec> MANAGER = 
        new OSRCacheManager<Integer, SecretKeySpec>(KeyCache.class);
    
    //Allow the caller of the static method to specify an OS and a ScfId in a natural manner
    public static SecretKeySpec getKey(Id objStoreId, Integer keyIndex)
    {
        return MANAGER.getObject(objStoreId, keyIndex);
    }
    
    //Reads the encrypted key from ScfData and decrypts it with the object store's master key.
    @Override
    protected SecretKeySpec fetchMissingObject(Integer keyIndex)
    {
        DBContext dbcon = getDBContext();
        DBStatementSelect sql = new DBStatementSelect(dbcon);
        sql.addToSelectList("binary_data");
        sql.setFromClause(sql.getQualifiedDBObjectName("ScfData"));
        sql.appendWhereClauseWithBinding("scf_id = ?", keyIndex);
        
        try
        {
            DBResult res = sql.execute();
            if (!res.nextRow())
            {
                // A missing row is an error naming both the index and the object store; a null key
                // is never returned.
                throw new EngineRuntimeException(ExceptionCode.CONTENT_KEY_MISSING, new Object[] {keyIndex, getObjectStoreCache().getObjectStoreName()});
            }
            
            byte[] encryptedKey = res.getBytes(0);
            // The stored value is encrypted and must pass through the store's master key before
            // use.
            byte[] key = getObjectStoreCache().masterDecrypt(encryptedKey);
            
            return new SecretKeySpec(key, "AES");
        }
        finally
        {
            // Runs on every path, including the missing-key throw and a failed decrypt.
            sql.close();
        }
    }
    
    public KeyCache(Id objStoreId)
    {
        super(objStoreId);
    }
}
