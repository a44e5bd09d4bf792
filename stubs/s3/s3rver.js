// The local S3 for runs and tests: the real s3rver (npm) serving the app's bucket, with one thing
// added that s3rver 3.7 lacks and the app's AWS SDK needs: the SDK signs its uploads (PutObject,
// UploadPart) as SigV4 streaming payloads, whose body is aws-chunked ("<hex size>;chunk-signature=
// <sig>\r\n<bytes>\r\n" ... "0;chunk-signature=<sig>\r\n\r\n"). S3 stores the decoded bytes and
// answers their MD5 as the ETag, which the SDK checks; s3rver would store the chunk framing too.
// Usage: node s3rver.js -d DIR -a ADDRESS -p PORT (started by ../start.sh). Signatures are not
// checked (s3rver's allowMismatchedSignatures); the access key must be s3rver's, S3RVER.
const { Transform } = require('stream');
const S3rver = require('s3rver');

const BUCKET = 'sybevex-frankfurt-images';
const arg = (flag, otherwise) => (process.argv.includes(flag) ? process.argv[process.argv.indexOf(flag) + 1] : otherwise);

// The bytes of an aws-chunked body, chunk by chunk as they arrive.
class AwsChunkedDecoder extends Transform {
  constructor() {
    super();
    this.pending = Buffer.alloc(0);
    this.remaining = 0;      // bytes of the current chunk still to pass on
    this.lineEnd = false;    // the CRLF after a chunk's bytes is next
    this.ended = false;      // the final, empty chunk was read
  }

  _transform(data, encoding, done) {
    this.pending = Buffer.concat([this.pending, data]);
    while (!this.ended) {
      if (this.remaining > 0) {
        const n = Math.min(this.remaining, this.pending.length);
        if (n === 0) break;
        this.push(this.pending.subarray(0, n));
        this.pending = this.pending.subarray(n);
        this.remaining -= n;
        this.lineEnd = this.remaining === 0;
      } else if (this.lineEnd) {
        if (this.pending.length < 2) break;
        this.pending = this.pending.subarray(2);
        this.lineEnd = false;
      } else {
        const eol = this.pending.indexOf('\r\n');
        if (eol === -1) break;
        const size = parseInt(this.pending.subarray(0, eol).toString('latin1').split(';')[0], 16);
        if (Number.isNaN(size)) return done(new Error('malformed aws-chunked body'));
        this.pending = this.pending.subarray(eol + 2);
        this.remaining = size;
        this.ended = size === 0;
      }
    }
    done();
  }
}

const server = new S3rver({
  directory: arg('-d', 's3'),
  address: arg('-a', '127.0.0.1'),
  port: parseInt(arg('-p', '4568'), 10),
  configureBuckets: [{ name: BUCKET, configs: [] }],
  allowMismatchedSignatures: true,
});

// First of all middleware: the object routes read the body from ctx.req and its length and
// encoding from the request's headers, so both are set to the decoded body's.
server.middleware.unshift((ctx, next) => {
  if (!String(ctx.get('x-amz-content-sha256')).startsWith('STREAMING-')) return next();
  const headers = ctx.req.headers;
  headers['content-length'] = headers['x-amz-decoded-content-length'];
  const encodings = String(headers['content-encoding'] || '').split(',').map((e) => e.trim()).filter((e) => e && e !== 'aws-chunked');
  if (encodings.length) headers['content-encoding'] = encodings.join(','); else delete headers['content-encoding'];
  ctx.req = ctx.req.pipe(new AwsChunkedDecoder());
  return next();
});

server.run().then(({ address, port }) => console.log(`s3rver listening on http://${address}:${port}, bucket ${BUCKET}`));
