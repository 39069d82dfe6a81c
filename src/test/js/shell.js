// Test harness for OfflineShellPageTest: runs the offline shell's page in jsdom, while the JVM plays
// the WebView around it. One JSON object per line: the JVM sends open, message, eval, click, input,
// files and reply; this side sends get (a subresource), fetch, post (to the app's port),
// navigate, choose (the file picker) and value.
const readline = require('readline');
const { webcrypto } = require('crypto');
const { serializeURL } = require('whatwg-url');
const navigation = require('jsdom/lib/jsdom/living/window/navigation.js');
const original = navigation.navigate;
// A navigation to another document leaves the page: the WebView loads it.
navigation.navigate = (window, url, flags) => {
  if (url.scheme === 'javascript' || serializeURL(url, true) === window.location.href.split('#')[0]) return original(window, url, flags);
  send({ navigate: serializeURL(url) });
};
const { JSDOM, ResourceLoader, VirtualConsole } = require('jsdom');

const pending = new Map();
let next = 0, dom = null;
function send(value) { process.stdout.write(JSON.stringify(value) + '\n'); }
function request(value) {
  const n = ++next;
  return new Promise(resolve => { pending.set(n, resolve); send({ ...value, n }); });
}

class Loader extends ResourceLoader {
  fetch(url) {
    return request({ get: url }).then(reply => reply.status === 200 ? Buffer.from(reply.body, 'base64') : Promise.reject(new Error(url + ': ' + reply.status)));
  }
}

function open(command) {
  const console = new VirtualConsole();
  console.on('jsdomError', error => process.stderr.write('shell: ' + error.stack + '\n'));
  console.on('error', (...values) => process.stderr.write('shell console: ' + values.join(' ') + '\n'));
  dom = new JSDOM(command.html, { url: command.open, runScripts: 'dangerously', resources: new Loader(), virtualConsole: console,
    beforeParse(window) {
      // What this jsdom lacks of the WebView's browser: Blob.arrayBuffer and crypto.subtle.
      if (!window.Blob.prototype.arrayBuffer) window.Blob.prototype.arrayBuffer = function () {
        return new Promise((resolve, reject) => { const reader = new window.FileReader(); reader.onload = () => resolve(reader.result); reader.onerror = () => reject(reader.error); reader.readAsArrayBuffer(this); });
      };
      if (!window.crypto.subtle) Object.defineProperty(window.crypto, 'subtle', { value: webcrypto.subtle });
      window.MMailerOfflineV1Port = { onmessage: null, postMessage(data) { send({ post: String(data) }); } };
      window.fetch = (url, init = {}) => request({ fetch: { url: new URL(url, window.location.href).href, method: init.method || 'GET', headers: init.headers || {}, body: init.body || '' } })
        .then(reply => new Response(Buffer.from(reply.body, 'base64'), { status: reply.status, headers: { 'Content-Type': reply.type } }));
      // Clicking a file input opens the app's file picker.
      window.addEventListener('click', event => { if (event.target.type === 'file') send({ choose: '#' + event.target.id }); }, true);
      for (const script of command.scripts) window.eval(script);
    } });
}

readline.createInterface({ input: process.stdin }).on('line', line => {
  const command = JSON.parse(line), document = dom && dom.window.document;
  if (command.reply) { const resolve = pending.get(command.reply); pending.delete(command.reply); resolve(command); }
  else if (command.open) open(command);
  else if (command.message) dom.window.MMailerOfflineV1Port.onmessage?.({ data: command.message });
  else if (command.click) document.querySelector(command.click).click();
  else if (command.input) {
    const field = document.querySelector(command.input);
    field.value = command.value;
    field.dispatchEvent(new dom.window.Event('input', { bubbles: true }));
  } else if (command.files) {
    const field = document.querySelector(command.files);
    const picked = command.list.map(file => new dom.window.File([Buffer.from(file.data, 'base64')], file.name, { type: file.type }));
    Object.defineProperty(field, 'files', { configurable: true, get: () => picked });
    field.dispatchEvent(new dom.window.Event('change', { bubbles: true }));
  } else if (command.eval !== undefined) {
    let value;
    try { value = String(dom.window.eval(command.eval)); } catch (error) { value = 'error: ' + error.message; }
    send({ value, n: command.n });
  }
});
