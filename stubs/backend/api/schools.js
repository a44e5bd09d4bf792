// Part of the stand-in for the app's JSON:API backend (see ../server.js): who is who at the
// schools of data.json. The app has no call for it; tests and runs say, with the master key,
// which Parse users are guardians of which children and which are staff at which school. The
// schedule, presence and relatives APIs ask it through the helpers exported here.
const { store, ApiError, doc } = require('../lib');
const data = require('../data.json');

const schools = data.schools;
const schoolOfChild = (childId) => schools.find((s) => s.children.some((c) => c.id === childId));
const child = (childId) => {
  const school = schoolOfChild(childId);
  return school && school.children.find((c) => c.id === childId);
};
// Tables guardians (Parse user id → child ids) and staff (Parse user id → school id).
const childrenOf = (userId) => (store.table('guardians')[userId] || []).map(child).filter(Boolean);
const guardiansOf = (childId) => Object.keys(store.table('guardians')).filter((u) => store.table('guardians')[u].includes(childId));
const schoolOfStaff = (userId) => schools.find((s) => s.id === store.table('staff')[userId]);
const staffOf = (schoolId) => Object.keys(store.table('staff')).filter((u) => store.table('staff')[u] === schoolId);

exports.schools = schools;
Object.assign(exports, { schoolOfChild, child, childrenOf, guardiansOf, schoolOfStaff, staffOf });

exports.routes = [
  // Body {"children": ["ella", ...]}: the user is a guardian of these children (and only these).
  { method: 'PUT', path: '/stub/schools/v1/guardians/:userId', auth: 'master', handle: (req) => {
    const ids = (req.body && req.body.children) || [];
    const unknown = ids.filter((id) => !child(id));
    if (unknown.length) throw new ApiError(400, 'unknown_child', 'Unknown child', unknown.join(', '));
    store.table('guardians')[req.params.userId] = ids;
    store.save();
    return doc({ type: 'stub.guardian', id: req.params.userId, attributes: { children: ids } });
  } },
  // Body {"school": "birch"}: the user is staff at that school.
  { method: 'PUT', path: '/stub/schools/v1/staff/:userId', auth: 'master', handle: (req) => {
    const school = schools.find((s) => s.id === (req.body && req.body.school));
    if (!school) throw new ApiError(400, 'unknown_school', 'Unknown school', String(req.body && req.body.school));
    store.table('staff')[req.params.userId] = school.id;
    store.save();
    return doc({ type: 'stub.staff', id: req.params.userId, attributes: { school: school.id } });
  } },
];
