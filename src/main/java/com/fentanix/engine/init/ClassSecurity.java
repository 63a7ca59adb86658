/*
 * Holds fixed pairs of integers, a permission index and a default-instance index, as named
 * immutable constants. Callers can also fetch a constant by its field name through reflection. The
 * constructor is private, so the static fields declared here are the only instances.
 */
package com.fentanix.engine.init;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;

public class ClassSecurity
{
  private int indexPermission;
  private int indexDefaultInstance;
  public static final ClassSecurity csiNonCreatableCustomUse = new ClassSecurity(0, 5);
  public static final ClassSecurity csiCreatableCustomUse = new ClassSecurity(1, 5);
  public static final ClassSecurity csiCreatableDefaultUse = new ClassSecurity(1, 7);
  public static final ClassSecurity csiNonCreatableDefaultUse = new ClassSecurity(0, 7);
  public static final ClassSecurity csiDocument = new ClassSecurity(1, 3);
  public static final ClassSecurity csiAnnotation = new ClassSecurity(1, 4);
  public static final ClassSecurity csiFolder = new ClassSecurity(1, 6);
  public static final ClassSecurity csiNonCreatableAdminOnly = new ClassSecurity(2, 8);
  public static final ClassSecurity csiCreatableAdminOnly = new ClassSecurity(1, 8);
  public static final ClassSecurity csiSystemEventClass = new ClassSecurity(0, 8);
  public static final ClassSecurity csiTask = new ClassSecurity(1, 11);
  public static final ClassSecurity csiBin = new ClassSecurity(1, 12);
  public static final ClassSecurity csiBinEntry = new ClassSecurity(1, 13);
  
  private ClassSecurity(int a_indexPermission, int a_indexDefaultInstance)
  {
    this.indexPermission = a_indexPermission;
    this.indexDefaultInstance = a_indexDefaultInstance;
  }
  
  public int getIndexPermission()
  {
    return this.indexPermission;
  }
  
  public int getIndexDefaultInstance()
  {
    return this.indexDefaultInstance;
  }
  
  // Resolves one of the static constants above by its field name
  public static ClassSecurity getByName(String fieldName)
  {
    try
    {
      // Looks up the declared field with exactly the given name, which is case-sensitive, and
      // reads it with a null receiver, which works because the constants are static. For example
      // getByName("csiFolder") returns the pair (1, 6).
      return (ClassSecurity)ClassSecurity.class.getDeclaredField(fieldName).get(null);
    }
    catch (IllegalAccessException ex)
    {
      // A name that matches no field, or a field that cannot be read, is reported as
      // E_OBJECT_NOT_FOUND with the requested name as the message argument.
      throw new EngineRuntimeException(ex, ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_CLASS_SECURITY_NOT_FOUND, new Object[] { fieldName });
    }
    catch (NoSuchFieldException ex)
    {
      throw new EngineRuntimeException(ex, ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_CLASS_SECURITY_NOT_FOUND, new Object[] { fieldName });
    }
  }
}
