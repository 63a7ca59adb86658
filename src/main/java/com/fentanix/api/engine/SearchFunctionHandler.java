package com.fentanix.api.engine;

import com.fentanix.api.admin.CmSearchFunctionDefinition;

/**
 * Handler of a function that searches may call.
 */
public interface SearchFunctionHandler {

    String getFunctionName();

    boolean requiresTransaction();

    /**
     * Checks the parameter types of a call and returns the type of its result.
     */
    Class validate(CmSearchFunctionDefinition sfd, Class[] paramClasses);

    Object evaluate(CmSearchFunctionDefinition sfd, Object[] functionParams);
}
