// Offline mailbox shell: asks the app's offline engine for the local mail through the
// MMailerOfflineV1Port port, in the engine's request format {v: 1, id, method, args}.
(() => {
  const port = window.SmartAdminMMailerOffline, waiting = new Map();
  const ONLINE = '/ps/plugin-email-klient-schranka-mobil.php', CHUNK = 96 * 1024;
  const STATES = {draft: 'koncept', pending: 'koncept', outbox: 'k odeslání', queued: 'odesílá se', sending: 'odesílá se', retry: 'odesílá se',
    uncertain: 'odesílá se', sent: 'odesláno', failed: 'neodesláno', cancelled: 'zrušeno', conflict: 'změněno jinde', blocked: 'nelze odeslat'};
  let profile = '', settings = null, reading = null, draft = null;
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
  const $ = id => document.getElementById(id);
  const status = text => { $('status').textContent = text; };
  const online = () => { location.href = ONLINE; };
  function element(tag, text, className) {
    const node = document.createElement(tag);
    node.textContent = text;
    if (className) node.className = className;
    return node;
  }
  function button(text, action) {
    const node = element('button', text);
    node.type = 'button';
    node.addEventListener('click', event => { event.stopPropagation(); action(); });
    return node;
  }
  // Shows one of the main views: the mailbox, a message or the draft form.
  function view(name) {
    for (const id of ['mailbox', 'message-view', 'compose-view']) $(id).hidden = id !== name;
  }
  async function unlock(interactive) {
    profile = '';
    const opened = await call('unlock', {interactive});
    // A profile whose owner declined offline mail goes back to the online mailbox.
    if (opened && opened.disabled) { online(); throw new Error('disabled'); }
    if (!opened) throw new Error('enroll');
    profile = opened.handle;
  }
  // The server's offline proof, as the app checks it: the session names the user, info lists the accounts.
  async function proof(action, body, csrf) {
    const headers = {'Content-Type': 'application/json', 'X-MMailer-Offline': '1'};
    if (csrf) headers['X-CSRF-Token'] = csrf;
    const response = await fetch('/ps/ajax-email-klient-mmailer?akce=offline_' + action, {method: 'POST', credentials: 'same-origin', headers, body: JSON.stringify(body)});
    const answer = await response.json();
    if (!answer.ok) throw new Error(answer.code || 'auth_required');
    return answer;
  }
  async function enroll() {
    try {
      status('Ověřuji účet…');
      const session = await proof('session', {v: 1});
      const info = await proof('info', {v: 1, tenant_id: session.tenant_id, user_id: session.user_id}, session.csrf);
      const scopes = info.accounts.map(account => ({account: account.id, folders: (account.folders || []).map(folder => folder.id)})).filter(scope => scope.folders.length);
      // Enrolled as automatic, so that a declined trust prompt is recorded and the mailbox page
      // does not send the user here again.
      const opened = await call('enroll', {automatic: true, identity: {tenant_id: info.tenant_id, user_id: info.user_id},
        settings: {selectionRevision: 0, selection: {excluded: [], partial: []}, scopes, days: 30, maxBytes: 0, files: true}});
      if (opened.disabled) return online();
      profile = opened.handle;
    } catch (error) {
      status('Offline poštu nelze zapnout (' + error.message + ').');
      $('online').hidden = false;
      return;
    }
    show();
  }
  async function show() {
    const mailbox = $('mailbox');
    $('enroll-view').hidden = true;
    $('online').hidden = false;
    mailbox.replaceChildren();
    view('mailbox');
    try {
      if (!profile) await unlock(false);
      settings = await call('settings');
      for (const account of (settings && settings.accounts) || []) {
        const list = await call('list', {account: account.id}), drafts = await call('list', {account: account.id, mode: 'drafts'});
        const rows = element('ul', '');
        for (const mail of list.rows || []) {
          const row = element('li', (mail.name || mail.sender || '') + ' · ' + (mail.subject || ''), mail.read ? '' : 'unread');
          if (mail.starred) row.prepend('★ ');
          row.addEventListener('click', () => open(account, mail.id));
          rows.append(row);
        }
        for (const item of drafts.rows || []) {
          const row = element('li', 'Koncept · ' + (item.subject || '(bez předmětu)') + ' · ' + (STATES[item.state] || item.state), 'draft');
          if (item.state === 'draft' || item.state === 'pending') row.addEventListener('click', () => edit(account, item.local_id));
          if (item.state === 'outbox') row.append(' ', button('Zrušit odeslání', () => act(call('cancel', {account: account.id, id: item.local_id}))));
          rows.append(row);
        }
        mailbox.append(element('h2', account.email || account.id, 'account'), rows);
      }
      scope();
      status('');
    } catch (error) {
      if (error.message === 'enroll') {
        // Not enrolled yet: offer offline mail; the app asks whether this device is trusted.
        $('enroll-view').hidden = false;
        $('online').hidden = true;
        status('');
      } else if (error.message !== 'disabled') {
        status(error.message === 'locked' ? 'Místní pošta je zamčená.' : 'Místní poštu nelze načíst (' + error.message + ').');
      }
    }
  }
  // Runs an engine call from a button, then shows the mailbox again, or the error.
  function act(pending, again = show) {
    return pending.then(() => again(), error => status('Akci nelze provést (' + error.message + ').'));
  }
  async function open(account, id) {
    const mail = await call('detail', {account: account.id, id});
    // The open folder is stored, so that its mail downloads first.
    await call('view', {view: {account: account.id, folder: mail.folder_id}});
    reading = {account, mail};
    $('message-subject').textContent = mail.subject || '';
    $('message-from').textContent = [mail.name, mail.sender].filter(Boolean).join(' · ');
    const body = mail.body, text = body && (body.text || new DOMParser().parseFromString(body.html || '', 'text/html').body.textContent);
    $('message-body').textContent = body ? text : 'Text zprávy zatím není stažený.';
    $('message-files').replaceChildren(...(mail.attachments || []).map(file => {
      const item = element('li', ''), link = button(file.name, () => act(call('openFile', {account: account.id, message_id: mail.id, body_revision: mail.body_revision, attachment_id: file.id}), () => status('')));
      link.disabled = !file.available;
      item.append(link);
      return item;
    }));
    $('read').textContent = mail.read ? 'Označit jako nepřečtené' : 'Označit jako přečtené';
    $('star').textContent = mail.starred ? 'Odebrat hvězdičku' : 'Přidat hvězdičku';
    $('conflict').hidden = !mail.conflict;
    view('message-view');
  }
  const reopen = () => open(reading.account, reading.mail.id);
  function flag(kind, value) {
    return act(call('flag', {account: reading.account.id, operation: {kind, message_id: reading.mail.id, value, op_id: crypto.randomUUID()}}), reopen);
  }
  // A draft on the form: its account, local id, stored version, files and the message it answers.
  function compose(values) {
    draft = {files: [], version: 0, ...values};
    const select = $('draft-account');
    select.replaceChildren();
    for (const account of settings.accounts) if (account.write) select.append(new Option(account.email || account.id, account.id));
    if (draft.account_id) select.value = draft.account_id;
    for (const name of ['to', 'cc', 'bcc', 'subject', 'text']) $('draft-' + name).value = draft[name] || '';
    files();
    view('compose-view');
  }
  async function edit(account, id) {
    compose(await call('detail', {account: account.id, id, mode: 'drafts'}));
  }
  function files() {
    // Files are stored under the draft's account, so it stays fixed once a file or a save exists.
    $('draft-account').disabled = draft.version > 0 || draft.files.length > 0;
    $('draft-list').replaceChildren(...draft.files.map(file => element('li', file.name)));
  }
  async function upload(account, file) {
    const bytes = new Uint8Array(await file.arrayBuffer());
    const sha256 = Array.from(new Uint8Array(await crypto.subtle.digest('SHA-256', bytes)), byte => byte.toString(16).padStart(2, '0')).join('');
    const {transfer} = await call('beginBlob', {ref: {account, local_id: draft.local_id}, bytes: bytes.length, sha256});
    for (let offset = 0; offset < bytes.length; offset += CHUNK) {
      let data = '';
      for (const byte of bytes.subarray(offset, offset + CHUNK)) data += String.fromCharCode(byte);
      await call('appendBlob', {transfer, offset, data: btoa(data)});
    }
    await call('finishBlob', {transfer});
    return {name: file.name, type: file.type, bytes: bytes.length, sha256};
  }
  async function save(send) {
    const account = settings.accounts.find(item => item.id === $('draft-account').value);
    if (!account) return status('Žádný účet nemůže odesílat.');
    const value = {account_id: account.id, local_id: draft.local_id, version: draft.version, files: draft.files, sender: account.email};
    for (const name of ['to', 'cc', 'bcc', 'subject', 'text']) value[name] = $('draft-' + name).value;
    if (draft.reply_to_id) value.reply_to_id = draft.reply_to_id;
    try {
      draft.version = (await call('save', {draft: value, op_id: crypto.randomUUID(), send_id: send ? crypto.randomUUID() : ''})).version;
    } catch (error) {
      status(error.message === 'invalid_draft' ? 'Vyplňte příjemce a předmět.' : 'Koncept nelze uložit (' + error.message + ').');
      return;
    }
    show();
  }
  // The settings list the kept folders; unticking all folders of an account excludes it.
  function scope() {
    $('scope').replaceChildren(...((settings && settings.accounts) || []).flatMap(account => (account.folders || []).map(folder => {
      const label = element('label', ''), box = element('input', '');
      box.type = 'checkbox';
      box.checked = true;
      box.dataset.account = account.id;
      box.dataset.folder = folder.id;
      label.append(box, ' ' + (account.email || account.id) + ' · ' + (folder.name || folder.id));
      return label;
    })));
  }
  function configure() {
    const selection = {excluded: [...settings.selection.excluded], partial: []}, scopes = [];
    for (const account of settings.accounts) {
      const boxes = [...$('scope').querySelectorAll('input')].filter(box => box.dataset.account === account.id);
      const folders = boxes.filter(box => box.checked).map(box => box.dataset.folder);
      if (!folders.length) { selection.excluded.push(account.id); continue; }
      if (folders.length < boxes.length || settings.selection.partial.some(item => item.account === account.id)) selection.partial.push({account: account.id, folders});
      scopes.push({account: account.id, folders});
    }
    return act(call('configure', {settings: {selectionRevision: settings.selectionRevision, selection, scopes, days: settings.days, maxBytes: settings.maxBytes, files: settings.files}}));
  }
  function settingsView(open) {
    $('settings-view').hidden = !open;
  }
  $('settings').addEventListener('click', () => settingsView($('settings-view').hidden));
  $('enroll').addEventListener('click', enroll);
  $('compose').addEventListener('click', () => { if (settings) compose({local_id: crypto.randomUUID()}); });
  $('read').addEventListener('click', () => flag('set_read', !reading.mail.read));
  $('star').addEventListener('click', () => flag('set_starred', !reading.mail.starred));
  $('keep').addEventListener('click', () => act(call('resolveFlag', {account: reading.account.id, id: reading.mail.id, keep: true, op_id: crypto.randomUUID()}), reopen));
  $('drop').addEventListener('click', () => act(call('resolveFlag', {account: reading.account.id, id: reading.mail.id, keep: false}), reopen));
  $('reply').addEventListener('click', () => compose({account_id: reading.account.id, local_id: crypto.randomUUID(), reply_to_id: reading.mail.id,
    to: reading.mail.sender, subject: 'Re: ' + (reading.mail.subject || '')}));
  $('draft-files').addEventListener('change', async event => {
    const input = event.target;
    try {
      for (const file of Array.from(input.files)) draft.files.push(await upload($('draft-account').value, file));
      status('');
    } catch (error) {
      status('Přílohu nelze přidat (' + error.message + ').');
    }
    input.value = '';
    files();
  });
  $('save').addEventListener('click', () => save(false));
  $('send').addEventListener('click', () => save(true));
  for (const back of document.querySelectorAll('.back')) back.addEventListener('click', show);
  $('configure').addEventListener('click', configure);
  $('unlock').addEventListener('click', () => unlock(true).then(show, show));
  $('lock').addEventListener('click', () => call('lock').then(() => { profile = ''; show(); }));
  $('clear').addEventListener('click', () => call('clear').then(() => { profile = ''; show(); }, show));
  addEventListener('hashchange', () => settingsView(location.hash === '#settings'));
  settingsView(location.hash === '#settings');
  window.SmartAdmin = {offline: true, call, show};
  show();
})();
