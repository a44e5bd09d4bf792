// Local Parse Server for runs and tests, in place of the app's hosted Parse backend: the real
// parse-server (npm 9.10.0) on PostgreSQL 15, mounted at /parse on 127.0.0.1:1337, with the
// stand-in cloud code in cloud/main.js. Started by ../start.sh (cwd = RUN_DIR); env overrides below.
const path = require('path');
const fs = require('fs');
const express = require('express');
const { ParseServer } = require('parse-server');

const PORT = parseInt(process.env.PARSE_PORT || '1337', 10);
const HOST = process.env.PARSE_HOST || '127.0.0.1';
const MOUNT = '/parse';
const SERVER_URL = `http://${HOST}:${PORT}${MOUNT}`;

// Files in ./files of the cwd (the default files adapter is GridFS, MongoDB only). The hosted
// server's file storage is the app's S3 bucket, where the app uploads the media of its posts itself
// (network/Upload) and names them in Photo rows: a file whose name lacks the random prefix this
// server gives the files it stores is the bucket's.
function filesAdapter() {
  const adapter = new (require('@parse/fs-files-adapter'))({ filesSubDirectory: '' });
  const bucket = `${process.env.S3_ENDPOINT || 'http://127.0.0.1:4568'}/sybevex-frankfurt-images/`;
  const local = adapter.getFileLocation.bind(adapter);
  adapter.getFileLocation = (config, filename) =>
    (/^[0-9a-f]{32}_/.test(filename) ? local(config, filename) : bucket + encodeURIComponent(filename));
  return adapter;
}

const config = {
  appId: process.env.PARSE_APP_ID || 'sybevex',
  clientKey: process.env.PARSE_CLIENT_KEY || 'sybevex-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'sybevex-master-key',
  maintenanceKey: process.env.PARSE_MAINTENANCE_KEY || 'sybevex-maintenance-key', // required since 7.x
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parsepw@127.0.0.1:5433/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL: SERVER_URL,
  publicServerURL: process.env.PARSE_PUBLIC_SERVER_URL || SERVER_URL,   // file URLs handed to the app
  filesAdapter: filesAdapter(),
  // What an app on Android SDK 1.17 needs from parse-server 9:
  allowClientClassCreation: true,   // the app's first save of a class creates it
  enforcePrivateUsers: false,       // users are looked up by username before login
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  // Password reset needs appName + publicServerURL + a mail adapter: this one sends nothing and
  // appends each mail as a JSON line to ./mail.jsonl, where a run can read the link.
  appName: process.env.PARSE_APP_NAME || 'Sybevex',
  emailAdapter: {
    sendMail: async (mail) => {
      fs.appendFileSync(path.join(process.cwd(), 'mail.jsonl'), JSON.stringify({ at: new Date().toISOString(), ...mail }) + '\n');
    },
  },
  logLevel: process.env.PARSE_LOG_LEVEL || 'info',
  logsFolder: path.join(process.cwd(), 'logs'),
  verifyServerUrl: false,
};

async function main() {
  const app = express();
  const server = new ParseServer(config);
  await server.start();                 // connects to Postgres, creates the system tables, loads cloud code
  app.use(MOUNT, server.app);
  const http = app.listen(PORT, HOST, () => console.log(`parse-server listening on ${SERVER_URL}`));
  const stop = async () => {
    http.close();
    try { await server.handleShutdown(); } catch (e) { /* shutting down anyway */ }
    process.exit(0);
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}
main().catch((e) => { console.error('startup failed:', e); process.exit(1); });
