/*
 * Stands in for the application server's login module: it accepts the bootstrap account of the
 * site's bootstrap configuration (SecurityConfigurationUsername/Password) and nobody else, and
 * puts a HostPrincipal of that name into the Subject.
 */
package host;

import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigProperties;

import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class BootstrapLoginModule implements LoginModule
{
    private Subject subject;
    private CallbackHandler handler;
    private HostPrincipal principal;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
    {
        this.subject = subject;
        this.handler = handler;
    }

    public boolean login() throws LoginException
    {
        NameCallback name = new NameCallback("user: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try
        {
            handler.handle(new Callback[] {name, password});
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Cannot read the name and password").initCause(e);
        }
        BootstrapConfigProperties bc;
        try
        {
            bc = BootstrapConfig.getGlobalProperties();
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("No bootstrap configuration").initCause(e);
        }
        String user = bc.getSecurityConfigurationUsername();
        String pw = bc.getSecurityConfigurationPassword();
        char[] given = password.getPassword();
        if (user == null || pw == null || !user.equals(name.getName()) || given == null
            || !Arrays.equals(pw.toCharArray(), given))
            throw new FailedLoginException("Wrong name or password for " + name.getName());
        principal = new HostPrincipal(user);
        return true;
    }

    public boolean commit()
    {
        if (principal == null)
            return false;
        subject.getPrincipals().add(principal);
        return true;
    }

    public boolean abort()
    {
        principal = null;
        return true;
    }

    public boolean logout()
    {
        if (principal != null)
            subject.getPrincipals().remove(principal);
        principal = null;
        return true;
    }
}
