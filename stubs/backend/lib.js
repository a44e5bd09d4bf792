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

module.exports = { JSON_API, store, ApiError, doc };
