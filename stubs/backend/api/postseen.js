// Part of the stand-in for the app's JSON:API backend (see ../server.js): who has seen a post
// (BackendPostSeen, models/feed/PostSeenUser). A member of the post's groups has seen it when a
// page of their home feed that held the post was served to them: the cloud function `feed` of the
// local Parse server records each page it serves in RUN_DIR/seen.jsonl ({at, user, photos}).
const fs = require('fs');
const path = require('path');
const { store, ApiError, doc, parse } = require('../lib');

const SEEN_FILE = path.join(process.env.RUN_DIR || '/tmp/sybevex-local', 'seen.jsonl');
const idOf = (p) => (p && p.objectId) || null;

// The feed pages served so far, as {at, user, photos}.
function servedPages() {
  if (!fs.existsSync(SEEN_FILE)) return [];
  return fs.readFileSync(SEEN_FILE, 'utf8').split('\n').filter(Boolean).map((line) => JSON.parse(line));
}

exports.routes = [
  // One feed.post-seens resource for each member of the post's groups but its author: whether
  // they have seen it, and when they last got a feed page (lastActive). Members only.
  { method: 'GET', path: '/api/feed/v1/parse-posts/:postId/seen-by', handle: async (req) => {
    const { postId } = req.params;
    let photo;
    try {
      photo = await parse('GET', `/classes/Photo/${encodeURIComponent(postId)}?include=hashtagsArray.createdBy,hashtagsArray.admins,hashtagsArray.sharedWith`);
    } catch (e) {
      throw new ApiError(404, 'not_found', 'Not found', `no post ${postId}`);
    }
    const members = new Map();
    for (const group of photo.hashtagsArray || []) {
      for (const user of [group.createdBy, ...(group.admins || []), ...(group.sharedWith || [])]) {
        if (user && user.objectId && user.createdAt) members.set(user.objectId, user);
      }
    }
    if (!members.has(req.user.objectId)) throw new ApiError(403, 'forbidden', 'Forbidden', 'only members of the post\'s groups');
    members.delete(idOf(photo.createdBy));

    const pages = servedPages();
    const settings = store.table('userSettings');
    const resources = [...members.values()].map((user) => {
      const own = pages.filter((page) => page.user === user.objectId);
      return {
        type: 'feed.post-seens',
        id: user.objectId,
        attributes: {
          hasSeenPost: own.some((page) => page.photos.includes(postId)),
          image: user.thumbnailProfilePicture ? user.thumbnailProfilePicture.url : null,
          lastActive: own.length ? own[own.length - 1].at : null,
          name: user.name || null,
          parseId: user.objectId,
          roles: (settings[user.objectId] && settings[user.objectId].roles) || [],
        },
      };
    });
    return doc(resources, { links: { self: `/api/feed/v1/parse-posts/${postId}/seen-by` } });
  } },
];
