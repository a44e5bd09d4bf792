// Part of the stand-in for the app's JSON:API backend (see ../server.js): the invites API. A group
// member creates an invite link to a group (BackendInvite.create: `invites.create` → `invites.url`)
// to share by SMS, e-mail or as a link, or has the backend mail one to an address
// (BackendInviteByEmail: `invites.create-by-email`); whoever opens the link accepts it
// (BackendInvite.accept → `invites.invites`) and joins the group on Parse, as the real backend does.
// The link is the app's own backend invite link: sybevex://backend + the invite's accept path,
// which MainActivity accepts (before login it is kept until the user has logged in).
const { store, ApiError, doc, parse, mail, nextId, userName } = require('../lib');

// Table invites: id → {id, groupParseId, shareMethod, email?, invitedBy (name), invitedById, created, acceptedBy: [userId]}
const table = () => store.table('invites');
const acceptPath = (id) => `/api/invites/v1/invites/${id}/accept`;
const url = (id) => 'sybevex://backend' + acceptPath(id);
const pointer = (objectId) => ({ __type: 'Pointer', className: '_User', objectId });

// The group (Parse Hashtag) with its members' ids: owner, admins and sharedWith, as Hashtag.members().
async function group(groupParseId) {
  if (typeof groupParseId !== 'string' || !/^\w+$/.test(groupParseId)) throw new ApiError(422, 'invalid_group', 'Invalid group', 'groupParseId is required');
  const found = await parse('GET', '/classes/Hashtag?' + new URLSearchParams({ where: JSON.stringify({ objectId: groupParseId }) }));
  const hashtag = found.results[0];
  if (!hashtag) throw new ApiError(404, 'group_not_found', 'Group not found', groupParseId);
  const ids = [hashtag.createdBy, ...(hashtag.admins || []), ...(hashtag.sharedWith || [])].filter(Boolean).map((u) => u.objectId);
  hashtag.memberIds = [...new Set(ids)];
  return hashtag;
}

const attributesOf = (req, type) => {
  const data = req.body && req.body.data;
  if (!data || data.type !== type || !data.attributes) throw new ApiError(422, 'invalid_document', 'Invalid document', `a ${type} resource is required`);
  return data.attributes;
};

// A new invite of the user to a group the user is a member of.
async function create(req, groupParseId, fields) {
  const hashtag = await group(groupParseId);
  if (!hashtag.memberIds.includes(req.user.objectId)) throw new ApiError(403, 'not_a_member', 'Forbidden', 'Only members invite to a group');
  const id = nextId(table());
  const invite = { id, groupParseId, ...fields, groupName: hashtag.name, invitedBy: userName(req.user), invitedById: req.user.objectId,
    created: new Date().toISOString(), acceptedBy: [] };
  table()[id] = invite;
  store.save();
  return invite;
}

// An address the stand-in can't mail: not local@domain.tld, or in a domain that never resolves
// (RFC 6761: .invalid, .localhost).
const mailable = (email) => typeof email === 'string' && /^[^@\s]+@[^@\s]+\.[a-z]{2,}$/i.test(email) && !/\.(invalid|localhost)$/i.test(email);

exports.routes = [
  { method: 'POST', path: '/api/invites/v1/invites', handle: async (req) => {
    const { shareMethod, groupParseId } = attributesOf(req, 'invites.create');
    if (!['sms', 'email', 'link'].includes(String(shareMethod).toLowerCase())) throw new ApiError(422, 'invalid_share_method', 'Invalid share method', String(shareMethod));
    const invite = await create(req, groupParseId, { shareMethod });
    return { status: 201, body: doc({ type: 'invites.url', id: invite.id, attributes: { url: url(invite.id) }, links: { self: `/api/invites/v1/invites/${invite.id}` } }) };
  } },

  // The backend mails the link itself; an address it can't mail is refused with REJECTED_EMAIL.
  { method: 'POST', path: '/api/invites/v2/invites', handle: async (req) => {
    const { email, groupParseId } = attributesOf(req, 'invites.create-by-email');
    if (!mailable(email)) throw new ApiError(422, 'REJECTED_EMAIL', 'Rejected e-mail address', `can't mail ${email}`);
    const invite = await create(req, groupParseId, { shareMethod: 'email', email });
    mail(email, `${invite.invitedBy} invited you to ${invite.groupName} on Sybevex`,
      `Hi, ${invite.invitedBy} is inviting you to the private group ${invite.groupName} on Sybevex.\n\n` +
      `Tap the link to accept the invitation and to see the photos:\n${url(invite.id)}\n`);
    return { status: 201, body: doc({ type: 'invites.create-by-email', id: invite.id, attributes: { email, groupParseId } }) };
  } },

  // Joins the user to the invite's group (sharedWith), records the activity the members see and
  // pushes it to them (muted members and the joining user left out, as the app's own pushes).
  { method: 'POST', path: '/api/invites/v1/invites/:id/accept', handle: async (req) => {
    const invite = table()[req.params.id];
    if (!invite) throw new ApiError(404, 'invite_not_found', 'Invite not found', req.params.id);
    const hashtag = await group(invite.groupParseId);
    const me = req.user.objectId;
    if (!hashtag.memberIds.includes(me)) {
      await parse('PUT', `/classes/Hashtag/${hashtag.objectId}`, { sharedWith: { __op: 'AddUnique', objects: [pointer(me)] } });
      const content = `${userName(req.user)} joined ${hashtag.name}`;
      await parse('POST', '/classes/Activities', { type: 'joinedHashtag', content, fromUser: pointer(me),
        hashtag: { __type: 'Pointer', className: 'Hashtag', objectId: hashtag.objectId }, toUsers: [...hashtag.memberIds, me].map(pointer) });
      const muted = (hashtag.mutedPushNotifications || []).map((u) => u.objectId);
      const users = hashtag.memberIds.filter((id) => !muted.includes(id));
      if (users.length) await parse('POST', '/functions/push', { users, alert: { alert: content, sound: 'default', 'content-available': 1, badge: 'Increment' } });
      invite.acceptedBy.push(me);
      store.save();
    }
    return doc({ type: 'invites.invites', id: invite.id,
      attributes: { groupName: hashtag.name, groupParseId: hashtag.objectId, invitedBy: invite.invitedBy },
      links: { self: `/api/invites/v1/invites/${invite.id}` } });
  } },
];
