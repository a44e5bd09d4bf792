// Part of the stand-in for the app's JSON:API backend (see ../server.js): the user API, i.e. the
// user settings that MainActivity loads on every start (BackendUserSettings, models/user/UserSettings).
const { store, ApiError, doc } = require('../lib');

// A new user's settings: what MainActivity hands to SybevexUser, set so the app's main features
// show for a parent: the calendar, food menu and schedule rows (schedule needs the guardian role;
// presence is in the modules but needs the teacher role, which a test gives a staff user), no
// prohibitions (every group, account and post action allowed), the backend invites and e-mail
// invites (feature toggles), and no export restriction (null: media of every group may be saved).
const DEFAULTS = {
  modules: ['calendar', 'menu', 'schedule', 'presence'],
  roles: ['guardian'],
  prohibitions: [],
  featureToggles: ['new-invites', 'invite-by-email'],
  exportRestrictedTo: null,
};

// Kept per user (table userSettings, by Parse objectId), made from the defaults on first sight.
function settingsOf(userId) {
  const table = store.table('userSettings');
  if (!table[userId]) {
    table[userId] = JSON.parse(JSON.stringify(DEFAULTS));
    store.save();
  }
  return table[userId];
}

const document = (userId) => doc({
  type: 'settings', id: userId, attributes: settingsOf(userId), links: { self: '/api/user/v1/settings' },
});

exports.routes = [
  { method: 'GET', path: '/api/user/v1/settings', handle: (req) => document(req.user.objectId) },

  // For tests and runs only, never called by the app, guarded by the Parse master key
  // (X-Parse-Master-Key): sets some of a user's settings, e.g. {"roles": ["teacher"]} for staff.
  // Body: a JSON object with any of the attributes above; answers the user's settings document.
  { method: 'PATCH', path: '/stub/user/v1/settings/:userId', auth: 'master', handle: (req) => {
    const changes = req.body || {};
    for (const [key, value] of Object.entries(changes)) {
      const strings = Array.isArray(value) && value.every((v) => typeof v === 'string');
      if (!(key in DEFAULTS) || !(strings || (value === null && key === 'exportRestrictedTo'))) {
        throw new ApiError(400, 'invalid_attribute', 'Invalid attribute', `${key}: an array of strings is needed`);
      }
    }
    Object.assign(settingsOf(req.params.userId), changes);
    store.save();
    return document(req.params.userId);
  } },
];
