package com.fentanix.apiimpl.core;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * A user name and password that log in through a JAAS configuration entry.
 */
public class UserPasswordToken {

    private final String userName;
    private final String password;
    private final String configurationName;

    /**
     * @param configurationName the name of the JAAS configuration entry to log in with
     */
    public UserPasswordToken(String userName, String password, String configurationName) {
        this.userName = userName;
        this.password = password;
        this.configurationName = configurationName;
    }

    /**
     * Logs in with the name and password.
     *
     * @return the authenticated subject
     * @throws EngineRuntimeException E_NOT_AUTHENTICATED if the login fails
     */
    public Subject getSubject() {
        CallbackHandler handler = new CallbackHandler() {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof NameCallback)
                        ((NameCallback) callbacks[i]).setName(userName);
                    else if (callbacks[i] instanceof PasswordCallback)
                        ((PasswordCallback) callbacks[i]).setPassword(password == null ? null : password.toCharArray());
                    else
                        throw new UnsupportedCallbackException(callbacks[i]);
                }
            }
        };
        try {
            LoginContext lc = new LoginContext(configurationName, new Subject(), handler);
            lc.login();
            return lc.getSubject();
        } catch (LoginException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_NOT_AUTHENTICATED, new Object[] { userName });
        }
    }
}
