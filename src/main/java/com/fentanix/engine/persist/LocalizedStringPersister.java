package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.LocaleUtils;

/**
 * Persistence handler for LocalizedStrings object instances.
 * 
 * API Methods supported:
 *    Create 
 *    Update 
 *    Delete
 *    
 */
public class LocalizedStringPersister extends DependentPersister {

    public LocalizedStringPersister(PersisterBase pb) 
    {
    	super(Constants.Class_LocalizedString, pb);
    }
    
    
    /**
     * @see com.fentanix.engine.persist.DependentPersister#reset()
     */
    public void reset()
    {
        super.reset();
    }
    
    
    /**
     * Override of the superclass method to perform persister-specific pre-change 
     * operations prior to persisting the changes to this persister's object.
     */
    protected void preExecuteChange()
    {
        // Normalization applies only on create; a LocaleName set on update is stored as given.
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))
        {
            if ( obj.getProperties().isPropertyPresent("LocaleName") )
            {
                String localeName = obj.getProperties().get("LocaleName").getStringValue();

                if ( localeName != null )
                {
                    // Validate the locale string.
                    String [] localeParts = LocaleUtils.validateLocaleName(localeName, true);                    
                    // validateLocaleName returns null for an unacceptable name, which rejects the
                    // create.
                    if ( localeParts == null )
                        throw new EngineRuntimeException(
                                        ExceptionCode.E_BAD_VALUE, 
                                        null, 
                                        ExceptionContext.PERSIST_INVALID_LOCALE_NAME,
                                        new Object [] {localeName});
                    
                    // Set up the normalized locale name.
                    StringBuffer newLocaleName = new StringBuffer(localeParts[0]);
                    // The normalized name is the first part alone, or the first two parts joined
                    // by a hyphen. For example, parts {"en", "US"} give "en-US".
                    if ( localeParts[1] != null )
                    {
                        newLocaleName.append ("-");
                        newLocaleName.append (localeParts[1]);
                    }
                    
                    // Update the LocaleName property with the normalized name.
                    obj.getProperties().putValue("LocaleName", newLocaleName.toString());
                }
            }
        }

        // Finish and return with the inherited behavior.
        super.preExecuteChange();
    }
}
