// Stand-in for the cloud code of the app's hosted Parse backend (not in this source tree), written
// from the app's callers: network/Fetch.feed (home feed) and network/Push.sendPush.

const fs = require('fs');
const path = require('path');

// Queries.photo(): what the app's own photo query includes, so the UI reads feed photos unfetched.
const PHOTO_INCLUDES = [
  'createdBy', 'hashtagsArray', 'story', 'story.createdBy', 'story.hashtagsArray',
  'hashtagsArray.createdBy', 'hashtagsArray.admins', 'hashtagsArray.sharedWith', 'hashtagsArray.adminCommentOnly',
  'likes', 'likes.fromUser', 'taggedUsers', 'comments', 'comments.fromUser', 'tags',
];
// The app's other photo queries (HashtagPhotoFetch) page with Parse's default limit.
const PAGE_SIZE = 100;

// feed {skip}: the current user's home feed, newest first, PAGE_SIZE photos from skip on.
// A user's feed is every top-level post (not a story member: inStory not true; its story comes
// along in `story`) shared to a group (Hashtag) the user is a member of, members being createdBy,
// admins and sharedWith as in Hashtag.members(). That includes the user's own posts, drafts too,
// since they sit in the user's own draft group.
Parse.Cloud.define('feed', async (req) => {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session token');
  const auth = { sessionToken: req.user.getSessionToken() };
  const groups = Parse.Query.or(
    ...['createdBy', 'admins', 'sharedWith'].map((key) => new Parse.Query('Hashtag').equalTo(key, req.user)));
  const hashtags = await groups.limit(1000).find(auth);
  if (hashtags.length === 0) return [];

  const photos = new Parse.Query('Photo');
  photos.containedIn('hashtagsArray', hashtags);
  photos.notEqualTo('inStory', true);
  photos.descending('createdAt');
  photos.include(PHOTO_INCLUDES);
  photos.skip(Math.max(0, parseInt(req.params.skip, 10) || 0));
  photos.limit(PAGE_SIZE);
  const page = await photos.find(auth);
  // What the post-seen API of the backend stand-in counts as seen: each page served, one JSON line
  // in seen.jsonl of RUN_DIR (the server's cwd) with the user and the posts' objectIds.
  const seen = { at: new Date().toISOString(), user: req.user.id, photos: page.map((p) => p.id) };
  if (page.length) fs.appendFileSync(path.join(process.cwd(), 'seen.jsonl'), JSON.stringify(seen) + '\n');
  return page;
});

// push {alert, users}: there is no push service here. Each push is recorded as one JSON line in
// push.jsonl of the server's working directory (RUN_DIR), with the users' objectIds, for runs and
// tests to read; the answer is success.
Parse.Cloud.define('push', async (req) => {
  const users = Array.isArray(req.params.users) ? req.params.users : [];
  const line = { at: new Date().toISOString(), from: req.user ? req.user.id : null, users, alert: req.params.alert || {} };
  fs.appendFileSync(path.join(process.cwd(), 'push.jsonl'), JSON.stringify(line) + '\n');
  return { sent: users.length };
});

// A deleted like or comment (the app deletes comments in CommentActivity) leaves its post's
// `likes` or `comments`: a pointer left behind there would come back unfetched from includes.
Parse.Cloud.afterDelete('Activities', async (req) => {
  const photo = req.object.get('photo');
  const key = { like: 'likes', comment: 'comments' }[req.object.get('type')];
  if (!photo || !key || !photo.id) return;
  const post = new Parse.Object('Photo');
  post.id = photo.id;
  post.remove(key, req.object);
  await post.save(null, { useMasterKey: true }).catch(() => {});
});
