package com.fentanix.engine.unified;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.util.ApiToEngineBridge;
import com.fentanix.apiimpl.util.UniBinaryKeyGen;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.engine.EngineWorld;

import host.Host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * A server signs a short-lived login token for a user with a shared key; the receiving server
 * accepts it once, within its time to live, and only with the same key.
 */
public class UniBinaryImplTest {

    static {
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    private static final byte[] KEY = "shared-secret-of-the-servers".getBytes(StandardCharsets.UTF_8);

    private static UniBinaryKeyGen keys(byte[] key) {
        return new UniBinaryKeyGen() {
            public byte[] generateKey(String seed) { return key; }
            public long getAuthTokenTTL() { return 60_000; }
        };
    }

    private static void refused(Executable r) {
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, r);
        assertEquals(ExceptionCode.E_NOT_AUTHENTICATED, e.getExceptionCode());
    }

    @Test
    public void aTokenIsAcceptedOnceForItsUser() {
        char[] token = new UniBinaryImpl("björn").generateToken(KEY);
        UniBinaryImpl received = new UniBinaryImpl(token, KEY);
        assertEquals("björn", received.getUsername());
        assertEquals(1, received.getVersion());
        // a replay of the same token
        refused(() -> new UniBinaryImpl(token, keys(KEY), 0));
    }

    @Test
    public void forgedLateOrMalformedTokensAreRefused() {
        refused(() -> new UniBinaryImpl(new UniBinaryImpl("bob").generateToken(KEY),
            "another-key-entirely".getBytes(StandardCharsets.UTF_8)));

        // another user's name put into a signed token
        byte[] raw = Base64.getDecoder().decode(new String(new UniBinaryImpl("bob").generateToken(KEY)));
        raw[25] = 'r';
        refused(() -> new UniBinaryImpl(Base64.getEncoder().encodeToString(raw).toCharArray(), KEY));

        // two minutes old for a one minute time to live; a receiver whose clock is that far
        // behind takes it
        char[] late = new UniBinaryImpl("bob").generateToken(KEY, -120_000);
        refused(() -> new UniBinaryImpl(late, keys(KEY), 0));
        char[] late2 = new UniBinaryImpl("bob").generateToken(KEY, -120_000);
        assertEquals("bob", new UniBinaryImpl(late2, keys(KEY), -120_000).getUsername());

        // a token from the future is as late as one from the past
        refused(() -> new UniBinaryImpl(new UniBinaryImpl("bob").generateToken(KEY, 120_000), KEY));

        // no token without a user and a key of at least 8 bytes
        assertNull(new UniBinaryImpl("").generateToken(KEY));
        assertNull(new UniBinaryImpl("bob").generateToken(new byte[7]));
    }

    /** A call context carrying a new token of the user, as the API's client sends one. */
    private static ClientCallContext token(String user) {
        UniToken t = ApiToEngineBridge.getEngineRunnable().newUniToken(user);
        ClientCallContext ccc = new ClientCallContext();
        ccc.putParam("impusr", t.getUnifUsername());
        ccc.putParam("imptok", new String(t.getOneTimePassword()));
        return ccc;
    }

    @Test
    public void tokensSentInTurnOnOneThreadEachAnswerOnceAsTheirUser() throws Exception {
        EngineWorld w = EngineWorld.get();
        assertTrue(Host.call(w.admin, c -> c.getRequestBroker().getUserName(token("carol"))).startsWith("uid=carol,"));
        ClientCallContext bob = token("bob");
        assertTrue(Host.call(w.admin, c -> c.getRequestBroker().getUserName(bob)).startsWith("uid=bob,"));
        refused(() -> Host.call(w.admin, c -> c.getRequestBroker().getUserName(bob)));
    }
}
