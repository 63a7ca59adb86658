package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
A wrapper class to simplify using Java Reflection to call methods.
*/
public class ReflectionHelper
{
    /**
     * clazz is always set by the constructors. instance stays null when instantiate is false.
     */
    private Class         clazz    = null;
    private Object        instance = null;
    private ExceptionCode ec       = null;

    /*
    Constructor that takes class name
    Instantiates class using default 0-arg constructor. If there is no default constructor _or_
    if the class does not have a public default constructor, an exception is thrown.
    Failures are thrown as EngineRuntimeException with the given exception code.
    */
    public ReflectionHelper (
        ExceptionCode ec,
        String        className)
    {
        this (ec, className, /*instantiate*/true, null, null);
    }

    /*
    Constructor that takes class name
    If instantiate is true, instantiates class using default 0-arg constructor. If there is no
    default constructor _or_ if the class does not have a public default constructor, an exception is thrown.
    Failures are thrown as EngineRuntimeException with the given exception code.
    */
    public ReflectionHelper (
        ExceptionCode ec,
        String        className,
        boolean       instantiate)
    {
        this (ec, className, instantiate, null, null);
    }

    /*
    Constructor that takes class name and arrays of parameter types and values for constructor arguments.
    Failures are thrown as EngineRuntimeException with the given exception code.
    */
    public ReflectionHelper (
        ExceptionCode ec,
        String        className,
        boolean       instantiate,
        Class[]       paramTypes,
        Object[]      args)
    {
        try
        {
            this.ec = ec;

            // A failing static initializer raises ExceptionInInitializerError, a LinkageError, and
            // is reported as E_REF_LINKAGE_ERROR.
            clazz = Class.forName(className);

            if (true == instantiate) {
                if (null == paramTypes) {
                    // Class.newInstance rethrows constructor exceptions unwrapped, so they reach
                    // the Throwable catch and are reported as E_REF_CANNOT_INSTANTIATE.
                    instance = clazz.newInstance();
                } else {
                    // getDeclaredConstructor also finds non-public constructors; calling an
                    // inaccessible one fails with IllegalAccessException.
                    Constructor c = clazz.getDeclaredConstructor(paramTypes);

                    instance = c.newInstance(args);
                }
            } else {
                instance = null;
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new EngineRuntimeException (e, ec, null, ExceptionContext.E_REF_CLASS_NOT_FOUND, new Object[] {className});
        }
        catch (IllegalAccessException e)
        {
            throw new EngineRuntimeException (e, ec, null, ExceptionContext.E_REF_ILLEGAL_ACCESS, new Object[] {className});
        }
        catch (InstantiationException e)
        {
            throw new EngineRuntimeException (e, ec, null, ExceptionContext.E_REF_CANNOT_INSTANTIATE, new Object[] {className});
        }
        catch (LinkageError e)
        {
            throw new EngineRuntimeException (e, ec, null, ExceptionContext.E_REF_LINKAGE_ERROR, new Object[] {className});
        }
        catch (NoSuchMethodException e)
        {
            throw new EngineRuntimeException (e, ec, null, ExceptionContext.E_REF_NO_SUCH_METHOD, new Object[] {"public constructor"});
        }
        catch (InvocationTargetException e)
        {
            // Reports the constructor's own exception, not the reflection wrapper.
            throw new EngineRuntimeException (e.getCause(), ec, null, ExceptionContext.E_REF_METHOD_THREW_EXCEPTION, new Object[] {"public constructor"});
        }
        catch (Throwable t)
        {
            // Any other failure while loading or instantiating the class
            throw new EngineRuntimeException (t, ec, null, ExceptionContext.E_REF_CANNOT_INSTANTIATE, new Object[] {className});
        }
    }

    public ReflectionHelper (
        ExceptionCode ec,
        Object        instance)
    {
        this.ec       = ec;
        // A null instance fails here with NullPointerException, not EngineRuntimeException.
        this.clazz    = instance.getClass();
        this.instance = instance;
    }

    public Object getInstance()
    {
        return instance;
    }

    public Object callMethod (
        String methodName)
    {
        return callMethod (methodName, (Object[]) null);
    }

    public Object callMethod (
        String methodName,
        Object arg1)
    {
        Object[] args = {arg1};

        return callMethod (methodName, args);
    }

    public Object callMethod (
        String methodName,
        Object arg1,
        Class  paramType1)
    {
        Class[]  paramTypes = {paramType1};
        Object[] args = {arg1};

        return callMethod (methodName, args, paramTypes);
    }

    public Object callMethod (
        String   methodName,
        Object[] args)
    {
        // Null args means a no-argument method.
        Class[] paramTypes = null;

        if (null != args) {
            paramTypes = new Class[args.length];

            // Every argument must be non-null. getMethod needs exact types, so a method declared
            // with an interface or superclass parameter is not found; use the overload that takes
            // paramTypes.
            for (int idx = 0; idx < args.length; idx++) {
                // This approach does not work with primitive type parameters,
                // since the runtime class of a boxed value is the wrapper type,
                // resulting in a NoSuchMethodException.
                paramTypes[idx] = args[idx].getClass();
            }
        }

        return callMethod(methodName, args, paramTypes);
    }

    public Object callMethodEx(
        String methodName) throws Exception
    {
        // Reflection exceptions propagate raw. A thrown method's exception arrives wrapped in
        // InvocationTargetException.
        Method m = clazz.getMethod(methodName,(Class[]) null);

        return m.invoke(instance,(Object[]) null);
    }

    public Object callMethod(
        String   methodName,
        Object[] args,
        Class[]  paramTypes)
    {
        try
        {
            Method m = clazz.getMethod(methodName, paramTypes);

            // With a null instance, only static methods can be invoked.
            return m.invoke(instance,args);
        }
        catch (NoSuchMethodException e)
        {
            throw new EngineRuntimeException (e,ec, null,ExceptionContext.E_REF_NO_SUCH_METHOD,new Object[] {methodName});
        }
        catch (IllegalAccessException e)
        {
            throw new EngineRuntimeException (e,ec, null,ExceptionContext.E_REF_CANNOT_ACCESS_METHOD,new Object[] {methodName});
        }
        catch (InvocationTargetException e)
        {
            // Engine exceptions pass through unchanged, keeping their own exception code.
            if (e.getCause() instanceof EngineRuntimeException)
                throw (EngineRuntimeException) e.getCause();

            throw new EngineRuntimeException (e.getCause(),ec, null,ExceptionContext.E_REF_METHOD_THREW_EXCEPTION,new Object[] {methodName});
        }
    }

    public String getFieldValueAsString(
        String fieldName)
    {
        try
        {
            Field f = clazz.getField(fieldName);

            // A non-String field value throws ClassCastException, which is not wrapped.
            return (String) f.get(instance);
        }
        catch (NoSuchFieldException e)
        {
            throw new EngineRuntimeException (e, ec, null, ExceptionContext.E_REF_NO_SUCH_FIELD, new Object[] {fieldName});
        }
        catch (IllegalAccessException e)
        {
            throw new EngineRuntimeException (e, ec, null, ExceptionContext.E_REF_CANNOT_ACCESS_FIELD, new Object[] {fieldName});
        }
    }

    public boolean isInstanceOf(
        ReflectionHelper helper)
    {
        return isInstanceOf(helper.clazz);
    }

    public boolean isInstanceOf(
        Class clazzType)
    {
        // False when this helper holds no instance.
        return clazzType.isInstance(instance);
    }
}
