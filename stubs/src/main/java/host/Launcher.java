/*
 * Stands in for the application server's start: sets the host up and deploys the engine's
 * connector (Host.deploy), prints what the engine reported at its start and stays up until the
 * process is stopped, when it undeploys the connector. A failed start ends the process.
 * With "-user <name> -password <password> -script <file.js>" (-script may repeat) it runs the
 * scripts as that caller instead of staying up (host.Script), and ends: 0 when they all ran.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Launcher
{
    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("java.naming.factory.initial") == null)
            System.setProperty("java.naming.factory.initial", "org.jboss.as.naming.InitialContextFactory");
        Runtime.getRuntime().addShutdownHook(new Thread("host shutdown")
        {
            public void run()
            {
                Host.undeploy();
            }
        });
        try
        {
            Host.deploy();
        }
        catch (Throwable t)
        {
            // the host's services keep the process alive: a failed start ends it
            t.printStackTrace();
            System.exit(1);
        }
        for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(Host.startupContext()).entrySet())
            System.out.println(e.getKey() + ": " + e.getValue());
        String user = null;
        String password = null;
        List<String> scripts = new ArrayList<String>();
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("-user"))
                user = args[i + 1];
            else if (args[i].equals("-password"))
                password = args[i + 1];
            else if (args[i].equals("-script"))
                scripts.add(args[i + 1]);
        }
        if (scripts.isEmpty())
            Thread.currentThread().join();
        int status = 0;
        try
        {
            for (String script : scripts)
                Script.run(Host.login(user, password), script);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }
}
