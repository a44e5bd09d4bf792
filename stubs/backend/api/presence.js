// Part of the stand-in for the app's JSON:API backend (see ../server.js): the presence API, as
// BackendPresence and the presence screens use it. A staff user (schools.js) sees the school's
// departments and children: GET presence (departments, their children, the children's messages of
// the day and relatives: one compound document), a department by its self link, a child by its
// self link, and PATCH of the child's self link ({presence: checked-in | checked-out | absent,
// validFrom?: "HH:mm", else now}), which the child's guardians are told of. A department's
// weekly-overview link gives a week (Monday to Friday): each child's state of each day with its
// times and the count of present children a day, with the previous and next weeks' links.
// A staff user of no school sees a presence with no departments.
const { store, ApiError, doc, notify } = require('../lib');
const { schools, schoolOfStaff, schoolOfChild, child, guardiansOf } = require('./schools');
const messages = require('./messages');
const relatives = require('./relatives');

// Table presence: "childId/YYYY-MM-DD" → {presence, checkIn, checkOut}; a day without one is
// "scheduled". Dates and times are the server's local ones.
const table = () => store.table('presence');
const pad = (n) => String(n).padStart(2, '0');
const dateOf = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const today = () => dateOf(new Date());
const dayOf = (childId, date) => table()[`${childId}/${date}`] || { presence: 'scheduled', checkIn: null, checkOut: null };
const addDays = (date, n) => { const d = new Date(date + 'T12:00:00'); d.setDate(d.getDate() + n); return dateOf(d); };
const mondayOf = (date) => addDays(date, -((new Date(date + 'T12:00:00').getDay() + 6) % 7));
// ISO week and its year: those of the week's Thursday.
function isoWeek(monday) {
  const thursday = addDays(monday, 3);
  const year = Number(thursday.slice(0, 4));
  return { year, week: 1 + Math.round((new Date(monday + 'T12:00:00') - new Date(mondayOf(`${year}-01-04`) + 'T12:00:00')) / 864e5 / 7) };
}

const weekPath = (departmentId, monday) => `/api/presence/v1/departments/${encodeURIComponent(departmentId)}/weekly-overview/${monday}`;
const childrenIn = (school, department) => school.children.filter((c) => c.department === department.id);
const countPresent = (children) => children.filter((c) => dayOf(c.id, today()).presence === 'checked-in').length;

function childResource(c) {
  const day = dayOf(c.id, today());
  const displayTime = { 'checked-in': day.checkIn, 'checked-out': day.checkOut }[day.presence] || null;
  return {
    type: 'presence.children', id: c.id,
    attributes: { name: c.name, image: null, presence: day.presence, displayTime, checkInDisplayTime: day.checkIn, checkOutDisplayTime: day.checkOut },
    relationships: { messages: messages.relationship(c.id, today()), relatives: relatives.relationship(c.id) },
    links: { self: `/api/presence/v1/children/${encodeURIComponent(c.id)}` },
  };
}
// A child with what it relates to, as `included` entries.
const withRelated = (c) => [childResource(c), ...messages.messagesOf(c.id, today()), ...relatives.relativesOf(c.id)];

function departmentResource(school, department) {
  const children = childrenIn(school, department);
  return {
    type: 'presence.departments', id: department.id,
    attributes: {
      name: department.name, isDefault: false,
      countPresentChildrenInDepartment: countPresent(children), countTotalChildrenInDepartment: children.length,
      countPresentChildrenInSchool: countPresent(school.children), countTotalChildrenInSchool: school.children.length,
    },
    relationships: { children: { data: children.map((c) => ({ type: 'presence.children', id: c.id })) } },
    links: { self: `/api/presence/v1/departments/${encodeURIComponent(department.id)}`, 'weekly-overview': weekPath(department.id, mondayOf(today())) },
  };
}

// The user's school, which must be the given one's when one is given.
function staffSchool(req, schoolId) {
  const school = schoolOfStaff(req.user.objectId);
  if (schoolId && !(school && school.id === schoolId)) throw new ApiError(403, 'forbidden', 'Forbidden', 'Only staff of the school may see to its presence');
  return school;
}
function department(req) {
  const school = schools.find((s) => s.departments.some((d) => d.id === req.params.id));
  if (!school) throw new ApiError(404, 'not_found', 'Not found', 'No such department');
  staffSchool(req, school.id);
  return { school, department: school.departments.find((d) => d.id === req.params.id) };
}
function staffChild(req) {
  const c = child(req.params.id);
  if (!c) throw new ApiError(404, 'not_found', 'Not found', 'No such child');
  staffSchool(req, schoolOfChild(c.id).id);
  return c;
}
const childDocument = (c) => { const [data, ...included] = withRelated(c); return doc(data, { included }); };

const LABELS = { 'checked-in': 'Checked in', 'checked-out': 'Checked out', absent: 'Reported absent' };

exports.routes = [
  { method: 'GET', path: '/api/presence/v1/presence', handle: (req) => {
    const school = staffSchool(req);
    const departments = school ? school.departments : [];
    return doc({
      type: 'presence', id: school ? school.id : req.user.objectId,
      relationships: { departments: { data: departments.map((d) => ({ type: 'presence.departments', id: d.id })) } },
      links: { self: '/api/presence/v1/presence' },
    }, { included: [...departments.map((d) => departmentResource(school, d)), ...(school ? school.children.flatMap(withRelated) : [])] });
  } },
  { method: 'GET', path: '/api/presence/v1/departments/:id', handle: (req) => {
    const { school, department: d } = department(req);
    return doc(departmentResource(school, d), { included: childrenIn(school, d).flatMap(withRelated) });
  } },
  { method: 'GET', path: '/api/presence/v1/children/:id', handle: (req) => childDocument(staffChild(req)) },
  { method: 'PATCH', path: '/api/presence/v1/children/:id', handle: (req) => {
    const c = staffChild(req);
    const a = (req.body && req.body.data && req.body.data.attributes) || {};
    if (!LABELS[a.presence]) throw new ApiError(422, 'invalid_presence', 'Invalid presence', String(a.presence));
    if (a.validFrom != null && !/^([01]\d|2[0-3]):[0-5]\d$/.test(a.validFrom)) throw new ApiError(422, 'invalid_time', 'Invalid time', String(a.validFrom));
    const now = new Date();
    const time = a.validFrom || `${pad(now.getHours())}:${pad(now.getMinutes())}`;
    const date = today();
    const day = dayOf(c.id, date);
    if (a.presence === 'checked-out') {
      if (day.presence !== 'checked-in') throw new ApiError(409, 'not_checked_in', 'Not checked in', `${c.name} is not checked in`);
      if (time < day.checkIn) throw new ApiError(422, 'invalid_time', 'Invalid time', `Check-out ${time} is before check-in ${day.checkIn}`);
    }
    table()[`${c.id}/${date}`] = a.presence === 'checked-in' ? { presence: a.presence, checkIn: time, checkOut: null }
      : a.presence === 'checked-out' ? { ...day, presence: a.presence, checkOut: time }
      : { presence: a.presence, checkIn: null, checkOut: null };
    store.save();
    notify(guardiansOf(c.id), { title: c.name, body: a.presence === 'absent' ? LABELS.absent : `${LABELS[a.presence]} ${time}`,
      view: 'Schedule.ChildDate', link: `/api/schedule/v1/children/${encodeURIComponent(c.id)}/dates/${date}` });
    return childDocument(c);
  } },
  { method: 'GET', path: '/api/presence/v1/departments/:id/weekly-overview/:monday', handle: (req) => {
    const { school, department: d } = department(req);
    const monday = req.params.monday;
    if (!/^\d{4}-\d{2}-\d{2}$/.test(monday) || mondayOf(monday) !== monday) throw new ApiError(400, 'invalid_week', 'Invalid week', `${monday} is no Monday`);
    const dates = [0, 1, 2, 3, 4].map((n) => addDays(monday, n));
    const children = childrenIn(school, d);
    const childDates = children.flatMap((c) => dates.map((date) => {
      const day = dayOf(c.id, date);
      const status = { 'checked-in': 'present', 'checked-out': 'present', absent: 'absent' }[day.presence] || 'scheduled';
      return { type: 'presence.weekly-overview.child-dates', id: `${c.id}/${date}`,
        attributes: { childId: c.id, date, name: c.name, status, startTime: status === 'present' ? day.checkIn : null, endTime: status === 'present' ? day.checkOut : null } };
    }));
    return doc({
      type: 'presence.weekly-overview', id: `${d.id}/${monday}`,
      attributes: { name: d.name, ...isoWeek(monday),
        dates: dates.map((date) => ({ date, countPresentChildren: childDates.filter((cd) => cd.attributes.date === date && cd.attributes.status === 'present').length })) },
      relationships: { childDates: { data: childDates.map((cd) => ({ type: cd.type, id: cd.id })) } },
      links: { self: weekPath(d.id, monday), prev: weekPath(d.id, addDays(monday, -7)), next: weekPath(d.id, addDays(monday, 7)) },
    }, { included: childDates });
  } },
];
