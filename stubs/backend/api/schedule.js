// Part of the stand-in for the app's JSON:API backend (see ../server.js): the schedule API
// (BackendSchedule, models/schedule). A guardian's (or a school's staff's) children, each child's
// base and deviation schedules, the school's regular open hours, and the child's dates, which are
// computed from the schedules, the school's open hours (data.json `openHours`), the closed days a
// test or run sets and the per-date changes the app sends. Changes are told to the child's staff and
// other guardians through notifications; the date's messages are api/messages.js.
const { store, ApiError, doc, notify, nextId } = require('../lib');
const { schoolOfChild, child, childrenOf, guardiansOf, schoolOfStaff, staffOf } = require('./schools');
const { messagesOf, relationship } = require('./messages');
const OPEN_HOURS = require('../data.json').openHours;

// Dates are 'YYYY-MM-DD' strings, computed in UTC; today is the server's local date.
const iso = (d) => d.toISOString().slice(0, 10);
const addDays = (date, n) => { const d = new Date(date + 'T00:00:00Z'); d.setUTCDate(d.getUTCDate() + n); return iso(d); };
const weekdayOf = (date) => (new Date(date + 'T00:00:00Z').getUTCDay() + 6) % 7 + 1; // 1 = Monday
const today = () => { const n = new Date(); return iso(new Date(Date.UTC(n.getFullYear(), n.getMonth(), n.getDate()))); };
const FAR = '9999-12-31';
const PAGE = 10; // dates per page
const invalid = (code, detail) => new ApiError(422, code, 'Invalid schedule', detail);
// The app sends dates as yyyy-M-d.
function dateParam(text, name) {
  const m = /^(\d{4})-(\d{1,2})-(\d{1,2})$/.exec(text || '');
  const date = m && `${m[1]}-${m[2].padStart(2, '0')}-${m[3].padStart(2, '0')}`;
  if (!date || isNaN(Date.parse(date)) || iso(new Date(date + 'T00:00:00Z')) !== date) throw invalid('invalid_dates', `${name} is not a date: ${text}`);
  return date;
}
// Monday of ISO week `week`, the next one that hasn't ended yet.
function mondayOfWeek(week) {
  const now = today();
  for (let year = Number(now.slice(0, 4)) - 1; year <= Number(now.slice(0, 4)) + 1; year++) {
    const jan4 = `${year}-01-04`;
    const monday = addDays(addDays(jan4, 1 - weekdayOf(jan4)), (week - 1) * 7);
    if (addDays(monday, 6) >= now && weekOf(monday) === week) return monday;
  }
  throw invalid('invalid_weeks', `No week ${week}`);
}
const weekOf = (date) => { const thursday = addDays(date, 4 - weekdayOf(date)); const jan1 = thursday.slice(0, 4) + '-01-01';
  return Math.floor((Date.parse(thursday) - Date.parse(jan1)) / 864e5 / 7) + 1; };

// The school's hours on a date: {startTime, endTime, isClosed, message}; weekends are closed.
const closedDays = () => store.table('closedDays'); // schoolId/date → message
function openHoursOn(school, date) {
  const hours = OPEN_HOURS[school.id] || { weekdays: [] };
  const day = hours.weekdays.find((w) => w.weekday === weekdayOf(date));
  const message = closedDays()[`${school.id}/${date}`];
  if (!day || message) return { startTime: null, endTime: null, isClosed: true, message: message || 'The school is closed' };
  return { startTime: day.startTime, endTime: day.endTime, isClosed: false, message: null };
}

// Who sees a child: its guardians and the staff of its school.
function visibleChild(req, childId = req.params.childId) {
  const c = child(childId);
  const staffSchool = schoolOfStaff(req.user.objectId);
  if (!c || !(guardiansOf(c.id).includes(req.user.objectId) || (staffSchool && staffSchool === schoolOfChild(c.id)))) {
    throw new ApiError(404, 'not_found', 'Not found', 'No such child');
  }
  return c;
}
// Everyone concerned with a child but the user who made a change.
const tell = (c, req, attributes) => notify([...new Set([...staffOf(schoolOfChild(c.id).id), ...guardiansOf(c.id)])]
  .filter((u) => u !== req.user.objectId), attributes);

const childPath = (c) => `/api/schedule/v1/children/${encodeURIComponent(c.id)}`;
const childResource = (c) => ({
  type: 'schedule.children', id: c.id, attributes: { name: c.name, image: null },
  relationships: {
    dates: { links: { related: childPath(c) + '/dates' } },
    schedules: { links: { related: childPath(c) + '/schedules' } },
    messages: relationship(c.id, today()),
  },
  links: { self: childPath(c) },
});

// Table schedules: id → {id, childId, kind ('base' | 'deviation'), startDate, endDate (null: open
// ended), mondays (a deviation by weeks: the Monday of each week), weekdays: [{weekday,
// childPresence: {type, startTime, endTime}, message}]}.
const schedules = () => store.table('schedules');
const schedulesOf = (childId, kind) => Object.values(schedules()).filter((s) => s.childId === childId && (!kind || s.kind === kind));
const intervals = (s) => (s.mondays ? s.mondays.map((m) => [m, addDays(m, 6)]) : [[s.startDate, FAR]])
  .map(([a, b]) => [a > s.startDate ? a : s.startDate, b < (s.endDate || FAR) ? b : s.endDate || FAR]).filter(([a, b]) => a <= b);
const covers = (s, date) => intervals(s).some(([a, b]) => a <= date && date <= b);
const scheduleResource = (s) => ({
  type: `schedule.${s.kind}-schedules`, id: s.id,
  attributes: { childName: child(s.childId).name, startDate: s.startDate, endDate: s.endDate, hasPassed: !!s.endDate && s.endDate < today(),
    weekdays: s.weekdays, ...(s.kind === 'deviation' ? { weeks: s.mondays ? s.mondays.map(weekOf) : [] } : {}) },
  links: { self: `/api/schedule/v1/${s.kind}-schedules/${s.id}` },
});
const childSchedules = (c) => {
  const school = schoolOfChild(c.id);
  const ids = (kind) => schedulesOf(c.id, kind).map((s) => ({ type: `schedule.${kind}-schedules`, id: s.id }));
  return doc({
    type: 'schedule.schedules', id: c.id,
    relationships: {
      baseSchedules: { data: ids('base'), links: { related: childPath(c) + '/base-schedules' } },
      deviationSchedules: { data: ids('deviation'), links: { related: childPath(c) + '/deviation-schedules' } },
      schoolOpenHours: { data: { type: 'schools.regular-open-hours', id: school.id }, links: { related: `/api/schedule/v1/schools/${school.id}/regular-open-hours` } },
    },
    links: { self: childPath(c) + '/schedules' },
  }, { included: schedulesOf(c.id).map(scheduleResource) });
};

// A date of a child: the change sent for it, else the deviation's weekday, else the base
// schedule's; null when no base schedule covers the date.
const dateChanges = () => store.table('dateChanges'); // childId/date → childPresence
function dateResource(c, date) {
  const base = schedulesOf(c.id, 'base').find((s) => covers(s, date));
  if (!base || weekdayOf(date) > 5) return null;
  const hours = openHoursOn(schoolOfChild(c.id), date);
  const scheduled = [...schedulesOf(c.id, 'deviation').filter((s) => covers(s, date)), base]
    .map((s) => s.weekdays.find((w) => w.weekday === weekdayOf(date))).find(Boolean);
  const presence = hours.isClosed ? null : dateChanges()[`${c.id}/${date}`] || (scheduled ? scheduled.childPresence : null);
  return {
    type: 'schedule.dates', id: `${c.id}-${date}`,
    attributes: { date, childPresence: presence, schoolOpenHours: hours },
    relationships: { messages: relationship(c.id, date) },
    links: { self: `${childPath(c)}/dates/${date}` },
  };
}
// The last date any base schedule covers (a year ahead for an open-ended one).
const horizon = (c) => schedulesOf(c.id, 'base').map((s) => s.endDate || addDays(today(), 365)).sort().pop() || '';

// A schedule sent by the app: {type, attributes: {startDate, endDate | weeks, weekdays, allowChanges}}.
const TIME = /^([01]\d|2[0-3]):[0-5]\d$/;
function readSchedule(req, c, kind) {
  const data = (req.body && req.body.data) || {};
  const a = data.attributes || {};
  if (data.type !== `schedule.${kind}-schedules`) throw invalid('invalid_type', `Expected schedule.${kind}-schedules`);
  const s = { childId: c.id, kind, startDate: null, endDate: null, mondays: null, weekdays: [] };
  if (kind === 'deviation' && Array.isArray(a.weeks) && a.weeks.length) {
    s.mondays = [...new Set(a.weeks.map(Number))].map(mondayOfWeek).sort();
    [s.startDate, s.endDate] = [s.mondays[0], addDays(s.mondays[s.mondays.length - 1], 6)];
  } else {
    if (!a.startDate) throw invalid('invalid_dates', 'A start date is required');
    s.startDate = dateParam(a.startDate, 'startDate');
    s.endDate = a.endDate ? dateParam(a.endDate, 'endDate') : null;
    if (s.endDate && s.endDate <= s.startDate) throw invalid('invalid_dates', 'The end date must be after the start date');
  }
  const hours = (OPEN_HOURS[schoolOfChild(c.id).id] || { weekdays: [] }).weekdays;
  for (const w of Array.isArray(a.weekdays) ? a.weekdays : []) {
    const weekday = Number(w.weekday), p = w.childPresence || {}, open = hours.find((h) => h.weekday === weekday);
    if (!open || s.weekdays.some((x) => x.weekday === weekday)) throw invalid('invalid_weekdays', `Weekday ${w.weekday} is not a school day or is given twice`);
    if (p.type === 'scheduled' && !(TIME.test(p.startTime) && TIME.test(p.endTime) && p.startTime < p.endTime
      && p.startTime >= open.startTime && p.endTime <= open.endTime)) {
      throw invalid('invalid_times', `The times on weekday ${weekday} must lie within the open hours ${open.startTime}–${open.endTime}`);
    }
    if (p.type !== 'scheduled' && p.type !== 'absent') throw invalid('invalid_weekdays', `Weekday ${weekday} needs absent or scheduled`);
    s.weekdays.push({ weekday, childPresence: p.type === 'absent' ? { type: 'absent' } : { type: 'scheduled', startTime: p.startTime, endTime: p.endTime },
      ...(typeof w.message === 'string' && w.message ? { message: w.message } : {}) });
  }
  s.weekdays.sort((x, y) => x.weekday - y.weekday);
  if (kind === 'base' ? s.weekdays.length !== hours.length : !s.weekdays.length) {
    throw invalid('invalid_weekdays', kind === 'base' ? 'A base schedule needs every school day' : 'A deviation needs at least one day');
  }
  return { s, allowChanges: a.allowChanges === true };
}

// Saves a new or changed schedule (existing: the stored one it replaces). A schedule in effect
// (from today or before) is locked: today and the days before stay as they were and the change
// applies from tomorrow on (allowChanges). A schedule of the same kind that overlaps and starts
// earlier is ended the day before (allowChanges); any other overlap can't be fixed.
function save(req, c, s, allowChanges, existing) {
  const now = today(), tomorrow = addDays(now, 1);
  const locked = existing && existing.startDate <= now;
  if (!locked && !s.mondays && s.startDate < now) throw invalid('invalid_dates', 'The start date has passed');
  if (locked && s.startDate < tomorrow) s.startDate = tomorrow;
  if (!intervals(s).length) throw invalid('invalid_dates', 'The schedule has no dates left from tomorrow on');
  const first = intervals(s)[0][0];
  const others = schedulesOf(c.id, s.kind).filter((o) => o !== existing
    && intervals(o).some(([a, b]) => intervals(s).some(([x, y]) => a <= y && x <= b)));
  if (others.some((o) => o.mondays || o.startDate >= first)) {
    throw new ApiError(409, 'CollisionCannotFix', 'Collision', 'Another schedule covers these dates; change or delete it first');
  }
  if (!allowChanges && locked) {
    return { status: 409, body: { errors: [{ status: '409', code: 'LockedScheduleCanFix', title: 'Locked schedule', detail: 'The schedule has started',
      allowChangeMessage: `This schedule is in effect since ${existing.startDate}. Your changes will apply from ${first}; the days before stay as they were.` }] } };
  }
  if (!allowChanges && others.length) {
    throw new ApiError(409, 'CollisionCanFix', 'Collision', `The schedule from ${others[0].startDate} will end on ${addDays(first, -1)}`);
  }
  for (const o of others) o.endDate = addDays(first, -1);
  if (locked) existing.endDate = addDays(first, -1);
  s.id = existing && !locked ? existing.id : nextId(schedules());
  schedules()[s.id] = s;
  store.save();
  tell(c, req, { title: 'Schedule changed', body: `${c.name}: the ${s.kind} schedule from ${s.startDate} was ${existing ? 'changed' : 'added'}`,
    view: 'Schedule.ChildOverview', link: childPath(c) });
  return { status: existing ? 200 : 201, body: doc(scheduleResource(s)) };
}
// A stored schedule the user may change.
function ownSchedule(req, kind) {
  const s = schedules()[req.params.id];
  if (!s || s.kind !== kind) throw new ApiError(404, 'not_found', 'Not found', 'No such schedule');
  return { s, c: visibleChild(req, s.childId) };
}

const scheduleRoutes = (kind) => [
  { method: 'POST', path: `/api/schedule/v1/children/:childId/${kind}-schedules`, handle: (req) => {
    const c = visibleChild(req);
    const { s, allowChanges } = readSchedule(req, c, kind);
    return save(req, c, s, allowChanges);
  } },
  { method: 'PATCH', path: `/api/schedule/v1/${kind}-schedules/:id`, handle: (req) => {
    const { s: existing, c } = ownSchedule(req, kind);
    const { s, allowChanges } = readSchedule(req, c, kind);
    return save(req, c, s, allowChanges, existing);
  } },
  { method: 'DELETE', path: `/api/schedule/v1/${kind}-schedules/:id`, handle: (req) => {
    const { s, c } = ownSchedule(req, kind);
    delete schedules()[s.id];
    store.save();
    tell(c, req, { title: 'Schedule changed', body: `${c.name}: the ${kind} schedule from ${s.startDate} was deleted`,
      view: 'Schedule.ChildOverview', link: childPath(c) });
    return { status: 204 };
  } },
];

exports.routes = [
  { method: 'GET', path: '/api/schedule/v1/schedule', handle: (req) => {
    const school = schoolOfStaff(req.user.objectId);
    const children = [...childrenOf(req.user.objectId), ...(school ? school.children : [])]
      .filter((c, i, all) => all.findIndex((x) => x.id === c.id) === i);
    return doc({ type: 'schedule', id: req.user.objectId,
      relationships: { children: { data: children.map((c) => ({ type: 'schedule.children', id: c.id })) } } },
    { included: children.map(childResource) });
  } },
  { method: 'GET', path: '/api/schedule/v1/children/:childId', handle: (req) => doc(childResource(visibleChild(req))) },
  { method: 'GET', path: '/api/schedule/v1/children/:childId/schedules', handle: (req) => childSchedules(visibleChild(req)) },
  { method: 'GET', path: '/api/schedule/v1/schools/:schoolId/regular-open-hours', handle: (req) => {
    const hours = OPEN_HOURS[req.params.schoolId];
    if (!hours) throw new ApiError(404, 'not_found', 'Not found', 'No such school');
    return doc({ type: 'schools.regular-open-hours', id: req.params.schoolId, attributes: { weekdays: hours.weekdays } });
  } },
  // The child's school days from ?from= (default today) on, PAGE at a time; links.next while
  // more follow.
  { method: 'GET', path: '/api/schedule/v1/children/:childId/dates', handle: (req) => {
    const c = visibleChild(req);
    const from = req.query.get('from') || today(), last = horizon(c), dates = [];
    let date = from < today() ? today() : from, next = null;
    for (; date <= last; date = addDays(date, 1)) {
      const resource = dateResource(c, date);
      if (resource && dates.length === PAGE) { next = date; break; }
      if (resource) dates.push(resource);
    }
    const self = `${childPath(c)}/dates`;
    return doc(dates, { links: { self: `${self}?from=${from}`, ...(next ? { next: `${self}?from=${next}` } : {}) } });
  } },
  { method: 'GET', path: '/api/schedule/v1/children/:childId/dates/:date', handle: (req) => {
    const c = visibleChild(req);
    const resource = dateResource(c, req.params.date);
    if (!resource) throw new ApiError(404, 'not_found', 'Not found', 'The child has no schedule on this date');
    return doc(resource, { included: messagesOf(c.id, req.params.date) });
  } },
  // Body {data: {id, type: "dates", attributes: {childPresence: {type, startTime, endTime}}}}.
  { method: 'PATCH', path: '/api/schedule/v1/children/:childId/dates/:date', handle: (req) => {
    const c = visibleChild(req), date = req.params.date;
    const resource = dateResource(c, date);
    const data = (req.body && req.body.data) || {}, p = (data.attributes || {}).childPresence || {};
    if (!resource || data.id !== resource.id) throw new ApiError(404, 'not_found', 'Not found', 'The child has no schedule on this date');
    const hours = resource.attributes.schoolOpenHours;
    if (date < today()) throw new ApiError(422, 'date_passed', 'Date passed', 'The date has passed and can no longer be changed');
    if (hours.isClosed) throw new ApiError(422, 'school_closed', 'School closed', `The school is closed on this date: ${hours.message}`);
    if (p.type === 'scheduled' && !(TIME.test(p.startTime) && TIME.test(p.endTime) && p.startTime < p.endTime
      && p.startTime >= hours.startTime && p.endTime <= hours.endTime)) {
      throw new ApiError(422, 'invalid_times', 'Invalid times', `The times must lie within the open hours ${hours.startTime}–${hours.endTime}`);
    }
    if (p.type !== 'scheduled' && p.type !== 'absent') throw new ApiError(422, 'invalid_presence', 'Invalid presence', 'Absent or scheduled times are needed');
    dateChanges()[`${c.id}/${date}`] = p.type === 'absent' ? { type: 'absent' } : { type: 'scheduled', startTime: p.startTime, endTime: p.endTime };
    store.save();
    tell(c, req, { title: p.type === 'absent' ? 'Absence reported' : 'Times changed',
      body: `${c.name}, ${date}: ${p.type === 'absent' ? 'absent' : `${p.startTime}–${p.endTime}`}`, view: 'Schedule.ChildDate', link: resource.links.self });
    return doc(dateResource(c, date), { included: messagesOf(c.id, date) });
  } },
  ...scheduleRoutes('base'),
  ...scheduleRoutes('deviation'),

  // For tests and runs only (master key): the school is closed on a date, body {"message": "..."},
  // or open again, body {"message": null}.
  { method: 'PUT', path: '/stub/schedule/v1/schools/:schoolId/closed-days/:date', auth: 'master', handle: (req) => {
    const key = `${req.params.schoolId}/${req.params.date}`, message = req.body && req.body.message;
    if (!OPEN_HOURS[req.params.schoolId]) throw new ApiError(400, 'unknown_school', 'Unknown school', req.params.schoolId);
    if (typeof message === 'string') closedDays()[key] = message; else delete closedDays()[key];
    store.save();
    return doc({ type: 'stub.closed-day', id: key, attributes: { message: closedDays()[key] || null } });
  } },
  // For tests and runs only (master key): the child starts afresh, with no schedules or date changes.
  { method: 'DELETE', path: '/stub/schedule/v1/children/:childId', auth: 'master', handle: (req) => {
    schedulesOf(req.params.childId).forEach((s) => delete schedules()[s.id]);
    Object.keys(dateChanges()).filter((k) => k.startsWith(req.params.childId + '/')).forEach((k) => delete dateChanges()[k]);
    store.save();
    return { status: 204 };
  } },
];
