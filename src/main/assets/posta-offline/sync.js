// Offline mailbox shell: the app calls refreshMailbox({reason}) when the network comes back; it
// reads the mailbox from the engine again.
(() => {
  window.SmartAdmin.refreshMailbox = () => window.SmartAdmin.show();
})();
