// Stand-in for the clip server (the maker's, not to be had): in memory, the calls that ApiClient makes.
const http = require('http');
const crypto = require('crypto');

const users = {};   // username -> {name, hash, devices, clips, blobs, seq}
const tokens = {};  // token -> {user, deviceId}
const codes = {};   // pair code -> username
const newId = () => crypto.randomBytes(8).toString('hex');
const hash = (name, password) => crypto.scryptSync(String(password), String(name), 32).toString('hex');

function session(user, deviceId) {
  if (!user.devices.has(deviceId)) deviceId = newId();
  user.devices.add(deviceId);
  const token = newId();
  tokens[token] = { user, deviceId };
  return [200, { token, user: { username: user.name }, deviceId }];
}

function auth(path, { username, password, code, deviceId }) {
  if (path === '/api/auth/pair/claim') {
    const user = users[codes[code]];
    delete codes[code];
    return user ? session(user) : [404, { error: 'Unknown or used pair code' }];
  }
  if (!username || !password) return [400, { error: 'Username and password are required' }];
  if (path === '/api/auth/register') {
    if (users[username]) return [409, { error: 'Username is taken' }];
    users[username] = { name: username, hash: hash(username, password), devices: new Set(), clips: [], blobs: {}, seq: 0 };
  } else if (users[username]?.hash !== hash(username, password)) {
    return [401, { error: 'Wrong username or password' }];
  }
  return session(users[username], deviceId);
}

// The calls that need a bearer token.
function clips(method, url, raw, { user, deviceId }) {
  const route = `${method} ${url.pathname}`;
  if (route === 'POST /api/auth/pair') {
    const code = crypto.randomBytes(3).toString('hex').toUpperCase();
    codes[code] = user.name;
    return [200, { code }];
  }
  if (route === 'GET /api/clips') {
    const since = Number(url.searchParams.get('sinceSeq')) || 0;
    const list = user.clips.filter((c) => c.seq > since).reverse();
    return [200, { seq: user.seq, unchanged: list.length === 0, clips: list }];
  }
  if (route === 'POST /api/clips') {
    const clip = { ...JSON.parse(raw), id: newId(), seq: ++user.seq, pinned: false, deviceId, createdAt: Date.now() };
    user.clips.push(clip);
    return [200, { id: clip.id, seq: clip.seq }];
  }
  if (route === 'POST /api/clips/blob') {
    const blobId = newId();
    user.blobs[blobId] = raw;
    return [200, { blobId }];
  }
  if (route === 'GET /api/clips/blob') {
    const blob = user.blobs[url.searchParams.get('id')];
    return blob ? [200, blob] : [404, { error: 'No such blob' }];
  }
  const clip = user.clips.find((c) => url.pathname === `/api/clips/${c.id}`);
  if (!clip || !['PATCH', 'DELETE'].includes(method)) return [404, { error: 'Not found' }];
  if (method === 'PATCH') clip.pinned = !!JSON.parse(raw).pinned;
  else user.clips.splice(user.clips.indexOf(clip), 1);
  return [200, { ok: true }];
}

function handle({ method, url, headers }, raw) {
  url = new URL(url, 'http://localhost');
  if (method === 'POST' && ['/api/auth/register', '/api/auth/login', '/api/auth/pair/claim'].includes(url.pathname)) {
    return auth(url.pathname, JSON.parse(raw));
  }
  const who = tokens[(headers.authorization || '').replace('Bearer ', '')];
  return who ? clips(method, url, raw, who) : [401, { error: 'Not signed in' }];
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    let status, body;
    try {
      [status, body] = handle(req, Buffer.concat(chunks));
    } catch (e) {
      [status, body] = [400, { error: e.message }];
    }
    res.writeHead(status);
    res.end(Buffer.isBuffer(body) ? body : JSON.stringify(body));
  });
}).listen(Number(process.argv[2]) || 8080, '127.0.0.1');
