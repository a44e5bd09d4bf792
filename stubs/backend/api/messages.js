// Part of the stand-in for the app's JSON:API backend (see ../server.js): the caregiver messages
// (`schedule.messages`: message, author, created) about a child on a date, shared by the schedule
// API (a date's messages) and the presence API (a child's messages of the day). The app reads them
// from the date's or child's document (`messages` relationship, resources in `included`), creates
// one by PATCHing the relationship's related link and edits or deletes one at its self link
// (BackendSchedule.createMessage / editMessage / deleteMessage, MessageActivity).
const { store, ApiError, doc, notify, nextId, userName } = require('../lib');
const { schoolOfChild, staffOf } = require('./schools');

// Table messages: id → {id, childId, date (YYYY-MM-DD), message, author, authorId, created}
const table = () => store.table('messages');
const related = (childId, date) => `/api/schedule/v1/children/${encodeURIComponent(childId)}/dates/${date}/messages`;
const resource = (m) => ({
  type: 'schedule.messages', id: m.id,
  attributes: { message: m.message, author: m.author, created: m.created },
  links: { self: `/api/schedule/v1/messages/${m.id}` },
});

// The messages of a child on a date, oldest first, as resources for `included`.
const messagesOf = (childId, date) => Object.values(table())
  .filter((m) => m.childId === childId && m.date === date)
  .sort((a, b) => a.created.localeCompare(b.created))
  .map(resource);
// The `messages` relationship of a date or child resource.
const relationship = (childId, date) => ({
  data: messagesOf(childId, date).map((m) => ({ type: m.type, id: m.id })),
  links: { related: related(childId, date) },
});

const text = (req) => {
  const message = req.body && req.body.data && req.body.data.attributes && req.body.data.attributes.message;
  if (typeof message !== 'string' || !message.trim()) throw new ApiError(422, 'invalid_message', 'Invalid message', 'A message text is required');
  return message;
};
const own = (req) => {
  const m = table()[req.params.id];
  if (!m) throw new ApiError(404, 'not_found', 'Not found', 'No such message');
  if (m.authorId !== req.user.objectId) throw new ApiError(403, 'forbidden', 'Forbidden', 'Only the author may change a message');
  return m;
};

Object.assign(exports, { messagesOf, relationship });

exports.routes = [
  { method: 'PATCH', path: '/api/schedule/v1/children/:childId/dates/:date/messages', handle: (req) => {
    if (!/^\d{4}-\d{2}-\d{2}$/.test(req.params.date)) throw new ApiError(400, 'invalid_date', 'Invalid date', req.params.date);
    const id = nextId(table());
    const m = { id, childId: req.params.childId, date: req.params.date, message: text(req),
      author: userName(req.user), authorId: req.user.objectId, created: new Date().toISOString() };
    table()[id] = m;
    store.save();
    // The staff of the child's school are told (the date's screen opens from it).
    notify(staffOf((schoolOfChild(m.childId) || {}).id).filter((u) => u !== m.authorId), { title: 'New message', body: `${m.author}: ${m.message}`,
      view: 'Schedule.ChildDate', link: related(m.childId, m.date).replace(/\/messages$/, '') });
    return doc(resource(m));
  } },
  { method: 'PATCH', path: '/api/schedule/v1/messages/:id', handle: (req) => {
    const m = own(req);
    m.message = text(req);
    store.save();
    return doc(resource(m));
  } },
  { method: 'DELETE', path: '/api/schedule/v1/messages/:id', handle: (req) => {
    own(req);
    delete table()[req.params.id];
    store.save();
    return { status: 204 };
  } },
];
