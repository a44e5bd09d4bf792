// Stand-in for the app's JSON:API backend (hosts backend.example, backend.service.example,
// backend.app.example, backend.schedule.example, all answered here on 127.0.0.1:443 with the
// test-only certificate in tls/). Plain node https, no packages. This file is the base: routing,
// auth and the answers; lib.js holds storage, documents and errors; each API is a module in api/
// that exports its routes.
// Usage: node server.js (started by ../start.sh). Env: BACKEND_HOST (127.0.0.1), BACKEND_PORT (443),
// RUN_DIR (storage: RUN_DIR/backend.json), PARSE_URL (http://127.0.0.1:1337/parse), PARSE_APP_ID,
// PARSE_CLIENT_KEY, PARSE_MASTER_KEY (as the local Parse server's).
const https = require('https');
const fs = require('fs');
const path = require('path');

const HOST = process.env.BACKEND_HOST || '127.0.0.1';
const PORT = parseInt(process.env.BACKEND_PORT || '443', 10);
const PARSE_URL = process.env.PARSE_URL || 'http://127.0.0.1:1337/parse';
const PARSE_APP_ID = process.env.PARSE_APP_ID || 'sybevex';
const PARSE_CLIENT_KEY = process.env.PARSE_CLIENT_KEY || 'sybevex-client-key';
const PARSE_MASTER_KEY = process.env.PARSE_MASTER_KEY || 'sybevex-master-key';
const { ApiError, JSON_API } = require('./lib');

// Routes of every module in api/: { method, path ('/x/:id/y'), auth, handle(req) → document }.
// auth: 'user' (default; req.user is the Parse user of the Bearer session token), 'none', or
// 'master' (X-Parse-Master-Key must be the Parse master key: for tests and runs, never the app).
// handle may answer {status, body, type}: a Buffer body goes out as is, with that content type;
// req.rawBytes is the request body as sent (a multipart body is not parsed as JSON).
const routes = [];
for (const file of fs.readdirSync(path.join(__dirname, 'api')).filter((f) => f.endsWith('.js')).sort()) {
  for (const route of require(path.join(__dirname, 'api', file)).routes) {
    const names = [];
    const re = new RegExp('^' + route.path.replace(/:(\w+)/g, (_, n) => { names.push(n); return '([^/]+)'; }) + '$');
    routes.push({ auth: 'user', ...route, re, names });
  }
}

// The user of a Parse session token, as the Parse server knows it (GET users/me).
async function parseUser(token) {
  const res = await fetch(PARSE_URL + '/users/me', { headers: {
    'X-Parse-Application-Id': PARSE_APP_ID, 'X-Parse-Client-Key': PARSE_CLIENT_KEY, 'X-Parse-Session-Token': token } });
  return res.ok ? res.json() : null;
}

async function authorize(route, req) {
  if (route.auth === 'none') return;
  if (route.auth === 'master') {
    if (req.headers['x-parse-master-key'] !== PARSE_MASTER_KEY) throw new ApiError(403, 'forbidden', 'Forbidden', 'needs the master key');
    return;
  }
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  req.user = m ? await parseUser(m[1]) : null;
  if (!req.user) throw new ApiError(401, 'unauthorized', 'Unauthorized', 'a valid session token is required');
  req.sessionToken = m[1];
}

async function handle(req) {
  const url = new URL(req.url, 'https://' + (req.headers.host || 'backend.example'));
  req.path = url.pathname;
  req.query = url.searchParams;
  let route, match;
  for (const r of routes) {
    if (r.method === req.method && (match = r.re.exec(req.path))) { route = r; break; }
  }
  if (!route) throw new ApiError(404, 'not_found', 'Not found', `${req.method} ${req.path}`);
  req.params = Object.fromEntries(route.names.map((n, i) => [n, decodeURIComponent(match[i + 1])]));
  await authorize(route, req);
  try {
    const type = req.headers['content-type'] || '';
    req.body = !req.rawBody.length || /^multipart\//.test(type) ? null : /urlencoded/.test(type) ? new URLSearchParams(req.rawBody) : JSON.parse(req.rawBody);
  } catch (e) {
    throw new ApiError(400, 'invalid_json', 'Invalid JSON', e.message);
  }
  return route.handle(req);
}

const server = https.createServer({
  cert: fs.readFileSync(path.join(__dirname, 'tls', 'backend-cert.pem')),
  key: fs.readFileSync(path.join(__dirname, 'tls', 'backend-key.pem')),
}, (req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    req.rawBytes = Buffer.concat(chunks);
    req.rawBody = req.rawBytes.toString('utf8');
    let status = 200, body, type = JSON_API;
    try {
      const result = await handle(req);
      if (result && result.status) ({ status, body, type = JSON_API } = result); else body = result;
    } catch (e) {
      if (!(e instanceof ApiError)) { console.error(e); e = new ApiError(500, 'internal', 'Internal error', String(e)); }
      status = e.status;
      body = { errors: [{ status: String(e.status), code: e.code, title: e.title, detail: e.detail }] };
    }
    console.log(new Date().toISOString(), req.method, req.headers.host, req.url, status, req.user ? req.user.objectId : '-');
    if (body === undefined) { res.writeHead(status); res.end(); return; }
    res.writeHead(status, { 'Content-Type': type });
    res.end(Buffer.isBuffer(body) ? body : JSON.stringify(body));
  });
});

server.listen(PORT, HOST, () => console.log(`backend stand-in listening on https://${HOST}:${PORT} (pid ${process.pid})`));
for (const s of ['SIGTERM', 'SIGINT']) process.on(s, () => { server.close(); process.exit(0); });
