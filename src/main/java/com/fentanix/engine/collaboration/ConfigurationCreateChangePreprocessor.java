package com.fentanix.engine.collaboration;

import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.engine.context.DomainContext;

import java.io.UnsupportedEncodingException;

/**
 * This class is a ChangePreprocessor event handler that gets 
 * called before configuration custom objects are saved.
 * Changed values of the ClbConfig1 and ClbConfig2 properties are
 * encrypted with the domain master key before saving.
 * 
 */
public class ConfigurationCreateChangePreprocessor implements ChangePreprocessor {
	
    /**
     * Constructor.
     */
    public ConfigurationCreateChangePreprocessor()
    {
    }
	
    /**
     * Pre-processing event handler method for configuration objects.
     * 
     * The value of ClbConfig1 is encrypted using MasterCrypt.
     * The value of ClbConfig2 is trimmed and then encrypted using MasterCrypt.
     * 
     * @param sourceObj the object that is going to be saved to the repository.
     * @return true, if sourceObj has been changed, otherwise false
     */
    public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj) throws EngineRuntimeException 
    {
        boolean changed = false;
        
        CustomObject co = (CustomObject)sourceObj;

        // Both properties are always converted; the ternary keeps changed true once set, so the
        // second call cannot clear the first result.
        changed = convertData(co, "ClbConfig1", false) ? true : changed;
        changed = convertData(co, "ClbConfig2", true) ? true : changed;
        
        return changed;
    }
    
    private boolean convertData(CustomObject co, String propSymName, boolean trim)
    {
        boolean changed = false;
        
        // Only present, dirty values are encrypted, so a stored encrypted value left untouched is
        // not encrypted again on a later save.
        if (co.getProperties().isPropertyPresent(propSymName) && co.getProperties().get(propSymName).isDirty()) {
            Property prop = co.getProperties().get(propSymName);
            if (prop != null) {
                // Null and empty values are left as they are and do not mark the object changed.
                if (prop.getStringValue() != null && prop.getStringValue().length() > 0) {
                    byte[] value;
                    try
                    {
                		String text = prop.getStringValue();
                		// A value of only blanks passes the length check above and is then
                		// encrypted after being trimmed to empty.
                		if (trim) text = text.trim();
                        value = text.getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // Every JVM supports UTF-8, so this path is not expected to run.
                        throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED, null);
                    }
                    byte[] encryptedData = DomainContext.getCurrent().masterEncrypt(value);
                    // The Base64 text replaces the plain value in the same property.
                    String encryptedStr = B64.encodeToString(encryptedData);
                    co.getProperties().putValue(propSymName, encryptedStr);
                    changed = true;
                }
            }
        }
        return changed;
    }
}
