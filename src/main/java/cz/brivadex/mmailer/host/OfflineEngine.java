/*
 * Runs an offline mail store behind one dispatcher. call checks a session handle, a sync lease and
 * foreground rules, then routes to settings, sync paging, download jobs, blob transfers or the
 * operation outbox. Persistent state lives in the Vault under an account and a kind (profile,
 * mail, shadow, body, jobs, links, files, blocks, own, drafts, ops, meta), with profile records
 * under the empty account. The handle, lease and open transfers live only in memory and are
 * dropped together by invalidate. A caller must enroll or unlock to get a handle, and must acquire
 * a lease before any call in WRITES.
 */
package cz.brivadex.mmailer.host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineEngine {
  /**
   * Storage keyed by account, kind and key. The engine passes null to put wherever it removes an
   * entry, and reads a null from get as an absent entry.
   */
  interface Vault {
    JSONObject get(String account, String kind, String key) throws Exception;

    void put(String account, String kind, String key, JSONObject value) throws Exception;

    List<JSONObject> all(String account, String kind) throws Exception;

    void drop(String account, String kind) throws Exception;

    void removeAccount(String account) throws Exception;

    void createAccount(String account) throws Exception;

    /**
     * Current stored size, which space compares against the maxBytes setting.
     */
    long bytes();

    void clear() throws Exception;
  }

  /**
   * Platform services: clock drives lease expiry, confirm prompts with the actions "trust",
   * "unlock" and "clear", proof supplies the identity document that verified checks, encode and
   * decode convert block and chunk bytes, and open streams a named file.
   */
  interface Host {
    long clock();

    boolean confirm(String action) throws Exception;

    JSONObject proof() throws Exception;

    String encode(byte[] value);

    byte[] decode(String value) throws Exception;

    void open(String name, FileWriter writer) throws Exception;
  }

  /**
   * Callback that host.open invokes with the output stream; attachment uses it to write a stored
   * file block by block.
   */
  interface FileWriter {
    void write(OutputStream stream) throws Exception;
  }

  /**
   * The message is a short error code such as "locked", "busy", "conflict", "quota" or
   * "invalid_file", thrown by need.
   */
  static final class Problem extends Exception {
    Problem(String code) {
      super(code);
    }
  }

  /**
   * Lease lifetime: acquire and renew set expires to the host clock plus 40 seconds.
   */
  private static final long ACTIVE_MS = 40_000;
  /**
   * 96 KiB, which is 98,304 bytes: the largest chunk accepted by appendBlob or returned by
   * readBlob, and the size of every stored block except a file's last one.
   */
  private static final int CHUNK = 96 * 1024;
  /**
   * Delay after a non-final send result before claim offers that operation again.
   */
  private static final int RETRY_MS = 15_000;
  // Calls that require the current sync lease.
  private static final Set<String> WRITES = new HashSet<>(Arrays.asList(
      "renew",
      "release",
      "reconcile",
      "revoke",
      "page",
      "body",
      "missing",
      "drafts",
      "draft",
      "finishDrafts",
      "complete",
      "claim",
      "resolve"));

  /**
   * One upload in progress. digest accumulates SHA-256 over the appended bytes, partial buffers
   * bytes until a full block, count is the number of blocks already written, pos is the number of
   * bytes accepted so far, and key is both the transfer handle and the prefix of its block keys.
   */
  static final class Transfer {
    String account;
    JSONObject ref;
    String hash;
    String key;
    long bytes;
    MessageDigest digest;
    ByteArrayOutputStream partial = new ByteArrayOutputStream();
    int count;
    long pos;
  }

  final Vault db;
  final Host host;
  /**
   * Session token issued by unlock or enroll. While it is empty, every call other than
   * capabilities, unlock and enroll fails with "locked".
   */
  private String handle = "";
  /**
   * Lease token of the form generation, hyphen, random UUID; empty means no lease is held.
   */
  private String lease = "";
  /**
   * Host clock value until which the lease is valid; 0 means no lease.
   */
  private long expires;
  /**
   * Open uploads by transfer key, capped at 16 by beginBlob and emptied by invalidate, so a new
   * session cannot resume an old upload; acquire drops the downloads.
   */
  private final Map<String, Transfer> transfers = new HashMap<>();
  /**
   * Uploads whose finish failed. A failed call is rolled back, so their blocks are deleted by the
   * next beginBlob.
   */
  private final List<Transfer> failed = new ArrayList<>();

  OfflineEngine(Vault db, Host host) {
    this.db = db;
    this.host = host;
  }

  /**
   * Assertion helper: a false condition becomes a Problem carrying the code.
   */
  static void need(boolean ok, String code) throws Problem {
    if (!ok) throw new Problem(code);
  }

  /**
   * Builds an object from alternating key and value arguments. A null value is stored as
   * JSONObject.NULL so the key stays present, which lets meta(id, obj(...)) keep explicit nulls;
   * for example obj("a", 1, "b", null) gives {"a":1,"b":null}. An odd argument count throws
   * ArrayIndexOutOfBoundsException.
   */
  static JSONObject obj(Object... values) throws JSONException {
    JSONObject result = new JSONObject();
    for (int i = 0; i < values.length; i += 2) {
      Object value = values[i + 1];
      result.put((String) values[i], value == null ? JSONObject.NULL : value);
    }
    return result;
  }

  /**
   * Deep copy by serializing and parsing again, so edits to the result do not reach the source.
   */
  static JSONObject copy(JSONObject value) throws JSONException {
    return new JSONObject(value.toString());
  }

  /**
   * Reads an identifier and requires both a real JSON string and 1 to 256 letters, digits,
   * underscores or hyphens. "a-1" passes, while "a.b", an empty string or a number fail with
   * "invalid_id"; a missing key throws JSONException from getString.
   */
  static String id(JSONObject value, String name) throws Exception {
    String id = value.getString(name);
    need(
        value.get(name) instanceof String && id.matches("[a-zA-Z0-9_-]{1,256}"),
        "invalid_id");
    return id;
  }

  /**
   * Converts a JSON array of objects into a list. A missing key or a non-object element throws
   * JSONException.
   */
  static List<JSONObject> array(JSONObject value, String name) throws JSONException {
    JSONArray source = value.getJSONArray(name);
    List<JSONObject> result = new ArrayList<>();
    for (int i = 0; i < source.length(); i++) result.add(source.getJSONObject(i));
    return result;
  }

  /**
   * Lenient string read: a null object, a missing key and a JSON null all give "", and other
   * values come back in their string form.
   */
  static String field(JSONObject value, String name) {
    return value == null || value.isNull(name) ? "" : value.optString(name);
  }

  /**
   * Ends the session. lock, clear and revokeAll call it, and unlock and enroll call it just before
   * they issue a new handle.
   */
  void invalidate() {
    handle = "";
    lease = "";
    expires = 0;
    transfers.clear();
  }

  /**
   * Profile-wide records such as identity, settings, locked, disabled, known, view, generation and
   * sync live under the empty account.
   */
  JSONObject meta(String id) throws Exception {
    return db.get("", "profile", id);
  }

  /**
   * A null value deletes the record, which is how locked and disabled are cleared.
   */
  void meta(String id, JSONObject value) throws Exception {
    db.put("", "profile", id, value);
  }

  /**
   * The locked record is persistent, so enabled stays false after a restart until an interactive
   * foreground unlock removes it.
   */
  void lock() throws Exception {
    invalidate();
    meta("locked", obj("locked", true));
  }

  JSONObject settings() throws Exception {
    return meta("settings");
  }

  /**
   * A profile is usable only when enrolled and not locked.
   */
  boolean enabled() throws Exception {
    return meta("identity") != null && meta("locked") == null;
  }

  /**
   * Asks the host for a fresh proof and requires the same tenant and user as expected, ok true,
   * version 1 and an accounts array; anything else fails with "locked". configure and revoke use
   * the returned accounts list as the current set of live accounts.
   */
  JSONObject verified(JSONObject expected) throws Exception {
    JSONObject identity = host.proof();
    need(
        same(identity, expected)
            && identity.optBoolean("ok")
            && identity.optInt("v") == 1
            && identity.optJSONArray("accounts") != null,
        "locked");
    return identity;
  }

  /**
   * Dispatches one named call. foreground marks a caller with the user present; several calls are
   * refused without it.
   */
  Object call(String name, JSONObject args, boolean foreground) throws Exception {
    JSONObject identity;
    // Answered before any session check.
    if (name.equals("capabilities"))
      return obj(
          "version",
          1,
          "secureStorage",
          Boolean.TRUE,
          "persistentShell",
          Boolean.TRUE,
          "platform",
          "android",
          "automaticScopes",
          1,
          "nativeShell",
          Boolean.TRUE);
    // Both calls end by issuing a fresh handle.
    if (name.equals("unlock") || name.equals("enroll")) {
      identity = meta("identity");
      if (name.equals("enroll")) {
        boolean automatic = args.optBoolean("automatic");
        // Enrollment needs an unenrolled profile and either a foreground caller or the automatic
        // flag.
        need(identity == null && (foreground || automatic), "locked");
        // Once the user has declined trust, automatic enrollment returns the disabled marker
        // without prompting again.
        if (automatic && meta("disabled") != null) return obj("disabled", true);
        JSONObject claim = args.getJSONObject("identity");
        JSONObject proof = verified(claim);
        // Declining trust makes a manual enroll fail, while an automatic one records the refusal
        // so later automatic attempts stop at the check above.
        if (!host.confirm("trust")) {
          if (!automatic) throw new Problem("locked");
          meta("disabled", obj("disabled", true));
          return obj("disabled", true);
        }
        // Only the user and tenant ids of the claim are stored; verified has already required them
        // to match the host proof.
        identity = obj("user_id", claim.getString("user_id"), "tenant_id", claim.getString("tenant_id"));
        // Settings are applied before the identity is written, so a failure here leaves the
        // profile unenrolled.
        configure(args.getJSONObject("settings"), true, proof);
        meta("identity", identity);
        meta("disabled", null);
        meta("locked", null);
      } else {
        // Without an enrolled identity, unlock returns JSON null, or the disabled marker if trust
        // was declined.
        if (identity == null) return meta("disabled") == null ? JSONObject.NULL : obj("disabled", true);
        // A background unlock must name the enrolled user.
        if (!foreground)
          need(
              field(identity, "user_id").equals(field(args, "user_id")),
              "locked");
        // A locked profile opens only for a foreground, interactive caller who confirms the unlock
        // prompt.
        if (meta("locked") != null) {
          need(
              foreground
                  && args.optBoolean("interactive")
                  && host.confirm("unlock"),
              "locked");
          meta("locked", null);
        }
      }
      // Any earlier handle, lease and uploads are dropped, so one handle is valid at a time.
      invalidate();
      handle = UUID.randomUUID().toString();
      return obj("handle", handle, "identity", identity);
    }
    // Every remaining call must pass the current handle as profile, and the profile must still be
    // enrolled and unlocked.
    need(!handle.isEmpty() && handle.equals(field(args, "profile")) && enabled(), "locked");
    // Calls in WRITES must present the held lease before it expires, otherwise "busy".
    if (WRITES.contains(name))
      need(!lease.isEmpty() && lease.equals(field(args, "lease")) && host.clock() < expires, "busy");
    // These interactive calls are refused for background callers.
    if (!foreground)
      need(
          !Arrays.asList(
              "view",
              "list",
              "detail",
              "save",
              "flag",
              "openFile",
              "configure",
              "cancel",
              "resolveFlag")
              .contains(name),
          "locked");
    switch (name) {
      case "lock":
        lock();
        return obj();
      // The vault is wiped, including identity, and the disabled record is written afterwards so
      // automatic enrollment does not silently re-enroll.
      case "clear":
        need(host.confirm("clear"), "locked");
        db.clear();
        invalidate();
        meta("disabled", obj("disabled", true));
        return obj();
      // Needs no prompt, but only runs when a fresh proof for the enrolled identity carries the
      // code "mail_revoked".
      case "revokeAll":
        {
          JSONObject now = host.proof();
          need(
              same(now, meta("identity")) && "mail_revoked".equals(field(now, "code")),
              "locked");
          db.clear();
          invalidate();
          meta("disabled", obj("disabled", true));
          return obj();
        }
      // While a lease is unexpired, acquire returns an empty object with no lease, so a second
      // acquirer has to wait. The generation counter is persisted, so a stored value of 4 yields a
      // lease beginning "5-".
      case "acquire":
        {
          if (host.clock() < expires) return obj();
          JSONObject current = meta("generation");
          long next = current == null ? 1 : current.getLong("value") + 1;
          meta("generation", obj("value", next));
          lease = next + "-" + UUID.randomUUID();
          // Downloads begun under an earlier lease are dropped with their blocks.
          for (Iterator<Transfer> it = transfers.values().iterator(); it.hasNext(); ) {
            Transfer open = it.next();
            if (open.ref.has("local_id")) continue;
            discard(open.account, open.key, open.count);
            it.remove();
          }
          expires = host.clock() + ACTIVE_MS;
          return obj("lease", lease);
        }
      // Reached only with a valid lease, because renew is in WRITES.
      case "renew":
        expires = host.clock() + ACTIVE_MS;
        return obj();
      case "release":
        expires = 0;
        lease = "";
        return obj();
      case "settings":
        return settings();
      case "view":
        // Stores the view when one is passed and always returns the stored one. Its folder ranks
        // downloads and its account orders the scopes returned by configure.
        if (args.optJSONObject("view") != null) meta("view", args.getJSONObject("view"));
        return meta("view");
      case "configure":
        // Manual settings changes are refused while a lease is active, so a running sync never
        // sees its scope change underneath it.
        need(host.clock() >= expires, "busy");
        return configure(
            args.getJSONObject("settings"),
            true,
            verified(meta("identity")));
      case "reconcile":
        // Sync-driven settings update: the whole args object is the input, manual is false, and
        // the lease is required through WRITES.
        return configure(
            args, false, verified(meta("identity")));
      case "complete":
        {
          // Records when the last sync finished.
          meta("sync", obj("at", args.getString("at")));
          return obj();
        }
      case "beginBlob":
      case "appendBlob":
      case "finishBlob":
        return blob(name, args, foreground);
      default: {
        // The target account comes from the draft for save and from args.account for every other
        // call.
        String user = name.equals("save")
            ? id(args.getJSONObject("draft"), "account_id")
            : id(args, "account");
        // The account must be configured; its settings entry supplies the write flag, email,
        // folders and max_attachment_bytes used below.
        JSONObject owned = rights(user);
        // Local revocation is allowed only for an account that the fresh proof no longer lists; it
        // removes the account's data, its known entry, its settings entry and the stored view.
        if (name.equals("revoke")) {
          for (JSONObject account : array(verified(meta("identity")), "accounts"))
            need(!user.equals(field(account, "id")), "locked");
          JSONObject current = settings();
          JSONArray remaining = new JSONArray();
          for (JSONObject account : array(current, "accounts"))
            if (!user.equals(field(account, "id"))) remaining.put(account);
          db.removeAccount(user);
          JSONObject known = meta("known");
          known.remove(user);
          meta("known", known);
          meta("settings", current.put("accounts", remaining));
          meta("view", null);
          return obj();
        }
        // Calls that change mail or drafts need a writable account, otherwise "read_only".
        if (Arrays.asList("save", "flag", "resolveFlag", "claim").contains(name))
          need(owned.optBoolean("write"), "read_only");
        switch (name) {
          case "drafts":
          case "draft":
          case "finishDrafts":
            return remoteDrafts(name, user, args, owned);
          case "list":
            return list(user, args);
          case "detail":
            return detail(
                user, args.getString("id"), "drafts".equals(field(args, "mode")));
          case "downloads":
            {
              JSONArray result = new JSONArray();
              // Returns at most 100 jobs. The list is reversed and then stably sorted by rank, so
              // jobs of equal rank keep the reversed storage order.
              int limit = Math.min(args.getInt("limit"), 100);
              List<JSONObject> jobs = db.all(user, "jobs");
              Collections.reverse(jobs);
              String folder = field(meta("view"), "folder");
              Collections.sort(
                  jobs,
                  (a, b) -> Integer.compare(rank(b, folder), rank(a, folder)));
              for (JSONObject job : jobs)
                if (result.length() < limit) {
                  job.remove("priority");
                  job.remove("folder");
                  result.put(job);
                }
              return result;
            }
          case "openFile":
            return attachment(name, user, args);
          case "readBlob":
            return readFile(user, args);
          // Marks a message body or attachment download as priority without reading anything.
          case "want":
            return attachment(name, user, args);
          case "page":
            page(user, args, owned);
            return obj();
          case "body":
          case "missing":
            {
              // Settles a download job. The job must still exist; a sync that changed the
              // message's body revision has removed it, which gives "content_changed".
              String key = jobKey(args.getJSONObject("job"));
              need(db.get(user, "jobs", key) != null, "content_changed");
              if (name.equals("body")) {
                String text = field(args, "text");
                String html = field(args, "html");
                // Reserves 3 bytes per UTF-16 character, the most one character needs in UTF-8;
                // 1,000 text and 500 html characters reserve 4,500 bytes.
                space((text.length() + html.length()) * 3L);
              }
              if (name.equals("body"))
                db.put(
                    user,
                    "body",
                    key,
                    obj(
                        "text", field(args, "text"), "html", field(args, "html")));
              // "missing" only drops the job, while "body" has stored the content first.
              db.put(user, "jobs", key, null);
              return obj();
            }
          // Reports the sync cursor and whether a rebuild into the shadow table is running.
          case "position":
            return obj(
                "cursor",
                state(user).opt("cursor"),
                "rebuilding",
                state(user).optBoolean("rebuild"));
          case "flag":
            {
              // Only set_read or set_starred with a boolean value on a cached message is accepted;
              // it is queued against the target "m:" plus the message id.
              JSONObject operation = args.getJSONObject("operation");
              String message = id(operation, "message_id");
              need(
                  Arrays.asList("set_read", "set_starred").contains(field(operation, "kind"))
                      && operation.get("value") instanceof Boolean
                      && db.get(user, "mail", message) != null,
                  "invalid_flag");
              queue(user, "m:" + message, operation);
              return obj();
            }
          default:
            // Remaining names go to outbox, which fails with "unsupported" for any name it does
            // not handle.
            return outbox(name, user, args, owned);
        }
      }
    }
  }

  /**
   * Finds the account's entry in the current settings; an unconfigured account fails with
   * "locked".
   */
  JSONObject rights(String id) throws Exception {
    for (JSONObject account : array(settings(), "accounts"))
      if (field(account, "id").equals(id)) return account;
    throw new Problem("locked");
  }

  /**
   * A maxBytes of 0 or absent means no limit, and a negative size is rejected. With cap 1,000, 900
   * stored and 200 added, the call fails with "quota".
   */
  void space(long added) throws Exception {
    long cap = settings().optLong("maxBytes");
    need(added >= 0 && (cap == 0 || db.bytes() + added <= cap), "quota");
  }

  /**
   * Outbox operations are stored under kind ops, keyed by op_id, each with a target, a status, the
   * op itself and optional attempted, waiting and after fields. Targets are "d:" plus a local
   * draft id or "m:" plus a message id.
   */
  Object outbox(String name, String user, JSONObject args, JSONObject owned) throws Exception {
    // Snapshot read once; the loops below work on this list, not on later writes.
    List<JSONObject> ops = db.all(user, "ops");
    if (name.equals("save")) {
      JSONObject draft = args.getJSONObject("draft");
      String local = id(draft, "local_id");
      String target = "d:" + local;
      JSONObject current = db.get(user, "drafts", local);
      // An empty send_id means the draft is only saved; otherwise a send follows the save.
      boolean saveOnly = field(args, "send_id").isEmpty();
      // Optimistic check: the caller's version must equal the stored one, or 0 for a new draft,
      // and only draft or pending drafts can be edited. Stored version 3 with caller version 3
      // saves as 4; caller version 2 fails with "conflict".
      need(
          (current == null ? 0 : current.optLong("version"))
                  == draft.optLong("version")
              && (current == null
                  || Arrays.asList("draft", "pending")
                      .contains(field(current, "state"))),
          "conflict");
      // validateFiles also checks each file; the total must fit the account's attachment limit.
      need(
          validateFiles(user, draft)
              <= owned.getLong("max_attachment_bytes"),
          "invalid_file");
      // Sending needs the account's own address as sender, a non-blank subject and at least one
      // recipient in to, cc or bcc.
      if (!saveOnly)
        need(
            field(draft, "sender").equals(field(owned, "email"))
                && !field(draft, "subject").trim().isEmpty()
                && !(field(draft, "to")
                        + field(draft, "cc")
                        + field(draft, "bcc"))
                    .trim()
                    .isEmpty(),
            "invalid_draft");
      JSONObject op =
          obj(
              "kind",
              "save_draft",
              "op_id",
              id(args, "op_id"),
              "files",
              draft.getJSONArray("files"),
              "to",
              field(draft, "to"),
              "cc",
              field(draft, "cc"),
              "bcc",
              field(draft, "bcc"),
              "subject",
              field(draft, "subject"),
              "text",
              field(draft, "text"));
      if (!field(draft, "reply_to_id").isEmpty())
        op.put("reply_to_id", field(draft, "reply_to_id"));
      // The server draft id and revision are always taken from the stored copy, not from the
      // caller.
      if (current != null)
        for (String key : Arrays.asList("draft_id", "revision"))
          draft.put(key, current.opt(key));
      long version = draft.optLong("version") + 1;
      // A newer save supersedes save operations that were not attempted yet.
      for (JSONObject queued : ops)
        if (target.equals(field(queued, "target"))
            && !queued.optBoolean("attempted")
            && "save_draft"
                .equals(field(queued.getJSONObject("op"), "kind")))
          db.put(user, "ops", field(queued.getJSONObject("op"), "op_id"), null);
      // The stored draft becomes pending when only saved or outbox when sending, stamped with the
      // current time and marked seen.
      db.put(
          user,
          "drafts",
          local,
          draft.put("version", version)
              .put("state", saveOnly ? "pending" : "outbox")
              .put("date", now())
              .put("seen", true));
      // queue rejects an op_id that is already stored.
      queue(user, target, op);
      // The send is queued after the save on the same target, and claim hands out only the first
      // operation per target, so the save goes first.
      if (!saveOnly)
        queue(
            user,
            target,
            obj(
                "kind",
                "send",
                "op_id",
                id(args, "send_id"),
                "sender",
                field(draft, "sender"),
                "confirmed",
                true));
      return obj("version", version);
    }
    // cancel matches the draft target "d:" and resolveFlag the message target "m:".
    if (name.equals("cancel") || name.equals("resolveFlag")) {
      String message = id(args, "id");
      for (JSONObject queued : ops)
        if (((name.equals("cancel") ? "d:" : "m:") + message)
            .equals(field(queued, "target"))) {
          JSONObject op = queued.getJSONObject("op");
          if (name.equals("cancel")) {
            // Cancel affects only a send not yet handed out; the draft returns to pending and its
            // queued save stays.
            if (!"send".equals(field(op, "kind"))) continue;
            need(!queued.optBoolean("attempted"), "conflict");
            db.put(
                user,
                "drafts",
                message,
                db.get(user, "drafts", message).put("state", "pending"));
          } else {
            // resolveFlag acts only on conflicted flag operations. With keep, the same change is
            // requeued under a new op_id, based on the message's current revision; either way the
            // conflicted one is deleted below.
            if (!"conflict".equals(field(queued, "status"))) continue;
            if (args.optBoolean("keep"))
              queue(
                  user,
                  "m:" + message,
                  copy(op)
                      .put("op_id", id(args, "op_id"))
                      .put(
                          "base_revision",
                          db.get(user, "mail", message).getString("revision")));
          }
          db.put(user, "ops", field(op, "op_id"), null);
        }
      return obj();
    }
    // Hands out the next operation to perform, or JSON null when none is eligible.
    if (name.equals("claim")) {
      // Only the first operation per target is eligible.
      Set<String> seen = new HashSet<>();
      for (JSONObject queued : ops) {
        String target = field(queued, "target");
        // Later operations on a target already seen are skipped, in the order db.all returns them.
        if (!seen.add(target)) continue;
        // Conflict and blocked operations are never offered, and waiting ones only after their
        // wall-clock "after" time.
        if (!Arrays.asList(
                    "pending", "queued", "sending", "retry", "failed", "uncertain")
                .contains(field(queued, "status"))
            || queued.optLong("after") > System.currentTimeMillis()) continue;
        JSONObject op = queued.getJSONObject("op");
        boolean retry = queued.optBoolean("attempted");
        // On the first attempt a draft operation gets the server draft id and revision. A send
        // needs a draft id, meaning an earlier save was applied, and marks the draft attempted.
        if (!retry && target.startsWith("d:")) {
          JSONObject draft = db.get(user, "drafts", target.substring(2));
          need(draft != null, "missing");
          if (draft.has("draft_id"))
            op.put("draft_id", draft.getString("draft_id"))
                .put("base_revision", draft.getString("revision"));
          if ("send".equals(field(op, "kind"))) {
            need(draft.has("draft_id"), "conflict");
            db.put(user, "drafts", target.substring(2), draft.put("attempted", true));
          }
        }
        // attempted is stored before returning; the reply's attempted field tells the caller
        // whether this is a retry.
        saveOp(user, queued.put("attempted", true));
        return obj(
            "operation",
            op,
            "attempted",
            retry,
            "waiting",
            queued.optBoolean("waiting"));
      }
      return JSONObject.NULL;
    }
    // Applies the result of a claimed operation; it must have been handed out and the result's
    // op_id must match the operation's.
    need(name.equals("resolve"), "unsupported");
    JSONObject result = args.getJSONObject("result");
    String operation = id(result, "op_id");
    JSONObject queued = db.get(user, "ops", operation);
    need(
        queued != null
            && queued.optBoolean("attempted")
            && operation.equals(
                field(args.getJSONObject("operation"), "op_id")),
        "conflict");
    JSONObject op = queued.getJSONObject("op");
    String kind = field(op, "kind");
    String target = field(queued, "target");
    String id = target.substring(2);
    String state = field(result, "state");
    boolean ok = result.optBoolean("ok");
    // For a flag operation the cached row takes the server's read, starred and revision values,
    // then the requested value when it succeeded.
    if (target.startsWith("m:")) {
      JSONObject row = db.get(user, "mail", id);
      if (row != null) {
        for (String key : Arrays.asList("read", "starred", "revision"))
          if (result.has(key)) row.put(key, result.get(key));
        if (ok) row.put("set_read".equals(kind) ? "read" : "starred", op.getBoolean("value"));
        db.put(user, "mail", id, row);
      }
      if (ok) {
        db.put(user, "ops", operation, null);
        // On success the operation is removed and unattempted operations on the same message are
        // rebased onto the new revision.
        for (JSONObject afterOp : ops)
          if (target.equals(field(afterOp, "target"))
              && !afterOp.optBoolean("attempted")
              && result.has("revision")) {
            afterOp.getJSONObject("op").put("base_revision", result.get("revision"));
            saveOp(user, afterOp);
          }
      } else db.put(user, "ops", operation, queued.put("status", "conflict"));
      return obj();
    }
    JSONObject draft = db.get(user, "drafts", id);
    need(draft != null, "missing");
    // A failed draft operation marks every operation of the draft and the draft itself: HTTP 409
    // gives conflict and any other failure gives blocked.
    if (!ok) {
      String status = result.optInt("status") == 409 ? "conflict" : "blocked";
      for (JSONObject item : ops)
        if (target.equals(field(item, "target")))
          saveOp(user, item.put("status", status));
      draft.put("state", status);
    } else if (kind.equals("save_draft")) {
      need(state.equals("applied"), "conflict");
      draft.put("draft_id", result.getString("draft_id"))
          .put("revision", result.getString("revision"));
      db.put(user, "ops", operation, null);
      boolean remaining = false;
      for (JSONObject item : ops)
        if (target.equals(field(item, "target"))
            && !operation.equals(field(item.getJSONObject("op"), "op_id")))
          remaining = true;
      if (!remaining) draft.put("state", "draft");
    } else {
      // Send results: sent and cancelled remove the operation, while the other states keep it,
      // marked waiting, and delay it by RETRY_MS, so a result at time t is offered again from t
      // plus 15,000 ms.
      need(
          Arrays.asList(
                  "queued", "sending", "retry", "sent", "cancelled", "failed", "uncertain")
              .contains(state),
          "conflict");
      if (state.equals("sent") || state.equals("cancelled"))
        db.put(user, "ops", operation, null);
      else
        saveOp(
            user,
            queued.put("waiting", true)
                .put("status", state)
                .put("after", System.currentTimeMillis() + RETRY_MS));
      draft.put("state", state);
    }
    db.put(user, "drafts", id, draft);
    return obj();
  }

  /**
   * Merges the input into the settings through OfflineSelection.apply, then aligns local accounts
   * with the proof's account list. It returns the revoked ids, the scopes with the viewed
   * account's first, and whether the accounts changed.
   */
  Object configure(JSONObject input, boolean manual, JSONObject identity) throws Exception {
    JSONObject current = settings();
    if (current == null) current = new JSONObject();
    JSONObject next =
        OfflineSelection.apply(input, current, identity.getJSONArray("accounts"), manual);
    // Ids of accounts that have local storage; the stored settings are written only after this
    // loop.
    JSONObject known = meta("known");
    if (known == null) known = new JSONObject();
    Set<String> live = new HashSet<>();
    JSONArray revoked = new JSONArray();
    for (JSONObject account : array(identity, "accounts")) live.add(id(account, "id"));
    Set<String> old = new HashSet<>();
    for (Iterator<String> it = known.keys(); it.hasNext(); ) old.add(it.next());
    // Known accounts missing from the proof lose their data and the stored view. The keys were
    // copied into old first, so removing entries during the loop is allowed.
    for (String id : old)
      if (!live.contains(id)) {
        db.removeAccount(id);
        known.remove(id);
        revoked.put(id);
        meta("view", null);
      }
    // Accounts appearing for the first time get storage created.
    for (JSONObject account : array(next, "accounts")) {
      String id = id(account, "id");
      if (!known.has(id)) {
        db.createAccount(id);
        known.put(id, true);
      }
      JSONObject state = state(id);
      JSONArray expected = new JSONArray();
      Set<String> folders = new HashSet<>();
      for (JSONObject folder : array(account, "folders")) {
        folders.add(id(folder, "id"));
        expected.put(obj("id", folder.getString("id"), "generation", field(folder, "generation")));
      }
      // A changed scope restarts synchronization for the account.
      String scope = next.optLong("days") + ":" + expected;
      if (!scope.equals(field(state, "scope"))) {
        // rebuild is set only if a sync had already completed, so a first sync writes straight to
        // mail while later ones fill shadow and swap on the last page. Removing the cursor starts
        // from the beginning, and mail outside the selected folders is deleted.
        state.put("scope", scope).put("rebuild", state.optBoolean("ready")).remove("cursor");
        db.drop(id, "shadow");
        db.drop(id, "jobs");
        for (JSONObject cached : db.all(id, "mail"))
          if (!folders.contains(field(cached, "folder_id")))
            db.put(id, "mail", field(cached, "id"), null);
        db.put(id, "meta", "state", state);
      }
      // Turning files on queues attachment jobs for all cached mail; turning them off drops
      // attachment jobs the user did not prioritise.
      if (next.optBoolean("files") && !current.optBoolean("files"))
        for (JSONObject cached : db.all(id, "mail")) plan(id, cached, true);
      if (!next.optBoolean("files") && current.optBoolean("files"))
        for (JSONObject job : db.all(id, "jobs"))
          if (job.has("attachment_id") && !job.optBoolean("priority"))
            db.put(id, "jobs", jobKey(job), null);
      // A read-only account cannot send, so its pending operations and pending or outbox drafts
      // become blocked.
      if (!account.optBoolean("write")) {
        for (JSONObject operation : db.all(id, "ops"))
          if ("pending".equals(field(operation, "status")))
            saveOp(id, operation.put("status", "blocked"));
        for (JSONObject draft : db.all(id, "drafts"))
          if (Arrays.asList("pending", "outbox").contains(field(draft, "state")))
            db.put(id, "drafts", field(draft, "local_id"), draft.put("state", "blocked"));
      }
    }
    meta("known", known);
    meta("settings", next);
    // Scopes of the viewed account come first, then the rest in settings order.
    JSONArray scopes = new JSONArray();
    String view = field(meta("view"), "account");
    for (JSONObject scope : array(next, "scopes")) if (view.equals(field(scope, "account"))) scopes.put(scope);
    for (JSONObject scope : array(next, "scopes"))
      if (!view.equals(field(scope, "account"))) scopes.put(scope);
    // changed compares the JSON text of the old and new accounts arrays; a missing array reads as
    // "".
    return obj(
        "revoked",
        revoked,
        "scopes",
        scopes,
        "changed",
        !current.optString("accounts").equals(next.optString("accounts")));
  }

  /**
   * Per-account sync state with cursor, scope, ready and rebuild. A new empty object is returned
   * when none is stored, so callers must write it back.
   */
  JSONObject state(String account) throws Exception {
    JSONObject value = db.get(account, "meta", "state");
    return value == null ? new JSONObject() : value;
  }

  /**
   * Applies one sync batch. previous must equal the stored cursor, and next_cursor becomes the new
   * one.
   */
  void page(String account, JSONObject args, JSONObject owned) throws Exception {
    JSONObject batch = args.getJSONObject("batch");
    JSONObject current = state(account);
    String next = field(batch, "next_cursor");
    String cursor = field(current, "cursor");
    need(account.equals(field(batch, "account_id")) && !next.isEmpty(), "invalid_batch");
    // A reset restarts from the beginning: previous must be empty, the shadow table is cleared,
    // and a rebuild starts if a sync had completed.
    if (args.optBoolean("reset")) {
      need(field(args, "previous").isEmpty(), "conflict");
      db.drop(account, "shadow");
      current.put("rebuild", current.optBoolean("ready"));
    } else if (!cursor.equals(field(args, "previous"))) {
      // The batch was already applied.
      if (cursor.equals(next)) return;
      // A previous cursor matching neither the stored cursor nor a replay is rejected. With stored
      // "c2", a batch with previous "c1" and next "c2" is a replay and is ignored, while next "c3"
      // fails.
      throw new Problem("conflict");
    }
    // The quota check uses the UTF-8 size of the whole batch.
    space(batch.toString().getBytes(StandardCharsets.UTF_8).length);
    // During a rebuild rows go to shadow so the visible mail stays intact until the last page.
    String table = current.optBoolean("rebuild") ? "shadow" : "mail";
    Set<String> folders = new HashSet<>();
    for (JSONObject folder : array(owned, "folders")) folders.add(field(folder, "id"));
    boolean files = settings().optBoolean("files");
    for (JSONObject row : array(batch, "upserts")) {
      // Each row must belong to this account and one of its selected folders and carry a body
      // revision.
      need(
          account.equals(field(row, "account_id"))
              && folders.contains(field(row, "folder_id"))
              && !field(row, "body_revision").isEmpty(),
          "invalid_scope");
      db.put(account, table, id(row, "id"), row);
      plan(account, row, files);
    }
    for (JSONObject row : array(batch, "removed")) db.put(account, table, id(row, "id"), null);
    // On the last page of a rebuild, mail dated at or after the cutoff (all mail when there is no
    // cutoff) is replaced by the shadow rows; dates compare as strings.
    if (!batch.getBoolean("has_more")) {
      if (table.equals("shadow")) {
        String cutoff = field(batch, "cutoff");
        for (JSONObject row : db.all(account, "mail"))
          if (cutoff.isEmpty() || field(row, "date").compareTo(cutoff) >= 0)
            db.put(account, "mail", field(row, "id"), null);
        for (JSONObject row : db.all(account, "shadow")) db.put(account, "mail", field(row, "id"), row);
        db.drop(account, "shadow");
        current.put("rebuild", false);
      }
      // Jobs whose message is gone or whose body revision changed are dropped.
      for (JSONObject job : db.all(account, "jobs")) {
        JSONObject row = db.get(account, "mail", field(job, "message_id"));
        if (row == null || !field(job, "body_revision").equals(field(row, "body_revision")))
          db.put(account, "jobs", jobKey(job), null);
      }
    }
    // The cursor advances and ready is set after every page, not only the last.
    db.put(account, "meta", "state", current.put("cursor", next).put("ready", true));
  }

  /**
   * Queues the body download unless the body is stored, and with files on, each attachment
   * download unless it is already linked.
   */
  void plan(String account, JSONObject row, boolean files) throws Exception {
    JSONObject job = job(row, "");
    String key = jobKey(job);
    if (db.get(account, "body", key) == null) db.put(account, "jobs", key, job);
    if (files && row.has("attachments"))
      for (JSONObject item : array(row, "attachments")) {
        JSONObject link = job(row, id(item, "id"));
        String file = jobKey(link);
        if (db.get(account, "links", file) == null) db.put(account, "jobs", file, link);
      }
  }

  /**
   * Download job: message id, body revision, folder, and an attachment id for attachment jobs.
   */
  static JSONObject job(JSONObject row, String attachment) throws Exception {
    JSONObject result =
        obj(
            "message_id",
            id(row, "id"),
            "body_revision",
            row.getString("body_revision"),
            "folder",
            field(row, "folder_id"));
    if (!attachment.isEmpty()) result.put("attachment_id", attachment);
    return result;
  }

  // Key of a download job: message, body revision and optional attachment.
  static String jobKey(JSONObject job) {
    // Body jobs have an empty third part: message "m1" at revision "r3" gives "m1|r3|", and its
    // attachment "a2" gives "m1|r3|a2".
    return field(job, "message_id")
        + "|"
        + field(job, "body_revision")
        + "|"
        + field(job, "attachment_id");
  }

  /**
   * Lists mail or drafts, newest first, with folder and text filters and paging.
   */
  JSONObject list(String account, JSONObject args) throws Exception {
    boolean drafts = "drafts".equals(field(args, "mode"));
    String folder = field(args, "folder");
    String query = field(args, "query").toLowerCase(Locale.ROOT);
    List<JSONObject> source = db.all(account, drafts ? "drafts" : "mail");
    Collections.sort(
        source,
        (a, b) -> field(b, "date").compareTo(field(a, "date")));
    List<JSONObject> ops = db.all(account, "ops");
    JSONArray rows = new JSONArray();
    int total = 0;
    // Offset is clamped at 0; limit defaults to 60 and is capped at 100.
    int offset = Math.max(0, args.optInt("offset"));
    int limit = Math.min(100, args.optInt("limit", 60));
    for (JSONObject row : source) {
      if (!drafts && !folder.isEmpty() && !folder.equals(field(row, "folder_id"))) continue;
      if (!query.isEmpty()) {
        // The search covers subject, sender, name, recipients and text, taken from the stored body
        // for mail and from the draft itself for drafts.
        JSONObject body = drafts ? row : db.get(account, "body", jobKey(job(row, "")));
        String text =
            (field(row, "subject")
                    + " "
                    + field(row, "sender")
                    + " "
                    + field(row, "name")
                    + " "
                    + field(row, "to")
                    + " "
                    + field(body, "text"))
                .toLowerCase(Locale.ROOT);
        if (!text.contains(query)) continue;
      }
      // total counts every match, while rows holds only those after offset up to limit. With 150
      // matches, offset 60 and limit 60, rows holds matches 61 to 120 and total is 150.
      if (total++ < offset || rows.length() >= limit) continue;
      if (drafts) {
        // Draft rows leave out their text and files.
        row.remove("text");
        row.remove("files");
      } else row = overlay(row, ops);
      rows.put(row);
    }
    return obj("rows", rows, "total", total);
  }

  /**
   * Drafts are returned as stored. Mail gets its body (null if not downloaded), an available flag
   * per attachment, and pending flag changes.
   */
  JSONObject detail(String account, String id, boolean drafts) throws Exception {
    JSONObject result = db.get(account, drafts ? "drafts" : "mail", id);
    if (result == null || drafts) return result;
    result.put("body", db.get(account, "body", jobKey(job(result, ""))));
    if (result.has("attachments"))
      for (JSONObject item : array(result, "attachments"))
        item.put("available", db.get(account, "links", jobKey(job(result, field(item, "id")))) != null);
    return overlay(result, db.all(account, "ops"));
  }

  // Applies queued flag changes to a cached message.
  JSONObject overlay(JSONObject row, List<JSONObject> ops) throws Exception {
    // Later operations on the same message overwrite earlier ones in the order given.
    for (JSONObject operation : ops)
      if (("m:" + field(row, "id")).equals(field(operation, "target"))) {
        JSONObject value = operation.getJSONObject("op");
        row.put("set_read".equals(field(value, "kind")) ? "read" : "starred", value.getBoolean("value"));
        if ("conflict".equals(field(operation, "status"))) row.put("conflict", true);
      }
    return row;
  }

  // Priority jobs first, then jobs of the viewed folder.
  static int rank(JSONObject job, String folder) {
    // Downloads sort descending: priority 2, viewed folder 1, anything else 0.
    return job.optBoolean("priority") ? 2 : folder.equals(field(job, "folder")) ? 1 : 0;
  }

  /**
   * Operations are keyed by the op_id inside op, so saving again replaces the same record.
   */
  void saveOp(String account, JSONObject operation) throws Exception {
    db.put(account, "ops", id(operation.getJSONObject("op"), "op_id"), operation);
  }

  /**
   * Starts a new operation as pending; an op_id already stored fails with "conflict".
   */
  void queue(String account, String target, JSONObject operation) throws Exception {
    need(db.get(account, "ops", id(operation, "op_id")) == null, "conflict");
    saveOp(account, obj("target", target, "op", operation, "status", "pending"));
  }

  /**
   * Allows at most 50 files. Each must name an upload recorded under own with the same byte count
   * and have a non-empty name; the id field is stripped and the byte total is returned.
   */
  long validateFiles(String account, JSONObject draft) throws Exception {
    need(draft.getJSONArray("files").length() <= 50, "invalid_file");
    long total = 0;
    for (JSONObject file : array(draft, "files")) {
      JSONObject own = db.get(account, "own", field(file, "sha256"));
      need(
          own != null
              && own.getLong("bytes") == file.getLong("bytes")
              && !field(file, "name").isEmpty(),
          "invalid_file");
      total += file.getLong("bytes");
      file.remove("id");
    }
    return total;
  }

  /**
   * Reconciles local drafts with server drafts: "drafts" compares a listing, "finishDrafts"
   * deletes what the listing did not include, and "draft" stores one server draft.
   */
  Object remoteDrafts(String name, String account, JSONObject args, JSONObject owned)
      throws Exception {
    List<JSONObject> local = db.all(account, "drafts");
    if (name.equals("drafts")) {
      JSONArray result = new JSONArray();
      // A reset clears seen on every synced draft, so finishDrafts can delete those the following
      // listings do not mention.
      if (args.optBoolean("reset"))
        for (JSONObject draft : local)
          if (draft.has("draft_id")) db.put(account, "drafts", field(draft, "local_id"), draft.put("seen", false));
      for (JSONObject remote : array(args, "items")) {
        JSONObject own = null;
        for (JSONObject draft : local)
          if (field(remote, "draft_id").equals(field(draft, "draft_id"))) own = draft;
        // Unknown server drafts and changed ones with no local edits are returned for fetching. A
        // change to a pending or outbox draft marks it and its unattempted operations as conflict.
        if (own == null) result.put(remote);
        else {
          own.put("seen", true);
          if (!field(remote, "revision").equals(field(own, "revision"))) {
            if ("draft".equals(field(own, "state"))) result.put(remote);
            else if (Arrays.asList("pending", "outbox").contains(field(own, "state"))) {
              own.put("state", "conflict");
              for (JSONObject operation : db.all(account, "ops"))
                if (("d:" + field(own, "local_id")).equals(field(operation, "target"))
                    && !operation.optBoolean("attempted"))
                  saveOp(account, operation.put("status", "conflict"));
            }
          }
          db.put(account, "drafts", field(own, "local_id"), own);
        }
      }
      return result;
    }
    // Deletes synced drafts that have no local edits and were not seen since the reset.
    if (name.equals("finishDrafts")) {
      for (JSONObject draft : local)
        if (draft.has("draft_id")
            && !draft.optBoolean("seen")
            && "draft".equals(field(draft, "state"))) db.put(account, "drafts", field(draft, "local_id"), null);
      return obj();
    }
    // A known draft id reuses its local id with the version raised by one; an unknown one gets a
    // new local id at version 1.
    JSONObject draft = args.getJSONObject("draft");
    String localId = UUID.randomUUID().toString();
    long version = 1;
    need(
        account.equals(field(draft, "account_id"))
            && !field(draft, "draft_id").isEmpty()
            && !field(draft, "revision").isEmpty(),
        "invalid_draft");
    for (JSONObject own : local)
      if (field(draft, "draft_id").equals(field(own, "draft_id"))) {
        // A draft with local edits is left untouched.
        if (!"draft".equals(field(own, "state"))) return obj();
        localId = field(own, "local_id");
        version = own.optLong("version") + 1;
      }
    // Only the checks matter here; the total is not compared with a limit.
    validateFiles(account, draft);
    db.put(
        account,
        "drafts",
        localId,
        draft.put("local_id", localId)
            .put("version", version)
            .put("sender", field(owned, "email"))
            .put("state", "draft")
            .put("seen", true));
    return obj();
  }

  Object blob(String name, JSONObject args, boolean foreground) throws Exception {
    // Starts an upload for a message download or for a draft file.
    if (name.equals("beginBlob")) {
      JSONObject ref = args.getJSONObject("ref");
      String account = id(ref, "account");
      JSONObject owned = rights(account);
      long size = args.getLong("bytes");
      String hash = field(args, "sha256");
      // At most 16 uploads may be open, and the hash must be 64 lowercase hex digits.
      need(size >= 0 && hash.matches("[0-9a-f]{64}") && transfers.size() < 16, "invalid_file");
      // User uploads for a local draft need a foreground caller, a writable account and a size
      // within the limit; every other upload needs the lease.
      if (ref.has("local_id"))
        need(
            foreground
                && owned.optBoolean("write")
                && size <= owned.getLong("max_attachment_bytes"),
            "invalid_file");
      else need(!lease.isEmpty() && lease.equals(field(args, "lease")) && host.clock() < expires, "busy");
      // A message download must match an existing job; otherwise the ref must name a draft.
      if (ref.has("message_id")) {
        need(db.get(account, "jobs", jobKey(ref)) != null, "missing");
      } else need(ref.has("draft_id") || ref.has("local_id"), "invalid_file");
      // The declared size is checked against the quota at the start.
      space(size);
      Transfer transfer = new Transfer();
      transfer.account = account;
      transfer.hash = hash;
      transfer.key = UUID.randomUUID().toString();
      transfer.bytes = size;
      transfer.ref = ref;
      transfer.digest = MessageDigest.getInstance("SHA-256");
      for (Transfer left : failed) discard(left.account, left.key, left.count);
      failed.clear();
      transfers.put(transfer.key, transfer);
      return obj("transfer", transfer.key);
    }
    // Later steps find the upload by its key; a lost or invalidated session gives "invalid_file".
    Transfer transfer = transfers.get(field(args, "transfer"));
    need(transfer != null, "invalid_file");
    // The account must still be configured.
    rights(transfer.account);
    if (!transfer.ref.has("local_id"))
      need(!lease.isEmpty() && lease.equals(field(args, "lease")) && host.clock() < expires, "busy");
    if (name.equals("appendBlob")) {
      byte[] data = host.decode(args.getString("data"));
      // Each chunk must be non-empty, at most CHUNK bytes, start exactly at pos and stay within
      // the declared size.
      need(
          data.length > 0
              && data.length <= CHUNK
              && args.getLong("offset") == transfer.pos
              && data.length <= transfer.bytes - transfer.pos,
          "invalid_file");
      transfer.digest.update(data);
      transfer.pos += data.length;
      // Data is stored in blocks of CHUNK bytes.
      int offset = 0;
      // Bytes fill the buffer and each full buffer is stored as a block. With 90,000 bytes
      // buffered, a 20,000-byte chunk fills the block with 8,304 and starts the next with 11,696.
      while (offset < data.length) {
        int space = Math.min(data.length - offset, CHUNK - transfer.partial.size());
        transfer.partial.write(data, offset, space);
        offset += space;
        if (transfer.partial.size() == CHUNK) block(transfer);
      }
      return obj();
    }
    // The upload is removed before the checks, so a failed finish has to start over.
    transfers.remove(transfer.key);
    // Until the finish succeeds, its blocks are listed for deletion.
    failed.add(transfer);
    // Every declared byte must have arrived and SignedShell.hex of the digest must equal the
    // declared hash.
    need(
        transfer.pos == transfer.bytes
            && SignedShell.hex(transfer.digest.digest()).equals(transfer.hash),
        "corrupt_file");
    // The final block may be shorter than CHUNK.
    if (transfer.partial.size() > 0) block(transfer);
    // The file record maps the hash to the block key prefix, the size and the block count; blocks
    // are keyed prefix:0 up to prefix:count-1. The blocks of a file stored before under the same
    // hash are deleted.
    JSONObject stored = db.get(transfer.account, "files", transfer.hash);
    if (stored != null) discard(transfer.account, field(stored, "key"), stored.getInt("count"));
    db.put(
        transfer.account,
        "files",
        transfer.hash,
        obj("key", transfer.key, "bytes", transfer.bytes, "count", transfer.count));
    // A download links the job key to the hash and settles the job, which must still exist; an
    // upload is recorded under own so validateFiles and readBlob accept it.
    if (transfer.ref.has("message_id")) {
      String key = jobKey(transfer.ref);
      need(db.get(transfer.account, "jobs", key) != null, "content_changed");
      db.put(transfer.account, "links", key, obj("sha256", transfer.hash));
      db.put(transfer.account, "jobs", key, null);
    } else {
      db.put(transfer.account, "own", transfer.hash, obj("bytes", transfer.bytes));
    }
    failed.remove(transfer);
    return obj("sha256", transfer.hash);
  }

  // Stores the buffered bytes as the next block of the transfer.
  void block(Transfer transfer) throws Exception {
    // The post-increment numbers blocks 0, 1, 2 in write order.
    db.put(
        transfer.account,
        "blocks",
        transfer.key + ":" + transfer.count++,
        obj("data", host.encode(transfer.partial.toByteArray())));
    transfer.partial.reset();
  }

  // Deletes the blocks prefix:0 up to prefix:count-1.
  void discard(String account, String prefix, int count) throws Exception {
    for (int index = 0; index < count; index++) db.put(account, "blocks", prefix + ":" + index, null);
  }

  /**
   * Reads up to CHUNK bytes of an uploaded file. Only hashes recorded under own are readable, and
   * the range must lie inside the file.
   */
  Object readFile(String account, JSONObject args) throws Exception {
    String hash = args.getString("sha256");
    JSONObject file = db.get(account, "files", hash);
    int length = args.getInt("length");
    long offset = args.getLong("offset");
    need(
        db.get(account, "own", hash) != null
            && file != null
            && offset >= 0
            && length >= 0
            && length <= CHUNK
            && file.getLong("bytes") - offset >= length,
        "missing");
    byte[] result = new byte[length];
    int written = 0;
    // A read spans at most two blocks: offset 98,000 and length 1,000 copy 304 bytes from block 0,
    // then 696 from block 1.
    while (written < length) {
      byte[] block = piece(account, file, (int) (offset / CHUNK));
      int at = (int) (offset % CHUNK);
      int amount = Math.min(length - written, block.length - at);
      // A zero amount means a block is shorter than the stored size implies.
      need(amount > 0, "corrupt_file");
      System.arraycopy(block, at, result, written, amount);
      written += amount;
      offset += amount;
    }
    return obj("data", host.encode(result));
  }

  /**
   * Loads and decodes block index of a file; a missing block makes getString fail on null.
   */
  byte[] piece(String account, JSONObject file, int index) throws Exception {
    String key = field(file, "key") + ":" + index;
    return host.decode(db.get(account, "blocks", key).getString("data"));
  }

  /**
   * Serves want and openFile. The message must be cached at the given body revision, and a named
   * attachment must be listed on it.
   */
  Object attachment(String name, String account, JSONObject args) throws Exception {
    JSONObject row = db.get(account, "mail", id(args, "message_id"));
    need(
        row != null && field(row, "body_revision").equals(field(args, "body_revision")),
        "missing");
    String attachment = field(args, "attachment_id");
    String label = "";
    if (!attachment.isEmpty())
      for (JSONObject item : array(row, "attachments"))
        if (attachment.equals(field(item, "id"))) {
          label = field(item, "name");
        }
    need(attachment.isEmpty() || !label.isEmpty(), "missing");
    JSONObject job = job(row, attachment);
    String key = jobKey(job);
    // want marks the job as priority and stores it, so downloads lists it first.
    if (name.equals("want")) {
      db.put(account, "jobs", key, job.put("priority", true));
      return obj();
    }
    // Opening needs an attachment label, so bodies cannot be opened, and a downloaded file.
    String hash = field(db.get(account, "links", key), "sha256");
    JSONObject file = db.get(account, "files", hash);
    need(!label.isEmpty() && file != null, "missing");
    host.open(
        label,
        writer -> {
          // Blocks are streamed in order and hashed as they go; a mismatch fails only after all
          // bytes have been written.
          MessageDigest check = MessageDigest.getInstance("SHA-256");
          for (int index = 0; index < file.getInt("count"); index++) {
            byte[] part = piece(account, file, index);
            check.update(part);
            writer.write(part);
          }
          need(SignedShell.hex(check.digest()).equals(hash), "corrupt_file");
        });
    return obj();
  }

  /**
   * The left side must carry non-empty tenant and user ids, so two empty identities never match.
   */
  static boolean same(JSONObject left, JSONObject right) {
    return !field(left, "tenant_id").isEmpty()
        && !field(left, "user_id").isEmpty()
        && field(left, "tenant_id").equals(field(right, "tenant_id"))
        && field(left, "user_id").equals(field(right, "user_id"));
  }

  static String uuid() {
    return UUID.randomUUID().toString();
  }

  static String now() {
    // ISO-8601 UTC timestamp with milliseconds, so stamped drafts sort by string comparison in
    // list.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }
}
