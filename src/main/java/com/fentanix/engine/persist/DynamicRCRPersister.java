/*
 * When an object is created, this persister points its Head at the current version of the head
 * document's version series instead of the document it was given. preExecuteChange calls
 * setDynamicHead only for CREATE, and then runs the superclass step. setDynamicHead finds the head
 * document and its version series, and copies the series reference onto the new object. It then
 * asks findNewHead for the current version's id and swaps Head to that id when it differs. If the
 * series has no current version, creation goes ahead only when the object is itself marked current
 * or the action is a checkin.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;

public class DynamicRCRPersister extends RCRPersister
{
    /**
     * Calls superclass to reset members related to this persister.
     */
    public void reset()
    {
        super.reset();
    }
    
    /**
     * On create, sets the dynamic reference to the current version
     * of the head's version series.
     */
    protected void preExecuteChange()
    {
        // Updates and deletes skip the head rewrite and go straight to the superclass.
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            setDynamicHead();
        }
        // This runs after setDynamicHead, so the superclass step sees the replaced Head value.
        super.preExecuteChange();
    }
    
    private void setDynamicHead()
    {
        EngineObjectImpl head = null;
        // A saved head takes precedence, and the dirty Head property is evaluated only when there
        // is none.
        if (savedHead != null)
            head = savedHead;
        Property headProp = obj.getDirtyPropertyWithValueSet("Head");
        if (head == null && headProp != null) 
        {
            head = getEvaluatedEngineObjectValue(headProp, headFilter);
        }
        // A null head also fails this test, and the exception then reports the string "null"
        // instead of an object id.
        if (!(head instanceof DocumentImpl))
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null,
                    ExceptionContext.PERSIST_HEAD_IS_NOT_DOC,
                    new Object[] { head != null? head.getObjectId().toString(): "null" });
        }
        RepositoryIdentity vsRi = null;
        Id versionSeriesId = null;
        DocumentImpl doc = (DocumentImpl) head;
        Property versionSeriesProp = head.getPropertyWithValueSet("VersionSeries");
        if (versionSeriesProp != null)
        {
            vsRi = (RepositoryIdentity) getResolvedObjectReference((PropertyImpl)versionSeriesProp);
        }
        else
        {
            // When VersionSeries is not loaded on the head, it is fetched once and read again. If
            // it is still absent, vsRi stays null and findNewHead is queried with a null series
            // id.
            doc.fetchProperties(new String[]{"VersionSeries"});
            versionSeriesProp = doc.getPropertyWithValueSet("VersionSeries");
            if (versionSeriesProp != null)
                vsRi = (RepositoryIdentity) getResolvedObjectReference((PropertyImpl)versionSeriesProp);
        }
        
        if (vsRi != null)
        {
            versionSeriesId = vsRi.getObjectId();
            obj.getProperties().putObjectValue("VersionSeries", vsRi);
        }
        Id newHeadId = findNewHead(versionSeriesId);

        // If the query returns the head's own id, nothing changes. A different id replaces Head
        // with a new instance built from the old head for that id.
        if (!head.getObjectId().equals(newHeadId))
        {
            if (newHeadId != null)
            {
                EngineObjectImpl newHead = newInstance(head, 
                        newHeadId);
                obj.getProperties().putValue("Head", newHead);
            }
            else
            {
                // without a current version, only allowed when this object is
                // itself the current version or for a checkin
                Property isCurVerProp = obj.getPropertyWithValueSet("IsCurrentVersion");
                // An unset IsCurrentVersion counts the same as false.
                if ((isCurVerProp == null ||
                        isCurVerProp.getBooleanValue() == false) && !isCheckinAction())
                {
                    throw new EngineRuntimeException(ExceptionCode.E_NO_CURRENT_VERSION, null,
                            ExceptionContext.PERSIST_NO_CUR_VERSION_FOR_DRCR_HEAD, 
                            new Object[]{head.getObjectId()});
                }
            }
        }
    }

    /**
     * Finds the current version for the version series 
     * 
     * @param versionSeriesId
     * @return The object id for the new head.
     */
    private Id findNewHead(Id versionSeriesId)
    {
        // Selects at most one object_id from DocVersion for the series, skips rows with
        // version_status 4, and orders by version_status so the lowest status row wins. A
        // DB_NO_RESULT error is turned into a null result, and any other engine error is rethrown.
        // The statement is closed on every path.
        Id newHeadId = null;
        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        sql.setFromClause(sql.getQualifiedDBObjectName("DocVersion"));
        sql.setTopN(1);
        sql.addToSelectList("object_id");
        sql.appendWhereClauseWithBinding("version_series_id = ?", versionSeriesId);
        sql.appendWhereClause("version_status <> 4");
        sql.setOrderBy("version_status");
        try
        {
            DBResult res = sql.execute();
            if (res.nextRow())
                newHeadId = res.getId(0);
        }
        catch (EngineRuntimeException ex)
        {
            if (ex.getExceptionCode() != ExceptionCode.DB_NO_RESULT)
                throw ex;
            newHeadId = null;
        }
        finally
        {
            sql.close();
        }
        return newHeadId;
    }
}
