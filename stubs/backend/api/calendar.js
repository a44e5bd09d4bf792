// Part of the stand-in for the app's JSON:API backend (see ../server.js): the calendar API
// (BackendCalendar, the calendar screens and NotificationHandler.handleCalendarEvent).
// The calendars are in data.json ("calendars"): one of a school (its staff and the guardians of
// its children use it) or of a department (its school's staff and the guardians of its children).
// A user may write to a calendar when their part in it (staff or guardians) is in its "writers";
// to others it is read-only. Events (table calendarEvents) are in one or more calendars; a user
// sees the upcoming events of their calendars (with only those calendars), and creates, edits or
// deletes an event when they may write to every calendar it is in. Each change is told to the
// other users of the event's calendars through backend notifications that open the event.
const { store, ApiError, doc, notify, nextId, userName } = require('../lib');
const data = require('../data.json');
const { schools, childrenOf, guardiansOf, schoolOfStaff, staffOf } = require('./schools');

// Table calendarEvents: id → {id, title, body, date (YYYY-MM-DD), calendars: [calendar ids],
// updated (ISO time), updatedBy (name), updatedById (Parse user id)}
const table = () => store.table('calendarEvents');
const link = (id) => `/api/calendar/v1/events/${id}`;

const schoolOf = (calendar) => schools.find((s) => s.id === calendar.school || s.departments.some((d) => d.id === calendar.department));
const childrenIn = (calendar) => schoolOf(calendar).children.filter((c) => !calendar.department || c.department === calendar.department);
// The user's part in a calendar: 'staff', 'guardians' or null when it is not theirs.
const partIn = (userId, calendar) => {
  const staff = schoolOfStaff(userId);
  if (staff && staff.id === schoolOf(calendar).id) return 'staff';
  const ids = new Set(childrenIn(calendar).map((c) => c.id));
  return childrenOf(userId).some((c) => ids.has(c.id)) ? 'guardians' : null;
};
const usersOf = (calendar) => [...staffOf(schoolOf(calendar).id), ...childrenIn(calendar).flatMap((c) => guardiansOf(c.id))];
const calendarsOf = (userId) => data.calendars.filter((c) => partIn(userId, c));
const canWrite = (userId, calendarId) => {
  const calendar = data.calendars.find((c) => c.id === calendarId);
  return Boolean(calendar && calendar.writers.includes(partIn(userId, calendar)));
};

const calendarResource = (userId, c) => ({
  type: 'calendar.calendars', id: c.id,
  attributes: { name: c.name, color: c.color, calendarType: c.calendarType, isReadOnly: !canWrite(userId, c.id) },
});
// An event as the user sees it: its calendars are those of the user's, resources in `included`.
const eventDocument = (userId, events) => {
  const mine = calendarsOf(userId);
  const shown = (e) => mine.filter((c) => e.calendars.includes(c.id));
  const resource = (e) => ({
    type: 'calendar.events', id: e.id,
    attributes: { title: e.title, body: e.body, date: e.date, updated: e.updated, updatedBy: e.updatedBy },
    relationships: { calendars: { data: shown(e).map((c) => ({ type: 'calendar.calendars', id: c.id })) } },
    links: { self: link(e.id) },
  });
  const list = Array.isArray(events) ? events : [events];
  const included = mine.filter((c) => list.some((e) => e.calendars.includes(c.id))).map((c) => calendarResource(userId, c));
  return doc(Array.isArray(events) ? events.map(resource) : resource(events), { included });
};

// The event with the id, when one of the user's calendars holds it.
const visible = (req) => {
  const e = table()[req.params.id];
  const mine = calendarsOf(req.user.objectId).map((c) => c.id);
  if (!e || !e.calendars.some((id) => mine.includes(id))) throw new ApiError(404, 'not_found', 'Not found', 'No such event');
  return e;
};
const writable = (req, calendarIds) => {
  const denied = calendarIds.filter((id) => !canWrite(req.user.objectId, id));
  if (denied.length) throw new ApiError(403, 'read_only', 'Forbidden', `Read-only calendars: ${denied.join(', ')}`);
};

// The event's fields from a JSON:API body (title, body, date, calendars relationship).
const fields = (req) => {
  const d = (req.body && req.body.data) || {};
  const a = d.attributes || {};
  const invalid = (code, detail) => new ApiError(422, code, 'Invalid event', detail);
  if (d.type !== 'calendar.events') throw invalid('invalid_type', 'The type must be calendar.events');
  if (typeof a.title !== 'string' || !a.title.trim()) throw invalid('invalid_title', 'A title is required');
  if (typeof a.date !== 'string' || !/^\d{4}-\d{2}-\d{2}$/.test(a.date) || isNaN(Date.parse(a.date))) throw invalid('invalid_date', 'A date YYYY-MM-DD is required');
  const rel = d.relationships && d.relationships.calendars && d.relationships.calendars.data;
  const calendars = Array.isArray(rel) ? [...new Set(rel.map((r) => r && r.id))] : [];
  if (!calendars.length) throw invalid('invalid_calendars', 'At least one calendar is required');
  return { title: a.title, body: typeof a.body === 'string' ? a.body : null, date: a.date, calendars };
};
const stamp = (req, e) => Object.assign(e, { updated: new Date().toISOString(), updatedBy: userName(req.user), updatedById: req.user.objectId });

// Tells the other users of the calendars of the event (before and after a change).
const tell = (req, calendarIds, attributes) => {
  const users = new Set(data.calendars.filter((c) => calendarIds.includes(c.id)).flatMap(usersOf));
  users.delete(req.user.objectId);
  notify([...users], attributes);
};
const opens = (e) => ({ view: 'Calendar.EventDetails', link: link(e.id) });

exports.routes = [
  { method: 'GET', path: '/api/calendar/v1/calendars', handle: (req) =>
    doc(calendarsOf(req.user.objectId).map((c) => calendarResource(req.user.objectId, c))) },

  // The upcoming events (today on) of the user's calendars, by date.
  { method: 'GET', path: '/api/calendar/v1/events', handle: (req) => {
    const mine = calendarsOf(req.user.objectId).map((c) => c.id);
    const today = new Date().toISOString().slice(0, 10);
    const events = Object.values(table())
      .filter((e) => e.date >= today && e.calendars.some((id) => mine.includes(id)))
      .sort((a, b) => a.date.localeCompare(b.date) || Number(a.id) - Number(b.id));
    return eventDocument(req.user.objectId, events);
  } },

  { method: 'GET', path: '/api/calendar/v1/events/:id', handle: (req) => eventDocument(req.user.objectId, visible(req)) },

  { method: 'POST', path: '/api/calendar/v1/events', handle: (req) => {
    const f = fields(req);
    writable(req, f.calendars);
    const id = nextId(table());
    const e = stamp(req, { id, ...f });
    table()[id] = e;
    store.save();
    tell(req, e.calendars, { title: e.title, body: `${e.updatedBy} added an event on ${e.date}`, ...opens(e) });
    return { status: 201, body: eventDocument(req.user.objectId, e) };
  } },

  { method: 'PATCH', path: '/api/calendar/v1/events/:id', handle: (req) => {
    const e = visible(req);
    const f = fields(req);
    if (req.body.data.id !== e.id) throw new ApiError(409, 'id_mismatch', 'Conflict', 'The id in the body is not the event\'s');
    writable(req, [...e.calendars, ...f.calendars]);
    const before = e.calendars;
    stamp(req, Object.assign(e, f));
    store.save();
    tell(req, [...before, ...e.calendars], { title: e.title, body: `${e.updatedBy} changed an event on ${e.date}`, ...opens(e) });
    return eventDocument(req.user.objectId, e);
  } },

  { method: 'DELETE', path: '/api/calendar/v1/events/:id', handle: (req) => {
    const e = visible(req);
    writable(req, e.calendars);
    delete table()[e.id];
    store.save();
    tell(req, e.calendars, { title: e.title, body: `${userName(req.user)} removed the event on ${e.date}` });
    return { status: 204 };
  } },
];
