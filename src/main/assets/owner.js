'use strict';
(function () {
  var LABELS = {
    offline: 'Wyłączone', online: 'Gotowe do połączenia', connecting: 'Łączenie…',
    connected: 'Połączono', failed: 'Błąd'
  };
  var port = null, state = 'offline';

  function $(id) { return document.getElementById(id); }

  function post(message) { if (port) port.postMessage(JSON.stringify(message)); }

  function add(list, text, className) {
    var item = document.createElement('li');
    item.textContent = text;
    if (className) item.className = className;
    list.appendChild(item);
    return item;
  }

  function showState() {
    var off = state === 'offline' || state === 'failed', live = port && state === 'connected';
    $('state').textContent = LABELS[state];
    $('state').className = state;
    $('toggle').textContent = off ? 'Udostępnij ekran' : 'Zatrzymaj';
    ['toggle', 'clear', 'import', 'diagnostics'].forEach(function (id) { $(id).disabled = !port; });
    ['send', 'copy', 'paste'].forEach(function (id) { $(id).disabled = !live; });
  }

  function size(bytes) {
    var units = ['B', 'KB', 'MB', 'GB'], value = Number(bytes) || 0, unit = 0;
    while (value >= 1024 && unit < units.length - 1) { value /= 1024; unit++; }
    return (unit ? value.toFixed(1).replace('.', ',') : value) + ' ' + units[unit];
  }

  function showTools(message) {
    var chat = $('messages'), files = $('files');
    chat.textContent = '';
    (Array.isArray(message.messages) ? message.messages : []).forEach(function (entry) {
      if (!entry || typeof entry.text !== 'string') return;
      var owner = entry.from === 'owner';
      var item = add(chat, '', owner ? 'owner' : 'remote');
      var who = document.createElement('b');
      who.textContent = (owner ? 'Ty' : 'Zdalny komputer') + ': ';
      item.appendChild(who);
      item.appendChild(document.createTextNode(entry.text));
    });
    if (!chat.firstChild) add(chat, 'Brak wiadomości', 'empty');
    chat.scrollTop = chat.scrollHeight;

    files.textContent = '';
    (Array.isArray(message.files) ? message.files : []).forEach(function (file) {
      if (!file || typeof file.name !== 'string') return;
      var details = file.directory ? 'folder' : size(file.size);
      if (file.modified > 0) details += ', ' + new Date(file.modified * 1000).toLocaleString('pl-PL');
      add(files, file.name + ' (' + details + ')', file.hidden ? 'hidden' : '');
    });
    if (!files.firstChild) add(files, 'Brak plików', 'empty');

    $('remote').textContent = typeof message.remote === 'string' && message.remote
      ? message.remote : 'Brak połączonego komputera';
  }

  function receive(event) {
    var message;
    try { message = JSON.parse(event.data); } catch (error) { return; }
    if (!message || typeof message !== 'object') return;
    if (message.op === 'host' && LABELS.hasOwnProperty(message.state)) {
      state = message.state;
      showState();
    } else if (message.op === 'tools') {
      showTools(message);
    } else if (message.op === 'paste' && typeof message.text === 'string') {
      $('clip').value = message.text;
    }
  }

  $('toggle').addEventListener('click', function () {
    post({ op: state === 'offline' || state === 'failed' ? 'start' : 'stop' });
  });
  $('chat').addEventListener('submit', function (event) {
    event.preventDefault();
    var text = $('text').value;
    if ($('send').disabled || !text.trim()) return;
    post({ op: 'chat', text: text });
    $('text').value = '';
  });
  $('clear').addEventListener('click', function () { post({ op: 'clear' }); });
  $('import').addEventListener('click', function () { post({ op: 'import' }); });
  $('copy').addEventListener('click', function () {
    if ($('clip').value) post({ op: 'copy', text: $('clip').value });
  });
  $('paste').addEventListener('click', function () { post({ op: 'paste' }); });
  $('diagnostics').addEventListener('click', function () { post({ op: 'diagnostics' }); });

  window.addEventListener('message', function (event) {
    if (port || event.data !== 'brilanex-owner-v1' || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = receive;
    post({ op: 'ready' });
    showState();
  });

  showTools({});
})();
