// Stand-in for Branch's link service (api2.branch.io), a deep-link service the Branch SDK reaches
// (answered by the backend stand-in's server, see ../server.js). Plain: the SDK's session starts
// (install, open) and short links (HashtagAddMemberInviteActivity's invite links when the backend
// invites are off). A short link keeps its link data; a session opened from that link (the SDK
// sends its link_click_id as link_identifier) gets the data back as its referring parameters,
// which MainActivity follows ($deeplink_path). What a browser does with a short link (Branch
// redirects to the app's URI scheme + $deeplink_path, with ?link_click_id=) is a run's part:
// GET /v1/url?url= gives it the link's data, as Branch's API reads a link.
const crypto = require('crypto');
const { store, ApiError } = require('../lib');

const LINK_HOST = 'https://sybevex.app.link/';
// Table branchLinks: code → {code, url, data (object), feature, channel, tags, alias, created}
const table = () => store.table('branchLinks');
const json = (value) => {
  try { return typeof value === 'string' ? JSON.parse(value) : (value || {}); } catch (e) { return {}; }
};

// install or open: a new session; its referring parameters come from the clicked link, if any.
const session = (first) => (req) => {
  const body = req.body || {};
  const link = table()[body.link_identifier];
  const data = link
    ? { ...link.data, '~feature': link.feature, '~channel': link.channel, '~referring_link': link.url, '+clicked_branch_link': true, '+is_first_session': first }
    : { '+clicked_branch_link': false, '+is_first_session': first };
  const id = crypto.randomBytes(8).toString('hex');
  return { session_id: id, identity_id: body.identity_id || id, device_fingerprint_id: body.device_fingerprint_id || id,
    randomized_bundle_token: body.randomized_bundle_token || id, randomized_device_token: body.randomized_device_token || id,
    link: LINK_HOST + '?%24identity_id=' + id, data: JSON.stringify(data) };
};

exports.routes = [
  { method: 'POST', path: '/v1/install', auth: 'none', handle: session(true) },
  { method: 'POST', path: '/v1/open', auth: 'none', handle: session(false) },

  // A short link with the given link data (`data`, a JSON string or object, holds $deeplink_path
  // and the app's own keys).
  { method: 'POST', path: '/v1/url', auth: 'none', handle: (req) => {
    const body = req.body || {};
    if (!body.branch_key) throw new ApiError(400, 'no_branch_key', 'Missing branch_key', 'branch_key is required');
    const code = body.alias || crypto.randomBytes(6).toString('base64url').replace(/[-_]/g, 'x');
    const link = { code, url: LINK_HOST + code, data: json(body.data), feature: body.feature || '', channel: body.channel || '',
      tags: body.tags || [], created: new Date().toISOString() };
    table()[code] = link;
    store.save();
    return { url: link.url };
  } },

  // A short link's data: ?url=<short link>&branch_key=...
  { method: 'GET', path: '/v1/url', auth: 'none', handle: (req) => {
    const url = req.query.get('url') || '';
    const link = url.startsWith(LINK_HOST) && table()[url.slice(LINK_HOST.length)];
    if (!link) throw new ApiError(404, 'link_not_found', 'Link not found', url);
    return { url: link.url, data: { ...link.data, '~id': link.code }, feature: link.feature, channel: link.channel, tags: link.tags };
  } },
];
