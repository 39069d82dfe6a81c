// Offline mailbox shell: asks the app's offline engine for the local mail through the
// MMailerOfflineV1Port port, in the engine's request format {v: 1, id, method, args}.
(() => {
  const port = window.SmartAdminMMailerOffline, waiting = new Map();
  let profile = '';
  if (port) port.onmessage = event => {
    const reply = JSON.parse(event.data), done = waiting.get(reply.id);
    if (!done) return;
    waiting.delete(reply.id);
    if (reply.ok) done.resolve(reply.result); else done.reject(new Error(reply.code));
  };
  function call(method, args = {}) {
    if (!port) return Promise.reject(new Error('unsupported'));
    const id = crypto.randomUUID();
    return new Promise((resolve, reject) => {
      waiting.set(id, {resolve, reject});
      port.postMessage(JSON.stringify({v: 1, id, method, args: profile ? {profile, ...args} : args}));
    });
  }
  const status = text => { document.getElementById('status').textContent = text; };
  async function unlock(interactive) {
    profile = '';
    const opened = await call('unlock', {interactive});
    if (!opened || opened.disabled) throw new Error('locked');
    profile = opened.handle;
  }
  async function show() {
    const mailbox = document.getElementById('mailbox');
    try {
      if (!profile) await unlock(false);
      mailbox.replaceChildren();
      const settings = await call('settings');
      for (const account of (settings && settings.accounts) || []) {
        const list = await call('list', {account: account.id});
        const title = document.createElement('h2'), rows = document.createElement('ul');
        title.className = 'account';
        title.textContent = account.email || account.id;
        for (const mail of list.rows || []) {
          const row = document.createElement('li');
          if (!mail.read) row.className = 'unread';
          row.textContent = (mail.name || mail.sender || '') + ' · ' + (mail.subject || '');
          rows.append(row);
        }
        mailbox.append(title, rows);
      }
      status('');
    } catch (error) {
      status(error.message === 'locked' ? 'Místní pošta je zamčená.' : 'Místní poštu nelze načíst (' + error.message + ').');
    }
  }
  function settingsView(open) {
    document.getElementById('settings-view').hidden = !open;
  }
  document.getElementById('settings').addEventListener('click', () => settingsView(document.getElementById('settings-view').hidden));
  document.getElementById('unlock').addEventListener('click', () => unlock(true).then(show, show));
  document.getElementById('lock').addEventListener('click', () => call('lock').then(() => { profile = ''; show(); }));
  document.getElementById('clear').addEventListener('click', () => call('clear').then(() => { profile = ''; show(); }, show));
  addEventListener('hashchange', () => settingsView(location.hash === '#settings'));
  settingsView(location.hash === '#settings');
  window.SmartAdmin = {offline: true, call, show};
  show();
})();
