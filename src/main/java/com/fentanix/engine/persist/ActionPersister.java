/*
 * Validates and persists action objects. On create or update it rejects a code module in
 * reservation state and checks the handler class against the interface required for the concrete
 * action type. On create it also derives and checks search function names and text preprocessor
 * output types. Deletes are blocked while a PreprocessorDefinition row references the action. Each
 * change registers a per-transaction listener that flushes action caches on commit or abort. Each
 * insert, update and delete queues an extra statement that bumps event_action_epoch in DDState,
 * and the matching confirm method reads that statement's result.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.admin.CodeModule;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.ContentConversionHandler;
import com.fentanix.api.engine.DocumentClassifier;
import com.fentanix.api.engine.DocumentLifecycleActionHandler;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.SearchFunctionHandler;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.TextIndexingPreprocessor;
import com.fentanix.api.events.Action;
import com.fentanix.api.events.CmChangePreprocessorAction;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmChangePreprocessorActionImpl;
import com.fentanix.apiimpl.core.CmContentConversionActionImpl;
import com.fentanix.apiimpl.core.CmSearchFunctionDefinitionImpl;
import com.fentanix.apiimpl.core.CmSweepActionImpl;
import com.fentanix.apiimpl.core.CmTextIndexingPreprocessorActionImpl;
import com.fentanix.apiimpl.core.DocumentClassificationActionImpl;
import com.fentanix.apiimpl.core.DocumentLifecycleActionImpl;
import com.fentanix.apiimpl.core.EventActionImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.preprocessor.IndexPreprocessorUtil;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.conversion.ContentConversionActionCache;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

/**
 * FileNet engine class for persisting actions/handlers
 */
public class ActionPersister extends ReplicablePersister
{
    private static final Logger logger = Logger.getLogger(ActionPersister.class, SubSystem.Engine);

    public static final String OUTPUT_CONTENT_TYPE_METHOD = "getOutputContentType";
    public static final String PREPROCESS_METHOD = "preprocess";

    @Override
    protected void preExecuteChange()
    {
        // These checks run before the superclass's own pre-change work, so an invalid action fails
        // before any base processing happens.
        if ( (executeChangeOp == ExecuteChangeOperation.CREATE) || (executeChangeOp == ExecuteChangeOperation.UPDATE) )
        {
            // A code module in reservation state is not allowed
            validateCodeModule();

            // Verify that the action's handler class is valid for the action type
            validateDefinedHandler();
        }

        // The function name is derived only on create. Updates keep the CmFunctionName stored at
        // creation.
        if (executeChangeOp == ExecuteChangeOperation.CREATE && obj instanceof CmSearchFunctionDefinition)
        {
            validateAndDeriveSearchFunctionName();
        }
        
        if (executeChangeOp == ExecuteChangeOperation.CREATE && obj instanceof CmTextIndexingPreprocessorAction)
        {
            validateTextPreprocessor();
        }

        super.preExecuteChange();

        // The reference check runs after super.preExecuteChange. It binds the object id to
        // action_id, so any matching PreprocessorDefinition row blocks the delete.
        if ( (executeChangeOp == ExecuteChangeOperation.DELETE) && (obj instanceof CmChangePreprocessorAction) )
        {
            // Don't delete an action still referenced by a preprocessor definition
            DBInBindingList whereVals = new DBInBindingList();
            whereVals.add(obj.getObjectId());
            if ( getDBContext().checkExists("PreprocessorDefinition", "action_id = ?", whereVals) )
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED,
                    null, ExceptionContext.PERSIST_CPACTION_HAS_REFERENCING_CPDS, null);
            }
        }
        
        // Same check as above for text preprocessor actions, but with a different exception
        // context in the error.
        if ( (executeChangeOp == ExecuteChangeOperation.DELETE) && obj instanceof CmTextIndexingPreprocessorAction)
        {
            // Don't delete an action still referenced by a preprocessor definition
            DBInBindingList whereVals = new DBInBindingList();
            whereVals.add(obj.getObjectId());
            if ( getDBContext().checkExists("PreprocessorDefinition", "action_id = ?", whereVals) )
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED,
                    null, ExceptionContext.PERSIST_TPACTION_HAS_REFERENCING_TPDS, null);
            }
        }

        // One listener per object store per transaction, with a separate one for content
        // conversion actions so that their conversion-cache flag is always honoured.
        String listenerName = ActionPersister.class.getName() + getObjectStoreId()
            + ((obj instanceof CmContentConversionAction) ? ":cc" : "");

        // Optimize by putting in only one listener for all Action instances
        if ( !TransactionListener.isRegistered(listenerName) )
        {
            // register callback for COMMIT or ABORT of this transaction to
            // flush cache since this object has changed.

            FlushActionCache fac = new FlushActionCache(getObjectStoreId(), obj instanceof CmContentConversionAction);

            // Registration happens only once per listener name. Within one transaction, only the
            // first action of each kind creates a FlushActionCache, and later actions rely on it.
            TransactionListener.register(listenerName, fac, null);
        }

    }

    /**
     * Keys are concrete implementation classes. validateDefinedHandler looks up obj.getClass()
     * exactly, so a class not listed here, including a subclass, skips handler validation.
     */
    private static HashMap<Class, Class> implToInterface = new HashMap<Class, Class>();

    static { // initialize
        implToInterface.put(CmChangePreprocessorActionImpl.class,     ChangePreprocessor.class);
        implToInterface.put(CmContentConversionActionImpl.class,      ContentConversionHandler.class);
        implToInterface.put(DocumentClassificationActionImpl.class,   DocumentClassifier.class);
        implToInterface.put(DocumentLifecycleActionImpl.class,        DocumentLifecycleActionHandler.class);
        implToInterface.put(EventActionImpl.class,                    EventActionHandler.class);
        implToInterface.put(CmSearchFunctionDefinitionImpl.class,     SearchFunctionHandler.class);
        implToInterface.put(CmSweepActionImpl.class,                  SweepActionHandler.class);
        implToInterface.put(CmTextIndexingPreprocessorActionImpl.class, TextIndexingPreprocessor.class);        
    }

    private void validateDefinedHandler()
    {
        Class classImpl = obj.getClass();
        Class classItf = implToInterface.get(classImpl);
        if ( classItf != null )
        {
            // HandlerFactory checks the action's handler against the interface found in the map,
            // in the context of this object store.
            HandlerFactory.validate(classItf, (Action)obj, getObjectStoreId());
        }
    }

    /**
     * Asks the handler itself for its output content type and rejects a type that
     * IndexPreprocessorUtil does not accept. The accepted type is written to CmOutputContentType,
     * so on create the stored value always comes from the handler.
     */
    private void validateTextPreprocessor()
    {
    	CmTextIndexingPreprocessorActionImpl workObj = (CmTextIndexingPreprocessorActionImpl) obj;
    	
    	String outputType = IndexPreprocessorUtil.invokeTextPreprocessorGetOutputType(getObjectStoreId(), workObj);
    	if (!IndexPreprocessorUtil.isValidPreprocessorOutputType(outputType))
    	{
    		throw new EngineRuntimeException(ExceptionCode.CBR_TEXT_PREPROCESSOR_INVALID_OUTPUT_TYPE,
    				new Object[] { outputType });    		
    	}
    	workObj.set_CmOutputContentType(outputType);
    }

    /**
     * Runs as the transaction listener's commit-or-abort action. It always drops the store's
     * action cache, and it flushes the content conversion cache only when the flag was set at
     * registration.
     */
    public static class FlushActionCache implements PrivilegedExceptionAction
    {
        Id objectStoreId;
        boolean isContentConversionAction;

        public FlushActionCache(Id objectStoreId, boolean isContentConversion)
        {
            this.objectStoreId = objectStoreId;
            this.isContentConversionAction = isContentConversion;
        }

        @Override
        public Object run()
        {
            ActionCache.removeCache(objectStoreId);
            if ( isContentConversionAction )
              ContentConversionActionCache.flushCache(objectStoreId, -1);
            return null;
        }

    }

    // Get and validate the custom search function's name, make sure it is unique
    // and store it on the object.
    private void validateAndDeriveSearchFunctionName()
    {
        CmSearchFunctionDefinitionImpl sfd = (CmSearchFunctionDefinitionImpl) obj;

        // The name comes from the handler's getFunctionName, not from a property supplied by the
        // client.
        SearchFunctionHandler handler = HandlerFactory.getHandler(
            SearchFunctionHandler.class, sfd, getObjectStoreId());
        String functionName = handler.getFunctionName();

        // The syntax check runs first, so a malformed name fails before the database is queried.
        validateSearchFunctionName(functionName);

        // Fail if another object already uses the same name (case-insensitive)
        String whereClause = "object_id <> ? AND LOWER(search_function_name) = ?";
        // The query excludes this object's own id and compares names in lowercase. A new
        // "Ns::Func" therefore conflicts with an existing "ns::func" in the Subscription table.
        DBInBindingList inBindings = new DBInBindingList();
        inBindings.add(obj.getObjectId());
        inBindings.add(functionName.toLowerCase());
        if ( getDBContext().checkExists("Subscription", whereClause, inBindings ))
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE,
                null, ExceptionContext.E_NAME_NOT_UNIQUE, new Object[] {functionName});
        }

        // Store the name unmodified
        obj.getPropertiesImpl().putObjectValue("CmFunctionName", functionName, (byte) 1);
    }

    /**
     * Requires exactly two valid symbolic names joined by "::". For example, "a::b::c" splits into
     * 3 parts and fails, and "x::1y" fails on its second part. "abc::" also fails, because Java's
     * split drops the trailing empty string, which leaves a single part.
     */
    private void validateSearchFunctionName(String searchFunctionName)
    {
        boolean isValid = false;

        /*
         * <symbolic_name>::<symbolic_name>
         */
        String[] symbolicNames = searchFunctionName.split("::"); //$NON-NLS-1$
        if ( symbolicNames.length == 2 )
        {
            // isValid becomes true only when index 1 is reached with a valid name. The loop breaks
            // on the first invalid part, leaving isValid false.
            for (int i = 0; i < 2; i++)
            {
                if ( isValidSymbolicName(symbolicNames[i]) )
                {
                    if ( i == 1 )
                    {
                        isValid = true;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        if ( !isValid )
        {
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                null, ExceptionContext.PERSIST_BAD_SEARCH_FUNCTION_NAME, new Object[] {searchFunctionName});
        }
    }

    // A symbolic name starts with a strict alpha character followed by valid symbolic characters
    private boolean isValidSymbolicName(String name)
    {
        // A null or empty part, such as the leading part of "::abc", is rejected.
        if ( (name == null) || (name.length() == 0) )
        {
            return false;
        }
        boolean validSymbolic = true;
        int len = name.length();
        for (int j = 0; j < len && validSymbolic; j++)
        {
            char wc = name.charAt(j);
            // For index 0, a strict-alpha character falls through to the else-if. The first
            // character must therefore pass both checks, while later characters need only be valid
            // symbolic characters.
            if ( (j == 0) && !MetadataDefinitionPersister.isStrictAlpha(wc) )
            {
                validSymbolic = false;
            }
            else if ( !MetadataDefinitionPersister.isValidSymbolicChar(wc) )
            {
                validSymbolic = false;
            }
        }

        return validSymbolic;
    }

    /**
     * Checks the module only when CodeModule is dirty. If VersionStatus was not fetched, the
     * module is refreshed so the status is read from the store before the RESERVATION comparison.
     */
    private void validateCodeModule()
    {
        Property prop = obj.getDirtyPropertyWithValueSet("CodeModule");
        if ( prop != null)
        {
            CodeModule cm = (CodeModule) prop.getEngineObjectValue();
            if (!cm.getProperties().isPropertyPresent("VersionStatus"))
            {
                cm.refresh();
            }
            if (cm.get_VersionStatus().equals(VersionStatus.RESERVATION))
            {                
                throw new EngineRuntimeException(ExceptionCode.EVENT_CM_RESERVATION_NOT_ALLOWED);                
            }
        } 
    }

    /**
     * Each build method queues the epoch statement after the superclass's statements. The confirm
     * methods consume results in that same order, so the two sequences must stay aligned.
     */
    @Override
    protected void buildInsertStatements(DBStatementInsert sql)
    {
      super.buildInsertStatements(sql);

      // Force an update of the event action epoch
      updateEventActionCacheEpoch();
    }

    @Override
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
      super.buildUpdateStatements(sql);

      // Force an update of the event action epoch
      updateEventActionCacheEpoch();
    }

    @Override
    protected void buildDeleteStatements(DBStatementDelete sql)
    {
      super.buildDeleteStatements(sql);

      // Force an update of the event action epoch
      updateEventActionCacheEpoch();
    }

    /**
     * super.confirmInsert reads its own results first, and the epoch statement's result is read
     * after them.
     */
    @Override
    protected void confirmInsert()
    {
      super.confirmInsert();
      
      checkActionCacheEpochUpdate();
    }

    @Override
    protected void confirmUpdate()
    {
      super.confirmUpdate();
      
      checkActionCacheEpochUpdate();
    }

    @Override
    protected void confirmDelete()
    {
      super.confirmDelete();
      
      checkActionCacheEpochUpdate();
    }

    // Consumes the result of the epoch update statement
    private void checkActionCacheEpochUpdate()
    {
      // Reads the result of the next queued statement, which is the epoch update added last by the
      // build method.
      stmtList.checkNextResult();
    }

    // Queues an increment of event_action_epoch in DDState
    private void updateEventActionCacheEpoch()
    {
      // createStatement adds a new statement to stmtList, which is what later makes
      // checkNextResult line up with it.
      DBStatement sql = stmtList.createStatement();
      
      // There is no WHERE clause, so event_action_epoch is incremented on every DDState row, once
      // per action change.
      sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("DDState") +" set event_action_epoch = event_action_epoch + 1");
    }

}
