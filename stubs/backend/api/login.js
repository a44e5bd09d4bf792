// Part of the stand-in for the app's JSON:API backend (see ../server.js): the login API, a plain
// sign-in stand-in for the organisations' logins (their web sign-in pages and the BankID app are
// not rebuilt). For an e-mail it answers the login options (BackendLogin.loginOptions): password
// login, or the organisation of data.json whose member it is. Initiating that option starts a login
// process (LoginOptions.postInitiate): through the organisation's web sign-in page and a callback
// URL (LoginWebviewActivity), or through the BankID app when the device has it (LoginBankIdActivity,
// which polls). Completing it (IntegrationLogin) answers a Parse session token of the member's
// Parse user, created with the master key when new.
const crypto = require('crypto');
const { store, ApiError, doc, parse } = require('../lib');
const organisations = require('../data.json').organisations;

const CALLBACK_URL = 'https://backend.app.example/login/v1/callback';
const random = () => crypto.randomBytes(12).toString('hex');
// Table loginProcesses: id → {id, org, email, callbackUrl, loginUrl, sessionId, autoStartToken,
// signed}; a process ends when its login completes.
const processes = () => store.table('loginProcesses');
const memberOf = (org, email) => org.members.find((m) => m.email === email);

const option = (org, email) => ({
  type: 'login.options', id: org.id,
  attributes: { orgName: org.name, providerName: org.providerName },
  relationships: { initiate: { links: {
    related: `/api/login/v1/organisations/${org.id}/initiate?email=${encodeURIComponent(email)}` } } },
});

const processResource = (p) => {
  const org = organisations.find((o) => o.id === p.org);
  return {
    type: 'login.process', id: p.id,
    attributes: { orgName: org.name, providerName: org.providerName, loginUrl: p.loginUrl, callbackUrl: p.callbackUrl, sessionId: p.sessionId },
    relationships: { login: { links: { related: `/api/login/v1/processes/${p.id}/complete` } } },
  };
};

const attributes = (req) => (req.body && req.body.data && req.body.data.attributes) || {};

// The member's Parse user (username = e-mail), created with names and a random password when new.
async function parseUserOf(member) {
  const where = encodeURIComponent(JSON.stringify({ username: member.email }));
  const found = await parse('GET', `/users?where=${where}&limit=1`);
  if (found.results.length) return found.results[0];
  return parse('POST', '/users', {
    username: member.email, email: member.email, password: random(),
    firstName: member.firstName, lastName: member.lastName, name: `${member.firstName} ${member.lastName}`,
  });
}

exports.routes = [
  // ?email=: the organisations the address is a member of; password login when there is none.
  { method: 'GET', path: '/api/login/v1/options', auth: 'none', handle: (req) => {
    const email = (req.query.get('email') || '').trim().toLowerCase();
    if (!email) throw new ApiError(400, 'email_missing', 'E-mail missing', 'the email parameter is required');
    const options = organisations.filter((o) => memberOf(o, email)).map((o) => option(o, email));
    return doc({
      type: 'login.email-options', id: email,
      attributes: { hasPasswordLogin: options.length === 0 },
      relationships: { options: { data: options.map((o) => ({ type: o.type, id: o.id })) } },
    }, { included: options });
  } },

  // Body login.initiate-request {hasBankId}: the BankID app logs in when the organisation uses
  // BankID and the device has the app; otherwise the organisation's web sign-in page does.
  { method: 'POST', path: '/api/login/v1/organisations/:org/initiate', auth: 'none', handle: (req) => {
    const org = organisations.find((o) => o.id === req.params.org);
    const email = (req.query.get('email') || '').toLowerCase();
    if (!org) throw new ApiError(404, 'not_found', 'Not found', `no organisation ${req.params.org}`);
    if (!memberOf(org, email)) throw new ApiError(403, 'not_a_member', 'Not a member', `${email} is no member of ${org.name}`);
    const p = { id: random(), org: org.id, email, signed: false };
    if (org.provider === 'bankid' && attributes(req).hasBankId === true) {
      Object.assign(p, { sessionId: random(), autoStartToken: random() });
      p.loginUrl = `bankid:///?autostarttoken=${p.autoStartToken}&redirect=null`;
    } else {
      p.callbackUrl = CALLBACK_URL;
      p.loginUrl = `${org.loginUrl}?redirect_uri=${encodeURIComponent(CALLBACK_URL)}&state=${p.id}`;
    }
    processes()[p.id] = p;
    store.save();
    return doc(processResource(p));
  } },

  // Body login.request {installationId, callbackUrl, sessionId}. A web login completes with the
  // URL the sign-in page sent the WebView to (this process's state and the page's code); a BankID
  // login with the process's sessionId, once the app has signed (409 until then, and the app polls).
  { method: 'POST', path: '/api/login/v1/processes/:id/complete', auth: 'none', handle: async (req) => {
    const p = processes()[req.params.id];
    if (!p) throw new ApiError(404, 'not_found', 'Not found', 'no such login (or already completed)');
    const { callbackUrl, sessionId } = attributes(req);
    if (p.sessionId) {
      if (sessionId !== p.sessionId) throw new ApiError(400, 'invalid_session', 'Invalid session', 'sessionId does not match the login');
      if (!p.signed) throw new ApiError(409, 'login_pending', 'Login pending', 'waiting for the BankID app');
    } else {
      const url = callbackUrl && callbackUrl.startsWith(p.callbackUrl) ? new URL(callbackUrl) : null;
      if (!url || url.searchParams.get('state') !== p.id || !url.searchParams.get('code')) {
        throw new ApiError(400, 'invalid_callback', 'Invalid callback', 'the callback URL carries no code for this login');
      }
    }
    const org = organisations.find((o) => o.id === p.org);
    const user = await parseUserOf(memberOf(org, p.email));
    const session = await parse('POST', '/loginAs', { userId: user.objectId });
    delete processes()[p.id];
    store.save();
    return doc({ type: 'login.response', id: user.objectId, attributes: { sessionToken: session.sessionToken } });
  } },

  // For tests and runs only (master key): plays the BankID app signing the login it was started
  // for, by the autostarttoken of the bankid:// URL the app opened.
  { method: 'PUT', path: '/stub/login/v1/bankid/:autoStartToken', auth: 'master', handle: (req) => {
    const p = Object.values(processes()).find((x) => x.autoStartToken === req.params.autoStartToken);
    if (!p) throw new ApiError(404, 'not_found', 'Not found', 'no BankID login with this autostarttoken');
    p.signed = true;
    store.save();
    return doc({ type: 'stub.bankid-signature', id: p.sessionId, attributes: { signed: true } });
  } },
];
