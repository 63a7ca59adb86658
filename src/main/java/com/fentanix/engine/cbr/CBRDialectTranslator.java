/*
 * Returns the query text unchanged when its dialect is null or matches the engine query's native
 * dialect, ignoring case. No rewriting between dialects takes place.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

public class CBRDialectTranslator
{

    public static final String DIALECT_K2VQL = "K2VQL";

    public static String translateQuery( CBREngineQuery qry,
                    String inputDialect, String query )
    {
        if ( inputDialect == null ) // i.e. use native
        {
            return query;
        }
        else if ( inputDialect.equalsIgnoreCase( qry.getNativeDialect() ) )
        {
            return query;
        }
        else
        {
            // Any dialect other than the engine's native one fails here. The requested dialect
            // name is passed as the message argument.
            throw new EngineRuntimeException(
                            ExceptionCode.CBR_DIALECT_NOT_SUPPORTED,
                            new Object[] { inputDialect } );
        }
    }

}
