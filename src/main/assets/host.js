'use strict';
(function () {
  var port = null, config = null, socket = null, stopped = false, timer = null;

  function post(message) {
    if (port) port.postMessage(typeof message === 'string' ? message : JSON.stringify(message));
  }

  function address(server) {
    var base = String(server || '').replace(/\/+$/, '');
    if (/^https:\/\//i.test(base)) return 'wss://' + base.slice(8) + '/host';
    if (/^http:\/\//i.test(base)) return 'ws://' + base.slice(7) + '/host';
    return null;
  }

  function retry() {
    clearTimeout(timer);
    if (!stopped) timer = setTimeout(connect, 5000);
  }

  function connect() {
    timer = null;
    if (stopped || socket) return;
    var url = address(config.server), ws;
    if (!url) {
      post({ op: 'status', state: 'offline' });
      return;
    }
    try {
      ws = new WebSocket(url);
    } catch (error) {
      post({ op: 'status', state: 'offline' });
      retry();
      return;
    }
    socket = ws;
    ws.onopen = function () {
      if (socket !== ws) return;
      ws.send(JSON.stringify({
        op: 'register', id: config.id, secret: config.secret, password: config.password,
        name: config.name, certificate: config.certificate, width: config.width, height: config.height
      }));
      post({ op: 'status', state: 'online' });
    };
    ws.onmessage = function (event) {
      if (socket === ws && typeof event.data === 'string') post(event.data);
    };
    ws.onclose = function () {
      if (socket !== ws) return;
      socket = null;
      post({ op: 'status', state: 'offline' });
      retry();
    };
  }

  function receive(event) {
    var raw = event.data, message;
    try { message = JSON.parse(raw); } catch (error) { return; }
    if (!message || typeof message !== 'object') return;
    if (message.op === 'owner.stop') {
      stopped = true;
      clearTimeout(timer);
      if (socket) socket.close();
      post({ op: 'owner.stopped' });
    } else if (!config) {
      if (message.op === 'config' && !stopped) {
        config = message;
        connect();
      }
    } else if (socket && socket.readyState === WebSocket.OPEN) {
      socket.send(raw);
    }
  }

  window.addEventListener('message', function (event) {
    if (port || event.data !== 'brilanex-native-host-v1' || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = receive;
  });
})();
