// Part of the stand-in for the app's JSON:API backend (see ../server.js): the notifications API
// (BackendNotifications, models/notifications/Notification). A user's notifications are the
// backend's own (table notifications, made by lib.notify when the calendar, schedule or presence
// API tells the user of something: title, body, view, link) and those made from the Parse
// `Activities` rows whose toUsers hold the user (likes, comments, new posts, group changes, with
// the photo or group they point at; read with the master key). Listed newest first, a page at a
// time (links.next), with meta.unreadNotifications; PATCH {"readUntil": true} at a notification's
// self link marks it and every older one read and answers the new unread count.
const { store, ApiError, doc, parse, notify } = require('../lib');

const BASE = '/api/notifications/v1/notifications';
// The app asks for the next page when 10 or fewer rows are left below the last one shown.
const PAGE_SIZE = 20;

// What an Activities row of each type tells its toUsers; rows the app wrote with a sentence in
// `content` show that sentence instead (a comment's content is its text: the body).
const PHRASES = {
  like: 'likes your post', comment: 'commented on your post', newPhoto: 'posted in', addPhoto: 'added to a post in',
  joinedHashtag: 'joined', leftHashtag: 'left', newAdmin: 'became admin of', introTextUpdated: 'updated the description of',
};
const nameOf = (user) => (user && (user.name || [user.firstName, user.lastName].filter(Boolean).join(' '))) || 'Someone';
const url = (file) => (file && file.url) || null;

function fromActivity(a) {
  const group = a.hashtag && a.hashtag.name;
  const made = `${nameOf(a.fromUser)} ${PHRASES[a.type] || a.type}${group && a.type !== 'like' && a.type !== 'comment' ? ' ' + group : ''}`;
  const comment = a.type === 'comment';
  return {
    id: 'activity-' + a.objectId,
    created: a.createdAt,
    title: !comment && a.content ? a.content : made,
    body: comment ? a.content || null : null,
    photoParseId: a.photo ? a.photo.objectId : null,
    photoImage: a.photo ? url(a.photo.thumbnailFile) || url(a.photo.imageFile) : null,
    hashtagParseId: a.hashtag ? a.hashtag.objectId : null,
    actorImage: a.fromUser ? url(a.fromUser.thumbnailProfilePicture) : null,
    isRead: false,
  };
}

// Order: newest first; equal times by id, so that a page boundary is exact.
const key = (n) => n.created + ' ' + n.id;

// All of a user's notifications, newest first, each with its read state. A notification is read
// once marked so (isRead) or when it is not newer than the user's readUntil mark (table
// notificationsRead: Parse user id → key of the newest notification marked read).
async function notificationsOf(userId) {
  const own = Object.values(store.table('notifications')).filter((n) => n.userId === userId)
    .map(({ userId: _, ...n }) => n);
  const where = { toUsers: { $all: [{ __type: 'Pointer', className: '_User', objectId: userId }] } };
  const activities = (await parse('GET', '/classes/Activities?' + new URLSearchParams({
    where: JSON.stringify(where), include: 'fromUser,photo,hashtag', order: '-createdAt', limit: '1000',
  }))).results.map(fromActivity);
  const readUntil = store.table('notificationsRead')[userId] || '';
  return [...own, ...activities]
    .map((n) => ({ ...n, isRead: Boolean(n.isRead) || key(n) <= readUntil }))
    .sort((a, b) => (key(a) < key(b) ? 1 : key(a) > key(b) ? -1 : 0));   // as page[before] compares
}

const resource = ({ id, ...attributes }) => ({
  type: 'notifications', id, attributes, links: { self: `${BASE}/${encodeURIComponent(id)}` },
});
const unread = (all) => all.filter((n) => !n.isRead).length;

exports.routes = [
  // page[before]: the key of the last notification of the page before (from links.next).
  { method: 'GET', path: BASE, handle: async (req) => {
    const all = await notificationsOf(req.user.objectId);
    const before = req.query.get('page[before]');
    const rest = before ? all.filter((n) => key(n) < before) : all;
    const page = rest.slice(0, PAGE_SIZE);
    const next = rest.length > PAGE_SIZE ? `${BASE}?${new URLSearchParams({ 'page[before]': key(page[page.length - 1]) })}` : null;
    return doc(page.map(resource), { links: { self: BASE, next }, meta: { unreadNotifications: unread(all) } });
  } },

  // Body {"data": {"attributes": {"readUntil": true}}}. Answers the notification, now read, as an
  // array document (the app reads only its meta).
  { method: 'PATCH', path: `${BASE}/:id`, handle: async (req) => {
    const attributes = req.body && req.body.data && req.body.data.attributes;
    if (!attributes || attributes.readUntil !== true) throw new ApiError(400, 'invalid_attribute', 'Invalid attribute', 'readUntil: true is needed');
    const userId = req.user.objectId;
    const all = await notificationsOf(userId);
    const marked = all.find((n) => n.id === req.params.id);
    if (!marked) throw new ApiError(404, 'not_found', 'Not found', 'No such notification');
    const reads = store.table('notificationsRead');
    if ((reads[userId] || '') < key(marked)) reads[userId] = key(marked);
    for (const n of Object.values(store.table('notifications'))) {
      if (n.userId === userId && key(n) <= reads[userId]) n.isRead = true;
    }
    store.save();
    const now = all.map((n) => ({ ...n, isRead: n.isRead || key(n) <= reads[userId] }));
    return doc([resource(now.find((n) => n.id === marked.id))], { meta: { unreadNotifications: unread(now) } });
  } },

  // For tests and runs only, guarded by the master key: what another backend API would tell the
  // user (body: the notification's attributes, e.g. {"title": "...", "view":
  // "Calendar.EventDetails", "link": "/api/calendar/v1/events/3"}), made through lib.notify.
  // Answers the new notification.
  { method: 'POST', path: '/stub/notifications/v1/notifications/:userId', auth: 'master', handle: async (req) => {
    const { id: _id, userId: _user, ...attributes } = req.body || {};
    if (typeof attributes.title !== 'string') throw new ApiError(400, 'invalid_attribute', 'Invalid attribute', 'title: a string is needed');
    notify([req.params.userId], attributes);
    const made = Object.values(store.table('notifications')).filter((n) => n.userId === req.params.userId).pop();
    const { userId: _, ...n } = made;
    return { status: 201, body: doc(resource(n)) };
  } },
];
