// Stand-in for the part of the Google Drive v3 REST API that the app's Drive client uses
// (AutoRegister/FotoRequisitoActivity: create a folder, upload JPEG photos into it).
// Mounted under /drive/, which is the root URL the app's Drive client is given:
//   POST /drive/drive/v3/files                                   metadata only (folders)
//   POST /upload/drive/v3/files?uploadType=resumable             start an upload session
//   PUT  /upload/drive/v3/files?uploadType=resumable&upload_id=..   the bytes
//   POST /upload/drive/v3/files?uploadType=multipart             metadata + bytes in one body
// The client builds the upload URL as host + "/upload/drive/v3/files", dropping the root URL's
// path, so uploads arrive there; /drive/upload/drive/v3/files is accepted too.
//   GET  /drive/store                                            the index, for tests
// Files live on disk: <dir>/index.json (id -> {name, mimeType, parents, size, createdTime})
// and <dir>/files/<id> (the bytes).
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

module.exports = function createDrive(dir) {
  fs.mkdirSync(path.join(dir, 'files'), { recursive: true });
  const indexFile = path.join(dir, 'index.json');
  const index = fs.existsSync(indexFile) ? JSON.parse(fs.readFileSync(indexFile, 'utf8')) : {};
  const sessions = new Map(); // upload_id -> {meta, received: Buffer, total}

  function save(meta, bytes) {
    const id = crypto.randomBytes(12).toString('hex');
    index[id] = {
      name: meta.name || 'Untitled',
      mimeType: meta.mimeType || (bytes ? 'application/octet-stream' : 'application/vnd.google-apps.folder'),
      parents: Array.isArray(meta.parents) ? meta.parents : [],
      size: bytes ? bytes.length : 0,
      createdTime: new Date().toISOString(),
    };
    if (bytes) fs.writeFileSync(path.join(dir, 'files', id), bytes);
    fs.writeFileSync(indexFile, JSON.stringify(index, null, 2));
    return id;
  }

  // The answer carries only what `fields` asks for (the app asks for "id").
  function fileResource(id, fields) {
    const all = { kind: 'drive#file', id, ...index[id] };
    if (!fields) return { kind: all.kind, id, name: all.name, mimeType: all.mimeType };
    const out = {};
    for (const f of fields.split(',').map((s) => s.trim())) if (f in all) out[f] = all[f];
    return out;
  }

  function parseMeta(buf) {
    if (!buf || !buf.length) return {};
    try { return JSON.parse(buf.toString('utf8')); } catch (e) { return null; }
  }

  // multipart/related: first part JSON metadata, second part the media bytes.
  function parseMultipart(buf, contentType) {
    const m = /boundary="?([^";]+)"?/i.exec(contentType || '');
    if (!m) return null;
    const sep = Buffer.from('--' + m[1]);
    const parts = [];
    let pos = buf.indexOf(sep);
    while (pos >= 0) {
      const start = pos + sep.length;
      if (buf.slice(start, start + 2).toString() === '--') break;
      const next = buf.indexOf(sep, start);
      if (next < 0) break;
      const part = buf.slice(start, next);
      const headEnd = part.indexOf('\r\n\r\n');
      if (headEnd >= 0) {
        let body = part.slice(headEnd + 4);
        if (body.slice(-2).toString() === '\r\n') body = body.slice(0, -2);
        parts.push(body);
      }
      pos = next;
    }
    return parts.length === 2 ? { meta: parseMeta(parts[0]), bytes: parts[1] } : null;
  }

  function sendJson(res, status, obj, headers) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8', ...headers });
    res.end(JSON.stringify(obj));
  }
  const error = (res, status, message) => sendJson(res, status, { error: { code: status, message } });

  // Returns true when it handled the request. `body` is the raw (already un-gzipped) Buffer.
  return function handle(req, res, pathname, query, body) {
    if (pathname === '/drive/store' && req.method === 'GET') { sendJson(res, 200, index); return true; }
    const upload = pathname === '/upload/drive/v3/files' || pathname === '/drive/upload/drive/v3/files';
    if (!upload && !pathname.startsWith('/drive/')) return false;
    if (!/^Bearer \S+/.test(req.headers.authorization || '')) { error(res, 401, 'Login Required'); return true; }

    if (pathname === '/drive/drive/v3/files' && req.method === 'POST') {
      const meta = parseMeta(body);
      if (!meta) { error(res, 400, 'Invalid JSON metadata'); return true; }
      sendJson(res, 200, fileResource(save(meta, null), query.fields));
      return true;
    }
    if (!upload) { error(res, 404, 'Not Found'); return true; }

    if (query.uploadType === 'multipart' && req.method === 'POST') {
      const mp = parseMultipart(body, req.headers['content-type']);
      if (!mp || !mp.meta) { error(res, 400, 'Malformed multipart body'); return true; }
      if (!mp.meta.mimeType) mp.meta.mimeType = 'application/octet-stream';
      sendJson(res, 200, fileResource(save(mp.meta, mp.bytes), query.fields));
      return true;
    }
    if (query.uploadType !== 'resumable') { error(res, 400, 'Unsupported uploadType'); return true; }

    if (req.method === 'POST' && !query.upload_id) {
      const meta = parseMeta(body);
      if (!meta) { error(res, 400, 'Invalid JSON metadata'); return true; }
      if (!meta.mimeType && req.headers['x-upload-content-type']) meta.mimeType = req.headers['x-upload-content-type'];
      const declared = req.headers['x-upload-content-length'];
      const uploadId = crypto.randomBytes(10).toString('hex');
      sessions.set(uploadId, { meta, received: Buffer.alloc(0), total: declared === undefined ? null : Number(declared) });
      const q = (query.fields ? 'fields=' + encodeURIComponent(query.fields) + '&' : '') + 'uploadType=resumable&upload_id=' + uploadId;
      const location = `http://${req.headers.host}${pathname}?${q}`;
      res.writeHead(200, { Location: location, 'Content-Length': 0 });
      res.end();
      return true;
    }

    const s = sessions.get(query.upload_id);
    if (!s) { error(res, 404, 'No such upload session'); return true; }
    // Content-Range: "bytes a-b/total", "bytes a-b/*" or "bytes */total" (status query)
    const range = /bytes (\*|(\d+)-(\d+))\/(\*|\d+)/.exec(req.headers['content-range'] || '');
    if (range) {
      if (range[4] !== '*') s.total = Number(range[4]);
      if (range[2] !== undefined) {
        if (Number(range[2]) !== s.received.length) { error(res, 400, 'Chunk does not start where the last one ended'); return true; }
        s.received = Buffer.concat([s.received, body]);
      }
    } else {
      s.received = Buffer.concat([s.received, body]);
      s.total = s.received.length;
    }
    if (s.total !== null && s.received.length >= s.total) {
      sessions.delete(query.upload_id);
      sendJson(res, 200, fileResource(save(s.meta, s.received), query.fields));
    } else {
      const headers = s.received.length ? { Range: `bytes=0-${s.received.length - 1}` } : {};
      res.writeHead(308, { ...headers, 'Content-Length': 0 });
      res.end();
    }
    return true;
  };
};
