// Part of the stand-in for the app's JSON:API backend (see ../server.js): the relatives API, a
// child's relatives (emergency contacts, `relatives.relatives`: name, relation, email, phone1,
// phone2, image) as RelativeActivity and BackendRelative use them: POST to the collection to add one,
// PATCH its self link to edit it (the whole form: fields left out are cleared), POST a JPEG as
// multipart field "file" to its image link. The image is served back at the URL in `image`, which
// holds a new random key after each upload (as a presigned URL would). The presence API shows a
// child's relatives through relativesOf and relationship. Staff of the child's school and the
// child's guardians may add and edit them; the guardians are told of each change.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { store, ApiError, doc, notify, nextId } = require('../lib');
const { child, schoolOfChild, schoolOfStaff, guardiansOf } = require('./schools');

// Table relatives: id → {id, childId, name, relation, email, phone1, phone2, image (key or null)}.
// Images are files RUN_DIR/relative-images/<key>.jpg.
const table = () => store.table('relatives');
const IMAGES = path.join(process.env.RUN_DIR || '/tmp/sybevex-local', 'relative-images');
const FIELDS = ['relation', 'email', 'phone1', 'phone2'];

const resource = (r) => ({
  type: 'relatives.relatives', id: r.id,
  attributes: { name: r.name, ...Object.fromEntries(FIELDS.map((f) => [f, r[f] || null])),
    image: r.image ? `https://backend.service.example/api/relatives/v1/images/${r.image}` : null },
  links: { self: `/api/relatives/v1/relatives/${r.id}`, image: `/api/relatives/v1/relatives/${r.id}/image` },
});

// A child's relatives by name, as resources for `included`, and the `relatives` relationship.
const relativesOf = (childId) => Object.values(table()).filter((r) => r.childId === childId)
  .sort((a, b) => a.name.localeCompare(b.name)).map(resource);
const relationship = (childId) => ({ data: relativesOf(childId).map((r) => ({ type: r.type, id: r.id })) });

// The child, when the user is staff at its school or one of its guardians.
function allowedChild(req, childId) {
  const c = child(childId);
  if (!c) throw new ApiError(404, 'not_found', 'Not found', `No child ${childId}`);
  const school = schoolOfStaff(req.user.objectId);
  if (!(school && school.id === schoolOfChild(childId).id) && !guardiansOf(childId).includes(req.user.objectId)) {
    throw new ApiError(403, 'forbidden', 'Forbidden', 'Only staff of the school and guardians may see to relatives');
  }
  return c;
}
function existing(req) {
  const r = table()[req.params.id];
  if (!r) throw new ApiError(404, 'not_found', 'Not found', 'No such relative');
  allowedChild(req, r.childId);
  return r;
}
// Sets the form's fields on the relative; the name is required.
function fill(r, req) {
  const a = (req.body && req.body.data && req.body.data.attributes) || {};
  if (typeof a.name !== 'string' || !a.name.trim()) throw new ApiError(422, 'invalid_name', 'Invalid name', 'A name is required');
  r.name = a.name.trim();
  for (const f of FIELDS) r[f] = typeof a[f] === 'string' && a[f].trim() ? a[f].trim() : null;
  return r;
}
function saved(r, c, what) {
  table()[r.id] = r;
  store.save();
  notify(guardiansOf(c.id), { title: c.name, body: `${what}: ${r.name}${r.relation ? ` (${r.relation})` : ''}` });
  return doc(resource(r));
}

Object.assign(exports, { relativesOf, relationship });

exports.routes = [
  { method: 'POST', path: '/api/relatives/v1/relatives', handle: (req) => {
    const a = (req.body && req.body.data && req.body.data.attributes) || {};
    const c = allowedChild(req, String(a.child_id));
    const id = nextId(table());
    return saved(fill({ id, childId: c.id, image: null }, req), c, 'Relative added');
  } },
  { method: 'PATCH', path: '/api/relatives/v1/relatives/:id', handle: (req) => {
    const r = existing(req);
    return saved(fill({ ...r }, req), child(r.childId), 'Relative changed');
  } },
  { method: 'POST', path: '/api/relatives/v1/relatives/:id/image', handle: async (req) => {
    const r = existing(req);
    let file;
    try {
      file = (await new Response(req.rawBytes, { headers: { 'content-type': req.headers['content-type'] || '' } }).formData()).get('file');
    } catch (e) {
      throw new ApiError(400, 'invalid_body', 'Invalid body', 'A multipart form is needed');
    }
    const bytes = file && typeof file !== 'string' ? Buffer.from(await file.arrayBuffer()) : null;
    if (!bytes || bytes[0] !== 0xff || bytes[1] !== 0xd8) throw new ApiError(422, 'invalid_image', 'Invalid image', 'Field "file" must hold a JPEG');
    fs.mkdirSync(IMAGES, { recursive: true });
    const key = crypto.randomBytes(16).toString('hex');
    fs.writeFileSync(path.join(IMAGES, key + '.jpg'), bytes);
    if (r.image) fs.rmSync(path.join(IMAGES, r.image + '.jpg'), { force: true });
    r.image = key;
    store.save();
    return doc(resource(r));
  } },
  // The image URL itself is the key, as a presigned URL is: no session needed.
  { method: 'GET', path: '/api/relatives/v1/images/:key', auth: 'none', handle: (req) => {
    const file = path.join(IMAGES, req.params.key + '.jpg');
    if (!/^[0-9a-f]{32}$/.test(req.params.key) || !fs.existsSync(file)) throw new ApiError(404, 'not_found', 'Not found', 'No such image');
    return { status: 200, type: 'image/jpeg', body: fs.readFileSync(file) };
  } },
];
