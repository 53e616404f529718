// A small working replacement of the taxi-driver app's backend (app.product.ditec.delfines_taxista),
// for local runs and tests; the real backend can't be had. One process serves the app's HTTP API,
// the socket.io namespace /taxi, the banner image and a Google Drive v3 stand-in (drive.js).
// State lives in memory (seeded from drivers.json). The passenger app and the central operator,
// the other programs of the system, are HTTP inputs under /passenger/ and /operator/, so every
// event sent to the app follows from an earlier input. See README.md for the full list.
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const zlib = require('zlib');
const socketio = require('socket.io');
const createDrive = require('./drive');

const PORT = Number(process.env.PORT) || 3700;
const DRIVE_DIR = process.env.DRIVE_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'delfines-drive-'));
// Seed banner: a 4x4 blue PNG. The operator can replace it (POST /operator/advertising).
const SEED_BANNER = 'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGMQTT0ARwzEcQDz0xOhLo+CuAAAAABJRU5ErkJggg==';

// ---------------------------------------------------------------- state
const key = (email) => String(email == null ? '' : email).trim().toLowerCase();
const now = () => new Date().toISOString();

const drivers = new Map(); // key(email) -> driver record (+ live status)
for (const d of JSON.parse(fs.readFileSync(path.join(__dirname, 'drivers.json'), 'utf8'))) {
  drivers.set(key(d.email), {
    ...d, credit: Math.trunc(Number(d.credit)) || 0, services_count: Number(d.services_count) || 0,
    issupervisor: d.issupervisor === true, enabled: d.enabled !== false, version: null, android: null,
    status: { latitude: 0, longitude: 0, ocupado: false, emergency: false, inrequest: false,
      servicioc: false, sospechoso: false, disconnected: true, lastSeen: null },
  });
}
const sessions = new Map(); // key(driver email) -> Set of signed-in sockets
const requests = new Map(); // id -> request
const passengers = new Map(); // key(email) -> { id, email, inbox: [] }
const applicants = [];
const points = [];
const centralInbox = [];
let appVersion = 0; // 0 = no version published yet
let banner = { bytes: Buffer.from(SEED_BANNER, 'base64'), type: 'image/png' };
let lastRequestId = 0;
let lastPassengerId = 0;
let maintenance = { on: false, refused: 0 }; // while on, the app's HTTP API answers 503

const findDriver = (email) => drivers.get(key(email));
const canWork = (d) => d.enabled && d.credit > 0;
const isLive = (r) => r.state === 'assigned' || r.state === 'onboard';
const currentRequestOf = (d) => [...requests.values()].reverse().find((r) => r.driver === d.email && isLive(r));

function profile(d) {
  return { first_name: d.first_name, last_name: d.last_name, email: d.email, credit: d.credit, bono: d.bono,
    services_count: d.services_count, issupervisor: d.issupervisor, groupdefault: d.groupdefault };
}

// ---------------------------------------------------------------- emitting
function toDriver(email, event, ...args) {
  const set = sessions.get(key(email));
  if (!set) return 0;
  for (const s of set) s.emit(event, ...args);
  return set.size;
}
const signedIn = () => [...sessions.keys()].map((k) => drivers.get(k));
function toAll(event, payload, except = []) {
  let n = 0;
  for (const d of signedIn()) if (!except.includes(d.email)) n += payload === undefined ? toDriver(d.email, event) : toDriver(d.email, event, payload);
  return n;
}

function taxiPosition(d) { // protocol S1
  const s = d.status;
  return { email: d.email, latitude: s.latitude, longitude: s.longitude, disconnected: s.disconnected,
    emergency: s.emergency, inrequest: s.inrequest, ocupado: s.ocupado };
}
// After any change of a driver's live status: emergency taxis' positions to everyone (L18);
// every position to the signed-in supervisors of the driver's group (L19).
function publishPosition(d, emergencyEnded = false) {
  if (d.status.emergency || emergencyEnded) toAll('ubicationalarma', taxiPosition(d));
  for (const sup of signedIn()) {
    if (sup.issupervisor && sup.email !== d.email && sup.groupdefault === d.groupdefault) {
      toDriver(sup.email, 'ubicationsupervisor', { ...taxiPosition(d), grupodefecto: d.groupdefault });
    }
  }
}

function notifyPassenger(email, item) {
  const p = passengers.get(key(email));
  if (!p) return false;
  p.inbox.push({ ...item, date: now() });
  return true;
}

// ---------------------------------------------------------------- requests
const NEW_REQUEST_KEYS = ['id', 'latitude', 'longitude', 'coverage', 'generado', 'tipopeticion', 'name', 'phone',
  'email', 'note', 'address', 'latitudeB', 'longitudeB', 'to', 'tipomovil', 'price', 'exactprice',
  'socketiduser', 'promotion'];
const newRequestPayload = (r) => Object.fromEntries(NEW_REQUEST_KEYS.map((k) => [k, r[k]]));

function assign(r, d) {
  r.state = 'assigned';
  r.driver = d.email;
  r.acceptedAt = now();
}
function finish(r) {
  const d = findDriver(r.driver);
  r.state = 'finished';
  r.finishedAt = now();
  d.services_count += 1;
  d.credit -= 1;
}

// Track strings arrive with every double quote removed: [{lat:-12.04,lng:-77.03},...]
function parseTrack(text) {
  const track = [];
  for (const [, inner] of String(text == null ? '' : text).matchAll(/\{([^}]*)\}/g)) {
    const pt = {};
    for (const [, k, v] of inner.matchAll(/"?(\w+)"?\s*:\s*"?(-?[\d.]+(?:[eE][-+]?\d+)?)/g)) pt[k] = Number(v);
    if (Number.isFinite(pt.lat) && Number.isFinite(pt.lng)) track.push({ lat: pt.lat, lng: pt.lng });
  }
  return track;
}

const num = (v) => (v === '' || v === null || v === undefined || typeof v === 'boolean' ? NaN : Number(v));
const text = (v) => (v === undefined || v === null ? '' : String(v).trim());
const bool = (v) => v === true || v === 'true';

// ---------------------------------------------------------------- HTTP: the app's API
const routes = {};

routes['POST /api/login'] = (b) => {
  const d = findDriver(b.email);
  if (!d || typeof b.password !== 'string' || b.password !== d.password || b.type !== 'taxi') {
    return [401, { error: 'Usuario o contraseña incorrecta' }];
  }
  if (!d.enabled) return [403, { error: 'Conductor suspendido' }];
  return [200, { email: d.email, first_name: d.first_name, last_name: d.last_name }];
};

const REGISTER_FIELDS = ['phone', 'name', 'lastname', 'dni', 'placa', 'coduni', 'email'];
routes['POST /api/register'] = (b) => {
  const missing = REGISTER_FIELDS.find((f) => !text(b[f]));
  if (missing) return [400, { error: 'missing field', field: missing }];
  const a = Object.fromEntries(REGISTER_FIELDS.map((f) => [f, text(b[f])]));
  a.email = key(a.email);
  const held = [...drivers.values(), ...applicants];
  for (const f of ['dni', 'phone', 'email']) {
    if (held.some((h) => key(h[f]) === key(a[f]))) return [409, { field: f }];
  }
  applicants.push({ ...a, date: now() });
  return [200, { message: `Gracias ${a.name}, su solicitud de registro fue recibida. La central revisará sus datos y se comunicará con usted.` }];
};

routes['GET /api/taxi/data'] = (b, q) => {
  const d = findDriver(q.email);
  return d ? [200, profile(d)] : [404, { error: 'unknown driver' }];
};

routes['GET /api/taxi/history'] = (b, q) => {
  const d = findDriver(q.email);
  const month = Number(q.month);
  if (!d) return [404, { error: 'unknown driver' }];
  if (!Number.isInteger(month) || month < 1 || month > 12) return [400, { error: 'month must be 1..12' }];
  const year = new Date().getUTCFullYear();
  const trips = [...requests.values()].filter((r) => {
    if (r.driver !== d.email || r.state !== 'finished') return false;
    const f = new Date(r.finishedAt);
    return f.getUTCFullYear() === year && f.getUTCMonth() + 1 === month;
  });
  return [200, trips.map((r) => ({ address: r.address, promotion: r.promotion, date: r.finishedAt, name: r.name,
    phone: r.phone, note: r.note, generado: r.generado }))];
};

// msg: 0 = ended (finished, cancelled, unknown, or not assigned to anyone), 1 = another driver has it,
// 2 = still this driver's.
routes['POST /api/request/check'] = (b) => {
  const d = findDriver(b.email);
  if (!d || !text(b.ide)) return [400, { error: 'ide and email (driver) are required' }];
  const r = requests.get(text(b.ide));
  let msg = 0;
  if (r && isLive(r)) msg = r.driver === d.email ? 2 : 1;
  return [200, { msg, state: r ? r.state : 'unknown' }];
};

routes['POST /api/request/onboard'] = (b) => {
  const r = requests.get(text(b.ide));
  const d = findDriver(b.email_driver);
  if (!r || !d) return [404, { error: 'unknown request or driver' }];
  if (r.driver !== d.email || (b.email !== undefined && key(b.email) !== r.email)) return [409, { error: 'not your request' }];
  if (r.state === 'assigned') {
    r.state = 'onboard';
    r.onboardAt = now();
    notifyPassenger(r.email, { type: 'onboard', ide: r.id, email_driver: d.email });
  }
  if (r.state !== 'onboard') return [409, { error: `request is ${r.state}` }];
  return [200, { ide: r.id, state: r.state }];
};

routes['POST /api/request/finish'] = (b) => {
  const r = requests.get(text(b.ide));
  const d = findDriver(b.email_driver);
  if (!r || !d) return [404, { error: 'unknown request or driver' }];
  if (r.driver !== d.email || (b.email_user !== undefined && key(b.email_user) !== r.email)) return [409, { error: 'not your request' }];
  if (isLive(r)) {
    finish(r);
    notifyPassenger(r.email, { type: 'finished', ide: r.id, email_driver: d.email });
  }
  if (r.state !== 'finished') return [409, { error: `request is ${r.state}` }];
  return [200, { ide: r.id, state: r.state, services_count: d.services_count, credit: d.credit }];
};

routes['GET /api/taxis/alarm'] = () => [200, [...drivers.values()].filter((d) => d.status.emergency).map(taxiPosition)];

routes['GET /api/points'] = () => [200, points];

routes['POST /api/points/create'] = (b) => {
  const lat = num(b.lat);
  const lon = num(b.lon);
  const tipo = num(b.tipo);
  if (!text(b.code) || !Number.isFinite(lat) || !Number.isFinite(lon) || !Number.isInteger(tipo)) {
    return [503, { error: 'code, lat, lon and an integer tipo are required' }];
  }
  const point = { code: text(b.code), tipo, lat, lon, time: now() };
  points.push(point);
  const shape = { code: point.code, tipo, lat, lon }; // protocol S2
  toAll('new ubication taxi', shape);
  toAll('new ubitaxinotif', shape);
  return [200, { message: 'ok', point }];
};

// ---------------------------------------------------------------- HTTP: the passenger's side
routes['POST /passenger/request'] = (b) => {
  const email = key(b.email);
  const coords = [num(b.lat), num(b.lng), b.latB === undefined ? 0 : num(b.latB), b.lngB === undefined ? 0 : num(b.lngB)];
  const tipopeticion = text(b.tipopeticion) || 'normal';
  if (!email || !text(b.name) || !text(b.phone) || !text(b.address) || !coords.every(Number.isFinite)) {
    return [400, { error: 'email, name, phone, address and numeric lat, lng (latB, lngB) are required' }];
  }
  if (!['normal', 'reserva', 'oferta'].includes(tipopeticion)) return [400, { error: 'tipopeticion must be normal, reserva or oferta' }];
  if (!passengers.has(email)) passengers.set(email, { id: `u${++lastPassengerId}`, email, inbox: [] });
  const p = passengers.get(email);
  const r = {
    id: String(++lastRequestId), email, name: text(b.name), phone: text(b.phone), socketiduser: p.id,
    latitude: coords[0], longitude: coords[1], address: text(b.address),
    to: text(b.to), latitudeB: coords[2], longitudeB: coords[3], note: text(b.note),
    price: text(b.price) || '0', exactprice: text(b.exactprice) || '0', tipomovil: text(b.tipomovil),
    generado: text(b.generado), promotion: bool(b.promotion),
    coverage: Number.isFinite(num(b.coverage)) ? num(b.coverage) : 5, tipopeticion,
    state: 'pending', driver: null, offers: [], approachTrack: [], tripTrack: [], tripFinal: false,
    lastPosition: null, createdAt: now(), acceptedAt: null, onboardAt: null, finishedAt: null, cancelledAt: null,
  };
  requests.set(r.id, r);
  const sent = toAll('new request', newRequestPayload(r));
  return [200, { id: r.id, socketiduser: p.id, sent }];
};

function passengerRequest(b) {
  const r = requests.get(text(b.id));
  return r ? [null, r] : [[404, { error: 'unknown request' }]];
}

routes['POST /passenger/cancel'] = (b) => {
  const [err, r] = passengerRequest(b);
  if (err) return err;
  if (r.state === 'pending') toAll('precancel request', { email: r.email, ide: r.id });
  else if (isLive(r)) toDriver(r.driver, 'cancel request', { email: r.email });
  else return [409, { error: `request is ${r.state}` }];
  r.state = 'cancelled';
  r.cancelledAt = now();
  return [200, { id: r.id, state: r.state }];
};

routes['POST /passenger/finish'] = (b) => {
  const [err, r] = passengerRequest(b);
  if (err) return err;
  if (!isLive(r)) return [409, { error: `request is ${r.state}` }];
  finish(r);
  toDriver(r.driver, 'Finalizado', { email: r.email });
  return [200, { id: r.id, state: r.state }];
};

function offerOf(b) {
  const [err, r] = passengerRequest(b);
  if (err) return [err];
  const d = findDriver(b.email_driver);
  const offer = d && r.offers.find((o) => o.email_driver === d.email);
  if (!offer) return [[404, { error: 'no offer from that driver' }]];
  if (r.state !== 'pending') return [[409, { error: `request is ${r.state}` }]];
  return [null, r, d];
}

routes['POST /passenger/offer/accept'] = (b) => {
  const [err, r, d] = offerOf(b);
  if (err) return err;
  if (!canWork(d)) return [409, { error: 'nocredit' }];
  assign(r, d);
  r.acceptedOffer = r.offers.find((o) => o.email_driver === d.email);
  toDriver(d.email, 'acceptoferta', { ide: r.id });
  const others = r.offers.map((o) => o.email_driver).filter((e) => e !== d.email);
  for (const e of others) toDriver(e, 'rechazaroferta', { emailuser: r.email });
  toAll('taken', { email: r.email, ide: r.id }, [d.email, ...others]);
  return [200, { id: r.id, state: r.state, driver: d.email }];
};

routes['POST /passenger/offer/reject'] = (b) => {
  const [err, r, d] = offerOf(b);
  if (err) return err;
  r.offers = r.offers.filter((o) => o.email_driver !== d.email);
  toDriver(d.email, 'rechazaroferta', { emailuser: r.email });
  return [200, { id: r.id, offers: r.offers.length }];
};

routes['POST /passenger/message'] = (b) => {
  const [err, r] = passengerRequest(b);
  if (err) return err;
  if (!text(b.message)) return [400, { error: 'message is required' }];
  if (!isLive(r)) return [409, { error: `request is ${r.state}` }];
  return [200, { sent: toDriver(r.driver, 'msg_usertotaxi', { message: text(b.message) }) }];
};

routes['GET /passenger/inbox'] = (b, q) => {
  const p = passengers.get(key(q.email));
  return p ? [200, p.inbox] : [404, { error: 'unknown passenger' }];
};

// ---------------------------------------------------------------- HTTP: the central operator's side
function operatorTarget(b) { // [error] or [null, driver|null]; null = everyone
  if (b.email === undefined || b.email === '') return [null, null];
  const d = findDriver(b.email);
  return d ? [null, d] : [[404, { error: 'unknown driver' }]];
}

routes['POST /operator/message'] = (b) => {
  const [err, d] = operatorTarget(b);
  if (err) return err;
  if (!text(b.message)) return [400, { error: 'message is required' }];
  const payload = { message: text(b.message) };
  return [200, { sent: d ? toDriver(d.email, 'mensajecentral', payload) : toAll('mensajecentral', payload) }];
};

routes['POST /operator/advertising'] = (b) => {
  if (b.banner !== undefined) {
    const bytes = Buffer.from(String(b.banner), 'base64');
    const type = bytes.slice(0, 3).equals(Buffer.from([0xff, 0xd8, 0xff])) ? 'image/jpeg'
      : bytes.slice(0, 4).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47])) ? 'image/png' : null;
    if (!type) return [400, { error: 'banner must be a base64 JPEG or PNG' }];
    banner = { bytes, type };
  }
  return [200, { sent: toAll('recibirpublicidad'), bytes: banner.bytes.length, contentType: banner.type }];
};

routes['POST /operator/version'] = (b) => {
  const v = num(b.version_code);
  if (!Number.isInteger(v) || v < 0) return [400, { error: 'version_code must be an integer' }];
  appVersion = v;
  return [200, { version_code: v, sent: toAll('newversion', { version_code: v }) }];
};

routes['POST /operator/expel'] = (b) => {
  const [err, d] = operatorTarget(b);
  if (err || !d) return err || [400, { error: 'email is required' }];
  d.enabled = false;
  const sent = toDriver(d.email, 'expulsado');
  for (const s of [...(sessions.get(key(d.email)) || [])]) unbind(s); // no more events to him
  return [200, { email: d.email, enabled: false, sent }];
};

routes['POST /operator/withdraw'] = (b) => {
  const [err, d] = operatorTarget(b);
  if (err || !d) return err || [400, { error: 'email is required' }];
  return [200, { email: d.email, sent: toDriver(d.email, 'retirar') }];
};

routes['POST /operator/poll'] = () => [200, { sent: toAll('pactualizar') }];

routes['POST /operator/maintenance'] = (b) => {
  maintenance.on = b.on === true;
  return [200, maintenance];
};

// Every connected socket of /taxi (signed in or not), or one driver's, is asked to sign in again.
routes['POST /operator/resignin'] = (b) => {
  const [err, d] = operatorTarget(b);
  if (err) return err;
  if (d) return [200, { sent: toDriver(d.email, 'newsignin') }];
  const all = Object.values(taxi.connected);
  for (const s of all) s.emit('newsignin');
  return [200, { sent: all.length }];
};

routes['GET /operator/drivers'] = () => [200, [...drivers.values()].map((d) => ({
  ...profile(d), phone: d.phone, dni: d.dni, enabled: d.enabled, connected: sessions.has(key(d.email)),
  version: d.version, android: d.android, ...d.status,
}))];
routes['GET /operator/requests'] = () => [200, [...requests.values()]];
routes['GET /operator/inbox'] = () => [200, centralInbox];
routes['GET /operator/applicants'] = () => [200, applicants];
routes['GET /operator/points'] = () => [200, points];

// ---------------------------------------------------------------- HTTP server
// Query strings are concatenated raw by the app: decode leniently and keep '+' as it is.
function parseQuery(qs) {
  const dec = (s) => { try { return decodeURIComponent(s); } catch (e) { return s; } };
  const out = {};
  for (const part of (qs || '').split('&')) {
    if (!part) continue;
    const i = part.indexOf('=');
    out[dec(i < 0 ? part : part.slice(0, i))] = i < 0 ? '' : dec(part.slice(i + 1));
  }
  return out;
}
function parseJson(buf) {
  if (!buf.length) return {};
  try {
    const v = JSON.parse(buf.toString('utf8'));
    return v && typeof v === 'object' && !Array.isArray(v) ? v : null;
  } catch (e) { return null; }
}
function send(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

const drive = createDrive(DRIVE_DIR);
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    try {
      let body = Buffer.concat(chunks);
      if (/gzip/i.test(req.headers['content-encoding'] || '')) body = zlib.gunzipSync(body);
      const qi = req.url.indexOf('?');
      const pathname = (qi < 0 ? req.url : req.url.slice(0, qi)).replace(/(.)\/+$/, '$1');
      const query = parseQuery(qi < 0 ? '' : req.url.slice(qi + 1));
      if (drive(req, res, pathname, query, body)) return;
      if (req.method === 'GET' && pathname === '/publicidad/banner.jpg') {
        res.writeHead(200, { 'Content-Type': banner.type, 'Content-Length': banner.bytes.length, 'Cache-Control': 'no-store' });
        res.end(banner.bytes);
        return;
      }
      const route = routes[`${req.method} ${pathname}`];
      if (!route) return send(res, 404, { error: `no route ${req.method} ${pathname}` });
      if (maintenance.on && pathname.startsWith('/api/')) {
        maintenance.refused++;
        return send(res, 503, { error: 'service unavailable: maintenance' });
      }
      const json = req.method === 'POST' ? parseJson(body) : {};
      if (json === null) return send(res, pathname === '/api/points/create' ? 503 : 400, { error: 'body must be a JSON object' });
      const [status, obj] = route(json, query);
      send(res, status, obj);
    } catch (e) {
      console.error(e);
      send(res, 500, { error: String(e.message) });
    }
  });
});

// ---------------------------------------------------------------- socket.io /taxi
const io = socketio(server, { serveClient: false });
const taxi = io.of('/taxi');

function unbind(socket) {
  const k = socket.driverKey;
  const set = k && sessions.get(k);
  if (!set) return;
  set.delete(socket);
  socket.driverKey = null;
  if (set.size) return;
  sessions.delete(k);
  const d = drivers.get(k);
  d.status.disconnected = true;
  publishPosition(d);
}

taxi.on('connection', (socket) => {
  // Every handler returns the ack string (the app reads `(String) args[0]`).
  const on = (event, fn) => socket.on(event, (...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : () => {};
    let answer;
    try { answer = fn(...args); } catch (e) { console.error(event, e); answer = 'error'; }
    ack(answer);
  });
  const self = () => socket.driverKey && drivers.get(socket.driverKey);

  on('signin', (data = {}) => { // E1
    const d = findDriver(data.email_driver);
    if (!d || !d.enabled) return 'error';
    if (socket.driverKey !== key(d.email)) {
      unbind(socket);
      if (!sessions.has(key(d.email))) sessions.set(key(d.email), new Set());
      sessions.get(key(d.email)).add(socket);
      socket.driverKey = key(d.email);
    }
    d.version = Number(data.myversion) || 0;
    if (data.Android !== undefined) d.android = String(data.Android);
    d.status.disconnected = false;
    d.status.lastSeen = now();
    publishPosition(d);
    if (d.version < appVersion) socket.emit('newversion', { version_code: appVersion });
    return 'OK';
  });

  // E2, two forms: (driverEmail, lat, lng) or (customerEmail, lat, {bearing, lon})
  on('taxi location', (who, lat, third) => {
    const form2 = third !== null && typeof third === 'object';
    const d = form2 ? self() : findDriver(who);
    const r = d && currentRequestOf(d);
    if (!r || (form2 && key(who) !== r.email)) return 'error';
    notifyPassenger(r.email, { type: 'location', ide: r.id, email_driver: d.email, latitude: Number(lat),
      longitude: Number(form2 ? third.lon : third), bearing: form2 ? Number(third.bearing) : null });
    return 'OK';
  });

  on('send map', (email, flags = {}, inRequest, lat, lng) => { // E3
    const d = findDriver(email) || self();
    if (!d) return 'error';
    Object.assign(d.status, { ocupado: bool(flags.ocupado), emergency: bool(flags.emergency), inrequest: bool(inRequest),
      latitude: Number(lat) || 0, longitude: Number(lng) || 0, lastSeen: now() });
    publishPosition(d);
    return 'OK';
  });

  const trackOwner = (email, ide) => {
    const d = findDriver(email);
    const r = requests.get(text(ide));
    return d && r && r.driver === d.email ? r : null;
  };
  on('savemylocationsaccept', (email, ide, locations) => { // E4: approach track
    const r = trackOwner(email, ide);
    if (!r) return 'error';
    r.approachTrack = parseTrack(locations);
    return 'OK';
  });
  on('savemylocationstravel', (email, ide, velocity, locations, lat, lng) => { // E5: trip track
    const r = trackOwner(email, ide);
    if (!r) return 'error';
    r.tripTrack = parseTrack(locations);
    if (Number(velocity) === 1) {
      r.tripFinal = true;
      r.lastPosition = { lat: Number(lat), lng: Number(lng) };
    }
    return 'OK';
  });

  on('accept', (customerEmail, driverEmail, ide) => { // E6
    const r = requests.get(text(ide));
    const d = findDriver(driverEmail);
    if (!r || r.state === 'cancelled') return 'notexist';
    if (!d) return 'error';
    if (r.driver === d.email && isLive(r)) return 'OK'; // the same driver accepting twice
    if (r.state !== 'pending') return 'taked';
    if (!canWork(d)) return 'nocredit';
    assign(r, d);
    notifyPassenger(r.email, { type: 'accepted', ide: r.id, email_driver: d.email,
      driver_name: `${d.first_name} ${d.last_name}` });
    toAll('taken', { email: r.email, ide: r.id }, [d.email]);
    return 'OK';
  });

  on('emergency', (data = {}) => { // E7
    const d = findDriver(data.email);
    const valor = Number(data.valor);
    if (!d || (valor !== 0 && valor !== 1)) return 'error';
    d.status.emergency = valor === 1;
    if (valor === 1) toAll('emergency', { email: d.email });
    publishPosition(d, valor === 0);
    return valor === 1 ? 'OKenabled' : 'OKdisabled';
  });

  on('sendsituation', (data = {}) => { // E8
    const d = findDriver(data.email);
    if (!d) return 'error';
    Object.assign(d.status, { ocupado: bool(data.ocupado), inrequest: bool(data.inrequest),
      latitude: Number(data.latitude) || 0, longitude: Number(data.longitude) || 0,
      servicioc: bool(data.servicioc), sospechoso: bool(data.sospechoso), lastSeen: now() });
    publishPosition(d);
    return 'OK';
  });

  on('arrive', (data = {}) => { // E9: driver -> passenger message
    const d = data.email_driver !== undefined ? findDriver(data.email_driver) : self();
    const r = d && currentRequestOf(d);
    if (!r || r.email !== key(data.email) || !text(data.message)) return 'error';
    notifyPassenger(r.email, { type: 'message', ide: r.id, email_driver: d.email, message: text(data.message) });
    return 'OK';
  });

  on('aceptaroferta', (data = {}) => { // E10
    const d = findDriver(data.email_driver);
    const r = requests.get(text(data.ide));
    if (!d || !r || r.state !== 'pending' || (data.socketiduser !== undefined && data.socketiduser !== r.socketiduser)) return 'error';
    if (!canWork(d)) return 'nocredit';
    const offer = { email_driver: d.email, precio: text(data.precio), tiempo: text(data.tiempo),
      distancia: text(data.distancia), date: now() };
    r.offers = r.offers.filter((o) => o.email_driver !== d.email).concat(offer);
    notifyPassenger(r.email, { type: 'offer', ide: r.id, ...offer });
    return 'OK';
  });

  on('retiraroferta', (data = {}) => { // E11
    const d = findDriver(data.email_driver);
    let dropped = 0;
    for (const r of requests.values()) {
      if (!d || r.state !== 'pending' || r.socketiduser !== data.socketiduser) continue;
      const before = r.offers.length;
      r.offers = r.offers.filter((o) => o.email_driver !== d.email);
      if (r.offers.length === before) continue;
      dropped += 1;
      notifyPassenger(r.email, { type: 'offer_withdrawn', ide: r.id, email_driver: d.email });
    }
    return dropped ? 'OK' : 'error';
  });

  on('MessageToCentral', (data = {}) => { // E12
    if (!text(data.message)) return 'error';
    const d = findDriver(data.emailtaxi) || self();
    centralInbox.push({ from: d ? d.email : text(data.emailtaxi), to: text(data.email), message: text(data.message), date: now() });
    return 'OK';
  });

  socket.on('disconnect', () => unbind(socket));
});

process.on('SIGTERM', () => process.exit(0));
server.listen(PORT, () => console.log(`listening on ${PORT}`));
