// Part of the stand-in for the app's JSON:API backend (see server.js): what the API modules in
// api/ share: the storage, JSON:API documents and errors.
const fs = require('fs');
const path = require('path');

const JSON_API = 'application/vnd.api+json';

// Storage: one JSON file of named tables (objects keyed by id), written whole after each change.
const STORE_FILE = path.join(process.env.RUN_DIR || '/tmp/sybevex-local', 'backend.json');
const data = fs.existsSync(STORE_FILE) ? JSON.parse(fs.readFileSync(STORE_FILE, 'utf8')) : {};
const store = {
  table: (name) => (data[name] = data[name] || {}),
  save: () => {
    fs.writeFileSync(STORE_FILE + '.tmp', JSON.stringify(data, null, 1));
    fs.renameSync(STORE_FILE + '.tmp', STORE_FILE);
  },
};

// The next free id of a table whose ids are counted up from 1.
const nextId = (table) => String(Math.max(0, ...Object.keys(table).map(Number)) + 1);

// How the backend names a Parse user to others: the full name, else first and last, else the username.
const userName = (user) => user.name || [user.firstName, user.lastName].filter(Boolean).join(' ') || user.username;

// Errors answer a JSON:API document with `errors` (status, code, title, detail).
class ApiError extends Error {
  constructor(status, code, title, detail) {
    super(title);
    Object.assign(this, { status, code, title, detail });
  }
}

// A JSON:API document: data is one resource ({type, id, attributes, relationships, links}), an
// array of them or null; links are relative paths (the app puts its host in front).
const doc = (data, extra = {}) => ({ data, ...extra });

// The local Parse server, as the real backend reaches the app's Parse data: REST with the master
// key (or, given one, a user's session token). Answers the parsed JSON; a Parse error throws.
const PARSE_URL = process.env.PARSE_URL || 'http://127.0.0.1:1337/parse';
async function parse(method, route, body, sessionToken) {
  const headers = { 'X-Parse-Application-Id': process.env.PARSE_APP_ID || 'sybevex', 'Content-Type': 'application/json' };
  if (sessionToken) headers['X-Parse-Session-Token'] = sessionToken;
  else headers['X-Parse-Master-Key'] = process.env.PARSE_MASTER_KEY || 'sybevex-master-key';
  const res = await fetch(PARSE_URL + route, { method, headers, body: body === undefined ? undefined : JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new ApiError(res.status >= 500 ? 502 : 400, 'parse_' + json.code, 'Parse error', json.error);
  return json;
}

// What the backend would send out: mails and pushes, each one JSON line in RUN_DIR.
const RUN_DIR = process.env.RUN_DIR || '/tmp/sybevex-local';
const record = (file, line) => fs.appendFileSync(path.join(RUN_DIR, file), JSON.stringify({ at: new Date().toISOString(), ...line }) + '\n');
const mail = (to, subject, text) => record('mail.jsonl', { from: 'backend', to, subject, text });

// Tells users of something that happened in a backend API (calendar, schedule, presence, ...):
// one notification each in table notifications ({userId, created, isRead, title, body, view,
// link, ...: the attributes of the app's `notifications` resource}), which the notifications API
// lists, and the push it would send (push.jsonl: users and {title, body, view, link}).
function notify(userIds, attributes) {
  const table = store.table('notifications');
  const created = new Date().toISOString();
  for (const userId of userIds) {
    const id = nextId(table);
    table[id] = { id, userId, created, isRead: false, ...attributes };
  }
  store.save();
  if (userIds.length) record('push.jsonl', { from: 'backend', users: userIds, alert: { title: attributes.title, body: attributes.body, view: attributes.view, link: attributes.link } });
}

module.exports = { JSON_API, store, ApiError, doc, parse, mail, notify, nextId, userName };
