// Part of the stand-in for the app's JSON:API backend (see ../server.js): the user search API
// (BackendSearch, HashtagAddMemberActivity): users of the app's Parse server whose name contains
// the query, ignoring case, by name, at most 50, without the searching user; each as a `users`
// resource (name, email, parseId, image: the thumbnail's URL).
const { doc, parse } = require('../lib');

const escape = (text) => text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');

exports.routes = [
  { method: 'GET', path: '/api/search/v1/users', handle: async (req) => {
    const query = (req.query.get('query') || '').trim();
    if (!query) return doc([]);
    const where = { name: { $regex: escape(query), $options: 'i' }, objectId: { $ne: req.user.objectId } };
    const found = await parse('GET', '/users?' + new URLSearchParams({ where: JSON.stringify(where), order: 'name', limit: '50' }));
    return doc(found.results.map((u) => ({
      type: 'users', id: u.objectId,
      attributes: { name: u.name, email: u.email, parseId: u.objectId, image: u.thumbnailProfilePicture ? u.thumbnailProfilePicture.url : null },
    })));
  } },
];
