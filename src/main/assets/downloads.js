(function () {
  'use strict';
  if (window.__brilanexDownloads) return;
  window.__brilanexDownloads = true;

  var CHUNK = 49152, port = null, counter = 0, job = null;

  function send(task, message) {
    message.id = task.wait = ++counter;
    port.postMessage(JSON.stringify(message));
  }

  function fail(task) {
    if (job !== task) return;
    job = null;
    try { port.postMessage(JSON.stringify({ op: 'abort' })); } catch (error) { }
  }

  function base64(buffer) {
    var bytes = new Uint8Array(buffer), text = '';
    for (var i = 0; i < bytes.length; i += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    }
    return btoa(text);
  }

  function next(task) {
    if (task.offset >= task.blob.size) {
      task.done = true;
      send(task, { op: 'end' });
      return;
    }
    var part = task.blob.slice(task.offset, task.offset + CHUNK);
    task.offset += part.size;
    part.arrayBuffer().then(function (buffer) {
      if (job === task) send(task, { op: 'chunk', data: base64(buffer) });
    }).catch(function () { fail(task); });
  }

  function reply(event) {
    var message, task = job;
    try { message = JSON.parse(event.data); } catch (error) { return; }
    if (!task || !message || !task.wait || message.reply !== task.wait) return;
    task.wait = 0;
    if (message.error || task.done) job = null;
    else next(task);
  }

  function fileName(link, href) {
    var name = link.getAttribute('download');
    if (name) return name;
    try {
      var url = new URL(href);
      if (/^(https?|blob):$/.test(url.protocol)) {
        name = url.pathname.split('/').filter(Boolean).pop();
        if (name) return decodeURIComponent(name);
      }
    } catch (error) { }
    return 'download';
  }

  window.addEventListener('message', function (event) {
    if (event.data !== 'brilanex-downloads-v1' || !event.ports || !event.ports[0]) return;
    if (port) { try { port.close(); } catch (error) { } }
    job = null;
    port = event.ports[0];
    port.onmessage = reply;
  });

  document.addEventListener('click', function (event) {
    var link = event.target && event.target.closest ? event.target.closest('a') : null;
    var href = link && typeof link.href === 'string' ? link.href : '';
    if (!port || !href || event.defaultPrevented) return;
    if (!link.hasAttribute('download') && href.indexOf('blob:') !== 0) return;
    event.preventDefault();
    if (job) return;
    var task = job = { wait: 0, offset: 0, done: false, blob: null };
    var name = fileName(link, href);
    fetch(href).then(function (response) {
      if (!response.ok) throw new Error('status');
      return response.blob();
    }).then(function (blob) {
      if (job !== task) return;
      task.blob = blob;
      send(task, { op: 'begin', name: name, size: blob.size, type: blob.type });
    }).catch(function () { fail(task); });
  }, true);
})();
