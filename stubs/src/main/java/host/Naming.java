/*
 * Stands in for the application server's naming service: one in-memory name space for the whole
 * process. The host binds into it; a name under "java:/" that nothing is bound to yet gets a data
 * source of the host's database when it is first looked up (host.autoBindDataSources).
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;

public final class Naming
{
    private static final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();

    private Naming()
    {
    }

    /** Returns a context over the name space; the environment is only handed back on request. */
    public static Context context(Hashtable<?, ?> environment)
    {
        final Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        if (environment != null)
            env.putAll(environment);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
        InvocationHandler h = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args) throws Exception
            {
                String op = m.getName();
                String name = (args != null && args.length > 0 && args[0] != null) ? args[0].toString() : null;
                if (op.equals("lookup"))
                    return lookup(name);
                if (op.equals("rebind"))
                    bindings.put(name, args[1]);
                else if (op.equals("getEnvironment"))
                    return env.clone();
                else if (op.equals("hashCode"))
                    return System.identityHashCode(proxy);
                else if (op.equals("equals"))
                    return proxy == args[0];
                else if (op.equals("toString"))
                    return "host naming context";
                else if (!op.equals("close"))
                    throw new OperationNotSupportedException(op);
                return null;
            }
        };
        return (Context) Proxy.newProxyInstance(Naming.class.getClassLoader(), new Class[] {Context.class}, h);
    }

    static Object lookup(String name) throws NameNotFoundException
    {
        Object o = (name != null) ? bindings.get(name) : null;
        if (o == null && name != null && name.startsWith("java:/") && name.length() > 6 && Host.autoBindDataSources())
            o = Host.bindDataSource(name.substring(6));
        if (o == null)
            throw new NameNotFoundException(name);
        return o;
    }

    static void bind(String name, Object o)
    {
        bindings.put(name, o);
    }

    static Object bound(String name)
    {
        return bindings.get(name);
    }
}
