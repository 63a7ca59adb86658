/*
 * Looks up a single User principal, or an enumeration of principals held in a parent principal's
 * property, through SecurityProvider, then hands the result to the inherited property processing.
 * Each entry point first resets the instance fields shared with that processing (topLevel,
 * recursionLevel, principalSid, actualClass); getPrincipalEnum also marks the call as not top
 * level. getObject and getObjectEnumeration time themselves with a PCH duration while PCH is
 * running, started inside the try and stopped in finally. The sid set passed on starts empty for a
 * single user and holds the parent's sid for an enumeration.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.SecurityPrincipalImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.pch.Duration;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * UserClassRetriever retrieves SecurityPrincipals of subclass User.
 */

public class UserClassRetriever 
    extends BaseDirectoryRetriever
{
    public UserClassRetriever () {
    }
    
    /**
     * Picks one of three lookups: for the CurrentUser property, the caller's sid; for a
     * usernameOrSid that parses as a security id, a lookup by that sid; otherwise a lookup by user
     * name. objectId and parentClass are not consulted. The object found then goes through
     * processPropertiesForSingle with recLevel and both filters.
     */
    @Override
    protected EngineObjectImpl
    getObject (int recLevel
              ,Id objectId
              ,String usernameOrSid
              ,ClassInfo parentClass
              ,PropertyInfo propertyInfo
              ,PropertyFilter selectFilter
              ,PropertyFilter loadFilter) 
    {
        // Only getObject records a retrieval here; the enumeration methods below do not.
        recordObjectRetrieval();
        reset();
        this.topLevel = true;
        this.recursionLevel = recLevel;
        this.principalSid = null;
        // actualClass starts as requiredClass on every call, so nothing from an earlier call on
        // this instance carries over.
        this.actualClass = this.requiredClass;
        
        // Stays null unless PCH is running, which is what the finally block checks before stopping
        // it.
        Duration pchDurationForUserFetch = null;
        
        try {
            if (PCH.isRunning) {
                pchDurationForUserFetch = PCH.lookupDurationByServerCategory("PrincipalRetrieval",
                                                                             "UserFetch", 
                                                                             "Requests", 
                                                                             "Duration");
                pchDurationForUserFetch.start();
            }
            
            // the incoming request could be for getting the current user; or to get a
            // User by either a sid or a user name; determine it based on incoming parm values
            
            EngineObjectImpl user = null;
            // Checked first, so when the property is CurrentUser the usernameOrSid argument is
            // ignored.
            if (propertyInfo != null && 
                "CurrentUser".equals(propertyInfo.getSymbolicPropertyName())) {
                // The sid comes from the security context of the current call, not from the
                // arguments.
                SecurityId csid = CallState.getCallContext().getSecurityContext().getCurrentUserSid();
                
                // retrieve the user for the current sid
                user = (EngineObjectImpl) SecurityProvider.getPrincipalById(csid,PrincipalType.USER);
            }
            
            else
            if (SecurityId.isSecurityId(usernameOrSid)) {
                // the input is a security id - retrieve by passed sid
                SecurityId sid = new SecurityId(usernameOrSid);
                user = (EngineObjectImpl) SecurityProvider.getPrincipalById(sid, PrincipalType.USER);
                // The result is checked again because the sid lookup can return nothing or an
                // object that is not a User; both cases become E_OBJECT_NOT_FOUND carrying the
                // sid.
                if (user == null || 
                    ! (user instanceof User)) {
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND,
                                                     null,
                                                     ExceptionContext.E_PRINCIPAL_NOT_FOUND,
                                                     new Object [] {sid});
                }
            }
            else {
                // Any string that does not parse as a security id is taken as a user name.
                user = (EngineObjectImpl)SecurityProvider.getUser(usernameOrSid);
            }
            
            // Initialize SID for top object we are processing
            HashSet<String> sidSet = new HashSet<String>(); 
      
            SecurityPrincipalImpl newUser = processPropertiesForSingle(sidSet, user, recLevel, selectFilter, loadFilter);
            
            return newUser;
        }
        finally {
            // Runs on a normal return and on an exception alike, so a started duration is always
            // stopped.
            if (pchDurationForUserFetch != null) {
                pchDurationForUserFetch.stop(true);
            }
        }
    }

    
    /**
     * Enumerates the principals held in the parent's property named by parentPropInfo, which must
     * be non-null since its name is read at once. parentObjectNameOrPath may be a sid string or a
     * name the provider turns into a sid. maxRecs and continueFrom are not used.
     */
    @Override
    public IndependentObjectSet 
    getObjectEnumeration (int recLevel
             ,Id parentObjectId
             ,String parentObjectNameOrPath
             ,ClassInfo parentClassInfo
             ,PropertyInfo parentPropInfo
             ,int maxRecs
             ,String continueFrom
             ,PropertyFilter filter) 
    {
        this.reset();
        this.topLevel = true;
        this.recursionLevel = recLevel;
        this.principalSid = null;
        this.actualClass = this.requiredClass;
        // The property name is also the PCH counter key: a property named Groups is timed under
        // "GroupsFetch".
        String unevalProp = parentPropInfo.getSymbolicPropertyName();
        // Passed to the provider with the property name, so the lookup is made for the principal
        // type derived from the parent class.
        PrincipalType prinType = determinePrincipalType(parentClassInfo);
        IndependentObjectSet eoSet = null;
        Duration pchDurationForUnevalEnumFetch = null;
        
        try {
            if (PCH.isRunning) {
                pchDurationForUnevalEnumFetch = PCH.lookupDurationByServerCategory("PrincipalRetrieval",
                                                                                   unevalProp+"Fetch", 
                                                                                   "Requests", 
                                                                                   "Duration");
                pchDurationForUnevalEnumFetch.start();
            }
            
            // Only the scalar property names named in the filter are requested from the provider.
            ArrayList scalarPropNames = this.getSpecifiedScalarProperties(filter);
            
            // Get start of user group recursion from parent object
            SecurityId sid = null;
            if (SecurityId.isSecurityId(parentObjectNameOrPath)) {
                sid = new SecurityId(parentObjectNameOrPath);
            } else {
                sid = SecurityProvider.getSecurityId(parentObjectNameOrPath);
            }
            
            eoSet = SecurityProvider.getPrincipalProperty(sid, unevalProp, scalarPropNames, prinType);
            
            HashSet<String> sidSet = new HashSet<String>();
            // The parent's own sid goes into the set before processing, so the set starts with the
            // principal the enumeration began from.
            sidSet.add(sid.toString());
            // pass is null at top level; getPrincipalEnum passes a real pass.
            IndependentObjectSet newSet = this.processPropertiesForEnum(sidSet, eoSet, recLevel, null, unevalProp, filter);
      
            return newSet;
        }   
        finally {
            if (pchDurationForUnevalEnumFetch != null) {
                pchDurationForUnevalEnumFetch.stop(true);
            }
        }
    }
    
    
    /** Get the enumeration for a list of Security Ids. */

    @Override
    protected IndependentObjectSet 
    getPrincipalEnum (HashSet<String> sidSet
                     ,int recLevel
                     ,RecLevelPass pass
                     ,String parentObjectSid
                     ,ClassInfo parentClassInfo
                     ,PropertyInfo parentPropInfo
                     ,String unevalProp
                     ,int maxRecs
                     ,String continueFrom
                     ,PropertyFilter filter) 
    {
        this.reset();
        // A nested call: not top level, and unlike the two entry points it does no PCH timing.
        this.topLevel = false;
        this.principalSid = null;
        this.recursionLevel = recLevel;
        this.actualClass = this.requiredClass;
        // The provider is queried with parentPropInfo's name, while unevalProp is what goes on to
        // processing; the two need not match.
        String parentPropName = parentPropInfo.getSymbolicPropertyName();
        PrincipalType prinType = determinePrincipalType(parentClassInfo);
        IndependentObjectSet eoSet = null;
        
        // Here the scalar property names depend on the recursion pass as well as the filter.
        ArrayList scalarPropNames = this.getSpecifiedScalarProperties(filter, pass);
        // parentObjectSid must already be a sid string; no name-to-sid conversion happens on this
        // path.
        SecurityId sid = new SecurityId(parentObjectSid);
        eoSet = SecurityProvider.getPrincipalProperty(sid, parentPropName, scalarPropNames, prinType);
            
        // The caller's sidSet is passed on as is rather than a fresh set.
        IndependentObjectSet newSet = this.processPropertiesForEnum(sidSet, eoSet, recLevel, pass, unevalProp, filter);
      
        return newSet;
    }

}
