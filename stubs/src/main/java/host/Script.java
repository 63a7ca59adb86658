/*
 * Stands in for the application that calls the engine's connector: runs a caller's JavaScript
 * file (Rhino) once the host has started. The script sees the shell functions (print, load, ...),
 * the Java packages, and "host", this object: each of its requests runs as the logged-in caller
 * through Host.call (one connection and one transaction a request).
 */
package host;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.ObjectResponse;

import java.io.FileReader;
import java.io.Reader;

import javax.security.auth.Subject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.shell.Global;

public final class Script
{
    private final Subject subject;

    public Script(Subject subject)
    {
        this.subject = subject;
    }

    /** Runs the script file as the caller. */
    public static void run(Subject subject, String file) throws Exception
    {
        Context cx = Context.enter();
        try
        {
            Global scope = new Global(cx);
            ScriptableObject.putProperty(scope, "host", Context.javaToJS(new Script(subject), scope));
            try (Reader in = new FileReader(file))
            {
                cx.evaluateReader(scope, in, file, 1, null);
            }
        }
        finally
        {
            Context.exit();
        }
    }

    /** The same requests as another caller, authenticated by the host. */
    public Script login(String user, String password) throws Exception
    {
        return new Script(Host.login(user, password));
    }

    /** Runs the work with a connection, as the caller, in its own transaction. */
    public Object call(Host.Call<Object> work) throws Exception
    {
        return Host.call(subject, work);
    }

    /**
     * Sends the objects' pending actions and changed properties in one executeChanges request and
     * returns the objects the engine gives back; the objects' pending actions are cleared.
     */
    public EngineObjectImpl[] save(EngineObjectImpl... objects) throws Exception
    {
        ChangeRequest[] batch = new ChangeRequest[objects.length];
        for (int i = 0; i < objects.length; i++)
            batch[i] = new ChangeRequest(objects[i].getPendingActions(), objects[i].getObjectReference(), null,
                objects[i].getModifiedProperties(), null, null);
        ChangeResponse[] responses = Host.call(subject, c -> c.getRequestBroker()
            .executeChanges(new ClientCallContext(), new ExecuteChangesRequest(batch, true))).getBatch();
        EngineObjectImpl[] saved = new EngineObjectImpl[responses.length];
        for (int i = 0; i < responses.length; i++)
        {
            saved[i] = responses[i].getEngineObject();
            objects[i].clearPendingActions();
        }
        return saved;
    }

    /** Fetches the object the reference names with the filter's properties (null: the defaults). */
    public EngineObjectImpl fetch(ObjectReferenceBase reference, PropertyFilter filter) throws Exception
    {
        ObjectResponse r = Host.call(subject, c -> c.getRequestBroker().getObjects(new ClientCallContext(),
            new GetObjectRequest(new ObjectRequest[] { new ObjectRequest(reference, filter, null, null, null) })))
            .getBatch()[0];
        EngineRuntimeException e = r.getException();
        if (e != null)
            throw e;
        return r.getEngineObject();
    }
}
