// Part of the stand-in for the app's JSON:API backend (see ../server.js): the feed's comments API
// (BackendComments, models/feed/Comment). A comment on a post (a Parse Photo) is kept where the app
// lists and deletes comments: an `Activities` row of type comment on the local Parse server (as
// Fetch.comments reads it), also added to the post's `comments` so the feed shows it.
const { ApiError, doc, parse } = require('../lib');

const pointer = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const idOf = (p) => (p && p.objectId) || null;

// Hashtag.isMember / isCommentAllowed: members are createdBy, admins and sharedWith; a group with
// adminCommentOnly takes comments from its owner and admins only.
const isMember = (group, userId) => [group.createdBy, ...(group.admins || []), ...(group.sharedWith || [])].some((u) => idOf(u) === userId);
const isAdminOrOwner = (group, userId) => idOf(group.createdBy) === userId || (group.admins || []).some((u) => idOf(u) === userId);

const commentResource = (row, photoId, author) => ({
  type: 'feed.photo-comments',
  id: row.objectId,
  attributes: { comment: row.content, created: row.createdAt },
  relationships: { author: { data: { type: 'common.users', id: author.objectId } } },
  links: { self: `/api/feed/v1/parse-posts/${photoId}/comments/${row.objectId}` },
});

const userResource = (user) => ({
  type: 'common.users',
  id: user.objectId,
  attributes: { name: user.name || null, created: user.createdAt, image: user.thumbnailProfilePicture ? user.thumbnailProfilePicture.url : null },
});

exports.routes = [
  // Body {"data": {"type": "feed.photo-comments", "attributes": {"comment": text}}}: the current
  // user comments the post, when a member of one of its groups that allows them to comment.
  { method: 'POST', path: '/api/feed/v1/parse-posts/:postId/comments', handle: async (req) => {
    const data = (req.body && req.body.data) || {};
    const text = data.attributes && data.attributes.comment;
    if (data.type !== 'feed.photo-comments' || typeof text !== 'string' || !text.length) {
      throw new ApiError(422, 'invalid_comment', 'Invalid comment', 'a feed.photo-comments resource with a comment is needed');
    }
    const { postId } = req.params;
    const me = req.user.objectId;
    let photo;
    try {
      photo = await parse('GET', `/classes/Photo/${encodeURIComponent(postId)}?include=hashtagsArray`);
    } catch (e) {
      throw new ApiError(404, 'not_found', 'Not found', `no post ${postId}`);
    }
    const groups = (photo.hashtagsArray || []).filter((g) => g && g.createdAt);
    if (!groups.some((g) => isMember(g, me))) {
      throw new ApiError(403, 'forbidden', 'Forbidden', 'only members of the post\'s groups may comment');
    }
    if (groups.some((g) => g.adminCommentOnly && !isAdminOrOwner(g, me))) {
      throw new ApiError(403, 'forbidden', 'Forbidden', 'only admins may comment in this group');
    }
    const author = idOf(photo.createdBy);
    const row = {
      type: 'comment', content: text, fromUser: pointer('_User', me), createdBy: pointer('_User', me),
      toUsers: author && author !== me ? [pointer('_User', author)] : [], photo: pointer('Photo', postId),
    };
    const saved = await parse('POST', '/classes/Activities', row);
    await parse('PUT', `/classes/Photo/${postId}`, { comments: { __op: 'Add', objects: [pointer('Activities', saved.objectId)] } });
    return {
      status: 201,
      body: doc(commentResource({ ...row, ...saved }, postId, req.user), { included: [userResource(req.user)] }),
    };
  } },
];
