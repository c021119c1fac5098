// Stand-in for the room signaling/media server that LicodeSignalingClient talks to (socket.io 2.x,
// which speaks the protocol of socket.io-client 1.x). It keeps rooms, streams and sockets in memory,
// answers the client's requests with the ack shapes of app/connection/SocketEmit.kt, relays
// handshake messages between peers in RELAY rooms and plays the media server in ROUTED rooms
// (it answers SDP offers itself; no media flows).
//
// Start: (cd stubs/server && npm install) && PORT=3004 node stubs/server/server.js
// It listens on localhost only, on PORT (default 3004).
//
// Token: base64 of the JSON {"roomId": "<id>", "roomType": "RELAY" | "ROUTED"}; any other token is
// refused. Rooms are created on first join.
'use strict';

const crypto = require('crypto');
const server = require('http').createServer();
const io = require('socket.io')(server);

const PORT = parseInt(process.env.PORT || '3004', 10);
const rooms = new Map(); // roomId -> {id, type, streams: Map<streamId, stream>, recordings: Map<id, streamId>}

const newId = (prefix) => prefix + crypto.randomBytes(8).toString('hex');

function readToken(token) {
  try {
    const info = JSON.parse(Buffer.from(String(token), 'base64').toString('utf8'));
    if (typeof info.roomId === 'string' && info.roomId && (info.roomType === 'RELAY' || info.roomType === 'ROUTED')) return info;
  } catch (e) { /* refused below */ }
  return null;
}

// The client sends (payload[, {}][, ack]): the payload is first, the ack last when there is one.
function on(socket, event, handler) {
  socket.on(event, (...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : () => {};
    console.log(`<- ${socket.id} ${event} ${JSON.stringify(args[0])}`);
    if (event !== 'token' && !socket.room) return ack(null, 'Not in a room');
    handler(args[0] || {}, ack);
  });
}

// Answers an offer by mirroring its media sections: direction set, own ICE credentials, setup active.
// For a subscriber (sendonly) each kind the stream publishes gets a=msid:<streamId> <trackId>.
function answerSdp(offer, direction, stream) {
  const sections = offer.split(/\r?\n/).filter((line) => line.length).reduce((acc, line) => {
    if (line.startsWith('m=')) acc.push([]);
    acc[acc.length - 1].push(line);
    return acc;
  }, [[]]);
  const session = sections.shift().filter((l) => l.startsWith('a=group:'));
  const ufrag = crypto.randomBytes(4).toString('hex');
  const pwd = crypto.randomBytes(12).toString('hex');
  const lines = ['v=0', `o=- ${Date.now()} 2 IN IP4 127.0.0.1`, 's=-', 't=0 0', ...session,
    `a=msid-semantic: WMS${direction === 'sendonly' ? ' ' + stream.id : ''}`];
  for (const section of sections) {
    const kind = section[0].slice(2).split(' ')[0];
    const track = direction === 'sendonly' ? stream.tracks[kind] : null;
    for (const line of section) {
      if (/^a=(sendrecv|sendonly|recvonly|inactive|msid:|ssrc|ssrc-group|candidate|end-of-candidates|ice-ufrag|ice-pwd|setup)/.test(line)) continue;
      lines.push(line);
    }
    lines.push(`a=ice-ufrag:${ufrag}`, `a=ice-pwd:${pwd}`, 'a=setup:active');
    if (direction === 'sendonly' && !track) {
      lines.push('a=inactive');
    } else {
      lines.push(`a=${direction}`);
      if (track) lines.push(`a=msid:${stream.id} ${track}`);
    }
  }
  return lines.join('\r\n') + '\r\n';
}

// Track ids per kind from the publisher's offer; kinds announced at publish get a made-up id.
function tracksOf(stream, sdp) {
  let kind = null;
  for (const line of sdp.split(/\r?\n/)) {
    if (line.startsWith('m=')) kind = line.slice(2).split(' ')[0];
    const msid = /^a=msid:(\S+) (\S+)/.exec(line);
    if (kind && msid) stream.tracks[kind] = msid[2];
  }
}

function removeStream(socket, stream) {
  const room = socket.room;
  room.streams.delete(stream.id);
  for (const [recordingId, streamId] of room.recordings) if (streamId === stream.id) room.recordings.delete(recordingId);
  if (room.type === 'RELAY') {
    for (const peer of stream.subscribers.keys()) io.to(peer).emit('unpublish_me', { streamId: stream.id, peerSocket: socket.id });
  }
  socket.to(room.id).emit('onRemoveStream', { streamId: stream.id });
}

function unsubscribe(socket, stream) {
  if (!stream.subscribers.delete(socket.id)) return false;
  if (socket.room.type === 'RELAY') io.to(stream.socketId).emit('unpublish_me', { streamId: stream.id, peerSocket: socket.id });
  return true;
}

io.on('connection', (socket) => {
  console.log(`connected ${socket.id}`);

  // emitWithAck: answers (roomProperties) or (null, error)
  on(socket, 'token', (request, ack) => {
    const info = readToken(request.token);
    if (!info) return ack(null, 'Invalid token');
    if (socket.room) return ack(null, 'Already in a room');
    const room = rooms.get(info.roomId) || { id: info.roomId, type: info.roomType, streams: new Map(), recordings: new Map() };
    if (room.type !== info.roomType) return ack(null, `Room ${room.id} is ${room.type}`);
    rooms.set(room.id, room);
    socket.room = room;
    socket.join(room.id);
    ack({ id: room.id, type: room.type, streams: [...room.streams.values()].map((s) => s.description), iceServers: [] });
  });

  // emitWithPayloadAck: answers (streamId) or (null, error)
  on(socket, 'publish', (description, ack) => {
    const id = newId('s');
    const stream = { id, socketId: socket.id, description: { ...description, id }, tracks: {}, subscribers: new Map() };
    if (description.audio) stream.tracks.audio = `${id}-audio`;
    if (description.video) stream.tracks.video = `${id}-video`;
    socket.room.streams.set(id, stream);
    ack(id);
    socket.to(socket.room.id).emit('onAddStream', stream.description);
  });

  // emitWithSuccessAck: answers (true) or (false, error)
  on(socket, 'subscribe', (description, ack) => {
    const stream = socket.room.streams.get(description.id);
    if (!stream) return ack(false, 'Unknown stream');
    stream.subscribers.set(socket.id, { audioMuted: !!description.audioMuted, videoMuted: !!description.videoMuted });
    ack(true);
    if (socket.room.type === 'RELAY') io.to(stream.socketId).emit('publish_me', { streamId: stream.id, peerSocket: socket.id });
  });

  on(socket, 'unpublish', (request, ack) => {
    const stream = socket.room.streams.get(request.streamId);
    if (!stream || stream.socketId !== socket.id) return ack(false, 'Not published here');
    removeStream(socket, stream);
    ack(true);
  });

  on(socket, 'unsubscribe', (request, ack) => {
    const stream = socket.room.streams.get(request.streamId);
    if (!stream || !unsubscribe(socket, stream)) return ack(false, 'Not subscribed');
    ack(true);
  });

  // No ack: relayed to the peer socket (RELAY) or answered here (ROUTED).
  on(socket, 'signaling_message', (message) => {
    const room = socket.room;
    const msg = message.msg || {};
    if (room.type === 'RELAY') {
      if (message.peerSocket) io.to(message.peerSocket).emit('signaling_message_peer', { streamId: message.streamId, peerSocket: socket.id, msg });
      return;
    }
    const stream = room.streams.get(message.streamId);
    if (!stream || msg.type !== 'offer') return; // candidates and quality requests are taken silently
    const publisher = stream.socketId === socket.id;
    if (publisher) tracksOf(stream, msg.sdp || '');
    const sdp = answerSdp(msg.sdp || '', publisher ? 'recvonly' : 'sendonly', stream);
    socket.emit('signaling_message_erizo', { streamId: stream.id, msg: { type: 'answer', sdp } });
  });

  on(socket, 'streamUpdateConfig', (update, ack) => {
    const stream = socket.room.streams.get(update.streamId);
    const config = update.config || {};
    if (!stream) return ack(false, 'Unknown stream');
    if (stream.socketId === socket.id) {
      Object.assign(stream.description, { audioMuted: !!config.audioMuted, videoMuted: !!config.videoMuted, screen: !!config.screen });
      socket.to(socket.room.id).emit('onUpdateStreamConfig', { streamId: stream.id, config });
    } else if (stream.subscribers.has(socket.id)) {
      stream.subscribers.set(socket.id, { audioMuted: !!config.audioMuted, videoMuted: !!config.videoMuted });
    } else {
      return ack(false, 'Not published or subscribed here');
    }
    ack(true);
  });

  // emitWithFalseAck: answers (false, recordingId) or (true, error)
  on(socket, 'startRecorder', (request, ack) => {
    const stream = socket.room.streams.get(request.to);
    if (socket.room.type !== 'ROUTED') return ack(true, 'Recording needs a ROUTED room');
    if (!stream || stream.socketId !== socket.id) return ack(true, 'Not published here');
    const recordingId = newId('r');
    socket.room.recordings.set(recordingId, stream.id);
    ack(false, recordingId);
  });

  on(socket, 'stopRecorder', (request, ack) => {
    if (!socket.room.recordings.delete(request.id)) return ack(false, 'Unknown recording');
    ack(true);
  });

  on(socket, 'onDataStream', (data, ack) => {
    socket.to(socket.room.id).emit('onDataStream', { peerSocket: socket.id, data: typeof data === 'string' ? data : JSON.stringify(data) });
    ack(true);
  });

  socket.on('disconnect', () => {
    console.log(`disconnected ${socket.id}`);
    const room = socket.room;
    if (!room) return;
    for (const stream of [...room.streams.values()]) {
      if (stream.socketId === socket.id) removeStream(socket, stream);
      else unsubscribe(socket, stream);
    }
    if (io.sockets.adapter.rooms[room.id] === undefined) rooms.delete(room.id);
  });
});

server.listen(PORT, 'localhost', () => console.log(`signaling stand-in on localhost:${PORT}`));
