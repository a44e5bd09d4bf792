// Stand-in for Amazon Cognito Identity (cognito-identity.eu-central-1.amazonaws.com), the sign-in
// service that gives the app's S3 uploads their AWS credentials (network/S3 through the AWS SDK's
// CognitoCachingCredentialsProvider). A plain stand-in that lets the SDK's two unauthenticated
// calls run: GetId gives a new identity of the pool, GetCredentialsForIdentity gives a known
// identity the access key that the local S3 (s3rver) accepts. Both are POST / with the operation in
// X-Amz-Target (AWS JSON 1.1); errors answer {__type, message} as the service does.
const crypto = require('crypto');
const { store } = require('../lib');

const REGION = 'eu-central-1';
// s3rver accepts SigV4 requests signed with this key only (its default account).
const ACCESS_KEY = 'S3RVER';
const SECRET_KEY = 'S3RVER';

const error = (type, message) => ({ status: 400, body: { __type: type, message } });

const operations = {
  GetId: (body) => {
    if (!body.IdentityPoolId) return error('InvalidParameterException', 'IdentityPoolId is required');
    const identityId = `${REGION}:${crypto.randomUUID()}`;
    store.table('cognitoIdentities')[identityId] = { identityId, poolId: body.IdentityPoolId, created: new Date().toISOString() };
    store.save();
    return { IdentityId: identityId };
  },
  GetCredentialsForIdentity: (body) => {
    if (!store.table('cognitoIdentities')[body.IdentityId]) {
      return error('ResourceNotFoundException', `Identity '${body.IdentityId}' not found.`);
    }
    return {
      IdentityId: body.IdentityId,
      Credentials: {
        AccessKeyId: ACCESS_KEY,
        SecretKey: SECRET_KEY,
        SessionToken: crypto.randomBytes(24).toString('base64'),
        // seconds since the epoch, an hour from now
        Expiration: Math.floor(Date.now() / 1000) + 3600,
      },
    };
  },
};

exports.routes = [
  { method: 'POST', path: '/', auth: 'none', handle: (req) => {
    const operation = operations[String(req.headers['x-amz-target'] || '').replace(/^AWSCognitoIdentityService\./, '')];
    if (!operation) return error('UnknownOperationException', `Unknown operation ${req.headers['x-amz-target']}`);
    return operation(req.body || {});
  } },
];
