package com.fentanix.engine.util;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.BaseNonRepositoryRetriever;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * helpers for mapping classes to root API class names and
 * classifying SQL statements
 *
 */
public class PCHEngineHelper
{
    private static Hashtable sqlTokens = new Hashtable();
    private static Object dummyObj = new Object();
    static {
        sqlTokens.put("select", dummyObj);
        sqlTokens.put("insert", dummyObj);
        sqlTokens.put("delete", dummyObj);
        sqlTokens.put("update", dummyObj);
        sqlTokens.put("create", dummyObj);
        sqlTokens.put("alter", dummyObj);
        sqlTokens.put("drop", dummyObj);
    }

    private static HashMap cnLookup = new HashMap();
    private static HashMap tnLookup = new HashMap();
    static {
        String apiClassName = EngineObjectUtil.getAPIClassName(Annotation.class);
        cnLookup.put(apiClassName, apiClassName);
        tnLookup.put("Annotation", apiClassName);

        apiClassName = EngineObjectUtil.getAPIClassName(ClassDefinition.class);
        cnLookup.put(apiClassName, apiClassName);
        tnLookup.put("ClassDefinition", apiClassName);
        
        String contentElement = EngineObjectUtil.getAPIClassName(ContentElement.class);
        cnLookup.put(contentElement, contentElement);
        cnLookup.put(EngineObjectUtil.getAPIClassName(ContentTransfer.class), contentElement);
        cnLookup.put(EngineObjectUtil.getAPIClassName(ContentReference.class), contentElement);
        
        apiClassName = EngineObjectUtil.getAPIClassName(CustomObject.class);
        cnLookup.put(apiClassName, apiClassName);
        tnLookup.put("Generic", apiClassName);
        
        apiClassName = EngineObjectUtil.getAPIClassName(Document.class);
        cnLookup.put(apiClassName, apiClassName);
        tnLookup.put("DocVersion", apiClassName);
        
        apiClassName = EngineObjectUtil.getAPIClassName(Folder.class);
        cnLookup.put(apiClassName, apiClassName);
        tnLookup.put("Container", apiClassName);

        apiClassName = EngineObjectUtil.getAPIClassName(PropertyTemplate.class);
        cnLookup.put(apiClassName, apiClassName);
        tnLookup.put("GlobalPropertyDef", apiClassName);
        
        apiClassName = "RCR";
        cnLookup.put(apiClassName, apiClassName);
        tnLookup.put("Relationship", apiClassName);
    }    
    
    /*
     * get the API class name of the root class used by the object represented by
     * the passed ClassInfo.  This method only should be used when it is determined
     * that the object was fetched with an object that is not a repository
     * retriever, which means that the property cache will not be present on a retrieved object.
     */
    public static String getRootClassName(ObjectStoreCache osc,
            ClassInfo ci)
    {
        String rootClassName = (String) cnLookup.get(ci.getSymbolicClassName());
        if (rootClassName == null)
        {
            rootClassName = (String) tnLookup.get(ci.getTableName());
        }
        
        return rootClassName;
    }
    
    
    /*
     * determine whether the passed ObjectToBePersisted is a non-repository
     * retriever, which implies that the object is not based on classes
     * and properties generally, and therefore does not need to have
     * its property data cache uniquely built prior to insertion or
     * update of a database object corresponding to said ObjectToBePersisted
     */
    public static boolean isNonRepositoryRetriever(Object obj)
    {
    	return obj instanceof BaseNonRepositoryRetriever;
    }
    
    public static String getToken(String sql)
    {
        StringBuffer buf = new StringBuffer();
        int sqlLen = sql.length();
        char c;
        boolean before = true;
        for (int i = 0 ; i < sqlLen ; i++)
        {
            c = sql.charAt(i);
            if (Character.isWhitespace(c))
            {
                if (before == false)
                {
                    break;
                }
            }
            else
            {
                before = false;
                // convert to lower-case
                if (c >= 'A' && c <= 'Z')
                {
                    c += 32;
                }
                buf.append(c);
            }
        }
        String token = buf.toString();
        if (sqlTokens.get(token) == null)
        {
            return "Other Statements";
        }
        return token;
    }

    private static class GroupEntry{
        public Id id;
        public String apiClassName;
        
        public GroupEntry(Class clazz, Id id){
            this.id = id;
            this.apiClassName = EngineObjectUtil.getAPIClassName(clazz);
        }
        
        public GroupEntry(String className, Id id){
            this.id = id;
            this.apiClassName = className;
        }
    }
}
