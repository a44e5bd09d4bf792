// Part of the stand-in for the app's JSON:API backend (see ../server.js): the food menu API
// (BackendFoodMenu, FoodMenuActivity). One `menu.weekly-menu` a week (date of its Monday, ISO week
// and year, links self/next/prev) with the menu of each of the user's schools (the schools of the
// children they are a guardian of, or where they are staff), day by day from Monday to Friday.
// The menus are in data.json ("menus", by school id): a kitchen's weeks rotate from its "from"
// Monday and are published up to "weeksAhead" weeks after the current one; before or after that a
// school has no menu that week, and a week none of the user's schools has gets no next/prev link.
const { ApiError, doc } = require('../lib');
const data = require('../data.json');
const { schools, childrenOf, schoolOfChild, schoolOfStaff } = require('./schools');

const DAY = 24 * 3600 * 1000;
const iso = (time) => new Date(time).toISOString().slice(0, 10);
// The Monday (UTC midnight, in ms) of the week of a time.
const mondayOf = (time) => {
  const day = new Date(iso(time) + 'T00:00:00Z');
  return day.getTime() - ((day.getUTCDay() + 6) % 7) * DAY;
};
// ISO week-numbering: the week's year is the year of its Thursday; week 1 holds the 4th of January.
const weekOf = (monday) => {
  const year = new Date(monday + 3 * DAY).getUTCFullYear();
  return { year, week: Math.round((monday - mondayOf(Date.UTC(year, 0, 4))) / (7 * DAY)) + 1 };
};
const mondayOfWeek = (year, week) => mondayOf(Date.UTC(year, 0, 4)) + (week - 1) * 7 * DAY;

// The schools whose menus the user sees, in data.json's order.
const schoolsOf = (userId) => {
  const ids = new Set(childrenOf(userId).map((c) => schoolOfChild(c.id).id));
  const staff = schoolOfStaff(userId);
  if (staff) ids.add(staff.id);
  return schools.filter((s) => ids.has(s.id));
};

// A school's menu in the week of a Monday, or null when its kitchen has none for that week.
const schoolMenu = (school, monday) => {
  const menu = data.menus[school.id];
  if (!menu) return null;
  const index = Math.round((monday - mondayOf(Date.parse(menu.from))) / (7 * DAY));
  if (index < 0 || monday > mondayOf(Date.now()) + menu.weeksAhead * 7 * DAY) return null;
  const dishes = menu.weeks[index % menu.weeks.length];
  return {
    schoolName: school.name, updated: menu.updated, updatedBy: menu.updatedBy,
    menu: dishes.map((item, day) => ({ date: iso(monday + day * DAY), item })),
  };
};
const menusOf = (userSchools, monday) => userSchools.map((s) => schoolMenu(s, monday)).filter(Boolean);

const link = (monday) => {
  const { year, week } = weekOf(monday);
  return `/api/menu/v1/menu/${year}/${week}`;
};

const document = (req, monday) => {
  const userSchools = schoolsOf(req.user.objectId);
  const { year, week } = weekOf(monday);
  const links = { self: link(monday) };
  if (menusOf(userSchools, monday + 7 * DAY).length) links.next = link(monday + 7 * DAY);
  if (menusOf(userSchools, monday - 7 * DAY).length) links.prev = link(monday - 7 * DAY);
  return doc({
    type: 'menu.weekly-menu', id: `${year}-W${week}`,
    attributes: { date: iso(monday), week, year, schools: menusOf(userSchools, monday) },
    links,
  });
};

exports.routes = [
  // The current week.
  { method: 'GET', path: '/api/menu/v1/menu', handle: (req) => document(req, mondayOf(Date.now())) },
  // Another week, as the next and prev links give it.
  { method: 'GET', path: '/api/menu/v1/menu/:year/:week', handle: (req) => {
    const year = Number(req.params.year), week = Number(req.params.week);
    if (!Number.isInteger(year) || !Number.isInteger(week) || week < 1 || week > 53) {
      throw new ApiError(400, 'invalid_week', 'Invalid week', `${req.params.year}/${req.params.week}`);
    }
    return document(req, mondayOfWeek(year, week));
  } },
];
