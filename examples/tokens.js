// Impersonation tokens (after domain.js): a request whose call context carries a user's token
// ("impusr"/"imptok", as the API's client sends a token from the engine's unified login) runs as
// that user. The tokens below are sent in turn on this one thread; each is good for one request.
load("examples/lib.js");
var t = Packages.com.fentanix.apiimpl.transport;
var engine = Packages.com.fentanix.apiimpl.util.ApiToEngineBridge.getEngineRunnable();

/** A call context carrying the user name and one-time password of a token. */
function withToken(user, password) {
  var ccc = new t.ClientCallContext();
  ccc.putParam("impusr", user);
  ccc.putParam("imptok", password);
  return ccc;
}

/** A new token for the user: its user name and one-time password. */
function token(user) {
  var tok = engine.newUniToken(user);
  return [tok.getUnifUsername(), new java.lang.String(tok.getOneTimePassword())];
}

/** Sends a getUserName request with the token and prints whom it answered as, or the engine's error. */
function ask(label, tok) {
  try {
    print(label + ": answered as " + host.call(function (c) { return c.getRequestBroker().getUserName(withToken(tok[0], tok[1])); }));
  } catch (e) {
    expectError(label, function () { throw e; });
  }
}

var carol = token("carol");
var bob = token("bob");
ask("carol's token", carol);
ask("bob's token", bob);
ask("bob's token again", bob);
// carol's token with one character of its password changed
var forged = carol[1].substring(0, 20) + (carol[1].charAt(20) == "A" ? "B" : "A") + carol[1].substring(21);
ask("a forged token", [carol[0], forged]);
